// Stand-in for the maker's async library: SimpleFuture, a future completed by hand, with one callback.
package com.koushikdutta.async.future;

import java.util.ArrayList;

/**
 * Completion stores the outcome under the object's lock, then runs the waiting callbacks outside
 * it; a callback added after completion runs at once on the adding thread. then, thenConvert, done
 * and fail each return a new future completed from a callback set through setCallback, which on a
 * plain SimpleFuture replaces any callback still waiting.
 */
public class SimpleFuture<T> implements Future<T> {
    private boolean done;
    private Exception exception;
    private T result;
    private final ArrayList<FutureCallback<T>> callbacks = new ArrayList<>();

    public void setComplete(T value) {
        setComplete(null, value);
    }

    public void setComplete(Exception e) {
        setComplete(e, null);
    }

    // The first completion counts; later ones are ignored. Callbacks run on the completing thread.
    public void setComplete(Exception e, T value) {
        ArrayList<FutureCallback<T>> toCall;
        synchronized (this) {
            if (done)
                return;
            done = true;
            exception = e;
            result = value;
            toCall = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (FutureCallback<T> callback : toCall)
            callback.onCompleted(e, value);
    }

    // A SimpleFuture keeps one callback: setting another replaces it.
    @Override
    public void setCallback(FutureCallback<T> callback) {
        addCallback(callback, true);
    }

    void addCallback(FutureCallback<T> callback, boolean replace) {
        synchronized (this) {
            if (!done) {
                if (replace)
                    callbacks.clear();
                callbacks.add(callback);
                return;
            }
        }
        callback.onCompleted(exception, result);
    }

    @Override
    public synchronized T tryGet() {
        return result;
    }

    @Override
    public synchronized Exception tryGetException() {
        return exception;
    }

    @Override
    public <R> Future<R> then(ThenFutureCallback<R, T> callback) {
        SimpleFuture<R> ret = new SimpleFuture<>();
        setCallback((e, result) -> {
            if (e != null) {
                ret.setComplete(e);
                return;
            }
            Future<R> next;
            try {
                next = callback.then(result);
            }
            catch (Exception ex) {
                ret.setComplete(ex);
                return;
            }
            next.setCallback((e2, result2) -> ret.setComplete(e2, result2));
        });
        return ret;
    }

    @Override
    public <R> Future<R> thenConvert(ThenCallback<R, T> callback) {
        return then(result -> {
            SimpleFuture<R> converted = new SimpleFuture<>();
            converted.setComplete(callback.then(result));
            return converted;
        });
    }

    @Override
    public Future<T> done(DoneCallback<T> callback) {
        SimpleFuture<T> ret = new SimpleFuture<>();
        setCallback((e, result) -> {
            try {
                callback.done(e, result);
            }
            catch (Exception ex) {
                ret.setComplete(ex);
                return;
            }
            ret.setComplete(e, result);
        });
        return ret;
    }

    @Override
    public Future<T> fail(FailCallback callback) {
        return done((e, result) -> {
            if (e != null)
                callback.fail(e);
        });
    }
}
