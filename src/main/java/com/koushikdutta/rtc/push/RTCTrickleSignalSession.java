/*
 * Batches ICE candidates before signalling them. Each candidate is posted to a ThrottleTimeout
 * with a 500 ms delay. When it fires, the queued candidates are sent as JSON together with the
 * compressed SDP and the header type, split into several messages when the text passes 3200
 * characters. Subclasses decide how each message travels by implementing sendMessage.
 */
package com.koushikdutta.rtc.push;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.util.ThrottleTimeout;
import com.koushikdutta.rtc.RTCManager;
import com.koushikdutta.rtc.RTCMessageHeader;

public abstract class RTCTrickleSignalSession extends RTCBaseSignalSession {
    RTCTrickleSignalSession(Context context, AsyncServer server, RTCMessageHeader sessionInfo) {
        super(context, server, sessionInfo);
    }

    ThrottleTimeout<JsonObject> throttleTimeout;
    @Override
    public void onIceCandidate(String sdp, JsonObject candidate) {
        if (throttleTimeout == null) {
            // The throttle and this lambda are built on the first call only, so the sdp captured
            // then is used for every later batch.
            throttleTimeout = new ThrottleTimeout<>(server, 500L, candidates -> {
                JsonObject gcm = new JsonObject();
                JsonObject desc = new JsonObject();
                gcm.add("desc", desc);
                desc.addProperty("type", sessionInfo.type);
                desc.addProperty("sdp", RTCManager.compressSdp(sdp));

                JsonArray jsonCandidates = new JsonArray();
                gcm.add("candidates", jsonCandidates);

                boolean split = false;
                for (JsonObject queued : candidates) {
                    if (queued == null)
                        continue;

                    jsonCandidates.add(queued);
                    String gcmString = gcm.toString();
                    // once the payload grows past 3200 chars, send it and continue in a new message
                    if (gcmString.length() > 3200) {
                        split = true;
                        sendMessage(gcm.toString());

                        jsonCandidates = new JsonArray();
                        gcm.add("candidates", jsonCandidates);
                    }
                }

                // An empty batch still sends one message carrying the SDP; after a split, a
                // trailing empty candidate list sends nothing.
                if (jsonCandidates.size() > 0 || !split) {
                    sendMessage(gcm.toString());
                }
            });
        }
        throttleTimeout.postThrottled(candidate);
    }

    protected abstract void sendMessage(String message);
}
