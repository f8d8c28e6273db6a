package image.decode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.target.Target;

/**
 * Turns a decoded drawable into a bitmap resource. A bitmap drawable hands over its own bitmap,
 * which the pool must not take back; other still drawables are drawn to fill the requested size.
 */
final class DrawableFitCenter {
  private static final BitmapPool NO_RECYCLE_POOL = new BitmapPoolAdapter() {
    @Override
    public void put(Bitmap bitmap) {
    }
  };

  private DrawableFitCenter() {
  }

  /**
   * Returns null for animated drawables and when no size is known.
   */
  static Resource convert(BitmapPool pool, Drawable drawable, int width, int height) {
    drawable = drawable.getCurrent();
    if (drawable instanceof BitmapDrawable) {
      return BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), NO_RECYCLE_POOL);
    }
    if (drawable instanceof Animatable) {
      return null;
    }
    int targetWidth = width == Target.SIZE_ORIGINAL ? drawable.getIntrinsicWidth() : width;
    int targetHeight = height == Target.SIZE_ORIGINAL ? drawable.getIntrinsicHeight() : height;
    if (targetWidth <= 0 || targetHeight <= 0) {
      return null;
    }
    Bitmap bitmap = pool.get(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, targetWidth, targetHeight);
    drawable.draw(canvas);
    canvas.setBitmap(null);
    return BitmapResource.obtain(bitmap, pool);
  }
}
