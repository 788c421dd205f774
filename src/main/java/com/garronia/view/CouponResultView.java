/*
 * A compound view that shows one coupon: its image, name, expiry date and a one-time-use status
 * icon, with close and detail buttons. The constructor inflates the layout and binds the child
 * views, and setCoupon fills them. Clicks are forwarded to the listener set through
 * setOnCouponResultListener and are ignored while none is set.
 */
package com.garronia.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Coupon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CouponResultView extends LinearLayout {

    /**
     * Callback for the two buttons; the view does nothing else on a click.
     */
    public interface CouponResultListener {
        void onDetailClick();
        void onCloseClick();
    }

    // Members
    private View rootView;
    private NetworkImageView image;
    private TextView nameText, expiredText;
    private TextView detailText;
    private ImageView statusIcon;

    private CouponResultListener listener;

    public CouponResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view. bindViews must run before setCoupon, because the
        // view fields stay null until then.
        rootView = inflater.inflate(R.layout.view_coupon_result, this);
        bindViews();
    }

    /**
     * Field initializers run before the constructor body, so both listeners exist by the time
     * bindViews attaches them.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null) listener.onCloseClick();
        }
    };

    private View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null) listener.onDetailClick();
        }
    };

    private void bindViews() {
        ImageView closeBtn = (ImageView)rootView.findViewById(R.id.imgClose);
        Button detailBtn = (Button)rootView.findViewById(R.id.btnViewDetail);
        image = (NetworkImageView)rootView.findViewById(R.id.img);
        nameText = (TextView)rootView.findViewById(R.id.lblName);
        detailText = (TextView)rootView.findViewById(R.id.lblDetail);
        expiredText = (TextView)rootView.findViewById(R.id.lblExpired);
        statusIcon = (ImageView)rootView.findViewById(R.id.imgOneTimeStatus);

        // Bold font for the detail button
        detailBtn.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "NotoSansThai-Bold.ttf"));

        closeBtn.setOnClickListener(closeClickListener);
        detailBtn.setOnClickListener(detailClickListener);
    }

    public void setCoupon(Coupon coupon) {
        nameText.setText(coupon.name);
        detailText.setText(coupon.detail);
        // The detail text is filled in but kept hidden.
        detailText.setVisibility(GONE);

        // A value of 1 fits the whole image inside the view; any other value crops it to fill the
        // view.
        if(coupon.fitImage == 1) {
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Reformat the expiry date for display
        SimpleDateFormat reader = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat writer = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

        try {
            Date toDate = reader.parse(coupon.dateUseExpire);
            expiredText.setText(writer.format(toDate));
        } catch (ParseException e) {
            // A value that does not parse is shown unchanged.
            expiredText.setText(coupon.dateUseExpire);
            e.printStackTrace();
        }

        // A coupon with no image gets the bundled placeholder.
        if(coupon.image != null) {
            image.setImageUrl(coupon.image.url, MyApplication.getInstance().getImageLoader());
        } else {
            image.setImageResource(R.drawable.noimage_3column);
        }

        // A value of 1 shows the check icon; any other value shows the cross.
        if(coupon.oneTimeUse == 1) {
            statusIcon.setImageResource(R.drawable.check);
        } else {
            statusIcon.setImageResource(R.drawable.cross);
        }
    }

    public void setOnCouponResultListener(CouponResultListener listener) {
        this.listener = listener;
    }

}
