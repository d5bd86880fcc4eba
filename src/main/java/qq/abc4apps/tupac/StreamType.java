/*
 * Enum of remote playback modes; STREAM is its only value.
 */
package qq.abc4apps.tupac;

/**
 * How remote tracks are played. The name is stored in the app's preferences.
 */
public enum StreamType {
    STREAM
}
