/*
 * A list-row tile that inflates its child layout into itself the first time any accessor or setter
 * runs. Text, colour, icon, arrow, divider, ripple and background calls are then routed to those
 * children. Each method calls ensureInflated first, so the child fields are only null before that.
 * Icon, arrow and gravity changes re-run updatePadding. It keeps centred text visually centred by
 * balancing the left icon against the right arrow, through left padding or by switching the arrow
 * between INVISIBLE and GONE. Subclasses reach the title through the protected field once
 * inflated.
 */
package com.dorritor.ja.catalogue.components.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.de2.catalogue.R;

public class ItemTileView extends ClickDebounceFrameLayout {

    private ImageView iconView;

    private ImageView arrowView;

    private FrameLayout backgroundView;

    private View rippleView;

    private View dividerView;

    /**
     * Guards ensureInflated so the layout is attached only once. It is set before inflating, so a
     * call made during inflation does not inflate again.
     */
    private boolean inflated;

    protected TextView titleView;

    public ItemTileView(Context context) {
        super(context);
    }

    public ItemTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void ensureInflated() {
        if (inflated) {
            return;
        }
        inflated = true;
        // Inflating with this view as root attaches the children directly to this tile. The
        // lookups below expect those ids in that layout.
        View container = LayoutInflater.from(getContext())
                .inflate(R.layout.view_common_item_tile, this);
        titleView = container.findViewById(R.id.textView);
        iconView = container.findViewById(R.id.imageViewLeftIcon);
        arrowView = container.findViewById(R.id.imageViewRightArrow);
        backgroundView = container.findViewById(R.id.frameLayoutBackground);
        rippleView = container.findViewById(R.id.rippleEffectLayer);
        dividerView = container.findViewById(R.id.divider);
    }

    protected void updatePadding() {
        ensureInflated();
        // The left padding stays 0 unless the text is centred and only the arrow is shown.
        int padding = 0;
        // Compares the horizontal part of the gravity. Gravity.CENTER contains CENTER_HORIZONTAL,
        // so both centred modes pass; START and END do not.
        if ((titleView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            if (iconView.getVisibility() == VISIBLE) {
                // set arrow invisible but not gone
                if (arrowView.getVisibility() == GONE) {
                    arrowView.setVisibility(INVISIBLE);
                }
            }
            else if (iconView.getVisibility() == GONE) {
                // only arrow, padding left is needed only when arrow is visible
                if (arrowView.getVisibility() == VISIBLE) {
                    // The left inset equals the icon size plus the icon's right margin, matching
                    // the space a visible icon would take. For example, dimensions of 24.0 and 8.5
                    // px give Math.round(32.5) = 33.
                    padding = Math.round(
                            getResources().getDimension(R.dimen.common_item_tile_view_icon_size)
                            + getResources().getDimension(R.dimen.common_item_tile_view_icon_margin_right)
                    );
                }
                // center text only
                // set arrow gone so that center is really looks like center
                else if (arrowView.getVisibility() == INVISIBLE) {
                    arrowView.setVisibility(GONE);
                }
            }
            else {
                // icon invisible: when arrow is gone, make it invisible so both sides keep their space
                if (iconView.getVisibility() == INVISIBLE) {
                    if (arrowView.getVisibility() == GONE) {
                        arrowView.setVisibility(INVISIBLE);
                    }
                }
            }
        }
        // This runs on every path, so left gravity, right gravity or a visible icon resets any
        // earlier padding to 0. Only the left edge is changed.
        titleView.setPadding(padding, 0, 0, 0);
    }

    /**
     * Returns the icon view after clearing its image and making it visible, so the caller gets an
     * empty, shown view to fill. Unlike setIcon, it does not call updatePadding.
     */
    @NonNull
    public ImageView getIconImageView() {
        ensureInflated();
        iconView.setImageBitmap(null);
        iconView.setVisibility(VISIBLE);
        return iconView;
    }

    public CharSequence getText() {
        ensureInflated();
        return titleView.getText();
    }

    /**
     * Takes View visibility constants, and updatePadding may change the value straight away. For
     * example, GONE becomes INVISIBLE when the text is centred and the icon is visible.
     */
    public void setArrowVisible(int visibility) {
        ensureInflated();
        arrowView.setVisibility(visibility);
        updatePadding();
    }

    /**
     * Paints the inner background frame rather than this view itself.
     */
    @Override
    public void setBackgroundColor(int color) {
        ensureInflated();
        backgroundView.setBackgroundColor(color);
    }

    public void setDividerVisibility(int visibility) {
        ensureInflated();
        dividerView.setVisibility(visibility);
    }

    /**
     * Maps the requested gravity to the title's gravity, always with vertical centring. Any other
     * value, including combinations such as START|TOP, falls back to START|CENTER_VERTICAL, and
     * RIGHT is treated as END. CENTER and CENTER_HORIZONTAL end up the same, because
     * CENTER_HORIZONTAL|CENTER_VERTICAL equals CENTER.
     */
    public void setGravity(int gravity) {
        ensureInflated();
        int titleViewGravity = Gravity.START | Gravity.CENTER_VERTICAL;
        switch (gravity) {
            case Gravity.CENTER:
                titleViewGravity = Gravity.CENTER;
                break;
            case Gravity.CENTER_HORIZONTAL:
                titleViewGravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                break;
            case Gravity.START:
                titleViewGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                break;
            case Gravity.RIGHT:
            case Gravity.END:
                titleViewGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
        }
        titleView.setGravity(titleViewGravity);
        updatePadding();
    }

    public void setIcon(@DrawableRes int iconResId) {
        ensureInflated();
        // A resource id of 0 means no icon, which hides the icon view.
        setIcon(iconResId != 0? getResources().getDrawable(iconResId) : null);
    }

    public void setIcon(@Nullable Drawable icon) {
        ensureInflated();
        // A null drawable hides the icon as GONE rather than INVISIBLE. updatePadding treats GONE
        // as having no left element.
        if (icon == null) {
            iconView.setVisibility(View.GONE);
        }
        else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon);
        }
        updatePadding();
    }

    public void setRippleEffectLayerVisibility(int visibility) {
        ensureInflated();
        rippleView.setVisibility(visibility);
    }

    public void setText(@NonNull CharSequence text) {
        ensureInflated();
        titleView.setText(text);
    }

    public void setTextColor(@ColorInt int color) {
        ensureInflated();
        titleView.setTextColor(color);
    }

    public void setTextStyle(@NonNull Typeface typeface) {
        ensureInflated();
        titleView.setTypeface(typeface);
    }
}
