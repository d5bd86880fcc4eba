/*
 * Drives AudioCacheService, FileDownloader and AudioCacheLoader under Robolectric against an
 * HttpServer on a free loopback port, and records the action suffix of every cache broadcast in
 * actions. setUp resets the broadcast manager before it registers the recorder, then gives the
 * service an empty current map; tearDown clears both static caches. Each test starts its work
 * through the service or through a direct onHandleIntent call. It then runs the queued services or
 * waits with await, and checks the map state, the broadcasts and the files on disk.
 */
package qq.abc4apps.tupac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache against a local HTTP server: download, refusal, cancel, delete and merge. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Name of the current cache file; OTHER is the second file that is merged into it.
     */
    private static final String MAIN = "audio_cache.dat";
    private static final String OTHER = "Audio423883_cache.dat";
    /**
     * setUp fills it with i cast to byte, a repeating 0..255 pattern, so a truncated or reordered
     * copy fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[3000];

    /**
     * Broadcast action suffixes in the order they arrive, such as "DOWNLOADED". Tests that care
     * only about later broadcasts clear it.
     */
    private final List<String> actions = new ArrayList<>();
    private HttpServer server;
    /**
     * Accept header of the last request. It is written on the server's thread and read on the test
     * thread, hence volatile.
     */
    private volatile String accept;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which serve reads back from getAddress().
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.start();
        this.app = RuntimeEnvironment.getApplication();
        // The manager is a process-wide singleton: a fresh one keeps services left by earlier
        // tests from answering this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String name : new String[] {"DELETED", "ERROR", "DOWNLOADED", "SAVED"}) {
            filter.addAction("qq.abc4apps.tupac.AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Keeps only the suffix, so tests check for "DOWNLOADED" and not the full action.
                AudioCacheTest.this.actions.add(intent.getAction().replace("qq.abc4apps.tupac.AudioCache.broadcast.", ""));
            }
        }, filter);
        // Only create() is called; tests that need onStartCommand call it directly.
        this.service = Robolectric.buildService(AudioCacheService.class).create().get();
        // No stored cache yet: the load reports FILE_NOT_FOUND and the empty map stays current.
        this.service.setCurrentFile(MAIN, false);
        Host.runStartedServices();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
        // putCache and getCache are static, so their maps would otherwise outlive the test.
        // Putting null for both names keeps one test's maps out of the next.
        AudioCacheService.putCache(MAIN, null);
        AudioCacheService.putCache(OTHER, null);
    }

    private String serve(final String path, final String type, final byte[] body) {
        // One handler per path. HttpServer refuses a second context on the same path, so each test
        // serves paths of its own.
        this.server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            this.accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The returned URL carries the chosen port, so requests to it reach this handler.
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    /** Waits for background work (the delete task), delivering what it posts. */
    private static void await(final BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the host in between so that
        // posted callbacks run. It then fails rather than hanging.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadReachesDownloadedAndTheSavedMapLoadsBack() throws Exception {
        final String uri = serve("/song.mp3", "audio/mpeg", AUDIO);
        assertTrue(this.service.downloadUri(uri));
        Host.runStartedServices(); // downloader, then the saver that the last finished download starts

        assertEquals("audio/*", this.accept);
        assertEquals(CacheItem.CacheState.DOWNLOADED, this.service.cache.getState(uri));
        assertTrue(this.actions.contains("DOWNLOADED"));
        final String path = this.service.getFilePath(uri);
        assertTrue(path.startsWith(this.service.cache.getDirectory() + "/"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(path + ".part").exists());

        // Dropping the in-memory map makes the loader below rebuild it from the saved file, which
        // proves that saving and loading round-trip.
        AudioCacheService.putCache(MAIN, null);
        final Intent load = new Intent(this.app, AudioCacheLoader.class).putExtra("qq.abc4apps.tupac.extra.FILENAME", MAIN);
        // onHandleIntent runs on the test thread, so the map is in place when the call returns.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        final AudioCacheMap loaded = AudioCacheService.getCache(MAIN);
        assertTrue(loaded.isInCache(uri));
        assertEquals(path, loaded.getFilePath(uri));
    }

    @Test
    public void downloadOfACachedTrackHoldsNoNotificationAndTheNextDownloadStillSaves() throws Exception {
        final String uri = serve("/song.mp3", "audio/mpeg", AUDIO);
        assertTrue(this.service.downloadUri(uri));
        Host.runStartedServices();
        this.actions.clear();

        final Intent again = new Intent("qq.abc4apps.tupac.AudioCache.action.DOWNLOAD");
        again.putExtra("qq.abc4apps.tupac.extra.FROM_URI", uri);
        // The same uri again, delivered straight to the running service as a DOWNLOAD action.
        this.service.onStartCommand(again, 0, 1);
        // The track is already cached, so no foreground notification is kept for it.
        assertTrue(shadowOf(this.service).isForegroundStopped());

        assertTrue(this.service.downloadUri(serve("/next.mp3", "audio/mpeg", AUDIO)));
        Host.runStartedServices();
        // The next real download still ends in a save and leaves the foreground state.
        assertTrue(this.actions.contains("SAVED"));
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeEndsInError() throws Exception {
        // A .mp3 path served as text/html: the type decides, not the extension, and the download
        // must be refused.
        final String uri = serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        assertTrue(this.service.downloadUri(uri));
        Host.runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, this.service.cache.getState(uri));
        assertTrue(this.actions.contains("ERROR"));
        // Neither the map nor the disk keeps anything for the refused uri.
        assertFalse(this.service.isInCache(uri));
        assertFalse(new File(this.service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Sends 1000 of the 3000 bytes, signals started, and holds back the rest until cancelled
        // opens or 10 seconds pass, so the cancel arrives mid-download.
        this.server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            final OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, 1000);
            out.flush();
            started.countDown();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException | IOException ignored) {
                // the client went away
            }
            exchange.close();
        });
        final String uri = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/slow.mp3";
        assertTrue(this.service.downloadUri(uri));
        // The intent that downloadUri queued. It is run below on its own thread, because
        // onHandleIntent blocks while it reads.
        final Intent download = shadowOf(this.app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        final Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));

        // As the screen's "cancel download" sends it.
        final Intent cancel = new Intent("qq.abc4apps.tupac.FileDownloader.action.CANCEL", null, this.app, FileDownloader.class);
        cancel.putExtra("qq.abc4apps.tupac.extra.FROM_URI", uri);
        cancel.putExtra("qq.abc4apps.tupac.extra.TIMESTAMP", System.currentTimeMillis());
        // Sent to the same downloader instance while its worker is still blocked reading.
        downloader.onStartCommand(cancel, 0, 2);
        // Released only after the cancel, so the download cannot finish first.
        cancelled.countDown();
        worker.join(10000);
        // Runs whatever the cancelled download left queued before the state is checked.
        Host.runStartedServices();

        assertEquals(CacheItem.CacheState.CANCELLED, this.service.cache.getState(uri));
        final String path = this.service.getFilePath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        // This uri is never fetched; the map entry and the file are built by hand as a finished
        // download.
        final String uri = "http://127.0.0.1/kept.mp3";
        final AudioCacheMap cache = this.service.cache;
        cache.setFileName(uri, cache.makeFileName(uri));
        final File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        cache.setCacheable(uri, true);
        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

        final Intent delete = new Intent("qq.abc4apps.tupac.AudioCache.action.DELETE");
        delete.putExtra("qq.abc4apps.tupac.extra.FROM_URI", uri);
        this.service.onStartCommand(delete, 0, 1);
        // The delete runs in the background, so await idles until the DELETED broadcast arrives.
        await(() -> this.actions.contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(this.service.isInCache(uri));
    }

    @Test
    public void secondCacheFileMergesIntoTheMainOneAndIsDeleted() throws Exception {
        final String old = "http://127.0.0.1/old.mp3";
        // A standalone map holding one finished track, written under OTHER as the file to merge.
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName(old, "old.mp3");
        other.setCacheable(old, true);
        other.setStatus(old, CacheItem.CacheState.DOWNLOADED);
        other.writeFile(this.app, OTHER);
        final String current = "http://127.0.0.1/current.mp3";
        // A state set in the main map beforehand, which the merge must keep.
        this.service.setStatus(current, CacheItem.CacheState.STOPPED);

        final Intent merge = new Intent(this.app, AudioCacheLoader.class);
        merge.putExtra("qq.abc4apps.tupac.extra.FILENAME", OTHER);
        merge.putExtra("qq.abc4apps.tupac.extra.MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().get().onHandleIntent(merge);
        final File file = this.app.getFileStreamPath(OTHER);
        // The deletion can finish after onHandleIntent returns, so the test polls until the file
        // is gone.
        await(() -> !file.exists());

        final AudioCacheMap main = AudioCacheService.getCache(MAIN);
        // The merge adds entries into the service's existing map instead of replacing that map.
        assertSame(this.service.cache, main);
        assertTrue(main.isInCache(old));
        assertEquals(CacheItem.CacheState.STOPPED, main.getState(current));
        assertNull(AudioCacheService.getCache(OTHER));
        // OTHER is now gone from the static caches and counts as not found.
        assertTrue(AudioCacheService.wasNotFound(this.app, OTHER));
    }
    @Test
    public void screenContextMenuOffersTheDownloadItemsAndStartsADownload() throws Exception {
        // The screen binds the player and cache services, so they must be running first.
        Host.start();
        final ActivityController<Audio423883> screen = Robolectric.buildActivity(Audio423883.class).setup();
        Host.runStartedServices();
        // Index of the first REMOTE_FILE track. The resources must hold one, or the array read
        // below fails with index -1.
        final int remote = Arrays.asList(this.app.getResources().getStringArray(R.array.Audio423883_track_types)).indexOf("REMOTE_FILE");
        final String uri = this.app.getResources().getStringArray(R.array.Audio423883_track_files)[remote];
        final RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Lays out the list so its rows exist as child views. getChildAt(row) in longPress matches
        // the adapter position only while the list sits at its top.
        Host.layOut(list, 2000);

        List<String> items = longPress(list, remote);
        assertTrue(items.contains(this.app.getString(R.string.audio_context_menu_download_and_play)));
        assertFalse(items.contains(this.app.getString(R.string.audio_context_menu_cancel_download)));
        // Clicks the plain download item, found by its title and not by a fixed menu position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(this.app.getString(R.string.audio_context_menu_download)));
        final Intent download = shadowOf(this.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(uri, download.getStringExtra("qq.abc4apps.tupac.extra.FROM_URI"));

        // Once queued, the item offers to cancel instead.
        items = longPress(list, remote);
        assertTrue(items.contains(this.app.getString(R.string.audio_context_menu_cancel_download)));
        assertFalse(items.contains(this.app.getString(R.string.audio_context_menu_download)));
        // Takes the screen through the rest of its lifecycle so that it does not outlive the test.
        screen.pause().stop().destroy();
    }

    private static List<String> longPress(final RecyclerView list, final int row) {
        // The long press opens the context menu as an alert dialog, whose adapter items are
        // MenuItems.
        list.getChildAt(row).performLongClick();
        final android.widget.Adapter adapter = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }
}
