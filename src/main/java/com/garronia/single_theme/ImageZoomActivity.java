/*
 * Downloads the image named by the "image_url" extra on a background task, shows it in a
 * pinch-zoom view, and lets the user save it. The load path runs onCreate, then ImageLoadTask,
 * then downloadBitmap, then showImage. The loadFailed flag is written on the worker thread and
 * read on the UI thread to choose between showing the image and closing with a toast. The save
 * path runs from the confirm dialog through the storage permission check (request code 9000) to
 * saveImage. That spawns ImageSaveThread, which writes a PNG and posts its progress HUD and result
 * message back to the UI thread.
 */
package com.garronia.single_theme;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.helper.MediaStoreHelper;

import co.app.common.util.RandomUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageZoomActivity extends AbstractActivity {

    private ImageViewTouch imageView;
    private String imageUrl;
    private boolean loadFailed = false;

    /*
    Download bitmap from server using a given url
     */
    private Bitmap downloadBitmap(String url) {
        // Stays null on any failure. Callers decide success from loadFailed, which is set on every
        // path through this method.
        Bitmap bitmap = null;

        try {
            URL previewImageUrl = new URL(url);
            URLConnection urlConnection = previewImageUrl.openConnection();

            // Opens the connection before the stream is read; any network error surfaces as the
            // IOException caught below.
            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            // decodeStream can return null for data that is not an image; that is not an
            // IOException, so a null bitmap also counts as a failed load below.
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);

            bufferedInputStream.close();
            inputStream.close();

            loadFailed = bitmap == null;
        } catch (IOException e) {
            loadFailed = true;
            Log.e("Hub", "Error getting the image from server : " + e.getMessage());
        }

        return bitmap;
    }

    /*
        Saves the bitmap to external storage in the background
     */
    private class ImageSaveThread extends Thread {

        /**
         * Bitmap to write and the progress HUD; both are created when the thread is constructed,
         * on the caller's thread.
         */
        private Bitmap bitmap;
        private KProgressHUD progressHud;

        public ImageSaveThread(Bitmap bitmap) {
            this.bitmap = bitmap;
            // The HUD is built here but shown and dismissed only through runOnUiThread in run,
            // because views may only be touched on the UI thread.
            progressHud = KProgressHUD.create(ImageZoomActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.saving)).setDetailsLabel(getString(R.string.wait_a_sec)).setCancellable(true).setAnimationSpeed(2).setDimAmount(0.5f);
        }

        @Override
        public void run() {
            // run executes on the worker thread, so every UI change in it is posted back to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHud.show();
                }
            });

            MyApplication app = (MyApplication) getApplication();
            File externalStorage = Environment.getExternalStorageDirectory();
            // Files go under rootProductStorage/externalStorageFolder in external storage; the
            // folder is created when missing.
            File fileDirectory = new File(externalStorage.getAbsolutePath() + File.separator + app.rootProductStorage + File.separator + app.externalStorageFolder);
            if (!fileDirectory.exists()) {
                fileDirectory.mkdirs();
            }
            // Each save gets a fresh 10-character random name with a .png extension.
            File imageFile = new File(fileDirectory, RandomUtil.randomString(10) + ".png");

            boolean success = false;

            try {
                FileOutputStream stream = new FileOutputStream(imageFile);
                // PNG is lossless, so Android ignores the quality argument of 70 for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
                stream.flush();
                stream.close();
                // success becomes true as soon as the file is closed, so the message chosen below
                // depends only on the file write.
                success = true;

                File f = Environment.getExternalStorageDirectory();
                if (f != null) {
                    File copyFilePath = new File(f, "DCIM/Camera");
                    if (!copyFilePath.exists()) {
                        copyFilePath.mkdirs();
                    }
                }

                MediaStoreHelper.insertImage(getContentResolver(), bitmap, "", "");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Both branches dismiss the HUD before showing the message; only the text differs.
            if (success) {
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressHud.dismiss();
						showInfo(getString(R.string.photo_was_saved));
					}
				});
            } else {
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressHud.dismiss();
						showInfo(getString(R.string.photo_cannot_saved));
					}
				});
            }
        }
    }

    /*
    Save the currently shown image
     */
    private void saveImage() {
        // Assumes the view currently holds the zoom view's bitmap drawable; called before the
        // image has loaded, the cast or getBitmap fails.
        Bitmap bitmap = ((it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable) imageView.getDrawable()).getBitmap();

        // Compressing and writing the file happen off the UI thread.
        new ImageSaveThread(bitmap).start();
    }

    /*
    Check grant permission process API >= 23
     */
    private void checkStoragePermission() {

        // Below API 23, storage permission is granted at install time, so no runtime request is
        // needed.
        if (Build.VERSION.SDK_INT < 23) {
            saveImage();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveImage();
        } else {
            // 9000 matches the request code checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
        }
    }

    public void closeAction(View view) {
        finish();
    }

    /*
        Load image from server using AsyncTask
     */
    public class ImageLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask receives an Object array; onCreate passes a String[], so the cast
            // holds and the first element is the URL.
            return loadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            // Runs on the UI thread with doInBackground's return value, which is null when the
            // download failed.
            showImage((Bitmap) bitmap);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the parent's loading state before the download starts; showImage clears it.
            setLoading(true);
        }

        protected Bitmap loadBitmap(String... params) {
            String url = params[0];
            Bitmap bitmap = downloadBitmap(url);

            return bitmap;
        }

        protected void showImage(Bitmap bitmap) {
            setLoading(false);

            // Branches on loadFailed rather than on the bitmap; downloadBitmap sets it for both
            // IOExceptions and undecodable data.
            if (loadFailed) {
                Toast.makeText(ImageZoomActivity.this, R.string.error_cannot_load_image, Toast.LENGTH_LONG).show();
                finish();
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        tag = ImageZoomActivity.class.getSimpleName();

        if (redirectedToSplash) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        imageUrl = extras.getString("image_url");

        setContentView(R.layout.activity_image_fullscreen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imageView = (ImageViewTouch) findViewById(R.id.imageView);

        // When canSaveImage is 0 the save button is hidden. INVISIBLE keeps its space in the
        // layout, unlike GONE.
        if (app.shopInfo.canSaveImage == 0) {
            //Hide the save button when saving photos is not allowed
            findViewById(R.id.imgSavePhoto).setVisibility(View.INVISIBLE);
        }

        // The URL is stored as the view's tag and read back from it as the task's only parameter.
        imageView.setTag(imageUrl);
        new ImageLoadTask().execute(new String[]{imageView.getTag().toString()});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Saves only on a grant. A denial, or an empty result when the request was interrupted,
        // does nothing.
        if (requestCode == 9000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveImage();
        }
    }


    public void savePhotoAction(View view) {
        // The listener given to showConfirm starts the permission check, which leads on to saving.
        showConfirm(getString(R.string.save_photo_ask), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkStoragePermission();
            }
        });
    }
}
