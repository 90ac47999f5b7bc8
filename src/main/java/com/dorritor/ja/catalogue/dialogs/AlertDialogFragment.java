/*
 * Builds a small confirmation panel in code and shows it without blocking the rest of the screen.
 * A factory stores message, labels, gravity and request code in the arguments and keeps the
 * navigator and dismiss listener in fields; showDialog then hands the panel to the navigator. A
 * button tap reports its result to the listener once and afterwards asks the navigator, through
 * dismissModelessDialogIfMatches, to remove this panel. An optional view-state listener hears when
 * the panel's view is created and destroyed.
 */
package com.dorritor.ja.catalogue.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dorritor.catalogue.presentation.TransitionManager;

import java.lang.ref.WeakReference;

/**
 * A modeless confirmation panel: shown in the activity's R.id.modelessDialogHolder through the
 * navigator (one at a time), with a message and up to two buttons. The positive button reports 1,
 * the negative one 0; the panel then removes itself.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Argument keys; build and onCreateView must use the same ones.
     */
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_GRAVITY = "gravity";
    private static final String ARG_REQUEST_CODE = "request_code";

    public interface OnDialogDismissListener {
        void onDismiss(int result);
    }

    public interface ViewStateListener {
        void onViewStateChanged(ViewState state);

        enum ViewState {
            ViewCreated,
            ViewDestroyed,
        }
    }

    /**
     * Weak so the panel does not keep the navigator alive; it starts empty, so an instance not
     * made by build has no navigator, and both showDialog and the buttons' removal step do
     * nothing.
     */
    private WeakReference<TransitionManager> navigatorRef = new WeakReference<>(null);
    @Nullable
    private OnDialogDismissListener dismissListener;
    @Nullable
    private ViewStateListener viewStateListener;

    /**
     * Needed by the fragment framework; the navigator and the listener are not in the arguments,
     * so an instance created this way has neither.
     */
    public AlertDialogFragment() {
    }

    public static AlertDialogFragment newInstance(@NonNull TransitionManager navigator, @Nullable String message,
            @Nullable String positiveLabel, @Nullable String negativeLabel, @Nullable OnDialogDismissListener l) {
        // Uses request code 0 and aligns the message to the start.
        return build(navigator, message, positiveLabel, negativeLabel, Gravity.START, 0, l);
    }

    /** The request code is kept with the panel to tell panels apart. */
    public static AlertDialogFragment newInstanceWithRequestCode(@NonNull TransitionManager navigator,
            @Nullable String message, @Nullable String positiveLabel, @Nullable String negativeLabel,
            int requestCode, @Nullable OnDialogDismissListener l) {
        return build(navigator, message, positiveLabel, negativeLabel, Gravity.START, requestCode, l);
    }

    /** gravity positions the message inside the panel. */
    public static AlertDialogFragment create(@NonNull TransitionManager navigator, @Nullable String message,
            @Nullable String positiveLabel, @Nullable String negativeLabel, int gravity,
            @Nullable OnDialogDismissListener l) {
        // Like newInstance but with a caller-chosen gravity, e.g. Gravity.CENTER to centre the
        // message.
        return build(navigator, message, positiveLabel, negativeLabel, gravity, 0, l);
    }

    /**
     * Every public factory ends here, so all panels carry the same five arguments.
     */
    private static AlertDialogFragment build(@NonNull TransitionManager navigator, @Nullable String message,
            @Nullable String positiveLabel, @Nullable String negativeLabel, int gravity, int requestCode,
            @Nullable OnDialogDismissListener l) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveLabel);
        args.putString(ARG_NEGATIVE, negativeLabel);
        args.putInt(ARG_GRAVITY, gravity);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        dialog.setArguments(args);
        dialog.navigatorRef = new WeakReference<>(navigator);
        dialog.dismissListener = l;
        return dialog;
    }

    public int getRequestCode() {
        // 0 when the panel has no arguments, the same value as from the factories that take no
        // code.
        return getArguments() != null ? getArguments().getInt(ARG_REQUEST_CODE) : 0;
    }

    public void setViewStateListener(@Nullable ViewStateListener l) {
        viewStateListener = l;
    }

    /** Puts the panel into the modeless holder, replacing any panel shown there. */
    public void showDialog() {
        TransitionManager navigator = navigatorRef.get();
        if (navigator != null) {
            navigator.showModelessFragment(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // An empty Bundle stands in for missing arguments, so the panel still builds, with no
        // message and no buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout panel = new LinearLayout(inflater.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(inflater.getContext());
        message.setText(args.getString(ARG_MESSAGE));
        // Falls back to Gravity.START when no gravity was stored.
        message.setGravity(args.getInt(ARG_GRAVITY, Gravity.START));
        panel.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(inflater.getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // The negative button is added first, so it sits on the left and the positive one on the
        // right; a null label leaves that button out, and with both null the panel has no button
        // that removes it.
        addButton(buttons, args.getString(ARG_NEGATIVE), 0);
        addButton(buttons, args.getString(ARG_POSITIVE), 1);
        panel.addView(buttons);
        return panel;
    }

    private void addButton(@NonNull LinearLayout parent, @Nullable String label, final int result) {
        if (label == null) return;
        Button button = new Button(parent.getContext());
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is taken and cleared before it is called, so a second tap on either
                // button reports nothing more.
                OnDialogDismissListener l = dismissListener;
                dismissListener = null;
                if (l != null) {
                    l.onDismiss(result);
                }
                TransitionManager navigator = navigatorRef.get();
                if (navigator != null) {
                    // Removal comes only after the result has been reported.
                    navigator.dismissModelessDialogIfMatches(AlertDialogFragment.this);
                }
            }
        });
        // Width 0 with weight 1 makes the buttons share the row equally, e.g. two buttons get half
        // the width each.
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Told after the base class has handled the new view.
        if (viewStateListener != null) {
            viewStateListener.onViewStateChanged(ViewStateListener.ViewState.ViewCreated);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewStateListener != null) {
            viewStateListener.onViewStateChanged(ViewStateListener.ViewState.ViewDestroyed);
        }
    }
}
