package app.loader;

import android.content.Context;
import android.net.Uri;

import config.LoadOptions;

import key.SourceKey;

import mediastore.FetcherFactory;
import mediastore.MediaUris;

import model.DataLoader;
import model.DataLoaderFactory;
import model.LoaderRegistry;

public class ThumbnailUriLoader implements DataLoader {

    private final Context appContext;

    public ThumbnailUriLoader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public DataLoader.LoadResult buildLoadData(Object uri, int width, int height, LoadOptions options) {
        return loadData((Uri) uri, width, height, options);
    }

    @Override
    public boolean handles(Object uri) {
        return acceptsUri((Uri) uri);
    }

    public DataLoader.LoadResult loadData(Uri uri, int width, int height, LoadOptions options) {
        if (!MediaUris.isThumbnailSize(width, height)) {
            return null;
        }

        return new DataLoader.LoadResult(new SourceKey(uri), FetcherFactory.forThumbnail(appContext, uri));
    }

    public boolean acceptsUri(Uri uri) {
        return MediaUris.isThumbnailUri(uri);
    }

    /**
     * Factory creating {@link ThumbnailUriLoader}s.
     */
    public static class Factory implements DataLoaderFactory {

        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public DataLoader build(LoaderRegistry multiFactory) {
            return new ThumbnailUriLoader(context);
        }
    }
}
