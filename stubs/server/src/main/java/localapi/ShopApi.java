package localapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import localapi.LocalApiServer.Fail;
import localapi.LocalApiServer.Req;

import static localapi.LocalApiServer.obj;

/** Operations of the areas coupon, story, chirashi, gds, order, collection, store, store_news, catalog(_search). */
final class ShopApi {

    private static final int STORE_PAGE = 20;
    private static final int ITEM_PAGE = 20;
    private static final int TOPIC_PAGE = 10;

    private ShopApi() {
    }

    static void register(LocalApiServer s) {
        // coupons: the welcome coupon shows once post_welcome was sent; a used coupon stays used
        s.on("get_coupons", true, r -> {
            String type = r.p("type");
            JsonArray out = new JsonArray();
            for (JsonObject c : list(s.data("coupons.json"), "coupons")) {
                JsonObject coupon = c.getAsJsonObject("coupon");
                if (coupon.has("welcome") && coupon.get("welcome").getAsBoolean() && !s.welcomed) continue;
                if (type != null && !matchesType(coupon.get("type").getAsInt(), type)) continue;
                Long usedAt = s.couponUsedAt.get(coupon.get("id").getAsString());
                if (usedAt != null) c.getAsJsonObject("usage_data").addProperty("used_at", usedAt);
                out.add(c);
            }
            return obj("coupons", out);
        });
        s.on("use_coupon", true, r -> {
            String id = r.require("coupon_id");
            String category = r.require("category");
            if (!category.equals("store") && !category.equals("ec")) throw new Fail(400, "bad category " + category);
            JsonObject c = find(list(s.data("coupons.json"), "coupons"), x -> x.getAsJsonObject("coupon").get("id"), id);
            if (c == null) throw new Fail(404, "no coupon " + id);
            JsonElement token = c.getAsJsonObject("usage_data").get("usage_token");
            if (token != null && !token.getAsString().equals(r.p("usage_token"))) {
                throw new Fail(400, "usage token does not match");
            }
            if (s.usedCoupons.putIfAbsent(id, category) != null) throw new Fail(409, "coupon already used");
            s.couponUsedAt.put(id, System.currentTimeMillis() / 1000);
            return AppApi.ok();
        });

        // content
        s.on("read_topics", false, r -> {
            List<JsonObject> topics = list(s.data("content.json"), "topics");
            int page = (int) Math.max(1, r.num("page", 1));
            return obj("topics", slice(topics, (page - 1) * TOPIC_PAGE, TOPIC_PAGE));
        });
        s.on("read_chirashi", false, r -> s.data("content.json").getAsJsonObject().get("chirashi"));
        s.on("read_cart_num", true, r -> obj("cart_num", s.data("content.json").getAsJsonObject().get("cart_num")));
        s.on("read_order_history", true, r -> obj("orders", s.data("content.json").getAsJsonObject().get("orders")));

        // favourites
        s.on("read_summary", true, r -> summary(s, r.p("type")));
        for (String type : new String[]{"item", "style", "store"}) {
            s.on("create_favorite_" + type, true, r -> {
                String id = r.pathParam(0) != null ? r.pathParam(0) : r.require("id");
                if (s.favorites.get(type).putIfAbsent(id, s.stamp()) != null) {
                    throw new Fail(409, obj("message", "already a favourite: " + id));
                }
                return obj("message", "added to favourites");
            });
            s.on("delete_favorite_" + type, true, r -> {
                String id = r.pathParam(0) != null ? r.pathParam(0) : r.require("id");
                if (s.favorites.get(type).remove(id) == null) throw new Fail(404, obj("message", "not a favourite: " + id));
                return obj("message", "removed from favourites");
            });
            s.on("read_favorite_" + type + "s", true, r -> favoriteList(s, type, r));
        }

        // stores
        s.on("read_area_list", false, r -> {
            return obj("result", obj("areas", s.data("stores.json").getAsJsonObject().get("areas")));
        });
        s.on("search_stores", false, r -> searchStores(s, r));
        s.on("get_store_details", false, r -> {
            String no = r.any("store_no", "store_id");
            if (no == null) no = r.pathParam(0);
            JsonArray result = new JsonArray();
            JsonObject store = find(list(s.data("stores.json"), "stores"), x -> x.get("store_id"), no);
            if (store != null) {
                if ("english".equalsIgnoreCase(r.p("language")) && store.has("store_name_en")) {
                    store.add("store_name", store.get("store_name_en"));
                }
                result.add(store);
            }
            return obj("result", result);
        });
        s.on("read_store_news", false, r -> {
            String no = r.any("store_id", "store_no");
            for (JsonObject n : list(s.data("stores.json"), "store_news")) {
                if (n.get("store_id").getAsString().equals(no)) return n;
            }
            return obj("id", 0);
        });

        // items
        s.on("search_items", false, r -> searchItems(s, r, false));
        s.on("read_items", false, r -> searchItems(s, r, true));
    }

