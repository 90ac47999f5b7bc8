/*
 * Base for modal coupon screens. On a fresh start it takes the CouponViewModel from the launching
 * intent's "coupon_view_model" extra. finishWithResult ends the screen with result code 102 and an
 * intent whose action is the given key.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseActivity;
import com.dorritor.ja.catalogue.components.common.InstanceState;

public abstract class CouponModalActivity extends BaseActivity {

    @InstanceState
    private CouponViewModel couponViewModel;

    @Nullable
    public CouponViewModel getCouponViewModel() {
        return couponViewModel;
    }

    void finishWithResult(@NonNull final String resultKey, @Nullable final Bundle result) {
        // Callers tell results apart by the intent action; the optional bundle is carried under
        // the "result" extra.
        final Intent data = new Intent(resultKey);
        if (result != null) {
            data.putExtra("result", result);
        }
        setResult(102, data);
        finish();
    }

    @Override
    protected boolean isMenuItemAvailable(final int menuItemId) {
        return menuItemId == 0;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modal;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is read only when savedInstanceState is null, so a recreated activity does not
        // take it from the intent again; a missing extra leaves the field null.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            final Parcelable parcelable = intent.getParcelableExtra("coupon_view_model");
            if (parcelable != null) {
                couponViewModel = (CouponViewModel) parcelable;
            }
        }
    }
}
