/*
 * Check box that takes its font from a typeface asset path given in layout XML. The two
 * constructors that receive an AttributeSet read the path and hand it to loadTypeface. The
 * context-only constructor keeps the default font unless loadTypeface is called later.
 */
package com.garronia.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckBox;

import com.garronia.resources.R;

public class CheckBoxPlus extends CheckBox {

    public CheckBoxPlus(Context context) {
        super(context);
    }

    public CheckBoxPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypefaceAttributes(context, attrs);
    }

    public CheckBoxPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypefaceAttributes(context, attrs);
    }

    private void applyTypefaceAttributes(Context context, AttributeSet attrs) {
        // Uses the TextViewPlus styleable, which all views of this family share, and recycles the
        // array after reading the path.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);

        // the first attribute holds the font asset path
        loadTypeface(context, typedArray.getString(0));

        typedArray.recycle();
    }

    /**
     * On any failure to create the asset it logs, returns false and keeps the current typeface;
     * otherwise it applies the font and returns true.
     */
    public boolean loadTypeface(Context context, String typefaceAssetPath) {
        Typeface customTypeface = null;

        try {
            customTypeface = Typeface.createFromAsset(context.getAssets(), typefaceAssetPath);
        } catch (Exception e) {
            Log.e("CheckBoxPlus", "Could not get typeface: "+e.getMessage());
            return false;
        }

        setTypeface(customTypeface);
        return true;
    }
}
