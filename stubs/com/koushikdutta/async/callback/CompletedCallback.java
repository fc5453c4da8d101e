// Stand-in for the maker's async library: CompletedCallback, told when something has finished (null or the error).
package com.koushikdutta.async.callback;

public interface CompletedCallback {
    void onCompleted(Exception ex);
}
