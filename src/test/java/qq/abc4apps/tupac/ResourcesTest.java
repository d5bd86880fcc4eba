package qq.abc4apps.tupac;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Before
    public void bindServices() {
        Host.start();
    }

    /** The options menu that the support action bar puts on the screen's toolbar. */
    private static Menu toolbarMenu(final Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void audioControlsStubBecomesLinearLayoutWithButtons() {
        final Audio423883 audio = Robolectric.buildActivity(Audio423883.class).setup().get();
        final View controls = audio.findViewById(R.id.music_controls);
        assertTrue(controls instanceof LinearLayout);
        for (final int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            assertTrue(controls.findViewById(id) instanceof ImageButton);
        }
        assertTrue(controls.findViewById(R.id.seekbar) instanceof SeekBar);
        for (final int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
            assertTrue(controls.findViewById(id) instanceof TextView);
        }
    }

    @Test
    public void audioMenuHasItemsAndSingleChoiceModeSubmenus() {
        final Menu menu = toolbarMenu(Robolectric.buildActivity(Audio423883.class).setup().get());
        for (final int id : new int[] { R.id.goto_current_track, R.id.refresh, R.id.share, R.id.stop }) {
            assertNotNull(menu.findItem(id));
        }
        assertNotNull(menu.findItem(R.id.share).getIcon());
        // onPrepareOptionsMenu checks the saved modes: sequential and repeat off by default.
        final SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        assertTrue(shuffle.findItem(R.id.shuffle_mode_off).isChecked());
        shuffle.findItem(R.id.shuffle_mode_on).setChecked(true);
        assertFalse(shuffle.findItem(R.id.shuffle_mode_off).isChecked());
        final SubMenu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        assertTrue(repeat.findItem(R.id.repeat_mode_off).isChecked());
        assertFalse(repeat.findItem(R.id.repeat_mode_single).isChecked());
        repeat.findItem(R.id.repeat_mode_all).setChecked(true);
        assertFalse(repeat.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void webMenuHasRefresh() {
        final Menu menu = toolbarMenu(Robolectric.buildActivity(Facebook66162.class).setup().get());
        assertNotNull(menu.findItem(R.id.refresh));
    }
}
