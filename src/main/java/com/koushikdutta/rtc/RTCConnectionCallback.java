/*
 * Abstract connection callback: subclasses implement onCompleted, and may override the empty
 * addTracks hook to add media.
 */
package com.koushikdutta.rtc;

import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

public abstract class RTCConnectionCallback implements FutureCallback<RTCConnection> {
    public void addTracks(RTCConnection conn, RTCMessageHeader header, JSONObject object) {
    }
}
