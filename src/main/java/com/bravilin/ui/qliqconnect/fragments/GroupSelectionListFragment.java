/*
 * Offers the groups from getGroups in a multiple-choice list; the button collects the ticked ones
 * and, in the background with the session's credentials, joins or leaves them on the server as
 * isJoin says. onCreateView fetches the groups and labels the button, and onResume sets the
 * matching title. An empty selection does nothing. On failure a toast shows the error, or the
 * no-internet text when offline; on success a message names the groups, and its OK closes the
 * screen.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.services.web.UpdateGroupMembershipService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.StringUtils;
import com.bravilin.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists organisation groups with a tick box each; the button sends the membership change for the
 * ticked ones to the server and closes the screen once it is done. Subclasses say which groups and
 * which change.
 */
public abstract class GroupSelectionListFragment extends BaseFragment {

    private ListView mListView;
    private ArrayAdapter<QliqGroup> mAdapter;

    /**
     * The groups offered, read from the local database.
     */
    protected abstract List<QliqGroup> getGroups();

    /**
     * True to join the ticked groups, false to leave them.
     */
    protected abstract boolean isJoin();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_selection_list, container, false);
        mListView = view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // getGroups is called only when the view is created, so the list is not refreshed while it
        // is shown.
        mAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice, getGroups());
        mListView.setAdapter(mAdapter);
        Button apply = view.findViewById(R.id.group_selection_apply);
        apply.setText(isJoin() ? R.string.group_join_button : R.string.group_leave_button);
        apply.setOnClickListener(v -> runOperation(getSelectedGroups()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleText(isJoin() ? R.string.join_groups_title : R.string.leave_groups_title);
    }

    private List<QliqGroup> getSelectedGroups() {
        List<QliqGroup> groups = new ArrayList<>();
        // The array holds only positions that have been touched, so get(i) is false for rows never
        // ticked; looping up to getCount ignores any entries past the end of the list.
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (checked.get(i)) {
                groups.add(mAdapter.getItem(i));
            }
        }
        return groups;
    }

    private void runOperation(final List<QliqGroup> groups) {
        // An empty selection sends no request and shows no message.
        if (groups.isEmpty()) {
            return;
        }
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                // The service gets the application context, not the activity.
                UpdateGroupMembershipService service = new UpdateGroupMembershipService(getActivity().getApplicationContext());
                Credentials credentials = Session.getInstance().getCredentials();
                try {
                    if (isJoin()) {
                        service.joinGroups(credentials.getEmail(), credentials.getPasswordBase64(), groups);
                    } else {
                        service.leaveGroups(credentials.getEmail(), credentials.getPasswordBase64(), groups);
                    }
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception is returned as the task's result so that onPostExecute can
                    // report it on the main thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                // A detached or finishing screen gets neither the toast nor the message.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (error != null) {
                    // When there is no connection, the exception's own text gives way to the
                    // no-internet string.
                    String message = NetworkUtils.hasInternetConnection(getActivity()) ? error.getMessage() : getString(R.string.no_internet);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    return;
                }
                List<String> names = new ArrayList<>();
                for (QliqGroup group : groups) {
                    names.add(group.name);
                }
                // The chosen groups' names are joined with ", ", e.g. groups A and B give "A, B".
                String message = getString(isJoin() ? R.string.successfully_joined_param : R.string.successfully_left_param, StringUtils.join(names, ", "));
                // OK on the message closes the screen.
                UIUtils.showMessage(getActivity(), getString(R.string.info), message, true);
            }
        }.execute();
    }
}
