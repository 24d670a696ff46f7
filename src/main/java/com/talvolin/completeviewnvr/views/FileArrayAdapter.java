package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.io.File;

/**
 * A row per file of a folder, by name; a folder's name ends with a slash.
 */
public class FileArrayAdapter extends ArrayAdapter<File> {

    public FileArrayAdapter(Context context, File[] files) {
        super(context, R.layout.simple_list_item, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        File file = getItem(position);
        row.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
        return row;
    }
}
