/*
 * Shows a remote screen that arrives as an H.264 stream over an RTC data connection, and sends
 * touches on it back as JSON mouse events. After the microphone prompt, connectSession starts the
 * session. Its new-connection callback reads a password from a "webstart" socket, then opens a
 * JSON-lines control socket, which reports the display and encode sizes. An encode size resizes
 * the surface and, through a throttle, opens a video socket whose length-prefixed frames a
 * MirrorDecoder thread feeds into MediaCodec. currentState and stopThreads keep one decoder at a
 * time, and a notification action toggles the microphone through a token-checked broadcast.
 */
package com.koushikdutta.inkwire;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.BufferedDataSink;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.LineEmitter;
import com.koushikdutta.async.PushParser;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.callback.ValueCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.parser.StringParser;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.async.util.ThrottleTimeout;
import com.koushikdutta.rtc.RTCConnection;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewScreenActivity extends Activity {
    private static final String LOGTAG = "Inkwire";
    private static final String ACTION_TOGGLE_MIC = "com.koushikdutta.inkwire.action.TOGGLE_MIC";
    /**
     * Request code for the microphone permission, checked in both onRequestPermissionsResult and
     * onActivityResult; each path goes on to connectSession.
     */
    private final int REQUEST_MICROPHONE = 3444;


    private static final String MUTE_MIC = "mute_mic";
    private static final String TOGGLE_MIC_TOKEN = "toggle_mic_token";
    /**
     * Random token made for each instance and put in the toggle broadcast; the receiver ignores
     * any ACTION_TOGGLE_MIC intent whose token differs, so only PendingIntents built by this
     * instance toggle its session.
     */
    private final String toggleMicToken = UUID.randomUUID().toString();
    /**
     * Adds the single mic action, whose icon and label follow the session's current mute state;
     * MUTE_MIC records that state (0 live, 1 muted), while the receiver checks only the token and
     * toggles. Both branches use request code 0 with FLAG_UPDATE_CURRENT, so each rebuild updates
     * the extras of the same PendingIntent instead of adding another.
     */
    private void addNotificationMicButton(Notification.Builder builder) {
        Intent intent = new Intent(ACTION_TOGGLE_MIC);
        intent.setPackage(getPackageName());
        intent.putExtra(TOGGLE_MIC_TOKEN, toggleMicToken);
        if (!session.isMicrophoneMute()) {
            intent.putExtra(MUTE_MIC, 0);
            builder.addAction(R.drawable.ic_stat_av_mic, getString(R.string.mute_chat), PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else {
            intent.putExtra(MUTE_MIC, 1);
            builder.addAction(R.drawable.ic_stat_av_moff, getString(R.string.enable_microphone), PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    BroadcastReceiver mReceiver;
    /**
     * Unregisters the mic receiver if one is set; any exception from unregisterReceiver is
     * swallowed and the field is nulled, so repeated calls (createReceiver, then onDestroy) do
     * nothing more.
     */
    private void cleanupReceiver() {
        if (mReceiver == null)
            return;
        try {
            unregisterReceiver(mReceiver);
        }
        catch (Exception ignored) {
        }
        mReceiver = null;
    }

    /**
     * Installs a null data callback before closing, so bytes delivered while the socket shuts down
     * go nowhere instead of to the previous parser; a null socket is ignored.
     */
    static void cleanupSocket(AsyncSocket s) {
        if (s != null) {
            s.setDataCallback(new DataCallback.NullDataCallback());
            s.close();
        }
    }

    /**
     * Builds the shared part of the ongoing notification, whose tap opens StartActivity as a
     * launcher intent; callers add the mic action and the text.
     */
    private Notification.Builder createNotificationBuilder() {
        Intent intent = new Intent(this, StartActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0, null);

        Notification.Builder builder = new Notification.Builder(ViewScreenActivity.this);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_stat_communication_quick_contacts_dialer);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setOngoing(true);
        return builder;
    }

    /**
     * Replaces any earlier receiver, so at most one is registered. On a matching action and token
     * it toggles the session microphone and reposts the notification so the action's label flips.
     */
    private void createReceiver() {
        cleanupReceiver();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(ACTION_TOGGLE_MIC, intent.getAction())
                        && TextUtils.equals(toggleMicToken, intent.getStringExtra(TOGGLE_MIC_TOKEN))) {
                    session.toggleMic();
                    updateNotification();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_TOGGLE_MIC);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Size of the encoded stream from an "encodeSize" event; zero until then, and zero blocks both
     * resizeWindow and the decoder connection.
     */
    int encodeWidth;
    int encodeHeight;

    /**
     * Remote display size from a "displaySize" event, used only to scale touch coordinates.
     */
    int screenWidth;
    int screenHeight;
    FrameLayout frame;
    /**
     * Posts under fixed id 345, so each call replaces the earlier notification; cancelAll in
     * onDestroy removes it.
     */
    private void updateNotification() {
        Notification.Builder ongoingNotification =  createNotificationBuilder();
        addNotificationMicButton(ongoingNotification);
        ongoingNotification.setContentText(getString(R.string.connected_to_screenshare));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(345, ongoingNotification.build());
    }

    // the ui thread...
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_screen);

        createReceiver();

        frame = findViewById(R.id.frame);

        frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Resizes only when the bounds really changed, so layout passes that keep the same
                // bounds don't reset the surface and request another decoder.
                if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
                    resizeWindow();
                }
            }
        });

        surfaceView = findViewById(R.id.surface_view);
        // Forwards down, up and move as mouse events. Other actions are not sent, but returning
        // true consumes every event so the view keeps getting the rest of the gesture.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendMouseEvent("mousedown", event);
                        break;
                    case MotionEvent.ACTION_UP:
                        sendMouseEvent("mouseup", event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        sendMouseEvent("mousemove", event);
                        break;
                }
                return true;
            }
        });

        // Connecting dialog; cancelling it finishes the activity, and a new connection dismisses
        // it.
        final AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(R.string.connecting_dotdotdot)
        .setCancelable(true)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).create();
        dialog.show();

        // The session exists before promptMic, so the dialog's toggleMic has a target, and
        // onNewConnection is set before connectSession can start a connection.
        session = new InkwireSession(this);
        session.onNewConnection = new ValueCallback<RTCConnection>() {
            @Override
            public void onResult(RTCConnection value) {
                updateNotification();

                // Posted through handler so the dismiss runs on the main thread whatever thread
                // delivers the connection.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });

                // A closed data connection shows a non-cancelable dialog whose OK finishes; the
                // isDestroyed check skips it once the activity is gone.
                session.dataConnection.closedCallback = new CompletedCallback() {
                    @Override
                    public void onCompleted(final Exception ex) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isDestroyed())
                                    return;
                                new AlertDialog.Builder(ViewScreenActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.session_disconnected)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                            }
                        });
                    }
                };
                // Each surface creation or change asks for a decoder connection; connect264 goes
                // through the throttle, so a burst of callbacks collapses.
                surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        connect264();
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        connect264();
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                    }
                });

                // The string parsed from the "webstart" socket becomes the password used on both
                // the control and the video socket; an error at either step ends the chain with
                // nothing shown.
                session.dataConnection.newSocket("webstart", new FutureCallback<AsyncSocket>() {
                    @Override
                    public void onCompleted(Exception e, AsyncSocket socket) {
                        if (e != null)
                            return;
                        new StringParser().parse(socket).setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                if (e != null)
                                    return;
                                password = result;
                                connectWebSocket();
                            }
                        });
                    }
                });
            }
        };
        promptMic();
    }

    /**
     * A yes toggles the session mic and, if RECORD_AUDIO isn't granted yet, requests it and leaves
     * connectSession to the permission result; otherwise, and on a no, it connects at once.
     */
    void promptMic() {
        new AlertDialog.Builder(this)
        .setMessage(R.string.enable_the_microphone)
        .setPositiveButton(R.string.enable_microphone, (dialog, which) -> {
                        session.toggleMic();
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_MICROPHONE);
                        else
                            connectSession();
        })
        .setNegativeButton(R.string.no_thanks, (dialog, which) -> {
                        connectSession();
            })
            .create()
            .show();
    }

    /**
     * Passes the launching intent's registrationId and key extras to session.access; a missing
     * extra comes through as null.
     */
    void connectSession() {
        Intent intent = getIntent();
        String registrationId = intent.getStringExtra("registrationId");
        String key = intent.getStringExtra("key");
        session.access(registrationId, key);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Connects whether or not the permission was granted.
        if (requestCode == REQUEST_MICROPHONE) {
            connectSession();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MICROPHONE) {
            connectSession();
        }
    }

    BufferedDataSink webSocket;
    AsyncSocket internalWebSocket;
    SurfaceView surfaceView;

    /**
     * inputSocket installs the line reader before the password is sent, so replies to it reach
     * parseEvent. put with fixed names and a string value isn't expected to throw, so a
     * JSONException is treated as impossible.
     */
    void connectWebSocket() {
        session.dataConnection.newSocket("tcp:53518", new FutureCallback<AsyncSocket>() {
            @Override
            public void onCompleted(Exception e, AsyncSocket socket) {
                if (e != null)
                    return;
                inputSocket(socket);
                try {
                    JSONObject passwordEvent = new JSONObject();
                    passwordEvent.put("type", "password");
                    passwordEvent.put("password", password);
                    sendEvent(passwordEvent);
                }
                catch (JSONException ex) {
                    throw new AssertionError(ex);
                }
            }
        });
    }

    /**
     * Sent as a JSON "password" event on the control socket and as a newline-ended line at the
     * start of each video socket.
     */
    String password;
    @Override
    protected void onPause() {
        super.onPause();

        // Stops and joins the decoder; onResume starts nothing itself, and a new decoder comes
        // only through connect264.
        stopThreads();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Written on the decoder thread in mirror and cleared by stopThreads, which can run on the
     * main thread.
     */
    MirrorState currentState;

    /**
     * Groups postThrottled calls within a 1000 ms window into one callback on this Handler; the
     * posted values are ignored. It returns early while the session is gone, no data connection
     * exists or the encode size is unknown; a later resize or surface change posts again.
     */
    ThrottleTimeout<Object> connectThrottle = new ThrottleTimeout<>(new Handler(), 1000, new ValueCallback<List<Object>>() {
        @Override
        public void onResult(List<Object> value) {
            if (session == null)
                return;
            RTCConnection dataConnection = session.dataConnection;
            if (dataConnection == null)
                return;
            if (encodeWidth == 0 || encodeHeight == 0)
                return;
            dataConnection.newSocket("tcp:53517", new FutureCallback<AsyncSocket>() {
                @Override
                public void onCompleted(Exception e, final AsyncSocket result) {
                    if (e != null)
                        return;
                    // Paused so no video bytes arrive before mirror installs its parser and starts
                    // the codec; mirror resumes it after configure. The password line is queued
                    // first and its write result is ignored.
                    result.pause();
                    Util.writeAll(result, (password + "\n").getBytes(), new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {

                        }
                    });
                    // mirror waits in dequeueOutputBuffer, so it needs its own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The surface is read on the new thread when it starts; mirror closes
                            // the socket and returns if it is null or not valid.
                            Surface surface = surfaceView.getHolder().getSurface();
                            mirror(surface, encodeWidth, encodeHeight, result);
                        }
                    }, "MirrorDecoder").start();
                }
            });
        }
    });

    void connect264() {
        connectThrottle.postThrottled(null);
    }

    /**
     * Called on the main thread from onPause and onDestroy, and on a new decoder thread from
     * mirror. An interrupt is swallowed, so an interrupted join returns before the old thread has
     * finished.
     */
    void stopThreads() {
        if (currentState != null) {
            // Clears the flag, then waits for the decode loop to see it and release its socket
            // and codec, so that a new decoder can attach to the surface.
            currentState.running = false;
            Thread thread = currentState.thread;
            currentState = null;
            try {
                thread.join();
            }
            catch (InterruptedException e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first so a late toggle can't reach a destroyed session; nulling
        // session makes connectThrottle's callback return early, and the decoder is joined last.
        cleanupReceiver();
        if (session != null) {
            session.destroy();
            session = null;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        stopThreads();
        super.onDestroy();
    }

    /**
     * Control-socket retries made so far; inputSocket retries at most five times, 1 s apart, and
     * only while no line has arrived.
     */
    int attempts = 0;

    Handler handler = new Handler();
    /**
     * Replaces any previous control socket, closing the old one; webSocket wraps the new one for
     * sendEvent.
     */
    void inputSocket(AsyncSocket socket) {
        if (webSocket != null)
            internalWebSocket.close();
        webSocket = new BufferedDataSink(socket);
        internalWebSocket = socket;
        socket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                // Once any line has arrived, a close is not retried. Otherwise attempts goes 0 to
                // 5, one per close, and the sixth close returns without scheduling.
                if (hasConnected)
                    return;
                if (attempts >= 5)
                    return;
                ++attempts;
                session.server.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectWebSocket();
                    }
                }, 1000);
            }
        });
        // Splits incoming UTF-8 bytes into lines, parses each as JSON on the socket's thread, then
        // posts parseEvent to the main thread, where the size fields and views are changed.
        LineEmitter liner = new LineEmitter(Charsets.UTF_8);
        liner.setLineCallback(new LineEmitter.StringCallback() {
            @Override
            public void onStringAvailable(final String s) {
                // Set by the first line received, even one that fails to parse.
                hasConnected = true;
                try {
                    final JSONObject json = new JSONObject(s);
                    final String type = json.getString("type");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            parseEvent(json, type);
                        }
                    });
                }
                catch (JSONException ex) {
                    // A line that is not JSON or has no "type" is skipped.
                    Log.e(LOGTAG, "Invalid input", ex);
                }
            }
        });
        socket.setDataCallback(liner);
    }
    boolean hasConnected;

    InkwireSession session;
    /**
     * Laid-out size of the surface view set by resizeWindow; zero until then, which makes
     * sendMouseEvent do nothing.
     */
    int surfaceWidth;
    int surfaceHeight;

    /**
     * Fits the stream inside the frame by dividing both sides by the larger ratio. Example: encode
     * 1280x720 in a 1080x1920 frame gives ratioX 1.185 and ratioY 0.375, so the surface is about
     * 1080x607 and keeps 16:9.
     */
    void resizeWindow() {
        int width = frame.getMeasuredWidth();
        int height = frame.getMeasuredHeight();
        if (encodeWidth == 0 || encodeHeight == 0 || height == 0 || width == 0)
            return;

        float ratioX = (float)encodeWidth / width;
        float ratioY = (float)encodeHeight / height;

        float ratioBest = Math.max(ratioX, ratioY);
        surfaceWidth = (int)(encodeWidth / ratioBest);
        surfaceHeight = (int)(encodeHeight / ratioBest);

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = surfaceWidth;
        params.height = surfaceHeight;
        surfaceView.setLayoutParams(params);

        // A new size changes the surface, so a fresh decoder connection is requested.
        connect264();
    }

    /**
     * Sends one JSON object per line; webSocket must already be set, which happens in inputSocket.
     * flip sets position 0 and limit to the byte count so the whole line is written.
     */
    void sendEvent(JSONObject event) {
        ByteBufferList bb = new ByteBufferList();
        byte[] bytes = (event.toString() + "\n").getBytes();
        ByteBuffer b = ByteBuffer.allocate(bytes.length);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put(bytes);
        ((Buffer) b).flip();
        bb.add(b);
        webSocket.write(bb);
    }
    /**
     * Scales from surface pixels to remote screen pixels. Example: screen 1920x1080, surface
     * 1080x607, touch at (540, 300) gives x = 1920*540/1080 = 960 and y = 1080*300/607 = 533.7,
     * truncated to 533.
     */
    void sendMouseEvent(String evt, MotionEvent event) {
        if (surfaceWidth == 0 || surfaceHeight == 0)
            return;
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("type", evt);
            int x = (int) (screenWidth * event.getX() / surfaceWidth);
            int y = (int) (screenHeight * event.getY() / surfaceHeight);
            json.put("clientX", x);
            json.put("clientY", y);
        }
        catch (JSONException ex) {
            throw new AssertionError(ex);
        }
        sendEvent(json);
    }

    /**
     * Only these two event types are handled; others are dropped. optInt falls back to 0, and an
     * encode size of 0 keeps resizeWindow and the decoder connection from running.
     */
    void parseEvent(JSONObject json, String event) {
        if ("displaySize".equals(event)) {
            screenWidth = json.optInt("screenWidth", 0);
            screenHeight = json.optInt("screenHeight", 0);
        }
        else if ("encodeSize".equals(event)) {
            encodeWidth = json.optInt("encodeWidth", 0);
            encodeHeight = json.optInt("encodeHeight", 0);
            resizeWindow();
        }
    }

    // the ui thread...
    @Override
    public void onBackPressed() {
        // Exits only after a yes; a no just closes the dialog.
        new AlertDialog.Builder(this)
        .setTitle(R.string.app_name)
        .setMessage(R.string.confirm_exit)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ViewScreenActivity.super.onBackPressed();
            }
        })
        .setNegativeButton(android.R.string.no, null)
        .create()
        .show();
    }

    /**
     * State of one decoder run. It is created inside mirror on the decoder thread, so thread is
     * the one stopThreads joins.
     */
    class MirrorState {
        boolean running = true;
        final Thread thread = Thread.currentThread();
    }

    /**
     * Runs on the MirrorDecoder thread until running is cleared by stopThreads or a socket close,
     * or an exception ends it. Parser callbacks on the socket's thread fill input buffers, while
     * this thread renders output buffers to the surface.
     */
    void mirror(Surface surface, int width, int height, final AsyncSocket mirroring) {
        if (surface == null || !surface.isValid()) {
            cleanupSocket(mirroring);
            return;
        }
        // Stops any earlier decoder before creating a new one; the join waits for that run's
        // finally to release its codec.
        stopThreads();
        final MirrorState state = new MirrorState();
        currentState = state;
        final MediaCodec videoCodec;
        try {
            videoCodec = MediaCodec.createDecoderByType("video/avc");
        }
        catch (IOException ex) {
            throw new AssertionError(ex);
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);

        // Reads records with a little-endian length prefix. Each record starts with int flags and
        // int time, which are read past, so the codec gets only the rest. The callback registers
        // itself again after each record to read the next.
        final PushParser p = new PushParser(mirroring);
        p.setOrder(ByteOrder.LITTLE_ENDIAN);
        p.readLenByteBufferList(new PushParser.ParseCallback<ByteBufferList>() {
            ByteBuffer[] videoInputBuffers;
            @Override
            public void parsed(ByteBufferList bb) {
                try {
                    if (videoInputBuffers == null) {
                        videoInputBuffers = videoCodec.getInputBuffers();
                    }
                    int flags = bb.getInt();
                    int time = bb.getInt();
                    int totalSize = bb.remaining();

                    // A timeout of -1 blocks the socket thread until the codec frees an input
                    // buffer; if no index comes back, the record is dropped. Presentation time is
                    // the current nanoTime in microseconds.
                    int buffer = videoCodec.dequeueInputBuffer(-1);
                    if (buffer >= 0) {
                        ByteBuffer b = videoInputBuffers[buffer];
                        ((Buffer) b).clear();
                        ByteBuffer c = bb.getAll();
                        b.put(c);
                        ByteBufferList.reclaim(c);
                        ((Buffer) b).clear();
                        videoCodec.queueInputBuffer(buffer, 0, totalSize, TimeUnit.NANOSECONDS.toMicros(System.nanoTime()), 0);
                    }
                    bb.recycle();
                    p.readLenByteBufferList(this);
                }
                catch (Exception ex) {
                    // On error no further read is registered; closing the socket fires the closed
                    // callback, which clears running and ends the decode loop.
                    Log.e(LOGTAG, "MediaCodec error", ex);
                    bb.recycle();
                    cleanupSocket(mirroring);
                    try {
                        videoCodec.stop();
                    }
                    catch (Exception e) {
                    }
                }
            }
        });

        // The closed callback is set on the socket's server thread; if the socket is already
        // closed, running is cleared at once.
        mirroring.getServer().post(new Runnable() {
            @Override
            public void run() {
                CompletedCallback closed = new CompletedCallback() {
                    @Override
                    public void onCompleted(final Exception ex) {
                        Log.e(LOGTAG, "Decoder Socket closed", ex);
                        state.running = false;
                    }
                };
                if (!mirroring.isOpen()) {
                    closed.onCompleted(null);
                    return;
                }
                mirroring.setClosedCallback(closed);
            }
        });

        try {
            // Binds the decoder to the surface; releaseOutputBuffer with true renders each decoded
            // frame there.
            videoCodec.configure(mediaFormat, surface, null, 0);
            videoCodec.start();

            mirroring.resume();
            MediaCodec.BufferInfo bufferInfo;
            while (state.running) {
                bufferInfo = new MediaCodec.BufferInfo();
                // Waits at most 100 ms, so a cleared running flag ends the loop with no more frames.
                int index = videoCodec.dequeueOutputBuffer(bufferInfo, 100000);
                if (index >= 0)
                    videoCodec.releaseOutputBuffer(index, true);
            }
        }
        catch (Exception ex) {
            Log.e(LOGTAG, "MediaCodec error", ex);
        }
        finally {
            // Whether the loop ends normally or by exception, the socket is closed and the codec
            // stopped and released; failures there are logged, not thrown, so the thread always
            // finishes and the join in stopThreads returns.
            Log.i(LOGTAG, "Decoder stopping");
            cleanupSocket(mirroring);
            try {
                videoCodec.stop();
            }
            catch (Exception ex) {
                Log.e(LOGTAG, "Decoder Stop error", ex);
            }
            try {
                videoCodec.release();
            }
            catch (Exception ex) {
                Log.e(LOGTAG, "Decoder Release error", ex);
            }
            Log.i(LOGTAG, "Decoder stopped");
        }
    }
}
