package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.talvolin.completeviewnvr.enums.LayoutDirection;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.ArrayList;

// ===============================================================================
/**
* This is called when the user wants to edit all the layouts of the system 
* <p>
* 	TouchViewMobile
* 
*/
// ===============================================================================
public class EditCustomLayoutsActivity extends Activity {
	private TouchViewMobile application;
	private CustomLayoutDataSource db;
	private ArrayList<CustomLayout> layouts;
	private ArrayAdapter<CustomLayout> adapter;
	private DragSortListView listView;

	// ---------------------------------------------------------------------------
	/**
	 * The standard startup function
	 * 
	 * @param savedInstanceState
	 *            previous state
	 *            
	 */
	// ---------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_custom_layouts);

		application = (TouchViewMobile) this.getApplication();

		db = CustomLayoutDataSource.getInstance();
		layouts = db.getAllLayouts(false, false);
		String[] values = new String[layouts.size()];
		for (int i = 0; i < layouts.size(); i++)
			values[i] = layouts.get(i).getName();

		// The adapter wraps the same layouts list. adapter.remove and adapter.insert change
		// layouts directly, and direct edits to layouts show after notifyDataSetChanged.
		adapter = new ArrayAdapter<CustomLayout>(this,
				R.layout.list_item_radio, android.support.compat.R.id.text, layouts);

