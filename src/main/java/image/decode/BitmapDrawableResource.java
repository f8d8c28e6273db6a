/*
 * Wraps a Glide resource holding a Bitmap so that it is served as a BitmapDrawable built with the
 * given Resources. Size, recycling and initialization all pass straight through to the wrapped
 * resource, which keeps the bitmap.
 */
package image.decode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public final class BitmapDrawableResource
  implements Resource, Initializable
{
  private final Resources resources;
  private final Resource resource;

  private BitmapDrawableResource(Resources resources, Resource resource)
  {
    this.resources = Preconditions.checkNotNull(resources);
    this.resource = Preconditions.checkNotNull(resource);
  }

  /**
   * A null resource returns null instead of a wrapper, so a failed decode stays null, while a null
   * Resources still throws in the constructor.
   */
  public static Resource obtain(Resources resources, Resource resource)
  {
    if (resource == null) {
      return null;
    }
    return new BitmapDrawableResource(resources, resource);
  }

  @Override
  public void recycle()
  {
    this.resource.recycle();
  }

  @Override
  public void initialize() {
    if ((this.resource instanceof Initializable))
      ((Initializable)this.resource).initialize();
  }

  @Override
  public int getSize()
  {
    return this.resource.getSize();
  }

  @Override
  public Class getResourceClass()
  {
    return BitmapDrawable.class;
  }

  @Override
  public BitmapDrawable get()
  {
    // Each call builds a new drawable around the same bitmap, and the cast requires the wrapped
    // resource to hold a Bitmap.
    return new BitmapDrawable(this.resources, (Bitmap)this.resource.get());
  }
}
