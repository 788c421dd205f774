/*
 * Shows one location's details: a photo, the name, telephone, address, a description as plain text
 * or styled HTML, and a button that opens driving directions. onCreateView reads the location from
 * the fragment arguments, then applyTiledBackground looks up the views, sizes the image area,
 * wires the listeners and finally calls bindData to fill them. When the app's setting allows it, a
 * long press on the photo asks for confirmation and checks the storage permission. The image is
 * then written on a background thread, which reports back on the UI thread.
 */
package com.garronia.module.location.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import co.app.common.util.RandomUtil;
import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.base.BaseFragment;
import com.garronia.helper.MediaStoreHelper;
import com.garronia.model.Location2;
import com.garronia.single_theme.ImageZoomActivity;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocationDetailFragment extends BaseFragment {
    protected String requestTag = LocationDetailFragment.class.getSimpleName();

    /**
     * Set in onCreateView before any view setup; the click listeners, bindData and onResume all
     * dereference it.
     */
    private Location2 location;

    // UI
    private TextView nameView;
    private TextView descriptionView;
    private TextView contactView;
    private TextView headAddressView;
    private TextView addressView;
    private Button routeButton;
    private ContentWebView webView;
    private NetworkImageView imageView;

    /**
     * Here the override also does all view setup; it runs from onCreateView once rootView is
     * inflated and location is set.
     */
    @Override
    protected void applyTiledBackground() {
        super.applyTiledBackground();

        nameView = (TextView) rootView.findViewById(R.id.lblName);
        descriptionView = (TextView) rootView.findViewById(R.id.lblDescription);
        contactView = (TextView) rootView.findViewById(R.id.lblContact);
        headAddressView = (TextView) rootView.findViewById(R.id.lblHeadAddress);
        addressView = (TextView) rootView.findViewById(R.id.lblAddress);

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

        routeButton = (Button) rootView.findViewById(R.id.btnRoute);
        // The listener is a field initialised when the fragment is constructed, so it already
        // exists at this point.
        routeButton.setOnClickListener(routeClickListener);

        scrollView.setBackgroundColor(Color.WHITE);

        // Generate Image Size
        View imageLayout = rootView.findViewById(R.id.viewImageLayout);
        int width = ScreenUtils.getScreenWidth(getActivity());
        ViewGroup.LayoutParams params = imageLayout.getLayoutParams();
        // Keeps the image area at a 3:2 ratio of the screen width; a 1080-pixel-wide screen gives
        // a height of 720.
        params.height = (int) (width / 1.5f);
        imageLayout.setLayoutParams(params);

        // The same asset font that the HTML detail loads through @font-face, so the button matches
        // the web text.
        Typeface roboto = Typeface.createFromAsset(getContext().getAssets(), "NotoSansThai-Regular.ttf");
        routeButton.setTypeface(roboto);

        // Web Detail Settings
        webView = (ContentWebView) rootView.findViewById(R.id.webViewDetail);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // setLayerType exists only from Honeycomb on, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        // The flag shows exactly one of the web view and the plain text view; bindData checks the
        // same flag to fill whichever one is visible.
        if (app.htmlDetailEnabled)
        {
            webView.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.GONE);
        }
        else
        {
            webView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.VISIBLE);
        }

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        imageView = (NetworkImageView) rootView.findViewById(R.id.img);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no image there is nothing to zoom, so the tap is ignored.
                if (location.image == null) return;
                Intent intent = new Intent(view.getContext(), ImageZoomActivity.class);
                intent.putExtra("image_url", location.image.url);
                startActivity(intent);
            }
        });

        // The long-press handler is registered only when the shop setting equals 1; any other
        // value leaves the photo without one.
        if (app.shopInfo.canSaveImage == 1) {
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showConfirmDialog(getString(R.string.save_photo_ask), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener passed to the confirm dialog starts the permission
                            // check and then the save.
                            saveWithPermission();
                        }
                    });
                    // Returning true consumes the long press, so the tap handler does not also
                    // open the zoom screen.
                    return true;
                }
            });
        }

        // A value of 1 shows the whole image inside the 3:2 area; any other value fills the area
        // and crops the overflow.
        if (location.fitImage == 1)
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        else
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Runs last, after every view field used by bindData has been assigned.
        bindData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView later reads the arguments again and replaces this restored value.
        if (savedInstanceState != null && savedInstanceState.containsKey("Detail01Fragment:DATA")) {
            location = savedInstanceState.getParcelable("Detail01Fragment:DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_location_detail, container, false);

        location = getArguments().getParcelable("location");

        applyTiledBackground();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name carries the location name, so each location is tracked separately.
        trackScreen("Location Detail - " + location.name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate restores from.
        outState.putParcelable("Detail01Fragment:DATA", location);
    }

    private void bindData() {
        // A location without an image shows the bundled placeholder instead of a network load.
        if (location.image != null) {
            imageView.setImageUrl(location.image.url, MyApplication.getInstance().getImageLoader());
        } else {
            imageView.setImageResource(R.drawable.noimage_3column);
        }

        nameView.setTextColor(app.primaryTextColor);
        headAddressView.setTextColor(app.primaryTextColor);
        descriptionView.setTextColor(app.secondaryTextColor);
        contactView.setTextColor(app.secondaryTextColor);
        addressView.setTextColor(app.secondaryTextColor);

        nameView.setText(location.name);
        addressView.setText(location.address);

        // A null or empty telephone hides the row; otherwise it reads "label: number", for example
        // "Telephone: 021234567".
        if (location.telephone == null || location.telephone.equals("")) {
            contactView.setVisibility(View.GONE);
        } else {
            contactView.setVisibility(View.VISIBLE);
            String text = String.format("%s: %s", getString(R.string.telephone), location.telephone);
            contactView.setText(text);
        }

        // The address text is already set above; only its visibility depends on whether it is null
        // or empty.
        if (location.address == null || location.address.equals("")) {
            addressView.setVisibility(View.GONE);
        } else {
            addressView.setVisibility(View.VISIBLE);
        }

        if (app.htmlDetailEnabled) {
            WebSettings webSettings = webView.getSettings();

            ///////////////////////////////////////////////////////
            // * Screen density
            ///////////////////////////////////////////////////////

            Resources system = this.getResources();
            DisplayMetrics metrics = system.getDisplayMetrics();

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();

            display.getSize(size);
            int width = size.x; // Screen size

            // location.detail goes into the body as markup, wrapped in a style that applies the
            // asset fonts, a white background and link colours.
            String body = "<html> " +
                            "<head> " +
                            "<style ='text/css'> " +
                            "@font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } " +
                            "@font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } " +
                            "body {background: white; margin: 0px; font-family: CustomFont; " +
                            "padding-top: 10px; " +
                            "line-height: 1.2em; " +
                            "font-size: 1.05em;} " +
                            "a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} " +
                            "</style></head><body>" + location.detail + "</body></html>";
            // Using the asset folder as the base URL lets the relative font URLs in the style
            // resolve to files bundled in assets.
            webView.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "utf-8", null);
        } else
            descriptionView.setText(location.detail);
    }

    private View.OnClickListener routeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logEvent("ui_action", "route_to_destination", location.name);
            // The destination is latitude and longitude joined by a comma; for example, 13.75 and
            // 100.5 give daddr=13.75,100.5.
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?f=d&daddr=" + location.latitude + "," + location.longitude));
            startActivity(intent);
        }
    };

    /**
     * Writes a bitmap to external storage off the UI thread and posts the progress display and the
     * result message back to the activity.
     */
    private class SavePhotoThread extends Thread {
        private Bitmap bitmap;
        private KProgressHUD progressHud;
        private final Activity activity;

        public SavePhotoThread(Bitmap bitmap) {
            this.bitmap = bitmap;
            // The activity is captured here, on the UI thread, so run() can post to it without
            // calling getActivity from the worker.
            this.activity = getActivity();
            this.progressHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.saving))
                    .setDetailsLabel(getString(R.string.wait_a_sec))
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f);
        }

        @Override
        public void run() {
            // The HUD is built in the constructor but shown from here, posted to the UI thread
            // because run() executes on the worker.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHud.show();
                }
            });

            MyApplication myApp = (MyApplication) activity.getApplication();

            File extStore = Environment.getExternalStorageDirectory();
            // Path is external storage root, then the app's product folder, then its storage
            // folder, created when missing.
            File myDir = new File(extStore.getAbsolutePath() + File.separator + myApp.rootProductStorage + File.separator + myApp.externalStorageFolder);
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            // The file name is a random 10-character string with a .png extension.
            File file = new File(myDir, RandomUtil.randomString(10) + ".png");

            boolean success = false;
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                // PNG is lossless, so the platform ignores the quality value of 70.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);

                outputStream.flush();
                outputStream.close();

                // Set once the file is written and closed; nothing below resets it.
                success = true;

                // Creates DCIM/Camera under the external storage root when it is missing.
                File f = Environment.getExternalStorageDirectory();
                if (f != null) {
                    f = new File(f, "DCIM/Camera");
                    if (f != null) {
                        if (!f.exists())
                            f.mkdirs();
                    }
                }

                // Also passes the same bitmap to MediaStoreHelper, with two empty strings as the
                // remaining arguments.
                MediaStoreHelper.insertImage(activity.getContentResolver(), bitmap, "", "");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Both outcomes dismiss the HUD on the UI thread. The message is shown only while the
            // fragment is still attached, because getString on a detached fragment throws.
            if (success) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        if (isAdded()) {
                            showMessage(getString(R.string.photo_was_saved));
                        }
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        if (isAdded()) {
                            showMessage(getString(R.string.photo_cannot_saved));
                        }
                    }

                });
                // Failure
            }
        }
    }

    private void savePhoto() {
        // No drawable means the image has not loaded yet, so there is nothing to save.
        if (imageView.getDrawable() == null) return;
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        // The image loader's empty state is a drawable without a bitmap: nothing to save yet.
        if (bitmap == null) return;
        SavePhotoThread thread = new SavePhotoThread(bitmap);
        thread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 9000 matches the request code used in saveWithPermission, and only one permission is
        // requested, so only the first result is checked. A denial does nothing.
        if (requestCode == 9000 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            savePhoto();
        }
    }

    private void saveWithPermission() {
        // Below Android M, permissions are granted at install time, so the save proceeds directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            savePhoto();
        } else {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                savePhoto();
            } else {
                // The user's answer arrives in onRequestPermissionsResult, which starts the save
                // when access is granted.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
            }
        }
    }
}
