/*
 * Image view for the member barcode that sizes itself from the loaded bitmap instead of from its
 * layout parameters. setImageBitmap records the bitmap's dimensions, setScaleX and setScaleY store
 * shrink factors instead of applying a view transform, and onMeasure turns the available width
 * into exact width and height specs from those values. The specs are cached in fields and reused
 * on later measure passes. loadBarcode only hands this view and the callback to ImageLoader.
 */
package com.dorritor.ja.catalogue.components.member_id;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.utils.image.ImageLoader;

public class MemberBarcodeImageView extends ImageView {

    /**
     * Horizontal factor applied to the fitted width in onMeasure; it stays 1.0 until setScaleX is
     * called.
     */
    private float scaleX = 1.0f;

    private float scaleY = 1.0f;

    private int bitmapWidth;

    private int bitmapHeight;

    private boolean forceUpdate = false;

    /**
     * Cached spec reused by every measure pass; a size of 0 here means the specs have not been
     * computed yet.
     */
    private int heightMeasureSpec;

    private int widthMeasureSpec;

    public MemberBarcodeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * バーコードの画像を読み込んでイメージビューに設定する
     * @param urlString バーコードのURL
     * @param cacheFName 保存するファイル名
     * @param forceUpdate true：強制的に画像を取得する
     * @param listener 読み込み完了を受け取るリスナー
     */
    public void loadBarcode(@NonNull String urlString,
                            @NonNull String cacheFName,
                            boolean forceUpdate,
                            @NonNull ImageLoader.LoadCallback listener) {

        ImageLoader.getInstance().loadImage(urlString, cacheFName,
                this, forceUpdate, listener);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Specs are cached. They are recomputed until a nonzero height is cached, or when
        // forceUpdate is set, and only once a bitmap with a nonzero size is present.
        if ((MeasureSpec.getSize(heightMeasureSpec) == 0 || forceUpdate) && bitmapWidth > 0 && bitmapHeight > 0) {
            // Example: a width spec size of 1000, a 500x100 bitmap and scales 0.6 and 0.4 give
            // ratio 2.0, height round(100*2*0.4)=80 and width round(500*2*0.6)=600.
            int width = MeasureSpec.getSize(widthSpec);
            float ratio = (float) width / (float) bitmapWidth;
            int height = Math.round((float) bitmapHeight * ratio * scaleY);
            int newWidth = Math.round((float) bitmapWidth * ratio * scaleX);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
            // FIT_XY stretches the bitmap into the computed box, so the bitmap's aspect ratio is
            // not kept when scaleX and scaleY differ.
            setScaleType(ScaleType.FIT_XY);
            // The flag is cleared only when a real width was available, so a pass with zero width
            // leaves the recalculation pending.
            if (width != 0) {
                this.forceUpdate = false;
            }
        }
        // The cached specs are passed instead of the incoming ones; before the first computation
        // both are 0, which is size 0 in UNSPECIFIED mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 強制的に高さを再計算するかを設定する
     * @param flag true：強制更新する（高さ再計算）
     */
    public void setForceUpdateFlag(boolean flag) {
        forceUpdate = flag;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            // A null bitmap resets the size to 0, which stops onMeasure from recomputing the specs
            // until a new bitmap arrives.
            bitmapWidth = 0;
            bitmapHeight = 0;
        } else {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
        super.setImageBitmap(bitmap);
        invalidate();
    }

    @Override
    public void setScaleX(float scaleX) {
        // Overrides View.setScaleX without calling super, so the view is not transformed; the
        // factor changes the size only when onMeasure next recomputes the specs.
        this.scaleX = scaleX;
        invalidate();
    }

    @Override
    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        invalidate();
    }
}
