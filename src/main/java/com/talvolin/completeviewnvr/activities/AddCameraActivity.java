package com.talvolin.completeviewnvr.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.ItemListAdapter;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Activity used to add cameras to the GridView.
 */
public class AddCameraActivity extends ListActivity
{
	/** Reference to the Application object. */
	private TouchViewMobile application;

	/** List view of cameras. */
	private ListView listView;
	
	/** Data containing camera display strings, URLs and identifiers. */
	private List<CameraInfo> data;

	/** Server ID for currently selected server. */
	private long serverId;
	
	/** Child server ID if proxy connection. */
	private long childServerId;

	/**
	 * View.OnClickListener for the Done and Cancel buttons.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			switch (v.getId()) {
			case R.id.doneButton:
				addCameras();
				break;
			case R.id.cancelButton:
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_camera);

		application = (TouchViewMobile) getApplication();

		Bundle extras = getIntent().getExtras();
		// A saved instance state wins over the intent extras. Both carry the same "serverId" and
		// "childServerId" keys, written by onSaveInstanceState and by the launching activity.
		if (savedInstanceState != null)
			extras = savedInstanceState;

		// Check from the saved instance.
		if (extras != null) {
			serverId = extras.getLong("serverId");
			childServerId= extras.getLong("childServerId");
		}

		// Set the button click listeners.
		((Button) this.findViewById(R.id.doneButton))
				.setOnClickListener(buttonClickListener);
		((Button) this.findViewById(R.id.cancelButton))
				.setOnClickListener(buttonClickListener);

		data = new ArrayList<CameraInfo>();
		
		Map<Integer, Camera> cameras = null;
		boolean isOffline = false;
		
		// A null result means the ID belongs to application.proxyServers, so the server is treated
		// as a proxy.
		CVServer server = application.servers.get(serverId);
		
		// determine if server instance is a regular or proxy server
		if (server==null) {
			// server instance is a proxy server
			CVProxyServer cvProxyServer = application.proxyServers.get(serverId);
			server = cvProxyServer;
			
			// A childServerId of -1 means the whole proxy was picked. Any other value selects that
			// one child server's cameras.
			if (childServerId > -1) {
				// child server selected, get appropriate cameras
				cameras = cvProxyServer.servers.get(childServerId).getCameras();
				isOffline = false;
			}
			else {
				// go through cameras from each child server
				cameras = cvProxyServer.getCameras();
				
				// A single invalid child only raises the offline warning. The cameras from the
				// proxy are still listed.
				for (CVServer s : cvProxyServer.servers.values()) {
					if (!s.isValid())
						isOffline = true;
				}
			}
		}
		else {
			// server instance is a regular server
			cameras = server.getCameras();
			isOffline = false;
		}
		
		if (isOffline) {
			Toast.makeText(this, R.string.child_servers_offline_warning, Toast.LENGTH_LONG).show();
		}
			
		// i counts only cameras that pass the filters, including ones then skipped for a null
		// name. For example, with a null-named camera first, the next listed camera gets number 1,
		// not 0.
		int i = 0;
		for (Camera camera : cameras.values())
		{
			boolean add = true;
			
			if (camera == null) {
				add = false;
			}
			else {
				// A camera is listed only if its state is "online", it has live permission and it
				// lacks Quicktrack permission.
				if ((camera != null) && (!camera.getState().equals("online"))) {
					// Don't use cameras that are "offline".
					add = false;
				}
				if ((camera != null) && (!camera.hasPermissionLive())) {
					add = false;
				}
				if ((camera != null) && (camera.hasPermissionQuicktrack())) {
					add = false;
				}
			}
			
			// Only add valid camera objects to the list.
			if (add) {
				if (camera.getName() != null) {
					CameraInfo cameraInfo;
					
					if (server instanceof CVProxyServer) {
						// When every child is shown, each camera's child ID comes from the server
						// that owns it.
						long childServerToUse = (childServerId == -1) ? camera.getServer().getServerId() : childServerId;
						cameraInfo = new CameraInfo(i, serverId, childServerToUse, camera.getId(),
								camera.getName(), camera.getSnapshotURL(80, 80));
					}
					else
						cameraInfo = new CameraInfo(i, server.getServerId(), camera.getId(),
								camera.getName(), camera.getSnapshotURL(80, 80));
					
						data.add(cameraInfo);
				}

				// Increment the camera number.
				i++;
			}
		}

		// There is no point in going any further if there are no cameras.
		if (data.size() == 0) {
			// Finishing before setListAdapter leaves listView null, which addCameras and
			// getNumberOfSelectedItems handle.
			Toast.makeText(getApplicationContext(), "No cameras loaded.",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setListAdapter(new ItemListAdapter(this, data, server));

		listView = getListView();
		listView.setItemsCanFocus(false);
		// Multiple choice mode makes getCheckedItemPositions track the selections that addCameras
		// reads.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save the selected server IDs.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putLong("serverId", serverId);
		savedInstanceState.putLong("childServerId", childServerId);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Clear image cache.
		ImageLoader.getInstance().clearMemoryCache();
		// Both the memory and disc caches are cleared, so thumbnails are fetched again on the next
		// visit.
		ImageLoader.getInstance().clearDiscCache();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Ignore the onItemClicked event if the user has selected the number
		// of cameras equal to the maximum on the grid.
		if (getNumberOfSelectedItems() > (application.currentLayout.getNumCols() * application.currentLayout
				.getNumRows())) {
			// In multiple choice mode the clicked row is already checked when this runs, so the
			// count includes it. With a 2x2 layout, the fifth check is undone here.
			getListView().setItemChecked(position, false);
		
			Toast maxReaches = Toast.makeText(this, "You have selected the maximum number of cameras for your current view.", Toast.LENGTH_SHORT);
			maxReaches.show();
		} 
		else {
			super.onListItemClick(l, v, position, id);
		}
	}

	/**
	 * Collects the checked cameras into the application's temporary
	 * addCameraInfo cache and finishes the activity.
	 */
	private void addCameras()
	{
		// Determine whether or not any list items are selected.
		if (listView == null)
		{
			finish();
			return;
		}
		SparseBooleanArray selected = listView.getCheckedItemPositions();
		if (selected == null)
		{
			finish();
			return;
		}

		// Count the number of camera that need to be added.
		int num = selected.size();
		// A fresh list replaces any earlier one. AddCameraSelectServerActivity.onResume finishes
		// when it finds this list set.
		application.addCameraInfo = new LinkedList<CameraInfo>();
		for (int i = 0; i < num; i++)
		{
			// Retrieve the Key and Value.
			int key = selected.keyAt(i);
			// Rows that were checked and then unchecked stay in the array with false, so the value
			// must be tested. The key is a list position and equals an index into data.
			boolean value = selected.valueAt(i);
			// Key == list position
			// Value == Selected
			CameraInfo camera = data.get(key);
			if (value)
			{
				// Add the camera to the temporary cache.
				application.addCameraInfo.add(camera);
			}
		}

		// Finish the activity.
		finish();
	}

	/**
	 * Returns the number of list items that the user has selected.
	 * @return int Number of selected items. 
	 */
	private int getNumberOfSelectedItems()
	{
		if (listView == null)
			return 0;
		SparseBooleanArray selected = listView.getCheckedItemPositions();
		if (selected == null)
			return 0;
		int num = selected.size();
		int selectedNum = 0;
		for (int i = 0; i < num; i++)
		{
			boolean value = selected.valueAt(i);
			if (value)
				selectedNum++;
		}

		return selectedNum;
	}
}
