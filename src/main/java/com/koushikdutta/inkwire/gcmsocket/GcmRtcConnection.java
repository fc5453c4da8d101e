/*
 * Wraps one WebRTC peer connection, tracked by key in the manager's connection map, and
 * multiplexes sockets over its data channels. newSocket either reuses an idle channel this side
 * opened or opens a new one, then sends the command string. Channels opened by the peer are read
 * for their first message, which is passed as the command to the open-socket callback. A pinger
 * channel sends "ping" every second, reports the connect callback once it opens, and calls destroy
 * when it or the peer connection closes. destroy tears everything down on the manager's server and
 * then fires closedCallback.
 */
package com.koushikdutta.inkwire.gcmsocket;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ValueCallback;
import com.koushikdutta.async.future.FutureCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class GcmRtcConnection {
    private static final String LOGTAG = "Inkwire";
    // Track id passed to createAudioTrack in addAudioTrack.
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    GcmRtcManager manager;

    // config
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";

    public void setOpenSocketCallback(OpenSocketCallback openSocketCallback) {
        this.openSocketCallback = openSocketCallback;
    }

    // Receives each inbound socket together with the command string the peer sent as its first
    // message. It must be set before an inbound channel delivers that message, because
    // recycleChannel calls it directly.
    public interface OpenSocketCallback {
        void onOpenSocket(String name, AsyncSocket socket);
    }

    OpenSocketCallback openSocketCallback;

    // Forwards peer connection events to the optional hook fields. A CLOSED signaling state starts
    // teardown unless destroy has already set closing.
    PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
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
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        }

        // Each locally gathered candidate goes to onIceCandidate if it is set. Nothing is
        // buffered, so candidates gathered before the hook is assigned are dropped.
        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            if (onIceCandidate != null)
                onIceCandidate.onCompleted(null, iceCandidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            if (onMediaStream != null)
                onMediaStream.onCompleted(null, mediaStream);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {

        }

        // Channels opened by the remote side arrive here. listenSockets installs the hook that
        // wraps and tracks them; until then they are ignored.
        @Override
        public void onDataChannel(DataChannel dataChannel) {
            if (onDataChannel != null)
                onDataChannel.onCompleted(null, dataChannel);
        }

        @Override
        public void onRenegotiationNeeded() {

        }
    };

    Timer pingerTimer;
    DataChannel pinger;

    SessionDescription remoteDesc;
    String key;

    PeerConnection pc;
    AudioTrack localAudioTrack;
    AudioSource audioSource;
    MediaStream mediaStream;

    // Hooks fired by sdpObserver and pcObserver. Each is null-checked, so an unset hook simply
    // drops its event.
    FutureCallback<SessionDescription> onCreateSuccess;
    Runnable onSetSuccess;
    FutureCallback<IceCandidate> onIceCandidate;
    FutureCallback<MediaStream> onMediaStream;
    FutureCallback<DataChannel> onDataChannel;

    // Shared by the create and set SDP calls. Success goes to onCreateSuccess or onSetSuccess;
    // failures are only logged, so a caller waiting on either hook gets no call when an operation
    // fails.
    SdpObserver sdpObserver = new SdpObserver() {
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

        @Override
        public void onCreateFailure(String s) {
            Log.e(LOGTAG, "onCreateFailure");
        }

        @Override
        public void onSetFailure(String s) {
            Log.e(LOGTAG, "onSetFailure");
        }
    };

    // pc is not assigned here, so addCandidates, addAudioTrack, prepareChannel and newSocket need
    // it set first.
    GcmRtcConnection(GcmRtcManager manager, String key) {
        this.manager = manager;
        this.key = key;
    }

    // Expects a "candidates" array of objects with sdpMid, sdpMLineIndex and candidate. By
    // optString and optInt semantics, a missing sdpMid becomes null, a missing index becomes 0 and
    // a missing candidate string becomes "". For example, {"sdpMLineIndex":1,"candidate":"..."}
    // yields mid null and index 1.
    void addCandidates(JSONObject message) {
        JSONArray candidates = message.optJSONArray("candidates");
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject candidate = candidates.optJSONObject(i);
            pc.addIceCandidate(new IceCandidate(candidate.optString("sdpMid", null), candidate.optInt("sdpMLineIndex"), candidate.optString("candidate")));
        }
    }

    // Set synchronously so observer callbacks and the pinger stop reacting at once, before the
    // posted teardown runs.
    boolean closing;
    public void destroy() {
        closing = true;
        // Teardown runs on the manager's server, alongside the other posted work that touches the
        // channel lists and pc. Calling destroy again is harmless: later runs find the fields
        // already null.
        manager.server.postImmediate(new Runnable() {
            @Override
            public void run() {
                Log.i(LOGTAG, "GcmRtcConnection closing");
                manager.connections.remove(key);

                outbound.clear();

                if (pinger != null) {
                    Log.i(LOGTAG, "Disposing pinger");
                    pinger.unregisterObserver();
                    pinger.dispose();
                    pinger = null;
                }

                Log.i(LOGTAG, "Disposing data channels");
                for (WrappedDataChannel dc: new ArrayList<>(allSockets)) {
                    dc.unregister();
                }
                allSockets.clear();
                if (pc != null) {
                    Log.i(LOGTAG, "Peerconnection disposed");
                    pc.dispose();
                    pc = null;
                }

                if (localAudioTrack != null) {
                    Log.i(LOGTAG, "Audio track  disposed");
                    localAudioTrack = null;
                }

                if (audioSource != null) {
                    Log.i(LOGTAG, "Disposing audio source");
                    audioSource.dispose();
                    audioSource = null;
                }

                if (mediaStream != null) {
                    Log.i(LOGTAG, "Disposing media stream");
                    mediaStream = null;
                }
                Log.i(LOGTAG, "GcmRtcConnection closed");
                // closedCallback is cleared before it is invoked, so it fires at most once even if
                // destroy runs repeatedly.
                CompletedCallback c = closedCallback;
                if (closedCallback != null) {
                    closedCallback = null;
                    c.onCompleted(null);
                }
            }
        });
    }

    public CompletedCallback closedCallback;

    // connectCallback fires once, posted to the server, the first time the pinger reaches OPEN. If
    // the pinger reaches CLOSED, or pc is null, the connection is destroyed.
    void setupPinger(final DataChannel pinger, FutureCallback<GcmRtcConnection> connectCallback) {
        this.pinger = pinger;
        DataChannel.Observer obs = new DataChannel.Observer() {
            // Kept in the observer so it can be nulled after its single use.
            FutureCallback<GcmRtcConnection> callback = connectCallback;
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
                            if (callback != null) {
                                callback.onCompleted(null, GcmRtcConnection.this);
                                callback = null;
                            }
                        }
                    });
                }

                // This is checked on every state change, including the call by hand at
                // registration. A connection set up with no pc is therefore destroyed at once.
                if (pc == null || pinger.state() == DataChannel.State.CLOSED) {
                    destroy();
                    // Not yet created on the call by hand below; the timer then stops on its own.
                    if (pingerTimer != null)
                        pingerTimer.cancel();
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {

            }
        };
        pinger.registerObserver(obs);
        // Run once by hand so that a channel already OPEN or CLOSED at registration is handled
        // without waiting for a state change.
        obs.onStateChange();

        // Sends the 4 bytes "ping" as a binary message. The buffer holds 16 bytes, but flip sets
        // its limit to 4, so only those bytes are sent. Once the connection is closing or the
        // pinger has closed, the timer is cancelled instead.
        final Runnable send = new Runnable() {
            @Override
            public void run() {
                if (!closing && pc != null && pinger.state() != DataChannel.State.CLOSED) {
                    ByteBuffer b = ByteBufferList.obtain(16);
                    b.put("ping".getBytes());
                    b.flip();
                    DataChannel.Buffer bb = new DataChannel.Buffer(b, true);
                    pinger.send(bb);
                }
                else {
                    pingerTimer.cancel();
                }
            }
        };

        pingerTimer = new Timer("pinger");
        // The timer thread fires immediately and then every 1000 ms. It only posts send, so the
        // channel itself is touched on the manager's server.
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

    // allSockets holds every wrapped channel of this connection. outbound holds only idle channels
    // this side opened, which newSocket can reuse.
    ArrayList<WrappedDataChannel> allSockets = new ArrayList<>();
    ArrayList<WrappedDataChannel> outbound = new ArrayList<>();

    // Must be called for peer-opened channels to be accepted. Each one is wrapped, tracked in
    // allSockets and set to wait for its command message.
    void listenSockets() {
        onDataChannel = new FutureCallback<DataChannel>() {
            @Override
            public void onCompleted(Exception e, DataChannel result) {
                WrappedDataChannel dc = new WrappedDataChannel(GcmRtcConnection.this, result);
                allSockets.add(dc);
                recycleChannel(dc);
            }
        };
    }

    // Puts a channel in drain mode: the last byte of each message flags end of stream. A message
    // ending in byte 1 returns the channel to idle via recycleChannel; messages ending in any
    // other value are discarded.
    void waitForEof(final WrappedDataChannel dc) {
        dc.unbind();
        dc.onMessage = new ValueCallback<ByteBuffer>() {
            @Override
            public void onResult(ByteBuffer buf) {
                boolean eof = buf.get(buf.limit() - 1) == 1;
                if (eof) {
                    recycleChannel(dc);
                }
            }
        };
    }

    // Drops the channel from both lists, so it is neither reused nor unregistered by destroy.
    void removeChannel(WrappedDataChannel dc) {
        dc.unbind();
        allSockets.remove(dc);
        outbound.remove(dc);
    }

    // Returns a channel to idle. An outbound channel joins the reuse list, and any channel is
    // removed if it reaches CLOSED. On an inbound channel, the first message names the new socket.
    void recycleChannel(final WrappedDataChannel dc) {
        dc.unbind();
        if (dc.outbound) {
            outbound.add(dc);
        }
        dc.onStateChange = new Runnable() {
            @Override
            public void run() {
                if (dc.dc.state() == DataChannel.State.CLOSED)
                    removeChannel(dc);
            }
        };
        dc.onMessage = new ValueCallback<ByteBuffer>() {
            @Override
            public void onResult(ByteBuffer buf) {
                // Cleared first so that only the first message is treated as a command.
                dc.onMessage = null;
                if (dc.outbound)
                    throw new AssertionError("unexpected message from outbound channel");
                ByteBufferList bb = new ByteBufferList(buf);
                String command = bb.readString();

                GcmSocket socket = new GcmSocket(GcmRtcConnection.this, dc);
                openSocketCallback.onOpenSocket(command, socket);
            }
        };
    }

    // Returns silently if pc is gone or the channel is closed. The command goes out as binary
    // bytes in the platform default charset.
    private void sendString(DataChannel dc, String command) {
        if (pc == null || dc.state() == DataChannel.State.CLOSED) {
            return;
        }

        byte[] bytes = command.getBytes();
        DataChannel.Buffer b = new DataChannel.Buffer(ByteBuffer.wrap(bytes), true);
        dc.send(b);
    }

    // Reuses an idle outbound channel when one exists; otherwise it opens a new ordered "gcm"
    // channel and sends the command once it is OPEN. Fails with IOException if the peer connection
    // is closed, or if the new channel closes before it opens.
    public void newSocket(final String command, final FutureCallback<AsyncSocket> callback) {
        manager.server.post(new Runnable() {
            @Override
            public void run() {
                if (pc == null || pc.signalingState() == PeerConnection.SignalingState.CLOSED) {
                    callback.onCompleted(new IOException("peerconnection is closed"), null);
                    return;
                }
                // The reused channel leaves outbound before use, so two sockets never share one
                // channel.
                if (outbound.size() > 0) {
                    final WrappedDataChannel dc = outbound.get(0);
                    dc.unbind();
                    outbound.remove(dc);
                    sendString(dc.dc, command);
                    GcmSocket socket = new GcmSocket(GcmRtcConnection.this, dc);
                    callback.onCompleted(null, socket);
                }
                else {
                    // The new channel goes into allSockets at once, so destroy unregisters it even
                    // if it never opens.
                    DataChannel.Init init = new DataChannel.Init();
                    init.ordered = true;
                    final WrappedDataChannel dc = new WrappedDataChannel(GcmRtcConnection.this, pc.createDataChannel("gcm", init));
                    // Marked outbound so that when the channel is recycled later, it joins the
                    // reuse list.
                    dc.outbound = true;
                    allSockets.add(dc);
                    dc.onStateChange = new Runnable() {
                        @Override
                        public void run() {
                            if (dc.dc.state() == DataChannel.State.OPEN) {
                                dc.unbind();
                                sendString(dc.dc, command);
                                GcmSocket socket = new GcmSocket(GcmRtcConnection.this, dc);
                                callback.onCompleted(null, socket);
                            }
                            else if (dc.dc.state() == DataChannel.State.CLOSED) {
                                callback.onCompleted(new IOException("data channel closed"), null);
                            }
                        }
                    };
                }
            }
        });
    }

    // True once addAudioTrack has created a source, and again false after destroy clears it.
    public boolean isAudio() {
        return audioSource != null;
    }

    // Does nothing without a local track. Muting disables the track rather than the system
    // microphone.
    public void setMicrophoneMute(boolean mute) {
        if (localAudioTrack!=null)
            localAudioTrack.setEnabled(!mute);
    }

    // Returns early if a stream already exists, so only one audio stream is ever added. The track
    // starts disabled, so audio stays muted until setMicrophoneMute(false). The system audio mode
    // is switched to in-communication with the speakerphone on.
    public void addAudioTrack() {
        if (mediaStream != null)
            return;

        MediaConstraints audioConstraints = new MediaConstraints();
        audioSource = manager.factory.createAudioSource(audioConstraints);
        localAudioTrack = manager.factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(false);

        mediaStream = manager.factory.createLocalMediaStream("ARDAMS");
        mediaStream.addTrack(localAudioTrack);
        pc.addStream(mediaStream);

        AudioManager am = (AudioManager)manager.context.getSystemService(Context.AUDIO_SERVICE);
        am.setMicrophoneMute(false);
        am.setSpeakerphoneOn(true);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    // Creates an ordered channel with the given label but does not wrap or track it, so the caller
    // owns it and destroy does not unregister it.
    public DataChannel prepareChannel(String label) {
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        return pc.createDataChannel(label, init);
    }
}
