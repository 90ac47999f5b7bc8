/*
 * Modal activity that hosts ReAgreementFragment in its main content area. launchForResult starts
 * it with the navigator's request code for this class, so the caller can match the result. Back
 * presses are swallowed and no menu items are available, so the screen can be closed by the agree
 * button or by a successful unlink.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;

public class ReAgreementActivity extends BaseActivity {

    @Override
    protected void onStop() {
        super.onStop();
    }

    static public void launchForResult(@NonNull BaseActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), ReAgreementActivity.class);
        activity.startActivityForResult(intent, activity.getNavigator().getRequestCode(ReAgreementActivity.class));
    }

    @Override
    protected boolean isMenuItemAvailable(int menuItemId) {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modal;
    }

    @Override
    public void onBackPressed() {
        // 戻るボタンを無効にする
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReAgreementFragment fragment = new ReAgreementFragment();
        // A new fragment replaces the content on every creation, including after recreation.
        getNavigator().replaceFragmentInTab(R.id.mainContents, fragment);
    }
}
