package app.loader;

import config.LoadOptions;

import java.io.InputStream;
import java.net.URL;

import model.DataLoader;
import model.DataLoaderFactory;
import model.ImageUrl;
import model.LoaderRegistry;

public class UrlLoader implements DataLoader {

    private final DataLoader urlLoader;

    public UrlLoader(DataLoader urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public DataLoader.LoadResult buildLoadData(Object url, int width, int height, LoadOptions options) {
        return loadData((URL) url, width, height, options);
    }

    @Override
    public boolean handles(Object url) {
        return acceptsUrl((URL) url);
    }

    public DataLoader.LoadResult loadData(URL url, int width, int height, LoadOptions options) {
        return urlLoader.buildLoadData(new ImageUrl(url), width, height, options);
    }

    public boolean acceptsUrl(URL url) {
        return true;
    }

    /**
     * Factory for loading {@link InputStream}s from {@link URL}s.
     */
    public static class Factory implements DataLoaderFactory {

        @Override
        public DataLoader build(LoaderRegistry multiFactory) {
            return new UrlLoader(multiFactory.build(ImageUrl.class, InputStream.class));
        }
    }
}
