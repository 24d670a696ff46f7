package com.talvolin.completeviewnvr.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.enums.LayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores custom layouts in two tables: "layouts" has one row per layout, and "layoutinfo" has one
 * row per filled cell, keyed by layout id and cell index. All access goes through
 * TouchViewMobile.db.
 */
public class CustomLayoutDataSource {

	/**
	 * The order matters because cursorToCustomLayout reads these columns by position 0 to 4.
	 */
	private final String[] layoutColumns = {
			"layoutid",
			"name",
			"numRows",
			"numCols",
			"displayindex"
	};

	/**
	 * The order matches cursorToCameraInfo (positions 0 to 2) and the cell index read at position
	 * 3.
	 */
	private final String[] layoutInfoColumns = {
			"serverid",
			"childserverid",
			"cameraid",
			"cellindex"
	};

	private CustomLayoutDataSource() { }

	private static CustomLayoutDataSource instance = null;
	public static CustomLayoutDataSource getInstance() {
		if (instance == null) {
			instance = new CustomLayoutDataSource();
		}
		return instance;
	}

	/**
	 * Adds a custom layout to the database
	 * @param layout to add to the database
	 * @return the added layout, or null if the insert failed
     */
	public CustomLayout addLayout(CustomLayout layout) {

		// ------ Insert the layout ------
		ContentValues values = new ContentValues();
		values.put("name", layout.getName());
		values.put("numRows", layout.getNumRows());
		values.put("numCols", layout.getNumCols());

		// A negative index means the layout has no display position yet. It is placed after the
		// current highest one, and the chosen index is written back into the layout.
		if (layout.getIndex() > -1) {
			values.put("displayindex", layout.getIndex());
		}
		else {
			int index = getNextLayoutIndex();
			values.put("displayindex", index);
			layout.setIndex(index);
		}

		long insertId;
		// insert returns -1 on failure, and the caller then gets null instead of the layout.
		if ((insertId = TouchViewMobile.db.insert("layouts", null, values)) == -1) {
			layout = null;
		}
		else {
			// The new row id becomes the layout id that the layoutinfo rows refer to.
			layout.setLayoutId(insertId);

			// ------ Insert the layout information ------
			if (layout.cameraPositions != null && layout.cameraPositions.length > 0) {

				// Just in case...
				String[] CVDeleteWhereArgs = {layout.getLayoutId() + ""};
				// Removes any cell rows already stored under this id so they do not mix with the
				// new ones.
				TouchViewMobile.db.delete("layoutinfo",
						"layout=?",
						CVDeleteWhereArgs);

				// The array position is the cell index. Null slots are empty cells and get no row.
				for (int i = 0; i < layout.cameraPositions.length; i++) {
					CameraInfo info = layout.cameraPositions[i];
					if (info != null) {
						addCameraInfo(info, layout.getLayoutId(), i);
					}
				}
			}
			else {
				// A layout added without cells gets an empty 16-slot array, so callers can index
				// it directly.
				layout.cameraPositions = new CameraInfo[16];
			}
		}

		return layout;

	}

	/**
	 * Gets a layout by its layout id from the database
	 * @param layoutId the layout id to search for in the database
	 * @param getCameraPositions whether or not to load the camera positions
     * @return the layout with the given id
     */
	public CustomLayout getLayoutByLayoutId(long layoutId,
											boolean getCameraPositions) {

		String[] CVArgs = {"" + layoutId};
		String CVSelect = "layoutid=?";
		return getLayout(getCameraPositions, CVSelect, CVArgs, null);

	}

