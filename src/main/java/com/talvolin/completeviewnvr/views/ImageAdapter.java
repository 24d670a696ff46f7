package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vanderbiltindustries.vanderbiltmobilevideo.R;

/**
 * The layout sizes SelectLayoutActivity offers, rows x columns, in the order its click listener
 * switches on. Each tile is the layout placeholder image over its size.
 */
public class ImageAdapter extends BaseAdapter {

    private static final String[] SIZES = { "1x2", "2x2", "3x2", "3x3", "4x4" };

    private final Context context;

    public ImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return SIZES.length;
    }

    @Override
    public Object getItem(int position) {
        return SIZES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tile = (TextView) convertView;
        if (tile == null) {
            tile = new TextView(context);
            tile.setGravity(Gravity.CENTER);
            tile.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.layout_tile, 0, 0);
        }
        tile.setText(SIZES[position]);
        return tile;
    }
}
