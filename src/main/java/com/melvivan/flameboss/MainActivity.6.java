/*
 * Turns MQTT status messages into UI updates and reconnect attempts for the main activity.
 * addObserver builds one Observer that branches on each message's "name" field. The id and
 * wifi_scan messages fill shared state (mIntId, SSIDs), and a later versions message copies the
 * gathered SSIDs into Connect2bDialogFragment's static array, then refreshes or opens that dialog.
 * Name changes refresh both fragments' lists, disconnects show a dialog, and reconnect schedules a
 * delayed retry whose path depends on mFbMqtt.connectMode.
 */
package com.melvivan.flameboss;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	
	ControllersFragment  mControllersFragment;
	HomeFragment mHomeFragment;
	/**
	 * Static, so every instance sees the value last set by an id message, and only in Cloud
	 * Connect.
	 */
	static int mIntId;
	FbMqtt mFbMqtt;
	/**
	 * Grows with each wifi_scan message and is read in full when versions arrives, so all scans
	 * received before that message end up in the dialog's list.
	 */
	public ArrayList<String> SSIDs;
	SharedPreferences mSharedpreferences;
	/**
	 * isShowing gates the disconnected dialog; mWifiSettingsClicked is cleared when the join
	 * dialog is replaced.
	 */
	boolean directConnect, mWifiSettingsClicked, isShowing;
	AlertDialog joinDialog;
	String wifiSetupDeviceType;
	
	/**
	 * A deviceID of 0 selects the shared observable. Any other id must already have an entry in
	 * mConnectedDeviceObservables, or the get below returns null. mAlertDialog and fbt are used
	 * only by the versions branch.
	 */
	public void addObserver(final int deviceID, final AlertDialog mAlertDialog, final Boolean fbt){
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Every notification is cast to JSONObject. A message with no "name" throws
                // JSONException, which the catch below logs and drops.
                JSONObject jObject = (JSONObject) arg;
                try {
                    if (jObject.getString("name").equals("id")) {
                        if (mFbMqtt.connectMode.equals("Cloud Connect")) {
                            mIntId =jObject.getInt("device_id");
                        }
                    } else if (jObject.getString("name").equals("wifi_scan")) {
                        if (mFbMqtt.connectMode.equals("Cloud Connect")) {
                            SSIDs.add(jObject.getString("ssid"));
                            }
                    } else if(jObject.getString("name").equals("versions")){
						if(mAlertDialog != null && mAlertDialog.isShowing()) {
							int i;
							// The array is rebuilt each time at exactly SSIDs.size(). For example,
							// three scan results give a three-element array.
							Connect2bDialogFragment.mAccessPointSSIDs = new String[SSIDs.size()];
							 for(i = 0; i< SSIDs.size(); i++) {
								Connect2bDialogFragment.mAccessPointSSIDs[i] = SSIDs.get(i);
										}
                            Connect2bDialogFragment.updateViews2b(mAlertDialog.getContext(), fbt);
                        } else if (joinDialog != null && joinDialog.isShowing()) {
							joinDialog.dismiss();
							int i;
							mWifiSettingsClicked = false;
							Connect2bDialogFragment connect2bPrevDialog2 = new Connect2bDialogFragment();
							connect2bPrevDialog2.deviceType = wifiSetupDeviceType;
							connect2bPrevDialog2.directConnect = directConnect;
							connect2bPrevDialog2.setCancelable(false);
							connect2bPrevDialog2.show(getSupportFragmentManager(), "Connect2bDialog");
							// The array is filled after show(), which only commits a fragment
							// transaction.
							Connect2bDialogFragment.mAccessPointSSIDs = new String[SSIDs.size()];
							for(i = 0; i< SSIDs.size(); i++) {
								Connect2bDialogFragment.mAccessPointSSIDs[i] = SSIDs.get(i);
							}
						}
                    }else if (jObject.getString("name").equals("name_changed")) {
                        if (mFbMqtt.connectMode.equals("Local Connect")) {
                            // Only in Local Connect is the matching device's name reloaded, from
                            // the preference key "DeviceName#" plus its id, with "" if the key is
                            // absent.
                            for (ControllersInformation.Device mDevice : mFbMqtt.mLocalDevices) {
                                if (mDevice.getId().equals(deviceID)) {
                                    mDevice.setName(mSharedpreferences.getString("DeviceName#" + mDevice.getId().toString(), ""));
                                }
                            }
                        }
                        // Both lists are refreshed in every mode, even when no local name was
                        // changed.
                        mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
                        mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
                    } else if (jObject.getString("name").equals("appDisconnected")) {
                        // isShowing keeps the dialog from being shown while the activity is not
                        // marked as showing.
                        if (mFbMqtt.connectMode.equals("Direct Connect") && isShowing) {
                            DisconnectedDialogFragment disconnectedDialogFragment = new DisconnectedDialogFragment();
							disconnectedDialogFragment.setCancelable(false);
                            disconnectedDialogFragment.show(getSupportFragmentManager(), "DisconnectedDialog");
                        }
                    } else if (jObject.getString("name").equals("reconnect")) {
                        if (mFbMqtt.connectMode.equals("Direct Connect")) {
                            // Each reconnect message creates its own Timer, and the retry fires
                            // once after 5000 ms.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                public void run() {
                                    // The mode is checked again when the timer fires, because it
                                    // may have changed during the delay.
                                    if (mFbMqtt.connectMode.equals("Direct Connect")) {
                                        // Direct Connect allows 5 retries, while the local path
                                        // below allows 3.
                                        mFbMqtt.mqttRetries = 5;
                                        mFbMqtt.mqttConnect("0", "0000", "1883", new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                // The reconnected message is published only if the
                                                // client ended up connected.
                                                if (mFbMqtt.pahoMqttClient.isConnected) {
                                                    mFbMqtt.publishReconnected(mFbMqtt.mqttMessageObservable);
                                                }
                                                return null;
                                            }
                                        });
                                    }
                                } // end run method
                            }, 5000);
                        } else if (mFbMqtt.connectMode.equals("Local Connect")) {
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                public void run() {
                                    if (mFbMqtt.connectMode.equals("Local Connect")) {
                                        mFbMqtt.mqttRetries = 3;
                                        mFbMqtt.findLocalDevice(deviceID, new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                // The per-device client and observable are looked up
                                                // by the deviceID this observer was registered with.
                                                if (mFbMqtt.mConnectedDeviceClients.get(deviceID).isConnected) {
                                                    mFbMqtt.publishReconnected(mFbMqtt.mConnectedDeviceObservables.get(deviceID));
                                                }
                                                return null;
                                            }
                                        });
                                    }
                                } // end run method
                            }, 5000);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } // update method
        };
        // The observer is registered on the observable selected by deviceID, so it only hears that
        // source's messages.
        if (deviceID == 0) mFbMqtt.mqttMessageObservable.addObserver(observer);
        else mFbMqtt.mConnectedDeviceObservables.get(deviceID).addObserver(observer);
    }
	
	/**
	 * Overrides back handling without calling super, so the back button never closes this
	 * activity.
	 */
	@Override
	public void onBackPressed() {  // back button does nothing
	}
	

}  // End of MainActivity class
