// A plain stand-in for the ad service's settings; the ad service is not rebuilt here.
package qq.abc4apps.tupac;

public final class AdSettings {

    private AdSettings() {
    }

    /**
     * Where on a screen an ad goes.
     */
    public enum AdPlacement {
        CONTENT
    }
}
