/*
 * Holds parallel lists of page factories and titles, indexed by page position. It hands the pager
 * a new fragment from the factory whenever the pager asks for a position. Per-position link
 * arguments sit in a separate sparse map.
 */
package com.dorritor.ja.catalogue.ui.pager;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu pages of one tab. Each page is built from its fragment class and arguments when the
 * pager needs it; only the current page is resumed. Link arguments given to a page (see
 * TransitionManager.selectPageInTab) are kept per position and sent with its page_selected
 * broadcast.
 */
public class PageAdapter extends FragmentStatePagerAdapter {

    /** Creates the fragment of one page. */
    public interface PageFactory {
        @NonNull
        Fragment create();
    }

    private final List<PageFactory> pages = new ArrayList<>();
    private final List<CharSequence> titles = new ArrayList<>();
    /**
     * Indexed by page position, independently of the page lists; a position that was never set
     * gives null.
     */
    private final SparseArray<Bundle> pageArguments = new SparseArray<>();

    public PageAdapter(@NonNull FragmentManager fragmentManager) {
        // With this behaviour, pages that are not current stay started but are not resumed.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addPage(@NonNull PageFactory page, @Nullable CharSequence title) {
        pages.add(page);
        titles.add(title);
        // Tells the pager that the count changed, so the new page can be shown.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Called again for a position whose fragment the pager has dropped, so a factory must be
        // able to create repeatedly.
        return pages.get(position).create();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Nullable
    public Bundle getPageArguments(int position) {
        return pageArguments.get(position);
    }

    public void setPageArguments(int position, @Nullable Bundle args) {
        pageArguments.put(position, args);
    }
}
