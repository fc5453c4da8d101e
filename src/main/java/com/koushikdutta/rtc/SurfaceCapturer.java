/*
 * Video source contract that RTCVideoCapturer forwards to. On initialize it receives a
 * SurfaceHelper and a SurfaceCapturerObserver instead of WebRTC types.
 */
package com.koushikdutta.rtc;

import android.content.Context;

public interface SurfaceCapturer {
    void changeCaptureFormat(int width, int height, int framerate);
    void dispose();
    int getFPS();
    int getHeight();
    int getWidth();
    void initialize(Context context, SurfaceHelper surfaceTextureHelper, SurfaceCapturerObserver capturerObserver);
    boolean isScreencast();
    void startCapture(int width, int height, int framerate);
    void stopCapture();
}
