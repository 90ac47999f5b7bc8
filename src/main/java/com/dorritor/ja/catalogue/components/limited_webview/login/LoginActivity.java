/*
 * Runs the account-linkage web page in a limited activity and records in AppPreferences that it
 * has been shown. It is started for a result through launchForResult, with a request code the
 * navigator assigns to this class, and opens on a LinkageFragment. The "login.shown" flag is set,
 * and the activity finishes, on any received result. The flag is also set when back is pressed and
 * the web view cannot go back. On every stop it asks AccountModel for linkage information and
 * ignores the outcome.
 */
package com.dorritor.ja.catalogue.components.limited_webview.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.generic_webview.WebViewFragment;
import com.dorritor.ja.catalogue.core.limited.BaseLimitedActivity;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;
import com.dorritor.ja.catalogue.models.api.account.Linkage;

/**
 * Show linkage screen on webview
 */
public class LoginActivity extends BaseLimitedActivity {

    public static boolean isLoginShown(@NonNull Context context) {
        AppPreferences prefs = new AppPreferences(context);
        return prefs.getBoolean("login.shown", false);
    }

    public static void launchForResult(@NonNull BaseActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        // The navigator maps the class to its request code, so callers need not know the number.
        activity.startActivityForResult(intent, activity.getNavigator().getRequestCode(LoginActivity.class));
    }

    @Override
    protected void onResultReceived(int requestCode) {
        // Mark the linkage screen as shown so it is not presented again.
        AppPreferences prefs = new AppPreferences(getApplicationContext());
        prefs.edit().putBoolean("login.shown", true).apply();
        finish();
    }

    @Override
    public void onBackPressed() {
        WebViewFragment fragment = (WebViewFragment) getNavigator().findFragmentById(R.id.mainContents);
        // When canGoBackInWebView is true, the press ends here and the activity stays open.
        // Otherwise the flag is stored before the activity closes.
        if (fragment.canGoBackInWebView()) {
            return;
        }

        AppPreferences prefs = new AppPreferences(getApplicationContext());
        // Leaving with back counts as shown, so the linkage page is not offered again on the next
        // check of isLoginShown.
        prefs.edit().putBoolean("login.shown", true).apply();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getNavigator().replaceFragmentInTab(R.id.mainContents, new LinkageFragment());
    }

    @Override
    protected boolean isMenuItemAvailable(int id) {
        // Only menu item 101 is offered, whatever page is showing.
        return id == 101;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Request linkage information; the result is not used here
        AccountModel.getInstance().getLinkage(new ApiCallback<Linkage[]>() {
            @Override
            public void onSuccess(@NonNull Linkage[] objects) {
                // Deliberately ignore linkage information
            }

            @Override
            public void onError(int status, @Nullable Linkage[] objects) {
                // Deliberately ignore errors
            }
        });
    }
}
