/*
 * Applies the controller's brightness level to the activity behind its context and schedules the
 * restore; savedParams and originalBrightness are kept here for BrightnessRestoreTask to read.
 */
package com.dorritor.ja.catalogue.components.common;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

class BrightnessTask implements Runnable {
    public float originalBrightness;
    WindowManager.LayoutParams savedParams;
    final BrightnessController controller;

    BrightnessTask(final BrightnessController controller) {
        this.controller = controller;
    }

    /**
     * Removes one ContextThemeWrapper layer that is not itself an activity; a context wrapped more
     * deeply stays a wrapper, and run then does nothing.
     */
    final Context unwrapActivityContext(Context context) {
        if (context instanceof ContextThemeWrapper && (context instanceof Activity) == false)
            return ((ContextThemeWrapper) context).getBaseContext();
        return context;
    }

    @Override
    public void run() {
        final var context = unwrapActivityContext(controller.context);
        if (context instanceof Activity) {
            // Set only when a restore task is posted to clear it again.
            controller.active = true;
            final Window window = ((Activity) context).getWindow();
            savedParams = window.getAttributes();
            originalBrightness = savedParams.screenBrightness;
            // Converts percent to the 0 to 1 window scale: 100 gives 1.0 and 50 gives 0.5.
            float value = (float) (0.01 * controller.brightnessLevel);
            // A level of 0 is raised to 0.01, keeping the window above the darkest setting.
            if (value == 0)
                value = 0.01f;
            savedParams.screenBrightness = value;
            window.setAttributes(savedParams);
            // Seconds become milliseconds, e.g. 5 gives 5000.
            controller.handler.postDelayed(new BrightnessRestoreTask(this), controller.restoreDelaySeconds * 1000);
        }
    }
}
