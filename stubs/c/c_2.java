package c;

import java.io.InputStream;

import okio.Buffer;

/**
 * Stand-in for okio's Buffer under its short name; it hands on to okio: D0 writes UTF-8, c0 reads
 * the bytes back as a stream.
 */
public class c_2 {
    private final Buffer buffer = new Buffer();

    public c_2 D0(String string) {
        buffer.writeUtf8(string);
        return this;
    }

    public InputStream c0() {
        return buffer.inputStream();
    }
}
