/*
 * Supplies the rows of a two-level drawer menu from a SideLayout. Each top-level result becomes a
 * group row, and its child_elements become child rows; both are inflated from the same tile layout
 * and reuse a binding kept in the view's tag. Tapping a child, or expanding or collapsing a group
 * whose child array is null, closes the drawer and passes the label's link to the
 * TransitionManager as a built URI. Callers set the data with setLayout before the list asks for
 * rows; until then the adapter reports no groups. The two flags let a caller expand or collapse
 * groups in code without those group callbacks acting as taps.
 */
package com.dorritor.ja.catalogue.drawer;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.databinding.DataBindingUtil;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.databinding.DrawerTileBinding;
import com.dorritor.ja.catalogue.utils.image.ImageLoader;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.models.api.mobileapp.SideLayout;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;

public class DrawerMenuAdapter extends BaseExpandableListAdapter
{

    private final Context context;

    private LayoutInflater inflater;

    private final DrawerLayout drawerLayout;

    private final TransitionManager actionHandler;

    /**
     * While true, onGroupExpanded and onGroupCollapsed return at once, so expanding every group in
     * code does not count as label clicks.
     */
    private boolean isExpandingAll;

    /**
     * Same guard as isExpandingAll, held during a pass that expands and then collapses every
     * group.
     */
    private boolean isTogglingAll;

    /**
     * Null until setLayout; getGroupCount turns that into zero groups, and the other lookups index
     * into it directly, relying on the list asking only for positions below that count.
     */
    private SideLayout layout;

    public DrawerMenuAdapter(
            @NonNull Context context,
            @NonNull DrawerLayout drawerLayout,
            @NonNull TransitionManager actionHandler)
    {
        this.context = context;
        this.drawerLayout = drawerLayout;
        this.actionHandler = actionHandler;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Closes the start-side drawer on every call, then navigates only when the link is non-empty,
     * so a label with an empty link just closes the drawer.
     */
    private void handleLabelClick(@NonNull SideLayout.Result.LabelDetail labelDetail)
    {
        drawerLayout.closeDrawer(GravityCompat.START);

        if (!labelDetail.link.isEmpty()) {
            Uri uri = new WebSchemeHandler.UrlBuilder(labelDetail.link).build();
            actionHandler.handleUri(uri);
        }
    }

    private void bindClickListener(
            @NonNull View view,
            @NonNull final SideLayout.Result.LabelDetail labelDetail)
    {
        // Set on every bind, replacing the listener left from whatever row this recycled view
        // showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                handleLabelClick(labelDetail);
            }
        });
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are derived from positions alone, so the list treats the same position as the same
        // item across data changes.
        return true;
    }

    public Context getContext()
    {
        return context;
    }

    public void setExpandingAll(boolean expandingAll)
    {
        isExpandingAll = expandingAll;
    }

    public void setTogglingAll(boolean togglingAll)
    {
        isTogglingAll = togglingAll;
    }

    public void setLayout(@NonNull SideLayout layout)
    {
        this.layout = layout;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return layout.results[groupPosition].child_elements[childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Offsets child ids from the group position: group 2, child 3 gives 2 + 1000 + 3 = 1005.
        return getGroupId(groupPosition) + 1000L + childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent)
    {
        DrawerTileBinding binding;
        View view;
        if (null == convertView) {
            binding = DataBindingUtil.inflate(inflater, R.layout.view_drawer_tile, parent, false);
            view = binding.getRoot();
            view.setTag(binding);

            // The child indentation and the hidden arrow are set only when the view is first
            // inflated; a recycled child view keeps them from that first setup.
            int paddingLeft = Math.round(getContext().getResources().getDimension(R.dimen.side_menu_child_left_padding));
            binding.container.setPadding(paddingLeft, binding.container.getPaddingTop(), binding.container.getPaddingRight(), binding.container.getPaddingBottom());
            //child's arrow is hidden
            binding.arrow.setVisibility(View.GONE);
        } else {
            binding = (DrawerTileBinding) convertView.getTag();
            view = convertView;
        }

        SideLayout.Result result = (SideLayout.Result) getChild(groupPosition, childPosition);
        // Only the first label_detail entry is used, for the row's text, icon and link.
        final SideLayout.Result.LabelDetail labelDetail = result.label_detail[0];

        //bind data
        binding.setName(labelDetail.name);
        // Clears the previous bitmap first, so a recycled view shows no stale icon while the new
        // one loads or after the icon is hidden.
        binding.icon.setImageBitmap(null);
        if (labelDetail.img_path.length() != 0) {
            binding.icon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(labelDetail.img_path, binding.icon);
        }
        else {
            binding.icon.setVisibility(View.GONE);
        }

        bindClickListener(view, labelDetail);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // A null child array counts as zero children, and the group callbacks below treat a null
        // array as a leaf that behaves like a link.
        return (layout.results[groupPosition].child_elements == null) ? 0 :layout.results[groupPosition].child_elements.length;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return layout.results[groupPosition];
    }

    @Override
    public int getGroupCount()
    {
        return null == layout ? 0 : layout.results.length;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        final DrawerTileBinding binding;
        View view;
        if (null == convertView) {
            binding = DataBindingUtil.inflate(inflater, R.layout.view_drawer_tile, parent, false);
            view = binding.getRoot();
            view.setTag(binding);
        } else {
            binding = (DrawerTileBinding) convertView.getTag();
            view = convertView;
        }

        SideLayout.Result result = (SideLayout.Result) getGroup(groupPosition);
        SideLayout.Result.LabelDetail labelDetail = result.label_detail[0];

        //data bind
        binding.setName(labelDetail.name);

        if (!labelDetail.img_path.isEmpty()) {
            binding.icon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(labelDetail.img_path, binding.icon);
        } else {
            binding.icon.setVisibility(View.GONE);
        }

        // The arrow shows only when arrow_flg is exactly "1", and its image follows the expanded
        // state: arrow_down when open, arrow_gray when closed.
        if (result.arrow_flg != null && result.arrow_flg.equals("1"))
        {
            binding.arrow.setVisibility(View.VISIBLE);
            if (isExpanded)
            {
                binding.arrow.setImageResource(R.drawable.arrow_down);
            }
            else
            {
                binding.arrow.setImageResource(R.drawable.arrow_gray);
            }
        }
        else
        {
            binding.arrow.setVisibility(View.GONE);
        }

        //Background color assignment
        view.setBackgroundColor(Color.rgb(
                result.background_color.R,
                result.background_color.G,
                result.background_color.B)
        );
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition)
    {
        // Skipped while the controller expands or toggles groups in code, so only the user's taps
        // reach the click handling below.
        if (isExpandingAll || isTogglingAll) {
            return;
        }
        SideLayout.Result result = (SideLayout.Result) getGroup(groupPosition);
        //if no children, handle as a click on the label
        if (result.child_elements== null) {
            // Only a null child array counts; a group with an empty array expands showing nothing
            // and does not navigate.
            handleLabelClick(result.label_detail[0]);
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition)
    {
        if (isExpandingAll || isTogglingAll) {
            return;
        }
        SideLayout.Result result = (SideLayout.Result) getGroup(groupPosition);
        //if no children, handle as a click on the label
        if (result.child_elements == null) {
            // A tap on a childless group still toggles its expanded state, so taps alternate
            // between this callback and onGroupCollapsed, and each tap navigates once.
            handleLabelClick(result.label_detail[0]);
        }
    }

}
