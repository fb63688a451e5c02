/*
 * Chooses the backend base URL from two static switches. FbUI.BGEskin picks between two host
 * families, and switchToDevServer or switchToProdServer picks the development or production host
 * and protocol. The static block sets the production host at class load, so getServerUrl works
 * before any switch call. BGEskin is read then and at each switch, so changing it later takes
 * effect only at the next switch.
 */
package com.melvivan.flameboss;

public class FbNetwork {
    private static final String productionServer = "app.example";
    private static final String productionServerBGE = "prod.partner.example";
    private static final String devServer = "dev.app.example";
    private static final String devServerBGE = "dev.partner.example";
    private static final String productionProtocol = "https";
    private static final String devProtocol = "http";
    // The controller's address on its own access point; a run may set it to where the controller is
    static final String deviceApAddress = System.getProperty("device.ap.address", "192.168.4.1");

    /**
     * Starts as https; only switchToDevServer changes it, to http.
     */
    static String protocol = productionProtocol;
    static String server;
    private static boolean mIsDevServer;


    static {
        if (FbUI.BGEskin) {
            server = productionServerBGE;
        } else {
            server = productionServer;
        }
    }


    static void switchToDevServer() {

        mIsDevServer = true;
        protocol = devProtocol;
        if (FbUI.BGEskin) {
            server = devServerBGE;
        } else {
            server = devServer;
        }
    }


    static void switchToProdServer() {

        mIsDevServer = false;
        protocol = productionProtocol;
        if (FbUI.BGEskin) {
            server = productionServerBGE;
        } else {
            server = productionServer;
        }
    }

    static boolean isDevServer() {
        return mIsDevServer;
    }

    static String getServerUrl() {
        return protocol + "://" + server;
    }

    /**
     * Depends only on BGEskin, not on the dev or production choice.
     */
    static String getFacebookUrl() {
        if (FbUI.BGEskin) {
            return "https://www.facebook.com/partnerpage";
        } else {
            return"https://www.facebook.com/apppage";
        }
    }

}
