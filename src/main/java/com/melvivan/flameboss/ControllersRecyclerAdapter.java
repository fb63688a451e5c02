/*
 * Feeds a RecyclerView with one card per controller: devices already added or connected come
 * first, then devices found on the local network, and a single placeholder row with help text when
 * both lists are empty. Each bind runs setHolderHeadings to choose between the placeholder and a
 * card, then onBindViewHolder either wires the setting buttons of an added device or hands local
 * devices to handleIpDevices. The buttons open the static dialogs and nested DialogFragments
 * below, which send the change through the activity's MQTT object, patch the cached device and
 * refresh the list. The Context must be MainActivity, because almost every step casts it to reach
 * the connect mode, preferences and device state.
 */
package com.melvivan.flameboss;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * Controllers RecyclerView Adapter provides a binding from an app-specific data set to views that are displayed within a RecyclerView.
 */

public class ControllersRecyclerAdapter extends RecyclerView.Adapter<ControllersRecyclerAdapter.ViewHolder> {
    /**
     * Shared by the adapter and the nested static dialog fragments for their debug and warning log
     * lines.
     */
    private static final String LOG_TAG = ControllersRecyclerAdapter.class.getSimpleName();

    /**
     * Read only by setHolderHeadings, to pick the color of the empty-list subheading; the other
     * methods check FbUI.BGEskin instead.
     */
    public boolean BGEskin;
    private Context mContext;
    private FragmentManager mFragmentManager;
    /**
     * Source of the device lists; the adapter keeps the list references it got here and reads them
     * again on every bind and count.
     */
    private ControllersInformation mControllersInformation;
    /**
     * Added or connected devices. They take adapter positions 0 to size-1 and are the only ones
     * that get the setting buttons.
     */
    private List<ControllersInformation.Device> mDevices;
    /**
     * Devices seen on the local network. They take the positions after mDevices, so an entry's
     * index here is the adapter position minus mDevices.size().
     */
    private List<ControllersInformation.Device> mIpDevices;

    /**
     * Only stores the references; nothing is bound until RecyclerView calls onCreateViewHolder and
     * onBindViewHolder.
     */
    public ControllersRecyclerAdapter(ControllersInformation controllersInformation, Context context, FragmentManager fragmentManager) {
        mControllersInformation = controllersInformation;
        mDevices = controllersInformation.getDevices();
        mIpDevices = controllersInformation.getIpDevices();
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    /**
     * Called when a RecyclerView needs a new {@link ViewHolder} of the given type to represent an item.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item_controllers, parent, false);
        // The view is inflated with attachToRoot false, because RecyclerView attaches item views
        // itself.
        return new ViewHolder(itemView);
    }
    /**
     * Looks up every child view once per inflated item. RecyclerView reuses holders for other
     * positions, so each bind must set the visibility, text and listeners of every button again,
     * or values from an earlier device would remain.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mControllerNameTextView;
        private TextView mHeading;
        private TextView mSubheading;
        private CardView mCardView;
        private Button mWifiButton;
        private Button mSoundButton;
        private Button mNameButton;
        private Button mPinButton;
        private Button mTempScaleButton;
        private Button mRemoveButton;
        private Button mAddButton;

        /**
         * Every lookup targets recycler_view_item_controllers; a holder built from another layout
         * would get null fields and fail on the first bind.
         */
        public ViewHolder(View controllerView) {
            super(controllerView);
            mControllerNameTextView = controllerView.findViewById(R.id.controllers_controller_name);
            mHeading = controllerView.findViewById(R.id.controllers_heading);
            mSubheading = controllerView.findViewById(R.id.controllers_subheading);
            mCardView = controllerView.findViewById(R.id.controllers_card_view);
            mWifiButton = controllerView.findViewById(R.id.button_wifi);
            mSoundButton = controllerView.findViewById(R.id.button_sound);
            mNameButton = controllerView.findViewById(R.id.button_name);
            mPinButton = controllerView.findViewById(R.id.button_pin);
            mTempScaleButton = controllerView.findViewById(R.id.button_device_temp_scale);
            mRemoveButton = controllerView.findViewById(R.id.button_remove);
            mAddButton = controllerView.findViewById(R.id.button_add);
        }

        public TextView getControllerNameTextView() {
            return mControllerNameTextView;
        }

        public TextView getHeading() {
            return mHeading;
        }

        public TextView getSubheading() {
            return mSubheading;
        }

        public CardView getCardView() {
            return mCardView;
        }

        public Button getWifiButton() {
            return mWifiButton;
        }

        public Button getSoundButton() {
            return mSoundButton;
        }

        public Button getNameButton() {
            return mNameButton;
        }

        public Button getPinButton() {
            return mPinButton;
        }

        public Button getRemoveButton() {
            return mRemoveButton;
        }

        public Button getAddButton() {
            return mAddButton;
        }

        public Button getTempScaleButton() {
            return mTempScaleButton;
        }
    }

    /**
     * Returns the controller name as formatted string to be displayed in the Cardview
     *
     * @param name the device name, may be null or empty
     * @param id   the device id, used when there is no name
     * @return formattedName
     */
    public String controllerNameFormatter(String name, int id ){
        // Picks one of two format strings and fills it with either the name or the numeric id. For
        // example, with name null and id 1234, the no-name resource is formatted with "1234"; with
        // name "Porch" the named resource is formatted with "Porch".
        String controllerNameStringName;
        String formattedString;
        String deviceName;
        // Null and the empty string both count as unnamed. A name of only spaces counts as named
        // here.
        if (name == null || name.equals("")) {
            controllerNameStringName = mContext.getResources().getString(R.string.controllers_item_controller_no_name);
            deviceName = String.valueOf(id);
        } else {
            controllerNameStringName = mContext.getResources().getString(R.string.controllers_item_controller_name);
            deviceName = name;
        }
        // Each resource is expected to hold exactly one placeholder for the name or id.
        formattedString = String.format(controllerNameStringName, deviceName);
        return formattedString;
    }


