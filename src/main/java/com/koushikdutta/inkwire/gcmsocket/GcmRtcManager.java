/*
 * Sets up WebRTC peer connections whose signaling travels as push messages, through Firebase Cloud
 * Messaging or, for ids starting with web:, through a web push relay. connect builds an offering
 * connection with a random local port, setupPeerConnection batches its ICE candidates together
 * with the local description, and sendGcm delivers each batch. On the other side onMessage routes
 * offers to the listener registered for the destination port and answers to the pending
 * connection, and incoming applies them. Connections live in a table keyed by local port, remote
 * port and peer id, and most of the work is posted to the AsyncServer thread.
 */
package com.koushikdutta.inkwire.gcmsocket;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.ValueCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.virtualdisplay.ThrottleTimeout;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

public class GcmRtcManager {
    private static final String LOGTAG = "Inkwire";
    Context context;
    PeerConnectionFactory factory;
    AsyncServer server;
    String senderId;
    String authorization;
    PeerConnection.RTCConfiguration rtcc;
    /**
     * Resolves to this device's own push token, which goes out as src in every signaling message
     * so the peer can reply to it.
     */
    Future<String> token;
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

    /**
     * Stores the settings and schedules creation of the factory on the server thread; factory
     * stays null until that posted task runs, so peer connections can only be created by work that
     * runs after it there.
     */
    public GcmRtcManager(Context context, Future<String> token, AsyncServer server, String senderId, String authorization, PeerConnection.RTCConfiguration rtcc) {
        this.context = context;
        this.server = server;
        this.senderId = senderId;
        this.authorization = authorization;
        this.rtcc = rtcc;
        this.token = token;

        server.post(new Runnable() {
            @Override
            public void run() {
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                options.disableNetworkMonitor = true;

                PeerConnectionFactory.initializeInternalTracer();
                // WebRTC's internal trace is captured into the app file webrtc.txt until destroy
                // stops it.
                PeerConnectionFactory.startInternalTracingCapture(context.getFileStreamPath("webrtc.txt").getAbsolutePath());
                factory.initializeFieldTrials("");

                factory = new PeerConnectionFactory(options);
            }
        });
    }

