// Stand-in for the maker's async library: DataEmitterBase, keeps an emitter's data and end callbacks and
// reports the end of its stream.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

public abstract class DataEmitterBase implements DataEmitter {
    private DataCallback dataCallback;
    private CompletedCallback endCallback;
    private boolean ended;

    @Override
    public void setDataCallback(DataCallback callback) {
        dataCallback = callback;
    }

    @Override
    public DataCallback getDataCallback() {
        return dataCallback;
    }

    @Override
    public void setEndCallback(CompletedCallback callback) {
        endCallback = callback;
    }

    // Ends the stream: the end callback is told once, with null for a clean end or the error.
    protected void report(Exception e) {
        if (ended)
            return;
        ended = true;
        CompletedCallback callback = endCallback;
        if (callback != null)
            callback.onCompleted(e);
    }
}
