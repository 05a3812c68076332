/*
 * Popup grid of nine built-in head images. The caller's item listener receives the clicked
 * position, which indexes HEADS, so position 0 means the first drawable. The popup is full width,
 * focusable, and closes on a touch outside it.
 */
package com.example.record.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.fenvatec.yixuedabian.Activity.R;

/**
 * 九个默认头像，点击位置0-8对应head1-head9
 */
public class DefaultHeadPopupWindow extends PopupWindow {
    /**
     * The order of this array defines what each grid position means to the listener, so adding or
     * reordering entries changes that mapping.
     */
    private static final int[] HEADS = {R.drawable.head1, R.drawable.head2, R.drawable.head3, R.drawable.head4,
            R.drawable.head5, R.drawable.head6, R.drawable.head7, R.drawable.head8, R.drawable.head9};

    public DefaultHeadPopupWindow(final Context context, AdapterView.OnItemClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_default_head, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The root of the popup_default_head layout must be a GridView, or this cast throws.
        GridView grid = (GridView) getContentView();
        // 64 dp converted to pixels: at density 2.0 each cell is 128 px square.
        final int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return HEADS.length;
            }

            @Override
            public Object getItem(int position) {
                return HEADS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused when one is given. This adapter only ever returns
                // ImageViews, so the cast holds.
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(context);
                image.setLayoutParams(new GridView.LayoutParams(size, size));
                image.setImageResource(HEADS[position]);
                return image;
            }
        });
        grid.setOnItemClickListener(listener);
        // A background drawable is set so that setOutsideTouchable below can close the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }
}
