/*
 * A ScrollView that passes every scroll change to an optional listener and then, when the last
 * child's bottom lines up exactly with the bottom of the visible area, calls an optional
 * bottom-reached listener. Both listeners are plain fields replaced by their setters, and null
 * turns either one off.
 */
package com.dorritor.ja.catalogue.components.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

/**
 * ScrollViewに加えて、
 * スクロールイベントと最下部到達を取得できるようにしたScrollView
 */
public class CommonScrollView extends ScrollView {

	/** スクロールリスナ */
    private OnScrollChangeListener scrollChangeListener;

    /**
     * Called each time a scroll change ends exactly at the bottom.
     */
    private OnBottomReachedListener bottomReachedListener;
    
    public CommonScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop) {
        // The superclass runs first, then the scroll listener, then the bottom check.
        super.onScrollChanged(left, top, oldLeft, oldTop);
        
        if (null != scrollChangeListener) {
            this.scrollChangeListener.onScrollChanged(this, left, top, oldLeft, oldTop);
        }

        final View view = getChildAt(getChildCount() - 1);
        // How far the last child's bottom lies below the visible bottom, for example bottom 2000,
        // height 800 and scrollY 1200 give 0.
        final int amountOfScroll = view.getBottom() - (getHeight() + getScrollY()); 

        // Only an exact 0 fires, so stopping one pixel short does not, and every later scroll
        // change that again ends at 0 fires it again.
        if (amountOfScroll == 0) {
            if (null != bottomReachedListener) {
                bottomReachedListener.onBottomReached();
            }
        }
    }

    public void setOnBottomReachedListener(final OnBottomReachedListener listener) {
        this.bottomReachedListener = listener;
    }

    /**
     * スクロールイベント通知
     * 
     * @param listener
     *            #onScrollChangedリスナ
     */
    public void setOnScrollChangeListener(final OnScrollChangeListener listener) {
        this.scrollChangeListener = listener;
    }

    /**
     * ScrollView#onScrollChangedのイベントを通知するためのListener
     */
    public interface OnScrollChangeListener {
         /**
         * スクロール時のイベントを検出する
         * @param scrollView スクロールしたView
         * @param left スクロール後の左位置
         * @param top スクロール後の上位置
         * @param oldLeft 変更前の左位置
         * @param oldTop 変更前の上位置
         */
        public void onScrollChanged(@NonNull final CommonScrollView scrollView, final int left, final int top,
                                    final int oldLeft, final int oldTop);

    }

    public interface OnBottomReachedListener {
        public void onBottomReached();
    }
}
