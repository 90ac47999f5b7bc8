/*
 * A search tile built around one EditText and inflated in the constructor. The keyboard's search
 * action and a hardware Enter press both hand the current text to OnSearchListener.onSearch and
 * hide the keyboard. Text changes go to a replaceable TextWatcher, and a global layout listener on
 * the activity's content root reports the keyboard opening and closing. Item-search mode moves the
 * icon to the start, shows a barcode scan button and widens the input's right padding on later
 * layouts. The context must be an Activity, because the keyboard observer casts it.
 */
package com.dorritor.ja.catalogue.components.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.BindingAdapter;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.SoftKeyboardHelper;

/**
 * 単語・語句で検索を行うためのタイル
 */
public class CommonWordSearchTileView extends ClickDebounceFrameLayout {

    /**
     * ビュー初期化状態
     */
    private boolean initialized;
    
    /**
     * 編集可能テキストViewのactionListener
     */
    private TextView.OnEditorActionListener editorActionListener;

    /** 編集可能テキストView */
    private EditText searchEditText;

    /**
     * キーボード表示状態リスナ
     */
    private OnKeyboardVisibilityListener keyboardVisibilityListener;

    /**
     * 検索ボタン処理リスナ
     */
    private OnSearchListener searchListener;
    
    /**
     * 編集可能テキストViewのwatcher
     */
    private TextWatcher textWatcher;

    /**
     * アイテム検索用の表示にしているかどうか
     */
    private boolean itemSearch;

