/*
 * Shows one poster image, looked up by an item id from the launching intent, in a zoomable view.
 * loadPoster fetches the Poster record, then tries the local copy that ImageStore maps to the
 * image url. Only when that gives no bitmap does it go through ensureStoragePermission to start
 * ImageDownloadTask. The task downloads and decodes the image on a worker thread, writes it as a
 * PNG under app.storagePath and records that path in ImageStore under the url, so a later visit
 * can use the copy. The loadFailed field carries the outcome to onPostExecute, which either shows
 * the bitmap or shows an error and closes the activity.
 */
package com.garronia.module.poster;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import co.app.common.util.RandomUtil;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ApiError;
import com.garronia.model.Poster;
import com.garronia.model.db.ImageStore;
import com.garronia.single_theme.AbstractActivity;
import com.ortiz.touchview.TouchImageView;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Poster01Activity extends AbstractActivity {
    private String itemId;
    /**
     * Set by the poster callback; the download task reads its image url, so it must be assigned
     * before any task starts.
     */
    private Poster layoutInfo;
    private TouchImageView posterImage;
    /**
     * Written by downloadBitmap on the worker thread and read in onPostExecute on the main thread.
     * It is also true when decoding gives a null bitmap without an IOException.
     */
    private boolean loadFailed;

    /**
     * Async task for loading the image from a url.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Paired with setLoading(false) in showImage, which runs on both the success and the
            // failure path.
            setLoading(true);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // layoutInfo.image is non-null here, because loadPoster only starts the download chain
            // inside its image != null check.
            Bitmap bitmap = downloadBitmap(layoutInfo.image.url);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showImage(result);
        }

        /**
         * If loading failed the activity closes after the toast. Otherwise the bitmap is set.
         */
        private void showImage(Bitmap bitmap) {
            setLoading(false);

            if (loadFailed) {
                Toast
                        .makeText(Poster01Activity.this, R.string.error_cannot_load_image, Toast.LENGTH_LONG)
                        .show();

                finish();
            } else {
                posterImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Runs on the background thread. Streams are closed on both the success and the error path.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        InputStream input = null;
        BufferedInputStream bis = null;

        try {
            URL urlConnection = new URL(url);
            URLConnection conn = urlConnection.openConnection();

            // Connect
            conn.connect();

            // Getting an inputstream to download the file
            input = conn.getInputStream();
            bis = new BufferedInputStream(input);
            bitmap = BitmapFactory.decodeStream(bis);

            bis.close();
            input.close();

            // A stream that is not an image decodes to null and counts as a failure.
            loadFailed = bitmap == null;
        } catch (IOException e) {
            loadFailed = true;

            Log.e("Hub", "Error getting the image from server : " + e.getMessage());
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Log.e("Hub", "Error closing the image stream : " + e.getMessage());
            }
        }

        // Only a decoded bitmap is cached; on failure nothing is written and null is returned,
        // which showImage handles through loadFailed.
        if (bitmap != null) {
            FileOutputStream out = null;

            try {
                // Each save gets a new 10-character random name, so an earlier copy of the same
                // url is not overwritten as a file; only the ImageStore entry is replaced below.
                String filePath = app.storagePath + "/" + RandomUtil.randomString(10) + ".png";
                out = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                // Any entry already stored for this url is removed before the new path is saved
                // under it.
                if (ImageStore.contains(this, layoutInfo.image.url)) {
                    ImageStore.remove(this, layoutInfo.image.url);
                }

                ImageStore.save(this, layoutInfo.image.url, filePath);
            } catch (Exception e) {
                // A failure while writing or recording the copy is only printed; the bitmap is
                // still returned and shown.
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    private void loadPoster() {
        Poster.fetchById(this, itemId, tag, new Poster.PosterCallback() {

            @Override
            public void onResult(Poster group, ApiError error) {
                if (error == null) {
                    hideFooter();

                    // Kept on the activity so the download task can read the image url; a poster
                    // without an image shows nothing and starts no download.
                    layoutInfo = group;

                    // Load
                    if (layoutInfo.image != null) {
                        Bitmap bitmap = null;
                        if (ImageStore.contains(Poster01Activity.this, layoutInfo.image.url)) {
                            // Fetch from cache
                            String uri = ImageStore.getPath(Poster01Activity.this, layoutInfo.image.url);
                            // decodeFile returns null when the stored file is missing or cannot be
                            // decoded, which sends the flow on to a fresh download below.
                            bitmap = BitmapFactory.decodeFile(uri);

                            posterImage.setImageBitmap(bitmap);
                        }

                        // Reached both when the url has no ImageStore entry and when the stored
                        // copy failed to decode.
                        if (bitmap == null)
                            ensureStoragePermission();
                    }
                } else if (error.code.equals(app.goHomeErrorCode)) {
                    showMessageAndGoHome(error.message);
                } else {
                    showRetry(error.message);
                }
            }
        });
    }

    private void startImageTask() {
        new ImageDownloadTask().execute();
    }

    // Starts the download, asking for storage permission first where needed.
    private void ensureStoragePermission() {
        // Below Android 6.0 storage permission is granted at install, so the task starts at once;
        // from 6.0 a missing permission is requested with code 9000, which
        // onRequestPermissionsResult matches.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startImageTask();
        } else {
            // Check permission
            if (ContextCompat.checkSelfPermission(Poster01Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startImageTask();
            } else {
                // Ask for permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The download runs whatever the answer; without the permission the copy is just not
        // stored.
        if (requestCode == 9000) {
            startImageTask();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poster);
        tag = Poster01Activity.class.getSimpleName();

        // When the base activity has redirected to the splash screen, no views are set up and
        // nothing is loaded.
        if (redirectedToSplash)
            return;

        setupToolbar();

        posterImage = (TouchImageView) findViewById(R.id.img);

        // The toolbar title falls back to an empty string when the intent carries no extras.
        setToolbarTitle((getIntent() != null && getIntent().getExtras() != null) ? getIntent().getExtras().getString("layout_name") : "");

        // itemId comes from the "item" key of the JSON in the "layout_param" extra: {"item":"42"}
        // gives "42", a missing key gives "" through optString, and a parse failure leaves itemId
        // null.
        try {
            // Get layout param
            itemId = new JSONObject(getIntent().getExtras().getString("layout_param")).optString("item");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both a null and an empty id skip the fetch, leaving the screen empty.
        if (itemId != null && !itemId.isEmpty()) {
            loadPoster();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void refresh(View v) {
        // Repeats the whole fetch, including the cache check and any download.
        loadPoster();
    }
}
