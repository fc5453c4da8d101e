/*
 * Receives each local ICE candidate, or null, along with the local SDP.
 */
package com.koushikdutta.rtc;

import com.google.gson.JsonObject;

public interface RTCSignalSession {
    void onIceCandidate(String sdp, JsonObject ice);
}
