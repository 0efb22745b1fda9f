/*
 * Supplies single bytes on demand; Http2Utils.length reads frame lengths from one.
 */
package bytestream;

/**
 * Hands out bytes one at a time.
 */
public interface ByteSource {

    byte readByte();

}
