/*
 * Builds the set-Wi-Fi-config message. Payload byte 0 is 2, the SSID's UTF-8 bytes start at offset
 * 1 and the key's at offset 34, and the payload always goes out as 100 bytes. ssid and key must be
 * set before encode.
 */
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
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // Bytes left untouched keep what payload already held, which is zero in a new message.
        System.arraycopy(ssidBytes, 0, payload, 1, ssidBytes.length);
        System.arraycopy(keyBytes, 0, payload, 1 + 32 + 1, keyBytes.length);
        payload_len = 100;
        return super.encode();
    }
}
