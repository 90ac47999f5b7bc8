/*
 * Acts as an invisible entry activity for links and message notifications, and always finishes
 * itself without animation. On a cold start it prepares AppSetup and either launches MainActivity
 * with the URI at once, or waits for an AppsFlyer attribution callback first. When the app already
 * has started activities, it does not open MainActivity. Instead it queues the URI on
 * MainApplication, resolving a message transition by id first if one is flagged, and the next
 * resumed BaseActivity handles it.
 */
package com.dorritor.catalogue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.ja.catalogue.helpers.deeplink.AppSetup;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.message.MessageModel;
import com.dorritor.ja.catalogue.models.api.message.MessageTransition;

import java.util.Map;

public class SchemeReceiverActivity extends Activity {
    /**
     * Registered only on a cold start that needs setup. Both attribution outcomes continue the
     * same way, launching with the intent's URI or just closing when there is none. The conversion
     * callbacks only log.
     */
    AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

        @Override
        public void onAppOpenAttribution(Map<String, String> conversionData) {
            Logger.logVerbose("AppsFlyer", "[onAppOpenAttribution]");

            Uri uri = getIntent().getData();
            if (uri == null) {
                finish();
                overridePendingTransition(0, 0);
            } else {
                launchWithUri(uri);
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            Logger.logVerbose("AppsFlyer", "[onAttributionFailure]");

            Uri uri = getIntent().getData();
            if (uri == null) {
                finish();
                overridePendingTransition(0, 0);
            } else {
                launchWithUri(uri);
            }
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            Logger.logVerbose("AppsFlyer", "[onInstallConversionFailure]");
        }

        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            Logger.logVerbose("AppsFlyer", "[onInstallConversionDataLoaded]");
        }
    };

    /**
     * A null URI just closes this activity and queues nothing.
     */
    private void finishWithScheme(@Nullable Uri uri) {
        if (uri != null) {
            MainApplication application = (MainApplication) getApplication();
            application.addPendingScheme(uri);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    private void launchWithUri(@Nullable Uri uri) {
        startMainActivity(uri, null);
    }

    private void startMainActivity(@Nullable Uri uri, @Nullable String messageId) {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        // When the activity is relaunched from recents, the original URI and message id are
        // dropped, so MainActivity opens plainly instead of replaying the old link.
        if (uri != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            i.setData(uri);
            i.setAction(Intent.ACTION_VIEW);
            if (!TextUtils.isEmpty(messageId)) {
                i.putExtra("message_id", messageId);
            }
        }

        // Stored on the application so later code can read which intent started MainActivity.
        MainApplication.getInstance().setLastReceiveIntent(i);
        startActivity(i);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();

        String transition = null;
        String messageId = null;

        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            transition = extras.getString("transition");
            messageId = extras.getString("message_id");
        }

        MainApplication application = (MainApplication) getApplication();
        // Zero started activities means a cold start. During onCreate this activity has not
        // reached onStart, so it is not counted yet.
        boolean isStartUp = application.getActivityStackCount() == 0;

        if (isStartUp) {
            AppSetup.init(this);
            boolean needsSetup = AppSetup.needsSetup(uri);
            if (needsSetup) {
                AppsFlyerLib.getInstance().registerConversionListener(this, conversionListener);
            } else {
                // The message id is forwarded only when transition equals "1".
                startMainActivity(uri, TextUtils.equals("1", transition) ? messageId : null);
            }
        } else if (TextUtils.equals("1", transition)) {
            MessageModel messageModel = MessageModel.getInstance();

            messageModel.getMessageTransition(messageId, new ApiCallback<MessageTransition>() {
                @Override
                public void onSuccess(@NonNull MessageTransition model) {
                    Uri uri = model.transition != null ? Uri.parse(model.transition) : null;
                    finishWithScheme(uri);
                }

                @Override
                public void onFailure(int errorCode, @Nullable MessageTransition model) {
                    // とりあえずこの画面は閉じる
                    Uri uri = model != null && model.transition != null ? Uri.parse(model.transition) : null;
                    finishWithScheme(uri);
                }
            });
        } else {
            finishWithScheme(uri);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, whether or not the listener was registered.
        AppsFlyerLib.getInstance().unregisterConversionListener();
    }
}
