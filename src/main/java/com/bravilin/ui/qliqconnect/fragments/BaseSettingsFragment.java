package com.bravilin.ui.qliqconnect.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

public class BaseSettingsFragment extends Fragment {

    // The check box is the second child of the row's first child group
    CheckBox getCheckBox(View v) {
        // Throws ClassCastException if the row layout does not match this nesting.
        return (CheckBox) ((ViewGroup) ((ViewGroup) v).getChildAt(0)).getChildAt(1);
    }

}
