/*
 * Shows strings in Android's select-dialog item layout, giving each entry a bundled font, a fixed
 * text size and an icon from a parallel array of drawable ids. The superclass builds or recycles
 * the row, and getView then restyles its text1 view on every call.
 */
package com.garronia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;

import java.util.Arrays;
import java.util.List;

/**
 * An adapter that shows an icon at the start of each TextView item.
 */
public class IconTextAdapter extends ArrayAdapter<String> {

    private List<Integer> icons;
    private Typeface typeface;
    
    public IconTextAdapter(Context context, String[] textArray, Integer[] imgArray) {
        super(context, android.R.layout.select_dialog_item, textArray);
        // Icons are looked up by the row's position, so imgArray needs at least as many entries as
        // textArray.
        icons = Arrays.asList(imgArray);
        typeface = Typeface.createFromAsset(context.getAssets(), "NotoSansThai-Regular.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        
        tv.setTypeface(typeface);
        float textSize = getContext().getResources().getDimension(R.dimen.text_medium);
        // getDimension already returns pixels, so the size is set in PX to avoid scaling it twice.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // API 17 and later place the icon at the start edge, which follows right-to-left layouts;
        // earlier versions always use the left.
        if (Build.VERSION.SDK_INT >= 17) {
        	tv.setCompoundDrawablesRelativeWithIntrinsicBounds(icons.get(position), 0, 0, 0);
        } else {
        	tv.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), 0, 0, 0);
        }
        
        tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));

        return view;
    }
}
