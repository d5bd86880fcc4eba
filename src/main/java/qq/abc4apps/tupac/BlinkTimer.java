/*
 * Repeats a runnable on the main looper at a fixed period, rescheduling itself after each run only
 * while the running flag is set.
 */
package qq.abc4apps.tupac;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval on the main thread while running is set. The owner starts it by
 * posting task and setting running, and stops it by removing task and clearing running.
 */
final class BlinkTimer {

    final Handler handler;
    final Runnable task;
    long interval;
    boolean running;

    BlinkTimer(final Runnable runnable) {
        this.handler = new Handler(Looper.getMainLooper());
        // Starts at 500 ms; the owner may change it, and the next rescheduling uses the new value.
        this.interval = 500L;
        this.running = false;
        this.task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Checked after the runnable, so clearing running inside it ends the loop without
                // one more post.
                if (BlinkTimer.this.running) {
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.interval);
                }
            }
        };
    }
}
