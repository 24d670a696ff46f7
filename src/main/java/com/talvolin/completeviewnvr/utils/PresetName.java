/*
 * Holds a preset's fixed number and its editable name. For example, id 3 with the name "Gate"
 * displays as "3 - Gate".
 */
package com.talvolin.completeviewnvr.utils;

public class PresetName {

    final private int presetId;
    private String presetName;

    public PresetName(String presetName, int presetId) {
        this.presetName = presetName;
        this.presetId = presetId;
    }

    public String getDisplayName() {
        return presetId + " - " + presetName;
    }

    public String getPresetName() {
        return presetName;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public int getPresetId() {
        return presetId;
    }
}
