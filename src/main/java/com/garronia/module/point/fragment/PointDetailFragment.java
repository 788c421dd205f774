/*
 * Shows one redeemable point item and lets a member redeem it or save its picture. onCreateView
 * takes the item from the arguments and binds the views in applyTiledBackground. It then calls
 * loadItem, which fetches a fresh copy of the item; on success populateViews fills the views. The
 * action button sends non-members to the member screen. Members confirm, then either scan a code
 * (request 1000, handled in onActivityResult) or redeem with an empty code; redeemWithCode updates
 * the shared current member and shows a success dialog. When the shop allows it, a long press on
 * the picture saves it through SaveImageTask after the storage permission check (request 9000).
 */
package com.garronia.module.point.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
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
import com.garronia.model.PointItem;
import com.garronia.model.UserApi;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.member.Member01Activity;
import com.garronia.module.point.PointHistoryActivity;
import com.garronia.single_theme.BarcodeReaderActivity;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PointDetailFragment extends BaseFragment {

    private Button actionButton;
    private ContentWebView descriptionWebView;
    private NetworkImageView imageView;
    private TextView nameView;
    private TextView dateView;
    private TextView pointView;
    /**
     * Starts as the argument item and is replaced by the fetched copy. It is written to the saved
     * state under "Detail01Fragment:DATA".
     */
    private PointItem pointItem;
    private ScrollView scrollView;
    private View buttonLayout;

    protected String logTag = PointDetailFragment.class.getSimpleName();


    private void loadItem() {
        // get item by id or uuid

        String _id = pointItem.uuid;

        // Picks the lookup key by shop version. Below 6 the numeric id is sent as text, so id 42
        // becomes "42"; from 6 upward the uuid is sent.
        if (this.app.shopInfo.version < 6) {
            _id = String.valueOf(pointItem.id);
        }

        PointItem.fetchById(getContext(), _id, logTag, new PointItem.ItemCallback() {
            @Override
            public void onResult(PointItem item, ApiError error) {
                // A success with a null item changes nothing. An error matching the app's go-home
                // code exits; any other error offers a retry.
                if (error == null) {
                    if (item != null) {
                        pointItem = item;
                        trackScreen("Point Redemption Item Detail - " + pointItem.name);
                        populateViews();
                    }

                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showErrorAndExit(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                }
            }
        });


    }

    private void populateViews() {
        if (pointItem == null) return;


        // Both areas are made visible only here, once there is data to show.
        scrollView.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);

        // apply data

        nameView.setText(pointItem.name);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());

        try {
            // Reformats an expiry in "yyyy-MM-dd" form into "MMM dd, yyyy" using the default
            // locale. If parsing fails, the raw string is shown after the label instead.
            dateView.setText(getString(R.string.expired_date_field) + ": " + sdf2.format(sdf.parse(pointItem.dateUseExpire)));
        } catch (ParseException e) {
            dateView.setText(getString(R.string.expired_date_field) + ": " + pointItem.dateUseExpire);
            e.printStackTrace();
        }

        // With point 150 the label reads "Point: 150".
        pointView.setText(String.format(Locale.getDefault(), "Point: " + String.valueOf(pointItem.point)));

        // display product picture

        this.imageView = (NetworkImageView) this.rootView.findViewById(R.id.imgView);

        int width = ScreenUtils.getScreenWidth(this.getActivity());

        ViewGroup.LayoutParams layoutParams = this.imageView.getLayoutParams();

        // Gives the picture a 3:2 box from the screen width: 1080 px wide gives a height of 720
        // px.
        layoutParams.height = (int) (((float) width) / 1.5f);

        this.imageView.setLayoutParams(layoutParams);
        // The long-press save is wired up only when the shop's canSaveImage flag is 1.
        if (this.app.shopInfo.canSaveImage == 1) {
            this.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showConfirmDialog(getString(R.string.save_photo_ask), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PointDetailFragment f = PointDetailFragment.this;
                            f.saveImageWithPermission();
                        }
                    });
                    return true;
                }
            });
        }

        // A fitImage of 1 shows the whole picture inside the box. Any other value fills the box
        // and crops the overflow.
        if (pointItem.fitImage == 1) {
            this.imageView.setScaleType(NetworkImageView.ScaleType.FIT_CENTER);
        }
        else {
            this.imageView.setScaleType(NetworkImageView.ScaleType.CENTER_CROP);
        }

        if (pointItem.image != null) {
            this.imageView.setImageUrl(pointItem.image.url, MyApplication.getInstance().getImageLoader());
        }
        else {
            // An item without an image gets the bundled placeholder.
            this.imageView.setImageResource(R.drawable.noimage_3column);
        }

        WebSettings webSettings = this.descriptionWebView.getSettings();
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        Display display = this.getActivity().getWindowManager().getDefaultDisplay();

        int wwidth = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            wwidth = size.x;
        } else {
            wwidth = display.getWidth();  // deprecated
        }

        StringBuilder sb = new StringBuilder();
        // The style block declares one CustomFont family from two font files named by relative
        // URLs. These resolve against the base URL passed below.
        sb.append("<html> <head> <style ='text/css'> @font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } @font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } body {background: white; margin: 0px; font-family: 'CustomFont'; padding-top: 10px; line-height: 1.2em; font-size: 1.05em} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>");
        sb.append(this.pointItem.detail);
        sb.append("</body></html>");

        this.descriptionWebView.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "utf-8", null);
    }

    /**
     * Guests with no current member go to the member screen. Members must confirm before anything
     * is sent.
     */
    private void clickAction(View view) {

        // check member

        if (ModuleResolver.currentMember == null) {
            startActivity(new Intent(getContext(), Member01Activity.class));
        }
        else {
            showConfirmDialog(getString(R.string.redeem_point_confirm_desc), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // start scan code activity ?
                    if (pointItem.isScanUse == 1) {
                        Intent intent_barcode = new Intent(getActivity(), BarcodeReaderActivity.class);
                        intent_barcode.putExtra("layout_name", getString(R.string.redeem_point));
                        startActivityForResult(intent_barcode, 1000);
                    } else {
                        redeemItem();
                    }
                }
            });

        }

    }

    /**
     * Saves the drawable currently shown in the image view, so it returns early when nothing is
     * loaded yet. The file writing runs on a separate thread.
     */
    private void saveImage() {
        Drawable drawable = this.imageView.getDrawable();
        if (drawable == null) return;
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap bitmap = bitmapDrawable.getBitmap();
        // The image loader's empty state is a drawable without a bitmap: nothing to save yet.
        if (bitmap == null) return;

        SaveImageTask saveImageTask = new SaveImageTask(bitmap);
        saveImageTask.start();
    }

    private void saveImageWithPermission() {

        // Below API 23 the permission is granted at install. From 23 upward a missing grant is
        // requested with code 9000, and onRequestPermissionsResult resumes the save.
        if (Build.VERSION.SDK_INT < 23) {
            saveImage();
        } else {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
            }
        }
    }

    private void redeemItem() {
        // Redeem with input nothing
        this.redeemWithCode("");
    }

    /**
     * Redemption is keyed by the item's uuid whatever the shop version, unlike loadItem.
     */
    private void redeemWithCode(String code) {

        UserApi.redeemPoint(getContext(), code, pointItem.uuid, logTag, new UserApi.RedeemPointCallback() {
            @Override
            public void onResult(UserApi user, int status, ApiError error) {
                if (error == null) {
                    // save user profile
                    ModuleResolver.currentMember = user;

                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    // Pass null as the parent view because its going in the dialog layout
                    builder.setView(inflater.inflate(R.layout.alert_redeem_point_success, null));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getContext(), PointHistoryActivity.class);
                            startActivity(intent);
                        }
                    });
                    // The dialog can't be dismissed by back or an outside tap, so OK, which opens
                    // the point history, is the only way out.
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);

                    dialog.show();

                    // button1 is the positive button, and it exists only after show(), so
                    // restyling has to wait until here.
                    Button b = (Button) dialog.findViewById(android.R.id.button1);
                    if (b != null) {
                        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),"NotoSansThai-Bold.ttf");
                        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                        b.setTypeface(typeface);
                    }
                }
                else {
                    // A go-home code exits the screen, a member code prompts login, and any other
                    // error shows a plain message.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showErrorAndExit(error.message);
                    }
                    else if (error.code.equals(app.memberErrorCode)) {
                        showMessageAndLogin(error.message);
                    }
                    else {
                        showMessage(error.message);
                    }
                }
            }
        });
    }

    /**
     * Used as this fragment's view-binding step. onCreateView calls it before loadItem so
     * populateViews finds every view already bound.
     */
    @Override
    protected void applyTiledBackground() {
        super.applyTiledBackground();

        this.descriptionWebView = (ContentWebView) this.rootView.findViewById(R.id.webViewDetail);
        this.descriptionWebView.setBackgroundColor(Color.TRANSPARENT);


        this.actionButton = (Button) this.rootView.findViewById(R.id.btnAction);

        // change font to NotoSans

        Typeface simpleFont = Typeface.createFromAsset(getContext().getAssets(), "NotoSansThai-Regular.ttf");
        this.actionButton.setTypeface(simpleFont);
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAction(v);
            }
        });

        UserApi profile = ModuleResolver.currentMember;

        this.actionButton.setText(R.string.redeem_point);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and above the description web view is set to use no extra layer.
            this.descriptionWebView.setLayerType(View.LAYER_TYPE_NONE, null);

        }

        this.nameView = (TextView) this.rootView.findViewById(R.id.lblName);
        this.dateView = (TextView) this.rootView.findViewById(R.id.lblDate);
        this.pointView = (TextView) this.rootView.findViewById(R.id.lblPoint);
        this.scrollView = (ScrollView) this.rootView.findViewById(R.id.scrollView);

        this.buttonLayout = this.rootView.findViewById(R.id.layoutButton);

        // set color
        nameView.setTextColor(this.app.primaryTextColor);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Handles the scanner result. A value starting with "http" is parsed as a URI and its
        // redeem_code query parameter is used; a plain value such as "AB12" is used as is. A
        // missing or empty code sends nothing.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                String redeemCode = intent.getStringExtra("content");
                if (redeemCode.startsWith("http")) {
                    Uri uri = Uri.parse(redeemCode);
                    redeemCode = uri.getQueryParameter("redeem_code");
                }
                if (redeemCode != null && !redeemCode.equals("")) {
                    this.redeemWithCode(redeemCode);
                }
            }
        }

        // Passed to the superclass after the scan branch so its own handling still runs.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check savedInstantState

        if (savedInstanceState != null && savedInstanceState.containsKey("Detail01Fragment:DATA")) {
            // load from saved instance state
            this.pointItem = (PointItem) savedInstanceState.getParcelable("Detail01Fragment:DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_point_item_detail, container, false);

        Bundle arguments = this.getArguments();

        // load arguments and apply it
        this.pointItem = arguments.getParcelable("point_item");

        this.applyTiledBackground();

        // Fetches fresh data, which fills the views once it arrives.
        this.loadItem();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes the save only for request 9000 when the first result is granted. A denial does
        // nothing.
        if (requestCode == 9000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.saveImage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracks the screen on every resume, using the item name known at that moment.
        trackScreen("Point Redemption Item Detail - " +pointItem.name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the key that onCreate checks when the fragment is recreated.
        outState.putParcelable("Detail01Fragment:DATA", pointItem);
    }

    /**
     * Writes a bitmap to a PNG file under the app's external storage folder off the UI thread. A
     * progress HUD is shown while the file is written, and a result message follows on the UI
     * thread.
     */
    private class SaveImageTask extends Thread {

        private KProgressHUD progressHud;
        private Bitmap bitmap;
        private final Activity activity;


        public SaveImageTask(Bitmap bitmap) {
            this.bitmap = bitmap;
            // Captures the activity at construction, on the UI thread, because getActivity() can
            // return null once the fragment is detached while the thread runs.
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

            // UI work such as the HUD has to be posted to the UI thread from this worker thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHud.show();
                }
            });

            MyApplication app = (MyApplication) activity.getApplication();

            File dir = Environment.getExternalStorageDirectory();
            // The target folder is made from two app-level names under external storage and is
            // created when missing.
            File subDir = new File(dir.getAbsolutePath() + File.separator + app.rootProductStorage + File.separator + app.externalStorageFolder);
            if (!subDir.exists()) {
                subDir.mkdirs();
            }
            // Names the file with ten random characters plus ".png", so each save makes a new file
            // instead of reusing an old name.
            String imageName = RandomUtil.randomString(10) + ".png";

            File image = new File(subDir, imageName);

            boolean isSuccess = false;
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(image);

                // PNG is lossless, so Android ignores the quality value of 70 for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, fileOutputStream);

                fileOutputStream.flush();
                fileOutputStream.close();

                // The flag is set once the file has been written and closed, before the media
                // store step.
                isSuccess = true;

                File extSD = Environment.getExternalStorageDirectory();
                if (extSD != null) {
                    extSD = new File(extSD, "DCIM/Camera");
                    if (!extSD.exists()) {
                        extSD.mkdirs();
                    }
                }

                // Also hands the same bitmap to MediaStoreHelper with empty strings for the last
                // two arguments.
                MediaStoreHelper.insertImage(activity.getContentResolver(), bitmap, "", "");

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Both branches dismiss the HUD. They show a message only if the fragment is still
            // added, since getString and showMessage need it attached.
            if (isSuccess) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        if (isAdded()) {
                            showMessage(getString(R.string.photo_was_saved));
                        }
                    }
                });
            }
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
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
