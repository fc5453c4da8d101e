/*
 * Adapts a MediaProjection to VirtualDisplayFactory: each created display wraps the platform
 * virtual display so that releasing it releases that one display, while releasing the factory
 * stops the whole projection.
 */
package com.koushikdutta.virtualdisplay;

import android.annotation.TargetApi;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopVirtualDisplayFactory implements VirtualDisplayFactory {
    /**
     * The one projection that every display made by this factory is created from.
     */
    MediaProjection mediaProjection;
    public LollipopVirtualDisplayFactory(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    @Override
    public VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface, Handler handler) {
        // The null argument registers no display state callback.
        final android.hardware.display.VirtualDisplay vd = mediaProjection.createVirtualDisplay(name, width, height, dpi, flags, surface, null, handler);
        return new VirtualDisplay() {
            @Override
            public void release() {
                vd.release();
            }
        };
    }

    @Override
    public void release() {
        mediaProjection.stop();
    }
}
