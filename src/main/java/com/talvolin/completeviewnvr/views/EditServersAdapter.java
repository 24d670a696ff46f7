/*
 * Supplies the rows of a list for editing servers, one row per CVServer in the list passed in.
 * Each row shows the server's display name, its host address and a status icon. Clicks on the row
 * and on its refresh button go to one shared listener, which tells them apart by the tag_view tag
 * (1 for the row, 2 for refresh) and finds the server through tag_server_id.
 */
package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvolin.completeviewnvr.utils.CVServer;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.ArrayList;

public class EditServersAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes to this list show up only after the adapter is notified.
     */
    private final ArrayList<CVServer> servers;
    private final View.OnClickListener listItemClickListener;

    private LayoutInflater mInflater = null;

    public EditServersAdapter(Context context, ArrayList<CVServer> servers, View.OnClickListener listItemClickListener) {
        this.servers = servers;
        this.listItemClickListener = listItemClickListener;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.servers.size();
    }

    @Override
    public Object getItem(int position) {
        return this.servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not server ids; the server id travels in the view tags instead.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is. Every label, tag, listener and icon is set again
            // below, so nothing from the row's previous server remains.
            convertView = mInflater.inflate(R.layout.edit_server_list_item, null);
        }

        // Might have keyed off the position, but...
        long serverId = this.servers.get(position).getServerId();

        // Server information
        CVServer currentServer = this.servers.get(position);
        TextView serverNameLabel = (TextView) convertView.findViewById(R.id.serverNameLabel);
        serverNameLabel.setText(currentServer.getDisplayName());
        TextView serverAddressLabel = (TextView) convertView.findViewById(R.id.serverAddressLabel);
        serverAddressLabel.setText(currentServer.getHostAddress());

        // Server selection
        convertView.setTag(R.string.tag_view, 1);
        convertView.setTag(R.string.tag_server_id, serverId);
        convertView.setOnClickListener(listItemClickListener);

        // Server refresh.
        ImageButton serverRefreshButton = (ImageButton) convertView.findViewById(R.id.refreshServerButton);
        serverRefreshButton.setTag(R.string.tag_view, 2);
        serverRefreshButton.setTag(R.string.tag_server_id, serverId);
        serverRefreshButton.setOnClickListener(listItemClickListener);

        // Server status.
        ImageButton serverStatusButton = (ImageButton) convertView.findViewById(R.id.serverStatusButton);
        // Green when the server is valid, red when the last connection attempt failed, and yellow
        // otherwise.
        if (currentServer.isValid()) {
            serverStatusButton.setImageResource(R.drawable.bullet_green_icon);
        } else if (currentServer.getLastConnectionAttemptFailed()) {
            serverStatusButton.setImageResource(R.drawable.bullet_red_icon);
        } else {
            serverStatusButton.setImageResource(R.drawable.bullet_yellow_icon);
        }

        return convertView;
    }
}
