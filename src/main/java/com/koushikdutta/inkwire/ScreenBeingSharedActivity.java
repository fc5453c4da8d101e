/*
 * Shows a screen with a Stop button for as long as the screen is shared. A click broadcasts
 * InkwireService.ACTION_STOP to this package only. The activity finishes on any ACTION_STOPPING
 * broadcast, so it closes whether the stop came from this button or from elsewhere. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.koushikdutta.inkwire;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Tells the user that the screen is being shared. Its Stop button stops the share, and it closes
 * when the service says that it is stopping.
 */
public class ScreenBeingSharedActivity extends Activity {
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_being_shared);

        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent stopIntent = new Intent(InkwireService.ACTION_STOP);
                stopIntent.setPackage(getPackageName());
                sendBroadcast(stopIntent);
            }
        });

        // Any intent that matches the filter ends the activity; its extras are not read.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter(InkwireService.ACTION_STOPPING);
        // The flag argument exists only from API 33; NOT_EXPORTED keeps other apps' broadcasts
        // from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; a receiver left registered would outlive the
        // activity.
        unregisterReceiver(receiver);
    }
}
