/*
 * Wraps one WebRTC peer connection, its optional local audio and video tracks, and the socket-like
 * streams carried over its data channels. Library events reach pcObserver and sdpObserver, which
 * pass them on through the on* callback fields, while remote ICE candidates come in through
 * addCandidates. A pinger channel completes the connect future once it opens and then sends a ping
 * every second. Inbound channels turn their first message into a command for openSocketCallback,
 * and finished outbound channels are pooled in outbound for newSocket to reuse. destroy, newSocket
 * and each ping send run on manager.server, which keeps the channel lists and teardown in one
 * order.
 */
package com.koushikdutta.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ValueCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class RTCConnection {
    private static final String LOGTAG="RTCManager";

    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    /**
     * Set to null by destroy, so the checks for pc == null throughout this class mean the
     * connection has been torn down.
     */
    PeerConnection pc;
    AudioSource audioSource;
    VideoSource videoSource;
    RTCManager manager;
    RTCVideoCapturer videoCapturer;
    MediaStream mediaStream;
    /**
     * Used by destroy to remove this connection from manager.connections.
     */
    String key;
    AudioTrack localAudioTrack;
    VideoTrack localVideoTrack;
    String src;
    String srcPort;
    String dstPort;

    /**
     * Only stores identifiers; the peer connection, tracks and channels are attached later.
     */
    RTCConnection(RTCManager manager, String key, String src, String srcPort, String dstPort) {
        this.manager = manager;
        this.key = key;
        this.src = src;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
    }

    @Override
    public String toString() {
        return String.format("Key: %s\nsrc: %s\nsrcPort: %s\ndstPort: %s", key, src, srcPort, dstPort);
    }

    /**
     * True from the time addTracks creates audio until destroy clears the source.
     */
    public boolean hasAudio() {
        return audioSource != null;
    }

    /**
     * True from the time addTracks is given a capturer until destroy clears it.
     */
    public boolean hasVideo() {
        return videoCapturer != null;
    }

    /**
     * The track starts disabled, so no microphone audio is sent until setMicrophoneMute(false) is
     * called. The AudioManager calls change device-wide audio routing and mode, not just this
     * connection's.
     */
    private AudioTrack createAudioTrack() {
        MediaConstraints audioConstraints = new MediaConstraints();
        audioSource = manager.factory.createAudioSource(audioConstraints);
        localAudioTrack = manager.factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(false);
        AudioManager audioManager =
                ((AudioManager) manager.context.getSystemService(Context.AUDIO_SERVICE));
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        return localAudioTrack;
    }

    SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Needs videoCapturer to be set first, which addTracks does. The capturer must be initialized
     * with the source's observer before startCapture so that its frames reach videoSource, and the
     * helper supplies a capture thread on the shared EGL context.
     */
    private VideoTrack createVideoTrack() {
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", manager.eglBase.getEglBaseContext());
        videoSource = manager.factory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(surfaceTextureHelper, manager.context.getApplicationContext(), videoSource.getCapturerObserver());

        videoCapturer.startCapture(videoCapturer.getWidth(), videoCapturer.getHeight(), videoCapturer.getFPS());
        localVideoTrack = manager.factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);
        return localVideoTrack;
    }

    /**
     * Drops the string without error once the connection is destroyed or the channel has closed.
     * The true flag sends it as a binary message.
     */
    private void sendString(DataChannel dc, String string) {
        if (pc == null || dc.state() == DataChannel.State.CLOSED)
            return;
        dc.send(new DataChannel.Buffer(ByteBuffer.wrap(string.getBytes()), true));
    }

    /**
     * The header must carry a "candidates" array and pc must be set. A candidate without sdpMid is
     * added with a null mid, and a missing sdpMLineIndex becomes 0.
     */
    void addCandidates(JSONObject header) {
        JSONArray candidates = header.optJSONArray("candidates");
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject object = candidates.optJSONObject(i);
            Log.i(LOGTAG, "remote candidate " + object.optString("candidate"));

            pc.addIceCandidate(new IceCandidate(
                object.optString("sdpMid", null),
                object.optInt("sdpMLineIndex"),
                object.optString("candidate")
                ));
        }
    }

    /**
     * closing is set at once so observers stop reacting, while the actual teardown is queued to
     * run next on the server thread. The pinger and the channels go first, then the peer
     * connection, and then each track before its source. A second call finds the fields already
     * null and skips those steps.
     */
    public void destroy() {
        closing = true;
        manager.server.postImmediate(new Runnable() {
            @Override
            public void run() {
                Log.i(LOGTAG, "RTCConnection closing");
                manager.connections.remove(key);

                outbound.clear();

                if (pinger != null) {
                    Log.i(LOGTAG, "Disposing pinger");
                    pinger.unregisterObserver();
                    pinger.close();
                    pinger.dispose();
                    pinger = null;
                }

                Log.i(LOGTAG, "Disposing data channels");
                // Loops over a copy, since unregister may change allSockets while the loop runs.
                for (WrappedDataChannel sock: new ArrayList<>(allSockets)) {
                    sock.unregister();
                }
                allSockets.clear();

                outbound.clear();

                // Closing the peer connection before disposing the tracks and sources means the
                // media objects are no longer in use when they are freed.
                if (pc != null) {
                    Log.i(LOGTAG, "Peerconnection disposed");
                    pc.close();
                    pc.dispose();
                    pc = null;
                }

                if (localAudioTrack != null) {
                    Log.i(LOGTAG, "Audio track  disposed");
                    localAudioTrack.dispose();
                    localAudioTrack = null;
                }

                if (audioSource != null) {
                    Log.i(LOGTAG, "Disposing audio source");
                    audioSource.dispose();
                    audioSource = null;
                }

                // Capture is stopped before dispose. An interruption is only logged, and disposal
                // goes ahead anyway.
                if (videoCapturer != null) {
                    Log.i(LOGTAG, "Stopping video capturer");
                    try {
                        videoCapturer.stopCapture();
                    }
                    catch (InterruptedException e) {
                        Log.e(LOGTAG, "", e);
                    }
                    Log.i(LOGTAG, "Disposing video capturer");
                    videoCapturer.dispose();
                    videoCapturer = null;
                }

                if (localVideoTrack != null) {
                    Log.i(LOGTAG, "Disposing video track");
                    localVideoTrack.dispose();
                    localVideoTrack = null;
                }

                if (videoSource != null) {
                    Log.i(LOGTAG, "Disposing video source");
                    videoSource.dispose();
                    videoSource = null;
                }

                if (surfaceTextureHelper != null) {
                    Log.i(LOGTAG, "Disposing surface texture helper");
                    surfaceTextureHelper.dispose();
                    surfaceTextureHelper = null;
                }

                Log.i(LOGTAG, "RTCConnection closed");

                // The field is cleared before it is invoked, so closedCallback fires at most once
                // even if destroy runs twice.
                if (closedCallback != null) {
                    final CompletedCallback cb = closedCallback;
                    closedCallback = null;
                    cb.onCompleted(null);
                }
            }
        });
    }

    /**
     * One-shot slots set by the caller before it asks the library to create or apply a
     * description; sdpObserver forwards each success to whichever slot is set at that moment.
     */
    FutureCallback<SessionDescription> onCreateSuccess;
    Runnable onSetSuccess;
    SessionDescription remoteDesc;
    SdpObserver sdpObserver  = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            if (onCreateSuccess != null)
                onCreateSuccess.onCompleted(null, sessionDescription);
        }

        @Override
        public void onSetSuccess() {
            if (onSetSuccess != null)
                onSetSuccess.run();
        }

        // Failures are only logged, so a pending onCreateSuccess or onSetSuccess is never called
        // when an operation fails.
        @Override
        public void onCreateFailure(String s) {
            Log.e(LOGTAG, "onCreateFailure");
        }

        @Override
        public void onSetFailure(String s) {
            Log.e(LOGTAG, "onSetFailure");
        }
    };

    /**
     * Also true when only a remote stream has arrived, because onAddStream sets mediaStream.
     */
    public boolean isAudioVideo() {
        return audioSource != null
                || videoCapturer != null
                || mediaStream != null;
    }

    /**
     * A null slot means that event is dropped; onDataChannel is filled in by listenSockets.
     */
    FutureCallback<MediaStream> onMediaStream;
    FutureCallback<DataChannel> onDataChannel;
    FutureCallback<IceCandidate> onIceCandidate;

    /**
     * Must be set before any inbound channel delivers its first message, because recycleChannel
     * calls it without a null check.
     */
    OpenSocketCallback openSocketCallback;
    public static interface OpenSocketCallback {
        public void onOpenSocket(String command, AsyncSocket socket);
    }
    public void setOpenSocketCallback(OpenSocketCallback openSocketCallback) {
        this.openSocketCallback = openSocketCallback;
    }

    /**
     * One-shot; destroy clears it before calling it.
     */
    public CompletedCallback closedCallback;

    boolean closing;
    PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.i(LOGTAG, "onSignalingChange " + signalingState);
            // After destroy has started, signaling changes no longer post another teardown.
            if (closing)
                return;
            if (signalingState == PeerConnection.SignalingState.STABLE) {
            }
            else if (signalingState == PeerConnection.SignalingState.CLOSED) {
                destroy();
            }
        }
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.i(LOGTAG, "Ice connection state: " + iceConnectionState);
            if (iceConnectionState == PeerConnection.IceConnectionState.NEW) {
            }
            else if (iceConnectionState == PeerConnection.IceConnectionState.CHECKING) {
            }
            else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED
                    || iceConnectionState == PeerConnection.IceConnectionState.CLOSED
                    || iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                // This branch does not check closing, so destroy can run a second time; its null
                // checks make the repeat do nothing further.
                destroy();
            }
        }
        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        }
        @Override
        public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        }
        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.i(LOGTAG, "onIceConnectionReceivingChange");
        }
        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.i(LOGTAG, "Ice gathering: " + iceGatheringState);
        }
        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            Log.i(LOGTAG, "ice candidate " + iceCandidate);
            if (onIceCandidate != null)
                onIceCandidate.onCompleted(null, iceCandidate);
        }
        @Override
        public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }
        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Log.i(LOGTAG, "onIceCandidatesRemoved");
        }
        @Override
        public void onAddStream(final MediaStream stream) {
            // Kept so that isAudioVideo reports true for a connection that has only remote media.
            mediaStream = stream;
            if (onMediaStream != null)
                onMediaStream.onCompleted(null, stream);
        }
        @Override
        public void onRemoveStream(MediaStream mediaStream) {
        }
        @Override
        public void onDataChannel(final DataChannel dc) {
            // Channels opened by the remote side are tracked only after listenSockets has set this
            // slot.
            if (onDataChannel != null)
                onDataChannel.onCompleted(null, dc);

        }
        @Override
        public void onRenegotiationNeeded() {
            Log.i(LOGTAG, "onRenegotiationNeeded");
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }

        @Override
        public void onTrack(RtpTransceiver rtpTransceiver) {

        }
    };

    /**
     * allSockets holds every wrapped channel that is still alive, and outbound holds the idle
     * channels this side opened. outbound is used in FIFO order, so newSocket reuses the oldest
     * idle channel first.
     */
    ArrayList<WrappedDataChannel> allSockets = new ArrayList<>();
    ArrayList<WrappedDataChannel> outbound = new ArrayList<>();
    DataChannel pinger;

    /**
     * The pinger channel tracks whether the link is alive. connectCallback is completed once, on
     * the server thread, when the channel opens, and the connection is destroyed when it closes or
     * pc is gone.
     */
    void setupPinger(final DataChannel pinger, final SimpleFuture<RTCConnection> connectCallback) {
        this.pinger = pinger;

        final DataChannel.Observer observer = new DataChannel.Observer() {
            SimpleFuture<RTCConnection> callback = connectCallback;

            @Override
            public void onBufferedAmountChange(long l) {
            }

            @Override
            public void onStateChange() {
                if (closing)
                    return;
                if (pinger.state() == DataChannel.State.OPEN) {
                    manager.server.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nulling the callback after completing it means a later OPEN
                            // notification cannot complete the future a second time.
                            if (callback != null) {
                                callback.setComplete(RTCConnection.this);
                                callback = null;
                            }
                        }
                    });
                }
                // pc being null means destroy has already run elsewhere, so the pinger shuts down
                // together with the connection.
                if (pc == null || pinger.state() == DataChannel.State.CLOSED) {
                    destroy();
                    // Not yet created on the direct call below; the timer then stops on its own.
                    if (pingerTimer != null)
                        pingerTimer.cancel();
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
            }
        };
        pinger.registerObserver(observer);
        // Called once by hand after registering, so a channel that was already OPEN or CLOSED
        // before registration is still handled.
        observer.onStateChange();

        final Runnable send = new Runnable() {
            @Override
            public void run() {
                if (closing || pc == null || pinger.state() == DataChannel.State.CLOSED) {
                    pingerTimer.cancel();
                    return;
                }

                // Takes a pooled buffer of at least 16 bytes and writes 4 bytes. After flip the
                // position is 0 and the limit is 4, so exactly "ping" is sent.
                ByteBuffer buffer = ByteBufferList.obtain(16);
                buffer.put("ping".getBytes());
                buffer.flip();
                pinger.send(new DataChannel.Buffer(buffer, true));
            }
        };

        // The timer thread fires right away and then every 1000 ms, but it only posts send to the
        // server thread, so the channel is used from one thread. Both the timer task and send
        // cancel the timer once the connection is closing or gone.
        pingerTimer = new Timer("pinger");
        pingerTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (closing || pc == null) {
                    pingerTimer.cancel();
                    return;
                }
                manager.server.post(send);
            }
        }, 0, 1000);
    }
    Timer pingerTimer;

    /**
     * Remote-opened channels are wrapped, added to allSockets, and left waiting for their first
     * message, which carries the command.
     */
    void listenSockets() {
        onDataChannel = new FutureCallback<DataChannel>() {
            @Override
            public void onCompleted(Exception e, DataChannel dataChannel) {
                final WrappedDataChannel wsocket = new WrappedDataChannel(RTCConnection.this, dataChannel);

                allSockets.add(wsocket);
                recycleChannel(wsocket);
            }
        };
    }

    /**
     * Creates an ordered channel with the given label but does not wrap or track it. pc must be
     * set.
     */
    public DataChannel prepareChannel(String subprotocol) {
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        return pc.createDataChannel(subprotocol, init);
    }

    /**
     * Does nothing when there is no audio track. Because the track starts disabled, this must be
     * called with false before any audio is sent.
     */
    public void setMicrophoneMute(boolean mute) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!mute);
        }
    }

    /**
     * Both tracks join the same "ARDAMS" stream id, with video added before audio. pc must be set.
     */
    public void addTracks(boolean enableAudio, SurfaceCapturer capturer) {
        List<String> msl = Collections.singletonList("ARDAMS");
        if (capturer != null) {
            videoCapturer = new RTCVideoCapturer(capturer);
            pc.addTrack(createVideoTrack(), msl);
        }

        if (enableAudio) {
            pc.addTrack(createAudioTrack(), msl);
        }
    }

    /**
     * The command is the first message on the channel, and the receiving side dispatches on it, so
     * it must not be empty. An idle outbound channel is reused first, oldest first. Otherwise a
     * new "gcm" channel is opened and the command is sent once it reaches OPEN; one that closes
     * first fails the callback.
     */
    public void newSocket(final String command, final FutureCallback<AsyncSocket> callback) {
        if (TextUtils.isEmpty(command))
            throw new AssertionError("RTC newSocket command must not be empty");

        manager.server.post(new Runnable() {
            @Override
            public void run() {
                // This check runs on the server thread because destroy nulls pc on that same
                // thread.
                if (pc == null || pc.signalingState() == PeerConnection.SignalingState.CLOSED) {
                    callback.onCompleted(new IOException("peerconnection is closed"), null);
                    return;
                }

                // A pooled channel was recycled after reaching OPEN, so the command can be sent at
                // once instead of waiting for a state change.
                if (outbound.size() > 0) {
                    WrappedDataChannel dc = outbound.get(0);
                    dc.unbind();
                    outbound.remove(dc);
                    sendString(dc.dc, command);
                    RTCSocket socket = new RTCSocket(RTCConnection.this, dc);
                    callback.onCompleted(null, socket);
                    return;
                }

                DataChannel.Init init = new DataChannel.Init();
                init.ordered = true;
                // The channel is marked outbound so recycleChannel will later return it to the
                // pool. It joins allSockets right away, so destroy unregisters it even if it never
                // opens.
                final WrappedDataChannel wrappedDataChannel = new WrappedDataChannel(RTCConnection.this, pc.createDataChannel("gcm", init));
                wrappedDataChannel.outbound = true;
                allSockets.add(wrappedDataChannel);
                wrappedDataChannel.onStateChange = new Runnable() {
                    @Override
                    public void run() {
                        // A channel that closes before it ever opens fails the callback and never
                        // hands out a socket.
                        if (wrappedDataChannel.dc.state() == DataChannel.State.OPEN) {
                            wrappedDataChannel.unbind();
                            sendString(wrappedDataChannel.dc, command);

                            RTCSocket socket = new RTCSocket(RTCConnection.this, wrappedDataChannel);
                            callback.onCompleted(null, socket);
                        }
                        else if (wrappedDataChannel.dc.state() == DataChannel.State.CLOSED) {
                            callback.onCompleted(new IOException("data channel closed"), null);
                        }
                    }
                };

            }
        });
    }

    /**
     * Puts a channel back into the idle state. An outbound channel goes into the pool for
     * newSocket to reuse, and any channel that closes while idle is unregistered. An inbound
     * channel waits for its next message, which is read as the command for a new socket.
     */
    void recycleChannel(final WrappedDataChannel wrappedDataChannel) {
        wrappedDataChannel.unbind();
        if (wrappedDataChannel.outbound)
            outbound.add(wrappedDataChannel);
        wrappedDataChannel.onStateChange = new Runnable() {
            @Override
            public void run() {
                if (wrappedDataChannel.dc.state() == DataChannel.State.CLOSED)
                    wrappedDataChannel.unregister();
            }
        };

        wrappedDataChannel.onMessage = new ValueCallback<ByteBuffer>() {
            @Override
            public void onResult(ByteBuffer buffer) {
                // Cleared first so that only the first message is read as a command; later data is
                // left to the RTCSocket.
                wrappedDataChannel.onMessage = null;
                // The remote side never starts a stream on a channel this side opened, so a
                // message on an idle outbound channel breaks that rule.
                if(wrappedDataChannel.outbound)
                    throw new AssertionError("unexpected message from outbound channel");

                ByteBufferList bb = new ByteBufferList(buffer);
                String command = bb.readString();

                RTCSocket socket = new RTCSocket(RTCConnection.this, wrappedDataChannel);
                openSocketCallback.onOpenSocket(command, socket);
            }
        };
    }

    public String getLocalPort() {
        return this.srcPort;
    }

    /**
     * Drops the channel from both lists; it is not an error if the channel was in only one of
     * them.
     */
    void removeChannel(WrappedDataChannel channel) {
        allSockets.remove(channel);
        outbound.remove(channel);
    }

    /**
     * The last byte of each message flags whether the remote end is done;
     * once a message ending in 1 arrives, the channel is recycled.
     */
    void waitForEof(final WrappedDataChannel wrappedDataChannel) {
        wrappedDataChannel.unbind();
        wrappedDataChannel.onMessage = new ValueCallback<ByteBuffer>() {
            @Override
            public void onResult(ByteBuffer buffer) {
                // The message must not be empty. For a 5-byte message whose byte at index 4 is 1,
                // fin is true and the channel is recycled. Any other last byte keeps it waiting.
                boolean fin = buffer.get(buffer.limit() - 1) == 1;
                if (fin) {
                    recycleChannel(wrappedDataChannel);
                }
            }
        };
    }
}
