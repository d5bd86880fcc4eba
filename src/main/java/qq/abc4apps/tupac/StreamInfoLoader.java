/*
 * Fetches and parses, in the background, the status page of the stream uri passed first, and
 * returns a ShoutcastInfo. doInBackground sets badHtml when the page arrives but does not parse,
 * and onPostExecute then calls onBadHtml instead of taking the normal result path. A network
 * failure instead returns the empty instance through the normal path.
 */
package qq.abc4apps.tupac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's status page "7.html", whose body is the comma-separated list:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title. The result is ShoutcastInfo.empty() when the page cannot be fetched.
 */
public class StreamInfoLoader extends BaseLoadTask<String, ShoutcastInfo> {

    /**
     * Also told when the page does not parse.
     */
    public interface InfoCallback extends BaseLoadTask.Callback<ShoutcastInfo> {
        void onBadHtml();
    }

    // The servers answer browsers only, so the request looks like one.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    /**
     * This is the same object as the base class's callback, kept with its wider type so that
     * onBadHtml can be called.
     */
    private final InfoCallback infoCallback;
    private boolean badHtml;

    public StreamInfoLoader(final InfoCallback callback) {
        super(callback);
        this.infoCallback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... uris) {
        final String page;
        try {
            // http://host:port/stream asks http://host:port/7.html
            final URL streamUrl = new URL(uris[0]);
            // Keeps the scheme, host and port and replaces the path. A uri without a port gives
            // getPort() -1, which URL takes as the scheme's default port.
            final URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestProperty("User-Agent", StreamInfoLoader.USER_AGENT);
                page = StreamInfoLoader.read(connection.getInputStream());
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // Any failure to build the URL, connect or read ends here, so network errors give the
            // empty instance and not null.
            return ShoutcastInfo.empty();
        }
        final ShoutcastInfo info = StreamInfoLoader.parse(page);
        if (info == null) {
            this.badHtml = true;
        }
        // This may be null; onPostExecute then takes the onBadHtml path and does not pass the null
        // on.
        return info;
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info) {
        if (this.badHtml) {
            this.infoCallback.onBadHtml();
        }
        else {
            super.onPostExecute(info);
        }
    }

    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Gathers the whole body in 1024-byte chunks and decodes it as UTF-8 only at the end,
            // so a multi-byte character split across two chunks still decodes.
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    /**
     * Null when the page is not the seven-field form. The song title may itself hold commas.
     */
    private static ShoutcastInfo parse(final String page) {
        // Drops every tag, so "<html><body>12,1,40,100,35,128,Song, Part 2</body></html>" becomes
        // the text between the tags. The split limit of 7 then keeps "Song, Part 2" as one title
        // field.
        final String body = page.replaceAll("<[^>]*>", "").trim();
        final String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            final int currentListeners = Integer.parseInt(fields[0].trim());
            final int status = Integer.parseInt(fields[1].trim());
            final int peakListeners = Integer.parseInt(fields[2].trim());
            final int maxListeners = Integer.parseInt(fields[3].trim());
            final int uniqueListeners = Integer.parseInt(fields[4].trim());
            final int bitrate = Integer.parseInt(fields[5].trim());
            // The page gives current listeners first and status second, while the constructor
            // takes status first, so fields[1] and fields[0] swap places here.
            return new ShoutcastInfo(status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate, fields[6].trim());
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }
}
