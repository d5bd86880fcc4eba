/*
 * Keeps a map from service class to one created instance. start fills it and registers each binder
 * for the matching bind intent, service reads it, and runStartedServices routes queued
 * startService intents to those instances. Call order matters: start before an activity that binds
 * is built, then runStartedServices after each action whose intents should take effect.
 */
package qq.abc4apps.tupac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Android does and Robolectric leaves to the caller: it creates the bound
 * services, hands their binders to bindService, and runs the services that the app starts.
 */
final class Host {
    /**
     * Holds only the services made by start. Their intents go to these instances rather than new
     * ones, so state set by one intent is seen by the next.
     */
    static final Map<Class<?>, Service> bound = new HashMap<>();

    private Host() {
    }

    /** Creates the two services the audio screen binds, before a screen starts. */
    static void start() {
        // Clearing drops the previous test's instances, so service() afterwards returns the new
        // ones.
        bound.clear();
        // A new process has a new broadcast manager: no receiver of an earlier test's screen.
        try {
            // Setting the private static singleton field to null makes the next getInstance build
            // a new manager. A missing field fails fast as an IllegalStateException.
            final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        final Application app = RuntimeEnvironment.getApplication();
        bind(app, AudioService.class, "qq.abc4apps.tupac.audio.action.START");
        bind(app, AudioCacheService.class, "qq.abc4apps.tupac.AudioCache.action.START");
    }

    private static void bind(final Application app, final Class<? extends Service> type, final String action) {
        // The service is created but not started; its onBind result becomes the binder handed to
        // every bindService with a matching intent.
        final Service service = Robolectric.buildService(type).create().get();
        bound.put(type, service);
        final Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(final Class<T> type) {
        return (T) bound.get(type);
    }

    /** Runs every started service intent, and those they start in turn, delivering broadcasts. */
    static void runStartedServices() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Idling first delivers broadcasts and posted work left by the caller. Each handled intent
        // may queue more, and the while loop keeps taking them until the queue is empty.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            final Service service = bound.get(type);
            // A bound instance receives the intent directly and keeps its state across intents.
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            }
            else if (IntentService.class.isAssignableFrom(type)) {
                final IntentService worker = (IntentService) Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
                final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            }
            else {
                // Any other service gets a new instance per intent, created and started once.
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            // Idling after each intent lets its broadcasts reach receivers before the next intent
            // runs.
            idle();
        }
    }

    /** Measures and lays out the list 480 pixels wide and the given height, as a window would. */
    static void layOut(final View list, final int height) {
        // EXACTLY specs force these sizes whatever the content wants.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
