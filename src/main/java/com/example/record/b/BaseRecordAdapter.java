/*
 * Generic list adapter base: getView inflates the row layout only when no recycled view is given,
 * asks the subclass for a holder and hands it the item to bind.
 */
package com.example.record.b;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseRecordAdapter<D, H extends BaseRecordAdapter.ViewHolder> extends BaseAdapter {
    protected final Context context;
    protected final LayoutInflater inflater;
    protected final int layoutId;
    protected List<D> items;

    public BaseRecordAdapter(Context context, @LayoutRes int layoutId, List<D> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.items = items;
    }

    protected abstract H createViewHolder(ViewGroup parent, View itemView);

    protected abstract void bindViewHolder(H holder, D item, int position);

    @Override
    public int getCount() {
        // A null list shows no rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public D getItem(int i) {
        // Returns null when the list is null or the index is at or past its end.
        return items != null && i < items.size() ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order, not item identity.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            itemView = inflater.inflate(layoutId, parent, false);
        }

        // The holder is not cached in the view's tag, so a new one is made on every call.
        H holder = createViewHolder(parent, itemView);
        if (items != null) {
            D data = items.get(position);
            // A null item is skipped, so a recycled view keeps whatever it showed before.
            if (data != null) {
                itemView.setTag(data);
                bindViewHolder(holder, data, position);
            }
        }

        return itemView;
    }

    public static class ViewHolder {
        protected View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
