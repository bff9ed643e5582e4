/*
 * Singleton store for the application's CMS data, held as a map from app id to parsed
 * ApplicationData and written and read with save and load. A state field marks a disk load or
 * server fetch in progress, and the separate mSyncObj lock is notified at each step so offline
 * lookups can wait for data. Requests for app data, marker lists, interactive-ad markers and
 * single markers branch on the CMS type: online mode fetches on new threads, offline mode answers
 * from the map and falls back to a per-marker server fetch. Server JSON is parsed here, and stale
 * recent scans are refreshed or dropped as it is.
 */
package com.brilanex.app_sdk.data;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.brilanex.app_sdk.R;
import app.marker.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.ApplicationData;
import com.brilanex.app_sdk.data.cms_objects.Enums.ActionSetType;
import com.brilanex.app_sdk.data.cms_objects.Marker;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.MessageEvents;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.sdk.Brilanex;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager extends PersistentObject<DataManager> {
   private static final String TAG = "DataManager";
   private static final int GET_MARKER_RETRIES = 0;
   
   public static final int StandardScreenWidth = 320;
   public static final int StandardScreenHeight = 568;
   
   public enum State {
      Idle, LoadingFromDisk, FetchingFromServer
   }
   
   private static final long serialVersionUID = -4935048881733630714L;
   
   /**
    * When false, checkServerForDataUpdate returns at once; init itself does not look at this flag.
    */
   private boolean mServerDataUpdateEnabled = true;
   
   /**
    * Distinct from the DataManager monitor that guards mState, so getState can be called by the
    * offline task while it holds this lock.
    */
   final transient Object mSyncObj = new Object();
   private State mState = State.Idle;
   transient GlobalData mGlobalData;
   transient SettingsHelper mSettingsHelper;
   
   /**
    * Used only as a lock by clear and loadMissingImages; it must be set, which getInstance does,
    * before clear runs.
    */
   private transient DataInitializer mMissingImagesLoader;

   /**
    * Keyed by app context id: init's fetch callback puts entries, copy replaces the whole map,
    * clear empties it, and fetchMarkerFromServer adds marker sets inside an existing entry.
    */
   HashMap<String, ApplicationData> mData = new HashMap<String, ApplicationData>();
   
   private static DataManager mInstance;
   
   private Gson getGson()
   {
      return WebHelper.instance.getGson();
   }
   
   /**
    * Loads the saved data when none is held, then fetches the current app data from the server.
    * Each state change notifies mSyncObj, so AppDataOfflineTask can answer from the disk copy or
    * wait for the fetch. A successful fetch is stored, saved and stamped as CMS_VERSION_CHECK.
    */
   public void init()
   {
      // Read before the state changes, so the callback stores data under the id that was current
      // when the update began.
      final String appId = mSettingsHelper.getApplicationContextId();
      setState(State.LoadingFromDisk);
      // Disk is read only when the map is empty, so a later refresh keeps the in-memory data until
      // the fetch replaces it.
      if (isEmpty()) {
         load(mGlobalData.getContext());
      }
      // The state is set inside the lock before notifying, so a woken offline task reads
      // FetchingFromServer and waits again for the fetch.
      synchronized (mSyncObj) {
         setState(State.FetchingFromServer);
         mSyncObj.notifyAll();
      }
      sendDataUpdateStatus("Data update started");
      getAppDataOnline(appId, new ResultCallback<ApplicationData>() {
         @Override
         public void onResult(ApplicationData data, Throwable error) {
            // Runs on the global handler, as posted by AppDataOnlineTask; a failed fetch leaves
            // the old data and the old check stamp in place, so the next periodic check is not
            // delayed.
            if (data != null) {
               mData.put(appId, data);
               save(mGlobalData.getContext());
               mSettingsHelper.application.getSharedPreferences("SavedPrefsInfo", 0).edit()
                       .putLong("CMS_VERSION_CHECK", Calendar.getInstance().getTimeInMillis()).apply();
            }
            // Set Idle and notify under the lock, waking a task waiting for the fetch; it then
            // finds the new data or reports an error.
            synchronized (mSyncObj) {
               setState(State.Idle);
               mSyncObj.notifyAll();
            }
            sendDataUpdateStatus(data != null ? "Data update success" : "Data update failed");
         }
      });
   }
   
   /**
    * Synchronized on the manager itself, not on mSyncObj, so it can be called while holding
    * mSyncObj.
    */
   public synchronized State getState() {
      return mState;
   }
   
   private synchronized void setState(State state)
   {
      mState = state;
   }
   
   public void clear()
   {
      // waits until a running missing images load releases the loader
      synchronized (mMissingImagesLoader) {
      }
      // Emptied before both image caches are wiped, then the empty map is saved so a later load
      // finds no data.
      mData.clear();
      
      ImageLoader.getInstance().clearDiskCache();
      ImageLoader.getInstance().clearMemoryCache();
      save(mGlobalData.getContext());
   }
   
   @Override
   public void copy(DataManager other)
   {
      if (other != null) {
         // Takes the other manager's map object itself, so both then share one map.
         mData = other.mData;
      }
   }

   public void loadMissingImages(final DataHolder dataHolder, final ResultCallback<Void> resultCallback)
   {
      new Thread(new Runnable() {
         @Override
         public void run() 
         {
            synchronized(mMissingImagesLoader) {
               throw null;
            }
         }
      }).start();
   }
   
   /**
    * Looks up a file for the url in the image loader's disk cache; null when it isn't cached,
    * which isCached relies on.
    */
   public File findInCache(String url) {
              return DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());     
      }
   
   public void getAppPlugMarker(String searchID, String id, ResultCallback<AppPlugMarker> resultCallback)
   {
      // Goes through the singleton rather than this instance, then narrows the returned set to the
      // marker whose id matches id.
      getInstance().getMarker(searchID, new AppPlugMarkerCallback(resultCallback, id));
   }

   public void replaceAppPlugMarker(String searchID, String tagID, final AppPlugMarker newMarker, ResultCallback<AppPlugMarker> resultCallback)
   {
      getInstance().getMarker(searchID, new ReplaceMarkerCallback(tagID, newMarker, resultCallback));
   }

   public void getMarkersList(final ResultCallback<ArrayList<Marker>> resultCallback)
   {
      String appId = mSettingsHelper.getApplicationContextId();
      // A null or empty app id is reported straight away on the caller's thread, with an error
      // naming the id.
      if (appId != null && appId.length() != 0) {
         getAppData(appId, new MarkersListCallback(resultCallback));
         return;
      }
      resultCallback.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
   }

   public void getMarker(final String markerID, final ResultCallback<MarkerSet> resultCallback)
   {
      // Online mode fetches the marker directly; offline mode first looks in the cached app data
      // and fetches only on a miss.
      if(!mSettingsHelper.getCmsType().isOffline()) {
         getMarkerOnline(markerID, resultCallback);
      } else {
         getMarkerOffline(markerID, resultCallback);
      }
   }

   public void getiAdImageMarkers(final ResultCallback<ArrayList<MarkerSet>> resultCallback)
   {
      String appId = mSettingsHelper.getApplicationContextId();
      if (appId != null && appId.length() != 0) {
         getAppData(appId, new IAdImageMarkersCallback(resultCallback));
         return;
      }
      resultCallback.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
   }

   
   private void getAppData(final String appId, final ResultCallback<ApplicationData> resultCallback)
   {  
      if(!mSettingsHelper.getCmsType().isOffline()) {
         getAppDataOnline(appId, resultCallback);
      } else {
         getAppDataOffline(appId, resultCallback);
      }
      
   }
   
   private void getAppDataOnline(final String appId, final ResultCallback<ApplicationData> resultCallback)
   {
      // Each call runs on a new thread, and the callback comes back through the global handler.
      new Thread(new AppDataOnlineTask(resultCallback, this, appId)).start();
   }
   
   private void getAppDataOffline(final String appId, final ResultCallback<ApplicationData> resultCallback)
   {
      // A cached entry is answered synchronously on the caller's thread; only a miss goes to a
      // worker that waits for the load or fetch, and that answer is posted to the handler.
      ApplicationData data = mData.get(appId);
      if (data != null) {
         resultCallback.onResult(data, null);
      } else {
         new Thread(new AppDataOfflineTask(resultCallback, this, appId)).start();
      }
   }
   
   private void getMarkerOffline(final String markerId, final ResultCallback<MarkerSet> resultCallback)
   {
      String appId = mSettingsHelper.getApplicationContextId();
      if (appId != null && appId.length() != 0) {
         getAppData(appId, new OfflineMarkerCallback(resultCallback, this, markerId));
         return;
      }
      resultCallback.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
   }

   private void getMarkerOnline(final String markerId, final ResultCallback<MarkerSet> resultCallback)
   {
      String appId = mSettingsHelper.getApplicationContextId();
      if (appId != null && appId.length() != 0) {
         new Thread(new MarkerFetchTask(resultCallback, this, markerId)).start();
         return;
      }
      resultCallback.onResult(null, new Error("Illegal app id " + appId + ". Please check settings"));
   }

   /** 
    * Parses the server result into application data and refreshes outdated recent scans
    * @param result the server result
    */
   final ApplicationData parseApplicationData(WebHelper.HttpResult result)
   {
      ApplicationData applicationData = null;
     try
     {
        JSONObject applicationResultData = null;
        JSONObject appData;
        try {
           applicationResultData = new JSONObject(result.content);
           // The top-level object holds the app description under "app" and one array per marker
           // set under keys starting with "marker".
           appData = applicationResultData.getJSONObject("app");
        }catch (Exception e) {
           throw new Exception("Error: Failed to create json from server result");
        }

        Gson gson = getGson();
        applicationData = gson.fromJson(appData.toString(), ApplicationData.class);
        if(applicationData != null)
        {
           applicationData.RawData = result.content;
           JSONArray markerSets = applicationResultData.names();
           
           // Sized to all top-level keys minus one, for the "app" key that is not a marker set.
           applicationData.AppMarkersSet = new HashMap<String, MarkerSet>(markerSets.length() - 1);
           
           boolean needToSave = false;
           
           RecentScansContainer container = RecentScansContainer.getInstance();
           
           for (int i = 0; i < markerSets.length(); i++) 
           {
               try {
                  String key = markerSets.getString(i);
                  // Only keys with the "marker" prefix are marker sets; each is an array whose
                  // entries are parsed one by one as marker JSON.
                  if(key.startsWith("marker"))
                  {
                     MarkerSet markerSet = new MarkerSet();
                     
                     JSONArray jsonMarkers = (JSONArray)applicationResultData.get(key);
                     
                     markerSet.AppPlugMarkers = new AppPlugMarker[jsonMarkers != null ? jsonMarkers.length() : 0];
                     
                     try
                     {
                        for (int j = 0; j < markerSet.AppPlugMarkers.length; j++) {
                           String markerRawData = jsonMarkers.getString(j);
                           
                           markerSet.AppPlugMarkers[j] = gson.fromJson(markerRawData, AppPlugMarker.class);
                           
                           markerSet.AppPlugMarkers[j].RawData = markerRawData;
                           
                           // Recent scans are matched by marker id; a scan whose stored raw JSON
                           // differs from the server's is out of date.
                           RecentScansContainer.RecentScansAppPlugMarker foundScan = container.getByID(markerSet.AppPlugMarkers[j].AppPlugMarkerID);
                           
                           if(foundScan != null && !markerRawData.equals(foundScan.RawData))
                           {
                              // Skipped when the scan already carries this exact update, so a
                              // repeated parse does not mark it again.
                              if(foundScan.UpdatedMarker == null || !markerRawData.equals(foundScan.UpdatedMarker.RawData))
                              {
                                 Log.debug(TAG, "Found outdated marker RecentScansContainer markerIdKey=" + foundScan.MarkerID);
                                 
                                 ActionSet actionSet = markerSet.AppPlugMarkers[j].getActionSetByOrder(0);
                                 
                                 if(actionSet != null)
                                 {
                                    // Interactive-ad scans keep their entry and get the new marker
                                    // attached; any other type is dropped from the recent scans. A
                                    // marker with no action set at order 0 is left untouched.
                                    if(ActionSetType.get(actionSet.ActionSetType) == ActionSetType.InteractiveAd)
                                    {
                                       foundScan.UpdatedMarker = markerSet.AppPlugMarkers[j];                                    
                                    }
                                    else {
                                       container.remove(foundScan);
                                    }
                                    
                                    needToSave = true;
                                 }
                              }
                           }
                        }               
                     }catch(Exception exception) {
                        // A bad marker empties this set, but the set is still stored under its
                        // key; errors outside this block skip the key entirely.
                        markerSet.AppPlugMarkers = new AppPlugMarker[0];
                        Log.errorWithThrowable(TAG, "Error parsing AppMarkersSet[" + i + "]", exception);
                     }
                     
                     // key without the "marker" prefix
                     String markerIdKey = key.substring(6);

                     applicationData.AppMarkersSet.put(markerIdKey, markerSet);
                  }
               } catch (Exception e) {
                  Log.errorWithThrowable(TAG, "Error loading only new data (for loop)", e);
               }
           }
           // Recent scans are saved once, after the loop, and only when an entry changed.
           if(needToSave)
              container.save(mGlobalData.getContext());
        }
        
     } catch (Throwable e) {
        // Rethrows the original throwable unchanged, checked ones included, so callers such as
        // AppDataOnlineTask see the real cause in their catch.
        throw sneakyThrow(e);
     }
     return applicationData;
   }

   public static DataManager getInstance()
   {
      // The fields init uses are set before init runs; the first call therefore loads from disk on
      // the caller's thread and starts the server fetch.
      if(mInstance == null) {
         mInstance = new DataManager();
         mInstance.setState(State.Idle);
         mInstance.mGlobalData = GlobalData.getInstance();
         mInstance.mSettingsHelper = SettingsHelper.getInstance();
         mInstance.mMissingImagesLoader = new DataInitializer();
         mInstance.init();
      }
      return mInstance;
   }

   public boolean isCached(String url)
   {
       return findInCache(url) != null;
   }
   
   public boolean isEmpty()
   {
      return mData.size() == 0;
   }
   
   public void checkServerForDataUpdate(boolean force) 
   {
      if (!mServerDataUpdateEnabled) {
         Log.debug(TAG, "checkServerForDataUpdate ignored since mServerDataUpdateEnabled == false");
         return;
      }
      if (getState() != State.Idle) {
         Log.debug(TAG, "checkServerForDataUpdate ignored since it already running");
         return;
      }
      SettingsHelper helper = SettingsHelper.getInstance();
      // Time of the last successful fetch in milliseconds; 0 when none has succeeded, so the gap
      // to now is the whole clock value and a first check runs.
      long lastCheck = helper.application.getSharedPreferences("SavedPrefsInfo", 0).getLong("CMS_VERSION_CHECK", 0L);
      long now = Calendar.getInstance().getTimeInMillis();
      // The setting is in minutes: for 30 the interval is 30 * 1000 * 60 = 1,800,000 ms, and a
      // check 20 minutes after the last success is skipped unless forced.
      long interval = helper.getCmsVersionCheckInterval() * 1000 * 60;
      if (!force && now - lastCheck < interval) {
         Log.debug(TAG, "checkServerForDataUpdate ignored since it recently run");
      } else {
         Log.debug(TAG, "checkServerForDataUpdate started");
         init();
      }
   }
   
   public void setServerDataUpdateEnabled(boolean enabled) {
      mServerDataUpdateEnabled = enabled;
   }

   /**
    * Returns null on any failure, after raising a network error through Brilanex and logging it. Runs
    * on MarkerFetchTask's worker thread.
    */
   public MarkerSet fetchMarkerFromServer(final String markerId)
   {
      MarkerSet markerSet = null;
      WebHelper webHelper = WebHelper.instance;
      WebHelper.HttpResult result = new WebHelper.HttpResult();
      try 
      {
         String appId = mSettingsHelper.getApplicationContextId();
         if (appId == null || appId.length() == 0)
         {
            throw new Exception("Fetching data skipped.  AppID =  " + appId);
         }
         
         String token = mSettingsHelper.getPersistentPrefs().getString("Application_Token", "");
         
         // With S3 the token replaces the app id in the path and no query is added; otherwise the
         // path uses the app id and the query carries MarkerID and, if a token is set, AppToken.
         boolean isS3 = mSettingsHelper.getCmsType().isS3();
         
         String url = isS3 ? String.format("https://content.brilanex.com/%1$s/marker%2$s/markerContent.json", token, markerId) : String.format("https://content.brilanex.com/%1$s/marker%2$s/markerContent.json", appId, markerId) + "?MarkerID=" + markerId + (token != null && token.length() > 0 ? "&AppToken=" + token : "");
         webHelper.stringFromUrlGet(result, url);
         if (result.content != null && result.content.equalsIgnoreCase("{\"error\":\"Invalid Application Token\"}"))
         {
            throw new Exception("Invalid Application Token: " + (token == null || token.length() == 0 ? "null" : token));
         }
         // Round-trips the body through JSONObject, so a body that is not a JSON object throws
         // here, and the stored RawData is the re-serialized form.
         String rawData = new JSONObject(result.content).toString();
         AppPlugMarker marker = getGson().fromJson(result.content, AppPlugMarker.class);
         marker.RawData = rawData;
         // A marker with an empty or missing MarkerID yields a null set, which the caching step
         // below also skips.
         if (marker.MarkerID != null && marker.MarkerID.length() > 0)
         {
            markerSet = new MarkerSet();
            markerSet.AppPlugMarkers = new AppPlugMarker[] { marker };
         }
         // In offline mode, a fetched marker is added to the cached app data under the same key
         // form that parseApplicationData uses. BrilanexMe markers are never cached.
         if (mSettingsHelper.getCmsType().isOffline() && !marker.isBrilanexMeMarker())
         {
            ApplicationData applicationData = mData.get(appId);
            if (applicationData != null && markerSet != null)
            {
               applicationData.AppMarkersSet.put(markerId, markerSet);
            }
         }
      } catch (Exception e) {
         // Every exception, the invalid-token case included, raises the same network communication
         // error string and then returns null.
         Brilanex.getInstance().raiseError(R.string.network_communication_error, false);
         Log.errorWithThrowable(TAG, "Error fetchMarkerFromServer(" + markerId + ") ", e);
      }
      
      return markerSet;
   }
   
   public void sendDataUpdateStatus(String message)
   {
      SettingsHelper settingsHelper = SettingsHelper.getInstance();
      
      // Status events go out only when the CMS_Load_Status SDK preference is on; otherwise the
      // message is dropped.
      if(settingsHelper.getSdkPrefs().getBoolean("CMS_Load_Status", false)) 
      {
         EventBus.getDefault().post(new MessageEvents.CmsDataLoadStatusListener(message));
      } 
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // The unchecked cast lets the caller's inferred T be RuntimeException, so the compiler
      // accepts throwing a checked exception; the declared return value is never reached.
      throw (T) thrown;
   }
   
}
