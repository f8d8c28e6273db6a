/*
 * Adapts java.net.URL models to GlideUrl and hands the real work to another loader. The Factory
 * asks the MultiModelLoaderFactory for whatever loader is registered for GlideUrl to InputStream.
 * loadData then wraps each URL in a new GlideUrl and forwards the size and options unchanged.
 */
package app.loader;

import com.bumptech.glide.load.Options;

import java.io.InputStream;
import java.net.URL;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class UrlLoader implements ModelLoader {

    private final ModelLoader urlLoader;

    public UrlLoader(ModelLoader urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object url, int width, int height, Options options) {
        return loadData((URL) url, width, height, options);
    }

    @Override
    public boolean handles(Object url) {
        // The cast assumes Glide only offers URL models here; acceptsUrl always answers true, so
        // every URL is claimed.
        return acceptsUrl((URL) url);
    }

    public ModelLoader.LoadData loadData(URL url, int width, int height, Options options) {
        // The returned key and fetcher come entirely from the delegate.
        return urlLoader.buildLoadData(new GlideUrl(url), width, height, options);
    }

    public boolean acceptsUrl(URL url) {
        return true;
    }

    /**
     * Factory for loading {@link InputStream}s from {@link URL}s.
     */
    public static class Factory implements ModelLoaderFactory {

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            // The delegate is looked up once, when the loader is built, and not on each load.
            return new UrlLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
