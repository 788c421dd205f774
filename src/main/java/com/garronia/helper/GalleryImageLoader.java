/*
 * Connects Picasso to the scroll gallery's MediaLoader. The full image and the thumbnail both load
 * from the one URL given to the constructor, each showing a placeholder until it arrives. A
 * successful load is passed on to the gallery's listener.
 */
package com.garronia.helper;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.veinhorn.scrollgalleryview.loader.MediaLoader;
import com.veinhorn.scrollgalleryview.loader.MediaLoader.SuccessCallback;

public class GalleryImageLoader implements MediaLoader {
  private String imageUrl;

  public GalleryImageLoader(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  @Override
  public void loadMedia(Context context, ImageView imageView, SuccessCallback listener) {
    Picasso
      .with(context)
      .load(imageUrl)
      .placeholder(R.drawable.placeholder_image)
      .into(imageView,
        new ImageLoadCallback(listener));
  }

  @Override
  public void loadThumbnail(Context context, ImageView imageView, SuccessCallback listener) {
    Picasso
      .with(context)
      .load(imageUrl)
      .resize(100,100)
      .placeholder(R.drawable.placeholder_image)
      .centerInside()
      .into(imageView, new ImageLoadCallback(listener));
  }

  /**
   * Passes only success on to the gallery listener; after a failed load the listener is never
   * called.
   */
  private static class ImageLoadCallback implements Callback {
    private final SuccessCallback callback;

    public ImageLoadCallback(SuccessCallback callback) {
      this.callback = callback;
    }

    @Override
    public void onSuccess() {
      callback.onSuccess();
    }

    @Override
    public void onError() {
      // nothing
    }
  }
}
