// Stand-in for AOSP's experimental StaggeredGridView (android.support.v4.widget, never shipped in a support release), not the real library: a ScrollView that lays an adapter's items out in columns.
package android.support.v4.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Items of span 1 go into the shortest column (by the heights their layout params ask for); an item
 * whose span is 2 or more takes a full-width row of its own. Every data change rebuilds the rows,
 * handing each position's previous view back to the adapter as convertView. The scroll listener
 * hears of the visible items after each layout and each scroll, as the real widget's listener does.
 */
public class StaggeredGridView extends ScrollView {

    public interface OnScrollListener {
        void onScrollStateChanged(ViewGroup view, int scrollState);

        void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /** The number of columns the item spans. */
        public int span = 1;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                span = ((LayoutParams) source).span;
            }
        }
    }

    private final LinearLayout content;
    private final List<View> itemViews = new ArrayList<>();
    private final List<Integer> itemTypes = new ArrayList<>();
    private final WeakHashMap<View, Integer> spans = new WeakHashMap<>();
    private int columnCount = 2;
    private ListAdapter adapter;
    private OnScrollListener scrollListener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        super.addView(content, -1, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setColumnCount(int columnCount) {
        // Values below 1 become 1 here, whereas the real widget throws IllegalArgumentException
        // for them, apart from its automatic column setting.
        this.columnCount = Math.max(1, columnCount);
        populate();
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        itemViews.clear();
        itemTypes.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    private void populate() {
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup) {
                ((ViewGroup) child).removeAllViews();
            }
        }
        content.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        List<View> views = new ArrayList<>(count);
        List<Integer> types = new ArrayList<>(count);
        LinearLayout[] columns = null;
        int[] heights = null;
        for (int position = 0; position < count; position++) {
            int type = adapter.getItemViewType(position);
            View old = position < itemViews.size() && itemTypes.get(position) == type ? itemViews.get(position) : null;
            // getView is called for every position on each populate, not only for the items on
            // screen. The real widget creates views as they scroll into view and recycles the ones
            // that leave.
            View view = adapter.getView(position, old, this);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            views.add(view);
            types.add(type);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof LayoutParams) {
                spans.put(view, ((LayoutParams) lp).span);
            }
            Integer span = spans.get(view);
            int height = lp != null && lp.height >= 0 ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            if (span != null && span > 1 && columnCount > 1) {
                content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                columns = null;
                continue;
            }
            if (columns == null) {
                columns = new LinearLayout[columnCount];
                heights = new int[columnCount];
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                for (int c = 0; c < columnCount; c++) {
                    columns[c] = new LinearLayout(getContext());
                    columns[c].setOrientation(LinearLayout.VERTICAL);
                    row.addView(columns[c], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                content.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            int shortest = 0;
            for (int c = 1; c < columnCount; c++) {
                if (heights[c] < heights[shortest]) {
                    shortest = c;
                }
            }
            heights[shortest] += Math.max(height, 1);
            columns[shortest].addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        itemViews.clear();
        itemViews.addAll(views);
        itemTypes.clear();
        itemTypes.addAll(types);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        reportScroll();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reportScroll();
    }

    /** Tells the listener which items are on screen: the first visible position and how many are visible. */
    private void reportScroll() {
        if (scrollListener == null) {
            return;
        }
        int top = getScrollY();
        int bottom = top + getHeight();
        int first = -1;
        int visible = 0;
        for (int position = 0; position < itemViews.size(); position++) {
            View view = itemViews.get(position);
            int y = topInContent(view);
            if (y < bottom && y + view.getHeight() > top) {
                if (first < 0) {
                    first = position;
                }
                visible++;
            }
        }
        scrollListener.onScroll(this, Math.max(first, 0), visible, itemViews.size());
    }

    private int topInContent(View view) {
        int y = view.getTop();
        ViewParent parent = view.getParent();
        while (parent instanceof View && parent != content) {
            y += ((View) parent).getTop();
            parent = parent.getParent();
        }
        return y;
    }
}
