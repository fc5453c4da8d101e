// Stand-in for the maker's async library: FutureCallback, told a future's outcome (error or result).
package com.koushikdutta.async.future;

public interface FutureCallback<T> {
    void onCompleted(Exception e, T result);
}
