package android.support.v7.widget;

// Stand-in for the support library's RecyclerView (served only as an AAR): the members the
// soundboard screen and its PlaylistAdapter use, over the framework ListView. Adapter is a
// framework BaseAdapter that creates and binds its rows through the view holder calls, so the
// ListView shows it as its own adapter.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Rows of a ListView are laid out one by one anyway; nothing to record. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Only records the list; the library's setLayoutManager also attaches the manager and requests
     * a new layout.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.listView = this;
    }

    public void setAdapter(Adapter<?> adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public Adapter<?> getAdapter() {
        ListAdapter adapter = super.getAdapter();
        return adapter instanceof Adapter ? (Adapter<?>) adapter : null;
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Uses the position as the id, where the library's Adapter.getItemId gives NO_ID (-1) by
         * default.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public final View getView(int position, View convertView, ViewGroup parent) {
            VH holder;
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (VH) convertView.getTag();
            } else {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        /** The list this manager was handed to by setLayoutManager. */
        ListView listView;
    }
}
