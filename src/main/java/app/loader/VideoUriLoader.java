/*
 * Produces Glide load data that fetches MediaStore thumbnails for video Uris. handles accepts a
 * Uri only when MediaStoreUtil recognises it as a MediaStore video. buildLoadData declines by
 * returning null unless two things hold: the size is a thumbnail size, and the options ask for the
 * default frame. Each loader keeps only the application context of the context its Factory was
 * given.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class VideoUriLoader implements ModelLoader {

    private final Context appContext;

    public VideoUriLoader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    // Only loads when the frame option is set to -1
    private boolean isDefaultFrame(Options options) {
        // The option value is read as a boxed Long and may be null.
        Long frame = (Long) options.get(VideoDecoder.TARGET_FRAME);
        // The null check runs first, so a missing value yields false and never reaches the
        // comparison.
        return frame != null && frame == VideoDecoder.DEFAULT_FRAME;
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object uri, int width, int height, Options options) {
        return loadData((Uri) uri, width, height, options);
    }

    @Override
    public boolean handles(Object uri) {
        return acceptsUri((Uri) uri);
    }

    public ModelLoader.LoadData loadData(Uri uri, int width, int height, Options options) {
        // Both gates must pass. A thumbnail-sized request for a specific frame returns null, and
        // so does a large request for the default frame.
        if (!MediaStoreUtil.isThumbnailSize(width, height) ||
                !isDefaultFrame(options)) {
            return null;
        }

        // The key is the Uri alone, so the size is not part of the cache key.
        return new ModelLoader.LoadData(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(appContext, uri));
    }

    public boolean acceptsUri(Uri uri) {
        // Only video Uris are accepted; image Uris are left to other loaders such as the thumbnail
        // image loader.
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    public static class Factory implements ModelLoaderFactory {

        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new VideoUriLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
