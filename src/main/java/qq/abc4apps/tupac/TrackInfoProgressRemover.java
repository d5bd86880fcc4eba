/*
 * Runnable that removes the activity's dialog with id 3, so that a later showDialog(3) builds it
 * anew.
 */
package qq.abc4apps.tupac;

/**
 * Posted when dialog 3 has no pending item: removes the progress dialog.
 */
class TrackInfoProgressRemover implements Runnable {

    private final Audio423883 activity;

    TrackInfoProgressRemover(final Audio423883 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
    }
}
