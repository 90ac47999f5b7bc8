/*
 * Base for the hand-written view bindings in this package: subclasses look up views in their
 * constructor, keep their variables in fields and put every view update into executeBindings,
 * which setters, invalidateAll and model-change callbacks all call directly.
 */
package com.dorritor.ja.catalogue.databinding;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Base of the hand-written bindings. Setters store their variable and call
 * {@link #executeBindings()} at once, so views are up to date without executePendingBindings.
 * Observed models (registered with updateRegistration) re-apply on every change.
 */
public abstract class SimpleBinding extends ViewDataBinding {
    protected SimpleBinding(@Nullable DataBindingComponent component, @NonNull View root, int observedFields) {
        super(component, root, observedFields);
        // Tags the root view with this binding, as ViewDataBinding expects, so the binding can be
        // found again from its root.
        setRootTag(root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        executeBindings();
    }

    @Override
    public boolean hasPendingBindings() {
        // Nothing is ever queued, because every change is applied when it happens.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // Variables cannot be set by id; false tells the caller nothing was taken, so the
        // subclasses' typed setters are the only way in.
        return false;
    }

    /** An observed model changed: re-apply at once on the main thread, else post it there. */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executeBindings();
        } else {
            getRoot().post(this::executeBindings);
        }
        // False means the base class asks for no extra rebind, since the change has already been
        // applied or posted.
        return false;
    }

    /** Sets a text when the view exists; null shows nothing. */
    protected static void text(@Nullable View view, @Nullable CharSequence text) {
        // A view that is not a TextView is ignored as well.
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    protected static void visible(@Nullable View view, boolean visible) {
        // Hidden views use GONE, so they give up their layout space.
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
