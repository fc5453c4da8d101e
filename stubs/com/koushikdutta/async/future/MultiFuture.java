// Stand-in for the maker's async library: MultiFuture, a SimpleFuture whose one outcome goes to every callback set on it.
package com.koushikdutta.async.future;

public class MultiFuture<T> extends SimpleFuture<T> {
    // Adds a callback; the earlier ones stay.
    @Override
    public void setCallback(FutureCallback<T> callback) {
        addCallback(callback, false);
    }
}
