/*
 * Adapts a MediaProjection to VirtualDisplayFactory while keeping a single projection display
 * alive across encoders. The first createVirtualDisplay creates it; later calls detach the
 * surface, resize, and attach the new surface. Both release methods are empty, so the display
 * lives until realRelease frees it and stops the projection.
 */
package com.koushikdutta.inkwire;

import android.annotation.TargetApi;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.koushikdutta.virtualdisplay.VirtualDisplayFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class InkwireVirtualDisplayFactory implements VirtualDisplayFactory {

    MediaProjection mediaProjection;

    public InkwireVirtualDisplayFactory(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    @Override
    public void release() {
    }

    VirtualDisplay vd;
    @Override
    public com.koushikdutta.virtualdisplay.VirtualDisplay createVirtualDisplay(String name, int width, int height, int density, int flags, Surface surface, Handler handler) {
        if (vd == null) {
            // The projection callback argument is null, so no stop notifications are received
            // here.
            vd = mediaProjection.createVirtualDisplay(name, width, height, density, flags, surface, null, handler);
        }
        else {
            vd.setSurface(null);
            vd.resize(width, height, density);
            vd.setSurface(surface);
        }
        // The returned handle's release does nothing, so a caller releasing it leaves the shared
        // display running.
        return new com.koushikdutta.virtualdisplay.VirtualDisplay() {
            @Override
            public void release() {
            }
        };
    }

    void realRelease() {
        if (vd != null){
            vd.release();
            vd = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public void resize(int width, int height, int density) {
        if (vd != null)
            vd.resize(width, height, density);
    }
}
