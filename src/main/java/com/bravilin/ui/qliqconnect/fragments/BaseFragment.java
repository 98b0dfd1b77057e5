/*
 * Lets fragments set the host activity's title from a string resource. Nothing happens when the
 * fragment is detached, the activity is finishing, or the host is not a BaseActivity.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.bravilin.ui.common.main.BaseActivity;

public class BaseFragment extends Fragment {

    public void setTitleText(int string) {

        Activity activity = getActivity();

        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setTitleText(getResources().getString(string));
        }
    }
}
