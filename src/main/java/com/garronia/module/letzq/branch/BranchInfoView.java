/*
 * Displays one branch's name and thumbnail as a self-contained view. The constructor keeps the
 * Branch and inflates the branch layout straight into this LinearLayout. initViews then finds the
 * name label and network image in it, applies the bold Thai font from assets, sets the name, and
 * starts the small-image download through the app-wide Volley loader.
 */
package com.garronia.module.letzq.branch;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Branch;

public class BranchInfoView extends LinearLayout {
    private Context context;

    private View rootView;
    private LayoutInflater inflater;

    /**
     * Initialised before the constructor body runs, so the application singleton must already
     * exist whenever this view is created.
     */
    private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
    private Branch branchInfo;

    private TextView nameView;
    private NetworkImageView imageView;

    public BranchInfoView(Context context,Branch branchInfo) {
        super(context);
        this.context = context;
        this.branchInfo = branchInfo;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as root, the layout's children are attached here and the call returns
        // this view, so rootView.findViewById searches those children.
        rootView = inflater.inflate(R.layout.view_letzq_branch_info, this);

        initViews();
    }

    private void initViews() {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "NotoSansThai-Bold.ttf");

        nameView = (TextView) rootView.findViewById(R.id.lblName);
        imageView = (NetworkImageView) rootView.findViewById(R.id.imgItem);
        nameView.setTypeface(typeface);

        nameView.setText(branchInfo.name);

        if(branchInfo.image != null) {
            imageView.setImageUrl(branchInfo.image.smallUrl, imageLoader);
        }
    }
}
