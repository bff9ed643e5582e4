/*
 * Drives a marker's action sets: handle looks up the set by id and dispatches on its type, either
 * running each action of a sequence through the shared ActionSetActionHandler or turning the
 * container into an interactive ad. For an ad, the set's image is loaded into the container's
 * ImageView. A 200 ms poll then waits until the container is no longer empty. Only then does it
 * dismiss the progress dialog and lay buttons over the root view, one per action, whose clicks go
 * to the same handler. The marker and the handler are fixed in the constructor and shared by every
 * call.
 */
package com.brilanex.app_sdk.data.plugins;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.ActivityInterface;
import com.brilanex.app_sdk.activities.AdContainer;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.ActionSetAction;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.FileTools;

import app.marker.ResultCallback;
import app.ui.DialogFactory;

import java.io.File;
import java.io.Serializable;

public class InteractiveAdPlugin extends Plugin implements Serializable
{
    /**
     * Source of every action-set lookup; each method fetches the set again by id from it rather
     * than keeping an ActionSet.
     */
    private AppPlugMarker mAppPlugMarker = null;

    /**
     * Runs single actions for both button clicks and sequences; created in the constructor with a
     * back-reference to this plugin.
     */
    private ActionSetActionHandler mActionSetActionHandler = null;

    /**
     * Creates an action button on the root view.
     */
    private Button createButton(final ActivityInterface iActivityInterface, ActionSetAction iActionSetAction)
    {

        // root view bounds
        Point size = new Point();
        // The root view's right and bottom edges serve as the available width and height, which
        // equal its size when it sits at its parent's origin.
        size.y = iActivityInterface.getRootView().getBottom();
        size.x = iActivityInterface.getRootView().getRight();

        // width & height are given for a 320x568 screen. recalculate to device
        int width = (int) (size.x * iActionSetAction.getActionButtonWidth() / (double) DataManager.StandardScreenWidth + 0.5);
        // Each dimension scales by the ratio of the root extent to the standard extent, and adding
        // 0.5 before the int cast rounds to nearest. For example, a 100-unit height with a
        // standard height of 568 on a 1136-pixel root gives 1136*100/568+0.5 = 200.5, stored as
        // 200.
        int height = (int) (size.y * iActionSetAction.getActionButtonHeight() / (double) DataManager.StandardScreenHeight + 0.5);


        // position, scaled the same way
        int posX = (int) (size.x * iActionSetAction.getActionButtonPosX() / (double) DataManager.StandardScreenWidth + 0.5);
        // Position uses the same scaling, so a button keeps its relative place on any root size;
        // the values become the left and top margins below.
        int posY = (int) (size.y * iActionSetAction.getActionButtonPosY() / (double) DataManager.StandardScreenHeight + 0.5);

        // create the button
        final Button button = new Button(iActivityInterface.getActivity());


        // The size plus top-left margins place the button at absolute offsets inside a
        // RelativeLayout parent.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.setMargins(posX, posY, 0, 0);
        button.setLayoutParams(lp);
        // Buttons are fully transparent unless the persistent preference gray_iad_buttons_enabled
        // is true; in that case the half-transparent color makes their hit areas visible.
        button.setBackgroundColor(iActivityInterface.getActivity().getResources().getColor(
                SettingsHelper.getInstance().getPersistentPrefs().getBoolean("gray_iad_buttons_enabled", false) ? R.color.half_transparrent : android.R.color.transparent));
        // The button is attached before it is returned, so the caller only has to wire its click
        // listener.
        iActivityInterface.getRootView().addView(button);
        return button;
    }

