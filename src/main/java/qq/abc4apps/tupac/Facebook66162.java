/*
 * Hosts a single WebView screen: onCreate configures the view, attaches the two inner clients, and
 * loads a bundled asset page named by an intent extra, restored state, or the URL in a string
 * resource. WebViewUrlClient decides for each navigation whether the WebView loads it or an app is
 * launched by intent. It keeps the last handled URL in its own currentUrl and the last started
 * page in the outer reloadUrl, and it flips the loading flag that drives the refresh item's
 * progress view. WebChromeEventClient answers database quota and geolocation prompts, parking a
 * pending prompt in geoCallback and geoOrigin until onRequestPermissionsResult answers it under
 * request code 1. The lifecycle methods pause and resume the WebView and cookie syncing and track
 * whether the activity is resumed, which gates the retry dialog.
 */
package qq.abc4apps.tupac;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook66162 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult counts the request as granted only if every one of them comes
     * back granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one helper serves all instances; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    /**
     * Assigned in onCreate and set back to null by onRenderProcessGone after it is destroyed,
     * which is why the other users of this field test for null.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; a page can start loading before then, so the loading
     * flag is kept separately.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils only in that case.
     */
    int themeId = -1;
    /**
     * Last URL other than about:blank whose load started. The refresh item and the Retry button
     * reload it, and showErrorPage uses it to tell a main-page failure from a failed subresource.
     */
    private String reloadUrl;
    /**
     * True between onResume and onPause; showErrorPage opens its dialog only while this holds.
     */
    private boolean resumed;
    private int pendingCode = -1;
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * spinner for a load that began before the menu existed.
     */
    private boolean loading = false;
    /**
     * Read both in onCreate and in the geolocation prompt; while it is false, every location
     * prompt from a page is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Together with geoOrigin, holds a WebView location prompt that is waiting for the system
     * permission result; both are cleared once that result has answered it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        // The method is looked up by reflection with no parameter types, so the call is skipped
        // silently when WebView has no such public method, and exceptions thrown by the method
        // itself are swallowed as well.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Swaps the refresh icon for the refresh_progress layout as its action view; onPageFinished
     * restores the icon by setting the action view back to null.
     */
    protected final void refreshMenuIcon() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook66162_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is resolved from ColorUtils only while themeId still holds the -1 marker.
        if (this.themeId == -1) {
            this.themeId = ColorUtils.getThemeId(this);
        }
        setToolbarTitle(R.string.Facebook66162_activity_title);
        // Must come before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished, which need the instance to exist.
        CookieSyncManager.createInstance(this);
        this.webView = findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new WebChromeEventClient());
        // Geolocation is switched on in the settings only when the flag is set; the chrome client
        // checks the same flag before it answers a prompt.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebViewUrlClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin state is set only above API 7, since setPluginState is not available earlier.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives pinch zoom, overview mode and wide viewport together, while the
        // on-screen zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to any app that can view the URL with its MIME type; if no such app
        // exists, IntentUtils.openUrl is given the bare URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Facebook66162.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Facebook66162.this.webView.getContext(), url);
                }
            }
        });
        // A non-empty navigation extra is appended to the asset prefix with no separator, so it
        // has to start with its own slash: the extra "/a.html" loads the file a.html inside the
        // prefix folder.
        String filePath = "";
        Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("qq.abc4apps.tupac.NAVIGATION_PAGE");
        }
        // Without an extra, saved WebView state is restored on recreation, and only a fresh start
        // loads the URL from the content string resource.
        if (filePath == null || filePath.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Facebook66162_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/" + "Facebook66162" + filePath);
        }
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    /**
     * If a page is already loading when the menu is built, the spinner is applied now, because
     * onPageStarted found no item to change.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            refreshMenuIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs the same content-ad request as onCreate after the base class handling.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history before leaving the activity.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // Refresh loads reloadUrl rather than calling reload, because after an error the view
        // shows about:blank; reload() is used only when no page has started yet.
        if (this.webView != null) {
            if (this.reloadUrl != null) {
                this.webView.loadUrl(this.reloadUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    /**
     * Pauses the WebView through reflection and stops cookie syncing; clearing resumed stops later
     * load errors from opening a dialog.
     */
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or code 1 with no parked prompt, are passed on to the base class.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted;
        // Granted only when every result is PERMISSION_GRANTED; an empty array, as for an
        // interrupted request, counts as denied.
        if (grantResults.length > 0) {
            granted = true;
            int i = 0;
            int count = grantResults.length;
            while (i < count) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
                i++;
            }
        } else {
            granted = false;
        }
        // Answers the parked prompt without asking WebView to retain the choice, then clears both
        // fields so that a later code-1 result goes to super. Example: results [GRANTED, DENIED]
        // give false.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Resumes cookie syncing and sets resumed, so load errors can open the retry dialog again.
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (this.webView != null) {
            // This bundle is the one onCreate later passes to restoreState, and only when no
            // navigation extra is present.
            this.webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // Inflates webview_main, which onCreate expects to contain the webView1 and
        // contentAdLayout views.
        setContentView(R.layout.webview_main);
    }

    /**
     * Routes every navigation and tracks page progress; currentUrl is the last URL it handled or
     * let through, used to recover when the view reaches about:blank.
     */
    private final class WebViewUrlClient extends WebViewClient {
        String currentUrl;

        private WebViewUrlClient() {
            this.currentUrl = "";
        }

        /**
         * API 24 and later overload; both overloads go through handleUrl, where true means the app
         * dealt with the URL and false lets the WebView load it.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded as currentUrl and swallowed, so the WebView does not
            // navigate.
            if (url == null || url.equals("")) {
                this.currentUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The order of tests matters: app URIs first, then tel, sms/smsto, mailto, geo, market and
         * vnd.youtube, then the external-handler mode, and ordinary loading last. Example:
         * "tel:123" fires a DIAL intent and returns true, so the page stays put.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // An app URI that cannot be opened shows a toast with its display form, and the URL is
            // still recorded and kept out of the WebView.
            if (UriHelper.isAppUri(uri)) {
                if (!IntentUtils.openUri(Facebook66162.this, uri)) {
                    Toast.makeText(Facebook66162.this.getApplicationContext(), Facebook66162.this.getString(R.string.failed_to_open_url, new Object[]{UriHelper.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with the number filled in, after toDialUri rewrites
                // the URI and it is encoded.
                startActionIntent("android.intent.action.DIAL", UriEncoder.encode(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Facebook66162.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(UriEncoder.encode(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", UriEncoder.encode(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", UriEncoder.encode(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", UriEncoder.encode(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", UriEncoder.encode(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Facebook66162.this.useExternalHandler) {
                String badUrl = null;
                Uri badUri = null;
                try {
                    if (UriHelper.isWebUri(uri)) {
                        this.currentUrl = url;
                        return false;
                    }
                    badUri = UriEncoder.normalize(uri);
                    badUrl = badUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), badUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Facebook66162.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.currentUrl = badUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriHelper.isWebUri(uri)) {
                        Toast.makeText(Facebook66162.this.getApplicationContext(), Facebook66162.this.getString(R.string.failed_to_open_url, new Object[]{UriHelper.formatForDisplay(UriHelper.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    } else if (badUri != null) {
                        Toast.makeText(Facebook66162.this.getApplicationContext(), Facebook66162.this.getString(R.string.failed_to_open_url, new Object[]{UriHelper.toDisplayString(badUri)}), Toast.LENGTH_SHORT).show();
                        this.currentUrl = badUrl;
                        return true;
                    } else {
                        Toast.makeText(Facebook66162.this.getApplicationContext(), Facebook66162.this.getString(R.string.failed_to_open_url, new Object[]{UriHelper.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    }
                    this.currentUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // Any other URL loads in the WebView and becomes currentUrl.
                if (!"about:blank".equalsIgnoreCase(url)) {
                    this.currentUrl = url;
                    return false;
                }
                // Returning to a blank page: re-dispatch the last URL if it used an externally handled scheme.
                Uri lastUri = Uri.parse(this.currentUrl);
                boolean externalScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        externalScheme = true;
                    }
                }
                // Example: with currentUrl "mailto:a@b", a navigation to about:blank fires the
                // mail intent again and cancels the blank load; with an http currentUrl, that page
                // is reloaded instead.
                if (externalScheme) {
                    handleUrl(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(this.currentUrl);
                    return true;
                }
            }
        }

        /**
         * currentUrl is set before launching, so the about:blank recovery can dispatch it again.
         * Returns false and shows a toast if building or starting the intent throws.
         */
        private boolean launchIntentForUri(Uri uri, String type) {
            boolean result = false;
            this.currentUrl = uri.toString();
            try {
                Intent i = IntentUtils.buildIntent(uri, type);
                Facebook66162.this.startActivity(i);
                result = true;
            } catch (Exception e) {
                Toast.makeText(Facebook66162.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        /**
         * Like launchIntentForUri, records the URI first; a failText of 0 suppresses the toast on
         * failure.
         */
        private boolean startActionIntent(String action, Uri uri, int failText) {
            boolean result = false;
            this.currentUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                Facebook66162.this.startActivity(i);
                result = true;
            } catch (Exception e) {
                if (failText != 0) {
                    Toast.makeText(Facebook66162.this.getApplicationContext(), failText, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        /**
         * Both error overloads pass only the failing URL to showErrorPage.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showErrorPage(view, request.getUrl().toString());
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorPage(view, failingUrl);
        }

        /**
         * about:blank is kept out of reloadUrl, so blanking the view after an error keeps the
         * failed URL available for Retry and refresh.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                Facebook66162.this.reloadUrl = url;
            }
            Facebook66162.this.loading = true;
            Facebook66162.this.refreshMenuIcon();
        }

        public final void onPageFinished(WebView view, String url) {
            Facebook66162.this.loading = false;
            if (Facebook66162.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Facebook66162.this.refreshItem, null);
            }
            // Writes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing the whole history at about:blank means Back after an error leaves the
            // activity instead of walking back through the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        // On failure of the main page, blanks the view and offers a retry dialog.
        private void showErrorPage(final WebView view, String failingUrl) {
            // Only a failure of the page whose load last started counts; a failed image at a
            // different URL leaves the view alone.
            if (Facebook66162.this.reloadUrl != null && Facebook66162.this.reloadUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog needs a running window, so it is skipped while paused or finishing,
                // but the view is still blanked.
                if (Facebook66162.this.resumed && !Facebook66162.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook66162.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // reloadUrl is read when the button is clicked, so Retry loads
                            // whatever page started last.
                            if (Facebook66162.this.reloadUrl != null) {
                                view.loadUrl(Facebook66162.this.reloadUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returning true keeps the app process alive after the renderer dies. The dead WebView
         * cannot be reused, so it is destroyed and the field cleared; invokeWebViewMethod, the
         * refresh item, Back and state saving check for null.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Facebook66162.this.webView != null) {
                Facebook66162.this.webView.destroy();
                Facebook66162.this.webView = null;
            }
            return true;
        }
    }

    /**
     * Handles storage quota and location requests that pages make through the WebView.
     */
    private final class WebChromeEventClient extends WebChromeClient {
        private WebChromeEventClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (Facebook66162.this.geolocationEnabled) {
                // When both permissions are already held, the origin is allowed at once without
                // asking WebView to retain the choice.
                if (ContextCompat.checkSelfPermission(Facebook66162.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Facebook66162.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                DialogInterface.OnCancelListener onCancelListener;
                // Parked here until a dialog button, a cancel, or onRequestPermissionsResult
                // answers the prompt.
                Facebook66162.this.geoCallback = callback;
                Facebook66162.this.geoOrigin = origin;
                // When the system says a rationale should be shown, the
                // location_permission_request text comes first, and only OK goes on to the system
                // request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook66162.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Facebook66162.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Facebook66162.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Cancelling the dialog also denies.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Facebook66162.this.geoCallback.invoke(Facebook66162.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Facebook66162.this, Facebook66162.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    onCancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialogInterface) {
                            Facebook66162.this.geoCallback.invoke(Facebook66162.this.geoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Facebook66162.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                    return;
                }
                // No rationale is needed, so the system request goes out directly and its answer
                // arrives in onRequestPermissionsResult under code 1.
                ActivityCompat.requestPermissions(Facebook66162.this, Facebook66162.locationPermissions, 1);
                return;
            }
            // Geolocation is turned off, so the prompt is denied without asking WebView to retain
            // the choice.
            callback.invoke(origin, false, false);
        }
    }
}
