/*
 * Presents one WebRTC data channel as an AndroidAsync socket. Each channel message is a payload
 * followed by a flag byte, 0 for more data and 1 for end of stream; write frames outgoing data
 * this way, while the message hook strips the flag, buffers the payload in pending and emits it.
 * destroy ends both directions: it fires the closed callback, flushes and reports the end,
 * detaches from the channel, sends a lone 1 byte and hands the channel back to the connection.
 * Public calls either check for the server's affinity thread or post to it.
 */
package com.koushikdutta.inkwire.gcmsocket;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitterBase;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ValueCallback;
import com.koushikdutta.async.callback.WritableCallback;

import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

public class GcmSocket extends DataEmitterBase implements AsyncSocket {
    GcmRtcConnection connection;
    WrappedDataChannel channel;

    ByteBufferList pending = new ByteBufferList();

    /**
     * Routes the channel's callbacks into this socket; buffered amount changes are ignored, and a
     * channel reaching CLOSED reports the end.
     */
    void hook() {
        channel.onBufferedAmountChange = new ValueCallback<Long>() {
            @Override
            public void onResult(Long value) {
            }
        };

        channel.onMessage = new ValueCallback<ByteBuffer>() {
            @Override
            public void onResult(ByteBuffer data) {
                // every message carries at least the trailing flag byte
                if (!data.hasRemaining())
                    return;
                // The flag is read before the limit shrinks: a 5-byte message ending in 1 buffers
                // four payload bytes and ends the stream.
                gotEof = data.get(data.limit() - 1) == 1;
                data.limit(data.limit() - 1);
                if (data.hasRemaining()) {
                    pending.add(data);
                }
                emit();
                if (gotEof) {
                    // After an end flag the socket closes itself, and since gotEof is already set,
                    // destroy hands the channel to recycleChannel rather than waitForEof.
                    destroy();
                }
            }
        };

        channel.onStateChange = new Runnable() {
            @Override
            public void run() {
                if (channel != null && channel.dc.state() == DataChannel.State.CLOSED) {
                    report(null);
                }
            }
        };
    }

    GcmSocket(GcmRtcConnection connection, WrappedDataChannel channel) {
        this.connection = connection;
        this.channel = channel;
        hook();
    }

    /**
     * Pushes buffered data to the data callback and reports the end once the buffer is empty and
     * the end flag has been seen.
     */
    void emit() {
        Util.emitAllData(this, pending);
        if (!pending.hasRemaining() && gotEof) {
            report(null);
        }
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public void pause() {
        if (!getServer().isAffinityThread())
            throw new AssertionError("not on affinity thread");
        paused = true;
    }

    @Override
    public void resume() {
        // Unlike pause, this posts to the server thread, then emits whatever was buffered while
        // paused.
        connection.manager.server.post(new Runnable() {
            @Override
            public void run() {
                paused = false;
                emit();
            }
        });
    }

    boolean gotEof;
    /**
     * Works only the first time, since channel is null afterwards. The closed callback is cleared
     * before it is called, so a reentrant call cannot fire it twice.
     */
    void destroy() {
        if (channel == null)
            return;

        CompletedCallback c = closedCallback;
        if (closedCallback != null) {
            closedCallback = null;
            c.onCompleted(null);
        }

        // eof keeps whether the peer had already ended; gotEof is then forced so emit flushes
        // pending and reports the end.
        boolean eof = gotEof;
        gotEof = true;
        emit();
        closed = true;
        // A callback above that ended the socket has already released the channel.
        if (channel == null)
            return;
        final WrappedDataChannel dc = channel;
        channel = null;
        dc.unbind();
        // A channel that is not open cannot carry the end byte, so it is disposed instead.
        if (dc.dc == null || dc.dc.state() != DataChannel.State.OPEN) {
            dc.unregister();
            return;
        }

        ByteBuffer byteBuffer = ByteBufferList.obtain(1);
        byteBuffer.put((byte) 1);
        byteBuffer.flip();
        DataChannel.Buffer b = new DataChannel.Buffer(byteBuffer, true);
        dc.dc.send(b);
        // If the peer has ended too, both directions are finished and the channel goes to
        // recycleChannel; otherwise the connection is told to wait for the peer's end flag.
        if (eof) {
            connection.recycleChannel(dc);
        }
        else {
            connection.waitForEof(dc);
        }
    }

    @Override
    public void close() {
        connection.manager.server.post(new Runnable() {
            @Override
            public void run() {
                destroy();
            }
        });
    }

    boolean paused;
    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public AsyncServer getServer() {
        return connection.manager.server;
    }

    /**
     * Sends every chunk at once; when the peer connection or channel is gone or not open the
     * socket is destroyed and the data dropped.
     */
    @Override
    public void write(ByteBufferList bb) {
        if (!getServer().isAffinityThread())
            throw new AssertionError("not on affinity thread");

        if (connection.pc == null || channel == null || channel.dc == null ||channel.dc.state() != DataChannel.State.OPEN) {
            destroy();
            return;
        }

        while (!bb.isEmpty()) {
            // Chunks carry at most 8191 bytes plus the flag, so 20000 bytes go out as 8191, 8191
            // and 3618 in messages of 8192, 8192 and 3619 bytes.
            int remaining = Math.min(8191, bb.remaining());
            ByteBuffer b = ByteBuffer.allocate(remaining + 1);
            // The copy writes the backing array directly, so the position is moved by hand before
            // the flag byte is appended.
            bb.get(b.array(), b.arrayOffset() + b.position(), remaining);
            b.position(remaining);
            // trailing flag byte: 0 means more data follows, 1 means eof
            b.put((byte) 0);
            b.flip();
            channel.dc.send(new DataChannel.Buffer(b, true));
        }
    }

    WritableCallback writableCallback;
    @Override
    public void setWriteableCallback(WritableCallback handler) {
        if (!getServer().isAffinityThread())
            throw new AssertionError("not on affinity thread");
        writableCallback = handler;
    }

    @Override
    public WritableCallback getWriteableCallback() {
        return writableCallback;
    }

    /**
     * Set by destroy and never cleared.
     */
    boolean closed;
    @Override
    public boolean isOpen() {
        return !closed;
    }

    @Override
    public void end() {
        // can't end anything, this will just forcefully close
        destroy();
    }

    CompletedCallback closedCallback;
    @Override
    public void setClosedCallback(CompletedCallback handler) {
        if (!getServer().isAffinityThread())
            throw new AssertionError("not on affinity thread");
        closedCallback = handler;
    }

    @Override
    public CompletedCallback getClosedCallback() {
        return closedCallback;
    }
}
