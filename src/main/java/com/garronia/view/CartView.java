/*
 * A floating cart button that opens the cart screen when tapped and can be dragged around the
 * screen. Its position is kept in the application object, so every CartView instance starts where
 * the last one was left. The constructor either reuses the stored RelativeLayout params or
 * computes a default bottom-right spot and stores it. enableDrag attaches onTouch, which rewrites
 * the margins on each move and, on release, records whether the finger moved far enough to count
 * as a drag. The click listener reads that flag to decide whether to open the cart. disableDrag
 * removes the touch handling and pins the button to a fixed corner, and both methods refresh the
 * quantity label from the shared cart.
 */
package com.garronia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.module.product_feed.ProductCartActivity;

@SuppressLint("ClickableViewAccessibility")
public class CartView extends LinearLayout implements View.OnTouchListener {

    /**
     * Raw screen coordinates of the last ACTION_DOWN. They are compared with the ACTION_UP
     * position to tell a drag from a tap.
     */
    private int downRawX;
    private int downRawY;
    /**
     * Distance from the finger to the view's left and top margins at ACTION_DOWN. Moves subtract
     * it so the button keeps its grip point instead of jumping its corner under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;

    private Context context;
    private MyApplication app;
    private View contentView;
    /**
     * Side length in pixels of the square button. The constructor replaces the 90 with the
     * cart_view_size dimension before any other use.
     */
    private int cartSize = 90;
    /**
     * Set by onTouch on ACTION_UP and read by the click listener. The click that follows a drag
     * only clears it, so the next plain tap opens the cart again.
     */
    private boolean wasDragged = false;
    private boolean touchEnabled = true;

