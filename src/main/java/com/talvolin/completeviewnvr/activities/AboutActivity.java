/*
 * Shows the app's name and version and counts taps on the version. The seventh tap turns the
 * developer options on through the application's settings and finishes with RESULT_OK. If the
 * application is not set up, the splash screen starts instead and this screen closes before any
 * layout is set.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

/**
 * Shows the app's name and version. Tapping the version DEV_OPTIONS_TAPS times turns the
 * developer options on and closes the screen with RESULT_OK, which the settings screen answers by
 * showing them.
 */
public class AboutActivity extends Activity {
    private static final int DEV_OPTIONS_TAPS = 7;

    private TouchViewMobile application;
    private int versionTaps = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (TouchViewMobile) getApplication();
        if (!application.isValid()) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.about);
        ((TextView) findViewById(R.id.aboutAppName)).setText(TouchViewMobile.appName);
        TextView version = (TextView) findViewById(R.id.aboutVersion);
        version.setText(getString(R.string.about_version, TouchViewMobile.appVersion));
        version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                versionTaps++;
                // Only the seventh tap matches: taps 1 to 6 just count. finish() follows at once,
                // so the count is never reset.
                if (versionTaps == DEV_OPTIONS_TAPS) {
                    application.settings.setShowDeveloperOptions(true);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
