// Stand-in for the maker's async library: ByteBufferList, a queue of ByteBuffers read from the front.
package com.koushikdutta.async;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

public class ByteBufferList {
    private final ArrayDeque<ByteBuffer> buffers = new ArrayDeque<>();
    private ByteOrder order = ByteOrder.BIG_ENDIAN;

    public ByteBufferList() {
    }

    public ByteBufferList(ByteBuffer... buffers) {
        for (ByteBuffer b : buffers)
            add(b);
    }

    public ByteBufferList(byte[] bytes) {
        add(ByteBuffer.wrap(bytes));
    }

    // The byte order getInt reads in (big-endian unless a parser sets its own).
    void order(ByteOrder order) {
        this.order = order;
    }

    // Appends the buffer's remaining bytes (the buffer itself, not a copy).
    public void add(ByteBuffer b) {
        if (b.hasRemaining())
            buffers.add(b);
    }

    public int remaining() {
        int total = 0;
        for (ByteBuffer b : buffers)
            total += b.remaining();
        return total;
    }

    public boolean hasRemaining() {
        return remaining() > 0;
    }

    public boolean isEmpty() {
        return remaining() == 0;
    }

    // Moves length bytes from the front of the list into bytes at offset.
    public void get(byte[] bytes, int offset, int length) {
        while (length > 0) {
            ByteBuffer b = buffers.peek();
            if (b == null)
                throw new BufferUnderflowException();
            int n = Math.min(length, b.remaining());
            b.get(bytes, offset, n);
            offset += n;
            length -= n;
            if (!b.hasRemaining())
                buffers.remove();
        }
    }

    public int getInt() {
        byte[] bytes = new byte[4];
        get(bytes, 0, 4);
        return ByteBuffer.wrap(bytes).order(order).getInt();
    }

    // Takes every remaining byte out of the list as one buffer.
    public ByteBuffer getAll() {
        ByteBuffer all = obtain(remaining());
        for (ByteBuffer b : buffers)
            all.put(b);
        buffers.clear();
        all.flip();
        return all;
    }

    // Takes every remaining byte out of the list as text in the default charset.
    public String readString() {
        byte[] bytes = new byte[remaining()];
        get(bytes, 0, bytes.length);
        return new String(bytes);
    }

    public void recycle() {
        buffers.clear();
    }

    public static ByteBuffer obtain(int size) {
        return ByteBuffer.allocate(size);
    }

    // There is no buffer pool here: a reclaimed buffer is left to the garbage collector.
    public static void reclaim(ByteBuffer b) {
    }
}
