// Stand-in for WebRTC's CandidatePairChangeEvent: named by PeerConnection.Observer.onSelectedCandidatePairChanged.
package org.webrtc;

public class CandidatePairChangeEvent {
    CandidatePairChangeEvent() {
    }
}
