// Stand-in for WebRTC's EglBase: there is no EGL here, so its context is only a handle to pass on.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
