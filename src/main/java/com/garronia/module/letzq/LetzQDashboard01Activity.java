/*
 * Shows one branch's details as a list header above its queue types and opens LetzQDetailActivity
 * for the tapped type. onCreate takes the branch from the intent or builds a bare Branch whose
 * uuid comes from layout_param, and setupToolbar builds the header and adapter from it. A branch
 * without a name is first fetched in full by loadBranch, which replaces the header and then calls
 * loadQueueTypes; a named branch goes straight to loadQueueTypes. QueueTypeAdapter reads the
 * queueTypes field directly. Back navigation reopens LetzQBranch01Activity with the master layout
 * extras when no queue is active and onlyOneBranch is false.
 */
package com.garronia.module.letzq;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Branch;
import com.garronia.model.QueueType;
import com.garronia.module.letzq.branch.BranchInfoView;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LetzQDashboard01Activity extends AbstractActivity {
    /**
     * Replaced wholesale by loadQueueTypes; the adapter reads this field on every call, so it sees
     * the new list.
     */
    private List<QueueType> queueTypes = new ArrayList<QueueType>();
    private ListView listView;
    private QueueTypeAdapter queueTypeAdapter;

    private Branch branch;
    private BranchInfoView branchInfoView;

    /**
     * The branch list's own extras, kept to rebuild that screen on back and to forward to the
     * detail screen.
     */
    private String masterLayoutName;
    private String masterLayoutCode;
    private String masterLayoutParam;
    /**
     * onCreate overwrites this, defaulting to true when the extra is missing, which stops back
     * from reopening the branch list.
     */
    private boolean onlyOneBranch = false;

    private void loadBranch() {
        // Needs branch.uuid; onCreate guarantees branch is non-null before calling this.
        Branch.fetchBranchByUuid(this, branch.uuid, tag, new Branch.BranchCallback() {

            @Override
            public void onResult(Branch retrievedBranch, ApiError error) {
                if (error == null) {
                    branch = retrievedBranch;
                    // Analytics is reported only for a non-empty name; onResume applies the same
                    // test.
                    if (branch != null && branch.name != null && !branch.name.equals("")) {
                        setAnalyticsScreen("LetzQ Branch - " + branch.name);
                    }
                    // the header was built from the bare branch: show the loaded one
                    listView.removeHeaderView(branchInfoView);
                    branchInfoView = new BranchInfoView(LetzQDashboard01Activity.this, branch);
                    listView.addHeaderView(branchInfoView);

                    // Queue types are fetched only after the branch loads; a failed load shows
                    // info and never fetches them.
                    loadQueueTypes();
                }
                else {
                    showInfo(error.message);
                }
            }
        });
    }

    private void loadQueueTypes() {
        Branch.fetchQueueTypes(this, branch.uuid, tag, new Branch.QueueTypesCallback() {

            @Override
            public void onResult(List<QueueType> retrievedQueueTypes, ApiError error) {
                if (error == null) {
                    hideFooter();
                    queueTypes = retrievedQueueTypes;
                    queueTypeAdapter.notifyDataSetChanged();
                }
                else {
                    // The app-wide goHomeErrorCode ends the flow; any other error offers a retry.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    }
                    else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        listView = (ListView)findViewById(R.id.listView);

        // Must run after onCreate sets branch; at this point it may hold only a uuid.
        branchInfoView = new BranchInfoView(this, branch);
        listView.addHeaderView(branchInfoView);

        // A 1-pixel footer spacer with a large_margin_gap top margin; together with the header it
        // shifts every item position by one.
        View footerView = new View(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.large_margin_gap), 0, 0);
        footerView.setLayoutParams(new AbsListView.LayoutParams(layoutParams));
        listView.addFooterView(footerView);

        // Setup network failed
        footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);

        queueTypeAdapter = new LetzQDashboard01Activity.QueueTypeAdapter(this);
        listView.setAdapter(queueTypeAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Position 0 is the branch header and getCount() + 1 the footer; a queue type at
                // position p is index p - 1. With two types, positions 1 and 2 are taps and 3 is
                // the footer.
                if (position == 0 || position == (queueTypeAdapter.getCount() + 1)) {
                    return;
                }

                Intent intent = new Intent(LetzQDashboard01Activity.this, LetzQDetailActivity.class);
                intent.putExtra("branch", branch);
                intent.putExtra("queue_type", queueTypeAdapter.getQueueType(position - 1));
                intent.putExtra("master_layout_name", masterLayoutName);
                intent.putExtra("master_layout_code", masterLayoutCode);
                intent.putExtra("master_layout_param", masterLayoutParam);
                // This screen's own layout_code goes out as dashboard_layout_code, the same key
                // LetzQBranch01Activity fills when it skips straight to the detail screen.
                intent.putExtra("dashboard_layout_code", layoutCode);
                intent.putExtra("branch", branch);
                intent.putExtra("only_one_branch", onlyOneBranch);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {

        // A null listener means checkActiveQueue found no active queue; since the branch list
        // finished itself when opening this screen, it is started again unless there was only one
        // branch.
        if (MyApplication.getInstance().getConnectionListener() == null && !onlyOneBranch) {

            Intent intent = new Intent(this, LetzQBranch01Activity.class);
            intent.putExtra("layout_name", masterLayoutName);
            intent.putExtra("layout_code", masterLayoutCode);
            intent.putExtra("layout_param", masterLayoutParam);
            startActivity(intent);
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_letzq_queue_type_list_layout);

        tag = LetzQDashboard01Activity.class.getSimpleName();

        Bundle bundle = getIntent().getExtras();

        layoutCode = bundle.getString("layout_code");

        masterLayoutName = bundle.getString("master_layout_name");

        masterLayoutCode = bundle.getString("master_layout_code");

        masterLayoutParam = bundle.getString("master_layout_param");

        // Defaults to true when absent, so entries without the extra never return to the branch
        // list on back.
        onlyOneBranch = bundle.getBoolean("only_one_branch", true);

        if (redirectedToSplash) {
            return;
        }

        // Read after the splash check; the toolbar header is built from this value once the
        // fallback below has run, so it is never null there.
        branch = bundle.getParcelable("branch");

        // Entry without a branch extra: the title comes from layout_name and a Branch holding only
        // a uuid is built from layout_param's "branch" key; if parsing fails the uuid stays unset
        // but branch is still non-null.
        if (branch == null) {
            setToolbarTitle(bundle.getString("layout_name"));
            String layoutParam = bundle.getString("layout_param");
            branch = new Branch();
            try {
                JSONObject jsonObject = new JSONObject(layoutParam);
                branch.uuid = jsonObject.getString("branch");

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        setupToolbar();

        // Called after setupToolbar, so it replaces any title set from layout_name above.
        setToolbarTitle(getString(R.string.choose_queue_type));

        // A missing or empty name means only the uuid is known, so the full branch is loaded
        // first, and loadBranch then loads the queue types.
        if (branch != null && (branch.name == null || branch.name.equals(""))) {
            loadBranch();
        }
        else if (branch != null){
            loadQueueTypes();
        }
        else {

            finish();
        }
    }

    @Override
    public void onDestroy() {
        if (queueTypeAdapter != null) {
            queueTypeAdapter.release();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (redirectedToSplash) {
            return;
        }

        // A uuid-only branch has no name yet; loadBranch reports the screen once the name arrives.
        if (branch != null && branch.name != null && !branch.name.equals("")) {
            setAnalyticsScreen("LetzQ Branch - " + branch.name);
        }
    }

    @Override
    public void refresh(View view) {
        // A retry reloads only the queue types; the branch header is left as it is.
        loadQueueTypes();
    }

    private class QueueTypeAdapter extends BaseAdapter {

        private Context context;

        private LayoutInflater inflater;

        private Typeface boldTypeface;

        public QueueTypeAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);

            // The bold face is applied to every cell's name.
            this.boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        }

        public QueueType getQueueType(int index) {
            return queueTypes.get(index);
        }

        public void release() {
        }

        private class QueueTypeViewHolder {
            public TextView nameView;
            public LinearLayout buttonLayout;
        }

        @Override
        public int getCount() {
            return queueTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return getQueueType(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            QueueTypeViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.cell_letzq_queuetype_list_layout, parent, false);

                viewHolder = new QueueTypeViewHolder();

                viewHolder.nameView = (TextView)convertView.findViewById(R.id.lblName);
                viewHolder.buttonLayout = (LinearLayout)convertView.findViewById(R.id.viewButtonLayout);

                viewHolder.nameView.setTypeface(this.boldTypeface);
            }
            else {
                viewHolder = (QueueTypeViewHolder)convertView.getTag();
            }

            QueueType queueType = getQueueType(position);

            viewHolder.nameView.setText(queueType.name);

            // A fresh GradientDrawable is built on every bind and filled with the shop's theme
            // colour; the stored hex gets "#" prepended for Color.parseColor, so "FF8800" becomes
            // "#FF8800".
            GradientDrawable shape = new GradientDrawable();

            Log.i("TAG_DEBUG_QUEUE_TYPE", "HEIGHT: " + viewHolder.buttonLayout.getLayoutParams().height);

            // Rounded ends: corner radius is half the button height
            shape.setCornerRadius(viewHolder.buttonLayout.getLayoutParams().height / 2.0f);
            shape.setColor(Color.parseColor("#" + MyApplication.getInstance().shopInfo.letzqThemeColor));
            viewHolder.buttonLayout.setBackground(shape);

            // The text colour comes from shop info the same way as the background, prefixed with
            // "#".
            viewHolder.nameView.setTextColor(Color.parseColor("#" + MyApplication.getInstance().shopInfo.letzqThemeTextColor));

            // Set on every bind, which is how a newly inflated row first receives its holder.
            convertView.setTag(viewHolder);

            return convertView;
        }
    }
}
