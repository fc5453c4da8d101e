package com.koushikdutta.rtc.push;

import android.content.Context;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.rtc.RTCMessageHeader;

import java.util.ArrayList;
import java.util.List;

/** A trickle session that keeps the messages it would send (on its server's thread), for RtcTest. */
public class RecordingTrickleSession extends RTCTrickleSignalSession {
    public final List<String> messages = new ArrayList<>();

    public RecordingTrickleSession(Context context, AsyncServer server, RTCMessageHeader header) {
        super(context, server, header);
    }

    @Override
    protected void sendMessage(String message) {
        messages.add(message);
    }
}
