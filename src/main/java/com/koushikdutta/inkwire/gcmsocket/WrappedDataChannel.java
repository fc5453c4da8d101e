/*
 * Wraps a WebRTC DataChannel so that its observer events reach three replaceable listeners on the
 * connection's AsyncServer thread. Each posted event first checks that the peer connection and the
 * channel still exist, and unregisters the wrapper otherwise. unbind only detaches the listeners,
 * while unregister also removes the wrapper from its connection and disposes the native channel at
 * most once.
 */
package com.koushikdutta.inkwire.gcmsocket;

import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.callback.ValueCallback;

import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

public class WrappedDataChannel {
    private static final String LOGTAG = "Inkwire";
    boolean outbound;
    GcmRtcConnection connection;
    AsyncServer server;
    /**
     * Cleared by unregister; null means the channel has been disposed.
     */
    DataChannel dc;

    ValueCallback<Long> onBufferedAmountChange;
    Runnable onStateChange;
    ValueCallback<ByteBuffer> onMessage;

    DataChannel.Observer observer = new DataChannel.Observer() {
        @Override
        public void onBufferedAmountChange(final long bufferedAmount) {
            server.post(new Runnable() {
                @Override
                public void run() {
                    if (connection.pc == null || dc == null) {
                        unregister();
                        return;
                    }
                    if (onBufferedAmountChange != null) {
                        onBufferedAmountChange.onResult(bufferedAmount);
                    }
                }
            });
        }

        @Override
        public void onStateChange() {
            server.post(new Runnable() {
                @Override
                public void run() {
                    if (connection.pc == null || dc == null) {
                        unregister();
                        return;
                    }

                    // The listener hears of the change before a closed channel is unregistered,
                    // which clears it.
                    if (onStateChange != null) {
                        onStateChange.run();
                    }

                    if (dc != null && dc.state() == DataChannel.State.CLOSED) {
                        unregister();
                    }
                }
            });
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // The payload is copied before posting, so the posted task does not depend on the
            // observer's buffer after this callback returns.
            final ByteBuffer b = ByteBufferList.obtain(buffer.data.remaining());
            b.put(buffer.data);
            b.flip();
            server.post(new Runnable() {
                @Override
                public void run() {
                    if (connection.pc == null || dc == null) {
                        unregister();
                        return;
                    }

                    if (onMessage != null)
                        onMessage.onResult(b);
                }
            });
        }
    };

    /**
     * When the connection has no peer connection, the constructor returns without setting any
     * field or registering the observer.
     */
    WrappedDataChannel(GcmRtcConnection connection, DataChannel dc) {
        if (connection.pc == null)
            return;

        this.connection = connection;
        server = connection.manager.server;
        this.dc = dc;
        dc.registerObserver(observer);
        // Delivers the current state once right after registering, so a channel that is already
        // open or closed is handled like a change.
        observer.onStateChange();
    }

    void unbind() {
        onBufferedAmountChange = null;
        onStateChange = null;
        onMessage = null;
    }

    /**
     * Listeners are cleared at once; the rest runs through postImmediate, and the null check on dc
     * means repeated calls dispose the channel only once.
     */
    void unregister() {
        unbind();
        connection.manager.server.postImmediate(new Runnable() {
            @Override
            public void run() {
                DataChannel dcc = dc;
                if (dcc == null)
                    return;

                Log.i(LOGTAG, "data channel disposed");
                // dc is cleared before disposal, so events that run later take the unregister path
                // and never touch the disposed channel.
                dc = null;
                connection.removeChannel(WrappedDataChannel.this);
                dcc.unregisterObserver();
                dcc.dispose();
            }
        });
    }
}
