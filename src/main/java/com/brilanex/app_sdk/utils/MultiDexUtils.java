package com.brilanex.app_sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/*
 * Lists classes of the secondary dex files extracted by MultiDex.
 * Reads the dex count from the MultiDex preferences file.
 */
public class MultiDexUtils {

    /**
     * These names must match what MultiDex writes, or the lookups find nothing.
     */
    private static final String PREFS_FILE = "multidex.version";
    private static final String KEY_DEX_NUMBER = "dex.number";
    private static final String SECONDARY_FOLDER_NAME = "code_cache" + File.separator +
            "secondary-dexes";

    private static final String EXTRACTED_SUFFIX = ".zip";
    private static final String EXTRACTED_NAME_EXT = ".classes";

    private SharedPreferences getMultiDexPreferences(Context context) {
        // MODE_MULTI_PROCESS makes values written by another process get reloaded.
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_MULTI_PROCESS);
    }

    /**
     * @return entries of all secondary dex files, or null if there are none
     */
    public List<String> getExternalDexClasses(Context context) throws PackageManager.NameNotFoundException, IOException {
        List<String> dexFileEntries = new ArrayList<>();
        final List<String> sourcePaths = getSourcePaths(context);
        //first path returned from getSourcePaths is main package with CLASSES.DEX file!
        if (sourcePaths.size() <= 1)
            return null;

        // This assumes getSourcePaths always puts the apk first.
        sourcePaths.remove(0);

        for (String path: sourcePaths) {
            final DexFile dexFile;
            try {
                if (path.endsWith(EXTRACTED_SUFFIX)) {
                    //for some versions of Android class "DexFile" expect path for optimized file
                    //so use target path with ".tmp" appended as optimized path
                    String optimizedPath = path + ".tmp";
                    dexFile = DexFile.loadDex(path, optimizedPath, 0);
                } else {
                    dexFile = new DexFile(path);
                }
                //collect all entries from dex file
                Enumeration<String> en = dexFile.entries();
                while (en.hasMoreElements()) {
                    String entry = en.nextElement();
                    dexFileEntries.add(entry);
                }
                dexFile.close();
            } catch (IOException e) {
                // The rethrown exception names the path in its message but does not carry the
                // original exception.
                throw new IOException("Error at loading dex file '" + path + "'");
            }
        }
        return dexFileEntries;
    }

    /**
     * @param context
     * @return list of loaded (not all!) dex classes
     */
    public List<String> getLoadedExternalDexClasses(Context context) {
        try {
            final List<String> dexClasses = getExternalDexClasses(context);
            if (dexClasses == null || dexClasses.isEmpty()) {
                return null;
            }

            final List<String> loadedDexClasses = new ArrayList<>();
            final Method findLoadedClass = ClassLoader.class.getDeclaredMethod("findLoadedClass",
                    String.class);
            findLoadedClass.setAccessible(true);
            ClassLoader classLoader = context.getClassLoader();
            for (String className : dexClasses) {
                if (findLoadedClass.invoke(classLoader, className) != null) {
                    // "\\." matches a literal dot, and "$" matches the end of the string. So
                    // "a.b.C" becomes "a/b/C.class".
                    loadedDexClasses.add(className.replaceAll("\\.", "/").
                            replaceAll("$", ".class"));
                }
            }
            return loadedDexClasses;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return the apk path followed by the paths of the extracted secondary dex files
     */
    public List<String> getSourcePaths(Context context) throws PackageManager.NameNotFoundException, IOException {
        final ApplicationInfo applicationInfo =
                context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);

        final File sourceApk = new File(applicationInfo.sourceDir);
        final File dataDir = new File(applicationInfo.dataDir, SECONDARY_FOLDER_NAME);

        List<String> sourcePaths = new ArrayList<>();
        sourcePaths.add(applicationInfo.sourceDir); //add the default apk path

        //the prefix of extracted file, ie: test.classes
        String extractedFilePrefix = sourceApk.getName() + EXTRACTED_NAME_EXT;

        // The default of 1 means only the primary dex exists, so the loop adds nothing.
        int totalDexNumber = getMultiDexPreferences(context).getInt(KEY_DEX_NUMBER, 1);
        for (int secondaryNumber = 2; secondaryNumber <= totalDexNumber; secondaryNumber++) {
            //for each dex file, ie: test.classes2.zip, test.classes3.zip...
            String fileName = extractedFilePrefix + secondaryNumber + EXTRACTED_SUFFIX;
            File extractedFile = new File(dataDir, fileName);
            if (extractedFile.isFile()) {
                sourcePaths.add(extractedFile.getAbsolutePath());
            }
            else {
                // One missing file aborts the whole list, and no partial result is returned.
                throw new IOException("Missing extracted secondary dex file '" + extractedFile.getPath() + "'");
            }
        }
        return sourcePaths;
    }
}
