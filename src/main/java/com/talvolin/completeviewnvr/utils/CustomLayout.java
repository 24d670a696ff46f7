/*
 * A named grid of camera slots, held in the public cameraPositions array that callers fill, with a
 * stored layout id and a sort index. compareTo orders layouts by ascending index, and
 * getMinimumSize picks the smallest grid shape for a given number of cameras. The constructor
 * replaces non-positive rows or cols with 2, while the setters store any value as given.
 */
package com.talvolin.completeviewnvr.utils;

import android.util.Pair;

public class CustomLayout implements Comparable<CustomLayout> {

    public CameraInfo[] cameraPositions;
    private long layoutId;
    private String name;
    private int rows;
    private int cols;
    private int index;

	public CustomLayout(String name, int numRows, int numCols) {
		this.name = name;
		// Example: ("x", 0, 3) becomes a 2×3 grid.
		this.rows = numRows > 0 ? numRows : 2;
		this.cols = numCols > 0 ? numCols : 2;
        // The index stays -1 until setIndex is called.
        this.index = -1;
	}
	
	@Override
	public String toString() {
		return this.name;
	}

    public long getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(long layoutId) {
        this.layoutId = layoutId;
    }

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getNumRows() {
		return rows;
	}
	
	public void setNumRows(int numRows) {
		this.rows = numRows;
	}
	
	public int getNumCols() {
		return cols;
	}
	
	public void setNumCols(int numCols) {
		this.cols = numCols;
	}

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
	
	@Override
	public int compareTo(CustomLayout customLayout) {

		// Layouts with equal indexes compare as equal, whatever their names.
		if(getIndex() == customLayout.getIndex())
		{
			return 0;
		}

		if(getIndex() > customLayout.getIndex())
		{
			return 1;
		}

		return -1;
		
	}

    public static Pair<Integer,Integer> getMinimumSize(int numCameras)
    {
        // These starting values are always overwritten by one of the branches below.
        int rows = 3;
        int cols = 2;

        // A count of 0 or less fails this test and lands in the 2×2 branch, because the next test
        // only checks ≤ 4. For example, 0 gives 2×2, 5 gives 2×3, and 10 gives 4×4.
        if(numCameras > 0 && numCameras <= 2)
        {
            rows = 1;
            cols = 2;

        } else if(numCameras <= 4) {
            rows = 2;
            cols = 2;
        } else if(numCameras > 4 && numCameras <= 6) {
            rows = 2;
            cols = 3;
        } else if(numCameras > 6 && numCameras <= 9) {
            rows = 3;
            cols = 3;
        } else {
            // Any count above 9, including counts above 16, gives 4×4.
            rows = 4;
            cols = 4;
        }

        return new Pair<Integer, Integer>(rows, cols);
    }
}
