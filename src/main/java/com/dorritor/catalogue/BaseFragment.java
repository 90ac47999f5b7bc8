/*
 * Base class for screens hosted by a BaseActivity. It saves and restores the @InstanceState fields
 * through AutoStateHelper in onSaveInstanceState and onCreate. It creates a NavigationController
 * on demand, binds it in each onResume and releases it in onPause, so a controller exists only
 * while the screen is resumed. onDestroyView sets needRestorePush, so that when a pushed screen's
 * view is rebuilt, onCreateAnimation swaps one qualifying enter animation for a no-op one.
 * lifecycleDelegate registers its back-stack listener in onViewCreated, unregisters it in
 * onDestroyView, and receives calls from onStartLoading and onResumeDelegate.
 */
package com.dorritor.catalogue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.AutoStateHelper;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.catalogue.presentation.NavigationHost;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.ui.navigation.NavigationController;
import com.dorritor.ja.catalogue.ui.navigation.NavigationState;

public abstract class BaseFragment extends Fragment implements NavigationHost {

    public interface ItemViews {
        View.OnClickListener getClickListener();
        Drawable getDrawable();
    }

    /**
     * Saved with the instance state and set from outside through setTransitionPushed.
     * onCreateAnimation needs it to be true before it will skip the enter animation after the view
     * is recreated.
     */
    @InstanceState private boolean transitionPushed;
    /**
     * Set on every onDestroyView and cleared once an enter animation has been replaced, so the
     * skip happens at most once for each view recreation.
     */
    @InstanceState private boolean needRestorePush;
    @InstanceState private NavigationState navigationState;
    /**
     * Set only by markLoaded and kept across recreation through the saved state, so a restored
     * screen still reports its data as loaded.
     */
    @InstanceState private boolean dataLoaded;
    protected GoogleAnalyticsTracker lifecycleDelegate = new GoogleAnalyticsTracker(this);
    private NavigationController navigationController;
    private boolean displayed;

    /**
     * Releases and drops the controller, so the next getController call builds a new one. When no
     * controller exists, only the null assignment runs.
     */
    private void releaseController() {
        if ( navigationController != null) {
            navigationController.release();
        }
        navigationController = null;
    }

    public void setNavigationState(@Nullable NavigationState presenter) {
        this.navigationState = presenter;
    }

    public void setTransitionPushed(boolean pushed) {
        transitionPushed = pushed;
    }

    @Override
    @Nullable
    public TransitionManager getPresenter() {
        // Unchecked cast: the host activity must be a BaseActivity, otherwise this throws
        // ClassCastException. Returns null while the fragment is detached.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) return null;
        return activity.getNavigator();
    }

    @Nullable
    public String getTitle() {
        return null;
    }

    @NonNull
    public abstract String getScreenName();

    public int getMenuResId() {
        return 0;
    }

    public Bundle getExtras() {
        return null;
    }

    @IdRes
    public int getContainerId() {
        // Unlike getPresenter, this does not check getActivity for null, so it must only be called
        // while the fragment is attached to a BaseActivity.
        return ((BaseActivity)getActivity()).getMainContainerId();
    }

    protected void onFirstShow() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the annotated fields hold their saved values before any
        // subclass code that follows its own super call.
        AutoStateHelper.restoreState(this, savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        int count = 0;
        // The parent fragment manager is only read while the fragment is added, because
        // getParentFragmentManager throws IllegalStateException when there is none. A detached
        // fragment keeps count 0.
        if (isAdded()) {
            count = getParentFragmentManager().getBackStackEntryCount();
        }

        Logger.logWarning("BaseFragment", getClass().getName() + " count>>" + count + " mNeedRestorePush>>" + needRestorePush
                + " mIsTransitionPushed>> " + transitionPushed + " transit>>" + transit + " enter>>" + enter + " nextAnim>>" + nextAnim);

        // Skip the enter animation once when a pushed view is recreated
        if (needRestorePush && transitionPushed) {
            // Example: a pushed screen whose view was rebuilt gets enter=true with transit 0, or
            // with a back stack of one or more entries, so it receives no_animation and the flag
            // clears. An exit, or a nonzero transit on an empty back stack, falls through to the
            // default animation.
            if (enter && (transit == 0 || count > 0)) {
                needRestorePush = false;
                return AnimationUtils.loadAnimation(getContext(), R.anim.no_animation);
            }
        }

        return super.onCreateAnimation( transit, enter, nextAnim);
    }

    public void onStartLoading() {
        lifecycleDelegate.onScreenShown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        needRestorePush = true;

        lifecycleDelegate.unregisterBackStackListener();
    }

    protected void onSetup() {

    }

    @Override
    public void onPause() {
        super.onPause();
        displayed = false;
        // The controller lives only while the screen is resumed. onResume recreates it through
        // bindController and getController.
        releaseController();
    }

    public void markLoaded() {
        dataLoaded = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        displayed = true;
        bindController();
        onResumeDelegate();
        // Wakes threads that wait on this fragment until it is resumed (RequiredLinkageFragment).
        synchronized (this) {
            notifyAll();
        }
    }

    protected void onResumeDelegate() {
        lifecycleDelegate.onFragmentHidden();
    }

    protected void bindController() {
        // getController creates the controller if needed before it is bound to the current
        // arguments and title. Subclasses that override this replace the binding, but onPause
        // still releases whatever getController created.
        getController().bind(getArguments(), getTitle());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AutoStateHelper.saveState(this, outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A clickable root view consumes touch events, so touches on it are not passed through to
        // views beneath it.
        view.setClickable(true);
        lifecycleDelegate.registerBackStackListener();
    }

    @Nullable
    public NavigationState getNavigationState() {
        return navigationState;
    }

    public NavigationController getController() {
        // Lazy creation: the first call after construction or after releaseController builds a new
        // controller bound to this fragment.
        if ( navigationController == null) {
            navigationController = new NavigationController(this);
        }
        return navigationController;
    }

    public void refreshOptionsMenu() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.invalidateOptionsMenu();
    }

    protected boolean isDataLoaded() {
        return dataLoaded;
    }

    public boolean isTransitionPushed() {
        return transitionPushed;
    }

    /** True while the screen is shown (between onResume and onPause). */
    public boolean isDisplayed() {
        return displayed;
    }

    /** Hook forwarded by hosting screens (see RequiredLinkageFragment); nothing by default. */
    protected void u() {
    }

    /** Hook forwarded by hosting screens (see RequiredLinkageFragment); nothing by default. */
    protected void w() {
    }

}
