/*
 * Sends FbMsg frames through a loopback TCP socket pair and checks how the received frames decode
 * a start answer's device id and pin and a Wi-Fi list's SSIDs. It also checks where
 * FbMsgDSetWifiConfig.encode places the SSID and key within its frame.
 */
package com.melvivan.flameboss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// The FbMsg frames of the Wi-Fi setup over TCP on the controller's access point
public class FbMsgTest {

    /**
     * Port 0 picks a free port, with a backlog of one. The frame is sent from the accepted side
     * and read on the client. recv is retried while it answers null, up to 100 times 10 ms apart,
     * so null comes back if no frame arrives in about a second.
     */
    private static FbMsg passThroughSocket(FbMsg sent) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            sent.send(peer);
            FbMsg received = null;
            for (int i = 0; i < 100 && received == null; i++) {
                received = FbMsg.recv(client);
                Thread.sleep(10);
            }
            return received;
        }
    }

    @Test
    public void startAnswerCarriesDeviceIdAndPin() throws Exception {
        FbMsg start = new FbMsg();
        start.opcode = FbMsgOpcode.FB_MSG_U_START;
        // The device id travels in the third argument.
        start.args[2] = 12345;
        start.setPayload(new byte[]{(byte) 0x85, 0x1a});

        FbMsg received = passThroughSocket(start);

        assertEquals(12345, received.deviceId);
        // The two payload bytes form the pin low byte first: 0x85 then 0x1a gives 0x1a85.
        assertEquals(0x1a85, received.devicePin);
    }

    @Test
    public void wifiListIsSplitIntoSsids() throws Exception {
        FbMsg list = new FbMsg();
        list.opcode = FbMsgOpcode.FB_MSG_U_WIFI_LIST;
        // each SSID is followed by its terminating zero and one more byte; "café" takes five bytes
        list.setPayload("café\0\1cabin\0\2".getBytes(StandardCharsets.UTF_8));

        FbMsg received = passThroughSocket(list);

        // Only the first two entries of the SSID array are compared.
        assertArrayEquals(new String[]{"café", "cabin"}, java.util.Arrays.copyOf(received.accessPointSSIDs, 2));
    }

    @Test
    public void wifiConfigPutsSsidAndKeyAtTheirOffsets() {
        FbMsgDSetWifiConfig config = new FbMsgDSetWifiConfig();
        config.ssid = "café";
        config.key = "secret";

        byte[] frame = config.encode();

        // The frame is the header plus a 100-byte body, whatever the string lengths.
        assertEquals(FbMsg.HEADER_LEN + 100, frame.length);
        assertEquals(FbMsgOpcode.FB_MSG_D_SET_WIFI_CONFIG, FbMsg.bytes_to_int16(frame, 0));
        // The SSID starts one byte into the body and the key starts 34 bytes in.
        assertEquals("café", FbMsg.bytes_to_string(frame, FbMsg.HEADER_LEN + 1));
        assertEquals("secret", FbMsg.bytes_to_string(frame, FbMsg.HEADER_LEN + 34));
    }
}
