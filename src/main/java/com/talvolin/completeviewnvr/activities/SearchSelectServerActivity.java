/*
 * Lists servers to search: direct servers first, then each proxy, either as a single entry or
 * replaced by its child servers when its display-server-details setting is on. Picking a connected
 * entry opens camera selection with a server ID and a child server ID (-1 when there is no child
 * server). Picking an unconnected entry starts ConnectToServerThread behind a cancellable progress
 * dialog, unless its last attempt failed, in which case an offline dialog is shown. The thread
 * saves the display setting and the child server IDs before it connects, then sends the server to
 * the handler. doWorkFromHandler rebuilds the list and stays on this screen if either saved value
 * changed; otherwise it moves on once the server is valid.
 */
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

public class SearchSelectServerActivity extends ListActivity {
    private TouchViewMobile application;
    private ArrayAdapter<CVServer> serverListAdapter;
    private ProgressDialog progressDialog;
    private ConnectToServerThread connectionThread;
    /**
     * Saved by the connection thread before it connects and compared in doWorkFromHandler
     * afterwards, to detect changes made while connecting.
     */
    private boolean displayServerDetailsCache;
    /**
     * Set only when a child server is being connected; it keeps its last value for later
     * selections.
     */
    private ArrayList<Long> childServersCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (TouchViewMobile) getApplication();

