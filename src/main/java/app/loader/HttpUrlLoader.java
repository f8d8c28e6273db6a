package app.loader;

import com.bumptech.glide.load.data.HttpUrlFetcher;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class HttpUrlLoader implements ModelLoader {

    /**
     * Timeout option, 2500 by default.
     */
    public static final Option TIMEOUT = Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    /**
     * Cache of URL models, may be null.
     */
    private final ModelCache modelCache;

    /**
     * Default constructor.
     *
     * @param cache URL cache, may be null
     */
    public HttpUrlLoader(ModelCache cache) {
        modelCache = cache;
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object url, int width, int height, Options options) {
        return loadData((GlideUrl) url, width, height, options);
    }

    @Override
    public boolean handles(Object url) {
        return acceptsUrl((GlideUrl) url);
    }

    /**
     * Builds the load data for the given URL, reusing a cached equal URL instance if there is one.
     */
    public ModelLoader.LoadData loadData(GlideUrl url, int width, int height, Options options) {
        // Use the cached instance, or cache this one
        if (modelCache != null) {
            GlideUrl cacheKey = (GlideUrl) modelCache.get(url, 0, 0);
            if (cacheKey == null) {
                modelCache.put(url, 0, 0, url);
            } else {
                url = cacheKey;
            }
        }

        // Timeout
        int timeout = (Integer) options.get(TIMEOUT);

        return new ModelLoader.LoadData(url, new HttpUrlFetcher(url, timeout));
    }

    /**
     * For HTTP(S) URL, just return {@code true}.
     */
    public boolean acceptsUrl(GlideUrl url) {
        return true;
    }

    /**
     * Factory creating {@link HttpUrlLoader}s that share one cache.
     */
    public static class Factory implements ModelLoaderFactory {

        private final ModelCache loaderCache = new ModelCache(500L);

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new HttpUrlLoader(loaderCache);
        }

        @Override
        public void teardown() {
        }
    }
}
