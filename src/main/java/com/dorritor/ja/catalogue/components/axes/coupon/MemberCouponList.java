/*
 * A list of CouponEligibility with lookups by member coupon id, by selection and by type. It also
 * has static helpers that turn coupon lists into id lists or comma-joined id strings, and back
 * again. Each lookup walks the list in order.
 */
package com.dorritor.ja.catalogue.components.axes.coupon;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * [aXes] 会員クーポンリスト
 *
 */
public class MemberCouponList extends ArrayList<CouponEligibility>
{
  /**
   * 会員クーポンIDのリストから、カンマで繋いだ文字列を生成します。
   *
   * @param couponList 会員クーポンリスト
   * @return カンマで繋いだ文字列
   */
  public static String getFormattedListOfMemberCouponId(List<CouponEligibility> couponList)
  {
    // For example, coupons with ids "a" and "b" give "a,b". An empty list gives an empty string.
    return TextUtils.join(",", getListOfMemberCouponId(couponList));
  }

  /**
   * 会員クーポンIDリスト取得
   *
   * @param couponList 会員クーポンリスト
   * @return 会員クーポンIDのリスト
   */
  public static List<String> getListOfMemberCouponId(List<CouponEligibility> couponList)
  {
    final List<String> couponIdRequestList = new ArrayList<>();

    for (CouponEligibility coupon : couponList)
    {
      // The ids keep the order of couponList, and duplicates are kept.
      couponIdRequestList.add(coupon.getMemberCouponId());
    }
    return couponIdRequestList;
  }

  /**
   * カンマで繋いだ会員クーポンIDの文字列から、会員クーポンIDのリストを生成します
   *
   * @param formattedListOfMemberCouponId カンマで繋いだ会員クーポンIDの文字列
   * @return 会員クーポンIDのリスト
   */
  public static List<String> extractFormattedListOfMemberCouponId(String formattedListOfMemberCouponId)
  {
    // For example, "a,b" gives ["a", "b"]. TextUtils.split returns an empty array for empty input,
    // so that gives an empty list.
    final String[] couponIdArray = TextUtils.split(formattedListOfMemberCouponId, Pattern.compile(","));
    List<String> couponIdList = new ArrayList<>();
    for (String couponId : couponIdArray)
    {
      couponIdList.add(couponId);
    }
    return couponIdList;
  }

  /**
   * 会員クーポンIDから会員クーポンオブジェクトを探します。
   *
   * @param memberCouponId 会員クーポンID
   * @return 見つかった会員クーポンオブジェクト、もしくは null
   */
  public CouponEligibility findByMemberCouponId(String memberCouponId)
  {
    for (CouponEligibility memberCoupon : this)
    {
      // The first coupon with an equal id wins. A null argument matches none, and the method then
      // returns null.
      if (memberCoupon.getMemberCouponId().equals(memberCouponId))
      {
        return memberCoupon;
      }
    }
    return null;
  }

  /**
   * 選択されている会員クーポンのうち最初の一つを返します。
   *
   * @return 見つかった会員クーポンオブジェクト、もしくは null
   */
  public CouponEligibility findFirstSelected()
  {
    for (CouponEligibility coupon : this)
    {
      if (coupon.isSelected())
      {
        return coupon;
      }
    }
    return null;
  }

  /**
   * 指定された会員クーポンと種別が同じ、会員クーポンリストを取得します。
   *
   * @param referenceCoupon 基準とする会員クーポン
   * @param selectedOnly 選択中の会員クーポンのみに絞り込む場合は true、絞り込まない場合は false
   * @return 種別が同じ会員クーポンのリスト
   */
  public List<CouponEligibility> findSameTypeItems(CouponEligibility referenceCoupon, boolean selectedOnly)
  {
    final List<CouponEligibility> items = new ArrayList<>();

    for (CouponEligibility newCoupon : this)
    {
      // 比較対象の会員クーポン自身はリストに含めません
      if (newCoupon == referenceCoupon)
      {
        continue;
      }
      // 種別が異なるものはリストに含めません
      if (!newCoupon.getType().equals(referenceCoupon.getType()))
      {
        continue;
      }
      // 選択中のみに絞り込む場合は未選択のものをリストに含めません
      if (selectedOnly && !newCoupon.isSelected())
      {
        continue;
      }
      items.add(newCoupon);
    }

    return items;
  }

  /**
   * 未使用クーポンの数を取得します。
   */
  public int getNumNotUsed()
  {
    int count = 0;
    for (CouponEligibility coupon : this)
    {
      // For example, with three coupons of which one is used, the count is 2.
      if (!coupon.isUsed())
      {
        count++;
      }
    }
    return count;
  }

  /**
   * 選択中になっているクーポン数を取得します。
   *
   * @return 選択中のクーポン数
   */
  public int getNumSelected()
  {
    int count = 0;
    for (CouponEligibility coupon : this)
    {
      if (coupon.isSelected())
      {
        // Counts the same coupons that getSelected returns.
        count++;
      }
    }
    return count;
  }

  /**
   * 選択中のクーポンのリストを取得します。
   *
   * @return 選択中のクーポンのリスト
   */
  public List<CouponEligibility> getSelected()
  {
    List<CouponEligibility> selectedCoupons = new ArrayList<>();
    for (CouponEligibility coupon : this)
    {
      if (coupon.isSelected())
      {
        selectedCoupons.add(coupon);
      }
    }
    return selectedCoupons;
  }

  /**
   * 選択中のクーポンの会員クーポンIDを列挙します。
   *
   * @return 選択中の会員クーポンID
   */
  public List<String> getSelectedMemberCouponIDs()
  {
    List<CouponEligibility> selected = getSelected();
    if (selected == null)
    {
      return null;
    }
    // The ids follow the order of the selected coupons in the list.
    List<String> memberCouponIdList = new ArrayList<>();
    for (CouponEligibility elem : selected)
    {
      memberCouponIdList.add(elem.getMemberCouponId());
    }
    return memberCouponIdList;
  }

}
