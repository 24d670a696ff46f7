package com.talvolin.completeviewnvr.utils;

/**
 * A recorded clip found by a search. begin and end are timestamps as the server writes them
 * (yyyy-MM-ddTHH:mm:ssZ), type is its category. The size is not used.
 */
public class Clip {

    private final String begin;
    private final String end;
    private final String type;

    public Clip(String begin, String end, int size, String type) {
        this.begin = begin;
        this.end = end;
        this.type = type;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }

    public String getType() {
        return type;
    }
}
