/*
 * Shows the cook history held by MainActivity as cards, one per HistoryInformation entry, or a
 * single placeholder card with a heading and subheading when the list is empty. Binding turns each
 * entry's start and end times into local time and pairs its title with the current name of its
 * controller, which it finds by device id in MainActivity's controllers list. A row tap goes from
 * the static ViewHolder through MainActivity's history fragment back to viewClicked, which packs
 * cook, account and controller data into a parcel and starts CookActivity. In editing mode each
 * card shows a delete button that opens a confirmation dialog, which reads the cook id back from
 * its fragment tag and passes it to mFbMqtt.cookDelete.
 */
package com.melvivan.flameboss;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.parceler.Parcels;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.temporal.ChronoField;

public class HistoryRecyclerAdapter extends RecyclerView.Adapter<HistoryRecyclerAdapter.ViewHolder> {

    private static final String LOG_TAG = HistoryRecyclerAdapter.class.getSimpleName();

    /**
     * Stored as passed, so the adapter sees changes made to MainActivity's list, but a redraw
     * still needs a notify call on the adapter.
     */
    private List<HistoryInformation> mHistoryInformation;
    /**
     * Cast to MainActivity throughout, so the adapter only works when created with that activity
     * as its context.
     */
    private Context mContext;
    private FragmentManager mFragmentManager;
    public boolean BGEskin;

    /**
     * Collects what CookActivity needs to open the tapped cook: fields from the history entry, the
     * account's Celsius flag, login details from MainActivity and mFbMqtt, and limits and config
     * from the matching controller. It then starts CookActivity with request code 0.
     */
    private void viewClicked(int adapterPosition) {

        // Describes an intent to start a new activity
        Intent intent = new Intent(mContext, CookActivity.class);

        // Collect and pass the data
        DataToPass dataToPass = new DataToPass();

        String deviceName = null;
        Integer minSetTempTdc = null;
        Integer maxSetTempTdc = null;
        ControllersInformation.Config config = null;
        Integer hwId = null;
        Integer probes = null;
        List<ControllersInformation.Device> devices = ((MainActivity) mContext).mControllersInformation.getDevices();
        int deviceId = mHistoryInformation.get(adapterPosition).getDeviceId();
        String endedAt = mHistoryInformation.get(adapterPosition).getEndedAt();
        Integer cookId = mHistoryInformation.get(adapterPosition).getId();
        String cookTitle = null;
        String activityTitle = null;
        ControllersInformation.Device device = null;

        dataToPass.setId(mHistoryInformation.get(adapterPosition).getId());
        dataToPass.setCelsius(((MainActivity) mContext).mAccountInformation.isCelsius());
        dataToPass.setDeviceName(mHistoryInformation.get(adapterPosition).getDeviceName());
        dataToPass.setDeviceId(mHistoryInformation.get(adapterPosition).getDeviceId());

        dataToPass.setUserId(((MainActivity) mContext).mFbMqtt.getUserId());
        dataToPass.setUsername(((MainActivity) mContext).mFbMqtt.getUsername());
        dataToPass.setAuthToken(((MainActivity) mContext).mFbMqtt.getAuthToken());
        dataToPass.setUsernameOrEmail(((MainActivity) mContext).mUsernameOrEmail);
        dataToPass.setPassword(((MainActivity) mContext).mPassword);

        // Takes the first controller whose id equals the cook's device id. If none matches, device
        // stays null and the limits, config, probes, hardware id and activity title are never set
        // on dataToPass.
        for (int i = 0; i < devices.size(); i++) {
            if (deviceId != devices.get(i).getId()) {
                continue;
            }
                device = devices.get(i);
                deviceName = devices.get(i).getName();
                minSetTempTdc = devices.get(i).getMinSetTempTdc();
                maxSetTempTdc = devices.get(i).getMaxSetTempTdc();
                config = devices.get(i).getConfig();
                probes = devices.get(i).getProbes();
                hwId = devices.get(i).getHwId();

                cookTitle = mHistoryInformation.get(adapterPosition).getTitle();

                dataToPass.setMinSetTempTdc(minSetTempTdc);
                dataToPass.setMaxSetTempTdc(maxSetTempTdc);
                dataToPass.setConfig(config);
                dataToPass.setProbes(probes);
                dataToPass.setHwId(hwId);

                // Replaces the raw title read just above with the display form, for example "Cook
                // 12 on <controller>" style text when the title is empty, and the result becomes
                // the activity title.
                cookTitle = formatCookTitleAndControllerName(mContext, cookTitle, String.valueOf(cookId), deviceName);

                activityTitle = cookTitle;
                dataToPass.setActivityTitle(activityTitle);

                break;
        }


        if (FbNetwork.isDevServer()) {
            dataToPass.setDevServer(true);
        } else {
            dataToPass.setDevServer(false);
        }

        // Set even when no matching controller was found in the loop.
        dataToPass.setAddedController(true);

        // A cook that has not ended yet needs the connection details of its controller
        if (endedAt == null && device != null) {
            dataToPass.setHost(device.getHost());
            dataToPass.setPort(device.getPort());
            dataToPass.setTls(device.getTls());
        }

        // Pass the data with a bundle on the intent
        Bundle bundle = new Bundle();
        // The object is nested: Parcels wraps dataToPass under key "dataToPass" inside a Bundle,
        // and that Bundle is the intent extra "bundle", so the reading side must unwrap both
        // levels.
        bundle.putParcelable("dataToPass", Parcels.wrap(dataToPass));
        intent.putExtra("bundle", bundle);


        // Start the intent which should instantiate the CookActivity
        ((MainActivity) mContext).startActivityForResult(intent, 0);
    }

