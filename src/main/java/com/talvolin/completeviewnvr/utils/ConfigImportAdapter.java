/*
 * Converts imported settings to values the app supports. adaptCustomLayout keeps a layout whose
 * grid matches a supported size in either orientation. Any other layout has its cells cut into
 * pages of 16 positions; only the last page can hold fewer, and it gets the smallest supported
 * grid that fits them. The three adaptCamera* methods snap a number to the nearest entry of a
 * fixed list, and on a tie they keep the lower value, because the comparison is strict and the
 * lists are ascending.
 */
package com.talvolin.completeviewnvr.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfigImportAdapter {

    /**
     * Supported grids with 2, 4, 6, 9 and 16 cells; getOptimalLayoutSize relies on this list being
     * in ascending order of cells.
     */
    private static final List<SupportedLayoutInfo> layoutInfoList = Arrays.asList(

            new SupportedLayoutInfo(1,2),
            new SupportedLayoutInfo(2,2),
            new SupportedLayoutInfo(2,3),
            new SupportedLayoutInfo(3,3),
            new SupportedLayoutInfo(4,4)
    );

    public static ArrayList<CustomLayout> adaptCustomLayout(CustomLayout customLayout) {

        ArrayList<CustomLayout> layouts = new ArrayList<CustomLayout>();

        // Sorts the shared list in place by cell count, so the first match in getOptimalLayoutSize
        // is the smallest grid.
        Collections.sort(layoutInfoList);

        for(SupportedLayoutInfo supportedLayoutInfo : layoutInfoList) {
            // Either orientation matches, so a 3×2 layout matches the 2×3 entry; the original
            // object is returned alone in the list.
            if((supportedLayoutInfo.numCols == customLayout.getNumCols() && supportedLayoutInfo.numRows == customLayout.getNumRows())
                    || (supportedLayoutInfo.numCols == customLayout.getNumRows() && supportedLayoutInfo.numRows == customLayout.getNumCols())) {
                layouts.add(customLayout);
                return layouts;
            }
        }

        // Full pages use a 4×4 grid.
        int numRows = 4;
        int numCols = 4;

        int totalCameras = customLayout.getNumCols() * customLayout.getNumRows();
        // Example: a 5×5 layout has 25 cells, giving ceil(25/16) = 2 pages, the first with 16
        // cameras at 4×4 and the second with 9 at 3×3. A grid with zero cells yields zero pages
        // and an empty list.
        int totalPages = (int)Math.ceil(totalCameras / (double)(numRows * numCols));
        int currentPosition = 0;

        for(int page = 0; page < totalPages; page++) {
           int cellsFilled = 0;
           // Always 16 slots long, even when the page's grid is smaller; slots past the last
           // camera stay null. The source cameraPositions must hold at least rows × cols entries.
           CameraInfo[] cameraPositions = new CameraInfo[4*4];
           for(int x = 0; x < 4 * 4; x++) {
                if(currentPosition < totalCameras) {
                    cameraPositions[x] = customLayout.cameraPositions[currentPosition];
                    cellsFilled++;
                    currentPosition++;
                }
           }

            // Only the last page can have fewer than 16 cells, so earlier pages keep 4×4.
            if(cellsFilled < 16) {
                Pair<Integer, Integer> size = getOptimalLayoutSize(cellsFilled);
                numRows = size.first;
                numCols = size.second;
            }

           String layoutName = customLayout.getName();

           // Page numbers starting at 1 are added only when the layout is split, giving names such
           // as "Name - 2".
           if(totalPages > 1) {
               layoutName += " - " + (page + 1);
           }

           CustomLayout supportedLayout = new CustomLayout(layoutName, numRows, numCols);
           supportedLayout.cameraPositions = cameraPositions;
           layouts.add(supportedLayout);
        }

        return layouts;
    }

    private static Pair<Integer,Integer> getOptimalLayoutSize(int filledCells) {

        for(SupportedLayoutInfo supportedLayoutInfo : layoutInfoList) {
            // Returns the first grid with enough cells; for example 5 cells gives 2 rows × 3 cols.
            if(filledCells <= supportedLayoutInfo.getTotalCameraCells()) {
                return new Pair<Integer, Integer>(supportedLayoutInfo.numRows, supportedLayoutInfo.numCols);
            }
        }

        // Reached only for more than 16 cells, which adaptCustomLayout never passes.
        return new Pair<Integer, Integer>(4,4);
    }

    public static int adaptCameraFrameRate(int frameRate) {
        Integer[] validFrameRates = new Integer[] { 2, 5, 10, 15};
        // Example: 12 becomes 10, because |10−12| = 2 is smaller than |15−12| = 3.
        int bestFit = 2;

        for(int validFrameRate : Arrays.asList(validFrameRates)) {
            if(Math.abs(validFrameRate - frameRate) < Math.abs(bestFit - frameRate)) {
                bestFit = validFrameRate;
            }
        }

        return bestFit;
    }

    public static int adaptCameraImageQuality(int quality) {
        Integer[] validQualityRates = new Integer[] { 10, 45, 75 };
        // Example: 60 is equally far from 45 and 75, so it stays at 45.
        int bestFit = 10;

        for(int validQualityRate : Arrays.asList(validQualityRates)) {
            if(Math.abs(validQualityRate - quality) < Math.abs(bestFit - quality)) {
                bestFit = validQualityRate;
            }
        }

        return bestFit;
    }

    public static int adaptCameraPTZSpeed(int ptzSpeed) {
        Integer[] validPTZSpeeds = new Integer[] { 10, 100, 500, 1000 };
        // Example: 55 ties between 10 and 100 and stays at 10; 300 ties between 100 and 500 and
        // stays at 100.
        int bestFit = 10;

        for(int validPTZSpeed : Arrays.asList(validPTZSpeeds)) {
            if(Math.abs(validPTZSpeed - ptzSpeed) < Math.abs(bestFit - ptzSpeed)) {
                bestFit = validPTZSpeed;
            }
        }

        return bestFit;
    }

    private static class SupportedLayoutInfo implements Comparable<SupportedLayoutInfo> {

        public final int numRows;
        public final int numCols;

        public SupportedLayoutInfo(int numRows, int numCols) {
            this.numRows = numRows;
            this.numCols = numCols;
        }

        public int getTotalCameraCells() {
            return (this.numRows * this.numCols);
        }

        @Override
        public int compareTo(SupportedLayoutInfo supportedLayoutInfo) {
            // Orders by ascending cell count; equal counts return 1 rather than 0.
            return (supportedLayoutInfo.getTotalCameraCells() > this.getTotalCameraCells()) ? -1 : 1;
        }
    }

}
