/*
 * Spinner adapter over custom layouts that shows each layout's name and finds a layout's position
 * by its id.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class LayoutsSpinnerAdapter extends ArrayAdapter<CustomLayout> {

	public LayoutsSpinnerAdapter(Context context){
		super(context, android.R.layout.simple_spinner_item);
        
        this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = super.getView(position, convertView, parent);
		
    	CustomLayout layoutItem = getItem(position);
    	TextView textView = (TextView) row.findViewById(android.R.id.text1);
    	// The row's text is set from getName, replacing the text the superclass put there.
    	textView.setText(layoutItem.getName());
    	
    	return row;
	}
	
	/**
	 * Matches on layout id, so a different object with the same id is still found. When no id
	 * matches, it falls back to ArrayAdapter.getPosition, which is -1 if absent.
	 */
	public int getPositionFor(CustomLayout layout){
    	CustomLayout layoutItem;
    	for(int i = 0; i < getCount(); i++){
    		layoutItem = getItem(i);
    		if(layoutItem.getLayoutId() == layout.getLayoutId()){
    			return i;
    		}
    	}
    	return getPosition(layout);
	}

}