    private void createButtons(final ActivityInterface iActivityInterface, ActionSet iActionSet)
    {
        ActionSetAction[] actionSetActions = iActionSet.getActionSetActions();
        // A set with no action array yields no buttons and runs no actions.
        if (actionSetActions == null)
            return;
        for (final ActionSetAction actionSetAction : actionSetActions)
        {
            final Button button = createButton(iActivityInterface, actionSetAction);
            // Every button forwards each press to the shared handler; the captured final action
            // lets each listener target its own action.
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mActionSetActionHandler.handleAction(iActivityInterface, actionSetAction);
                }
            });

            // Besides getting a button, a mediaURL action is also run once right away while the
            // buttons are built; other action ids run only on click.
            switch (Enums.ActionID.get(actionSetAction.ActionID))
            {

                case mediaURL:
                    Log.debug(TAG, "action = mediaURL");
                    mActionSetActionHandler.handleAction(iActivityInterface, actionSetAction);
                    break;
            }
        }
    }

    @Override
    public void handle(final ActivityInterface iActivityInterface, String actionSetId, ResultCallback<Void> iAreaActionListener)
    {
        // Only the ActionMenu case sets this. The error is shown in a dialog after the switch, and
        // dismissing it reaches the listener through ForwardingCallback.
        String errorToDisplay = null;
        ActionSet actionSet = mAppPlugMarker.getActionSetByID(actionSetId);
        if (null != actionSet)
        {
            switch (Enums.ActionSetType.get(actionSet.ActionSetType))
            {
                case InteractiveAd:
                    // The cast requires the activity interface to be an AdContainer whenever the
                    // set is an interactive ad; the listener is not called from this branch.
                    handleInteractiveAd((AdContainer) iActivityInterface, actionSetId);
                    break;
                case ActionMenu:
                    errorToDisplay = "Error: ActionSetType=ActionMenu is not implemented";
                    break;
                case ActionsSequence:
                    // The listener is notified here only when no action in the sequence reports
                    // itself handled. Posting with a 1 ms delay runs it later through the shared
                    // handler instead of inside this call.
                    if (!handleActionSequence(iActivityInterface, actionSetId))
                    {
                        GlobalData.getInstance().handler.postDelayed(new CallbackRunnable(iAreaActionListener), 1);
                    }

                    break;
            }
        } else
        {
            // An unknown id is only logged; the listener is not called and no dialog appears.
            Log.error(TAG, "Error: ActionSetId " + ((actionSetId == null) ? "null" : actionSetId) + " not found");
        }

        if (null != errorToDisplay)
        {
            Log.error(TAG, errorToDisplay);
            DialogFactory.getInstance().createMessageDialog(iActivityInterface.getActivity(), errorToDisplay, new ForwardingCallback(iAreaActionListener)).show();
        }
    }

    public void handleInteractiveAd(final AdContainer iAdContainer, final String actionSetId)
    {
        ActionSet actionSet = mAppPlugMarker.getActionSetByID(actionSetId);
        if (null == actionSet)
        {
            Log.warn(TAG, "handleInteractiveAd error: actionSetId " + ((actionSetId == null) ? "null" : actionSetId) + " not found");
        } else
        {
            // Only an image string longer than five characters starts the background load; a null
            // or shorter value goes straight to polling.
            if (actionSet.ActionSetImage != null && actionSet.ActionSetImage.length() > 5)
            {
                setBackground(iAdContainer, actionSet);
            }

            // Polls every 200 ms with no limit on rounds. While the container is still empty the
            // whole method runs again, repeating the lookup and the background load, so buttons
            // wait until the container has content.
            GlobalData.getInstance().handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (iAdContainer.isEmpty())
                    {
                         handleInteractiveAd(iAdContainer, actionSetId);
                    }
                    else
                    {
                        // Closing the dialog here, once content exists, ends the progress display
                        // that setBackground opened for an uncached image.
                        iAdContainer.getProgressDialog().dismiss();
                        createButtons(iAdContainer, mAppPlugMarker.getActionSetByID(actionSetId));
                    }
                }
            }, 200);

        }
    }

    private boolean handleActionSequence(ActivityInterface iActivityInterface, String actionSetId)
    {
        // True if at least one action reports itself handled. All actions run in array order
        // whatever earlier ones return, and a missing set, a null action array or an empty array
        // give false.
        boolean retVal = false;
        ActionSet actionSet = mAppPlugMarker.getActionSetByID(actionSetId);
        if (actionSet == null)
        {
            Log.warn(TAG, "handleActionSequence: actionSet==null");
            return false;
        }
        ActionSetAction[] actionSetActions = actionSet.getActionSetActions();

        if (actionSetActions != null)
        {
            for (ActionSetAction actionSetAction : actionSetActions)
            {
                if (mActionSetActionHandler.handleAction(iActivityInterface, actionSetAction))
                    retVal = true;
            }
        } else
        {
            Log.warn(TAG, "handleActionSequence: ActionSetActions==null");
        }
        return retVal;
    }

    public InteractiveAdPlugin(AppPlugMarker iAppPlugMarker)
    {
        mAppPlugMarker = iAppPlugMarker;
        mActionSetActionHandler = new ActionSetActionHandler();
        // The handler gets its plugin reference here, so it is fully wired before any handle call
        // reaches it.
        mActionSetActionHandler.setPlugin(this);
    }

    /**
     * Copies the cached image of the given action set into a public pictures folder
     * named after the marker, for markers named "iSlide$...".
     */
    private void handle_iSlide(ActionSet actionSet)
    {
        if (!mAppPlugMarker.MarkerName.startsWith("iSlide$"))
            return;

        String dirName = mAppPlugMarker.MarkerName.substring("iSlide$".length()).trim();

        File publicStorageAppFilesBaseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dirPath = new File(publicStorageAppFilesBaseDir + File.separator + dirName + File.separator);
        if (!dirPath.mkdirs())
        {
            if (!dirPath.exists())
            {
                Log.error(TAG, "failed to create directory");
                return;
            }
        }
        File src = DataManager.getInstance().findInCache(actionSet.ActionSetImage);
        if (src != null)
        {
            try {
                String srcURL = actionSet.ActionSetImage;
                int fileNameIndex = srcURL.lastIndexOf("/");
                String fileName = srcURL.substring(fileNameIndex + 1, srcURL.length());

                File dest = new File(dirPath, fileName);
                if (!dest.exists())
                {
                    FileTools.copyFile(src, dest);
                    // let the media scanner pick up the new picture
                    GlobalData globalData = GlobalData.getInstance();
                    MediaScannerConnection.scanFile(GlobalData.getInstance().context, new String[]{dest.getParent()}, null, null);
                    Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    scanIntent.setData(Uri.fromFile(dest));
                    globalData.context.sendBroadcast(scanIntent);
                } else {
                    Log.warn(TAG, "handle_iSlide: file already exists - " + dest.getAbsolutePath());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }
        } else
        {
            Log.error(TAG, "handle_iSlide failed adding file to folder - file doesn't exist in cache");
        }
    }

    private void setBackground(AdContainer iAdContainer, final ActionSet iActionSet)
    {
        // screen size
        Point size = new Point();
        // The screen size comes from the default display, unlike createButton, which measures the
        // root view.
        iAdContainer.getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;
        ImageSize maxImageSize = new ImageSize(width, height);
        // An uncached image means a download, so the container's progress dialog is shown;
        // handleInteractiveAd dismisses it once the container stops being empty.
        if (!DataManager.getInstance().isCached(iActionSet.ActionSetImage))
        {  // the image has to be downloaded first
            iAdContainer.getProgressDialog().show();
        }
        ImageView lImageView = iAdContainer.getImageView();

        if (null != iActionSet.ActionSetImage && iActionSet.ActionSetImage.length() >= 5)
        {


            // A cache miss also sends a status message through DataManager before the load starts.
            boolean needToDownloadMarkerImage = !DataManager.getInstance().isCached(iActionSet.ActionSetImage);
            if (needToDownloadMarkerImage)
                DataManager.getInstance().sendDataUpdateStatus("Marker image download started");
            // Universal Image Loader displays the image in the container's ImageView, fetching it
            // when it is not cached.
            ImageLoader.getInstance().displayImage(iActionSet.ActionSetImage, lImageView, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {

                }
            });
        } else
        {
            // A null or too-short image string closes the progress dialog at once.
            iAdContainer.getProgressDialog().dismiss();
        }
    }
}
