/*
 * Runs as an IntentService, so download requests are handled one after another on a single worker
 * thread, while CANCEL intents are recorded in onStartCommand on the main thread and read by the
 * worker through the shared cancels map. Each request goes through validation and a cancel check,
 * an HTTP fetch, a streamed copy into a .part file and a rename onto the target. Every outcome is
 * reported as a local broadcast named BROADCAST_PREFIX plus a state, built by makeBroadcast so
 * listeners can match it to its request.
 */
package qq.abc4apps.tupac;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time. The bytes go to a temporary
 * file that is renamed once complete. Every broadcast echoes FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "qq.abc4apps.tupac.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "qq.abc4apps.tupac.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "qq.abc4apps.tupac.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "qq.abc4apps.tupac.extra.TO_PATH";
    /**
     * A request's time; a CANCEL stops every request for the same uri stamped at or before the
     * cancel's time.
     */
    private static final String EXTRA_TIMESTAMP = "qq.abc4apps.tupac.extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "qq.abc4apps.tupac.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "qq.abc4apps.tupac.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "qq.abc4apps.tupac.extra.AUTOPLAY_INTENT";
    /**
     * Minimum gap between PROGRESS broadcasts, measured on the uptime clock.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Uri to the time of its latest CANCEL: downloads requested until then are stopped. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
    /**
     * Set in onCreate, before any intent reaches the worker, so send can use it from that thread.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A CANCEL is recorded here, at once: the worker thread is busy with the download it
        // stops. It is queued too, so the service still stops itself once the queue is empty.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without a timestamp takes the current wall-clock time and so stops
                // every request stamped up to now; a later CANCEL for the same uri replaces the
                // earlier time.
                this.cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final String uri, final long requestTime) {
        final Long cancelTime = this.cancels.get(uri);
        // Example: a request stamped 1000 and a cancel stamped 1000 give true, so the request is
        // stopped; a request stamped 1001 still runs.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return; // cancelling is handled in onStartCommand
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without a timestamp gets 0, so any cancel already recorded for its uri stops
        // it.
        final long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            // An error broadcast with a null message, sent when the uri or the path is missing or
            // empty.
            broadcastError(intent, null);
            return;
        }
        if (isCancelled(fromUri, requestTime)) {
            send(makeBroadcast("CANCELLED", intent));
            return;
        }
        final File target = new File(toPath);
        // Without OVERWRITE an existing target is an error; with it the old file stays in place
        // until the new content is complete.
        final boolean overwrite = intent.getBooleanExtra("qq.abc4apps.tupac.extra.OVERWRITE", false);
        if (!overwrite && target.exists()) {
            broadcastError(intent, getString(R.string.download_file_exists, toPath));
            return;
        }
        // Sent only once the request has passed every local check, before the connection is made.
        send(makeBroadcast("DOWNLOADING", intent));

        // Bytes go to a sibling file so the target never holds a partial download.
        final File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // openConnection does not send anything yet; the request goes out at getResponseCode,
            // which is why the Accept header has to be set before that call.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("qq.abc4apps.tupac.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status outside 2xx is an error, including a 3xx that reaches this point.
            if (code < 200 || code > 299) {
                broadcastError(intent, getString(R.string.download_failed, fromUri, "HTTP " + code));
                return;
            }
            final String mimeType = getMimeType(connection.getContentType());
            final ArrayList<String> refused = intent.getStringArrayListExtra("qq.abc4apps.tupac.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is compared case-insensitively with each refused entry; a response without
            // a Content-Type gives an empty type and is never refused.
            if (refused != null && mimeType.length() > 0) {
                for (final String type : refused) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        broadcastError(intent, getString(R.string.download_refused_type, fromUri, mimeType));
                        return;
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown; it is clamped to 0, so
            // listeners see a total of 0 for an unknown size.
            final long total = Math.max(connection.getContentLength(), 0);
            final File folder = temp.getParentFile();
            if (folder != null) {
                // The result of mkdirs is not checked; a folder that cannot be made shows up as an
                // IOException from the FileOutputStream.
                folder.mkdirs();
            }
            long bytes = 0;
            // Starts one interval in the past, so the first chunk read always sends a PROGRESS
            // broadcast.
            long lastProgress = -PROGRESS_INTERVAL_MS;
            boolean cancelled = false;
            final InputStream in = new BufferedInputStream(connection.getInputStream());
            final OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
            try {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each write, so once a CANCEL is recorded the chunk just read
                    // is dropped and the copy stops.
                    if (isCancelled(fromUri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    final long now = SystemClock.uptimeMillis();
                    // Example: chunks read at uptimes 10000, 10200 and 10600 send broadcasts for
                    // the first and the third only.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcastProgress(intent, bytes, total);
                    }
                }
            } finally {
                // Closing out flushes its buffered tail into the temporary file before the rename.
                out.close();
                in.close();
            }
            // Checked again after the loop, so a CANCEL that arrives during the last read or the
            // close still discards the file instead of publishing it.
            if (cancelled || isCancelled(fromUri, requestTime)) {
                temp.delete();
                send(makeBroadcast("CANCELLED", intent));
                return;
            }
            // A final PROGRESS with the full byte count, since the throttle may have skipped the
            // last chunks.
            broadcastProgress(intent, bytes, total);
            // The old target is removed only now, after the new content is complete; between this
            // delete and the rename no file exists at toPath.
            if (overwrite && target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                broadcastError(intent, getString(R.string.download_cannot_write, toPath));
                return;
            }
            send(makeBroadcast("DOWNLOADED", intent));
        } catch (IOException e) {
            // Covers failures in connecting, reading, writing and closing; the temporary file is
            // removed whether or not it was ever created.
            temp.delete();
            // String.valueOf turns a null exception message into the text null instead of
            // throwing.
            broadcastError(intent, getString(R.string.download_failed, fromUri, String.valueOf(e.getMessage())));
        } finally {
            // Runs on every exit, including the early returns for a bad status, a refused type, a
            // cancel or a failed rename.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** "audio/mpeg; charset=x" gives "audio/mpeg"; none gives "". */
    private static String getMimeType(final String contentType) {
        if (contentType == null) {
            return "";
        }
        final int semicolon = contentType.indexOf(';');
        // Locale.ROOT keeps the lowercasing independent of the device language, so the comparison
        // with refused types is stable.
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    private Intent makeBroadcast(final String name, final Intent request) {
        final Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        // CATEGORY_DEFAULT is added, so a receiver's filter has to include that category to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The PendingIntent is passed on only when present, so receivers see no AUTOPLAY_INTENT
        // extra otherwise; AUTOPLAY falls back to false.
        final PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return broadcast;
    }

    private void broadcastProgress(final Intent request, final long bytes, final long total) {
        final Intent broadcast = makeBroadcast("PROGRESS", request);
        // The bytes written so far and the total, where a total of 0 means the server sent no
        // length.
        broadcast.putExtra("qq.abc4apps.tupac.extra.PROGRESS_BYTES", bytes);
        broadcast.putExtra("qq.abc4apps.tupac.extra.TOTAL_BYTES", total);
        send(broadcast);
    }

    private void broadcastError(final Intent request, final String message) {
        final Intent broadcast = makeBroadcast("ERROR", request);
        // message may be null, as for a request that lacks its uri or path.
        broadcast.putExtra("qq.abc4apps.tupac.extra.ERROR_MESSAGE", message);
        send(broadcast);
    }

    private void send(final Intent broadcast) {
        // Local broadcasts stay inside this app's process.
        this.broadcaster.sendBroadcast(broadcast);
    }
}
