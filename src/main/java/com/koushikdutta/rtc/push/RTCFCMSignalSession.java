/*
 * Sends each signalling message as an FCM data message. The message is addressed to the header's
 * dst and carries the header fields and the message text in its data object. The request is
 * authorised with the key chosen by the transport.
 */
package com.koushikdutta.rtc.push;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.rtc.RTCMessageHeader;

public class RTCFCMSignalSession extends RTCTrickleSignalSession {
    RTCFCMSignalSession(Context context, AsyncServer server, String key, RTCMessageHeader sessionInfo) {
        super(context, server, sessionInfo);
        this.key = key;
    }

    String key;

    @Override
    protected void sendMessage(String message) {
        JsonObject fcm = new JsonObject();
        // dst serves as the FCM recipient and is also repeated in the data payload.
        fcm.addProperty("to", sessionInfo.dst);

        JsonObject data = new JsonObject();
        fcm.add("data", data);
        data.addProperty("senderId", sessionInfo.senderId);
        data.addProperty("src", sessionInfo.src);
        data.addProperty("srcPort", sessionInfo.srcPort);
        data.addProperty("dst", sessionInfo.dst);
        data.addProperty("dstPort", sessionInfo.dstPort);
        data.addProperty("type", sessionInfo.type);

        data.addProperty("message", message);

        // The response body is ignored; a failure is only logged and is not retried.
        Ion.with(context)
        .load("https://fcm.googleapis.com/fcm/send")
        .setHeader("Authorization", "key=" + key)
        .setJsonObjectBody(fcm)
        .asString()
        .setCallback((e, result) -> {
            if (e != null)
                Log.e(LOGTAG, "GCM send error", e);
        });
    }
}
