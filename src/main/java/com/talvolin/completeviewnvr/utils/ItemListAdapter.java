/*
 * Adapts a list of CameraInfo items to rows that show each camera's caption and snapshot. The
 * caption is green when the application reports the camera as already in view, and white
 * otherwise. Snapshots load through the shared ImageLoader with the camera icon as placeholder,
 * empty-URL and failure image. The server is handed to the downloader, and results are cached in
 * memory and on disk. Rows are recycled through a ViewHolder.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vanderbiltindustries.vanderbiltmobilevideo.R;

import java.util.List;

public class ItemListAdapter extends ArrayAdapter<CameraInfo> {

	private final Context context;
	private final LayoutInflater li;
	private final DisplayImageOptions imageOptions;
	
	public ItemListAdapter(Context context, List<CameraInfo> values, CVServer server) {
		super(context, 0, values);
		this.context = context;
		// One options object is built per adapter and shared by every row's image request.
		li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.camera_icon)
		.showImageForEmptyUri(R.drawable.camera_icon)
		.showImageOnFail(R.drawable.camera_icon)
		.extraForDownloader(server)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	}

	/**
	 * Row ids are the camera ids, which is what makes hasStableIds valid; two items with the same
	 * id would break that.
	 */
	@Override
	public long getItemId(int position) {
		CameraInfo item = getItem(position);
		return item.getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CameraInfo info = getItem(position);

		ViewHolder viewHolder;
		// A recycled row already carries its ViewHolder, so the child lookups run only when a row
		// is first inflated.
		if (convertView == null) {
			convertView = li.inflate(R.layout.add_camera_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.text = (TextView)convertView.findViewById(R.id.itemCaption);
			viewHolder.image = (ImageView)convertView.findViewById(R.id.itemId);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		viewHolder.text.setText(info.getCaption());
		// Mark cameras which the user has currently added
		boolean cameraAdded = ((TouchViewMobile)context.getApplicationContext()).cameraIsInView(info);
		// Both branches set a colour because a recycled row keeps the colour of the camera it last
		// showed.
		if (cameraAdded) {
			viewHolder.text.setTextColor(Color.GREEN);
		}
		else {
			viewHolder.text.setTextColor(Color.WHITE);
		}
		ImageLoader.getInstance().displayImage(info.getSnapshotURL(), viewHolder.image, imageOptions);

		return convertView;
	}

	private class ViewHolder {
		public ImageView image;
		public TextView text;
	}

}
