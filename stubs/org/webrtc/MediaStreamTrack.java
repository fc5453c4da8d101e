// Stand-in for WebRTC's MediaStreamTrack: a local track, its kind ("audio" or "video") and whether it is enabled.
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    final String kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
