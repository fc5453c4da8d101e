// Stand-in for WebRTC's RtpTransceiver: named by PeerConnection.Observer.onTrack.
package org.webrtc;

public class RtpTransceiver {
    RtpTransceiver() {
    }
}
