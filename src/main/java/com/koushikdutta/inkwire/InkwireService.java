/*
 * Runs a foreground screen-share. onStartCommand turns a granted capture intent into a media
 * projection, wraps it in InkwireVirtualDisplayFactory, and asks InkwireSession to listen for
 * peers. Each socket opened on a non-audio RTC connection is dispatched by its command name. One
 * command carries line-delimited JSON input to parseEvent on the main handler, which draws fading
 * touch markers on a pass-through overlay; another starts mirroring by encoding the virtual
 * display into that socket. Rotation changes, from a watcher registered with the system window
 * manager, resend the display and encode sizes and resize the virtual display.
 */
package com.koushikdutta.inkwire;

import android.animation.Animator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.BufferedDataSink;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.LineEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.callback.ValueCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.rtc.RTCConnection;
import com.koushikdutta.virtualdisplay.EncoderDevice;
import com.koushikdutta.virtualdisplay.StdOutDevice;
import com.koushikdutta.virtualdisplay.SurfaceControlVirtualDisplayFactory;
import com.koushikdutta.virtualdisplay.WindowManagerHelper;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class InkwireService extends Service {
    static final String ACTION_TOGGLE_MIC = "com.koushikdutta.inkwire.action.TOGGLE_MIC";
    static final String ACTION_STOP = "com.koushikdutta.inkwire.action.STOP_SCREENSHARE";
    static final String ACTION_STOPPING = "com.koushikdutta.inkwire.action.STOPPING_SCREENSHARE";
    static final String ACTION_CONNECTED = "com.koushikdutta.inkwire.ACTION_CONNECTED";
    private static final String LOGTAG = "Inkwire";
    /**
     * The encoder streaming now; writer replaces it, and cleanupVirtualDisplay and the rotation
     * watcher stop it.
     */
    StdOutDevice current;
    IWindowManager wm;
    InkwireSession session;
    /**
     * Sink for outgoing JSON events; sendEvent drops events while it is null, which is the case
     * until inputSocket runs.
     */
    BufferedDataSink webSocket;
    /**
     * Set in onStartCommand once capture is granted; null before sharing starts.
     */
    InkwireVirtualDisplayFactory vdf;
    AsyncSocket internalWebSocket;
    BroadcastReceiver mReceiver;

    /**
     * Called through the window manager binder on each rotation. It reports the new sizes, stops
     * the running encoder, and resizes the virtual display to the new encode size at the default
     * display's density.
     */
    final IRotationWatcher watcher = new IRotationWatcher.Stub() {
        @Override
        public void onRotationChanged(int rotation) throws RemoteException {
            InkwireService.this.onRotationChanged();
            // Copied to a local so the null check and stop() use the same reference even if
            // current is replaced meanwhile.
            EncoderDevice e = current;
            if (e != null)
                e.stop();
            DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
            DisplayMetrics m = new DisplayMetrics();
            display.getMetrics(m);
            Point encodeSize = getEncodeSize();
            vdf.resize(encodeSize.x, encodeSize.y, m.densityDpi);
        }
    };
    Handler handler = new Handler();

    /**
     * Tapping the action broadcasts ACTION_TOGGLE_MIC to this package. The intent carries no
     * micMute extra, so the receiver in createReceiver takes the toggleMic branch. The icon and
     * label offer the opposite of the session's current mute state.
     */
    private void addNotificationMicButton(Notification.Builder builder) {
        Intent muteIntent = new Intent(ACTION_TOGGLE_MIC);
        muteIntent.setPackage(getPackageName());
        final String MUTE_MIC = "mute_mic";
        if (!session.isMicrophoneMute()) {
            muteIntent.putExtra(MUTE_MIC, 0);
            // Both branches use request code 0 with FLAG_UPDATE_CURRENT, so one pending intent is
            // reused and its extras are replaced each time the notification is rebuilt.
            builder.addAction(R.drawable.ic_stat_av_moff, getString(R.string.mute_chat), PendingIntent.getBroadcast(this, 0, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else {
            muteIntent.putExtra(MUTE_MIC, 1);
            builder.addAction(R.drawable.ic_stat_av_mic, getString(R.string.enable_microphone), PendingIntent.getBroadcast(this, 0, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Can be called repeatedly: it returns at once when no receiver is held, and it ignores
     * unregister failures before dropping the reference.
     */
    private void cleanupReceiver() {
        if (mReceiver == null)
            return;
        try {
            unregisterReceiver(mReceiver);
        }
        catch (Exception e) {
        }
        mReceiver = null;
    }

    /**
     * Base notification for both start and update. It is ongoing, opens ScreenBeingSharedActivity
     * in a new task when tapped, and has a Stop action that broadcasts ACTION_STOP to this
     * package. Callers add the mic action and the text.
     */
    private Notification.Builder createNotificationBuilder() {
        Intent backIntent = new Intent(this, ScreenBeingSharedActivity.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The channel id must match the one created in createNotificationChannel.
        Notification.Builder builder = new Notification.Builder(this, "inkwire")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, backIntent, PendingIntent.FLAG_UPDATE_CURRENT, null))
                .setSmallIcon(R.drawable.ic_stat_communication_quick_contacts_dialer)
                .setContentTitle(getString(R.string.app_name));

        Intent stopIntent = new Intent(ACTION_STOP);
        stopIntent.setPackage(getPackageName());
        builder.addAction(R.drawable.ic_stat_navigation_cancel, getString(R.string.stop), PendingIntent.getBroadcast(this, 0, stopIntent, 0));
        return builder;
    }

    private void createNotificationChannel() {
        // Notification channels only exist on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("inkwire", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Unregisters any earlier receiver first, so only one is ever registered. ACTION_STOP stops
     * the service. ACTION_TOGGLE_MIC either sets mute from the boolean micMute extra or flips it,
     * then re-posts the notification so the mic button matches the new state.
     */
    private void createReceiver() {
        cleanupReceiver();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                if (TextUtils.equals(ACTION_STOP, intent.getAction())) {
                    stopInkwire();
                }
                else if (TextUtils.equals(ACTION_TOGGLE_MIC, intent.getAction())) {
                    if (intent.hasExtra("micMute"))
                        session.setMicrophoneMute(intent.getBooleanExtra("micMute", true));
                    else
                        session.toggleMic();

                    updateNotification(false);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(ACTION_STOP);
        intentFilter.addAction(ACTION_TOGGLE_MIC);
        // From API 33 a receiver must declare whether it is exported. RECEIVER_NOT_EXPORTED limits
        // it to broadcasts from this app, and the notification intents are package-scoped to
        // match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mReceiver, intentFilter);
    }

    static Point getEncodeSize() {
        // Halve large displays, then keep halving until both sides fit within 1280.
        Point p = SurfaceControlVirtualDisplayFactory.getCurrentDisplaySize();
        // Example: 1440x2560 halves once to 720x1280 and stops there, because the loop needs a
        // side above 1280. 1080x1920 becomes 540x960, and 1000x1200 is left unchanged. Odd sides
        // round down.
        if (p.x >= 1280 || p.y >= 1280) {
            p.x /= 2;
            p.y /= 2;
        }
        while (p.x > 1280 || p.y > 1280) {
            p.x /= 2;
            p.y /= 2;
        }
        return p;
    }

    /**
     * From API 26, app overlays must use TYPE_APPLICATION_OVERLAY; older releases use
     * TYPE_SYSTEM_OVERLAY.
     */
    private static int getOverlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    /**
     * Drops the notification and stops the service, which leads to onDestroy and its cleanup.
     */
    private void stopInkwire() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * With start true, it promotes the service to foreground under id 345, declaring the
     * media-projection type from API 29 as screen capture requires. Otherwise it re-posts the same
     * id, replacing the existing notification in place.
     */
    private void updateNotification(boolean start) {
        Notification.Builder builder = createNotificationBuilder();
        addNotificationMicButton(builder);
        builder.setContentText(getString(R.string.screenshare_in_progress));
        if (start) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(345, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(345, builder.build());
            }
        }
        else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(345, builder.build());
        }
    }

    /**
     * Clears the field after removing the window. parseEvent and the fade-out callbacks check this
     * field, so no more markers are added afterwards.
     */
    void cleanupOverlay() {
        if (inkwireOverlay != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(inkwireOverlay);
            inkwireOverlay = null;
        }
    }

    /**
     * The factory's ordinary release is empty, so realRelease is what actually frees the virtual
     * display and stops the projection.
     */
    void cleanupVirtualDisplay() {
        if (current != null) {
            current.stop();
            current = null;
        }

        if (vdf != null)
            vdf.realRelease();
    }

    FrameLayout inkwireOverlay;
    float touchSize;

    /**
     * Adds a transparent full-width window that takes neither focus nor touches, so input reaches
     * the apps underneath while parseEvent draws markers into it. Its height is the display height
     * plus 360 pixels, and FLAG_LAYOUT_NO_LIMITS lets it extend past the screen bounds.
     */
    void createOverlay() {
        WindowManager wmui = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        inkwireOverlay = new FrameLayout(this);
        // Children are not clipped, so a marker lying partly outside the layout still draws.
        inkwireOverlay.setClipChildren(false);

        Point size = SurfaceControlVirtualDisplayFactory.getCurrentDisplaySize();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, size.y + 360, getOverlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);

        wmui.addView(inkwireOverlay, params);
    }

    /**
     * Makes the socket the two-way event channel. Any earlier input socket is closed, the sizes
     * are sent at once, and each incoming UTF-8 line is parsed as JSON and handed to parseEvent.
     */
    void inputSocket(final AsyncSocket socket) {
        // webSocket and internalWebSocket are assigned only together below, so a non-null sink
        // means there is a socket to close.
        if (webSocket != null)
            internalWebSocket.close();

        webSocket = new BufferedDataSink(socket);
        internalWebSocket = socket;

        // Must come after the assignments above, since sendEvent drops events while webSocket is
        // null.
        onRotationChanged();
        LineEmitter le = new LineEmitter(Charsets.UTF_8);
        le.setLineCallback(new LineEmitter.StringCallback() {
            @Override
            public void onStringAvailable(final String s) {
                Log.i(LOGTAG, "input: " + s);
                try {
                    final JSONObject json = new JSONObject(s);
                    final String type = json.getString("type");
                    // Posted to the main handler because parseEvent creates, adds and animates
                    // views.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            parseEvent(json, type);
                        }
                    });
                }
                catch (JSONException e) {
                    // A line that is not JSON or lacks "type" is skipped.
                    Log.e(LOGTAG, "Invalid input", e);
                }
            }
        });
        socket.setDataCallback(le);
        socket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                Log.i(LOGTAG, "WebSocket closed.");
            }
        });
    }

    /**
     * Encodes the virtual display into this socket and stops that encoder when the socket closes.
     * writer stops any earlier encoder, so only one mirror stream runs at a time.
     */
    void mirror(AsyncSocket pair) {
        final StdOutDevice device = writer(new BufferedDataSink(pair));
        pair.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                device.stop();
            }
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so the service runs only through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();

        // Reaches the hidden ServiceManager by reflection to get the raw window manager binder,
        // which is needed to register the rotation watcher. Any failure throws AssertionError, so
        // the service does not start without it.
        try {
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getDeclaredMethod("getService", String.class);
            IBinder windowService = (IBinder) getService.invoke(null, Context.WINDOW_SERVICE);
            wm = IWindowManager.Stub.asInterface(windowService);
            WindowManagerHelper.watchRotation(wm, watcher);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }

        session = new InkwireSession(this);
        // Every connection the session accepts is routed to onNewConnection here, which ignores
        // audio/video ones.
        session.onNewConnection = new ValueCallback<RTCConnection>() {
            @Override
            public void onResult(RTCConnection result) {
                onNewConnection(result);
            }
        };

        // 24dp converted to pixels for this device; it is the side length of each touch marker.
        touchSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

        createReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanupVirtualDisplay();
        cleanupOverlay();
        cleanupReceiver();

        // A failed binder call here is ignored, since the service is going away regardless.
        try {
            wm.removeRotationWatcher(watcher);
        }
        catch (RemoteException e) {
        }

        // ACTION_STOPPING is announced after local cleanup but before the session is destroyed.
        sendBroadcast(new Intent(ACTION_STOPPING));

        session.destroy();
    }

    /**
     * Audio/video connections are left to InkwireSession. For a data connection, each opened
     * socket is dispatched by its command string. hasShownSharedScreen belongs to each
     * connection's callback, so the sharing activity launches at most once per data connection.
     */
    void onNewConnection(final RTCConnection connection) {
        if (connection.isAudioVideo())
            return;
        connection.closedCallback = new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                Log.i(LOGTAG, "RTCConnection closed");
            }
        };

        connection.setOpenSocketCallback(new RTCConnection.OpenSocketCallback() {
            boolean hasShownSharedScreen;
            @Override
            public void onOpenSocket(String command, final AsyncSocket socket) {
                Log.i(LOGTAG, "Command: " + command);
                // echo writes each received line back with a trailing newline; write errors are
                // ignored.
                if ("echo".equals(command)) {
                    LineEmitter emitter = new LineEmitter();
                    emitter.setLineCallback(new LineEmitter.StringCallback() {
                        @Override
                        public void onStringAvailable(String s) {
                            Util.writeAll(socket, (s + "\n").getBytes(), new CompletedCallback() {
                                @Override
                                public void onCompleted(Exception ex) {

                                }
                            });
                        }
                    });
                    socket.setDataCallback(emitter);
                }
                else if ("webstart".equals(command)) {
                    // webstart gets one fixed line, and then the socket is closed.
                    socket.write(new ByteBufferList("swordfish\n".getBytes()));
                    socket.close();
                }
                else if ("tcp:53518".equals(command)) {
                    // This command's socket becomes the input and event channel.
                    inputSocket(socket);
                }
                else if ("tcp:53517".equals(command)) {
                    // This command starts a mirror stream. It announces ACTION_CONNECTED, discards
                    // anything the peer sends, makes sure the overlay exists, shows the sharing
                    // activity once, and then begins encoding.
                    Intent intent = new Intent(ACTION_CONNECTED);
                    sendBroadcast(intent);

                    socket.setDataCallback(new DataCallback.NullDataCallback());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the main thread, so repeated mirror sockets share one
                            // overlay.
                            if (inkwireOverlay == null)
                                createOverlay();
                        }
                    });

                    if (!hasShownSharedScreen) {
                        hasShownSharedScreen = true;
                        Intent backIntent = new Intent(InkwireService.this, ScreenBeingSharedActivity.class);
                        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(backIntent);
                    }

                    // mirror runs on the session's AsyncServer thread rather than inside this
                    // callback.
                    session.server.post(new Runnable() {
                        @Override
                        public void run() {
                            mirror(socket);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the real display size and then the encode size derived from it; sendEvent drops both
     * if no input socket is attached.
     */
    void onRotationChanged() {
        Point size = SurfaceControlVirtualDisplayFactory.getCurrentDisplaySize();
        JSONObject ret = new JSONObject();
        try {
            ret.put("type", "displaySize");
            ret.put("screenWidth", size.x);
            ret.put("screenHeight", size.y);
            sendEvent(ret);
        }
        catch (JSONException e) {
        }
        sendEncodeSize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sharing begins only when the intent carries share, a code passed to the session, and
        // requestCapture, the capture permission result. A null intent or any other intent stops
        // the service.
        if (intent != null && intent.hasExtra("share")) {
            // Foreground state is entered first, since recent Android requires a running
            // media-projection foreground service before getMediaProjection is called.
            updateNotification(true);

            Intent data = intent.getParcelableExtra("requestCapture");
            // turn the granted capture intent into a media projection
            MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // RESULT_OK is passed unconditionally, so callers must send requestCapture only after
            // the user has granted capture.
            MediaProjection mp = mgr.getMediaProjection(Activity.RESULT_OK, data);
            vdf = new InkwireVirtualDisplayFactory(mp);

            String code = intent.getStringExtra("share");
            session.share(code);
        }
        else {
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only events with clientX are drawn, and only while the overlay exists; all others are
     * ignored. Each one becomes a marker centred on the point that fades to transparent and then
     * removes itself.
     */
    void parseEvent(JSONObject event, String type) {
        if (event.has("clientX")) {
            if (inkwireOverlay == null)
                return;
            float x = (float) event.optDouble("clientX");
            float y = (float) event.optDouble("clientY");

            // mouseup markers linger for 1000 ms; mousemove and any other type fade in 200 ms.
            int duration;
            if ("mousemove".equals(type))
                duration = 200;
            else if ("mouseup".equals(type))
                duration = 1000;
            else
                duration = 200;

            // Subtracting the overlay's screen origin turns screen coordinates into margins inside
            // it. Example: clientX 500, overlay at x 0, touchSize 72 (24dp at density 3) gives
            // leftMargin 500 - 36 = 464.
            final int[] location = new int[2];
            inkwireOverlay.getLocationOnScreen(location);
            x -= location[0];
            y -= location[1];
            final View view = new View(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)touchSize, (int)touchSize);
            lp.leftMargin = (int)(x - touchSize / 2);
            lp.topMargin = (int)(y - touchSize / 2);
            view.setLayoutParams(lp);

            // A point closer to the top than half a marker is pinned to the top edge and drawn as
            // an up arrow instead of a circle.
            if (lp.topMargin < 0) {
                lp.topMargin = 0;
                view.setBackgroundResource(R.drawable.touch_arrow_up);
            }
            else {
                view.setBackgroundResource(R.drawable.touch_circle);
            }
            inkwireOverlay.addView(view);

            view.animate().alpha(0).setDuration(duration).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The field is read again here because the overlay may have been removed
                    // during the fade; in that case there is nothing to remove from.
                    FrameLayout overlay = inkwireOverlay;
                    if (overlay != null)
                        overlay.removeView(view);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Builds the encodeSize event from getEncodeSize. A JSON failure is treated as impossible and
     * rethrown as AssertionError.
     */
    void sendEncodeSize() {
        Point p = getEncodeSize();
        try {
            JSONObject ret = new JSONObject();
            ret.put("type", "encodeSize");
            ret.put("encodeWidth", p.x);
            ret.put("encodeHeight", p.y);
            sendEvent(ret);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each event is one JSON object plus "\n", matching the line framing the input side reads with
     * LineEmitter. Writes go to the sink set by inputSocket; before there is one, nothing is sent,
     * since inputSocket sends the sizes itself.
     */
    void sendEvent(JSONObject json) {
        if (webSocket == null)
            return;
        ByteBufferList bb = new ByteBufferList();
        byte[] bytes = (json.toString() + "\n").getBytes();
        ByteBuffer buf = ByteBuffer.allocate(bytes.length);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(bytes);
        buf.flip();
        bb.add(buf);
        webSocket.write(bb);
    }

    /**
     * Stops any current encoder, then creates one at the encode size that writes to the sink. It
     * registers the encoder's virtual display through vdf at the default display's density.
     * current is set before registering, so the rotation watcher and cleanup can see the new
     * encoder.
     */
    StdOutDevice writer(BufferedDataSink writer) {
        final StdOutDevice ret;
        if (current != null) {
            current.stop();
            current = null;
        }
        Point encodeSize = getEncodeSize();
        ret = new StdOutDevice(encodeSize.x, encodeSize.y, writer);
        current = ret;

        Log.i(LOGTAG, "registering virtual display");
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
        DisplayMetrics m = new DisplayMetrics();
        display.getMetrics(m);
        ret.registerVirtualDisplay(this, vdf, m.densityDpi);
        Log.i(LOGTAG, "virtual display registered");
        return ret;
    }
}
