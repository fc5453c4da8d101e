package com.koushikdutta.virtualdisplay;

import android.os.Handler;
import android.view.Surface;

/**
 * Makes the displays that an encoder draws into. The surface is the encoder's input surface.
 */
public interface VirtualDisplayFactory {
    VirtualDisplay createVirtualDisplay(String name, int width, int height, int density, int flags, Surface surface, Handler handler);
    void release();
}