        // Check for servers.
        if(application.servers != null || application.proxyServers != null){
            // With no servers of either kind there is nothing to show, so the activity ends with a
            // toast.
            if(application.servers.size() + application.proxyServers.size() == 0){
                Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        else{
            Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        serverListAdapter = new ArrayAdapter<CVServer>(this, R.layout.simple_list_item);
        populateArrayAdapter();

        // Check for servers.
        if(serverListAdapter.getCount() == 0){
            Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Bind ListView to the list of servers.
        setListAdapter(serverListAdapter);

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(listItemClickListener);
    } // /onCreate()

    @Override
    protected void onResume(){
        super.onResume();

        application = (TouchViewMobile) getApplication();
        if(!application.isValid()){
            Intent i = new Intent(this, SplashActivity.class);
            startActivity(i);
            finish();
        }
    } // /onResume()

    private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            long serverId;
            long childServerId = -1;
            Intent i = new Intent(SearchSelectServerActivity.this, SearchSelectCameraActivity.class);

            CVServer server = serverListAdapter.getItem(pos);

            serverId = server.getServerId();
            // A child server entry has a parent, so the parent's ID goes onward as serverId and
            // its own ID as childServerId. For example, child 7 under proxy 3 gives serverId 3 and
            // childServerId 7, the pair SearchSelectCameraActivity reads.
            if(server.getParent() != null){
                // If parent isn't null, then we have a child server.
                serverId = server.getParent().getServerId();
                childServerId = server.getServerId();
            }

            if(!server.isValid()){
                // A server whose last connection attempt failed is not retried from here; the user
                // sees the offline dialog instead.
                if(!server.getLastConnectionAttemptFailed()){
                    // Connect to server.
                    progressDialog = new ProgressDialog(SearchSelectServerActivity.this);
                    progressDialog.setMessage("Loading cameras. Please wait.");
                    progressDialog.setTitle("");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(onCancelListener);
                    progressDialog.setCancelable(true);
                    progressDialog.show();

                    // Kept in a field so that cancelling the progress dialog can flag this thread.
                    connectionThread = new ConnectToServerThread(serverId, childServerId);
                    connectionThread.start();
                }
                else
                    showOfflineServerDialog();
            }
            else{
                i.putExtra("serverId", serverId);
                i.putExtra("childServerId", childServerId);
                startActivity(i);
            }
        }
    };

    private final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if(connectionThread != null){
                // The thread keeps running until its connection calls return; the flag only stops
                // it from sending its result, so doWorkFromHandler never runs for a cancelled
                // connection.
                connectionThread.cancelled = true;
                connectionThread = null;
            }
        }
    };

    final Handler handler = new Handler(this);

    /**
     * The class is static, so it holds no implicit reference to the enclosing activity; it
     * forwards each message to doWorkFromHandler.
     */
    private static class Handler extends WeakHandler<SearchSelectServerActivity> {
        public Handler(SearchSelectServerActivity f) { super(f); }

        @Override
        public void handleMessage(SearchSelectServerActivity f, Message msg) {
            f.doWorkFromHandler(msg);
        }
    }

    /**
     * msg.obj is null when the server lookup failed. The list is rebuilt first, because connecting
     * can change which entries appear, for example a proxy turning into its child servers.
     */
    public void doWorkFromHandler(Message msg){
        progressDialog.dismiss();
        CVServer server = (CVServer) msg.obj;

        populateArrayAdapter();
        serverListAdapter.notifyDataSetChanged();

        // Check for servers.
        if(serverListAdapter.getCount() == 0){
            Toast.makeText(this, "No servers loaded.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Check if server.displaySeverDetails setting changed.
        if(server != null && (server.getServerType() == CVServerType.ChildServer || server.getServerType() == CVServerType.Proxy)){
            // Get proxy server.
            CVProxyServer proxyServer;
            // A proxy picked directly has no parent; a child server's settings belong to its
            // parent proxy.
            if(server.getParent() == null){
                // The user selected a proxy server.
                proxyServer = (CVProxyServer) server;
            }
            else{
                // The user selected a child server.
                proxyServer = server.getParent();
            }

            if(proxyServer.getUser() != null){
                // If the setting differs from the saved value, the list now shows different
                // entries, so the user stays here to pick again.
                if(proxyServer.getUser().displayServerDetails() != displayServerDetailsCache){
                    Toast.makeText(this, R.string.display_server_details_change, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Check for changes in authorized servers.
        if(server != null && childServersCache != null){
            if(server.getParent() != null){
                CVProxyServer proxyServer = server.getParent();
                ArrayList<Long> currentServersList = new ArrayList<Long>(proxyServer.getServers().keySet());
                // The ID lists are compared as sets: [1,2] and [2,1] match, while [1,2] and [1,3]
                // do not.
                boolean listsEqual = childServersCache.size() == currentServersList.size() && childServersCache.containsAll(currentServersList) && currentServersList.containsAll(childServersCache);

                if(!listsEqual){
                    Toast.makeText(this, R.string.authorized_servers_change, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // If the server is valid, continue to camera selection.
        if(server != null && server.isValid()){
            long serverId = server.getServerId();
            long childServerId = -1;
            if(server.getParent() != null){
                serverId = server.getParent().getServerId();
                childServerId = server.getServerId();
            }
            Intent i = new Intent(this, SearchSelectCameraActivity.class);
            i.putExtra("serverId", serverId);
            i.putExtra("childServerId", childServerId);
            startActivity(i);
        }
        else{
            Toast.makeText(this, "Unable to connect to server.", Toast.LENGTH_SHORT).show();
        }
    }

    private class ConnectToServerThread extends Thread {
        private final long serverId;
        private final long childServerId;
        public boolean cancelled;

        public ConnectToServerThread(long serverId, long childServerId){
            this.serverId = serverId;
            this.childServerId = childServerId;
            cancelled = false;
        }
        @Override
        public void run(){
            // If the lookup fails, this empty Message, whose obj is null, is sent so that
            // doWorkFromHandler closes the dialog and reports the failure.
            Message message = new Message();
            CVServer server = application.getServer(serverId, childServerId);

            if(server == null){
                handler.sendMessage(message);
                return;
            }

            // A direct server connects only itself, and a proxy connects itself and its child
            // servers. A child server connects its parent first, only when the parent is not
            // valid.
            if(server.getServerType() == CVServerType.Server){
                server.connect();
            }
            else if(server.getServerType() == CVServerType.Proxy){
                CVProxyServer proxyServer = (CVProxyServer) server;
                // These fields are written on this thread and read on the UI thread after the
                // Message is sent.
                displayServerDetailsCache = proxyServer.getDisplayServerDetailsCache();
                proxyServer.connect();
                proxyServer.connectToChildServers();
            }
            else if(server.getServerType() == CVServerType.ChildServer){
                CVProxyServer proxyServer = server.getParent();
                displayServerDetailsCache = proxyServer.getDisplayServerDetailsCache();
                childServersCache = new ArrayList<Long>(proxyServer.getServers().keySet());

                if(!proxyServer.isValid())
                    proxyServer.connect();
                server.connect();
            }

            message.obj = server;
            // The cancelled flag is checked only here, after all connection work is done.
            if(!cancelled)
                handler.sendMessage(message);
        }
    }

    /**
     * Shown when the selected server's last connection attempt failed; because
     * setCancelable(false) is used, only Ok closes it.
     */
    private void showOfflineServerDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The server is offline.")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setTitle("Server Offline");
        alert.setIcon(R.drawable.ic_menu_cancel);
        alert.show();
    }

    /**
     * Clears the adapter and refills it from the application maps. A valid proxy uses its user's
     * current display setting, while an unconnected proxy uses its cached setting.
     */
    private void populateArrayAdapter(){
        serverListAdapter.clear();
        // Add servers to the list.
        for(CVServer s : application.servers.values()){
            serverListAdapter.add(s);
        }

        // Add proxy servers to the list.
        CVProxyServer proxyServer = null;
        boolean displayServerDetails;
        for(Entry<Long, CVProxyServer> proxyServerEntry : application.proxyServers.entrySet()){
            proxyServer = proxyServerEntry.getValue();
            displayServerDetails = proxyServer.getDisplayServerDetailsCache();
            if(proxyServer.isValid())
                displayServerDetails = proxyServer.getUser().displayServerDetails();

            // When the setting is on, the proxy's child servers are listed in place of the proxy
            // itself.
            if(displayServerDetails){
                // Add child servers.
                for(CVServer s : proxyServer.servers.values()){
                    serverListAdapter.add(s);
                }
            }
            else
                serverListAdapter.add(proxyServer);
        }
    }
}
