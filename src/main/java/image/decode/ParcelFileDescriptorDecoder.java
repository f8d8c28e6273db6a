package image.decode;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

/**
 * Adapts the untyped decoder interface to ParcelFileDescriptor input. Any other input type makes
 * the casts throw ClassCastException.
 */
public final class ParcelFileDescriptorDecoder
  implements ResourceDecoder
{
  private final Downsampler decoder;

  public ParcelFileDescriptorDecoder(Downsampler paramFileDescriptorBitmapDecoder)
  {
    this.decoder = paramFileDescriptorBitmapDecoder;
  }

  @Override
  public boolean handles(Object paramObject, Options paramOptions) {
    return handlesDescriptor((ParcelFileDescriptor)paramObject, paramOptions);
  }

  @Override
  public Resource decode(Object paramObject, int paramInt1, int paramInt2, Options paramOptions) throws IOException
  {
    return decodeDescriptor((ParcelFileDescriptor)paramObject, paramInt1, paramInt2, paramOptions);
  }

  public Resource decodeDescriptor(ParcelFileDescriptor paramParcelFileDescriptor, int paramInt1, int paramInt2, Options paramOptions)
    throws IOException
  {
    return this.decoder.decode(paramParcelFileDescriptor, paramInt1, paramInt2, paramOptions);
  }

  /**
   * The options are ignored here, so the wrapped decoder alone decides whether a descriptor is
   * handled.
   */
  public boolean handlesDescriptor(ParcelFileDescriptor paramParcelFileDescriptor, Options paramOptions) {
    return this.decoder.handles(paramParcelFileDescriptor);
  }
}
