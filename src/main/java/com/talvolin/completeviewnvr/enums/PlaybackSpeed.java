package com.talvolin.completeviewnvr.enums;

/**
 * Playback speed in percent of real time. The order is that of R.array.playback_speeds, whose
 * index picks the value, and index 1 is real time.
 */
public enum PlaybackSpeed {
    PlaybackSpeed50,
    PlaybackSpeed100,
    PlaybackSpeed150,
    PlaybackSpeed200,
    PlaybackSpeed400
}