    public CartView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        cartSize = (int)this.context.getResources().getDimension(R.dimen.cart_view_size);
        // The application object must be a MyApplication. Its layoutParams field carries the
        // button position from one CartView to the next.
        app = (MyApplication)this.context.getApplicationContext();
        // Because a root is given, the layout is attached to this view and inflate returns the
        // root itself. contentView is therefore this CartView, and setting its layout params
        // positions the whole button inside its RelativeLayout parent.
        contentView = inflater.inflate(R.layout.view_cart, this);
        contentView.setSoundEffectsEnabled(false); // Clicking don't need to make a sound
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that ends a drag is swallowed here; only a click after a non-drag release
                // starts ProductCartActivity.
                if(!wasDragged) {
                    // Open the cart
                    Intent i = new Intent(CartView.this.context, ProductCartActivity.class);
                    CartView.this.context.startActivity(i);
                } else {
                    wasDragged = false;
                }
            }
        });

        // Restore the position saved in the application
        RelativeLayout.LayoutParams layoutParams;

        // The stored object itself is applied, not a copy, so later margin changes to
        // app.layoutParams also move this view.
        if(app.layoutParams != null) {
            // If we already choose where the float window should be, SET THAT!
            contentView.setLayoutParams(app.layoutParams);
        } else {
            // Use default layout params with update
            layoutParams = (RelativeLayout.LayoutParams)contentView.getLayoutParams();

            // A view not yet added to a parent has no layout params, so a cartSize square is
            // created.
            if(layoutParams == null) {
                // No layout params yet, so create them
                layoutParams = new RelativeLayout.LayoutParams(cartSize, cartSize);
            }

            int margin = (int)this.context.getResources().getDimension(R.dimen.small_margin_gap);
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            layoutParams.rightMargin = margin;
            // With a 1080 px wide screen, a 90 px button and a 10 px margin, leftMargin is 980,
            // which leaves the right edge 10 px from the screen edge.
            layoutParams.leftMargin = ScreenUtils.getScreenWidth(this.context) - cartSize - margin;
            layoutParams.bottomMargin = margin;
            // With a 1920 px screen height, the same sizes give 1920 - 192 - 90 - 10 = 1628. The
            // button sits a tenth of the screen plus one margin above the bottom.
            layoutParams.topMargin = screenHeight - screenHeight / 10 - cartSize - margin;

            // Stored so that later instances and drags start from this default position.
            app.layoutParams = layoutParams;
            contentView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Removes drag handling so the button only responds to clicks. If a position is stored, that
     * shared object is overwritten with a fixed bottom-right spot, and the spot stays in effect
     * after a later enableDrag.
     */
    public void disableDrag() {
        contentView.setOnTouchListener(null);
        touchEnabled = false;

        if(app.layoutParams != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)app.layoutParams;

            int margin = (int)context.getResources().getDimension(R.dimen.small_margin_gap);
            // Fallback height, used when the theme does not define actionBarSize.
            int defaultActionBarHeight = (int)context.getResources().getDimension(R.dimen.actionbar_height);
            int actionBarHeight = defaultActionBarHeight;

            TypedValue tv = new TypedValue();
            // resolveAttribute returns true when the theme defines actionBarSize.
            // complexToDimensionPixelSize then turns that dimension into pixels for the current
            // display.
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            }

            params.leftMargin = ScreenUtils.getScreenWidth(context) - cartSize - margin;
            params.rightMargin = margin;
            // Six margins are subtracted. With a 1920 px screen, a 112 px action bar, a 90 px
            // button and a 10 px margin, topMargin is 1920 - 112 - 90 - 60 = 1658.
            params.topMargin = ScreenUtils.getScreenHeight(context) - actionBarHeight - cartSize - margin - margin - margin - margin - margin - margin;
            params.bottomMargin = margin;
            contentView.setLayoutParams(app.layoutParams);
        }

        int totalQuantity = 0;
        // A null cart shows 0.
        if(MyApplication.cart != null) totalQuantity = MyApplication.cart.totalQuantity;
        setTotalQuantity(totalQuantity);
    }

    public void setTotalQuantity(int totalQuantity) {
        // The label is looked up again on every call rather than cached.
        TextView totalQty = (TextView)contentView.findViewById(R.id.lblTotalQuantity);
        totalQty.setText(String.valueOf(totalQuantity));
    }

    /**
     * Reattaches onTouch and reapplies the stored position, which may have been changed by
     * disableDrag or by another instance.
     */
    public void enableDrag() {
        contentView.setOnTouchListener(this);
        touchEnabled = true;

        if(app.layoutParams != null) {
            contentView.setLayoutParams(app.layoutParams);
        }

        int totalQuantity = 0;
        if(MyApplication.cart != null) totalQuantity = MyApplication.cart.totalQuantity;
        setTotalQuantity(totalQuantity);
    }

    /**
     * Returning true takes every touch from the children of the inflated layout. Whole gestures
     * therefore go to this view's touch listener and onTouchEvent rather than to any child.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates are relative to the screen, so they stay stable while the view moves
        // under the finger.
        final int touchX = (int)event.getRawX();
        final int touchY = (int)event.getRawY();

        // ACTION_MASK strips the pointer index bits, so multi-touch events compare against the
        // plain action values.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // User press down, get the offset of x and y to move the float window
                // by finger to the right location in screen.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();
                touchOffsetX = touchX - layoutParams.leftMargin;
                touchOffsetY = touchY - layoutParams.topMargin;
                downRawX = touchX;
                downRawY = touchY;
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams moveLayoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();

                // Unlike disableDrag, the top limit here always uses the actionbar_height
                // dimension and ignores the theme value.
                int margin = (int)context.getResources().getDimension(R.dimen.small_margin_gap);
                int defaultActionBarHeight = (int)context.getResources().getDimension(R.dimen.actionbar_height);
                int actionBarHeight = defaultActionBarHeight;

                // Keep the view inside the left edge
                if((touchX-touchOffsetX) < margin) {
                    // If x get too small don't let it past max left
                    moveLayoutParams.leftMargin = margin;
                } else {
                    // This x still inside the left max, scroll left as usual
                    moveLayoutParams.leftMargin = touchX-touchOffsetX;
                }

                // The test uses the finger position, not the button edge. With a 1080 px width, a
                // 90 px button and a 10 px margin, any touchX above 980 pins leftMargin to 980,
                // the right-most position.
                if((touchX+cartSize+margin) > ScreenUtils.getScreenWidth(context)) {
                    moveLayoutParams.rightMargin = margin;
                    moveLayoutParams.leftMargin = ScreenUtils.getScreenWidth(context)-cartSize-margin;
                } else {
                    moveLayoutParams.rightMargin = -cartSize;
                }

                // Keeps the top edge below the action bar height plus one margin.
                if((touchY-touchOffsetY) < (actionBarHeight+margin)) {
                    // If y get too small don't let it past max top
                    moveLayoutParams.topMargin = actionBarHeight+margin;
                } else {
                    // This y still inside the top max, scroll up as usual
                    moveLayoutParams.topMargin = touchY-touchOffsetY;
                }

                // The pinned bottom position uses the height of the activity's content view, not
                // the screen, so the context must be an Activity. With a 1700 px content height, a
                // 90 px button and a 10 px margin, topMargin becomes 1600.
                if((touchY+cartSize+margin) > ScreenUtils.getScreenHeight(context)) {
                    View contentView = ((Activity)context).getWindow().findViewById(android.R.id.content);
                    int contentHeight = contentView.getHeight();
                    moveLayoutParams.bottomMargin = margin;
                    moveLayoutParams.topMargin = contentHeight - cartSize - margin;
                } else {
                    moveLayoutParams.bottomMargin = -cartSize;
                }

                // Apply margins
                app.layoutParams = moveLayoutParams;
                v.setLayoutParams(moveLayoutParams);
                break;

            case MotionEvent.ACTION_UP:
                // A move of more than 15 raw pixels on either axis counts as a drag. A release 10
                // px right and 8 px down of the press is still a tap.
                if(Math.abs(touchX - downRawX) > 15 || Math.abs(touchY - downRawY) > 15) {
                    wasDragged = true;
                } else {
                    wasDragged = false;
                }
                break;
        }

        ((ViewGroup)getParent()).invalidate();
        // Returning false lets onTouchEvent run, and that is what produces the click.
        return false; // Make click event available for button..
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handles click detection. Returning true keeps the remaining MOVE and UP
        // events of the gesture coming to this view.
        super.onTouchEvent(event);
        return true;
    }
}
