package com.koushikdutta.inkwire;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands each push to the app's receivers (RTCManager, AccessingActivity) as the broadcast
 * com.google.firebase.MESSAGING_EVENT, with the message in the extra "remoteMessage", limited to this package.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.setPackage(getPackageName());
        intent.putExtra("remoteMessage", remoteMessage);
        sendBroadcast(intent);
    }
}
