/*
 * Drives the home screen's RecyclerView from a list of controllers taken from
 * ControllersInformation, with one card per controller and a single heading row when the list is
 * empty. Each card shows the name, a cook date or local connection state, and the latest probe
 * temperatures of a cook still running. A tap on a row goes from the ViewHolder's listener through
 * the activity's own adapter reference into viewClicked. viewClicked branches on the connection
 * mode string held by MainActivity's MQTT object, and it shares the connecting, failed and timer
 * collections with MainActivity. The context must be a MainActivity, since nearly every method
 * casts it.
 */
package com.melvivan.flameboss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.parceler.Parcels;

public class HomeRecyclerAdapter extends RecyclerView.Adapter<HomeRecyclerAdapter.ViewHolder> {
    /**
     * The list the rows are bound from. Only the constructor and notifyAdapterDataSetChanged
     * assign it, so a plain notifyDataSetChanged redraws the same list.
     */
    private List<ControllersInformation.Device> mDevices;
    /**
     * Kept so that notifyAdapterDataSetChanged can fetch a fresh list later.
     */
    private ControllersInformation mControllersInformation;
    /**
     * Cast to MainActivity wherever it is used, so any other Context type fails with a
     * ClassCastException.
     */
    private Context mContext;
    private static final String LOG_TAG = HomeRecyclerAdapter.class.getSimpleName();

    public HomeRecyclerAdapter(ControllersInformation controllersInformation, Context context) {
        this.mControllersInformation = controllersInformation;
        // The list is fetched once here; later changes reach the rows only through
        // notifyAdapterDataSetChanged.
        this.mDevices = controllersInformation.getSortedDevicesCopy();
        this.mContext = context;
    }

