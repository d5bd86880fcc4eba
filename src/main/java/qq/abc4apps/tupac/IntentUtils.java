/*
 * Turns links into intents: in-app links become explicit component starts checked against the
 * manifest, web links become ACTION_VIEW, and SMS links become an ACTION_SENDTO intent that the
 * caller starts itself.
 */
package qq.abc4apps.tupac;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds and starts the intents that take the web screen's links to a screen or another app.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Opens the screen that an app link names (andromo://Audio423883 opens
     * qq.abc4apps.tupac.Audio423883). Returns false when the manifest declares no such screen.
     */
    public static boolean openUri(Context context, Uri uri) {
        // The uri's authority is appended to this package's name to form the activity class; the
        // scheme and path play no part.
        final ComponentName component = new ComponentName(context, "qq.abc4apps.tupac." + uri.getAuthority());
        try {
            // Used only to check that the component is declared; the returned ActivityInfo is not
            // kept.
            context.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        context.startActivity(new Intent().setComponent(component));
        return true;
    }

    /** Views a web address in another app; ActivityNotFoundException reaches the caller. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent that writes an SMS to an sms: or smsto: link such as sms:+15550100?body=Hi:
     * ACTION_SENDTO to the number, with the link's body as the message text ("sms_body").
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        // The encoded form keeps percent-escapes, so an escaped question mark inside the number is
        // not mistaken for the query separator.
        final String rest = uri.getEncodedSchemeSpecificPart();
        final int q = rest.indexOf('?');
        // Everything before the question mark is kept, still encoded, as the recipient under the
        // given scheme; with no query the whole part is used.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + (q < 0 ? rest : rest.substring(0, q))));
        if (q >= 0) {
            for (String param : rest.substring(q + 1).split("&")) {
                if (param.startsWith("body=")) {
                    // Each body parameter is decoded before it is stored; when there are several,
                    // the last one replaces the others, and all other parameters are ignored.
                    intent.putExtra("sms_body", Uri.decode(param.substring(5)));
                }
            }
        }
        return intent;
    }
}
