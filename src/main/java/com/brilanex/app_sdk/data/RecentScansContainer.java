/*
 * Process-wide list of recently scanned markers, newest first, loaded from its serialized file on
 * the first getInstance and shared by every caller. mLastViewed indexes the list and is reset to 0
 * whenever it would fall outside it. Only replace and clear write the file. add, remove and
 * setLastViewed change memory until something saves.
 */
package com.brilanex.app_sdk.data;

import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;

import java.util.LinkedList;

@SuppressWarnings({"SameParameterValue", "DanglingJavadoc"})
public class RecentScansContainer extends PersistentObject<RecentScansContainer> {

    private static RecentScansContainer mInstance;
    @SuppressWarnings("SpellCheckingInspection") private static final long serialVersionUID = -8660598418200674683L;

    private LinkedList<RecentScansAppPlugMarker> mList;
    private int mLastViewed = 0;

    // Wraps a copy of a marker together with a slot for an updated version of it.
    public static class RecentScansAppPlugMarker extends AppPlugMarker {
        public AppPlugMarker UpdatedMarker;
        public RecentScansAppPlugMarker(AppPlugMarker data) {
            copy(data);
        }
    }

    private RecentScansContainer() {
    }

    public static RecentScansContainer getInstance() {
        if (mInstance == null) {
            // mInstance is assigned before init, so init's own getInstance call returns it instead
            // of creating another instance.
            mInstance = new RecentScansContainer();
            mInstance.init();
        }

        return mInstance;
    }

    private void init() {
        getInstance().load();
    }

    @Override
    public synchronized void copy(RecentScansContainer data) {
        // When there is no file, or it failed to read, the container starts with an empty list.
        if (data == null) {
            mList = new LinkedList<>();
            mLastViewed = 0;
        } else {
            mList = data.mList;
            mLastViewed = data.mLastViewed;
        }
    }

    // Matches AppPlugMarkerID case-insensitively and returns the first hit, or null.
    public synchronized RecentScansAppPlugMarker getByID(String ID) {
        for (RecentScansAppPlugMarker md : mList)
            if (ID.equalsIgnoreCase(md.AppPlugMarkerID))
                return md;
        return null;
    }

    public synchronized RecentScansAppPlugMarker getByMarkerID(String markerID) {
        for (RecentScansAppPlugMarker md : mList)
            if (markerID.equalsIgnoreCase(md.MarkerID))
                return md;
        return null;
    }

    // Swaps the first equal entry in place, keeping its position, then saves even when nothing
    // matched.
    public synchronized void replace(RecentScansAppPlugMarker md) {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).equals(md)) {
                mList.remove(i);
                mList.add(i, md);
                break;
            }
        }

        save(GlobalData.getInstance().getContext());
    }

    // Clamps lazily, so with 3 entries a stored 5 reads back as 0, and an empty list always gives
    // 0.
    public synchronized int getLastViewed() {
        if (mLastViewed >= mList.size()) {
            mLastViewed = 0;
        }
        return mLastViewed;
    }

    public synchronized void setLastViewed(int lastViewed) {
        mLastViewed = lastViewed >= mList.size() ? 0 : lastViewed;
    }

    // Moves an equal entry to the front rather than duplicating it, and points last-viewed at it.
    public synchronized void add(RecentScansAppPlugMarker md) {
        remove(md);
        mList.addFirst(md);
        mLastViewed = 0;
    }

    public synchronized void remove(RecentScansAppPlugMarker md) {
        for (int i = 0, s = mList.size(); i < s; i++) {
            if (mList.get(i).equals(md)) {
                mList.remove(i);
                return;
            }
        }
    }

    public synchronized RecentScansAppPlugMarker get(int index) {
        return mList.get(index);
    }

    public synchronized void clear() {
        mList.clear();
        mLastViewed = 0;
        save(GlobalData.getInstance().getContext());
    }

    public synchronized int size() {
        return mList.size();
    }

    public synchronized boolean isEmpty() {
        return mList.size() == 0;
    }
}
