// Stand-in for WebRTC's SdpObserver: results of creating and setting descriptions, called on the signalling thread.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
