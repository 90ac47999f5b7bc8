/*
 * Collects the display flags of one catalogue item from a list, favorite or search payload and
 * turns them into label text, a restriction check and a price string. The update methods pick a
 * SKU and copy its sales start and, depending on the source, raw flag strings, price and
 * term-limit message into fields. They then call addFlags to add flags derived from booleans and
 * time; the favorite and search paths also feed setKingPromo. buildDisplayText walks flagLabels in
 * insertion order, so that map, not arrival order, fixes the display order. The flag set only
 * grows, so several update calls on one instance merge their flags.
 */
package com.dorritor.ja.catalogue.components.common;

import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.Config;
import com.dorritor.ja.catalogue.models.api.catalog.ItemList;
import com.dorritor.ja.catalogue.models.api.catalog_search.SearchedItems;
import com.dorritor.ja.catalogue.models.api.collection.FavoriteItems;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class ItemFlags {
    /**
     * 14 × 24 × 3600 × 1000 = 1,209,600,000 ms.
     */
    private static final long SALES_START_MAX_MS = 1209600000L; // 14 days

    // Flag keys in display order
    private static final LinkedHashMap<String, String> flagLabels = new LinkedHashMap<>() {{
        // Keys outside this map, such as unknown raw flag strings, are never shown by
        // buildDisplayText.
        final BaseBindingResources r = new BaseBindingResources();
        put("preSales", r.search_result_flag_pre_sales);
        put("salesStart", r.search_result_flag_sales_start);
        put("newSKU", r.search_result_flag_new_sku);
        put("comingSoon", r.search_result_flag_coming_soon);
        put("comingSoonWithOutDate", r.search_result_flag_coming_soon_without_date);
        put("extraLargeStoreOnly", r.search_result_flag_extra_large_store_only);
        put("largeStoreOnly", r.search_result_flag_large_store_only);
        put("limitedStore", r.search_result_flag_limited_store);
        put("onlineOnly", r.search_result_flag_online_only);
        put("memberOnly", r.search_result_flag_member_only);
        put("onlineLimited", r.search_result_flag_online_limited);
        put("dailyLimited", r.search_result_flag_daily_limited);
        put("limitedOffer", r.search_result_flag_limited_offer);
        put("newPrice", r.search_result_flag_new_price);
        put("multiBuy", r.search_result_flag_multi_buy);
        put("kingPromotion", r.search_result_flag_king_promo);
        put("discount", r.search_result_flag_discount);
    }};

    /**
     * Filled only when the SKU has a limited offer; appended, highlighted, after all flags.
     */
    private HtmlText termLimitMessage;
    private long salesStartTime;
    /**
     * 0 means no price, and getPriceText then returns an empty string unless a king promotion is
     * active.
     */
    private int price = 0;
    private KingPromo kingPromo = new KingPromo();
    /**
     * Raw and derived flag strings together; as a set, duplicates collapse and only flagLabels
     * decides the order.
     */
    private Set<Object> flags = new HashSet<>();

    /**
     * Adds a flag for each true argument, then at most one time flag from salesStartTime, so the
     * start must be set before this call.
     */
    private void addFlags(boolean limitedOffer, boolean multiBuy, boolean discount, boolean onlineOnly) {
        if (limitedOffer)
            flags.add("limitedOffer");
        if (multiBuy)
            flags.add("multiBuy");
        if (discount)
            flags.add("discount");
        if (onlineOnly)
            flags.add("onlineOnly");

        // A start in the future without comingSoon gives comingSoonWithOutDate. A start in the
        // future with comingSoon, or more than 14 days ago, gives no time flag; an unset start of 0
        // always lands here. Any other start gives salesStart.
        long curTime = (new Date()).getTime();
        // E.g. a start 3 days ago gives 259,200,000 ms, not negative and under the limit, so
        // salesStart is added.
        if (curTime - salesStartTime < 0 && !flags.contains("comingSoon"))
            flags.add("comingSoonWithOutDate");
        else if (curTime - salesStartTime < 0 || curTime - salesStartTime > SALES_START_MAX_MS)
            return;
        else
            flags.add("salesStart");
    }

    private void setKingPromo(@Nullable String kingPromoFlg, @Nullable String kingPromoPrice) {
        try {
            // Integer.valueOf(null) also throws NumberFormatException, so a missing flag gives
            // type 0.
            kingPromo.type = Integer.valueOf(kingPromoFlg);
        }
        catch (NumberFormatException e) {
            kingPromo.type = 0;
        }

        if (kingPromo.type == 1 && !TextUtils.isEmpty(kingPromoPrice)) {
            // Breaks after the first まで so the marker stays in the title: XまでY gives title Xまで and
            // body Y; a string without まで still splits at its first existing line break.
            String[] components = kingPromoPrice.replaceFirst("まで", "まで\n").split("\n", 2);
            if (components.length == 2) {
                kingPromo.title = components[0];
                kingPromo.body = components[1];
            }
            else {
                // With neither marker nor line break, the whole text becomes the body.
                kingPromo.title = "";
                kingPromo.body = kingPromoPrice;
            }
        }
        else {
            kingPromo.title = "";
            kingPromo.body = "";
        }
    }

    private String highlightFlag(String key, String messageFormat) {
        // These keys are wrapped in a red font tag for Html.fromHtml; other keys pass through
        // unchanged.
        if (key.equals("memberOnly") || key.equals("onlineLimited") || key.equals("dailyLimited")
                || key.equals("limitedOffer") || key.equals("newPrice") || key.equals("multiBuy")
                || key.equals("discount") || key.equals("kingPromotion")) {
            return "<font color=\"#FF0000\">" + messageFormat + "</font>";
        }
        return messageFormat;
    }

    private SearchedItems.Item.SKU findDefaultSearchSku(SearchedItems.Item item) {
        if (item.SKUs != null) {
            for (SearchedItems.Item.SKU sku : item.SKUs) {
                if (sku.id != null && sku.id.equals(item.defaultSKU))
                    return sku;
            }
        }

        return null;
    }

    private ItemList.Item.SKU findDefaultListSku(ItemList.Item item) {
        if (item.SKUs != null) {
            for (ItemList.Item.SKU sku : item.SKUs) {
                if (sku.id != null && sku.id.equals(item.defaultSKU))
                    return sku;
            }
        }

        return null;
    }

    private String flagText(String key) {
        if (key.equals("comingSoon")) {
            // The comingSoon label is built from salesStartTime as a month, a third-of-month part
            // and the label text.
            StringBuilder sb = new StringBuilder();
            BaseBindingResources r = new BaseBindingResources();

            // The month and the day of month are read in UTC.
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(salesStartTime);
            Date date = calendar.getTime();

            SimpleDateFormat dateFormatter = new SimpleDateFormat(r.search_result_flag_coming_soon_month_format, Config.getInstance().getLocale());
            dateFormatter.setTimeZone(calendar.getTimeZone());
            sb.append(dateFormatter.format(date));
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Days 1 to 10 pick the first part, 11 to 20 the second and 21 to 31 the third; e.g.
            // day 15 gives the second.
            sb.append(day <= 10 ? r.search_result_flag_coming_soon_decade_first : day <= 20 ? r.search_result_flag_coming_soon_decade_second : r.search_result_flag_coming_soon_decade_third);

            sb.append(r.search_result_flag_coming_soon);

            return new String(sb);
        }

        String msg = flagLabels.get(key);
        if (msg == null)
            return "";

        return msg;
    }

    private String flagTextWithSeparator(String key, boolean needSeparator) {
        String output = flagText(key);

        output = this.highlightFlag(key, output);
        // The separator is added after the closing font tag, so it is never red.
        if (needSeparator)
            output += new BaseBindingResources().search_result_flag_separator;

        return output;
    }

    @NonNull
    public CharSequence buildDisplayText() {
        String text = "";
        // An active king promotion label comes first and lets the method continue with no flags;
        // without it, an empty flag set returns empty text.
        if (kingPromo != null && kingPromo.type == 1)
            text = highlightFlag("kingPromotion", flagText("kingPromotion"));
        else if (flags.isEmpty())
            return "";

        int flagIndex = 0;
        // Only keys of flagLabels are shown, so only they count.
        Set<Object> shownFlags = new HashSet<>(flags);
        shownFlags.retainAll(flagLabels.keySet());
        // E.g. flags {discount, foo, newSKU} give 2 shown flags: newSKU, first in map order, gets
        // a separator and discount does not.
        int flagsSize = shownFlags.size();
        for (String name : flagLabels.keySet()) {
            if (flags.contains(name)) {
                // One separator goes between the king promotion label and the first flag.
                if (flagIndex == 0 && !text.isEmpty()) {
                    text += new BaseBindingResources().search_result_flag_separator;
                }
                // The separator is skipped only for the last shown flag.
                text += flagTextWithSeparator(name, flagIndex != flagsSize - 1);
                flagIndex++;
            }
        }

        // Reached only with a king promotion or at least one flag, so with neither the message is
        // not shown even if set.
        if (termLimitMessage != null && !TextUtils.isEmpty(termLimitMessage.toString())) {
            text += new BaseBindingResources().search_result_flag_separator;
            text += highlightFlag("limitedOffer", termLimitMessage.toString());
        }

        return Html.fromHtml(text);
    }

    public boolean isRestricted() {
        if (kingPromo.type == 1)
            return true;

        if (flags.isEmpty())
            return false;

        // A king promotion or any of these four keys makes the item restricted.
        Set<?> filters = new HashSet<>() {{
            add("memberOnly");
            add("onlineLimited");
            add("dailyLimited");
            add("limitedOffer");
        }};

        Set<Object> result = new HashSet<>(flags);
        result.retainAll(filters);

        return !result.isEmpty();
    }

    @Nullable
    public String getKingPromoTitle() {
        return kingPromo.title;
    }

    @NonNull
    public String getPriceText() {
        String textPrice = "";
        if (kingPromo.type == 1)
            textPrice = kingPromo.body;
        else {
            if (price != 0) {
                Locale locale = Config.getInstance().getLocale();
                // Prefixes the configured locale's currency symbol; %,3d groups digits with that
                // locale's separator and pads prices under 100 to three characters, e.g. 1980
                // gives the symbol then 1,980 where commas group.
                textPrice = String.format(locale, Currency.getInstance(locale).getSymbol(locale) + "%,3d", price);
            }
        }
        return textPrice;
    }

    public void updateFromListItem(ItemList.Item item) {
        if ((item == null) || (item.SKUs == null))
            return;

        ItemList.Item.SKU sku = findDefaultListSku(item);
        // No default match falls back to the first SKU; an empty array leaves all state unchanged.
        if (sku == null && item.SKUs.length > 0) { // Fallback to first sku
            sku = item.SKUs[0];
        }
        if (sku == null)
            return;

        ItemList.Item.SKU.StoreData storeData = sku.storeData;
        if (storeData == null)
            return;

        // List SKUs have no limitedOffer boolean: a positive limitedOfferPrice only brings in the
        // term message, and limitedOffer is passed false below, so it never becomes a flag here.
        if (storeData.limitedOfferPrice > 0) {
            ItemList.Item.Meta meta = item.meta;
            if (meta != null) {
                termLimitMessage = meta.termLimitSalesMsg;
            }
        }
        salesStartTime = storeData.salesStart;
        addFlags(false, storeData.multiBuy, storeData.discount, sku.onlineOnly);
    }

    public void updateFromFavorite(FavoriteItems.Entry entry, FavoriteItems.Entry.Params.SKU sku) {
        if (sku == null)
            return;

        // The entry must be non-null; only its params, meta and promotion are checked.
        if (entry.params != null && entry.params.meta != null && entry.params.meta.promotion != null) {
            setKingPromo(entry.params.meta.promotion.kingPromoFlg, entry.params.meta.promotion.kingPromoPrice);
        }

        salesStartTime = sku.salesStart;
        // Raw flags go in before addFlags so its comingSoon check sees them.
        if (sku.flags != null)
            flags.addAll(Arrays.asList(sku.flags));
        addFlags(sku.limitedOffer, sku.multiBuy, sku.discount, sku.onlineOnly);

        if (sku.limitedOffer && entry.params != null && entry.params.meta != null) {
            termLimitMessage = entry.params.meta.termLimitSalesMsg;
        }
        price = sku.currentPrice;
    }

    public void updateFromSearchItem(SearchedItems.Item item) {
        SearchedItems.Item.SKU sku = findDefaultSearchSku(item);
        if (sku == null)
            return;

        if (item.meta != null && item.meta.promotion != null) {
            setKingPromo(item.meta.promotion.kingPromoFlg, item.meta.promotion.kingPromoPrice);
        }

        // As in the favorite path, raw flags and salesStartTime are set before addFlags runs at
        // the end.
        if (sku.flags != null)
            flags.addAll(Arrays.asList(sku.flags));
        price = sku.currentPrice;
        salesStartTime = sku.salesStart;

        if (sku.limitedOffer && item.meta != null) {
            termLimitMessage = item.meta.termLimitSalesMsg;
        }
        addFlags(sku.limitedOffer, sku.multiBuy, sku.discount, sku.onlineOnly);
    }

    public static class KingPromo {
        /**
         * Type 1 is the only value this class treats as active; title and body stay null until
         * setKingPromo runs, so getKingPromoTitle can return null.
         */
        int type;
        String title;
        String body;
    }
}
