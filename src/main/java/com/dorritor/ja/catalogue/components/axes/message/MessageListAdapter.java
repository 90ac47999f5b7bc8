/*
 * Feeds the message ListView from a private copy of the loader's MessageItem list, with the
 * IncludeAreaAdapter base class handling banner rows. Message and no-data rows are built from
 * data-binding layouts, and each binding is kept in its view's tag for reuse. Banner rows are
 * rendered from the cached include-area layout. The loader replaces the contents through setItems,
 * which triggers a redraw.
 */
package com.dorritor.ja.catalogue.components.axes.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.ja.catalogue.components.include_area.IncludeAreaAdapter;
import com.dorritor.ja.catalogue.components.include_area.IncludeAreaRenderer;
import com.dorritor.ja.catalogue.databinding.ViewMessageListItemBinding;
import com.dorritor.ja.catalogue.databinding.ViewMessageListNoDataBinding;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.mobileapp.IncludeAreaLayout;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends IncludeAreaAdapter {
  private final TransitionManager owner;
  private final LayoutInflater inflater;
  /**
   * Replaced as a whole by setItems; content positions index this list directly.
   */
  private final List<MessageItem> items = new ArrayList<>();

  public MessageListAdapter(Context context, TransitionManager owner) {
    this.inflater = LayoutInflater.from(context);
    this.owner = owner;
  }

  /**
   * convertView is not reused: a new banner view is inflated and rendered on every call.
   */
  private View createBannerView(@Nullable View convertView, ViewGroup parent, IncludeAreaLayout.Results.IncludeAreaColumn[] areas,
                                          String transition, int pagerIndex) {
    View view = inflater.inflate(R.layout.view_message_list_item_banner, parent, false);
    IncludeAreaRenderer.getInstance().renderBanner((LinearLayout) view, owner, areas, transition, pagerIndex);
    return view;
  }

  private View createMessageView(@NonNull MessageItem item, @Nullable View convertView, ViewGroup parent, int position) {
    // A recycled view is reused only if its tag holds a ViewMessageListItemBinding; any other view
    // is discarded and a fresh one is inflated.
    ViewMessageListItemBinding binding = (convertView != null && convertView.getTag() instanceof ViewMessageListItemBinding)
        ? (ViewMessageListItemBinding) convertView.getTag() : null;
    if (binding == null) {
      binding = DataBindingUtil.inflate(inflater, R.layout.view_message_list_item, parent, false);
      convertView = binding.getRoot();
      convertView.setTag(binding);
    }
    binding.setItem(item);
    binding.setResources(new BaseBindingResources());
    // Flags the final row, so with 5 items only position 4 gets last set.
    binding.setLast(position == items.size() - 1);

    ImageLoader.getInstance().load(
        item.getIconPath(),
        binding.icon
    );

    return convertView;
  }

  @NonNull
  private View createNoDataView(@NonNull MessageItem item, @Nullable View convertView, ViewGroup parent) {
    ViewMessageListNoDataBinding binding = convertView == null ? null : (convertView.getTag() instanceof ViewMessageListNoDataBinding
        ? (ViewMessageListNoDataBinding) convertView.getTag() : null);
    if (binding == null) {
      binding = DataBindingUtil.inflate(inflater, R.layout.view_message_list_no_data, parent, false);
      convertView = binding.getRoot();
      convertView.setTag(binding);
    }
    binding.setNoDataText(item.getNoDataText());
    convertView.setOnClickListener(null);
    return convertView;
  }

  @Override
  public int getContentCount() {
    return items.size();
  }

  @Override
  public View getContentView(int position, View convertView, ViewGroup parent) {
    MessageItem item = items.get(position);
    // Banner items have no case here and return convertView unchanged; they are reported through
    // isIncludeAreaItem instead.
    switch (item.itemType) {
      case Message:
        convertView = createMessageView(item, convertView, parent, position);
        break;
      case NoDataMessage:
        convertView = createNoDataView(item, convertView, parent);
        break;
    }
    return convertView;
  }

  @Override
  protected IncludeAreaLayout.Results.IncludeAreaColumn[][] getRowColumns(int saleType) {
    // Returns null when no include-area layout is cached, otherwise the message columns of the
    // first result. saleType is not used.
    if (!hasCachedLayout()) {
      return null;
    } else {
      return MobileAppModel.getInstance().getCachedIncludeAreaLayout().results[0].message;
    }
  }

  @Override
  public View getColumnView(int saleType, View convertView, ViewGroup parent, int position,
                            IncludeAreaLayout.Results.IncludeAreaColumn[] columns) {
    // Banner rows get the fixed transition path, and the row position is used as the pager index.
    return createBannerView(convertView, parent, columns, "/oshirase/", position);
  }

  @Override
  public Object getContentItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row shares id 0, so ids cannot tell rows apart.
    return 0;
  }

  @Override
  protected boolean isIncludeAreaItem(int position) {
    return items.get(position).itemType == MessageItem.ItemType.Banner;
  }

  /**
   * Copies the given list, so later changes to the caller's list appear only after another
   * setItems call.
   */
  public void setItems(@NonNull List<MessageItem> items) {
    this.items.clear();
    this.items.addAll(items);
    notifyDataSetChanged();
  }
}
