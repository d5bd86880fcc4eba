/*
 * Base activity that the app's screens extend. Subclasses supply the layout, the toolbar switch
 * and a list of parent class names. onCreate installs the layout, then the toolbar as the action
 * bar, then turns on the Up arrow when a parent can be reached. onPostCreate passes the theme's
 * primary colour to the onToolbarSwatchReady hook. Pressing Up looks up the first declared parent
 * that exists and restarts it with CLEAR_TOP, then finishes this screen. ParentHelper runs the
 * same lookup, so a subclass can answer isParentReachable consistently with what Up will do.
 */
package qq.abc4apps.tupac;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, puts its toolbar up as the action bar,
 * and sends Up to the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens that Up may go to, in order of preference.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Read once in onCreate. When it is true and an action bar exists, the home button shows as
     * Up.
     */
    protected abstract boolean isParentReachable();

    /**
     * When true, onCreate looks up R.id.toolbar and makes it the action bar. A layout without that
     * view leaves whatever action bar the theme provides.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's own layout; called first thing in onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because findViewById only finds views of the layout
        // that this call installs.
        this.setContentView();
        if (this.isToolbarEnabled()) {
            final Toolbar toolbar = this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
            }
        }
        // Read after setSupportActionBar, so it is the toolbar's bar when one was installed. It is
        // null under a theme without an action bar, and then Up stays off.
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null && this.isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar colours go out after the screen's own onCreate, once its views exist.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar check repeats onCreate's, so the hook fires only for screens that actually
        // have a toolbar view.
        if (this.isToolbarEnabled() && this.findViewById(R.id.toolbar) != null) {
            // -1 as icon colour: the screen takes it from the toolbar theme.
            this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Called once the toolbar exists. toolbarColor is -1 when the theme has none; iconColor -1
     * means the icon colour comes from the toolbar theme.
     */
    protected void onToolbarSwatchReady(final int toolbarColor, final int iconColor) {
    }

    /**
     * Ads are loaded by the screens themselves; the base adds nothing.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Does nothing when the screen has no action bar.
     */
    protected void setToolbarTitle(final int resId) {
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu: adds no item of its own.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean extraItems) {
        // The result is the framework's default for this menu. A subclass returns it from its own
        // onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home (Up) item is handled here. Other items, and Up when no parent is found,
        // fall through to the framework.
        if (item.getItemId() == android.R.id.home) {
            final String parent = findParentClass(this);
            if (parent != null) {
                final Intent intent = new Intent();
                intent.setClassName(this, parent);
                // Returns to the parent's existing instance when it is on the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                // Finishing covers the case where the parent was not on the back stack, so Back
                // from the newly started parent does not return here.
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the activity's parent class names that is a screen of this app (declared in
     * the manifest) other than the activity itself, or null.
     */
    private static String findParentClass(final AndromoActivity activity) {
        final PackageManager packageManager = activity.getPackageManager();
        for (final String name : activity.getParentClassNamesArray()) {
            // A screen that lists itself is skipped, so Up never restarts the same screen.
            if (name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // getActivityInfo throws NameNotFoundException for a class that is not declared as
                // an activity of this package. For example, with names ["A", "B"] where only B is
                // declared, the result is "B".
                packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app.
            }
        }
        return null;
    }

    /**
     * Tells a screen whether Up has a parent screen to go to.
     */
    public static class ParentHelper {

        /**
         * style names the navigation style; the screens pass "material", the only one.
         */
        public boolean isParentReachable(final AndromoActivity activity, final String style) {
            // This is the same lookup Up uses, so the arrow shows exactly when pressing it can
            // navigate.
            return findParentClass(activity) != null;
        }
    }
}
