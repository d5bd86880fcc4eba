/*
 * Background task that opens the uri passed first with MediaMetadataRetriever and returns its
 * title metadata.
 */
package qq.abc4apps.tupac;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded title of a remote file, or null when it has none or cannot be read.
 */
public class UrlInfoLoader extends BaseLoadTask<String, String> {

    public UrlInfoLoader(final BaseLoadTask.Callback<String> callback) {
        super(callback);
    }

    @Override
    protected String doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that reads http uris.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // extractMetadata gives null when the file has no title tag.
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
            // setDataSource reports a bad uri or an unreadable source as a runtime exception, so
            // such a failure ends in null.
            return null;
        }
        finally {
            try {
                // Runs on every path, even after a return, so the retriever is always released.
                retriever.release();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
