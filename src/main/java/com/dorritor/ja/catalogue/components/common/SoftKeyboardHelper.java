/*
 * Guesses whether the soft keyboard is open from how much of the window height the visible display
 * frame leaves out.
 */
package com.dorritor.ja.catalogue.components.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;

/** Tells whether the soft keyboard is shown, from the gap between the content root and its visible frame. */
public class SoftKeyboardHelper {

    /**
     * Gaps at or below this height count as system bars, not a keyboard.
     */
    private static final int THRESHOLD_DP = 100;

    private final Context mContext;
    /**
     * Reused on every check to avoid allocating a Rect each time.
     */
    private final Rect mFrame = new Rect();

    public SoftKeyboardHelper(@NonNull Context context) {
        mContext = context;
    }

    public boolean isKeyboardVisible() {
        // Only an Activity has a content view to measure; other contexts report false.
        if (!(mContext instanceof Activity)) {
            return false;
        }
        final View root = ((Activity) mContext).findViewById(android.R.id.content);
        if (root == null) {
            return false;
        }
        final View top = root.getRootView();
        top.getWindowVisibleDisplayFrame(mFrame);
        // Example: a 2000 px window with a 1200 px visible frame hides 800 px; at density 2.625
        // the threshold is 262.5 px, so the keyboard counts as shown.
        final int hidden = top.getHeight() - mFrame.height();
        final float density = mContext.getResources().getDisplayMetrics().density;
        return hidden > THRESHOLD_DP * density;
    }
}