		listView = (DragSortListView) findViewById(R.id.editCustomLayoutsListView);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setDropListener(onDropListener);
		// This assumes every layout's index equals its position in the list.
		listView.setItemChecked(application.currentLayout.getIndex(), true);
		listView.setOnItemClickListener(onItemClickListener);

	}

	// ---------------------------------------------------------------------------
	/**
	 * This is used to switch to EditCustomLayoutActivity view to edit a layout selected
	 */
	// ---------------------------------------------------------------------------
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		/**
		 * Called when a layout is selected, the check stays on the current layout
	     * Callback method to be invoked when an item in this AdapterView has
	     * been clicked.
	     * <p>
	     * Implementers can call getItemAtPosition(position) if they need
	     * to access the data associated with the selected item.
	     *
	     * @param parent The AdapterView where the click happened.
	     * @param view The view within the AdapterView that was clicked (this
	     *            will be a view provided by the adapter)
	     * @param position The position of the view in the adapter.
	     * @param id The row id of the item that was clicked.
	     */
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Tapping a row opens the editor but must not move the check mark. The check is put
			// back on the current layout and cleared from the tapped row.
			if (application.currentLayout.getIndex() != position) {
				listView.setItemChecked(application.currentLayout.getIndex(),
						true);
				listView.setItemChecked(position, false);
			}

			Intent intent = new Intent(EditCustomLayoutsActivity.this,
					EditCustomLayoutActivity.class);
			intent.putExtra("layoutId", layouts.get(position).getLayoutId());
			// Request code 0 is the only code onActivityResult acts on.
			startActivityForResult(intent, 0);
		}

	};

	// ---------------------------------------------------------------------------
	/**
	 * Called when the editlayout activity completes
	 * 
	 * @param requestCode
	 *            the request code of the started activity
	 * @param resultCode
	 *            the result code returned by the activity
	 * @param data
	 *            the result data with the layout id and, after a delete, the layout index
	 *            
	 */
	// ---------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				long layoutId = data.getLongExtra("layoutId", -1);
				// A layoutIndex of -1 means the extra was absent, so the result was an edit. Any
				// other value came from a delete.
				int layoutIndex = data.getIntExtra("layoutIndex", -1);

				if (layoutIndex == -1)
					updateLayout(layoutId);
				else
					deleteLayout(layoutIndex);

				// Both branches change layouts in place, so the adapter is told to redraw
				// afterwards.
				adapter.notifyDataSetChanged();
			}
		}
	}

	// ---------------------------------------------------------------------------
	/**
	 * Update the layout identified by given id
	 * 
	 * @param layoutId
	 *            the layout id
	 *            
	 */
	// ---------------------------------------------------------------------------
	private void updateLayout(long layoutId) {
		CustomLayout customLayout = db.getLayoutByLayoutId(layoutId, false);
		// The stored index is used as the list position, which only works while indexes stay in
		// step with positions.
		layouts.set(customLayout.getIndex(), customLayout);

		// application.currentLayout is a separate object from the list entry. Its fields are
		// copied across and layoutDirty is set, but only when the edited layout is the current
		// one.
		if (application.currentLayout.getLayoutId() == customLayout
				.getLayoutId()) {
			application.currentLayout.setName(customLayout.getName());
			application.currentLayout.setNumCols(customLayout.getNumCols());
			application.currentLayout.setNumRows(customLayout.getNumRows());

			application.layoutDirty = true;
		}
	}

	// ---------------------------------------------------------------------------
	/**
	 * Delete the layout identified by given index
	 * 
	 * @param layoutIndex
	 *            the layout index
	 *            
	 */
	// ---------------------------------------------------------------------------
	private void deleteLayout(int layoutIndex) {
		CustomLayout currentLayout = application.currentLayout;
		CustomLayout deletedLayout = layouts.remove(layoutIndex);

		// If a layout before the current one was removed, the current layout moves up one place.
		// If one after it was removed, nothing changes here.
		if (layoutIndex < currentLayout.getIndex()) {
			currentLayout.setIndex(currentLayout.getIndex() - 1);
			listView.setItemChecked(application.currentLayout.getIndex(), true);
		} else if (layoutIndex == currentLayout.getIndex()) {
			// If the current layout itself was deleted, the next layout is used, or the previous
			// one when there is no next. A null result cannot happen from this screen, because
			// deleting is disabled when one layout is left.
			CustomLayout nextLayout = db.getNextLayout(
					LayoutDirection.LayoutDirectionNextLayout,
					deletedLayout.getIndex());
			if (nextLayout == null)
				nextLayout = db.getNextLayout(
						LayoutDirection.LayoutDirectionPreviousLayout,
						deletedLayout.getIndex());

			application.currentLayout = nextLayout;
			application.settings.setCurrentLayoutId(nextLayout.getLayoutId());
			application.layoutDirty = true;

			// nextLayout comes from storage with its old index, since renumbering happens below.
			// Example: delete current index 2 of 5, and the next layout is read with index 3. It
			// becomes 2.
			if (nextLayout.getIndex() > deletedLayout.getIndex()) {
				application.currentLayout.setIndex(application.currentLayout.getIndex() - 1);
			}

			listView.setItemChecked(application.currentLayout.getIndex(), true);
		}

		// Only entries from the removed position onward shift, so only those are renumbered and
		// saved.
		for (int i = layoutIndex; i < layouts.size(); i++) {
			CustomLayout layout = layouts.get(i);
			layout.setIndex(i);
			db.saveLayout(layout);
		}
	}

	// ---------------------------------------------------------------------------
	/**
	 * The callback for dropping an item to a row
	 * @param from the initial row where the item was
	 * @param to the new row where the item is dropped
	 *            
	 */
	// ---------------------------------------------------------------------------
	private final DragSortListView.DropListener onDropListener = new DragSortListView.DropListener() {
		/**
		 * Called when an item has been dropped at the specified position.
		 * 
		 * @param from
		 *            The position of the item prior to being moved.
		 * @param to
		 *            The desired final position for the item.
		 */
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				// Because the adapter shares layouts, the remove and insert here also reorder
				// layouts before the renumbering loop below.
				CustomLayout item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
				// moveCheckState makes the check mark follow the dragged row.
				listView.moveCheckState(from, to);
				// Every layout is renumbered and saved so that stored indexes match the new list
				// order.
				for (int i = 0; i < layouts.size(); i++) {
					CustomLayout layout = layouts.get(i);
					layout.setIndex(i);
					db.saveLayout(layout);
					if (layout.getLayoutId() == application.currentLayout.getLayoutId())
						application.currentLayout.setIndex(i);
				}
			}
		}
	};

}
