package com.brilanex.app_sdk.asyncTask;

import android.content.Context;
import android.os.AsyncTask;

import app.config.ContentUrlResolver;
import app.marker.ResultCallback;
import app.marker.SettingsLoadCallback;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.ApplicationSettings;
import com.brilanex.app_sdk.data.ConfigVersionsData;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.utils.Devices;
import com.brilanex.sdk.Brilanex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Async Task that downloads app settings from the content server
 * and updates the SDK's shared preferences. It does two things:
 * 1. Finds the best matching settings file for the current device,
 * 2. Applies it if it belongs to another device or is more recent than the locally saved version.
 *
 * LAUNCH IT like this:
 * new SettingsUpdaterAsyncTask(mode, callback).start();
 */
public final class SettingsUpdaterAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "SettingsUpdaterAsyncTask";

    /**
     * Device name and simple model are read once per task; matchScore checks both for an exact
     * match but uses only the model for partial scoring.
     */
    public final String deviceName = Devices.getName();
    public final String deviceModel = Devices.getSimpleName();
    public String appliedFileName;
    public ResultCallback<String> callback;
    public Throwable exception;

    public SettingsHelper settingsHelper;
    public Mode mode;


    public static void downloadAppSettings() {
        try {
            final WebHelper.HttpResult result = new WebHelper.HttpResult();

            WebHelper.instance.stringFromUrlGet(result, "https://content.vendor.example/ApplicationConfig/ConfigApplicationData.json");

            // Only a non-empty errorMessage counts as failure. Failures here are logged and
            // swallowed, so a sync that has already finished is not undone.
            boolean hasError = (result.errorMessage != null && result.errorMessage.length() > 0);
            if (hasError) {
                throw new Exception(result.errorMessage);
            }

            ApplicationSettings applicationSettings = WebHelper.instance.getGson().fromJson(result.content, ApplicationSettings.class);
            // A null parse result keeps the previous application settings.
            if (applicationSettings != null) {
                SettingsHelper.getInstance().settings = applicationSettings;
                applicationSettings.save(GlobalData.getInstance().context);
            }
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "Error downloading ConfigApplicationData.json", e);
        }
    }

    public final void applySettingsFiles(ConfigFile bestConfigFile, ConfigFile defaultConfigFile) throws Exception {
        long bestConfigTimestamp;
        try {
            bestConfigTimestamp = Long.parseLong(bestConfigFile.nameParts[1]);
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "parsing configFileName failed", e);
            throw new Exception("parsing configFileName failed", e);
        }

        long defaultConfigTimestamp = -1;
        // The two files are compared by identity. When no device file matched, the default file is
        // the best file (and when no default file is listed, the best file is the default), and
        // its timestamp stays -1. That -1 is what gets saved as the
        // default-settings timestamp.
        if (bestConfigFile != defaultConfigFile) {
            try {
                defaultConfigTimestamp = Long.parseLong(defaultConfigFile.nameParts[1]);
            } catch (Exception e) {
                Log.errorWithThrowable(TAG, "parsing configFileName failed", e);
                throw new Exception("parsing configFileName failed", e);
            }
        }

        long oldTimestamp = settingsHelper.application.getSharedPreferences("SavedPrefsInfo", 0).getLong("TIMESTAMP", 0); // 0 is default
        long oldTimestampDefaultSettings = settingsHelper.application.getSharedPreferences("SavedPrefsInfo", 0).getLong("TIMESTAMP_DEFAULT_SETTINGS", 0); // 0 is default

        String oldSettingsDeviceName = settingsHelper.application.getSharedPreferences("SavedPrefsInfo", 0).getString("DEVICE_NAME", "None"); // "None" is default

        boolean applyBestConfig = false;
        File newSettingsFile = new File(settingsHelper.getSharedPrefsDir(), bestConfigFile.fileName);
        // Rejects file names that resolve outside the prefs dir, for example ones containing "..",
        // before anything is written there.
        if (!isInsideDirectory(settingsHelper.getSharedPrefsDir(), newSettingsFile)) {
            String errMsg = "Invalid settings file name: " + bestConfigFile.fileName;
            Log.error(TAG, errMsg);
            throw new Exception(errMsg);
        }

        //if it's the same settings - don't download it, unless a newer default file is merged with it
        //again: the device file was deleted after the last apply
        if (!bestConfigFile.nameParts[0].equals(oldSettingsDeviceName) ||
                bestConfigTimestamp > oldTimestamp || defaultConfigTimestamp > oldTimestampDefaultSettings) {

            if (mode == Mode.Online) {
                if (!WebHelper.instance.downloadToFile(bestConfigFile.baseUrl + bestConfigFile.fileName, newSettingsFile)) {
                    String errMsg = "Failed to get settings file from server: " + bestConfigFile.fileName + " using http";
                    Log.error(TAG, errMsg);
                    throw new Exception(errMsg);
                }
            }

            applyBestConfig = true;
        }

        File defaultSettingsFile = new File(settingsHelper.getSharedPrefsDir(), defaultConfigFile.fileName);
        if (!isInsideDirectory(settingsHelper.getSharedPrefsDir(), defaultSettingsFile)) {
            String errMsg = "Invalid default settings file name: " + defaultConfigFile.fileName;
            Log.error(TAG, errMsg);
            throw new Exception(errMsg);
        }

        if (bestConfigFile != defaultConfigFile) {
            // A newer default file forces a re-merge even when the device file itself is
            // unchanged.
            if (defaultConfigTimestamp > oldTimestampDefaultSettings) {
                Log.debug(TAG, "Trying to update default settings");
                if (mode == Mode.Online) {
                    if (!WebHelper.instance.downloadToFile(defaultConfigFile.baseUrl + defaultConfigFile.fileName, defaultSettingsFile)) {
                        String errMsg = "Failed to get default settings file from server: " + defaultConfigFile.fileName + " using http";
                        Log.error(TAG, errMsg);
                        throw new Exception(errMsg);
                    }
                }

                applyBestConfig = true;
            }
        }

        if (applyBestConfig) {
            // To support new versions of shared preferences we load both files to memory
            // Then they are deleted by the caller once the merged preferences are written.
            Context context = GlobalData.getInstance().context;
            // Each file is read as a SharedPreferences by its file name without ".xml", so it must
            // sit in the directory Android reads preference files from.
            HashMap<String, ?> bestSettingsMap = (HashMap<String, ?>) context
                    .getSharedPreferences(newSettingsFile.getName().replace(".xml", ""), 0).getAll();

            HashMap<String, Object> newSettingsMap = new HashMap<>(bestSettingsMap);
            // Don't do this for the default settings because obviously its the default
            if (bestConfigFile != defaultConfigFile) {
                HashMap<String, ?> defaultSettingsMap = (HashMap<String, ?>) context
                        .getSharedPreferences(defaultSettingsFile.getName().replace(".xml", ""), 0).getAll();

                // Start from the default settings and override only the keys that exist in the config file
                newSettingsMap = new HashMap<>(defaultSettingsMap);
                // Keys from the device file override the defaults. Keys present only in the
                // defaults are kept.
                for (String key : bestSettingsMap.keySet()) {
                    newSettingsMap.put(key, bestSettingsMap.get(key));
                }
            }

            settingsHelper.writePrefsMap("Brilanex_preferences", newSettingsMap);

            settingsHelper.setTimestamp(bestConfigTimestamp);
            settingsHelper.setDeviceName(bestConfigFile.nameParts[0]);
            settingsHelper.setFileName(bestConfigFile.fileName);
            settingsHelper.setDownloadTime(Calendar.getInstance().getTimeInMillis());
            settingsHelper.setScore(bestConfigFile.priority);
            appliedFileName = bestConfigFile.fileName;

            settingsHelper.setTimestampDefaultSettings(defaultConfigTimestamp);
            settingsHelper.setDefaultSettingsFileName(defaultConfigFile.fileName);

            Log.debug(TAG, "New settings applied. Source: " + mode.name());

            //Clear device comments if device exactly match the configuration device name
            if (bestConfigFile.priority == Integer.MAX_VALUE) {
                settingsHelper.clearDeviceComments();
            }
        }

        // The mode is switched before recursing, so the second pass downloads from the server
        // and cannot recurse again. This runs whether or not the packaged settings were applied.
        if (mode == Mode.OfflineThenOnline) {
            mode = Mode.Online;
            refreshSettings();
        }
    }

    public final String[] extractLocalFiles() {
        ArrayList<String> prefFiles = new ArrayList<>();

        // Create a ZipInputStream to read the zip file
        ZipInputStream zis = new ZipInputStream(GlobalData.getInstance().context.getResources().openRawResource(R.raw.settings));
        try {
            // Loop through all the entries in the zip file
            for (ZipEntry ze; (ze = zis.getNextEntry()) != null; ) {
                // Get the name of the current file
                String filePath = ze.getName();

                // Only .xml entries whose name contains "Brilanex_preferences" are extracted.
                // Everything else in the archive is skipped.
                if (!filePath.endsWith(".xml") || !filePath.contains("Brilanex_preferences")) {
                    continue;
                }

                // The extracted copies are renamed so that they cannot overwrite the live
                // "Brilanex_preferences" file that writePrefsMap produces.
                filePath = filePath.replace("Brilanex_preferences", "Brilanex_preferences_packaged");

                File outputFile = new File(settingsHelper.getSharedPrefsDir(), filePath);
                if (!isInsideDirectory(settingsHelper.getSharedPrefsDir(), outputFile)) {
                    continue;
                }

                // Create a new file in the output directory
                FileOutputStream fos = new FileOutputStream(outputFile);

                // Write the contents of the file to the output stream
                byte[] buffer = new byte[1024];
                int count;
                while ((count = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }

                // Close the input and output streams
                zis.closeEntry();
                fos.close();

                prefFiles.add(filePath);
            }

            // Close the zip file
            zis.close();
        } catch (Exception e) {
            // On failure the names extracted so far are still returned.
            Log.errorWithThrowable(TAG, "Failed to extract local settings files zip", e);
        }

        return prefFiles.toArray(new String[0]);
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as "prefs2" from passing as inside "prefs".
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    public final ConfigVersionsData fetchConfigVersions() throws Exception {
        WebHelper.HttpResult result = new WebHelper.HttpResult();

        // The statics server depends on the configured environment
        String staticsEndPointUrl;
        switch (ContentUrlResolver.settings.getBrilanexAdEnv()) {
            case QA:
                staticsEndPointUrl = "https://static.vendor-qa.example";
                break;
            case DEV:
                staticsEndPointUrl = "https://static.vendor-dev.example";
                break;
            default:
                staticsEndPointUrl = "https://static-prod.vendor.example";
                break;
        }

        // The URL is built with v1 and then rewritten, so the request always goes to the v2
        // endpoint.
        String url = String.format("%s/rest/api/v1/ConfigData.json?appKey=%s&platform=android",
                staticsEndPointUrl,
                settingsHelper.isWebAdEnabled() ? settingsHelper.getApplicationKey() : SettingsHelper.getInstance().getApplicationContextId()).replace("/v1/", "/v2/");

        WebHelper.instance.stringFromUrlGet(result, url);

        boolean hasError = (result.errorMessage != null && result.errorMessage.length() > 0);
        if (hasError) {
            Brilanex.getInstance().raiseError(R.string.device_tester_settings_download_failed_text, true);
            throw new Exception(result.errorMessage);
        }

        // An empty filesList is treated as a failed parse and aborts the sync.
        ConfigVersionsData configVersionsData = WebHelper.instance.getGson().fromJson(result.content, ConfigVersionsData.class);
        // make sure we got data
        if (configVersionsData.filesList.length == 0) {
            throw new Exception("Error: configVersionsData is empty (probably a parsing problem)");
        }

        return configVersionsData;
    }

    public final void saveAccountProperties(ConfigVersionsData configVersionsData) {
        settingsHelper
                .getPersistentPrefs()
                .edit()
                .putString("contentDistribution", configVersionsData.accountProperties.get("contentDistribution"))
                .apply();

        settingsHelper
                .getPersistentPrefs()
                .edit()
                .putString("organization_uuid", configVersionsData.accountProperties.get("organization_uuid"))
                .apply();

        // The JSON array arrives as a list of strings, because Gson maps arrays inside untyped
        // maps to ArrayList. The cast relies on that.
        Object ignoreMarkersObject = configVersionsData.appConfig.get("ignore_markers");
        Set<String> ignoreMarkersSet = new HashSet<>((ArrayList<String>) ignoreMarkersObject);
        settingsHelper
                .getPersistentPrefs()
                .edit()
                .putStringSet("ignore_markers", ignoreMarkersSet)
                .apply();
    }

    /**
     * Runs the settings refresh on a different thread than the UI thread
     *
     * @param voids unused
     * @return null
     */
    @Override
    public final Void doInBackground(Void... voids) {
        refreshSettings();
        return null;
    }

    public static enum Mode {
        Online,
        Offline,
        OfflineThenOnline
    }

    public SettingsUpdaterAsyncTask(Mode fetchMode, SettingsLoadCallback callback) {
        // A null mode falls back to OfflineThenOnline: packaged settings are applied first, then
        // the online pass runs.
        mode = fetchMode != null ? fetchMode : Mode.OfflineThenOnline;
        this.callback = callback;
        settingsHelper = SettingsHelper.getInstance();
    }

    public final void refreshSettings() {
        // Locks on the shared tag string so that all instances run one at a time
        synchronized (TAG) {
            syncSettings();
            downloadAppSettings();
        }
    }

    public final void syncSettings() {
        try {
            ConfigVersionsData configVersionsData = new ConfigVersionsData();
            try {
                configVersionsData = fetchConfigVersions();

                saveAccountProperties(configVersionsData);
            } catch (IOException e) {
                // Without network only the online pass fails; the packaged settings still apply.
                if (mode == Mode.Online) throw e;
            }

            String[] configFileArray = mode == Mode.Online
                    ? configVersionsData.filesList
                    : extractLocalFiles();

            // The TreeSet drops any file the comparator ranks equal to one already added. last()
            // returns the highest-scoring file.
            Set<ConfigFile> sortedConfigFileNames = new TreeSet<>(new ConfigFileComparator());
            ConfigFile defaultConfigFile = null;
            for (String configFileName : configFileArray) {
                // A file name has the form key$timestamp$rest, for example "SM_G950F$12345$x.xml".
                // Names with fewer than three "$" parts are skipped.
                ConfigFile configFile = new ConfigFile(configFileName, deviceName, deviceModel);

                if (configFile.nameParts.length < 3) {
                    continue;
                }

                if (configFile.nameParts[0].equalsIgnoreCase("default")) {
                    // Ignore the default file, keep the reference for later
                    defaultConfigFile = configFile;
                } else {
                    // Files scoring 0 have no similarity to this device and are never chosen.
                    if (configFile.priority > 0) {
                        sortedConfigFileNames.add(configFile);
                    }
                }
            }

            ConfigFile bestConfigFile;
            if (!sortedConfigFileNames.isEmpty()) {
                bestConfigFile = ((TreeSet<ConfigFile>) sortedConfigFileNames).last();
                // The default file is downloaded from the same base url as the chosen one. Without
                // a default file the chosen one is applied alone, as its own default.
                bestConfigFile.baseUrl = configVersionsData.base_url + "/";
                if (defaultConfigFile != null)
                    defaultConfigFile.baseUrl = bestConfigFile.baseUrl;
                else
                    defaultConfigFile = bestConfigFile;
            } else if (defaultConfigFile != null && defaultConfigFile.nameParts.length >= 3) {
                bestConfigFile = defaultConfigFile;
                defaultConfigFile.baseUrl = configVersionsData.base_url + "/";
            } else {
                throw new Exception("defaultFilename not found");
            }

            applySettingsFiles(bestConfigFile, defaultConfigFile);

            // Always remove the configs so we will not have a problem with SharedPreferences
            File parentDirectory = settingsHelper.getSharedPrefsDir();
            // Every listed config file is deleted by exact name after a successful apply, so only
            // the merged "Brilanex_preferences" remains. This step is skipped if applying threw.
            for (File file : parentDirectory.listFiles()) {
                for (String filename : configFileArray) {
                    if (filename.equals(file.getName())) {
                        file.delete();
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure is kept and handed to the callback in onPostExecute rather than
            // rethrown.
            exception = throwable;
            Log.errorWithThrowable(TAG, "doInBackground failed", throwable);
        }
    }

    public final void start() {
        // THREAD_POOL_EXECUTOR can run several tasks in parallel, so the refresh work itself is
        // serialized by the TAG lock in refreshSettings.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    /**
     * Last method to run - call the callback if needed and nullify the data
     *
     * @param result ignored
     */
    @Override
    public final void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread. appliedFileName is null when nothing was applied. The fields are
        // cleared afterwards so the finished task holds no references.
        if (callback != null) {
            callback.onResult(appliedFileName, exception);
        }
        callback = null;
        exception = null;
        settingsHelper = null;
        appliedFileName = null;
    }

    public static final class ConfigFile {
        public final String fileName;
        public final String[] nameParts;
        public final int priority;
        public String baseUrl;

        public ConfigFile(String fileName, String deviceName, String deviceModel) {
            this.fileName = fileName != null ? fileName : "";
            String[] parts = this.fileName.split("\\$");
            // nameParts[0] is the device key matched against this device, and nameParts[1] must
            // parse as a long timestamp.
            nameParts = parts != null ? parts : new String[]{"", "0", ""};
            priority = matchScore(nameParts[0], deviceName, deviceModel);
        }

        // Exact name match scores highest; otherwise 10 per equal "_" segment plus the common prefix of the first differing one
        public static int matchScore(String key, String brand, String model) {
            if (key == null || brand == null || model == null) {
                return 0;
            }

            if (model.equalsIgnoreCase(key) || brand.equalsIgnoreCase(key)) {
                return Integer.MAX_VALUE;
            }

            // Worked example: key "SM_G950F" against model "SM_G955F". "SM" equals "SM", giving
            // 10. Then "G950F" and "G955F" share the prefix "G95", adding 3, for a score of 13.
            // Scoring stops at the first segment that differs.
            String[] keySegments = key.split("_");
            String[] deviceSegments = model.split("_");

            if (keySegments == null || deviceSegments == null) {
                return 0;
            }

            int segmentsCount = Math.min(keySegments.length, deviceSegments.length);
            int totalScore = 0;
            for (int i = 0; i < segmentsCount; i++) {
                String keySegment = keySegments[i];
                String deviceSegment = deviceSegments[i];
                if (keySegment.equalsIgnoreCase(deviceSegment)) {
                    totalScore += 10;
                    continue;
                }

                int partialChars = 0;
                for (; partialChars < Math.min(keySegment.length(), deviceSegment.length()); partialChars++) {
                    if (keySegment.charAt(partialChars) != deviceSegment.charAt(partialChars)) {
                        break;
                    }
                }

                totalScore += partialChars;
                break;
            }

            return totalScore;
        }
    }
}