    public HistoryRecyclerAdapter(List<HistoryInformation> historyInformation, Context context, FragmentManager fragmentManager) {
        mHistoryInformation = historyInformation;
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item_history, parent, false);
        // Inflating with attachToRoot false leaves it to the RecyclerView to add the row to the
        // parent.
        ViewHolder viewHolder = new ViewHolder(rootView);

        return viewHolder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mDatesAndTimesTextView;
        private TextView mCookTitleAndControllerNameTextView;
        private TextView mHeading;
        private TextView mSubheading;
        private LinearLayout mHistoryRow;
        private CardView mCardView;
        private Button mDeleteButton;
        private ImageView mNote;

        public ViewHolder(View itemView) {
            super(itemView);

            // Captured for the click listener, which casts it to MainActivity to reach the live
            // adapter, since this static holder keeps no reference to the adapter.
            final Context context = itemView.getContext();

            mDatesAndTimesTextView = itemView.findViewById(R.id.history_date_and_times);
            mCookTitleAndControllerNameTextView = itemView.findViewById(R.id.history_cook_title_and_controller_name);
            mDeleteButton = itemView.findViewById(R.id.button_delete);
            mHeading = itemView.findViewById(R.id.history_heading);
            mSubheading = itemView.findViewById(R.id.history_subheading);
            mCardView = itemView.findViewById(R.id.history_card_view);
            mHistoryRow = itemView.findViewById(R.id.history_row);
            mNote = itemView.findViewById(R.id.history_note);

            // Set a touch listener on the row
            mHistoryRow.setOnClickListener(new View.OnClickListener() {
                @Override
                    // When the user touches the row, view that cook
                    public void onClick(View view) {

                        // getAdapterPosition returns NO_POSITION while the item is being removed
                        // or before layout, so the guard below keeps viewClicked from reading the
                        // list with -1.
                        Log.d(LOG_TAG, "Element " + getAdapterPosition() + " clicked.");

                        // Instruct the HistoryFragment to respond to the click
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            ((MainActivity) context).mHistoryFragment.mHistoryRecyclerAdapter.viewClicked(getAdapterPosition());
                        }
                    }
                });
        }

        public TextView getDatesAndTimesTextView() {
            return mDatesAndTimesTextView;
        }

        public TextView getCookTitleAndControllerNameTextView() {
            return mCookTitleAndControllerNameTextView;
        }

        public TextView getHeading() { return mHeading; }

        public TextView getSubheading() {
            return mSubheading;
        }

        public CardView getCardView() {
            return mCardView;
        }

        public Button getDeleteButton() {
            return mDeleteButton;
        }

        public ImageView getNote() {
            return mNote;
        }

    }

    // Replace the contents of a view
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        List<HistoryInformation> historyInformation;
        // Because getItemCount returns 1 for an empty list, position 0 is the only position bound
        // here, and it becomes the placeholder instead of a cook card.
        if (mHistoryInformation.size() == 0 && position == 0) {

            if (((MainActivity) mContext).mIsLoggedIn) {
                String currentUsername = ((MainActivity) mContext).mFbMqtt.getUsername();

                // heading
                String loggedInHeadingText = mContext.getString(R.string.heading_no_data_logged_in);
                // The heading string is a format with one slot, filled with the logged-in
                // username.
                holder.getHeading().setText(String.format(loggedInHeadingText, currentUsername));

                // subheading
                if (BGEskin) {
                    int bgeColor = ContextCompat.getColor(mContext, R.color.bge);
                    @SuppressLint("StringFormatInvalid")
                    String loggedInSubheadingText = mContext.getString(R.string.history_subheading_no_data_logged_in);
                    // Masking with 0xffffff drops the alpha byte before the color goes into the
                    // markup, for example 0xFF3F51B5 becomes "#3f51b5". BGE skin uses its own
                    // color, otherwise the primary color is used.
                    Spanned loggedInSubheadingSpanned = MyUtilities.stringToSpanned(String.format(loggedInSubheadingText, "#" + Integer.toHexString(0xffffff & bgeColor)));
                    holder.getSubheading().setText(loggedInSubheadingSpanned);
                } else {
                    int myColorPrimaryColor = ContextCompat.getColor(mContext, R.color.colorPrimary);
                    @SuppressLint("StringFormatInvalid")
                    String loggedInSubheadingText = mContext.getString(R.string.history_subheading_no_data_logged_in);
                    Spanned loggedInSubheadingSpanned = MyUtilities.stringToSpanned(String.format(loggedInSubheadingText, "#" + Integer.toHexString(0xffffff & myColorPrimaryColor)));
                    holder.getSubheading().setText(loggedInSubheadingSpanned);
                }
            } else {
                // When logged out there is no username, so the plain heading resource is used and
                // the subheading always uses the primary color.
                holder.getHeading().setText(R.string.heading_no_data);

                int myColorPrimaryColor = ContextCompat.getColor(mContext, R.color.colorPrimary);
                @SuppressLint("StringFormatInvalid")
                String loggedOutSubheadingText = mContext.getString(R.string.history_subheading_no_data);
                Spanned loggedOutSubheadingSpanned = MyUtilities.stringToSpanned(String.format(loggedOutSubheadingText, "#" + Integer.toHexString(0xffffff & myColorPrimaryColor)));
                holder.getSubheading().setText(loggedOutSubheadingSpanned);
            }

            // Holders are recycled, so both branches set all three visibilities so that a former
            // cook card or placeholder shows nothing left over.
            holder.getHeading().setVisibility(View.VISIBLE);
            holder.getSubheading().setVisibility(View.VISIBLE);
            holder.getCardView().setVisibility(View.GONE);

            return;
        } else {
            holder.getHeading().setVisibility(View.GONE);
            holder.getSubheading().setVisibility(View.GONE);
            holder.getCardView().setVisibility(View.VISIBLE);

            historyInformation = mHistoryInformation;
        }

        // Reached only when the list is non-empty, so position is a valid index into it.
        HistoryInformation hi = historyInformation.get(position);

        String startedAt = hi.getCreatedAt();
        String endedAt = hi.getEndedAt();
        // Timestamps are ISO strings from the history entry, and endedAt is null for a cook still
        // running.
        String formattedDatesAndTimes = formatDateAndTimes(mContext, startedAt, endedAt);
        String cookTitle = hi.getTitle();
        final Integer cookId = hi.getId();
        String cookIdString = String.valueOf(cookId);

        List<ControllersInformation.Device> devices = ((MainActivity) mContext).mControllersInformation.getDevices();
        // The name stored on the history entry is the fallback, and the loop below swaps in the
        // controller's current name when the device is still in the controllers list.
        String controllerName = hi.getDeviceName();

        Integer deviceId = hi.getDeviceId();
        for (int t = 0; t < devices.size(); t++) {
            if (deviceId.equals(devices.get(t).getId())) {
                controllerName = devices.get(t).getName();
                break;
            }
        }

        final String cookTitleAndControllerName = formatCookTitleAndControllerName(mContext, cookTitle, cookIdString, controllerName);
        holder.getDatesAndTimesTextView().setText(formattedDatesAndTimes);
        holder.getCookTitleAndControllerNameTextView().setText(cookTitleAndControllerName);

        String note = hi.getNotes();

        // The note icon only marks that a note exists: null or empty notes hide it.
        if (note != null && !note.isEmpty()) {
            holder.getNote().setVisibility(View.VISIBLE);
        } else {
            holder.getNote().setVisibility(View.GONE);
        }

        // The delete button is shown only while MainActivity is in history editing mode. The
        // listener keeps cookId and the display title, and the dialog tag "DeleteCookDialog" +
        // cookId is how the id gets to the confirmation handler.
        if (((MainActivity) mContext).mIsEditingHistory) {
                    holder.getDeleteButton().setVisibility(View.VISIBLE);
                    holder.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String deleteCookDialogTitle = String.format(mContext.getResources().getString(R.string.dialog_delete_cook_title), cookTitleAndControllerName);
                            String deleteCookDialogMessage = String.format(mContext.getResources().getString(R.string.dialog_delete_cook_message), cookTitleAndControllerName);

                            DeleteCookDialogFragment deleteCookDialogFragment = DeleteCookDialogFragment.newInstance(
                                    deleteCookDialogTitle, deleteCookDialogMessage);
                            deleteCookDialogFragment.show(mFragmentManager, "DeleteCookDialog" + cookId);
                        }
                    });
        } else {
            // Hidden explicitly so that a recycled holder bound while editing does not keep its
            // button.
            holder.getDeleteButton().setVisibility(View.GONE);
        }

    }


    // Dialog fragment for confirming deleting a cook
    public static class DeleteCookDialogFragment extends DialogFragment {

        /**
         * Title and message go into the arguments bundle so that the dialog can rebuild its text
         * when the fragment is recreated.
         */
        public static DeleteCookDialogFragment newInstance(String title, String message) {
            DeleteCookDialogFragment frag = new DeleteCookDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("message", message);
            frag.setArguments(bundle);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Extract the cook ID from the dialog tag (e.g., "DeleteCookDialog1" -> cookId=1)
                            Scanner scanner = new Scanner(getTag());
                            // Any run of non-digits is a delimiter, so the leading
                            // "DeleteCookDialog" is skipped and nextInt reads the first digit run,
                            // for example "DeleteCookDialog205" gives 205.
                            scanner.useDelimiter("[^0-9]+");
                            int cookId = scanner.nextInt();
                            Log.d(LOG_TAG, "dialog: " + dialog + " id: " + id + " cookId: " + cookId);
                            ((MainActivity) getActivity()).mFbMqtt.cookDelete(cookId);
                        }
                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        // No action: the dialog is just dismissed and the cook is kept.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            return builder.create();
        }
    }

    // Return the size of your dataset
    @Override
    public int getItemCount() {
        // With no cooks the count is raised to 1 so that onBindViewHolder gets position 0 and
        // draws the empty-state heading and subheading.
        int numberOfItems = mHistoryInformation.size();

        if (numberOfItems == 0) {
            numberOfItems = 1; // We need at least one item to create the initial card
        }

        return numberOfItems;
    }

    /**
     * Turns the ISO start and end strings into display text in the device's time zone. The start
     * is shown with weekday, month, day and 12-hour time; the end shows only its time. One of two
     * templates is chosen by whether both fall on the same local date. With no end time, the
     * formatted start is returned alone. For example, a local start at 22:14 and end at 01:30 the
     * next day uses the next-day template with "… 10:14 pm" and "01:30 am".
     */
    public static String formatDateAndTimes(Context context, String startedAtString, String endedAtString) {

        // Start time is printed like:
        // Sat, Mar 18 10:14 pm

        // Make custom version of abbreviated AMPM: "am" vs "AM"
        Map<Long, String> ampmCriteria = new HashMap<>();
        // AMPM_OF_DAY is 0 before noon and 1 after, and this map replaces the locale's text with
        // lowercase am and pm.
        ampmCriteria.put((long) 0, "am");
        ampmCriteria.put((long) 1, "pm");

        DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder()
                .appendPattern("EEE, MMM dd hh:mm ")
                .appendText(ChronoField.AMPM_OF_DAY, ampmCriteria)
                .toFormatter();

        DateTimeFormatter ampmTimeFormatter = new DateTimeFormatterBuilder()
                .appendPattern("hh:mm ")
                .appendText(ChronoField.AMPM_OF_DAY, ampmCriteria)
                .toFormatter();

        // ISO_DATE_TIME accepts an offset and an optional zone id, and withZoneSameInstant keeps
        // the same moment while moving the wall-clock time to the device zone. A string with no
        // offset makes the parse throw.
        ZonedDateTime startedAtZoneDateTimeUtc = ZonedDateTime.parse(startedAtString, DateTimeFormatter.ISO_DATE_TIME);
        ZonedDateTime startedAtZoneDateTimeLocal = startedAtZoneDateTimeUtc.withZoneSameInstant(ZoneId.systemDefault());
        String startedAtFormatted = dateTimeFormatter.format(startedAtZoneDateTimeLocal);

        String cookDuration;
        if (endedAtString != null) {
            ZonedDateTime endedAtZoneDateTimeUtc = ZonedDateTime.parse(endedAtString, DateTimeFormatter.ISO_DATE_TIME);
            ZonedDateTime endedAtZoneDateTimeLocal = endedAtZoneDateTimeUtc.withZoneSameInstant(ZoneId.systemDefault());
            String endedAtFormatted = ampmTimeFormatter.format(endedAtZoneDateTimeLocal);

            String displayTimeDuration;
            // Dates are compared after the conversion to local time, so a cook that crosses
            // midnight UTC but not local midnight still uses the same-day template.
            if (startedAtZoneDateTimeLocal.toLocalDate().isEqual(endedAtZoneDateTimeLocal.toLocalDate())) {
                displayTimeDuration = context.getResources().getString(R.string.history_item_date_and_times);
            } else {
                displayTimeDuration = context.getResources().getString(R.string.history_item_date_and_times_next_day);
            }

            cookDuration = String.format(displayTimeDuration,
                    startedAtFormatted,
                    endedAtFormatted
            );

        } else {
            cookDuration = startedAtFormatted;
        }

        return cookDuration;
    }


    /**
     * Uses the title template when the title has text. When the title is null or empty, the cook
     * id stands in for it and the cook-number template is used. Both templates take the title (or
     * id) and then the device name, for example title "Brisket", id "7" and device "Grill" give
     * ("Brisket", "Grill"), while a null title gives ("7", "Grill").
     */
    public static String formatCookTitleAndControllerName(Context context, String cookTitle, String cookId, String deviceName) {

      boolean titleIsValid = false;
      // True only for an empty string, not for null, so the trimming below can only happen for an
      // empty title.
      boolean titleIsEmpty = cookTitle != null && cookTitle.isEmpty();

      if (cookTitle == null || cookTitle.equals("")) {
        cookTitle = cookId;
      } else {
        titleIsValid = true;
      }

      String cookTitleAndControllerName;
      if (titleIsValid) {
        cookTitleAndControllerName = context.getResources().getString(R.string.history_item_cook_title_and_controller_name);
      } else {
        cookTitleAndControllerName = context.getResources().getString(R.string.history_item_cook_number_and_controller_name);
      }

      // Only when both the title and the id are empty strings are the literal " on " and "Cook "
      // removed from the chosen template before formatting.
      if (titleIsEmpty && cookId != null && cookId.isEmpty()) {
        cookTitleAndControllerName = cookTitleAndControllerName.replace(" on ", "");
        cookTitleAndControllerName = cookTitleAndControllerName.replace("Cook ", "");
      }

      cookTitleAndControllerName = String.format(cookTitleAndControllerName, cookTitle, deviceName);

      return cookTitleAndControllerName;
    }

}
