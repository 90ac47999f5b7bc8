/*
 * Shows include-area tiles as pages of a ViewPager that advance by themselves every five seconds
 * while started. Attaching to a window registers the banner with IncludeAreaBannerManager and asks
 * it to start the banner; detaching stops it and unregisters it, so a banner off screen never
 * keeps rotating. The pager sizes itself to its tallest created page.
 */
package com.dorritor.ja.catalogue.components.include_area;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;

/**
 * A paging strip of include-area tiles that turns to the next page by itself while started. It
 * registers with IncludeAreaBannerManager while attached, so the manager can start and stop all
 * banners together.
 */
public class IncludeAreaBanner extends FrameLayout {

    /**
     * Delay between automatic page turns, and before the first one.
     */
    private static final long ROTATION_INTERVAL_MS = 5000L;

    private final ViewPager mPager;
    private final int mPageCount;
    private boolean mRunning;

    /**
     * Each run posts itself again, so one start gives an endless chain until stop.
     */
    private final Runnable mRotation = new Runnable() {
        @Override
        public void run() {
            // A run already queued when stop cleared the flag ends the chain here.
            if (!mRunning) {
                return;
            }
            // Wraps to the first page: with 3 pages, page 2 moves to page 0; the true flag
            // animates the change.
            mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mPageCount, true);
            postDelayed(this, ROTATION_INTERVAL_MS);
        }
    };

    public IncludeAreaBanner(@NonNull Context context,
                             @NonNull final IncludeAreaLayout.Results.IncludeAreaColumn[] columns,
                             @NonNull final TransitionManager owner, @Nullable final String gaPageName) {
        super(context);
        // Kept apart from the adapter for start's single-page check and the wrap in the rotation.
        mPageCount = columns.length;
        mPager = new WrapContentPager(context);
        // Each banner's pager gets its own id, so several banners on one screen do not share an
        // id.
        mPager.setId(View.generateViewId());
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return columns.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Each page is built when the pager first needs it, bound to the owner for its
                // link handling.
                final IncludeAreaView page = new IncludeAreaView(container.getContext(), owner, columns[position], gaPageName);
                container.addView(page);
                // The image load is started after the page is added to the container.
                ImageLoader.getInstance().load(columns[position].img_path, page.getImageView());
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Pages leaving the pager's kept range are removed and rebuilt when needed again.
                container.removeView((View) object);
            }
        });
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Starts or resumes the automatic page rotation. */
    public void start() {
        // Refusing a second start keeps a single rotation chain, which would otherwise turn pages
        // twice as often; with 0 or 1 page nothing rotates, which also keeps the modulo away from
        // zero.
        if (mRunning || mPageCount < 2) {
            return;
        }
        mRunning = true;
        postDelayed(mRotation, ROTATION_INTERVAL_MS);
    }

    /** Stops the rotation. */
    public void stop() {
        mRunning = false;
        // Removing the queued run stops the chain at once instead of on its next tick.
        removeCallbacks(mRotation);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IncludeAreaBannerManager.getInstance().addBannerView(this);
        // The manager decides whether the banner actually starts.
        IncludeAreaBannerManager.getInstance().startBanner(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopped before unregistering, so no rotation stays queued on a detached view.
        stop();
        IncludeAreaBannerManager.getInstance().removeBannerView(this);
        super.onDetachedFromWindow();
    }

    /** A ViewPager as tall as its tallest page. */
    private static class WrapContentPager extends ViewPager {
        WrapContentPager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With an exact height from the parent the pager is measured normally.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                int height = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    final View child = getChildAt(i);
                    // Each page is measured with an unconstrained height to learn how tall it
                    // wants to be; only pages the pager has created take part.
                    child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    height = Math.max(height, child.getMeasuredHeight());
                }
                // Example: pages of 180 and 240 px make the pager exactly 240 px tall; with no
                // pages created yet it is 0.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
