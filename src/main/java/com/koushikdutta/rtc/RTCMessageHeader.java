/*
 * Routing header for a signalling message: type, sender id, and source and destination addresses
 * with ports, all fixed at construction. getKey and getReverseKey join the same four fields in
 * opposite orders, so a reply with source and destination swapped yields the other side's key.
 */
package com.koushikdutta.rtc;

public class RTCMessageHeader {
    public final String type;
    public final String senderId;
    public final String src;
    public final String srcPort;
    public final String dst;
    public final String dstPort;

    public RTCMessageHeader(String type, String senderId, String dst, String dstPort, String src, String srcPort) {
        this.type = type;
        this.senderId = senderId;
        this.dst = dst;
        this.dstPort = dstPort;
        this.src = src;
        this.srcPort = srcPort;
    }

    public String getKey() {
        return src + ":" + srcPort + ":" + dstPort + ":" + dst;
    }

    public String getReverseKey() {
        return dst + ":" + dstPort + ":" + srcPort + ":" + src;
    }
}
