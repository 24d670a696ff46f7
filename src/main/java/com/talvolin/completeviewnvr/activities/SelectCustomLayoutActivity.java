/*
 * Shows the stored custom layouts as a single-choice list and makes the tapped one the
 * application's current layout. Names are copied in the same order as the layouts field, so a list
 * position indexes straight into it. Choosing a row reloads that layout by id, stores it and its
 * id on the application and its settings, sets layoutDirty, and closes the screen.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.util.ArrayList;

public class SelectCustomLayoutActivity extends Activity {
    private CustomLayoutDataSource db;
    private ArrayList<CustomLayout> layouts;
    private TouchViewMobile application;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (TouchViewMobile) getApplication();

        // open the database
        db = CustomLayoutDataSource.getInstance();
        
        // get all the layouts
        layouts = db.getAllLayouts(false, false);
        
        // create an array of the layout names
        String[] names = new String[layouts.size()];
        // names[i] lines up with layouts.get(i), which the click handler relies on when it maps a
        // position back to a layout.
        for (int i = 0; i < layouts.size(); i++) {
            names[i] = layouts.get(i).getName();
        }
        
        // create the list view
        ListView layoutListView = new ListView(this);
        layoutListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        layoutListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        // The current layout's index is used as a list position, so it must match that layout's
        // place in the list returned by getAllLayouts.
        layoutListView.setItemChecked(application.currentLayout.getIndex(), true);
        layoutListView.setOnItemClickListener(layoutListViewOnItemClickListener);
        
        this.setContentView(layoutListView);
    }
    
    private final OnItemClickListener layoutListViewOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
        	CustomLayout layout = layouts.get(position);
        	// The list entry is replaced by a fresh load by its id, and that loaded object becomes
        	// current.
        	layout = db.getLayoutByLayoutId(layout.getLayoutId(), true);
        	application.currentLayout = layout;
        	application.settings.setCurrentLayoutId(layout.getLayoutId());
            application.layoutDirty = true;
            finish();
        }
    };
}
