package bytestream;

/**
 * Holds a sequence of bytes.
 */
public final class ByteSequence {

    public static final ByteSequence DEFAULT = new ByteSequence(new byte[0]);

    public final byte[] bytes;

    public ByteSequence(byte[] bytes) {
        this.bytes = bytes;
    }
}
