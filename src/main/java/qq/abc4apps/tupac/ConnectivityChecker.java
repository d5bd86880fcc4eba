/*
 * Answers network questions from one process-wide application context and asks ConnectivityManager
 * again on every call, so the answers follow the current network.
 */
package qq.abc4apps.tupac;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network may be used. AudioCacheService hands it the application context in
 * onCreate; without one nothing is allowed.
 */
final class ConnectivityChecker {
    /**
     * volatile, so a context set on one thread is seen by checks made on other threads.
     */
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    static void setContext(final Context context) {
        // Keeps the application context rather than the caller's, so the service or activity
        // passed in is not held.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getManager() {
        final Context context = appContext;
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A network is connected. */
    static boolean isAllowed() {
        final ConnectivityManager manager = getManager();
        if (manager == null) {
            return false;
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A network is connected and it is not metered. */
    static boolean isDownloadAllowed() {
        final ConnectivityManager manager = getManager();
        // isAllowed already returns false when no context is set, so the metered check is only
        // reached with a connected network.
        return isAllowed() && manager != null && !manager.isActiveNetworkMetered();
    }
}
