/*
 * Reads the user's stream type from the app's default SharedPreferences under the stream_type key.
 */
package qq.abc4apps.tupac;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    static final String PREF_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    /**
     * The stream type stored in the app's default preferences, STREAM when none is stored.
     */
    static StreamType getStreamType(final Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not a StreamType
        // constant name.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
