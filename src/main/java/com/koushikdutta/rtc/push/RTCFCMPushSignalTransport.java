/*
 * Creates FCM signalling sessions, picking the server key for each session by the header's
 * senderId from the senders map.
 */
package com.koushikdutta.rtc.push;

import android.content.Context;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.rtc.RTCMessageHeader;
import com.koushikdutta.rtc.RTCSignalSession;

import java.util.HashMap;

public class RTCFCMPushSignalTransport extends RTCPushSignalTransport {
    HashMap<String, String> senders;
    public RTCFCMPushSignalTransport(Context context, AsyncServer server, HashMap<String, String> senders) {
        super(context, server);
        this.senders = senders;
    }

    @Override
    public RTCSignalSession newSession(RTCMessageHeader header) {
        String key = senders.get(header.senderId);
        // An unknown senderId returns null, so no session is created for that header.
        if (key == null)
            return null;
        return new RTCFCMSignalSession(context, server, key, header);
    }
}
