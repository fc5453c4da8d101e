// Stand-in for WebRTC's VideoSink: receives frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
