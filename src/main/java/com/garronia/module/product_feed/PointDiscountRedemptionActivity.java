/*
 * Lets the member choose how many redemption units to apply to the current cart, then returns the
 * equivalent points. The upper limit is the member's points divided by the point rate. It is then
 * capped by a percentage of the cart subtotal (item prices plus the selected shipping), or by the
 * whole subtotal when that percentage is 0 or 100. Everything is read from static state in
 * MyApplication and ModuleResolver, which must already be filled. Confirming returns units times
 * rate as "point_redeem" with RESULT_OK.
 */
package com.garronia.module.product_feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.component.ButtonPlus;
import com.garronia.component.NumberPickerPlus;
import com.garronia.component.TextViewPlus;
import com.garronia.model.CartItem;
import com.garronia.model.Promotion;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.Locale;

public class PointDiscountRedemptionActivity extends AbstractActivity {

    private TextViewPlus currentPointLabel;
    private TextViewPlus rateLabel;
    private NumberPickerPlus pointPicker;
    private ButtonPlus confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_discount_redemption);
        tag = PointDiscountRedemptionActivity.class.getSimpleName();

        if (redirectedToSplash) {
            return;
        }

        setupToolbar();
        setToolbarTitle(getString(R.string.redeem_discount_title));
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // Groups thousands and keeps at least one digit, e.g. 1234567 becomes "1,234,567".
        DecimalFormat formatter = new DecimalFormat("###,###,##0");

        currentPointLabel = (TextViewPlus) findViewById(R.id.lblCurrentPoint);
        rateLabel = (TextViewPlus) findViewById(R.id.lblRedemptionRate);
        pointPicker = (NumberPickerPlus) findViewById(R.id.numberPicker);
        confirmButton = (ButtonPlus) findViewById(R.id.btnOK);

        double totalPrice = 0;
        if (MyApplication.cartItems != null) {
            for (int i = 0; i < MyApplication.cartItems.size(); i++) {
                CartItem item = MyApplication.cartItems.get(i);
                // Uses the promotion price string. A value that is not a number throws
                // NumberFormatException here.
                totalPrice += (double) item.quantity * Double.parseDouble(item.product.pricePromotion);
            }
        }

        double totalShipping = 0;
        if (MyApplication.promotions != null) {
            for (int i = 0; i < MyApplication.promotions.size(); i++) {
                Promotion promotion = MyApplication.promotions.get(i);
                // Shipping is the cost of the promotion whose id equals the cart's shipping
                // method; if several match, the last wins, and if none match it stays 0.
                if (MyApplication.cart != null && MyApplication.cart.shippingMethod == promotion.id) {
                    totalShipping = promotion.cost;
                }
            }
        }

        double subtotal = totalPrice + totalShipping;

        int maximum;
        if (MyApplication.pointSetting.getPointRate() > 0) {
            // Integer division truncates: 1005 points at rate 10 give 100 units.
            maximum = ModuleResolver.currentMember.point / MyApplication.pointSetting.getPointRate();
        }
        else {
            maximum = 0;
        }

        if (MyApplication.pointSetting.getDiscountPercent() != 0       //not 0 percent
                && MyApplication.pointSetting.getDiscountPercent() != 100) {    //not 100 percent
            // Example: 20 percent of a 300 subtotal is 60, so a 100-unit maximum drops to 60. 20
            // percent of 299 is 59.8, which the cast truncates to 59.
            double max = MyApplication.pointSetting.getDiscountPercent() / 100.0F;

            if (maximum > max * subtotal) {
                maximum = (int) (max * subtotal);
            }
        }
        else {      //if 100 percent and 0 percent represent no limit
            if (maximum > subtotal) {
                maximum = (int) subtotal;
            }
        }

        currentPointLabel.setText(String.format(Locale.getDefault(), getString(R.string.your_current_point), formatter.format(ModuleResolver.currentMember.point)));
        rateLabel.setText(String.format(Locale.getDefault(), getString(R.string.point_redemption_ecommerce_rate), MyApplication.pointSetting.getPointRate(), app.shopInfo.currency, app.shopInfo.currency, formatter.format(maximum)));

        pointPicker.setMinValue(0);
        pointPicker.setMaxValue(maximum);

        if (MyApplication.cart.pointRedeem > 0 && MyApplication.pointSetting.getPointRate() > 0) {
            // A previous redemption is stored in points, so it is divided back into units. That
            // result is capped at the current maximum.
            pointPicker.setValue(Math.min(MyApplication.cart.pointRedeem / MyApplication.pointSetting.getPointRate(), maximum));      //point to value
        }
        else {
            pointPicker.setValue(maximum);
        }

        // Keeps the picker's inner text field from taking focus, so the value is changed only
        // through the picker's own controls.
        pointPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Converts units back to points: 60 units at rate 10 return 600.
                intent.putExtra("point_redeem", pointPicker.getValue() * MyApplication.pointSetting.getPointRate());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
