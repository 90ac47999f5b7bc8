/*
 * Raises the current activity window's brightness for a limited time and then puts it back.
 * setBrightness stores the context, percent and seconds on this object and runs a BrightnessTask,
 * which reads those fields, applies the level and posts a BrightnessRestoreTask on the main-looper
 * handler. While active is true, new requests are ignored.
 */
package com.dorritor.ja.catalogue.components.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

public class BrightnessController {
    public int brightnessLevel;
    public int restoreDelaySeconds;

    Context context;

    boolean active = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task = new BrightnessTask(this);

    @NonNull
    public static BrightnessController getInstance() {
        return MainApplication.getInstance().getSingleton(BrightnessController.class);
    }

    public void applyTemporaryBrightness(Context context) {
        // A value of 0 or less here makes setBrightness do nothing.
        int seconds = MobileAppModel.getInstance().getCachedStart().getInt("temporary_screen_bright_in_sec");
        this.setBrightness(context, 100, seconds);
    }

    public void setBrightness(Context context, int nPercent, int nSeconds) {
        if (active || nSeconds <= 0)
            return;

        this.context = context;
        this.brightnessLevel = nPercent;
        this.restoreDelaySeconds = nSeconds;

        this.task.run();
    }
}
