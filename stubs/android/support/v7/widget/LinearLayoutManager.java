/* Stand-in for the support library's LinearLayoutManager (not served at the version used): scrolls the RecyclerView stand-in's rows. */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            final ViewGroup rows = recyclerView.getRows();
            if ((position >= 0) && (position < rows.getChildCount())) {
                final View row = rows.getChildAt(position);
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollTo(0, row.getTop());
                    }
                });
            }
        }
    }

    /** The first row shown whole in the list's window, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            ViewGroup rows = recyclerView.getRows();
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if ((row.getHeight() > 0) && (row.getTop() >= top) && (row.getBottom() <= bottom))
                    return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
