/*
 * Builds one row per clip of the application's last search as "begin - end (type)". A tap on a row
 * opens the recorded-video screen for that clip's begin and end. The server, child server and
 * camera ids come in with the starting intent and are passed on unchanged, so whoever starts this
 * screen must put all three extras. Without set-up or search results, the splash screen starts
 * instead.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvolin.completeviewnvr.utils.Clip;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

/**
 * Lists the clips of the last search (application.clipResults) by begin, end and type, and plays
 * the one chosen in ViewRecordedVideoActivity.
 */
public class DisplaySearchResultsActivity extends ListActivity {
    private TouchViewMobile application;
    private Clip[] clips;
    private long serverId;
    private long childServerId;
    private int cameraId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (TouchViewMobile) getApplication();
        if (!application.isValid() || application.clipResults == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        serverId = extras.getLong("serverId");
        childServerId = extras.getLong("childServerId");
        cameraId = extras.getInt("cameraId");

        // clips keeps the very array the rows were built from, so rows[i] belongs to clips[i]. A
        // clicked position therefore indexes the matching clip in onListItemClick.
        clips = application.clipResults;
        String[] rows = new String[clips.length];
        for (int i = 0; i < clips.length; i++) {
            rows[i] = clips[i].getBegin() + " - " + clips[i].getEnd() + " (" + clips[i].getType() + ")";
        }
        setListAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item, rows));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent(this, ViewRecordedVideoActivity.class);
        intent.putExtra("serverId", serverId);
        intent.putExtra("childServerId", childServerId);
        intent.putExtra("cameraId", cameraId);
        intent.putExtra("startDate", clips[position].getBegin());
        intent.putExtra("endDate", clips[position].getEnd());
        startActivity(intent);
    }
}
