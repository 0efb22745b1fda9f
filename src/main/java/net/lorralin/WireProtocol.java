package net.lorralin;

/**
 * Marks the helpers of a wire protocol.
 */
public interface WireProtocol { }
