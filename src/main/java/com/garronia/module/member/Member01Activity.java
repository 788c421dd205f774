/*
 * Runs the member screen: without a signed-in member it shows a login form with email,
 * forgot-password, register and optional Facebook sign-in, and with one it shows a profile header,
 * a QR card and a menu list. The menu lists the theme's configured tertiary items first, then
 * fixed rows (coupons, point history, cart and orders, quotations, logout) whose positions
 * `setupToolbar` writes into the static index fields that the adapter and the click listener both
 * read. Every login path stores the result in `ModuleResolver.currentMember` and then calls
 * `refreshProfileView`, which switches layouts and fills the fields. Changing the avatar runs
 * camera permission, then the picker (request 2000), then cropping, then `ProfileImageUploadTask`,
 * with `pendingBitmap` carrying the image between these steps.
 */
package com.garronia.module.member;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.nekocode.badge.BadgeDrawable;

import co.graphics.image.util.BitmapLoader;
import co.app.common.util.EmailValidator;
import co.app.common.util.KeyboardHelper;
import co.app.common.util.RandomUtil;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.helper.MultipartRequest;
import com.garronia.model.ApiError;
import com.garronia.model.TabItem;
import com.garronia.model.UserApi;
import com.garronia.model.db.LoginDao;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.coupon.Coupon05Activity;
import com.garronia.module.order.OrderHistoryActivity;
import com.garronia.module.point.PointHistoryActivity;
import com.garronia.module.product_feed.ProductCartActivity;
import com.garronia.module.product_feed.QuotationHistoryActivity;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CircularNetworkImageView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's layout must contain both the login view and the member view, because
 * `refreshProfileView` shows exactly one of them depending on whether
 * `ModuleResolver.currentMember` is set.
 */
public class Member01Activity extends AbstractActivity {
    private EditText emailEdit;
    private EditText passwordEdit;
    private View loginLayout;
    private View memberLayout;
    private View qrCodeLayout;
    private View closeQrButton;
    private ListView listView;

    private CircularNetworkImageView avatarImage;
    private CircularNetworkImageView qrAvatarImage;
    private TextView nameText;
    private TextView lastnameText;
    private TextView qrNameText;
    private TextView qrLastnameText;
    private View pointLayout;
    private View orderLayout;
    private TextView pointText;
    private TextView orderText;
    private NetworkImageView qrCodeImage;

    /**
     * Holds a complete "tel:" URI, not a bare number. The calling branch of `openMenuItem` sets
     * it, and `dialPhoneNumber` reads it, possibly only after the permission round trip through
     * `onRequestPermissionsResult`.
     */
    private String phoneNumber;
    /**
     * Filled from intent extras in `onCreate`. When this is non-null, a successful login of either
     * kind starts this class with the two values below as extras and finishes, instead of staying
     * on the profile.
     */
    private Class<?> afterLoginClass;
    private String afterLoginLayoutCode;
    private String afterLoginLayoutName;

    /**
     * Points at the cropped image produced by the crop screen. It is kept only so that `onDestroy`
     * can delete that file.
     */
    private File cacheFile;
    /**
     * Camera apps are told to write to this path. `onActivityResult` also uses it as the image
     * source when the picker result carries no data URI.
     */
    private String photoPath = MyApplication.getInstance().storagePath + "/member.jpg";
    private MemberMenuAdapter menuAdapter;
    private CallbackManager facebookCallbackManager;
    /**
     * Row count reported by the adapter. It equals the number of tertiary options plus the fixed
     * rows appended in `setupToolbar`, and it is zero until that method runs.
     */
    private int menuCount = 0;

    /**
     * Positions of the fixed menu rows, counted after the list header. A value of -1 means the row
     * is absent, and -1 never equals a real position. Because these are static, all instances
     * share them, so `setupToolbar` resets them before assigning new values.
     */
    private static int myCouponIndex = -1;
    private static int pointHistoryIndex = -1;
    private static int myOrderIndex = -1;
    private static int shoppingCartIndex = -1;
    private static int myQuotationsIndex = -1;
    private static int quotationCartIndex = -1;
    private static int logoutIndex = -1;

    /**
     * Set from the decoded crop output. It is shown in both avatar views at once and later
     * compressed to JPEG by the upload task.
     */
    private Bitmap pendingBitmap = null;
    /**
     * Number of orders last returned by `getUserInfo` in `onResume`. It is shown in the order
     * counter only when the shop has its cart enabled.
     */
    private int orderCount = 0;

