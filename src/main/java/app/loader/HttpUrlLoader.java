package app.loader;

import com.bumptech.glide.load.data.HttpUrlFetcher;

import config.LoadOption;
import config.LoadOptions;

import model.DataLoader;
import model.DataLoaderFactory;
import model.ImageUrl;
import model.KeyCache;
import model.LoaderRegistry;

public class HttpUrlLoader implements DataLoader {

    /**
     * Timeout option, 2500 by default.
     */
    public static final LoadOption TIMEOUT = LoadOption.create("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    /**
     * Cache of URL models, may be null.
     */
    private final KeyCache loader;

    /**
     * Default constructor.
     *
     * @param cache URL cache, may be null
     */
    public HttpUrlLoader(KeyCache cache) {
        loader = cache;
    }

    @Override
    public DataLoader.LoadResult buildLoadData(Object url, int width, int height, LoadOptions options) {
        return loadData((ImageUrl) url, width, height, options);
    }

    @Override
    public boolean handles(Object url) {
        return acceptsUrl((ImageUrl) url);
    }

    /**
     * Builds the load data for the given URL, reusing a cached equal URL instance if there is one.
     */
    public DataLoader.LoadResult loadData(ImageUrl url, int width, int height, LoadOptions options) {
        // Use the cached instance, or cache this one
        if (loader != null) {
            ImageUrl cacheKey = (ImageUrl) loader.get(url, 0, 0);
            if (cacheKey == null) {
                loader.put(url, 0, 0, url);
            } else {
                url = cacheKey;
            }
        }

        // Timeout
        int timeout = (Integer) options.get(TIMEOUT);

        return new DataLoader.LoadResult(url, new HttpUrlFetcher(url, timeout));
    }

    /**
     * For HTTP(S) URL, just return {@code true}.
     */
    public boolean acceptsUrl(ImageUrl url) {
        return true;
    }

    /**
     * Factory creating {@link HttpUrlLoader}s that share one cache.
     */
    public static class Factory implements DataLoaderFactory {

        private final KeyCache loaderCache = new KeyCache(500L);

        @Override
        public DataLoader build(LoaderRegistry multiFactory) {
            return new HttpUrlLoader(loaderCache);
        }
    }
}
