/*
 * Loads the message list page by page and keeps the rows, paging cursor and scroll position that
 * the fragment saves across recreation. A read asks MessageModel for up to api_limit_count
 * messages (a value from the cached start response). It then resets or appends rows after a
 * leading Banner item and pushes them to the attached adapter. mIsBusy, guarded by mBusyLock, lets
 * one request run at a time. Bit 0 of the mode selects use_cache, and mode 3 chains a mode 2
 * network read after its cached one.
 */
package com.dorritor.ja.catalogue.components.axes.message;

import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.managers.badge.BadgeManager;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.message.MessageList;
import com.dorritor.ja.catalogue.models.api.message.MessageModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class MessageListLoader implements Serializable {
  private final List<MessageItem> mListMessages = new ArrayList<>();
  /**
   * An anonymous Serializable, so the lock does not stop the loader from being serialized.
   */
  private final Object mBusyLock = new Serializable() {
  };
  /**
   * Cursor for the next page; null means there is no further page, which stops onScroll from
   * loading more.
   */
  private String mSinceMessageId;
  private long mSinceTimestamp;
  /**
   * -1 means no page has been read since the last clear; otherwise it holds the running count of
   * received messages.
   */
  private int mTotal;
  private transient OnLastDeliveryTimeListener mOnDetectLastDeliveryTimeListener;
  private transient boolean mIsBusy;
  private transient MessageListAdapter mListAdapter;
  private int mListScrollPosition;
  private int mListScrollTopPosition;
  private int mRequestMode;

  MessageListLoader() {
    clear();
  }

  private void clear() {
    mTotal = -1;
    mSinceMessageId = null;
    mSinceTimestamp = 0;
    mListScrollPosition = 0;
    mListScrollTopPosition = 0;
    mRequestMode = 0;
    setupListMessages();
  }

  /**
   * True once a page has been counted or a request with a mode above 1 has started. For example,
   * it is true right after readMessageList(2), even before the response, so onPageSelected does
   * not start a second initial read.
   */
  private boolean hasData() {
    return mTotal != -1 || mRequestMode > 1;
  }

  /**
   * A null sinceMessageId asks for the first page and resets the list on success; a non-null value
   * appends the next page.
   */
  private void readMessageList(int mode, String sinceMessageId, long sinceTimestamp) {
    // 起動APIキャッシュ
    final Start cachedStart = MobileAppModel.getInstance().getCachedStart();
    if (cachedStart == null) {
      return;
    }

    boolean useCache;
    synchronized (mBusyLock) {
      // The waiting thread blocks on mBusyLock until finishRequest clears the flag and calls
      // notifyAll, then re-issues readMessageList with the same mode.
      if (mIsBusy) {
        // 処理中のときは終了待ちスレッドを起こす
        Thread waiter = new Thread() {
          public void run() {
            synchronized (mBusyLock) {
              // 処理が終わるまで待機
              while (mIsBusy) {
                try {
                  mBusyLock.wait();
                } catch (InterruptedException ignored) {
                }
              }
            }

            readMessageList(mode);
          }
        };
        waiter.start();
        return;
      }
      mIsBusy = true;
      useCache = (mode & 1) == 1;
    }

    mRequestMode = mode;
    MessageModel.getInstance().readMessageList(
        cachedStart.getInt("api_limit_count"), sinceMessageId, sinceTimestamp,
        new ApiCallback<MessageList>() {
          @Override
          public void onFailure(int responseCode, @Nullable MessageList messageList) {
            finishRequest();
          }

          @Override
          public void onSuccess(@NonNull MessageList messageList) {
            if (messageList.messages == null) {
              // 異常な JSON
              finishRequest();
              return;
            }

            // Only a first-page response with at least one message reports the delivery time of
            // its first message.
            if (sinceMessageId == null && messageList.messages.length > 0
                && mOnDetectLastDeliveryTimeListener != null) {
              // 送達時間を通知
              mOnDetectLastDeliveryTimeListener.onLastDeliveryTimeDetected(messageList.messages[0].delivery_datetime);
            }

            mSinceMessageId = messageList.last_message_id;
            mSinceTimestamp = messageList.last_timestamp;
            if (mTotal == -1 || sinceMessageId == null) {
              // A first page starts the list again, so two first-page reads never list it twice.
              mTotal = messageList.messages.length;
              setupListMessages();
            } else {
              mTotal += messageList.messages.length;
            }

            // For example, a first page with no messages and no last_message_id leaves only the
            // Banner row and adds one no-data row.
            if (mTotal == 0 && messageList.last_message_id == null) {
              // お知らせなし
              setupNoDataMessages();
            } else {
              // メッセージあり
              synchronized (mListMessages) {
                for (MessageList.Message message : messageList.messages) {
                  mListMessages.add(new MessageItem(message));
                }
              }
            }

            synchronized (mListMessages) {
              // The adapter copies the list under the same lock, so the copy is never taken while
              // another locked block is changing it.
              mListAdapter.setItems(mListMessages);
            }
            finishRequest();
          }

          private void finishRequest() {
            // Mode 3 clears the flag without notifying and starts the network read at once.
            // Waiters therefore stay blocked until that second request finishes through the else
            // branch.
            if (mode == 3) {
              // キャッシュから取得のときはネットワークからも取りに行く
              mIsBusy = false;
              readMessageList(2);
            } else {
              synchronized (mBusyLock) {
                mIsBusy = false;
                mBusyLock.notifyAll();
              }
            }
          }
        }
        , new RequestOptions("use_cache", useCache));
  }

  /**
   * The list always starts with one Banner item. The adapter is updated only once attached, which
   * is not yet true when the constructor calls clear.
   */
  private void setupListMessages() {
    synchronized (mListMessages) {
      mListMessages.clear();
      mListMessages.add(new MessageItem(MessageItem.ItemType.Banner));
      if (mListAdapter != null) {
        mListAdapter.setItems(mListMessages);
      }
    }
  }

  /**
   * Adds the no-data row at most once, so repeated empty responses do not stack notices.
   */
  private void setupNoDataMessages() {
    BaseBindingResources resources = new BaseBindingResources();
    boolean contains = false;
    synchronized (mListMessages) {
      for (MessageItem item : mListMessages) {
        if (item.itemType == MessageItem.ItemType.NoDataMessage) {
          contains = true;
          break;
        }
      }
      if (contains == false) {
        mListMessages.add(new MessageItem(MessageItem.ItemType.NoDataMessage, resources.message_no_notifications));
      }
    }
  }

  public void hideBadgeIfDeliveryTimeIsNewer(boolean isSelectedTab, boolean isCurrentPage, long timestamp) {
    // The badge is kept when the tab is selected but another page is showing. Otherwise it is
    // cleared when updateLastDeliveryTimeIfNewer returns true or isSameLastDeliveryTime holds for
    // the timestamp.
    boolean clearBadge = !(isSelectedTab && !isCurrentPage);
    clearBadge = clearBadge && (MessageModel.getInstance().updateLastDeliveryTimeIfNewer(timestamp)
        || MessageModel.getInstance().isSameLastDeliveryTime(timestamp));
    if (clearBadge) {
      AppPreferences preferences = new AppPreferences(MainApplication.getInstance());
      if (preferences.contains("unread_message_count")) {
        preferences.edit().remove("unread_message_count").apply();
      }
      BadgeManager.getInstance().setBadge("message", null);
    }
  }

  public boolean isBusy() {
    return mIsBusy;
  }

  /**
   * A stored unread count forces a full reset and network reload, and then the count is removed;
   * without one, a network read runs only while hasData is false.
   */
  public void onPageSelected() {
    AppPreferences preferences = new AppPreferences(MainApplication.getInstance());
    if (preferences.contains("unread_message_count")) {
      // 未読件数あり、強制リロードして未読件数クリア
      clear();
      readMessageList(2);
      preferences.edit().remove("unread_message_count").apply();
    } else if (!hasData()) {
      // 初回のみ取得
      readMessageList(2);
    }
  }

  void readMessageList(int mode) {
    readMessageList(mode, null, 0);
  }

  public void refresh(@NonNull final SwipeRefreshLayout swipeLayout) {
    // clear and the new read both run under mBusyLock, and because monitors are reentrant the
    // nested lock in readMessageList does not block. The spinner is stopped at once, not when the
    // response arrives.
    synchronized (mBusyLock) {
      clear();
      readMessageList(2);
      swipeLayout.setRefreshing(false);
    }
  }

  public void setAdapter(@NonNull MessageListAdapter adapter) {
    mListAdapter = adapter;
    synchronized (mListMessages) {
      mListAdapter.setItems(mListMessages);
    }
  }

  public void setOnDetectLastDeliveryTimeListener(@Nullable OnLastDeliveryTimeListener listener) {
    mOnDetectLastDeliveryTimeListener = listener;
  }

  public void setOnItemClickListener(
      @NonNull ListView list, @NonNull final TransitionManager navigator) {
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Banner and no-data rows are ignored, as are messages whose scheme type is None; Web and
        // App transitions both go through UrlBuilder to the navigator.
        MessageItem item = (MessageItem) mListAdapter.getItem(position);
        switch (item.itemType) {
          case Banner:
          case NoDataMessage:
            // バナー・お知らせなし 処理なし
            return;
        }
        switch (item.getSchemeType()) {
          case Web:
          case App:
            Uri srcUri = new WebSchemeHandler.UrlBuilder(item.getTransition()).build();
            navigator.handleUri(srcUri);
            break;
        }
      }
    });
  }

  public void setOnRefreshListener(@NonNull final SwipeRefreshLayout swipeLayout) {
    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refresh(swipeLayout);
      }
    });
  }

  public void setOnScrollListener(@NonNull final ListView listView) {
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last row is visible, for example total 20, first 12, visible 8. A next
        // page is requested only when a cursor exists and no request is running.
        if ((totalItemCount) == firstVisibleItem + visibleItemCount) {
          if (mSinceMessageId != null) {
            // 次ページあり 読み込み
            synchronized (mBusyLock) {
              if (!mIsBusy) {
                readMessageList(2, mSinceMessageId, mSinceTimestamp);
              }
            }
          }
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, records the first visible row and its top offset so
        // setSelectionFromTop can restore them after recreation.
        if (scrollState == SCROLL_STATE_IDLE) {
          mListScrollPosition = view.getFirstVisiblePosition();
          View childView = view.getChildAt(0);
          if (childView != null) {
            mListScrollTopPosition = childView.getTop();
          } else {
            mListScrollTopPosition = 0;
          }
        }
      }
    });
  }

  public void setSelectionFromTop(@NonNull ListView listView) {
    listView.setSelectionFromTop(mListScrollPosition, mListScrollTopPosition);
  }

  public interface OnLastDeliveryTimeListener {
    void onLastDeliveryTimeDetected(long timestamp);
  }
}
