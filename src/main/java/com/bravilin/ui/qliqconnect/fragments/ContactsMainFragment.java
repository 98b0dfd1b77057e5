/*
 * Shows a contacts screen with three tabs, driven by segmented buttons in the activity's filter
 * bar, and swaps a contact filter list, a group list or a favorites list into R.id.fragment_frame
 * as child fragments. The filters and groups buttons also work as spinners: tapping an already
 * checked button, or its right edge, opens a popup list, and the chosen row index is stored and
 * passed on to the child's load call. Choosing group filter 2 also starts a web fetch of on-call
 * group updates and shows a toolbar banner until the result is posted back on the main thread. A
 * local SELECT_ON_CALL_BROADCAST jumps straight to that on-call view. The current tab and both
 * filter indices are saved and restored, and onActivityCreated must run before any click or
 * broadcast handler, since it finds the buttons those handlers use.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.florent37.runtimepermission.RuntimePermission;
import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.services.web.BaseService;
import com.bravilin.services.web.GetOnCallGroupUpdatesService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.Log;
import com.bravilin.widget.CenteredRadioImageButton;
import com.bravilin.widget.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

public class ContactsMainFragment extends Fragment {

    /**
     * Action of a local broadcast; while the view exists, mUiReceiver reacts to it by calling
     * selectOnCallGroups.
     */
    public static final String SELECT_ON_CALL_BROADCAST = "SELECT_ON_CALL_BROADCAST";

    private static final String CURRENT_FRAGMENT       = "current_fragment";
    private static final String CURRENT_CONTACTS_FILTER = "current_contact_filter";
    private static final String CURRENT_GROUP_FILTER    = "current_group_filter";
    /**
     * Tags under which each child is committed; after recreation the children are found again by
     * these tags.
     */
    private static final String FILTERS_FRAGMENT       = "filters_fragment";
    private static final String GROUPS_FRAGMENT         = "groups_fragment";
    private static final String FAVORITIES_FRAGMENT     = "favorities_fragment";

    /**
     * Created eagerly for a fresh start; on restore they are replaced by whatever the child
     * manager recreated, which is null for a tab that was never shown.
     */
    ContactFiltersListFragment   contactFiltersListFragment = new ContactFiltersListFragment();
    ContactGroupsListFragment    contactGroupsListFragment = new ContactGroupsListFragment();
    FavoritesListFragment        favoritesListFragment = new FavoritesListFragment();


    /**
     * Names the child now in the frame; it is written to the saved state as a Serializable.
     */
    private enum FragmentType {
        ContactFiltersListFragment,
        ContactGroupsListFragment,
        FavoritesListFragment
    }