	/**
	 * Returns the nearest layout strictly after or before the given display index, or null at
	 * either end. With indexes 0, 2 and 5 and index 2, next gives 5 and previous gives 0.
	 */
	public CustomLayout getNextLayout(LayoutDirection direction, int index) {
		String orderby;
		String symbol;

		if (direction == LayoutDirection.LayoutDirectionNextLayout) {
			orderby = "displayindex" + " ASC";
			symbol = ">";
		}
		else {
			orderby = "displayindex" + " DESC";
			symbol = "<";
		}

		// Only the comparison symbol is concatenated into the SQL. The index is passed as a bound
		// argument.
		String CVSelect = "displayindex" + symbol + "?";
		String[] CVArgs = { "" + index };

		return getLayout(true, CVSelect, CVArgs, orderby);
	}

	/**
	 * Get all of the layouts from the database
	 * @param getCameraPositions whether or not to load the camera positions
	 * @param orderByLayoutId whether to order by layout id instead of display index
	 * @return a list of all of the layouts in the database
     */
	public ArrayList<CustomLayout> getAllLayouts(boolean getCameraPositions,
			boolean orderByLayoutId) {
		ArrayList<CustomLayout> layouts = new ArrayList<>();

		// Perform query
		Cursor cursor = TouchViewMobile.db.query("layouts",
				layoutColumns,
				null,
				null,
				null,
				null,
				orderByLayoutId ? "layoutid" : "displayindex ASC");

		// ------ Loop through query results ------
		cursor.moveToFirst();
		// After moveToFirst on no rows the cursor is already after the last row, so an empty table
		// gives an empty list.
		while (!cursor.isAfterLast()) {
			CustomLayout layout = cursorToCustomLayout(cursor);
			if (getCameraPositions) {

				// The array always has 16 slots whatever numRows * numCols is, and the stored
				// cellindex picks the slot.
				layout.cameraPositions = new CameraInfo[16];

				// ------ Get camera positions for this layout ------
				String[] CVWhereArgs = {layout.getLayoutId() + ""};
				Cursor cameraCursor = TouchViewMobile.db.query("layoutinfo",
						layoutInfoColumns,
						"layout=?",
						CVWhereArgs,
						null,
						null,
						null);
				cameraCursor.moveToFirst();
				while(!cameraCursor.isAfterLast()) {
					CameraInfo info = cursorToCameraInfo(cameraCursor);
					int cellIndex = cameraCursor.getInt(3);
					// A later row with the same cell index overwrites an earlier one.
					layout.cameraPositions[cellIndex] = info;
					cameraCursor.moveToNext();
				}
				cameraCursor.close();
			}
			layouts.add(layout);
			cursor.moveToNext();
		}

		cursor.close();
		return layouts;

	}

	/**
	 * Saves a custom layout to the database
	 * @param newLayout the layout to save
     */
	public void saveLayout(CustomLayout newLayout) {

		ContentValues values = new ContentValues();

		values.put("name", newLayout.getName());
		values.put("numRows", newLayout.getNumRows());
		values.put("numCols", newLayout.getNumCols());
		values.put("displayindex", newLayout.getIndex());

		String whereClause = "layoutid=?";
		String[] whereArgs = {"" + newLayout.getLayoutId()};

		// An id with no matching row changes nothing, and no row is created.
		TouchViewMobile.db.update("layouts",
				values,
				whereClause,
				whereArgs);

		// Save camera positions
		if (newLayout.cameraPositions != null && newLayout.cameraPositions.length > 0) {

			// Clear out old camera positions
			TouchViewMobile.db.delete("layoutinfo",
					"layout=?",
					whereArgs);

			// The delete above removes every old cell row, so cells emptied in the layout
			// disappear. When cameraPositions is null or empty, stored cells are left as they are.
			for (int i = 0; i < newLayout.cameraPositions.length; i++) {
				CameraInfo info = newLayout.cameraPositions[i];
				if (info != null) {
					addCameraInfo(info, newLayout.getLayoutId(), i);
				}
			}
		}

	}