    /** Coupon segments: type bits 1 in store, 2 online ("store", "ec" or the number). */
    private static boolean matchesType(int bits, String type) throws Fail {
        try {
            return (bits & (type.equals("store") ? 1 : type.equals("ec") ? 2 : Integer.parseInt(type))) != 0;
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad type " + type);
        }
    }

    static List<JsonObject> list(JsonElement data, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonObject().getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    private interface Key {
        JsonElement of(JsonObject o);
    }

    private static JsonObject find(List<JsonObject> list, Key key, String value) {
        for (JsonObject o : list) {
            if (key.of(o) != null && key.of(o).getAsString().equals(value)) return o;
        }
        return null;
    }

    private static JsonArray slice(List<JsonObject> list, int from, int count) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(from, 0); i < list.size() && out.size() < count; i++) out.add(list.get(i));
        return out;
    }

    private static JsonArray ids(LocalApiServer s, String type) {
        JsonArray out = new JsonArray();
        for (String id : s.getFavorites(type)) {
            out.add(obj("Id", id));
        }
        return out;
    }

    /** The favourite ids of one type, or of all three when no type is given. */
    private static JsonObject summary(LocalApiServer s, String type) throws Fail {
        if (type != null && !s.favorites.containsKey(type.toLowerCase(Locale.ROOT))) {
            throw new Fail(400, "bad type " + type);
        }
        JsonObject o = new JsonObject();
        if (type == null || type.equalsIgnoreCase("item")) o.add("item", obj("onlineStore", ids(s, "item")));
        if (type == null || type.equalsIgnoreCase("style")) o.add("style", ids(s, "style"));
        if (type == null || type.equalsIgnoreCase("store")) o.add("store", ids(s, "store"));
        return o;
    }

    /** One page of favourites, newest first, added before since_timestamp; entries carry what the lists show. */
    private static JsonObject favoriteList(LocalApiServer s, String type, Req r) throws Fail {
        int limit = (int) r.num("limit", 20);
        long oldest = r.p("since_timestamp") != null ? r.num("since_timestamp", 0) : Long.MAX_VALUE;
        Map<String, Long> favs = s.favorites.get(type);
        List<String> ids = s.getFavorites(type);
        JsonArray entries = new JsonArray();
        long last = 0;
        for (String id : ids) {
            Long ts = favs.get(id);
            if (ts == null || ts >= oldest) continue;
            if (entries.size() == limit) break;
            JsonObject e = new JsonObject();
            e.addProperty("id", id);
            e.addProperty("created_at", ts);
            e.add("params", favoriteParams(s, type, id));
            entries.add(e);
            last = ts;
        }
        JsonObject o = new JsonObject();
        o.add("entries", entries);
        o.addProperty("count", entries.size());
        o.addProperty("total", ids.size());
        o.addProperty("oldest_timestamp", last);
        return o;
    }

    private static JsonObject favoriteParams(LocalApiServer s, String type, String id) {
        JsonObject p = new JsonObject();
        if (type.equals("store")) {
            JsonObject store = find(list(s.data("stores.json"), "stores"), x -> x.get("store_id"), id);
            p.addProperty("store_id", id);
            if (store != null) {
                p.add("store_id", store.get("store_id"));
                p.add("store_name", store.get("store_name"));
                p.add("address", store.get("address"));
            }
        } else if (type.equals("style")) {
            JsonObject style = find(list(s.data("favorites.json"), "styles"), x -> x.get("style_id"), id);
            if (style != null) p = style;
        } else {
            // id is "<onlineID>-<colorCode>": the item with the SKUs of that colour
            int dash = id.lastIndexOf('-');
            String colorCode = dash < 0 ? "" : id.substring(dash + 1);
            JsonObject item = find(list(s.data("items.json"), "items"), x -> x.get("onlineID"), dash < 0 ? id : id.substring(0, dash));
            if (item != null) {
                p.add("name", item.get("name"));
                p.add("img_path", item.get("image_url"));
                p.add("meta", item.get("meta"));
                JsonArray skus = new JsonArray();
                for (JsonElement sku : item.getAsJsonArray("SKUs")) {
                    if (sku.getAsJsonObject().get("colorCode").getAsString().equals(colorCode)) skus.add(sku);
                }
                p.add("SKUs", skus);
            }
        }
        return p;
    }

    /**
     * Stores near lat/lon (default: the Start default location), nearest first, filtered by store_no, keyword,
     * area_code, size, facilities, parking and distance (km); 20 a page.
     */
    private static JsonObject searchStores(LocalApiServer s, Req r) throws Fail {
        JsonObject start = s.data("start.json").getAsJsonObject();
        double lat = parse(r.any("lat", "latitude"), start.get("location_default_latitude").getAsDouble());
        double lon = parse(r.any("lon", "lng", "longitude"), start.get("location_default_longitude").getAsDouble());
        double maxKm = parse(r.p("distance"), Double.MAX_VALUE);
        String keyword = r.p("keyword") == null ? null : r.p("keyword").toLowerCase(Locale.ROOT);
        String area = r.p("area_code");
        String size = r.p("size");
        List<String> numbers = r.all("store_no");
        List<String> facilities = r.all("facilities");
        boolean parking = "true".equalsIgnoreCase(r.p("parking")) || "1".equals(r.p("parking"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject st : list(s.data("stores.json"), "stores")) {
            double km = km(lat, lon, st.get("lat").getAsDouble(), st.get("lon").getAsDouble());
            if (!numbers.isEmpty() && !numbers.contains(st.get("store_id").getAsString())) continue;
            if (numbers.isEmpty() && km > maxKm) continue;
            if (keyword != null && !(st.get("store_name").getAsString() + " " + st.get("address").getAsString())
                    .toLowerCase(Locale.ROOT).contains(keyword)) continue;
            if (area != null && !area.equals(st.get("area_code").getAsString())) continue;
            String stSize = st.get("size").getAsString();
            if (size != null && !(stSize.equals(size) || size.equals("large") && stSize.equals("extra_large"))) continue;
            if (parking && !st.get("parking").getAsBoolean()) continue;
            List<String> has = new ArrayList<>();
            for (JsonElement f : st.getAsJsonArray("facilities")) has.add(f.getAsString());
            if (!has.containsAll(facilities)) continue;
            st.addProperty("distance", String.format(Locale.ROOT, "%.1f", km));
            found.add(st);
        }
        found.sort(Comparator.comparingDouble(st -> Double.parseDouble(st.get("distance").getAsString())));
        int page = (int) Math.max(1, r.num("page", 1));
        JsonObject result = new JsonObject();
        result.addProperty("total", found.size());
        result.add("stores", slice(found, (page - 1) * STORE_PAGE, STORE_PAGE));
        return obj("result", result);
    }

    private static double parse(String v, double def) throws Fail {
        try {
            return v == null ? def : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad number " + v);
        }
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Item search: every word of q in name, onlineID or category; category; sort Online (data order),
     * SalesStart or Price, order Asc/Desc; start offset and limit. The catalogue form (ids: onlineIDs,
     * comma-separated) gives the same items with store data on each SKU.
     */
    private static JsonObject searchItems(LocalApiServer s, Req r, boolean catalog) throws Fail {
        List<JsonObject> items = list(s.data("items.json"), "items");
        List<String> ids = r.all("ids");
        ids.addAll(r.all("onlineIDs"));
        String q = r.p("q") == null ? "" : r.p("q").toLowerCase(Locale.ROOT);
        String category = r.any("category", "onlineCategory");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject it : items) {
            // an item sold in the shops only (a gift card) has no onlineID
            String onlineId = it.has("onlineID") ? it.get("onlineID").getAsString() : "";
            String text = (it.get("name").getAsString() + " " + onlineId + " "
                    + it.get("category").getAsString()).toLowerCase(Locale.ROOT);
            boolean match = ids.isEmpty() || ids.contains(onlineId);
            for (String word : q.split("\\s+")) match &= text.contains(word);
            if (match && (category == null || category.equals(it.get("category").getAsString()))) found.add(it);
        }
        String sort = r.p("sort") == null ? "Online" : r.p("sort");
        Comparator<JsonObject> by = sort.equalsIgnoreCase("SalesStart") ? Comparator.comparingLong(ShopApi::salesStart)
                : sort.equalsIgnoreCase("Price") ? Comparator.comparingInt(ShopApi::price) : null;
        if (by != null) found.sort(by);
        if ("Desc".equalsIgnoreCase(r.p("order"))) Collections.reverse(found);
        int start = (int) Math.max(0, r.num("start", 0));
        JsonArray page = slice(found, start, (int) r.num("limit", ITEM_PAGE));
        if (catalog) {
            for (JsonElement it : page) {
                for (JsonElement sku : it.getAsJsonObject().getAsJsonArray("SKUs")) {
                    JsonObject k = sku.getAsJsonObject();
                    JsonObject storeData = new JsonObject();
                    storeData.addProperty("limitedOfferPrice", k.get("limitedOffer").getAsBoolean()
                            ? k.get("currentPrice").getAsInt() : 0);
                    storeData.add("salesStart", k.get("salesStart"));
                    storeData.add("multiBuy", k.get("multiBuy"));
                    storeData.add("discount", k.get("discount"));
                    k.add("storeData", storeData);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", found.size());
        o.addProperty("count", page.size());
        o.add("items", page);
        if (!catalog) {
            o.add("facet", new JsonObject());
            o.add("aggregations", new JsonObject());
        }
        return o;
    }

    private static JsonObject defaultSku(JsonObject item) {
        for (JsonElement sku : item.getAsJsonArray("SKUs")) {
            if (sku.getAsJsonObject().get("id").getAsString().equals(item.get("defaultSKU").getAsString())) {
                return sku.getAsJsonObject();
            }
        }
        return item.getAsJsonArray("SKUs").get(0).getAsJsonObject();
    }

    private static long salesStart(JsonObject item) {
        return defaultSku(item).get("salesStart").getAsLong();
    }

    private static int price(JsonObject item) {
        return defaultSku(item).get("currentPrice").getAsInt();
    }
}
