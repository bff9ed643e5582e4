/*
 * Edits a single active color matrix and keeps a list of stored ones in the shared
 * ColorMatrixContainer. The active matrix lives in an editable view: ColorMatrix.updateView writes
 * a matrix into it and fromView reads it back. Tapping a list row loads that entry into the
 * editor, long-pressing asks before deleting it, the add button stores the editor content, and
 * import parses a CSV file into a new 4x4 matrix. Each change to the container is followed by
 * notifyDataSetChanged, and onPause saves the editor content as the active matrix.
 */
package com.brilanex.app_sdk.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.ColorMatrixContainer;
import com.brilanex.app_sdk.data.ColorMatrixContainer.ColorMatrix;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import app.ui.DialogFactory;
import app.ui.FolderView;
import app.ui.YesNoClickListener;
import app.marker.ResultCallback;

public class ColorMatrixSettingsActivity extends AppActivity {

    /**
     * Shared by the list and the handlers below, which call notifyDataSetChanged after each change
     * to matrixContainer so the rows redraw.
     */
    public ColorMatrixAdapter adapter;
    /**
     * Editable view of the active matrix; every load into the editor goes through updateView and
     * every save goes through fromView on this view.
     */
    public ViewGroup activeMatrixView;
    public ListView listView;
    /**
     * Taken from the SettingsHelper singleton when the activity is constructed; the adapter
     * indexes it by list position, so list rows and container entries line up one to one.
     */
    public final ColorMatrixContainer matrixContainer = SettingsHelper.getInstance().getColorMatrices();

    @Override
    public final void onPause() {
        // Snapshots the editor before leaving, so values typed but never added to the list still
        // become the active matrix.
        ColorMatrix activeMatrix = new ColorMatrix();
        activeMatrix.fromView(activeMatrixView);
        matrixContainer.setActiveColorMatrix(activeMatrix);
        super.onPause();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_color_matrix);
        activeMatrixView = (ViewGroup)findViewById(R.id.activeColorMatrix);

        // Fills the editor with the stored active matrix before any listener can replace it.
        matrixContainer.getActiveColorMatrix().updateView(activeMatrixView);

        adapter = new ColorMatrixAdapter();

        listView = (ListView)findViewById(R.id.grid_view);
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // dispatches item clicks; the keyboard is only dismissed on the first touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the tapped entry into the editor only; the container's active matrix
                // changes later, on add, import or pause.
                matrixContainer.get(position).updateView(activeMatrixView);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                String msg = "Delete matrix " + matrixContainer.get(position).getName() + "?";
                Context activity = getActivity();
                // Runs after a button is chosen; result is cast to boolean, and the position
                // captured at long-press time is removed and the list refreshed only when that
                // value is true.
                ResultCallback callback = new ResultCallback() {
                    @Override
                    public void onResult(Object result, Throwable error) {
                        if ((boolean)result){
                            matrixContainer.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                // Yes/no confirmation dialog
                String title = activity.getString(R.string.attention);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(msg);
                // Back or an outside tap cannot dismiss the dialog without a choice.
                builder.setCancelable(false);
                YesNoClickListener clickListener = new YesNoClickListener(callback);
                builder.setPositiveButton(R.string.yes, clickListener);
                builder.setNegativeButton(R.string.no, clickListener);
                builder.create().show();
                return true;
            }
        });
        listView.setAdapter(adapter);

