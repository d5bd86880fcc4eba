/*
 * Finds every activity answering MAIN/LAUNCHER in the app's package and expects exactly two. For
 * each one it resets services through Host, builds and sets up the activity, and runs started
 * services so its content loads. It then walks the decor view to collect visible text and draws
 * the view into a bitmap written as a PNG. Each activity is torn down before the next, so its
 * receivers and bindings do not carry over.
 */
package qq.abc4apps.tupac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: runs each LAUNCHER screen of the manifest in Robolectric, prints the text it shows
 * and saves a screenshot under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void startsEachLauncherScreen() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        final List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(main, 0);
        // The count is fixed at two, so adding or removing a launcher entry in the manifest fails
        // the test here.
        assertEquals(2, screens.size());
        for (final ResolveInfo screen : screens) {
            // Services are made anew for each screen, so one screen's state does not reach the
            // next.
            Host.start();
            final String name = screen.activityInfo.name;
            // The launch intent copies main and sets the explicit class, so the activity sees the
            // same action and category as from a launcher.
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(main).setClassName(app, name)).setup();
            final Activity activity = controller.get();
            Host.runStartedServices();
            final View root = activity.getWindow().getDecorView();
            final StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println("== " + name + "\n" + text);
            assertTrue(text.length() > 0);
            // After setup the decor view has been laid out, so its size is nonzero;
            // Bitmap.createBitmap rejects a zero dimension.
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is named after the simple class name, the text after the last dot.
            final File file = new File("target/screenshots", name.substring(name.lastIndexOf('.') + 1) + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
            controller.pause().stop().destroy();
        }
    }

    /**
     * Walks depth-first in child order. A view that is not VISIBLE, whether INVISIBLE or GONE, is
     * skipped along with all its children.
     */
    private static void collectText(final View view, final StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
