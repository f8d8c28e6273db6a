/*
 * Adapts Glide's Downsampler so it can decode a ParcelFileDescriptor into a bitmap resource. The
 * untyped ResourceDecoder methods cast the source and forward it to typed methods, which pass the
 * descriptor, the requested width and height, and the options on to the downsampler.
 */
package image.decode;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

public final class ParcelFileDescriptorDecoder
  implements ResourceDecoder
{
  private final Downsampler decoder;

  public ParcelFileDescriptorDecoder(Downsampler downsampler)
  {
    this.decoder = downsampler;
  }

  @Override
  public boolean handles(Object paramObject, Options paramOptions) {
    // A source that is not a ParcelFileDescriptor fails this cast with a ClassCastException
    // instead of returning false.
    return handlesDescriptor((ParcelFileDescriptor)paramObject, paramOptions);
  }

  @Override
  public Resource decode(Object paramObject, int width, int height, Options paramOptions) throws IOException
  {
    return decodeDescriptor((ParcelFileDescriptor)paramObject, width, height, paramOptions);
  }

  public Resource decodeDescriptor(ParcelFileDescriptor paramParcelFileDescriptor, int width, int height, Options paramOptions)
    throws IOException
  {
    return this.decoder.decode(paramParcelFileDescriptor, width, height, paramOptions);
  }

  /**
   * The options are not consulted here, so the downsampler alone decides whether the descriptor is
   * supported.
   */
  public boolean handlesDescriptor(ParcelFileDescriptor paramParcelFileDescriptor, Options paramOptions) {
    return this.decoder.handles(paramParcelFileDescriptor);
  }
}
