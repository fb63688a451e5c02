/*
 * Encodes and decodes binary socket messages: a 20-byte little-endian header followed by up to
 * 1024 payload bytes. recv reads one message from a Socket, decodes the header, copies the
 * payload, then fills the per-opcode fields data_rec, deviceId, devicePin or accessPointSSIDs.
 * send encodes the current fields and writes them. Subclasses set opcode and payload, override
 * encode, and call this encode to lay out the header.
 */
package com.melvivan.flameboss;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// message format
//  opcode (two bytes) :  message type
//  payload len (two bytes):  number of bytes after header
//  seconds (four bytes)
//  args[3]: 4 bytes each
//  payload: variable len


public class FbMsg {
    /**
     * 2 + 2 + 4 + 3 * 4 = 20 bytes, matching the offsets in encode and decode_header.
     */
    static int HEADER_LEN = 20;
    static int MAX_PAYLOAD_LEN = 1024;
    static int MAX_NUM_SSIDS = 40;
    /**
     * 20 + 1024 = 1044, so bytes can hold a full header plus the largest payload.
     */
    static int MAX_LEN = HEADER_LEN + MAX_PAYLOAD_LEN;
    static int PORT = 9777;


    int opcode = 0;
    int payload_len = 0;
    int sec = 0;
    int args[] = new int[3];
    private byte[] bytes = new byte[MAX_LEN];
    protected byte[] payload = new byte[MAX_PAYLOAD_LEN];

    String[] accessPointSSIDs;



    /**
     * Returns null, reading nothing, while fewer than HEADER_LEN bytes are available, so the
     * caller can poll again. Otherwise it reads the header, then loops on the payload, because one
     * read may return fewer bytes than asked.
     */
    public static FbMsg recv(Socket sock) throws IOException {

        InputStream in = sock.getInputStream();
        int n = in.available();
        if (n < HEADER_LEN) {
            return null;
        }
        FbMsg m = new FbMsg();
        n = in.read(m.bytes, 0, HEADER_LEN);
        System.out.println(n);
        m.decode_header();
        System.out.println(String.format("op %04x, plen %d", m.opcode, m.payload_len));
        // A larger length would overrun bytes, so it is rejected before any payload is read.
        if (m.payload_len > MAX_PAYLOAD_LEN) {
            throw new IOException(String.format("payload length %d exceeds %d", m.payload_len, MAX_PAYLOAD_LEN));
        }
        if (m.payload_len > 0) {
            int l = 0;
            do {
                n = in.read(m.bytes, HEADER_LEN + l, m.payload_len - l);
                // read returns -1 when the stream closes partway through the payload.
                if (n < 0) {
                    throw new IOException("end of stream while reading payload");
                }
                l += n;
                System.out.println(l);
            } while (l < m.payload_len);
            m.decode_payload();
        }
        // Runs for every message, with or without a payload; the start and Wi-Fi list cases read
        // payload.
        m.decode_message();
        return m;
    }


    /**
     * Replaces bytes with the exact-length encoding, logs it as hex and writes it in one call; a
     * subclass's overriding encode is the one that runs.
     */
    public void send(Socket sock) throws IOException {
       this.bytes = encode();
       String s = "";
       for (int i = 0; i < bytes.length; i++) {
           s += String.format("%02x ", bytes[i]);
       }
        System.out.println(s);
       sock.getOutputStream().write(bytes);
    }

    public void setPayload(byte[] bytes) {
        this.payload = bytes;
        // The header keeps payload_len in two bytes.
        this.payload_len = (short)bytes.length;
    }


    public int encoded_length() {
        return HEADER_LEN + payload_len;
    }

    /**
     * Writes each field low byte first, then copies out the first HEADER_LEN + payload_len bytes.
     * For example, opcode 0x8002 becomes bytes 02 80, and payload_len 100 becomes 64 00.
     */
    public byte[] encode() {

        bytes[0] = (byte)(opcode & 0xff);
        bytes[1] = (byte)((opcode >> 8) & 0xff);
        bytes[2] = (byte)(payload_len & 0xff);
        bytes[3] = (byte)((payload_len >> 8) & 0xff);
        bytes[4] = (byte)(sec & 0xff);
        bytes[5] = (byte)((sec >> 8) & 0xff);
        bytes[6] = (byte)((sec >> 16) & 0xff);
        bytes[7] = (byte)((sec >> 24) & 0xff);
       // args[i] fills bytes 8 + 4*i through 11 + 4*i, so args[2] ends at byte 19, the last header
       // byte.
       for (int i = 0; i < 3; i++) {
           bytes[8 + 4 * i] = (byte)(args[i] & 0xff);
           bytes[8+1 + 4 * i] = (byte)((args[i] >> 8) & 0xff);
           bytes[8+2 + 4 * i] = (byte)((args[i] >> 16) & 0xff);
           bytes[8+3 + 4 * i] = (byte)((args[i] >> 24) & 0xff);
        }

       for (int i = 0; i < payload_len; i++) {
           bytes[i + HEADER_LEN] = payload[i];
       }
        byte[] res = new byte[encoded_length()];
       System.arraycopy(bytes, 0, res, 0, encoded_length());
       return res;

    }

