// Stand-in for the maker's async library: LineEmitter, a data callback that cuts the stream into lines.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.DataCallback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class LineEmitter implements DataCallback {
    public interface StringCallback {
        void onStringAvailable(String s);
    }

    private final Charset charset;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private StringCallback callback;

    // Lines are decoded in the default charset.
    public LineEmitter() {
        this(Charset.defaultCharset());
    }

    public LineEmitter(Charset charset) {
        this.charset = charset;
    }

    public void setLineCallback(StringCallback callback) {
        this.callback = callback;
    }

    // Each '\n' ends a line, which goes to the callback without it; a part line waits for more data.
    @Override
    public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes, 0, bytes.length);
        for (byte b : bytes) {
            if (b == '\n') {
                String s = new String(line.toByteArray(), charset);
                line.reset();
                callback.onStringAvailable(s);
            }
            else {
                line.write(b);
            }
        }
    }
}
