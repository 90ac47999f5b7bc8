/*
 * Holds the check-in screen's views for its owner, which drives the list, the refresh layout and
 * the check-out button directly. Only the subject line is bound, through a setter that stores the
 * text and redraws it at once.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of fragment_check_in: subject line, store list with pull-to-refresh, check-out button. */
public class CheckInBinding extends SimpleBinding {
    @NonNull public final TextView subjectText;
    @NonNull public final SwipeRefreshLayout refreshLayout;
    @NonNull public final ListView listView;
    @NonNull public final View checkOutButton;
    @Nullable private String mSubject;

    public CheckInBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        subjectText = root.findViewById(R.id.subjectText);
        refreshLayout = root.findViewById(R.id.refreshLayout);
        listView = root.findViewById(R.id.listView);
        checkOutButton = root.findViewById(R.id.checkOutButton);
    }

    public void setSubject(@Nullable String subject) {
        mSubject = subject;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        // The subject is the only value applied here; nothing in this pass touches the list or the
        // button.
        text(subjectText, mSubject);
    }
}
