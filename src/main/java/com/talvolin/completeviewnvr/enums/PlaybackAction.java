package com.talvolin.completeviewnvr.enums;

/**
 * A command for a recorded stream. Camera turns each into its media request.
 */
public enum PlaybackAction {
    PlaybackActionFirst,
    PlaybackActionStepBack,
    PlaybackActionPause,
    PlaybackActionPlay,
    PlaybackActionStepForward,
    PlaybackActionLast,
    PlaybackActionSeek,
    PlaybackActionChangeSpeed
}
