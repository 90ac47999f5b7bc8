/*
 * A list tile made of a title, an optional checkbox, a subtext and trailing icons: right arrow,
 * colour chip or close icon. Nothing is inflated until the first setter or getSubText, which calls
 * inflateLayoutOnce to find and cache the child views. The public setters switch the trailing
 * parts through the private show and hide helpers, and most end with updateTextPadding, which
 * reads the resulting visibilities. Clicks on the tile, the close icon and the checkbox area all
 * pass through one internal listener that forwards to the listener stored by setOnClickListener.
 */
package com.dorritor.ja.catalogue.components.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.BindingAdapter;

import com.dorritor.de2.catalogue.R;

/**
 * {@code ListView} のタイルアイテムとして利用する, 拡張型 {@code TileView}.<br>
 * xml で View を設定する際に, パラメータは DataBinding を用いて設定すること.
 * プログラムから設定する際は, 下記のメソッドを呼び出すことで設定可能.<br>
 * <ul>
 *     <li>{@link #setChecked(Boolean)}:
 *          チェック可能である場合に, チェックの有無を設定する.</li>
 *     <li>{@link #setColorChip(String)}:
 *          色の塗りつぶしを行うタイプの Icon を利用する場合, 色名を指定する</li>
 *     <li>{@link #setIconVisibility(boolean)}:
 *          右矢印などの Icon の表示有無を設定する</li>
 *     <li>{@link #setOnClickListener(View.OnClickListener)}:
 *          クリックリスナを設定する</li>
 *     <li>{@link #setSolelyCheckable(boolean)}:
 *          単独でのチェックを行えるかどうかを設定する.</li>
 *     <li>{@link #setSubText(CharSequence)}:
 *          サブテキストを設定する</li>
 *     <li>{@link #setText(CharSequence)}:
 *          テキストを設定する</li>
 * </ul>
 */
public class CommonComplexTileView extends ClickDebounceFrameLayout {

    /**
     * ビュー初期化状態
     */
    private boolean initialized;

    /**
     * クリックリスナ
     */
    private View.OnClickListener clickListener;

    /**
     * チェックボックス
     */
    private CheckBox checkBox;

    /**
     * 色名に対応するアイコン表示を行う ImageView
     */
    private ImageView colorChip;

    /**
     * チェックボックスエリアだけクリック検知を行うためのオーバーレイ
     */
    private View checkBoxEffectLayer;

    /**
     * 項目削除iconのImageView
     */
    private ImageView closeIcon;

    /**
     * 内部のクリックリスナ
     */
    private View.OnClickListener internalClickListener;

    /**
     * 右矢印リソースのImageView
     */
    private ImageView rightArrow;

    /**
     * 標準のサブテキストのWeightの値
     */
    private float subTextDefaultWeight;

    /**
     * サブテキストのView
     */
    private TextView subTextView;

    /**
     * テキストのView
     */
    private TextView titleView;

    /**
     * Neither constructor inflates the layout; that happens lazily on the first setter.
     */
    public CommonComplexTileView(Context context) {
        super(context);
    }

    public CommonComplexTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 項目削除icon（CloseIcon）の可視状態設定
     * クリックイベントを受け付けないようにリスナも解除する
     *
     * @param hide 隠す場合はtrue
     */
    private void setCloseIconHidden(boolean hide) {
        // The listener is always removed; false leaves the icon INVISIBLE so it still takes its
        // space, true makes it GONE.
        closeIcon.setOnClickListener(null);
        closeIcon.setVisibility(hide ? View.GONE : View.INVISIBLE);
    }

    /**
     * カラーチップ表示の隠蔽
     */
    private void hideColorChip() {
        colorChip.setVisibility(View.GONE);
    }

    /**
     * 右矢印リソースを非表示にする
     */
    private void hideRightArrow() {
        rightArrow.setVisibility(View.GONE);
    }

    /**
     * サブテキストの非表示・クリア
     */
    private void resetSubText() {
        subTextView.setVisibility(View.GONE);

        ((LinearLayout.LayoutParams) subTextView.getLayoutParams()).weight = 0.0F;
        subTextView.setText("");
    }

