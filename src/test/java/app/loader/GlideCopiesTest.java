/*
 * Exercises the app's Glide loaders and decoders under Robolectric with native graphics, so real
 * Bitmaps are encoded and decoded on the JVM. The first test registers the URL loader factories in
 * a Glide Registry, serves fixed bytes from an in-process HttpServer and reads them back through
 * the fetcher's callback. The second checks which content URIs and sizes the media-store loaders
 * accept. The third decodes a drawable resource URI and a PNG file descriptor into bitmaps of the
 * requested size. The tests share only the two URI constants.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder;
import com.sun.net.httpserver.HttpServer;

import image.decode.ParcelFileDescriptorDecoder;
import image.decode.UriDrawableDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideCopiesTest {
    /**
     * IMAGE and VIDEO differ only in the media kind, so each loader's handles check can be tested
     * against the other loader's URI.
     */
    private static final Uri IMAGE = Uri.parse("content://media/external/images/media/7");
    private static final Uri VIDEO = Uri.parse("content://media/external/video/media/7");

    @Test
    public void urlLoaderFromTheRegistryFetchesBytesOverHttp() throws Exception {
        byte[] body = "image bytes".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img", exchange -> {
            // Sending the exact body length gives the client a fixed-length response, and closing
            // the body stream in the try block ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Registry registry = new Registry()
                    .append(GlideUrl.class, InputStream.class, new HttpUrlLoader.Factory())
                    .append(URL.class, InputStream.class, new UrlLoader.Factory());
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/img");
            List<ModelLoader<URL, ?>> loaders = registry.getModelLoaders(url);
            assertEquals(1, loaders.size());
            ModelLoader.LoadData data = loaders.get(0).buildLoadData(url, 100, 100, new Options());
            // An equal URL reuses the cached model instance.
            ModelLoader.LoadData again = loaders.get(0).buildLoadData(url, 100, 100, new Options());
            // assertSame checks identity, not equality: two separate buildLoadData calls with an
            // equal URL must hand back the very same key object.
            assertSame(data.sourceKey, again.sourceKey);

            AtomicReference<byte[]> read = new AtomicReference<>();
            data.fetcher.loadData(Priority.NORMAL, new DataFetcher.DataCallback<Object>() {
                @Override
                public void onDataReady(Object stream) {
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        ((InputStream) stream).transferTo(bytes);
                        read.set(bytes.toByteArray());
                    } catch (Exception e) {
                        // Rethrowing as AssertionError makes a read error inside the callback fail
                        // the test instead of being lost.
                        throw new AssertionError(e);
                    }
                }

                @Override
                public void onLoadFailed(Exception e) {
                    throw new AssertionError(e);
                }
            });
            // The fetcher is cleaned up before the server stops in finally.
            data.fetcher.cleanup();
            assertArrayEquals(body, read.get());
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void mediaStoreLoadersAcceptTheirUrisAtThumbnailSize() {
        Context context = RuntimeEnvironment.getApplication();
        ThumbnailUriLoader thumbs = new ThumbnailUriLoader(context);
        VideoUriLoader videos = new VideoUriLoader(context);
        assertTrue(thumbs.handles(IMAGE));
        assertFalse(thumbs.handles(VIDEO));
        assertTrue(videos.handles(VIDEO));
        assertFalse(videos.handles(IMAGE));

        // 512x384 is accepted and 1024x768 is refused, so the test expects a thumbnail size limit
        // that lies between the two.
        assertNotNull(thumbs.buildLoadData(IMAGE, 512, 384, new Options()));
        assertNull(thumbs.buildLoadData(IMAGE, 1024, 768, new Options()));
        assertNotNull(videos.buildLoadData(VIDEO, 96, 96, new Options()));
        // A requested frame other than the default is not a thumbnail.
        assertNull(videos.buildLoadData(VIDEO, 96, 96, new Options().set(VideoDecoder.TARGET_FRAME, 1000L)));
    }

    @Test
    public void decodersTurnDrawableUriAndFileIntoBitmapsOfTheRequestedSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UriDrawableDecoder uriDecoder = new UriDrawableDecoder(new ResourceDrawableDecoder(context), new BitmapPoolAdapter());
        Uri drawable = Uri.parse("android.resource://" + context.getPackageName() + "/drawable/notification_icon_background");
        assertTrue(uriDecoder.handles(drawable, new Options()));
        assertFalse(uriDecoder.handles(IMAGE, new Options()));
        // The drawable has no fixed pixel size of its own here, and the test expects it rendered
        // at exactly the requested 40x30.
        Bitmap shape = (Bitmap) uriDecoder.decode(drawable, 40, 30, new Options()).get();
        assertEquals(40, shape.getWidth());
        assertEquals(30, shape.getHeight());

        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // No header parsers: on the JVM, closing a parser's FileInputStream closes the shared descriptor (Android's does not).
        ParcelFileDescriptorDecoder fileDecoder = new ParcelFileDescriptorDecoder(new Downsampler(
                Collections.emptyList(), context.getResources().getDisplayMetrics(),
                new BitmapPoolAdapter(), new LruArrayPool()));
        // Left open: ParcelFileDescriptor.close() needs java.io opened to Robolectric on this JVM.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            assertTrue(fileDecoder.handles(descriptor, new Options()));
            Resource photo = fileDecoder.decode(descriptor, 32, 24, new Options());
            assertEquals(32, ((Bitmap) photo.get()).getWidth());
            assertEquals(24, ((Bitmap) photo.get()).getHeight());
        } finally {
            // Only the temporary file is removed; the descriptor is left open as the comment above
            // it explains.
            file.delete();
        }
    }
}
