/*
 * Exercises the virtual display code under Robolectric in four tests. The first has a
 * projection-backed factory add and remove a named display. The second drives rotation calls
 * against a recording window manager proxy. The third has an encoder device send each encoded
 * buffer as a length-prefixed record over a loopback socket, and the fourth checks that the
 * display size swaps in landscape. In the encoder test, BufferedDataSink posts each write to the
 * socket's AsyncServer thread, where LoopbackSocket feeds it straight back to a PushParser, so
 * records are collected in a blocking queue and awaited with a timeout. Static rotation lookup
 * state is cleared around every test.
 */
package com.koushikdutta.virtualdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.Surface;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.BufferedDataSink;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitterBase;
import com.koushikdutta.async.PushParser;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.WritableCallback;
import com.koushikdutta.inkwire.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Proxy;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The virtualdisplay library: projection displays, rotation, and the encoder's records. */
@RunWith(RobolectricTestRunner.class)
public class VirtualDisplayTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** A socket whose written bytes come back out of it. */
    static class LoopbackSocket extends DataEmitterBase implements AsyncSocket {
        /**
         * Creating the AsyncServer starts its daemon loop thread; BufferedDataSink posts every
         * write here, so parsing happens on that thread, not the test's.
         */
        final AsyncServer server = new AsyncServer();
        public AsyncServer getServer() { return server; }
        /**
         * Written bytes go straight to this socket's own data callback, the PushParser, so
         * whatever the device sends is parsed back as received data.
         */
        public void write(ByteBufferList bb) { Util.emitAllData(this, bb); }
        public void close() {}
        public void end() {}
        /**
         * Always open and never paused, so Util.emitAllData keeps feeding the parser until it
         * takes everything or stops taking.
         */
        public boolean isOpen() { return true; }
        public void setClosedCallback(CompletedCallback c) {}
        public CompletedCallback getClosedCallback() { return null; }
        public void setWriteableCallback(WritableCallback c) {}
        public WritableCallback getWriteableCallback() { return null; }
        public void pause() {}
        public void resume() {}
        public boolean isPaused() { return false; }
        public boolean isChunked() { return false; }
    }

    // The helper caches the method it looked up once per process; forget it so each lookup runs.
    @Before
    @After
    public void forgetWatchRotation() {
        WindowManagerHelper.watchRotationMethod = null;
        WindowManagerHelper.watchRotationNeedInt = false;
    }

    /**
     * Gives the display whose name equals name, or null when none has it, which is how a released
     * display is detected.
     */
    Display display(String name) {
        return Arrays.stream(app.getSystemService(DisplayManager.class).getDisplays())
                .filter(d -> name.equals(d.getName())).findFirst().orElse(null);
    }

    @Test
    public void lollipopFactoryMakesDisplaysOnTheProjection() throws Exception {
        Device device = new Device();
        List<String> projectionCalls = device.projectionCalls;
        Intent consent = device.consentData();
        try {
            MediaProjectionManager mpm = app.getSystemService(MediaProjectionManager.class);
            LollipopVirtualDisplayFactory factory = new LollipopVirtualDisplayFactory(mpm.getMediaProjection(Activity.RESULT_OK, consent));
            VirtualDisplay vd = factory.createVirtualDisplay("mirror", 640, 360, 160, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null);
            Point size = new Point();
            display("mirror").getRealSize(size);
            assertEquals(new Point(640, 360), size);

            // Releasing the display removes it but makes no projection call; only releasing the
            // factory records exactly one "stop".
            vd.release();
            assertNull(display("mirror"));
            assertEquals(0, projectionCalls.size());
            factory.release();
            assertEquals(Arrays.asList("stop"), projectionCalls);
        }
        finally {
            // Runs even when an assertion above fails.
            device.stop();
        }
    }

    @Test
    public void rotationIsWatchedAndReadOnTheWindowManager() throws Exception {
        List<Object> calls = new ArrayList<>();
        // The proxy records each method name followed by its arguments, answering
        // getDefaultDisplayRotation with ROTATION_270 and every other call with 0.
        IWindowManager wm = (IWindowManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IWindowManager.class }, (proxy, method, args) -> {
                    calls.add(method.getName());
                    calls.addAll(Arrays.asList(args == null ? new Object[0] : args));
                    return method.getName().equals("getDefaultDisplayRotation") ? Surface.ROTATION_270 : 0;
                });
        IRotationWatcher watcher = new IRotationWatcher.Stub() {
            public void onRotationChanged(int rotation) {}
        };
        // The second call goes through the method that the first found.
        WindowManagerHelper.watchRotation(wm, watcher);
        WindowManagerHelper.watchRotation(wm, watcher);
        // Both calls arrive with the watcher and an extra int 0, so the cached path passes the
        // same arguments as the first lookup.
        assertEquals(Arrays.asList("watchRotation", watcher, 0, "watchRotation", watcher, 0), calls);
        // Only getDefaultDisplayRotation answers ROTATION_270, so this result shows getRotation
        // asked that method.
        assertEquals(Surface.ROTATION_270, WindowManagerHelper.getRotation(wm, null));
    }

    @Test
    public void encoderWritesLengthPrefixedRecordsUntilStopped() throws Exception {
        // The shadow video/avc encoder copies each input buffer to output unchanged, so a record's
        // payload is the text that draw wrote.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        List<String> made = new ArrayList<>();
        AtomicInteger releases = new AtomicInteger();
        VirtualDisplayFactory factory = new VirtualDisplayFactory() {
            @Override
            public VirtualDisplay createVirtualDisplay(String name, int width, int height, int density, int flags, Surface surface, Handler handler) {
                made.add(name + " " + width + "x" + height + " " + density + " " + flags);
                // The display's release only counts calls, letting the test see how many times
                // stop releases it.
                return releases::incrementAndGet;
            }

            @Override
            public void release() {}
        };

        // Reads the records back as ViewScreenActivity.mirror does.
        LoopbackSocket socket = new LoopbackSocket();
        BlockingQueue<String> records = new LinkedBlockingQueue<>();
        PushParser parser = new PushParser(socket);
        parser.setOrder(ByteOrder.LITTLE_ENDIAN);
        // A record holds the flags int, then a time int, then the payload text, all little-endian;
        // parsed() asks again because each read takes one record.
        parser.readLenByteBufferList(new PushParser.ParseCallback<ByteBufferList>() {
            @Override
            public void parsed(ByteBufferList bb) {
                records.add(bb.getInt() + " " + bb.getInt() + " " + bb.readString());
                parser.readLenByteBufferList(this);
            }
        });

        StdOutDevice device = new StdOutDevice(640, 360, new BufferedDataSink(socket));
        device.registerVirtualDisplay(app, factory, 240);
        assertEquals(Arrays.asList("StdOutDevice 640x360 240 " + DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR), made);
        draw(device, "config", 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        draw(device, "frame", 33_000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        assertEquals(MediaCodec.BUFFER_FLAG_CODEC_CONFIG + " 0 config", records.poll(5, TimeUnit.SECONDS));
        // The time field is timeUs divided by 1000: 33_000 comes back as 33, and the config buffer
        // at 0 as 0.
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME + " 33 frame", records.poll(5, TimeUnit.SECONDS));

        // stop runs twice; a count of 1 shows the second call does not release the display again.
        Thread stopper = new Thread(() -> {
            device.stop();
            device.stop();
        });
        stopper.start();
        // The five-second bound keeps a hung stop from blocking the run.
        stopper.join(5000);
        assertEquals(1, releases.get());
    }

    // As the display would: a frame into the encoder, under the device's lock.
    static void draw(EncoderDevice device, String bytes, long timeUs, int flags) {
        synchronized (device) {
            // Waits up to one second (1000000 µs) for a free input buffer.
            int index = device.venc.dequeueInputBuffer(1000000);
            device.venc.getInputBuffer(index).put(bytes.getBytes());
            device.venc.queueInputBuffer(index, 0, bytes.length(), timeUs, flags);
        }
    }

    @Test
    public void displaySizeFollowsTheRotation() {
        Point portrait = SurfaceControlVirtualDisplayFactory.getCurrentDisplaySize();
        assertTrue(portrait.x < portrait.y);
        // Robolectric starts in portrait; "+land" switches to landscape, after which width and
        // height come back swapped.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(new Point(portrait.y, portrait.x), SurfaceControlVirtualDisplayFactory.getCurrentDisplaySize());
    }
}
