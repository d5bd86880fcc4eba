// A plain stand-in for the ad service, which is not rebuilt here: it shows no ads.
package qq.abc4apps.tupac;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Shows no ad: hides the screen's ad layout.
     */
    public static void loadAd(final Activity activity, final LinearLayout adLayout, final AdSettings.AdPlacement placement) {
        adLayout.setVisibility(View.GONE);
    }

    public static void resume() {
    }
}
