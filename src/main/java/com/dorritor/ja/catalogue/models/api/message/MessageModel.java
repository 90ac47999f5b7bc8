/*
 * Front for the message and push-notification APIs: each public request method either builds a
 * client inline or starts a package-private Task whose Listener reports back through this model's
 * handleSucceed and handleError. State shared with those helpers lives here: the message-list
 * observable fed by ReadMessageListListener, and mLatestNotificationStatus, which the
 * notification-setting paths write and isPushSettingEnabled reads. The last delivery time and the
 * unread count are kept in AppPreferences, so each new-message check compares against the previous
 * one.
 */
package com.dorritor.ja.catalogue.models.api.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.Config;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.ReadMessageListClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.ReadMessageListResponse;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.UpdateNotificationSettingClient;
import com.dorritor.ja.catalogue.components.api_clients.platforms.message.UpdateNotificationSettingResponse;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.http.client.FormParam;
import com.dorritor.ja.catalogue.http.client.InterceptorFactory;
import com.dorritor.ja.catalogue.http.client.ParamUtils;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.http.client.ResponseListener;
import com.dorritor.ja.catalogue.managers.badge.BadgeManager;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiObserver;
import com.dorritor.ja.catalogue.models.api.Cached;
import com.dorritor.ja.catalogue.models.api.ApiObservable;
import com.dorritor.ja.catalogue.models.api.account.AccountModel;

public class MessageModel extends ApiModel {
    private static final String TAG = "MessageModel";
    /**
     * Codes used in push_status both ways; the request body uses the same 1 and 2 as literals.
     */
    private static final int NOTIFICATION_STATUS_ON = 1;
    /**
     * Package-private because ReadNotificationSettingListener falls back to it when neither the
     * server nor the cache supplies a status.
     */
    static final int NOTIFICATION_STATUS_OFF = 2;

    private MessageModel() {
    }

    /**
     * The constructor is private, so the instance comes from MainApplication.getSingleton, keyed
     * by this class.
     */
    @NonNull
    public static MessageModel getInstance() {
        MainApplication application = MainApplication.getInstance();
        return application.getSingleton(MessageModel.class);
    }

    final String getTargetAppValue() {
        // PostDeviceInfoTask and PutDeviceHashTask send this value as target_app, and its suffix
        // is the configured country.
        return "uqapp_" + Config.getInstance().getCountry();
    }

    /**
     * null か配列サイズが 0 の場合は、メッセージが通知されていないことを意味する <br>
     */
    private void proceedCheckNewMessageResult(@Nullable MessageList messageList) {
        // 0 stands for no delivered message and still goes through updateLastDeliveryTimeIfNewer,
        // which stores it only when no time was saved yet, because 0 is never newer than a stored
        // non-negative time.
        long deliveryTime = 0;
        if (messageList != null
                && messageList.messages != null
                && messageList.messages.length > 0) {
            deliveryTime = messageList.messages[0].delivery_datetime;
        }

        // 最終通知時刻を更新
        boolean isUpdated = updateLastDeliveryTimeIfNewer(deliveryTime);

        // 最終通知時刻との比較により、新着メッセージがあるかどうか判定
        if (isUpdated) {
            // 未読件数扱いを 1 にする
            new AppPreferences(getContext()).edit().putInt("unread_message_count", 1).apply();
            // The badge becomes a NEW_MARK only when the delivery time moved forward; otherwise
            // the unread count and the badge are left as they were.
            BadgeManager.getInstance().setBadge("message", BadgeManager.BadgeType.NEW_MARK, 0);
        }
    }

