/*
 * Holds the shared bundle keys and values that screens exchange through their arguments.
 */
package com.dorritor.catalogue;

/**
 * Argument keys and values shared by screens.
 */
public final class CommonConst {

    /** Names the link that the screen requires. */
    public static final String ARG_REQUIRES_LINK = "requires_link";
    /** Prefix of a required link name. */
    public static final String ARG_LINK = "link_";
    /** Link needed to use a coupon. */
    public static final String ARG_USE_COUPON_VALUE = "use_coupon";
    /** Asks for the screen's own action bar. */
    public static final String ARG_NEW_ACTIONBAR = "new_actionbar";
    /**
     * The value that goes with ARG_NEW_ACTIONBAR.
     */
    public static final String ARG_NEW_ACTIONBAR_VALUE = "1";

    private CommonConst() {
    }
}
