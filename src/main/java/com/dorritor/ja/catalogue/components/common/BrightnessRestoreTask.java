/*
 * Runs after the delay posted by BrightnessTask: it writes the saved original brightness back into
 * the same LayoutParams object, reapplies it to the activity window and clears active so the
 * controller accepts new requests.
 */
package com.dorritor.ja.catalogue.components.common;

import android.app.Activity;
import android.content.Context;

class BrightnessRestoreTask implements Runnable {
    final BrightnessTask brightnessTask;

    BrightnessRestoreTask(BrightnessTask brightnessTask) {
        this.brightnessTask = brightnessTask;
    }

    @Override
    public void run() {
        brightnessTask.savedParams.screenBrightness = brightnessTask.originalBrightness;
        final Context context = brightnessTask.controller.context;
        ((Activity) brightnessTask.unwrapActivityContext(context)).getWindow().setAttributes(brightnessTask.savedParams);
        brightnessTask.controller.active = false;
    }
}