    /**
     * The only constructor inflates at once, so every other method can use searchEditText straight
     * away.
     */
    public CommonWordSearchTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayoutOnce();
    }

    /**
     * レイアウトただ一度の設定処理
     */
    private void inflateLayoutOnce() {
        if (initialized) {
            return;
        }
        initialized = true;

        final View root = LayoutInflater.from(getContext()).inflate(R.layout.view_common_word_search_tile_view, this);

        searchEditText = root.findViewById(R.id.editTextWordSearch);
        // Plain text input with the search action, so the keyboard's action key reports
        // IME_ACTION_SEARCH to the editor listeners set up below.
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // レイアウト変更時にアイコンの幅に合わせて入力欄の左右paddingを調整する
        root.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs after each layout of the root, when the widths are known: a 48 px icon and
                // a 56 px scan button give padding 48 left and 56 right in item search, otherwise
                // 48 on both sides. Top and bottom padding are always set to 0.
                final View iconView = v.findViewById(R.id.editTextWordSearchIcon);
                final View scanButton = v.findViewById(R.id.barcodeScanButton);

                if (itemSearch) {
                    // アイテム検索時は右のpaddingをバーコードボタンの幅に合わせる
                    searchEditText.setPadding(iconView.getWidth(), 0, scanButton.getWidth(), 0);
                } else {
                    searchEditText.setPadding(iconView.getWidth(), 0, iconView.getWidth(), 0);
                }
            }
        });
        // Both calls need the views found above, and the observer also needs the context to be an
        // Activity.
        observeKeyboardVisibility();
        setupListeners();
    }

    @BindingAdapter("hint")
    public static void bindHint(@NonNull CommonWordSearchTileView view, @NonNull String hint) {
        view.setHint(hint);
    }

    @BindingAdapter({"hint", "hideDivider"})
    public static void bindHintAndHideDivider(@NonNull CommonWordSearchTileView view, @NonNull String hint, @NonNull Boolean hideDivider) {
        view.setHint(hint);
        // Only hides; false leaves the divider as the layout has it.
        if (hideDivider) {
            view.findViewById(R.id.divider).setVisibility(View.GONE);
        }
    }

    /**
     * キーボードの表示/非表示のリスナセットアップ
     */
    private void observeKeyboardVisibility() {
        // Attaches to the first child of the activity's content view, casting the context to
        // Activity to reach it.
        final ViewGroup parent = ((Activity) getContext()).findViewById(android.R.id.content);
        final View rootView = parent.getChildAt(0);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            /** キーボードが表示されている */
            private boolean keyboardOpen;

            /** 可視領域のフレーム */
            private final Rect visibleFrame = new Rect();

            /** SoftKeyboardHelper */
            private SoftKeyboardHelper helper;

            @Override
            public void onGlobalLayout() {
                // While no listener is set nothing is checked and keyboardOpen is not updated, so
                // the first check after one is set compares against the last state recorded.
                if (keyboardVisibilityListener == null) {
                    return;
                }
                // The helper is made once, on the first layout that has a listener.
                if (helper == null) {
                    helper = new SoftKeyboardHelper(getContext());
                }
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                // Only transitions are reported: the flag flips and the listener hears the new
                // state, while repeat layouts in the same state stay silent.
                if (keyboardOpen != helper.isKeyboardVisible()) {
                    keyboardOpen = !keyboardOpen;
                    keyboardVisibilityListener.onKeyboardVisibilityChanged(keyboardOpen);
                }
            }
        });
    }

    /**
     * 初期状態のイベントリスナを設定
     */
    private void setupListeners() {
        final TextView.OnEditorActionListener searchAction = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes only the search action, and only with a listener set; anything else
                // returns false so default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && searchListener != null) {
                    searchListener.onSearch(getText());
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        };
        // The wrapper registered below replaces this listener and calls searchAction itself.
        searchEditText.setOnEditorActionListener(searchAction);

        searchEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                final int action = event.getAction();
                // Handles a hardware Enter key-down; key-up, other keys and Enter with no listener
                // set all pass through.
                if ((action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (searchListener != null) {
                        searchListener.onSearch(getText());
                        hideKeyboard();
                        return true;
                    }
                }
                return false;
            }
        });

        // One fixed watcher forwards to the field, so setTextWatcher can swap or clear the outside
        // watcher without touching the EditText's own watcher list.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcher != null) {
                    textWatcher.afterTextChanged(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textWatcher != null) {
                    textWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcher != null) {
                    textWatcher.onTextChanged(s, start, before, count);
                }
            }
        });

        // Delegates to the listener from setOnEditorActionListener; what it leaves goes to the
        // search action above, and false from both keeps the default handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (editorActionListener != null && editorActionListener.onEditorAction(v, actionId, event)) {
                    return true;
                }
                return searchAction.onEditorAction(v, actionId, event);
            }
        });

        final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With the input method service present, gaining focus asks for the keyboard and losing it
        // hides the keyboard.
        if (inputMethodManager != null) {
            searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
        }
    }
    
    public void setTextWatcher(@Nullable TextWatcher textWatcher) {
        // Only one outside watcher at a time; null stops forwarding, and setText also reaches the
        // watcher.
        this.textWatcher = textWatcher;
    }
    
    public CharSequence getHint() {
        return searchEditText.getHint();
    }

    /**
     * 検索する文字列取得メソッド
     *
     * @return 検索文字列
     */
    public CharSequence getText() {
        // Returns the EditText's own Editable, so a caller holding it sees later edits.
        return searchEditText.getText();
    }

    /**
     * キーボードの隠蔽
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides using this tile's window token.
        imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 単語検索欄にフォーカスを設定する
     */
    public void requestSearchFocus() {
        // Gaining focus runs the focus listener, which asks for the keyboard.
        searchEditText.requestFocus();
    }

    /**
     * ヒントを設定する
     *
     * @param hint ヒント文字列
     */
    public void setHint(@NonNull CharSequence hint) {
        searchEditText.setHint(hint);
    }

    /**
     * アイテム検索の場合に設定
     * @param isItemSearch アイテム検索の場合はtrue
     */
    public void setIsItemSearch(boolean isItemSearch) {
        itemSearch = isItemSearch;

        // Passing false only stores the flag, which the padding listener reads on the next layout;
        // it leaves the icon, gravity and scan button as they are, and no layout is requested
        // here.
        if (itemSearch) {
            final View iconView = findViewById(R.id.editTextWordSearchIcon);
            final View scanButton = findViewById(R.id.barcodeScanButton);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
            // Sets both the relative START/END and the absolute LEFT/RIGHT pairs, anchoring the
            // icon at the start and clearing the opposite edge with 0.
            params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);

            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            iconView.setLayoutParams(params);

            searchEditText.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

            // The scan button reports through onScanButtonClick, not onSearch.
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != searchListener) {
                        searchListener.onScanButtonClick();
                    }
                }
            });
            // Its right-side padding comes from the layout listener once the tile is laid out
            // again.
            scanButton.setVisibility(View.VISIBLE);
        }
    }

    public void setOnEditorActionListener(@Nullable TextView.OnEditorActionListener listener) {
        // The wrapping editor listener asks this one first; returning true keeps the search action
        // from running.
        editorActionListener = listener;
    }

    /**
     * キーボードの可視状態監視リスナを設定する
     *
     * @param listener 監視リスナ
     */
    public void setOnKeyboardVisibilityListener(@Nullable OnKeyboardVisibilityListener listener) {
        keyboardVisibilityListener = listener;
    }

    /**
     * 検索ボタンリスナを設定する
     */
    public void setOnSearchListener(@Nullable OnSearchListener listener) {
        // Null turns off searching from the keyboard and from the scan button; Enter and the
        // action key then fall back to default handling.
        searchListener = listener;
    }

    /**
     * EditText のテキストを設定する
     */
    public void setText(@NonNull CharSequence text) {
        // Goes through the text watchers like typed input.
        searchEditText.setText(text);
    }

    /**
     * この View のキーボード可視状態のリスナ
     */
    public interface OnKeyboardVisibilityListener {

        /**
         * キーボード可視状態変化処理
         */
        public void onKeyboardVisibilityChanged(boolean visible);
    }

    /**
     * 検索リスナ
     */
    public interface OnSearchListener {

        /**
         * 検索が実行された際の処理
         */
        public void onSearch(@NonNull CharSequence word);

        /**
         * バーコードスキャンボタンをタップした際の処理
         */
        public void onScanButtonClick();
    }
}
