// Stand-in for WebRTC's RtpReceiver: named by PeerConnection.Observer.onAddTrack.
package org.webrtc;

public class RtpReceiver {
    RtpReceiver() {
    }
}
