package com.brilanex.app_sdk.utils;

import android.content.Context;

import com.brilanex.app_sdk.loggers.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Date;

/**
 * Files manipulation utilities
 */
public class FileTools {

	private static final String TAG = "FileTools";

    /**
     * Creates missing parent folders and the destination. Existing destination content is
     * truncated. Returns true only when no exception occurred and the destination exists. Close
     * errors are ignored.
     */
    public static boolean copyFile(File srFile, File dtFile) {
        FileChannel outChannel = null;
        FileChannel inChannel = null;
        boolean success = false;
        try {
            if ((dtFile.getParentFile() != null) && !dtFile.getParentFile().exists())
                dtFile.getParentFile().mkdirs();
            if (!dtFile.exists())
                dtFile.createNewFile();

            inChannel = new FileInputStream(srFile).getChannel();
            outChannel = new FileOutputStream(dtFile).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            inChannel.close();
            success = true;
        } catch (Exception e) {
            Log.error(TAG, "copyFile failed");
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (Exception e) {
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (Exception e) {
                }
            }
        }
        return success && dtFile.exists();
    }

    public static void deleteFilesOlderThanNdays(int daysBack, String dirWayPath, String regexpForEachFileIncludePath) {
        File directory = new File(dirWayPath);

        // The 24L factor keeps the product a long. 30 days is 2,592,000,000 ms, which is past the
        // int maximum.
        long purgeTime = System.currentTimeMillis() - daysBack * 24L * 60L * 60L * 1000L;
        Log.debug(TAG, "Deleting files in directory: " + dirWayPath + ", older then " + new Date(purgeTime).toString() + ", answering regexp \"" + regexpForEachFileIncludePath + "\"");
        if (!directory.exists()) {
            Log.warn(TAG, "Files were not deleted, directory " + dirWayPath + " does'nt exist!");
            return;
        }
        // dirWayPath must name a directory, since listFiles gives null otherwise.
        for(File file : directory.listFiles()) {
            // A subdirectory is entered only when it is itself older than purgeTime and its name
            // matches. Directories are never deleted. String.matches needs the whole name to
            // match.
            if (file.lastModified() < purgeTime) {
                //if file were not changed less than NDAYS-ago and it matches regexp - delete it
                if (file.getName().matches(regexpForEachFileIncludePath)) {
                    if (file.isFile()) {
                        Date d = new Date(file.lastModified());
                        Log.debug(TAG, "Deleting file " + file.getName() + ", last modified at:" + d.toString());
                        file.delete();
                    } else
                        deleteFilesOlderThanNdays(daysBack, file.getAbsolutePath(), regexpForEachFileIncludePath);
                }
            }
        }
    }

    /**
     * Only a dot after the last separator counts. "x/y.tar.gz" gives "gz", "a.b/c" gives "", and
     * ".bashrc" gives "bashrc".
     */
    public static String getExtension(String fileName) {
        String ext = "";
        int i = fileName.lastIndexOf('.');
        int p = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));

        if (i > p) {
            ext = fileName.substring(i+1);
        }
        return ext;
    }

    /**
     * @return whether successfully renamed or copied and deleted; false if the destination already exists
     */
    public static boolean moveFile(File srFile, File dtFile) {
        boolean success = false;
        // 1st Try rename to the new location
        if (!dtFile.exists()) {
            // Rename is tried first. Copy then delete is the fallback, and it returns false if the
            // source cannot be deleted even though the copy exists.
            success = srFile.renameTo(dtFile);

            // 2nd Try copy file from src to new location on fail
            if (!success) {
                success = copyFile(srFile, dtFile);
                if (success) {
                    // Delete original file on copy
                    success &= srFile.delete();
                }
            }
        }
        return success;
    }

    /**
     * @param file to read
     * @return byte[] containing file data
     */
    public static byte[] read(File file) throws IOException {

        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ((read = ios.read(buffer)) != -1)
                ous.write(buffer, 0, read);
        } finally {
            try {
                if (ous != null)
                    ous.close();
            } catch (IOException e) {
            }

            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        return ous.toByteArray();
    }


	public static String readFromAssets(Context context, String path) throws IOException {
		StringBuilder buf = new StringBuilder(1024);
		String str;
		// Every line gets "\n" appended and the last one is cut off, so there is no trailing
		// newline. An empty asset makes substring(0, -1) throw.
		BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(path)));
		while ((str = in.readLine()) != null) {
			buf.append(str);
			buf.append("\n");
		}
		in.close();
		return buf.substring(0, buf.length() - 1);
	}

	/**
	 *
	 * @param file to read
	 * @return text from file
	 */
	public static String readText(File file) throws IOException {

		// Line terminators are dropped without a separator, so "a\nb" reads as "ab".
		BufferedReader rd = new BufferedReader(new FileReader(file));
		StringBuilder sb = new StringBuilder();
		String str;
		while ((str = rd.readLine()) != null)
			sb.append(str);
		rd.close();

		return sb.toString();
	}

	/**
	 *
	 * @param file location
	 * @param txt String representation to save
	 * @return true if success
	 */
	public static boolean saveTextFile(File file, String txt) {
		boolean result = false;
		try {
			// The false argument replaces any existing content. Returns false when an IOException
			// occurs.
			FileWriter wr = new FileWriter(file, false);
			wr.write(txt);
			wr.flush();
			wr.close();
			result = file.exists();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * Strips the file name's extension. If the file name is null or empty,
     * returns empty string. If there is no extension found the file name is
     * returned without changes.
     *
     * @param fileName
     *            the name of the file or its absolute path.
     * @return the file name without the extension.
     */
    public static String stripExtension(String fileName) {
        if (fileName == null)
            return "";
        // Any last dot counts, including one in a directory name, e.g. "a.b/c" gives "a".
        int pos = fileName.lastIndexOf(".");
        if (pos == -1)
            return fileName;
        return fileName.substring(0, pos);
    }
}
