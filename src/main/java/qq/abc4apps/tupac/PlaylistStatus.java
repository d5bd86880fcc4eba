/*
 * Lists the playlist manager's loading, expanding and saving steps, each with its outcome
 * constants, plus UNKNOWN.
 */
package qq.abc4apps.tupac;

/**
 * The playlist manager's last step and its outcome. The name is stored in SharedPreferences and
 * sent in broadcasts, so the constants keep their names.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
