/*
 * Checks the token the app reports and the delivery of pushes, on one Device. The test waits for
 * InkwireApplication's token future and compares it with the Firebase token, then registers an
 * RTCManager whose onMessage collects each data map. A push to an unknown token must reach no
 * receiver, and one to the app's token must arrive with its data unchanged.
 */
package com.koushikdutta.inkwire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.rtc.RTCManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push plumbing: the app's token, and pushes handed to the app's receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void pushesReachTheReceiversOfTheTokensDevice() throws Exception {
        Future<String> token = InkwireApplication.getFirebaseToken();
        device.until("the token", () -> token.tryGet() != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token.tryGet());

        List<Map<String, String>> received = new ArrayList<>();
        // onMessage is overridden so received holds exactly the data maps delivered to this
        // manager.
        RTCManager manager = new RTCManager(device.app, new AsyncServer()) {
            @Override
            public void onMessage(Map<String, String> data) {
                received.add(data);
            }
        };
        manager.registerReceiver();
        Map<String, String> data = new HashMap<>();
        data.put("type", "offer");
        data.put("src", "peer");
        data.put("message", "{\"sdp\":\"v=0\"}");

        // The FCM server answers even for a token it does not know; waiting for that answer and
        // then 300 ms more gives a stray delivery time to show up.
        Future<String> lost = device.push("unknown", data);
        device.until("the unknown token's answer", () -> lost.tryGet() != null);
        device.run(300);
        assertTrue(received.isEmpty());

        device.push(token.tryGet(), data);
        device.until("the push", () -> !received.isEmpty());
        // The map arrives equal to the one sent, all three keys included.
        assertEquals(data, received.get(0));
        manager.destroy();
    }
}
