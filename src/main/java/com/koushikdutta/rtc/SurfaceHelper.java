/*
 * Gives a capturer its Surface to draw into, its Handler, and the texture sizing.
 */
package com.koushikdutta.rtc;

import android.os.Handler;
import android.view.Surface;

public interface SurfaceHelper {
    Surface getSurface();
    Handler getHandler();
    void setTextureSize(int textureWidth, int textureHeight);
}