    /**
     * Tears down every connection and then the factory on the server thread through postImmediate;
     * disposal and the end of tracing happen only when a factory exists.
     */
    public void destroy() {
        server.postImmediate(new Runnable() {
            @Override
            public void run() {
                Log.i(LOGTAG, "GCM Manager shutting down");
                // Iterates over a copy so that any change conn.destroy makes to the table cannot
                // disturb the loop.
                ArrayList<GcmRtcConnection> conns = new ArrayList<>(connections.values());
                for (GcmRtcConnection conn: conns) {
                    conn.destroy();
                }
                connections.clear();
                Log.i(LOGTAG, "factory disposed");
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                    PeerConnectionFactory.stopInternalTracingCapture();
                    PeerConnectionFactory.shutdownInternalTracer();
                }
            }
        });
    }

    /**
     * Listen callbacks keyed by local port, filled by listen and read when an offer arrives.
     */
    Hashtable<String, FutureCallback<GcmRtcConnection>> listeners = new Hashtable<>();
    /**
     * Live connections keyed by getKey, for example local port 1a, remote port 80 and peer id R
     * give the key 1a:80:R.
     */
    Hashtable<String, GcmRtcConnection> connections = new Hashtable<>();

    /**
     * Parameters are named from the sending side, and the result is srcPort, dstPort and the peer
     * id joined by colons; for received messages callers pass the ports swapped, so both
     * directions produce the same local:remote:peer key.
     */
    private static String getKey(String registrationId, String dstPort, String srcPort) {
        return srcPort + ":" + dstPort + ":" + registrationId;
    }

    /**
     * Applies a received signaling message on the server thread. An unknown key means a new offer,
     * so an answering peer connection is built and the offer set as remote description; a known
     * key without a remote description is the reply to our own offer; any other message only
     * brings more candidates.
     */
    private void incoming(final String src, final String srcPort, final String dstPort, JSONObject message, final FutureCallback<GcmRtcConnection> listenCallback) {
        GcmRtcConnection conn;
        final String key = getKey(src, srcPort, dstPort);
        conn = connections.get(key);
        if (conn == null) {
            final SimpleFuture<SessionDescription> desc = new SimpleFuture<>();
            // Ports are passed swapped here, so replies go to the offerer's srcPort and the key
            // matches the one computed above.
            conn = setupPeerConnection("answer", src, srcPort, dstPort, desc);
            final String sdp = message.optJSONObject("desc").optString("sdp");
            // Any occurrence of audio in the offer SDP adds a local audio track, so the answer
            // matches an audio call.
            if (sdp.indexOf("audio") != -1)
                conn.addAudioTrack();

            conn.remoteDesc = new SessionDescription(SessionDescription.Type.OFFER, sdp);
            final GcmRtcConnection _conn = conn;
            final PeerConnection pc = conn.pc;
            // A data channel opened by the offerer becomes the pinger, and the listener receives
            // the connection before listenSockets is called on it.
            conn.onDataChannel = new FutureCallback<DataChannel>() {
                @Override
                public void onCompleted(Exception e, DataChannel result) {
                    Log.i(LOGTAG, "Got RTC Pinger");
                    _conn.setupPinger(result, null);
                    listenCallback.onCompleted(null, _conn);
                    _conn.listenSockets();
                }
            };
            conn.onMediaStream = new FutureCallback<MediaStream>() {
                @Override
                public void onCompleted(Exception e, MediaStream result) {
                    Log.i(LOGTAG, "Got Media Stream");
                    listenCallback.onCompleted(null, _conn);
                }
            };
            // The answer can only be created after the remote offer is applied, so it starts from
            // the set-success hook; the hook clears itself first so a later success cannot start a
            // second answer.
            conn.onSetSuccess = new Runnable() {
                @Override
                public void run() {
                    _conn.onSetSuccess = null;
                    _conn.onCreateSuccess = new FutureCallback<SessionDescription>() {
                        @Override
                        public void onCompleted(Exception e, SessionDescription result) {
                            // Completing desc lets the candidate batches from setupPeerConnection
                            // include this answer's SDP.
                            desc.setComplete(result);
                            pc.setLocalDescription(_conn.sdpObserver, result);
                        }
                    };

                    pc.createAnswer(_conn.sdpObserver, createBasicConstraints(_conn.isAudio()));
                }
            };
            conn.pc.setRemoteDescription(conn.sdpObserver, conn.remoteDesc);
        }
        else if (conn.remoteDesc == null) {
            final String sdp = message.optJSONObject("desc").optString("sdp");
            conn.remoteDesc = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
            final PeerConnection pc = conn.pc;
            pc.setRemoteDescription(conn.sdpObserver, conn.remoteDesc);
        }
        else {
            // Later chunks of a split batch repeat the description, which is ignored here; only
            // their candidates are used.
            Log.i(LOGTAG, "More ice candidates received.");
        }

        // Runs after every branch, so candidates from the first message are added right after the
        // description is handed to the peer connection.
        conn.addCandidates(message);
    }

    /**
     * Sends one signaling message once the own token is known; the error passed to the token
     * callback is not checked. Ids starting with web: go to the push relay with the rest of the id
     * as channel, so web:ab12 gives channel ab12; all others go to the FCM send endpoint with the
     * server key. Both carry the same data fields, and a failed send is only logged, with no
     * retry.
     */
    void sendGcm(final String registrationId, final String dstPort, final String srcPort, final String type, final String message) {
        token.setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, final String token) {
                if (registrationId.startsWith("web:")) {
                    final JsonObject payload = new JsonObject();
                    payload.addProperty("channel", registrationId.substring(4));
                    final JsonObject data = new JsonObject();
                    data.addProperty("senderId", senderId);
                    data.addProperty("src", token);
                    data.addProperty("srcPort", srcPort);
                    data.addProperty("dstPort", dstPort);
                    data.addProperty("type", type);
                    data.addProperty("message", message);
                    payload.add("data", data);
                    Ion.with(context)
                            .load("https://push.example/send")
                            .setHeader("Origin", context.getPackageName())
                            .setJsonObjectBody(payload)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    if (e != null) {
                                        Log.e(LOGTAG, "GCM send error", e);
                                        return;
                                    }
                                }
                            });
                }
                else {
                    final JsonObject payload = new JsonObject();
                    payload.addProperty("to", registrationId);
                    final JsonObject data = new JsonObject();
                    data.addProperty("senderId", senderId);
                    data.addProperty("src", token);
                    data.addProperty("srcPort", srcPort);
                    data.addProperty("dstPort", dstPort);
                    data.addProperty("type", type);
                    data.addProperty("message", message);
                    payload.add("data", data);
                    Ion.with(context)
                            .load("https://fcm.googleapis.com/fcm/send")
                            .setHeader("Authorization", "key=" + authorization)
                            .setJsonObjectBody(payload)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    if (e != null) {
                                        Log.e(LOGTAG, "GCM send error", e);
                                        return;
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * audio true sets OfferToReceiveAudio to true; connect passes its own flag and the answering
     * side passes whether the connection has audio.
     */
    public static MediaConstraints createBasicConstraints(boolean audio) {
        // Constraints for creating offers and answers; video is never requested.
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", audio ? "true" : "false"));
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        return constraints;
    }

    /**
     * Creates the peer connection for one peer and port pair, registers it in connections before
     * any signaling so the reply can find it, and turns gathered ICE candidates into batched push
     * messages. type is offer or answer and is repeated in every batch, whose SDP is read from
     * desc.
     */
    GcmRtcConnection setupPeerConnection(final String type, final String registrationId, final String dstPort, final String srcPort, final Future<SessionDescription> desc) {
        final String key = getKey(registrationId, dstPort, srcPort);

        final GcmRtcConnection conn = new GcmRtcConnection(this, key);
        MediaConstraints pcConstraints = new MediaConstraints();
        // DTLS-SRTP key agreement is requested as an optional constraint.
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));

        final PeerConnection pc = factory.createPeerConnection(rtcc, pcConstraints, conn.pcObserver);
        conn.pc = pc;
        connections.put(key, conn);

        // Receives the candidates queued with postThrottled as a list; each list becomes one or
        // more messages holding this side's type and SDP plus a candidates array.
        final ThrottleTimeout<JsonObject> throttleTimeout = new ThrottleTimeout<>(server, 500, new ValueCallback<List<JsonObject>>() {
            @Override
            public void onResult(List<JsonObject> value) {
                final JsonObject message = new JsonObject();
                final JsonObject dd = new JsonObject();
                dd.addProperty("type", type);
                dd.addProperty("sdp", desc.tryGet().description);
                message.add("desc", dd);
                JsonArray candidates = new JsonArray();
                message.add("candidates", candidates);

                for (JsonObject candidate : value) {
                    candidates.add(candidate);

                    // split the candidates into messages of at most about 3200 characters
                    if (message.toString().length() > 3200) {
                        sendGcm(registrationId, dstPort, srcPort, type, message.toString());
                        candidates = new JsonArray();
                        message.add("candidates", candidates);
                    }
                }

                // Sends the remainder; an empty leftover, including the case of an empty list,
                // sends nothing.
                if (candidates.size() > 0)
                    sendGcm(registrationId, dstPort, srcPort, type, message.toString());
            }
        });

        // A null candidate is ignored; any other is reduced to sdpMid, sdpMLineIndex and the
        // candidate text and queued for the next batch.
        conn.onIceCandidate = new FutureCallback<IceCandidate>() {
            @Override
            public void onCompleted(Exception e, IceCandidate candidate) {
                if (candidate != null) {
                    JsonObject message = new JsonObject();
                    message.addProperty("sdpMid", candidate.sdpMid);
                    message.addProperty("sdpMLineIndex", candidate.sdpMLineIndex);
                    message.addProperty("candidate", candidate.sdp);

                    throttleTimeout.postThrottled(message);
                }
            }
        };

        return conn;
    }

    /**
     * Entry point for received push data, where message is itself a JSON string. Offers are
     * dropped unless a listener is registered for dstPort, answers unless a connection with the
     * matching key exists, and other types are ignored. Accepted messages go to incoming on the
     * server thread; a missing or malformed message field throws into the catch and is only
     * logged.
     */
    public void onMessage(RemoteMessage remoteMessage) {
        try {
            Map data = remoteMessage.getData();
            final JSONObject message = new JSONObject((String) data.get("message"));
            final String type = (String) data.get("type");
            final String src = (String) data.get("src");
            final String srcPort = (String) data.get("srcPort");
            final String dstPort = (String) data.get("dstPort");

            if ("offer".equals(type)) {
                final FutureCallback<GcmRtcConnection> listenCallback = listeners.get(dstPort);
                if (listenCallback == null) {
                    Log.w(LOGTAG, "Not listening on " + dstPort);
                    return;
                }
                server.post(new Runnable() {
                    @Override
                    public void run() {
                        incoming(src, srcPort, dstPort, message, listenCallback);
                    }
                });
            }
            else if ("answer".equals(type)) {
                // Same key formula as in incoming; the answer's dstPort is the random local port
                // chosen by connect.
                String key = getKey(src, srcPort, dstPort);
                final GcmRtcConnection conn = connections.get(key);
                if (conn == null) {
                    Log.e(LOGTAG, "Pending connection not found");
                    return;
                }
                server.post(new Runnable() {
                    @Override
                    public void run() {
                        // incoming only uses the listen callback when it creates a new connection,
                        // and the check above found this one already present.
                        incoming(src, srcPort, dstPort, message, null);
                    }
                });
            }
        }
        catch (Exception e) {
            Log.e(LOGTAG, "onMessage", e);
        }
    }

    /**
     * Registers the callback for offers arriving on port, replacing any earlier one for the same
     * port.
     */
    public void listen(String port, FutureCallback<GcmRtcConnection> listener) {
        listeners.put(port, listener);
    }

    /**
     * Starts an outgoing connection on the server thread and returns a future that the pinger
     * channel completes for data connections and the remote media stream completes for audio ones.
     */
    public Future<GcmRtcConnection> connect(final String registrationId, final String port, final boolean audio) {
        final SimpleFuture<GcmRtcConnection> ret = new SimpleFuture<>();
        server.post(new Runnable() {
            @Override
            public void run() {
                final SimpleFuture<SessionDescription> desc = new SimpleFuture<>();
                // The local port is a random 32-bit number written in hex, so 255 becomes ff; the
                // peer's answer targets it, and it forms the first part of the key.
                final GcmRtcConnection conn = setupPeerConnection("offer", registrationId, port, new BigInteger(32, new Random()).toString(16), desc);
                // The created offer completes desc, which the candidate batches read, and is then
                // set as the local description.
                conn.onCreateSuccess = new FutureCallback<SessionDescription>() {
                    @Override
                    public void onCompleted(Exception e, SessionDescription result) {
                        desc.setComplete(e, result);
                        conn.pc.setLocalDescription(conn.sdpObserver, result);
                    }
                };

                final Runnable doOffer = new Runnable() {
                    @Override
                    public void run() {
                        conn.pc.createOffer(conn.sdpObserver, createBasicConstraints(audio));
                    }
                };

                // For data the pinger channel is prepared before createOffer, so the offer
                // includes a data channel.
                if (!audio) {
                    conn.listenSockets();
                    // the pinger channel completes the returned future
                    conn.setupPinger(conn.prepareChannel("pinger"), ret.getCompletionCallback());
                    doOffer.run();
                }
                else {
                    // For audio the track is added before the offer, and the future completes with
                    // the connection, passing on any error, once the remote stream arrives.
                    conn.addAudioTrack();
                    conn.onMediaStream = new FutureCallback<MediaStream>() {
                        @Override
                        public void onCompleted(Exception e, MediaStream result) {
                            ret.setComplete(e, conn);
                        }
                    };
                    doOffer.run();
                }
            }
        });
        return ret;
    }
}
