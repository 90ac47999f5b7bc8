/*
 * Backs a list or grid with CollectionHolder rows. setItems copies the rows and drops cached
 * items. getItem lazily wraps each row in a new instance of the item class D and caches it by
 * position. getView inflates the subclass's layout through data binding when no recycled view is
 * supplied. Subclasses provide only the layout resource, and the constructor looks up the item
 * class once.
 */
package com.dorritor.ja.catalogue.components.collection;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorritor.ja.catalogue.components.common.GenericTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * 画面毎のList内の表示内容編集用
 *
 * @param <B> バインディング
 * @param <D>　list内のCell内容
 */
public abstract class BindingListAdapter<D extends CollectionItem, B extends ViewDataBinding> extends BaseAdapter {

    /**
     * Items built by getItem, keyed by position; cleared on every setItems so a position never
     * keeps a wrapper of an older row.
     */
    private final SparseArray<D> itemCache = new SparseArray<>();
    private Class<D> itemClass;
    private final List<FavoritesPager.CollectionHolder> entries = new ArrayList<>();
    private final LayoutInflater inflater;

    /**
     * レイアウトのVIEW取得
     */
    @LayoutRes
    protected abstract int getLayoutResId();

    public BindingListAdapter(@NonNull Context context) {
        // Index 0 asks for the first type argument; the class obtained must have an accessible
        // no-argument constructor, because getItem instantiates it reflectively.
        itemClass = (Class<D>) GenericTypes.getTypeArgument(BindingListAdapter.this,0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(@Nullable List<FavoritesPager.CollectionHolder> items){
        // Copies the rows into the adapter's own list instead of keeping the caller's reference,
        // so later changes to the passed list are seen only after setItems runs again; null leaves
        // the adapter empty.
        entries.clear();
        if (items != null) {
            entries.addAll(items);
        }
        itemCache.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public Object getItem(final int position) {
        // Example: the first call for position 3 creates a D, attaches row 3 and caches it, and
        // later calls return that same object until setItems clears the cache; a position outside
        // entries throws from entries.get.
        D item = itemCache.get(position);
        if (item == null) {
            try {
                item = itemClass.newInstance();
            } catch (InstantiationException e) {
                // Reflection failures are rethrown as an unchecked Error, so they propagate out of
                // getItem instead of returning null.
                throw new Error(e);
            } catch (IllegalAccessException e) {
                throw new Error(e);
            }
            item.setHolder(entries.get(position));
            itemCache.put(position, item);
        }
        return item;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            B binding = DataBindingUtil.inflate(inflater, getLayoutResId(), parent, false);
            view = binding.getRoot();
            // The binding is kept as the view's tag so code handling a recycled convertView can
            // reach it without inflating again.
            view.setTag(binding);
        }
        return view;
    }
}
