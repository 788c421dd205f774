package com.garronia.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * NumberPicker whose number text uses the app font (NotoSansThai-Regular from assets).
 */
public class NumberPickerPlus extends NumberPicker {

    public NumberPickerPlus(Context context) {
        super(context);
    }

    public NumberPickerPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof EditText) {
            try {
                ((EditText) child).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "NotoSansThai-Regular.ttf"));
            } catch (Exception e) {
                Log.e("NumberPickerPlus", "Could not get typeface: " + e.getMessage());
            }
        }
    }
}
