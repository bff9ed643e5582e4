/*
 * Shows a browsable list of a directory's readable subfolders and its files, optionally filtered
 * by suffix, starting at the file system root. loadDirectory rebuilds two parallel lists, items
 * for the displayed names and itemPaths for the full paths, so a click position maps to a path. A
 * click either opens a directory in place or is reported to the FolderItemListener.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.loggers.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class FolderView extends android.widget.LinearLayout implements AdapterView.OnItemClickListener {
  public final TextView pathLabel;
  public final ArrayAdapter<String> adapter;
  public final ArrayList<String> items = new ArrayList<String>(10);
  public final ArrayList<String> itemPaths = new ArrayList<String>(10);
  public String currentPath;
  public final String rootPath = "/";
  public String filesSuffix = null;
  public FolderItemListener listener;

  public FolderView (Context context) {
    super(context, null);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.folderview, this);
    pathLabel = (TextView)view.findViewById(R.id.path);

    ListView list = (ListView)view.findViewById(R.id.list);
    adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
    list.setAdapter(adapter);
    list.setOnItemClickListener(this);
    Log.info("FolderView", "Constructed");

    loadDirectory("/");
  }

  /** Click on a readable directory opens it. Clicking on a file or an unreadable directory issues an event */
  @Override
  public final void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
    // The clicked position indexes itemPaths, which loadDirectory keeps aligned with the adapter's
    // items.
    File selectedFile = new File(itemPaths.get(which));
    if(selectedFile.isDirectory()){
      if(selectedFile.canRead()){
        loadDirectory(itemPaths.get(which));
      }
      else{
        // Listed subdirectories were readable when loaded, so this branch is reached through the
        // root or parent entries, which are added without a read check, or when access changed
        // afterwards.
        if(listener != null)
          listener.onDirectoryUnreadable(selectedFile);
      }
    }
    else{
      if(listener != null )
        listener.onFileClick(selectedFile);
    }
  }

  public void setDir(String dirPath){
    loadDirectory(dirPath);
  }

  public void setFilesSuffix(String suffix){
    // Reloads the same directory so the new suffix filter takes effect at once.
    String tempCurrentPath = currentPath;
    this.filesSuffix = suffix;

    loadDirectory(tempCurrentPath);
  }

  public final void loadDirectory(String dirPath){
    currentPath = dirPath;

    pathLabel.setText("Location: " + dirPath);
    ArrayList<String> dirItem = new ArrayList<String>();
    ArrayList<String> dirPaths = new ArrayList<String>();
    ArrayList<String> fileItem = new ArrayList<String>();
    ArrayList<String> filePath = new ArrayList<String>();
    File f = new File(currentPath);

    // listFiles returns null when the path cannot be listed; the view then shows only the root and
    // parent entries, or nothing at the root.
    File[] files = f.listFiles();
    if(files != null)
    {
      for(int i=0; i < files.length; i++)
      {

        File file = files[i];

        if(!file.isDirectory()){
          // A null or empty suffix keeps every file; otherwise only names ending with it stay, so
          // ".txt" keeps "a.txt" and drops "a.png".
          if (filesSuffix == null || filesSuffix.length() == 0 || file.getName().endsWith(filesSuffix)) {
            filePath.add(file.getPath());
            fileItem.add(file.getName());
          }
        }
        else{
          if(file.canRead()) {
            dirPaths.add(file.getPath());
            dirItem.add(file.getName() + "/");
          }
        }
      }
    }

    // Paths sort with the "/" their names carry, so both lists keep the same order.
    Collections.sort(dirPaths, (a, b) -> (a + "/").compareTo(b + "/"));
    Collections.sort(dirItem);
    Collections.sort(filePath);
    Collections.sort(fileItem);
                
    // Outside the root the top two rows are "/" and "../", inserted at the same indices in both
    // lists to keep them aligned; for "/sdcard/Download" the parent path is "/sdcard".
    if(!currentPath.equals(rootPath))
    {
      dirItem.add(0, rootPath);
      dirPaths.add(0, rootPath);
      dirItem.add(1, "../");
      dirPaths.add(1, f.getParent());
    }

    // Directories come before files, and the adapter, which wraps items, is then told to redraw.
    this.items.clear();
    this.items.addAll(dirItem);
    this.items.addAll(fileItem);

    this.itemPaths.clear();
    this.itemPaths.addAll(dirPaths);
    this.itemPaths.addAll(filePath);

    adapter.notifyDataSetChanged();
  }

  public void setIFolderItemListener(FolderItemListener listener){
    this.listener = listener;
  }

  public interface FolderItemListener{
    public void onFileClick(File f);
    public void onDirectoryUnreadable(File f);
  }
}