    /**
     * Decodes only the header; payload and the per-opcode fields keep their earlier values.
     */
    public FbMsg decode(byte[] m) {
        this.bytes = m;
        return decode();
    }


    public FbMsg decode() {
        decode_header();
        return this;
    }

    /**
     * Little-endian unsigned 16-bit read: bytes 0x02, 0x80 give 0x8002. Masking with 0xff stops
     * negative Java bytes from sign-extending.
     */
    static int bytes_to_int16(byte[] bytes, int index) {
        int i;

        i = (((int) bytes[index]) & 0xff) | (((int) bytes[index + 1]) & 0xff) << 8;
        return i;
    }

    /**
     * Same for 32 bits, except that the top byte lands in the sign bit, so 0x80000000 and above
     * come out negative.
     */
    static int bytes_to_int32(byte[] bytes, int index) {
        int i;
        i =
                (((int) bytes[index    ]) & 0xff)
                |
                (((int) bytes[index + 1]) & 0xff) << 8
                |
                (((int) bytes[index + 2]) & 0xff) << 16

                |
                (((int) bytes[index + 3]) & 0xff) << 24
                ;
        return i;
    }

    /**
     * Reads zero-terminated UTF-8 from index; with no zero byte it runs to the array's end.
     */
    static String bytes_to_string(byte[] bytes, int index) {
        int i;
        for (i = index; i < bytes.length && bytes[i] != 0; i++) {

        }

        return new String(bytes, index, i-index, StandardCharsets.UTF_8);
    }


    public void decode_header() {

        opcode = bytes_to_int16(bytes, 0);
        payload_len = bytes_to_int16(bytes, 2);
        sec = bytes_to_int32(bytes, 4);
        for (int i = 0; i < 3; i++) {
            args[i] = bytes_to_int32(bytes, 8 + i * 4);
        }
    }

    private void decode_payload() {
        // Resizes payload to exactly payload_len, replacing the default 1024-byte array.
        payload = new byte[payload_len];
        System.arraycopy(bytes, HEADER_LEN, payload, 0, payload_len);
    }

    // The message fields have been decoded already; this method copies the data to other fields that are more convenient
    private void decode_message() {

        // U_DATA splits the args into 16-bit halves: data_rec[0] is sec, then args[0] high then
        // low, args[1] low then high, args[2] high then low. For args[0] = 0x00640032, data_rec[1]
        // = 100 and data_rec[2] = 50.
        switch(opcode) {
            case FbMsgOpcode.FB_MSG_U_DATA:
                data_rec = new int[7];
                data_rec[0] = sec;
                data_rec[1] = (args[0] >> 16) & 0xffff;
                data_rec[2] = args[0] & 0xffff;
                data_rec[3] = args[1] & 0xffff;
                data_rec[4] = (args[1] >> 16) & 0xffff;
                data_rec[5] = (args[2] >> 16) & 0xffff;
                data_rec[6] = (args[2] & 0xffff);
                break;
            case FbMsgOpcode.FB_MSG_U_START:
                // devicePin is the first two payload bytes, read little-endian.
                deviceId = args[2];
                devicePin = bytes_to_int16(payload, 0);
                break;
            case FbMsgOpcode.FB_MSG_U_WIFI_LIST:
                // Each SSID takes its UTF-8 bytes, its zero terminator and one more byte, hence +
                // 1 + 1: after "ab" the next read starts 4 bytes later. At most MAX_NUM_SSIDS are
                // kept, and unused slots stay null.
                accessPointSSIDs = new String[MAX_NUM_SSIDS];
                int i = 0;
                int n = 0;
                while (i < payload_len && n < MAX_NUM_SSIDS) {
                    String s = bytes_to_string(payload, i);
                    System.out.println(String.format("%d: %s", i, s));
                    i += s.getBytes(StandardCharsets.UTF_8).length + 1 + 1;
                    accessPointSSIDs[n] = s;
                    n++;
                }
        }
    }

    /**
     * decode_message sets these only for their own opcodes; otherwise they stay null or 0.
     */
    int data_rec[];
    int devicePin, deviceId;


}