    /**
     * レイアウトただ一度の設定処理
     */
    private void inflateLayoutOnce() {
        if (initialized) {
            return;
        }
        initialized = true;

        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_common_complex_tile_view, this);
        checkBox = root.findViewById(R.id.checkBox);
        titleView = root.findViewById(R.id.textView);
        subTextView = root.findViewById(R.id.textViewSubText);
        closeIcon = root.findViewById(R.id.imageViewClose);
        checkBoxEffectLayer = root.findViewById(R.id.viewCheckBoxEffectLayer);
        rightArrow = root.findViewById(R.id.imageViewRightArrow);
        colorChip = root.findViewById(R.id.imageViewColorChip);

        // Captures the weight from the layout XML before anything can zero it, so showSubText can
        // restore it after resetSubText.
        subTextDefaultWeight = ((LinearLayout.LayoutParams) subTextView.getLayoutParams()).weight;

        internalClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener stored nothing happens, not even the checkbox toggle.
                if (clickListener != null) {
                    if (v == checkBoxEffectLayer) {
                        // A tap on the checkbox area flips the box itself and reports a null view,
                        // which tells it apart from a tile or close-icon tap, since those pass
                        // their own view.
                        checkBox.setChecked(!checkBox.isChecked());
                        clickListener.onClick(null);

                    } else {
                        clickListener.onClick(v);
                    }
                }
            }
        };
        // Goes to the superclass because this class's setOnClickListener only stores the outer
        // listener; the tile is thus wired only once inflated.
        super.setOnClickListener(internalClickListener);
    }

    @BindingAdapter({"text", "sub_text"})
    public static void bindTextAndSubText(@NonNull CommonComplexTileView view, @NonNull String text, @NonNull String subText) {
        // Hides the checkbox; setIconVisibility(true) then reads back the subtext just set, so ""
        // ends with the arrow and "3 items" with the subtext and close icon.
        view.setChecked(null);
        view.setText(text);
        view.setSubText(subText);
        view.setIconVisibility(true);
    }

    @BindingAdapter({"text", "icon_visibility"})
    public static void bindTextAndIconVisibility(@NonNull CommonComplexTileView view, @NonNull String text, boolean iconVisibility) {
        view.setChecked(null);
        view.setText(text);
        // Clearing the subtext first shows the arrow; iconVisibility false then hides the arrow,
        // chip and close icon, while true keeps the arrow.
        view.setSubText(null);
        view.setIconVisibility(iconVisibility);
    }

    /**
     * 項目削除icon（CloseIcon）の表示
     */
    private void showCloseIcon() {
        // Arrow and chip are hidden before the close icon is shown and made clickable.
        hideRightArrow();
        hideColorChip();

        closeIcon.setVisibility(View.VISIBLE);
        closeIcon.setOnClickListener(internalClickListener);
    }

    /**
     * カラーチップ表示の有効化
     */
    private void showColorChip(@NonNull String colorName) {
        // Leaves the close icon INVISIBLE and unclickable and hides the arrow before the drawable
        // is looked up.
        setCloseIconHidden(false);
        hideRightArrow();

        // The colour name is lower-cased into a drawable name, for example "Red" becomes
        // search_color_red.
        final String colorChipResName = "search_color_" + colorName.toLowerCase();
        final int colorChipId = getResources().getIdentifier(colorChipResName, "drawable", getContext().getPackageName());
        // getIdentifier gives 0 when no such drawable exists; the chip is then left as it was,
        // though the other icons have already changed.
        if (colorChipId == 0) {
            return;
        }
        colorChip.setVisibility(View.VISIBLE);
        colorChip.setImageResource(colorChipId);
    }

    /**
     * 右矢印リソースを表示する
     */
    private void showRightArrow() {
        setCloseIconHidden(false);
        hideColorChip();

        rightArrow.setVisibility(View.VISIBLE);
    }

    /**
     * サブテキストの表示・設定
     *
     * @param subText サブテキスト
     */
    private void showSubText(@Nullable CharSequence subText) {
        subTextView.setVisibility(View.VISIBLE);

        ((LinearLayout.LayoutParams) subTextView.getLayoutParams()).weight = subTextDefaultWeight;
        subTextView.setText(subText);
    }

    /**
     * メインテキスト表示部分のパディング設定
     */
    private void updateTextPadding() {
        // Only VISIBLE counts, so an INVISIBLE close icon does not; the title gets the
        // standard_margin right padding only when the subtext and all three trailing icons are not
        // shown.
        boolean hide = subTextView.getVisibility() == View.VISIBLE
                || closeIcon.getVisibility() == View.VISIBLE
                || rightArrow.getVisibility() == View.VISIBLE
                || colorChip.getVisibility() == View.VISIBLE;
        int textRightPadding = hide ? 0 : Math.round(getResources().getDimension(R.dimen.standard_margin));
        titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop(), textRightPadding, titleView.getPaddingBottom());
    }

    /**
     * サブテキスト取得
     */
    public CharSequence getSubText() {
        // Inflates first, so before any subtext is set this returns whatever text the layout
        // starts with.
        inflateLayoutOnce();
        return subTextView.getText();
    }

    /**
     * テキスト取得
     */
    @NonNull
    public CharSequence getText() {
        // Unlike getSubText this does not inflate, so a setter must have run first.
        return titleView.getText();
    }

    /**
     * タイルのチェック状態取得メソッド
     */
    public boolean isTileChecked() {
        // Reads the box without inflating; after setChecked(null) it is false, since that call
        // also unchecks the hidden box.
        return checkBox.isChecked();
    }

    /**
     * タイルのチェック状態設定メソッド
     */
    public void setChecked(@Nullable Boolean checked) {
        inflateLayoutOnce();

        // null hides the checkbox and its click layer and unchecks the box; a value shows both,
        // though the layer gets its click listener only from setSolelyCheckable.
        if (checked == null) {
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(false);
            checkBoxEffectLayer.setVisibility(View.GONE);

        } else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(checked);
            checkBoxEffectLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 色のチップを表示する
     *
     * @param colorChipName 色名
     */
    public void setColorChip(@Nullable String colorChipName) {
        // A null name is ignored entirely, without inflating or hiding anything.
        if (colorChipName == null) {
            return;
        }
        inflateLayoutOnce();
        resetSubText();
        showColorChip(colorChipName);
        updateTextPadding();
    }

    /**
     * Closeアイコン
     * Rightアイコン
     * を表示・非表示設定する
     *
     * @param visible trueの場合は表示する
     */
    public void setIconVisibility(boolean visible) {
        inflateLayoutOnce();

        if (visible) {
            // Decides from the subtext already held: empty means the arrow, otherwise the subtext
            // is shown again with the close icon.
            final CharSequence subText = subTextView.getText();
            if (TextUtils.isEmpty(subText)) {
                resetSubText();
                showRightArrow();

            } else {
                showSubText(subText);
                showCloseIcon();
            }
        } else {
            // Hiding clears the subtext too, so a later setIconVisibility(true) shows the arrow.
            resetSubText();
            setCloseIconHidden(true);
            hideRightArrow();
            hideColorChip();
        }
        updateTextPadding();
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // Only stores the listener; the internal listener registered at inflation calls it, so it
        // may be set before or after inflation.
        clickListener = onClickListener;
    }

    /**
     * チェックボックス部分だけでチェックを切り替えられる状態にする
     *
     * @param solelyCheckable true : チェックボックス部分を単独でクリック可能にする
     */
    public void setSolelyCheckable(boolean solelyCheckable) {
        inflateLayoutOnce();

        // true shows the checkbox area as a clickable layer with a selectable background, and
        // false hides it and removes both; setChecked also sets the layer's visibility, so
        // whichever runs later wins.
        if (solelyCheckable) {
            checkBoxEffectLayer.setVisibility(View.VISIBLE);
            checkBoxEffectLayer.setOnClickListener(internalClickListener);
            checkBoxEffectLayer.setBackgroundResource(R.drawable.background_selectable_item_layer);

        } else {
            checkBoxEffectLayer.setVisibility(View.GONE);
            checkBoxEffectLayer.setOnClickListener(null);
            checkBoxEffectLayer.setBackground(null);
        }
    }

    /**
     * サブテキストを設定
     *
     * @param text サブテキスト
     */
    public void setSubText(@Nullable CharSequence text) {
        inflateLayoutOnce();

        // null or empty text clears the subtext and shows the arrow; any other text is shown with
        // the close icon.
        if (TextUtils.isEmpty(text)) {
            resetSubText();
            showRightArrow();

        } else {
            showSubText(text);
            showCloseIcon();
        }
        updateTextPadding();
    }

    /**
     * メインテキストを設定
     */
    public void setText(@NonNull CharSequence text) {
        inflateLayoutOnce();

        titleView.setText(text);
    }
}
