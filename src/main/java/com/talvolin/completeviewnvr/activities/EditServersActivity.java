/*
 * Lists every loaded server and proxy server so the user can open one for editing or reconnect it
 * in the background. onCreate closes the screen when nothing is loaded, and onResume refills the
 * shared list from the application's server and proxy maps each time the screen comes back. A row
 * click reads two tags from the clicked view: view 1 opens the editor, and any other value starts
 * a ConnectToServerThread behind a cancelable progress dialog. The thread posts its result through
 * the nested Handler to doWorkFromHandler, which closes the dialog and redraws the list.
 * Cancelling the dialog sets the thread's flag, so a finished connect posts nothing.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.EditServersAdapter;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.ArrayList;

public class EditServersActivity extends ListActivity {
	private TouchViewMobile application;
	private EditServersAdapter listAdapter;
	/**
	 * Backs the adapter. It is cleared and refilled in place in onResume, and notifyDataSetChanged
	 * is called afterwards.
	 */
	private ArrayList<CVServer> servers;
	private ProgressDialog progressDialog;

	/**
	 * Created with this activity. Messages sent from the worker thread arrive here and are handed
	 * to doWorkFromHandler.
	 */
	final Handler handler = new Handler(this);
	/**
	 * Holds only the most recent refresh thread, which is the one the cancel listener flags.
	 */
	private ConnectToServerThread connectionThread;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_servers);
		application = (TouchViewMobile)getApplication();
		
		// The application keeps servers and proxies as maps. With neither loaded, or with both
		// empty, there is nothing to list, so the screen closes before the adapter is built.
		if ((application.servers == null) && (application.proxyServers == null)) {
			Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		else if (application.servers.size() + application.proxyServers.size() == 0) {
			Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Starts empty on purpose: onResume runs after onCreate and fills it from the current
		// maps.
		this.servers = new ArrayList<CVServer>();

		listAdapter = new EditServersAdapter(this, servers, this.clickListener);

	    setListAdapter(listAdapter);
	    final ListView list = getListView();
	    list.setItemsCanFocus( true );
	    list.setTextFilterEnabled(true);
	}

	@Override
	protected void onResume(){
		super.onResume();
		application = (TouchViewMobile)getApplication();
		
		if (!application.isValid()) {
			// This should restart the application
			// Create intent. Start the SplashActivity
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		// Update the list of servers
		this.servers.clear();
		// Plain servers come first, then proxies. A CVProxyServer is added as a CVServer, so the
		// one list holds both kinds.
		for (CVServer server : application.servers.values()) {
			servers.add(server);
		}
		for (CVProxyServer proxyServer : application.proxyServers.values()) {
			servers.add(proxyServer);
		}
		
		listAdapter.notifyDataSetChanged();
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
			// Both tags must be set on the clicked view. A missing tag unboxes null and throws.
			int view = (Integer) v.getTag(R.string.tag_view);
			long serverId = (Long) v.getTag(R.string.tag_server_id);

			if (view == 1) {
				// Edit server
				Intent intent = new Intent(EditServersActivity.this, EditServerActivity.class);
				CVServer server = application.getServer(serverId);
				if (server == null) {
					Toast.makeText(EditServersActivity.this, "Invalid server.", Toast.LENGTH_SHORT).show();
					return;
				}
				intent.putExtra("serverId", server.getServerId());
				startActivity(intent);
			}
			else {
				// Refresh server
				progressDialog = new ProgressDialog(EditServersActivity.this);
				progressDialog.setMessage("Refreshing server(s). Please wait.");
				progressDialog.setTitle("");
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(onCancelListener);
				progressDialog.setCancelable(true);
				progressDialog.show();
				connectionThread = new ConnectToServerThread(serverId);
				connectionThread.start();
			}
		}
	};

	private final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Sets the flag rather than interrupting the thread. The connect calls still run to
			// the end, but the thread then skips posting its result. Clearing the field makes a
			// second cancel do nothing.
			if (connectionThread != null) {
				System.out.println("cancelling thread");
				connectionThread.cancelled = true;
				connectionThread = null;
			}
		}
	};

	// Below is the static handler to avoid memory leaks
	private static class Handler extends WeakHandler<EditServersActivity> {
		public Handler(EditServersActivity a) {
			super(a);
		}

		@Override
		public void handleMessage(EditServersActivity owner, Message message) {
			owner.doWorkFromHandler(message);
		}
	}

	public void doWorkFromHandler(Message message) {
		// Runs on the main thread by way of the handler. A null obj comes from the unknown-server
		// path and is reported the same way as a failed connect.
		progressDialog.dismiss();
		CVServer server = (CVServer)message.obj;
		listAdapter.notifyDataSetChanged();
		if (server == null || !server.isValid()) {
			Toast.makeText(this, "Unable to connect to server.", Toast.LENGTH_SHORT).show();
		}
	}

	private class ConnectToServerThread extends Thread {
		private final long serverId;
		public volatile boolean cancelled;
		
		public ConnectToServerThread(final long serverId) {
			this.serverId = serverId;
			this.cancelled = false;
		}
		
		public void run() {
			// The lookup happens on the worker thread. If the server is gone by then, an empty
			// message is sent whether or not the thread was cancelled.
			CVServer server = application.getServer(serverId);
			if (server == null) {
				handler.sendMessage(new Message());
				return;
			}

			// Server-type entries only connect themselves. Any other type is cast to CVProxyServer
			// and also connects its child servers, so a proxy refresh covers its children too.
			if (server.getServerType().equals(CVServerType.Server)) {
				server.connect();
			}
			else {
				CVProxyServer proxyServer = (CVProxyServer)server;
				proxyServer.connect();
				proxyServer.connectToChildServers();
			}
			
			Message msg = new Message();
			msg.obj = server;
			// Checked only after the blocking connect calls return, so a cancel during the connect
			// still suppresses the result.
			if (!cancelled) {
				handler.sendMessage(msg);
			}
		}
	}
}
