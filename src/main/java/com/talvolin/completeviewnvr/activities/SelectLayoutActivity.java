/*
 * Offers a grid of preset camera grid sizes and applies the tapped one to the application's
 * current layout. The click listener maps the position to rows and columns, sets layoutDirty,
 * saves the layout through CustomLayoutDataSource, and closes the screen. The mode value comes
 * from extras or saved state and is stored again in onSaveInstanceState. When mode equals
 * firstRun, the tap also opens ViewCamerasActivity. onResume sends the user to SplashActivity
 * whenever the application reports itself not valid.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.ImageAdapter;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

public class SelectLayoutActivity extends Activity {
    
    private TouchViewMobile application;
    private String mode;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (TouchViewMobile) getApplication();
        
        final Bundle extras = getIntent().getExtras();
        // Saved state takes priority, so after recreation mode comes from onSaveInstanceState. It
        // stays null when neither bundle is present.
        Bundle values = (savedInstanceState == null) ? extras : savedInstanceState;
        
        if (values != null) {
            mode = values.getString("mode");
        }

        setContentView(R.layout.edit_layout);
        
        GridView gridview = (GridView) this.findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter(this));
        gridview.setOnItemClickListener(saveLayoutClickListener);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	application = (TouchViewMobile) getApplication();
    	if(!application.isValid()) {
    		startActivity(new Intent(this, SplashActivity.class));
    		finish();
    	}
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putString("mode", mode);
    }
    
    private final OnItemClickListener saveLayoutClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Positions must follow the order of the adapter's images. For example, position 1
            // sets 2 rows and 2 columns.
            switch (position) {
                case 0: // 1x2
                    resetRowsAndCols(1,2);
                    break;
                case 1: // 2x2
                    resetRowsAndCols(2,2);
                    break;
                case 2: // 3x2
                    resetRowsAndCols(3,2);
                    break;
                case 3: // 3x3
                    resetRowsAndCols(3,3);
                    break;
                case 4: // 4x4
                    resetRowsAndCols(4,4);
                    break;
                // Any other position leaves the size unchanged, yet the layout is still marked
                // dirty and saved below.
                default:
                    break;
            }
            
            application.layoutDirty = true;
            CustomLayoutDataSource.getInstance().saveLayout(application.currentLayout);
            
            // Only the firstRun flow goes on to the camera view. Otherwise finish returns to
            // whatever opened this screen.
            if ((mode != null) && (mode.equals("firstRun"))) {
            	Intent intent = new Intent(SelectLayoutActivity.this, ViewCamerasActivity.class);
                startActivity(intent);
            }
            
            finish();
        }
    };
    
    /**
     * Changes the shared current layout in place. The change is stored only by the saveLayout call
     * in the click listener.
     */
    private void resetRowsAndCols(int numRows, int numCols) {
    	application.currentLayout.setNumRows(numRows);
    	application.currentLayout.setNumCols(numCols);
    }
}
