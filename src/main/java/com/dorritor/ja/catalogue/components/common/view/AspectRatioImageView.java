package com.dorritor.ja.catalogue.components.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.dorritor.ja.catalogue.utils.image.FailReason;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.ja.catalogue.utils.image.ImageLoadListener;

/**
 * 画像のアスペクト比を保ちながら、Viewの幅に合わせて高さを調整するイメージView
 */
public class AspectRatioImageView extends ImageView {

    /**
     * onMeasureで算出した高さのMeasureSpec
     */
    private int measureSpecCache;

    /**
     * 画像の幅
     */
    private int bitmapWidth;

    /**
     * 画像の高さ
     */
    private int bitmapHeight;

    /**
     * リサイズ時のScale
     */
    private float scale = 1.f;

    /**
     * 表示中の画像のURL
     */
    private String imageUri;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        // The height is computed on each measure once bitmap sizes are known, so a new image,
        // width or scale takes effect. For example, width 1080 with a 540x720 bitmap and scale 1
        // gives 1440.
        if (bitmapWidth > 0 && bitmapHeight > 0) {
            final float aspectRatio = ((float) View.MeasureSpec.getSize(widthMeasureSpec)) / bitmapWidth;
            final int newHeight = Math.round(bitmapHeight * (aspectRatio * scale));
            measureSpecCache = View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY);
        }
        // Before that, a cached value of 0 passes an UNSPECIFIED height spec.
        super.onMeasure(widthMeasureSpec, measureSpecCache);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // null keeps the previous bitmap sizes.
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
        super.setImageBitmap(bitmap);

        invalidate();
    }
    
    /**
     * URLから画像を取得しViewへ表示
     */
    public void setImageURI(@NonNull final String uri) {
        // With a cached height for this same image, the loader draws straight into the view.
        // Otherwise the bitmap is loaded first so onMeasure learns its size.
        if (measureSpecCache != 0 && uri.equals(imageUri)) {
            ImageLoader.getInstance().load(uri, this);
        } else {
            imageUri = uri;
            ImageLoader.getInstance().loadImage(uri, new ImageLoadListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // Clearing the cache lets the next measure compute the height again.
                    measureSpecCache = 0;
                    invalidate();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    invalidate();
                }
            });
        }
    }

    /**
     * リサイズ時の係数設定
     *
     * @param scale 高さに掛ける係数
     */
    public void setScale(float scale) {
        this.scale = scale;
        // The next measure computes the height with the new scale.
        requestLayout();
        invalidate();
    }
}
