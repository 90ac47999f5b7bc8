package com.dorritor.catalogue;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows add tab indicators to the TabHost instead of its TabWidget;
 * these empty shadows take their place so that the platform's TabHost code runs, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /** Lets TabSpec keep its own indicator and content, as on a device. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
