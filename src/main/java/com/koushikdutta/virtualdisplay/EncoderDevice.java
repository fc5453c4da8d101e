package com.koushikdutta.virtualdisplay;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An H.264 encoder whose input surface a virtual display draws into. The encoded output is
 * drained on a thread of its own and handed to the subclass one buffer at a time.
 */
public abstract class EncoderDevice {
    final String name;
    final int width;
    final int height;
    // Both are set by registerVirtualDisplay and cleared by stop(). Every use of the codec holds
    // this object's lock, so stop() never releases it under the drain thread.
    MediaCodec venc;
    VirtualDisplay virtualDisplay;

    public EncoderDevice(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /**
     * Called on the drain thread for each encoded buffer, codec config included. The buffer is a
     * copy, positioned at the encoded bytes, and belongs to the callee.
     */
    protected abstract void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

    /**
     * The display draws the default display's mirror into the encoder's input surface. Nothing is
     * put out until the display draws a frame.
     */
    public void registerVirtualDisplay(Context context, VirtualDisplayFactory factory, int densityDpi) {
        MediaCodec codec;
        try {
            codec = MediaCodec.createEncoderByType("video/avc");
        }
        catch (IOException e) {
            throw new AssertionError(e);
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface surface = codec.createInputSurface();
        codec.start();

        VirtualDisplay vd = factory.createVirtualDisplay(name, width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null);
        synchronized (this) {
            venc = codec;
            virtualDisplay = vd;
        }

        Thread drain = new Thread(name + " encoder") {
            @Override
            public void run() {
                drain();
            }
        };
        drain.start();
    }

    void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            ByteBuffer copy = null;
            synchronized (this) {
                if (venc == null)
                    break;
                int index = venc.dequeueOutputBuffer(info, 0);
                if (index < 0) {
                    // Waits without the lock, so stop() can take it meanwhile.
                    try {
                        wait(10);
                    }
                    catch (InterruptedException e) {
                        break;
                    }
                }
                else {
                    ByteBuffer output = venc.getOutputBuffer(index);
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    copy = ByteBuffer.allocate(info.size);
                    copy.put(output);
                    copy.flip();
                    venc.releaseOutputBuffer(index, false);
                }
            }
            // Handed over outside the lock: a subclass may block on its sink.
            if (copy != null)
                onEncodedBuffer(copy, info);
        }
    }

    /**
     * Ends the drain, then releases the display and the codec. Later calls do nothing.
     */
    public synchronized void stop() {
        if (venc == null)
            return;
        // The drain thread waits for the lock meanwhile; then it sees venc gone and ends.
        virtualDisplay.release();
        venc.stop();
        venc.release();
        virtualDisplay = null;
        venc = null;
    }
}
