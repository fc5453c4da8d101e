/*
 * Adapts a SurfaceCapturer to WebRTC's VideoCapturer interface. Most calls are forwarded
 * unchanged. initialize wraps the SurfaceTextureHelper in a SurfaceHelper, so the capturer draws
 * into a Surface built on the helper's texture. The capturer's start result and every frame from
 * the texture go to the WebRTC CapturerObserver.
 */
package com.koushikdutta.rtc;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

public class RTCVideoCapturer implements VideoCapturer {
    SurfaceCapturer capturer;
    public RTCVideoCapturer(SurfaceCapturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        capturer.changeCaptureFormat(width, height, framerate);
    }

    @Override
    public void dispose() {
        capturer.dispose();
    }

    public int getFPS() {
        return capturer.getFPS();
    }

    public int getHeight() {
        return capturer.getHeight();
    }

    public int getWidth() {
        return capturer.getWidth();
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        capturer.initialize(applicationContext, new SurfaceHelper() {
            @Override
            public Handler getHandler() {
                return surfaceTextureHelper.getHandler();
            }

            @Override
            public Surface getSurface() {
                // Each call creates a new Surface on the same SurfaceTexture.
                return new Surface(surfaceTextureHelper.getSurfaceTexture());
            }

            @Override
            public void setTextureSize(int textureWidth, int textureHeight) {
                surfaceTextureHelper.setTextureSize(textureWidth, textureHeight);
            }
        }, success -> capturerObserver.onCapturerStarted(success));
        // Listening starts right after capturer.initialize returns; frames drawn into the texture
        // are then handed to the observer.
        surfaceTextureHelper.startListening(frame -> capturerObserver.onFrameCaptured(frame));
    }

    @Override
    public boolean isScreencast() {
        return capturer.isScreencast();
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturer.startCapture(width, height, framerate);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        capturer.stopCapture();
    }
}