    /**
     * Shows the "no data" headings when there are no devices, otherwise shows the card view.
     *
     * @param holder   the holder to update
     * @param position the adapter position
     */
    public void  setHolderHeadings( ViewHolder holder, int position){
        // The placeholder branch runs only when both lists are empty, which getItemCount turns
        // into exactly one row at position 0. Any other case falls through to showing the card.
        if (mDevices.size() == 0 && mIpDevices.size() == 0 && position == 0) {
            //no devices found yet
            if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Cloud Connect")) {
                if (((MainActivity) mContext).mIsLoggedIn) {
                    holder.getHeading().setText(String.format(mContext.getString(R.string.heading_no_data_logged_in), ((MainActivity) mContext).mFbMqtt.getUsername()));
                    if (BGEskin) {
                        // The color resource is turned into an HTML-style hex string for the
                        // spanned subheading. getColor returns ARGB, and masking with 0xffffff
                        // drops the alpha byte, so 0xFF2196F3 becomes "#2196f3".
                        holder.getSubheading().setText(MyUtilities.stringToSpanned(String.format(mContext.getString(R.string.controllers_subheading_no_data_logged_in),
                                                                                "#" + Integer.toHexString(ContextCompat.getColor(mContext, R.color.bge) & 0xffffff)))
                        );
                    } else {
                        holder.getSubheading().setText(MyUtilities.stringToSpanned(String.format(mContext.getString(R.string.controllers_subheading_no_data_logged_in),
                                                                                "#" + Integer.toHexString(ContextCompat.getColor(mContext, R.color.colorAccent) & 0xffffff)))
                        );
                    }
                } else {
                    holder.getHeading().setText(R.string.heading_no_data);
                    if (BGEskin) {
                        // The logged-out text takes two colors. The alternate skin uses its single
                        // color for both, while the default uses the accent for the first and the
                        // primary for the second.
                        holder.getSubheading().setText(MyUtilities.stringToSpanned(String.format(mContext.getString(R.string.controllers_subheading_no_data),
                                                                                "#" + Integer.toHexString(ContextCompat.getColor(mContext, R.color.bge) & 0xffffff),
                                                                                "#" + Integer.toHexString(ContextCompat.getColor(mContext, R.color.bge) & 0xffffff)))
                        );
                    } else {
                        holder.getSubheading().setText(MyUtilities.stringToSpanned(String.format(mContext.getString(R.string.controllers_subheading_no_data),
                                                                                "#" + Integer.toHexString(ContextCompat.getColor(mContext, R.color.colorAccent) & 0xffffff),
                                                                                "#" + Integer.toHexString(ContextCompat.getColor(mContext, R.color.colorPrimary) & 0xffffff)))
                        );
                    }
                }
            } else {
                holder.getHeading().setText(R.string.heading_no_data);
                // Called through String.format with no arguments, so the resource is passed on
                // unchanged unless it holds format escapes.
                holder.getSubheading().setText(MyUtilities.stringToSpanned(String.format(mContext.getString(R.string.home_subheading_no_controllers_found))));
            }
            holder.getHeading().setVisibility(View.VISIBLE);
            holder.getSubheading().setVisibility(View.VISIBLE);
            // The placeholder row has no device behind it, so the card and every action button are
            // hidden. onBindViewHolder then returns early because the chosen list is empty.
            holder.getCardView().setVisibility(View.GONE);
            holder.getWifiButton().setVisibility(View.GONE);
            holder.getSoundButton().setVisibility(View.GONE);
            holder.getNameButton().setVisibility(View.GONE);
            holder.getPinButton().setVisibility(View.GONE);
            holder.getRemoveButton().setVisibility(View.GONE);
            holder.getAddButton().setVisibility(View.GONE);
            return;
        }

