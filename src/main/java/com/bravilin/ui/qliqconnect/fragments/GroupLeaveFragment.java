package com.bravilin.ui.qliqconnect.fragments;

import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.services.db.QliqGroupDAO;

import java.util.List;

/**
 * The open groups the user belongs to, to leave.
 */
public class GroupLeaveFragment extends GroupSelectionListFragment {

    @Override
    protected List<QliqGroup> getGroups() {
        return QliqGroupDAO.getGroups(true, true);
    }

    @Override
    protected boolean isJoin() {
        return false;
    }
}
