/*
 * Marker interface for ad callbacks; it adds nothing to BaseListener.
 */
package ads.callback;

import base.BaseListener;

public interface AdCallback extends BaseListener { }
