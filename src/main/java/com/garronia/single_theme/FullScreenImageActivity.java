/*
 * Shows one image full screen, using Volley's NetworkImageView to load the "image_url" extra
 * through the application's shared ImageLoader. The extra is not read when the parent's onCreate
 * has redirected to the splash screen.
 */
package com.garronia.single_theme;

import android.os.Bundle;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;

public class FullScreenImageActivity extends AbstractActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);

        if (redirectedToSplash) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        String imageUrl = extras.getString("image_url");

        NetworkImageView img = (NetworkImageView) findViewById(R.id.img);

        img.setImageUrl(imageUrl, MyApplication.getInstance().getImageLoader());
    }
}
