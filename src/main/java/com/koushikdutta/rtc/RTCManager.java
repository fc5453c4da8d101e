/*
 * Sets up WebRTC peer connections between endpoints named by address and port, with offers,
 * answers and ICE candidates carried as push-message data and by pluggable signal transports.
 * Incoming data enters through the broadcast receiver or onMessage. It is matched to a port or
 * URI-scheme listener, or to a pending outgoing connection, and is then handled by incoming on the
 * AsyncServer thread. Outgoing calls go through connect, which builds an offer header, asks the
 * transports for a signal session and creates the peer connection. Connections live in a table
 * keyed by header strings, and received SDP is expanded by decompressSdp, the inverse of
 * compressSdp. The factory is built by a task the constructor posts to the server, so connections
 * can only be set up after it has run; destroy tears everything down.
 */
package com.koushikdutta.rtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.rtc.push.RTCWebSignalTransport;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class RTCManager {
    /**
     * Optional constraint added to every peer connection that setupPeerConnection creates.
     */
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    public static final String FIREBASE_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private static final String LOGTAG = "RTCManager";
    /**
     * Created asynchronously by the task the constructor posts to server, so it stays null until
     * that task runs; destroy sets it back to null.
     */
    PeerConnectionFactory factory;
    Context context;
    /**
     * Event loop to which connection setup, offer and answer handling and teardown are posted.
     */
    AsyncServer server;

    // Common SDP fragments are replaced by a backslash followed by a single-character key.
    static private final String[] dictionaryKeys = "0 1 2 3 4 5 6 7 8 9 a b c d e f g h i j k l m n o p q r s t u v w x y z".split(" ");
    /**
     * Maps each one-character key to the SDP fragment it replaces; filled once by the static block
     * below.
     */
    static private final HashMap<String, String> sdpDictionary = new HashMap<>();
    /**
     * Each entry takes the next unused key, so insertion order fixes the mapping: the first
     * fragment gets "0" and the eleventh gets "a"; a 37th entry would run past the key array.
     */
    static private void addDictionary(String s) {
        sdpDictionary.put(dictionaryKeys[sdpDictionary.size()], s);
    }
    static {
        addDictionary("a=rtpmap:");
        addDictionary("a=extmap:");
        addDictionary("a=rtcp-fb:");
        addDictionary("a=fmtp:");
        addDictionary("level-asymmetry-allowed=");
        addDictionary("packetization-mode=");
        addDictionary("profile-level-id=");
        addDictionary("90000");
        addDictionary("rtx/90000");
        addDictionary("H264/90000");
        addDictionary("transport-cc");
        addDictionary("x-google-profile-id");
        addDictionary("nack pli");
        addDictionary("goog-remb");
        addDictionary("ccm fir");
        addDictionary("telephone-event/");
        addDictionary("http://www.webrtc.org/experiments/rtp-hdrext/");
        addDictionary("urn:ietf:params:rtp-hdrext:toffset");
        addDictionary("http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time");
        addDictionary("urn:3gpp:video-orientation");
        addDictionary("http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01");
        addDictionary("http://www.webrtc.org/experiments/rtp-hdrext/playout-delay");
        addDictionary("http://www.webrtc.org/experiments/rtp-hdrext/video-content-type");
        addDictionary("http://www.webrtc.org/experiments/rtp-hdrext/video-timing");
        addDictionary("http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01");
    }

    /**
     * Replaces every dictionary fragment with a backslash and its key, for example "a=rtpmap:111"
     * becomes "\0111".
     */
    public static String compressSdp(String sdp) {
        // Doubling existing backslashes first keeps a literal backslash from being read back as a
        // key, e.g. "a\b" becomes "a\\b".
        String ret = sdp.replace("\\", "\\\\");
        for (String key: sdpDictionary.keySet()) {
            String value = sdpDictionary.get(key);
            ret = ret.replace(value, "\\" + key);
        }
        return ret;
    }

    /**
     * Inverse of compressSdp: for "\0111" it reads the backslash, takes "0" as the key, emits
     * "a=rtpmap:" and then copies "111".
     */
    public static String decompressSdp(String sdp) {
        // Read left to right: a backslash escapes the character after it, which is a key or a backslash.
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < sdp.length(); i++) {
            String c = sdp.substring(i, i + 1);
            // A backslash in the last position has nothing to escape and is appended unchanged.
            if (c.equals("\\") && i + 1 < sdp.length()) {
                String key = sdp.substring(++i, i + 1);
                // The pre-increment consumes the escaped character so the loop skips it; a key
                // missing from the dictionary, such as an escaped backslash, is emitted as itself.
                c = sdpDictionary.getOrDefault(key, key);
            }
            ret.append(c);
        }
        return ret.toString();
    }

    /**
     * Set by registerReceiver; while it is null, unregisterReceiver does nothing.
     */
    BroadcastReceiver receiver;

    /**
     * Listens for push-message broadcasts carrying a RemoteMessage under the "remoteMessage" extra
     * and feeds them to onMessage; broadcasts without that extra are ignored.
     */
    public void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RemoteMessage remoteMessage = intent.getParcelableExtra("remoteMessage");
                if (remoteMessage == null)
                    return;
                onMessage(remoteMessage);
            }
        };
        IntentFilter filter = new IntentFilter(FIREBASE_MESSAGING_EVENT);
        // Below 33 only senders that hold the app's signature permission reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.C2D_MESSAGE", null);
    }

    public void unregisterReceiver() {
        if (receiver == null)
            return;
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    /**
     * A null message or a null data map is dropped; otherwise the data map goes to the map
     * overload.
     */
    public void onMessage(RemoteMessage remoteMessage) {
        if (remoteMessage == null)
            return;
        Map<String, String> data = remoteMessage.getData();
        if (data == null)
            return;
        onMessage(data);
    }

    /**
     * The "message" field is JSON holding the description and candidates, and the other fields
     * become the header. Offers are routed to a listener and answers to a pending outgoing
     * connection; other types are ignored. Any failure, such as missing or malformed JSON, is
     * logged and the message is dropped.
     */
    public void onMessage(Map<String, String> data) {
        try {
            JSONObject desc = new JSONObject(data.get("message"));

            String type = data.get("type");
            String src = data.get("src");
            String srcPort = data.get("srcPort");
            String dst = data.get("dst");
            String dstPort = data.get("dstPort");
            String senderId = data.get("senderId");
            RTCMessageHeader header = new RTCMessageHeader(type, senderId, dst, dstPort, src, srcPort);

            if ("offer".equals(type)) {
                final RTCConnectionCallback listener = listeners.get(dstPort);
                RTCSchemeConnectionCallback schemeListener = null;
                // The do/while(false) block lets break jump to the callback choice below. With no
                // exact-port listener, dstPort is parsed as a URI and its scheme picks a scheme
                // listener; a missing listener or a refused URI drops the offer without a log.
                do {
                    // A port registered with listen() takes the offer whatever its scheme.
                    if (listener != null)
                        break;
                    try {
                        final Uri uri = Uri.parse(dstPort);
                        schemeListener = schemeListeners.get(uri.getScheme());
                        if (schemeListener == null)
                            return;
                        if (!schemeListener.shouldAccept(uri))
                            return;
                    } catch (Exception e) {
                        // A URI parse failure leaves both callbacks null, so the offer falls
                        // through to the warning below.
                        Log.e(LOGTAG, "Error while checking listen scheme", e);
                        break;
                    }
                } while (false);

                RTCConnectionCallback callback;
                if (listener != null)
                    callback = listener;
                else if (schemeListener != null)
                    callback = schemeListener;
                else
                    callback = null;

                if (callback != null) {
                    final RTCConnectionCallback cb = callback;
                    // The offer is handled on the server thread, where the factory and the
                    // connection table are used.
                    server.post(() -> incoming(header, desc, cb));
                }
                else {
                    Log.w(LOGTAG, "Not listening on " + dstPort);
                }
            } else if ("answer".equals(type)) {
                // The outgoing connection was stored under its offer header's key. An answer whose
                // header swaps source and destination gives that same string as its reverse key:
                // the offer key "A:1f:cam:B" is matched by an answer with dst A, dstPort 1f,
                // srcPort cam and src B.
                String key = header.getReverseKey();

                RTCConnection connection = connections.get(key);
                if (connection == null) {
                    reportError("Pending connection not found");
                    return;
                }

                // No listener is needed here, because incoming finds the existing connection and
                // only applies the answer and candidates.
                server.post(() -> incoming(header, desc, null));
            }
        }
        catch (Exception e) {
            Log.e(LOGTAG, "onMessage", e);
        }
    }

    /**
     * Tried in list order by setupPeerConnection; the first whose newSession returns non-null
     * carries that connection's signalling.
     */
    ArrayList<RTCSignalTransport> signalTransports = new ArrayList<>();

    /**
     * Offer callbacks keyed by the exact destination port string, checked before scheme listeners.
     */
    Hashtable<String, RTCConnectionCallback> listeners = new Hashtable<>();
    /**
     * Offer callbacks keyed by the URI scheme of the destination port, used only when no
     * exact-port listener matches.
     */
    Hashtable<String, RTCSchemeConnectionCallback> schemeListeners = new Hashtable<>();

    /**
     * Live connections keyed by getKey() of the header they were set up with; incoming finds them
     * by the reverse key of later messages.
     */
    Hashtable<String, RTCConnection> connections = new Hashtable<>();
    /**
     * Registering the same port again replaces the earlier callback.
     */
    public void listen(String port, RTCConnectionCallback callback) {
        listeners.put(port, callback);
    }

    /**
     * Registering the same scheme again replaces the earlier callback.
     */
    public void listenScheme(String scheme, RTCSchemeConnectionCallback callback) {
        schemeListeners.put(scheme, callback);
    }

    /**
     * ICE server configuration passed to every peer connection created here.
     */
    PeerConnection.RTCConfiguration rtcc;

    /**
     * Runs the WebRTC global initialization only once per process, however many managers are
     * built. The old trace file is deleted first, so the tracing that the constructor starts
     * writes a new one.
     */
    static void initialize(Context context) {
        if (hasInitialized)
            return;
        hasInitialized = true;
        context.getFileStreamPath("webrtc.txt").delete();
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext())
                        .setFieldTrials("")
                        .createInitializationOptions());
    }

    private static boolean hasInitialized;

    public RTCManager(Context context, AsyncServer server) {
        this(context, server, null, false);
    }

    public static PeerConnection.RTCConfiguration createConfiguration(String username, String password, String... urls) {
        return createConfiguration(username, password, Arrays.asList(urls));
    }

    /**
     * All URLs go into a single ICE server entry that shares one username and password.
     */
    public static PeerConnection.RTCConfiguration createConfiguration(String username, String password, List<String> urls) {
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urls);
        builder.setUsername(username);
        builder.setPassword(password);
        iceServers.add(builder.createIceServer());
        return new PeerConnection.RTCConfiguration(iceServers);
    }

    public static PeerConnection.RTCConfiguration createConfiguration(RTCManagerConfiguration config) {
        return createConfiguration(config.iceUsername, config.icePassword, config.iceServers);
    }

    /**
     * Used by the short constructor and whenever no configuration is given.
     */
    public static PeerConnection.RTCConfiguration createDefaultConfiguration() {
        return createConfiguration("foo", "bar", "turn:n0.relay.example", "turn:n1.relay.example");
    }

    /**
     * Holder for the ICE server URLs and their shared credentials, read by createConfiguration.
     */
    public static class RTCManagerConfiguration {
        public ArrayList<String> iceServers = new ArrayList<>();
        public String iceUsername;
        public String icePassword;
    }

    /**
     * Non-null only when the constructor is asked to create EGL, which adds the default video
     * encoder and decoder factories.
     */
    EglBase eglBase;

    /**
     * The one-time WebRTC init, the web signal transport, the ICE configuration and optional EGL
     * are set up immediately, while the factory is built on the server thread.
     */
    public RTCManager(Context context, AsyncServer server, RTCManagerConfiguration configuration, boolean initializeEgl) {
        initialize(context);
        this.context = context;
        this.server = server;
        // Added first, so it is the first transport tried for every new connection; transports
        // appended through getSignalTransports come after it.
        signalTransports.add(new RTCWebSignalTransport(context, server));

        if (configuration == null)
            rtcc = createDefaultConfiguration();
        else
            rtcc = createConfiguration(configuration);

        eglBase = initializeEgl ? EglBase.create() : null;
        server.post(new Runnable() {
            @Override
            public void run() {
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                options.disableNetworkMonitor = true;
                // Writes to the same file name that initialize deleted; destroy stops the capture.
                PeerConnectionFactory.startInternalTracingCapture(context.getFileStreamPath("webrtc.txt").getAbsolutePath());

                // Hardware echo cancellation and noise suppression are requested. Every audio
                // record or playback error below is logged with its kind and passed to
                // reportError.
                JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context.getApplicationContext())
                        .setUseHardwareAcousticEchoCanceler(true)
                        .setUseHardwareNoiseSuppressor(true);

                builder.setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                    @Override
                    public void onWebRtcAudioRecordError(String errorMessage) {
                        Log.e(LOGTAG, "onWebRtcAudioRecordError: " + errorMessage);
                        reportError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioRecordInitError(String errorMessage) {
                        Log.e(LOGTAG, "onWebRtcAudioRecordInitError: " + errorMessage);
                        reportError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                        Log.e(LOGTAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
                        reportError(errorMessage);
                    }
                });

                builder.setAudioTrackErrorCallback(new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                    @Override
                    public void onWebRtcAudioTrackError(String errorMessage) {
                        Log.e(LOGTAG, "onWebRtcAudioTrackError: " + errorMessage);
                        reportError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackInitError(String errorMessage) {
                        Log.e(LOGTAG, "onWebRtcAudioTrackInitError: " + errorMessage);
                        reportError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                        Log.e(LOGTAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
                        reportError(errorMessage);
                    }
                });
                AudioDeviceModule adm = builder.createAudioDeviceModule();

                PeerConnectionFactory.Builder factoryBuilder = PeerConnectionFactory.builder()
                        .setAudioDeviceModule(adm)
                        .setOptions(options);

                // Without EGL, no video codec factories are set on the builder.
                if (eglBase != null) {
                    factoryBuilder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(),  /* enableIntelVp8Encoder */true, /* enableH264HighProfile */true));
                    factoryBuilder.setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()));
                }

                // Assigned last, so factory becomes non-null only once the audio module and codecs
                // are in place.
                factory = factoryBuilder.createPeerConnectionFactory();
            }
        });

    }

    /**
     * Only logs the error; nothing is returned to callers.
     */
    private static void reportError(String error) {
        Log.e(LOGTAG, error);
    }

    /**
     * Picks a signal session, creates the peer connection with the DTLS constraint, stores it
     * under header.getKey() and wires local ICE candidates to the session. answer is the future
     * that will hold this side's local description. Returns null, with nothing stored, when no
     * transport accepts the header.
     */
    RTCConnection setupPeerConnection(RTCMessageHeader header, Future<SessionDescription> answer) {
        RTCSignalSession signal = null;
        for (RTCSignalTransport transport: signalTransports) {
            signal = transport.newSession(header);
            if (signal != null)
                break;
        }
        if (signal == null) {
            Log.w(LOGTAG, "No corresponding RTC transport for " + header);
            return null;
        }
        final RTCSignalSession signalSession = signal;

        String key = header.getKey();
        RTCConnection pc = new RTCConnection(this, key, header.dst, header.srcPort, header.dstPort);

        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.optional.add(
                new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));

        // Needs factory, so this only works once the constructor's posted task has run.
        pc.pc = factory.createPeerConnection(rtcc, mediaConstraints, pc.pcObserver);
        // Stored before any offer or answer is made, so messages arriving for this key find it.
        connections.put(key, pc);
        // Each local candidate is sent as sdpMid, sdpMLineIndex and candidate fields, or as null
        // when none is given, together with the local SDP. Both connect and incoming complete
        // answer before calling setLocalDescription, and candidate gathering only starts after
        // that call.
        pc.onIceCandidate = (e, ice) -> {
            JsonObject cand = null;
            if (ice != null) {
                cand = new JsonObject();
                cand.addProperty("sdpMid", ice.sdpMid);
                cand.addProperty("sdpMLineIndex", ice.sdpMLineIndex);
                cand.addProperty("candidate", ice.sdp);
            }
            String sdp = answer.tryGet().description;
            signalSession.onIceCandidate(sdp, cand);
        };


        return pc;
    }

    /**
     * Audio reception is requested only when audioVideo is true, and video reception is always
     * declined: createBasicConstraints(true) gives OfferToReceiveAudio true and
     * OfferToReceiveVideo false.
     */
    public static MediaConstraints createBasicConstraints(boolean audioVideo) {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", audioVideo ? "true" : "false"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        return sdpMediaConstraints;
    }

    /**
     * Starts an outgoing connection on the server thread and returns a future for it. Without
     * audioVideo, a "pinger" data channel is added and the future is handed to setupPinger. With
     * audioVideo, local tracks are added and the future completes when a remote media stream
     * arrives. The future fails at once when no transport accepts the header.
     */
    public Future<RTCConnection> connect(String senderId, String dst, String src, String dstPort, boolean audioVideo) {
        SimpleFuture<RTCConnection> ret = new SimpleFuture<>();
        server.post(() -> {
            SimpleFuture<SessionDescription> answer = new SimpleFuture<>();
            // Holds 32 random bits in hex, e.g. "9c41f0a2" with leading zeros dropped, used as the
            // source port so repeated connects to one destination usually get different keys.
            String connectionGuid = new BigInteger(32, new Random()).toString(16);
            final RTCMessageHeader header = new RTCMessageHeader("offer", senderId, dst, dstPort, src, connectionGuid);

            RTCConnection pc = setupPeerConnection(header, answer);
            if (pc == null) {
                ret.setComplete(new Exception("No corresponding RTC transport for " + header));
                return;
            }
            // The local offer completes answer before setLocalDescription, because the ICE
            // forwarding in setupPeerConnection reads that future.
            pc.onCreateSuccess = (e, sdp) -> {
                answer.setComplete(e, sdp);
                pc.pc.setLocalDescription(pc.sdpObserver, sdp);
            };

            Runnable doIt = () -> {
                pc.pc.createOffer(pc.sdpObserver, createBasicConstraints(audioVideo));
            };

            if (!audioVideo) {
                pc.listenSockets();
                // The data channel is created before createOffer so that the offer includes it.
                DataChannel channel = pc.prepareChannel("pinger");
                pc.setupPinger(channel, ret);
                doIt.run();
            }
            else {
                // Tracks are added before createOffer so that they are part of the offer.
                pc.addTracks(true, null);
                pc.onMediaStream = (e, mediaStream) -> ret.setComplete(e, pc);
                doIt.run();
            }
        });

        return ret;
    }

    /**
     * With no connection under the reverse key, the message is a new offer: an answering
     * connection is created under a swapped header, the remote offer is set and an answer follows.
     * With an existing connection, the first message supplies the remote answer and later ones
     * only carry candidates.
     */
    private void incoming(RTCMessageHeader header, JSONObject desc, RTCConnectionCallback callback) {
        Log.i(LOGTAG, desc.toString());

        String key = header.getReverseKey();

        RTCConnection pc = connections.get(key);
        if (pc == null) {
            SimpleFuture<SessionDescription> answer = new SimpleFuture<>();
            // Swapping source and destination makes this header's key equal the offer's reverse
            // key. An offer from A:1f to B:cam is stored as "B:cam:1f:A", which later messages of
            // that offer look up.
            RTCMessageHeader answerHeader = new RTCMessageHeader("answer", header.senderId, header.src, header.srcPort, header.dst, header.dstPort);
            pc = setupPeerConnection(answerHeader, answer);
            if (pc == null)
                return;
            // The offer SDP sits in compressed form under desc.sdp.
            JSONObject descObj = desc.optJSONObject("desc");
            String sdp = decompressSdp(descObj.optString("sdp"));
            // Called before the remote description is set; if pc.pc is null afterwards, handling
            // ends and no answer is sent.
            callback.addTracks(pc, header, desc);
            if (pc.pc == null)
                return;
            pc.remoteDesc = new SessionDescription(SessionDescription.Type.OFFER, sdp);
            RTCConnection finalPc = pc;
            PeerConnection finalPeerConnection = pc.pc;
            // A data channel from the offerer calls setupPinger, completes the callback and calls
            // listenSockets; a remote media stream completes the callback too.
            pc.onDataChannel = (e, channel) -> {
                Log.i(LOGTAG, "Got RTC Pinger");
                finalPc.setupPinger(channel, null);
                callback.onCompleted(null, finalPc);
                finalPc.listenSockets();
            };
            pc.onMediaStream = (e, mediaStream) -> {
                Log.i(LOGTAG, "Got Media Stream");
                callback.onCompleted(null, finalPc);
            };

            // Runs when a description set succeeds. It clears itself first, so only one answer is
            // created even if the shared sdpObserver reports further successes.
            pc.onSetSuccess = () -> {
                finalPc.onSetSuccess = null;
                finalPc.onCreateSuccess = (e, sessionDescription) -> {
                    answer.setComplete(sessionDescription);
                    finalPeerConnection.setLocalDescription(finalPc.sdpObserver, sessionDescription);
                };
                // The answer's constraints follow this connection's own isAudioVideo rather than
                // the offer.
                finalPeerConnection.createAnswer(finalPc.sdpObserver, createBasicConstraints(finalPc.isAudioVideo()));
            };

            pc.pc.setRemoteDescription(pc.sdpObserver, pc.remoteDesc);
        } else {
            // An existing connection without a remote description is an outgoing one waiting for
            // its answer, so this message's SDP is set as the ANSWER.
            if (pc.remoteDesc == null) {
                JSONObject descObj = desc.optJSONObject("desc");
                String sdp = decompressSdp(descObj.optString("sdp"));
                pc.remoteDesc = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                pc.pc.setRemoteDescription(pc.sdpObserver, pc.remoteDesc);
            }
            else {
                Log.i(LOGTAG, "More ice candidates received.");
            }
        }

        // Runs for new and existing connections alike, so candidates are applied from the first
        // message and from every later one.
        pc.addCandidates(desc);
    }


    /**
     * Connections and the factory are torn down in a task given to postImmediate. The receiver is
     * unregistered on the calling thread without waiting for that task.
     */
    public void destroy() {
        server.postImmediate(() -> {
            Log.i(LOGTAG, "RTC Manager shutting down");
            // Iterating a snapshot keeps the loop independent of any changes that a connection's
            // destroy makes to the table.
            ArrayList<RTCConnection> conns = new ArrayList<>(connections.values());
            for (RTCConnection pc : conns) {
                pc.destroy();
            }
            connections.clear();

            Log.i(LOGTAG, "factory disposed");
            // factory is null after an earlier destroy, so a repeated call skips disposal and the
            // tracing shutdown.
            if (factory != null) {
                factory.dispose();
                factory = null;
                PeerConnectionFactory.stopInternalTracingCapture();
                PeerConnectionFactory.shutdownInternalTracer();
            }
        });

        unregisterReceiver();
    }

    /**
     * Returns a copy, so changes to the list do not touch the table.
     */
    public List<RTCConnection> getConnections() {
        return new ArrayList<>(connections.values());
    }

    /**
     * Returns the live list: transports added to it are tried for later connections, after the
     * ones already present.
     */
    public List<RTCSignalTransport> getSignalTransports() {
        return signalTransports;
    }
}
