// Stand-in for WebRTC's DefaultVideoEncoderFactory: no video codecs here; the factory is only passed to the builder.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
