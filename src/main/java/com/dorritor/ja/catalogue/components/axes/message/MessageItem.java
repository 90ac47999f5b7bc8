/*
 * Wraps one list row, which is a banner placeholder, a delivered message or a no-data notice.
 * Message rows read every field from the wrapped MessageList.Message, and the getters return null
 * for the other kinds. Items are Serializable because the loader's list is saved together with the
 * loader.
 */
package com.dorritor.ja.catalogue.components.axes.message;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.Config;
import com.dorritor.ja.catalogue.models.api.message.MessageList;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageItem implements Serializable {
  enum SchemeType {Web, App, None}

  public enum ItemType {Banner, Message, NoDataMessage}

  /**
   * Fixed at construction; the adapter uses it to pick a row layout, and the click handler uses it
   * to skip rows.
   */
  final ItemType itemType;
  private String mNoDataText;
  private MessageList.Message mMessage;

  MessageItem(@NonNull ItemType itemType) {
    this.itemType = itemType;
  }

  /**
   * noDataText is stored only for NoDataMessage; for Message or Banner the text is dropped.
   */
  MessageItem(@NonNull ItemType itemType, @NonNull String noDataText) {
    this(itemType);
    switch (itemType) {
      case Message:
        break;
      case NoDataMessage:
        mNoDataText = noDataText;
        break;
    }
  }

  MessageItem(@NonNull MessageList.Message message) {
    this(ItemType.Message);
    mMessage = message;
  }

  @NonNull
  private String getDateString(long timestamp) {
    BaseBindingResources resources = new BaseBindingResources();
    // delivery_datetime is in seconds, and multiplying by 1000 gives the milliseconds Date
    // expects, so 1500 becomes 1500000.
    SimpleDateFormat formatter = new SimpleDateFormat(resources.message_date_format, Config.getInstance().getLocale());
    return formatter.format(new Date(timestamp * 1000L));
  }

  @Nullable
  public String getContent() {
    if (mMessage != null) {
      return mMessage.content.body;
    }
    return null;
  }

  @Nullable
  public String getDateString() {
    if (mMessage != null) {
      return getDateString(mMessage.delivery_datetime);
    }
    return null;
  }

  String getIconPath() {
    if (mMessage != null) {
      return mMessage.content.icon_path;
    }
    return null;
  }

  @Nullable
  MessageList.Message getMessage() {
    return mMessage;
  }

  String getNoDataText() {
    return mNoDataText;
  }

  /**
   * A null or empty transition gives None. A parsed scheme of exactly http or https gives Web, and
   * any other scheme gives App.
   */
  @NonNull
  SchemeType getSchemeType() {
    String transition = getTransition();
    if (TextUtils.isEmpty(transition)) {
      return SchemeType.None;
    } else {
      Uri uri = Uri.parse(transition);
      if (TextUtils.equals("http", uri.getScheme())
          || TextUtils.equals("https", uri.getScheme())) {
        return SchemeType.Web;
      } else {
        return SchemeType.App;
      }
    }
  }

  @Nullable
  public String getSender() {
    if (mMessage != null) {
      return mMessage.content.sender;
    }
    return null;
  }

  @Nullable
  public String getTitle() {
    if (mMessage != null) {
      return mMessage.content.subject;
    }
    return null;
  }

  public String getTransition() {
    if (mMessage != null) {
      return mMessage.transition;
    }
    return null;
  }
}
