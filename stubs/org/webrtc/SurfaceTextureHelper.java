// Stand-in for WebRTC's SurfaceTextureHelper: a SurfaceTexture and a handler thread; each frame drawn on it goes to the listener.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private final SurfaceTexture surfaceTexture;

    /**
     * Ignores sharedContext and makes no EGL context or texture of its own, unlike WebRTC.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
        surfaceTexture = new SurfaceTexture(0);
    }

    public Handler getHandler() {
        return handler;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setTextureSize(int textureWidth, int textureHeight) {
        surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
    }

    public void startListening(VideoSink listener) {
        // Frames passed on here carry no pixel data, unlike WebRTC's texture frames.
        surfaceTexture.setOnFrameAvailableListener(texture -> listener.onFrame(new VideoFrame()), handler);
    }

    public void dispose() {
        surfaceTexture.release();
        thread.quitSafely();
    }
}
