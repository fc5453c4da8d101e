// Stand-in for the maker's async library: ThenFutureCallback, turns a future's result into the next future.
package com.koushikdutta.async.future;

public interface ThenFutureCallback<R, T> {
    Future<R> then(T from) throws Exception;
}
