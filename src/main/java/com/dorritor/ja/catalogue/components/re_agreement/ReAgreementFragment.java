/*
 * Fragment that shows the re-agreement image with agree and unlink buttons. onCreateView builds
 * the data binding and its resources, and onActivityCreated then creates or reuses a
 * ReAgreementPresenter, starts the image download and wires the buttons. The presenter is kept as
 * instance state but all of its fields are transient, so a restored presenter is rebuilt here. The
 * download callback sets the binding's loadFailed flag.
 */
package com.dorritor.ja.catalogue.components.re_agreement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.BaseFragment;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.InstanceState;
import com.dorritor.ja.catalogue.databinding.ReAgreementBinding;

public class ReAgreementFragment extends BaseFragment {

    private ReAgreementBinding binding;

    private BaseBindingResources resources;

    @InstanceState
    private ReAgreementPresenter presenter;

    @NonNull
    @Override
    public String getScreenName() {
        return "re_agreement";
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An injected presenter is kept unless it was restored without its (transient) parts.
        // onCreateView has run by now, so resources and binding are set.
        if (presenter == null || presenter.mBindingResource == null) {
            // getPresenter() supplies the transition manager, and the handler reads and writes the
            // saved re-agreement version in AppPreferences.
            presenter = new ReAgreementPresenter(getPresenter(), resources, new ReAgreementHandler(new AppPreferences(getContext())));
        }

        // The image is downloaded again each time this runs; both buttons stay disabled from the
        // start of the load until it finishes.
        presenter.downloadImage(binding, new DownloadCallback() {
            @Override
            public void onDownloadFinished(boolean isSuccess) {
                binding.setLoadFailed(!isSuccess);
            }
        });
        // Must follow presenter creation, since the agree handler saves the version the presenter
        // captured when the image loaded.
        presenter.initButtonClickListener(binding, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root view itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_re_agreement, container, false);
        resources = new BaseBindingResources();
        binding.setResources(resources);
        return binding.getRoot();
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
