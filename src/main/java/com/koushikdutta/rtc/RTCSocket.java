/*
 * Turns a WebRTC data channel into an AsyncSocket byte stream. Incoming messages reach the socket
 * through the wrapped channel's callbacks. Each message loses its trailing flag byte, is buffered
 * in pending and is passed on to the data callback; a flag of 1 means the peer ended the stream
 * and leads to destroy. Outgoing data is cut into chunks of at most 8191 bytes, and each chunk is
 * sent with a 0 flag byte after it. destroy runs the closed callback, flushes pending and reports
 * end, then releases the channel. If the channel is still open it first sends a lone 1 byte and
 * hands the channel back to the connection.
 */
package com.koushikdutta.rtc;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitterBase;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.WritableCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

class RTCSocket extends DataEmitterBase implements AsyncSocket {
    ByteBufferList pending = new ByteBufferList();
    RTCConnection connection;
    RTCSocket(RTCConnection connection, WrappedDataChannel channel) {
        this.connection = connection;
        this.channel = channel;
        hook();
    }

    WrappedDataChannel channel;

    @Override
    public void close() {
        // Teardown is posted to the server thread so that it runs on the same thread as the posted
        // channel callbacks.
        connection.manager.server.post(this::destroy);
    }

    boolean closed;
    CompletedCallback closedCallback;
    boolean gotEof;
    void destroy() {
        // A null channel means the socket is already destroyed, so a second close or end does
        // nothing.
        if (channel == null)
            return;

        if (closedCallback != null) {
            // The field is cleared before the call so the closed callback cannot run twice if it
            // re-enters destroy.
            CompletedCallback c = closedCallback;
            closedCallback = null;
            c.onCompleted(null);
        }

        // wasEof records whether the peer had already sent its end flag; gotEof is then forced
        // true so emit reports end once pending is drained.
        boolean wasEof = gotEof;
        gotEof = true;
        emit();
        closed = true;
        // A callback above that ended the socket has already released the channel.
        if (channel == null)
            return;

        WrappedDataChannel wrappedChannel = channel;
        channel = null;
        wrappedChannel.unbind();

        DataChannel drainChannel = wrappedChannel.dc;
        if (drainChannel != null && drainChannel.state() == DataChannel.State.OPEN) {
            // a trailing 1 byte tells the other side that this stream has ended
            ByteBuffer buffer = ByteBufferList.obtain(1);
            buffer.put((byte)1);
            ((Buffer) buffer).flip();
            wrappedChannel.dc.send(new DataChannel.Buffer(buffer, true));

            // When both sides have sent their end flag the channel can be reused; otherwise the
            // connection keeps it until the peer's flag arrives.
            if (wasEof)
                connection.recycleChannel(wrappedChannel);
            else
                connection.waitForEof(wrappedChannel);

            return;
        }
        // A channel that is not open cannot carry the end marker, so it is unregistered and
        // disposed instead.
        wrappedChannel.unregister();
    }

    void emit() {
        Util.emitAllData(this, pending);
        // End is reported only after all buffered data has been delivered, so no bytes are lost
        // behind the end signal.
        if (!pending.hasRemaining() && gotEof)
            report(null);
    }

    @Override
    public void end() {
        destroy();
    }

    @Override
    public CompletedCallback getClosedCallback() {
        return closedCallback;
    }

    @Override
    public AsyncServer getServer() {
        return connection.manager.server;
    }

    WritableCallback writableCallback;
    @Override
    public WritableCallback getWriteableCallback() {
        return writableCallback;
    }

    void hook() {
        // Buffered amount changes are ignored here.
        channel.onBufferedAmountChange = value -> {
        };

        channel.onMessage = buffer -> {
            // The last byte of every message is a flag. For example, the 5 bytes a b c d 1 give 4
            // data bytes and gotEof true, and a message holding only the flag byte adds no data.
            gotEof = buffer.get(buffer.limit() - 1) == 1;
            ((Buffer) buffer).limit(buffer.limit() - 1);
            if (buffer.hasRemaining())
                pending.add(buffer);
            emit();

            // By this point gotEof is true, so destroy sees wasEof and recycles the channel
            // instead of waiting.
            if (gotEof)
                destroy();
        };

        channel.onStateChange = () -> {
            WrappedDataChannel c = channel;
            if (c == null)
                return;

            // A channel closed from outside reports end without waiting for an end flag.
            if (c.dc.state() == DataChannel.State.CLOSED) {
                report(null);
            }
        };
    }
    @Override
    public boolean isOpen() {
        return !closed;
    }

    boolean paused;
    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        // Clearing paused and emitting run on the server thread, so they are ordered with message
        // delivery.
        connection.manager.server.post(() -> {
            paused = false;
            emit();
        });
    }

    @Override
    public void setClosedCallback(CompletedCallback closedCallback) {
        this.closedCallback = closedCallback;
    }

    @Override
    public void setWriteableCallback(WritableCallback writableCallback) {
        this.writableCallback = writableCallback;
    }

    @Override
    public void write(ByteBufferList bb) {
        // Writing to a missing or non-open channel tears the socket down, and the data is dropped.
        if (connection.pc == null || channel == null || channel.dc == null || channel.dc.state() != DataChannel.State.OPEN) {
            destroy();
            return;
        }

        while (!bb.isEmpty()) {
            // each chunk carries a trailing 0 byte marking it as not the end of stream
            int toWrite = Math.min(8191, bb.remaining());
            ByteBuffer toSend = ByteBuffer.allocate(toWrite + 1);
            // The bulk copy goes straight into the backing array and does not move the buffer
            // position, so the position is set by hand before the flag byte is added.
            bb.get(toSend.array(), toSend.arrayOffset() + toSend.position(), toWrite);
            ((Buffer) toSend).position(toWrite);
            toSend.put((byte) 0);
            ((Buffer) toSend).flip();
            channel.dc.send(new DataChannel.Buffer(toSend, true));
        }
    }

    @Override
    public boolean isChunked() {
        return false;
    }
}
