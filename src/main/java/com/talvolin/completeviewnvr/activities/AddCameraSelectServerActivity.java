package com.talvolin.completeviewnvr.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.ArrayList;
import java.util.Map.Entry;

/**
 * Activity for the selecting a server before adding cameras to the grid view.
 */
public class AddCameraSelectServerActivity extends ListActivity
{
	/** Reference to the Application object. */
	private TouchViewMobile application;

	/** Adapter for filling out the list view. */
	private ArrayAdapter<CVServer> serverListAdapter;

	/** ProgressDialog. */
	private ProgressDialog progressDialog;

	/** Thread that connects to one of the CVServer objects. */
	private ConnectToServerThread connectionThread;

	/** Display Server Details Cache. */
	private boolean displayServerDetailsCache;
	
	/** IDs of the previously authorized child servers, compared with the
	 *  current ones after reconnecting. */
	private ArrayList<Long> childServersCache;
	
	/**
	 * Handler used to communicate between the underlying ConnectToServerThread Object
	 * and the UI thread. 
	 */
	private final Handler handler = new Handler(this);
	
	/**
	 * Handler class passed a CVServer reference that is passed back to this
	 * activity.
	 */
	private static class Handler extends WeakHandler<AddCameraSelectServerActivity>
	{
		/**
		 * The WeakHandler base takes the activity, so messages arriving after it is gone are
		 * handled by that base, not here.
		 */
		public Handler(AddCameraSelectServerActivity app) {
			super(app);
		}

		@Override
		public void handleMessage(AddCameraSelectServerActivity app, Message msg) {
			app.doWorkFromHandler(msg);
		}
	}
	
	/**
	 * Displays the AddCameraActivity from the Handler.
	 * @param msg Message passed from the Handler.
	 */
	private void doWorkFromHandler(Message msg)
	{
		// Force a reconnection if they have changed their display server details setting since their last login,
		// or their authorized servers (if not the same as before). 
		progressDialog.dismiss();
		// obj is null when the thread found no server, which ends in the "Unable to connect"
		// toast.
		CVServer resultServer = (CVServer) msg.obj;
		// The list is rebuilt because connecting can change whether a proxy is shown as itself or
		// as its children.
		populateArrayAdapter();
		serverListAdapter.notifyDataSetChanged();
		if (serverListAdapter.getCount() == 0) {
			Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT)
					.show();	
			finish();
			return;
		}
		
		if ((resultServer != null) && 
				((resultServer.getServerType() == CVServerType.ChildServer) || (resultServer.getServerType() == CVServerType.Proxy))) {
    		// A child server is checked through its parent. A proxy has no parent and is cast to
    		// itself.
    		final CVProxyServer userServer = (resultServer.getParent() == null) ? (CVProxyServer) resultServer : resultServer.getParent();
    		
    		if (userServer.getUser() != null) {
		    	boolean newDisplaySetting = userServer.getUser().displayServerDetails();
		    	
		    	// The cache holds the value read by the thread before connecting. On a change only
		    	// a toast is shown and nothing is launched.
		    	if (newDisplaySetting != displayServerDetailsCache) {
		    		Toast.makeText(AddCameraSelectServerActivity.this, R.string.display_server_details_change, Toast.LENGTH_SHORT).show();
		    		return;
		    	}
    		}
    	}
		
		// check if server IDs in server obj match cached ones
		if ((resultServer != null)  && (childServersCache != null) && (resultServer.getParent() != null)) {
			CVProxyServer parent = resultServer.getParent();
			ArrayList<Long> serverIDs = new ArrayList<Long>(parent.getServers().keySet());
			
			boolean serverIDsChanged = !(childServersCache.size()==serverIDs.size() && childServersCache.containsAll(serverIDs)
						&& serverIDs.containsAll(childServersCache));
			
			if (serverIDsChanged) {
				Toast.makeText(AddCameraSelectServerActivity.this, R.string.authorized_servers_change, Toast.LENGTH_SHORT).show();
	    		return;
			}
		}
		
