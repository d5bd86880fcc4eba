/*
 * Passes the service to clients bound in the same process; the package-private serviceRef gives
 * null from get() once the service is collected.
 */
package qq.abc4apps.tupac;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so a client holding the binder
 * does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public LocalBinder(final T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