        // there is data so make sure the cardview is visible
        holder.getHeading().setVisibility(View.GONE);
        holder.getSubheading().setVisibility(View.GONE);
        holder.getCardView().setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the card of a device found on the local network.
     *
     * @param holder   the holder to update
     * @param position the position within the ip devices list
     * @param deviceId the id of the device
     */
    public void handleIpDevices(ViewHolder holder, final int position, final int deviceId) {
        // Local, not yet added devices only get the add or connect action, so all setting buttons
        // are hidden before the add button is labeled.
        holder.getWifiButton().setVisibility(View.GONE);
        holder.getSoundButton().setVisibility(View.GONE);
        holder.getNameButton().setVisibility(View.GONE);
        holder.getPinButton().setVisibility(View.GONE);
        holder.getRemoveButton().setVisibility(View.GONE);
        holder.getAddButton().setVisibility(View.VISIBLE);

        boolean localConnected = false;
        // Check and see if device in ip list has already been added to cloud
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getId() == deviceId) {
                localConnected = true;
            }
        }
        if (!localConnected) {
            // In Local Connect the button tracks the connection attempt: "Connecting..." while the
            // id is in mConnectingDevices, a failure label when it is in failedToConnect, and
            // plain connect otherwise. Other modes show the add label.
            if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Local Connect")) {
                if (((MainActivity) mContext).mConnectingDevices.contains(mIpDevices.get(position).getId())) {
                    holder.getAddButton().setText("Connecting...");
                } else if (((MainActivity) mContext).failedToConnect.contains(mIpDevices.get(position).getId())) {
                    // The failure entry is removed as soon as it has been shown, so the failure
                    // label appears on one bind and the next refresh goes back to the connect
                    // label.
                    holder.getAddButton().setText(R.string.connect_failed);
                    ((MainActivity) mContext).failedToConnect.remove(mIpDevices.get(position).getId());
                } else {
                    holder.getAddButton().setText(R.string.connect);
                }
            } else {
                holder.getAddButton().setText(R.string.button_add);
            }
            // Show the heading only on the first ip device that isn't already in the devices list.
            loop:
            for (int i = 0; i <= mIpDevices.size(); ) {
                // Local devices offer no temperature scale setting, so the button is hidden for
                // every card that reaches this path.
                holder.getTempScaleButton().setVisibility(View.GONE);
                for (int k = 0; k < mDevices.size(); k++) {
                    if (mIpDevices.get(i).getId().equals(mDevices.get(k).getId())) {
                        i++;
                        continue loop;
                    }
                }
                // if it is the same device change the visibility
                if (mIpDevices.get(i).getId() == deviceId) {
                    holder.getHeading().setText(R.string.heading_local_controllers);
                    if (FbUI.BGEskin) {
                        holder.getHeading().setTextColor(mContext.getResources().getColor(R.color.bge));
                    }
                    holder.getHeading().setVisibility(View.VISIBLE);
                }
                break;
            }
        } else {
            // Device is already in cloud devices so don't show it here
            holder.getCardView().setVisibility(View.GONE);
        }

        // In Cloud Connect the add button works only for a logged-in user and a device not yet
        // added; otherwise it stays visible but disabled.
        if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Cloud Connect")) {
            if (((MainActivity) mContext).mIsLoggedIn && !localConnected) {
                holder.getAddButton().setEnabled(true);
                holder.getAddButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saved PINs are stored under a key built from the device id, for example
                        // "FB-1234pin" for device 1234. A stored 0 is the same as having no PIN.
                        int savedPin = ((MainActivity) mContext).mSharedpreferences.getInt("FB-" + deviceId + "pin", 0);
                        if (savedPin != 0) {
                            // We have a saved pin so use it to add the controller
                            ((MainActivity) mContext).mFbMqtt.deviceAdd(deviceId, savedPin);
                        } else {
                            // We don't have a saved pin so run it through the add dialog
                            DialogFragment fragment = new MainActivity.DeviceAddDialogFragment();
                            // The tag carries the device id, so the dialog can recover which
                            // device to add.
                            fragment.show(mFragmentManager, "DeviceAddDialog" + deviceId);
                        }
                    }
                });
            } else {
                holder.getAddButton().setEnabled(false);
            }
        } else {
            holder.getAddButton().setEnabled(true);
            // The position is captured, and the device id is read from mIpDevices only when the
            // button is clicked. The id is therefore whatever sits at that index at click time.
            final Integer pos = position;
            holder.getAddButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity mainActivity = (MainActivity) mContext;
                    final Integer deviceID = mIpDevices.get(pos).getId();
                    // A device already in mConnectingDevices ignores more taps. This prevents a
                    // second timer and a second lookup for the same id.
                    if (!mainActivity.mConnectingDevices.contains(deviceID)) {
                        mainActivity.mConnectingDevices.add(deviceID);
                        // A 60000 ms (60 second) timeout per device. If it fires first, the device
                        // moves from connecting to failed. The TimerTask runs on the Timer's own
                        // thread, so the Handler posts the state change and the adapter refresh to
                        // the main looper, where RecyclerView expects notifications.
                        mainActivity.mqttConnectTimeoutTimers.put(deviceID, new Timer());
                        mainActivity.mqttConnectTimeoutTimers.get(deviceID).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Handler handler = new Handler(mContext.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainActivity.failedToConnect.add(deviceID);
                                        mainActivity.mConnectingDevices.remove(deviceID);
                                        ControllersRecyclerAdapter.this.notifyDataSetChanged();
                                        mainActivity.mqttConnectTimeoutTimers.remove(deviceID);
                                    }
                                });

                            }
                        }, 60000);
                        // Refreshes right away, so the bind sees the id in mConnectingDevices and
                        // shows "Connecting...".
                        ControllersRecyclerAdapter.this.notifyDataSetChanged();

                        // findLocalDevice calls back with the result of the attempt. The callback
                        // reads the client in mConnectedDeviceClients for this id to decide
                        // between the success and the failure path.
                        mainActivity.mFbMqtt.findLocalDevice(deviceID, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // On success the timeout timer is cancelled so it cannot mark the
                                // device failed later. The local observers are replaced through
                                // addObserver before the visible screen is refreshed.
                                if (mainActivity.mFbMqtt.mConnectedDeviceClients.get(deviceID).isConnected) {
                                    if (mainActivity.mqttConnectTimeoutTimers.get(deviceID) != null) {
                                        mainActivity.mqttConnectTimeoutTimers.get(deviceID).cancel();
                                    }
                                    mainActivity.mFbMqtt.deleteLocalObservers(deviceID);
                                    mainActivity.addObserver(deviceID, null, false);

                                    // Only the screen selected in the bottom navigation is
                                    // refreshed. The home list just gets a notification, while the
                                    // controllers screen rebuilds its lists first.
                                    if (mainActivity.mNavigation.getSelectedItemId() == R.id.navigation_home) {
                                        mainActivity.mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
                                    } else if (mainActivity.mNavigation.getSelectedItemId() == R.id.navigation_controllers) {
                                        List<ControllersInformation.Device> devices = mainActivity.mControllersInformation.getDevices();
                                        List<ControllersInformation.Device> sortedDevices = mainActivity.mControllersInformation.getSortedDevices();
                                        List<ControllersInformation.Device> ipDevices = mainActivity.mControllersInformation.getIpDevices();
                                        // The three lists are cleared and refilled in place, so
                                        // anything holding the same list objects sees the new
                                        // contents after the notification below.
                                        devices.clear();
                                        sortedDevices.clear();
                                        ipDevices.clear();
                                        // Rebuilds the sections from MQTT state. For example, if
                                        // the local devices are ids 10 and 11 and only 10 is
                                        // connected, devices becomes [10] and ipDevices [11]. The
                                        // sorted list is cleared but not refilled here.
                                        Integer devicesSize = mainActivity.mFbMqtt.mConnectedDevices.size();
                                        for (int i = 0; i < devicesSize; i++) {
                                            devices.add(mainActivity.mFbMqtt.mConnectedDevices.valueAt(i));
                                        }
                                        for (ControllersInformation.Device device : mainActivity.mFbMqtt.mLocalDevices) {
                                            if (mainActivity.mFbMqtt.mConnectedDevices.get(device.getId()) == null) {
                                                ipDevices.add(device);
                                            }
                                        }
                                        mainActivity.mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // On failure the timer is cancelled and removed, and the id
                                    // moves to failedToConnect, so the next bind shows the failure
                                    // label once. Both lists are refreshed whichever tab is
                                    // visible.
                                    if (mainActivity.mqttConnectTimeoutTimers.get(deviceID) != null) {
                                        mainActivity.mqttConnectTimeoutTimers.get(deviceID).cancel();
                                    }
                                    mainActivity.mqttConnectTimeoutTimers.remove(deviceID);
                                    mainActivity.failedToConnect.add(deviceID);
                                    mainActivity.mConnectingDevices.remove(deviceID);
                                    mainActivity.mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
                                    mainActivity.mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
                                    // An unauthorized flag recorded for this id also brings up the
                                    // activity's unauthorized alert.
                                    if (mainActivity.mFbMqtt.unAuthorized.get(deviceID)) {
                                        mainActivity.unauthorizedAlert();
                                    }
                                }
                                // Runs on both paths, so a finished attempt always leaves
                                // mConnectingDevices and a new tap can start another one.
                                mainActivity.mConnectingDevices.remove(deviceID);
                                return null;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Maps an adapter position to one of the two lists. Added devices are set up with their
        // setting buttons, and local devices are passed on to handleIpDevices together with their
        // index in mIpDevices.
        ControllersInformation.Device device;
        List<ControllersInformation.Device> devices;
        int index = position;
        int deviceId;
        String deviceName;
        String formattedName;
        int sound;
        Integer localAccess;
        boolean celsius;
        boolean online = true; // only Cloud Connect reports the online state, other modes are handled as online
        int hwId;

        // check if there are any devices set
        setHolderHeadings(holder, position);

        // if position == 0 and there are devices set the heading for the top and handle the first device
        if (position == 0 && mDevices.size() >= 1) {
            // Position 0 with at least one added device gets the upper section heading, worded for
            // the connect mode. A mode other than the three listed keeps the heading text from an
            // earlier bind.
            if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Cloud Connect")) {
                holder.getHeading().setText(R.string.heading_added_controllers);
            } else if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Local Connect")) {
                holder.getHeading().setText(R.string.connected_controllers);
            } else if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Direct Connect")) {
                holder.getHeading().setText(R.string.connected_controller);
            }
            if (FbUI.BGEskin) {
                holder.getHeading().setTextColor(mContext.getResources().getColor(R.color.bge));
            }
            holder.getHeading().setVisibility(View.VISIBLE);
            // When there are no added devices, position 0 fails the first two tests and falls to
            // the else branch, so the first row is the first local device or the placeholder.
            devices = mDevices;
        // if position is within the devices list
        } else if (position < mDevices.size()) {
            devices = mDevices;
            // if position is higher then the devices list calc the position within the ipDevices list and use the ipDevices list
        } else {
            devices = mIpDevices;
            // Worked example: with 2 added and 3 local devices, position 3 falls here and gives
            // index 3 - 2 = 1, the second local device.
            index = position - mDevices.size();
        }
        Log.d(LOG_TAG, "devices size: " + devices.size());

        // Handles the placeholder row. Both lists are empty, position 0 selects mIpDevices, whose
        // size is 0, so the bind stops after setHolderHeadings.
        if(devices.size() < 1)
            return;

        device = devices.get(index);
        deviceId = device.getId();
        deviceName = device.getName();
        formattedName = controllerNameFormatter(deviceName, deviceId);
        // The sound level comes from the device's config object and is later passed to the sound
        // dialog to preselect a choice.
        sound = device.getConfig().getSound();
        localAccess = device.getLocalAccess();
        celsius = device.getCelsius();
        hwId = device.getHwId();

        if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Cloud Connect")) {
            // Only Cloud Connect reports online; in the other modes the default true keeps the
            // online-only buttons available.
            online = device.getOnline();
        }
        // Update name on CardView
        holder.getControllerNameTextView().setText(formattedName);

        // devices already added or connected
        if (devices == mDevices) {
            //setting all the buttons up
            holder.getWifiButton().setVisibility(View.GONE);
            // The rename action is offered only in Cloud Connect.
            holder.getNameButton().setVisibility(View.GONE);
            if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Cloud Connect")) {
                holder.getNameButton().setVisibility(View.VISIBLE);
            }

            // Wi-Fi setup is offered only while the device is online.
            if (online) {
                holder.getWifiButton().setVisibility(View.VISIBLE);
            }

            // Hardware ids 4, 8, 10 and ControllersInformation.fbtId have no sound setting here,
            // and offline devices hide it too.
            if (hwId == 4 || hwId == 8 || hwId == 10 || hwId == ControllersInformation.fbtId || !online) {
                holder.getSoundButton().setVisibility(View.GONE);
            } else {
                holder.getSoundButton().setVisibility(View.VISIBLE);
            }

            holder.getPinButton().setVisibility(View.VISIBLE);
            holder.getTempScaleButton().setVisibility(View.GONE);
            // The temperature scale is hidden for hardware ids 4, 8 and 10 and when offline.
            // Unlike the sound button, fbtId still gets it.
            if (hwId != 4 && hwId != 8 && hwId != 10 && online)
                holder.getTempScaleButton().setVisibility(View.VISIBLE);
            // Removing a device is a Cloud Connect action; the other modes hide it.
            if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Cloud Connect")) {
                holder.getRemoveButton().setVisibility(View.VISIBLE);
            } else {
                holder.getRemoveButton().setVisibility(View.GONE);
            }

            // Added devices never show the add button, which a previous local-device bind may have
            // left visible on this holder.
            holder.getAddButton().setVisibility(View.GONE);
            holder.getWifiButton().setText(R.string.button_wifi);
            holder.getSoundButton().setText(R.string.button_sound);
            holder.getNameButton().setText(R.string.button_name);
            holder.getPinButton().setText(R.string.button_pin);
            holder.getRemoveButton().setText(R.string.button_remove);

            // Java needs captured locals to be effectively final inside anonymous listeners, so
            // each listener gets its own final copy of the values it sends.
            final int finalDeviceId = deviceId;
            final String finalFormattedName = formattedName;

            holder.getWifiButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every dialog tag ends with the device id. The fragments read the id back
                    // from the tag, so the first run of digits in a tag must be that id.
                    DialogFragment fragment = DeviceSetWifiDialogFragment.newInstance(String.format(mContext.getResources().getString(R.string.dialog_device_set_wifi_text), finalFormattedName));
                    fragment.show(mFragmentManager, "DeviceSetWifiDialog" + finalDeviceId);
                }
            });

            final int finalDeviceId1 = deviceId;
            final String finalFormattedName1 = formattedName;
            final int finalSound = sound;
            holder.getSoundButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current sound level is passed along so the dialog opens with the
                    // matching radio button checked.
                    DialogFragment fragment = DeviceSetSoundDialogFragment.newInstance(String.format(mContext.getResources().getString(R.string.dialog_device_set_sound_text), finalFormattedName1), finalSound);
                    fragment.show(mFragmentManager, "DeviceSetSoundDialog" + finalDeviceId1);
                }
            });

            final int finalDeviceId2 = deviceId;
            final String finalName = deviceName;
            final String finalFormattedName2 = formattedName;
            holder.getNameButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tells the rename dialog whether to prefill the field with the real name or
                    // show the formatted fallback only as a hint.
                    boolean namedController;
                    if (finalName == null || finalName.isEmpty()) {
                        namedController = false;
                    } else {
                        namedController = true;
                    }
                    DialogFragment fragment = DeviceUpdateNameDialogFragment.newInstance(mContext.getResources().getString(R.string.dialog_device_update_name_text), finalFormattedName2, namedController);
                    fragment.show(mFragmentManager, "DeviceUpdateNameDialog" + finalDeviceId2);
                }
            });

            final int finalDeviceId3 = deviceId;
            final Boolean finalCelsius = celsius;
            final int finalHwId = hwId;
            holder.getTempScaleButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current scale and hardware id decide the switch's start position and the
                    // help message shown.
                    showTempScale(mContext, finalDeviceId3, finalCelsius, finalHwId);
                }
            });

            final int finalDeviceId4 = deviceId;
            final Integer finalLocalAccess = localAccess;
            // The saved PIN for this device, 0 when none is stored. It is read at bind time, so a
            // PIN saved later shows up only after the next bind.
            int pin = ((MainActivity) mContext).mSharedpreferences.getInt("FB-" + finalDeviceId4 + "pin", 0);
            // Online devices with a non-zero hardware id can change local access. With no saved
            // PIN the button goes straight to that setting; with one, it opens a chooser. Other
            // devices can only view a saved PIN, and the button is hidden when there is none.
            if (hwId != 0 && online) {
                if (pin == 0) {
                    // no saved pin so only offer the local connect access setting
                    holder.getPinButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLocalConnectAccess(mContext, finalDeviceId4, finalLocalAccess);
                        }
                    });
                } else {
                    // saved pin so offer showing it or changing the local connect access
                    holder.getPinButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(mContext);
                            // The chooser has three actions: show the PIN, open the local access
                            // setting, or close.
                            optionsBuilder.setTitle(R.string.security_options)
                                    .setPositiveButton(R.string.show_pin, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The PIN is padded to four digits with Locale.US, so
                                            // 42 shows as "0042" whatever the device language.
                                            DialogFragment fragment = DevicePinDialogFragment.newInstance(
                                                    String.format(mContext.getResources().getString(R.string.dialog_device_pin_title), formattedName),
                                                    String.format(mContext.getResources().getString(R.string.dialog_device_pin_message), String.valueOf(finalDeviceId4), String.format(Locale.US, "%04d", pin)), formattedName, finalDeviceId4);
                                            fragment.show(mFragmentManager, "DevicePinDialog" + finalDeviceId4);
                                        }
                                    })
                                    .setNegativeButton(R.string.local_access, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showLocalConnectAccess(mContext, finalDeviceId4, finalLocalAccess);
                                        }
                                    })
                                    .setNeutralButton(R.string.button_close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing
                                        }
                                    });

                            // Get the AlertDialog from create()
                            AlertDialog optionsDialog = optionsBuilder.create();
                            optionsDialog.show();

                        }
                    });
                }
            } else {
                // No saved PIN and no local access setting leave the button with nothing to do, so
                // it is hidden.
                if (pin == 0) {
                    holder.getPinButton().setVisibility(View.GONE);
                } else {
                    holder.getPinButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogFragment fragment = DevicePinDialogFragment.newInstance(
                                    String.format(mContext.getResources().getString(R.string.dialog_device_pin_title), formattedName),
                                    String.format(mContext.getResources().getString(R.string.dialog_device_pin_message), String.valueOf(finalDeviceId4), String.format(Locale.US, "%04d", pin)), formattedName, finalDeviceId4);
                            fragment.show(mFragmentManager, "DevicePinDialog" + finalDeviceId4);
                        }
                    });
                }
            }


            final int finalDeviceId5 = deviceId;
            holder.getRemoveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The remove dialog only confirms; the actual removal is sent in its positive
                    // handler using the id parsed from this tag.
                    DialogFragment fragment = DeviceRemoveDialogFragment.newInstance(
                            String.format(mContext.getResources().getString(R.string.dialog_device_remove_title), formattedName),
                            String.format(mContext.getResources().getString(R.string.dialog_device_remove_message), formattedName));
                    fragment.show(mFragmentManager, "DeviceRemoveDialog" + finalDeviceId5);
                }
            });

        } else if (devices == mIpDevices) {
            // Passes the index within mIpDevices, not the adapter position, which handleIpDevices
            // uses to read the same entry again.
            handleIpDevices(holder, index, deviceId);
        }
    }

    /**
     * Shows a dialog to set the temperature scale.
     */
    public static void showTempScale(Context context, int deviceId, Boolean celsius, int hwId) {
        // Builds the dialog in code: a label and a switch side by side, checked meaning Celsius.
        // Set sends the choice and patches the cached device. The context must be MainActivity,
        // because the Set handler casts it.
        Log.w(LOG_TAG, "showing temp scale");
        // Set the temperature scale text label
        final TextView tempScale = new TextView(context);
        tempScale.setTextSize(25);

        LinearLayout.LayoutParams paramsTS = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTS.setMargins(10, 5, 10, 5);

        // Set the Temperature scale toggle switch.
        final SwitchCompat toggle = new SwitchCompat(context);
        // Keeps the label in step with the switch while the user toggles it, before anything is
        // sent.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tempScale.setText(R.string.option_celsius);
                } else {
                    tempScale.setText(R.string.option_fahrenheit);
                }
            }
        });
        // The switch is drawn at 1.5 times its size to match the larger label.
        toggle.setScaleX((float) 1.5);
        toggle.setScaleY((float) 1.5);
        toggle.setLayoutParams(paramsTS);

        // The label is set directly because setChecked below fires the listener only when the
        // state changes. Starting unchecked in Fahrenheit would leave the label empty.
        if (celsius) {
            tempScale.setText(R.string.option_celsius);
        } else {
            tempScale.setText(R.string.option_fahrenheit);
        }
        toggle.setChecked(celsius);

        // Set up View to put text and toggle into
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(tempScale);
        layout.addView(toggle);

        // Set up the temperature scale options dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.temp_scale);
        builder.setMessage(R.string.temp_scale_help_controller);
        // A second setMessage replaces the first, so hardware id 9 gets the sensor help text
        // instead of the controller one.
        if (hwId == ControllersInformation.fbtId) {
            builder.setMessage(R.string.temp_scale_help_sensor);
        }
        builder.setView(layout);
        builder.setPositiveButton(R.string.button_set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reads the switch only when Set is pressed, so toggling and then closing sends
                // nothing.
                Boolean celsius = false;
                if (toggle.isChecked()) {
                    celsius = true;
                }
                ((MainActivity) context).mFbMqtt.deviceSetCelsius(deviceId, celsius);
                // Patches the cached device with the first matching id, so the refreshed list and
                // the next dialog show the new scale without waiting for other updates.
                List<ControllersInformation.Device> devices = ((MainActivity) context).mControllersInformation.getDevices();
                for (ControllersInformation.Device device : devices) {
                    if (device.getId().equals(deviceId)) {
                        device.setCelsius(celsius);
                        break;
                    }
                }
                ((MainActivity) context).mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();

            }
        })
                .setNeutralButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    // Close only dismisses; the settings stay as they were.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /*
    * Build and display a dialog that lets the user set the local connect access mode
    * */
    public static void showLocalConnectAccess(Context context, int deviceID, Integer localAccessValue) {
        // Set the local connect access toggle switch and label
        final TextView localAccess = new TextView(context);
        // Same layout as the temperature dialog: a 25sp label next to a 1.5 times scaled switch,
        // checked meaning Secure.
        localAccess.setTextSize(25);

        LinearLayout.LayoutParams paramsTS = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTS.setMargins(10, 5, 10, 5);

        localAccess.setLayoutParams(paramsTS);

        final SwitchCompat accessSwitch = new SwitchCompat(context);
        // Switches the label between the two states as the user toggles; the saved value changes
        // only when Set is pressed.
        accessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    localAccess.setText("Secure");
                } else {
                    localAccess.setText("Open  ");
                }
            }
        });
        accessSwitch.setScaleY((float) 1.5);
        accessSwitch.setScaleX((float) 1.5);
        accessSwitch.setLayoutParams(paramsTS);

        // The value 1 means Secure and starts the switch checked; any other value is shown as
        // Open.
        if (localAccessValue.equals(1)) { // Secure
            localAccess.setText("Secure");
            accessSwitch.setChecked(true);
        } else { // Local Access Open
            localAccess.setText("Open  ");
            accessSwitch.setChecked(false);
        }

        // Set up View to put text and toggle into
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(localAccess);
        layout.addView(accessSwitch);

        // Set up the local access options dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Local Access Control");
        builder.setMessage("This setting determines who can access your device in Local Connect and Direct Connect mode.");
        builder.setView(layout);
        builder.setPositiveButton(R.string.button_set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Maps the switch back to the value: checked gives 1 (Secure), unchecked gives 0
                // (Open).
                Integer localAccess = 0; // default to off
                if (accessSwitch.isChecked()) {
                    // user wants local secure access function
                    localAccess = 1;
                } else {
                    localAccess = 0;
                }
                // set the value
                ((MainActivity) context).mFbMqtt.deviceSetLocalAccess(deviceID, localAccess);
                // Set in mControllersInformation
                List<ControllersInformation.Device> devices = ((MainActivity) context).mControllersInformation.getDevices();
                // Updates the cached device with the first matching id, then refreshes the
                // controllers list, which rebinds the PIN listeners with the new access value.
                for (ControllersInformation.Device device : devices) {
                    if (device.getId().equals(deviceID)) {
                        device.setLocalAccess(localAccess);
                        break;
                    }
                }
                ((MainActivity) context).mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
            }
        })
                .setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                    // An empty placeholder. The real handler is attached to the button after
                    // show().
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Overridden after the dialog is shown so it opens the help instead of closing.
                    }
                })
                .setNeutralButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        // show() has to come first, because an AlertDialog creates its buttons only when shown.
        dialog.show();

        // Replacing the button's own click listener skips the dismissal that dialog buttons
        // normally do. Help opens a second dialog while this one stays open with the switch as the
        // user left it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Local Access Control");
                        builder.setMessage(R.string.local_access_help)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                });
                        // Get the AlertDialog from create()
                        AlertDialog dialog = builder.create();
                        dialog.show();

                    }
                }
                );
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     *
     * @return all the devices on the cloud and on the local lan.
     */
    @Override
    public int getItemCount() {
        // One row per device in both lists. For example, 2 added and 3 local devices give 5. An
        // empty data set still returns 1, so the placeholder row from setHolderHeadings is shown.
        int itemCounter = mDevices.size() + mIpDevices.size();
        if (itemCounter == 0) {
            return 1;
        }
        return itemCounter;
    }

    // Update Device Name Dialog
    public static class DeviceUpdateNameDialogFragment extends DialogFragment {
        /**
         * Title, name text and named flag travel in the arguments Bundle, so they are still there
         * when the fragment is recreated. The device id travels only in the tag.
         */
        public static DeviceUpdateNameDialogFragment newInstance(String title, String name, boolean namedController) {
            DeviceUpdateNameDialogFragment fragment = new DeviceUpdateNameDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("name", name);
            args.putBoolean("namedController", namedController);
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.dialog_device_update_name, null);
            TextInputEditText editTextDeviceName = layout.findViewById(R.id.edit_text_device_name);
            String name = getArguments().getString("name");
            // A named device gets its name as editable text. An unnamed one shows the formatted
            // fallback as a hint, so the field starts empty.
            if (getArguments().getBoolean("namedController")) {
                editTextDeviceName.setText(name);
            } else {
                editTextDeviceName.setHint(name);
            }
            builder.setView(layout)
                    .setTitle(getArguments().getString("title"))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the id from the tag by using runs of non-digits as delimiters.
                            // For example, "DeviceUpdateNameDialog1234" gives 1234. A tag with no
                            // digits makes nextInt throw.
                            int deviceId = new Scanner(getTag()).useDelimiter("[^0-9]+").nextInt();
                            // The field is looked up in the shown dialog, so OK reads what the
                            // user typed.
                            EditText editTextDeviceName = getDialog().findViewById(R.id.edit_text_device_name);
                            String deviceName = editTextDeviceName.getText().toString();
                            Log.d(LOG_TAG, "deviceId: " + deviceId + " deviceName: " + deviceName);
                            // Input made only of whitespace is sent as an empty name, which
                            // controllerNameFormatter later shows as the id-based fallback.
                            if (deviceName.trim().isEmpty()) {
                                deviceName = "";
                            }
                            ((MainActivity) getActivity()).mFbMqtt.deviceUpdateName(deviceId, deviceName);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog.
                        }
                    });

            return builder.create();
        }
    }

    // Device Remove Dialog
    public static class DeviceRemoveDialogFragment extends DialogFragment {
        /**
         * Only the text of the dialog is stored; the id for the removal comes from the tag when
         * Yes is pressed.
         */
        public static DeviceRemoveDialogFragment newInstance(String title, String message) {
            DeviceRemoveDialogFragment fragment = new DeviceRemoveDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same tag parsing as the rename dialog: "DeviceRemoveDialog1234"
                            // gives 1234.
                            int deviceId = new Scanner(getTag()).useDelimiter("[^0-9]+").nextInt();
                            Log.d(LOG_TAG, "deviceId: " + deviceId);
                            ((MainActivity) getActivity()).mFbMqtt.deviceRemove(deviceId);
                        }
                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog.
                        }
                    });

            return builder.create();
        }
    }

    // Device Set Sound
    public static class DeviceSetSoundDialogFragment extends DialogFragment {
        /**
         * Stores the current sound level so onCreateDialog can preselect a radio button.
         */
        public static DeviceSetSoundDialogFragment newInstance(String title, int sound) {
            DeviceSetSoundDialogFragment fragment = new DeviceSetSoundDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putInt("sound", sound);
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.dialog_device_set_sound, null);
            int sound = getArguments().getInt("sound");
            // Levels 0, 1 and 2 check silent, chirps only, and chirps and alarms. Any other value
            // leaves nothing checked.
            switch (sound) {
                case 0:
                    RadioButton radioSilent = layout.findViewById(R.id.radio_silent);
                    radioSilent.setChecked(true);
                    break;
                case 1:
                    RadioButton radioChirpsOnly = layout.findViewById(R.id.radio_chirps_only);
                    radioChirpsOnly.setChecked(true);
                    break;
                case 2:
                    RadioButton radioChirpsAndAlarms = layout.findViewById(R.id.radio_chirps_and_alarms);
                    radioChirpsAndAlarms.setChecked(true);
                    break;
            }
            builder.setView(layout)
                    .setTitle(getArguments().getString("title"))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The id comes from the tag, for example "DeviceSetSoundDialog1234"
                            // gives 1234.
                            int deviceId = new Scanner(getTag()).useDelimiter("[^0-9]+").nextInt();
                            RadioGroup radioGroupSound = getDialog().findViewById(R.id.radio_group_sound);
                            // getCheckedRadioButtonId returns -1 when nothing is checked, and then
                            // the sound sent stays -1.
                            int selectedSound = radioGroupSound.getCheckedRadioButtonId();
                            int sound = -1;
                            if (selectedSound != -1) {
                                View radioSound = getDialog().findViewById(selectedSound);
                                // The value sent is the checked button's position among the
                                // group's children, so it matches the 0, 1, 2 scheme above only
                                // while the layout keeps the buttons in that order.
                                sound = radioGroupSound.indexOfChild(radioSound);
                            }
                            Log.d(LOG_TAG, "deviceId: " + deviceId + " sound: " + sound);
                            ((MainActivity) getActivity()).mFbMqtt.deviceSetSound(deviceId, sound);
                            // store the value
                            List<ControllersInformation.Device> devices = ((MainActivity) getActivity()).mControllersInformation.getDevices();
                            for (ControllersInformation.Device device : devices) {
                                // Compares as int, because the cached id is a boxed Integer and
                                // deviceId is a primitive.
                                if (device.getId().intValue() == deviceId) {
                                    // The changed config is written back into the cached device so
                                    // the next bind passes the new level to this dialog.
                                    ControllersInformation.Config config = device.getConfig();
                                    config.setSound(sound);
                                    device.setConfig(config);
                                    break;
                                }
                            }
                            ((MainActivity) getActivity()).mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog.
                        }
                    });

            return builder.create();
        }
    }

    // Device Pin Dialog
    public static class DevicePinDialogFragment extends DialogFragment {
        /**
         * The id and formatted name are stored in the arguments, which the Reset confirmation
         * reads instead of parsing the tag.
         */
        public static DevicePinDialogFragment newInstance(String title, String message, String formattedString, int deviceId) {
            DevicePinDialogFragment fragment = new DevicePinDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putString("formattedString", formattedString);
            args.putInt("deviceId", deviceId);
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(R.string.button_copy, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Copies the whole shown message, not just the PIN digits, as plain
                            // text labeled "PIN".
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            TextView messageTextView = getDialog().findViewById(android.R.id.message);
                            // Newlines in the message become spaces, so the copied text is a
                            // single line.
                            clipboard.setPrimaryClip(ClipData.newPlainText("PIN", messageTextView.getText().toString()
                                    .replace("\n", " ")));
                        }
                    })
                    .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog.
                        }
                    });
            // Only add the Reset button if it is using the cloud
            if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Cloud Connect")) {
                // A null listener only makes the dialog create the Reset button. Its real handler
                // is attached in onShow below, and only in Cloud Connect.
                builder.setNegativeButton(R.string.button_reset, null);
            }
            // Create the AlertDialog object and return it
            final AlertDialog alertDialog = builder.create();
            // we only override this button if using the cloud.
            if (((MainActivity) getActivity()).mFbMqtt.connectMode.equals("Cloud Connect")) {
                // The button exists only once the dialog is shown, so onShow is the earliest point
                // to replace its listener. Because the listener is replaced, the PIN dialog stays
                // open behind the confirmation.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button button = (alertDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                // get the data out of the pin dialog arguments
                                int deviceId = getArguments().getInt("deviceId");
                                // The confirmation texts are built from the display name stored in
                                // the arguments.
                                String formattedString = getArguments().getString("formattedString");
                                // set up the message strings
                                String title = String.format(getResources().getString(R.string.dialog_device_pin_confirmation_title), formattedString);
                                String message = String.format(getResources().getString(R.string.dialog_device_pin_confirmation_message), formattedString);
                                // put up the confirmation dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // set the context for the confirmation dialog
                                final FragmentActivity fragmentActivity = getActivity();
                                // The activity is captured when Reset is pressed, and the Yes
                                // handler uses that reference instead of calling getActivity()
                                // again.
                                builder.setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                            // The reset is sent only after the user confirms with
                                            // Yes; No leaves the PIN unchanged.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((MainActivity) fragmentActivity).mFbMqtt.deviceResetPin(deviceId);
                                            }
                                        })
                                        .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // User cancelled the dialog.
                                            }
                                        });
                                // Get the AlertDialog from create() and show the dialog
                                AlertDialog confirmDialog = builder.create();
                                confirmDialog.show();

                            }
                        });
                    }
                });
            }
            return alertDialog;
        }
    }

    // Device Set WiFi Dialog
    public static class DeviceSetWifiDialogFragment extends DialogFragment {
        /**
         * Only the title is stored; the device id comes from the tag when OK is pressed.
         */
        public static DeviceSetWifiDialogFragment newInstance(String title) {
            DeviceSetWifiDialogFragment fragment = new DeviceSetWifiDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.dialog_device_set_wifi, null);
            builder.setView(layout)
                    .setTitle(getArguments().getString("title"))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The id comes from the tag, for example "DeviceSetWifiDialog1234"
                            // gives 1234. The network name and password are read from the shown
                            // dialog and sent as typed, without trimming.
                            int deviceId = new Scanner(getTag()).useDelimiter("[^0-9]+").nextInt();
                            EditText editTextWifiName = getDialog().findViewById(R.id.edit_text_wifi_name);
                            String wifiName = editTextWifiName.getText().toString();
                            EditText editTextWifiPassword = getDialog().findViewById(R.id.edit_text_wifi_password);
                            String wifiPassword = editTextWifiPassword.getText().toString();
                            Log.d(LOG_TAG, "deviceId: " + deviceId + " wifiName: " + wifiName);
                            ((MainActivity) getActivity()).mFbMqtt.deviceSetWifi(deviceId, wifiName, wifiPassword);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog.
                        }
                    });

            return builder.create();
        }
    }

}
