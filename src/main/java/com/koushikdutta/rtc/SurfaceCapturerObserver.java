/*
 * Callback through which a SurfaceCapturer reports whether capture started.
 */
package com.koushikdutta.rtc;

public interface SurfaceCapturerObserver {
    void onCapturerStarted(boolean success);
}
