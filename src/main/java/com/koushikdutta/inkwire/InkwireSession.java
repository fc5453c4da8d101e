/*
 * Wraps an RTCManager that signals through FCM push and keeps at most one data connection and one
 * audio/video connection. share listens for incoming connections under a subscription id. access
 * dials out twice, starting the second connect only after the first succeeds. Every new connection
 * passes through onNewConnection, which replaces the earlier one of its kind, applies the mic
 * state to audio, and forwards the connection to the public callback.
 */
package com.koushikdutta.inkwire;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.ValueCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.rtc.RTCConnection;
import com.koushikdutta.rtc.RTCConnectionCallback;
import com.koushikdutta.rtc.RTCManager;
import com.koushikdutta.rtc.push.RTCFCMPushSignalTransport;

import java.util.HashMap;

public class InkwireSession {
    private static final String LOGTAG = "Inkwire";

    Context context;
    RTCManager gcm;

    public static final String SENDER_ID = "YOUR_FCM_SENDER_ID";
    public static final String AUTHORIZATION = "YOUR_FCM_SERVER_KEY";

    public ValueCallback<RTCConnection> onNewConnection;
    /**
     * Async I/O loop shared by the manager and its push transport; InkwireService also posts work
     * to it.
     */
    AsyncServer server;

    public InkwireSession(Context context) {
        server = new AsyncServer();
        this.context = context;

        gcm = new RTCManager(context, server);
        HashMap<String, String> senderIds = new HashMap<>();
        // Maps the sender id to its authorization value for the push transport.
        senderIds.put(SENDER_ID, AUTHORIZATION);
        gcm.getSignalTransports().add(new RTCFCMPushSignalTransport(context, server, senderIds));
        gcm.registerReceiver();
    }

    public void access(final String code, final String id) {
        gcm.connect(SENDER_ID, code, InkwireApplication.getFirebaseToken().tryGet(), id, false)
            .setCallback(new FutureCallback<RTCConnection>() {
                @Override
                public void onCompleted(Exception e, RTCConnection connection) {
                    if (e != null)
                        return;
                    onNewConnection(connection);
                    // Differs from the first connect only in its last argument. An error at either
                    // step ends the chain silently.
                    gcm.connect(SENDER_ID, code, InkwireApplication.getFirebaseToken().tryGet(), id, true)
                    .setCallback(new FutureCallback<RTCConnection>() {
                        @Override
                        public void onCompleted(Exception e, RTCConnection connection) {
                            if (e != null)
                                return;
                            onNewConnection(connection);
                        }
                    });
                }
            });
    }

    RTCConnection dataConnection;
    RTCConnection audioConnection;

    private void cleanupAudioConnection() {
        if (audioConnection != null) {
            audioConnection.destroy();
            audioConnection = null;
        }
    }

    private void cleanupDataConnection() {
        if (dataConnection != null) {
            dataConnection.destroy();
            dataConnection = null;
        }
    }

    /**
     * gcm is null afterwards, and the null check makes a second destroy do nothing.
     */
    public void destroy() {
        audioConnection = null;
        dataConnection = null;

        if (gcm != null) {
            gcm.destroy();
            gcm = null;
        }
    }

    /**
     * The mic starts muted. The value is applied to each audio connection as it arrives, so a
     * change made before any connection exists still takes effect.
     */
    boolean micMute = true;
    public boolean isMicrophoneMute() {
        return micMute;
    }

    void onNewConnection(RTCConnection connection) {
        if (connection.isAudioVideo()) {
            cleanupAudioConnection();
            audioConnection = connection;
            audioConnection.addTracks(true, null);
            audioConnection.setMicrophoneMute(micMute);
        }
        else {
            cleanupDataConnection();
            dataConnection = connection;
        }

        // Read into a local, so a concurrent reset of the callback cannot lead to a null call.
        ValueCallback<RTCConnection> cb = onNewConnection;
        if (cb != null)
            cb.onResult(connection);
    }

    public void setMicrophoneMute(boolean mute) {
        micMute = mute;

        if (audioConnection != null)
            audioConnection.setMicrophoneMute(micMute);
    }

    public void share(String subscriptionId) {
        gcm.listen(subscriptionId, new RTCConnectionCallback() {
            @Override
            public void onCompleted(Exception ex, RTCConnection connection) {
                if (ex != null)
                    return;
                Log.i(LOGTAG, "GCM/RTC connection established");
                onNewConnection(connection);
            }
        });
    }

    public void toggleMic() {
        micMute = !micMute;
        if (audioConnection != null)
            audioConnection.setMicrophoneMute(micMute);
    }
}
