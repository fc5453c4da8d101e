/*
 * Handles only the stop-screenshare action, by cancelling every notification this app has posted;
 * any other action returns immediately.
 */
package com.koushikdutta.inkwire;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class InkwireReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.equals("com.koushikdutta.inkwire.action.STOP_SCREENSHARE", action))
            return;

        NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notif.cancelAll();
    }
}