    /**
     * Holds the views of one row, looked up once at inflation so binding does not search the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Controller name, status, date, time, details

        private TextView mControllerNameTextView;
        private TextView mDateTextView;
        private TextView mOnlineTextView;
        private TextView mCookDataTextView;
        private TextView mHeading;
        private TextView mSubheading;

        private CardView mCardView;

        private LinearLayout mHomeRow;

        public ViewHolder(View view) {

            super(view);
            // Captured for the click listener, which casts it to MainActivity to reach the live
            // adapter, because a static nested class has no outer instance.
            final Context context = view.getContext();
            mControllerNameTextView = view.findViewById(R.id.home_controller_name);
            mDateTextView = view.findViewById(R.id.home_date);
            mOnlineTextView = view.findViewById(R.id.home_online);
            mCookDataTextView = view.findViewById(R.id.home_cook_data);
            mHeading = view.findViewById(R.id.home_heading);
            mSubheading = view.findViewById(R.id.home_subheading);
            mCardView = view.findViewById(R.id.home_card_view);
            mHomeRow = view.findViewById(R.id.home_row);

            // The listener sits on the row layout, so taps anywhere in the row count.
            mHomeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.d(LOG_TAG, "Element " + getAdapterPosition() + " clicked.");
                    // getAdapterPosition returns NO_POSITION while the item is being removed or a
                    // layout is pending, and passing it on would make viewClicked index the list
                    // with -1.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((MainActivity) context).mHomeFragment.mHomeRecyclerAdapter.viewClicked(getAdapterPosition());
                    }
                }
            });
        }

        public TextView getControllerNameTextView() {
            return mControllerNameTextView;
        }

        public TextView getDateTextView() {
            return mDateTextView;
        }

        public TextView getOnlineTextView() {
            return mOnlineTextView;
        }

        public TextView getCookDataTextView() {
            return mCookDataTextView;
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

    }

    /**
     * Opens the cook screen for the tapped row, or, in local mode, starts connecting to the device
     * first. A mode string other than the three checked below does nothing, and a null mode throws
     * on equals.
     */
    private void viewClicked(int position) {
        String connectMode = ((MainActivity) mContext).mFbMqtt.connectMode;
        SharedPreferences sharedpreferences = ((MainActivity) mContext).mSharedpreferences;
        if (connectMode.equals("Cloud Connect")) {
            // A device whose most recent cook has no id gets the "no cook" snackbar instead of
            // opening the cook screen.
            if (mDevices.get(position).getMostRecentCook().getId() != null) {
                Intent launchIntent = new Intent(mContext, CookActivity.class);

                DataToPass dataToPass = new DataToPass();
                if (mDevices == mDevices) {
                    dataToPass.setAddedController(true);
                }
                else {
                    if (mDevices.get(position).getMostRecentCook().getPrivacy()) {
                        //Controller is private
                        Snackbar.make(((MainActivity) mContext).mCoordinatorLayout, R.string.snackbar_private_cook, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    dataToPass.setAddedController(false);
                }
                // The cook id, hardware id and mode identify the cook to open on the cook screen.
                dataToPass.setId(mDevices.get(position).getMostRecentCook().getId());
                dataToPass.setHwId(mDevices.get(position).getHwId());
                dataToPass.setConnectMode(connectMode);
                // A logged-in user's account setting decides Celsius; otherwise the app default is
                // used.
                if (((MainActivity) mContext).mIsLoggedIn) {
                    dataToPass.setCelsius(((MainActivity) mContext).mAccountInformation.isCelsius());
                }
                else {
                    dataToPass.setCelsius(MyUtilities.getDefaultTempScale());
                }
                dataToPass.setDeviceName(mDevices.get(position).getMostRecentCook().getDeviceName());
                dataToPass.setDeviceId(mDevices.get(position).getMostRecentCook().getDeviceId());
                // The activity title combines the cook title, the cook id as text and the
                // controller name.
                dataToPass.setActivityTitle(HistoryRecyclerAdapter.formatCookTitleAndControllerName(mContext, mDevices.get(position).getMostRecentCook().getTitle(), String.valueOf(mDevices.get(position).getMostRecentCook().getId()), mDevices.get(position).getName()));

                // Credentials and tokens are added only when logged in; otherwise those fields
                // stay unset.
                if (((MainActivity) mContext).mIsLoggedIn) {
                    dataToPass.setUsernameOrEmail(((MainActivity) mContext).mUsernameOrEmail);
                    dataToPass.setPassword(((MainActivity) mContext).mPassword);
                    dataToPass.setUserId(((MainActivity) mContext).mFbMqtt.getUserId());
                    dataToPass.setUsername(((MainActivity) mContext).mFbMqtt.getUsername());
                    dataToPass.setAuthToken(((MainActivity) mContext).mFbMqtt.getAuthToken());
                }
                dataToPass.setMinSetTempTdc(mDevices.get(position).getMinSetTempTdc());
                dataToPass.setMaxSetTempTdc(mDevices.get(position).getMaxSetTempTdc());
                dataToPass.setConfig(mDevices.get(position).getConfig());
                // Records whether the network layer points at the dev server.
                if (FbNetwork.isDevServer()) {
                    dataToPass.setDevServer(true);
                }
                else {
                    dataToPass.setDevServer(false);
                }
                dataToPass.setProbes(mDevices.get(position).getProbes());
                dataToPass.setHost(mDevices.get(position).getHost());
                dataToPass.setPort(mDevices.get(position).getPort());
                dataToPass.setTls(mDevices.get(position).getTls());
                // Wrapped with Parceler under "dataToPass" inside a Bundle stored under "bundle",
                // so the receiver has to unwrap both keys. All three modes package the data the
                // same way.
                Bundle bundle = new Bundle();
                bundle.putParcelable("dataToPass", Parcels.wrap(dataToPass));
                launchIntent.putExtra("bundle", bundle);
                ((MainActivity) mContext).startActivityForResult(launchIntent,0);
            } else {
                Snackbar.make(((MainActivity) mContext).mCoordinatorLayout, R.string.snackbar_no_cook, Snackbar.LENGTH_LONG).show();
            }
        }

        else if (connectMode.equals("Local Connect")) {
            // Local mode keys everything by the device id, so the same id is used in
            // MainActivity's maps and sets.
            final MainActivity mainActivity = ((MainActivity) mContext);
            final Integer deviceID = mDevices.get(position).getId();
            // The cook screen opens at once only when the device already has a connection entry
            // and the application's client map exists; otherwise a lookup may start.
            if (mainActivity.mFbMqtt.mConnectedDevices.get(deviceID) != null && ((App) mContext.getApplicationContext()).connectedDeviceClients != null) {
                Intent launchIntent = new Intent(mContext, CookActivity.class);

                DataToPass dataToPass = new DataToPass();
                dataToPass.setAddedController(true);

                dataToPass.setDeviceId(deviceID);
                dataToPass.setHwId(mainActivity.mFbMqtt.mConnectedDevices.get(deviceID).getHwId());
                dataToPass.setConfig(mainActivity.mFbMqtt.mConnectedDevices.get(deviceID).getConfig());
                dataToPass.setMinSetTempTdc(mainActivity.mFbMqtt.mConnectedDevices.get(deviceID).getMinSetTempTdc());
                dataToPass.setMaxSetTempTdc(mainActivity.mFbMqtt.mConnectedDevices.get(deviceID).getMaxSetTempTdc());
                dataToPass.setProbes(mainActivity.mFbMqtt.mConnectedDevices.get(deviceID).getProbes());
                // Local and direct modes take the temperature scale from the "isCelsius"
                // preference rather than from the account.
                dataToPass.setCelsius(sharedpreferences.getBoolean("isCelsius", MyUtilities.getDefaultTempScale()));
                dataToPass.setConnectMode("Local Connect");

                Bundle bundle = new Bundle();
                bundle.putParcelable("dataToPass", Parcels.wrap(dataToPass));
                launchIntent.putExtra("bundle", bundle);
                ((MainActivity) mContext).startActivityForResult(launchIntent,0);
            }
            else if (!mainActivity.mConnectingDevices.contains(deviceID)) {
                // Marking the device as connecting makes repeat taps skip this branch while the
                // lookup is pending, and makes its row read "Connecting...".
                mainActivity.mConnectingDevices.add(deviceID);
                // One timer per device, fired once after 60000 ms (60 s) to give up on the lookup
                // if the callback has not cancelled it.
                mainActivity.mqttConnectTimeoutTimers.put(deviceID, new Timer());
                mainActivity.mqttConnectTimeoutTimers.get(deviceID).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's own thread, so the list changes and the
                        // adapter redraw are posted to the main looper.
                        Handler refresh = new Handler(mContext.getMainLooper());
                        refresh.post(new Runnable() {
                            public void run()
                            {
                                // On timeout the device moves from connecting to failed, so the
                                // redraw shows "Connect Failed" on its row.
                                mainActivity.failedToConnect.add(deviceID);
                                mainActivity.mConnectingDevices.remove(deviceID);
                                notifyDataSetChanged();
                                mainActivity.mqttConnectTimeoutTimers.remove(deviceID);
                            }
                        });

                    }
                }, 60000L);
                // Redraw now so the row shows "Connecting..." while the lookup runs.
                notifyDataSetChanged();
                // The callback treats the lookup as successful when an observable now exists for
                // the device, and as failed otherwise.
                mainActivity.mFbMqtt.findLocalDevice(deviceID, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if (mainActivity.mFbMqtt.mConnectedDeviceObservables.get(deviceID) != null) {
                            // Cancelling the timer keeps the 60 s timeout from later marking a
                            // connected device as failed.
                            if (mainActivity.mqttConnectTimeoutTimers.get(deviceID) != null) {
                                mainActivity.mqttConnectTimeoutTimers.get(deviceID).cancel();
                            }

                            // Old observers are deleted before the activity adds a new one, so the
                            // device has just the newly added observer.
                            mainActivity.mFbMqtt.deleteLocalObservers(deviceID);
                            mainActivity.addObserver(deviceID, null, false);

                            Intent launchIntent = new Intent(mainActivity, CookActivity.class);
                            DataToPass dataToPass = new DataToPass();
                            dataToPass.setAddedController(true);
                            dataToPass.setDeviceId(deviceID);
                            dataToPass.setHwId(mainActivity.mFbMqtt.mConnectedDevices.get(deviceID).getHwId());
                            dataToPass.setMinSetTempTdc(mainActivity.mFbMqtt.mConnectedDevices.get(deviceID).getMinSetTempTdc());
                            dataToPass.setMaxSetTempTdc(mainActivity.mFbMqtt.mConnectedDevices.get(deviceID).getMaxSetTempTdc());
                            dataToPass.setProbes(mainActivity.mFbMqtt.mConnectedDevices.get(deviceID).getProbes());
                            dataToPass.setCelsius(sharedpreferences.getBoolean("isCelsius", MyUtilities.getDefaultTempScale()));
                            dataToPass.setConnectMode("Local Connect");

                            Bundle bundle = new Bundle();
                            bundle.putParcelable("dataToPass", Parcels.wrap(dataToPass));
                            launchIntent.putExtra("bundle", bundle);
                            mainActivity.startActivityForResult(launchIntent,0);

                            // Only while the controllers tab is selected are the controller lists
                            // rebuilt and that tab's adapter redrawn.
                            if (mainActivity.mNavigation.getSelectedItemId() == R.id.navigation_controllers) {
                                // Refresh the controllers list.
                                List<ControllersInformation.Device> connectedIPDevices = mainActivity.mControllersInformation.getDevices();
                                List<ControllersInformation.Device> sortedConnectedIPDevices = mainActivity.mControllersInformation.getSortedDevices();
                                List<ControllersInformation.Device> unconnectedIPDevices = mainActivity.mControllersInformation.getIpDevices();
                                // The lists are cleared and refilled in place rather than
                                // replaced, so anything holding these list references sees the new
                                // contents.
                                connectedIPDevices.clear();
                                sortedConnectedIPDevices.clear();
                                unconnectedIPDevices.clear();

                                // Every device with a connection entry goes into the connected
                                // list, read by index from the start.
                                Integer connectedDevicesSize = mainActivity.mFbMqtt.mConnectedDevices.size();
                                for (int i = 0; i < connectedDevicesSize; i++) {
                                    connectedIPDevices.add(mainActivity.mFbMqtt.mConnectedDevices.valueAt(i));
                                }
                                // Known local devices without a connection entry go into the
                                // unconnected list.
                                for (ControllersInformation.Device device : mainActivity.mFbMqtt.mLocalDevices) {
                                    if (mainActivity.mFbMqtt.mConnectedDevices.get(device.getId()) == null) {
                                        unconnectedIPDevices.add(device);
                                    }
                                }
                                mainActivity.mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            // On failure the timer is cancelled and dropped, so the timeout will
                            // not mark the device failed a second time.
                            if (mainActivity.mqttConnectTimeoutTimers.get(deviceID) != null) {
                                mainActivity.mqttConnectTimeoutTimers.get(deviceID).cancel();
                            }
                            mainActivity.mqttConnectTimeoutTimers.remove(deviceID);

                            // The failed mark is shown once as "Connect Failed" by
                            // onBindViewHolder. notifyAdapterDataSetChanged also fetches the
                            // device list again before redrawing.
                            mainActivity.failedToConnect.add(deviceID);
                            mainActivity.mConnectingDevices.remove(deviceID);
                            mainActivity.mHomeFragment.mHomeRecyclerAdapter.notifyAdapterDataSetChanged();
                            mainActivity.mControllersFragment.mControllersRecyclerAdapter.notifyDataSetChanged();

                            // When the network layer has recorded the device as unauthorized, the
                            // activity shows its alert as well.
                            if (mainActivity.mFbMqtt.unAuthorized.get(deviceID)) {
                                mainActivity.unauthorizedAlert();
                            }
                        }
                        // Runs after both outcomes, so the device leaves the connecting set
                        // whether the lookup worked or not.
                        mainActivity.mConnectingDevices.remove(deviceID);
                        return null;
                    }
                });
            }
        }
        else if (connectMode.equals("Direct Connect")) {
            // Direct mode reads the first device in the list, whatever row was tapped.
            Intent launchIntent = new Intent(mContext, CookActivity.class);

            DataToPass dataToPass = new DataToPass();
            dataToPass.setAddedController(true);
            dataToPass.setDeviceId(mDevices.get(0).getId());
            dataToPass.setHwId(mDevices.get(0).getHwId());
            dataToPass.setMinSetTempTdc(mDevices.get(0).getMinSetTempTdc());
            dataToPass.setMaxSetTempTdc(mDevices.get(0).getMaxSetTempTdc());
            dataToPass.setProbes(mDevices.get(0).getProbes());
            dataToPass.setCelsius(sharedpreferences.getBoolean("isCelsius", MyUtilities.getDefaultTempScale()));
            dataToPass.setConnectMode(connectMode);

            Bundle bundle = new Bundle();
            bundle.putParcelable("dataToPass", Parcels.wrap(dataToPass));
            launchIntent.putExtra("bundle", bundle);
            ((MainActivity) mContext).startActivityForResult(launchIntent,0);
        }
    }

    @Override
    public HomeRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_item_home, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItemCount reports 1 for an empty list, so this single row shows the empty-state
        // heading and subheading and hides the card.
        if (mDevices.size() == 0 && position == 0) {
            if(((MainActivity) mContext).mFbMqtt.connectMode.equals("Cloud Connect")) {
                if (((MainActivity) mContext).mIsLoggedIn) {
                    // The logged-in heading includes the user's name in place of its format
                    // argument.
                    String heading = String.format(mContext.getString(R.string.heading_no_data_logged_in), ((MainActivity) mContext).mFbMqtt.getUsername());
                    holder.getHeading().setText(heading);
                    String subheading;
                    if (FbUI.BGEskin) {
                        // ContextCompat.getColor returns an ARGB int, and the 0x00ffffff mask
                        // drops the alpha byte so the hex is RGB; for example 0xFF2196F3 becomes
                        // "#2196f3". Both format slots get the same color under this skin.
                        subheading = String.format(mContext.getString(R.string.home_subheading_no_data_logged_in), "#" + Integer.toHexString((ContextCompat.getColor(mContext, R.color.bge)) & 0x00ffffff), "#" + Integer.toHexString((ContextCompat.getColor(mContext, R.color.bge)) & 0x00ffffff));
                    } else {
                        // Outside this skin the two slots get the accent and primary colors, in
                        // that order.
                        subheading = String.format(mContext.getString(R.string.home_subheading_no_data_logged_in), "#" + Integer.toHexString((ContextCompat.getColor(mContext, R.color.colorAccent)) & 0x00ffffff), "#" + Integer.toHexString((ContextCompat.getColor(mContext, R.color.colorPrimary) & 0x00ffffff)));
                    }
                    holder.getSubheading().setText(MyUtilities.stringToSpanned(subheading));
                } else {
                    String heading = mContext.getString(R.string.heading_no_data);
                    holder.getHeading().setText(heading);
                    String subheading;
                    if (FbUI.BGEskin) {
                        subheading = String.format(mContext.getString(R.string.home_subheading_no_data), "#" + Integer.toHexString((ContextCompat.getColor(mContext, R.color.bge)) & 0x00ffffff), "#" + Integer.toHexString((ContextCompat.getColor(mContext, R.color.bge)) & 0x00ffffff));
                    } else {
                        subheading = String.format(mContext.getString(R.string.home_subheading_no_data), "#" + Integer.toHexString((ContextCompat.getColor(mContext, R.color.colorAccent)) & 0x00ffffff), "#" + Integer.toHexString((ContextCompat.getColor(mContext, R.color.colorPrimary) & 0x00ffffff)));
                    }
                    holder.getSubheading().setText(MyUtilities.stringToSpanned(subheading));
                }
            }
            else {
                String heading = mContext.getString(R.string.heading_no_data);
                holder.getHeading().setText(heading);
                // Local and direct modes show a "no controllers found" message rather than the
                // cook-related wording.
                String subheading = String.format(mContext.getString(R.string.home_subheading_no_controllers_found));
                holder.getSubheading().setText(MyUtilities.stringToSpanned(subheading));

            }
            // These visibilities are set on every bind because holders are reused between this row
            // and controller rows.
            holder.getHeading().setVisibility(View.VISIBLE);
            holder.getSubheading().setVisibility(View.VISIBLE);
            holder.getCardView().setVisibility(View.GONE);

        } else {

            // Holders are recycled, so a row that earlier showed the empty state needs its
            // headings hidden and its card shown again.
            holder.getHeading().setVisibility(View.GONE);
            holder.getSubheading().setVisibility(View.GONE);
            holder.getCardView().setVisibility(View.VISIBLE);

            ControllersInformation.MostRecentCook mostRecentCook;
            String name;
            String deviceId;
            Boolean connected;
            // The first card also carries the section heading for the current mode. Both branches
            // read the same fields from the device at this position.
            if (position == 0 && mDevices.size() >= 1) {
                if(((MainActivity) mContext).mFbMqtt.connectMode.equals("Cloud Connect")) {
                    holder.getHeading().setText(R.string.heading_added_controllers);
                } else if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Local Connect")) {
                    holder.getHeading().setText(R.string.heading_local_controllers);
                } else if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Direct Connect")) {
                    holder.getHeading().setText(R.string.connected_controller);
                }
                if (FbUI.BGEskin) {
                    // The skin color is applied only under this skin; other text colors come from
                    // the layout.
                    holder.getHeading().setTextColor(mContext.getResources().getColor(R.color.bge));
                }
                holder.getHeading().setVisibility(View.VISIBLE);
                mostRecentCook = mDevices.get(position).getMostRecentCook();
                name = mDevices.get(position).getName();
                deviceId = String.valueOf(mDevices.get(position).getId());
                connected = mDevices.get(position).getOnline();
            } else {
                mostRecentCook = mDevices.get(position).getMostRecentCook();
                name = mDevices.get(position).getName();
                deviceId = String.valueOf(mDevices.get(position).getId());
                connected = mDevices.get(position).getOnline();
            }


            String createdAt = mostRecentCook.getCreatedAt();
            String endedAt = mostRecentCook.getEndedAt();
            List<CookData.Datum> data = mostRecentCook.getData();

            holder.getControllerNameTextView().setText("NAME - " + name);
            // "Connected" remains the text in direct mode and for a local device that already has
            // a connection entry.
            String date = "Connected";
            if(((MainActivity) mContext).mFbMqtt.connectMode.equals("Cloud Connect")) {
                // In cloud mode, a cook with no start time reads as "no cook"; otherwise the start
                // and end are formatted together.
                if (createdAt == null) {
                    date = mContext.getString(R.string.history_item_no_cook);
                } else {
                    date = HistoryRecyclerAdapter.formatDateAndTimes(mContext, createdAt, endedAt);
                }
            }
            else if (((MainActivity) mContext).mFbMqtt.connectMode.equals("Local Connect")) {
                if (((MainActivity) mContext).mFbMqtt.mConnectedDevices.get(Integer.valueOf(deviceId)) == null) {
                    // A local device without a connection shows, in order of precedence,
                    // "Connecting...", "Connect Failed" or "Not Connected". The failed mark is
                    // removed as it is shown, so the next bind of that row reads "Not Connected".
                    if (((MainActivity) mContext).mConnectingDevices.contains(Integer.valueOf(deviceId))) {
                        date = "Connecting...";
                    }
                    else if (((MainActivity) mContext).failedToConnect.contains(Integer.valueOf(deviceId))) {
                        ((MainActivity) mContext).failedToConnect.remove(Integer.valueOf(deviceId));
                        date = "Connect Failed";
                    }
                    else {
                        date = "Not Connected";
                    }
                }
            }

            // Online status and temperatures are shown only for a cook that has started and not
            // ended; every other case blanks both texts.
            if (createdAt != null && endedAt == null) {
                // Unboxed, so the device must report an online value here.
                if (connected) {
                    holder.getOnlineTextView().setText(R.string.cook_online);
                    holder.getOnlineTextView().setTextColor(mContext.getResources().getColor(R.color.cook_online));
                    if (data != null && !data.isEmpty()) {
                        // The last element of the data list is taken as the latest reading.
                        CookData.Datum latestDataPoint = data.get(data.size() - 1);
                        // The scale comes from the "isCelsius" preference here in every mode,
                        // including cloud.
                        boolean isCelsius = ((MainActivity) mContext).mSharedpreferences.getBoolean("isCelsius", MyUtilities.getDefaultTempScale());

                        String pitTemp = tdcToTemp(isCelsius, latestDataPoint.getPitTemp());
                        // Three meat readings are read by index 0 to 2, so the data point must
                        // hold at least three.
                        String meat1Temp = tdcToTemp(isCelsius, latestDataPoint.getMeatTemps().get(0));
                        String meat2Temp = tdcToTemp(isCelsius, latestDataPoint.getMeatTemps().get(1));
                        String meat3Temp = tdcToTemp(isCelsius, latestDataPoint.getMeatTemps().get(2));


                        Integer probeCount;
                        // The probe count comes from the device at this position and decides how
                        // many readings are listed.
                        if (position < mDevices.size()) {
                            probeCount = mDevices.get(position).getProbes();
                        }
                        else {
                            probeCount = mControllersInformation.getSortedIpDevices().get(position - mDevices.size()).getProbes();
                        }

                        // Hardware matching this id labels the four readings T1 to T4. Other
                        // controllers use P and M1 to M3, or just P and M1 when they report one
                        // probe or fewer.
                        if (mDevices.get(position).getHwId().equals(ControllersInformation.fbtId)) {
                            holder.getCookDataTextView().setText("TEMPS - T1:" + pitTemp + "   " + "T2:" + meat1Temp + "   " + "T3:" + meat2Temp + "   " + "T4:" + meat3Temp);
                        }
                        else {
                            if (probeCount > 1) {
                                holder.getCookDataTextView().setText("TEMPS - P:" + pitTemp + "   " + "M1:" + meat1Temp + "   " + "M2:" + meat2Temp + "   " + "M3:" + meat3Temp);
                            }
                            else {
                                holder.getCookDataTextView().setText("TEMPS - P:" + pitTemp + "   " + "M1:" + meat1Temp);
                            }
                        }
                    }
                    else {
                        // Texts are cleared rather than left alone because a recycled holder may
                        // still show another controller's readings.
                        holder.getOnlineTextView().setText("");
                        holder.getCookDataTextView().setText("");
                    }
                }
                else {
                    holder.getOnlineTextView().setText(R.string.cook_offline);
                    holder.getCookDataTextView().setText("");
                    holder.getOnlineTextView().setTextColor(mContext.getResources().getColor(R.color.cook_offline));
                }
            } else {
                holder.getOnlineTextView().setText("");
                holder.getCookDataTextView().setText("");
            }
            // Set last, after both branches above have chosen the date or status text.
            holder.getDateTextView().setText(date);
        }
    }

    /**
     * Fetches the device list again and then redraws; use this after ControllersInformation
     * changes, since notifyDataSetChanged alone keeps the old list.
     */
    public void notifyAdapterDataSetChanged() {
        mDevices = mControllersInformation.getSortedDevicesCopy();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty list still yields one row, which onBindViewHolder turns into the empty-state
        // heading.
        int result = mDevices.size();
        if (result == 0) {
            return 1;
        }
        return result;
    }


    // Formats a temperature in tenths of a degree Celsius; out-of-range values show as "---".
    private static String tdcToTemp(boolean isCelsius, float tdc) {
        String tempString;
        // Values at or beyond either bound print as "---". A reading of 2254 becomes 225.4 °C and
        // shows as "225°" in Celsius or "438°" in Fahrenheit.
        if (tdc <= -733 || tdc >= 32767) {
            tempString = "---";
        }
        else {
            if (isCelsius) {
                // Math.round gives the nearest whole degree, and only the degree sign is appended,
                // with no unit letter.
                tempString = String.valueOf(Math.round(tdcToC(tdc))) + "\u00B0";
            } else {
                tempString = String.valueOf(Math.round(tempCToF(tdcToC(tdc)))) + "\u00B0";
            }
        }
        return tempString;

    }

    private static float tdcToC(float tdc) {
        // Float division keeps the tenth: 2254 gives 225.4.
        return tdc / 10;
    }

    private static float tempCToF(float celsius) {
        // The arithmetic is done in float, so 225.4 gives 437.72, which the caller rounds to 438.
        return celsius * 9/5 + 32;
    }
}
