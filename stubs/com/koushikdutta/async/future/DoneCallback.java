// Stand-in for the maker's async library: DoneCallback, told a future's outcome, success or failure.
package com.koushikdutta.async.future;

public interface DoneCallback<T> {
    void done(Exception e, T result) throws Exception;
}