	/**
	 * Deletes a layout and its camera positions from the local database
	 * @param id The id of the layout to delete
	 */
	public void deleteLayoutByLayoutId(long id) {
		// Cell rows go first, since they refer to the layout row through the foreign key.
		String[] CVArgs = {id + ""};

		// Remove the camera positions of this layout from the database
		TouchViewMobile.db.delete("layoutinfo", "layout=?", CVArgs);

		// Removes layout with the given id from the database
		TouchViewMobile.db.delete("layouts", "layoutid=?", CVArgs);
	}

	/**
	 * Gets the number of layouts in the database
	 * @return the number of layouts in the database
     */
	public int getNumberOfLayouts() {
		// -------- Query Parameters -------
		String[] CVColumns = { "COUNT(*)" };
		String CVSelection = null;
		String[] CVSelectionArgs = null;
		String CVGroupBy = null;
		String CVHaving = null;
		String CVOrderBy = null;

		Cursor cursor = TouchViewMobile.db.query("layouts",
				CVColumns,
				CVSelection,
				CVSelectionArgs,
				CVGroupBy,
				CVHaving,
				CVOrderBy);

		int numberOfLayouts;
		// COUNT(*) always returns one row, so the else branch is only a fallback.
		if (cursor.moveToFirst()) {
			numberOfLayouts = cursor.getInt(0);

		}
		else {
			numberOfLayouts = 0;
		}
		cursor.close();
		return numberOfLayouts;
	}

	/**
	 * Gets the next layout index in the database
	 * @return next layout index in the database
	 */
	public int getNextLayoutIndex() {
		// -------- Query Parameters -------
		String[] columns = { "MAX(displayindex) + 1" };
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;

		Cursor cursor = TouchViewMobile.db.query("layouts",
				columns,
				selection,
				selectionArgs,
				groupBy,
				having,
				orderBy);

		int nextDisplayIndex;
		if (cursor.moveToFirst()) {
			// If the highest display index is 4, this gives 5. With no layouts, the single row
			// holds NULL rather than a number.
			nextDisplayIndex = cursor.getInt(0);

		}
		else {
			nextDisplayIndex = 0;
		}
		cursor.close();
		return nextDisplayIndex;
	}

	/**
	 * Removes all camera cells in any layout that reference the given server
	 * @param serverId The serverID of the server in question
     */
	public void removeAllCameraCellsWithServer(long serverId) {
		// Only cell rows are removed. Layouts that used the server remain, with those cells empty.
		String[] CVWhereArgs = {serverId + ""};
		TouchViewMobile.db.delete("layoutinfo",
				"serverid=?",
				CVWhereArgs);
	}


	/**
	 *
	 * @param layoutId the id of the layout to look in
	 * @return A map of the child servers referenced by the given layout
     */
	@SuppressLint("UseSparseArrays")
	public Map<Long, List<Long>> getDistinctProxyServersInLayout(long layoutId) {
		// Groups child server ids under their parent id. For example, pairs (1,7), (1,9) and (2,3)
		// give {1:[7,9], 2:[3]}.
		List<Pair<Long, Long>> query = getDistinctServersInLayout(layoutId, CVServerType.Proxy);
		Map<Long, List<Long>> map = new HashMap<>();
		for (Pair<Long, Long> pair : query) {
			long parentId = pair.first;
			long childId = pair.second;
			if (!map.containsKey(parentId)) {
				// The parent id isn't yet in the map--add it in
				map.put(parentId, new ArrayList<Long>());
			}

			List<Long> childrenIds = map.get(parentId);
			childrenIds.add(childId);
		}

		return map;
	}

	/**
	 * Returns the ids of servers placed directly in the layout (childserverid -1). The distinct
	 * query lists each id once.
	 */
	public List<Long> getDistinctServersInLayout(long layoutId) {
		List<Pair<Long, Long>> distinctServers = getDistinctServersInLayout(layoutId,
				CVServerType.Server);
		List<Long> distinctNonproxyServers = new ArrayList<>();
		for (Pair<Long, Long> p : distinctServers) {
			distinctNonproxyServers.add(p.first);
		}

		return distinctNonproxyServers;
	}

