/*
 * Shared base for signalling sessions. It holds the Android context, the AsyncServer and the
 * message header whose sender, source, destination, port and type fields subclasses copy into each
 * outgoing message.
 */
package com.koushikdutta.rtc.push;

import android.content.Context;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.rtc.RTCMessageHeader;
import com.koushikdutta.rtc.RTCSignalSession;

public abstract class RTCBaseSignalSession implements RTCSignalSession {
    protected static final String LOGTAG = "RTC";
    Context context;
    AsyncServer server;
    public RTCBaseSignalSession(Context context, AsyncServer server, RTCMessageHeader sessionInfo) {
        this.context = context;
        this.server = server;
        this.sessionInfo = sessionInfo;
    }

    RTCMessageHeader sessionInfo;
}
