// Stand-in for WebRTC's AudioSource: there is no microphone here, so it holds nothing to release.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
