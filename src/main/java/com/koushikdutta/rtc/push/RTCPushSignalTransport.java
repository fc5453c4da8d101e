/*
 * Base for push signal transports; it keeps the context and AsyncServer that subclasses pass to
 * the sessions they create in newSession.
 */
package com.koushikdutta.rtc.push;

import android.content.Context;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.rtc.RTCSignalTransport;

public abstract class RTCPushSignalTransport implements RTCSignalTransport {
    protected Context context;
    protected AsyncServer server;
    public RTCPushSignalTransport(Context context, AsyncServer server) {
        this.context = context;
        this.server = server;
    }
}
