package base;

/**
 * Common supertype of the ad listeners.
 */
public interface BaseListener { }
