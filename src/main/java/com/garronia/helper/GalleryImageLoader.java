package com.garronia.helper;

import android.content.Context;
import android.widget.ImageView;

import com.a.a.e_2;
import com.a.a.t;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.veinhorn.scrollgalleryview.a.a_2;
import com.veinhorn.scrollgalleryview.a.a_2.a_3;

/**
 * Loads one gallery image URL with a placeholder; a thumbnail is resized to 100x100.
 */
public class GalleryImageLoader implements a_2 {
  private String imageUrl;

  public GalleryImageLoader(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  @Override
  public void a(Context context, ImageView imageView, a_3 listener) {
    t
      .a(context)
      .a(imageUrl)
      .a(R.drawable.placeholder_image)
      .a(imageView,
        new ImageLoadCallback(listener));
  }

  @Override
  public void b(Context context, ImageView imageView, a_3 listener) {
    t
      .a(context)
      .a(imageUrl)
      .a(100,100)
      .a(R.drawable.placeholder_image)
      .b()
      .a(imageView, new ImageLoadCallback(listener));
  }

  private static class ImageLoadCallback implements e_2 {
    private final a_3 callback;

    public ImageLoadCallback(a_3 callback) {
      this.callback = callback;
    }

    @Override
    public void a() {
      // Only success is forwarded; on failure the listener is never called and the placeholder
      // stays.
      callback.a();
    }

    @Override
    public void b() {
      // nothing
    }
  }
}