	/**
	 * Creates the appropriate number of layouts for the given server and subservers
	 * @param server The server to create layouts for.
	 * @param numRows Number of rows in the auto-created layouts
	 * @param numCols Number of columns in the auto-created layouts
     * @return the first layout created for the last camera list, or null if none was created
     */
	public CustomLayout createAutoLayouts(
			CVServer server,
			int numRows,
			int numCols) {

		// Create all the temporary data structures we're going to need
		List<ArrayList<CameraInfo>> listListCameraInfo = new ArrayList<>();
		// This stays null when every camera list is empty or numRows * numCols is zero or less.
		CustomLayout firstCreatedLayout = null;

		// Local variables
		CustomLayoutDataSource ds = CustomLayoutDataSource.getInstance();
		ArrayList<Camera> listCameras;
		boolean displaySubServerNames = false;

		// Get a list of servers whose cameras we're going to grab
		if (server.getServerType() == CVServerType.Server) {
			// Just add the single server
			listCameras = (server.getCameras() == null) ? new ArrayList<Camera>() :
					new ArrayList<>(server.getCameras().values());
			listListCameraInfo.add(getCamerasEligibleForLayout(listCameras));
		}
		else {
			// A list of many servers
			CVProxyServer proxyServer = (CVProxyServer) server;
			// For a proxy, this user setting decides between one set of layouts per sub-server and
			// a single set over the proxy's own cameras.
			displaySubServerNames = proxyServer.getUser().displayServerDetails();

			if (displaySubServerNames) {
				// Creating a custom layout for each server pointed to by proxies
				for (CVServer subServer : proxyServer.servers.values()) {
					listCameras = (subServer.getCameras() == null) ? new ArrayList<Camera>() :
							new ArrayList<>(subServer.getCameras().values());
					listListCameraInfo.add(getCamerasEligibleForLayout(listCameras));
				}
			}
			else {
				// Just adding the cameras on the proxy
				listCameras = (proxyServer.getCameras() == null) ? new ArrayList<Camera>() :
						new ArrayList<>(proxyServer.getCameras().values());
				listListCameraInfo.add(getCamerasEligibleForLayout(listCameras));
			}
		}

		// Go through the listListCameraInfo array and create the layouts
		for (ArrayList<CameraInfo> listCamerasToLayout : listListCameraInfo) {
			// Will increment until it reaches size, the # of items in the layout
			int currentCameraIndex = 0;

			// Base name of the server
			String baseServerName = server.getDisplayName();

			// Size of the particular layout that is being created
			int size = listCamerasToLayout.size();

			// Skip...
			if (size == 0) { continue; }

			// Maximum number of cameras that will go into each page; create layouts of this type
			int maxCamerasPerPage = numRows * numCols;

			// If the layout will never hold cameras, skip.
			if (maxCamerasPerPage <= 0) { continue; }

			// Determine the number of pages
			int numPages = (int) Math.ceil((double) size / maxCamerasPerPage);

			// Use the sub-server's name when server details are displayed
			if (displaySubServerNames) {
				if (server.getServerType() == CVServerType.Proxy) {
					CVProxyServer proxyServer = (CVProxyServer) server;
					// The list was built from one sub-server, so the first camera's child server
					// id gives the name for all of its pages.
					CameraInfo info = listCamerasToLayout.get(0);
					baseServerName = proxyServer.servers.get(info.getChildServerId()).getDisplayName();
				}

			}

			// For each page, create a layout and add the appropriate cameras
			for (int currentPage = 0; currentPage < numPages; currentPage++) {

				// The array of cameras to display
				CameraInfo[] camerasToDisplay = new CameraInfo[16];

				// Loop through layout cells
				int numCamsLoaded = 0;
				// Cells fill in order until the page or the list runs out. currentCameraIndex
				// carries over to the next page.
				for (int layoutCell = 0; layoutCell < 16; layoutCell++) {
					// If the camera cell index is larger than the number of cells on the layout
					if (layoutCell >= maxCamerasPerPage) {
						break;
					}

					// If we've exhausted the cameras, quit the loop
					if (currentCameraIndex >= size) {
						break;
					}

					camerasToDisplay[layoutCell] = listCamerasToLayout.get(currentCameraIndex++);
					numCamsLoaded++;
				}

				// Shrink the layout if the page isn't full
				int numRowsFinal;
				int numColsFinal;

				// Only a partly filled page is shrunk. For example, 10 cameras on 2x2 pages give
				// 4, 4 and 2, and the last page uses getMinimumSize(2).
				if (numCamsLoaded < maxCamerasPerPage) {
					Pair<Integer, Integer> minLayoutSize = CustomLayout.getMinimumSize(numCamsLoaded);
					numRowsFinal = minLayoutSize.first;
					numColsFinal = minLayoutSize.second;
				}
				else {
					numRowsFinal = numRows;
					numColsFinal = numCols;
				}

				// Say this is page 1 of 2 if currentPage == 0 and numPages == 2
				String layoutName = baseServerName + " - " + (currentPage + 1);
				// Pages are named "<server> - 1", "<server> - 2" and so on.
				final CustomLayout newLayout = new CustomLayout(layoutName, numRowsFinal, numColsFinal);

				newLayout.cameraPositions = camerasToDisplay;

				// Add the layout
				ds.addLayout(newLayout);

				// Only page 0 is kept. With several camera lists, the first page of the last list
				// that has cameras is returned.
				if (currentPage == 0) {
					firstCreatedLayout = newLayout;
				}
			}
		}

		return firstCreatedLayout;


	}

