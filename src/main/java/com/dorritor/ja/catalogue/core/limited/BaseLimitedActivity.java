/*
 * Shared behaviour of the launch-gate screens: each uses the modal layout, refuses back
 * navigation, and hands the two menu ids straight to the subclass's onResultReceived, leaving all
 * other items to BaseActivity. hasAgreement lets a subclass decide whether the agreement step
 * still has to run, based on the cached Start data and the stored shown flag.
 */
package com.dorritor.ja.catalogue.core.limited;

import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.ja.catalogue.components.limited_webview.agreement.AgreementActivity;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;

/**
 * Base of the launch-gate screens (tutorial, agreement, login). They show a web page in
 * R.id.mainContents and offer menu item 100 or 101, whose id is handed to onResultReceived.
 * Links asking for a push open as modals here.
 */
public abstract class BaseLimitedActivity extends BaseActivity {

    /** Called with the id of the selected menu item (100 or 101). */
    protected abstract void onResultReceived(int requestCode);

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modal;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == 100 || id == 101) {
            onResultReceived(id);
            // Returning true marks the item as handled, so BaseActivity never acts on these ids as
            // well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isBackAllowed() {
        // Back is refused on every gate screen, and a subclass that needs it has to override this.
        return false;
    }

    /** True when Start names an agreement page that has not been shown yet. */
    protected boolean hasAgreement() {
        // With no cached Start yet, the answer is false and the agreement step is skipped; an
        // empty agreement_url also gives false.
        Start start = MobileAppModel.getInstance().getCachedStart();
        return start != null && !TextUtils.isEmpty(start.get("agreement_url"))
                && !AgreementActivity.isAgreementShown(getApplicationContext());
    }
}
