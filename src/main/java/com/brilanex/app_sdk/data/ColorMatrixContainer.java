/*
 * Keeps a user-editable list of 4x4 color matrices with one active choice, and saves through
 * PreferencesObject after each add, remove or activation. ColorMatrix carries a name and a float
 * grid. It moves values to and from an inflated layout of 4 rows of 4 text cells and flattens to
 * 16 floats. Equality is by name plus every cell, and add and remove use it to find an existing
 * entry.
 */
package com.brilanex.app_sdk.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilanex.app_sdk.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stored as Gson JSON in the "Brilanex_preferences" file under the default key, the class's simple
 * name. Holds a list of matrices, newest first, plus one active matrix.
 */
public class ColorMatrixContainer extends PreferencesObject<ColorMatrixContainer> {

    @SuppressWarnings("SpellCheckingInspection")
    private static final long serialVersionUID = -3523677282074963142L;

    private ArrayList<ColorMatrix> mColorMatrixArray;
    private ColorMatrix            mActiveColorMatrix;

    /**
     * A fresh container holds one default matrix, and the active matrix is that same object. Edits
     * to the active one therefore show in the list until load replaces either reference.
     */
    public ColorMatrixContainer() {
        super("Brilanex_preferences");
        mActiveColorMatrix = new ColorMatrix();
        mColorMatrixArray = new ArrayList<>();
        mColorMatrixArray.add(mActiveColorMatrix);
    }

