/*
 * Checks whether the app-review prompt is due and shows it as a two-button dialog. The answer is
 * written back to preferences as the next state together with a timestamp, and result 1 also opens
 * the app's store page through the navigator. The application-wide show-review flag is cleared
 * both when the dialog opens and when it closes.
 */
package com.dorritor.ja.catalogue.helpers.review;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.dialogs.DialogHelper;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

/**
 * The prompt asking the shopper to review the app. Preference "app_reviews_show" is its state
 * (1 = due; see StartupManager.updateReviewPrompt). After the prompt the state is 4 when the
 * shopper went to the store page and 3 when declined; both wait "app_reviews_pending_day" days
 * from "app_reviews_pending".
 */
public class AppReviewPrompt {

    private final Context context;
    @Nullable
    private final TransitionManager navigator;

    public AppReviewPrompt(@NonNull Context context, @Nullable TransitionManager navigator) {
        // Only the application context is kept; the activity is passed to show and used there only
        // for its package name.
        this.context = context.getApplicationContext();
        this.navigator = navigator;
    }

    public boolean isNeeded() {
        // Both state 1 and loaded start data are needed; any other state, including the default 0,
        // means no prompt.
        return new AppPreferences(context).getInt("app_reviews_show", 0) == 1
                && MobileAppModel.getInstance().getCachedStart() != null;
    }

    /** Shows the prompt; showing and answering it both meet the need that StartupManager flags. */
    public void show(@NonNull final Activity activity) {
        MainApplication.getInstance().setNeedShowAppReview(false);
        BaseBindingResources res = new BaseBindingResources();
        DialogHelper.openDialog(navigator, res.get("app_review_message"), res.message_ok, res.message_cancel,
                new DialogHelper.DismissListener() {
                    @Override
                    public void onDismiss(int result) {
                        MainApplication.getInstance().setNeedShowAppReview(false);
                        AppPreferences prefs = new AppPreferences(context);
                        // Result 1 stores state 4 and any other result stores 3. Both store the
                        // current time as the start of the waiting period, and apply writes
                        // asynchronously.
                        prefs.edit().putInt("app_reviews_show", result == 1 ? 4 : 3)
                                .putLong("app_reviews_pending", System.currentTimeMillis()).apply();
                        // Without a navigator the state is still saved, but no store page opens.
                        if (result == 1 && navigator != null) {
                            navigator.openViewUrl("market://details?id=" + activity.getPackageName());
                        }
                    }
                });
    }
}
