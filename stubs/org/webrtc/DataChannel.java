// Stand-in for WebRTC's DataChannel: one end of a channel whose other end is on the linked peer connection.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * State changes and received messages reach the observer on the signalling thread, in order.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    private volatile State state;
    private volatile Observer observer;
    // The end on the other connection; set on the signalling thread before this end opens.
    DataChannel other;

    DataChannel(State state) {
        this.state = state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    /**
     * The bytes from position to limit are taken at once; the other end gets them as a buffer of
     * their own. Nothing is sent unless this end is open.
     */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN)
            return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        DataChannel receiver = other;
        PeerConnection.signaling.execute(() -> {
            Observer o = receiver.observer;
            if (receiver.state == State.OPEN && o != null)
                o.onMessage(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
        });
        return true;
    }

    public void close() {
        PeerConnection.signaling.execute(this::closeBothEnds);
    }

    public void dispose() {
        observer = null;
        close();
    }

    // On the signalling thread.
    void open() {
        setState(State.OPEN);
    }

    // On the signalling thread.
    void closeBothEnds() {
        setState(State.CLOSED);
        if (other != null)
            other.setState(State.CLOSED);
    }

    private void setState(State newState) {
        if (state == newState)
            return;
        state = newState;
        Observer o = observer;
        if (o != null)
            o.onStateChange();
    }
}
