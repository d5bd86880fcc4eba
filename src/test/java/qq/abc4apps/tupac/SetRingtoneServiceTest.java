/*
 * Tests the ringtone feature from menu choice to finished copy. A context-menu pick on the
 * Audio423883 screen, or a hand-built intent, is run through SetRingtoneService. Each test then
 * checks the local broadcasts it collected, the file copied into a public storage directory, the
 * recorded MediaStore insert and the system setting. setUp must run first: it registers the
 * receiver that fills received and calls Host.start before any screen is built.
 */
package qq.abc4apps.tupac;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of every action and extra name the service uses, e.g. P + "ERROR" or P +
     * "AUDIO_ITEM".
     */
    private static final String P = "qq.abc4apps.tupac.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; the tests compare it to a one-element list, so a second or
     * repeated broadcast fails them.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Set by select; the permission test reads the screen's last permission request through it.
     */
    private Audio423883 screen;

    @Before
    public void setUp() {
        // External storage must report mounted, since the copies are read back from its public
        // directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Settings.System.canWrite is true here. The app targets SDK 28, whose MediaStore takes
        // DATA; Robolectric's fake refuses it, so inserts are only recorded (first: /1).
        ShadowContentResolver.registerProviderInternal("media", null);
        Host.start();
        final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // With CATEGORY_DEFAULT listed, broadcasts that carry that category still match, because
        // each of an intent's categories must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    /** Picks menu group 1-3 on the first track of the type; gives the started intent. */
    private Intent select(final int group, final String type) throws Exception {
        screen = Robolectric.buildActivity(Audio423883.class).setup().get();
        Host.runStartedServices();
        // The menu item id is the position of type in the track-types array (-1 if absent), and
        // the group id picks the action: 2 gives notification type 2, 3 is the alarm choice.
        final RoboMenuItem item = new RoboMenuItem(Arrays.asList(app.getResources().getStringArray(R.array.Audio423883_track_types)).indexOf(type));
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Null when the screen started no service, which the refusal and permission tests rely on.
        return shadowOf(app).getNextStartedService();
    }

    private void run(final Intent intent) {
        // handleIntent runs the service's work directly on the test thread, so the copy, insert
        // and setting exist before Host.idle and the asserts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        Host.idle();
    }

    /** The copy holds the bytes; the setting names its new MediaStore entry, flagged. */
    private void assertSet(String directory, String name, byte[] bytes, String flag, String setting) throws Exception {
        assertEquals(List.of(P + "RINGTONE_SET"), received);
        // The copy is named after the track uri's last path segment, e.g. a/tone.mp3 gives
        // tone.mp3.
        final File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // Only the first recorded insert is checked, and the setting must point at its row, /1.
        final ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, values.getAsBoolean(flag));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", Settings.System.getString(app.getContentResolver(), setting));
    }

    @Test
    public void assetTrackBecomesDefaultNotificationSound() throws Exception {
        // Granted before select; without it no service starts, as the next test shows.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        final Intent started = select(2, "ASSET");
        final String uri = ((AudioItem) started.getParcelableExtra(P + "AUDIO_ITEM")).uri;
        final String folder = started.getStringExtra(P + "AUDIO_FOLDER");
        run(started);
        // An empty folder means the asset path is the uri alone, otherwise folder + "/" + uri.
        try (InputStream in = app.getAssets().open(folder.isEmpty() ? uri : folder + "/" + uri)) {
            assertSet(Environment.DIRECTORY_NOTIFICATIONS, new File(uri).getName(), in.readAllBytes(), AudioColumns.IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND);
        }
    }

    @Test
    public void requestWaitsForStoragePermission() throws Exception {
        // Without storage permission nothing starts; the request code 2 matches the chosen menu
        // group.
        assertNull(select(2, "ASSET"));
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A result of 0 is PERMISSION_GRANTED, after which the deferred request starts with
        // ringtone type 2.
        screen.onRequestPermissionsResult(2, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(2, started.getIntExtra(P + "RINGTONE_TYPE", 0));
        run(started);
        assertEquals(List.of(P + "RINGTONE_SET"), received);
    }

    @Test
    public void liveStreamIsRefusedWithToast() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertNull(select(3, "LIVE_STREAM"));
        // The toast names the alarm sound because group 3 is the alarm choice.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the service intent directly, without the screen; the empty folder keeps asset paths
     * equal to the uri.
     */
    private Intent request(String uri, AudioItem.ItemType type, int ringtoneType) {
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.type = type;
        return new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", builder.build())
                .putExtra(P + "AUDIO_FOLDER", "").putExtra(P + "RINGTONE_TYPE", ringtoneType);
    }

    @Test
    public void remoteTrackIsFetchedOnceAsAlarm() throws Exception {
        final byte[] body = { 1, 2, 3 };
        // An array so the handler lambda can change the count.
        int[] hits = { 0 };
        // Port 0 lets the system pick a free port, read back through getAddress.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits[0]++;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            run(request("http://127.0.0.1:" + server.getAddress().getPort() + "/a/tone.mp3", AudioItem.ItemType.REMOTE_FILE, 4));
        }
        finally {
            // Stopped in finally so a failing run cannot leave the port open.
            server.stop(0);
        }
        // Exactly one request: the file is fetched once, and type 4 files it as an alarm.
        assertEquals(1, hits[0]);
        assertSet(Environment.DIRECTORY_ALARMS, "tone.mp3", body, AudioColumns.IS_ALARM, Settings.System.ALARM_ALERT);
    }

    @Test
    public void downloadedTrackComesFromCacheFile() throws Exception {
        // Port 1 has no listener, so a network fetch would fail; success proves the cached file
        // was used.
        final String uri = "http://127.0.0.1:1/b/song.mp3"; // nothing listens
        final byte[] bytes = { 7, 8 };
        final AudioCacheMap cache = new AudioCacheMap(null);
        // Marks the uri cacheable under file name x.mp3; getFilePath then gives where the download
        // is expected.
        cache.setCacheable(uri, true);
        cache.setFileName(uri, "x.mp3");
        final File download = new File(cache.getFilePath(uri));
        // The cache directory may not exist yet.
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), bytes);
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            run(request(uri, AudioItem.ItemType.REMOTE_FILE, 1));
        }
        finally {
            // Cleared in finally so later tests see no cache.
            AudioCacheService.putCache("audio_cache.dat", null);
        }
        // The copy takes the uri's name, song.mp3, not the cache file's x.mp3.
        assertSet(Environment.DIRECTORY_RINGTONES, "song.mp3", bytes, AudioColumns.IS_RINGTONE, Settings.System.RINGTONE);
    }

    @Test
    public void missingTrackReportsErrorAndSetsNothing() {
        // An asset that does not exist yields only ERROR.
        run(request("no_such_track.mp3", AudioItem.ItemType.ASSET, 1));
        assertEquals(List.of(P + "ERROR"), received);
        // No ringtone setting is written on failure.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
