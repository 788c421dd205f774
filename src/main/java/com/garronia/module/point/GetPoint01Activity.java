/*
 * Scans codes with the camera continuously and sends each new code to UserApi.getPoint to credit
 * points to the current member. A header shows the member's name, point balance and avatar.
 * onCreate reads the layout extras and calls setupToolbar, which binds the views and refreshes the
 * member from the server; it then checks camera permission (request 9002) and starts the scanner.
 * lastCode keeps the same code, seen across many frames, from being sent twice; it is reset to ""
 * on resume and when a generic error dialog is dismissed. The scanner pauses in onPause and
 * resumes in onResume.
 */
package com.garronia.module.point;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.UserApi;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CircularNetworkImageView;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class GetPoint01Activity extends AbstractActivity implements DecoratedBarcodeView.TorchListener {
	private DecoratedBarcodeView scannerView;
	private CircularNetworkImageView avatarView;
	private TextView nameView;
	private TextView pointView;
	private TextView messageView;
	/**
	 * decodeContinuous reports every frame it decodes, so a code is sent only when it differs from
	 * lastCode. On success, the member and header are updated and you_got_point_desc is filled
	 * with the credited points; OK on that message opens the point history.
	 */
	private BarcodeCallback barcodeCallback = new BarcodeCallback() {
		@Override
		public void barcodeResult(BarcodeResult result) {
			if (result.getText() != null && !result.getText().equals(lastCode)) {
				lastCode = result.getText();
				UserApi.getPoint(GetPoint01Activity.this, lastCode, tag, new UserApi.PointCallback() {
					@Override
					public void onResult(UserApi config, int point, ApiError error) {
						if (error == null) {
							ModuleResolver.currentMember = config;
							showMemberInfo();
							showMessage(String.format(Locale.getDefault(), getString(R.string.you_got_point_desc), point), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent(GetPoint01Activity.this, PointHistoryActivity.class);
									startActivity(i);
								}
							});
						} else {
							if (error.code.equals(app.goHomeErrorCode)) {
								showMessageAndGoHome(error.message);
							} else if (error.code.equals(app.memberErrorCode)) {
								showMemberPrompt(error.message);
							} else {
								showMessage(error.message, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Clearing lastCode here lets the user retry the same code
										// after a generic error; after a success it stays set, so
										// the same code is ignored until the next resume.
										lastCode = "";
									}
								});
							}
						}
					}
				});
			}

		}

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {

		}
	};
	private Button scanButton;
	private String lastCode;

	/**
	 * Converts using the physical horizontal dpi over the default density of 160. For example, an
	 * xdpi of 320 turns 230 dp into 460 px.
	 */
	private int dpToPixels(int dp) {
		return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	private void checkCameraPermission() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					9002);
		} else {
			startScanner();
		}
	}

	/**
	 * Hides the library's status text, sets a 230 dp square framing rectangle, and calls resume to
	 * start the camera preview and decoding.
	 */
	private void startScanner() {
		scannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
		scannerView.setTorchListener(this);
		scannerView.decodeContinuous(barcodeCallback);
		scannerView.findViewById(R.id.zxing_status_view).setVisibility(View.GONE);
		BarcodeView barcodeView = (BarcodeView) scannerView.findViewById(R.id.zxing_barcode_surface);
		barcodeView.setFramingRectSize(new Size(dpToPixels(230), dpToPixels(230)));

		scannerView.resume();
	}

	/**
	 * Leaves the views unchanged while no member is signed in. Points are hidden when the shop's
	 * enablePoint is 0; otherwise they are shown with digit grouping, so 1234567 becomes
	 * "1,234,567". The default avatar is used when the member has no image URL.
	 */
	private void showMemberInfo() {
		if (ModuleResolver.currentMember == null) {
			return;
		}
		nameView.setText(String.format("%s %s", ModuleResolver.currentMember.name, ModuleResolver.currentMember.lastname));
		if (app.shopInfo.enablePoint == 0) {
			pointView.setVisibility(View.GONE);
		} else {
			pointView.setVisibility(View.VISIBLE);
			DecimalFormat formatter = new DecimalFormat("#,###,###");
			pointView.setText("Point: " + formatter.format(ModuleResolver.currentMember.point));
		}

		if (ModuleResolver.currentMember.image != null && ModuleResolver.currentMember.image.url != null) {
			avatarView.setImageUrl(ModuleResolver.currentMember.image.url, MyApplication.getInstance().getImageLoader());
		} else {
			Bitmap zero = BitmapFactory.decodeResource(getResources(), R.drawable.member_avatar);
			avatarView.setImageResource(R.drawable.member_avatar);
		}
	}

	@Override
	protected void setupToolbar(){
		super.setupToolbar();
		avatarView = (CircularNetworkImageView) findViewById(R.id.imgMember);
		nameView = (TextView) findViewById(R.id.lblName);
		pointView = (TextView) findViewById(R.id.lblPoint);
		messageView = (TextView) findViewById(R.id.lblMessage);
		scanButton = (Button) findViewById(R.id.btnStartScan);
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
		scanButton.setTypeface(typeFace);
		showMemberInfo();

		// Fresh member data is fetched only for a signed-in member, then the header is redrawn;
		// the error handling matches the scan callback, except that generic errors are only shown.
		if (ModuleResolver.currentMember != null) {
			UserApi.getUserInfo(this, tag, new UserApi.UserInfoCallback() {
				@Override
				public void onResult(UserApi apiConfig, int point, ApiError error) {
					if (error == null) {
						ModuleResolver.currentMember = apiConfig;
						showMemberInfo();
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
	}

	@Override
	public void onTorchOn() {

	}

	@Override
	public void onTorchOff() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_point_01);
		this.tag = GetPoint01Activity.class.getSimpleName();
		// The intent must carry extras; layout_name becomes the toolbar title and part of the
		// analytics name.
		this.layoutCode = getIntent().getExtras().getString("layout_code");
		this.layoutName = getIntent().getExtras().getString("layout_name");
		if (this.redirectedToSplash) {
			return;
		}
		setupToolbar();
		setToolbarTitle(this.layoutName);
		checkCameraPermission();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (scannerView != null) {
			// The scanner view gets the first chance at each key, and the default handling applies
			// when it doesn't consume the key.
			return scannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (scannerView != null) {
			scannerView.pause();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String permissions[], @NonNull int[] grantResults) {
		if (requestCode == 9002) {
			startScanner();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.redirectedToSplash) {
			return;
		}
		// Clearing lastCode on each resume lets a code scanned before leaving be scanned again.
		this.lastCode = "";
		if (scannerView != null) {
			scannerView.resume();
		}
		showMemberInfo();
		// The analytics name is "Get Point" when layoutName is null or empty, and "Menu - "
		// followed by layoutName otherwise.
		setAnalyticsScreen((this.layoutName == null || this.layoutName.equals("") ? "Get Point" : "Menu - " + this.layoutName));
	}
}
