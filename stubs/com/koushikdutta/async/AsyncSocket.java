// Stand-in for the maker's async library: AsyncSocket, a two-way byte stream served by one AsyncServer thread.
package com.koushikdutta.async;

public interface AsyncSocket extends DataEmitter, DataSink {
    AsyncServer getServer();

    void close();
}
