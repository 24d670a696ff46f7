package com.talvolin.completeviewnvr.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talvolin.completeviewnvr.updates.UpdateAction;
import com.talvolin.completeviewnvr.updates.UpdateAction10;
import com.talvolin.completeviewnvr.updates.UpdateAction7;

/**
 * The AppUpdater is used for preforming any necessary actions to make an update "seamless"
 */
public class AppUpdater {
    private final TouchViewMobile application;
    private int lastRunVersion;
    private int currentVersion;

    /**
     * If the package lookup fails, currentVersion stays 0 and performUpdate does nothing.
     */
    public AppUpdater(TouchViewMobile app) {
        application = app;
        lastRunVersion = app.settings.getLastRunAppVersion();
        try {
            final String packageName = app.getPackageName();
            final PackageInfo pInfo = app.getPackageManager().getPackageInfo(packageName, 0);
            currentVersion = pInfo.versionCode;
        } catch(PackageManager.NameNotFoundException e) {}

        // Version 7 is ambiguous. If layouts.db exists, the install is treated as 10 so only
        // UpdateAction10 runs. A fresh install with default settings skips every update.
        if(lastRunVersion == 7) {
            /* Does the layouts.db database exist?
             *   Yes: was created by an older version, run the layouts.db migration
             *   No: "fresh" install - no need to update anything
             *       With fresh installs, ensure lastRunVersion is set properly
             */
            if(UpdateAction10.layoutsDbFileExists(app)) {
                lastRunVersion = 10;
            } else {
                if(app.settings.allSettingsAreDefaults()) {
                    lastRunVersion = currentVersion;
                }
            }
        }
    }

    /**
     * Only versions 7 and 10 have actions, and any other version ends the loop. After case 7 the
     * loop steps from 10 to 11, so UpdateAction10 does not follow it in the same pass. The result
     * of update() is not checked.
     */
    public boolean performUpdate() {
        for(int version = lastRunVersion; version < currentVersion; version++) {
            UpdateAction action = null;
            switch(version) {
                case 10:
                    action = new UpdateAction10(application);
                    break;
                case 7:
                    action = new UpdateAction7(application);
                    version = 10;
                    break;
            }
            if(action == null) break;
            action.update();
        }
        return false;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }
}
