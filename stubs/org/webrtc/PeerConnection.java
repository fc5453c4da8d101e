// Stand-in for WebRTC's PeerConnection: links two connections inside this process.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each connection's descriptions carry its own session id (o= line); setting a remote description
 * pairs this connection with the one that id names. The two connect once each holds both
 * descriptions and a candidate of the other. SdpObserver results, Observer events and DataChannel
 * events all run on one signalling thread shared by the process, in the order the calls were made.
 * After close() this connection's observer gets no more events.
 */
public class PeerConnection {
    static final ExecutorService signaling = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    // Connections not yet closed, by session id.
    private static final Map<String, PeerConnection> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger ports = new AtomicInteger(50000);

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER,
        CLOSED
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

    public enum IceGatheringState {
        GATHERING,
        COMPLETE
    }

    public enum PeerConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onConnectionChange(PeerConnectionState newState);
        void onStandardizedIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onSelectedCandidatePairChanged(CandidatePairChangeEvent event);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
        void onTrack(RtpTransceiver transceiver);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final String sessionId = Long.toString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
    private final String ufrag = String.format("%08x", ThreadLocalRandom.current().nextInt());
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile boolean closed;

    // Track -> stream id; added at once from any thread, as the real addTrack is synchronous.
    private final Map<MediaStreamTrack, String> tracks = new LinkedHashMap<>();
    // Used on the signalling thread only.
    private final List<DataChannel> channels = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnection peer;
    private boolean gathered;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
        sessions.put(sessionId, this);
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (tracks) {
            tracks.put(track, streamIds.get(0));
        }
    }

    /**
     * The channel opens, and its other end reaches the peer's onDataChannel, once the connection is
     * up (at once if it already is) and both descriptions have an application section.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(DataChannel.State.CONNECTING);
        signaling.execute(() -> {
            channels.add(channel);
            if (connected)
                openChannel(channel);
        });
        return channel;
    }

    /**
     * Sections: audio when an audio track was added or the constraints ask to receive audio, video
     * likewise, and an application section when a data channel was created.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (closed)
                return;
            List<String> kinds = new ArrayList<>();
            if (msid("audio") != null || asks(constraints, "OfferToReceiveAudio"))
                kinds.add("audio");
            if (msid("video") != null || asks(constraints, "OfferToReceiveVideo"))
                kinds.add("video");
            if (!channels.isEmpty())
                kinds.add("application");
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(kinds)));
        });
    }

    // The answer has the sections of the remote offer, in its order.
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (closed)
                return;
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(sections(remoteDescription))));
        });
    }

    /**
     * The first one also gathers: one host candidate on 127.0.0.1 per section, after onSetSuccess.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            if (closed)
                return;
            localDescription = sdp;
            changeSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (!gathered) {
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                int count = sections(sdp).size();
                for (int i = 0; i < count; i++) {
                    observer.onIceCandidate(new IceCandidate(String.valueOf(i), i, "candidate:" + (i + 1)
                            + " 1 udp 2122260223 127.0.0.1 " + ports.incrementAndGet()
                            + " typ host generation 0 ufrag " + ufrag + " network-id 1"));
                }
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            tryConnect();
        });
    }

    /**
     * Pairs this connection with the one whose session id the description names. Each stream that
     * the description's tracks name raises onAddStream, before onSetSuccess.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            if (closed)
                return;
            remoteDescription = sdp;
            peer = sessions.get(value(sdp, "o=").split(" ")[1]);
            changeSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            Set<String> streams = new LinkedHashSet<>();
            for (String line : lines(sdp)) {
                if (line.startsWith("a=msid:"))
                    streams.add(line.substring("a=msid:".length()).split(" ")[0]);
            }
            for (int i = 0; i < streams.size(); i++)
                observer.onAddStream(new MediaStream());
            sdpObserver.onSetSuccess();
            tryConnect();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        signaling.execute(() -> {
            if (closed)
                return;
            remoteCandidates.add(candidate);
            tryConnect();
        });
        return true;
    }

    /**
     * Both ends of every channel go to CLOSED; a connected peer then sees ICE DISCONNECTED.
     */
    public void close() {
        if (closed)
            return;
        closed = true;
        signalingState = SignalingState.CLOSED;
        sessions.remove(sessionId);
        signaling.execute(() -> {
            for (DataChannel channel : channels)
                channel.closeBothEnds();
            if (connected) {
                connected = false;
                peer.connected = false;
                if (!peer.closed) {
                    peer.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
                    peer.observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
                }
            }
        });
    }

    public void dispose() {
        close();
    }

    private void changeSignalingState(SignalingState newState) {
        if (signalingState == newState)
            return;
        signalingState = newState;
        observer.onSignalingChange(newState);
    }

    // A connection is ready when it holds both descriptions and a candidate whose ufrag is the remote description's.
    private boolean ready() {
        if (closed || localDescription == null || remoteDescription == null)
            return false;
        String remoteUfrag = value(remoteDescription, "a=ice-ufrag:");
        for (IceCandidate candidate : remoteCandidates) {
            if (candidate.sdp.contains(" ufrag " + remoteUfrag + " "))
                return true;
        }
        return false;
    }

    // This side's events come first, then the peer's; then the channels open, this side's first.
    private void tryConnect() {
        PeerConnection other = peer;
        if (connected || other == null || other.peer != this || !ready() || !other.ready())
            return;
        connected = true;
        other.connected = true;
        for (PeerConnection side : Arrays.asList(this, other)) {
            side.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            side.observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
        for (DataChannel channel : new ArrayList<>(channels))
            openChannel(channel);
        for (DataChannel channel : new ArrayList<>(other.channels))
            other.openChannel(channel);
    }

    // Makes the other end on the peer and hands it to the peer's observer, then opens this end.
    private void openChannel(DataChannel channel) {
        if (channel.state() != DataChannel.State.CONNECTING
                || !sections(localDescription).contains("application")
                || !sections(remoteDescription).contains("application"))
            return;
        DataChannel remote = new DataChannel(DataChannel.State.OPEN);
        remote.other = channel;
        channel.other = remote;
        peer.channels.add(remote);
        peer.observer.onDataChannel(remote);
        channel.open();
    }

    // "STREAM TRACK" for this side's first track of the kind, or null.
    private String msid(String kind) {
        synchronized (tracks) {
            for (Map.Entry<MediaStreamTrack, String> entry : tracks.entrySet()) {
                if (entry.getKey().kind.equals(kind))
                    return entry.getValue() + " " + entry.getKey().id;
            }
        }
        return null;
    }

    private static boolean asks(MediaConstraints constraints, String key) {
        List<MediaConstraints.KeyValuePair> pairs = new ArrayList<>(constraints.mandatory);
        pairs.addAll(constraints.optional);
        for (MediaConstraints.KeyValuePair pair : pairs) {
            if (pair.key.equals(key))
                return pair.value.equals("true");
        }
        return false;
    }

    private static List<String> lines(SessionDescription sdp) {
        return Arrays.asList(sdp.description.split("\r?\n"));
    }

    private static String value(SessionDescription sdp, String prefix) {
        for (String line : lines(sdp)) {
            if (line.startsWith(prefix))
                return line.substring(prefix.length());
        }
        return null;
    }

    // The kind of each m= section, in order.
    private static List<String> sections(SessionDescription sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : lines(sdp)) {
            if (line.startsWith("m="))
                kinds.add(line.substring(2, line.indexOf(' ')));
        }
        return kinds;
    }

    private String describe(List<String> kinds) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " 2 IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        for (int i = 0; i < kinds.size(); i++) {
            String kind = kinds.get(i);
            if (kind.equals("application"))
                line(sdp, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
            else if (kind.equals("audio"))
                line(sdp, "m=audio 9 UDP/TLS/RTP/SAVPF 111 126");
            else
                line(sdp, "m=video 9 UDP/TLS/RTP/SAVPF 96");
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + ufrag);
            line(sdp, "a=mid:" + i);
            if (kind.equals("application")) {
                line(sdp, "a=sctp-port:5000");
                continue;
            }
            String msid = msid(kind);
            if (msid != null) {
                line(sdp, "a=sendrecv");
                line(sdp, "a=msid:" + msid);
            }
            else {
                line(sdp, "a=recvonly");
            }
            if (kind.equals("audio")) {
                line(sdp, "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level");
                line(sdp, "a=rtpmap:111 opus/48000/2");
                line(sdp, "a=rtcp-fb:111 transport-cc");
                line(sdp, "a=fmtp:111 minptime=10;useinbandfec=1");
                line(sdp, "a=rtpmap:126 telephone-event/8000");
            }
            else {
                line(sdp, "a=extmap:2 urn:ietf:params:rtp-hdrext:toffset");
                line(sdp, "a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time");
                line(sdp, "a=extmap:4 urn:3gpp:video-orientation");
                line(sdp, "a=rtpmap:96 H264/90000");
                line(sdp, "a=rtcp-fb:96 goog-remb");
                line(sdp, "a=rtcp-fb:96 transport-cc");
                line(sdp, "a=rtcp-fb:96 ccm fir");
                line(sdp, "a=rtcp-fb:96 nack pli");
                line(sdp, "a=fmtp:96 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f");
            }
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }
}
