// Stand-in for WebRTC's AudioTrack: a local audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
