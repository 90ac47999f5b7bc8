/*
 * Holds at most one IQ message for display and tells registered observers when that message or the
 * enabled flag changes. start stores the context used for preferences, and on each gadget change
 * from MobileAppModel, refreshAvailability sets the enabled flag from the "iq" gadget. Every call
 * that enables the manager fetches messages. onMessagesReceived makes current the first result
 * whose sort_key is above the key saved in preferences. dismiss saves the current key before
 * clearing it, so later fetches skip the dismissed message and any with lower keys.
 */
package com.dorritor.ja.catalogue.iqmessage;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiObserver;
import com.dorritor.ja.catalogue.models.api.ApiObservable;
import com.dorritor.ja.catalogue.models.api.mobileapp.Gadget;
import com.dorritor.ja.catalogue.models.api.mobileapp.IQMenuLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.IQMessages;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

public class IqMessageManager {
    @Nullable
    private Context context;

    /**
     * Set only through setEnabled, so observers hear of every change.
     */
    private boolean enabled;

    private final ApiObservable<IqMessageManager> observers = new ApiObservable<>();

    @Nullable
    private IQMessages.Result currentResult;

    @NonNull
    public static IqMessageManager getInstance() {
        return MainApplication.getInstance().getSingleton(IqMessageManager.class);
    }

    /**
     * Requires that this manager has been started.
     */
    public void refreshAvailability() {
        MobileAppModel mobileAppModel = MobileAppModel.getInstance();
        setEnabled(mobileAppModel.isGadgetAvailable("iq"));
    }

    public void dismiss(boolean shouldNotifyObservers) {
        // Must run before dismissMessage, because saving reads currentResult; in the reverse order
        // nothing would be saved and the same message would come back on the next fetch.
        saveLastSortKey();
        dismissMessage(shouldNotifyObservers);
    }

    private void dismissMessage(boolean shouldNotifyObservers) {
        IQMessages.Result oldResult = currentResult;
        currentResult = null;
        // Observers are told only when a message was actually removed and the caller asks for it.
        if (oldResult != null && shouldNotifyObservers) {
            observers.notifyObservers(this);
        }
    }

    public int getMessageId() {
        return currentResult == null ? -1 : currentResult.id;
    }

    @Nullable
    public String getMessageText() {
        return currentResult == null ? null : currentResult.message;
    }

    @Nullable
    public String getMessageUrl() {
        if (currentResult == null) return null;
        StringBuilder sb = new StringBuilder("catalogueapp://iq");
        if (!TextUtils.isEmpty(currentResult.parameters)) {
            sb.append("?").append(currentResult.parameters);
        }
        return sb.toString();
    }

    public boolean hasMessage() {
        // A result whose message is empty counts as no message.
        return !TextUtils.isEmpty(getMessageText());
    }

    /**
     * Listen for MobileApp gadget changes; check IQ gadget availability and
     * load messages as needed.
     */
    public void start(Context context) {
        // Needed before any fetch result arrives, because loadLastSortKey and saveLastSortKey
        // build preferences from it.
        this.context = context;

        MobileAppModel mobileAppModel = MobileAppModel.getInstance();
        ApiObserver<Gadget> gadgetObserver = new ApiObserver<Gadget>() {
            @Override
            public void onChanged(Gadget newGadget) {
                refreshAvailability();
            }
        };
        mobileAppModel.registerGadgetObserver(gadgetObserver);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addObserver(ApiObserver<IqMessageManager> observer) {
        synchronized (this) {
            // The observer sees the current state at once, before it is registered for later
            // changes.
            observer.onChanged(this); // fire immediately
            observers.registerObserver(observer);
        }
    }

    public void setEnabled(boolean enabled) {
        // Observers are notified only when the flag really flips, but the fetch below runs on
        // every call with true, including repeats.
        boolean changed = this.enabled != enabled;
        this.enabled = enabled;
        if (changed) {
            observers.notifyObservers(this);
        }

        if (!this.enabled) {
            return;
        }

        // Check the Web API whenever enabled
        fetchMessages();
    }

    private void fetchMessages() {
        MobileAppModel mobileAppModel = MobileAppModel.getInstance();
        mobileAppModel.getIQMessage(new ApiCallback<IQMessages>() {
            @Override
            public void onSuccess(@NonNull IQMessages iqMessages) {
                onMessagesReceived(iqMessages);
            }

            @Override
            public void onError(int statusCode, @Nullable IQMessages body) {
                // An error body may be null; findNewerResult then returns null and the current
                // message is cleared.
                onMessagesReceived(body);
            }
        });
        // The menu layout is requested alongside the messages, and its result is not used here.
        mobileAppModel.getIQMenuLayout(new ApiCallback<IQMenuLayout>() {
            @Override
            public void onSuccess(@NonNull IQMenuLayout iqMenuLayout) {
                // noop
            }

            @Override
            public void onError(int statusCode, @Nullable IQMenuLayout body) {
                // noop
            }
        });
    }

    public void onMessagesReceived(IQMessages iqMessages) {
        // Find new messages
        long lastSortKey = loadLastSortKey();
        IQMessages.Result newMessage = findNewerResult(iqMessages, lastSortKey);

        // Update current message
        setCurrentResult(newMessage);
    }

    private void setCurrentResult(IQMessages.Result result) {
        IQMessages.Result oldResult = currentResult;
        // An equal sort_key means the same message, so repeated fetches don't re-notify; a null
        // result always replaces and notifies, even when nothing was shown.
        if (oldResult != null && result != null && oldResult.sort_key == result.sort_key) {
            return;
        }

        // Set the new result
        currentResult = result;

        // Notify observers of the new result
        observers.notifyObservers(this);
    }

    private long loadLastSortKey() {
        return new AppPreferences(context).getLong("last_iq_message_sort_key", 0L);
    }

    private void saveLastSortKey() {
        if (currentResult == null) return;

        new AppPreferences(context).edit()
                .putLong("last_iq_message_sort_key", currentResult.sort_key)
                .apply();
    }

    @Nullable
    private IQMessages.Result findNewerResult(IQMessages response, long lastSortKey) {
        if (response == null || response.results == null || response.results.length == 0) {
            return null;
        }
        for (IQMessages.Result result : response.results) {
            // Returns the first match in array order, not the largest key: with lastSortKey 5 and
            // keys [3, 9, 7] it returns 9, and with [3, 7, 9] it returns 7.
            if (lastSortKey < result.sort_key) {
                return result;
            }
        }
        return null;
    }

    public void removeObserver(ApiObserver<IqMessageManager> observer) {
        observers.unregisterObserver(observer);
    }

}
