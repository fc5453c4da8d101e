/*
 * Runs a whole share and view on one Robolectric device: one AccessingActivity starts the share
 * service, a second joins with its key, and both sides meet through the local register and push
 * servers. Fake codecs copy encoder input to output and collect each decoder input in decoded, so
 * frames fed to the encoder can be compared byte for byte. A SurfaceView shadow hands the decoder
 * a real Surface. Further tests cover the microphone prompt, the service's notification actions
 * and the encode-size rule.
 */
package com.koushikdutta.inkwire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.LineEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.virtualdisplay.SurfaceControlVirtualDisplayFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * One device shares its screen and views it too: the sharer's service and the viewer's screen
 * meet through the register and push stand-ins, as two devices would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareViewTest.ScreenSurface.class)
public class ShareViewTest {
    /** The device's screen gives the surface view a surface that a decoder can draw on. */
    @Implements(SurfaceView.class)
    public static class ScreenSurface extends ShadowSurfaceView {
        /**
         * One Surface per shadow, built on a SurfaceTexture and returned by every getSurface call.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(false));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    Device device;
    /**
     * Filled from codec threads in the order the decoder takes its input; additions lock the list.
     */
    final List<byte[]> decoded = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // The device's codecs: the encoder passes on what the display draws, the decoder takes it.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        // Copies each decoder input out of its buffer, since the buffer is reused after this
        // callback.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            synchronized (decoded) {
                decoded.add(bytes);
            }
        }));
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Device grants the capture consent by default, so the copy click goes on to start the share
     * service.
     */
    InkwireService share() throws Exception {
        AccessingActivity sharing = device.launch(new Intent(device.app, AccessingActivity.class));
        sharing.findViewById(R.id.copy_link).performClick();
        device.until("the share service", () -> device.service(InkwireService.class) != null);
        return device.service(InkwireService.class);
    }

    ViewScreenActivity view(String key) throws Exception {
        AccessingActivity joining = device.launch(new Intent(device.app, AccessingActivity.class));
        ((EditText) joining.findViewById(R.id.key1)).setText(key.substring(0, 4));
        ((EditText) joining.findViewById(R.id.key2)).setText(key.substring(4, 8));
        ((EditText) joining.findViewById(R.id.key3)).setText(key.substring(8));
        joining.findViewById(R.id.access).performClick();
        device.until("the view screen", () -> device.activity(ViewScreenActivity.class) != null);
        return device.activity(ViewScreenActivity.class);
    }

    /**
     * venc is declared on current's superclass, as EncoderDevice does, and is null until
     * registerVirtualDisplay sets it; a missing field fails the test.
     */
    MediaCodec encoder(InkwireService service) {
        try {
            Field field = service.current.getClass().getSuperclass().getDeclaredField("venc");
            field.setAccessible(true);
            return (MediaCodec) field.get(service.current);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits up to one second for an input buffer, then queues the frame with the given flags and
     * time 0; the fake encoder puts it out as is.
     */
    void feedEncoder(InkwireService service, int flags, byte[] frame) throws Exception {
        MediaCodec encoder = encoder(service);
        int index = encoder.dequeueInputBuffer(1000000);
        encoder.getInputBuffer(index).put(frame);
        encoder.queueInputBuffer(index, 0, frame.length, 0, flags);
    }

    String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void shareAndViewEndToEnd() throws Exception {
        InkwireService service = share();
        AccessingActivity sharing = device.activity(AccessingActivity.class);
        String key = sharing.shareKey;

        ViewScreenActivity viewer = view(key);
        // Declining the microphone prompt leaves the viewer muted, which the notification check
        // below relies on.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(device.app.getString(R.string.enable_the_microphone), message(prompt));
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The password, then the sizes, then the surface fitted into the frame.
        device.until("the sizes", () -> viewer.encodeWidth != 0 && viewer.surfaceWidth != 0);
        assertEquals("swordfish\n", viewer.password);
        Point display = SurfaceControlVirtualDisplayFactory.getCurrentDisplaySize();
        Point encode = InkwireService.getEncodeSize();
        assertEquals(display.x, viewer.screenWidth);
        assertEquals(display.y, viewer.screenHeight);
        assertEquals(encode.x, viewer.encodeWidth);
        // The larger scale wins so the surface fits inside the frame: encode 540x1200 in a
        // 1080x1920 frame gives max(0.5, 0.625) = 0.625, so the surface is 864x1920.
        float ratio = Math.max((float) encode.x / viewer.frame.getMeasuredWidth(), (float) encode.y / viewer.frame.getMeasuredHeight());
        assertEquals((int) (encode.x / ratio), viewer.surfaceView.getLayoutParams().width);
        assertEquals((int) (encode.y / ratio), viewer.surfaceView.getLayoutParams().height);

        // The video socket opens the shared screen, an overlay and an encoder at the encode size;
        // what the encoder puts out reaches the viewer's decoder. The socket's thread registers
        // the encoder after it becomes current.
        device.until("the video", () -> service.current != null && encoder(service) != null
                && service.inkwireOverlay != null && device.activity(ScreenBeingSharedActivity.class) != null);
        // Config first, then a key frame; the decoder must receive them as two buffers in that
        // order.
        byte[] config = {0, 0, 0, 1, 103, 66};
        byte[] frame = {0, 0, 0, 1, 101, -120, -124, 0};
        feedEncoder(service, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, config);
        feedEncoder(service, MediaCodec.BUFFER_FLAG_KEY_FRAME, frame);
        device.until("the decoder", () -> decoded.size() >= 2);
        assertArrayEquals(config, decoded.get(0));
        assertArrayEquals(frame, decoded.get(1));

        // A touch goes out in remote coordinates and shows on the sharer's overlay; a line with no
        // type before it is skipped, on either side.
        viewer.sendEvent(new JSONObject());
        service.sendEvent(new JSONObject());
        // A touch at the surface's horizontal centre, a quarter of the way down.
        float x = viewer.surfaceWidth / 2f, y = viewer.surfaceHeight / 4f;
        List<View> markers = new ArrayList<>();
        // Records each marker the overlay adds; removals do not matter here.
        service.inkwireOverlay.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                markers.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        long now = SystemClock.uptimeMillis();
        viewer.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        device.until("the touch marker", () -> !markers.isEmpty());
        View marker = markers.get(0);
        int[] location = new int[2];
        service.inkwireOverlay.getLocationOnScreen(location);
        // The touch x is scaled from surface width to display width: display 1080, surface 540 and
        // x 270 give 540; the marker's left margin is that less the overlay's screen x and half
        // the touch size.
        int clientX = (int) (display.x * x / viewer.surfaceWidth);
        assertEquals((int) (clientX - location[0] - service.touchSize / 2), ((android.widget.FrameLayout.LayoutParams) marker.getLayoutParams()).leftMargin);

        // The echo command, on the same data connection.
        List<String> echoed = java.util.Collections.synchronizedList(new ArrayList<>());
        // Opens an "echo" socket on the viewer's data connection; replies are split into lines by
        // a LineEmitter.
        viewer.session.dataConnection.newSocket("echo", (e, socket) -> {
            LineEmitter lines = new LineEmitter();
            lines.setLineCallback(echoed::add);
            socket.setDataCallback(lines);
            Util.writeAll(socket, "hello\n".getBytes(), ex -> { });
        });
        device.until("the echo", () -> echoed.contains("hello"));

        // The viewer's microphone toggle, from its notification, once the audio is connected.
        device.until("the audio", () -> viewer.session.audioConnection != null && service.session.audioConnection != null);
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification viewing = shadowOf(nm).getNotification(345);
        assertEquals(device.app.getString(R.string.connected_to_screenshare), shadowOf(viewing).getContentText());
        // Still muted because the prompt was declined; the notification's first action unmutes it.
        assertTrue(viewer.session.isMicrophoneMute());
        viewing.actions[0].actionIntent.send();
        device.until("the viewer's microphone", () -> !viewer.session.isMicrophoneMute());

        // A rotation sends the new sizes.
        RuntimeEnvironment.setQualifiers("+land");
        service.watcher.onRotationChanged(1);
        device.until("the rotated size", () -> viewer.screenWidth == display.y);

        // Stop on the shared screen ends the share, and the viewer hears of it.
        device.activity(ScreenBeingSharedActivity.class).findViewById(R.id.stop).performClick();
        device.until("the end of the share", () -> device.service(InkwireService.class) == null
                && device.activity(ScreenBeingSharedActivity.class) == null);
        assertTrue(device.projectionCalls.contains("stop"));
        // A retry of the input socket, or a data connection that drops as it opens, finds the
        // connection closed: no socket opens.
        viewer.connectWebSocket();
        viewer.session.onNewConnection.onResult(viewer.session.dataConnection);
        CountDownLatch failed = new CountDownLatch(1);
        // failed counts down on the session's server thread, so the wait ends only after work
        // already posted there.
        viewer.session.server.post(failed::countDown);
        device.until("the failed sockets", () -> failed.getCount() == 0);
        device.until("the disconnect dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && device.app.getString(R.string.session_disconnected).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        AlertDialog disconnected = ShadowAlertDialog.getLatestAlertDialog();

        // Back asks before leaving.
        viewer.onBackPressed();
        assertEquals(device.app.getString(R.string.confirm_exit), message(ShadowAlertDialog.getLatestAlertDialog()));

        // OK leaves the screen, and the decoder stops with it.
        disconnected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The decoder's thread is named MirrorDecoder; waiting for it to be gone shows the decoder
        // was released.
        device.until("the decoder's release", () -> device.activity(ViewScreenActivity.class) == null
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MirrorDecoder")));
    }

    @Test
    public void enablingTheMicrophoneAsksPermissionThenConnects() throws Exception {
        InkwireService service = share();
        ViewScreenActivity viewer = view(device.activity(AccessingActivity.class).shareKey);
        // The positive button turns the microphone on: the RECORD_AUDIO request follows,
        // Device.step grants it, and the audio connects unmuted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.until("the audio", () -> viewer.session.audioConnection != null && service.session.audioConnection != null);
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(viewer.session.isMicrophoneMute());
    }

    @Test
    public void notificationTogglesTheMicrophoneAndStops() throws Exception {
        // Starts the service directly with a fixed 12-character share key and a granted consent,
        // so no viewer ever connects.
        Intent intent = new Intent(device.app, InkwireService.class)
                .putExtra("share", "abcdabcdabcd")
                .putExtra("requestCapture", device.consentData());
        device.startService(intent);
        InkwireService service = device.service(InkwireService.class);
        // A rotation before any viewer's input socket connects has no one to send the sizes to.
        service.watcher.onRotationChanged(1);
        // The actions come in order: Stop first, then the microphone toggle.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(device.app.getString(R.string.stop), notification.actions[0].title.toString());
        assertEquals(device.app.getString(R.string.enable_microphone), notification.actions[1].title.toString());

        notification.actions[1].actionIntent.send();
        device.until("the microphone", () -> !service.session.isMicrophoneMute());
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the microphone is enabled, the reposted notification's toggle offers to mute.
        assertEquals(device.app.getString(R.string.mute_chat), shadowOf(nm).getNotification(345).actions[1].title.toString());

        notification.actions[0].actionIntent.send();
        device.until("the end of the share", () -> device.service(InkwireService.class) == null);
        assertTrue(device.projectionCalls.contains("stop"));
        // Ending the share must also remove every notification it posted.
        device.until("the notifications cleared", () -> shadowOf(nm).size() == 0);
    }

    @Test
    public void encodeSizeHalvesLargeDisplays() {
        // Each row is a real size and the expected encode size: 1440x3040 becomes a quarter on
        // each side, 1280x720 and 2162x1081 halve (1081 / 2 rounds down to 540), and 1080x1200
        // stays as is.
        int[][] cases = {
                // width, height, encode width, encode height
                {1440, 3040, 360, 760},
                {1280, 720, 640, 360},
                {2162, 1081, 1081, 540},
                {1080, 1200, 1080, 1200},
        };
        for (int[] c : cases) {
            // The default display's real size is changed in place before each case, so
            // getEncodeSize sees the new size; the row is the failure message.
            ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
            display.setRealWidth(c[0]);
            display.setRealHeight(c[1]);
            Point p = InkwireService.getEncodeSize();
            assertEquals(Arrays.toString(c), new Point(c[2], c[3]), p);
        }
    }
}
