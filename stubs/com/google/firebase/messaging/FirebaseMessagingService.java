// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, written for this app's calls: an
// Android Service that push messages and new tokens are handed to, by calling onMessageReceived and
// onNewToken. No network: whoever plays the push service calls them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
