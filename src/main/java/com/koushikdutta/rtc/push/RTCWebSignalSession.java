/*
 * Posts each signalling message as a flat JSON object of header fields plus the message text to
 * the URL held in dst, with the app package name as the Origin header.
 */
package com.koushikdutta.rtc.push;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.rtc.RTCMessageHeader;

public class RTCWebSignalSession extends RTCTrickleSignalSession {
    RTCWebSignalSession(Context context, AsyncServer server, RTCMessageHeader sessionInfo) {
        super(context, server, sessionInfo);
    }

    @Override
    protected void sendMessage(String message) {
        // Unlike the FCM session, there is no envelope; the fields sit at the top level of the
        // body.
        JsonObject data = new JsonObject();

        data.addProperty("senderId", sessionInfo.senderId);
        data.addProperty("src", sessionInfo.src);
        data.addProperty("srcPort", sessionInfo.srcPort);
        data.addProperty("dst", sessionInfo.dst);
        data.addProperty("dstPort", sessionInfo.dstPort);
        data.addProperty("type", sessionInfo.type);

        data.addProperty("message", message);

        // dst has the form "web:<url>"
        Ion.with(context)
        .load(sessionInfo.dst.substring(4))
        .setHeader("Origin", context.getPackageName())
        .setJsonObjectBody(data)
        .asString()
        .setCallback((e, result) -> {
            // A failure is only logged; the response is not read.
            if (e != null)
                Log.e(LOGTAG, "GCM send error", e);
        });
    }
}
