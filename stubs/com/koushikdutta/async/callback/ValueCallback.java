// Stand-in for the maker's async library: ValueCallback, handed one value.
package com.koushikdutta.async.callback;

public interface ValueCallback<T> {
    void onResult(T value);
}
