/*
 * Shows a list of text choices in a dialog fragment with no title bar, an optional title and
 * subtitle and a transparent window, and tapping the background closes it. Configuration travels
 * through static fields that create fills just before building the fragment, which reads them in
 * onCreateView. Each show replaces the previous configuration and the remembered instance. While
 * the dialog is resumed, the shared banner manager is paused and its banners stopped, and onPause
 * undoes both.
 */
package com.dorritor.ja.catalogue.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.presentation.TransitionManager;
import com.dorritor.ja.catalogue.components.include_area.IncludeAreaBannerManager;
import com.dorritor.ja.catalogue.databinding.SelectableDialogBinding;

public class SelectableDialog extends DialogFragment {

    /**
     * The last instance made by create. dismissCurrent acts on it and does nothing before the
     * first show.
     */
    private static SelectableDialog instance;
    private static String title;
    private static String subtitle;
    private static AdapterView.OnItemClickListener itemListener;
    private static TextListAdapter adapter;

    public static void dismissCurrent() {
        if (instance == null) return;
        instance.dismiss();
    }

    private static SelectableDialog create(String title , String subtitle , TextListAdapter adapter , AdapterView.OnItemClickListener listener){
        SelectableDialog.title = title;
        SelectableDialog.subtitle = subtitle;
        SelectableDialog.adapter = adapter;
        SelectableDialog.itemListener = listener;
        return (instance = new SelectableDialog());
    }

    public static void show(@NonNull TransitionManager manager , @Nullable String title , @Nullable String subtitle , @NonNull TextListAdapter adapter , @NonNull AdapterView.OnItemClickListener listener) {
        // With an empty adapter nothing is shown and no static state changes.
        if (adapter.getCount() == 0) return;
        SelectableDialog d = create(title, subtitle, adapter, listener);
        manager.showDialog(d);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme while dropping the title bar.
        setStyle(STYLE_NO_TITLE , 0);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SelectableDialogBinding binding = DataBindingUtil.inflate(inflater, R.layout.dialog_selectable, container, false);
        TextView titleView = binding.titleText;
        TextView subtitleView = binding.subtitleText;
        ListView listView = binding.itemList;
        // TextUtils.isEmpty also covers null, so a null or empty title hides the view instead of
        // leaving a blank row.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }
        // Item clicks go straight to the caller's listener; the dialog does not dismiss itself
        // when an item is picked.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemListener);
        View backgroundView = binding.background;
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping outside the list area closes this dialog.
                dismiss();
                //close dialog
            }
        });
        return binding.getRoot();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pause mirrors resume: leaving the foreground clears the paused flag and restarts the
        // banners that onResume stopped.
        IncludeAreaBannerManager.getInstance().setPaused(false);
        IncludeAreaBannerManager.getInstance().startAllBanners();
    }

    @Override
    public void onResume(){
        super.onResume();
        IncludeAreaBannerManager.getInstance().setPaused(true);
        IncludeAreaBannerManager.getInstance().stopAllBanners();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        if(dialog != null && dialog.getWindow() != null) {
            // Clearing the window background leaves the layout's background view, whose tap
            // dismisses the dialog, as the visible backdrop.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
