// Stand-in for WebRTC's AudioDeviceModule: the audio device a factory is built with.
package org.webrtc.audio;

public interface AudioDeviceModule {
}
