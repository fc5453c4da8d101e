/*
 * Wraps a WebRTC DataChannel and passes its observer events to three settable callbacks. Each
 * event arrives on a WebRTC thread and is re-posted to the connection's AsyncServer thread. Before
 * running, each posted event checks that the peer connection and the channel still exist, and it
 * unregisters the wrapper if either is gone. unbind clears only the callbacks. unregister also
 * removes the wrapper from the connection and unregisters, closes and disposes the channel on the
 * server thread.
 */
package com.koushikdutta.rtc;

import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.callback.ValueCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

class WrappedDataChannel {
    private static final String LOGTAG = "Inkwire";
    boolean outbound;
    RTCConnection connection;
    DataChannel dc;
    AsyncServer server;

    WrappedDataChannel(RTCConnection connection, DataChannel channel) {
        // A wrapper built after the peer connection is gone leaves connection, server and dc null.
        if (connection.pc == null)
            return;

        this.connection = connection;
        server = connection.manager.server;
        dc = channel;
        channel.registerObserver(observer);
        // The initial state is reported once through a posted task, so callbacks assigned right
        // after construction still hear it.
        observer.onStateChange();
    }

    ValueCallback<Long> onBufferedAmountChange;
    DataChannel.Observer observer = new DataChannel.Observer() {
        @Override
        public void onBufferedAmountChange(long previousAmount) {
            server.post(new Runnable() {
                @Override
                public void run() {
                    if (connection.pc == null || dc == null) {
                        unregister();
                        return;
                    }

                    if (onBufferedAmountChange != null)
                        onBufferedAmountChange.onResult(previousAmount);
                }
            });
        }

        @Override
        public void onMessage(final DataChannel.Buffer buffer) {
            // The data is copied on the WebRTC thread so that the posted task reads its own buffer
            // rather than WebRTC's.
            ByteBuffer copy = ByteBufferList.obtain(buffer.data.remaining());
            copy.put(buffer.data);
            ((Buffer) copy).flip();

            server.post(new Runnable() {
                @Override
                public void run() {
                    if (connection.pc == null || dc == null) {
                        unregister();
                        return;
                    }

                    if (onMessage != null)
                        onMessage.onResult(copy);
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
                    if (onStateChange != null)
                        onStateChange.run();

                    // dc is checked again because the listener may have unregistered the channel,
                    // which can clear dc.
                    if (dc != null && dc.state() == DataChannel.State.CLOSED)
                        unregister();
                }
            });
        }
    };

    ValueCallback<ByteBuffer> onMessage;
    Runnable onStateChange;

    void unbind() {
        onBufferedAmountChange = null;
        onStateChange = null;
        onMessage = null;
    }

    void unregister() {
        unbind();

        // dc is swapped to null inside the task, so repeated unregister calls dispose the channel
        // only once.
        connection.manager.server.postImmediate(new Runnable() {
            @Override
            public void run() {
                DataChannel c = dc;
                if (c != null) {
                    Log.i(LOGTAG,"data channel disposed");
                    dc = null;
                    connection.removeChannel(WrappedDataChannel.this);
                    c.unregisterObserver();
                    c.close();
                    c.dispose();
                }
            }
        });
    }
}
