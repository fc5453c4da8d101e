// Stand-in for the maker's async library: BufferedDataSink, takes writes from any thread and writes them to
// a socket on the socket's own server thread, in the order they came.
package com.koushikdutta.async;

public class BufferedDataSink {
    private final AsyncSocket socket;

    public BufferedDataSink(AsyncSocket socket) {
        this.socket = socket;
    }

    // Takes all of bb now (the list is left empty); the bytes reach the socket later, on its thread.
    public void write(ByteBufferList bb) {
        ByteBufferList copy = new ByteBufferList(bb.getAll());
        socket.getServer().post(() -> socket.write(copy));
    }
}
