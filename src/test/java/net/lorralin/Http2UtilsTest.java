/*
 * Checks Http2Utils' 24-bit length reading, padding removal and connection preface, with lengths
 * fed by a lambda ByteSource.
 */
package net.lorralin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bytestream.ByteSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Http2UtilsTest {

    /**
     * Each call returns the next value cast to byte; the one-element array lets the lambda move
     * its index.
     */
    private static ByteSource bytes(int... values) {
        int[] next = {0};
        return () -> (byte) values[next[0]++];
    }

    @Test
    public void readsFrameLengthsAndStripsPadding() throws Exception {
        // Big-endian: 0x00<<16 | 0x01<<8 | 0x02 = 258.
        assertEquals(258, Http2Utils.length(bytes(0x00, 0x01, 0x02)));
        assertEquals(16777215, Http2Utils.length(bytes(0xFF, 0xFF, 0xFF)));

        // With flag 0x8 the pad-length byte is also taken: 10-1-4 = 5; without the flag it is 10-4
        // = 6.
        assertEquals(5, Http2Utils.lengthWithoutPadding(10, (byte) 0x8, (short) 4));
        assertEquals(6, Http2Utils.lengthWithoutPadding(10, (byte) 0, (short) 4));
        assertEquals(40000, Http2Utils.lengthWithoutPadding(40005, (byte) 0x8, (short) 4));
        // Taking the pad-length byte from 5 leaves 4, fewer than the padding of 5.
        IOException error = assertThrows(IOException.class,
                () -> Http2Utils.lengthWithoutPadding(5, (byte) 0x8, (short) 5));
        assertEquals("PROTOCOL_ERROR padding 5 > remaining length 4", error.getMessage());

        assertArrayEquals("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII),
                Http2Utils.CONNECTION_PREFACE.bytes);
    }
}
