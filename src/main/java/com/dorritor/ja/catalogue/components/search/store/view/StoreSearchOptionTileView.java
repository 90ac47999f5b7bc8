/*
 * A FrameLayout header with a black label at the start and an arrow image at the end, both centred
 * vertically, with 16 dp of padding on every side. The arrow always shows the platform's downward
 * drawable; setArrowDirection turns it by rotation instead of swapping images.
 */
package com.dorritor.ja.catalogue.components.search.store.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The "search options" header tile of the store locator: a label and an arrow that points up while
 * the option panel is open and down while it is closed.
 */
public class StoreSearchOptionTileView extends FrameLayout {

    public enum ArrowDirection {
        UP, DOWN
    }

    private static final int PADDING_DP = 16;

    private final TextView mText;
    private final ImageView mArrow;

    public StoreSearchOptionTileView(@NonNull Context context) {
        // Delegates with no attributes, so both constructors build the same children.
        this(context, null);
    }

    public StoreSearchOptionTileView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Density converts dp to pixels; for example, 16 dp at density 3.0 gives 48 px.
        final int padding = (int) (PADDING_DP * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        mText = new TextView(context);
        mText.setTextColor(Color.BLACK);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL));
        mArrow = new ImageView(context);
        // The image starts pointing down, which matches DOWN before setArrowDirection is ever
        // called.
        mArrow.setImageResource(android.R.drawable.arrow_down_float);
        addView(mArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public void setArrowDirection(@NonNull ArrowDirection direction) {
        // A rotation of 180 turns the down arrow up, and DOWN resets it to 0, so the calls can
        // alternate in any order.
        mArrow.setRotation(direction == ArrowDirection.UP ? 180f : 0f);
    }

    public void setText(@Nullable CharSequence text) {
        mText.setText(text);
    }
}
