/*
 * Lists the branches named in the layout parameter and routes the user onward, but first asks the
 * server whether a queue is already active. refresh runs checkActiveQueue. On a complete
 * active-queue result it opens LetzQDetailActivity directly and finishes; otherwise it clears the
 * application's connection listener and calls loadBranchList. loadBranchList fetches branches by
 * UUID into the shared branches list, which BranchAdapter reads directly. A single branch skips
 * the list and opens the module named by the first entry of layoutCode. Every onward intent
 * carries the master layout name, code and parameter so later screens can rebuild this one.
 */
package com.garronia.module.letzq;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Branch;
import com.garronia.model.ConnectionListener;
import com.garronia.model.QueueType;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.information_category.InformationCategory02Activity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LetzQBranch01Activity extends AbstractActivity {

    /**
     * Backing list for BranchAdapter, which indexes it directly; loadBranchList appends to it with
     * addAll and never clears it.
     */
    private List<Branch> branches = new ArrayList<Branch>();
    private ListView listView;
    private BranchAdapter branchAdapter;
    /**
     * JSON string from the "layout_param" extra; loadBranchList reads its "branch" key as a
     * comma-separated UUID list, and it is forwarded unchanged as "master_layout_param".
     */
    private String layoutParam;

    /**
     * Asks for the active queue before loading branches. A partial result
     * (any of branch, queue type or listener null) counts as "no active queue".
     */
    private void checkActiveQueue() {
        Branch.fetchActiveQueue(this, tag, new Branch.ActiveQueueCallback() {

            @Override
            public void onResult(Branch branch, QueueType queueType, ConnectionListener connectionListener, ApiError error) {
                if (error == null) {
                    if (branch != null && queueType != null && connectionListener != null) {
                        Log.i("TAG_DEBUG_QUEUE", "REACH HERE 001");

                        Intent intent = new Intent(LetzQBranch01Activity.this, LetzQDetailActivity.class);
                        // The listener is kept on the application singleton rather than in the
                        // intent; LetzQDashboard01Activity's back handling tests it for null.
                        MyApplication.getInstance().setConnectionListener(connectionListener);
                        intent.putExtra("branch", branch);
                        intent.putExtra("queue_type", queueType);
                        intent.putExtra("master_layout_name", layoutName);
                        intent.putExtra("master_layout_code", layoutCode);
                        intent.putExtra("master_layout_param", layoutParam);

                        // layoutCode is comma-separated and its first entry names the next module;
                        // the remaining entries, rejoined, become the dashboard's own code.
                        // Example: "A,B,C" splits to [A, B, C] and yields "B,C"; a code with no
                        // comma yields an empty string.
                        String []temp = layoutCode.split(",");

                        String dashboardLayoutCode = "";

                        for (int index = 1, count = temp.length; index < count; index++) {
                            // The separator goes in only once something has been appended, so
                            // leading empty entries vanish: "A,,C" gives [A, "", C], the empty
                            // entry adds nothing, and the result is "C", not ",C".
                            if (!dashboardLayoutCode.equals("")) {
                                dashboardLayoutCode += ",";
                            }
                            dashboardLayoutCode += temp[index];
                        }
                        intent.putExtra("dashboard_layout_code", dashboardLayoutCode);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        Log.i("TAG_DEBUG_QUEUE", "REACH HERE 000");

                        // A null listener is the marker for "no active queue" that the dashboard's
                        // onBackPressed checks before reopening this list.
                        MyApplication.getInstance().setConnectionListener(null);
                        loadBranchList();
                    }
                }
                else {
                    // Any error stops here, so the branch list is not loaded.
                    showRetry(error.message);
                }
            }
        });
    }

    private void loadBranchList() {

        String []branchUuids;
        try {
            JSONObject jsonObject = new JSONObject(layoutParam);
            String uuids = jsonObject.getString("branch");
            // Java's split drops trailing empty strings: "u1,u2," gives two UUIDs, while an empty
            // string gives one empty entry.
            branchUuids = uuids.split(",");
        }
        catch (JSONException e) {
            // Invalid JSON or a missing "branch" key falls back to an empty array, so the fetch
            // still runs, with no UUIDs.
            branchUuids = new String[]{};
            e.printStackTrace();
        }

        Branch.fetchBranchesByUuids(this, branchUuids, tag, new Branch.BranchListCallback() {

            @Override
            public void onResult(List<Branch> retrievedBranches, ApiError error) {

                if (error == null) {
                    hideFooter();

                    // Appended rather than replaced; the adapter reads this same list, so
                    // notifyDataSetChanged below is enough to show it.
                    branches.addAll(retrievedBranches);

                    // With exactly one branch there is nothing to choose: the next module opens
                    // directly with that branch and only_one_branch set, which stops the dashboard
                    // reopening this list on back.
                    if (branches.size() == 1) {


                        String moduleParam = "";

                        String []temp = layoutCode.split(",");


                        int count = temp.length;

                        for (int index = 1; index < count; index++) {
                            if (!moduleParam.equals("")) {
                                moduleParam += ",";
                            }
                            moduleParam += temp[index];
                        }

                        // ModuleResolver is given the head entry plus "Activity"; for "X,Y" it
                        // resolves "XActivity" and the module receives "Y" as its layout_code.
                        Intent intent = new Intent().setClassName(LetzQBranch01Activity.this, ModuleResolver.findModuleClass(temp[0] + "Activity"));
                        intent.putExtra("layout_code", moduleParam);
                        intent.putExtra("branch", retrievedBranches.get(0));
                        intent.putExtra("only_one_branch", true);
                        intent.putExtra("master_layout_name", layoutName);
                        intent.putExtra("master_layout_code", layoutCode);
                        intent.putExtra("master_layout_param", layoutParam);

                        startActivity(intent);
                        finish();
                    }
                    else {
                        branchAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // The app-wide goHomeErrorCode ends the flow with a message; every other error
                    // offers a retry.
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

        // Setup network failed
        footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);

        // Views are wired here because this runs from onCreate after setContentView.
        listView = (ListView)findViewById(R.id.listView);

        branchAdapter = new LetzQBranch01Activity.BranchAdapter(this);

        // A 1-pixel header and a matching footer, each with a margin_gap top margin, pad the list;
        // both shift the positions the click listener receives by one.
        View fillerView = new View(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.margin_gap), 0, 0);
        fillerView.setLayoutParams(new AbsListView.LayoutParams(layoutParams));
        listView.addHeaderView(fillerView);

        View footerView = new View(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.margin_gap), 0, 0);
        footerView.setLayoutParams(new AbsListView.LayoutParams(layoutParams));
        listView.addFooterView(footerView);

        listView.setAdapter(branchAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Position 0 is the header spacer and getCount() + 1 the footer; branch rows
                // occupy 1..getCount(), hence position - 1 below. With three branches, 1 to 3 are
                // rows and 4 is the footer.
                if (position == 0 || position == (branchAdapter.getCount() + 1)) {
                    return;
                }

                String moduleParam = "";

                // Same split as the single-branch path: the first layoutCode entry picks the
                // module, the rest go on as its layout_code.
                String []temp = layoutCode.split(",");


                int count = temp.length;

                for (int index = 1; index < count; index++) {
                    if (!moduleParam.equals("")) {
                        moduleParam += ",";
                    }
                    moduleParam += temp[index];
                }

                Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(temp[0] + "Activity"));
                intent.putExtra("layout_code", moduleParam);
                intent.putExtra("branch", branchAdapter.getBranch(position - 1));
                intent.putExtra("master_layout_name", layoutName);
                intent.putExtra("master_layout_code", layoutCode);
                intent.putExtra("master_layout_param", layoutParam);
                intent.putExtra("only_one_branch", false);

                startActivity(intent);
                // This list is finished; the dashboard recreates it on back only when no queue is
                // active and only_one_branch is false.
                finish();
            }
        });

        setToolbarTitle(layoutName);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letzq_branch_list_layout);

        // tag is passed to every Branch fetch this activity makes.
        tag = LetzQBranch01Activity.class.getSimpleName();

        layoutCode = getIntent().getExtras().getString("layout_code");

        layoutName = getIntent().getExtras().getString("layout_name");

        layoutParam = getIntent().getExtras().getString("layout_param");

        // Extras are read before this check, but when the app is redirected to the splash screen
        // no UI is built and nothing is loaded.
        if (redirectedToSplash) {
            return;
        }

        setupToolbar();
        // Starts the active-queue check, which calls loadBranchList only when no queue is active.
        refresh(null);
    }

    @Override
    public void onDestroy() {
        if (branchAdapter != null) {
            branchAdapter.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reported on every return to the foreground, keyed by the layout name.
        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void refresh(View view) {
        // A retry restarts from the active-queue check, not just the branch load.
        checkActiveQueue();
    }

    /**
     * Renders the outer activity's branches list; positions here are 0-based and exclude the
     * header spacer.
     */
    private class BranchAdapter extends BaseAdapter {

        private Context context;

        private LayoutInflater inflater;
        /**
         * The application's shared Volley image loader, used by each row's NetworkImageView.
         */
        private ImageLoader imageLoader = MyApplication.getInstance()
                .getImageLoader();

        private Typeface regularTypeface;
        private Typeface boldTypeface;

        public BranchAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);

            // Both typefaces are created from assets once per adapter; cells apply only the
            // regular one.
            this.boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            this.regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public Branch getBranch(int index) {
            return branches.get(index);
        }

        public void release() {
        }

        private class BranchViewHolder {
            public NetworkImageView imageView;
            public TextView nameView;
            public ProgressBar progressBar;
        }

        @Override
        public int getCount() {
            return branches.size();
        }

        @Override
        public Object getItem(int position) {
            return getBranch(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BranchViewHolder viewHolder = null;
            // A new row looks its views up once into a holder; a recycled row reuses the holder
            // stored as its tag.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.cell_letzq_branch_list_layout, parent, false);

                viewHolder = new BranchViewHolder();

                viewHolder.nameView = (TextView)convertView.findViewById(R.id.lblName);
                viewHolder.imageView = (NetworkImageView)convertView.findViewById(R.id.imgItem);
                viewHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
                viewHolder.progressBar.setVisibility(View.GONE);

                viewHolder.nameView.setTypeface(this.regularTypeface);
            }
            else {
                viewHolder = (BranchViewHolder)convertView.getTag();
            }

            Branch branch = getBranch(position);

            viewHolder.nameView.setText(branch.name);

            // Each case sets the default resource and the URL, and the no-image case also sets the
            // drawable itself, so no setting from a recycled row's earlier branch is left in
            // place.
            if (branch.image != null) {
                viewHolder.imageView.setDefaultImageResId(0);
                viewHolder.imageView.setImageUrl(branch.image.url, imageLoader);
            }
            else {
                viewHolder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                viewHolder.imageView.setImageUrl(null, imageLoader);
                viewHolder.imageView.setImageResource(R.drawable.noimage_3column);
            }

            viewHolder.nameView.setTextColor(app.primaryTextColor);

            // Set on every bind, which is how a newly inflated row first receives its holder.
            convertView.setTag(viewHolder);

            return convertView;
        }
    }
}
