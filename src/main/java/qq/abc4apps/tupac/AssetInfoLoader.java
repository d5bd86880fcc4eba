/*
 * Takes one AssetFileDescriptor as the task's input and produces the embedded title as its result.
 * The callback given to the constructor goes to BaseLoadTask. The background method owns the
 * descriptor: it releases the retriever and closes the descriptor whatever happens.
 */
package qq.abc4apps.tupac;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title of a bundled asset, or null when it has none or cannot be read.
 */
public class AssetInfoLoader extends BaseLoadTask<AssetFileDescriptor, String> {

    public AssetInfoLoader(final BaseLoadTask.Callback<String> callback) {
        super(callback);
    }

    @Override
    protected String doInBackground(final AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, so the task must be given at least one.
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are passed because an asset descriptor can point at a region
            // inside the app package rather than at a whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                descriptor.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
