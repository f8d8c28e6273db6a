package app.loader;

import android.content.Context;
import android.net.Uri;

import config.LoadOptions;

import image.decode.FrameDecoder;

import key.SourceKey;

import mediastore.FetcherFactory;
import mediastore.MediaUris;

import model.DataLoader;
import model.DataLoaderFactory;
import model.LoaderRegistry;

public class VideoUriLoader implements DataLoader {

    private final Context appContext;

    public VideoUriLoader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    // Only loads when the frame option is set to -1
    private boolean isUnknownSize(LoadOptions options) {
        Long size = (Long) options.get(FrameDecoder.FRAME_OPTION);
        return size != null && size == -1;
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
        if (!MediaUris.isThumbnailSize(width, height) ||
                !isUnknownSize(options)) {
            return null;
        }

        return new DataLoader.LoadResult(new SourceKey(uri), FetcherFactory.forVideo(appContext, uri));
    }

    public boolean acceptsUri(Uri uri) {
        return MediaUris.isVideoUri(uri);
    }

    public static class Factory implements DataLoaderFactory {

        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public DataLoader build(LoaderRegistry multiFactory) {
            return new VideoUriLoader(context);
        }
    }
}
