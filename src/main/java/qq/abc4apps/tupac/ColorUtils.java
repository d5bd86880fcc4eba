/*
 * Reads theme values for a context: the accent colour through ThemeUtils, and the theme resource
 * id through the package manager.
 */
package qq.abc4apps.tupac;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The theme's accent colour and theme id.
 */
final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * The theme's accent colour (colorAccent), -1 when unresolved.
     */
    static int resolveColor(final Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The activity's theme resource id: its own theme, else the application's.
     */
    static int getThemeId(final Context context) {
        try {
            // The context's own runtime class is looked up as the component, so a match is only
            // found when the context is itself a declared activity; a service or application
            // context ends in the catch.
            return context.getPackageManager().getActivityInfo(new ComponentName(context, context.getClass()), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // Not a declared activity: the application's theme.
            return context.getApplicationInfo().theme;
        }
    }
}
