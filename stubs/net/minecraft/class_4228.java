package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for Minecraft's OggAudioStream: checks the Ogg capture pattern and hands out the file's raw
 * bytes without decoding, so a track lasts as long as its file is large.
 */
public class class_4228 implements class_4234 {
    private static final byte[] CAPTURE_PATTERN = "OggS".getBytes(StandardCharsets.US_ASCII);

    private final byte[] data;
    private int position;

    public class_4228(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            this.data = in.readAllBytes();
        }
        if (data.length < 4 || !Arrays.equals(data, 0, 4, CAPTURE_PATTERN, 0, 4)) {
            throw new IOException("Not an Ogg stream (missing OggS capture pattern)");
        }
    }

    @Override
    public ByteBuffer method_19720(int size) {
        int n = Math.min(size, data.length - position);
        ByteBuffer buffer = ByteBuffer.wrap(data, position, n).slice();
        position += n;
        return buffer;
    }

    public int remaining() {
        return data.length - position;
    }

    @Override
    public void close() {
    }
}
