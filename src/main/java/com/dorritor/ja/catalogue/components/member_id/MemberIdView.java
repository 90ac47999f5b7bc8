/*
 * Member card view that shows the member number and a barcode image fetched from a URL template in
 * the cached Start parameters. init inflates the layout, sets the barcode scale and starts
 * loadBarcodeAsync, whose thread waits on AppPreferences.LOCK until a member id exists, obtains an
 * access token and calls showBarcode. showBarcode posts the formatted number to the main thread
 * and loads the image through ImageLoader into a fixed cache file. The fetch is forced when the
 * stored barcode version differs from the Start version, and a freshly downloaded image records
 * that version. A font size broadcast discards every child view and runs init again.
 */
package com.dorritor.ja.catalogue.components.member_id;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.BrightnessController;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;
import com.dorritor.ja.catalogue.models.api.account.Tokens;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;

public class MemberIdView extends FrameLayout {

    private MemberBarcodeImageView barcodeImage;

    private TextView numberText;

    private TextView infoText;

    private FrameLayout touchEffectLayout;

    private ImageVisibilityListener visibilityListener;

    private boolean fontSizeMode;

    /**
     * Rebuilds the whole view from scratch; init also restarts the barcode load, so the member
     * number and image are fetched again.
     */
    private BroadcastReceiver fontSizeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeAllViews();
            init();
        }
    };

    /**
     * Last state reported to visibilityListener, kept so a listener set later can be told the
     * current state at once.
     */
    private boolean imageVisible;

    /** The last barcode load started; a new load interrupts it if it still waits for the member id. */
    private Thread loadThread;

    public MemberIdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MemberIdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * バーコード画像のURLを生成して文字列で返す
     * @param accessToken アクセストークン
     * @param memberId メンバーID
     * @return バーコード画像のURL または null：URLの生成失敗
     */
    @Nullable
    private static String buildBarcodeUrl(@NonNull String accessToken,
                                          @NonNull String memberId) {

        // Returns null when no Start is cached or it lacks the template, so callers skip loading
        // instead of requesting an incomplete URL.
        Start start = MobileAppModel.getInstance().getCachedStart();
        if (start == null) {
            return null;
        }
        String url = start.get("barcode_member_url");
        if (url == null) {
            return null;
        }
        // Both placeholders are replaced literally; a template without them is returned unchanged.
        return url.replace("__ACCSESSTOKEN__", accessToken)
                .replace("__NUMBER__", memberId);
    }

    /**
     * キャッシュされたバーコード画像を破棄する
     */
    public static void clearCachedBarcode() {
        // The file name must match the one used by showBarcode and hasCachedBarcode, or a
        // different cache entry would be removed.
        ImageLoader.getInstance().deleteCachedImage("member_id_barcode.png");
    }

    private void showBarcode(@NonNull String accessToken) {
        AppPreferences preference = new AppPreferences(getContext());
        // Runs off the main thread, after loadBarcodeAsync has waited for a nonzero member id.
        String memberId = String.valueOf(preference.getMemberId());
        // Groups the digits as 4, 4 and the rest; for example 123456789012 becomes "1234 5678
        // 9012".
        final String formatted = memberId.substring(0, 4)
                + " " + memberId.substring(4, 8)
                + " " + memberId.substring(8);

        // The text is set through the main looper because this method runs on the load thread or
        // in the access token callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                numberText.setText(formatted);
            }
        });

        String url = buildBarcodeUrl(accessToken, memberId);
        if (url == null) {
            return;
        }

        // The version is read before the load starts, so the value saved afterwards is the one the
        // requested URL was built with.
        final int version = getCurrentStartMemberBarcodeVersion();

        final Context context = getContext();

        // fontSizeMode is set by registerFontSizeReceiver; when true, the image view recalculates
        // its size after the rebuild.
        barcodeImage.setForceUpdateFlag(fontSizeMode);

        barcodeImage.loadBarcode(url, "member_id_barcode.png",
                !isBarcodeVersionSaved(context), new ImageLoader.LoadCallback() {
            @Override
            public void onLoadFinished(boolean isCached) {
                setImageVisible(true);
                // Only a downloaded image records the version; an image served from the cache
                // leaves the saved version unchanged.
                if (!isCached) {
                    saveBarcodeVersion(context, version);
                }
            }
        });
    }

    /**
     * スタートパラメータから、会員バーコードのバージョンを取得する
     * @return 会員バーコードのバージョン（取得できない場合は-1）
     */
    public static int getCurrentStartMemberBarcodeVersion() {
        Start start = MobileAppModel.getInstance().getCachedStart();
        if (start == null) {
            return -1;
        }
        String version = start.get("member_barcode_version");
        try {
            // A missing key also lands in the catch, because Integer.parseInt throws
            // NumberFormatException for null.
            return Integer.parseInt(version);
        } catch (NumberFormatException ignore) {
        }
        return -1;
    }

    /**
     * スタートパラメータから取得した会員バーコードバージョンが
     * 保存されているバージョンと一致しているか判定する
     * @param context コンテキスト
     * @return true：保存するバージョンと一致する  または 取得に失敗した場合
     * false：保存するバージョンと一致しない
     */
    public static boolean isBarcodeVersionSaved(Context context) {
        int version = getCurrentStartMemberBarcodeVersion();
        // An unknown version counts as saved, so it never forces a new download.
        if (version < 0) {
            return true;
        }
        AppPreferences preference = new AppPreferences(context);
        // With nothing saved this is -1, which never equals a valid version of 0 or more, so the
        // first load is forced.
        int saved = preference.getInt("member_barcode_version", -1);
        return saved == version;
    }

    private void setImageVisible(boolean imageVisible) {
        // Synchronized because it is called both from init and from the image load callback, and
        // it must not interleave with setImageVisibilityListener.
        synchronized (this) {
            this.imageVisible = imageVisible;
            if (visibilityListener != null) {
                visibilityListener.onImageVisibilityChanged(imageVisible);
            }
        }
    }

    /**
     * バーコードがキャッシュされているか判定する
     * @param accessToken アクセストークン
     * @param memberId メンバーID
     * @return true：キャッシュが存在する
     * false：キャッシュが存在しない または URLの生成に失敗した場合
     */
    public static boolean hasCachedBarcode(@NonNull String accessToken,
                                           @NonNull String memberId) {
        String url = buildBarcodeUrl(accessToken, memberId);
        // Returns false whenever the URL cannot be built, without consulting the cache at all.
        if (url == null) {
            return false;
        }
        return ImageLoader.getInstance().findCachedImage(url,
                "member_id_barcode.png") != null;
    }

    private void init() {
        // Reports the image as hidden first, so a rebuild after a font size change hides the
        // barcode until the new load finishes.
        setImageVisible(false);

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.view_member_id, this);

        barcodeImage = layout.findViewById(R.id.autoResizableImageView);
        numberText = layout.findViewById(R.id.textView);
        infoText = layout.findViewById(R.id.information_text);
        touchEffectLayout = layout.findViewById(R.id.frameLayoutTouchEffect);

        // These factors shrink the measured barcode to 60% of the available width and 40% of the
        // matching height (see MemberBarcodeImageView.onMeasure).
        barcodeImage.setScaleX(0.6f);
        barcodeImage.setScaleY(0.4f);

        BaseBindingResources resources = new BaseBindingResources();
        infoText.setText(resources.membership_present_barcode);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the card raises the screen brightness temporarily.
                BrightnessController.getInstance().applyTemporaryBrightness(getContext());
            }
        });

        loadBarcodeAsync();
    }

    /**
     * バーコード画像を非同期に取得して表示する
     */
    private void loadBarcodeAsync() {
        if (loadThread != null) {
            // Interrupting only ends a thread still blocked in wait; a thread already past the
            // wait keeps running to showBarcode.
            loadThread.interrupt();
        }
        loadThread = new Thread() {
            @Override
            public void run() {
                Context context = getContext();
                AppPreferences preference = new AppPreferences(context);
                // 会員番号が保存されるまで待つ
                synchronized (AppPreferences.LOCK) {
                    // Blocks until the member id is nonzero. It relies on whoever saves it
                    // notifying LOCK; an interrupt means a newer load took over, so this one ends.
                    while (preference.getMemberId() == 0) {
                        try {
                            AppPreferences.LOCK.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                String token = preference.getAccessToken();
                // An empty stored token triggers a fetch from AccountModel; when that fetch fails
                // nothing is shown and the image stays reported as hidden.
                if (token.equals("")) {
                    AccountModel.getInstance().getAccessToken(new ApiCallback<Tokens>() {
                        @Override
                        public void onSuccess(@NonNull Tokens model) {
                            showBarcode(model.accesstoken.token);
                        }

                        @Override
                        public void onFailure(int code, @Nullable Tokens model) {

                        }
                    });
                    return;
                }
                showBarcode(token);
            }
        };
        loadThread.start();
    }

    /**
     * バーコードのバージョンを保存する
     * @param context  コンテキスト
     * @param version 保存するバージョン
     */
    public static void saveBarcodeVersion(Context context, int version) {
        // Negative values mean the version was unknown and are never stored, so the saved value is
        // either absent or valid.
        if (version < 0) {
            return;
        }
        AppPreferences preference = new AppPreferences(context);
        preference.edit().putInt("member_barcode_version", version).apply();
    }


    /**
     * 案内テキストを消し、高さ0にして表示されないようにする
     */
    public void hideInfoText() {
        infoText.setText("");
        // Height 0 collapses the text view so the layout closes the gap instead of leaving a blank
        // line.
        infoText.getLayoutParams().height = 0;
    }

    /**
     * フォントサイズ変更感知を開始する
     */
    public void startFontSizeWatch() {
        // Registers without forcing the barcode height to be recomputed after a rebuild.
        registerFontSizeReceiver(false);
    }

    /**
     * フォントサイズ変更のブロードキャストを受け取るよう登録する
     * @param forceUpdate true：バーコードの高さを強制的に再計算する
     */
    public void registerFontSizeReceiver(boolean forceUpdate) {
        // Stored for the next showBarcode, which passes it to the image view as its force-update
        // flag.
        fontSizeMode = forceUpdate;
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                fontSizeReceiver, new IntentFilter("font_size_changed"));
    }

    /**
     * フォントサイズ変更のブロードキャストを受け取らないようにする
     */
    public void unregisterFontSizeReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(fontSizeReceiver);
    }

    /**
     * バーコードを再読み込みして表示する
     */
    public void refreshBarcode() {
        // Reuses the existing child views and only starts a new background load, interrupting one
        // that is still waiting.
        loadBarcodeAsync();
    }

    /**
     * イメージの表示状態を監視するリスナーを設定する
     * @param listener バーコードイメージの表示状態を受け取るリスナー
     */
    public void setImageVisibilityListener(ImageVisibilityListener listener) {
        synchronized (this) {
            // The new listener receives the current state immediately, so it does not have to wait
            // for the next change.
            this.visibilityListener = listener;
            if (visibilityListener != null) {
                visibilityListener.onImageVisibilityChanged(imageVisible);
            }
        }
    }

    public interface ImageVisibilityListener {
        void onImageVisibilityChanged(boolean isVisible);
    }

    /**
     * レイアウトのタッチ時エフェクトの有効無効の設定を行う
     * @param enable true：エフェクトを表示する
     */
    public void setTouchEffectEnable(boolean enable) {
        // INVISIBLE keeps the effect layout's space in the layout while hiding it.
        touchEffectLayout.setVisibility(enable ? VISIBLE : INVISIBLE);
    }
}
