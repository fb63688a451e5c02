/*
 * Receives Firebase Cloud Messaging pushes and turns them into a system notification, an alarm
 * screen or a bus event. A message with a notification part becomes a notification whose tap opens
 * MainActivity, and type and id extras are added when the data type is deviceID. A data part is
 * then parsed into a DataMessage. An Alarm type starts AlarmActivity unless alarms are turned off
 * in prefs, deviceID is left to the notification, and any other type is posted on the event bus
 * from the main thread. The latest registration token is kept in the static token field.
 */
package com.melvivan.flameboss;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "MyFirebaseMessagingService";

    /**
     * Holds the token from the latest onNewToken call and stays empty until that callback runs;
     * other code reads it statically.
     */
    public static String token = "";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        MyFirebaseMessagingService.token = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(LOG_TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            Log.d(LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Intent intent = new Intent(this, MainActivity.class);
            if (remoteMessage.getData().size() > 0) {
                try {
                    // The data map is turned into JSON through Gson so that JSONObject can read
                    // it. getString throws when a key is missing, which skips the extras but still
                    // shows the notification.
                    JSONObject json = new JSONObject(new Gson().toJson(remoteMessage.getData()));
                    String type = json.getString("type");
                    if ("deviceID".equals(type)) {
                        String id = json.getString("id");
                        Log.e(LOG_TAG, "deviceId: " + id);
                        intent.putExtra("type", type);
                        intent.putExtra("id", id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the
            // extras held by any pending intent that still matches this one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.bge_launcher)
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND);
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                // The time-based id keeps notifications apart: the remainder fits in an int and is
                // never negative, so posting one notification does not replace another.
                mNotificationManager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), mBuilder.build());
            }
        }
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());
            final DataMessage dataMessage = new DataMessage();
            try {
                // A missing key stops parsing at that step, which leaves the later fields of
                // dataMessage unset.
                JSONObject json = new JSONObject(new Gson().toJson(remoteMessage.getData()));
                dataMessage.setType(json.getString("type"));
                dataMessage.setId(json.getInt("id"));
                dataMessage.setMessage(json.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (dataMessage.getType().equals("Alarm")) {
                if ((getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE)).getBoolean("alarmsEnabled", true)) {
                    Intent intent = new Intent(this, AlarmActivity.class);
                    intent.putExtra("message", dataMessage.getMessage());
                    // NEW_TASK is required to start an activity from a service context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                }
            } else if (!dataMessage.getType().equals("deviceID")) {
                // onMessageReceived runs off the main thread, so the post to the bus is moved onto
                // the main looper.
                new android.os.Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            public void run() {
                                BusProvider.getInstance().post(dataMessage);
                            }
                        });
            }
        }
    }
}
