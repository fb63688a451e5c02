/*
 * Walks the user through giving a device Wi-Fi credentials over Bluetooth LE, inside a dialog.
 * Opening the view starts a scan and a timer. After about five seconds the scan stops, and if
 * exactly one device named after the activity's lowercased ssid was seen, a form collects the
 * network name and key. After service discovery, both are written to one GATT characteristic, the
 * name first. Dismissing then shows a progress dialog and polls through mFbMqtt every second until
 * isOnline is true, then asks for a PIN and registers the device.
 */
package com.melvivan.flameboss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BleConnFragment extends DialogFragment {
    private static final String LOG_TAG = BleConnFragment.class.getSimpleName();
    /**
     * Service and characteristic the credentials are written to; onServicesDiscovered looks both
     * up by these UUIDs.
     */
    private static final UUID
            serviceUuid = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
    private static final UUID
            charUuid = UUID.fromString("0000c304-0000-1000-8000-00805f9b34fb");
    private String mSsid;
    private String mWifiKey;
    private BluetoothDevice mDevice;
    private FbMqtt mFbMqtt;
    private Context mContext;
    /**
     * Zero until the OK handler in wifiInfoAlert parses it from the chosen device's name; dismiss
     * treats a nonzero value as the sign that credentials were sent.
     */
    public int mDeviceId;
    private LayoutInflater mInflater;
    private int mPinEntered;
    /**
     * Static and reassigned on every startBleScan; bleScanTimer stops the scan on whichever
     * scanner is held here.
     */
    private static BluetoothLeScannerCompat mScanner;
    private final int BLE_SCAN_WAIT = 5000;
    private Handler mHandler = new Handler();
    private String mCompleteLocalName;
    /**
     * Set by the connection, service-discovery and write callbacks; writeGattChar writes through
     * it.
     */
    private static BluetoothGatt mGatt;
    /**
     * This class only reads the flag, in waitForOnlineTimer, which keeps polling while it is
     * false.
     */
    public boolean isOnline = false;
    /**
     * Two-phase flag for bleScanTimer: false means the next run arms the timeout, true means that
     * run ends the scan.
     */
    private boolean scanTimeOut = false;
    /**
     * Matching devices, unique by address; the list is not cleared between scans, so the count
     * after a retry includes earlier finds.
     */
    private ArrayList<BluetoothDevice> mDevices= new ArrayList<>();
    /**
     * Counts the writes in the current SSID-then-key sequence; see writeGattChar.
     */
    private int writeCnt = 0;
    /**
     * Created in dismiss and dismissed in pinAlert, which runs only from the waitForOnlineTimer
     * chain that dismiss posts.
     */
    private ProgressDialog pd;

    @Override
    public void dismiss(){
        // mDeviceId is nonzero only after credentials were submitted, so cancelling before that
        // closes the dialog without starting the online wait.
        if (mDeviceId != 0) {
            // Posting before pd is assigned works because the runnable runs on a later pass of the
            // handler's looper, after this method has returned.
            mHandler.post(waitForOnlineTimer);
            pd = new ProgressDialog(getContext());
            pd.setTitle("Waiting for device to get online...");
            pd.setMessage(getString(R.string.credentials_sent));
            pd.setCancelable(false);
            pd.show();
        }
        // Closes only this fragment's dialog; the progress dialog and the handler loop keep
        // running.
        super.dismiss();
    }

    private Runnable waitForOnlineTimer = new Runnable() {
        @Override
        public void run() {
            Log.w(LOG_TAG, "waitForOnlineTimer for device " + mDeviceId);
            // Once online, hand over to the PIN prompt and stop re-posting. Otherwise mark setup
            // as pending on the activity, ask mFbMqtt for a fresh device read and check again in
            // 1000 ms.
            if (isOnline) {
                pinAlert();
            } else {
                Log.w(LOG_TAG, "device " + mDeviceId + " is not online...");
                MainActivity activity = (MainActivity) getActivity();
                activity.bleSetupPendingOnline = true;
                mFbMqtt.deviceRead(mDeviceId);
                mHandler.postDelayed(this::run, 1000);
            }
        }
    };

    private Runnable bleScanTimer = new Runnable() {
        @Override
        public void run() {
            Log.w(LOG_TAG, "blescantimer");
            // The first run (scanTimeOut false) schedules a second run BLE_SCAN_WAIT = 5000 ms
            // later and sets the flag. The second run stops the scan and decides, so each scan
            // lasts about five seconds.
            if (scanTimeOut) {
                Log.w(LOG_TAG, "stopping scan; devices found: " + mDevices.size());
                mScanner.stopScan(mScanCallback);
                scanTimeOut = false;
                // Exactly one match is needed to know which device to configure; zero or several
                // both lead to the retry prompt, e.g. two units with the same name give
                // mDevices.size() == 2.
                if (mDevices.size() == 1) {
                    mDevice = mDevices.get(0);
                    wifiInfoAlert();
                } else {
                    retryAlert();
                }

            } else {
                mHandler.postDelayed(this::run, BLE_SCAN_WAIT);
                scanTimeOut = true;
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.w(LOG_TAG, "onCreateDialog");
        mContext = getContext();
        return new Dialog(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.w(LOG_TAG, "onCreateView");
        // Scan results are compared with equals against this lowercased name from the activity, so
        // a device that advertises its name in mixed case does not match.
        mCompleteLocalName = ((MainActivity) getActivity()).ssid.toLowerCase();
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_ble_conn, container, false);
        mFbMqtt = ((MainActivity) getActivity()).mFbMqtt;
        // Scan and timer start together; the timer's first run only arms the five-second timeout.
        startBleScan();
        mHandler.post(bleScanTimer);
        return view;
    }

    private void startBleScan() {
        Log.w(LOG_TAG, "startBleScan");
        mScanner = BluetoothLeScannerCompat.getScanner();
        ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(true)
                .build();
        List<ScanFilter> filters = new ArrayList<>();
        // A filter with no service UUID places no constraint, so every device is reported and the
        // name check in onBatchScanResults does the selecting.
        filters.add(new ScanFilter.Builder().setServiceUuid(null).build());
        mScanner.startScan(filters, settings, mScanCallback);

    }

    private void pinAlert() {
        //create the message view and text input
        Log.w(LOG_TAG, "pinAlert; mDeviceId: " + mDeviceId);
        // pd was created by dismiss before this timer chain could start, so it is set here.
        pd.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = mInflater.inflate(R.layout.dialog_get_pin, null);
        builder.setTitle(R.string.wifi_setup_ble)
                .setView(view)
                .setMessage(R.string.enter_device_pin)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        TextInputEditText pin = view.findViewById(R.id.edit_text_device_pin);
                        String pinStr = String.valueOf(pin.getText());
                        // An empty or non-numeric PIN shows a snackbar and returns without calling
                        // deviceAdd; the alert still closes, as positive buttons do by default.
                        try {
                            mPinEntered = Integer.parseInt(pinStr);
                        } catch (NumberFormatException e) {
                            Snackbar.make(((MainActivity) mContext).mCoordinatorLayout,
                                    mContext.getString(R.string.hint_device_pin) + ": "
                                            + mContext.getString(R.string.snackbar_plus_invalid), Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        mFbMqtt.deviceAdd(mDeviceId, mPinEntered);
                    }
                })
                .show();
    }

    private void retryAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.ble_fail)
                .setMessage(R.string.ble_fail_msg)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Starts a fresh scan and timer; the previous timeout reset scanTimeOut to
                        // false, so the timer again waits five seconds first.
                        startBleScan();
                        mHandler.post(bleScanTimer);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void wifiInfoAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final View view = mInflater.inflate(R.layout.alert_wifi_info, null);
        builder.setTitle(R.string.wifi_setup_ble)
                .setView(view)
                .setMessage(mContext.getString(R.string.enter_network_info))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        TextInputEditText tv = view.findViewById(R.id.wifi_name);
                        mSsid = String.valueOf(tv.getText());
                        tv = view.findViewById(R.id.wifi_password);
                        mWifiKey = String.valueOf(tv.getText());
                        MainActivity activity = (MainActivity) mContext;
                        // The id is the device name after its first three characters, e.g. the
                        // name "abc42" gives 42; a tail that is not an integer throws
                        // NumberFormatException. It must be set before dismiss, which checks it.
                        activity.mBleConnFrag.mDeviceId =
                                Integer.parseInt(mDevice.getName().substring(3));
                        // sendConfig only starts the GATT connection; the writes happen later in
                        // callbacks, using the mSsid and mWifiKey set above.
                        sendConfig();
                        activity.mBleConnFrag.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity activity = (MainActivity) getActivity();
                        // Cancelling clears the pending-online flag and dismisses with mDeviceId
                        // still zero, so no progress dialog appears.
                        activity.bleSetupPendingOnline = false;
                        activity.mBleConnFrag.dismiss();
                        dialog.cancel();
                    }
                })
                .show();
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.w(LOG_TAG, "onScanResult: " + result.getDevice().getName() + " " + result.getDevice().getAddress());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.w(LOG_TAG, "onBatchScanResults ");
            for (ScanResult result: results) {
                boolean addDevice = true;
                Log.w(LOG_TAG, "batch scan device: " + result.getDevice().getName() + " " + result.getDevice().getAddress());
                for (BluetoothDevice device : mDevices) {
                    if (result.getDevice().getAddress().equals(device.getAddress())) {
                        addDevice = false;
                    }
                }
                // Null names are skipped before the equals check; a device is kept only if its
                // name equals mCompleteLocalName and its address is new.
                if (addDevice &&
                        result.getDevice().getName() != null &&
                        result.getDevice().getName().equals(mCompleteLocalName)) {
                    mDevices.add(result.getDevice());
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(LOG_TAG, "scan failed");
        }
    };

    private void sendConfig() {
        Log.w(LOG_TAG, "ssid: " + mSsid + "; device: " + mDevice.getName());
        connectGatt();
        Log.w(LOG_TAG, "GATT server created");
    }

    private void connectGatt() {
        BluetoothGattCallback gattClient = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.w("GATT", "connStateChange; status: " + status + "; newState: " + newState);
                mGatt = gatt;
                // Status 133 closes the connection; every other status goes on to service
                // discovery, whose result arrives in onServicesDiscovered.
                if (status == 133) {
                    Log.e("GATT", "error 133");
                    mGatt.disconnect();
                    mGatt.close();
                } else {
                    Log.w("GATT", "discovering services...");
                    mGatt.discoverServices();
                }
            }
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.w("GATT", "services discovered " + status);
                mGatt = gatt;
                Log.w("GATT", "getting service");
                // Looks up the known service and characteristic and starts the sequence by writing
                // the SSID; onCharacteristicWrite then sends the key.
                BluetoothGattService gattService = mGatt.getService(serviceUuid);
                Log.w("GATT", "got GATT service " + gattService.getUuid());
                Log.w("GATT", "getting char");
                BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(charUuid);
                Log.w("GATT", "got char " + gattChar.toString());
                writeGattChar(gattChar, mSsid);

            }
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                mGatt = gatt;
                Log.w("GATT", "write to char " + characteristic.getUuid() + "; status: " + status);
                // Waits a second on the callback thread before sending the key; the third call to
                // writeGattChar, after the key write completes, writes nothing.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                writeGattChar(characteristic, mWifiKey);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                Log.w("GATT", "read remote rssi: " + rssi + "; status: " + status);
            }

        };

        // autoConnect false asks for a direct connection now; every outcome arrives on gattClient.
        mDevice.connectGatt(mContext, false, gattClient);
    }

    // writes the SSID first, then the Wi-Fi key; the call after the second write resets the counter
    private void writeGattChar(BluetoothGattCharacteristic gattChar, String msg) {
        // Trace: the SSID write makes writeCnt 1 and the key write makes it 2. The next callback's
        // call sees 2, resets the counter to 0 and returns, so a later connection can run the
        // sequence again.
        if (writeCnt == 2) {
            writeCnt = 0;
            return;
        }
        Log.w(LOG_TAG, "writing to char");
        // setValue(String) stores the text as UTF-8 bytes; the result of the write comes back
        // through onCharacteristicWrite.
        gattChar.setValue(msg);
        mGatt.writeCharacteristic(gattChar);
        writeCnt++;
    }
}