    /**
     * Removing an equal entry first keeps name-plus-values pairs unique, and re-adding an existing
     * one moves it to the front. Each call writes the whole container through save.
     */
    public void add(ColorMatrix colorMatrix) {
        remove(colorMatrix);
        mColorMatrixArray.add(0, colorMatrix);
        save();
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    public void copy(ColorMatrixContainer data) {
        if (data==null) return;
        // An empty or missing stored list is ignored, so load never replaces the list with an
        // empty one. The loaded list is taken by reference.
        if (data.mColorMatrixArray!=null && !data.mColorMatrixArray.isEmpty()) mColorMatrixArray = data.mColorMatrixArray;
        if (data.mActiveColorMatrix!=null) mActiveColorMatrix = data.mActiveColorMatrix;
    }

    public ColorMatrix get(int index) {
        return mColorMatrixArray.get(index);
    }

    public ColorMatrix getActiveColorMatrix() {
        return mActiveColorMatrix;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..size-1, before anything is saved.
     */
    public ColorMatrix remove(int index) {
        ColorMatrix colorMatrix = mColorMatrixArray.remove(index);
        save();
        return colorMatrix;
    }

    /**
     * Removes only the first entry equal by name and cells, saving through remove(int). It returns
     * null and saves nothing when none matches.
     */
    public ColorMatrix remove(ColorMatrix colorMatrix) {
        for (int i = 0; i < mColorMatrixArray.size(); i++) {
            if (mColorMatrixArray.get(i).equals(colorMatrix)) {
                return remove(i);
            }
        }
        return null;
    }

    /**
     * The active matrix need not be in the list, since it is kept in its own field.
     */
    public void setActiveColorMatrix(ColorMatrix mActiveColorMatrix) {
        this.mActiveColorMatrix = mActiveColorMatrix;
        save();
    }

    public int size() {
        return mColorMatrixArray.size();
    }

    /**
     * The grid is indexed [row][column], with 4 rows of 4 values as the view and string methods
     * assume.
     */
    public static class ColorMatrix implements Serializable {

        /**
         * This is the identity except the third row {-0.1, -0.4, 1.5, 0}. Default-constructed
         * matrices get only per-row clones of it, so their edits do not reach this array.
         */
        @SuppressWarnings("SpellCheckingInspection")
        public static final float[][] DefaultMatrix = new float[][]{
                {1, 0, 0, 0},
                {0, 1, 0, 0},
                {-0.1f, -0.4f, 1.5f, 0},
                {0, 0, 0, 1}};

        public static final float[][] UnitMatrix = new float[][]{
                {1, 0, 0, 0},
                {0, 1, 0, 0},
                {0, 0, 1, 0},
                {0, 0, 0, 1}};

        @SuppressWarnings("SpellCheckingInspection")
        public static final String DefaultMatrixName = "All device generic CM";
        public static final String UnitMatrixName    = "UnitMatrix";

        private String                      mName;
        private float[][]                   mMatrix;
        @SuppressWarnings("SpellCheckingInspection")
        private static final long              serialVersionUID = -6660525944698492490L;

        /**
         * Keeps the given array without copying, so later writes through fromView also change the
         * caller's array.
         */
        public ColorMatrix(String name, float[][] matrix) {
            mMatrix = matrix;
            mName = name;
        }

        /**
         * Starts from a copy of DefaultMatrix, so cell writes through fromView leave the default
         * and other matrices alone.
         */
        public ColorMatrix() {
            mMatrix = new float[4][];
            for (int i = 0; i < 4; i++) mMatrix[i] = DefaultMatrix[i].clone();
            mName = DefaultMatrixName;
        }

        /**
         * Overloads rather than overrides Object.equals, so it applies only where the argument's
         * static type is ColorMatrix, as in remove. The loops run over this matrix's dimensions,
         * so the other matrix must be at least as large.
         */
        public boolean equals(ColorMatrix colorMatrix) {
            if (colorMatrix == null || !colorMatrix.mName.equals(mName)) {
                return false;
            }

            for (int i = 0; i < mMatrix.length; i++) {
                for (int j = 0; j < mMatrix[i].length; j++) {
                    if (colorMatrix.mMatrix[i][j] != mMatrix[i][j]) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Reads the name and 16 cells from a view built by getView. A cell that fails to parse,
         * such as empty text, stops the loop. Earlier cells are then already overwritten, later
         * ones are unchanged, and the new name is kept.
         */
        public void fromView(ViewGroup view) {
            mName = ((TextView) view.findViewById(R.id.name)).getText().toString();
            ViewGroup matrixView = view.findViewById(R.id.matrix);
            int i;
            try {
                for (i = 0; i < 4; i++) {
                    ViewGroup row = (ViewGroup) matrixView.getChildAt(i);
                    for (int j = 0; j < 4; j++) {
                        TextView cell = (TextView) row.getChildAt(j);
                        mMatrix[i][j] = Float.parseFloat(cell.getText().toString());
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Flattens row by row, so DefaultMatrix gives -0.1, -0.4 and 1.5 at positions 8, 9 and 10.
         * The fixed 16-element array assumes a 4x4 grid.
         */
        public float[] getFloatMatrix() {
            float[] matrix = new float[16];
            int k = 0;
            for (int i = 0; i < mMatrix.length; i++) {
                for (int j = 0; j < mMatrix[i].length; j++) {
                    matrix[k++] = mMatrix[i][j];
                }
            }

            return matrix;
        }

        /**
         * Each cell adds its value plus ", ", and each row and the whole string delete only the
         * trailing space. UnitMatrix therefore starts "{ { 1.0, 0.0, 0.0, 0.0,}, " and ends
         * "1.0,},}".
         */
        public String getMatrixString() {
            StringBuilder result = new StringBuilder(64);
            try {
                result.append("{ ");
                for (int i = 0; i < 4; i++) {
                    result.append("{ ");
                    for (int j = 0; j < 4; j++) {
                        result.append(mMatrix[i][j] + ", ");
                    }
                    result.delete(result.length() - 1, result.length());
                    result.append("}, ");
                }

                result.delete(result.length() - 1, result.length());
                result.append("}");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result.toString();
        }

        public String getName() {
            return mName;
        }

        public void setName(String mName) {
            this.mName = mName;
        }

        /**
         * Replaces this matrix's grid with the given array by reference before filling the layout.
         * The view and later fromView edits both go to that array.
         */
        public View getView(float[][] matrix, Context context) {
            mMatrix = matrix;
            LayoutInflater li = LayoutInflater.from(context);
            // Inflated with no parent, so the caller must attach the view, and no parent layout
            // params are applied.
            @SuppressLint("InflateParams") View view = li.inflate(R.layout.color_matrix, null);
            updateView(view);

            return view;
        }

        /**
         * Expects the matrix group to hold 4 row groups of 4 text cells. A different shape throws
         * inside the try, leaving the earlier cells filled.
         */
        public void updateView(View view) {
            ((TextView) view.findViewById(R.id.name)).setText(mName);
            ViewGroup matrixView = view.findViewById(R.id.matrix);
            int i;
            try {
                for (i = 0; i < 4; i++) {
                    ViewGroup row = (ViewGroup) matrixView.getChildAt(i);
                    for (int j = 0; j < 4; j++) {
                        TextView cell = (TextView) row.getChildAt(j);
                        cell.setText("" + mMatrix[i][j]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
