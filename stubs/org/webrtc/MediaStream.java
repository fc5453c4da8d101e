// Stand-in for WebRTC's MediaStream: the remote stream that a description with a track announces.
package org.webrtc;

public class MediaStream {
    MediaStream() {
    }
}
