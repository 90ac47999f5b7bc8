/*
 * Holds a string table as public fields, filled by reflection at construction: each non-static
 * String field is set to the text whose key equals the field's name. Lookups go first to the
 * downloaded StringResource table, then to the Android string resource with the same name, and end
 * with an empty string. get offers the same lookup for keys known only at run time. Each instance
 * is a snapshot taken when it is created.
 */
package com.dorritor.catalogue;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.StringResource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A snapshot of the localized string table, handed to layouts and read by code. Each public field
 * holds the text of the key of the same name; a key unknown to the downloaded table falls back to
 * the Android string resource of that name, and then to "", so no field is null.
 */
public class BaseBindingResources {

    /**
     * Field names double as lookup keys, so renaming a field changes the text it receives.
     */
    public String catalog_keyword_placeholder;
    public String common_message_gps_required;
    public String common_message_use;
    public String coupon_alert_after_use_each;
    public String coupon_confirm_to_use_coupon;
    public String coupon_confirm_to_use_manually;
    public String coupon_confirm_to_use_selected_coupons;
    public String coupon_make_used;
    public String coupon_no_ec_coupons;
    public String coupon_no_store_coupons;
    public String coupon_not_selectable;
    public String linkage_banner_button_text;
    public String linkage_banner_text;
    public String membership_present_barcode;
    public String menu_baby;
    public String menu_kids;
    public String menu_men;
    public String menu_top;
    public String menu_women;
    public String message_cancel;
    public String message_date_format;
    public String message_decide;
    public String message_no_notifications;
    public String message_ok;
    public String nav_coupon;
    public String nav_coupon_ec;
    public String nav_coupon_store;
    public String nav_message;
    public String nav_prefecture_list;
    public String nav_settings;
    public String nav_store_locator;
    public String notification_channel_name;
    public String re_agreement_ec_unlinkage_succeeded;
    public String search_result;
    public String search_result_flag_coming_soon;
    public String search_result_flag_coming_soon_decade_first;
    public String search_result_flag_coming_soon_decade_second;
    public String search_result_flag_coming_soon_decade_third;
    public String search_result_flag_coming_soon_month_format;
    public String search_result_flag_coming_soon_without_date;
    public String search_result_flag_daily_limited;
    public String search_result_flag_discount;
    public String search_result_flag_extra_large_store_only;
    public String search_result_flag_king_promo;
    public String search_result_flag_large_store_only;
    public String search_result_flag_limited_offer;
    public String search_result_flag_limited_store;
    public String search_result_flag_member_only;
    public String search_result_flag_multi_buy;
    public String search_result_flag_new_price;
    public String search_result_flag_new_sku;
    public String search_result_flag_online_limited;
    public String search_result_flag_online_only;
    public String search_result_flag_pre_sales;
    public String search_result_flag_sales_start;
    public String search_result_flag_separator;
    public String search_sort_by_new_arrival;
    public String search_sort_by_price_ascending;
    public String search_sort_by_price_descending;
    public String search_sort_by_recommendation;
    public String search_store;
    public String settings_contact_mail_body;
    public String settings_contact_mail_subject;
    public String settings_location_disable_dialog_message_android;
    public String store_checkin_added_to_favorites;
    public String store_checkin_confirm_multi;
    public String store_checkin_confirm_single;
    public String store_checkin_pay_at_store;
    public String store_checkin_removed_to_favorites;
    public String store_checkin_successful_subject;
    public String store_checkout_confirm;
    public String store_detail_confirm_navigate;
    public String store_detail_confirm_phone_call;
    public String store_detail_call;
    public String store_detail_confirm_store_location_android;
    public String store_detail_favorite;
    public String store_detail_recruit;
    public String store_detail_recruit_regional;
    public String store_detail_route;
    public String store_search_header;
    public String store_search_service_time_holiday;
    public String terms_of_service_popup_msg;
    public String webview_reload;
    public String webview_upload_description;

    public BaseBindingResources() {
        // Every construction looks up every field again, so building an instance costs one table
        // lookup, and possibly one reflective resource lookup, per field.
        for (Field field : BaseBindingResources.class.getFields()) {
            // Static and non-String public fields are left untouched.
            if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())) continue;
            String value = get(field.getName());
            try {
                // A key found nowhere becomes "" and not null.
                field.set(this, value != null ? value : "");
            } catch (IllegalAccessException ignore) {
            }
        }
    }

    /** The text for a key known only at run time (e.g. a tab label key from Start); null if none. */
    @Nullable
    public String get(@Nullable String key) {
        // A null key never reaches either table.
        if (key == null) return null;
        String value = StringResource.getInstance().get(key);
        // The downloaded table wins over the built-in resource of the same name.
        if (value != null) return value;
        Context context = MainApplication.getInstance();
        // Before the application instance exists, only the downloaded table is consulted.
        if (context == null) return null;
        try {
            // The key is resolved as the name of a static field of R.string, whose int value is
            // the resource id; a key with no such field returns null.
            return context.getString(R.string.class.getField(key).getInt(null));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
