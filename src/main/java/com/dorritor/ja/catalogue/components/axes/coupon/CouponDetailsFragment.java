/*
 * Shows the details of one coupon inside CouponModalActivity. The member coupon id and coupon type
 * come from string arguments, and the coupon is looked up in the activity's view model: type 1
 * through findStoreItem and type 2 through findEcItem. It is then bound into the layout and its
 * image is loaded. For a type 1 coupon that is neither used nor selected, a confirmation dialog
 * opens, and the choice made there finishes the activity with a "coupon_details_closed" result.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.ja.catalogue.components.common.DisplayUtils;
import com.dorritor.ja.catalogue.databinding.CouponDetailsBinding;
import com.dorritor.ja.catalogue.dialogs.AlertDialogFragment;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;

public class CouponDetailsFragment extends BaseFragment
{
  private CouponEligibility coupon;
  private BaseBindingResources resources;
  private CouponDetailsBinding binding;

  /**
   * クーポンIDを取得します。
   *
   * @return クーポンID、設定されていない場合は "0"
   */
  private String getMemberCouponId()
  {
    // With no arguments at all, or no id key, the id falls back to "0".
    Bundle args = getArguments();
    if (args == null) {
      return "0";
    }

    String memberCouponId = args.getString("scheme:member_coupon_id");
    if (memberCouponId != null) {
      return memberCouponId;
    }

    return "0";
  }

  private int getCouponType()
  {
    Bundle args = getArguments();
    if (args == null) {
      return 0;
    }

    String couponType = args.getString("scheme:coupon_type");
    if (couponType != null) {
      // The type arrives as a string, e.g. "2" gives 2. A non-numeric value makes Integer.parseInt
      // throw NumberFormatException.
      return Integer.parseInt(couponType);
    }

    // 0 matches neither 1 nor 2, so no coupon is looked up and getTitle falls back to the base
    // title.
    return 0;
  }

  public CouponDetailsFragment()
  {
  }

  public static CouponDetailsFragment newInstance()
  {
    CouponDetailsFragment fragment = new CouponDetailsFragment();
    Bundle args = new Bundle();
    // The arguments start empty, so unless keys are added later the getters return "0" and 0.
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // The host must be a CouponModalActivity; any other activity makes this cast throw
    // ClassCastException.
    CouponModalActivity activity = (CouponModalActivity) getActivity();
    if (activity.getCouponViewModel() != null) {
      if (getCouponType() == 1) {
        coupon = activity.getCouponViewModel().findStoreItem(getMemberCouponId());
      }
      else if (getCouponType() == 2) {
        coupon = activity.getCouponViewModel().findEcItem(getMemberCouponId());
      }

      // For any type other than 1 or 2, coupon stays null and bindCoupon returns at once.
      bindCoupon();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Android creates the view before onActivityCreated runs, so binding is set by the time
    // bindCoupon needs it.
    binding = DataBindingUtil.inflate(inflater, R.layout.fragment_coupon_details, container, false);

    // resources also supplies the title strings and the dialog texts used below.
    resources = new BaseBindingResources();
    binding.setResources(resources);

    return binding.getRoot();
  }

  private void bindCoupon()
  {
    if (coupon == null)
      return;
    if (binding == null)
      return;

    binding.setCoupon(coupon);
    binding.setCouponType(getCouponType());

    // An empty URL skips loading and leaves couponImage as the layout defines it.
    if (!coupon.getImageUrl().isEmpty()) {
      ImageLoader.getInstance().load(coupon.getImageUrl(), binding.couponImage);
    }

    showUseConfirmationIfNeeded();
  }

  private void showUseConfirmationIfNeeded()
  {
    if (coupon == null)
      return;

    // Only type 1 coupons ask for confirmation.
    if (getCouponType() != 1) {
      return;
    }

    // A coupon that is already used, or already selected, needs no confirmation.
    if (coupon.isUsed() || coupon.isSelected()) {
      return;
    }

    // DialogFragment が表示されるスペースを残す
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) binding.detailContent.getLayoutParams();
    layoutParams.bottomMargin = (int) DisplayUtils.dpToPx(getContext(), 120);
    binding.detailContent.invalidate();

    // ダイアログを表示
    AlertDialogFragment.create(getPresenter(), resources.coupon_confirm_to_use_coupon, resources.common_message_use, resources.message_cancel, Gravity.CENTER,
        new AlertDialogFragment.OnDialogDismissListener()
        {
          @Override
          public void onDismiss(int choice)
          {
            // Choice 1 returns the coupon's id and type under the keys CouponFragment reads in
            // onDetailsClosed. Any other choice finishes with a null bundle, so no coupon is
            // selected there.
            if (choice == 1) {
              Bundle bundle = new Bundle();
              bundle.putString("member_coupon_id", coupon.getMemberCouponId());
              bundle.putInt("coupon_type", getCouponType());
              final CouponModalActivity modal = (CouponModalActivity) getActivity();
              modal.finishWithResult("coupon_details_closed", bundle);
            } else {
              final CouponModalActivity modal = (CouponModalActivity) getActivity();
              modal.finishWithResult("coupon_details_closed", null);
            }
          }

        }).showDialog();
  }

  @Override
  @Nullable
  public String getTitle()
  {
    // Types 1 and 2 have their own titles. Any other type uses the base class title.
    switch (getCouponType()) {
    case 1:
      return resources.nav_coupon_store;
    case 2:
      return resources.nav_coupon_ec;
    default:
      return super.getTitle();
    }
  }

  @NonNull
  @Override
  public String getScreenName()
  {
    return "/membership/coupon_detail/";
  }

  @Override
  public int getMenuResId()
  {
    return 3;
  }

}
