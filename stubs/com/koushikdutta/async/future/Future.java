// Stand-in for the maker's async library: Future, a result (or error) that comes later.
package com.koushikdutta.async.future;

public interface Future<T> {
    // Called with the outcome once there is one, at once if there already is.
    void setCallback(FutureCallback<T> callback);

    // The result, or null while there is none.
    T tryGet();

    // The error, or null while there is none.
    Exception tryGetException();

    // A future of the future that callback makes from this one's result; an error skips callback.
    <R> Future<R> then(ThenFutureCallback<R, T> callback);

    // A future of the value that callback makes from this one's result; an error skips callback.
    <R> Future<R> thenConvert(ThenCallback<R, T> callback);

    // callback sees the outcome, success or failure; the returned future has the same outcome.
    Future<T> done(DoneCallback<T> callback);

    // callback sees a failure only; the returned future has the same outcome.
    Future<T> fail(FailCallback callback);
}
