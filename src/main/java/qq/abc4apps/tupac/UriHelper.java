/*
 * Sorts links by scheme and rewrites them for dialling or for display.
 */
package qq.abc4apps.tupac;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the web screen's links apart and turns them into text a person reads.
 */
public final class UriHelper {
    /** The scheme of links that name a screen of this app, as in andromo://Audio423883. */
    static final String APP_SCHEME = "andromo";

    private UriHelper() {
    }

    public static boolean isAppUri(Uri uri) {
        // The scheme is compared ignoring case. A link without a scheme has a null scheme, for
        // which equalsIgnoreCase returns false.
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        final String scheme = uri.getScheme();
        // Only http and https count; any other scheme, or none, gives false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The tel: link with the bare number the dialer takes: keypad letters become their digits
     * (tel:1-800-FLOWERS dials 18003569377), "tel://", spaces, dashes and brackets are dropped,
     * and a '#' that Uri.parse took for a fragment (as in tel:*#06#) is put back.
     */
    public static Uri toDialUri(Uri uri) {
        // This is the decoded scheme-specific part, so an escaped "%23" already reads as '#' here.
        String number = uri.getSchemeSpecificPart();
        if (uri.getFragment() != null) {
            number = number + "#" + uri.getFragment();
        }
        number = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(number));
        // '+', ',' (pause) and ';' (wait) stay as they are; '#' becomes %23.
        return Uri.parse("tel:" + Uri.encode(number, "+,;"));
    }

    /** The whole link with its percent escapes decoded. */
    public static String toDisplayString(Uri uri) {
        // Decoding the whole string turns "%20" into a space and "%23" into '#'.
        return Uri.decode(uri.toString());
    }

    /** A web address without its http:// or https:// prefix and trailing slash. */
    public static String formatForDisplay(String url) {
        String text = url;
        if (text.regionMatches(true, 0, "http://", 0, 7)) {
            text = text.substring(7);
        } else if (text.regionMatches(true, 0, "https://", 0, 8)) {
            text = text.substring(8);
        }
        // Only one trailing slash is removed, so text that ends in "//" keeps one slash.
        if (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
