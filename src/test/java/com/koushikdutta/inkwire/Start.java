/*
 * Launches the app with the launcher's intent on a Device, waits until the only open activity is
 * something other than StartActivity, and prints that screen's class and title. It then walks the
 * view tree down from the decor view. The Device is stopped in finally, so a failed wait still
 * shuts it down.
 */
package com.koushikdutta.inkwire;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher would, on Robolectric as its host, and prints the screen that it
 * lands on: each visible view's id and text. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(device.app, StartActivity.class.getName());
            device.launch(launcher);
            // This holds only when exactly one activity is listed and it is not a StartActivity,
            // so the print waits past the launch activity for the screen that follows it.
            device.until("the first screen", () -> device.activities.size() == 1
                    && !(device.activities.get(0).get() instanceof StartActivity));
            Activity screen = device.activities.get(0).get();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
            print(screen.getWindow().getDecorView(), "");
        }
        finally {
            device.stop();
        }
    }

    /**
     * An invisible view returns before the recursion, so its whole subtree is hidden. A view with
     * neither id nor text prints nothing, but its children still print two spaces deeper, e.g. a
     * TextView with id title and text Hi under a plain root layout prints as "  TextView title
     * "Hi"".
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent + "  ");
        }
    }
}