;
    /**
     * Matches the fresh-start path, which commits the filters fragment first.
     */
    private FragmentType currentFragmentType = FragmentType.ContactFiltersListFragment;

    private ArrayAdapter<String>              mGroupsFilterAdapter;
    private ArrayAdapter<String>              mContactsFilterAdapter;

    /**
     * Row indices into the contact list (0 to 4) and the group list (0 to 2); getFilterByPos is an
     * identity map, so row and filter value are the same number, e.g. group 2 is the on-call row.
     */
    private int  mContactFilter = 0;
    private int  mGroupFilter = 0;
    /** Flag whow that icon 'images spinner' clicking */
    private boolean mClickSpin;
    private SegmentedRadioGroup mRadioGroup;
    private CenteredRadioImageButton mFiltersRb;
    private CenteredRadioImageButton mGroupsRb;
    private CenteredRadioImageButton mFavoritiesRb;



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.contact_main_layout, container, false);

        return  root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
        // Test the savedInstanceState and only populate if it's a new object.

        if (null != savedInstanceState){
            // The child manager has already restored the children, so they are looked up by tag
            // instead of being added again; a null result is replaced by a new instance on the
            // next switch to that tab.
            contactFiltersListFragment = (ContactFiltersListFragment) getChildFragmentManager().findFragmentByTag(FILTERS_FRAGMENT);
            contactGroupsListFragment = (ContactGroupsListFragment) getChildFragmentManager().findFragmentByTag(GROUPS_FRAGMENT);
            favoritesListFragment = (FavoritesListFragment) getChildFragmentManager().findFragmentByTag(FAVORITIES_FRAGMENT);
            currentFragmentType = (FragmentType) savedInstanceState.getSerializable(CURRENT_FRAGMENT);
            mContactFilter = savedInstanceState.getInt(CURRENT_CONTACTS_FILTER);
            mGroupFilter = savedInstanceState.getInt(CURRENT_GROUP_FILTER);
        } else {
            // On a fresh start only the filters child is added; the other two are added when their
            // tab is first chosen.
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_frame, contactFiltersListFragment, FILTERS_FRAGMENT).commit();
        }

        // The tab buttons live in the activity layout, not in this fragment's view, so they are
        // looked up through getActivity().
        View filterContacts = getActivity().findViewById(R.id.filter_contacts);
        mRadioGroup = filterContacts.findViewById(R.id.segment_members);

        mFiltersRb = filterContacts.findViewById(R.id.filters_page);
        // Only the filters and groups buttons get the spinner image, matching the two tabs that
        // open a filter popup.
        mFiltersRb.setRightImage();
        mFiltersRb.setDisableToggle(true);
        mFiltersRb.setImageSpinner();

        mGroupsRb = filterContacts.findViewById(R.id.groups_page);
        mGroupsRb.setRightImage();
        mGroupsRb.setDisableToggle(true);
        mGroupsRb.setImageSpinner();

        mFavoritiesRb = filterContacts.findViewById(R.id.favorities_page);

        // initViews needs the buttons found above and the restored filter indices to label the
        // buttons.
        initViews();

        // Registered here and unregistered in onDestroyView, so a broadcast only reaches this
        // fragment while its view and buttons exist.
        QliqApplication.registerLocalReceiver(mUiReceiver, new IntentFilter(SELECT_ON_CALL_BROADCAST));

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        QliqApplication.unregisterLocalReceiver(mUiReceiver);
    }

    /**
     * Swaps in the groups child only when another tab was showing; executePendingTransactions runs
     * the replace at once so loadGroupList below acts on an added fragment, and
     * commitAllowingStateLoss lets a switch caused by a broadcast go through even after state was
     * saved.
     */
    public void onGroupFiltersClick() {
        mGroupsRb.setChecked(true);
        if (currentFragmentType != FragmentType.ContactGroupsListFragment) {
            currentFragmentType = FragmentType.ContactGroupsListFragment;
            if (contactGroupsListFragment == null) {
                contactGroupsListFragment = new ContactGroupsListFragment();
            }
            Bundle args = new Bundle();
            args.putInt("filter", mGroupFilter);
            args.putBoolean("load_immediately", true);
            contactGroupsListFragment.setArguments(args);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_frame, contactGroupsListFragment, GROUPS_FRAGMENT)
                    .commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        }
        // Runs even when the groups tab was already showing, so picking a new row in the popup
        // reloads the list.
        contactGroupsListFragment.loadGroupList(mGroupFilter);
        // Filter 2 is the on-call row: the toolbar banner shows the updating text with its
        // progress bar, and the stored email and base64 password start the fetch whose result goes
        // to handleOnCallUpdateResult. With no credentials only the local list is loaded.
        if (mGroupFilter == 2) {
            Credentials credentials = Session.getInstance().getCredentials();
            if(credentials != null) {
                View toolbarTopPanel = getActivity().findViewById(R.id.toolbar_top_panel);

                TextView banner = toolbarTopPanel.findViewById(R.id.toolbar_banner);
                toolbarTopPanel.setVisibility(View.VISIBLE);
                banner.setText(R.string.updating);
                toolbarTopPanel.findViewById(R.id.toolbar_banner_progress).setVisibility(View.VISIBLE);
                // Any Throwable from building or enqueuing the request is only logged.
                try {
                    GetOnCallGroupUpdatesService service = new GetOnCallGroupUpdatesService((getActivity().getApplicationContext()));
                    service.enqueue(credentials.getEmail(), credentials.getPasswordBase64(), result -> {
                        handleOnCallUpdateResult(result);
                    });
                } catch (Throwable e) {
                    Log.e(ContactsMainFragment.class.getSimpleName(), e.toString());
                }
            }
        }

    }

    /**
     * The service callback may run off the main thread, so the banner work is posted to the main
     * looper and skipped once the activity is gone or finishing. An error leaves the panel visible
     * with red failed text and no progress bar; success hides the panel and resets it to gray
     * updating text with the progress bar, ready for the next fetch.
     */
    private void handleOnCallUpdateResult(BaseService.Result result) {

        new Handler(Looper.getMainLooper()).post(() -> {
            if(getActivity() != null && !getActivity().isFinishing()) {
                View toolbarTopPanel = getActivity().findViewById(R.id.toolbar_top_panel);
                TextView banner = toolbarTopPanel.findViewById(R.id.toolbar_banner);
                View botProgress = toolbarTopPanel.findViewById(R.id.toolbar_banner_progress);
                if(result.isError()) {
                    toolbarTopPanel.setVisibility(View.VISIBLE);
                    botProgress.setVisibility(View.GONE);
                    banner.setText(R.string.updating_failed);
                    banner.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                } else {
                    toolbarTopPanel.setVisibility(View.GONE);
                    banner.setText(R.string.updating);
                    botProgress.setVisibility(View.VISIBLE);
                    banner.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                }
            }
        });
    }

    /**
     * Opens the group filter popup just below the groups button. Its width is the groups button
     * plus two thirds of the favorites button, e.g. 300 + (240 * 2) / 3 = 460 px. A row click
     * stores the filter, relabels the button and reloads through onGroupFiltersClick.
     */
    public void onGroupFiltersClickWithPopup(){

        int[] filters = new int[2];
        mGroupsRb.getLocationOnScreen(filters);
        Point filtersPoint = new Point(filters[0], filters[1]);

        LinearLayout viewGroup = getActivity().findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.filter_popup_layout, viewGroup);

        final PopupWindow popup = new PopupWindow(getActivity());
        popup.setContentView(layout);
        popup.setWidth(mGroupsRb.getWidth() + ((mFavoritiesRb.getWidth() * 2) / 3));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable, together with the background set below, lets the popup take key input
        // and close on a touch outside it.
        popup.setFocusable(true);

        ListView listContactsFilter = layout.findViewById(android.R.id.list);
        // If the inflated layout has no android.R.id.list, the popup shows with no rows.
        if (listContactsFilter != null) {
            listContactsFilter.setOnItemClickListener((adapterView, view, i, l) -> {
                popup.dismiss();
                mGroupFilter = getFilterByPos(i);
                mGroupsRb.setText(mGroupsFilterAdapter.getItem(i));
                onGroupFiltersClick();
            });
            listContactsFilter.setAdapter(mGroupsFilterAdapter);
        }
        popup.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.popup_border));
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, filtersPoint.x, filtersPoint.y + mGroupsRb.getBottom());

    }

    /**
     * Same switch and reload steps as onGroupFiltersClick, for the contact filters child;
     * isUserAction is handed to loadContactList unchanged, true for a direct tab tap and false
     * from onSelectItem.
     */
    public void onContactFiltersClick(boolean isUserAction) {

        mFiltersRb.setChecked(true);
        if (currentFragmentType != FragmentType.ContactFiltersListFragment) {
            currentFragmentType = FragmentType.ContactFiltersListFragment;
            if (contactFiltersListFragment == null) {
                contactFiltersListFragment = new ContactFiltersListFragment();
            }
            Bundle args = new Bundle();
            args.putInt("filter", mContactFilter);
            args.putBoolean("load_immediately", true);
            contactFiltersListFragment.setArguments(args);

            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_frame, contactFiltersListFragment, FILTERS_FRAGMENT)
                    .commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        }
        contactFiltersListFragment.loadContactList(mContactFilter, isUserAction);
    }


    public void onContactFiltersClickWithPopup(){

        int[] filters = new int[2];
        mFiltersRb.getLocationOnScreen(filters);
        Point filtersPoint = new Point(filters[0], filters[1]);
        LinearLayout viewGroup = getActivity().findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.filter_popup_layout, viewGroup);

        final PopupWindow popup = new PopupWindow(getActivity());
        popup.setContentView(layout);
        // Width rule as in the group popup: filters button plus two thirds of the groups button.
        popup.setWidth(mFiltersRb.getWidth() + ((mGroupsRb.getWidth() * 2) / 3));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);

        ListView listContactsFilter = layout.findViewById(android.R.id.list);
        if (listContactsFilter != null) {
            listContactsFilter.setOnItemClickListener((adapterView, view, i, l) -> {
                popup.dismiss();

                int pos = getFilterByPos(i);

                // Position 4 lists the device contacts and needs the contacts permission
                if(pos == 4){
                    // Accepted runs onSelectItem; a plain denial offers to ask again; a permanent
                    // denial offers the app settings. Until access is granted, the filter and the
                    // button label stay as they were.
                    RuntimePermission.askPermission(getActivity())
                            .request(Manifest.permission.READ_CONTACTS)
                            .onAccepted(result -> onSelectItem(i))
                            .onDenied(result ->
                                new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.permissions_contacts)
                                    .setPositiveButton(R.string.alert_dialog_yes, (dialog, which) -> result.askAgain())
                                    .setNegativeButton(R.string.alert_dialog_no, (dialog, which) -> dialog.dismiss()).show()
                            )
                            .onForeverDenied(result ->
                                new AlertDialog.Builder(getActivity())
                                    .setMessage(getString(R.string.permissions_contacts) + " " + getString(R.string.rationale_contacts))
                                    .setPositiveButton(R.string.setting, (dialog, which) -> result.goToSettings())
                                    .setNegativeButton(R.string.not_now, null).show()
                            )
                            .ask();
                }
                else {
                    onSelectItem(i);
                }
            });
            listContactsFilter.setAdapter(mContactsFilterAdapter);
        }

        popup.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.popup_border));
        popup.showAtLocation(layout,  Gravity.NO_GRAVITY, filtersPoint.x, filtersPoint.y + mFiltersRb.getBottom());

    }

    /**
     * Applies a popup row: stores the filter, relabels and checks the filters button, then reloads
     * with isUserAction false.
     */
    void onSelectItem(int i){
        mContactFilter = getFilterByPos(i);
        mFiltersRb.setText(mContactsFilterAdapter.getItem(i));
        mFiltersRb.setChecked(true);
        onContactFiltersClick(false);
    }

    /**
     * Does nothing if favorites is already showing; unlike the other tabs, it passes no arguments
     * and calls no load method on the child.
     */
    public void onFavoritiesClick() {
        if (currentFragmentType == FragmentType.FavoritesListFragment) {
            return;
        }
        currentFragmentType = FragmentType.FavoritesListFragment;
        if(favoritesListFragment == null) {
            favoritesListFragment = new FavoritesListFragment();
        }
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_frame, favoritesListFragment, FAVORITIES_FRAGMENT)
                .commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();

    }

    /**
     * Builds the two popup adapters once per fragment instance, wires the tab buttons and syncs
     * the radio group with the restored state. Label order fixes the filter numbers: contacts row
     * 4 is the device contacts entry, and groups row 2 is the on-call row.
     */
    private void initViews() {

        final List<String> contactsFilters = new ArrayList<>();
        contactsFilters.add(getString(R.string.contact_filters_qliq));
        contactsFilters.add(getString(R.string.contact_filters_available));
        contactsFilters.add(getString(R.string.contact_filters_dnd));
        contactsFilters.add(getString(R.string.contact_filters_away));
        contactsFilters.add(getString(R.string.contact_filters_android));

        if (mContactsFilterAdapter == null) {
            mContactsFilterAdapter = new ArrayAdapter<String>(
                    getActivity(),
                    R.layout.filter_row,
                    contactsFilters) {
                @NonNull
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    if (view == null){
                        view = LayoutInflater.from(getActivity()).inflate( R.layout.filter_row, parent, false );
                    }
                    TextView textView = view.findViewById( R.id.text1 );
                    String onCall = getItem( position );

                    textView.setText( onCall );
                    return view;
                }

                // Reads straight from the captured list, so the label for a row is always the
                // matching entry of contactsFilters.
                @Override
                public String getItem(int i) {
                    return contactsFilters.get( i );
                }

            };
        }

        final List<String> groupsFilters = new ArrayList<String>();
        if (mGroupsFilterAdapter == null) {
            mGroupsFilterAdapter = new ArrayAdapter<String>(
                    getActivity(),
                    R.layout.filter_row,
                    groupsFilters) {
                @NonNull
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    if (view == null){
                        view = LayoutInflater.from(getActivity()).inflate( R.layout.filter_row, parent, false );
                    }
                    TextView textView = view.findViewById( R.id.text1 );
                    String onCall = getItem( position );

                    textView.setText( onCall );
                    return view;
                }

                @Override
                public String getItem(int i){
                    return groupsFilters.get( i );
                }

            };
        }

        // Added after the adapter is built; the adapter holds this same list and its getItem reads
        // it, so the three rows still appear.
        groupsFilters.add(getString(R.string.group_filters_org));
        groupsFilters.add(getString(R.string.group_filters_my));
        groupsFilters.add(getString(R.string.group_filters_oncall));

        // Both the touch and click listeners are set on the filters and groups buttons; the touch
        // listener sets mClickSpin before the click listener reads it.
        mFiltersRb.setOnClickListener(mSelectorOnClick);
        mGroupsRb.setOnClickListener(mSelectorOnClick);
        mFavoritiesRb.setOnClickListener(mSelectorOnClick);
        mGroupsRb.setOnTouchListener(mTouchListener);
        mFiltersRb.setOnTouchListener(mTouchListener);

        // The restored indices must stay inside each list, 0 to 4 and 0 to 2, or getItem throws.
        mFiltersRb.setText(mContactsFilterAdapter.getItem(mContactFilter));

        mGroupsRb.setText(mGroupsFilterAdapter.getItem(mGroupFilter));

        // RadioGroup.check fires no click listener, so this only marks the button and does not
        // switch fragments.
        if (currentFragmentType == FragmentType.ContactFiltersListFragment) mRadioGroup.check(mFiltersRb.getId());
        else if (currentFragmentType == FragmentType.ContactGroupsListFragment) mRadioGroup.check(mGroupsRb.getId());
        else if (currentFragmentType == FragmentType.FavoritesListFragment) mRadioGroup.check(mFavoritiesRb.getId());

    }

    /**
     * Marks a touch as a spinner tap when it lands in the rightmost 20 px of the filters or groups
     * button, e.g. x from 280 to 300 on a 300 px button. The flag is reset on every touch event,
     * so it reflects the last one before the click.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x = (int) event.getX();
            mClickSpin = false;
            if (((v == mFiltersRb) || (v == mGroupsRb)) &&
                (x <= v.getWidth()) && (x >= v.getWidth() - 20)  ) {
                mClickSpin = true;
            }

            return false; // This is important - we open popup on onClickListener.....
        }
    };

    /**
     * An unchecked tab tapped outside its spinner area switches tabs; a tab that is already
     * checked, or a tap on its spinner area, opens that tab's popup instead. Favorites always
     * switches, since it has no popup.
     */
    View.OnClickListener mSelectorOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(v == mFiltersRb) {
                if(!mFiltersRb.isChecked() && !mClickSpin) {
                    onContactFiltersClick(true);
                } else {
                    onContactFiltersClickWithPopup();
                }
            } else if(v == mGroupsRb) {
                if(!mGroupsRb.isChecked() && !mClickSpin) {
                    onGroupFiltersClick();
                } else {
                    onGroupFiltersClickWithPopup();
                }
            }  else if(v == mFavoritiesRb) {
                onFavoritiesClick();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Remember which fragment and which filters are in use
        savedInstanceState.putSerializable(CURRENT_FRAGMENT, currentFragmentType);
        savedInstanceState.putInt(CURRENT_CONTACTS_FILTER, mContactFilter);
        savedInstanceState.putInt(CURRENT_GROUP_FILTER, mGroupFilter);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the groups menu items on every tab, not only on the groups tab.
        inflater.inflate(R.menu.menu_fragment_groups, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Maps the current type to the held instance, with the groups child as the last fallback; the
     * result can be null after a restore in which that child was not found.
     */
    private Fragment getCurrentFragment() {
            return currentFragmentType == FragmentType.ContactFiltersListFragment ? contactFiltersListFragment :
                    currentFragmentType == FragmentType.ContactGroupsListFragment ? contactGroupsListFragment :
                            currentFragmentType == FragmentType.FavoritesListFragment ? favoritesListFragment :
                                contactGroupsListFragment;
    }

    /**
     * Passes the visibility hint down only to the active child, and only once it is added.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Fragment fragment = getCurrentFragment();
        if(fragment != null && fragment.isAdded())
            fragment.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Only the active child receives the result; a result meant for another tab's child is not
     * forwarded to it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(getCurrentFragment() != null)
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Held in a field so the same instance can be unregistered in onDestroyView.
     */
    private BroadcastReceiver mUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            selectOnCallGroups();
        }
    };

    /**
     * Same effect as choosing row 2 in the group popup, including the on-call fetch; any Throwable
     * is printed instead of being passed on to the broadcast dispatch.
     */
    public void selectOnCallGroups(){
        try {
            mGroupFilter = getFilterByPos(2);
            mGroupsRb.setText(mGroupsFilterAdapter.getItem(2));
            onGroupFiltersClick();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Identity mapping: a popup row index is stored as the filter value unchanged.
     */
    public int getFilterByPos(int position){
        return position;
    }
}
