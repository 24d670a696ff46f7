/*
 * Supplies one list row per preset, each with a label and two buttons, and routes button taps back
 * to the hosting screen. The context must be a PTZPresetsActivity. getView reads its editable and
 * digital-PTZ flags to enable the buttons, and the shared click listener calls its setPreset or
 * showEditPresetDialog with the preset stored in the tapped button's tag.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talvolin.completeviewnvr.activities.PTZPresetsActivity;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.List;

public class PresetAdapter extends BaseAdapter {

    private final Context context;
    private final List<PresetName> presetsList;
    
    public PresetAdapter(Context context, List<PresetName> presetsList) {
        this.context = context;
        this.presetsList = presetsList;
    }

    @Override
    public int getCount() {
        return presetsList.size();
    }

    @Override
    public Object getItem(int position) {
        return presetsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when given, and presets_row is inflated only for new rows. A
        // reused row still carries the old label, tags and enabled states, so every one of them is
        // set again below.
        View rowView = convertView;
        PresetName preset = presetsList.get(position);
        
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.presets_row, null);
        }

        TextView presetLabel = (TextView) rowView.findViewById(R.id.presetLabel);
        Button setPresetButton = (Button) rowView.findViewById(R.id.setPresetButton);
        Button editPresetButton = (Button) rowView.findViewById(R.id.editPresetButton);

        // Edit is enabled only when the activity allows editing, and set is disabled for digital
        // PTZ.
        editPresetButton.setEnabled(((PTZPresetsActivity) context).isPresetEditable());
        setPresetButton.setEnabled(!((PTZPresetsActivity) context).isDigitalPtz());

        presetLabel.setText(preset.getDisplayName());

        // The tag carries the row's preset, which lets one listener serve every row.
        setPresetButton.setTag(preset);
        editPresetButton.setTag(preset);

        setPresetButton.setOnClickListener(buttonClickListener);
        editPresetButton.setOnClickListener(buttonClickListener);

        return rowView;
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The view id tells which of the two buttons was tapped.
            switch (view.getId()) {
                case R.id.setPresetButton:
                    PresetName presetToSet = (PresetName) view.getTag();
                    ((PTZPresetsActivity)context).setPreset(presetToSet);
                    break;

                case R.id.editPresetButton:
                    PresetName presetToEdit = (PresetName) view.getTag();
                    ((PTZPresetsActivity)context).showEditPresetDialog(presetToEdit);
                    break;
            }
        }
    };
}
