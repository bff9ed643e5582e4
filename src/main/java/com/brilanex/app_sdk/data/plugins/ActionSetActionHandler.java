/*
 * Turns actions requested by interactive ad content into Android intents, SDK callbacks and audio
 * playback. There are two handleAction entry points: one takes a WebAdAction and first logs an
 * analytics event, the other takes an ActionSetAction. Each maps its action type through
 * Enums.ActionID and passes the action's parameter map to a private helper that returns a success
 * flag. The Plugin given to setPlugin is the only shared state; LoadActionSet and ConditionalIAD
 * use it to load a further action set, so it must be set before those actions run. When the phone
 * permission is missing, the dial happens later in a permission callback, after handleAction has
 * already returned.
 */
package com.brilanex.app_sdk.data.plugins;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.WebViewActivity;
import com.brilanex.app_sdk.activities.ActivityInterface;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.cms_objects.ActionSetAction;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.AudioController;
import com.brilanex.app_sdk.utils.videocache.HttpProxyCacheServer;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexEventCallback;
import com.brilanex.sdk.BrilanexInitCallback;
import com.brilanex.sdk.BrilanexScannerActivity;

import app.marker.MarkerData;

import app.marker.ResultCallback;

import analytics.events.EventLogger;

import app.ui.DialogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionSetActionHandler implements Serializable{

    /**
     * Uses the runtime class name, so a subclass logs under its own name rather than this one.
     */
    protected final String TAG = getClass().getName();
    /**
     * Null until setPlugin is called. While it is null, LoadActionSet and ConditionalIAD load
     * nothing but still report success.
     */
    private Plugin mPlugin;


    public ActionSetActionHandler() {
    }

    public void setPlugin(Plugin plugin){
        mPlugin=plugin;
    }

    /**
     * Perform an action requested by the interactive ad that is currently loaded
     * @param webAdAction the action to perform
     * @param myData marker data of the scanned marker
     * @return true if the action completed successfully. false is returned if there was an error,
     * or if the action is not performed by this handler
     */
    public boolean handleAction(ActivityInterface iActivityInterface, WebAdAction webAdAction, MarkerData myData){
        // Starts as true, so cases that never assign it report success, such as ReturnToCamera and
        // a Phone action still waiting on the permission prompt.
        boolean actionResult = true;

        //log
        EventLogger logger = EventLogger.getInstance();
        // Event logging runs only when web ad events are enabled in the logger settings; the
        // action itself runs either way.
        if(logger.settings.isWebAdEnabled()) {
            try {
                Gson gson = new Gson();
                HashMap<String, Object> attributes = new HashMap<>();

                // myData is dereferenced here, so a null myData throws into the catch below and
                // skips all logging.
                attributes.put("MarkerValue", myData.getMarkerId());
                // Snapshot holding only the marker id. It is what the event callback receives when
                // webAdAction is null.
                String eventData = gson.toJson(attributes);

                if (webAdAction != null) {
                    attributes.put("ActionType", webAdAction.actionType);
                    JSONObject paramsJson;
                    if (webAdAction.params != null) {
                        // Copies the params map into a JSONObject before it goes into the
                        // attributes.
                        paramsJson = new JSONObject(webAdAction.params);
                        attributes.put("Parameters",  paramsJson);
                    }
                    // eventData is serialized at this point, so destination, usage and page
                    // metadata added afterwards reach logger.sendEvent but not the external event
                    // callback.
                    eventData = gson.toJson(attributes);

                    String destination = webAdAction.destination;
                    if(destination!=null){
                        attributes.put("event_action_destination", destination);
                    }
                    String usage = webAdAction.usage;
                    if(usage!=null){
                        attributes.put("event_action_usage", usage);
                    }
                }

                //add the page's metadata to the event attributes
                if(myData.webAdPage != null && myData.webAdPage.metadata != null){
                    // The webAdPage check is only a gate; the values are read from the "metadata"
                    // object in myData.rawJson. If parsing fails partway, the keys copied so far
                    // and MarkerOrigin are still added.
                    Map<String,String> metaData = new HashMap<>();
                    metaData.put("MarkerOrigin",myData.replay ?"Replay": "Scan");
                    try {
                        JSONObject temp = new JSONObject(myData.rawJson);
                        JSONObject metadata = temp.getJSONObject("metadata");
                        for(Iterator<String> iter = metadata.keys(); iter.hasNext();) {
                            String key = iter.next();
                            metaData.put(key,metadata.getString(key));
                        }
                    } catch (JSONException ignored) {}
                    // putAll overwrites existing attributes with the same name, so a metadata key
                    // such as "ActionType" would replace the action's own value.
                    attributes.putAll(metaData);
                }

                String event_id = "BrilanexAdAction";
                logger.sendEvent(event_id, attributes);

                BrilanexEventCallback eventCallback = logger.eventCallback;
                if (eventCallback != null) {
                    // The external callback receives the same event id as the logger, but with the
                    // smaller JSON snapshot built above.
                    eventCallback.onBrilanexEvent(event_id, eventData);
                }
            } catch (Exception e) {
                // Any logging failure is logged and swallowed so that the requested action still
                // runs.
                Log.errorWithThrowable("LogEventsCollector", "Error in LogEventsCollector.BrilanexAdAction", e);
            }
        }
        //end of log

        switch(Enums.ActionID.get(webAdAction.actionType)) {
            // webAdAction must be non-null here, because the switch reads its actionType whatever
            // the logging step allowed.
            case Phone:
                Log.debug(TAG, "action = Phone");
                // If CALL_PHONE is not granted, the request is asynchronous. On grant the callback
                // dials and its result is discarded. On denial the init callback's permissionError
                // receives the permission name and the marker id.
                if (ContextCompat.checkSelfPermission(iActivityInterface.getActivity(), Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED){
                    iActivityInterface.requestPermission(Manifest.permission.CALL_PHONE, new ResultCallback() {
                        @Override
                        public void onResult(Object result, Throwable throwable) {
                            // The callback's result is unboxed directly as a boolean grant flag.
                            if ((boolean) result){
                                Phone(iActivityInterface, webAdAction.params);
                            }
                            else{
                                BrilanexInitCallback callback = Brilanex.getInstance().getBrilanexInitCallback();
                                if (callback!=null) {
                                    callback.permissionError(Manifest.permission.CALL_PHONE, myData.getMarkerId());
                                }
                            }
                        }
                    });
                }
                else{
                    actionResult = Phone(iActivityInterface, webAdAction.params);
                }
                break;

            case WWW_Link:
                Log.debug(TAG, "action = WWW_Link");
                // Because openExternal is fixed to true, WWW_Link never takes its in-app
                // WebViewActivity branch from this method.
                boolean openExternal = true;//links always open in an external app
                actionResult = WWW_Link(iActivityInterface, webAdAction.params, openExternal);
                //if actionResult==false it was an error
                if(!actionResult)
                    Brilanex.getInstance().raiseError(R.string.bad_url_error, false);
                break;
            case AddToCalendar:
                Log.debug(TAG, "action = AddToCalendar");
                actionResult = AddToCalendar(iActivityInterface, webAdAction.params);
                //if actionResult==false it was an error
                if(!actionResult)
                    Brilanex.getInstance().raiseError(R.string.calendar_error, false);
                break;
            case NavigateToAddress:
                Log.debug(TAG, "action = NavigateToAddress");
                // A false result here is returned without raising a user-visible error, unlike the
                // link, calendar and contact cases.
                actionResult = NavigateToAddress(iActivityInterface, webAdAction.params);
                break;
            case GoBackToPreviousInteractiveAd:
                Log.debug(TAG, "action = GoBackToPreviousInteractiveAd");
                // In this overload, GoBackToPreviousInteractiveAd, LoadActionSet, ConditionalIAD
                // and mediaURL do nothing and return false; their helpers take an ActionSetAction,
                // which this path does not have.
                actionResult = false;
                break;
            case ReturnToCamera:
                Log.debug(TAG, "action = ReturnToCamera");
                // Here ReturnToCamera goes back through the activity's back handling. The
                // ActionSetAction overload starts the scanner activity instead.
                iActivityInterface.getActivity().onBackPressed();
                break;
            case LoadActionSet:
                Log.debug(TAG, "action = LoadActionSet");
                actionResult = false;
                break;
            case ConditionalIAD:
                Log.debug(TAG, "action = ConditionalIAD");
                actionResult = false;
                break;
            case mediaURL:
                Log.debug(TAG, "action = mediaURL");
                actionResult = false;
                break;
            case AddContact:
                Log.debug(TAG, "action = AddContact");
                actionResult = addContact(iActivityInterface, webAdAction.params);
                //if actionResult==false it was an error
                if(!actionResult)
                    Brilanex.getInstance().raiseError(R.string.add_contact_error, false);
                break;
            case Data:
                Log.debug(TAG, "action = Data");
                // dataContent always returns false, so a delivered Data payload still reports
                // false.
                actionResult = dataContent(webAdAction.params);
                break;
            default:
                // Reached for any ActionID constant that has no case above.
                Log.error(TAG, "ActionSetActionHandler Error: action = unknown, webAdAction.actionType=" + webAdAction.actionType);
                actionResult = false;
        }
        return actionResult;
    }

    /**
     * Perform an action requested by the interactive ad that is currently loaded
     * @param actionSetAction the action to perform
     * @return true if the action completed successfully. false is returned if there was an error,
     * or if the action opens content UI ("Data")
     */
    public boolean handleAction(ActivityInterface iActivityInterface, ActionSetAction actionSetAction){
        // Same default as the other overload: cases that do not assign it report success.
        boolean actionResult = true;

        // Same dispatch as the WebAdAction overload, but keyed on ActionID and fed paramsValues.
        // It has no event logging.
        switch(Enums.ActionID.get(actionSetAction.ActionID)) {
            case Phone:
                Log.debug(TAG, "action = Phone");
                if (ContextCompat.checkSelfPermission(iActivityInterface.getActivity(), Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED){
                    iActivityInterface.requestPermission(Manifest.permission.CALL_PHONE, new ResultCallback() {
                        @Override
                        public void onResult(Object result, Throwable throwable) {
                            // Boolean.TRUE.equals treats a null result as denial. A denial here is
                            // not reported to the init callback.
                            Boolean granted = (Boolean) result;
                            if (Boolean.TRUE.equals(granted)) {
                                Phone(iActivityInterface, actionSetAction.paramsValues);
                            }
                        }
                    });
                }
                else {
                    actionResult = Phone(iActivityInterface, actionSetAction.paramsValues);
                }
                break;

            case WWW_Link:
                Log.debug(TAG, "action = WWW_Link");
                boolean openExternal = true;//links always open in an external app
                actionResult = WWW_Link(iActivityInterface, actionSetAction.paramsValues, openExternal);
                //if actionResult==false it was an error
                if(!actionResult)
                    Brilanex.getInstance().raiseError(R.string.bad_url_error, false);
                break;

            case AddToCalendar:
                Log.debug(TAG, "action = AddToCalendar");
                actionResult = AddToCalendar(iActivityInterface, actionSetAction.paramsValues);
                //if actionResult==false it was an error
                if(!actionResult)
                    Brilanex.getInstance().raiseError(R.string.calendar_error, false);
                break;

            case NavigateToAddress:
                Log.debug(TAG, "action = NavigateToAddress");
                actionResult = NavigateToAddress(iActivityInterface, actionSetAction.paramsValues);
                break;

            case GoBackToPreviousInteractiveAd:
                Log.debug(TAG, "action = GoBackToPreviousInteractiveAd");
                // Unlike the WebAdAction path, these action-set cases run real helpers that close
                // screens, load action sets or play media.
                actionResult = GoBackToPreviousInteractiveAd(iActivityInterface, actionSetAction);
                break;

            case LoadActionSet:
                Log.debug(TAG, "action = LoadActionSet");
                actionResult = LoadActionSet(iActivityInterface, actionSetAction);
                break;

            case ConditionalIAD:
                Log.debug(TAG, "action = ConditionalIAD");
                actionResult = ConditionalIAD(iActivityInterface, actionSetAction);
                break;

            case ReturnToCamera:
                Log.debug(TAG, "action = ReturnToCamera");
                // Starts the scanner activity rather than pressing back as the other overload
                // does.
                actionResult = ReturnToCamera(iActivityInterface, actionSetAction);
                break;

            case mediaURL:
                Log.debug(TAG, "action = mediaURL");
                // Parameters are read from the whole ActionSetAction, because playback completion
                // may later close the screen.
                actionResult = togglePlayMediaUrl(iActivityInterface, actionSetAction);
                break;
            case AddContact:
                Log.debug(TAG, "action = AddContact");
                actionResult = addContact(iActivityInterface, actionSetAction.paramsValues);
                //if actionResult==false it was an error
                if(!actionResult)
                    Brilanex.getInstance().raiseError(R.string.add_contact_error, false);
                break;
            case Data:
                Log.debug(TAG, "action = Data");
                actionResult = dataContent(actionSetAction.paramsValues);
                break;
            default:
                Log.error(TAG, "ActionSetActionHandler Error: action = unknown, action.ActionID=" + actionSetAction.ActionID);
                actionResult = false;
        }
        return actionResult;
    }

    //_ Handle actions

    private boolean Phone(ActivityInterface iActivityInterface, Map<String, Object> params){
        boolean result = false;
        String phone = null;
        Uri phoneUri = null;

        try {
            // A missing "phone" key or a null params map throws here; the throw is caught,
            // phoneUri stays null and the method returns false without starting anything. Example:
            // "123" becomes "tel:123".
            phone = params.get("phone").toString();
            phoneUri = Uri.parse("tel:" + phone);
        }
        catch(Exception e){
            Log.errorWithThrowable(TAG, "Phone error", e);
        }

        if(phoneUri != null && phoneUri.toString().length() != 0) {
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(phoneUri);
            try {
                iActivityInterface.getActivity().startActivity(intent);
                result = true;
            }
            catch(Exception e){
                // A failed launch, for example when no dialer app is installed, shows a long toast
                // through the global application context and logs the error.
                String info ="failed to start a phone call. phone = " + phoneUri.toString();
                Toast.makeText(GlobalData.getInstance().context, info, Toast.LENGTH_LONG).show();
                Log.errorWithThrowable(TAG, info, e);
                result = false;
            }
        }
        return result;
    }

    private boolean NavigateToAddress(ActivityInterface iActivityInterface, Map<String, Object> params) {

        String address = null;
        String url;
        boolean result = false;

        try {
            // A missing key or null params map is caught and leaves address null, which returns
            // false on the next check.
            address = params.get("address").toString();
        }
        catch(Exception e){
            Log.errorWithThrowable(TAG, "NavigateToAddress error", e);
        }

        if(address == null) {
            return false;
        }

        try {
            url = "waze://?q=" + address;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            iActivityInterface.getActivity().startActivity(intent);
            result = true;
        }
        catch(Exception e){
            //fall back to Google navigation
            try {
                url = "google.navigation:q=" + address;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                iActivityInterface.getActivity().startActivity(intent);
                result = true;
            }
            catch(Exception e2) {
                // Reached only when both navigation intents fail to launch; the method then
                // returns false.
                Log.warnWithException(TAG, "failed to start navigation activity. address = " + address, e2);
            }
        }
        return result;
    }

    private boolean WWW_Link(ActivityInterface iActivityInterface, Map<String, Object> params, boolean openExternal){
        String url = null;
        try {
            url = params.get("url").toString();
        }
        catch(Exception e){
            Log.errorWithThrowable(TAG, "WWW_Link error", e);
        }

        // Rejects a missing or empty url and the "javascript:void()" placeholder, ignoring case
        // and surrounding whitespace, so " JavaScript:void() " returns false.
        if(url == null || url.isEmpty() || url.trim().toLowerCase().equals("javascript:void()")) {
            return false;
        }
        //if url contains *_blank* - remove it and launch an external browser
        else if(!openExternal && !url.contains("*_blank*") && !url.startsWith("fb:") && !url.startsWith("whatsapp:") &&
                !url.startsWith("airmedia:") && !url.startsWith("tel:") && !url.startsWith("mailto:")) {
            // Reached only when openExternal is false, the url has no *_blank* marker and it does
            // not use the fb, whatsapp, airmedia, tel or mailto schemes. The url then opens inside
            // WebViewActivity.
            Intent intent = new Intent(iActivityInterface.getActivity(), WebViewActivity.class);
            intent.putExtra("url", url);
            iActivityInterface.getActivity().startActivity(intent);
            return true;
        }
        else {
            //remove *_blank*
            url = url.replace("*_blank*", "");
            // Every *_blank* marker is removed before opening externally, so "page*_blank*"
            // becomes "page". The result of the external-link dialog is returned as this method's
            // result.
            return DialogFactory.getInstance().openExternalLink(url, iActivityInterface.getActivity());
        }
    }

    /**
     * Builds an ACTION_INSERT calendar intent from loosely typed params. Any field that is missing
     * or malformed is left out rather than making the action fail.
     */
    private boolean AddToCalendar(ActivityInterface iActivityInterface, Map<String, Object> params){
        boolean result = false;
        String title = null;
        String address = null;
        long mStartTime = 0;
        long mEndTime = 0;
        String eventType = "timeRange";
        long mMiliTime = 0;

        try {
            // "EventTitle" takes priority, and "title" is used only when it is absent.
            Object titleObj = params.get("EventTitle");
            if(titleObj == null){
                titleObj = params.get("title");
            }
            if(titleObj != null) {
                title = titleObj.toString();
            }
            Object addressObj = params.get("address");
            if(addressObj != null) {
                address = addressObj.toString();
            }
            // getLong turns a missing or unparsable date into 0, which later means "no date".
            mMiliTime = getLong(params.get("date"));

            Object eventTypeTemp = params.get("eventType");
            if(eventTypeTemp != null) {
                eventType = eventTypeTemp.toString();
            }

            Object timeObj = params.get("time");
            if(timeObj != null) {
                try {
                    // "time" must be a map with "start" and "end". Any other type fails the cast,
                    // leaving both times at 0 and logging a warning.
                    mStartTime = getLong(((Map) timeObj).get("start"));
                    mEndTime = getLong(((Map) timeObj).get("end"));
                }
                catch(Exception e){
                    Log.warnWithException(TAG, "AddToCalendar failed to get event time", e);
                }
            }
        }
        catch(Exception e){
            // Even if reading params fails entirely, for example when params is null, the calendar
            // intent is still started with whatever fields were read.
            Log.errorWithThrowable(TAG, "AddToCalendar error", e);
        }

        try {
            Intent calIntent;
            calIntent = new Intent(Intent.ACTION_INSERT);
            calIntent.setData(CalendarContract.Events.CONTENT_URI);
            if (title != null){
                calIntent.putExtra(CalendarContract.Events.TITLE, title);
            }
            if (address != null){
                calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, address);
            }

            // For "timeRange", begin comes from time.start, or from date when start is 0, and end
            // comes only from time.end. For "allDay", date sets both begin and the all-day flag.
            // Example: allDay with date 5000 gives begin 5000, all day. Any other eventType adds
            // no time extras.
            if(eventType.equals("timeRange")) {
                if(mStartTime > 0){
                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mStartTime);
                }
                else {
                    if(mMiliTime > 0){
                        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mMiliTime);
                    }
                }
                if(mEndTime > 0){
                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mEndTime);
                }
            }
            else if(eventType.equals("allDay")){
                if(mMiliTime > 0){
                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mMiliTime);
                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
                }
            }
            // Returns true once the calendar screen starts, whatever fields were filled. It
            // returns false only when no activity could be launched.
            iActivityInterface.getActivity().startActivity(calIntent);
            result = true;
        }
        catch(Exception e) {
            Log.error(TAG, "AddToCalendar failed to start calendar activity");
            result = false;
        }

        return result;
    }

    private boolean addContact(ActivityInterface iActivityInterface, Map<String, Object> params) {
        boolean isSuccess = false;
        try {
            // A null or empty map is thrown into the catch below, so the method returns false and
            // the caller raises the contact error.
            if (params != null && !params.isEmpty()) {
                Intent saveContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                saveContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                StringBuilder fullname = new StringBuilder(64);
                Object firstName = params.get("firstName");
                if (firstName != null) {
                    // The trailing space is removed by trim below. For example, firstName "Ann"
                    // with no lastName gives the name "Ann".
                    fullname.append(firstName.toString()).append(" ");
                }
                Object lastName = params.get("lastName");
                if (lastName != null) {
                    fullname.append(lastName.toString());
                }
                if (fullname.length() > 0) {
                    saveContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, fullname.toString().trim());
                }
                Object phone = params.get("phone");
                if (phone != null) {
                    saveContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone.toString());
                }
                Object email = params.get("email");
                if (email != null) {
                    saveContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email.toString());
                }

                // The website is passed as an extra data row of the Website MIME type, and the
                // list is attached only when it has a row.
                ArrayList<ContentValues> data = new ArrayList<ContentValues>();

                Object url = params.get("url");
                if (url != null) {
                    ContentValues row = new ContentValues();
                    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Website.URL, url.toString());
                    data.add(row);
                }
                if (!data.isEmpty()) {
                    saveContactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                }
                // A non-empty map with none of the known keys still opens an empty insert-or-edit
                // contact screen and returns true.
                iActivityInterface.getActivity().startActivity(saveContactIntent);
                isSuccess = true;
            } else {
                throw new Exception("Unexpected actionSetAction.paramsValues");
            }
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "addContact Error", e);
        }
        return isSuccess;
    }

    /**
     * Always returns false, even after the data is delivered. The payload goes to the scanner
     * callback with the type "Brilanex". On failure the callback gets null data and an error message.
     * A scanner callback must be registered, because the catch block calls it too.
     */
    private boolean dataContent(Map<String, Object> params){
        boolean result = false;
        try {
            // The value is sent as its toString, so a nested map arrives as Java Map text, not as
            // JSON.
            String data = params.get("data").toString();
            Brilanex.getInstance().getBrilanexScannerCallback().onMarkerDetect("Brilanex", data, null);
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "dataContent error", e);
            Brilanex.getInstance().getBrilanexScannerCallback().onMarkerDetect(null, null, "Error parsing data content\n" + e.getMessage());
        }
        return result;
    }

    private long getLong(Object value) {
        long val = 0;
        try {
            // A Double is truncated toward zero, so 1.9 gives 1. Other values are parsed from
            // their text, so "12.0" or null gives 0 with a warning.
            if ((value instanceof Double)) {

                val = ((Double)value).longValue();
            }
            else {
                val = Long.valueOf(value.toString()).longValue();
            }
        }
        catch (Exception e) {
            Log.warnWithException(TAG, "Failed to get long value from " + (value != null ? value.toString() : "null"), e);
        }
        return val;
    }

    private boolean GoBackToPreviousInteractiveAd(ActivityInterface iActivityInterface, ActionSetAction actionSetAction){
        // Guards against finishing an activity that is already finishing or destroyed. Either way
        // the action reports success.
        if (!iActivityInterface.getActivity().isFinishing()
                && !iActivityInterface.getActivity().isDestroyed()) {
            iActivityInterface.getActivity().finish();
        }
        return true;
    }

    private boolean LoadActionSet(ActivityInterface iActivityInterface, ActionSetAction actionSetAction){
        boolean result;
        String actionSetId = null;

        // paramsValues must be non-null here. A missing or null "ActionSetID" becomes null through
        // Objects.toString.
        actionSetId = Objects.toString(actionSetAction.paramsValues.get("ActionSetID"), null);
        // A missing or empty id returns false. A null mPlugin still returns true without loading anything.
        if(actionSetId == null || actionSetId.length() == 0){
            result = false;
        }
        else {
            if(mPlugin!=null){
                mPlugin.handle(iActivityInterface, actionSetId,null);
            }
            result = true;
        }

        return result;
    }

    private boolean ConditionalIAD(ActivityInterface iActivityInterface, ActionSetAction actionSetAction){
        boolean result=false;
        //prefix for the error messages
        String errorString ="ConditionalIAD error: ";
        //first check that the action has parameters
        if(actionSetAction.paramsValues == null || !(actionSetAction.paramsValues instanceof Map))
        {
            Log.error(TAG,errorString+"action.paramsValues == null || !(action.paramsValues instanceof HashMap)");
            return false;
        }
        //the parameters must contain the previous markers key
        else if (!actionSetAction.paramsValues.containsKey("PreviousMarkers"))
        {
            Log.error(TAG,errorString+"PreviousMarkers not found)");
            return false;
        }
        else{
            // PreviousMarkers is a comma-separated id list, split without trimming, so "a, b"
            // looks up " b". Duplicates count once per occurrence. Example: "a,b,c" with a and c
            // recently scanned gives count 2; AND fails (2 of 3), while OR is met.
            String[] PreviousMarkers_array=actionSetAction.paramsValues.get("PreviousMarkers").toString().split(",");
            int PreviousMarkers_length=PreviousMarkers_array.length;

            //count the previous markers that were scanned recently
            RecentScansContainer container = RecentScansContainer.getInstance();
            int count = 0;
            for(String id: PreviousMarkers_array) {
                // A marker counts as scanned when the recent-scans container returns a non-null
                // entry for its id.
                if (container.getByID(id) != null)
                    count++;
            }
            //check if conditions are met
            // A missing ConditionType is met by neither AND nor OR, like an unknown one.
            String conditionstring = Objects.toString(actionSetAction.paramsValues.get("ConditionType"), null);
            String actionset;
            //check if two string are equal - IgnoreCase
            boolean IsConditionMet = ("AND".equalsIgnoreCase(conditionstring)&& (PreviousMarkers_length==count) ||
                    ("OR".equalsIgnoreCase(conditionstring) && count>0 ));
            //pick the action set for the condition's outcome
            if (IsConditionMet)
                actionset=Objects.toString(actionSetAction.paramsValues.get("SuccessActionSetID"), null);
            else
                actionset=Objects.toString(actionSetAction.paramsValues.get("FailureActionSetID"), null);
            // Only a missing id fails here; an empty string passes and is handed to the plugin,
            // unlike in LoadActionSet.
            if(actionset==null)
            {
                Log.error(TAG,errorString+(IsConditionMet?"SuccessActionSetID":"FailureActionSetID")+" not found");
                return false;
            }
            else {
                // The chosen action set is loaded through the plugin. With no plugin set, the
                // method still returns true.
                if(mPlugin!=null){
                    mPlugin.handle(iActivityInterface, actionset,null);
                }
                result = true;
            }

        }
        return result;
    }

    private boolean ReturnToCamera(ActivityInterface iActivityInterface, ActionSetAction actionSetAction){
        // Starts the scanner activity with a plain intent; the current activity is not finished.
        Intent intent = new Intent(iActivityInterface.getActivity(), BrilanexScannerActivity.class);
        iActivityInterface.getActivity().startActivity(intent);
        return true;
    }

    private boolean togglePlayMediaUrl(ActivityInterface iActivityInterface, ActionSetAction actionSetAction){
        String mediaUrl = null;
        try {
            // The source url is rewritten through the caching proxy before playback. A missing
            // "mediaURL" is caught and leaves mediaUrl null.
            mediaUrl = HttpProxyCacheServer.getInstance().getProxyUrl(actionSetAction.paramsValues.get("mediaURL").toString());
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "togglePlayMediaUrl mediaURL error", e);
        }
        if(mediaUrl == null) {
            // Without a usable url the action still reports success, and nothing plays.
            return true;
        }
        //play
        AudioController.getInstance().togglePlayPause(mediaUrl, new AudioController.PlayerListener() {
            @Override
            public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) { }

            @Override
            public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) { return false; }

            @Override
            public final void onPrepared(MediaPlayer mediaPlayer) {
                try {
                    Context context = GlobalData.getInstance().context;
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Once the media is prepared, a toast asks the user to raise the volume if the
                    // music stream is muted, so that silent playback is not mistaken for a
                    // failure.
                    if (volume <= 0){
                        Toast.makeText(context, context.getString(R.string.turn_volume_up), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.errorWithThrowable(TAG, "onPrepared error - failed to check device volume or show toast", e);
                }
            }

            @Override
            public final void onCompletion(MediaPlayer mediaPlayer) {
                // Playback is stopped before the optional auto-close, so the player is released
                // even if reading the parameter fails.
                AudioController.getInstance().stopPlaying();
                try {
                    // The screen closes only when AutoCloseScreen is exactly "1". A missing key
                    // throws here, and the error is logged on every completion.
                    String AutoCloseScreen = actionSetAction.paramsValues.get("AutoCloseScreen").toString();
                    if (AutoCloseScreen != null && AutoCloseScreen.equals("1")) {
                        GoBackToPreviousInteractiveAd(iActivityInterface, actionSetAction);
                    }
                } catch (Exception e) {
                    Log.errorWithThrowable(TAG, "togglePlayMediaUrl AutoCloseScreen error", e);
                }
            }
        });
        return true;
    }
    //end of handle actions region
}
