package admodel;

/**
 * The outcome of one ad request, handed to an AdResponseCallback.
 */
public final class AdResponse { }
