package com.melvivan.flameboss;

import java.nio.charset.StandardCharsets;

public class FbMsgDSetWifiConfig extends FbMsg {
    public String ssid;
    public String key;

    public FbMsgDSetWifiConfig() {
        opcode = FbMsgOpcode.FB_MSG_D_SET_WIFI_CONFIG;
    }

    public byte[] encode() {
        payload[0] = 2;
        System.arraycopy(ssid.getBytes(StandardCharsets.UTF_8), 0, payload, 1, ssid.getBytes(StandardCharsets.UTF_8).length);
        System.arraycopy(key.getBytes(StandardCharsets.UTF_8), 0, payload, 1 + 32 + 1, key.getBytes(StandardCharsets.UTF_8).length);
        payload_len = 100;
        return super.encode();
    }
}
