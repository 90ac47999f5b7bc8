/*
 * A clickable frame that shows one include-area column image and opens the column's transition
 * link when tapped. With no transitions, the touch-effect layer is hidden and taps do nothing.
 * With exactly one, that link is opened at once. With several, a SelectableDialog lists them and
 * the picked one is opened. Each path builds a URI with WebSchemeHandler.UrlBuilder and hands it
 * to the TransitionManager. It then dismisses the current selectable dialog and, when a tracking
 * label is given, records a tap. Callers load the picture through getImageView.
 */
package com.dorritor.ja.catalogue.components.include_area;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.lifecycle.GoogleAnalyticsTracker;
import com.dorritor.ja.catalogue.dialogs.SelectableDialog;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.catalogue.presentation.TransitionManager;

import java.util.Arrays;

public class IncludeAreaView extends FrameLayout {

    private ImageView imageView;

    public IncludeAreaView(Context context, final TransitionManager transitionManager, final IncludeAreaLayout.Results.IncludeAreaColumn areaColumn, final String trackingLabel) {
        super(context);
        // Inflating with this frame as root attaches the layout to it, so the lookups below find
        // the inflated children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_include_area, this);
        imageView = view.findViewById(R.id.imageView);
        // The touch-effect layer is visible only when a tap will navigate; INVISIBLE keeps its
        // space in the layout, unlike GONE.
        if (areaColumn.transition != null && areaColumn.transition.length != 0) {
            view.findViewById(R.id.viewTouchEffectLayer).setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(R.id.viewTouchEffectLayer).setVisibility(View.INVISIBLE);
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The transition array is read from the column when the tap happens, so this check
                // runs again instead of relying on the constructor's test.
                if (areaColumn.transition == null || areaColumn.transition.length == 0) return;
                if (areaColumn.transition.length == 1) {
                    Uri uri = new WebSchemeHandler.UrlBuilder(areaColumn.transition[0].link).build();
                    transitionManager.handleUri(uri);
                    SelectableDialog.dismissCurrent();
                    if (!TextUtils.isEmpty(trackingLabel)) {
                        // For link L, id 7 and position 2, the label is banners_v2(L,7,2); the
                        // tracking label goes in as the second argument to trackTap.
                        String label = String.format("banners_v2(%s,%s,%s)", areaColumn.transition[0].link, areaColumn.id, areaColumn.position);
                        GoogleAnalyticsTracker analyticsTracker = new GoogleAnalyticsTracker();
                        analyticsTracker.trackTap(label, trackingLabel, false);
                    }
                }
                else {
                    // Several transitions: let the user pick one from a dialog
                    SelectableDialog.show(
                            transitionManager,
                            null,
                            null,
                            new TransitionAdapter(getContext(), Arrays.asList(areaColumn.transition)),
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Guards the cast below: a null item or one of any other type
                                    // ends the click without navigating.
                                    if (!(parent.getItemAtPosition(position) instanceof IncludeAreaLayout.Results.IncludeAreaColumn.Transition))
                                        return;
                                    IncludeAreaLayout.Results.IncludeAreaColumn.Transition transition =
                                            (IncludeAreaLayout.Results.IncludeAreaColumn.Transition) parent.getItemAtPosition(position);

                                    Uri uri = new WebSchemeHandler.UrlBuilder(transition.link).build();
                                    transitionManager.handleUri(uri);
                                    // Same order as the single-transition path: navigate, close
                                    // the dialog, then track the link actually picked rather than
                                    // the first one.
                                    SelectableDialog.dismissCurrent();

                                    if (!TextUtils.isEmpty(trackingLabel)) {
                                        String label = String.format("banners_v2(%s,%s,%s)", transition.link, areaColumn.id, areaColumn.position);
                                        GoogleAnalyticsTracker analyticsTracker = new GoogleAnalyticsTracker();
                                        analyticsTracker.trackTap(label, trackingLabel, false);
                                    }
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Returns the view found at construction; the NonNull promise holds only while the layout
     * contains R.id.imageView.
     */
    @NonNull
    public ImageView getImageView() {
        return imageView;
    }

}
