package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

/**
 * Lets the user name a new custom layout and pick its grid size, saves it, and offers to make it
 * the current layout.
 */
public class AddCustomLayoutActivity extends Activity {

	/** Reference to the Application object. */
	private TouchViewMobile application;
	
	/** Index of the layout size selected in the list view */
	private int selectedSizeIndex = 1;
	
	/** Number of the rows selected for the new layout (matches the preselected size) */
	private int numRows = 2;
	
	/** Number of the columns selected for the new layout (matches the preselected size) */
	private int numCols = 2;
	
	/** Name of the layout */
	private EditText layoutNameTextField;
	
	/** New layout */
	private CustomLayout newLayout;
	
	/**
	 * OnItemClickListener for layout size selection.
	 */
	private final AdapterView.OnItemClickListener sizeSelecListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id)
		{
			selectedSizeIndex = position;
			int cols = 2, rows = 2;
			
			// Positions must follow the order of R.array.layout_sizes. Position 0 gives 1 column
			// by 2 rows, and any unlisted position keeps 2x2.
			switch(position){
			case 0: cols = 1; rows = 2; break;
			case 1: cols = 2; rows = 2; break;
			case 2: cols = 2; rows = 3; break;
			case 3: cols = 3; rows = 3; break;
			case 4: cols = 4; rows = 4;
			}
			
			numRows = rows;
			numCols = cols;
				
		}
	};
	
	/**
	 * OnClickListener for confirmation dialog
	 */
	private final DialogInterface.OnClickListener  dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Only "yes" switches and persists the current layout and returns RESULT_OK. Both
				// buttons close the activity.
				application.currentLayout = newLayout;
				application.settings.setCurrentLayoutId(newLayout.getLayoutId());				 
				application.layoutDirty = true;
	    		setResult(RESULT_OK);
			}
			finish();
		}
	};
	
	/**
	 * View.OnClickListener when Save Button is pressed. Saves the layout into
	 * the database, and asks the user if they would like to select the new
	 * layout.
	 */
	private final View.OnClickListener onSaveButtonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			String layoutName = layoutNameTextField.getText().toString();
			// Only an empty name is rejected; a name made of spaces is accepted.
			if(layoutName.equals("")){
				Toast.makeText(getApplicationContext(), R.string.emptyLayoutNameError, Toast.LENGTH_SHORT).show();		
			}else{
				CustomLayout layout = new  CustomLayout(layoutName, numRows, numCols);
				CustomLayoutDataSource dataSource = CustomLayoutDataSource.getInstance();

				layout.setIndex(-1);
				// The object returned by addLayout, not the local one, is what the dialog makes
				// current.
				newLayout = dataSource.addLayout(layout);
					
				new AlertDialog.Builder(view.getContext())
					.setMessage(R.string.selectNewLayoutConfirmation)
					.setTitle(R.string.layoutAdded)
					.setPositiveButton(R.string.yes, dialogClickListener)
					.setNegativeButton(R.string.no, dialogClickListener)
					.show();					
			}
		}
	};
	
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set the UI and the Application.
		this.setContentView(R.layout.add_custom_layout);
		application = (TouchViewMobile) getApplication();
		
		// Initialize the custom layout fields.
		layoutNameTextField = (EditText) findViewById(R.id.addCustomLayoutNameTextField);
		
		// Set the view and click listeners.
		Button saveButton = (Button) findViewById(R.id.addCustomLayoutSaveButton);
		

		ListView sizeSelectListView = (ListView) findViewById(R.id.addCustomLayoutSelectSizeListView);
		String[] sizes = getResources().getStringArray(R.array.layout_sizes);
		sizeSelectListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, sizes));
		// The pre-checked row must match selectedSizeIndex so the list agrees with the default 2x2
		// size.
		sizeSelectListView.setItemChecked(selectedSizeIndex, true);
		sizeSelectListView.setOnItemClickListener(sizeSelecListViewOnItemClickListener);
		
		saveButton.setOnClickListener(onSaveButtonClickListener);
		
		// newLayout stays null until a save succeeds, and only the dialog opened by that save
		// reads it.
		newLayout = null;
	}
}
