// Stand-in for the maker's async library: ThrottleTimeout, gathers values posted during a delay and hands
// them over as one list when the delay is up.
package com.koushikdutta.async.util;

import android.os.Handler;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.ValueCallback;

import java.util.ArrayList;
import java.util.List;

public class ThrottleTimeout<T> {
    private final Handler handler;
    private final AsyncServer server;
    private final long delay;
    private final ValueCallback<List<T>> callback;
    private final ArrayList<T> values = new ArrayList<>();

    // The callback runs on the handler's thread.
    public ThrottleTimeout(Handler handler, long delay, ValueCallback<List<T>> callback) {
        this(handler, null, delay, callback);
    }

    // The callback runs on the server's thread.
    public ThrottleTimeout(AsyncServer server, long delay, ValueCallback<List<T>> callback) {
        this(null, server, delay, callback);
    }

    private ThrottleTimeout(Handler handler, AsyncServer server, long delay, ValueCallback<List<T>> callback) {
        this.handler = handler;
        this.server = server;
        this.delay = delay;
        this.callback = callback;
    }

    // The first value starts the delay; values posted before it is up join the same list.
    public void postThrottled(T value) {
        synchronized (values) {
            values.add(value);
            if (values.size() > 1)
                return;
        }
        if (handler != null)
            handler.postDelayed(this::run, delay);
        else
            server.postDelayed(this::run, delay);
    }

    private void run() {
        ArrayList<T> list;
        synchronized (values) {
            list = new ArrayList<>(values);
            values.clear();
        }
        callback.onResult(list);
    }
}
