// Stand-in for WebRTC's DefaultVideoDecoderFactory: no video codecs here; the factory is only passed to the builder.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
