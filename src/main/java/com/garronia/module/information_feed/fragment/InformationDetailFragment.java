/*
 * Shows one information record: a 3:2 image gallery, the name, and the detail either as HTML in a
 * web view or as plain text. onCreateView takes the record from the fragment arguments, looks up
 * and sets up the views in applyTiledBackground, then loadInfo fetches the full record by uuid or
 * id and bindInfo fills the views. applyTiledBackground has to run first because bindInfo uses the
 * views it finds. Touch listeners on the gallery and the scroll view share touch events between
 * the gallery and the views that contain it.
 */
package com.garronia.module.information_feed.fragment;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.garronia.app.R;
import com.garronia.base.BaseFragment;
import com.garronia.base.adapter.ItemListPagerAdapter;
import com.garronia.model.ApiError;
import com.garronia.model.Information;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class InformationDetailFragment extends BaseFragment {

	private ScrollView scrollView;
	
	private Information info;

	private TextView nameLabel;
	private TextView descriptionLabel;
	private ContentWebView webView;
	private ItemListPagerAdapter imageAdapter;
	
	ViewPager galleryPager;
	LinearLayout galleryContainer;
	PageIndicator indicator;
	
	protected String logTag = InformationDetailFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Restores the record saved by onSaveInstanceState; onCreateView then reads the arguments
		// again and replaces it.
		if (bundle != null && bundle.containsKey("Detail01Fragment:DATA")) {
			info = bundle.getParcelable("Detail01Fragment:DATA");
		}
	}

	Point downPoint = new Point();
	Point upPoint = new Point();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_information_detail, container, false);

		// Coming from the pager this may hold only uuid and id; loadInfo fetches the rest.
		info = getArguments().getParcelable("information");
		
		// Looks up and styles the views, so it has to come before loadInfo binds them.
		applyTiledBackground();
		
		loadInfo();
		
		return rootView;
	}
	
	private void loadInfo() {
		
		String uuid = info.uuid;
		
		// below version 6, the numeric id is used instead of the uuid
		if (app.shopInfo.version < 6) {
			uuid = String.valueOf(info.id);
		}
		
		Log.i("TAG_DEBUG", "INFO UUID: " + uuid);
		
		Information.loadById(getContext(), uuid, logTag, new Information.InformationCallback() {
			
			@Override
			public void onResult(Information information, ApiError error) {
				
				if (error == null) {
					
					// A successful reply with no record leaves info null, and bindInfo then does
					// nothing.
					info = information;

					if (info != null) {
						trackScreen("Info Detail - " + info.name);
					}
					
					bindInfo();
										
				} else {
					
					// The go-home error code closes the screen with a message; any other error
					// shows a retry prompt.
					if (error.code.equals(app.goHomeErrorCode)) {
						
						showErrorAndExit(error.message);
						
						return;
					}
					
					showRetryMessage(error.message);
						
				}
			}
		});
	}

	private void bindInfo() {
		
		// With no record the scroll view's visibility is left as the layout set it.
		if (info == null) {
			return;
		}
		
		scrollView.setVisibility(View.VISIBLE);
		
		// Bind Image
		if (info != null) {
			// Without a gallery the pager gets no adapter.
			if (info.gallery != null) {
				imageAdapter = new ItemListPagerAdapter(getChildFragmentManager(),getActivity(), info.gallery);
				galleryPager.setAdapter(imageAdapter);
			}
		}
		
		nameLabel.setText(info.name);

		if (app.htmlDetailEnabled) {
			
			WebSettings settings = webView.getSettings();
			
		    DisplayMetrics metrics = getResources().getDisplayMetrics();
		    WindowManager wm = (WindowManager) getActivity().getWindowManager();
		    Display d = wm.getDefaultDisplay();
		    
		    int deviceWidth;
		    if (Build.VERSION.SDK_INT >= 13) {
		        Point size = new Point();
		        d.getSize(size);
		        deviceWidth = size.x;
		    } else {
		        deviceWidth = d.getWidth();
		    }
		    
		    String fontFace = "<html> <head> <style ='text/css'> @font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } @font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } body {background: white; margin: 0px; font-family: CustomFont; padding-top: 10px; line-height: 1.2em; font-size: 1.05em;} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>";
		    
		    // detail is placed between the body tags as raw HTML.
		    fontFace += info.detail + "</body></html>";
		    
		    webView.loadDataWithBaseURL("file:///android_asset/", fontFace, "text/html", "utf-8", null);
		    
		} else {

			// In plain mode setText shows detail as it is, including any markup.
			descriptionLabel.setText(info.detail);
			
		}
		
		indicator.setViewPager(galleryPager);
	}
	
	@Override
	protected void applyTiledBackground() {

		super.applyTiledBackground();
		
		webView = (ContentWebView) rootView.findViewById(R.id.webViewDetail);
		
		// A transparent background lets whatever lies behind the web view show through.
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		if (Build.VERSION.SDK_INT >= 11) {
			webView.setLayerType(View.LAYER_TYPE_NONE, null);
		}
		
		galleryPager = (ViewPager) rootView.findViewById(R.id.galleryPager);
		galleryContainer = (LinearLayout) rootView.findViewById(R.id.galleryContainer);
		
		int screenWidth = ScreenUtils.getScreenWidth(getContext());
		ViewGroup.LayoutParams params = galleryContainer.getLayoutParams();
		
		// Height is screen width divided by 1.5 for a 3:2 frame, so a 1080-pixel screen gives 720.
		params.height = (int) ((float) screenWidth / (3f/2f));
		
		galleryContainer.setLayoutParams(params);
		
		indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
		
		galleryPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				 // Disallow the touch request for parent scroll on touch of child view  
		        v.getParent().requestDisallowInterceptTouchEvent(true);  
		        
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	downPoint = new Point((int)event.getX(), (int)event.getY());
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		        	upPoint = new Point((int)event.getX(), (int)event.getY());
		        }
		        
		        // Returning false lets the gallery pager still handle the touch itself.
		        return false;
			}
		});
		
		nameLabel = (TextView) rootView.findViewById(R.id.lblName);
		descriptionLabel = (TextView) rootView.findViewById(R.id.lblDescription);

		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// A touch on the scroll view lets the gallery's ancestors intercept again, undoing
				// the gallery's request so vertical scrolling and page swipes work.
				rootView.findViewById(R.id.galleryPager).getParent().requestDisallowInterceptTouchEvent(false);
				
				return false;
			}
		});
		
		nameLabel.setTextColor(app.primaryTextColor);
		descriptionLabel.setTextColor(app.secondaryTextColor);
		
		// Exactly one of the web view and the label is visible, matching the branch bindInfo
		// takes.
		if (app.htmlDetailEnabled) {
			webView.setVisibility(View.VISIBLE);
			descriptionLabel.setVisibility(View.GONE);
		} else {
			webView.setVisibility(View.GONE);
			descriptionLabel.setVisibility(View.VISIBLE);
		}
	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// info comes from the fragment arguments in onCreateView, but a successful load with no
		// record leaves it null.
		if (info != null) {
			trackScreen("Info Detail - " + info.name);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreate reads back.
		outState.putParcelable("Detail01Fragment:DATA", info);
	}
}
