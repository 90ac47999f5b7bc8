/*
 * Shows a list of CouponItem entries, drawing each one either as a coupon row or, when bit value 4
 * of its type is set, as a "no coupons" placeholder. Both kinds reuse recycled views through the
 * binding kept in the view's tag. Coupon rows pass clicks to the registered Listener by position
 * and get a CouponItemState stored per view. Any property change on a bound item makes all those
 * states notify their bound views. The list parent's background color follows the kind of row
 * bound most recently.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.ja.catalogue.databinding.CouponItemBinding;
import com.dorritor.ja.catalogue.databinding.NoDataBinding;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;

import java.util.Map;
import java.util.WeakHashMap;

public class CouponListAdapter extends ArrayAdapter<CouponItem> {

    /** アダプタが持つビューにセットするListener */
    private Listener listener;
    /**
     * List mode fixed at construction; it is bound into each row and passed to the view model when
     * a row's state is read.
     */
    private final int mode;
    private final CouponViewModel viewModel;
    /** The state bound to each row view; a rebound view replaces its state. */
    private final Map<View, CouponItemState> itemStates = new WeakHashMap<>();
    /**
     * A property change on any item re-notifies every row's state, not just the changed row's
     * state. One instance serves all items, so rebinding a row does not register it again.
     */
    private final Observable.OnPropertyChangedCallback itemCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            for (CouponItemState s : itemStates.values()) {
                s.notifyChange();
            }
        }
    };
    /**
     * Color resource last applied to the parent; -1 means none has been applied yet, so the first
     * applyBackground call sets it.
     */
    private int backgroundColor = -1;

    public interface Listener {
        void onItemClick(int position);
        void onActionClick(int position);
        void onSecondaryActionClick(int position);
    }

    CouponListAdapter(@NonNull final Context context, final int mode, @NonNull final CouponItemList coupons,
            @NonNull final CouponViewModel viewModel) {
        super(context, 0, coupons);
        this.mode = mode;
        this.viewModel = viewModel;
    }

    @NonNull
    private View bindItemView(
            final int position,
            @NonNull final CouponItem item, @Nullable final View view, final ViewGroup parent) {
        final CouponItemBinding binding;
        final View resultView;

        // A recycled view is reused only if its tag holds a coupon binding; a view left over from
        // a placeholder row carries a NoDataBinding and falls through to a fresh inflate.
        if (view != null && view.getTag() instanceof CouponItemBinding) {
            binding = (CouponItemBinding) view.getTag();
            resultView = view;
        } else {
            binding = CouponItemBinding.inflate(LayoutInflater.from(getContext()), parent, false);
            resultView = binding.getRoot();
            resultView.setTag(binding);
        }
        // 共通情報の設定
        binding.setCommonInfo(viewModel.getResources());
        // クーポン全体をクリック
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(listener != null) {
                    // position is captured when the row is bound, but listener is read when the
                    // click happens, so a listener set after binding still receives clicks.
                    listener.onItemClick(position);
                }
            }
        });
        // アクションボタンをクリック
        binding.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(listener != null) {
                    listener.onActionClick(position);
                }
            }
        });
        // サブアクションボタンをクリック
        if(!item.isSecondaryActionDisabled()) {
            binding.secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(listener != null) {
                        listener.onSecondaryActionClick(position);
                    }
                }
            });
        } else {
            binding.secondaryButton.setOnClickListener(null);
        }

        binding.setItem(item);
        binding.setMode(mode);

        final CouponItemState state = new CouponItemState(getMode(), item.getMemberCouponId()) {
            @Override
            public boolean isEnabled() {
                // Evaluated on every read, so a notifyChange from itemCallback makes the bound
                // view ask the view model again with this row's mode and coupon id.
                return viewModel.isCouponBlocked(mode, memberCouponId);
            }
        };

        // Keyed by view, so rebinding a recycled view drops its old state; an entry goes away once
        // its view is garbage collected.
        itemStates.put(resultView, state);

        item.addOnPropertyChangedCallback(itemCallback);

        binding.setState(state);

        // 画像のロード
        ImageLoader.getInstance().load(item.getImageUrl(), binding.couponImage);
        // 背景色を指定
        applyBackground(R.color.background_white, parent);

        return resultView;
    }

    // 背景色を指定
    private void applyBackground(final int color, @NonNull final ViewGroup parent) {
        if (backgroundColor != color) {
            parent.setBackgroundColor(ContextCompat.getColor(getContext(), color));
            backgroundColor = color;
        }
    }

    @NonNull
    private View bindEmptyView(final int position, @Nullable final View view, final ViewGroup parent) {
        final NoDataBinding binding;
        final View resultView;
        if (view != null && view.getTag() instanceof NoDataBinding) {
            binding = (NoDataBinding) view.getTag();
            resultView = view;
        } else {
            binding =
                    DataBindingUtil
                            .inflate(LayoutInflater.from(getContext()), R.layout.view_coupon_list_no_data, parent,
                                    false);
            resultView = binding.getRoot();
            resultView.setTag(binding);
        }
        BaseBindingResources res = new BaseBindingResources();

        // 種別のビット1が立っていれば店舗クーポン、そうでなければECクーポン
        binding.setMessage((position & 1) == 1 ? res.coupon_no_store_coupons : res.coupon_no_ec_coupons);
        // 背景色を指定
        applyBackground(R.color.background_light_gray, parent);
        // タップリスナーを外す
        resultView.setOnClickListener(null);

        return resultView;
    }

    /**
     * リストのモード
     * @return mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * 各クーポンリストを操作するListenerを指定
     * @param listener Listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final CouponItem item = getItem(position);
        // 「該当クーポンなし」を表示
        if ((item.getType() & 4) == 4) {
            return bindEmptyView(item.getType(), convertView, parent);
        } else {
            return bindItemView(position, item, convertView, parent);
        }
    }
}