        findViewById(R.id.add_to_preconfigured).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the editor into a new matrix that becomes both the active one and a new
                // list entry; pressing twice without edits adds two equal entries.
                ColorMatrix activeMatrix = new ColorMatrix();
                activeMatrix.fromView(activeMatrixView);
                matrixContainer.setActiveColorMatrix(activeMatrix);
                matrixContainer.add(activeMatrix);
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogFactory.getInstance().createFolderDialog(getActivity(), ".csv", new FolderView.FolderItemListener() {
                    @Override
                    public void onFileClick(final File selectedFile) {

                        try (BufferedReader br = new BufferedReader(new FileReader(selectedFile))) {
                            // Starts as the identity matrix so cells the file leaves out keep
                            // identity values; e.g. a first row "0.9,0.1,0" fills three columns
                            // and its fourth stays 0.
                            float[][] converted = new float[][] {
                                    new float[] { 1.0f, 0.0f, 0.0f, 0.0f },
                                    new float[] { 0.0f, 1.0f, 0.0f, 0.0f },
                                    new float[] { 0.0f, 0.0f, 1.0f, 0.0f },
                                    new float[] { 0.0f, 0.0f, 0.0f, 1.0f }
                            };
                            String line;
                            // Index of the next matrix row to fill; it advances only for accepted
                            // lines.
                            int i = 0;
                            // Stops at end of file or once four rows are filled, so further lines
                            // are ignored. Lines with fewer than three comma-separated values,
                            // such as blank lines, are skipped without using up a row.
                            while ((line = br.readLine()) != null && i < 4) {
                                String[] values = line.split(",");
                                if (values.length < 3) {
                                    continue;
                                }
                                for (int j = 0; j < values.length; j++){
                                    // Values past the fourth column are dropped.
                                    if (j >= converted[i].length) {
                                        break;
                                    }
                                    // A non-numeric value throws NumberFormatException, which ends
                                    // the import in the catch below before anything is added.
                                    converted[i][j] = Float.parseFloat(values[j].trim());
                                }
                                i++;
                            }
                            br.close();

                            // The name drops the last four characters of the file name, e.g.
                            // "warm.csv" becomes "warm"; a name shorter than four characters
                            // throws and is reported as a read error.
                            ColorMatrix importedMatrix = new ColorMatrix(selectedFile.
                                    getName().substring(0, selectedFile.getName().length() - 4), converted);
                            // The imported matrix becomes the active matrix, a new list entry and
                            // the editor content.
                            matrixContainer.setActiveColorMatrix(importedMatrix);
                            matrixContainer.add(importedMatrix);

                            importedMatrix.updateView(activeMatrixView);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Open, read, parse and naming failures all end here with one generic
                            // message; the details go to the log.
                            Toast.makeText(getContext(), "Error reading file", Toast.LENGTH_LONG).show();
                            Log.errorWithThrowable(TAG, "Error reading file", e);
                        }
                    }

                    @Override
                    public void onDirectoryUnreadable(File directory) {
                        String msg = "[" + directory.getName() + "] folder can't be read!";
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }).show();

            }
        });
    }

    public final class ColorMatrixAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the live container, so notifyDataSetChanged is enough after an add or remove.
            return matrixContainer.size();
        }

        @Override
        public Object getItem(int position) {
            return matrixContainer.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers rely on position, not id.
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows get a holder whose inflated view carries the holder as its tag; recycled
            // rows are reused as they are and only refilled below.
            if (convertView == null) {
                ItemHolder holder = new ItemHolder();
                convertView = holder.itemView;
                convertView.setTag(holder);
            } else {
                ItemHolder holder = (ItemHolder) convertView.getTag();
            }

            ColorMatrix matrix = matrixContainer.get(position);
            // The row is filled by the same updateView call that fills the editor.
            matrix.updateView(convertView);

            return convertView;
        }

        public final class ItemHolder {

            public final ViewGroup itemView;

            // Object creation
            {
                // Inflated with the context from GlobalData rather than the activity, and with no
                // parent, so no parent layout params are applied.
                itemView = (ViewGroup)LayoutInflater.from(GlobalData.getInstance().getContext()).inflate(R.layout.color_matrix, null);

                // Blocks focus on the row's children and passes false to setClickableAndFocusable,
                // so taps reach the ListView's item click and long-click listeners.
                itemView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                itemView.setPadding(0, 20, 0,20);
                setClickableAndFocusable(itemView, false);
            }
        }
    }
}
