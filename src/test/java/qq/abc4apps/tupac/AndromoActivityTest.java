/*
 * Robolectric tests of the two screens' toolbars: up navigation from the web screen, and the
 * toolbar colours of the audio screen.
 */
package qq.abc4apps.tupac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    @Test
    public void upOnWebScreenStartsAudioScreen() {
        final Facebook66162 web = Robolectric.buildActivity(Facebook66162.class).setup().get();
        // android.R.id.home is the up button's item id. The click must be handled and must start
        // the audio screen, and then the web screen finishes.
        assertTrue(shadowOf(web).clickMenuItem(android.R.id.home));
        final Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(Audio423883.class.getName(), next.getComponent().getClassName());
        assertTrue(web.isFinishing());
    }

    @Test
    public void audioScreenHasNoUpArrowAndToolbarThemeColours() {
        // The player and cache services the screen binds.
        Host.start();
        final Audio423883 audio = Robolectric.buildActivity(Audio423883.class).setup().get();
        // The audio screen shows no up arrow, so the DISPLAY_HOME_AS_UP bit must be clear.
        assertEquals(0, audio.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The dark toolbar theme (colorPrimary #37474F) gives white controls, and the idle
        // indicators half white, half #37474F.
        assertEquals(Color.WHITE, ((TextView) audio.findViewById(R.id.track_title)).getCurrentTextColor());
        // 0x9B, 0xA3 and 0xA7 are (0xFF+0x37)/2, (0xFF+0x47)/2 and (0xFF+0x4F)/2, rounded down.
        // SRC_IN tints the icon while keeping its alpha.
        assertEquals(new PorterDuffColorFilter(Color.rgb(0x9B, 0xA3, 0xA7), PorterDuff.Mode.SRC_IN),
                ((ImageView) audio.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }
}
