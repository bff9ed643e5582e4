/*
 * Base for objects saved with Java serialization, one file per subclass. The file is named by the
 * class's simple name unless a file name is given, and sits in the app files dir unless a dir is
 * set. save replaces the file with the whole object. load reads it back and hands the result, or
 * null when nothing was read, to the subclass's copy, which decides what to keep. The context-free
 * forms need GlobalData initialized.
 */
package com.brilanex.app_sdk.data;

import android.content.Context;

import com.brilanex.app_sdk.loggers.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

@SuppressWarnings({"unused", "UnusedReturnValue", "WeakerAccess"})
public abstract class PersistentObject<T> implements Serializable {
    public String TAG = this.getClass().getSimpleName();

    @SuppressWarnings("SameParameterValue")
    public abstract void copy(T data);

    private String mName;
    private String mDir;
    // Time of the last successful save. It is set after writeObject, so the file holds the
    // timestamp of the save before.
    private long mSavedTimestamp;

    public long getSavedTimestamp() {
        return mSavedTimestamp;
    }

    public PersistentObject(){
        this(null);
    }

    public PersistentObject(String fileName){
        this(fileName, null);
    }

    @SuppressWarnings("WeakerAccess")
    public PersistentObject(String fileName, String dirName){
        mName = fileName;
        mDir = dirName;
    }

    public void setFileDir(String dirName){
        mDir = dirName;
    }

    // A null dir falls back to context.getFilesDir(), and a set dir is used as given.
    public String getFileDir(Context context){
        return mDir == null ? context.getFilesDir().toString() : mDir;
    }

    public String getFileName(){
        return mName == null ? this.getClass().getSimpleName() : mName;
    }

    public File getFile(){
        return getFile(GlobalData.getInstance().getContext());
    }

    public File getDir(Context context){
        return new File(getFileDir(context));
    }

    public File getFile(Context context){
        return new File(getFileDir(context) + File.separator + getFileName());
    }

    // Returns whether the file still exists afterwards, so false means it was deleted or was never
    // there.
    public boolean deleteFile(Context context){
        File file  = getFile(context);
        try {
            if (file.exists())
                file.delete();
        } catch (Exception e){
            e.printStackTrace();
        }
        return file.exists();
    }

    // Runs save on a new thread with the shared context, and callers get no result. save's own
    // lock orders it with the other synchronized calls on this object.
    public synchronized void saveInBackground(){
        new Thread(new Runnable() {
            @Override
            public synchronized void run() { save(GlobalData.getInstance().getContext()); }
        }).start();
    }

    // Deletes any old file before writing, so a failure mid-write leaves no file or a partial one.
    // A later load then passes null to copy.
    public synchronized boolean save(Context context){
        boolean result = false;

        ObjectOutputStream objectOut = null;
        FileOutputStream fileOut = null;
        try {
            File file  = getFile(context);
            if (file.exists())
                file.delete();
            fileOut = new FileOutputStream(file);
            objectOut = new ObjectOutputStream(fileOut);
            // Writes every non-transient field, including TAG, the file name and the dir. A field
            // that is not serializable makes this throw, which is caught below, and the method
            // returns false.
            objectOut.writeObject(this);
            objectOut.flush();
            objectOut.close();
            result = true;
            mSavedTimestamp =  Calendar.getInstance().getTimeInMillis();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // Closing the object stream also closes the file stream beneath it.
            if (objectOut!=null){
                try {
                    objectOut.close();
                } catch (IOException e) {
                }
            } else if (fileOut != null) {
                // The object stream failed to start, so the file stream is closed on its own.
                try {
                    fileOut.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    public synchronized void load(){
        load(GlobalData.getInstance().getContext());
    }

    public synchronized void load(Context context){
        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;
        T objectLoaded = null;
        try {
            File objectFile = getFile(context);
            // A missing file is not an error, and objectLoaded stays null.
            if (objectFile.exists()) {
                fileIn = new FileInputStream(objectFile);
                objectIn = new ObjectInputStream(fileIn);
                objectLoaded = (T) objectIn.readObject();
            }
        } catch (Exception e) {
            Log.errorWithThrowable(TAG,"Error loading PersistentObject<T>", e);
            e.printStackTrace();
        } finally {
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (Exception e) { }
            } else if (fileIn != null) {
                // An empty or corrupt file fails the object stream, so the file stream is closed on its own.
                try {
                    fileIn.close();
                } catch (Exception e) { }
            }
        }

        // Takes the stored save time before copy, so getSavedTimestamp reflects the file that was
        // read.
        if (objectLoaded != null)
            mSavedTimestamp = ((PersistentObject<?>)objectLoaded).mSavedTimestamp;
        // Called even with null, so each subclass's copy must accept null.
        copy(objectLoaded);
    }
}
