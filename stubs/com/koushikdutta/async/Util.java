// Stand-in for the maker's async library: Util, moving bytes between lists, emitters and sinks.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

import java.io.IOException;

public class Util {
    // Hands list to the emitter's data callback until it is all taken, the emitter pauses, or the
    // callback takes nothing; whatever is left stays in list.
    public static void emitAllData(DataEmitter emitter, ByteBufferList list) {
        DataCallback callback;
        while (!emitter.isPaused() && (callback = emitter.getDataCallback()) != null && list.hasRemaining()) {
            int before = list.remaining();
            callback.onDataAvailable(emitter, list);
            if (list.remaining() == before)
                break;
        }
    }

    // Writes the bytes to the sink, then tells the callback: null, or an error if the sink did not take them all.
    public static void writeAll(DataSink sink, byte[] bytes, CompletedCallback callback) {
        ByteBufferList bb = new ByteBufferList(bytes);
        sink.write(bb);
        callback.onCompleted(bb.hasRemaining() ? new IOException("the sink did not take all of the data") : null);
    }
}
