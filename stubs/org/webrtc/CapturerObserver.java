// Stand-in for WebRTC's CapturerObserver: where a capturer reports its start and its frames.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onFrameCaptured(VideoFrame frame);
}
