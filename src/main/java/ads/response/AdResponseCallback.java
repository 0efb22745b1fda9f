/*
 * Declares the one callback through which a parsed AdResponse is delivered.
 */
package ads.response;

import admodel.AdResponse;

public interface AdResponseCallback {

    void onResult(AdResponse response);

}
