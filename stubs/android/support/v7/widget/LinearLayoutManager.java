package android.support.v7.widget;

// Stand-in for the support library's LinearLayoutManager (served only as an AAR): the scroll
// position calls the soundboard screen makes, handed on to the ListView that the RecyclerView
// stand-in is.

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The adapter position of the first row shown whole, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (listView != null) {
            int top = listView.getPaddingTop();
            int bottom = listView.getHeight() - listView.getPaddingBottom();
            int count = listView.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = listView.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= bottom)
                    return listView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    public void scrollToPosition(int position) {
        if (listView != null)
            listView.setSelection(position);
    }
}
