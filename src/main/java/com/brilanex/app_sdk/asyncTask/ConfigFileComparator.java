/*
 * Orders config files by match priority, lower first, so the best match sorts last; among equal
 * priorities, a name whose first part ends in "efault" sorts after the others.
 */
package com.brilanex.app_sdk.asyncTask;

import com.brilanex.app_sdk.loggers.Log;

import java.util.Comparator;

public final class ConfigFileComparator implements Comparator {
    public ConfigFileComparator() {
        super();
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        SettingsUpdaterAsyncTask.ConfigFile file1 = (SettingsUpdaterAsyncTask.ConfigFile) lhs;
        SettingsUpdaterAsyncTask.ConfigFile file2 = (SettingsUpdaterAsyncTask.ConfigFile) rhs;

        int compareResult = Integer.valueOf(file1.priority).compareTo(file2.priority);
        if (compareResult == 0) {
            try {
                if (file1.nameParts[0].endsWith("efault") && !file2.nameParts[0].endsWith("efault")) {
                    compareResult = 1;
                } else if (!file1.nameParts[0].endsWith("efault") && file2.nameParts[0].endsWith("efault")) {
                    compareResult = -1;
                } else {
                    // Equal first parts give 0, so a TreeSet keeps only the first of two such
                    // files.
                    compareResult = file1.nameParts[0].compareTo(file2.nameParts[0]);
                }
            } catch (Exception e) {
                // After an exception the result stays 0, which also makes a TreeSet drop the
                // second file.
                Log.errorWithThrowable("SettingsUpdaterAsyncTask", "Failed to compare " + file1.fileName + " with " + file2.fileName, e);
            }

        }

        return compareResult;
    }
}
