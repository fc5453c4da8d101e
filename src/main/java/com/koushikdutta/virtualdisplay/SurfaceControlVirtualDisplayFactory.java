package com.koushikdutta.virtualdisplay;

import android.graphics.Point;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;

public class SurfaceControlVirtualDisplayFactory {
    /**
     * The default display's real size, in pixels, in its current rotation. Each call returns a new
     * Point, so callers may change it.
     */
    public static Point getCurrentDisplaySize() {
        Display display = DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }
}
