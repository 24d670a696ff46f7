package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

// ===============================================================================
/**
* This activity is called when the user wants to edit a custom layout
* <p>
* 	TouchViewMobile
* 
*/
// ===============================================================================
public class EditCustomLayoutActivity extends Activity {
	private CustomLayoutDataSource db;
	private CustomLayout layout;
	private long layoutId;
	private EditText layoutNameTextField;
	private int selectedSizeIndex = 1;
	private int numRows;
	private int numCols;

	// ---------------------------------------------------------------------------
	/**
	 * Standard startup
	 * 
	 * @param savedInstanceState
	 *            a previous instance
	 */
	// ---------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without a "layoutId" extra, layoutId keeps its default of 0 and that id is looked up.
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			layoutId = extras.getLong("layoutId");
		}

		db = CustomLayoutDataSource.getInstance();
		layout = db.getLayoutByLayoutId(layoutId, false);

		// Rows and columns are copied from the layout rather than derived from the index. A 2x3
		// layout saved without touching the list therefore stays 2x3, although tapping index 2
		// would set 3x2.
		selectedSizeIndex = calculateSelectedSizeIndex(layout.getNumRows(),
				layout.getNumCols());
		numRows = layout.getNumRows();
		numCols = layout.getNumCols();
		// A recreated screen keeps the size picked before; the name field restores itself.
		if (savedInstanceState != null) {
			selectedSizeIndex = savedInstanceState.getInt("selectedSizeIndex");
			numRows = savedInstanceState.getInt("numRows");
			numCols = savedInstanceState.getInt("numCols");
		}

		setContentView(R.layout.edit_custom_layout);

		layoutNameTextField = (EditText) findViewById(R.id.addCustomLayoutNameTextField);
		layoutNameTextField.setText(layout.getName());
		Button saveButton = (Button) findViewById(R.id.addCustomLayoutSaveButton);
		ListView selectSizeListView = (ListView) findViewById(R.id.addCustomLayoutSelectSizeListView);
		Button deleteButton = (Button) findViewById(R.id.addCustomLayoutDeleteButton);

		String[] sizeStrings = getResources().getStringArray(
				R.array.layout_sizes);
		ListAdapter selectSizeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, sizeStrings);

		selectSizeListView.setAdapter(selectSizeAdapter);
		selectSizeListView.setItemChecked(selectedSizeIndex, true);

		selectSizeListView
				.setOnItemClickListener(sizeSelecListViewOnItemClickListener);
		saveButton.setOnClickListener(onSaveButtonClickListener);
		deleteButton.setOnClickListener(onDeleteButtonClickListener);

		// With only one layout left the delete button is disabled, so the list can never be
		// emptied from here.
		if (db.getNumberOfLayouts() == 1)
			deleteButton.setEnabled(false);
	}

	// ---------------------------------------------------------------------------
	/**
	 * Save the layout number, the size picked and the views' state
	 * 
	 * @param savedInstanceState
	 *            outBundle
	 * 
	 */
	// ---------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putLong("layoutId", layoutId);
		savedInstanceState.putInt("selectedSizeIndex", selectedSizeIndex);
		savedInstanceState.putInt("numRows", numRows);
		savedInstanceState.putInt("numCols", numCols);
	}

	// ---------------------------------------------------------------------------
	/**
	 * Calculate the size selected
	 * 
	 * @param rows
	 *            the number of rows of the layout
	 * @param cols
	 *            the number of columns of the layout
	 * @return the index of the layout size selected
	 * 
	 */
	// ---------------------------------------------------------------------------
	private int calculateSelectedSizeIndex(int rows, int cols) {
		// Maps a grid size back to its row in R.array.layout_sizes. Both 2x3 and 3x2 select row 2.
		// Any size not listed, such as 4x3, selects row 0, and so does 2x1.
		int selectedIndex = 0;

		if (rows == 2 && cols == 2)
			selectedIndex = 1;
		else if ((rows == 2 && cols == 3) || (rows == 3 && cols == 2))
			selectedIndex = 2;
		else if ((rows == 3 && cols == 3))
			selectedIndex = 3;
		else if ((rows == 4 && cols == 4))
			selectedIndex = 4;

		return selectedIndex;
	}

	// ---------------------------------------------------------------------------
	/**
	 * OnItemClickListener listener for selection of the size
	 * 
	 */
	// ---------------------------------------------------------------------------
	private final AdapterView.OnItemClickListener sizeSelecListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		// ---------------------------------------------------------------------------
		/**
		 * OnItemClickListener listener for selection of the size
		 * 
		 * @param parent
		 *            the Adapter for the ListView
		 * @param view
		 *            on which the touch was done View
		 * @param position
		 *            the position in the list where the selection occurred
		 * @param id
		 *            the id of the item at the position
		 * 
		 */
		// ---------------------------------------------------------------------------
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions must follow the order of R.array.layout_sizes. Any position outside 0 to 4
			// falls back to 2x2.
			selectedSizeIndex = position;

			int rows, cols;
			switch (position) {
			case 0:
				rows = 2;
				cols = 1;
				break;
			case 1:
				rows = 2;
				cols = 2;
				break;
			case 2:
				rows = 3;
				cols = 2;
				break;
			case 3:
				rows = 3;
				cols = 3;
				break;
			case 4:
				rows = 4;
				cols = 4;
				break;

			default:
				rows = 2;
				cols = 2;
				break;
			}

			numRows = rows;
			numCols = cols;
		}
	};

	// ---------------------------------------------------------------------------
	/**
	 * OnClickListener for the save button
	 * 
	 */
	// ---------------------------------------------------------------------------
	private final View.OnClickListener onSaveButtonClickListener = new View.OnClickListener() {
		// ---------------------------------------------------------------------------
		/**
		 * OnClickListener for the save button
		 * 
		 * @param v
		 *            on which the touch was done View
		 * 
		 */
		// ---------------------------------------------------------------------------
		@Override
		public void onClick(View v) {
			String layoutName = layoutNameTextField.getText().toString();
			// Only an exact empty string is rejected, so a name made of spaces is accepted.
			if (layoutName.equals("")) {
				Toast.makeText(getApplicationContext(),
						R.string.emptyLayoutNameError, Toast.LENGTH_SHORT)
						.show();
			} else {
				layout.setName(layoutName);
				layout.setNumCols(numCols);
				layout.setNumRows(numRows);

				db.saveLayout(layout);
				// The layout is reloaded after saving, and the id returned to the caller is read
				// from the reloaded copy.
				layout = db.getLayoutByLayoutId(layout.getLayoutId(), true);

				Toast.makeText(getApplicationContext(),
						"Layout saved successfully.", Toast.LENGTH_SHORT)
						.show();

				// The result carries no "layoutIndex". The caller reads that absence as an edit
				// rather than a delete.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("layoutId", layout.getLayoutId());
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		}
	};

	// ---------------------------------------------------------------------------
	/**
	 * OnClickListener for the delete button
	 * 
	 */
	// ---------------------------------------------------------------------------
	private final View.OnClickListener onDeleteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The id and index are read from the in-memory layout after the row is deleted, so
			// they still hold the deleted layout's values.
			db.deleteLayoutByLayoutId(layout.getLayoutId());

			Intent resultIntent = new Intent();
			resultIntent.putExtra("layoutId", layout.getLayoutId());
			// The presence of "layoutIndex" is what tells the caller that a delete happened.
			resultIntent.putExtra("layoutIndex", layout.getIndex());
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	};

}
