/*
 * Decodes an android.resource Uri into a Drawable with Glide's ResourceDrawableDecoder, then
 * passes that drawable, the requested size and the bitmap pool to DrawableFitCenter.convert, which
 * produces the returned resource. handles and decode cast the untyped source to Uri and forward it
 * to the typed methods.
 */
package image.decode;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

public class UriDrawableDecoder
  implements ResourceDecoder
{
  private final ResourceDrawableDecoder drawableDecoder;
  private final BitmapPool bitmapPool;

  public UriDrawableDecoder(ResourceDrawableDecoder drawableDecoder, BitmapPool paramBitmapPool)
  {
    this.drawableDecoder = drawableDecoder;
    this.bitmapPool = paramBitmapPool;
  }

  @Override
  public boolean handles(Object source, Options paramOptions) {
    return handlesUri((Uri)source, paramOptions);
  }

  @Override
  public Resource decode(Object source, int width, int height, Options paramOptions) {
    return decodeUri((Uri)source, width, height, paramOptions);
  }

  public Resource decodeUri(Uri paramUri, int width, int height, Options paramOptions)
  {
    Resource resource = this.drawableDecoder.decode(paramUri, width, height, paramOptions);
    // When the underlying decoder yields no resource, null is returned and no conversion is
    // attempted.
    if (resource == null) return null;

    Drawable drawable = (Drawable)resource.get();
    return DrawableFitCenter.convert(this.bitmapPool, drawable, width, height);
  }

  public boolean handlesUri(Uri paramUri, Options paramOptions) {
    return "android.resource".equals(paramUri.getScheme());
  }
}
