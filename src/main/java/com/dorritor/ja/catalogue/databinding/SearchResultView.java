/*
 * Holds the result-count line above the item-search results; the stored message is written to the
 * text view on every set and can be read back later.
 */
package com.dorritor.ja.catalogue.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.dorritor.de2.catalogue.R;

/** Binding of view_item_search_result_header: the result-count line of the item search. */
public class SearchResultView extends SimpleBinding {
    @NonNull public final TextView resultMessageText;
    @Nullable private String mResultMessage;

    public SearchResultView(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        resultMessageText = root.findViewById(R.id.resultMessageText);
    }

    public void setResultMessage(@Nullable String resultMessage) {
        mResultMessage = resultMessage;
        executeBindings();
    }

    @Nullable
    public String getResultMessage() {
        // Returns the last value passed to setResultMessage, null before any call, not the text
        // view's current content.
        return mResultMessage;
    }

    @Override
    protected void executeBindings() {
        text(resultMessageText, mResultMessage);
    }
}
