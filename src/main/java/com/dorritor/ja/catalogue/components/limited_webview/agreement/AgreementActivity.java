/*
 * Hosts the agreement web page in a limited activity and records in AppPreferences when the user
 * has moved past it. The activity opens on an AgreementFragment. While that fragment is on screen,
 * back and the menu are blocked, and back is also blocked on a LinkageFragment. When request code
 * 100 arrives after the agreement page has been left, the agreement and login flags are both
 * stored as true and the activity finishes. isAgreementShown reads that same flag.
 */
package com.dorritor.ja.catalogue.components.limited_webview.agreement;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.limited_webview.login.LinkageFragment;
import com.dorritor.ja.catalogue.core.limited.BaseLimitedActivity;

public class AgreementActivity extends BaseLimitedActivity {

    public static boolean isAgreementShown(@NonNull Context context) {
        AppPreferences prefs = new AppPreferences(context);
        return prefs.getBoolean("agreement.shown", false);
    }

    @Override
    protected void onResultReceived(int requestCode) {

        // Only request code 100 is handled, the same id that isMenuItemAvailable allows.
        if (requestCode != 100) {
            return;
        }

        // Stay open while the agreement screen is shown.
        Fragment fragment = getNavigator().findFragmentById(R.id.mainContents);
        if (fragment instanceof AgreementFragment) {
            return;
        }

        // Past the agreement page: the agreement and the login count as shown.
        AppPreferences prefs = new AppPreferences(getApplicationContext());
        // Both keys are written in one edit and applied asynchronously, so
        // LoginActivity.isLoginShown reports true as well afterwards.
        prefs.edit().putBoolean("login.shown", true).putBoolean("agreement.shown", true).apply();

        finish();
    }

    @Override
    public void onBackPressed() {

        Fragment fragment = getNavigator().findFragmentById(R.id.mainContents);

        // If agreement fragment is shown, back from the activity is not allowed
        if (fragment instanceof AgreementFragment) {
            return;
        }

        // If linkage fragment is shown, back is not allowed either
        if (fragment instanceof LinkageFragment) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AgreementFragment fragment = new AgreementFragment();
        // Replaces the argument bundle built by the AgreementFragment constructor with the
        // launching intent's extras.
        fragment.setArguments(getIntent().getExtras());
        getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
    }

    @Override
    protected boolean isMenuItemAvailable(int id) {
        Fragment fragment = getNavigator().findFragmentById(R.id.mainContents);
        // False for every id while the agreement is shown; otherwise only id 100 is available.
        return !(fragment instanceof AgreementFragment)
                && (id == 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
