/*
 * Creates a signal session for a header, or returns null to let the next transport try.
 */
package com.koushikdutta.rtc;

public interface RTCSignalTransport {
    RTCSignalSession newSession(RTCMessageHeader header);
}
