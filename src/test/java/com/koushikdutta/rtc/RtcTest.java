/*
 * Runs RTCManager and RTCConnection against each other inside one Robolectric process. Managers
 * made through manager() are recorded so that tearDown destroys them, and work is posted to each
 * manager's AsyncServer thread while the test thread polls with device.until. The tests cover data
 * sockets and their chunking, close and channel reuse, failures reaching callers, audio
 * connections and destroy, and SDP compression. They also cover signalling to a web peer by HTTP
 * POST, the ICE configuration, a capturer's lifecycle under addTracks, and how trickle batches are
 * split.
 */
package com.koushikdutta.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.callback.ValueCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.inkwire.Device;
import com.koushikdutta.rtc.push.RTCFCMPushSignalTransport;
import com.koushikdutta.rtc.push.RecordingTrickleSession;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The rtc library's calls, with two managers in one process signalling through the FCM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RtcTest {
    /**
     * This is both the key of the senders map given to the FCM transport and the senderId passed
     * to connect; webPeerGetsSignalsByPost expects it back as the POST's senderId.
     */
    static final String SENDER = "sender";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * It is used as both dst and src in connect, so an FCM manager signals a peer in this same
     * process.
     */
    final String token = FirebaseInstanceId.getInstance().getToken();
    final List<RTCManager> managers = new ArrayList<>();
    Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    /**
     * Managers are destroyed before the Device stops, while their work can still run.
     */
    @After
    public void tearDown() {
        for (RTCManager m : managers)
            m.destroy();
        device.stop();
    }


    /**
     * The list is synchronized because callbacks on the servers' threads add to it while the test
     * thread reads it in until().
     */
    static <T> List<T> list() {
        return Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Each manager gets its own AsyncServer. Only with fcm is the push transport added, before
     * registerReceiver. Without it the manager has no transport for a plain key, which
     * failuresReachTheCaller relies on.
     */
    RTCManager manager(boolean fcm) {
        // EGL for a caller's capturer; FCM as InkwireSession sets it up.
        RTCManager m = new RTCManager(app, new AsyncServer(), null, !fcm);
        managers.add(m);
        if (fcm) {
            HashMap<String, String> senders = new HashMap<>();
            senders.put(SENDER, "test");
            m.getSignalTransports().add(new RTCFCMPushSignalTransport(app, m.server, senders));
            m.registerReceiver();
        }
        return m;
    }

    @Test
    public void socketsStreamInChunksEndAndReuseTheirChannel() throws Exception {
        RTCManager viewer = manager(true);
        List<String> commands = list();
        // Each message that reaches the sharer's socket: its size and its last byte.
        List<String> raw = list();
        List<Exception> ended = list();
        AtomicReference<RTCConnection> shared = new AtomicReference<>();
        // A port registered with listen() takes offers whatever its scheme.
        manager(true).listen("rtc:data", new RTCConnectionCallback() {
            @Override
            public void onCompleted(Exception e, RTCConnection connection) {
                // The channel's onMessage is wrapped so that every raw message is recorded as
                // size:lastByte before it reaches the original handler.
                connection.setOpenSocketCallback((command, socket) -> {
                    RTCSocket s = (RTCSocket) socket;
                    ValueCallback<ByteBuffer> read = s.channel.onMessage;
                    s.channel.onMessage = b -> {
                        raw.add(b.remaining() + ":" + b.get(b.limit() - 1));
                        read.onResult(b);
                    };
                    // Whatever the sharer's socket reads is written straight back, so the viewer's
                    // echoed bytes should equal what it sent.
                    s.setDataCallback((emitter, bb) -> s.write(bb));
                    s.setEndCallback(ended::add);
                    commands.add(command);
                });
                shared.set(connection);
            }
        });
        // The viewer connects to the token, which reaches the other FCM manager in this process,
        // on port rtc:data.
        Future<RTCConnection> connected = viewer.connect(SENDER, token, token, "rtc:data", false);
        device.until("the data connection", () -> connected.tryGet() != null && shared.get() != null);
        RTCConnection connection = connected.tryGet();

        AtomicReference<AsyncSocket> socket = new AtomicReference<>();
        ByteArrayOutputStream echoed = new ByteArrayOutputStream();
        connection.newSocket("echo", (e, s) -> {
            s.setDataCallback((emitter, bb) -> echoed.writeBytes(bb.getAll().array()));
            socket.set(s);
        });
        device.until("the socket", () -> socket.get() != null && commands.size() == 1);
        assertEquals("echo", commands.get(0));

        byte[] big = new byte[20000];
        new Random(1).nextBytes(big);
        // The write is posted to the viewer's server thread, where the socket's work runs.
        viewer.server.post(() -> socket.get().write(new ByteBufferList(big)));
        device.until("the echo", () -> echoed.size() == big.length);
        assertArrayEquals(big, echoed.toByteArray());
        // The three sizes add up to 20003, three more than the 20000 bytes sent, one per message,
        // and every data message ends in a 0 byte.
        assertEquals(Arrays.asList("8192:0", "8192:0", "3619:0"), raw);

        // close() sends a lone 1 byte: the sharer's stream ends and the channel goes back to idle,
        // also when the closed callback ends the socket itself.
        WrappedDataChannel channel = ((RTCSocket) socket.get()).channel;
        socket.get().setClosedCallback(ex -> socket.get().end());
        socket.get().close();
        // The wait needs the sharer's end, a fourth raw message carrying close's byte, and one
        // channel left in the connection's outbound list.
        device.until("the end of the sharer's stream", () -> ended.size() == 1 && raw.size() == 4 && connection.outbound.size() == 1);
        assertNull(ended.get(0));
        assertEquals("1:1", raw.get(3));

        AtomicReference<AsyncSocket> second = new AtomicReference<>();
        connection.newSocket("again", (e, s) -> second.set(s));
        device.until("the second socket", () -> second.get() != null && commands.size() == 2);
        assertEquals("again", commands.get(1));
        // The second socket must reuse the channel that the closed one left idle instead of
        // opening a new one.
        assertSame(channel, ((RTCSocket) second.get()).channel);

        // A channel that closes ends the sockets on both sides.
        List<Exception> closed = list();
        second.get().setEndCallback(closed::add);
        // Closing the underlying data channel directly skips the socket's own close.
        channel.dc.close();
        device.until("the end of both sockets", () -> closed.size() == 1 && ended.size() == 2);
    }

    @Test
    public void failuresReachTheCaller() throws Exception {
        // No transport signals to a plain key from a manager without FCM.
        Future<RTCConnection> connected = manager(false).connect(SENDER, "nobody", "me", "room", false);
        device.until("the failed connect", () -> connected.tryGetException() != null);

        // A new channel that closes before it opens fails its socket.
        RTCManager manager = manager(false);
        // The connection is built directly, with no signalling, so only the socket's channel
        // lifecycle is under test.
        RTCConnection connection = new RTCConnection(manager, "key", "src", "srcPort", "dstPort");
        // Posted steps run in order on the server thread, so the peer connection exists before the
        // later-posted close runs.
        manager.server.post(() -> connection.pc = manager.factory.createPeerConnection(manager.rtcc, new MediaConstraints(), connection.pcObserver));
        AtomicReference<Exception> failed = new AtomicReference<>();
        connection.newSocket("echo", (e, s) -> failed.set(e));
        manager.server.post(() -> connection.allSockets.get(0).dc.close());
        // The socket callback must get an error, and the failed socket must be dropped from
        // allSockets.
        device.until("the failed socket", () -> failed.get() != null && connection.allSockets.isEmpty());
    }

    @Test
    public void audioConnectionsAreListedAndDestroyEndsThem() throws Exception {
        RTCManager sharer = manager(true);
        RTCManager viewer = manager(true);
        AtomicReference<RTCConnection> shared = new AtomicReference<>();
        CountDownLatch ended = new CountDownLatch(1);
        sharer.listenScheme("share", new RTCSchemeConnectionCallback() {
            @Override
            public void onCompleted(Exception e, RTCConnection connection) {
                // As InkwireSession.onNewConnection does: the answer then carries the tracks.
                connection.addTracks(true, null);
                connection.closedCallback = ex -> ended.countDown();
                shared.set(connection);
            }
        });
        // The last argument is true here, which the isAudioVideo assertion below checks.
        Future<RTCConnection> connected = viewer.connect(SENDER, token, token, "share://room", true);
        device.until("the audio connection", () -> connected.tryGet() != null && shared.get() != null);
        assertTrue(connected.tryGet().isAudioVideo());
        // Each manager lists exactly its own side of the one connection.
        assertEquals(Arrays.asList(connected.tryGet()), viewer.getConnections());
        assertEquals(Arrays.asList(shared.get()), sharer.getConnections());

        // Destroying only the viewer must reach the sharer, through its closedCallback, and empty
        // the sharer's connection list.
        viewer.destroy();
        device.until("the sharer's connection to end", () -> ended.getCount() == 0);
        assertTrue(sharer.getConnections().isEmpty());
    }

    @Test
    public void compressSdpRoundTrip() {
        // The input mixes rtpmap lines with backslashes, doubled backslashes and a trailing
        // backslash before CRLF, so the escaping must round-trip exactly.
        String sdp = "a=rtpmap:97 rtx/90000\\90000\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1\r\na=x:\\1 y\\\\z \\\r\n";
        String compressed = RTCManager.compressSdp(sdp);
        // The rtpmap prefix and the H264 codec text must be replaced in the compressed form, not
        // copied.
        assertFalse(compressed.contains("a=rtpmap:") || compressed.contains("H264/90000"));
        assertEquals(sdp, RTCManager.decompressSdp(compressed));
    }

    @Test
    public void webPeerGetsSignalsByPost() throws Exception {
        List<JsonObject> posts = list();
        // Port 0 takes a free port; every body POSTed to /signal is parsed and recorded.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/signal", exchange -> {
            posts.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        try {
            // The web: prefix followed by the URL is the destination, and the offer is expected by
            // POST to it.
            String dst = "web:http://127.0.0.1:" + http.getAddress().getPort() + "/signal";
            manager(false).connect(SENDER, dst, "me", "room", false);
            device.until("the offer POSTed", () -> !posts.isEmpty());
            JsonObject post = posts.get(0);
            assertEquals(Arrays.asList(SENDER, "me", dst, "offer"), Arrays.asList(post.get("senderId").getAsString(),
                    post.get("src").getAsString(), post.get("dst").getAsString(), post.get("type").getAsString()));
            // message is itself a JSON string, holding the compressed SDP under desc and the
            // gathered candidates.
            JsonObject message = JsonParser.parseString(post.get("message").getAsString()).getAsJsonObject();
            String sdp = message.getAsJsonObject("desc").get("sdp").getAsString();
            assertTrue(RTCManager.decompressSdp(sdp).contains("m=application"));
            JsonObject candidate = message.getAsJsonArray("candidates").get(0).getAsJsonObject();
            assertTrue(candidate.get("candidate").getAsString().contains("127.0.0.1"));
        }
        finally {
            // stop(0) shuts the server without waiting for open exchanges.
            http.stop(0);
        }
    }

    @Test
    public void createConfigurationHoldsOneIceServer() {
        // Both URLs must share one IceServer carrying the single username and password.
        List<PeerConnection.IceServer> servers = RTCManager.createConfiguration("user", "pass", "turn:a", "turn:b").iceServers;
        assertEquals(1, servers.size());
        PeerConnection.IceServer server = servers.get(0);
        assertEquals(Arrays.asList("turn:a", "turn:b"), server.urls);
        assertEquals("user", server.username);
        assertEquals("pass", server.password);
    }

    @Test
    public void addTracksStartsTheCallersCapturer() throws Exception {
        RTCManager manager = manager(false);
        List<Object> calls = list();
        CountDownLatch handled = new CountDownLatch(1);
        // The stub records the calls it gets. initialize notes whether the helper has a surface
        // and posts the countdown to the helper's handler, so the wait also covers that handler
        // running.
        SurfaceCapturer capturer = new SurfaceCapturer() {
            public void initialize(Context context, SurfaceHelper helper, SurfaceCapturerObserver observer) {
                calls.add(helper.getSurface() != null ? "initialize" : "no surface");
                helper.getHandler().post(handled::countDown);
            }
            public void startCapture(int width, int height, int framerate) {
                calls.add(width + "x" + height + "@" + framerate);
            }
            public void stopCapture() { calls.add("stop"); }
            public void dispose() { calls.add("dispose"); }
            public void changeCaptureFormat(int width, int height, int framerate) { }
            public int getFPS() { return 15; }
            public int getHeight() { return 360; }
            public int getWidth() { return 640; }
            public boolean isScreencast() { return true; }
        };
        SimpleFuture<SessionDescription> offer = new SimpleFuture<>();
        RTCConnection connection = new RTCConnection(manager, "key", "src", "srcPort", "dstPort");
        manager.server.post(() -> {
            connection.pc = manager.factory.createPeerConnection(manager.rtcc, new MediaConstraints(), connection.pcObserver);
            connection.addTracks(false, capturer);
            // onCreateSuccess is set in the same posted step, before createOffer, so the offer's
            // result cannot be missed.
            connection.onCreateSuccess = (e, sdp) -> offer.setComplete(sdp);
            connection.pc.createOffer(connection.sdpObserver, RTCManager.createBasicConstraints(false));
        });
        device.until("the offer", () -> offer.tryGet() != null && handled.getCount() == 0);
        // startCapture gets the capturer's own getWidth, getHeight and getFPS: 640x360@15.
        assertEquals(Arrays.asList("initialize", "640x360@15"), calls);
        // The offer's SDP must carry the video track under the ARDAMS stream id.
        assertTrue(offer.tryGet().description.contains("a=msid:ARDAMS " + RTCConnection.VIDEO_TRACK_ID));

        connection.destroy();
        device.until("the capturer's disposal", () -> calls.size() == 4);
        // destroy must stop the capturer before disposing it.
        assertEquals(Arrays.asList("stop", "dispose"), calls.subList(2, 4));
    }

    @Test
    public void trickleSplitsBatchedCandidatesPast3200Characters() throws Exception {
        AsyncServer server = new AsyncServer();
        // This session keeps each message instead of sending it, so the batches can be inspected.
        RecordingTrickleSession session = new RecordingTrickleSession(app, server,
                new RTCMessageHeader("offer", SENDER, "dst", "room", "src", "guid"));
        String sdp = "a=rtpmap:97 rtx/90000\\90000\r\na=rtpmap:96 H264/90000\r\n";
        List<String> posted = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            JsonObject candidate = new JsonObject();
            // Each of the 100 candidates differs in its number and port (50000 to 50099), so order
            // and loss show up in the comparison below.
            candidate.addProperty("candidate", "candidate:" + i + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host");
            posted.add(candidate.toString());
            session.onIceCandidate(sdp, candidate);
        }
        // A null candidate is passed after the last real one.
        session.onIceCandidate(sdp, null);
        // The batch goes out on the server's thread 500 ms after the first candidate, before this.
        CountDownLatch sent = new CountDownLatch(1);
        server.postDelayed(sent::countDown, 600);
        device.until("the batch", () -> sent.getCount() == 0);

        List<String> messages = session.messages;
        // 100 candidates cannot fit in two messages under this limit.
        assertTrue(messages.size() > 2);
        List<String> carried = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            JsonObject message = JsonParser.parseString(messages.get(i)).getAsJsonObject();
            assertEquals(sdp, RTCManager.decompressSdp(message.getAsJsonObject("desc").get("sdp").getAsString()));
            JsonArray candidates = message.getAsJsonArray("candidates");
            candidates.forEach(c -> carried.add(c.toString()));
            if (i < messages.size() - 1) {
                // Sent as soon as it passes 3200 characters.
                assertTrue(messages.get(i).length() > 3200);
                // Removing a message's last candidate must bring it to 3200 characters or fewer,
                // showing that the candidate which crossed the limit triggered the send.
                candidates.remove(candidates.size() - 1);
                assertTrue(message.toString().length() <= 3200);
            }
        }
        // Every candidate must arrive once, in the order given, across all the messages.
        assertEquals(posted, carried);
    }
}
