/*
 * Provides HTTP/2 framing helpers: the client connection preface bytes, decoding of the 24-bit
 * frame length, the payload length left after padding, and a way to raise IOException without
 * declaring it. Length violations are reported through throwIoError.
 */
package net.lorralin;

import bytestream.ByteSequence;
import bytestream.ByteSource;

import encoding.ByteSequences;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

public final class Http2Utils implements WireProtocol {

    /**
     * Named after Http2Log, so it shares that class's logger.
     */
    public static final Logger LOG = Logger.getLogger(Http2Log.class.getName());
    public static final ByteSequence CONNECTION_PREFACE;

    static {
        CONNECTION_PREFACE = ByteSequences.fromString("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n");
    }

    public static int length(ByteSource source) {
        // Reads three bytes big-endian. The mask keeps bytes above 0x7F positive, so 0x00 0x40
        // 0x00 gives 16384.
        return (source.readByte() & 0xFF) << 16 | (source.readByte() & 0xFF) << 8 | (source.readByte() & 0xFF);
    }

    public static int lengthWithoutPadding(int length, byte flags, short padding) {
        // a padded frame spends one byte on the pad length
        if ((flags & 8) != 0) {
            length--;
        }
        // Length 10 with flag 0x8 and padding 3 leaves 6; padding 10 exceeds the 9 remaining bytes
        // and throws.
        if (padding > length) {
            throwIoError("PROTOCOL_ERROR padding %s > remaining length %s", padding, length);
        }
        return length - padding;
    }

    public static void throwIoError(String format, Object... args) {
        // Formats with Locale.US, and the throw form lets a caller end a branch on this call.
        throw Http2Utils.<RuntimeException>sneakyThrow(new IOException(String.format(Locale.US, format, args)));
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
