/*
 * Has no members and a private constructor, so only the class itself is usable, never an instance.
 */
package net.lorralin;

/**
 * Its class name names the HTTP/2 logger.
 */
public final class Http2Log {

    private Http2Log() { }
}
