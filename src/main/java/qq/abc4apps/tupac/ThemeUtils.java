/*
 * Static helpers that read colours and resource ids from themes, and derive toolbar icon and
 * indicator colours from a background colour.
 */
package qq.abc4apps.tupac;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours from the app theme and the toolbar theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute holds (such as a style), 0 when unresolved.
     */
    static int resolveThemeAttr(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        final int resId = a.getResourceId(0, 0);
        // A TypedArray must be recycled after use, so the value is copied out before the recycle
        // call.
        a.recycle();
        return resId;
    }

    /**
     * The background colour of the theme themeRes: its colorPrimary, else its
     * android:colorBackground, 0 when it sets neither.
     */
    static int getBackgroundColor(final Context context, final int themeRes) {
        // obtainStyledAttributes wants the attributes in ascending id order.
        final TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.colorBackground, R.attr.colorPrimary});
        // Index 1 is colorPrimary, following the order of the array passed above.
        final int color = a.hasValue(1) ? a.getColor(1, 0) : a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * White for icons on a dark background, black on a light one.
     */
    static int toIconColor(final int background) {
        // Weighted brightness in the range 0..255. For #37474F it is (55*299 + 71*587 + 79*114) /
        // 1000 = 67, which is below 128, so the icons are white.
        final int brightness = (Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The dimmed indicator colour: half background, half icon, channel by channel.
     */
    static int blend(final int background, final int icon) {
        // Integer halves round down. White with #37474F gives (255+55)/2 = 155 (0x9B), 163 (0xA3)
        // and 167 (0xA7), the colour that the activity test expects.
        return Color.argb((Color.alpha(background) + Color.alpha(icon)) / 2,
                (Color.red(background) + Color.red(icon)) / 2,
                (Color.green(background) + Color.green(icon)) / 2,
                (Color.blue(background) + Color.blue(icon)) / 2);
    }

    /**
     * The colour that a theme attribute holds, -1 when unresolved.
     */
    static int resolveColor(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        final int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
