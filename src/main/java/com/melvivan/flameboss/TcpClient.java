/*
 * Runs a blocking TCP session with the device at FbNetwork.deviceApAddress on port 9997 for as
 * long as run keeps going. run repeats run_once only while the previous attempt failed with an
 * IOException and retries remained. Each attempt binds the process to a Wi-Fi network on Lollipop
 * and later, connects, sends D_DIRECT_START, then polls incoming messages every 100 ms until mRun
 * is cleared. U_START and U_WIFI_LIST messages are posted to the event bus on the main thread, and
 * U_START triggers a D_WIFI_LIST request. send and wifiMsgSend write to the socket of the current
 * attempt, so they need a connected session.
 */
package com.melvivan.flameboss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TcpClient implements Runnable {
    private Timer timeoutTimer;
    private static final String SERVER_IP = FbNetwork.deviceApAddress;
    private static final int SERVER_PORT = 9997;

    private static final String LOG_TAG = "TcpClient";
    private Socket mClientSocket = null;
    private Context mContext = null;
    private boolean mRun = false;
    /**
     * Number of reconnects still allowed after an IOException; with 5 a session gets up to six
     * attempts. The timeout task sets it to 0, so no reconnect follows a timeout.
     */
    public Integer retries = 5;
    /**
     * Set by run_once when an IOException occurred and retries remained, and read by run to decide
     * whether to loop again.
     */
    private boolean retry = false;

    public TcpClient(Context context) {
        this.mContext = context;
    }

    public boolean isRun() {
        return mRun;
    }


    public void send(int opcode) {
        FbMsg msg = new FbMsg();
        msg.opcode = opcode;
        try {
            msg.send(mClientSocket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // send wifi cfg info via FbMsg
    public void wifiMsgSend(String ssid, String key) {
        FbMsgDSetWifiConfig msg = new FbMsgDSetWifiConfig();
        msg.ssid = ssid;
        msg.key = key;
        try {
            msg.send(mClientSocket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears the flag; the receive loop exits on its next pass, after the current recv and
     * 100 ms sleep return, and the finally block then closes the socket.
     */
    public void close() {
        mRun = false;
    }

    @Override
    public void run() {
        // Reset before each attempt so that a normal exit (close or watchdog) ends the loop and
        // only a retried IOException repeats it.
        do {
            retry = false;
            run_once();
        } while (retry);
    }


    private void run_once() {
        try {
            InetAddress serverAddr = InetAddress.getByName(SERVER_IP);
            // connect ctrl socket...
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Build a network request for Wifi, since we can't assume this is the default network (on a phone that has mobile data, it won't be)
                final NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                // set up latch to wait here for the process to bind to the correct network
                // otherwise, socket will try via mobile data (if available) and timeout
                final CountDownLatch latch = new CountDownLatch(1);

                if (connectivityManager != null) {
                    connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                connectivityManager.bindProcessToNetwork(network);
                            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            }
                            latch.countDown();
                        }
                    });
                }

                try {
                    // The await result is ignored: if no Wi-Fi network is offered within 5 s, or
                    // the ConnectivityManager was null so the latch is never counted down, the
                    // connection goes ahead on whatever network is the default.
                    latch.await(5000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A fresh socket is made per attempt because the finally block closes the previous
                // one; connect waits at most 5 s.
                mClientSocket = new Socket();
                mClientSocket.connect(new InetSocketAddress(serverAddr, SERVER_PORT), 5000);
            } else {
                mClientSocket = new Socket(serverAddr, SERVER_PORT);
            }

            Log.i(LOG_TAG, "TcpClient: D_DIRECT_START");
            send(FbMsgOpcode.FB_MSG_D_DIRECT_START);

            // set a watchdog timer, if it expires, it means FBM didn't send U_START
            timeoutTimer = new Timer();
            // If nothing arrives within 5 s of D_DIRECT_START, the task ends the loop, blocks
            // further retries and flags the timeout. It casts the context to MainActivity, so the
            // constructor must be given one.
            timeoutTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    retries = 0;
                    mRun = false;
                    ((MainActivity)mContext).tcpTimedOut = true;
                }
            }, 5000 );


            // Set only after the connection succeeded, so isRun reports false while the network is
            // being bound and the socket is connecting.
            mRun = true;
            while (mRun) {
                FbMsg uplink_msg = FbMsg.recv(mClientSocket);

                // Any non-null message cancels the watchdog, so only the first message matters for
                // the timeout.
                if (uplink_msg != null) {

                    // clear our watchdog timer if data is received
                    if(timeoutTimer != null)
                        timeoutTimer.cancel();

                    switch (uplink_msg.opcode) {
                        case FbMsgOpcode.FB_MSG_U_START:
                            Log.i(LOG_TAG, "TcpClient: U_START");
                            int deviceId = uplink_msg.deviceId;
                            int devicePin = uplink_msg.devicePin;

                            Log.i(LOG_TAG, "TcpClient: deviceId = " + deviceId);
                            Log.i(LOG_TAG, "TcpClient: devicePin = " + devicePin);

                            // Posting through a main-looper Handler delivers the message to bus
                            // subscribers on the UI thread instead of this worker thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    BusProvider.getInstance().post(uplink_msg);
                                }
                            });

                            // immediately send wifi cmd!
                            Log.i(LOG_TAG, "TcpClient: sending D_WIFI_LIST");
                            // Requests the access point list right after the start handshake; the
                            // reply arrives as U_WIFI_LIST.
                            send(FbMsgOpcode.FB_MSG_D_WIFI_LIST);

                            break;
                        case FbMsgOpcode.FB_MSG_U_DATA:
                            Log.i(LOG_TAG, "TcpClient: U_DATA");
                            if(uplink_msg.payload_len > 0)
                                Log.i(LOG_TAG, "TcpClient: \tlogged data");
                            else
                                Log.i(LOG_TAG, "TcpClient: \tlive data");

                            // data_rec is read at indexes 0 through 6, so it must hold at least
                            // seven values.
                            Log.i(LOG_TAG, "TcpClient: " + String.format("\tsec %d, set %d, pit %d, m1 %d, m2 %d, m3 %d, dc %d", uplink_msg.data_rec[0], uplink_msg.data_rec[1], uplink_msg.data_rec[2], uplink_msg.data_rec[3], uplink_msg.data_rec[4], uplink_msg.data_rec[5], uplink_msg.data_rec[6]));

                            break;
                        case FbMsgOpcode.FB_MSG_U_HEARTBEAT:
                            Log.i(LOG_TAG, "TcpClient: U_HEARTBEAT");
                            break;
                        case FbMsgOpcode.FB_MSG_U_WIFI_LIST:
                            Log.i(LOG_TAG, "TcpClient: U_WIFI_LIST");
                            Log.d(LOG_TAG, "TcpClient - run() - uplink_msg.accessPointSSIDs: "+ Arrays.toString(uplink_msg.accessPointSSIDs));
                            // Stops at the first null entry, treating it as the end of the list.
                            for(int i = 0; i < uplink_msg.accessPointSSIDs.length; i++) {
                                if(uplink_msg.accessPointSSIDs[i] != null)
                                    Log.i(LOG_TAG, "TcpClient: \t" + uplink_msg.accessPointSSIDs[i]);
                                else
                                    break;
                            }

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    BusProvider.getInstance().post(uplink_msg);
                                }
                            });
                            break;
                        default:
                            // The opcode is shown as four hex digits; for example, 26 logs as
                            // 001a.
                            Log.i(LOG_TAG, "TcpClient: ignoring uplink op code " + String.format("%04x", uplink_msg.opcode));

                    }
                }
                try {

                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            if(timeoutTimer != null)
                timeoutTimer.cancel();
            e.printStackTrace();
            // Each IOException while retries is positive uses up one; at 0 the attempt ends and
            // run returns.
            if (retries > 0) {
                Log.i(LOG_TAG, "TcpClient: retrying connection");
                retry = true;
                retries -= 1;
            }
        } finally {

            //the socket must be closed. It is not possible to reconnect to this socket
            // after it is closed, which means a new socket instance has to be created.
            if ( mClientSocket != null) {
                try {
                    mClientSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
