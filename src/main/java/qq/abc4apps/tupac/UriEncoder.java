/*
 * Rebuilds a link from its scheme, path, query and fragment, changes each part as the bit flags
 * say, and parses the result back into a Uri. encode works in a fixed order: it folds the fragment
 * into the data, drops line breaks, splits the path from the query at the first '?', trims,
 * lower-cases the scheme and host, and then copies or escapes each part. normalize is encode with
 * a fixed set of keep and lower-case flags. lowerCaseHost and escape do the work on single parts.
 */
package qq.abc4apps.tupac;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Re-encodes a link that the web screen hands to another app. A link is read as
 * scheme ':' path ['?' query] ['#' fragment], where the path is everything before the '?'
 * (a number, an address, coordinates, or "//host/path"). The flags say what happens to
 * each part; the path, query and fragment are copied only when a flag names them.
 *
 * The callers' values:
 * 5432 (tel, sms, market) = TRIM | DROP_LINE_BREAKS | LOWER_CASE_SCHEME | ENCODE_QUERY | HASH_IS_DATA | ENCODE_PATH;
 * 5418 (mailto, geo)      = TRIM | DROP_LINE_BREAKS | LOWER_CASE_SCHEME | ENCODE_QUERY | ENCODE_PATH | KEEP_FRAGMENT;
 * 5383 (vnd.youtube)      = TRIM | DROP_LINE_BREAKS | LOWER_CASE_SCHEME | KEEP_PATH | KEEP_FRAGMENT | KEEP_QUERY.
 */
public final class UriEncoder {
    /** The query is copied as written. */
    public static final int KEEP_QUERY = 0x01;
    /** The fragment is copied as written (otherwise it is dropped). */
    public static final int KEEP_FRAGMENT = 0x02;
    /** The path is copied as written (a YouTube video id needs no encoding). */
    public static final int KEEP_PATH = 0x04;
    /** The path is percent-encoded where it is not valid: spaces, quotes, non-ASCII text. */
    public static final int ENCODE_PATH = 0x08;
    /** A '#' is data, not the start of a fragment (tel:*#06#): it joins the text before it as %23. */
    public static final int HASH_IS_DATA = 0x10;
    /** The query (sms body, mail subject, map search) is percent-encoded where it is not valid. */
    public static final int ENCODE_QUERY = 0x20;
    /** The host of a "//host/path" link is lower-cased (normalize; a vnd.youtube://id keeps its case). */
    public static final int LOWER_CASE_HOST = 0x40;
    /** The scheme is lower-cased: intent filters match schemes case-sensitively. */
    public static final int LOWER_CASE_SCHEME = 0x100;
    /** Tabs and line breaks inside the link are dropped, as browsers drop them from an href. */
    public static final int DROP_LINE_BREAKS = 0x400;
    /** Spaces around the path, query and fragment are dropped. */
    public static final int TRIM = 0x1000;

    // Characters left as they are besides letters and digits: RFC 3986 unreserved and
    // sub-delims, ':', '@' and '/'; the query and fragment also keep '?'.
    private static final String PATH_CHARS = "-._~!$&'()*+,;=:@/";
    /**
     * The query also keeps '?', so a second '?' inside the query is not escaped.
     */
    private static final String QUERY_CHARS = PATH_CHARS + "?";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UriEncoder() {
    }

    public static Uri encode(Uri uri, int flags) {
        String scheme = uri.getScheme();
        String rest = uri.getEncodedSchemeSpecificPart();
        String fragment = uri.getEncodedFragment();
        // This runs before the split at '?', so a '#' in an sms body becomes data: under 5432,
        // "sms:123?body=a#b" ends with the query "body=a%23b".
        if ((flags & HASH_IS_DATA) != 0 && fragment != null) {
            // "tel:*#06#" parses with the fragment "06#". Joined back, rest is "*#06#", and
            // escaping then gives "tel:*%2306%23".
            rest = rest + "#" + fragment;
            fragment = null;
        }
        if ((flags & DROP_LINE_BREAKS) != 0) {
            rest = rest.replaceAll("[\\t\\n\\r]", "");
            fragment = fragment == null ? null : fragment.replaceAll("[\\t\\n\\r]", "");
        }
        // Only the first '?' splits. The encoded scheme-specific part of "//host/path?q" still
        // holds its query, which is why this split is needed.
        final int q = rest.indexOf('?');
        String path = q < 0 ? rest : rest.substring(0, q);
        String query = q < 0 ? null : rest.substring(q + 1);
        if ((flags & TRIM) != 0) {
            path = path.trim();
            query = query == null ? null : query.trim();
            fragment = fragment == null ? null : fragment.trim();
        }
        if ((flags & LOWER_CASE_SCHEME) != 0) {
            scheme = scheme.toLowerCase(Locale.ROOT);
        }
        if ((flags & LOWER_CASE_HOST) != 0) {
            path = lowerCaseHost(path);
        }
        final StringBuilder out = new StringBuilder(scheme).append(':');
        // ENCODE_PATH takes precedence over KEEP_PATH. With neither flag the path is left out, and
        // only "scheme:" and what follows it are written.
        if ((flags & ENCODE_PATH) != 0) {
            out.append(escape(path, PATH_CHARS));
        } else if ((flags & KEEP_PATH) != 0) {
            out.append(path);
        }
        // As with the path, ENCODE_QUERY takes precedence over KEEP_QUERY. An empty query after a
        // '?' is still written as "?".
        if (query != null && (flags & ENCODE_QUERY) != 0) {
            out.append('?').append(escape(query, QUERY_CHARS));
        } else if (query != null && (flags & KEEP_QUERY) != 0) {
            out.append('?').append(query);
        }
        if (fragment != null && (flags & KEEP_FRAGMENT) != 0) {
            out.append('#').append(fragment);
        }
        return Uri.parse(out.toString());
    }

    /** The link with its scheme and host in lower case, everything else as written. */
    public static Uri normalize(Uri uri) {
        return encode(uri, LOWER_CASE_SCHEME | LOWER_CASE_HOST | KEEP_PATH | KEEP_QUERY | KEEP_FRAGMENT);
    }

    private static String lowerCaseHost(String path) {
        if (!path.startsWith("//")) {
            return path;
        }
        int end = path.indexOf('/', 2);
        if (end < 0) {
            end = path.length();
        }
        // The host follows any user info ("user@") in the authority.
        final int start = Math.max(2, path.lastIndexOf('@', end - 1) + 1);
        return path.substring(0, start) + path.substring(start, end).toLowerCase(Locale.ROOT) + path.substring(end);
    }

    // Percent-encodes UTF-8 bytes outside the allowed set; escapes already present stay as they are.
    private static String escape(String text, String allowed) {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        final StringBuilder out = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            final int b = bytes[i] & 0xff;
            final boolean plain = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || allowed.indexOf(b) >= 0;
            // A '%' counts as an existing escape only when two hex digits follow it: "50%" becomes
            // "50%25", while "%20" stays as it is.
            if (plain || (b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]))) {
                out.append((char) b);
            } else {
                // Each byte of a multi-byte character is escaped on its own: "é" (UTF-8 C3 A9)
                // becomes "%C3%A9", and a space becomes "%20".
                out.append('%').append(HEX[b >> 4]).append(HEX[b & 0x0f]);
            }
        }
        return out.toString();
    }

    private static boolean isHex(byte b) {
        return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
    }
}