		if (resultServer != null && resultServer.isValid()) {
			// Success.
			// Pass the server IDs to the activity.
			long serverId = resultServer.getServerId();
			// -1 tells AddCameraActivity that no child server was picked.
			long childServerId = -1;
			
			// check if proxy server or not
			if (resultServer.getParent() != null) {
				serverId = resultServer.getParent().getServerId();
				childServerId = resultServer.getServerId();
			}
			
			// Launch the activity.
			Intent add = new Intent(this, AddCameraActivity.class);
			add.putExtra("serverId", serverId);
			add.putExtra("childServerId", childServerId);
			startActivity(add);
		} 
		else {
			Toast.makeText(this, "Unable to connect to server.",
					Toast.LENGTH_SHORT).show();
		}
	}
		
	/**
	 * Thread for handling the connection to the server. 
	 */
	private class ConnectToServerThread extends Thread
	{
		/** Server ID associated with this connection. */
		private final long serverId;
		
		/** Identifier for sub-server. */
		private final long childServerId;
		
		/** Determines if the thread was canceled. */
		public volatile boolean cancelled;

		/**
		 * Constructor 
		 * @param serverId Server ID for current connection.
		 * @param childServerId Child server ID, or -1 if none.
		 */
		public ConnectToServerThread(long serverId, long childServerId)
		{
			super();
			this.serverId = serverId;
			this.childServerId = childServerId;
			cancelled = false;
		}

		@Override
		public void run()
		{
			// This runs off the UI thread, so results go back only through handler.
			CVServer server = application.getServer(serverId, childServerId);
			if (server == null) {
				// Without a CVServer object, we can't really do anything here.
				Message msg = new Message();
				// The empty message carries a null obj, which doWorkFromHandler treats as a
				// failure.
				handler.sendMessage(msg);
				return;
			}

			if (server.getServerType() == CVServerType.Server) {
				server.connect();
			} 
			else if (server.getServerType() == CVServerType.Proxy) {
				CVProxyServer proxy = (CVProxyServer) server;
				// The setting is captured before connect() so that doWorkFromHandler can tell
				// whether the login changed it.
				displayServerDetailsCache = proxy.getDisplayServerDetailsCache();
				proxy.connect();
				proxy.connectToChildServers();
			}
			else if (server.getServerType() == CVServerType.ChildServer) {
				CVProxyServer parent = server.getParent();
				
				displayServerDetailsCache = parent.getDisplayServerDetailsCache();
				childServersCache = new ArrayList<Long>(parent.getServers().keySet());
				
				// The parent is connected only when it is not already valid, and always before the
				// child.
				if (!parent.isValid()) {
					parent.connect();
				}
				
				server.connect();
			}

			// Send the CVServer (when it's ready) instance back to the activity.
			Message msg = new Message();
			msg.obj = server;
			
			// Cancelling never stops the connect calls. It only suppresses this final message, so
			// the activity does not react.
			if (!cancelled)
				handler.sendMessage(msg);
		}

	}

	/**
	 * Called when the user cancels the progress dialog. 
	 */
	private final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog)
		{
			// If the dialog is cancelled, mark the thread as cancelled.
			if (connectionThread != null) {
				// The thread is not interrupted. Dropping the reference plus the flag only stops
				// it from reporting back.
				connectionThread.cancelled = true;
				connectionThread = null;
			}
		}

	};

	/**
	 * OnItemClickListener - Called when the user clicks one of the listed items.
	 */
	private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Retrieve the associated CVServer object. If the connection is
			// invalid, try to connect first.
			Intent intent = new Intent(AddCameraSelectServerActivity.this, AddCameraActivity.class);

			CVServer server = serverListAdapter.getItem(position);
			
			long serverId = server.getServerId();
			long childServerId = -1;
			
			// check if proxy server or not
			if (server.getParent() != null) {
				serverId = server.getParent().getServerId();
				childServerId = server.getServerId();
			}
			
			if (!server.isValid()) {
				// A server whose last attempt failed is not retried from here. The offline dialog
				// is shown instead.
				if (!server.getLastConnectionAttemptFailed()) {
					// Present the progress dialog.
					progressDialog = new ProgressDialog(AddCameraSelectServerActivity.this);
					progressDialog.setMessage("Loading cameras. Please wait.");
					progressDialog.setTitle("");
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(onCancelListener);
					progressDialog.setCancelable(true);
					progressDialog.show();

					// Start a thread that connects to the server.
					connectionThread = new ConnectToServerThread(serverId, childServerId);
					connectionThread.start();
				} 
				else
					showDialog("Server Offline", "The server is offline.");
			} 
			else {
				// Connection is valid.
				intent.putExtra("serverId", serverId);
				intent.putExtra("childServerId", childServerId);
				startActivity(intent);
			}
		}
	};

	/** Populate the ArrayAdapter that is set to the ListView */
	private void populateArrayAdapter() {
		serverListAdapter.clear();
		
		for (CVServer server : application.servers.values()) {
			serverListAdapter.add(server);
		}
		
		for (Entry<Long, CVProxyServer> proxyEntry : application.proxyServers.entrySet()) {
			CVProxyServer proxy = proxyEntry.getValue();
			
			// The cached setting is used while the proxy is not valid. Once valid, the user's live
			// setting decides whether children or the proxy itself are listed.
			boolean displayServerDetails = proxy.getDisplayServerDetailsCache();
			
			if (proxy.isValid())
				displayServerDetails = proxy.getUser().displayServerDetails();
			
			if (displayServerDetails) {
				for (CVServer child : proxy.servers.values())
					serverListAdapter.add(child);
			}
			else {
				serverListAdapter.add(proxy);
			}
		}
	}
	
	/**
	 * Shows a dialog with the given title and message.
	 * @param title Dialog title.
	 * @param message Dialog message.
	 */
	private void showDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.setTitle(title);
		alert.setIcon(R.drawable.ic_menu_cancel);
		alert.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		application = (TouchViewMobile) getApplication();

		// Nothing to show without loaded servers.
		if (application.servers == null && application.proxyServers == null) {
			Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		
		// Both maps together must hold at least one server, or the screen closes.
		if (application.servers.size() + application.proxyServers.size() == 0) {
			Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		serverListAdapter = new ArrayAdapter<CVServer>(this, R.layout.simple_list_item);
		populateArrayAdapter();
		
		if (serverListAdapter.getCount() == 0) {
			Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
				
		setListAdapter(serverListAdapter);

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		lv.setOnItemClickListener(listItemClickListener);
	}

	@Override
	protected void onResume()
	{
		// If the application object is marked as invalid, return to the
		// splash screen.
		super.onResume();
		application = (TouchViewMobile) getApplication();
		if (!application.isValid()) {
			Intent splashScreen = new Intent(this, SplashActivity.class);
			startActivity(splashScreen);
			finish();
			return;
		}

		// Look for the temporary CameraInfo cache.
		if (application.addCameraInfo != null) {
			// Clear an empty camera cache, then stop this activity either way.
			if (application.addCameraInfo.size() == 0)
				application.addCameraInfo = null;
			// A set addCameraInfo means AddCameraActivity's Done ran. A non-empty list is kept for
			// whoever receives it; either way this screen closes.
			finish();
		}
	}
}
