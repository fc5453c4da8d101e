/*
 * Creates web signal sessions only for headers whose dst starts with "web:", the prefix that
 * RTCWebSignalSession strips to get the URL; other headers get null.
 */
package com.koushikdutta.rtc.push;

import android.content.Context;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.rtc.RTCMessageHeader;
import com.koushikdutta.rtc.RTCSignalSession;

public class RTCWebSignalTransport extends RTCPushSignalTransport {
    public RTCWebSignalTransport(Context context, AsyncServer server) {
        super(context, server);
    }

    @Override
    public RTCSignalSession newSession(RTCMessageHeader header) {
        if (!header.dst.startsWith("web:"))
            return null;
        return new RTCWebSignalSession(context, server, header);
    }
}
