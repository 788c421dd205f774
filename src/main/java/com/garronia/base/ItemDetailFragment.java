/*
 * Shows one Banner's image full screen on a black background, loading it by URL through the shared
 * Volley ImageLoader, and lets a long press save it when the app setting allows. A save runs from
 * the long press to a confirm dialog, then to checkPermissionAndSave, then through a runtime
 * permission request and its callback when needed, then to saveImage. saveImage hands the
 * displayed bitmap to a background thread that writes a PNG and passes it to the media store. The
 * gallery field is set by newInstance or restored from the saved-state bundle, and onCreateView
 * needs one of these to have run first.
 */
package com.garronia.base;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.helper.MediaStoreHelper;
import com.garronia.model.Banner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ItemDetailFragment extends BaseFragment {
    private ViewGroup pageView;
    private NetworkImageView imageView;

    /**
     * Must be non-null before onCreateView, which reads gallery.image.url without a check.
     */
    public Banner gallery;

    /**
     * Assigns the field directly instead of using fragment arguments, so the value survives
     * recreation only through onSaveInstanceState.
     */
    public static ItemDetailFragment newInstance(Banner gallery) {
        ItemDetailFragment fragment = new ItemDetailFragment();
        fragment.gallery = gallery;
        return fragment;
    }

    /**
     * Before API 23, write permission comes with installation, so saving proceeds at once. Later
     * versions save at once only if permission is already granted; otherwise they ask, and the
     * answer arrives in onRequestPermissionsResult under request code 9000.
     */
    private void checkPermissionAndSave() {

        if (Build.VERSION.SDK_INT < 23) {
            saveImage();
        } else {

            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
            }
        }

    }

    /**
     * Saves whatever bitmap the image view is showing at that moment, not a fresh download. The
     * cast requires the drawable to be a BitmapDrawable.
     */
    private void saveImage() {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        if (drawable == null) return;
        Bitmap bitmap = drawable.getBitmap();
        // The image loader's empty state is a drawable without a bitmap: nothing to save yet.
        if (bitmap == null) return;
        SaveFullscreenImageTask task = new SaveFullscreenImageTask(bitmap);
        task.start();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key must match the one written in onSaveInstanceState. When it is absent, the value
        // set by newInstance is kept.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("GalleryImageFullscreenItemFragment:gallery"))
                this.gallery = savedInstanceState.getParcelable("GalleryImageFullscreenItemFragment:gallery");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        pageView = (ViewGroup) inflater.inflate(
                R.layout.fragment_gallery_item, container, false);

        RelativeLayout layoutGallery = (RelativeLayout) pageView.findViewById(R.id.layoutGallery);
        layoutGallery.setBackgroundColor(Color.BLACK);

        ProgressBar progressBar = (ProgressBar) pageView.findViewById(R.id.progressBar);
        MyApplication myApplication = (MyApplication) getActivity().getApplication();

        layoutGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        imageView = (NetworkImageView) pageView.findViewById(R.id.imgGallery);
        progressBar.setVisibility(View.GONE);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        // The NetworkImageView fetches through the application-wide loader, so a recreated view
        // can reuse its cache.
        imageView.setImageUrl(gallery.image.url, imageLoader);


        // saving is offered only when the app setting allows it
        if (myApplication.shopInfo != null && myApplication.shopInfo.canSaveImage == 1) {
            // Returning true consumes the long press, so no click is also delivered.
            layoutGallery.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View paramView) {

                    showConfirmDialog(getString(R.string.save_photo_ask), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkPermissionAndSave();
                        }
                    });
                    return true;
                }
            });
        }


        return pageView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read because exactly one permission was requested. An empty
        // result array saves nothing.
        if (requestCode == 9000 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GalleryImageFullscreenItemFragment:gallery", gallery);
    }

    /**
     * Builds its progress HUD in the constructor on the caller's thread, then does the file work
     * in run() off the UI thread.
     */
    private class SaveFullscreenImageTask extends Thread {
        private Bitmap bitmap;
        private KProgressHUD progressHud;
        private final Activity activity;

        public SaveFullscreenImageTask(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.activity = getActivity();
            this.progressHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.saving))
                    .setDetailsLabel(getString(R.string.wait_a_sec))
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f);
        }

        public void run() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressHud.show();
                }

            });

            MyApplication myApplication = (MyApplication) activity.getApplication();
            File root = Environment.getExternalStorageDirectory();
            // The target folder is the external storage root followed by the application's
            // folderName and subFolderName, and the file gets a .png name inside it.
            String path = root.getAbsolutePath() + File.separator + myApplication.rootProductStorage + File.separator + myApplication.externalStorageFolder;
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, co.app.common.util.RandomUtil.randomString(10) + ".png");
            FileOutputStream fOut = null;
            boolean success = false;
            try {
                fOut = new FileOutputStream(file);
                // PNG is lossless, so the quality value 70 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, fOut);
                fOut.flush();
                fOut.close();
                // success is set once the file is closed, before the media-store step, so the
                // message reflects the file write.
                success = true;

                //save to camera gallery
                File sdCard = Environment.getExternalStorageDirectory();

                if (sdCard != null) {
                    File directory = new File(sdCard, "DCIM/Camera");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                }

                // Passes the same bitmap, with the content resolver, to
                // MediaStoreHelper.insertImage.
                MediaStoreHelper.insertImage(activity.getContentResolver(), bitmap, "", "");

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // View and dialog work is posted through runOnUiThread because this runs on the worker
            // thread. Both branches call the same HUD method before showing their message.
            if (success) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressHud.dismiss();
                        if (isAdded()) {
                            showMessage(getString(R.string.photo_was_saved));
                        }
                    }

                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressHud.dismiss();
                        if (isAdded()) {
                            showMessage(getString(R.string.photo_cannot_saved));
                        }
                    }

                });
            }
        }
    }
}
