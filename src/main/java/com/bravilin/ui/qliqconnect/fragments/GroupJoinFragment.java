package com.bravilin.ui.qliqconnect.fragments;

import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.services.db.QliqGroupDAO;

import java.util.List;

/**
 * The open groups the user is not in yet, to join.
 */
public class GroupJoinFragment extends GroupSelectionListFragment {

    @Override
    protected List<QliqGroup> getGroups() {
        return QliqGroupDAO.getGroups(true, false);
    }

    @Override
    protected boolean isJoin() {
        return true;
    }
}
