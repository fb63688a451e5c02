/*
 * Full-screen alarm that can appear over the lock screen and shows the intent's "message" extra in
 * a dialog that cannot be cancelled. Sound and vibration start in onResume and stop in onPause, so
 * they begin again each time the activity returns to the foreground. The Dismiss button stops the
 * ringtone and finishes the activity.
 */
package com.melvivan.flameboss;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class AlarmActivity extends AppCompatActivity {
    private static final String TAG = "AlarmActivity";
    Ringtone mRingtone;
    Vibrator mVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep screen on while showing Alarm
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Together these flags let the alarm show and wake the device even when it is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The layout is set before the dialog is built so the dialog appears over this activity's
        // own content.
        setContentView(R.layout.activity_alarm);
        showAlarm();
    }

    private void showAlarm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (FbUI.BGEskin) {
            builder.setTitle(R.string.bge_dialog_about_app);
        } else {
            builder.setTitle(R.string.app_name);
        }
        // setCancelable(false) means back and outside taps are ignored, so only the Dismiss button
        // closes the alarm.
        builder.setMessage(getIntent().getStringExtra("message"))
                .setIcon(R.drawable.ic_alarm_black_24dp)
                .setPositiveButton(R.string.button_dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mRingtone.stop();
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The alarm stream volume is set to the current notification volume. A flag value of 0
            // changes it without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION), 0);
        }
        // Falls back from the default alarm sound to the notification sound, then to the ringtone,
        // when no default is set.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        mRingtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
        // From API 21 the sound is tagged with alarm usage through AudioAttributes; older versions
        // select the alarm stream directly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mRingtone.setAudioAttributes(new AudioAttributes.Builder().
                    setUsage(AudioAttributes.USAGE_ALARM).build());
        } else {
            mRingtone.setStreamType(AudioManager.STREAM_ALARM);
        }
        mRingtone.play();

        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // Started after the ringtone, so sound and vibration begin together on each resume.
        vibrate(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops both outputs; the next onResume creates a new Ringtone and starts again.
        mRingtone.stop();
        vibrate(false);
    }

    private void vibrate(boolean vibrate) {
        if (mVibrator != null) {
            if (vibrate) {
                // The pattern waits 100 ms, then vibrates for 900 ms. Repeat index 0 loops from
                // the start, giving one pulse per second until cancel() is called.
                long pattern[] = {100, 900};
                mVibrator.vibrate(pattern, 0);
            } else {
                mVibrator.cancel();
            }
        }
    }
}
