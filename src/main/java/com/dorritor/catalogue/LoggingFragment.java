/*
 * Logs each lifecycle callback verbosely under the "PUSH" tag, together with getScreenName, and
 * routes view creation through the abstract createContentView. Every override calls super first,
 * so BaseFragment's behaviour runs before the log line. Because getScreenName is called in
 * onCreate, subclasses must be able to return it before their view exists.
 */
package com.dorritor.catalogue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.dorritor.ja.catalogue.components.common.Logger;

public abstract class LoggingFragment extends BaseFragment {

    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logVerbose("PUSH",
                "onCreate: " + getScreenName());
    }

    /**
     * Subclasses build the screen's view here. It may return null, in which case the fragment has
     * no view and Android does not call onViewCreated, so BaseFragment's view setup is skipped.
     */
    @Nullable
    public abstract View createContentView(LayoutInflater inflater,
                                           @Nullable ViewGroup container,
                                           @Nullable Bundle savedInstanceState);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Logger.logVerbose("PUSH",
                "onCreateView: " + getScreenName());
        // The subclass's view is kept in rootView and handed back unchanged to the fragment
        // framework.
        rootView = createContentView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logVerbose("PUSH",
                "onDestroy: " + getScreenName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logVerbose("PUSH",
                "onDestroyView: " + getScreenName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logVerbose("PUSH",
                "onPause: " + getScreenName());
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logVerbose("PUSH",
                "onResume: " + getScreenName());
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logVerbose("PUSH",
                "onStart: " + getScreenName());
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logVerbose("PUSH",
                "onStop: " + getScreenName());
    }
}
