/*
 * Shows a fixed set of categories as a single column of full-width cells. The category ids come
 * from the "category" field of the JSON passed in the "layout_param" extra. onCreate reads the
 * intent extras, builds the toolbar and grid through setupToolbar, and starts the category fetch
 * through refresh. It then adds a cart view if the shop allows ordering and loads the cart into
 * MyApplication's static fields. The adapter reads the activity's categories list, so refresh
 * appending to it and calling notifyDataSetChanged is what fills the grid. Tapping a cell opens
 * the activity named by the first comma-separated segment of layoutCode, passing on the remaining
 * segments and the tapped category.
 */
package com.garronia.module.product_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.AppConfig;
import com.garronia.model.ApiError;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Category;
import com.garronia.model.Promotion;
import com.garronia.model.ShippingCountry;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.product_feed.ProductSearchActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategory05Activity extends AbstractActivity {
	
	
    private StaggeredGridView        gridView;
    
    private CategoryItemAdapter      adapter;
    /**
     * Read by index from the adapter; refresh only appends to it and never clears it.
     */
    private List<Category> categories = new ArrayList<Category>();
    private CartView headerView;
    /**
     * Raw JSON text from the "layout_param" extra; refresh parses its "category" field.
     */
    private String layoutParam;

    /**
     * Looks up views in the inflated content, so it must run after setContentView. It also creates
     * the adapter that refresh's callback uses.
     */
    @Override
    protected void setupToolbar() {

        super.setupToolbar();
        
        // Inherited field, pointed at the network-failure layout of this screen's content view.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
		
		adapter      = new CategoryItemAdapter(this);
		gridView     = (StaggeredGridView) findViewById(R.id.grid);
		// One column, so every cell is the full screen width.
		gridView.setColumnCount(1);
        gridView.setAdapter(adapter);

        setToolbarTitle(layoutName);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);
        
        tag = ProductCategory05Activity.class.getSimpleName();
        
        // The launching intent must carry extras, because getExtras() is dereferenced without a
        // check.
        this.layoutCode = this.getIntent().getExtras().getString("layout_code");
        this.layoutName = this.getIntent().getExtras().getString("layout_name");

        this.layoutParam = this.getIntent().getExtras().getString("layout_param");
        
        // When redirectedToSplash is set, the rest of setup is skipped, including both network
        // calls.
        if (redirectedToSplash) return;
        
        setupToolbar();
        
        // Runs after setupToolbar because its callback notifies the adapter created there.
        this.refresh(null);
        
        // the cart view is shown when either ordering flag is set
        if(app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1){
        	
	    	headerView = new CartView(this);
			((ViewGroup)findViewById(R.id.rootLayout)).addView(headerView);
        }
        
        // This cart fetch runs independently of the category fetch. Its results replace app-wide
        // static fields, and the cart view's total is updated only if that view was created above.
        Cart.getCart(this, false, tag, new Cart.CartCallback() {
			@Override
			public void onCart(Cart appCfg, List<CartItem> menuMainArr, List<Promotion> promotionArr,
					List<ShippingCountry> countryArr, String sIdForIsNew, AppConfig shopSetting,
					ApiError error) {
                if (error == null) {
                	
			        MyApplication.cart = appCfg;
			        MyApplication.cartItems = menuMainArr;
			        MyApplication.promotions = promotionArr;
			        // The country list from the cart call is stored in MyApplication.shippingCountries,
			        // not in this screen's own categories list.
			        MyApplication.shippingCountries = countryArr;
			        MyApplication.pointSetting = shopSetting;
			        if(MyApplication.cart != null && headerView != null)
			        	headerView.setTotalQuantity(MyApplication.cart.totalQuantity);
                } else {
        			// The go-home code leads home, the member code shows a member prompt, and
        			// anything else shows an info message.
        			if (error.code.equals(app.goHomeErrorCode)) {
        				showMessageAndGoHome(error.message);
        			}
        			else if (error.code.equals(app.memberErrorCode)) {
 						showMemberPrompt(error.message);
        			}
        			else showInfo(error.message);
                }
			}
		});
    }
    
    @Override
    public void onDestroy() {
    	if(adapter != null){ adapter.release(); }
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add the menu items

    	Drawable searchIcon = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.action_search);
    	// SRC_ATOP keeps the icon's shape and alpha but paints it in the app's button color.
    	searchIcon.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
		
        // Item id 1000 is the value onOptionsItemSelected matches to open search.
        menu.add(0, 1000, 0, "Search").setIcon(searchIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == 1000) {
            startActivity(new Intent(this, ProductSearchActivity.class));
        } 

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (redirectedToSplash) return;
        
        // Drag is re-enabled on every resume, but only when the cart view exists.
        if(headerView != null)
        headerView.enableDrag();
        
        this.setAnalyticsScreen("Menu - " + this.layoutName);
    }
    
    @Override
    public void refresh(View callerView) {
    	
        String[] categoryCodes;
    	// For example, {"category":"3,8"} gives ids "3" and "8". Bad JSON or a missing key gives
    	// an empty array, which is still passed to the fetch.
    	try{
    		JSONObject jObj = new JSONObject(layoutParam);// "category" holds a comma-separated id list
    		String _ids = jObj.getString("category");
    		categoryCodes = _ids.split(",");
    	}catch(JSONException e){
    		categoryCodes = new String[]{};
	    	e.printStackTrace();
    	}
	    
    	Category.fetchCategoriesByIds(this, categoryCodes, tag, new Category.CategoryListCallback() {
    		
			@Override
			public void onResult(List<Category> _categories, ApiError error) {
				if (error == null) {
					
    				hideFooter();
    				
    				categories.addAll(_categories);
                	adapter.notifyDataSetChanged();
                        
                }
				else {
        			// On failure, only the go-home code leaves the screen; any other error offers
        			// a retry.
        			if (error.code.equals(app.goHomeErrorCode))
        				showMessageAndGoHome(error.message);
    				else showRetry(error.message);
                }
			 
            }
    	});
    }
    //=========================================================
    //
    // ADAPTER
    //
    //=========================================================
    private final class CategoryItemAdapter extends BaseAdapter {
        
        private LayoutInflater inflater;
        /**
         * Image loader taken from the application singleton and used by every cell.
         */
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface typeface;
        
        public CategoryItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The font is loaded once per adapter and applied to each newly inflated label.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        } 
        
        private class ViewHolder{
        	NetworkImageView image;
        	TextView label;
        	ProgressBar progress;
        }
        
        public void release(){
        }
        
        public Category getCategory(int index){ return categories.get(index); }
        
        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
              
        // return view for each cell
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	
        	ViewHolder holder;
        	
            if (convertView == null) {
            	
                // Inflating against parent without attaching gives the root view layout params,
                // which the height line below dereferences.
                convertView = inflater.inflate(R.layout.element_item, parent,false);
                
                // Computed only when a view is inflated, because every cell has the same size and
                // recycled views keep their params. For example, a 1080 px wide screen gives 1080
                // / 1.5 = 720 px of height.
                float defaultWidth = ScreenUtils.getScreenWidth(ProductCategory05Activity.this);
                
                convertView.getLayoutParams().height = (int) (defaultWidth / 1.5f);
		
		        StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
		        lp.span = 1; // span 1 cell
                
                holder = new ViewHolder();
                holder.image      = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.label      = (TextView) convertView.findViewById(R.id.lblItem);
                holder.progress   = (ProgressBar) convertView.findViewById(R.id.progressBar);
                // Hidden once at creation; nothing below shows the spinner again, so recycled
                // views stay without it.
                holder.progress.setVisibility(View.GONE);
                holder.label.setTypeface(typeface);
                
                convertView.setLayoutParams(lp);
                convertView.setTag(holder);
            }
            else{
            	holder = (ViewHolder) convertView.getTag();
            }
        	
            // Each cell gets 1 px left, top and right insets and no bottom inset.
            convertView.setPadding(1, 1, 1, 0);
            
            Category item = getCategory(position);
            
            // fitImage 1 shows the whole image inside the cell; any other value crops the image to
            // fill the full-width cell.
            if(item.fitImage == 1){
            	holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else{
            	holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            
            holder.label.setText(item.name);
            
            if (item.image != null) {
            	holder.image.setDefaultImageResId(0);
            	// Every cell is full width, so each one loads the large image.
            	holder.image.setImageUrl(item.image.largeUrl, this.imageLoader);
            }	
        	else {
        		holder.image.setDefaultImageResId(R.drawable.noimage_3column);
        		// A null URL makes NetworkImageView drop any request left from the view's earlier
        		// item before the placeholder is set.
        		holder.image.setImageUrl(null, this.imageLoader);
        		holder.image.setImageResource(R.drawable.noimage_3column);
        	}
            
            // A new listener is set on every bind, so the captured position always matches the
            // item currently shown.
            convertView.setOnClickListener(new View.OnClickListener() {
            	@Override
    			public void onClick(View v) {
            		
            		String moduleActual = "";
            		// For example, layoutCode "A,B,C" resolves the class for "AActivity" and
            		// passes "B,C" as the next layout_code. A single segment passes an empty
            		// string.
            		String[] modulePathSeg = layoutCode.split(",");
            		
            		int pathSegLen = modulePathSeg.length;
            		for(int i=1;i<pathSegLen;i++){
            			
            			if(!moduleActual.equals("")){
            				moduleActual += ",";
            			}
            			
            			moduleActual += modulePathSeg[i];
            		}
            		
            		Intent intent = new Intent().setClassName(v.getContext(), ModuleResolver.findModuleClass(modulePathSeg[0]+"Activity"));
            		
            		intent.putExtra("layout_code", moduleActual);
            		// The same category object that getView bound is passed on under the
            		// "category" extra.
            		intent.putExtra("category", adapter.getCategory(position));
            		
            		startActivity(intent);
	            }
        	});
            
            return convertView;
        }
    }
}
