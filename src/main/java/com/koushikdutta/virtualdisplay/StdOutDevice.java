package com.koushikdutta.virtualdisplay;

import android.media.MediaCodec;

import com.koushikdutta.async.BufferedDataSink;
import com.koushikdutta.async.ByteBufferList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes each encoded buffer to a sink as one little-endian record: the length of what follows,
 * the buffer's flags, its time in milliseconds, then the encoded bytes. Codec config goes out like
 * any other buffer, first, as the decoder needs it before any frame.
 */
public class StdOutDevice extends EncoderDevice {
    BufferedDataSink sink;

    public StdOutDevice(int width, int height, BufferedDataSink sink) {
        super("StdOutDevice", width, height);
        this.sink = sink;
    }

    @Override
    protected void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        ByteBuffer header = ByteBuffer.allocate(12);
        header.order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(8 + buffer.remaining());
        header.putInt(info.flags);
        header.putInt((int) (info.presentationTimeUs / 1000));
        header.flip();
        sink.write(new ByteBufferList(header, buffer));
    }
}
