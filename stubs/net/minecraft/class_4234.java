package net.minecraft;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Stand-in for Minecraft's AudioStream: a source of audio bytes. */
public interface class_4234 extends Closeable {
    /** Up to {@code size} bytes; an empty buffer once the stream has no more. */
    ByteBuffer method_19720(int size) throws IOException;
}