	/**
	 * If serverType = Proxy, returns the (serverId, childServerId) pairs of child servers in the layout;
	 * otherwise the pairs of servers without a child server
	 * @param layoutId the id of the layout to look in
	 * @param serverType the type of servers to look for
     * @return the distinct (serverId, childServerId) pairs
     */
	private List<Pair<Long, Long>> getDistinctServersInLayout(long layoutId, CVServerType serverType) {
		List<Pair<Long, Long>> distinctServers = new ArrayList<>();
		// -1 marks a cell whose server has no child. Server type matches it exactly, and Proxy
		// takes every row with a larger child id.
		String[] CVArgs = {layoutId + "", "-1"};
		String[] columnProjection = {"serverid", "childserverid"};
		String CVSelection = "layout=?";
		CVSelection += (serverType == CVServerType.Server) ? (" AND childserverid=?") :
				(" AND childserverid>?");
		// Distinct applies to the (serverid, childserverid) pair, so each pair appears once,
		// ordered by serverid.
		Cursor cursor = TouchViewMobile.db.query(true, // distinct
				"layoutinfo",
				columnProjection,
				CVSelection,
				CVArgs,
				null, // group by
				null, // having
				"serverid",
				null); // limit

		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			long serverId = cursor.getLong(0);
			long childId = cursor.getLong(1);
			distinctServers.add(new Pair<>(serverId, childId));
			cursor.moveToNext();
		}
		cursor.close();

