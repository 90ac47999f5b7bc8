/*
 * Plain Serializable holder of a screen's title, its status and its visibility, read and written
 * through NavigationController.
 */
package com.dorritor.ja.catalogue.ui.navigation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * The title state of one screen, kept with the fragment's saved state. A title set with
 * TitleStatus.DEMANDED wins over the screen's default title.
 */
public class NavigationState implements Serializable {

    /**
     * DEFAULT titles may be replaced by NavigationController.bind; DEMANDED ones are replaced only
     * by setTitle with a status.
     */
    public enum TitleStatus {
        DEFAULT,
        DEMANDED,
    }

    @Nullable
    private String title;
    @NonNull
    private TitleStatus titleStatus = TitleStatus.DEFAULT;
    /**
     * True by default, so a new screen shows its title until setVisible(false) is called.
     */
    private boolean titleVisible = true;

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    @NonNull
    public TitleStatus getTitleStatus() {
        return titleStatus;
    }

    public void setTitleStatus(@NonNull TitleStatus titleStatus) {
        this.titleStatus = titleStatus;
    }

    public boolean isTitleVisible() {
        return titleVisible;
    }

    public void setTitleVisible(boolean titleVisible) {
        this.titleVisible = titleVisible;
    }
}
