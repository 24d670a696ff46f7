package com.talvolin.completeviewnvr.utils;

/**
 * Holds a camera's preset count, preset names and whether its PTZ is digital, exactly as passed
 * in. The names array is returned as the same reference, not a copy.
 */
public class PtzCapabilities {

    private final int presetsCount;
    private final String[] presetNames;
    private final boolean digitalPtz;

    public PtzCapabilities(int presetsCount, String[] presetNames, boolean digitalPtz) {
        this.presetsCount = presetsCount;
        this.presetNames = presetNames;
        this.digitalPtz = digitalPtz;
    }

    public int getNumberOfPresets() {
        return presetsCount;
    }

    public String[] getPresetNames() {
        return presetNames;
    }

    public boolean isDigitalPtz() {
        return digitalPtz;
    }
}
