/*
 * Starts a background thread at launch that polls once a second for the Firebase messaging token
 * until it is non-null, then completes a shared static future. AccessingActivity chains its link
 * request on that future, so it waits until a token exists. Ion's Conscrypt middleware is also
 * turned off at startup.
 */
package com.koushikdutta.inkwire;

import android.app.Application;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.MultiFuture;
import com.koushikdutta.ion.Ion;

public class InkwireApplication extends Application {
    /**
     * Completed once, with the first non-null token; callbacks attached before or after completion
     * receive it.
     */
    public static MultiFuture<String> firebaseToken = new MultiFuture<>();
    public static Future<String> getFirebaseToken() {
        return firebaseToken;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Ion.getDefault(this).getConscryptMiddleware().enable(false);

        new Thread() {
            @Override
            public void run() {
                String firebase;
                while ((firebase = FirebaseInstanceId.getInstance().getToken()) == null) {
                    // An interrupted sleep is swallowed, so the loop keeps polling.
                    try {
                        Log.i("Inkwire", "Waiting for Firebase Messaging Token...");
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                    }
                }
                firebaseToken.setComplete(firebase);
            }
        }.start();
    }
}
