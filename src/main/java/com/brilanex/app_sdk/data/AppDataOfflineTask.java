/*
 * Delivers the cached application data for one app id to a callback, waiting on the manager's lock
 * object while a disk load or server fetch is under way. The manager's init notifies that object
 * once when the disk load ends and again when the fetch ends, so run waits at most twice and then
 * reports either the data or an error. Every outcome is posted to the global handler, so the
 * callback never runs on this worker thread.
 */
package com.brilanex.app_sdk.data;

import app.marker.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.ApplicationData;
import com.brilanex.app_sdk.loggers.Log;

final class AppDataOfflineTask implements Runnable 
  {
     final ResultCallback callback;
     final String appId;
     final DataManager manager;
     /**
      * Starts as a generic no-data error and is replaced with the caught exception when the wait
      * fails; gotErrorRunnable reads it only when it runs, so a replacement made before posting is
      * what the callback receives.
      */
     Error fetchError;
     @Override
     public final void run() 
     {
        final Runnable gotDataRunnable = new Runnable() {
            public final void run() {
                try {
                    // Read again when the post runs, not captured earlier, so it returns whatever
                    // the map holds at that moment on the handler thread.
                    ApplicationData data = manager.mData.get(appId);
                    callback.onResult(data, null);

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        };
        final Runnable gotErrorRunnable = new Runnable() {
            public final void run() {
                try {
                    callback.onResult(null, fetchError);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        };
        ApplicationData data = manager.mData.get(appId);
        
        if(data != null) {
           Log.debug("DataManager","Got data from thread - data was ready in local storage");
           manager.mGlobalData.handler.post(gotDataRunnable);
           return;
        }
        try 
        {           
           synchronized(manager.mSyncObj) 
           {
              Log.debug("DataManager","Get data from thread failed, waiting for data to be loaded/fetched");
              boolean requestRestart = false;
              // Idle means no load or fetch is under way to wait for, so a missing entry is
              // reported as an error at once.
              DataManager.State state = manager.getState();
              if(state != DataManager.State.Idle) {
                 //working on it - waiting
                 Log.debug("DataManager","Wating for load/fetch to complete");
                 manager.mSyncObj.wait();
                 
                 // After the first wake, present data is answered; otherwise only a still-running
                 // server fetch earns the second wait, and any other state ends in the error.
                 if(manager.mData.get(appId) != null) {
                    Log.debug("DataManager","Got data after it was loaded/fetched. mState=" + manager.getState().name());
                    manager.mGlobalData.handler.post(gotDataRunnable);
                 } else if(manager.getState() != DataManager.State.FetchingFromServer) {
                    Log.error("DataManager","Get data failed. after load/fetch. mState=" + manager.getState().name());
                    manager.mGlobalData.handler.post(gotErrorRunnable);
                 } else {
                    Log.debug("DataManager","Waiting for fetch to complete");
                    manager.mSyncObj.wait();
                    if(manager.mData.get(appId) == null) {
                       Log.error("DataManager","Get data failed after fetched from the server ");
                       manager.mGlobalData.handler.post(gotErrorRunnable);
                    } else {
                       Log.debug("DataManager","Got data after it was fetched from the server");
                       manager.mGlobalData.handler.post(gotDataRunnable);
                    }
                 } 
                 
              } else {
                 requestRestart = true;
              }
              
              if(requestRestart) {
                 
                 Log.error("DataManager","Get data failed. mState=" + manager.getState().name());
                 manager.mGlobalData.handler.post(gotErrorRunnable);
              }
           }
        } catch (Exception e) {
           fetchError = new Error(e);
           e.printStackTrace();
           Log.error("DataManager","Get data failed. catch exception");
           manager.mGlobalData.handler.post(gotErrorRunnable);
        }
        
     }

    public AppDataOfflineTask(ResultCallback callback, DataManager manager, final String appId) {
        this.manager = manager;
        this.callback = callback;
        this.appId = appId;
        fetchError = new Error("Error: Data not found - please check your internet connection");
    }
    
  }