    /**
     * 新着メッセージの有無を確認する (キャッシュは使わない)
     */
    public void checkNewMessage(final @NonNull ApiCallback<MessageList> callback) {
        new Runnable() {
            // The Runnable is captured here because inside the anonymous ResponseListener below,
            // this would refer to the listener and not to the Runnable that getAccessToken needs.
            private final Runnable selfTask = this;

            @Override
            public void run() {
                final ReadMessageListClient client = new ReadMessageListClient(getContext());
                client.setIsCacheAble(false);
                client.setInterceptBeforeHttpRequestListener(
                        InterceptorFactory.create(
                                getContext(),
                                ReadMessageListResponse.class));
                client.addListener(new ResponseListener<ReadMessageListResponse>() {
                    @Override
                    public void onError(@NonNull ReadMessageListResponse response) {
                        if (isNeedRetryWithAccessToken(client, response)
                                && AccountModel.getInstance().isAbleToTakeAccessToken()) {
                            AccountModel.getInstance().getAccessToken(selfTask, callback);
                            return;
                        }
                        // An error that is not retried goes straight to the callback with its code
                        // and body, not through handleError as the task-based requests do.
                        callback.onError(response.getResponseCode(), response.getResponseBody());
                    }

                    @Override
                    public void onSuccess(@NonNull ReadMessageListResponse response) {
                        // Preferences and the badge are updated before the callback runs, so the
                        // caller already sees the new state.
                        proceedCheckNewMessageResult(response.getResponseBody());
                        callback.onSuccess(response.getResponseBody());
                    }
                });

                String accessToken = new AppPreferences(getContext()).getAccessToken();
                client.execute(
                        new QueryParam("access_token", accessToken),
                        new QueryParam("limit", 1L)
                );
            }
        }.run();
    }

    /**
     * 最終通知時刻を更新し、以前より新しい情報かどうかを返す
     */
    public boolean updateLastDeliveryTimeIfNewer(long lastDeliveryTime) {
        // Example: with nothing stored, passing 1500 stores 1500 and returns false; passing 1500
        // again returns false; passing 1800 stores 1800 and returns true; passing 1200 returns
        // false and keeps 1800.
        boolean isUpdated = false;

        AppPreferences preferences = new AppPreferences(getContext());

        // 最終通知時刻が未登録の場合、そのまま保存し、新着メッセージ扱いにしない
        if (!preferences.contains("last_message_delivery_time")) {
            preferences.edit().putLong("last_message_delivery_time", lastDeliveryTime).apply();
            isUpdated = false;
        } else {
            // 最終通知時刻が登録されている場合、保存済みの時刻と比較
            long previousTime = preferences.getLong("last_message_delivery_time", 0);

            // 保存済みの時刻より新しければ保存し、新着メッセージ扱いにする
            if (previousTime < lastDeliveryTime) {
                preferences.edit().putLong("last_message_delivery_time", lastDeliveryTime).apply();
                isUpdated = true;
            }
        }

        return isUpdated;
    }

    public boolean isSameLastDeliveryTime(long lastDeliveryTime) {
        AppPreferences preferences = new AppPreferences(getContext());

        // -1 is the default when nothing is stored, so a missing key matches only an argument of
        // -1; an argument of 0 does not match it.
        long previousTime = preferences.getLong("last_message_delivery_time", -1);
        return (previousTime == lastDeliveryTime);
    }

    /**
     * メッセージの一覧を取得する
     */
    public void readMessageList(
            final int limit,
            final @Nullable String sinceMessageId,
            final long sinceTimestamp,
            final @NonNull ApiCallback<MessageList> callback,
            @NonNull RequestOptions... options) {
        // ReadMessageListTask turns limit, sinceMessageId and sinceTimestamp into query
        // parameters, and a null id or a zero timestamp leaves that parameter out.
        new ReadMessageListTask(this, callback, options, limit, sinceMessageId, sinceTimestamp).run();
    }

    public MessageList getCachedMessageList() {
        // Returns the @Cached field as it is, which can be null when no list is held.
        return mMessageList;
    }

    public void putDeviceHash(final @NonNull String oldDeviceHash, final @NonNull String newDeviceHash, final @NonNull ApiCallback<MessageApiStatus> callback) {
        // The task constructor takes the new hash before the old one, the reverse of this method's
        // parameter order.
        new PutDeviceHashTask(this, callback, newDeviceHash, oldDeviceHash).run();
    }

