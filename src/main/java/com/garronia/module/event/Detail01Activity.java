/*
 * Shows one event: name, date range, times, price, location, a 3:2 image and an HTML description,
 * plus a register-or-map button and an add-to-calendar menu item. The event arrives either as a
 * parcelable "event" extra, which is rendered at once, or as a "ref_id" extra. With "ref_id" the
 * content stays hidden until loadEvent fetches the event and hands it to showEvent.
 * setupToolbar must run first, because it looks up the views that showEvent writes to. A
 * long press on the image can start PhotoSaveThread, which writes a PNG off the UI thread and
 * reports back through runOnUiThread.
 */
package com.garronia.module.event;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.garronia.helper.MediaStoreHelper;
import com.garronia.model.ApiError;
import com.garronia.model.Event;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Detail01Activity extends AbstractActivity {
    private Event event;
    /**
     * Set only when the event is loaded by id; closeAction uses it to decide whether finishing
     * would empty the task.
     */
    private String refId;

    private TextView nameView;
    private TextView dateView;
    private TextView priceView;
    private TextView locationView;
    private TextView durationView;
    private ContentWebView webView;
    private Button actionButton;
    private NetworkImageView imageView;

    private View actionLayout;
    private ScrollView scrollView;

    /**
     * Fills every view from the current event and makes the content visible again, since it is
     * hidden while a ref_id fetch is running. It does nothing if no event is held yet.
     */
    private void showEvent() {
        if (event == null) {
            return;
        }

        scrollView.setVisibility(View.VISIBLE);
        actionLayout.setVisibility(View.VISIBLE);

        nameView.setText(event.name);
        // A non-empty registerLink labels the button "register"; otherwise it reads "view
        // location". viewLocationAction branches on the same test.
        actionButton.setText(event.registerLink != null && !event.registerLink.equals("") ? R.string.register : R.string.view_location);
        // An empty price detail is shown as "-".
        priceView.setText(event.priceDetail.equals("") ? "-" : event.priceDetail);
        durationView.setText(String.format(Locale.getDefault(), "%s - %s", event.startTime, event.endTime));
        // Falls back to the raw "latitude, longitude" pair when the event has no location name.
        if (event.locationName == null || event.locationName.equals("")) {
            locationView.setText(String.format(Locale.getDefault(), "%s, %s", event.latitude, event.longitude));
        } else {
            locationView.setText(event.locationName);
        }

        // Both dates are expected in yyyy-MM-dd form. The output format below depends on how the
        // two dates relate.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date d1 = sdf.parse(event.eventDate);
            Date d2 = sdf.parse(event.eventEndDate);
            // Same day: a single date in "MMM dd, yyyy" form.
            if (event.eventDate.equals(event.eventEndDate)) {
                sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                dateView.setText(sdf.format(d1));
            } else {
                // Same year and month: only the start day is printed, followed by the full end date.
                // Days 05 and 09 give "05 - 09 <month> <year>".
                if (DateFormat.format("yyyy-MM", d1).equals(DateFormat.format("yyyy-MM", d2))) {
                    sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                    dateView.setText(String.format(Locale.getDefault(), "%s - %s", DateFormat.format("dd", d1), sdf.format(d2)));
                } else {
                    // Different months: "dd MMM - dd MMM" followed by the end date's year.
                    sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
                    dateView.setText(String.format(Locale.getDefault(), "%s - %s %s", sdf.format(d1), sdf.format(d2), DateFormat.format("yyyy", d2)));
                }
            }
        } catch (ParseException e) {
            // If either date fails to parse, the two raw strings are shown joined by " - ".
            dateView.setText(String.format("%s - %s", event.eventDate, event.eventEndDate));
            e.printStackTrace();
        }

        imageView = (NetworkImageView) findViewById(R.id.imgView);
        int width = ScreenUtils.getScreenWidth(this);
        ViewGroup.LayoutParams imageViewParams = imageView.getLayoutParams();
        // Height is width / 1.5, giving a 3:2 box; a 1080 px wide screen gives 720 px.
        imageViewParams.height = (int) ((float) width / 1.5f);
        imageView.setLayoutParams(imageViewParams);

        // Long-press saving is offered only when the shop setting equals 1.
        if (app.shopInfo.canSaveImage == 1) {
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    showConfirm(getString(R.string.save_photo_ask), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves the bitmap currently displayed by the image view, after the
                            // user confirms.
                            Drawable drawable = imageView.getDrawable();
                            if (!(drawable instanceof BitmapDrawable)) {
                                showInfo(getString(R.string.photo_cannot_saved));
                                return;
                            }
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            new PhotoSaveThread(bitmap).start();
                        }
                    });
                    return true;
                }
            });
        }

        // fitImage 1 shows the whole image letterboxed; any other value crops it to fill the 3:2
        // box.
        if (event.fitImage == 1) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Without an image a bundled placeholder is shown instead of a network load.
        if (event.image != null) {
            imageView.setImageUrl(event.image.url, MyApplication.getInstance().getImageLoader());
        } else {
            imageView.setImageResource(R.drawable.noimage_3column);
        }

        webView.getSettings();

        getResources().getDisplayMetrics();
        Display d = getWindowManager().getDefaultDisplay();
        int displayWidth = 0;
        if (android.os.Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            d.getSize(size);
            displayWidth = size.x;
        } else {
            displayWidth = d.getWidth();
        }

        // The event's detail HTML is placed directly into the body. The @font-face rules use
        // relative asset file names, which resolve against the base URL passed below.
        String htmlText = "<html> <head> <style ='text/css'> @font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } @font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } body {background: white; margin: 0px; font-family: 'CustomFont'; padding-top: 10px; line-height: 1.2em; font-size: 1.05em} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>" + event.detail + "</body></html>";
        // The android_asset base URL lets the relative NotoSansThai font references load from the
        // app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", htmlText, "text/html", "utf-8", null);
    }

    private void loadEvent() {
        // The fetched event is stored on the activity before rendering. A null event with no error
        // leaves the content hidden.
        Event.fetchById(this, refId, tag, new Event.EventCallback() {
            @Override
            public void onResult(Event event, ApiError err) {
                if (err == null) {
                    Detail01Activity.this.event = event;
                    if (Detail01Activity.this.event != null) {
                        // The analytics screen is set here because onResume already ran while the
                        // event was still null.
                        setAnalyticsScreen("Event Detail - " + Detail01Activity.this.event.name);
                        showEvent();
                    }
                } else {
                    if (err.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(err.message);
                    } else {
                        // A retry goes through refresh, which reloads only while no event is held.
                        showRetry(err.message);
                    }
                }
            }
        });
    }

    /**
     * Same save path as the long press; it is reached from the permission result for request 9000.
     */
    private void savePhoto() {
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        PhotoSaveThread t = new PhotoSaveThread(bitmap);
        t.start();
    }

    /**
     * The progress HUD is built on the thread that creates this object and is only ever shown or
     * dismissed through runOnUiThread, because views belong to the UI thread.
     */
    private class PhotoSaveThread extends Thread {
        private Bitmap bitmap;
        private KProgressHUD progressHud;

        public PhotoSaveThread(Bitmap bitmap) {
            this.bitmap = bitmap;
            // Configures a spinning indeterminate HUD with the "saving" and "wait a sec" strings.
            this.progressHud = KProgressHUD.create(Detail01Activity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.saving))
                    .setDetailsLabel(getString(R.string.wait_a_sec))
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f);
        }

        @Override
        public void run() {
            // Puts the HUD up on the UI thread before the disk work begins on this thread.
            Detail01Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHud.show();
                }
            });

            MyApplication app = (MyApplication) getApplication();
            File root = Environment.getExternalStorageDirectory();
            // Target folder: external storage root / rootProductStorage / externalStorageFolder,
            // both taken from the application.
            File dir = new File(root.getAbsolutePath() + File.separator + app.rootProductStorage + File.separator + app.externalStorageFolder);
            // A random 10-character name, with a .png extension.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, RandomUtil.randomString(10) + ".png");

            boolean result = false;
            try {
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so Bitmap.compress ignores the quality value of 70.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
                out.flush();
                out.close();

                // result becomes true once the file is written and closed, before the media store
                // insert.
                result = true;
                File dcim = Environment.getExternalStorageDirectory();
                if (dcim != null) {
                    // Makes sure DCIM/Camera exists on external storage.
                    File photoDir = new File(dcim, "DCIM/Camera");
                    if (!photoDir.exists()) {
                        photoDir.mkdirs();
                    }
                }

                // Also inserts the bitmap into the media store, with an empty title and
                // description.
                MediaStoreHelper.insertImage(getContentResolver(), bitmap, "", "");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Either way the HUD is dismissed and a saved or not-saved message is shown, both on
            // the UI thread.
            if (result) {
                Detail01Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        showInfo(getString(R.string.photo_was_saved));
                    }
                });
            } else {
                Detail01Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        showInfo(getString(R.string.photo_cannot_saved));
                    }
                });
            }
        }
    }

    public void closeAction(View v) {
        boolean isOtherActivOnTop = true;
        // The check applies only to events opened by ref_id; an event passed as a parcelable
        // always just finishes.
        if (refId != null && !refId.isEmpty()) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // API 21 and above ask isTaskRoot. Older versions read the activity count of the top
            // running task, and a count of 1 means nothing is underneath.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                if (isTaskRoot()) {
                    isOtherActivOnTop = false;
                }
            } else {
                if (activityManager.getRunningTasks(10).get(0).numActivities == 1) {
                    isOtherActivOnTop = false;
                }
            }
        }

        if (isOtherActivOnTop) {
            finish();
        } else {
            // Nothing below this activity: go back through the splash screen
            Intent i = new Intent(this, SplashActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older versions get NEW_TASK |
            // CLEAR_TOP only.
            if (android.os.Build.VERSION.SDK_INT < 11) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(i);
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        webView = (ContentWebView) findViewById(R.id.webViewDetail);
        webView.setBackgroundColor(Color.TRANSPARENT);
        actionButton = (Button) findViewById(R.id.btnAction);
        // setLayerType exists only from API 11.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        nameView = (TextView) findViewById(R.id.lblName);
        dateView = (TextView) findViewById(R.id.lblDate);
        priceView = (TextView) findViewById(R.id.lblPrice);
        locationView = (TextView) findViewById(R.id.lblLocation);
        durationView = (TextView) findViewById(R.id.lblDuration);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        actionLayout = findViewById(R.id.layoutButton);

        nameView.setTextColor(app.primaryTextColor);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        actionButton.setTypeface(typeface);

        // If shop or theme data is missing, a splash restart is launched. The rest of onCreate
        // still runs afterwards.
        if (app.shopInfo == null || app.themeConfig == null || app.themeConfig.channel == null) {
            //redirect to splash when shop or theme data is missing
            Intent i = new Intent(this, SplashActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as the close button, including the splash fallback.
        closeAction(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_detail);
        tag = Detail01Activity.class.getSimpleName();

        if (redirectedToSplash) {
            return;
        }

        setupToolbar();
        setToolbarTitle(getString(R.string.event_detail));

        Bundle extras = getIntent().getExtras();
        // With no extras nothing is loaded, and the views stay as the layout defines them.
        if (extras != null) {
            // A parcelable event is rendered immediately, with no network call.
            if (extras.containsKey("event")) {
                Parcelable p = extras.getParcelable("event");
                event = (Event)p;
                showEvent();
            } else {
                refId = extras.getString("ref_id");
                // Content stays hidden until loadEvent's result reaches showEvent.
                scrollView.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);

                loadEvent();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.add_to_calendar);
        drawable.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);

        // The menu item id 1000 is matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 1000, 0, "Add to Calendar")
                .setIcon(drawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 1000) {
            showConfirm(getString(R.string.event_add_to_calendar_ask), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After confirmation, builds an ACTION_EDIT calendar insert intent from the
                    // current event.
                    if (event == null) {
                        return;
                    }
                    logFirebaseEvent("ui_action", "add_event_to_calendar", event.name);

                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra(CalendarContract.Events.TITLE, event.name);
                    // The calendar location is the coordinate pair, not the location name.
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, String.format("%s %s", event.latitude, event.longitude));
                    intent.putExtra(CalendarContract.Events.DESCRIPTION, RandomUtil.toPlainText(event.detail));
                    // Date and time are joined and parsed together. For example, eventDate plus
                    // startTime "18:30" is read as "yyyy-MM-dd 18:30".
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    try {
                        Date d1 = sdf.parse(String.format("%s %s", event.eventDate, event.startTime));
                        Date d2 = sdf.parse(String.format("%s %s", event.eventEndDate, event.endTime));

                        // Begin and end are passed as epoch milliseconds.
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, d1.getTime());
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, d2.getTime());
                        startActivity(intent);
                    } catch (ParseException e) {
                        // If either combined value fails to parse, an info message replaces the
                        // calendar screen.
                        showInfo(getString(R.string.event_invalid_datetime));
                        e.printStackTrace();
                    }
                }
            });
        }

        // super is still called for every item, including 1000.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 9000) {
            // Saving goes ahead only when the first requested permission was granted; a denial
            // does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                savePhoto();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips analytics when the base class has already sent the user to the splash screen.
        if (redirectedToSplash) {
            return;
        }

        // The event is null while a ref_id fetch is running; loadEvent sets the screen name once
        // it arrives.
        if (event != null) {
            setAnalyticsScreen("Event Detail - " + event.name);
        }
    }

    public void openLocationAction(View v) {
        // Opens a maps directions URL with the event's "latitude,longitude" as the destination.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&daddr=" + event.latitude + "," + event.longitude)));
    }

    @Override
    public void refresh(View view) {
        // Retry reloads only while no event has been obtained.
        if (event == null) {
            loadEvent();
        }
    }

    public void viewLocationAction(View v) {
        // A non-empty registerLink opens in a viewer. Any exception while starting it, such as no
        // app being able to handle the link, shows an info message. Otherwise the map directions
        // open.
        if (event.registerLink != null && !event.registerLink.equals("")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(event.registerLink));
                startActivity(intent);
            } catch (Exception e) {
                showInfo("Register website is not available!");
                e.printStackTrace();
            }
        } else {
            openLocationAction(v);
        }
    }

}
