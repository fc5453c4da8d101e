// Stand-in for the maker's async library: PushParser, reads length-prefixed records from an emitter.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.DataCallback;

import java.nio.ByteOrder;

public class PushParser implements DataCallback {
    public interface ParseCallback<T> {
        void parsed(T data);
    }

    private final ByteBufferList buffered = new ByteBufferList();
    private ByteOrder order = ByteOrder.BIG_ENDIAN;
    private ParseCallback<ByteBufferList> lenCallback;
    private int length = -1;
    private boolean parsing;

    // Becomes the emitter's data callback and keeps what it reads until a read asks for it.
    public PushParser(DataEmitter emitter) {
        emitter.setDataCallback(this);
    }

    // The byte order of the length prefix and of the records handed out.
    public void setOrder(ByteOrder order) {
        this.order = order;
    }

    // One record: a 4-byte length in the set order, then that many bytes, handed to the callback as a list.
    // Each call reads one record; the callback may ask for the next.
    public void readLenByteBufferList(ParseCallback<ByteBufferList> callback) {
        lenCallback = callback;
        parse();
    }

    @Override
    public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
        buffered.add(bb.getAll());
        parse();
    }

    private void parse() {
        // A callback that asks for the next record from inside parsed() is served by this loop.
        if (parsing)
            return;
        parsing = true;
        try {
            while (lenCallback != null) {
                if (length < 0) {
                    if (buffered.remaining() < 4)
                        break;
                    buffered.order(order);
                    length = buffered.getInt();
                }
                if (buffered.remaining() < length)
                    break;
                byte[] record = new byte[length];
                buffered.get(record, 0, length);
                ByteBufferList out = new ByteBufferList(record);
                out.order(order);
                ParseCallback<ByteBufferList> callback = lenCallback;
                lenCallback = null;
                length = -1;
                callback.parsed(out);
            }
        }
        finally {
            parsing = false;
        }
    }
}
