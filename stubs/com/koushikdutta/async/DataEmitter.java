// Stand-in for the maker's async library: DataEmitter, a source of bytes that hands them to its data callback.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

public interface DataEmitter {
    void setDataCallback(DataCallback callback);

    DataCallback getDataCallback();

    // Told once when the stream ends: null for a clean end, else the error.
    void setEndCallback(CompletedCallback callback);

    void pause();

    void resume();

    boolean isPaused();

    boolean isChunked();
}
