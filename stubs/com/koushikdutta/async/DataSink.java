// Stand-in for the maker's async library: DataSink, a place that bytes are written to.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.WritableCallback;

public interface DataSink {
    // Takes what it can of bb; what is written is removed from the list.
    void write(ByteBufferList bb);

    void end();

    boolean isOpen();

    void setClosedCallback(CompletedCallback callback);

    CompletedCallback getClosedCallback();

    void setWriteableCallback(WritableCallback callback);

    WritableCallback getWriteableCallback();
}
