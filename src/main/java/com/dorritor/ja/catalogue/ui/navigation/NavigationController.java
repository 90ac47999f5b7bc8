/*
 * Keeps a screen's title in its fragment's NavigationState and copies it to the activity's title
 * view. bind and setTitle update the state, then apply writes it. The write happens only when
 * getTitleView finds a resumed fragment in a BaseActivity and release has not been called.
 */
package com.dorritor.ja.catalogue.ui.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseActivity;
import com.dorritor.catalogue.BaseFragment;

import java.lang.ref.WeakReference;

/**
 * Shows one screen's title in the hosting BaseActivity's toolbar. The state lives in the
 * fragment's NavigationState, so a demanded title survives view re-creation. The toolbar is only
 * touched while the fragment is resumed and the controller is bound.
 */
public class NavigationController {

    /** Implemented by screens that react when their tab or page becomes visible. */
    public interface TabChangeListener {
        void onVisible();
    }

    /**
     * Weak, so the controller does not keep a destroyed fragment alive; once the reference is
     * cleared, every method does nothing.
     */
    private final WeakReference<BaseFragment> fragmentRef;
    /**
     * Set by release and cleared again by bind, so a bound controller can be reused.
     */
    private boolean released;

    public NavigationController(@NonNull BaseFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Applies the screen title: a demanded title stays; otherwise a "title" link parameter
     * (scheme:title or scheme:*_title), else the given default.
     */
    public void bind(@Nullable Bundle args, @Nullable String title) {
        released = false;
        NavigationState state = getState();
        if (state == null) return;
        // A demanded title, such as one set through setTitle(title, DEMANDED), is kept even when
        // args carry a title.
        if (state.getTitleStatus() != NavigationState.TitleStatus.DEMANDED) {
            String argTitle = findTitle(args);
            state.setTitle(argTitle != null ? argTitle : title);
        }
        apply();
    }

    /**
     * Same as bind, including clearing the released flag.
     */
    public void setTitle(@Nullable Bundle args, @Nullable String title) {
        bind(args, title);
    }

    public void setTitle(@Nullable String title, @NonNull NavigationState.TitleStatus status) {
        NavigationState state = getState();
        if (state == null) return;
        state.setTitle(title);
        // Unlike bind, this overwrites the title and status unconditionally, so passing DEFAULT
        // lets a later bind replace the title again.
        state.setTitleStatus(status);
        apply();
    }

    public void setVisible(boolean visible) {
        NavigationState state = getState();
        if (state == null) return;
        // The visibility is stored even when the view is unavailable. apply sets only the text, so
        // visibility reaches the view only through this call.
        state.setTitleVisible(visible);
        TextView titleView = getTitleView();
        if (titleView != null) {
            titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void release() {
        released = true;
    }

    @Nullable
    private static String findTitle(@Nullable Bundle args) {
        // The lookup order is scheme:title, then the first String value under a scheme:*_title key
        // in the bundle's key order (for example scheme:page_title), then a plain title argument;
        // it returns null if none is found.
        if (args == null) return null;
        String title = args.getString("scheme:title");
        if (title != null) return title;
        for (String key : args.keySet()) {
            if (key.startsWith("scheme:") && key.endsWith("_title")) {
                Object value = args.get(key);
                if (value instanceof String) return (String) value;
            }
        }
        return args.getString("title");
    }

    @Nullable
    private NavigationState getState() {
        BaseFragment fragment = fragmentRef.get();
        if (fragment == null) return null;
        NavigationState state = fragment.getNavigationState();
        // The state is created and attached on first use, so later calls share one object.
        if (state == null) {
            state = new NavigationState();
            fragment.setNavigationState(state);
        }
        return state;
    }

    @Nullable
    private TextView getTitleView() {
        BaseFragment fragment = fragmentRef.get();
        if (released || fragment == null || !fragment.isResumed()) return null;
        Activity activity = fragment.getActivity();
        return activity instanceof BaseActivity ? ((BaseActivity) activity).getTitleView() : null;
    }

    private void apply() {
        TextView titleView = getTitleView();
        NavigationState state = getState();
        if (titleView != null && state != null) {
            titleView.setText(state.getTitle());
        }
    }
}
