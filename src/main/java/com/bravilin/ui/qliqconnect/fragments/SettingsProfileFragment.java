/*
 * A settings screen that sets the host activity's title to the profile label and adds no layout of
 * its own. It returns whatever the base Fragment creates.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bravilin.R;
import com.bravilin.ui.common.main.BaseActivity;

public class SettingsProfileFragment extends Fragment {

    public static SettingsProfileFragment newInstance() {
        return new SettingsProfileFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ((BaseActivity)getActivity()).setTitleText(getResources().getString(R.string.settings_profile));
        // With the no-argument constructor, the base Fragment inflates no layout and returns null,
        // so no view is shown.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