		return distinctServers;
	}

	/**
	 * Returns the first row only (limit 1) in the given order, or null when nothing matches.
	 */
	private CustomLayout getLayout(boolean getCameraPositions,
								   String CVSelect,
								   String[] CVArgs,
								   String CVOrderBy) {

		// Perform query
		Cursor cursor = TouchViewMobile.db.query("layouts",
				layoutColumns,
				CVSelect,
				CVArgs,
				null,
				null,
				CVOrderBy,
				"1");

		// Loop through query results
		CustomLayout layout;
		if (cursor.moveToFirst()) {
			layout = cursorToCustomLayout(cursor);
			// The layout cursor is closed before the cell query opens a second cursor.
			cursor.close();

			if (getCameraPositions) {

				layout.cameraPositions = new CameraInfo[16];

				// ------ Get camera positions for this layout ------
				String[] CVWhereArgs = {layout.getLayoutId() + ""};
				Cursor cameraCursor = TouchViewMobile.db.query("layoutinfo",
						layoutInfoColumns,
						"layout=?",
						CVWhereArgs,
						null,
						null,
						null);
				cameraCursor.moveToFirst();
				while(!cameraCursor.isAfterLast()) {
					CameraInfo info = cursorToCameraInfo(cameraCursor);
					int cellIndex = cameraCursor.getInt(3);
					layout.cameraPositions[cellIndex] = info;
					cameraCursor.moveToNext();
				}

				cameraCursor.close();
			}
		}
		else {
			layout = null;
			cursor.close();
		}

		return layout;
	}

	/**
	 * Adds information about where each camera is supposed to go in the layout
	 * @param info the camera to place
	 * @param layoutId the id of the layout
	 * @param cellIndex the cell of the layout the camera goes into
     */
	private void addCameraInfo(CameraInfo info, long layoutId, int cellIndex) {
		ContentValues values = new ContentValues();
		values.put("layout", layoutId);
		values.put("serverid", info.getServerId());
		values.put("childserverid", info.getChildServerId());
		values.put("cameraid", info.getCameraId());
		values.put("cellindex", cellIndex);

		TouchViewMobile.db.insert("layoutinfo", null, values);
	}

	/**
	 * Positions follow layoutColumns.
	 */
	private static CustomLayout cursorToCustomLayout(Cursor cursor) {
		long layoutId = cursor.getLong(0);
		String name = cursor.getString(1);
		int numRows = cursor.getInt(2);
		int numCols = cursor.getInt(3);
		int index = cursor.getInt(4);

		CustomLayout layout = new CustomLayout(name, numRows, numCols);
		layout.setLayoutId(layoutId);
		layout.setIndex(index);
		return layout;
	}

	private static CameraInfo cursorToCameraInfo(Cursor cursor) {
		long serverId = cursor.getLong(0);
		long childServerId = cursor.getLong(1);
		int cameraId = cursor.getInt(2);
		// Only the server, child server and camera ids are stored per cell, so the other fields
		// are not restored.
		return new CameraInfo(-1, serverId, childServerId, cameraId, null, null);
	}

	/**
	 * Keeps non-null cameras that are "online" and have live permission but lack quicktrack
	 * permission, each turned into a CameraInfo.
	 */
	private ArrayList<CameraInfo> getCamerasEligibleForLayout(ArrayList<Camera> listUnfilteredCameras) {
		ArrayList<CameraInfo> listFilteredCameras = new ArrayList<>();
		for (Camera c : listUnfilteredCameras) {
			// If this is not null
			if (c != null) {
				// AND if the camera is online
				if (c.getState().equals("online")) {
					// AND if the camera has live permission
					if (c.hasPermissionLive()) {
						// BUT NOT IF it has quicktrack permission
						if (c.hasPermissionQuicktrack()) { continue; }
						long serverId;
						long childServerId;
						// A camera on a proxy's child is stored under the proxy id together with
						// the child's id. A camera on a plain server gets child id -1, which
						// getDistinctServersInLayout relies on.
						if (c.getServer().getParent() == null) {
							// No parent, therefore, this is the server
							serverId = c.getServer().getServerId();
							childServerId = -1;
						} else {
							// The server's parent is a proxy; this is a child server
							serverId = c.getServer().getParent().getServerId();
							childServerId = c.getServer().getServerId();
						}
						listFilteredCameras.add(new CameraInfo(-1, serverId, childServerId,
								c.getId(), "", ""));
					}
				}
			}
		}
		return listFilteredCameras;

	}

}
