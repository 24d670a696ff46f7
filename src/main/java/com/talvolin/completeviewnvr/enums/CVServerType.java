package com.talvolin.completeviewnvr.enums;

/**
 * The kind of a server. getValue() is what the servers table stores in its type column, so the
 * values are fixed and do not follow the declaration order. ChildServer is never stored.
 */
public enum CVServerType {
    Server(0),
    ChildServer(1),
    Proxy(2);

    private final int value;

    CVServerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
