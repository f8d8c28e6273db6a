/*
 * Produces Glide load data for thumbnails of MediaStore image Uris. handles accepts a Uri only
 * when MediaStoreUtil recognises it as a MediaStore image. buildLoadData returns null unless the
 * requested size counts as a thumbnail size. Each loader keeps its own application context, taken
 * from the context that the Factory passes in.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class ThumbnailUriLoader implements ModelLoader {

    private final Context appContext;

    public ThumbnailUriLoader(Context context) {
        // Only the application context is held, so a loader kept by Glide does not keep an
        // Activity context reachable.
        this.appContext = context.getApplicationContext();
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
        // Any size that MediaStoreUtil does not accept as a thumbnail size gets null here, so this
        // loader produces no fetch for it.
        if (!MediaStoreUtil.isThumbnailSize(width, height)) {
            return null;
        }

        // The key is the Uri alone, so one Uri requested at two thumbnail sizes gives equal cache
        // keys.
        return new ModelLoader.LoadData(new ObjectKey(uri), ThumbFetcher.buildImageFetcher(appContext, uri));
    }

    public boolean acceptsUri(Uri uri) {
        return MediaStoreUtil.isMediaStoreImageUri(uri);
    }

    /**
     * Factory creating {@link ThumbnailUriLoader}s.
     */
    public static class Factory implements ModelLoaderFactory {

        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new ThumbnailUriLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
