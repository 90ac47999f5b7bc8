package localapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import localapi.LocalApiServer.Fail;
import localapi.LocalApiServer.Req;

import static localapi.LocalApiServer.obj;

/** Operations of the areas mobileapp, mobile_auth, account and message. */
final class AppApi {

    /** Channel UIDs handed out by take_channel_uid, with their user secrets; kept over reset(). */
    private static final Map<String, String> sChannels = new ConcurrentHashMap<>();

    private AppApi() {
    }

    static JsonObject ok() {
        return obj("status", "ok");
    }

    static void register(LocalApiServer s) {
        // mobileapp: configuration and layouts
        s.on("get_start", false, r -> {
            JsonObject start = s.data("start.json").getAsJsonObject();
            s.startValues.forEach(start::addProperty);
            return start;
        });
        s.on("post_status", false, r -> ok());
        s.on("post_device_time", false, r -> {
            r.num("device_time", 0);
            return ok();
        });
        s.on("post_welcome", true, r -> {
            s.welcomed = true;
            return ok();
        });
        s.on("get_gadget", false, r -> s.data("app.json").getAsJsonObject().get("gadget"));
        s.on("get_dialog_messages", false, r -> s.data("app.json").getAsJsonObject().get("dialog_messages"));
        s.on("get_iq_message", true, r -> s.data("app.json").getAsJsonObject().get("iq_messages"));
        for (String layout : new String[]{"side", "settings", "account_settings", "store", "check_in",
                "include_area", "search_item", "iq_menu"}) {
            s.on("get_" + layout + "_layout", false, r -> s.data("layouts.json").getAsJsonObject().get(layout));
        }

        // mobile_auth and tokens
        s.on("take_channel_uid", false, r -> {
            r.require("device_hash");
            r.require("credential");
            String uid = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString().replace("-", "");
            sChannels.put(uid, secret);
            JsonObject o = new JsonObject();
            o.addProperty("channel_uid", uid);
            o.addProperty("user_secret", secret);
            return o;
        });
        s.on("register_login_hash", true, r -> {
            r.require("login_hash");
            return ok();
        });
        LocalApiServer.Op token = r -> {
            // channel_uid is "<channel key>::<uid>": a uid this server handed out, with its secret
            String channel = r.require("channel_uid");
            String secret = r.require("user_secret");
            if (!secret.equals(sChannels.get(channel.substring(channel.lastIndexOf(':') + 1)))) {
                throw new Fail(401, "unknown channel uid or user secret");
            }
            JsonObject at = new JsonObject();
            at.addProperty("token", s.newToken());
            at.addProperty("expires_in", 3600);
            return obj("accesstoken", at);
        };
        s.on("take_access_token", false, token);
        s.on("get_access_token", false, token);

        // account
        s.on("get_account", true, r -> {
            JsonObject a = s.data("account.json").getAsJsonObject();
            a.remove("linked");
            a.remove("linkage");
            return a;
        });
        s.on("get_linkage", true, r -> {
            JsonArray list = new JsonArray();
            if (s.linked) list.add(s.data("account.json").getAsJsonObject().get("linkage"));
            return list;
        });
        s.on("delete_linkage", true, r -> {
            if (!s.linked) throw new Fail(404, "not linked");
            s.linked = false;
            return s.data("account.json").getAsJsonObject().get("linkage");
        });

        // message
        s.on("read_message_list", true, r -> readMessageList(s, r));
        s.on("get_message_transition", true, r -> {
            String id = r.pathParam(0) != null ? r.pathParam(0) : r.p("message_id");
            for (JsonElement m : s.data("messages.json").getAsJsonObject().getAsJsonArray("messages")) {
                if (m.getAsJsonObject().get("message_id").getAsString().equals(id)) {
                    String t = m.getAsJsonObject().get("transition").getAsString();
                    // a page target answers as the app's web link, as WebSchemeHandler.UrlBuilder builds it
                    if (t.startsWith("http")) t = "app://web?url=" + URLEncoder.encode(t, StandardCharsets.UTF_8)
                            + "&transition=modal_with_push_animation";
                    return obj("transition", t);
                }
            }
            JsonObject o = LocalApiServer.errorBody(404, "no message " + id);
            o.add("transition", JsonNull.INSTANCE);
            throw new Fail(404, o);
        });
        s.on("post_device_info", true, r -> {
            Map<String, String> device = new LinkedHashMap<>();
            for (String k : new String[]{"target_app", "device_hash", "device_token"}) device.put(k, r.require(k));
            for (String k : new String[]{"device_type", "device_name", "app_version", "os_version"}) device.put(k, r.p(k));
            s.devices.put(device.get("device_hash"), device);
            return ok();
        });
        s.on("put_device_hash", true, r -> {
            r.require("target_app");
            String oldHash = r.require("old_device_hash");
            String newHash = r.require("new_device_hash");
            Map<String, String> device = s.devices.remove(oldHash);
            if (device != null) {
                device.put("device_hash", newHash);
                s.devices.put(newHash, device);
            }
            Integer push = s.pushStatus.remove(oldHash);
            if (push != null) s.pushStatus.put(newHash, push);
            return ok();
        });
        s.on("read_notification_setting", true, r -> obj("push_status", s.getPushStatus(r.require("device_hash"))));
        s.on("update_notification_setting", true, r -> {
            String hash = r.require("device_hash");
            int status = (int) r.num("push_status", 0);
            if (status != 1 && status != 2) throw new Fail(400, "push_status must be 1 or 2");
            s.pushStatus.put(hash, status);
            return obj("push_status", status);
        });
    }

    /**
     * Newest first; a page starts after since_message_id (or below since_timestamp) and holds at most
     * limit messages. last_message_id / last_timestamp name the last message of the page, or are null / 0
     * when nothing older is left.
     */
    private static JsonObject readMessageList(LocalApiServer s, Req r) throws Fail {
        int limit = (int) r.num("limit", 20);
        String sinceId = r.p("since_message_id");
        long sinceTs = r.num("since_timestamp", 0);
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement m : s.data("messages.json").getAsJsonObject().getAsJsonArray("messages")) {
            all.add(m.getAsJsonObject());
        }
        all.sort((a, b) -> Long.compare(b.get("delivery_datetime").getAsLong(), a.get("delivery_datetime").getAsLong()));
        int from = 0;
        if (sinceId != null) {
            while (from < all.size() && !all.get(from).get("message_id").getAsString().equals(sinceId)) from++;
            from++;
        } else if (sinceTs != 0) {
            while (from < all.size() && all.get(from).get("delivery_datetime").getAsLong() >= sinceTs) from++;
        }
        JsonArray page = new JsonArray();
        for (int i = from; i < all.size() && page.size() < Math.max(limit, 1); i++) page.add(all.get(i));
        boolean more = from + page.size() < all.size();
        JsonObject last = page.size() == 0 ? null : page.get(page.size() - 1).getAsJsonObject();
        JsonObject o = new JsonObject();
        o.add("messages", page);
        o.addProperty("last_message_id", more ? last.get("message_id").getAsString() : null);
        o.addProperty("last_timestamp", more ? last.get("delivery_datetime").getAsLong() : 0);
        return o;
    }
}
