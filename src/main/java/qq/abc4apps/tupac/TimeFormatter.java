/*
 * Formats a playback position in milliseconds as clock-style text.
 */
package qq.abc4apps.tupac;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00", 65000 gives "1:05"
     * and 3723000 gives "1:02:03".
     */
    static String format(final int millis) {
        // Integer division drops the partial second, so 1999 gives "0:01".
        final int seconds = millis / 1000;
        final int hours = seconds / 3600;
        final int minutes = (seconds % 3600) / 60;
        final int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
