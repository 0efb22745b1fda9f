/*
 * Static helper, never instantiated, that builds a ByteSequence from a string's UTF-8 bytes.
 */
package encoding;

import bytestream.ByteSequence;

import java.nio.charset.StandardCharsets;

public final class ByteSequences {

    private ByteSequences() { }

    /** The string's bytes in UTF-8. */
    public static ByteSequence fromString(String text) {
        // A null text throws NullPointerException here.
        return new ByteSequence(text.getBytes(StandardCharsets.UTF_8));
    }
}
