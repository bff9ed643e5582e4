/*
 * Runnable that dims the focus rectangle of the listener's scanner to half opacity unless that
 * scanner is finishing.
 */
package com.brilanex.app_sdk.activities;

import com.brilanex.app_sdk.R;

public final class FocusRectRunnable implements Runnable {

    public final ScannerActivityBase.FocusTouchListener listener;

    @Override
    public final void run() {
        // isFinishing is also true when no activity is attached, so a detached scanner is skipped.
        if (listener.scanner.isFinishing()) return;

        listener.scanner.mRootView.findViewById(R.id.focusRect).setAlpha(0.5f);
    }

    public FocusRectRunnable(ScannerActivityBase.FocusTouchListener focusTouchListener) {
        super();
        listener = focusTouchListener;
    }
}
