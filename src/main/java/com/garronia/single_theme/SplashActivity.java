/*
 * Runs the app's launch sequence. Once storage permission is granted, it loads the cached login,
 * theme and shop from local storage, asks the server whether the shop or theme changed, and opens
 * either the main menu screen or a notification's target. ShopFetchTask checks the shop and the
 * app version and sets needsRefresh to decide whether ThemeFetchTask must run. ThemeFetchTask
 * rebuilds app.themeConfig and fills downloadQueue, which DownloadTask then fetches, rescales and
 * persists. The tasks share the error flags, needsRefresh, downloadQueue and the MyApplication
 * fields, and their paths end in a dialog, the next task or openMainScreen.
 */
package com.garronia.single_theme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.AppConfig2;
import com.garronia.model.Order;
import com.garronia.model.OrderItem;
import com.garronia.model.PaymentSettings;
import com.garronia.model.Promotion;
import com.garronia.model.TabGroup;
import com.garronia.model.TabItem;
import com.garronia.model.ThemeConfig;
import com.garronia.model.db.LoginDao;
import com.garronia.model.db.MemberMenuDao;
import com.garronia.model.db.MoreMenuDao;
import com.garronia.model.db.ShopDao;
import com.garronia.model.db.ShopDetailRepository;
import com.garronia.model.db.TabMenuDao;
import com.garronia.model.db.ThemeSpecDao;
import com.garronia.modules.ModuleResolver;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.menulayout.BGBottomColumnScrollActivity;
import com.garronia.menulayout.DashboardMenuLayoutActivity;
import com.garronia.menulayout.DashboardPortalMenuLayoutActivity;
import com.garronia.menulayout.DashboardSingleLineMenuLayoutActivity;
import com.garronia.menulayout.LineMenuLayoutActivity;
import com.garronia.menulayout.LineRightMenuLayoutActivity;
import com.garronia.menulayout.MainTabActivity;
import com.garronia.menulayout.MultipleColumnListMenuActivity;
import com.garronia.menulayout.SmartListCenterMenuActivity;
import com.garronia.menulayout.SmartListMenuActivity;
import com.garronia.menulayout.SmartListRightMenuActivity;
import com.garronia.menulayout.SportListMenuActivity;
import com.garronia.menulayout.TextListMenuLayoutActivity;
import com.garronia.module.chat.Chat01Activity;
import com.garronia.module.coupon.CouponDetailActivity;
import com.garronia.module.gallery.GalleryViewer01Activity;
import com.garronia.module.information_feed.InformationDetail01Activity;
import com.garronia.module.login.LoginFirstPageActivity;
import com.garronia.module.order.fragment.DetailPagingActivity;
import com.garronia.module.product_feed.Detail01Activity;
import co.app.common.util.RandomUtil;
import co.app.common.util.ScreenUtils;
import co.graphics.image.util.BitmapLoader;
import co.graphics.image.util.BitmapUtils;
import co.lib.core.util.DateUtils;
import co.lib.core.util.http.ApiRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Log tag used by DelayedNavigationThread when its sleep is interrupted; holds the fully
     * qualified class name.
     */
    private static String TAG = SplashActivity.class.getName();

    /**
     * Pause in seconds before DelayedNavigationThread opens the main screen; run() multiplies it
     * by 1000, so the value 1 gives a 1000 ms sleep.
     */
    private static long delaySeconds = 1;
    /**
     * Spinner shown while ThemeFetchTask and DownloadTask run; cancelling it finishes the
     * activity. It is only shown or hidden through setProgressVisible.
     */
    protected KProgressHUD progressHud;
    /**
     * Application object cast in onCreate; every task reads and writes the shared shop, theme,
     * storage path and color fields on it.
     */
    private MyApplication app;
    /**
     * Files that ThemeFetchTask found missing or outdated, rebuilt as a new list on each
     * successful theme response. DownloadTask walks it by position, and
     * ThemeFetchTask.onPostExecute starts a download only when it is non-empty.
     */
    private List<FileEntry> downloadQueue;
    /**
     * True when the theme must be fetched from the server again. prepareAndLoad sets it when no
     * usable cache or payment settings exist, and ShopFetchTask overwrites it from the modify
     * timestamps and the modify flag.
     */
    private boolean needsRefresh = false;
    /**
     * Read from the force_open_app extra; when true, prepareAndLoad skips the shop request and
     * hands over to DelayedNavigationThread.
     */
    private boolean forceOpen = false;
    /**
     * Notification code and item id from the launching intent; 0 and the empty string mean no
     * notification. openNotificationTarget resets them to these values before it calls
     * openMainScreen, so that the two methods do not call each other again.
     */
    private int notificationType = 0;
    private String notificationItemId = "";
    /**
     * Error flags written on the task background threads and read in their onPostExecute.
     * ShopFetchTask and ThemeFetchTask clear both in onPreExecute; DownloadTask clears only
     * networkError.
     */
    private boolean serverError = false;
    private boolean networkError = false;
    /**
     * Handles of the running tasks; a non-null handle means that task is in flight, which
     * fetchTheme and the download guards use to avoid starting a second one. Each handle is nulled
     * in its task's completion or cancel callback and cancelled in onDestroy.
     */
    private ShopFetchTask shopTask = null;
    /**
     * Set to true once a shop response arrives without errors.
     */
    private boolean shopLoaded = false;
    private ThemeFetchTask themeTask = null;
    private DownloadTask downloadTask = null;

    /**
     * Error parsed from a response with status 0; its code is compared with app.goHomeErrorCode
     * and app.loginCode to choose which dialog to show.
     */
    private ApiError serverNotice;
    /**
     * Which theme parts ThemeFetchTask must download. They start true, so with no cached channel
     * every part is fetched; with a cache they are recomputed from the modify timestamps and then
     * forced back to true when a file is missing.
     */
    boolean refreshBackground = true;
    boolean refreshTab = true;
    boolean refreshContent = true;
    /**
     * Screen density taken in onCreate; DownloadTask uses it to turn dp header sizes and widths
     * into pixels.
     */
    private float density = 1.0f;



    /**
     * Returns true only when fileName, joined to app.storagePath and canonicalized, still lies
     * below the canonical storage directory. A separator is appended to the base so that a sibling
     * folder whose name merely starts with the same text fails the prefix test. Example:
     * "icons/a.png" gives true; "../a.png" resolves to the parent folder and gives false; an empty
     * name resolves to the directory itself, which lacks the trailing separator, so it also gives
     * false. A null name or an IOException gives false as well.
     */
    private boolean isInsideStorage(String fileName) {
        if (fileName == null) return false;
        try {
            File base = new File(app.storagePath).getCanonicalFile();
            File target = new File(app.storagePath + File.separator + fileName).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes bitmap as a PNG over the storage file with that name, and does nothing for names
     * rejected by isInsideStorage. PNG is lossless, so Android ignores the quality value of 85.
     * Open and write failures are only logged, and the caller is not told about them.
     */
    private void saveBitmap(Bitmap bitmap, String fileName) {
        if (!isInsideStorage(fileName)) return;
        File imageFile = new File(app.storagePath + File.separator + fileName);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the launch flow. Below Android M the storage permission is granted at install, so the
     * flow goes straight to prepareAndLoad. From M on the permission is checked at runtime and, if
     * missing, requested with code 9001, which onRequestPermissionsResult matches to continue or
     * to ask again.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            prepareAndLoad();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            prepareAndLoad();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    9001);
        }
    }

    /**
     * Creates the storage folders and loads the cached login, theme and shop for app.shopId. It
     * then hands over to the login manager screen, to DelayedNavigationThread or to ShopFetchTask.
     */
    private void prepareAndLoad() {
        // File.mkdir creates only the last path level, and its result is ignored here, so the root
        // folder is made before the storage folder.
        File rootDir = new File(app.rootStoragePath);
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }

        File storageDir = new File(app.storagePath);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        // Preview builds with no shop chosen go to the login manager screen and load nothing else.
        if (app.shopId == 0 && app.isPreview) {
            Intent intent = new Intent(this, LoginManagerUserPasswordActivity.class);
            this.finish();
            startActivity(intent);
        } else {
            // These cached values let openMainScreen work without the network; ShopFetchTask and
            // ThemeFetchTask later replace them when the server has newer data.
            ModuleResolver.currentMember = LoginDao.loadLogin(SplashActivity.this, app.shopId);
            app.themeConfig = ShopDetailRepository.loadShopDetail(SplashActivity.this, app.shopId);
            app.shopInfo = ShopDao.loadShop(SplashActivity.this, app.shopId);
            // forceOpen skips the shop request. needsRefresh is still false at this point, so the
            // thread normally just waits and then opens the main screen from the cache.
            if (forceOpen) {
                new DelayedNavigationThread().start();
            } else {
                // A cached channel still triggers a theme refresh when PaymentSettings.isAvailable
                // rejects it; with no cached channel a refresh is always required. Both cases ask
                // the server for the shop first, and ShopFetchTask may change needsRefresh again.
                if (app.themeConfig != null && app.themeConfig.channel != null) {
                    if (!PaymentSettings.isAvailable(SplashActivity.this, app.themeConfig)) {
                        needsRefresh = true;
                    }

                    shopTask = new ShopFetchTask();
                    shopTask.execute();
                } else {
                    needsRefresh = true;
                    shopTask = new ShopFetchTask();
                    shopTask.execute();
                }
            }
        }
    }

    /**
     * Starts ThemeFetchTask unless one is already running. themeTask is cleared again in the
     * task's onPostExecute and onCancelled, so a later retry can start a new task.
     */
    private void fetchTheme() {
        if (themeTask != null) return;

        themeTask = new ThemeFetchTask();
        themeTask.execute();
    }

    /**
     * Opens the screen a notification points to. Codes 1 to 8 and 100 map directly to an activity
     * that receives the item id as ref_id. Code 99 looks the order up first, and any other code
     * falls back to openMainScreen.
     */
    private void openNotificationTarget() {
        Intent intent = null;

        if (notificationType == 1) {
            intent = new Intent(this, Detail01Activity.class);
        } else if (notificationType == 2) {
            intent = new Intent(this, com.garronia.module.news_feed.Detail01Activity.class);
        } else if (notificationType == 3) {
            intent = new Intent(this, CouponDetailActivity.class);
        } else if (notificationType == 4) {
            intent = new Intent(this, InformationDetail01Activity.class);
        } else if (notificationType == 5) {
            intent = new Intent(this, com.garronia.module.ebook.Detail01Activity.class);
        } else if (notificationType == 6) {
            intent = new Intent(this, com.garronia.module.event.Detail01Activity.class);
        } else if (notificationType == 7) {
            intent = new Intent(this, GalleryViewer01Activity.class);
        } else if (notificationType == 8) {
            intent = new Intent(this, com.garronia.module.point.Detail01Activity.class);
        } else if (notificationType == 100) {
            intent = new Intent(this, Chat01Activity.class);
            // The chat screen also receives its layout name as an extra.
            intent.putExtra("layout_name", "Chat Room");
        }

        if (intent == null) {
            // For code 99 the order is fetched asynchronously, and the splash stays up until the
            // callback runs. The callback either opens DetailPagingActivity with a one-order list
            // at index 0 or, when no order comes back, clears the notification and opens the main
            // screen.
            if (notificationType == 99) {
                Order.fetchOrderDetailAndCheckDeviceToken(this, notificationItemId,
                        SplashActivity.class.getSimpleName(),
                        new Order.OrderDetailCallback() {
                            @Override
                            public void onOrderDetailLoaded(Order order, List<OrderItem> orderItems, Promotion promotion, ApiError error) {
                                if (order == null) {
                                    // Both values must be cleared first, because openMainScreen
                                    // calls back into this method while a notification is pending.
                                    notificationType = 0;
                                    notificationItemId = "";
                                    openMainScreen();
                                } else {
                                    Intent intent = new Intent(SplashActivity.this, DetailPagingActivity.class);
                                    List<Order> orders = new ArrayList<Order>();
                                    orders.add(order);
                                    // The list is an ArrayList, so this cast holds, and each Order
                                    // goes into the extra as a Parcelable.
                                    intent.putParcelableArrayListExtra("orders", (ArrayList<? extends Parcelable>) orders);
                                    intent.putExtra("current_index", 0);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
            } else {
                notificationType = 0;
                notificationItemId = "";
                openMainScreen();
            }
        } else {
            intent.putExtra("ref_id", notificationItemId);
            // FLAG_ACTIVITY_CLEAR_TASK exists from Honeycomb on. With it the target becomes the
            // root of a fresh task; older versions get only NEW_TASK and CLEAR_TOP.
            intent.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                    (android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK) :
                    (android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Applies the cached or freshly fetched theme to the shared app fields and opens the first
     * real screen, with a pending notification taking priority over the menu layout. The tasks
     * call it on the UI thread, and DelayedNavigationThread calls it on a background thread, which
     * is why the retry dialog is posted through runOnUiThread.
     */
    private void openMainScreen() {
        // Reloaded from ShopDao so that the shop saved by the tasks is used rather than the
        // earlier in-memory copy.
        app.shopInfo = ShopDao.loadShop(SplashActivity.this, app.shopId);
        MyApplication.getInstance().applyLanguage();
        if (app.themeConfig != null && app.themeConfig.channel != null) {
            app.logoBitmap = BitmapLoader.loadBitmap(
                    app.storagePath + File.separator + app.themeConfig.channel.topBg);

            // BASED ON LOGO BACKGROUND
            int color = BitmapUtils.getDominantColor(app.logoBitmap);
            // The highlight color is the dominant color of the top background bitmap, lightened
            // through BitmapUtils.lighten with a factor of 0.3.
            float lighten = 0.3f;
            app.highlightColor = BitmapUtils.lighten(color, lighten);

            app.bannerBitmap = BitmapLoader.loadBitmap(
                    app.storagePath + File.separator + app.themeConfig.channel.contentBg);

            try {
                // Theme colors arrive as six hex digits without alpha. Subtracting 0x1000000 sets
                // the alpha byte of the resulting int to FF: "FFFFFF" parses to 16777215 and
                // becomes -1, which is 0xFFFFFFFF, opaque white, while "000000" becomes
                // 0xFF000000, opaque black. A null or unparsable value falls back to black.
                app.primaryTextColor = Integer.parseInt(app.themeConfig.channel.contentTopicColor, 16) - 0x1000000;
            } catch (Exception e) {
                e.printStackTrace();
                app.primaryTextColor = Integer.parseInt("000000", 16) - 0x1000000;
            }

            try {
                app.secondaryTextColor = Integer.parseInt(app.themeConfig.channel.contentDetailColor, 16) - 0x1000000;
            } catch (Exception e) {
                e.printStackTrace();
                app.secondaryTextColor = Integer.parseInt("000000", 16) - 0x1000000;
            }

            // The tab font colors and the top font color become the header, nav and button colors
            // with the same conversion and the same black fallback.
            try {
                app.headerColor = Integer.parseInt(app.themeConfig.channel.tabFontColor, 16) - 0x1000000;
            } catch (Exception e) {
                e.printStackTrace();
                app.headerColor = Integer.parseInt("000000", 16) - 0x1000000;
            }

            try {
                app.navColor = Integer.parseInt(app.themeConfig.channel.tabFontColorActive, 16) - 0x1000000;
            } catch (Exception e) {
                e.printStackTrace();
                app.navColor = Integer.parseInt("000000", 16) - 0x1000000;
            }

            try {
                app.buttonColor = Integer.parseInt(app.themeConfig.channel.topFontColor, 16) - 0x1000000;
            } catch (Exception e) {
                e.printStackTrace();
                app.buttonColor = Integer.parseInt("000000", 16) - 0x1000000;
            }

            // A notification counts as pending only when both a non-zero type and a non-empty id
            // were received.
            if (!"".equals(notificationItemId) && notificationType != 0) {
                openNotificationTarget();
            } else {
                // The shop id and API key are stored in the private preferences named
                // MyApplication.TAG; commit writes them synchronously before the next screen
                // starts.
                SharedPreferences.Editor editor = getSharedPreferences(MyApplication.TAG, Context.MODE_PRIVATE).edit();
                editor.putInt("shop_id", app.shopId);
                editor.putString("api_key", app.apiKey);
                editor.commit();


                // When the shop enables the login page as first page and no member is cached, the
                // login screen comes before any menu.
                if (MyApplication.getInstance().shopInfo.enableLoginPageAsFirstPage == 1 && ModuleResolver.currentMember == null) {
                    startActivity(new Intent(this, LoginFirstPageActivity.class));
                    finish();
                } else {
                    Intent intent = null;
                    // The channel alias picks the menu layout activity. An alias outside these
                    // values leaves intent null, so nothing is started and this activity stays on
                    // screen.
                    if (app.themeConfig.channel.alias.equals("TAB")) {
                        intent = new Intent(SplashActivity.this, MainTabActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("DASHBOARD")) {
                        intent = new Intent(SplashActivity.this, DashboardMenuLayoutActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("LINE")) {
                        intent = new Intent(SplashActivity.this, LineMenuLayoutActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("RIGHT_LINE")) {
                        intent = new Intent(SplashActivity.this, LineRightMenuLayoutActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("MENU_LIST")) {
                        intent = new Intent(SplashActivity.this, TextListMenuLayoutActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("DASHBOARD_PORTAL")) {
                        intent = new Intent(SplashActivity.this, DashboardPortalMenuLayoutActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("SMART_LIST")) {
                        intent = new Intent(SplashActivity.this, SmartListMenuActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("SMART_LIST_RIGHT")) {
                        intent = new Intent(SplashActivity.this, SmartListRightMenuActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("SMART_LIST_CENTER")) {
                        intent = new Intent(SplashActivity.this, SmartListCenterMenuActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("SPORT_LIST")) {
                        intent = new Intent(SplashActivity.this, SportListMenuActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("DASHBOARD_SINGLE_LINE")) {
                        intent = new Intent(SplashActivity.this, DashboardSingleLineMenuLayoutActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("MULTI_COLUMN_LIST")) {
                        intent = new Intent(SplashActivity.this, MultipleColumnListMenuActivity.class);
                    } else if (app.themeConfig.channel.alias.equals("BG_BOTTOM_COLUMN_SCROLL")) {
                        intent = new Intent(SplashActivity.this, BGBottomColumnScrollActivity.class);
                    }

                    if (intent != null) {
                        startActivity(intent);
                        this.finish();
                    }
                }
            }
        } else {
            // No usable theme is cached even after the tasks ran. The retry dialog is posted to
            // the UI thread because this method can run on DelayedNavigationThread.
            runOnUiThread(themeRetry);
        }
    }

    /** Offers to retry the shop request when no usable theme is cached; runs on the UI thread. */
    private final Runnable themeRetry = new Runnable() {
        @Override
        public void run() {
            // Yes asks for the shop again, which leads back through ShopFetchTask to the theme
            // request or to openMainScreen; No closes the splash.
            AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this)
                    .setTitle(R.string.error_not_found_application_theme)
                    .setMessage(getString(R.string.retry_ask))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shopTask = new ShopFetchTask();
                            shopTask.execute();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SplashActivity.this.finish();
                        }
                    })
                    .create();

            dialog.show();

            // The message and buttons are looked up only after show(), once the dialog has built
            // its views. Each one is null-checked before the Noto Sans Thai fonts from assets and
            // the text_medium size are applied. The other dialogs in this class style themselves
            // the same way.
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (message != null) {
                Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                message.setTypeface(library);
            }

            Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
            Button negativeBtn = (Button) dialog.findViewById(android.R.id.button2);
            if (positiveBtn != null) {
                Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                positiveBtn.setTypeface(library);
            }
            if (negativeBtn != null) {
                Typeface library2 = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                negativeBtn.setTypeface(library2);
            }
        }
    };

    /**
     * Shows or hides the spinner without toggling it twice. It does nothing before onCreate builds
     * the spinner, and it logs any exception from show or dismiss instead of passing it on.
     */
    public void setProgressVisible(boolean b) {
        if (progressHud == null) return;

        try {
            if (b) {
                if (!progressHud.isShowing()) {
                    progressHud.show();
                }
            } else {
                if (progressHud.isShowing()) {
                    progressHud.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MyApplication) getApplicationContext();

        // The user can cancel the spinner, which hides it and finishes the splash.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setDetailsLabel(getString(R.string.wait_a_sec))
                .setCancellable(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setProgressVisible(false);
                        SplashActivity.this.finish();
                    }
                })
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Stored for DownloadTask, which converts dp sizes and widths into pixels with it.
        density = metrics.density;

        setContentView(R.layout.activity_splash);

        Bundle extras = getIntent().getExtras();
        // Notification data is read only when the notification_type extra is present; the item id
        // comes from notification_item_id in the same bundle.
        if (extras != null && extras.containsKey("notification_type")) {
            notificationType = extras.getInt("notification_type");
            notificationItemId = extras.getString("notification_item_id");
        }

        if (extras != null) {
            forceOpen = extras.getBoolean("force_open_app", false);
        }

        // The rest of the flow starts here: the permission check leads to prepareAndLoad.
        checkStoragePermission();
    }

    /**
     * Cancelling with interruption stops the background work where it can. AsyncTask then calls
     * onCancelled instead of onPostExecute, so no dialog or navigation runs after the activity is
     * gone. DownloadTask has no onCancelled, so its handle is cleared only here.
     */
    @Override
    public void onDestroy() {
        // Cancel any running tasks
        if (shopTask != null) {
            shopTask.cancel(true);
            shopTask = null;
        }
        if (themeTask != null) {
            themeTask.cancel(true);
            themeTask = null;
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the code used in checkStoragePermission. A denial shows a dialog whose OK button
        // runs the check again, and prepareAndLoad is reached only once the permission is granted.
        if (requestCode == 9001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                prepareAndLoad();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.error_you_need_to_allow_write_external_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkStoragePermission();
                            }
                        })
                        .create();

                dialog.show();

                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                if (message != null) {
                    Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
                    message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                    message.setTypeface(library);
                }

                Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
                if (positiveBtn != null) {
                    Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                    positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                    positiveBtn.setTypeface(library);
                }
            }
        }
    }

    /**
     * Background thread used by the force-open path, in place of the shop request.
     */
    private class DelayedNavigationThread extends Thread {

        @Override
        public void run() {
            // AsyncTask.execute must be called on the UI thread, so the theme request is posted
            // there.
            if (needsRefresh) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchTheme();
                    }
                });
            } else {
                // Waits delaySeconds and logs an interruption, then opens the main screen from
                // this background thread.
                try {
                    Thread.sleep(delaySeconds * 1000);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

                openMainScreen();
            }
        }

    }

    /**
     * Pairs a storage file name with the URL the file is downloaded from; the URL carries a random
     * query suffix.
     */
    private class FileEntry {
        public String url;
        public String fileName;

        public FileEntry(String fileName, String url) {
            this.fileName = fileName;
            this.url = url;
        }

    }

    /**
     * Asks the server for the shop record and compares it with the cached shop to set
     * needsRefresh. It then routes to a version dialog, to the theme request or to the main
     * screen. The error flags are reset before each run, so a retry is judged on its own result.
     */
    private class ShopFetchTask extends AsyncTask<Void, Void, AppConfig2> {

        @Override
        protected AppConfig2 doInBackground(Void... params) {
            // The endpoint is apiHostname followed by /shop, and the API key and token key are
            // passed along with it.
            String url = String.format("%s/shop", app.apiHostname);

            try {
                String response = ApiRequest.send(url, MyApplication.getInstance().apiKey, MyApplication.getInstance().tokenKey);

                JSONObject root = new JSONObject(response);
                // Status 0 is an error reported by the server; its details are kept in
                // serverNotice and the method returns null.
                if (root.getInt("status") == 0) {
                    serverError = true;
                    serverNotice = new ApiError(SplashActivity.this, root);
                } else {
                    JSONObject data = root.getJSONObject("data");
                    AppConfig2 shop = AppConfig2.fromJson(data);
                    if (shop != null) {
                        // Each feature switch is on only for the value 1.
                        app.htmlDetailEnabled = shop.enableHtmlDetail == 1;
                        app.couponEnabled = shop.enableCoupon == 1;
                        app.pointEnabled = shop.enablePoint == 1;
                    }

                    // Without a cached shop the theme must be fetched. Otherwise the theme counts
                    // as current only if DateUtils.isUpToDate accepts the cached themeModify
                    // against the server's, in the pattern yyyy-MM-dd HH:mm:ss, and modifyFlag is
                    // 0; any other flag value forces a refresh. A current theme is still refreshed
                    // when PaymentSettings.isAvailable rejects the cached config.
                    if (app.shopInfo == null) {
                        needsRefresh = true;
                    } else {
                        boolean isLatest = DateUtils.isUpToDate(
                                app.shopInfo.themeModify, shop.themeModify, "yyyy-MM-dd HH:mm:ss");
                        isLatest &= shop.modifyFlag == 0;

                        needsRefresh = !isLatest;

                        if (!needsRefresh) {

                            if (!PaymentSettings.isAvailable(SplashActivity.this, app.themeConfig)) {
                                needsRefresh = true;
                            }
                        }
                    }

                    return shop;
                }
            } catch (IOException e) {
                // An IOException counts as a network error and a JSON parse failure as a server
                // error; both paths return null.
                networkError = true;
                e.printStackTrace();
            } catch (JSONException e) {
                serverError = true;
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Clears the handle so that the retry dialogs can start a fresh task.
         */
        @Override
        protected void onCancelled() {
            shopTask = null;
            super.onCancelled();
        }

        /**
         * Runs on the UI thread with the parsed shop, or with null after an error.
         */
        @Override
        protected void onPostExecute(final AppConfig2 shop) {
            shopTask = null;

            if (serverError || networkError) {
                // A server error carrying app.goHomeErrorCode shows the server's message. OK sends
                // the user to the home screen with ACTION_MAIN and CATEGORY_HOME and does not
                // finish this activity.
                if (serverError && serverNotice != null && serverNotice.code.equals(app.goHomeErrorCode)) {
                    AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this)
                            .setMessage(serverNotice.message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                                    startMain.addCategory(Intent.CATEGORY_HOME);
                                    startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(startMain);
                                }
                            })
                            .create();

                    dialog.show();

                    TextView message = (TextView) dialog.findViewById(android.R.id.message);
                    if (message != null) {
                        Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
                        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                        message.setTypeface(library);
                    }

                    Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
                    if (positiveBtn != null) {
                        Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                        positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                        positiveBtn.setTypeface(library);
                    }
                    return;
                }

                // A network failure offers to retry the shop request or to close the splash.
                if (networkError) {
                    AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this)
                            .setTitle(R.string.network_unavailable)
                            .setMessage(getString(R.string.retry_ask))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    shopTask = new ShopFetchTask();
                                    shopTask.execute();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SplashActivity.this.finish();
                                }
                            })
                            .create();

                    dialog.show();

                    TextView message = (TextView) dialog.findViewById(android.R.id.message);
                    if (message != null) {
                        Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
                        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                        message.setTypeface(library);
                    }

                    Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
                    Button negativeBtn = (Button) dialog.findViewById(android.R.id.button2);
                    if (positiveBtn != null) {
                        Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                        positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                        positiveBtn.setTypeface(library);
                    }
                    if (negativeBtn != null) {
                        Typeface library2 = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                        negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                        negativeBtn.setTypeface(library2);
                    }
                    return;
                }

                // Other server errors fall back to the cached theme when its channel and tab list
                // are both present, and otherwise show the theme retry dialog.
                if (app.themeConfig != null && app.themeConfig.channel != null && app.themeConfig.primaryOptions != null) {
                    openMainScreen();
                } else {
                    themeRetry.run();
                }
            } else {
                shopLoaded = true;

                // A refresh is needed or nothing is cached. The app version check runs first, and
                // only when no newer version is offered is the shop adopted and the theme
                // requested. The shop itself is saved later, when the theme flow ends.
                if (needsRefresh || app.themeConfig == null) {
                    String appVer = app.appVersion;
                    String shopVer = shop.versionName;

                    // Each version string becomes one decimal number by keeping the first dot and
                    // joining the remaining parts. Example: appVersion 1.2.3 splits into 1, 2 and
                    // 3 and becomes 1.23, while a server version of 1.5 stays 1.5; since 1.5 >
                    // 1.23 the update dialog appears. Strings with at most one dot are used
                    // unchanged.
                    String[] verPart_app = appVer.split("\\.");
                    String[] verPart_shop = shopVer.split("\\.");

                    if (verPart_app.length > 2) {
                        appVer = verPart_app[0] + ".";
                        for (int i = 1; i < verPart_app.length; i++) {
                            appVer += verPart_app[i];
                        }
                    }

                    if (verPart_shop.length > 2) {
                        shopVer = verPart_shop[0] + ".";
                        for (int i = 1; i < verPart_shop.length; i++) {
                            shopVer += verPart_shop[i];
                        }
                    }


                    // An empty server version skips the check, because the && stops before
                    // parseDouble is reached.
                    if (!shop.versionName.equals("") && Double.parseDouble(shopVer) > Double.parseDouble(appVer)) {
                        AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this)
                                .setTitle("Version " + shop.versionName + " available to updated!")
                                .setMessage("Please update an application!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK opens androidLink in a viewer when it starts with
                                        // http, and otherwise closes the splash. In either case
                                        // the launch flow stops here because of the return below.
                                        if (shop.androidLink.startsWith("http")) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shop.androidLink));
                                            startActivity(intent);
                                        } else {
                                            SplashActivity.this.finish();
                                        }
                                    }
                                })
                                .create();
                        dialog.show();

                        TextView message = (TextView) dialog.findViewById(android.R.id.message);
                        if (message != null) {
                            Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
                            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                            message.setTypeface(library);
                        }

                        Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
                        if (positiveBtn != null) {
                            Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                            positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                            positiveBtn.setTypeface(library);
                        }
                        return;
                    }

                    // The fresh shop replaces the in-memory one, and its id becomes the active
                    // shop id before the theme is fetched for it.
                    app.shopInfo = shop;
                    app.shopId = shop.shopId;

                    fetchTheme();
                } else {
                    // No refresh is needed, and the same version check runs, but here OK always
                    // opens androidLink. Without an update the shop is adopted and saved right
                    // away, since no theme task will save it, and the cached theme is opened. A
                    // null shop goes straight to openMainScreen with the cache.
                    if (shop != null) {
                        String appVer = app.appVersion;
                        String shopVer = shop.versionName;

                        String[] verPart_app = appVer.split("\\.");
                        String[] verPart_shop = shopVer.split("\\.");

                        if (verPart_app.length > 2) {
                            appVer = verPart_app[0] + ".";
                            for (int i = 1; i < verPart_app.length; i++) {
                                appVer += verPart_app[i];
                            }
                        }

                        if (verPart_shop.length > 2) {
                            shopVer = verPart_shop[0] + ".";
                            for (int i = 1; i < verPart_shop.length; i++) {
                                shopVer += verPart_shop[i];
                            }
                        }


                        if (!shop.versionName.equals("") && Double.parseDouble(shopVer) > Double.parseDouble(appVer)) {
                            AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this)
                                    .setTitle("Version " + shop.versionName + " available to updated!")
                                    .setMessage("Please update an application!")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shop.androidLink));
                                            startActivity(intent);
                                        }
                                    })
                                    .create();
                            dialog.show();

                            TextView message = (TextView) dialog.findViewById(android.R.id.message);
                            if (message != null) {
                                Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
                                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                                message.setTypeface(library);
                            }

                            Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
                            if (positiveBtn != null) {
                                Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                                positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                                positiveBtn.setTypeface(library);
                            }
                            return;
                        }

                        app.shopInfo = shop;
                        app.shopId = shop.shopId;
                        ShopDao.saveShop(SplashActivity.this, shop);
                    }

                    openMainScreen();
                }
            }

            super.onPostExecute(shop);
        }

        /**
         * Clears the error flags of any previous attempt before doInBackground runs.
         */
        @Override
        protected void onPreExecute() {
            networkError = false;
            serverError = false;
            super.onPreExecute();
        }

    }

    /**
     * Downloads the theme spec and the menu lists, decides which images must be fetched, deletes
     * outdated or surplus cached icons and menu rows, and replaces app.themeConfig in memory. The
     * data is persisted in onPostExecute when nothing needs downloading, and by DownloadTask
     * otherwise.
     */
    private class ThemeFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String url = String.format("%s/getTheme", app.apiHostname);

            try {
                // The theme endpoint receives device_type=android as its parameter.
                String params2 = "device_type=android";
                String response = ApiRequest.send(url, params2, MyApplication.getInstance().apiKey, MyApplication.getInstance().tokenKey);

                Log.i("TAG_DEBUG_RESPONSE", response);

                JSONObject root = new JSONObject(response);
                // Status 0 stores the server error, and app.themeConfig is then left unchanged.
                if (root.getInt("status") == 0) {
                    serverError = true;
                    serverNotice = new ApiError(SplashActivity.this, root);
                } else {
                    // A fresh queue for this response, filled below from the theme images and the
                    // menu icons.
                    downloadQueue = new ArrayList<>();
                    JSONObject data = root.getJSONObject("data");
                    JSONObject jsonTheme = data.getJSONObject("spec");
                    int type = jsonTheme.getInt("type");
                    ThemeConfig theme = ThemeConfig.parse(SplashActivity.this, jsonTheme);


                    // With a cached channel, each part is refreshed when DateUtils.isUpToDate
                    // rejects the new modify time against the cached one. An empty top background,
                    // or a null tab or content object, turns that part's refresh off at this step.
                    if (app.themeConfig != null && app.themeConfig.channel != null) {
                        if (theme.topBg != null && !theme.topBg.equals("")) {
                            refreshBackground = !DateUtils.isUpToDate(theme.topModify,
                                    app.themeConfig.channel.topModify, "yyyy-MM-dd HH:mm:ss");
                        } else {
                            refreshBackground = false;
                        }

                        if (jsonTheme.isNull("tab")) {
                            refreshTab = false;
                        } else {
                            refreshTab = !DateUtils.isUpToDate(theme.tabModify, app.themeConfig.channel.tabModify,
                                    "yyyy-MM-dd HH:mm:ss");
                        }

                        if (jsonTheme.isNull("content")) {
                            refreshContent = false;
                        } else {
                            refreshContent = !DateUtils.isUpToDate(theme.contentModify,
                                    app.themeConfig.channel.contentModify, "yyyy-MM-dd HH:mm:ss");
                        }
                    }

                    // File existence overrides the timestamps: a missing file forces its part to
                    // be downloaded even when the times match.
                    File imageCheck = null;

                    imageCheck = new File(app.storagePath + File.separator + theme.topBg);
                    if (!imageCheck.exists()) {
                        refreshBackground = true;
                    }

                    if (refreshBackground) {
                        if (!theme.topBg.equals("")) {
                            // Each queued URL gets ? plus ten random characters. This makes every
                            // request URL different, so an HTTP cache keyed on the URL cannot
                            // answer it.
                            downloadQueue.add(new FileEntry(theme.topBg, theme.topBgImage
                                    + "?" + RandomUtil.randomString(10)));
                        }
                    }

                    imageCheck = new File(app.storagePath + File.separator + theme.tabBg);
                    if (!imageCheck.exists()) {
                        refreshTab = true;
                    }

                    imageCheck = new File(app.storagePath + File.separator + theme.tabBgActive);
                    if (!imageCheck.exists()) {
                        refreshTab = true;
                    }

                    // A tab refresh always queues the tab background, and queues the selected-tab
                    // background only when its name is given.
                    if (refreshTab) {
                        downloadQueue.add(new FileEntry(theme.tabBg, theme.tabBgImage
                                + "?" + RandomUtil.randomString(10)));
                        // The selected-tab background is required by ThemeConfig.imagesExist and
                        // shown by the tab menu, so it is downloaded with the tab background.
                        if (theme.tabBgActive != null && !theme.tabBgActive.equals("")) {
                            downloadQueue.add(new FileEntry(theme.tabBgActive, theme.tabBgActiveImage
                                    + "?" + RandomUtil.randomString(10)));
                        }
                    }

                    imageCheck = new File(app.storagePath + File.separator + theme.contentBg);
                    if (!imageCheck.exists()) {
                        refreshContent = true;
                    }

                    imageCheck = new File(app.storagePath + File.separator + theme.contentImage);
                    // The content image counts as required only when isTab is 0; contentBg is
                    // required in every case.
                    if (theme.isTab == 0 && !imageCheck.exists()) {
                        refreshContent = true;
                    }

                    if (refreshContent) {
                        if (!theme.contentBg.equals("")) {
                            downloadQueue.add(new FileEntry(theme.contentBg, theme.contentBgImage
                                    + "?" + RandomUtil.randomString(10)));
                        }


                        // The content image is queued only for theme types above 1.
                        if (type > 1) {
                            downloadQueue.add(new FileEntry(theme.contentImage, theme.contentImageUrl
                                    + "?" + RandomUtil.randomString(10)));
                        }
                    }

                    // Tab icons are handled only when the theme uses icons, that is when isIcon is
                    // above 0.
                    JSONArray tabArray = data.getJSONArray("spec_tab");

                    List<TabItem> tabList = TabItem.createList(SplashActivity.this, tabArray, app.shopId, theme.type, jsonTheme.optInt("is_icon"), true);
                    List<TabItem> oldTabList = TabMenuDao.loadTabMenus(SplashActivity.this, app.shopId);

                    int tabsLength = tabList.size();

                    if (theme.isIcon > 0) {
                        for (int i = 0; i < tabsLength; i++) {
                            TabItem tab = tabList.get(i);
                            boolean isReset = true;

                            // Each new tab is compared with the cached tab at the same index.
                            // Icons are fetched again when there is no cached tab list, when the
                            // cached entry is older, or when either cached icon file is missing.
                            // An older entry also has its inactive icon file deleted. A tab with
                            // no cached entry keeps isReset true.
                            if (app.themeConfig == null || app.themeConfig.primaryOptions == null) {
                                isReset = true;
                            } else {
                                TabItem prevTab = TabMenuDao.loadTabMenu(SplashActivity.this, app.shopId, tab.index);

                                if (prevTab != null) {
                                    if (!DateUtils.isUpToDate(tab.tabModify, prevTab.tabModify, "yyyy-MM-dd HH:mm:ss")) {
                                        isReset = true;
                                        if (!prevTab.tabInactiveIcon.equals("") && isInsideStorage(prevTab.tabInactiveIcon)) {
                                            File file = new File(app.storagePath + File.separator + prevTab.tabInactiveIcon);
                                            file.delete();
                                        }
                                    } else {
                                        // When the cached entry is up to date, the icons are only
                                        // downloaded again if a file is missing.
                                        File file = new File(app.storagePath + File.separator + prevTab.tabInactiveIcon);
                                        if (file.exists() && new File(app.storagePath + File.separator + prevTab.tabActiveIcon).exists()) {
                                            isReset = false;
                                        } else {
                                            isReset = true;
                                        }
                                    }
                                }
                            }

                            // Empty icon names are not queued, so a tab can produce two, one or no
                            // downloads.
                            if (isReset) {
                                if (!tab.tabInactiveIcon.equals("")) {
                                    downloadQueue.add(new FileEntry(tab.tabInactiveIcon, tab.tabInactiveImage
                                            + "?" + RandomUtil.randomString(10)));
                                }
                                if (!tab.tabActiveIcon.equals("")) {
                                    downloadQueue.add(new FileEntry(tab.tabActiveIcon, tab.tabImage
                                            + "?" + RandomUtil.randomString(10)));
                                }
                            }
                        }

                        // Cached tabs beyond the new count are removed by position. Example: with
                        // 5 cached and 3 new tabs, positions 3 and 4 lose their inactive icon file
                        // and their TabMenuDao row.
                        if (oldTabList != null) {
                            int oldLength = oldTabList.size();
                            for (int i = tabsLength; i < oldLength; i++) {
                                if (!oldTabList.get(i).tabInactiveIcon.equals("") && isInsideStorage(oldTabList.get(i).tabInactiveIcon)) {
                                    File file = new File(app.storagePath + File.separator + oldTabList.get(i).tabInactiveIcon);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }

                                TabMenuDao.deleteTabMenu(SplashActivity.this, app.shopId, oldTabList.get(i).index);
                            }
                        }
                    }

                    List<TabItem> moreList = new ArrayList<TabItem>();
                    // spec_more comes either as an object of groups, which is flattened into one
                    // list, or as a plain array whose items get the fixed group name
                    // more-menu-group-compat. Any other value leaves the list empty.
                    if (data.opt("spec_more") instanceof JSONObject) {
                        List<TabGroup> groups = TabGroup.parseGroups(SplashActivity.this, data.optJSONObject("spec_more"), app.shopId, theme.type, 1, false);
                        moreList = new ArrayList<TabItem>();
                        for (int i = 0; i < groups.size(); i++) {
                            moreList.addAll(groups.get(i).tabs);
                        }
                    } else if (data.opt("spec_more") instanceof JSONArray) {
                        moreList = TabItem.createList(SplashActivity.this, data.optJSONArray("spec_more"), app.shopId, theme.type, 1, false);
                        for (int i = 0; i < moreList.size(); i++) {
                            moreList.get(i).groupName = "more-menu-group-compat";
                        }
                    }

                    List<TabItem> oldMoreList = MoreMenuDao.loadMoreMenus(SplashActivity.this, app.shopId);
                    if (oldMoreList == null) {
                        oldMoreList = new ArrayList<>();
                    }
                    // Old more-menu items are keyed by group name and index, so group A with index
                    // 2 becomes A::2. For duplicate keys the first item is kept.
                    Map<String, TabItem> oldMoreMap = new HashMap<String, TabItem>();
                    for (int i = 0; i < oldMoreList.size(); i++) {
                        if (!oldMoreMap.containsKey(oldMoreList.get(i).groupName + "::" + oldMoreList.get(i).index)) {
                            oldMoreMap.put(oldMoreList.get(i).groupName + "::" + oldMoreList.get(i).index, oldMoreList.get(i));
                        }
                    }

                    int moreLength = moreList.size();
                    // The refresh rules are the same as for tabs, but the previous entry is found
                    // through the key map, and the check needs cached secondaryOptions.
                    for (int i = 0; i < moreLength; i++) {
                        TabItem more = moreList.get(i);
                        boolean isReset = true;

                        if (app.themeConfig == null || app.themeConfig.secondaryOptions == null) {
                            isReset = true;
                        } else {
                            TabItem prevMore = null;
                            if (oldMoreMap.containsKey(more.groupName + "::" + more.index)) {
                                prevMore = oldMoreMap.get(more.groupName + "::" + more.index);
                            }
                            if (prevMore != null) {
                                if (!DateUtils.isUpToDate(more.tabModify, prevMore.tabModify, "yyyy-MM-dd HH:mm:ss")) {
                                    isReset = true;
                                    if (!prevMore.tabInactiveIcon.equals("") && isInsideStorage(prevMore.tabInactiveIcon)) {
                                        File file = new File(app.storagePath + File.separator + prevMore.tabInactiveIcon);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                } else {
                                    File file = new File(app.storagePath + File.separator + prevMore.tabInactiveIcon);
                                    if (file.exists() && new File(app.storagePath + File.separator + prevMore.tabActiveIcon).exists()) {
                                        isReset = false;
                                    } else {
                                        isReset = true;
                                    }
                                }
                            }
                        }

                        if (isReset) {
                            if (!more.tabInactiveIcon.equals("")) {
                                downloadQueue.add(new FileEntry(more.tabInactiveIcon, more.tabInactiveImage
                                        + "?" + RandomUtil.randomString(10)));
                            }
                            if (!more.tabActiveIcon.equals("")) {
                                downloadQueue.add(new FileEntry(more.tabActiveIcon, more.tabImage
                                        + "?" + RandomUtil.randomString(10)));
                            }
                        }
                    }

                    // Cached more-menu rows beyond the new list size are removed by position, and
                    // their group name is passed to the DAO.
                    if (oldMoreList != null) {
                        int length = moreList.size();
                        int oldMoreLength = oldMoreList.size();
                        for (int i = length; i < oldMoreLength; i++) {
                            if (!oldMoreList.get(i).tabInactiveIcon.equals("") && isInsideStorage(oldMoreList.get(i).tabInactiveIcon)) {
                                File file = new File(app.storagePath + File.separator + oldMoreList.get(i).tabInactiveIcon);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }

                            MoreMenuDao.deleteMoreMenu(SplashActivity.this, app.shopId, oldMoreList.get(i).index, oldMoreList.get(i).groupName);
                        }
                    }
                    oldMoreMap.clear();

                    List<TabItem> memberList = new ArrayList<>();
                    // Member menu icons are processed only when the response has member_menu;
                    // otherwise memberList stays empty and no cached member rows are touched.
                    if (data.has("member_menu")) {
                        JSONArray memberArray = data.getJSONArray("member_menu");
                        memberList = TabItem.createList(SplashActivity.this, memberArray, app.shopId, theme.type, 1, false);

                        List<TabItem> oldMemberList = MemberMenuDao.loadMemberMenus(SplashActivity.this, app.shopId);
                        if (oldMemberList == null) {
                            oldMemberList = new ArrayList<>();
                        }
                        // Old member items are keyed by their index as a string, and the first
                        // item per index wins.
                        Map<String, TabItem> oldMemberMap = new HashMap<String, TabItem>();
                        for (int i = 0; i < oldMemberList.size(); i++) {
                            if (!oldMemberMap.containsKey(String.valueOf(oldMemberList.get(i).index))) {
                                oldMemberMap.put(String.valueOf(oldMemberList.get(i).index), oldMemberList.get(i));
                            }
                        }


                        // The loop runs over the JSON array length and indexes memberList with it,
                        // so createList has to return one item per element.
                        int memberLength = memberArray.length();
                        for (int i = 0; i < memberLength; i++) {
                            TabItem member = memberList.get(i);
                            boolean isReset = true;

                            // The same refresh rules apply again, this time gated on cached
                            // tertiaryOptions.
                            if (app.themeConfig == null || app.themeConfig.tertiaryOptions == null) {
                                isReset = true;
                            } else {
                                TabItem prevMember = null;
                                if (oldMemberMap.containsKey(String.valueOf(member.index))) {
                                    prevMember = oldMemberMap.get(String.valueOf(member.index));
                                }
                                if (prevMember != null) {
                                    if (!DateUtils.isUpToDate(member.tabModify, prevMember.tabModify, "yyyy-MM-dd HH:mm:ss")) {
                                        isReset = true;
                                        if (!prevMember.tabInactiveIcon.equals("") && isInsideStorage(prevMember.tabInactiveIcon)) {
                                            File file = new File(app.storagePath + File.separator + prevMember.tabInactiveIcon);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                    } else {
                                        File file = new File(app.storagePath + File.separator + prevMember.tabInactiveIcon);
                                        if (file.exists() && new File(app.storagePath + File.separator + prevMember.tabActiveIcon).exists()) {
                                            isReset = false;
                                        } else {
                                            isReset = true;
                                        }
                                    }
                                }
                            }

                            if (isReset) {
                                if (!member.tabInactiveIcon.equals("")) {
                                    downloadQueue.add(new FileEntry(member.tabInactiveIcon, member.tabInactiveImage
                                            + "?" + RandomUtil.randomString(10)));
                                }
                                if (!member.tabActiveIcon.equals("")) {
                                    downloadQueue.add(new FileEntry(member.tabActiveIcon, member.tabImage
                                            + "?" + RandomUtil.randomString(10)));
                                }
                            }
                        }

                        // Cached member rows at positions from the new array length onward are
                        // deleted together with their inactive icon files.
                        if (oldMemberList != null) {
                            int length = memberArray.length();
                            int oldMemberLength = oldMemberList.size();
                            for (int i = length; i < oldMemberLength; i++) {
                                if (!oldMemberList.get(i).tabInactiveIcon.equals("") && isInsideStorage(oldMemberList.get(i).tabInactiveIcon)) {
                                    File file = new File(app.storagePath + File.separator + oldMemberList.get(i).tabInactiveIcon);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }

                                MemberMenuDao.deleteMemberMenu(SplashActivity.this, app.shopId, oldMemberList.get(i).index);
                            }
                        }
                    }

                    // The new config replaces the cached one in memory right away. It is written
                    // to the database only after the downloads succeed, or at once when none are
                    // needed.
                    app.themeConfig = new PaymentSettings();
                    app.themeConfig.channel = theme;
                    app.themeConfig.primaryOptions = tabList;
                    app.themeConfig.secondaryOptions = moreList;
                    app.themeConfig.tertiaryOptions = memberList;
                }
            } catch (IOException e) {
                networkError = true;
                e.printStackTrace();
            } catch (JSONException e) {
                serverError = true;
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Clears the handle and hides the spinner when the task is cancelled.
         */
        @Override
        protected void onCancelled() {
            themeTask = null;
            setProgressVisible(false);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(final Void result) {
            themeTask = null;
            setProgressVisible(false);

            // Any queued file starts DownloadTask, which then finishes the flow; the guard keeps a
            // single download running.
            if (downloadQueue != null && downloadQueue.size() > 0) {
                if (downloadTask != null) return;

                downloadTask = new DownloadTask();
                downloadTask.execute();
            } else {
                if (!networkError && !serverError) {
                    // Nothing needs downloading, so the shop, the theme spec and the three menu
                    // lists are written to the database, each only when present.
                    ShopDao.saveShop(SplashActivity.this, app.shopInfo);

                    if (app.themeConfig != null) {
                        if (app.themeConfig.channel != null) {
                            ThemeSpecDao.saveThemeSpec(SplashActivity.this, app.shopId, app.themeConfig.channel);
                        }

                        if (app.themeConfig.primaryOptions != null) {
                            TabMenuDao.saveTabMenus(SplashActivity.this, app.shopId, app.themeConfig.primaryOptions);
                        }

                        if (app.themeConfig.secondaryOptions != null) {
                            MoreMenuDao.saveMoreMenus(SplashActivity.this, app.shopId, app.themeConfig.secondaryOptions);
                        }

                        if (app.themeConfig.tertiaryOptions != null) {
                            MemberMenuDao.saveMemberMenus(SplashActivity.this, app.shopId, app.themeConfig.tertiaryOptions);
                        }
                    }

                    // Only the success path opens the main screen here; the error paths below
                    // open it themselves (cached theme) or show a dialog.
                    openMainScreen();
                } else {
                    // A server notice with app.goHomeErrorCode sends the user home on OK, and one
                    // with app.loginCode closes the splash on OK. Any other notice falls through
                    // to the cache check below.
                    if (serverError && serverNotice != null) {
                        if (serverNotice.code.equals(app.goHomeErrorCode)) {
                            AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this)
                                    .setMessage(serverNotice.message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                                            startMain.addCategory(Intent.CATEGORY_HOME);
                                            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(startMain);
                                        }
                                    })
                                    .create();

                            dialog.show();

                            TextView message = (TextView) dialog.findViewById(android.R.id.message);
                            if (message != null) {
                                Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
                                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                                message.setTypeface(library);
                            }

                            Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
                            if (positiveBtn != null) {
                                Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                                positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                                positiveBtn.setTypeface(library);
                            }
                            return;
                        }

                        if (serverNotice.code.equals(app.loginCode)) {
                            AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this)
                                    .setMessage(serverNotice.message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .create();

                            dialog.show();

                            TextView message = (TextView) dialog.findViewById(android.R.id.message);
                            if (message != null) {
                                Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
                                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                                message.setTypeface(library);
                            }

                            Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
                            if (positiveBtn != null) {
                                Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                                positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                                positiveBtn.setTypeface(library);
                            }
                            return;
                        }
                    }

                    // A cached theme with channel and tab list is opened despite the error.
                    // Otherwise a dialog offers to fetch the theme again, and Cancel only closes
                    // the dialog, leaving the splash on screen.
                    if (app.themeConfig != null && app.themeConfig.channel != null && app.themeConfig.primaryOptions != null) {
                        openMainScreen();
                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this)
                                .setTitle(R.string.network_unavailable)
                                .setMessage(getString(R.string.network_unavailable_desc))
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fetchTheme();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing...
                                    }
                                })
                                .create();
                        dialog.show();

                        TextView message = (TextView) dialog.findViewById(android.R.id.message);
                        if (message != null) {
                            Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
                            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                            message.setTypeface(library);
                        }

                        Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
                        Button negativeBtn = (Button) dialog.findViewById(android.R.id.button2);
                        if (positiveBtn != null) {
                            Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                            positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                            positiveBtn.setTypeface(library);
                        }
                        if (negativeBtn != null) {
                            Typeface library2 = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                            negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                            negativeBtn.setTypeface(library2);
                        }

                    }
                }
            }

            super.onPostExecute(result);
        }

        /**
         * Resets the error flags and shows the spinner for the request.
         */
        @Override
        protected void onPreExecute() {
            networkError = false;
            serverError = false;
            setProgressVisible(true);
            super.onPreExecute();
        }

    }

    /**
     * Fetches every queued theme file into storage, rescales the top, tab and content images to
     * the screen, saves the theme to the database and opens the main screen. A network failure
     * stops the batch and offers to retry the whole queue.
     */
    class DownloadTask extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The URLs are copied into an array with the same positions as downloadQueue, so
                // index i refers to the same entry in both.
                String[] images = new String[downloadQueue.size()];
                int length = downloadQueue.size();
                for (int i = 0; i < length; i++) {
                    images[i] = downloadQueue.get(i).url;
                }

                length = images.length;
                for (int i = 0; i < length; i++) {
                    // Entries without an http URL, or whose file name leaves the storage folder,
                    // are skipped silently.
                    if (images[i] == null || images[i].equals("") || !images[i].contains("http")) {
                        continue;
                    }

                    if (!isInsideStorage(downloadQueue.get(i).fileName)) {
                        continue;
                    }

                    URL url = new URL(images[i]);
                    Log.i("TAG_DEBUG_URL", "URL: " + images[i]);

                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        URLConnection conn = url.openConnection();
                        // The connect timeout is 120000 ms, which is two minutes.
                        conn.setConnectTimeout(120000);
                        input = new BufferedInputStream(conn.getInputStream());
                        output = new FileOutputStream(app.storagePath
                                + File.separator + downloadQueue.get(i).fileName);

                        // The body is copied in 1024-byte chunks straight into the target file,
                        // replacing any earlier file with that name.
                        byte data[] = new byte[1024];
                        int count;

                        // WRITING TOTAL DOWNLOADED FILE TO DISK
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();
                    } catch (FileNotFoundException e) {
                        // FileNotFoundException only skips this entry; URLConnection throws it,
                        // for example, when an HTTP server answers 404, and FileOutputStream
                        // throws it when the file cannot be created. Any other IOException marks a
                        // network error and ends the whole batch.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        networkError = true;
                        return null;
                    } finally {
                        // The finally block closes both streams again on every path, including
                        // after the closes in the try block have already run on success.
                        try {
                            if (output != null) output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (input != null) input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // Any other exception, such as a malformed URL, also counts as a network error.
                networkError = true;
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after the batch: it either offers a retry or finishes the theme
         * setup.
         */
        protected void onDownloadDone(String result) {
            downloadTask = null;
            setProgressVisible(false);

            // Yes repeats the whole queue, including files already written, unless a download is
            // already running; No closes the splash.
            if (networkError) {
                AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this)
                        .setTitle(R.string.network_unavailable)
                        .setMessage(getString(R.string.retry_ask))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (downloadTask != null) {
                                    return;
                                }

                                downloadTask = new DownloadTask();
                                downloadTask.execute();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SplashActivity.this.finish();
                            }
                        })
                        .create();

                dialog.show();

                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                if (message != null) {
                    Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
                    message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                    message.setTypeface(library);
                }

                Button positiveBtn = (Button) dialog.findViewById(android.R.id.button1);
                Button negativeBtn = (Button) dialog.findViewById(android.R.id.button2);
                if (positiveBtn != null) {
                    Typeface library = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                    positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                    positiveBtn.setTypeface(library);
                }
                if (negativeBtn != null) {
                    Typeface library2 = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                    negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                    negativeBtn.setTypeface(library2);
                }
            } else {
                // Header size in pixels: a screen narrower than 600 dp uses a 56 dp header, and a
                // wider one uses 64 dp. Example: a 1080 px screen at density 3 is 360 dp wide, so
                // headerHeight is 3 × 56 = 168 px.
                int screenSize = ScreenUtils.getScreenWidth(SplashActivity.this);
                int commonMargin = (screenSize / 8);
                float screenWidth = screenSize;
                int headerMargin;
                float headerMarginDp;
                if (screenWidth / density < 600) {
                    headerMargin = 56;
                    headerMarginDp = 56.0f;
                } else {
                    headerMargin = 64;
                    headerMarginDp = 64.0f;
                }
                int headerHeight = (int) (density * headerMarginDp);

                // Each image is loaded from disk under its configured name, whether it came in
                // this batch or earlier. Rescaling is skipped when the name is empty or the file
                // cannot be decoded.
                if (!app.themeConfig.channel.topBg.equals("")) {
                    Bitmap topBg = BitmapLoader.loadBitmap(app.storagePath +
                            File.separator + app.themeConfig.channel.topBg);
                    if (topBg != null) {
                        // COMPUTING HEADER HEIGHT
                        float topHeight = screenWidth / 8.0f;
                        // The header is one eighth of the screen width, but at least headerHeight.
                        // In the 1080 px example topHeight is 135, which is below 168, so the
                        // bitmap becomes 168 / 135 × 1080 = 1344 by 168 px. A 2048 px screen at
                        // density 2 is 1024 dp wide, so headerHeight is 128 and topHeight is 256,
                        // giving 2048 by 256 px.
                        float minHeight = headerHeight;
                        if (topHeight < minHeight) {
                            topBg = Bitmap.createScaledBitmap(topBg,
                                    (int) (minHeight / topHeight * screenWidth),
                                    headerHeight,
                                    true);
                        } else {
                            topBg = Bitmap.createScaledBitmap(topBg,
                                    screenSize,
                                    (int) topHeight,
                                    true);
                        }

                        Log.i("TAG_DEBUG", "TOP BG BITMAP WIDTH: " + topBg.getWidth() +
                                ", HEIGHT: " + topBg.getHeight() + ", SCREEN WIDTH: " +
                                Math.round(density * screenWidth) + " (Actual: " + screenSize + ")");

                        // The scaled bitmap overwrites the same file, so the file on disk becomes
                        // the resized PNG.
                        saveBitmap(topBg, app.themeConfig.channel.topBg);
                    }
                }

                // The tab background is scaled to density times the pixel width by headerMargin
                // times density, which gives 3240 by 168 px in the 1080 px, density 3 example.
                if (!app.themeConfig.channel.tabBg.equals("")) {
                    Bitmap tabBg = BitmapLoader.loadBitmap(app.storagePath +
                            File.separator + app.themeConfig.channel.tabBg);
                    if (tabBg != null) {
                        tabBg = Bitmap.createScaledBitmap(tabBg,
                                Math.round(density * screenWidth), Math.round(headerMargin * density), true);
                        saveBitmap(tabBg, app.themeConfig.channel.tabBg);
                    }
                }

                // The content image is shrunk to the screen width only when it is wider than the
                // screen and the shrunk height still covers the screen. On a 1080 by 1920 screen,
                // 2160 by 4800 scales by 0.5 to 1080 by 2400. An image of 2160 by 3000 would drop
                // to 1500 px high, so it keeps its original size.
                if (!app.themeConfig.channel.contentImage.equals("")) {
                    Bitmap contentBg = BitmapLoader.loadBitmap(app.storagePath +
                            File.separator + app.themeConfig.channel.contentImage);
                    if (contentBg != null) {
                        int height1 = ScreenUtils.getScreenHeight(SplashActivity.this);
                        int originalWidth = contentBg.getWidth();
                        int originalHeight = contentBg.getHeight();
                        float scaleFactor = 1.0f;

                        // IMAGE WIDTH IS GREATER THAN SCREEN WIDTH
                        if (originalWidth > screenSize) {
                            scaleFactor = ((float) screenSize / (float) originalWidth);

                            if ((float) (originalHeight) * scaleFactor < (float) (height1)) {
                                scaleFactor = 1.0f;
                            }
                        }

                        contentBg = Bitmap.createScaledBitmap(contentBg, (int) ((float) (originalWidth) * scaleFactor), (int) ((float) (originalHeight) * scaleFactor), true);
                        saveBitmap(contentBg, app.themeConfig.channel.contentImage);
                    }
                }

                // With the files in place, the shop, the theme spec and the menu lists are
                // persisted and the main screen is opened.
                ShopDao.saveShop(SplashActivity.this, app.shopInfo);

                ThemeSpecDao.saveThemeSpec(SplashActivity.this, app.shopId, app.themeConfig.channel);

                TabMenuDao.saveTabMenus(SplashActivity.this, app.shopId, app.themeConfig.primaryOptions);

                MoreMenuDao.saveMoreMenus(SplashActivity.this, app.shopId, app.themeConfig.secondaryOptions);

                MemberMenuDao.saveMemberMenus(SplashActivity.this, app.shopId, app.themeConfig.tertiaryOptions);

                openMainScreen();
            }
        }

        protected void onDownloadProgress(String... progress) {
        }

        /**
         * Hands the finished batch to onDownloadDone on the UI thread.
         */
        @Override
        protected void onPostExecute(String result) {
            onDownloadDone(result);
        }

        /**
         * Only networkError is reset before a download batch; the spinner stays visible until
         * onDownloadDone hides it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            networkError = false;
            setProgressVisible(true);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            onDownloadProgress(progress);
        }

    }
}
