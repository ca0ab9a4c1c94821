package com.meldelix.toybox.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole streams, such as HTTP bodies.
 */
public final class StreamUtils {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * The stream's bytes, or null for a null stream. The stream is not closed.
     */
    public static byte[] streamToBytes(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // read returns -1 only at the end of the stream. The whole body is held in memory.
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * The stream read as UTF-8 text, or null for a null stream.
     */
    public static String readFully(InputStream stream) throws IOException {
        byte[] bytes = streamToBytes(stream);
        // Always decoded as UTF-8, whatever charset the source declares. Invalid bytes become
        // replacement characters.
        return bytes == null ? null : new String(bytes, "UTF-8");
    }
}
