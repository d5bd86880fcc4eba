/*
 * Tests how the Facebook66162 web screen handles links, load errors, refresh and Back. Each test
 * drives the WebViewClient that the screen set on its WebView, taken from the Robolectric shadow.
 * It then checks which activity was started, which toast appeared and which url was last loaded. A
 * true return from shouldOverrideUrlLoading means the screen handled the link itself and the
 * WebView does not load it.
 */
package qq.abc4apps.tupac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * The main page url used to drive the client's callbacks.
     */
    private static final String PAGE = "https://example.com/page";
    private Facebook66162 screen;
    private WebView web;
    private WebViewClient client;

    @Before
    public void setUp() {
        this.screen = Robolectric.buildActivity(Facebook66162.class).setup().get();
        this.web = this.screen.findViewById(R.id.webView1);
        this.client = shadowOf(this.web).getWebViewClient();
    }

    private boolean open(String url) {
        return this.client.shouldOverrideUrlLoading(this.web, url);
    }

    private String loaded() {
        return shadowOf(this.web).getLastLoadedUrl();
    }

    @Test
    public void specialLinksStartTheirAppsAndAreNotLoaded() {
        // The url loaded at startup, which no special link may replace.
        final String before = loaded();
        // Traced: spaces, brackets and dashes are dropped and # becomes %23; letters map to keypad
        // digits (FLOWERS gives 3569377); an sms body leaves the data for the sms_body extra;
        // spaces elsewhere become %20; market and vnd.youtube links pass unchanged.
        final String[][] links = {
                // link, action, data, sms_body
                {"tel:+1 (555) 010-0#1", Intent.ACTION_DIAL, "tel:+15550100%231", null},
                {"tel:1-800-FLOWERS", Intent.ACTION_DIAL, "tel:18003569377", null},
                {"sms:+15550100?body=Hi there", Intent.ACTION_SENDTO, "sms:+15550100", "Hi there"},
                {"mailto:ann@example.com?subject=Hi there", Intent.ACTION_VIEW, "mailto:ann@example.com?subject=Hi%20there", null},
                {"geo:0,0?q=Main St", Intent.ACTION_VIEW, "geo:0,0?q=Main%20St", null},
                {"market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example", null},
                {"vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, "vnd.youtube:dQw4w9WgXcQ", null}};
        for (String[] link : links) {
            assertTrue(link[0], open(link[0]));
            final Intent started = shadowOf(this.screen).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
            assertEquals(link[0], link[3], started.getStringExtra("sms_body"));
        }
        assertEquals(before, loaded());
    }

    @Test
    public void linkWithNoAppShowsItsToast() {
        // With activity checking on, Robolectric refuses to start an intent no activity resolves,
        // so the screen falls back to a toast.
        shadowOf(this.screen.getApplication()).checkActivities(true);
        assertTrue(open("geo:0,0"));
        // A geo link gets the map message, while sms below gets the general one.
        assertEquals(this.screen.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertTrue(open("sms:5550100"));
        assertEquals(this.screen.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinkOpensItsScreen() {
        // The host of an andromo link names the screen class to open.
        assertTrue(open("andromo://Audio423883"));
        assertEquals(Audio423883.class.getName(), shadowOf(this.screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(open("andromo://Missing%20Screen"));
        assertNull(shadowOf(this.screen).getNextStartedActivity());
        // The toast shows the decoded name, with %20 turned back into a space.
        assertEquals(this.screen.getString(R.string.failed_to_open_url, "andromo://Missing Screen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLinkLoads() {
        // Ordinary web links return false and so load in the WebView.
        assertFalse(open("https://example.com/next"));
    }

    @Test
    public void failedMainPageBlanksAndRetryReloadsIt() {
        final String before = loaded();
        this.client.onPageStarted(this.web, PAGE, null);
        // An error for a resource other than the started page is ignored: nothing loads and no
        // dialog appears.
        this.client.onReceivedError(this.web, WebViewClient.ERROR_HOST_LOOKUP, "lookup", PAGE + "/logo.png");
        assertEquals(before, loaded());
        assertNull(ShadowDialog.getLatestDialog());
        // An error for the page itself replaces it with about:blank.
        this.client.onReceivedError(this.web, WebViewClient.ERROR_HOST_LOOKUP, "lookup", PAGE);
        assertEquals("about:blank", loaded());
        // Only when the blank page starts does the error dialog show, and it still knows the
        // failed page.
        this.client.onPageStarted(this.web, "about:blank", null);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reload is posted, so the looper must run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, loaded());
    }

    @Test
    public void refreshReloadsTheLastPage() {
        assertTrue(shadowOf(this.screen).clickMenuItem(R.id.refresh));
        // Before any page has started, refresh falls back to a plain reload.
        assertEquals(1, shadowOf(this.web).getReloadInvocations());
        this.client.onPageStarted(this.web, PAGE, null);
        this.client.onPageStarted(this.web, "about:blank", null);
        // After the blank page, refresh loads the last real page instead of reloading the blank
        // one.
        assertTrue(shadowOf(this.screen).clickMenuItem(R.id.refresh));
        assertEquals(PAGE, loaded());
    }

    @Test
    public void backGoesBackInTheHistory() {
        shadowOf(this.web).pushEntryToHistory(PAGE);
        shadowOf(this.web).pushEntryToHistory(PAGE + "/2");
        // With two history entries Back is consumed and returns to the first.
        assertTrue(this.screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(PAGE, this.web.getOriginalUrl());

        // Once the renderer is gone, Back falls through to the screen and its state still saves.
        this.client.onRenderProcessGone(this.web, null);
        assertTrue(this.screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        final Bundle state = new Bundle();
        this.screen.onSaveInstanceState(state);
        assertTrue(state.containsKey("android:viewHierarchyState"));
    }
}
