// Stand-in for WebRTC's VideoFrame: one frame drawn on a SurfaceTextureHelper's texture.
package org.webrtc;

public class VideoFrame {
    VideoFrame() {
    }
}
