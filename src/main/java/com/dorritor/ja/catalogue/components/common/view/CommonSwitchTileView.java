/*
 * A list tile with a title, a description and an on/off Switch. The layout is inflated lazily by
 * the first setter or by getDescription. At that point the Switch gets one fixed check-change
 * listener that forwards to whatever listener setOnCheckedChangeListener last stored, so that
 * listener can be set, replaced or cleared at any time.
 */
package com.dorritor.ja.catalogue.components.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.BindingAdapter;

import com.dorritor.de2.catalogue.R;

/**
 * {@code ListView} のタイルアイテムとして利用する, スイッチ付きの {@code TileView}.<br>
 * xml で View を設定する際に, パラメータは DataBinding を用いて設定すること.
 * プログラムから設定する際は, 下記のメソッドを呼び出すことで設定可能.<br>
 * <ul>
 *     <li>{@link #setChecked(boolean)}:
 *          チェック状態を設定する</li>
 *     <li>{@link #setDescription(CharSequence)}:
 *          説明テキストを設定する</li>
 *     <li>{@link #setText(CharSequence)}:
 *          テキストを設定する</li>
 * </ul>
 */
public class CommonSwitchTileView extends ClickDebounceFrameLayout {

    /**
     * ビュー初期化状態
     */
    private boolean initialized;

    /**
     * チェック変更リスナ
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * 説明文の View
     */
    private TextView descriptionView;

    /**
     * メイン文の View
     */
    private TextView titleView;

    /**
     * ON/OFF を表す View
     */
    private Switch switchView;

    /**
     * Neither constructor inflates; the first setter does.
     */
    public CommonSwitchTileView(Context context) {
        super(context);
    }

    public CommonSwitchTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * レイアウトただ一度の設定処理
     */
    private void inflateLayoutOnce() {
        if (initialized) {
            return;
        }
        initialized = true;

        final View root = LayoutInflater.from(getContext()).inflate(R.layout.view_common_switch_tile, this);
        titleView = root.findViewById(R.id.textView);
        descriptionView = root.findViewById(R.id.textViewDescription);

        // Switch の状態保持は無効にする
        switchView = root.findViewById(R.id.switchOnOff);
        // Stops the Switch from saving and restoring its own checked state, so after recreation
        // its state is only what setChecked gives it.
        switchView.setSaveEnabled(false);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no listener stored, changes are simply not reported.
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
    }

    @BindingAdapter({"text", "description", "checked"})
    public static void bindTextDescriptionChecked(@NonNull CommonSwitchTileView view, @NonNull String text, @NonNull String description, boolean checked) {
        view.setText(text);
        view.setDescription(description);
        // setChecked runs last; when it changes the state, the Switch reports the change through
        // the forwarding listener just as a user toggle would.
        view.setChecked(checked);
    }

    /**
     * 説明テキストの取得
     */
    @NonNull
    public CharSequence getDescription() {
        // Inflates first, so before setDescription it returns the layout's initial text.
        inflateLayoutOnce();
        return descriptionView.getText();
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        // Returns the stored outer listener, not the forwarder attached to the Switch.
        return checkedChangeListener;
    }

    /**
     * テキスト取得
     */
    @NonNull
    public CharSequence getText() {
        // Does not inflate, so a setter must have run first.
        return titleView.getText();
    }

    /**
     * Switch のチェック状態設定メソッド
     */
    public void setChecked(boolean checked) {
        inflateLayoutOnce();
        switchView.setChecked(checked);
    }

    /**
     * 説明の設定
     *
     * @param description 説明テキスト
     */
    public void setDescription(@NonNull CharSequence description) {
        inflateLayoutOnce();
        descriptionView.setText(description);
    }

    /**
     * チェックが変わった際のリスナを設定する
     *
     * @param listener リスナ
     */
    public void setOnCheckedChangeListener(@Nullable CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    /**
     * Switch のクリックリスナを設定する
     *
     * @param listener クリックリスナ
     */
    public void setSwitchClickListener(@Nullable OnClickListener listener) {
        // Also does not inflate. A tap toggles the Switch, which fires the check-change path, and
        // then calls this listener as well.
        switchView.setOnClickListener(listener);
    }

    /**
     * テキストを設定
     */
    public void setText(@NonNull CharSequence text) {
        inflateLayoutOnce();
        titleView.setText(text);
    }

    /**
     * テキストの色を設定する
     *
     * @param color 色の値
     */
    public void setTextColor(@ColorInt int color) {
        inflateLayoutOnce();
        // Colour and typeface apply to the title only, not the description.
        titleView.setTextColor(color);
    }

    /**
     * テキストのスタイルを設定する
     *
     * @param typeface スタイル
     */
    public void setTextStyle(@NonNull Typeface typeface) {
        inflateLayoutOnce();
        titleView.setTypeface(typeface);
    }
}
