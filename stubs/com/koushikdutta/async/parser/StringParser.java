// Stand-in for the maker's async library: StringParser, reads a whole stream as one string.
package com.koushikdutta.async.parser;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;

public class StringParser {
    // Completes once the stream ends, with everything it carried (default charset) or the error it ended with.
    public Future<String> parse(DataEmitter emitter) {
        SimpleFuture<String> ret = new SimpleFuture<>();
        ByteBufferList data = new ByteBufferList();
        emitter.setDataCallback((e, bb) -> data.add(bb.getAll()));
        emitter.setEndCallback(ex -> {
            if (ex != null)
                ret.setComplete(ex);
            else
                ret.setComplete(data.readString());
        });
        return ret;
    }
}
