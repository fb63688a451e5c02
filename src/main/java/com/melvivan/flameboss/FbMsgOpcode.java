/*
 * Opcode values for the FbMsg header. FbMsg.decode_message switches on the uplink data, start and
 * Wi-Fi list codes, and FbMsgDSetWifiConfig uses the set-Wi-Fi-config code; every value fits the
 * 16-bit opcode field.
 */
package com.melvivan.flameboss;

// message types (aka opcodes)

class FbMsgOpcode {
    // downlink messages
    final static int FB_MSG_D_SET_TIME = 0x0001;
    /**
     * These are plain ints compared with the decoded opcode, which bytes_to_int16 returns in
     * 0..65535, so codes at 0x8000 and above match without sign trouble.
     */
    final static int FB_MSG_D_HEARTBEAT = 0x02;
    final static int FB_MSG_D_PING = 0x03;
    final static int FB_MSG_D_PONG = 0x04;
    final static int FB_MSG_D_ADC_CTRL = 0x05;
    final static int FB_MSG_D_CORE_DUMP_ACK = 0x06;
    final static int FB_MSG_D_SN = 0x07;
    final static int FB_MSG_D_SN_ACK = 0x08;
    final static int FB_MSG_D_KEY = 0x09;
    final static int FB_MSG_D_RESET = 0x0a;
    final static int FB_MSG_D_DIRECT_START = 0x0e;
    final static int FB_MSG_D_WIFI_LIST = 0x0d;

    final static int FB_MSG_D_SET_SETPOINT = 0x0301;
    final static int FB_MSG_D_SET_MEAT_ALARM = 0x0302;
    /**
     * FbMsgDSetWifiConfig's constructor sets this opcode.
     */
    final static int FB_MSG_D_SET_WIFI_CONFIG = 0x0303;
    final static int FB_MSG_D_SET_PIT_ALARM = 0x0304;
    final static int FB_MSG_D_SET_SOUND = 0x0305;
    final static int FB_MSG_D_WRITE = 0x0601;
    final static int FB_MSG_D_READ = 0x0602;
    final static int FB_MSG_D_SHUTDOWN = 0x0501;

    // downlink file download messages
    final static int FB_MSG_D_DL_START = 0x0201;
    final static int FB_MSG_D_DL_BLOCK = 0x0202;

    // downlink console messages
    final static int FB_MSG_D_CONSOLE_CTRL = 0x0071;
    final static int FB_MSG_D_CONSOLE_DATA = 0x0072;

    // downlink logging messages
    final static int FB_MSG_D_ALERT_MSG = 0x0401;

    // uplink messages
    final static int FB_MSG_U_START = 0x8000;
    /**
     * Most uplink codes have bit 0x8000 set, but U_END_COOK at 0x1001 does not, so that bit alone
     * cannot tell direction.
     */
    final static int FB_MSG_U_DATA = 0x8002;
    final static int FB_MSG_U_PING = 0x8003;
    final static int FB_MSG_U_PONG = 0x8004;
    final static int FB_MSG_U_ADC = 0x8005;
    final static int FB_MSG_U_CORE_DUMP = 0x8006;
    final static int FB_MSG_U_SN = 0x8007;
    final static int FB_MSG_U_KEY_ACK = 0x8009;
    final static int FB_MSG_U_LEARNED = 0x8057;

    /**
     * FbMsg.decode_message parses replies with this code into accessPointSSIDs.
     */
    final static int FB_MSG_U_WIFI_LIST = 0x8058;
    final static int FB_MSG_U_SET_WIFI_ACK = 0x8303;

    // uplink read/write result messages
    final static int FB_MSG_U_WRITE_RES = 0x8061;
    final static int FB_MSG_U_READ_RES = 0x8062;

    // uplink logging messages
    final static int FB_MSG_U_ERROR_MSG = 0x8021;

    // uplink console messages
    final static int FB_MSG_U_CONSOLE_DATA = 0x8072;

    final static int FB_MSG_U_SHUTDOWN = 0x8041;

    final static int FB_MSG_U_CONFIG = 0x8001;

    // uplink file download messages
    final static int FB_MSG_U_DL_ACK = 0x8011;

    final static int FB_MSG_U_MEAT_ALARM = 0x8051;
    final static int FB_MSG_U_PIT_ALARM = 0x8052;
    final static int FB_MSG_U_PIT_ALARM_ACTIVE = 0x8054;
    final static int FB_MSG_U_BATTERY_LOW = 0x8053;
    final static int FB_MSG_U_VENT_ADVICE = 0x8055;
    final static int FB_MSG_U_OPEN_PIT = 0x8056;
    final static int FB_MSG_U_ADC_CONFIG = 0x8059;

    final static int FB_MSG_U_END_COOK = 0x1001;

    final static int FB_MSG_U_HEARTBEAT = 0x8031;
}
