/*
 * Shows the details of one event, starting from the event passed in the fragment arguments and
 * replacing it with a copy fetched by id. onCreateView inflates the layout and binds the views in
 * applyTiledBackground before loadEvent starts the fetch, so the view fields are set when the
 * callback calls showEvent. showEvent fills in the name, price, times, location, a formatted date
 * range, a header image and the event's HTML detail rendered in a web view. The action button
 * opens the registration link when there is one and otherwise map directions. When the shop allows
 * it, a long press on the image asks to save it, checks the storage permission and writes the file
 * in ImageSaveThread. eventData is the state that every handler reads and that is kept in the
 * saved instance state.
 */
package com.garronia.module.event.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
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
import com.garronia.model.ApiError;
import com.garronia.model.Event;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventDetailFragment extends BaseFragment {
    private NetworkImageView imageView;
    private TextView nameView;
    private TextView priceView;
    private TextView locationView;
    private ScrollView scrollView;
    private TextView durationView;
    private TextView dateView;
    private View buttonLayout;
    private Button actionButton;

    private ContentWebView webView;
    /**
     * Starts as the "event" argument and is replaced by the fetched event; click handlers,
     * onResume and onSaveInstanceState all read it, so it must be set before any of them run.
     */
    Event eventData;

    /**
     * Tag passed with the fetch request in loadEvent.
     */
    protected String requestTag = EventDetailFragment.class.getSimpleName();

    /**
     * Binds and sets up every view that showEvent and the click handlers later use; onCreateView
     * calls it before loadEvent, so these fields are set by the time the fetch callback arrives.
     */
    @Override
    protected void applyTiledBackground() {
        super.applyTiledBackground();
        webView = (ContentWebView) rootView.findViewById(R.id.webViewDetail);
        // ARGB 0x00000000 has alpha 0, so the web view draws no background of its own.
        webView.setBackgroundColor(0x00000000);

        actionButton = (Button) rootView.findViewById(R.id.btnAction);
        // Same asset font that the HTML in showEvent declares through @font-face, so the button
        // and the detail text match.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "NotoSansThai-Regular.ttf");
        actionButton.setTypeface(tf);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewLocationAction(v);
            }
        });

        // setLayerType only exists from API 11, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(WebView.LAYER_TYPE_NONE, null);
        }

        nameView = (TextView) rootView.findViewById(R.id.lblName);
        dateView = (TextView) rootView.findViewById(R.id.lblDate);
        priceView = (TextView) rootView.findViewById(R.id.lblPrice);
        locationView = (TextView) rootView.findViewById(R.id.lblLocation);
        durationView = (TextView) rootView.findViewById(R.id.lblDuration);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        buttonLayout = rootView.findViewById(R.id.layoutButton);

        nameView.setTextColor(app.primaryTextColor);
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationAction(v);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads the same key that onSaveInstanceState writes; onCreateView runs after this and
            // sets eventData again from the "event" argument.
            if (savedInstanceState.containsKey("Detail01Fragment:DATA")) {
                this.eventData = savedInstanceState.getParcelable("Detail01Fragment:DATA");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_event_detail, container, false);

        // Precondition: the arguments bundle must hold the event under "event", since loadEvent
        // reads its id right away.
        this.eventData = getArguments().getParcelable("event");

        this.applyTiledBackground();

        loadEvent();

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadEvent() {
        String id = this.eventData.uuid;
        if(this.app.shopInfo.version < 6) {
            id = String.valueOf(this.eventData.id);
        }
        // The request sends the numeric id below version 6, otherwise the uuid. A non-null result
        // replaces eventData with the fetched event and is shown; a null one keeps the passed event.
        Event.fetchById(getContext(), id, this.requestTag, new Event.EventCallback() {
            @Override
            public void onResult(Event event, ApiError error) {
                if (error == null) {
                    if (event != null) {
                        eventData = event;
                        trackScreen("Event Detail - " + eventData.name);
                        showEvent();
                    }

                } else {
                    // An error whose code equals app.goHomeErrorCode leaves the screen; any other
                    // error offers a retry. error.code must be non-null for the comparison.
                    if(error.code.equals(app.goHomeErrorCode)) {
                        showErrorAndExit(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                }
            }
        });
    }

    private void showEvent() {
        // Returns before any view is touched when there is no event.
        if (this.eventData == null) {
            return;
        }

        // Content and button area are shown only here, so they stay as the layout declares them
        // until a fetched event arrives.
        this.scrollView.setVisibility(View.VISIBLE);
        this.buttonLayout.setVisibility(View.VISIBLE);

        this.nameView.setText(this.eventData.name);
        // Chooses the same branch as viewLocationAction, so the label always matches what a tap
        // does.
        if(this.eventData.registerLink != null && !this.eventData.registerLink.equals("") ) {
            this.actionButton.setText(R.string.register);
        } else {
            this.actionButton.setText(R.string.view_location);
        }

        // priceDetail must be non-null; an empty value shows "-".
        if (this.eventData.priceDetail.equals("")) {
            this.priceView.setText("-");
        } else {
            this.priceView.setText(this.eventData.priceDetail);
        }

        this.durationView.setText(String.format(Locale.getDefault(), "%s - %s", this.eventData.startTime, this.eventData.endTime));

        if (this.eventData.locationName != null && !this.eventData.locationName.equals("")) {
            this.locationView.setText(this.eventData.locationName);
        } else {
            // With no location name the coordinates are shown instead, for example "13.75, 100.5".
            this.locationView.setText(String.format(Locale.getDefault(), "%s, %s", this.eventData.latitude, this.eventData.longitude));
        }

        // Both dates must parse as yyyy-MM-dd; if either fails, the catch shows the two raw
        // strings.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date startDate = df.parse(this.eventData.eventDate);
            Date endDate = df.parse(this.eventData.eventEndDate);

            // single day event
            if (this.eventData.eventDate.equals(this.eventData.eventEndDate)) {
                // For example, 2024-03-05 to 2024-03-05 shows "Mar 05, 2024" in an English locale.
                df = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                this.dateView.setText(df.format(startDate));
            } else {
                // different date but same month
                if (DateFormat.format("yyyy-MM", startDate).equals(DateFormat.format("yyyy-MM", endDate))) {
                    // For example, 2024-03-05 to 2024-03-08 shows "05 - 08 Mar 2024": the start
                    // gives only the day and the end gives day, month and year.
                    df = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                    this.dateView.setText(String.format(Locale.getDefault(), "%s - %s", DateFormat.format("dd", startDate), df.format(endDate)));
                } else {
                    df = new SimpleDateFormat("dd MMM", Locale.getDefault());
                    // The year comes from the end date; for example, 2023-12-30 to
                    // 2024-01-02 shows "30 Dec - 02 Jan 2024".
                    this.dateView.setText(String.format(Locale.getDefault(), "%s - %s %s", df.format(startDate), df.format(endDate), DateFormat.format("yyyy", endDate)));
                }
            }

        } catch (ParseException e) {
            // Fallback text, for example "2024-3-5 - 2024-03-08", when a date is not in the
            // expected form.
            this.dateView.setText(String.format("%s - %s", this.eventData.eventDate, this.eventData.eventEndDate));
            e.printStackTrace();
        }


        // IMAGE
        this.imageView = (NetworkImageView) rootView.findViewById(R.id.imgView);
        int screenWidth = ScreenUtils.getScreenWidth(getActivity());
        ViewGroup.LayoutParams ps = imageView.getLayoutParams();
        // Height is width divided by 1.5, giving a 3:2 box; a 1080 px screen gives 720 px.
        ps.height = (int) (screenWidth / 1.5f);
        this.imageView.setLayoutParams(ps);


        // The long-press save is attached only when the shop flag is exactly 1.
        if (app.shopInfo.canSaveImage == 1) {
            this.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showConfirmDialog(getString(R.string.save_photo_ask), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveImageWithPermission();
                        }
                    });
                    // Returning true consumes the long press so it does not also act as a click.
                    return true;
                }
            });
        }

        // fitImage 1 shows the whole image letterboxed; any other value fills the box and crops
        // the overflow.
        if (this.eventData.fitImage == 1) {
            this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        } else {
            this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // With no image object, the bundled placeholder is shown instead of a network load.
        if (this.eventData.image != null) {
            this.imageView.setImageUrl(this.eventData.image.url, MyApplication.getInstance().getImageLoader());
        } else {
            this.imageView.setImageResource(R.drawable.noimage_3column);
        }

        // CONTENT
        final WebSettings webSettings = this.webView.getSettings();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }

        // The event detail is placed inside the body as markup, and the two @font-face rules give
        // normal and bold weights of one family.
        String html = "<html> <head> <style ='text/css'> " +
                "@font-face { " +
                "font-family: 'CustomFont'; " +
                "font-weight: normal; " +
                "font-style: normal; " +
                "src: url('NotoSansThai-Regular.ttf' ); " +
                "} " +
                "@font-face { " +
                "font-family: 'CustomFont'; " +
                "font-weight: bold; " +
                "font-style: normal; " +
                "src: url('NotoSansThai-Bold.ttf' ); " +
                "} " +
                "body {background: white; margin: 0px; font-family: 'CustomFont'; padding-top: 10px; line-height: 1.2em; font-size: 1.05em;} " +
                "a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} " +
                "</style>" +
                "</head>" +
                "<body>" +
                this.eventData.detail +
                "</body>" +
                "</html>";
        // The asset base URL lets the relative font URLs in the style block load from the app's
        // assets folder.
        this.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads eventData.name, so eventData must be set by the time the fragment resumes; the
        // label matches the one sent after a successful fetch.
        trackScreen("Event Detail - " + this.eventData.name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Key read back in onCreate.
        outState.putParcelable("Detail01Fragment:DATA", this.eventData);
    }

    public void openLocationAction(View v) {
        // Builds a directions URL whose destination is the event's coordinates, for example
        // daddr=13.75,100.5, and opens it in whatever app handles the view intent.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&daddr=" + this.eventData.latitude + "," + this.eventData.longitude));
        startActivity(intent);
    }

    public void viewLocationAction(View v) {
        if(this.eventData.registerLink != null && !this.eventData.registerLink.equals("")) {
            // The catch also covers startActivity failing when no app can open the link, and shows
            // a message instead.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(this.eventData.registerLink));
                startActivity(intent);
            } catch (Exception e) {
                showMessage("Register website is not available!");
                e.printStackTrace();
            }
        } else {
            this.openLocationAction(v);
        }
    }

    private void saveImageWithPermission() {
        // Before API 23 storage permission is granted at install time, so the image is saved
        // directly.
        if (Build.VERSION.SDK_INT < 23) {
            saveImage();
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                // Request code 9000 is the one onRequestPermissionsResult checks before saving.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
            }
        }
    }

    private void saveImage() {
        // The cast requires the shown drawable to be a BitmapDrawable.
        BitmapDrawable draw = (BitmapDrawable) this.imageView.getDrawable();
        if (draw == null) return;
        Bitmap bitmap = draw.getBitmap();
        // The image loader's empty state is a drawable without a bitmap: nothing to save yet.
        if (bitmap == null) return;

        new ImageSaveThread(bitmap).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked because only one permission was requested; a denial or
        // an empty result does nothing.
        if (requestCode == 9000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveImage();
        }
    }

    /**
     * Writes the bitmap to a PNG file and the media store off the UI thread, posting the progress
     * and result UI back through the captured activity. It is built on the UI thread in saveImage,
     * which is why the HUD can be created in the constructor.
     */
    private class ImageSaveThread extends Thread {
        private Bitmap bitmap;
        private KProgressHUD progressHud;
        private final Activity activity;

        public ImageSaveThread(Bitmap b) {
            this.bitmap = b;
            // The activity is captured up front so the worker can still post UI work if the
            // fragment detaches while it runs.
            this.activity = getActivity();
            progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString( R.string.saving))
                    .setDetailsLabel(getString(R.string.wait_a_sec))
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f);
        }

        @Override
        public void run() {
            // run executes on the worker thread, so the HUD must be shown through the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHud.show();
                }
            });

            boolean notice = false;
            MyApplication app = (MyApplication) activity.getApplication();
            File sdCard = Environment.getExternalStorageDirectory();
            // Folder is external storage root / rootProductStorage / externalStorageFolder,
            // created with any missing parents.
            File dir = new File(sdCard.getAbsolutePath() + File.separator + app.rootProductStorage + File.separator + app.externalStorageFolder);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // A random 10-character name with .png is used; FileOutputStream overwrites a file of
            // the same name.
            String fileName = RandomUtil.randomString(10);
            File file = new File(dir, fileName + ".png");
            try {
                FileOutputStream fOut = new FileOutputStream(file);
                // PNG is lossless, so Bitmap.compress ignores the quality value 70.
                this.bitmap.compress(Bitmap.CompressFormat.PNG, 70, fOut);

                fOut.flush();
                fOut.close();

                // Success is recorded as soon as the file is written, before the DCIM folder and
                // media store steps.
                notice = true;

                File externalStorage = Environment.getExternalStorageDirectory();

                if (externalStorage != null) {
                    File dcim = new File(externalStorage, "DCIM/Camera");

                    if (!dcim.exists()) {
                        dcim.mkdirs();
                    }
                }

                // Also adds the bitmap to the media store through MediaStoreHelper, with an empty
                // title and description.
                MediaStoreHelper.insertImage(activity.getContentResolver(), this.bitmap, "", "");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Final copy so the runnables below can read the outcome.
            final boolean saved = notice;

            if (saved) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        // The HUD is dismissed through the activity even if the fragment is gone,
                        // but the message needs the fragment to be attached because getString and
                        // showMessage use it.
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
                        // Same attach check as on the success path, with the failure message.
                        if (isAdded()) {
                            showMessage(getString(R.string.photo_cannot_saved));
                        }
                    }
                });
            }
        }
    }
}
