// Stand-in for the maker's async library: ThenCallback, turns a future's result into the next value.
package com.koushikdutta.async.future;

public interface ThenCallback<R, T> {
    R then(T from) throws Exception;
}
