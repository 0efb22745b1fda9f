/*
 * Immutable holder of one ad unit's settings, each field assigned once by the constructor.
 */
package ads.model;

public final class AdConfig {
    public final String adUnitId;
    public final String name;
    public final String url;
    public final String description;
    /**
     * Boxed Integer, so null can be passed and is stored unchecked.
     */
    public final Integer timeoutSeconds;

    public AdConfig(String adUnitId, String name, String url, String description, Integer timeoutSeconds) {
        this.adUnitId = adUnitId;
        this.name = name;
        this.url = url;
        this.description = description;
        this.timeoutSeconds = timeoutSeconds;
    }
}