    public void postDeviceInfo(final @NonNull String deviceToken, final @NonNull ApiCallback<MessageApiStatus> callback) {
        new PostDeviceInfoTask(this, callback, deviceToken).run();
    }

    /**
     * 通知状態(push status)を取得する
     */
    public void readNotificationSetting(final @NonNull ApiCallback<NotificationSettings> callback) {
        // The result also updates mLatestNotificationStatus through
        // ReadNotificationSettingListener, including a cached or OFF fallback on error.
        new ReadNotificationSettingTask(this, callback).run();
    }

    @Cached
    private MessageList mMessageList;

    /**
     * メッセージ一覧の更新監視を開始する <br>
     * キャッシュ済みの一覧があれば即座に通知する
     */
    public void registerMessageListObserver(final @NonNull ApiObserver<MessageList> observer) {
        synchronized (this) {
            MessageList messageList = mMessageList;
            if (messageList != null) {
                observer.onChanged(messageList);
            }

            mMessageListObservable.registerObserver(observer);
        }
    }

    public void unregisterMessageListObserver(final @NonNull ApiObserver<MessageList> observer) {
        mMessageListObservable.unregisterObserver(observer);
    }

    /**
     * Package-private so that ReadMessageListListener can pass it to handleSucceed after a
     * successful list read.
     */
    final ApiObservable<MessageList> mMessageListObservable = new ApiObservable<>();

    /**
     * 特定のメッセージの遷移先を取得する
     */
    public void getMessageTransition(final @NonNull String messageId, final @NonNull ApiCallback<MessageTransition> callback) {
        new GetMessageTransitionTask(this, callback, messageId).run();
    }

    public boolean isPushSettingEnabled() {
        // 初期値は OFF
        return mLatestNotificationStatus == NOTIFICATION_STATUS_ON;
    }

    /**
     * 通知状態(push status)を設定する
     */
    public void updateNotificationSetting(final boolean pushEnabled, final @NonNull ApiCallback<NotificationSettings> callback) {
        updateNotificationSetting(pushEnabled, callback, true);
    }

    /**
     * クライアント側のエラー表示をするか否かを制御できるオーバーロードメソッド
     */
    public void updateNotificationSetting(final boolean pushEnabled, final @NonNull ApiCallback<NotificationSettings> callback, boolean isShowClientErrorDialog) {
        final UpdateNotificationSettingClient client = new UpdateNotificationSettingClient(getContext());
        client.addListener(new ResponseListener<UpdateNotificationSettingResponse>() {
            @Override
            public void onSuccess(@NonNull UpdateNotificationSettingResponse response) {
                // The stored status is the push_status the server returns, not the value that was
                // requested.
                mLatestNotificationStatus = response.getResponseBody().push_status;
                handleSucceed(client, response, callback);
            }

            @Override
            public void onError(@NonNull UpdateNotificationSettingResponse response) {
                // On failure the status is set to the opposite of the request: pushEnabled true
                // stores OFF (2), and false stores ON (1).
                mLatestNotificationStatus = pushEnabled ? NOTIFICATION_STATUS_OFF : NOTIFICATION_STATUS_ON;
                handleError(client, response, callback);
            }
        });

        AppPreferences preferences = new AppPreferences(getContext());
        String accessToken = preferences.getAccessToken();
        String deviceHash = preferences.getDeviceHash();

        client.execute(
                new QueryParam("access_token", accessToken),
                new FormParam("device_hash", deviceHash),
                new FormParam("push_status", pushEnabled ? 1L : 2L),
                isShowClientErrorDialog ? ParamUtils.empty() : new RequestOptions("no_error_dialog", true)
        );
    }

    int mLatestNotificationStatus = NOTIFICATION_STATUS_OFF;
}
