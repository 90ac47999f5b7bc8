/*
 * Decides from a link's scheme host whether the screen it opens must wait for a member-account
 * linkage; the host must match exactly, case included.
 */
package com.dorritor.ja.catalogue.fragments.linkage;

import androidx.annotation.Nullable;

/**
 * Tells which screens need a linked member account; those are shown inside RequiredLinkageFragment
 * until a linkage is stored.
 */
public final class ScreenChecker {

    private ScreenChecker() {
    }

    /** True for the coupon screen (host "coupons"); false for null and every other host. */
    public static boolean requiresLinkage(@Nullable String schemeHost) {
        // Calling equals on the literal keeps a null host from throwing.
        return "coupons".equals(schemeHost);
    }
}
