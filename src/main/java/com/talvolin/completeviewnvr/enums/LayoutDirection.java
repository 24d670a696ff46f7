package com.talvolin.completeviewnvr.enums;

/**
 * Which way to step through the layouts, by their display index.
 */
public enum LayoutDirection {
    LayoutDirectionNextLayout,
    LayoutDirectionPreviousLayout
}
