/*
 * Shows the main menu as a list built from app.themeConfig.primaryOptions over a background image
 * from app.storagePath, and turns a tap on a row into an Intent. When the theme data is missing,
 * onCreate sends the user back to SplashActivity. Otherwise it initialises ModuleResolver, starts
 * push registration when Play services are available, and calls setupToolbar, which builds the
 * list and its click handling. MenuAdapter reads the shared app state on every call and gives each
 * row a badge, driven by item feature codes and a count in default SharedPreferences. Receivers
 * registered in onResume and removed in onPause redraw the list.
 */
package com.garronia.menulayout;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.nekocode.badge.BadgeDrawable;
import co.graphics.image.util.BitmapLoader;
import co.graphics.image.util.BitmapUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.TabItem;
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LineRightMenuLayoutActivity extends AbstractActivity {

	private ListView listView;
	/**
	 * Created in setupToolbar, so it stays null when onCreate returns early; onResume checks it
	 * for null before refreshing.
	 */
	private MenuAdapter adapter;

	/**
	 * Holds a full tel: URI set by the click handler before requestCallPermission; callPhone reads
	 * it, including when it runs later from the permission result.
	 */
	private String phoneNumber;

	/**
	 * Registered for the chat_broadcast_receiver action in onResume and removed in onPause; it
	 * only redraws the list, so getView recomputes every badge.
	 */
	BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Adds an empty ImageView to a row, sized by icon_badge_size and pinned to the top-right
	 * corner of the row's icon. The negative margins push it past that corner; at density 2.0 it
	 * moves 8 px up and 16 px right. Its image and visibility are set later by getView and
	 * updateBadge.
	 */
	private ImageView addBadgeView(RelativeLayout rootView) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		ImageView badgeView = new ImageView(this);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int imageSize = (int) getResources().getDimension(R.dimen.icon_badge_size);

		RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(imageSize, imageSize);
		iconParam.addRule(RelativeLayout.ALIGN_TOP, R.id.imgItem);
		iconParam.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imgItem);
		iconParam.setMargins(0, (int) (-4 * metrics.density), (int) (-8 * metrics.density), 0);

		badgeView.setLayoutParams(iconParam);
		rootView.addView(badgeView);

		return badgeView;
	}

	/**
	 * Reads the badge_notification count. When it is positive, that number is drawn as the image
	 * and visibility is left as the caller set it; when it is zero or absent, the view is hidden.
	 * getView calls this last, so a zero count hides the badge even where the feature checks made
	 * it visible.
	 */
	private void updateBadge(ImageView badgeView) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		if(sharedPreferences.getInt("badge_notification", 0) > 0) {
			BadgeDrawable.Builder badgeDrawableBuilder = new BadgeDrawable.Builder()
					.type(BadgeDrawable.TYPE_NUMBER)
					.number(sharedPreferences.getInt("badge_notification", 0))
					.padding(
							getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
							getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
							getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
							getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
							0.0F);

			badgeView.setImageDrawable(badgeDrawableBuilder.build());
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

	String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_line_right);

		title = app.gcmSenderId;

		// If the menu data is not loaded yet, control goes back to the splash screen. The early
		// return matters because setupToolbar and the adapter read app.themeConfig.channel and
		// app.themeConfig.primaryOptions.
		if(app.themeConfig == null || app.themeConfig.channel == null || app.themeConfig.primaryOptions == null) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			return;
		}

        // Runs before setupToolbar installs the click handler, which later uses findModuleClass
        // and currentMember.
        ModuleResolver.init(this);

		registrationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SharedPreferences sharedPreferences =
						PreferenceManager.getDefaultSharedPreferences(context);
				boolean isSuccess = sharedPreferences.getBoolean("sentTokenToServer", false);
			}
		};

		// The registration service starts only when Play services report success; otherwise
		// checkPlayServices has already shown a dialog or finished the activity.
		if (checkPlayServices()) {
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}

		setupToolbar();

	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. For an error the user can resolve, it shows
	 * the library's error dialog with request code 9000 and keeps the activity open. For any other
	 * error it finishes the activity. Both failure paths return false.
	 */
	private boolean checkPlayServices() {
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (code != ConnectionResult.SUCCESS) {
			if (GoogleApiAvailability.getInstance().isUserResolvableError(code)) {
				GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9000)
						.show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	private BroadcastReceiver registrationReceiver;

	@Override
	protected void onPause() {
		// These calls undo the registrations made in onResume; Context.unregisterReceiver throws
		// if the chat receiver is not registered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
		unregisterReceiver(chatReceiver);
		super.onPause();
	}

	/**
	 * Calls at once when CALL_PHONE is already granted. Otherwise it asks for the permission with
	 * request code 9001, and onRequestPermissionsResult makes the call attempt once the user
	 * answers.
	 */
	private void requestCallPermission() {
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, 9001);
		} else {
			callPhone();
		}
	}

	private void callPhone() {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
			// The permission is checked again because this also runs after the permission dialog,
			// whatever the user chose; a denial ends here with the toast.
			if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
				return;
			}

			startActivity(callIntent);
		} catch (Exception activityException) {
			// to handle android.content.ActivityNotFoundException
			Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Any result for 9001 goes to callPhone, which itself checks whether the permission was
		// granted.
		if(requestCode == 9001) {
			callPhone();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
		registerReceiver(chatReceiver, new IntentFilter("chat_broadcast_receiver"));

		// Refreshing here lets the badges reflect counts that changed while the activity was
		// paused.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}

		setAnalyticsScreen("Homepage");
	}

	@Override
	protected void setupToolbar() {
		super.setupToolbar();

		final ImageView screenView = (ImageView) findViewById(R.id.screenImageView);
		// The loaded bitmap is stored in app.backgroundBitmap. On Lollipop and later, its dominant
		// colour darkened by 0.3 becomes the status bar colour; a null bitmap leaves the status
		// bar unchanged.
		app.backgroundBitmap = BitmapLoader.loadBitmap(app.storagePath + "/" + app.themeConfig.channel.contentImage);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && app.backgroundBitmap != null) {
			getWindow().setStatusBarColor(BitmapUtils.darkenColor(BitmapUtils.getDominantColor(app.backgroundBitmap), 0.3F));
		}

		final ImageView whiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
		// The footer view is hidden when isWhiteLabel is 1; otherwise it is shown and opens a
		// fixed web page in an external viewer.
		if (app.shopInfo.isWhiteLabel == 1) {
			whiteLabel.setVisibility(View.GONE);
		} else {
			whiteLabel.setVisibility(View.VISIBLE);
			whiteLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appbuilder.example"));
					startActivity(intent);
				}
			});
		}
		screenView.setImageBitmap(app.backgroundBitmap);

		listView = (ListView) findViewById(R.id.listView);

		adapter = new MenuAdapter(this);
		listView.setAdapter(adapter);
		// A tap is handled in one of three ways. Feature 29 items act directly on the type and
		// value in their JSON parameter. Some items need a logged-in member and redirect to the
		// Member01Activity module when there is none. All other items start the module Activity
		// named by the layout code.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final TabItem tabItem = adapter.getItemAt(position);
				// Feature 29 items never reach the layout-code routing below, because the return
				// after the try also runs when the parameter is not valid JSON. A type other than
				// the six handled here does nothing beyond the logged event.
				if(tabItem.tabFeature == 29) {
					try {
						JSONObject tabParam = new JSONObject(tabItem.tabParameter);
						String linkValue = tabParam.optString("value");
						logFirebaseEvent("ui_action", tabParam.optString("type"), linkValue);
						//Link
						if(tabParam.optString("type").equals("calling")) {
							// The number is kept in the field because the call may happen later,
							// from onRequestPermissionsResult.
							phoneNumber = "tel:" + linkValue;
							requestCallPermission();
						} else if(tabParam.optString("type").equals("dial")) {
							try {
								String uri = "tel:" + linkValue;
								Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
								startActivity(dialIntent);
							} catch (Exception activityException) {
								// to handle android.content.ActivityNotFoundException
								Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
							}
						} else if(tabParam.optString("type").equals("email")) {
							// Uri.fromParts puts the address in the mailto scheme-specific part,
							// and the chooser lets the user pick a mail app.
							Intent intent2 = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
									"mailto",linkValue, null));
							startActivity(Intent.createChooser(intent2, "Send email..."));
						} else if(tabParam.optString("type").equals("website")) {
							Intent i = new Intent(LineRightMenuLayoutActivity.this, WebsiteActivity.class);
							i.putExtra("website_url", linkValue);
							i.putExtra("layout_name", tabItem.tabName);
							startActivity(i);
						} else if(tabParam.optString("type").equals("browser")) {
							String url = linkValue;
							if(!url.startsWith("http")) {
								url = "http://" + url;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} else if(tabParam.optString("type").equals("line")) {
							// The value is substituted into a fixed profile URL template and
							// opened in an external viewer.
							String url = "http://line.me/ti/p/%s";
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(url, linkValue)));
							startActivity(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return;
				}
				String[] param = tabItem.layoutCode.split(",");

				// set when the layout code starts with a part that is skipped
				boolean flag = false;
				// Category layouts set flag when the parameter's comma-separated category list
				// holds exactly one entry other than 0, or is empty; the first layout-code part is
				// then skipped. Example: layoutCode ProductCategory,Product01,7 with category 5
				// gives class Product01Activity and layout_code 7. With category 0 or 1,2, flag
				// stays false, giving class ProductCategoryActivity and layout_code Product01,7. A
				// parameter without a category key throws, and flag stays false.
				if(tabItem.layoutCode.toLowerCase().contains("productcategory") ||
						tabItem.layoutCode.toLowerCase().contains("informationcategory") ||
						tabItem.layoutCode.toLowerCase().contains("ebookcategory") ||
						tabItem.layoutCode.toLowerCase().contains("eventcategory") ||
						tabItem.layoutCode.toLowerCase().contains("radiocategory") ||
						tabItem.layoutCode.toLowerCase().contains("newscategory") ||
						tabItem.layoutCode.toLowerCase().contains("locationcategory") ||
						tabItem.layoutCode.toLowerCase().contains("contactuscategory") ||
						tabItem.layoutCode.toLowerCase().contains("videocategory") ||
						tabItem.layoutCode.toLowerCase().contains("pointcategory")) {
					if(!(tabItem.tabParameter == null || tabItem.tabParameter.equals(""))) {
						try {
							JSONObject jsonObject = new JSONObject(tabItem.tabParameter);
							String category = jsonObject.getString("category");
							String[] categoryLit = category.split(",");
							if((categoryLit.length == 1 && !categoryLit[0].equals("0")) ||
									categoryLit.length == 0) {
								param = tabItem.layoutCode.split(",");
								flag = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if(tabItem.layoutCode.toLowerCase().contains("letzqbranch")) {
					// letzqbranch layouts need a current member; without one, the member module
					// opens instead and the tap ends here.
					if(ModuleResolver.currentMember == null) {
						Intent i = new Intent().setClassName(LineRightMenuLayoutActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
						i.putExtra("layout_name", "Member");
						startActivity(i);
						return;
					}
					if(!(tabItem.tabParameter == null || tabItem.tabParameter.equals(""))) {
						try {
							JSONObject jsonObject = new JSONObject(tabItem.tabParameter);
							String branch = jsonObject.getString("branch");
							String[] branchLit = branch.split(",");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					param = tabItem.layoutCode.split(",");
				}

				String layoutParam = "";
				// Joins the parts after the class-name part with commas. Product01,12,3 gives
				// layout_code 12,3 and a code with no commas gives an empty layout_code.
				for (int i = flag ? 2 : 1; i < param.length; i++) {
					if(!layoutParam.equals("")) {
						layoutParam += ",";
					}
					layoutParam += param[i];
				}

				if (param[flag ? 1 : 0].toLowerCase().equals("website")) {
					boolean isOutside = false;
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(tabItem.tabParameter);
						isOutside = jsonObject.optInt("outside", 0) == 1;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(isOutside) {
						String url = jsonObject.optString("url");
						if(!url.startsWith("http")) {
							url = "http://" + url;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return;
					}
				} else if(param[flag ? 1 : 0].toLowerCase().equals("getpoint01")) {
					// getpoint01 layouts also need a current member and send the user to the
					// member module when there is none.
					if(ModuleResolver.currentMember == null) {
						Intent i = new Intent().setClassName(LineRightMenuLayoutActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
						i.putExtra("layout_name", "Member");
						startActivity(i);
						return;
					}
				}
				// The class name comes from ModuleResolver.findModuleClass, given the class-name
				// part plus Activity. The whole parameter JSON is passed as layout_param, next to
				// the shortened layout_code.
				Intent i = new Intent().setClassName(LineRightMenuLayoutActivity.this, ModuleResolver.findModuleClass(param[flag ? 1 : 0] + "Activity"));
				i.putExtra("layout_code", layoutParam);
				i.putExtra("layout_name", tabItem.tabName);
				i.putExtra("layout_param", tabItem.tabParameter);
				startActivity(i);
			}
		});
	}

	/**
	 * Reads app.themeConfig.primaryOptions on every call, so notifyDataSetChanged picks up the
	 * current list; getView reuses rows through a ViewHolder kept as the view tag.
	 */
	private class MenuAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MenuAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public TabItem getItemAt(int position) {
			return app.themeConfig.primaryOptions.get(position);
		}

		@Override
		public int getCount() {
			return app.themeConfig.primaryOptions.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@TargetApi(16)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Only a new row gets its badge view and background; recycled rows keep both, and only
			// their text, icon and badge state are updated below.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.cell_menulayout_line, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.label = (TextView) convertView.findViewById(R.id.lblItem);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.imgItem);
				viewHolder.root = (RelativeLayout) convertView.findViewById(R.id.rootView);
				viewHolder.badge = addBadgeView(viewHolder.root);

				if(app.themeConfig.channel.menuBackgroundActive == 1) {
					LayerDrawable backgroundShape = (LayerDrawable) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? ContextCompat.getDrawable(LineRightMenuLayoutActivity.this, R.drawable.bg_menu_line) : getResources().getDrawable(R.drawable.bg_menu_line));
					if(viewHolder.root != null) {
						if (backgroundShape != null) {
							GradientDrawable bgItem = (GradientDrawable) backgroundShape.findDrawableByLayerId(R.id.bgColor);
							// The alpha fraction becomes two hex digits. For example, 0.5 rounds
							// 127.5 to 128, giving 80, and 0.02 gives 5, which is padded to 05.
							// With a six-digit menuBackgroundColor, the parsed string has the form
							// #AARRGGBB.
							String alphaHex = Integer.toHexString((int) Math.round(app.themeConfig.channel.menuBackgroundAlpha * 255.0));
							if (alphaHex.length() == 0) {
								alphaHex = "00";
							} else if (alphaHex.length() == 1) {
								alphaHex = "0" + alphaHex;
							}
							bgItem.setColor(Color.parseColor("#" + alphaHex + app.themeConfig.channel.menuBackgroundColor));
						}
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							//noinspection deprecation
							viewHolder.root.setBackgroundDrawable(backgroundShape);
						} else {
							viewHolder.root.setBackground(backgroundShape);
						}
					}
				} else {
					// When menuBackgroundActive is not 1, the same shape is kept but made fully transparent
					// with a zero-width stroke.
					LayerDrawable backgroundShape = (LayerDrawable) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? ContextCompat.getDrawable(LineRightMenuLayoutActivity.this, R.drawable.bg_menu_line) : getResources().getDrawable(R.drawable.bg_menu_line));
					if(viewHolder.root != null) {
						GradientDrawable bgItem = (GradientDrawable) backgroundShape.findDrawableByLayerId(R.id.bgColor);
						bgItem.setColor(Color.TRANSPARENT);
						bgItem.setStroke(0, Color.TRANSPARENT);
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							//noinspection deprecation
							viewHolder.root.setBackgroundDrawable(backgroundShape);
						} else {
							viewHolder.root.setBackground(backgroundShape);
						}
					}
				}
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			TabItem tabItem = getItemAt(position);
			viewHolder.label.setText(tabItem.tabName);
			viewHolder.label.setTextColor(app.headerColor);

			viewHolder.icon.setImageBitmap(BitmapLoader.loadBitmap(app.storagePath + "/" + tabItem.tabInactiveIcon));

			// The badge starts hidden because a recycled row keeps the visibility left by its
			// previous item.
			viewHolder.badge.setVisibility(View.GONE);

			// Feature 41 rows always show the badge. Feature 18 rows show it when any secondary
			// option has feature 41. Feature 10 rows check only the secondary options whose
			// groupName matches their category, or all of them when the parameter has no category.
			if(tabItem.tabFeature == 41) {
				viewHolder.badge.setVisibility(View.VISIBLE);
			} else if(tabItem.tabFeature == 18) {
				boolean visible = false;
				for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++) {
					TabItem item = app.themeConfig.secondaryOptions.get(i);
					visible = item.tabFeature == 41;
					if (visible) {
						break;
					}
				}
				if(visible) {
					viewHolder.badge.setVisibility(View.VISIBLE);
				}
			} else if(tabItem.tabFeature == 10) {
				List<TabItem> items = new ArrayList<TabItem>();
				try {
					String category = null;

					// A parameter that is not valid JSON leaves items empty, so the check below
					// finds no feature 41 item.
					JSONObject jsonObject = new JSONObject(tabItem.tabParameter);
					if(jsonObject.has("category")) {
						category = jsonObject.getString("category");
						for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++) {
							TabItem item = app.themeConfig.secondaryOptions.get(i);
							if(item.groupName.equals(category)) {
								items.add(item);
							}
						}
					} else {
						items = app.themeConfig.secondaryOptions;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				boolean visible = false;
				for (int i = 0; i < items.size(); i++) {
					TabItem item = items.get(i);
					visible = item.tabFeature == 41;
					if (visible) {
						break;
					}
				}
				if(visible) {
					viewHolder.badge.setVisibility(View.VISIBLE);
				}
			}
			updateBadge(viewHolder.badge);

			// The tag is set on every call, which is also how a new row's holder is stored for
			// later reuse.
			convertView.setTag(viewHolder);
			return convertView;
		}

		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			public TextView label;
			public ImageView icon;
			public ImageView badge;
			public RelativeLayout root;
		}
	}
}
