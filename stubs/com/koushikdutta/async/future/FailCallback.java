// Stand-in for the maker's async library: FailCallback, told a future's error.
package com.koushikdutta.async.future;

public interface FailCallback {
    void fail(Exception e) throws Exception;
}
