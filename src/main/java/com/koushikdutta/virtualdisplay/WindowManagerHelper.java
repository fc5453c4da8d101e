package com.koushikdutta.virtualdisplay;

import android.hardware.display.IDisplayManager;
import android.os.Build;
import android.os.RemoteException;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.IRotationWatcher;
import android.view.IWindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WindowManagerHelper {
    /**
     * Cached after the first lookup. The flag records which signature was found, so later calls
     * skip reflection entirely.
     */
    static Method watchRotationMethod;
    static boolean watchRotationNeedInt;

    public static int getRotation(IWindowManager wm, IDisplayManager dm) throws RemoteException, NoSuchFieldException, IllegalAccessException {
        int rotation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                rotation = wm.getDefaultDisplayRotation();
            }
            catch (Error e) {
                // getRotation unavailable on the window manager; read it from the display info instead
                DisplayInfo displayInfo = dm.getDisplayInfo(Display.DEFAULT_DISPLAY);
                // Both display-info paths read the default display's rotation through the
                // declared field named "rotation".
                Field rotationField = DisplayInfo.class.getDeclaredField("rotation");
                rotation = (Integer)rotationField.get(displayInfo);
            }
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // on API 17 the rotation is read from the display info
            DisplayInfo displayInfo = dm.getDisplayInfo(Display.DEFAULT_DISPLAY);
            Field rotationField = DisplayInfo.class.getDeclaredField("rotation");
            rotation = (Integer)rotationField.get(displayInfo);
        }
        else {
            rotation = wm.getDefaultDisplayRotation();
        }
        return rotation;
    }

    public static void watchRotation(IWindowManager wm, IRotationWatcher watcher) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        try {
            // Tries the one-argument signature first. A failed lookup throws and falls through to
            // the two-argument form.
            if (watchRotationMethod == null)
                watchRotationMethod = wm.getClass().getDeclaredMethod("watchRotation", IRotationWatcher.class);
        }
        catch (NoSuchMethodException e) {
            // If this lookup also fails, the exception propagates to the caller. Neither the
            // method nor the flag is cached then.
            watchRotationMethod = wm.getClass().getDeclaredMethod("watchRotation", IRotationWatcher.class, int.class);
            watchRotationNeedInt = true;
        }

        // The flag must match the cached method, or invoke fails on an argument-count mismatch.
        // The int form always receives the default display's id.
        if (watchRotationNeedInt)
            watchRotationMethod.invoke(wm, watcher, Display.DEFAULT_DISPLAY);
        else
            watchRotationMethod.invoke(wm, watcher);
    }
}
