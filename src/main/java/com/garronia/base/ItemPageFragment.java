/*
 * Shows one Banner's image as a page within a list of galleries. A tap opens ItemGalleryActivity
 * with the whole list and the current item, and a long press can save the image when the app
 * setting allows. fitImage picks the scale type. A save passes through a confirm dialog, a runtime
 * permission check whose callback uses request code 9000, and a background thread that writes a
 * PNG and hands it to the media store. All three fields come from newInstance or are restored from
 * the saved-state bundle, and onCreateView depends on them.
 */
package com.garronia.base;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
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
import com.garronia.single_theme.ItemGalleryActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ItemPageFragment extends BaseFragment {
    public Banner gallery;
    /**
     * Starts empty so the cast and bundle writes always have a list. newInstance replaces it with
     * the caller's own list object rather than a copy.
     */
    public List<Banner> galleries = new ArrayList<>();
    private NetworkImageView imageView;
    /**
     * 1 selects FIT_CENTER, which shows the whole image. Any other value, such as 0, selects
     * CENTER_CROP, which fills the view and trims the edges.
     */
    private int fitImage = 1;

    /**
     * Fields are assigned directly, so they survive recreation only through onSaveInstanceState
     * and onCreate.
     */
    public static ItemPageFragment newInstance(List<Banner> galleries, Banner gallery, int fitImage) {
        ItemPageFragment fragment = new ItemPageFragment();
        fragment.fitImage = fitImage;
        fragment.gallery = gallery;
        fragment.galleries = galleries;
        return fragment;
    }


    /**
     * Saves the bitmap the image view currently shows, not a new download. The write runs on
     * SaveImageTask's own thread so the UI stays responsive.
     */
    private void saveImage() {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        if (drawable == null) return;
        Bitmap bitmap = drawable.getBitmap();
        // The image loader's empty state is a drawable without a bitmap: nothing to save yet.
        if (bitmap == null) return;
        SaveImageTask task = new SaveImageTask(bitmap);
        task.start();
    }


    /**
     * Below API 23 the permission is granted at install, so saving happens immediately. Otherwise
     * it saves if already granted, or asks, and continues in onRequestPermissionsResult.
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


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each key is checked separately and matches what onSaveInstanceState writes. A missing
        // key leaves the value from newInstance unchanged.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("GalleryImageItemFragment:gallery"))
                this.gallery = savedInstanceState.getParcelable("GalleryImageItemFragment:gallery");
            if (savedInstanceState.containsKey("GalleryImageItemFragment:galleries"))
                this.galleries = savedInstanceState.getParcelableArrayList("GalleryImageItemFragment:galleries");
            if (savedInstanceState.containsKey("GalleryImageItemFragment:fitimage"))
                this.fitImage = savedInstanceState.getInt("GalleryImageItemFragment:fitimage");

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_gallery_item, container, false);

        RelativeLayout layoutGallery = (RelativeLayout) rootView.findViewById(R.id.layoutGallery);

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        MyApplication myApplication = (MyApplication) getActivity().getApplication();

        layoutGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the full list under "galleries" and the tapped item under "gallery". The
                // cast requires galleries to be an ArrayList, which holds for the default field
                // and any ArrayList given to newInstance.
                Intent i = new Intent(v.getContext(), ItemGalleryActivity.class);
                i.putParcelableArrayListExtra("galleries", (ArrayList<? extends Parcelable>) galleries);
                i.putExtra("gallery", gallery);
                startActivity(i);
            }
        });

        imageView = (NetworkImageView) rootView.findViewById(R.id.imgGallery);
        progressBar.setVisibility(View.GONE);
        // For example, newInstance(list, item, 1) yields FIT_CENTER, and newInstance(list, item,
        // 2) yields CENTER_CROP.
        if (fitImage == 1) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        }

        ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        // Loads through the application-wide ImageLoader, so paging back to a fragment can reuse
        // the loader's cache.
        imageView.setImageUrl(gallery.image.url, imageLoader);


        // saving is offered only when the app setting allows it
        if (myApplication.shopInfo != null && myApplication.shopInfo.canSaveImage == 1) {
            // Returning true consumes the long press, so the tap handler that opens the gallery
            // activity does not also fire.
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

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked because a single permission was requested. An
        // empty array, as from an interrupted request, leads to no save.
        if (requestCode == 9000 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GalleryImageItemFragment:gallery", gallery);
        // Uses the same ArrayList cast as the tap handler, and the same keys onCreate reads back.
        outState.putParcelableArrayList("GalleryImageItemFragment:galleries", (ArrayList<? extends Parcelable>) galleries);
        outState.putInt("GalleryImageItemFragment:fitimage", fitImage);
    }

    /**
     * Created on the UI thread, where its progress HUD is built. run() then shows the HUD via
     * runOnUiThread, writes the file on this worker thread, and posts the result back.
     */
    private class SaveImageTask extends Thread {
        private Bitmap bitmap;
        private KProgressHUD progressHud;
        private final Activity activity;

        public SaveImageTask(Bitmap bitmap) {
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
            // Combines the external storage root with the application's folderName and
            // subFolderName. The PNG file is named inside that folder.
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
                // PNG compression is lossless, so the quality argument 70 does not change the
                // result.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, fOut);
                fOut.flush();
                fOut.close();
                // Marked true right after the file closes, before the media-store step, so the
                // outcome message tracks the file write. Either caught exception leaves it false.
                success = true;

                //save to camera gallery
                File sdCard = Environment.getExternalStorageDirectory();

                if (sdCard != null) {
                    File directory = new File(sdCard, "DCIM/Camera");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                }

                // Hands the same bitmap and the context's content resolver to
                // MediaStoreHelper.insertImage.
                MediaStoreHelper.insertImage(activity.getContentResolver(), bitmap, "", "");

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Results go back through runOnUiThread because dialogs and the HUD must be touched on
            // the main thread. Each branch calls the same HUD method before showing its own
            // message.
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
