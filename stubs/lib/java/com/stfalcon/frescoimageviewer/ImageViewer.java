// Stand-in for FrescoImageViewer (com.github.stfalcon:frescoimageviewer), not the real library: show() opens a full-screen dialog with the first image, loaded through Picasso 2.5.2.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageViewer<T> {

    public interface Formatter<T> {
        String format(T t);
    }

    private final Builder<T> builder;
    private Dialog dialog;

    private ImageViewer(Builder<T> builder) {
        this.builder = builder;
    }

    public void show() {
        if (builder.images.isEmpty()) {
            return;
        }
        T first = builder.images.get(0);
        String url = builder.formatter != null ? builder.formatter.format(first) : String.valueOf(first);
        // A plain ImageView shows the image, so it cannot be pinch-zoomed here, unlike
        // FrescoImageViewer, whose pages zoom.
        ImageView image = new ImageView(builder.context);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        Picasso.with(builder.context).load(url).into(image);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private Formatter<T> formatter;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setFormatter(Formatter<T> formatter) {
            this.formatter = formatter;
            return this;
        }

        public ImageViewer<T> show() {
            ImageViewer<T> viewer = new ImageViewer<>(this);
            viewer.show();
            return viewer;
        }
    }
}