    /**
     * Redraws the menu rows when a "chat_broadcast_receiver" broadcast arrives, so the badges
     * re-read the stored notification count. It is registered in `onResume` and unregistered in
     * `onPause`.
     */
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            menuAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Adds one badge image to a menu row's layout, sized `icon_badge_size` and aligned to the
     * top-right corner of the row icon. The negative margins push it past that corner by 4dp
     * upward and 8dp to the right; at density 2.0 that is -8px top and -16px right.
     */
    private ImageView createBadgeView(RelativeLayout parent) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int size = (int) getResources().getDimension(R.dimen.icon_badge_size);
        ImageView imageView = new ImageView(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.imgMenu);
        params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imgMenu);
        params.setMargins(0, (int) (-4 * metrics.density), (int) (-8 * metrics.density), 0);
        imageView.setLayoutParams(params);

        parent.addView(imageView);
        return imageView;
    }

    /**
     * Reads the "badge_notification" count from the default shared preferences. A positive count
     * is drawn as a numbered badge, while zero or a missing key hides the view. When the count is
     * positive, this method leaves the view's visibility as `getView` set it, so a badge appears
     * only on rows that `getView` made visible.
     */
    private void applyNotificationBadge(ImageView imageView) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getInt("badge_notification", 0) > 0) {
            Drawable drawable = new BadgeDrawable.Builder()
                    .type(BadgeDrawable.TYPE_NUMBER)
                    .number(prefs.getInt("badge_notification", 0))
                    .padding(getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), 0f)
                    .build();
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a configured menu item. Items with feature 29 are direct actions chosen by the "type"
     * key in their JSON parameter. Every other item is routed by its comma-separated `layoutCode`
     * to a module activity found through `ModuleResolver`.
     */
    private void openMenuItem(TabItem item) {
        if (item.tabFeature == 29) {
            try {
                // The feature-29 parameter must be valid JSON. If parsing fails, the error is only
                // logged and nothing opens. The analytics event is logged before the action runs,
                // whatever the type.
                JSONObject json = new JSONObject(item.tabParameter);
                String value = json.optString("value");
                logFirebaseEvent("ui_action", json.optString("type"), value);

                if (json.optString("type").equals("calling")) {
                    // For a direct call, the URI is stored first because `checkCallPermission` may
                    // defer the call until the permission result arrives.
                    phoneNumber = "tel:" + value;
                    checkCallPermission();
                } else if (json.optString("type").equals("dial")) {
                    // `ACTION_DIAL` only opens the dialer with the number filled in, so it needs
                    // no call permission. If no activity can handle it, the exception is caught
                    // and shown as a toast.
                    try {
                        String phoneUri = "tel:" + value;
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneUri));
                        startActivity(dialIntent);
                    } catch (Exception ex) {
                        Toast.makeText(this, "This device doesn't support call phone feature",
                                Toast.LENGTH_LONG).show();
                    }
                } else if (json.optString("type").equals("email")) {
                    // Wraps a "mailto" send intent in a chooser so that the user picks the mail
                    // app; the value becomes the recipient.
                    Intent emailIntent = Intent.createChooser(new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", value, null)), "Send email...");
                    startActivity(emailIntent);
                } else if (json.optString("type").equals("website")) {
                    // Opens the URL inside the app's own web screen, using the tab name as its
                    // title.
                    Intent intent = new Intent(this, WebsiteActivity.class);
                    intent.putExtra("website_url", value);
                    intent.putExtra("layout_name", item.tabName);
                    startActivity(intent);
                } else if (json.optString("type").equals("browser")) {
                    String url = value;
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (json.optString("type").equals("line")) {
                    // The value is inserted into a fixed profile URL format, which is opened with
                    // `ACTION_VIEW`, so any installed handler for that link may receive it.
                    String link = String.format("http://line.me/ti/p/%s", value);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This return keeps feature-29 items out of the layout routing below, even when their
            // "type" matches none of the branches.
            return;
        }

        // `layoutCode` has the form "First,Second,Third". The segment at `startIndex` names the
        // target activity, and all later segments are passed on as its own layout code.
        String[] layoutCombinedCode = item.layoutCode.split(",");
        String layoutParam = "";
        int startIndex = 0;

        // This is a case-insensitive substring test on the whole `layoutCode` string, so a
        // category keyword in any segment, not only the first, enables the single-category
        // shortcut below.
        if (item.layoutCode.toLowerCase().contains("productcategory")
                || item.layoutCode.toLowerCase().contains("informationcategory")
                || item.layoutCode.toLowerCase().contains("ebookcategory")
                || item.layoutCode.toLowerCase().contains("eventcategory")
                || item.layoutCode.toLowerCase().contains("radiocategory")
                || item.layoutCode.toLowerCase().contains("newscategory")
                || item.layoutCode.toLowerCase().contains("locationcategory")
                || item.layoutCode.toLowerCase().contains("contactuscategory")
                || item.layoutCode.toLowerCase().contains("videocategory")
                || item.layoutCode.toLowerCase().contains("pointcategory")) {
            // A missing or empty parameter skips the check. A parameter without a "category" key
            // throws here, which is logged and leaves `startIndex` at 0.
            if (item.tabParameter != null && !item.tabParameter.equals("")) {
                try {
                    JSONObject json = new JSONObject(item.tabParameter);
                    String[] categories = json.getString("category").split(",");
                    // a single concrete category skips the category layout
                    if (categories.length == 0 || (categories.length == 1 && !categories[0].equals("0"))) {
                        startIndex = 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Joins the segments after the target with commas. For "A,B,C", startIndex 0 opens A with
        // layout_code "B,C", and startIndex 1 opens B with "C". When the target is the last
        // segment, layout_code is "".
        for (int i = startIndex + 1, l = layoutCombinedCode.length; i < l; i++) {
            if (!layoutParam.equals("")) {
                layoutParam += ",";
            }

            layoutParam += layoutCombinedCode[i];
        }

        // A website target with "outside" set to 1 opens in an external browser and returns, after
        // the same http prefixing as above. Any other website setting, or a parameter that fails
        // to parse, falls through to the in-app module activity.
        if (layoutCombinedCode[startIndex].toLowerCase().equals("website")) {
            try {
                JSONObject json = new JSONObject(item.tabParameter);

                if (json.optInt("outside", 0) == 1) {
                    String mUrl = json.optString("url");

                    if (!mUrl.startsWith("http")) {
                        mUrl = "http://" + mUrl;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                    startActivity(intent);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (layoutCombinedCode[startIndex].toLowerCase().equals("getpoint01")) {
            if (ModuleResolver.currentMember == null) {
                Intent intent = new Intent().setClassName(this, ModuleResolver.findModuleClass("Member01Activity"));
                intent.putExtra("layout_name", "Member");
                startActivity(intent);
                return;
            }
        }

        // The class name is the target segment plus "Activity", resolved by `ModuleResolver`. The
        // raw `tabParameter` JSON is forwarded unchanged as "layout_param".
        Intent intent = new Intent().setClassName(this, ModuleResolver.findModuleClass(layoutCombinedCode[startIndex] + "Activity"));
        intent.putExtra("layout_code", layoutParam);
        intent.putExtra("layout_name", item.tabName);
        intent.putExtra("layout_param", item.tabParameter);
        startActivity(intent);
    }

    /**
     * Brings every profile view in line with the shop flags and `ModuleResolver.currentMember`. It
     * runs from `setupToolbar`, `checkLoginRedirect`, `onResume`, both login callbacks and a
     * successful registration result, so it must tolerate repeated calls with the same data.
     */
    private void refreshProfileView() {
        // A shop flag of 0 hides both the register prompt and the register button. Any other value
        // shows them.
        if (app.shopInfo.enableMemberRegister == 0) {
            findViewById(R.id.lblRegisterMessage).setVisibility(View.GONE);
            findViewById(R.id.viewRegisterButton).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lblRegisterMessage).setVisibility(View.VISIBLE);
            findViewById(R.id.viewRegisterButton).setVisibility(View.VISIBLE);
        }

        if (ModuleResolver.currentMember != null) {
            loginLayout.setVisibility(View.GONE);
            memberLayout.setVisibility(View.VISIBLE);

            nameText.setText(ModuleResolver.currentMember.name);
            lastnameText.setText(ModuleResolver.currentMember.lastname);

            // The QR image URL is built from the API host, "/getUserQRCode/", the API key and the
            // member's session token. It is loaded through the application's shared image loader.
            qrCodeImage.setImageUrl(MyApplication.getInstance().apiHostname + "/getUserQRCode/" + MyApplication.getInstance().apiKey + "/" + ModuleResolver.currentMember.sessionToken, MyApplication.getInstance().getImageLoader());
            qrNameText.setText(ModuleResolver.currentMember.name);
            qrLastnameText.setText(ModuleResolver.currentMember.lastname);

            // The pattern groups digits by thousands: 1234567 becomes "1,234,567" and 0 becomes
            // "0". The same formatter serves both the points counter and the orders counter.
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            if (app.shopInfo.enablePoint == 0) {
                pointLayout.setVisibility(View.GONE);
            } else {
                pointLayout.setVisibility(View.VISIBLE);
                pointText.setText(formatter.format(ModuleResolver.currentMember.point));
            }

            if (app.shopInfo.enableCart == 0) {
                orderLayout.setVisibility(View.GONE);
            } else {
                orderLayout.setVisibility(View.VISIBLE);
                orderText.setText(formatter.format(orderCount));
            }

            // Both avatar views, in the header and on the QR card, always show the same image: the
            // member's URL when present, and otherwise the bundled default drawable.
            if (ModuleResolver.currentMember.image != null && ModuleResolver.currentMember.image.url != null) {
                avatarImage.setImageUrl(ModuleResolver.currentMember.image.url, MyApplication.getInstance().getImageLoader());
                qrAvatarImage.setImageUrl(ModuleResolver.currentMember.image.url, MyApplication.getInstance().getImageLoader());
            } else {
                BitmapFactory.decodeResource(getResources(), R.drawable.member_avatar);
                avatarImage.setImageResource(R.drawable.member_avatar);
                qrAvatarImage.setImageResource(R.drawable.member_avatar);
            }
        } else {
            // Only the two layouts are switched here. When the member is cleared, the profile text
            // and images keep their old content inside the hidden view.
            loginLayout.setVisibility(View.VISIBLE);
            memberLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds an image chooser for request 2000. The base entry is a gallery pick. When the camera
     * permission is granted, one capture intent per installed camera app is added, each pinned to
     * its component and told to write to `photoPath`. Without the permission, only the gallery is
     * offered.
     */
    private void openImagePicker() {
        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_PICK);

        Intent chooserIntent;
        String addOnText = "";
        List<Intent> otherIntentsList = new ArrayList<>();
        PackageManager pm = getPackageManager();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            addOnText = " or Take a photo";

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            for (ResolveInfo resInfo : pm.queryIntentActivities(captureIntent, 0)) {
                String packageName = resInfo.activityInfo.packageName;
                Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
                intent.setPackage(packageName);
                // Setting a fixed output file is what allows `onActivityResult` to fall back to
                // `photoPath` when a camera app returns no data URI.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///" + photoPath));
                otherIntentsList.add(intent);
            }
        }

        chooserIntent = Intent.createChooser(pickIntent, "Pick image" + addOnText);
        // Extra initial intents appear alongside the pick targets in the chooser. An empty array
        // simply adds no entries.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherIntentsList.toArray(new Parcelable[otherIntentsList.size()]));
        startActivityForResult(chooserIntent, 2000);
    }

    /**
     * Permission results for request code 9002 open the picker whether or not the permission was
     * granted; the picker then leaves out the camera entries.
     */
    private void checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 9002);
        } else {
            openImagePicker();
        }
    }

    /**
     * Request code 9001 is handled in `onRequestPermissionsResult`, which calls `dialPhoneNumber`
     * without checking `grantResults`.
     */
    private void checkCallPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 9001);
        } else {
            dialPhoneNumber();
        }
    }

    /**
     * Places the call directly with `ACTION_CALL`. Because this also runs after a denied
     * permission request, the permission is checked again here, and a denial shows the toast
     * instead of starting the call.
     */
    private void dialPhoneNumber() {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This is also reached by tapping the header avatar, through the listener set in
     * `setupToolbar`.
     */
    public void changeProfileAction(View view) {
        checkCameraPermission();
    }

    public void changePwdAction(View view) {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    /**
     * `onActivityResult` has no branch for request 1001. An edited profile still shows up because
     * `onResume` fetches member info again when this screen returns.
     */
    public void editProfileAction(View view) {
        Intent intent = new Intent(this, EditProfileCustomFieldActivity.class);
        startActivityForResult(intent, 1001);
    }

    /**
     * Binds all views and listeners and lays out the menu. It must run after `setContentView`,
     * which `onCreate` ensures. The menu positions are computed after the adapter is attached, and
     * the final `notifyDataSetChanged` makes the list use the new `menuCount`.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        loginLayout = findViewById(R.id.viewLogin);
        memberLayout = findViewById(R.id.viewMember);
        qrCodeLayout = findViewById(R.id.viewMyQRCode);

        emailEdit = (EditText) findViewById(R.id.txtEmail);
        passwordEdit = (EditText) findViewById(R.id.txtPassword);
        listView = (ListView) findViewById(R.id.listView);

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                LAYOUT_INFLATER_SERVICE);
        // The profile header is inflated separately and added to the list, so its views must be
        // looked up on `profileView`. The QR card views, by contrast, belong to the activity
        // layout.
        View profileView = inflater.inflate(R.layout.view_member_profile, null, false);

        // The header is added before `setAdapter`, which older platform versions require. Passing
        // false for isSelectable keeps taps on the header from reaching the item click listener.
        listView.addHeaderView(profileView, null, false);
        profileView.findViewById(R.id.imgOpenQRCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrCodeLayout.setVisibility(View.VISIBLE);
            }
        });

        avatarImage = (CircularNetworkImageView) profileView.findViewById(R.id.imgMember);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeProfileAction(view);
            }
        });

        qrAvatarImage = (CircularNetworkImageView) findViewById(R.id.imgMyQRCodeMember);
        nameText = (TextView) profileView.findViewById(R.id.lblName);
        lastnameText = (TextView) profileView.findViewById(R.id.lblLastname);

        qrNameText = (TextView) findViewById(R.id.lblMyQRCodeName);
        qrLastnameText = (TextView) findViewById(R.id.lblMyQRCodeLastname);

        qrCodeImage = (NetworkImageView) findViewById(R.id.imgQRCode);
        closeQrButton = findViewById(R.id.viewCloseMyQRCode);

        pointLayout = profileView.findViewById(R.id.viewPoint);
        orderLayout = profileView.findViewById(R.id.viewOrder);

        pointText = (TextView) profileView.findViewById(R.id.lblPoint);
        orderText = (TextView) profileView.findViewById(R.id.lblOrder);

        closeQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrCodeLayout.setVisibility(View.GONE);
            }
        });

        profileView.findViewById(R.id.btnEditProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editProfileAction(view);
            }
        });

        profileView.findViewById(R.id.btnChangePwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePwdAction(view);
            }
        });

        // Loads the bold font once and applies it to all four buttons of the login form.
        Typeface tf = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        Button btn = (Button) findViewById(R.id.btnLogin);
        btn.setTypeface(tf);

        btn = (Button) findViewById(R.id.btnForgotPassword);
        btn.setTypeface(tf);

        btn = (Button) findViewById(R.id.btnRegister);
        btn.setTypeface(tf);

        btn = (Button) findViewById(R.id.btnFacebook);
        btn.setTypeface(tf);

        // The same shop flag decides in `onCreate` whether the Facebook callback manager is
        // created, so the button is visible only when its login result can be handled.
        if (MyApplication.getInstance().shopInfo.enableFacebookLogin == 1) {
            findViewById(R.id.btnFacebook).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnFacebook).setVisibility(View.GONE);
        }

        menuAdapter = new MemberMenuAdapter(this);
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // List positions include the header row, so it is subtracted here. A tap at i=1
                // becomes position 0, which is the first configured option.
                int position = i - listView.getHeaderViewsCount();

                // Configured options take positions 0 to size-1; every higher position is compared
                // with the fixed indexes. The cart and quotation-cart rows open the same cart
                // screen. Opening quotation history also finishes this screen.
                if (position < app.themeConfig.tertiaryOptions.size()) {
                    TabItem tabItem = app.themeConfig.tertiaryOptions.get(position);
                    openMenuItem(tabItem);
                } else {
                    if (position == logoutIndex) {
                        logoutAction(null);
                    } else if (position == myCouponIndex) {
                        myCouponAction(null);
                    } else if (position == pointHistoryIndex) {
                        pointHistoryAction(null);
                    } else if (position == shoppingCartIndex || position == quotationCartIndex) {
                        Intent intent = new Intent(Member01Activity.this, ProductCartActivity.class);
                        startActivity(intent);
                    } else if (position == myOrderIndex) {
                        Intent intent = new Intent(Member01Activity.this, OrderHistoryActivity.class);
                        startActivity(intent);
                    } else if (position == myQuotationsIndex) {
                        Intent intent = new Intent(Member01Activity.this, QuotationHistoryActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });

        // The profile is refreshed before the menu positions are computed, since it depends only
        // on the shop flags and the current member.
        refreshProfileView();

        // A null option list is replaced with an empty one so that `size()` here, in the click
        // listener and in the adapter works without null checks.
        if (app.themeConfig.tertiaryOptions == null) {
            app.themeConfig.tertiaryOptions = new ArrayList<>();
        }

        menuCount = app.themeConfig.tertiaryOptions.size();
        // The indexes are static and may still hold values from an earlier instance, so each is
        // reset to -1 before the enabled flags assign new positions.
        myCouponIndex = -1;
        pointHistoryIndex = -1;
        myOrderIndex = -1;
        shoppingCartIndex = -1;
        myQuotationsIndex = -1;
        quotationCartIndex = -1;
        logoutIndex = -1;

        // Fixed rows follow the configured ones in a set order: coupons, point history, cart and
        // orders, quotation cart and quotation history, then logout, which is always present and
        // always last. With 3 options, coupons on, points off, cart on and quotations off, the
        // result is coupon=3, cart=4, order=5, logout=6 and `menuCount`=7.
        if (app.couponEnabled) {
            myCouponIndex = menuCount++;
        }

        if (app.pointEnabled) {
            pointHistoryIndex = menuCount++;
        }

        if (app.shopInfo.enableCart == 1) {
            shoppingCartIndex = menuCount++;
            myOrderIndex = menuCount++;
        }

        if (app.shopInfo.enableQuotation == 1) {
            quotationCartIndex = menuCount++;
            myQuotationsIndex = menuCount++;
        }

        logoutIndex = menuCount++;
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a dialog with one email field. OK validates the address with `EmailValidator` before
     * calling the forgot-password API, and both buttons hide the keyboard. The margins are raw
     * pixel values, not dp.
     */
    public void forgotPasswordAction(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getString(R.string.forgot_password_required_email));

        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(15, 10, 15, 10);

        final EditText emailField = new EditText(this);
        emailField.setHint("");
        emailField.setLayoutParams(layoutParams);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT);
        linearLayout.addView(emailField);

        alert.setView(linearLayout);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    KeyboardHelper.hideKeyboard(Member01Activity.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String emailText = emailField.getText().toString();
                if (!EmailValidator.isValid(emailText)) {
                    showInfo(getString(R.string.error_invalid_email_address_desc));
                } else {
                    // The callback receives null on success and an `ApiError` otherwise. An error
                    // whose code equals `goHomeErrorCode` sends the user home; any other error is
                    // shown as information.
                    UserApi.forgotPassword(Member01Activity.this, emailText, tag, new UserApi.ForgotPasswordCallback() {
                        @Override
                        public void onResult(ApiError user) {
                            if (user == null) {
                                showInfo(getString(R.string.forgot_password_success) + "\n" + getString(R.string.forgot_password_success_desc));
                            } else {
                                if (user.code.equals(app.goHomeErrorCode)) {
                                    showMessageAndGoHome(user.message);
                                } else {
                                    showInfo(user.message);
                                }
                            }
                        }
                    });
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();

                try {
                    KeyboardHelper.hideKeyboard(Member01Activity.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // `show()` must come before the lookups below, because an `AlertDialog` builds its message
        // and button views only when it is first shown. Before that, `findViewById` would return
        // null and the font styling would be skipped.
        AlertDialog dialog = alert.create();
        dialog.show();

        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        if (textView != null) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            textView.setTypeface(typeface);
        }

        Button textButton = (Button) dialog.findViewById(android.R.id.button1);
        Button textButton2 = (Button) dialog.findViewById(android.R.id.button2);
        if (textButton != null) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            textButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            textButton.setTypeface(typeface);
        }

        if (textButton2 != null) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            textButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            textButton2.setTypeface(typeface);
        }
    }

    /**
     * After the superclass has made its redirect decision, the profile is redrawn, so a change in
     * login state made there is reflected here.
     */
    @Override
    protected void checkLoginRedirect() {
        super.checkLoginRedirect();

        refreshProfileView();
    }

    /**
     * Writes the trimmed email back into the field before checking it, so whitespace-only input
     * counts as empty. The password is sent untrimmed. On success both fields are cleared, and
     * either the after-login target is opened or `RESULT_OK` is set and the profile is shown.
     */
    public void loginAction(View view) {
        emailEdit.setText(emailEdit.getText().toString().trim());

        if (TextUtils.isEmpty(emailEdit.getText())) {
            showInfo("Please enter your email address.");
            return;
        }

        if (TextUtils.isEmpty(passwordEdit.getText())) {
            showInfo("Please enter your password.");
            return;
        }

        KeyboardHelper.hideKeyboard(this);
        UserApi.login(this, emailEdit.getText().toString(), passwordEdit.getText().toString(), tag, new UserApi.LoginCallback() {
            @Override
            public void onResult(UserApi user, ApiError error) {
                if (error == null) {
                    emailEdit.setText("");
                    passwordEdit.setText("");
                    ModuleResolver.currentMember = user;

                    if (afterLoginClass != null) {
                        Intent intent = new Intent(Member01Activity.this, afterLoginClass);
                        intent.putExtra("layout_code", afterLoginLayoutCode);
                        intent.putExtra("layout_name", afterLoginLayoutName);
                        startActivity(intent);
                        finish();
                        return;
                    }

                    setResult(RESULT_OK);
                    showInfo("Login success!");
                    refreshProfileView();
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showInfo(error.message);
                    }
                }
            }
        });
    }

    /**
     * Logging out first means each attempt starts without an existing Facebook session. The result
     * comes back through `onActivityResult` to the callback manager and then to the callback
     * registered in `onCreate`.
     */
    public void loginWithFacebookAction(View view) {
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    public void myCouponAction(View view) {
        Intent intent = new Intent(this, Coupon05Activity.class);
        intent.putExtra("layout_name", "Coupon");
        intent.putExtra("default_mycoupon", true);
        startActivity(intent);
    }

    /**
     * The Facebook callback manager is asked first and consumes its own results. The remaining
     * codes are 1000 for registration, 2000 for the image chooser, and the crop screen's result
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (facebookCallbackManager != null && facebookCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                refreshProfileView();
            }
        } else if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                Uri source;
                // A camera capture may return no intent or no data URI. In that case the image is
                // read from `photoPath`, where the capture intents were told to write.
                if (data == null || data.getData() == null) {
                    source = Uri.parse("file:///" + photoPath);
                } else {
                    source = data.getData();
                }

                if (source == null) {
                    return;
                }

                // The crop output goes to a random 10-character name in the cache directory. The
                // crop is forced to a square of at most 500x500 pixels and delivers its result to
                // this activity under the crop request code.
                Uri destination = Uri.fromFile(new File(getCacheDir(), RandomUtil.randomString(10)));
                Crop.of(source, destination).withMaxSize(500, 500).asSquare().start(this);
            }
        } else if (requestCode == 6709) {
            // result of the crop screen
            if (resultCode == RESULT_OK) {
                // The file is remembered for deletion in `onDestroy`. If decoding returns null
                // because the file cannot be read as an image, the avatar stays unchanged and no
                // upload starts.
                Uri resultUri = Crop.getOutput(data);
                cacheFile = new File(resultUri.getPath());

                pendingBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                if (pendingBitmap != null) {
                    avatarImage.setImageBitmap(pendingBitmap);
                    qrAvatarImage.setImageBitmap(pendingBitmap);
                    new ProfileImageUploadTask().execute();
                }
            } else if (resultCode == 404) {
                Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Back first closes the QR card when it is visible. Only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (qrCodeLayout.getVisibility() == View.VISIBLE) {
            qrCodeLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets the layout and request tag first, then stops when the superclass has redirected to the
     * splash screen. Otherwise it binds views, registers the Facebook callback when that login is
     * enabled, reads the after-login extras, and sets the title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member01);
        tag = Member01Activity.class.getSimpleName();

        if (redirectedToSplash) {
            return;
        }

        setupToolbar();

        if (MyApplication.getInstance().shopInfo.enableFacebookLogin == 1) {
            facebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(facebookCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // On a successful Facebook login, a Graph "me" request fetches the
                            // profile fields needed for the backend login.
                            Log.i("TAG_DEBUG", "ON SUCCESS");

                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            Log.i("TAG_DEBUG", response.toString());

                                            // A null object means the Graph request failed. The
                                            // flow then ends with no message shown.
                                            if (object == null) {
                                                return;
                                            }
                                            final String email = object.optString("email");
                                            final String name = object.optString("name");
                                            final String facebookId = object.optString("id");
                                            final String firstName = object.optString("first_name", "");
                                            final String lastname = object.optString("last_name", "");

                                            // The backend login is keyed by the Facebook id. A
                                            // null user without an error means no account exists
                                            // yet, so the registration screen opens prefilled with
                                            // the Facebook data under request 1000, and its result
                                            // triggers a profile refresh.
                                            UserApi.loginWithFacebook(Member01Activity.this, facebookId, email, firstName, lastname, tag, new UserApi.LoginCallback() {
                                                @Override
                                                public void onResult(UserApi user, ApiError error) {
                                                    if (error == null) {
                                                        emailEdit.setText("");
                                                        passwordEdit.setText("");

                                                        if (user != null) {
                                                            ModuleResolver.currentMember = user;

                                                            if (afterLoginClass != null) {
                                                                Intent intent = new Intent(Member01Activity.this, afterLoginClass);
                                                                intent.putExtra("layout_code", afterLoginLayoutCode);
                                                                intent.putExtra("layout_name", afterLoginLayoutName);
                                                                startActivity(intent);
                                                                finish();
                                                                return;
                                                            }

                                                            setResult(RESULT_OK);
                                                            showInfo("Login success!");
                                                            refreshProfileView();
                                                        } else {
                                                            Intent intent = new Intent(Member01Activity.this, RegisterCustomFieldActivity.class);
                                                            intent.putExtra("fb_id", facebookId);
                                                            intent.putExtra("name", firstName);
                                                            intent.putExtra("lastname", lastname);
                                                            intent.putExtra("email", email);
                                                            intent.putExtra("via_facebook", true);
                                                            startActivityForResult(intent, 1000);
                                                        }

                                                    } else {
                                                        if (error.code.equals(app.goHomeErrorCode)) {
                                                            showMessageAndGoHome(error.message);
                                                        } else {
                                                            showInfo(error.message);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });

                            // The requested fields must include every key read in the callback
                            // above. The parameters are set after the request is built but before
                            // it is executed.
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name,first_name,last_name,email");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(Member01Activity.this, R.string.facebook_cancel_login, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.i("TAG_DEBUG", "ON ERROR");
                            Toast.makeText(Member01Activity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }

        // "layout_name" sets the toolbar title. "after_login_class" is resolved with
        // `Class.forName`; an unknown name is only logged and leaves `afterLoginClass` null, so
        // login then stays on this screen.
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                layoutName = getIntent().getExtras().getString("layout_name");
                if (getIntent().getExtras().containsKey("after_login_class")) {
                    String class_name;
                    class_name = getIntent().getExtras().getString("after_login_class");

                    try {
                        afterLoginClass = Class.forName(class_name);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                if (getIntent().getExtras().containsKey("after_login_layout_code")) {
                    afterLoginLayoutCode = getIntent().getExtras().getString("after_login_layout_code");
                }

                if (getIntent().getExtras().containsKey("after_login_layout_name")) {
                    afterLoginLayoutName = getIntent().getExtras().getString("after_login_layout_name");
                }
            }
        }

        // Falls back to the "member" string resource when no layout name was passed or the name is
        // empty.
        setToolbarTitle(layoutName != null && !layoutName.equals("") ? layoutName : getString(R.string.member));
    }

    /**
     * Deletes the cropped image file, if one was produced, when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cacheFile != null && cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    /**
     * The receiver registration is paired with the one in `onResume`.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(chatReceiver);
    }

    /**
     * Dispatches on the request code alone, without checking `grantResults`. The picker then omits
     * camera entries when the permission was denied, and `dialPhoneNumber` re-checks the call
     * permission itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 9002:
                openImagePicker();
                break;

            case 9001:
                dialPhoneNumber();
                break;
        }
    }

    /**
     * Draws the profile from the cached member first. It then fetches fresh member info and the
     * order count and redraws on success. Errors are split by code into go-home, member prompt, or
     * plain message. Finally it registers the chat receiver and redraws the menu so badges reflect
     * the current stored count.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (redirectedToSplash) {
            return;
        }

        refreshProfileView();
        if (ModuleResolver.currentMember != null) {
            UserApi.getUserInfo(this, tag, new UserApi.UserInfoCallback() {
                @Override
                public void onResult(UserApi result, int orderCount, ApiError error) {
                    if (error == null) {
                        Member01Activity.this.orderCount = orderCount;
                        ModuleResolver.currentMember = result;
                        refreshProfileView();
                    } else {
                        if (error.code.equals(app.goHomeErrorCode)) {
                            showMessageAndGoHome(error.message);
                        } else if (error.code.equals(app.memberErrorCode)) {
                            showMemberPrompt(error.message);
                        } else {
                            showInfo(error.message);
                        }
                    }
                }
            });
        }

        registerReceiver(chatReceiver, new IntentFilter("chat_broadcast_receiver"));
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }

        // The analytics screen name is "Member" when no layout name is set, and "Menu - " followed
        // by the name otherwise.
        setAnalyticsScreen(layoutName == null || layoutName.equals("") ? "Member" : "Menu - " + layoutName);
    }

    public void pointHistoryAction(View view) {
        Intent intent = new Intent(this, PointHistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Request 1000 is handled in `onActivityResult`, which refreshes the profile when registration
     * returns `RESULT_OK`.
     */
    public void registerAction(View view) {
        Intent intent = new Intent(this, RegisterCustomFieldActivity.class);
        startActivityForResult(intent, 1000);
    }

    /**
     * Rows are identified by position alone: `getItem` returns null and `getItemId` returns 0, so
     * both the click listener and `getView` map positions through the option list and the static
     * indexes.
     */
    public class MemberMenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Typeface typeface;

        public MemberMenuAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        }

        public int getCount() {
            return menuCount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a row and its badge view only when no recycled view is supplied. Each bind
         * first hides the badge, then fills the row either from a configured option or from the
         * fixed-row indexes.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItemViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_member_menu, parent, false);
                holder = new MenuItemViewHolder();
                holder.nameLabel = (TextView) convertView.findViewById(R.id.lblName);
                holder.iconView = (ImageView) convertView.findViewById(R.id.imgMenu);
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rootView);
                // The badge is created once per inflated row and kept in the holder, so recycled
                // rows reuse it instead of stacking new images.
                holder.badgeView = createBadgeView((RelativeLayout) convertView.findViewById(R.id.contentMenu));

                holder.nameLabel.setTypeface(typeface);
            } else {
                holder = (MenuItemViewHolder) convertView.getTag();
            }

            convertView.setTag(holder);
            holder.badgeView.setVisibility(View.GONE);
            if (position < app.themeConfig.tertiaryOptions.size()) {
                TabItem tabItem = app.themeConfig.tertiaryOptions.get(position);

                holder.nameLabel.setText(tabItem.tabName);
                holder.iconView.setImageBitmap(BitmapLoader.loadBitmap(app.storagePath + File.separator + tabItem.tabInactiveIcon));

                // Badge rules for configured rows: feature 41 always qualifies. Feature 18
                // qualifies when any tertiary option has feature 41, because the loop breaks on
                // the first match. Feature 10 qualifies when any secondary option in its category
                // has feature 41.
                if (tabItem.tabFeature == 41) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                } else if (tabItem.tabFeature == 18) {
                    boolean found = false;
                    for (int i = 0; i < app.themeConfig.tertiaryOptions.size(); i++) {
                        if (app.themeConfig.tertiaryOptions.get(i).tabFeature == 41) {
                            found = true;
                        } else {
                            found = false;
                        }

                        if (found) {
                            break;
                        }
                    }

                    if (found) {
                        holder.badgeView.setVisibility(View.VISIBLE);
                    }
                } else if (tabItem.tabFeature == 10) {
                    List<TabItem> tabItems = new ArrayList<>();
                    try {
                        // With a "category" key, only secondary options whose `groupName` equals
                        // that string are checked; without the key, all secondary options are
                        // checked. A parameter that fails to parse leaves the list empty, so no
                        // badge is shown.
                        JSONObject json = new JSONObject(tabItem.tabParameter);
                        if (json.has("category")) {
                            String category = json.getString("category");

                            for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++) {
                                TabItem item = app.themeConfig.secondaryOptions.get(i);
                                if (item.groupName.equals(category)) {
                                    tabItems.add(item);
                                }
                            }
                        } else {
                            tabItems = app.themeConfig.secondaryOptions;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    boolean found = false;
                    for (int i = 0; i < tabItems.size(); i++) {
                        if (tabItems.get(i).tabFeature == 41) {
                            found = true;
                        } else {
                            found = false;
                        }

                        if (found) {
                            break;
                        }
                    }

                    if (found) {
                        holder.badgeView.setVisibility(View.VISIBLE);
                    }
                }

                // Runs for every configured row. A row shows its badge only when one of the rules
                // above made it visible and the stored count is positive. A count of zero hides
                // even a qualifying badge.
                applyNotificationBadge(holder.badgeView);
            } else {
                // Fixed rows get a string and a drawable according to which index their position
                // matches. The quotation rows reuse the cart and order icons.
                if (position == myCouponIndex) {
                    holder.nameLabel.setText(R.string.my_coupon);
                    holder.iconView.setImageResource(R.drawable.my_coupon);
                } else if (position == pointHistoryIndex) {
                    holder.nameLabel.setText(R.string.point_history);
                    holder.iconView.setImageResource(R.drawable.scissors_cut);
                } else if (position == shoppingCartIndex) {
                    holder.nameLabel.setText(R.string.shopping_cart);
                    holder.iconView.setImageResource(R.drawable.shopping_cart);
                } else if (position == quotationCartIndex) {
                    holder.nameLabel.setText(R.string.quotation_cart);
                    holder.iconView.setImageResource(R.drawable.shopping_cart);
                } else if (position == myOrderIndex) {
                    holder.nameLabel.setText(R.string.my_order);
                    holder.iconView.setImageResource(R.drawable.my_order);
                } else if (position == myQuotationsIndex) {
                    holder.nameLabel.setText(R.string.my_quotations);
                    holder.iconView.setImageResource(R.drawable.my_order);
                } else if (position == logoutIndex) {
                    holder.nameLabel.setText(R.string.logout);
                    holder.iconView.setImageResource(R.drawable.menu_logout);
                }
            }

            return convertView;
        }

        /**
         * Caches one row's views in the row's tag. `badgeView` is the image added by
         * `createBadgeView`, not a view from the layout.
         */
        public class MenuItemViewHolder {
            public TextView nameLabel;
            public ImageView iconView;
            public ImageView badgeView;
            public RelativeLayout rootLayout;
        }
    }

    /**
     * Uploads `pendingBitmap` as the new profile image off the main thread. `doInBackground`
     * records its outcome in `isInitialized`, `user` and `isLoading`. `onPostExecute` reads them
     * on the main thread, reports any failure, then resets all three for the next run.
     */
    private class ProfileImageUploadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Without a member there is no session token, so the task records a session-timeout
            // error with the member error code. `onPostExecute` then shows the member prompt.
            if (ModuleResolver.currentMember == null) {
                isInitialized = true;
                user = new ApiError(Member01Activity.this, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
                return null;
            }

            // Builds a multipart POST to "changeUserProfile" on the API host. The API key and
            // session token go to the request constructor, and the device token and platform type
            // are sent as form fields.
            String UPLOAD_URL = String.format("%s/changeUserProfile", MyApplication.getInstance().apiHostname);
            FileOutputStream fOut;

            MultipartRequest postRequest;
            try {
                postRequest = new MultipartRequest(UPLOAD_URL, "UTF-8", MyApplication.getInstance().apiKey, ModuleResolver.currentMember.sessionToken);
                postRequest.addHeaderField("User-Agent", "Nimbara");
                postRequest.addFormField("device_token", app.registrationId);
                postRequest.addFormField("type", "android");

                File sd = getFilesDir();
                File dst = new File(sd, "cache.jpg");

                // The bitmap is written to "cache.jpg" in the app's files directory as JPEG at
                // quality 100, and that file becomes the "profile_image" part.
                fOut = new FileOutputStream(dst);
                pendingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

                fOut.flush();
                fOut.close();

                postRequest.addFilePart("profile_image", dst);
                if (dst.exists()) {
                    dst.delete();
                }

                // `finish()` returns the response body. A "status" of 0 is recorded as an
                // `ApiError` built from the JSON. Any other status replaces the current member
                // with the parsed "data" object and saves the raw response through `LoginDao` for
                // this shop. A body that is not JSON records a parse error.
                String rawResponse = postRequest.finish();
                try {
                    JSONObject json = new JSONObject(rawResponse);
                    if (json.optInt("status") == 0) {
                        isInitialized = true;
                        user = new ApiError(Member01Activity.this, json);
                    } else {
                        ModuleResolver.currentMember = UserApi.fromJson(json.optJSONObject("data"));
                        LoginDao.saveLogin(Member01Activity.this, rawResponse, app.shopId);
                    }
                } catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                    isInitialized = true;
                    user = new ApiError(getString(R.string.json_parse_error));
                }
            } catch (IOException e) {
                e.printStackTrace();
                isLoading = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hides the progress indicator, shows the service message or the recorded error (split
            // by code like the other API calls), then clears all three flags so a later upload
            // starts without stale state.
            setLoading(false);
            if (isLoading) {
                showInfo(getString(R.string.error_service_unavailable));
            } else {
                if (isInitialized) {
                    if (user.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(user.message);
                    } else if (user.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(user.message);
                    } else {
                        showInfo(user.message);
                    }
                }
            }

            isLoading = false;
            isInitialized = false;
            user = null;

            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches `onPostExecute`, so the progress indicator is hidden
            // here as well.
            setLoading(false);
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress indicator on the main thread before the background work starts.
            setLoading(true);
            super.onPreExecute();
        }
    }
}
