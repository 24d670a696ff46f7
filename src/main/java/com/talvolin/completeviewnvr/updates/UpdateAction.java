package com.talvolin.completeviewnvr.updates;

import com.talvolin.completeviewnvr.utils.TouchViewMobile;

/**
 * One step of AppUpdater: moves the data an older version left behind into the current format.
 */
public abstract class UpdateAction {

    protected TouchViewMobile application;

    public UpdateAction(TouchViewMobile app) {
        this.application = app;
    }

    public abstract boolean update();
}
