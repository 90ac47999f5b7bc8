/*
 * Makes sure a click listener runs at most once per 500 ms. Any non-null listener is wrapped so
 * the view disables itself, runs the listener, then re-enables itself 500 ms later on the main
 * thread. A disabled view dispatches no clicks, so repeated taps in that window are dropped. A
 * null listener is passed straight to the base class, which clears the click handler.
 */
package com.dorritor.ja.catalogue.components.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ClickDebounceFrameLayout extends FrameLayout {

    public ClickDebounceFrameLayout(Context context) {
        this(context, null);
    }

    public ClickDebounceFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickDebounceFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        if (listener != null) {
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling comes before the listener runs. A listener that calls setEnabled
                    // itself is still overridden by the re-enable 500 ms later.
                    setEnabled(false);
                    listener.onClick(v);
                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            setEnabled(true);
                        }
                    };
                    handler.postDelayed(runnable, 500);
                }
            });
        }
        else {
            super.setOnClickListener(listener);
        }
    }
}
