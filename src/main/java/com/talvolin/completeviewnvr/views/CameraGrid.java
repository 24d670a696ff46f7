/*
 * Lays its children out left to right, then top to bottom, in equal cells that fill the view minus
 * its padding. One count is fixed and the other is worked out from the child count at each layout.
 * Columns stay fixed until setNumRows is first called; from then on, rows stay fixed.
 */
package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CameraGrid extends ViewGroup {

    private int numColumns = 1;
    private int numRows = 1;
    /**
     * Once true it stays true, so any later setNumColumns value is overwritten at the next layout.
     */
    private boolean numRowsWasSet = false;

    public CameraGrid(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public CameraGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getNumColumns() {
        return numColumns;
    }

    public void setNumColumns(int numColumns) {
        if (numColumns < 1) {
            throw new IllegalArgumentException("numColumns must be at least 1");
        }

        if (numColumns != this.numColumns) {
            this.numColumns = numColumns;
            requestLayout();
        }
    }

    public int getNumRows() {
        return numRows;
    }

    public void setNumRows(int numRows) {
        if (numRows < 1) {
            throw new IllegalArgumentException("numRows must be at least 1");
        }
        this.numRowsWasSet = true;
        if (numRows != this.numRows) {
            this.numRows = numRows;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers whatever the spec mode, raised to the suggested
        // minimum; children are not measured.
        int prefWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int prefHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(Math.max(prefWidth, getSuggestedMinimumWidth()),
                Math.max(prefHeight, getSuggestedMinimumHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        // don't bother laying out nothing...
        if (count <= 0) {
            return;
        }

        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t - getPaddingBottom() - getPaddingTop();

        if (numRowsWasSet) {
            // Ceiling division: 5 children in 2 fixed columns give (5 + 1) / 2 = 3 rows, and the
            // last row holds a single cell.
            numColumns = (count + numRows - 1) / numRows;
        } else {
            numRows = (count + numColumns - 1) / numColumns;
        }

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        // Integer division, so leftover pixels stay empty at the right or bottom; for example, 302
        // pixels across 3 columns leaves 2.
        int rowHeight = height / numRows;
        int columnWidth = width / numColumns;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            int row = (i / numColumns);
            int column = (i % numColumns);
            int x = (column * columnWidth) + paddingLeft;
            int y = (row * rowHeight) + paddingTop;
            child.layout(x, y, x + columnWidth, y + rowHeight);
        }
    }
}
