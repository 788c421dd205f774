/*
 * Shows one point-redemption item and lets a signed-in member redeem it. The item comes either as
 * a parcelable "point_item" extra or is fetched by a "ref_id" extra. onCreate calls setupToolbar
 * to bind the views before showDetail or loadItem fills them. Redeeming passes a confirm dialog,
 * then calls redeem straight away with an empty code, or first opens a barcode reader whose result
 * comes back through onActivityResult. A long-press on the image can save it:
 * requestSavePermission asks for storage permission, then a SavePhotoTask thread writes the file.
 * Closing either finishes the activity or, when it is alone in its task, restarts at the splash
 * screen.
 */
package com.garronia.module.point;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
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
import com.garronia.model.PointItem;
import com.garronia.model.UserApi;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.member.Member01Activity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.BarcodeReaderActivity;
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
	/**
	 * Set only when the activity is opened with a "ref_id" extra; closeAction uses its presence to
	 * choose between a plain finish and the splash restart.
	 */
	private String refId;
	/**
	 * Stays null until the parcel or the fetch supplies it; showDetail, refresh and onResume all
	 * test for null first.
	 */
	private PointItem pointItem;
	private TextView nameView;
	private TextView dateView;
	private ContentWebView descriptionView;
	private NetworkImageView imageView;
	private TextView pointView;
	private Button actionButton;
	private ScrollView scrollView;
	private View layoutButton;


	/**
	 * Sends the redeem request with the given code, which is a scanned value or "" for items that
	 * need no scan. On success the returned member replaces ModuleResolver.currentMember so other
	 * screens see the new state, and a success dialog leads to PointHistoryActivity. On failure
	 * the error code picks the handling: the go-home code leaves the screen, the member code
	 * prompts for membership, and any other code shows the message.
	 */
	private void redeem(String code) {
		UserApi.redeemPoint(this, code, pointItem.uuid, tag, new UserApi.RedeemPointCallback() {
			@Override
			public void onResult(UserApi config, int point, ApiError error) {
				if (error == null) {
					ModuleResolver.currentMember = config;
					AlertDialog.Builder alert = new AlertDialog.Builder(Detail01Activity.this);
					LayoutInflater inflater = getLayoutInflater();
					alert.setView(inflater.inflate(R.layout.alert_redeem_point_success, null));
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(Detail01Activity.this, PointHistoryActivity.class);
							startActivity(i);
						}
					});
					// The dialog can't be cancelled or dismissed by an outside touch, so OK is the
					// only way out and the user always ends up on the history screen.
					alert.setCancelable(false);
					AlertDialog alertDialog = alert.create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();

					// The dialog's button views exist only after show(), so the lookup comes after
					// it and is null-checked before the font and size are applied.
					Button btn = (Button) alertDialog.findViewById(android.R.id.button1);
					if (btn != null) {
						Typeface typeFace = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
						btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
						btn.setTypeface(typeFace);
					}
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

	/**
	 * Fills the views from pointItem and makes visible the scroll area and button bar that
	 * onCreate hides on the ref_id path. It does nothing while no item is loaded.
	 */
	private void showDetail() {
		if (pointItem == null) {
			return;
		}
		scrollView.setVisibility(View.VISIBLE);
		layoutButton.setVisibility(View.VISIBLE);
		nameView.setText(pointItem.name);
		{

			// The expiry is expected as "yyyy-MM-dd" and is shown as "MMM dd, yyyy" in the default
			// locale; if parsing fails, the raw string is shown after the same label.
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
			try {
				Date date = inputFormat.parse(pointItem.dateUseExpire);
				dateView.setText(getString(R.string.expired_date_field) + ": " + outputFormat.format(date));
			} catch (ParseException e) {
				dateView.setText(getString(R.string.expired_date_field) + ": " + pointItem.dateUseExpire);
				e.printStackTrace();
			}
		}
		pointView.setText(String.format(Locale.getDefault(), "Point: " + String.valueOf(pointItem.point)));
		imageView = (NetworkImageView) findViewById(R.id.imgView);
		// The image height follows the screen width at a 3:2 ratio. For example, a width of 1080
		// px gives 1080 / 1.5 = 720 px, and the int cast drops any fraction.
		int width = ScreenUtils.getScreenWidth(this);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		float ratio = 1.5f;
		int height = (int) (((float) width) / ratio);
		params.height = height;
		imageView.setLayoutParams(params);

		// Long-press saving is offered only when the shop's canSaveImage is 1; after the user
		// confirms, it goes through the permission check before saving.
		if (app.shopInfo.canSaveImage == 1) {
			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					showConfirm(getString(R.string.save_photo_ask), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							requestSavePermission();
						}
					});
					return true;
				}
			});
		}

		// A fitImage of 1 shows the whole picture inside the frame; any other value crops it to
		// fill the frame.
		if (pointItem.fitImage == 1) {
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		if (pointItem.image != null) {
			// set image to imageview
			imageView.setImageUrl(pointItem.image.url, MyApplication.getInstance().getImageLoader());
		} else {
			imageView.setImageResource(R.drawable.noimage_3column);
		}

		WebSettings ws = descriptionView.getSettings();
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		int widthPixels;
		if (android.os.Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			display.getSize(size);
			widthPixels = size.x;
		} else {
			widthPixels = display.getWidth(); // deprecated
		}
		String html = "<html> <head> <style ='text/css'> @font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } @font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } body {background: white; margin: 0px; font-family: 'CustomFont'; padding-top: 10px; line-height: 1.2em; font-size: 1.05em} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>"
			+ this.pointItem.detail
			+ "</body></html>";
		descriptionView.loadDataWithBaseURL("file:///android_asset/", html,
			"text/html", "utf-8", null);
	}

	/**
	 * Saves the BitmapDrawable the image view currently holds, which is the loaded picture or the
	 * placeholder. Before either is shown, it says the photo cannot be saved.
	 */
	private void saveImage() {
		if (!(imageView.getDrawable() instanceof BitmapDrawable)) {
			showInfo(getString(R.string.photo_cannot_saved));
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		SavePhotoTask savePhotoTask = new SavePhotoTask(bitmap);
		savePhotoTask.start();
	}

	/**
	 * Below API 23, storage permission is granted at install, so saving starts at once. From API
	 * 23 on, the permission is checked at runtime and requested with code 9000 if missing;
	 * onRequestPermissionsResult answers that request.
	 */
	private void requestSavePermission() {
		if (android.os.Build.VERSION.SDK_INT < 23) {
			this.saveImage();
		} else {
			int checkAlbumPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (checkAlbumPermission == PackageManager.PERMISSION_GRANTED) {
				this.saveImage();
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					9000);
			}
		}
	}

	/**
	 * Fetches the item by refId. With no error and a non-null item, it records the analytics
	 * screen and reveals the content through showDetail; a null item with no error leaves the
	 * content hidden. Errors either send the user home or offer a retry, and refresh reloads the
	 * item while pointItem is still null.
	 */
	private void loadItem() {
		PointItem.fetchById(this, this.refId, tag, new PointItem.ItemCallback() {
			@Override
			public void onResult(PointItem item, ApiError error) {
				if (error == null) {
					pointItem = item;
					if (pointItem != null) {
						setAnalyticsScreen("Point Redemption Item Detail - " + pointItem.name);
						showDetail();
					}
				} else {
					if (error.code.equals(app.goHomeErrorCode)) {
						showMessageAndGoHome(error.message);
					} else {
						showRetry(error.message);
					}
				}
			}
		});
	}

	private void redeemWithoutCode() {
		redeem("");
	}

	/**
	 * With no signed-in member, this opens Member01Activity instead of redeeming. Otherwise, after
	 * the user confirms, an item with isScanUse 1 opens BarcodeReaderActivity with request code
	 * 1000, and any other item is redeemed without a code.
	 */
	public void clickAction(View v) {
		// call redeem point api
		if (ModuleResolver.currentMember == null) {
			// open member module
			startActivity(new Intent(this, Member01Activity.class));
		} else {
			showConfirm(getString(R.string.redeem_point_confirm_desc), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (pointItem.isScanUse == 1) {
						Intent intent = new Intent(Detail01Activity.this, BarcodeReaderActivity.class);
						intent.putExtra("layout_name", getString(R.string.redeem_point));
						startActivityForResult(intent, 1000);
					} else {
						redeemWithoutCode();
					}
				}
			});
		}
	}

	/**
	 * With no refId, the activity simply finishes. With one, it checks whether it is the only
	 * activity in its task: it uses isTaskRoot on API 21+ and the top running task's activity
	 * count below that. If it is alone, it starts SplashActivity with task-clearing flags instead
	 * of leaving the app; otherwise it finishes.
	 */
	public void closeAction(View v) {
		if (refId == null || refId.isEmpty()) {
			finish();
		} else {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				if (isTaskRoot()) {
					Intent intent = new Intent(this, SplashActivity.class);
					if (Build.VERSION.SDK_INT < 11) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					} else {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
					startActivity(intent);
				} else {
					finish();
				}
			} else {
				// The first entry of getRunningTasks is the task in front, which here is this
				// activity's own task.
				if (am.getRunningTasks(10).get(0).numActivities == 1) {
					Intent intent = new Intent(this, SplashActivity.class);
					if (Build.VERSION.SDK_INT < 11) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					} else {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
					startActivity(intent);
				} else {
					finish();
				}
			}
		}
	}

	/**
	 * Binds and styles the views that showDetail and loadItem rely on, so it must run after
	 * setContentView and before them. If the shop info, theme config or its channel is missing, it
	 * restarts the app at SplashActivity with the task cleared.
	 */
	@Override
	protected void setupToolbar(){
		super.setupToolbar();
		descriptionView = (ContentWebView) findViewById(R.id.webViewDetail);
		// A fully transparent background lets the layout behind the web view show through.
		descriptionView.setBackgroundColor(0x00000000);
		actionButton = (Button) findViewById(R.id.btnAction);
		if (Build.VERSION.SDK_INT >= 11) {
			descriptionView.setLayerType(View.LAYER_TYPE_NONE, null);
		}
		nameView = (TextView) findViewById(R.id.lblName);
		dateView = (TextView) findViewById(R.id.lblDate);
		pointView = (TextView) findViewById(R.id.lblPoint);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		layoutButton = findViewById(R.id.layoutButton);
		nameView.setTextColor(app.primaryTextColor);
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
		actionButton.setTypeface(typeFace);

		if (app.shopInfo == null || app.themeConfig == null || app.themeConfig.channel == null) {
			Intent intent = new Intent(Detail01Activity.this, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the barcode reader started by clickAction. A result starting with "http" is read
		// as a URL and reduced to its redeem_code query parameter, so a query of redeem_code=AB12
		// yields "AB12". A missing parameter gives null, and both null and an empty value skip the
		// redeem.
		if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				String content = data.getStringExtra("content"); // returns you barcode scanned value such as QR Code or barcode

				if (content.startsWith("http")) {
					Uri uri = Uri.parse(content);
					content = uri.getQueryParameter("redeem_code");
				}

				if (content != null && !content.equals("")) {
					redeem(content);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back goes through closeAction, so the back key and the close button behave the same.
		closeAction(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_item_detail);
		// Every API call in this class passes tag along with the request.
		this.tag = Detail01Activity.class.getSimpleName();
		// When the base class has already sent the user to the splash screen, no views are set up.
		if (this.redirectedToSplash) {
			return;
		}
		setupToolbar();
		setToolbarTitle(getString(R.string.point_item_detail));
		// check if has refId in parameter
		Bundle extras = getIntent().getExtras();
		// With no extras at all, nothing is shown or loaded.
		if (extras != null) {
			if (extras.containsKey("point_item")) {
				this.pointItem = extras.getParcelable("point_item");
				showDetail();
			} else {
				this.refId = extras.getString("ref_id");
				// Content stays hidden until loadItem delivers the item and showDetail
				// reveals it.
				scrollView.setVisibility(View.GONE);
				layoutButton.setVisibility(View.GONE);
				loadItem();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String permissions[], @NonNull int[] grantResults) {
		// The request code 9000 matches requestSavePermission; the image is saved only when the
		// first result is a grant.
		if (requestCode == 9000) {
			if (grantResults.length > 0
			    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveImage();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.redirectedToSplash) {
			return;
		}
		// The analytics screen is reported again on each resume once the item is known.
		if (this.pointItem != null) {
			setAnalyticsScreen("Point Redemption Item Detail - " + this.pointItem.name);
		}
		UserApi user = ModuleResolver.currentMember;
		actionButton.setText(R.string.redeem_point);
	}

	@Override
	public void refresh(View view) {
		// Reloads only while no item has arrived, which covers the retry after a failed fetch.
		if (this.pointItem == null) {
			loadItem();
		}
	}

	/**
	 * Runs off the main thread and writes the bitmap as a PNG with a random 10-character name. The
	 * folder is built from the external storage root plus the application's rootProductStorage and
	 * externalStorageFolder. The image is also inserted through MediaStoreHelper. The progress HUD
	 * is shown and dismissed through runOnUiThread, because run executes on this worker thread.
	 */
	private class SavePhotoTask extends Thread {
		private Bitmap bitmap;
		private KProgressHUD progressHud;

		public SavePhotoTask(Bitmap bitmap) {
			this.bitmap = bitmap;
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
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressHud.show();
				}
			});
			MyApplication application = (MyApplication) getApplication();
			File externalStorage = Environment.getExternalStorageDirectory();
			File myDir = new File(externalStorage.getAbsolutePath() + File.separator
			                      + application.rootProductStorage
			                      + File.separator
			                      + application.externalStorageFolder);
			if (!myDir.exists()) {
				myDir.mkdirs();
			}
			String random = RandomUtil.randomString(10);
			File file = new File(myDir, random + ".png");
			FileOutputStream out = null;
			boolean succeed = false;
			try {
				out = new FileOutputStream(file);
				// PNG is lossless, so Android ignores the quality value of 70 for this format.
				bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
				out.flush();
				out.close();
				// succeed records only that the file was written; the steps after it in the try
				// block don't change the outcome message.
				succeed = true;
				File directory = Environment.getExternalStorageDirectory();
				if (directory != null) {
					File cameraDirectory = new File(directory, "DCIM/Camera");
					if (!cameraDirectory.exists()) {
						cameraDirectory.mkdirs();
					}
				}
				MediaStoreHelper.insertImage(getContentResolver(), bitmap, "", "");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The HUD is dismissed in both cases, and the message reports whether the file write
			// succeeded.
			if (succeed) {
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
}
