/*
 * Serves as the process-wide application object: onCreate stores it as the singleton, reads
 * hostnames and keys from resources, builds the external storage paths and loads the shop's saved
 * configuration. Loading uses the login, shop and shop-detail stores for the configured shop id,
 * then turns hex colour strings into the colour ints that list adapters read. One Volley request
 * queue, held in a static field, and one image loader over an LRU bitmap cache are created on
 * first use and shared. The interface language is chosen from the shop's language list and a saved
 * preference, and is applied again whenever an activity is created, started or resumed.
 */
package com.garronia.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.cache.BitmapLruCache;
import com.garronia.model.AppConfig;
import com.garronia.model.AppConfig2;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.ConnectionListener;
import com.garronia.model.PaymentSettings;
import com.garronia.model.Promotion;
import com.garronia.model.ShippingCountry;
import com.garronia.model.db.LoginDao;
import com.garronia.model.db.ShopDao;
import com.garronia.model.db.ShopDetailRepository;
import com.garronia.menulayout.MainTabActivity;
import com.garronia.modules.ModuleResolver;

import co.graphics.image.util.BitmapLoader;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = MyApplication.class.getSimpleName();
    private static MyApplication instance;
    /**
     * Static and created lazily by getRequestQueue. cancelRequests and cancelAllRequests do
     * nothing while it is still null.
     */
    private static RequestQueue requestQueue;
    private ImageLoader imageLoader;
    public MediaPlayer mediaPlayer;
    public ViewGroup.LayoutParams layoutParams;
    public String goHomeErrorCode = "9999";
    public String loginCode = "1004";
    public String reviewCode = "7011";
    public String memberErrorCode = "9004";
    public boolean htmlDetailEnabled = false;
    public boolean couponEnabled = false;
    public boolean pointEnabled = false;
    public boolean muteNotification = false;
    public String tokenKey = "token";
    public String letzqHostname;
    public String registrationId = "";
    public int shopId;
    //Hostname
    public String apiHostname;
    public String apiHostnameShopping;
    public String apiHostnameChat;
    public String apiHostnamePaymentVerify;
    public String apiHostnameReport;
    public String chatSocketHostname;
    public String letzqSocketHostname;

    public String apiKey;
    public String saltKey;

    //Root product storage
    public String rootProductStorage;

    //Stored data
    public String rootStoragePath;
    public String storagePath;
    /**
     * Static, so one page size is shared by all code in the process.
     */
    public static int pageSize= 10;

    //Theme config
    public Bitmap logoBitmap;
    public Bitmap bannerBitmap;
    public Bitmap backgroundBitmap;
    public int primaryTextColor;
    public int secondaryTextColor;
    public int highlightColor;
    public int navColor;
    public int headerColor;
    public int buttonColor;

    public PaymentSettings themeConfig;
    public AppConfig2 shopInfo;

    public static List<ShippingCountry> shippingCountries;
    public static AppConfig pointSetting;
    public static List<CartItem> cartItems;
    public static List<Promotion> promotions;
    public static Cart cart;

    public String externalStorageFolder;
    public String appVersion;
    public boolean isPreview;
    public String facebookAppId;
    public String gcmSenderId;
    public String youtubeApiKey;

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    private Locale currentLocale = null;

    public void applyLanguage() {
        if (shopInfo == null) {
            return;
        }
        //Load language setting
        SharedPreferences pref = getSharedPreferences("language_garronia", Context.MODE_PRIVATE);
        String language = "no_available";
        // With "th,en" as the list, a saved "en" is kept, while a saved "fr" or no saved value
        // gives "th". Splitting yields zero entries only for text made of commas, such as ",".
        // That case uses the saved value, or "en" if there is none.
        String[] langs = shopInfo.appLang.split(",");
        if (langs.length > 0) {
            String language_default="lang_" + String.valueOf(shopInfo.shopId);
            language = pref.getString(language_default, "no_available");
            boolean contain = false;
            for (int i = 0; i < langs.length; i++) {
                if (langs[i].equals(language)) {
                    contain = true;
                    break;
                }
            }
            if(!contain) {
                language=langs[0];
            }
        } else {
            language = pref.getString("lang_" + String.valueOf(shopInfo.shopId), "en");
        }

        setLanguage(language);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag((Object) TAG);

        // The first attempt waits 60000 ms. Volley grows the timeout by the multiplier on retry,
        // so the single retry waits 120000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1f));
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to TAG, so cancelRequests(TAG) also cancels these
        // requests.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        req.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1f));
        getRequestQueue().add(req);
    }

    private ConnectionListener connectionListener;

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void cancelRequests(Object tag) {

        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public void setLanguage(String language) {
        // Sets both the JVM default locale and the base context's resource configuration, so later
        // string lookups use the new language.
        currentLocale = new Locale(language);
        Locale.setDefault(currentLocale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= 17) {
            config.setLocale(currentLocale);
        } else {
            config.locale = currentLocale;
        }
        Log.i("TAG_DEBUG_LANG", "UPDATE LANGE FIRED");
        if (Build.VERSION.SDK_INT >= 17) {
            // The configuration is applied to the base context resources directly.
            getBaseContext().getResources().
                    updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else {
            getBaseContext().getResources().
                    updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        //Store in preference
        SharedPreferences pref = getSharedPreferences("language_garronia", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Without shop info nothing is stored and the commit writes no change. Otherwise the
        // language is saved under the shop-specific key that applyLanguage reads back.
        if(shopInfo!=null) {
            editor.putBoolean("initial_language_" + String.valueOf(shopInfo.shopId), true);
            editor.putString("lang_" + String.valueOf(shopInfo.shopId), language);
        }
        // commit writes synchronously, so the choice is on disk before this method returns.
        editor.commit();
    }

    public void loadShopConfig(boolean force) {
        // A shop id of 0, which onCreate sets for preview builds, skips loading entirely.
        // Otherwise a reload happens when forced or when shop info or the theme channel is
        // missing.
        if (shopId != 0 && (force || shopInfo==null|| themeConfig == null || themeConfig.channel == null)) {
            //Fetch login config & shop detail
            ModuleResolver.currentMember = LoginDao.loadLogin(this, shopId);
            themeConfig = ShopDetailRepository.loadShopDetail(this, shopId);
            SharedPreferences preferences = getSharedPreferences(MainTabActivity.class.getSimpleName(), 0);
            registrationId = preferences.getString("registration_id", "");
            shopInfo = ShopDao.loadShop(this, shopId);
            if (themeConfig != null && themeConfig.channel != null) {
                // The theme's background file names are resolved inside storagePath, so that path
                // must already be set by onCreate.
                logoBitmap = BitmapLoader.loadBitmap(storagePath + File.separator + themeConfig.channel.topBg);
                bannerBitmap = BitmapLoader.loadBitmap(storagePath + File.separator + themeConfig.channel.contentBg);
                // Colors are stored as RRGGBB hex; subtracting 0x1000000 yields an opaque ARGB value
                try {
                    // For example, "336699" parses to 3368601, and 3368601 - 16777216 = -13408615,
                    // the int form of 0xFF336699. A null value, text that is not hex, or an
                    // eight-digit value such as "FF336699" (too large for parseInt) falls back to
                    // -16777216, which is opaque black.
                    primaryTextColor = (Integer.parseInt(themeConfig.channel.contentTopicColor, 16) - 16777216);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    primaryTextColor = (Integer.parseInt("000000", 16) - 16777216);
                }
                try {
                    secondaryTextColor = (Integer.parseInt(themeConfig.channel.contentDetailColor, 16) - 16777216);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    secondaryTextColor = (Integer.parseInt("000000", 16) - 16777216);
                }
                try {
                    headerColor = (Integer.parseInt(themeConfig.channel.tabFontColor, 16) - 16777216);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    headerColor = (Integer.parseInt("000000", 16) - 16777216);
                }
                try {
                    navColor = (Integer.parseInt(themeConfig.channel.tabFontColorActive, 16) - 16777216);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    navColor = (Integer.parseInt("000000", 16) - 16777216);
                }
                try {
                    buttonColor = (Integer.parseInt(themeConfig.channel.topFontColor, 16) - 16777216);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    buttonColor = (Integer.parseInt("000000", 16) - 16777216);
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the extra dex files before any class in them is loaded. On older Android
        // versions, without this step those classes cannot be found.
        MultiDex.install(this);
    }

    public void reloadConfig() {
        // Unlike the forced load in onCreate, this reloads only when some configuration is still
        // missing.
        loadShopConfig(false);
    }

    public static String DATABASE_NAME = "garronia_v7.2.sqlite";

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    BitmapLruCache shopCache;

    public ImageLoader getImageLoader() {
        // Creates the shared queue first, because the image loader is built on the static
        // requestQueue field.
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, getShopCache());
        }
        return this.imageLoader;
    }

    public BitmapLruCache getShopCache() {
        if (shopCache == null) {
            shopCache = new BitmapLruCache();
        }
        return shopCache;
    }

    public void cancelAllRequests() {
        Log.i("TAG_DEBUG", "CANCEL ALL REQUEST");
        if (requestQueue != null) {
            // The filter accepts every request, so all queued and running requests are cancelled
            // whatever their tag.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public String getCacheImagePath() {
        return storagePath + File.separator + "cache_image.jpg";
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Each of these callbacks reapplies the saved language.
        applyLanguage();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        applyLanguage();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        applyLanguage();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that getInstance, which adapters call while their fields are
        // set up, returns this object.
        instance = this;
        registerActivityLifecycleCallbacks(this);
        //Get local config
        facebookAppId = getString(R.string.facebook_api_app_id);
        gcmSenderId = getString(R.string.gcm_sender_id);
        youtubeApiKey = getString(R.string.youtube_developer_key);
        appVersion = getString(R.string.app_version);
        isPreview=getResources().getBoolean(R.bool.is_app_preview);
        rootProductStorage = getString(R.string.root_product_storage);
        // Preview builds use shop id 0, so loadShopConfig below loads nothing, and applyLanguage
        // then returns early without shop info.
        if(isPreview){
            shopId=0;
            apiKey="apikey";
            externalStorageFolder="garronia";
        }else{
            shopId = getResources().getInteger(R.integer.app_shop_id);
            apiKey = getString(R.string.api_key);
            externalStorageFolder = getString(R.string.external_storage);
        }
        rootStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + rootProductStorage;
        storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + rootProductStorage + File.separator + externalStorageFolder;
        apiHostname = getString(R.string.api_hostname);
        apiHostnameShopping = getString(R.string.api_hostname_shopping);
        apiHostnameChat = getString(R.string.api_hostname_chat);
        apiHostnamePaymentVerify = getString(R.string.api_hostname_payment_verify);
        apiHostnameReport = getString(R.string.api_hostname_report);
        chatSocketHostname = getString(R.string.hostname_socket_chat);
        letzqSocketHostname=getString(R.string.api_letzq_socket_hostname);
        letzqHostname=getString(R.string.api_letzq_hostname);
        saltKey = getString(R.string.salt_key);
        //Config external storage
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + rootProductStorage + File.separator + externalStorageFolder;
        File rootDir = new File(rootPath);
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
        // Must run before applyLanguage, which returns early unless loading has set shopInfo.
        loadShopConfig(true);
        applyLanguage();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
