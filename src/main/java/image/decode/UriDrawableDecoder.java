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

  public UriDrawableDecoder(ResourceDrawableDecoder paramDrawableUriDecoder, BitmapPool paramBitmapPool)
  {
    this.drawableDecoder = paramDrawableUriDecoder;
    this.bitmapPool = paramBitmapPool;
  }

  @Override
  public boolean handles(Object paramObject, Options paramOptions) {
    return handlesUri((Uri)paramObject, paramOptions);
  }

  @Override
  public Resource decode(Object paramObject, int paramInt1, int paramInt2, Options paramOptions) {
    return decodeUri((Uri)paramObject, paramInt1, paramInt2, paramOptions);
  }

  /**
   * Returns null when the drawable decoder yields nothing, so callers must handle a null resource.
   */
  public Resource decodeUri(Uri paramUri, int paramInt1, int paramInt2, Options paramOptions)
  {
    Resource localResource = this.drawableDecoder.decode(paramUri, paramInt1, paramInt2, paramOptions);
    if (localResource == null) return null;

    Drawable localDrawable = (Drawable)localResource.get();
    return DrawableFitCenter.convert(this.bitmapPool, localDrawable, paramInt1, paramInt2);
  }

  public boolean handlesUri(Uri paramUri, Options paramOptions) {
    // Only URIs with the android.resource scheme are accepted. A URI with no scheme returns false
    // rather than throwing, because equals is called on the constant.
    return "android.resource".equals(paramUri.getScheme());
  }
}
