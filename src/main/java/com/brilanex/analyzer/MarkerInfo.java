package com.brilanex.analyzer;

import android.view.View;
import android.view.ViewGroup;

import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.SensorOrientationChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MarkerInfo {

	public enum InputArrayType
	{
		Full4CVPs32bytes,
		Short3x3Marker,
	}

	/**
	 * Cell values index this palette, so they must be 0..6. Value 0 is left transparent.
	 */
	public final static int COLOR_PALETTE [] = {
			0x00000000,//cell not in used, transparent
			0xffff0000,
			0xff00ff00,
			0xffffff00,
			0xff0000ff,
			0xffff00ff,
			0xff00ffff,
	};

	/**
	 * Permutations of a row-major 3x3 grid, applied as newCells[i] = oldCells[order[i]].
	 */
	public final static int IDENTITY_ORDER[] = { 0,1,2,3,4,5,6,7,8 };
	/**
	 * A quarter turn clockwise: the new top row is the old left column read bottom to top, so
	 * {a..i} becomes {g,d,a,h,e,b,i,f,c}.
	 */
	public final static int ROTATE_90_ORDER [] = { 6,3,0,7,4,1,8,5,2 };
	public final static int ROTATE_180_ORDER [] = { 8,7,6,5,4,3,2,1,0 };
	/**
	 * A quarter turn counterclockwise: the new top row is the old right column read top to bottom.
	 */
	public final static int ROTATE_270_ORDER[] = { 2,5,8,1,4,7,0,3,6 };
	public final static int INDEX_PAIRS[] = { 3,6, 4,7, 4,7, 5,8, 0,3, 1,4, 1,4, 2,5 };
	public final static int MARKER_CELLS [] = { 8,10,14, 9,11,15, 1,5,7 };

	public int [] cells;

	/**
	 * Create a instance of the marker info object, from the given JNI call result.
	 *
	 * @param marker An array containing the 4 CVPs (8 values each) followed by additional marker info, in the format received from the JNI,
	 *                  or a 9 length array, which will contain the marker cells in a given orientation.
	 * @param type whether the input data is full (4 CVPs + info) or partial (marker cells only).
	 */
	public static MarkerInfo create(int [] marker, InputArrayType type) {
		MarkerInfo rc = new MarkerInfo(marker, type);
		int orientation = SensorOrientationChecker.getInstance().getOrientation();
		int [] cells = rc.cells;
		int [] colors = new int[9];
		for ( int i = 0; i < 9; i++){
			colors[i] = COLOR_PALETTE[cells[i]];
		}
        // The constructor leaves orientation at 0, so cells are rotated whenever the device
        // reports 90, 180 or 270. Any other value keeps the identity order but still records the
        // orientation.
        if (rc.orientation != orientation) {
            int[] order = IDENTITY_ORDER;
            switch (orientation) {
                case 90:
                    order = ROTATE_90_ORDER;
                    break;
                case 180:
                    order = ROTATE_180_ORDER;
                    break;
                case 270:
                    order = ROTATE_270_ORDER;
                    break;
            }
            int[] oldCells = rc.cells;
            int[] finalCells = new int[9];
            for (int i = 0; i < 9; ++i) {
                finalCells[i] = oldCells[order[i]];
            }
            rc.cells = finalCells;
            rc.orientation = orientation;
        }
		return rc;
	}

	/**
	 * Views are collected column by column, so cells 0..2 color the first column. Every child must
	 * be a ViewGroup, and together they must hold at least 9 views.
	 */
	public final void applyColors(ViewGroup parent) {
		int [] cells = this.cells;
		int [] colors = new int[9];
		for ( int i = 0; i < 9; i++){
			colors[i] = COLOR_PALETTE[cells[i]];
		}
		List<View> columnCells = new ArrayList<>(9);
		for ( int i = 0; i < parent.getChildCount(); ++i) {
			final ViewGroup column = (ViewGroup) parent.getChildAt(i);
			for (int j = 0; j < column.getChildCount(); j++)
				columnCells.add(column.getChildAt(j));
		}
		for(int i = 0; i < 9; ++i){
			columnCells.get(i).setBackgroundColor(colors[i]);
		}
	}

	public MarkerInfo(int[] marker, InputArrayType type) {
		switch (type) {
			case Full4CVPs32bytes:
				// Read before the try, so a full array needs at least 33 entries. A shorter one
				// throws to the caller.
				int color = marker[32];

                try {
                    IntQuad[] coordinates = new IntQuad[4];

                    for (int i = 0; i < 4; i++)coordinates[i] =new IntQuad(Arrays.copyOfRange(marker,i*8,i*8+8));

					int[] normalizedCoordinates = new int[16];
					// Keeps the first four values of each 8-value CVP, integer-divided by 32, for
					// example 100 becomes 3. Slot i*4+j holds value j of CVP i.
					for(int i=0;i<4;++i) for(int j=0;j<4;++j) normalizedCoordinates[i*4+j] = coordinates[i].values[j]/32;

					cells = new int[9];
					cells[0] = normalizedCoordinates[8];
					cells[1] = normalizedCoordinates[10];
					cells[2] = normalizedCoordinates[14];
					cells[3] = normalizedCoordinates[0];
					cells[4] = normalizedCoordinates[2];
					cells[5] = normalizedCoordinates[6];
					cells[6] = normalizedCoordinates[1];
					cells[7] = normalizedCoordinates[3];
					cells[8] = normalizedCoordinates[7];
				} catch (Exception ex) {
					// Only logs, so cells stays null when conversion fails.
					Log.error("MarkerInfo", "Error converting values to colors");
				}
				break;
			case Short3x3Marker:
				{
					// A marker shorter than 9 entries is padded with zeros, which map to
					// transparent cells.
					cells = Arrays.copyOfRange(marker,0,9);
				}
				break;
		}
	}

	/**
	 * Device orientation in degrees that cells are laid out for. It stays 0 until create rotates
	 * them.
	 */
	public int orientation;
	//rotation by the device orientation - A [] array consist of  9 numbers

	/** The first four of the eight values of a CVP. */
	public static final class IntQuad {
		public final int [] values;

		/**
		 * Reads data[4..7], so data must hold at least 8 entries even though only the first four
		 * are kept.
		 */
		public IntQuad(int [] data) {
			values = new int[]{data[0], data[1], data[2], data[3]};
			int fifth = data[4];
			int sixth = data[5];
			int seventh = data[6];
			int eighth = data[7];
		}
	}
}
