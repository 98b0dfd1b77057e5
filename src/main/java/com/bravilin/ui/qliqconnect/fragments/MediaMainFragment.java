/*
 * Hosts three media views (by date, by type and by attachment) in one child container and switches
 * between them from an image radio group in the activity layout. currentFragmentType records which
 * child is shown; it starts at the type list. It is saved with the instance state and restored
 * together with the child fragments, which are found by their enum-name tags. Each switch hides
 * the outgoing child's menu, records the new type, shows the incoming child's menu and replaces
 * the container. This fragment's own menu visibility is passed on to whichever child is current.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravilin.R;
import com.bravilin.widget.ImageRadioGroup;

public class MediaMainFragment extends Fragment {

    /**
     * Created eagerly. After recreation these are replaced by the instances the child fragment
     * manager restored, which are null for any child that was not attached; the click handlers
     * recreate a missing one.
     */
    MediaDateListFragment dateListFragment = new MediaDateListFragment();
    MediaLibraryListFragment typeListFragment = new MediaLibraryListFragment();
    MediaAttachmentListFragment attachmentListFragment = new MediaAttachmentListFragment();

    /**
     * Bundle key for currentFragmentType, stored as a Serializable because it is an enum.
     */
    private static final String CURRENT_FRAGMENT = "current_fragment";
    private FragmentType currentFragmentType = FragmentType.TypeListFragment;

    private enum FragmentType {
        DateListFragment,
        TypeListFragment,
        AttachmentListFragment
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.media_main_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // The tags are the enum names used in every replace call, so these lookups find the
            // restored child. The manager re-adds that child itself, so no transaction is made on
            // this path.
            dateListFragment = (MediaDateListFragment) getChildFragmentManager().findFragmentByTag(FragmentType.DateListFragment.toString());
            typeListFragment = (MediaLibraryListFragment) getChildFragmentManager().findFragmentByTag(FragmentType.TypeListFragment.toString());
            attachmentListFragment = (MediaAttachmentListFragment) getChildFragmentManager().findFragmentByTag(FragmentType.AttachmentListFragment.toString());
            currentFragmentType = (FragmentType) savedInstanceState.getSerializable(CURRENT_FRAGMENT);
        } else {
            // On a first creation the field default, TypeListFragment, picks the child placed in
            // the container.
            if (currentFragmentType != null) {
                if (currentFragmentType == FragmentType.DateListFragment) {
                    getChildFragmentManager().beginTransaction().replace(R.id.fragment_frame, dateListFragment, FragmentType.DateListFragment.toString()).commit();
                } else if (currentFragmentType == FragmentType.TypeListFragment) {
                    getChildFragmentManager().beginTransaction().replace(R.id.fragment_frame, typeListFragment, FragmentType.TypeListFragment.toString()).commit();
                } else if (currentFragmentType == FragmentType.AttachmentListFragment) {
                    getChildFragmentManager().beginTransaction().replace(R.id.fragment_frame, attachmentListFragment, FragmentType.AttachmentListFragment.toString()).commit();
                }
            } else {
                getChildFragmentManager().beginTransaction().replace(R.id.fragment_frame, typeListFragment, FragmentType.TypeListFragment.toString()).commitAllowingStateLoss();
            }
        }
        initUi();
    }

    /**
     * Only the current child's menu visibility changes, and only if its reference is not null.
     */
    public void setMenuVisibilityOnFragments(boolean visible) {
        if (currentFragmentType == MediaMainFragment.FragmentType.DateListFragment && dateListFragment != null) {
            dateListFragment.setMenuVisibility(visible);
        }
        if (currentFragmentType == MediaMainFragment.FragmentType.TypeListFragment && typeListFragment != null) {
            typeListFragment.setMenuVisibility(visible);
        }
        if (currentFragmentType == MediaMainFragment.FragmentType.AttachmentListFragment && attachmentListFragment != null) {
            attachmentListFragment.setMenuVisibility(visible);
        }
    }

    /**
     * Returns early when the date list is already shown, so reselecting its tab runs no
     * transaction. The order matters: the first call hides the menu of the child still named by
     * currentFragmentType, and the second call, made after the switch, shows the incoming child's
     * menu.
     */
    public void onDateClick() {
        if (currentFragmentType == FragmentType.DateListFragment) {
            return;
        }
        setMenuVisibilityOnFragments(false);
        currentFragmentType = FragmentType.DateListFragment;
        // Recreates the child when the restore step left it null.
        if (dateListFragment == null) {
            dateListFragment = new MediaDateListFragment();
        }
        setMenuVisibilityOnFragments(true);
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_frame, dateListFragment, FragmentType.DateListFragment.toString()).commit();
    }

    public void onTypeClick() {
        if (currentFragmentType == FragmentType.TypeListFragment) {
            return;
        }
        setMenuVisibilityOnFragments(false);
        currentFragmentType = FragmentType.TypeListFragment;
        if (typeListFragment == null) {
            typeListFragment = new MediaLibraryListFragment();
        }
        setMenuVisibilityOnFragments(true);
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_frame, typeListFragment, FragmentType.TypeListFragment.toString()).commit();
    }

    public void onAttachmentClick() {
        if (currentFragmentType == FragmentType.AttachmentListFragment) {
            return;
        }
        setMenuVisibilityOnFragments(false);
        currentFragmentType = FragmentType.AttachmentListFragment;
        if (attachmentListFragment == null) {
            attachmentListFragment = new MediaAttachmentListFragment();
        }
        setMenuVisibilityOnFragments(true);
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_frame, attachmentListFragment, FragmentType.AttachmentListFragment.toString()).commit();
    }


    private void initUi() {
        // The radio group is looked up in the activity's view hierarchy, not this fragment's
        // layout, so the activity must contain a filter_media view holding filters.
        ImageRadioGroup radioGroup = getActivity().findViewById(R.id.filter_media).findViewById(R.id.filters);

        radioGroup.setOnCheckedChangeListener(new ImageRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ImageRadioGroup group, int checkedId) {
                if (checkedId == R.id.tab_page) {
                    onDateClick();
                } else if (checkedId == R.id.tab_pictures) {
                    onTypeClick();
                } else if (checkedId == R.id.tab_photo) {
                    onAttachmentClick();
                }
            }
        });
        // Checks the tab for the current child. If this fires the listener, the handler returns
        // early because that type is already current, so no second transaction is made.
        if (currentFragmentType == FragmentType.DateListFragment) {
            radioGroup.check(R.id.tab_page);
        } else if (currentFragmentType == FragmentType.TypeListFragment) {
            radioGroup.check(R.id.tab_pictures);
        } else if (currentFragmentType == FragmentType.AttachmentListFragment) {
            radioGroup.check(R.id.tab_photo);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onActivityCreated so the same child is shown after recreation.
        outState.putSerializable(CURRENT_FRAGMENT, currentFragmentType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs because onActivityCreated called setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_fragment_media, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Passes the new visibility to the current child, so its menu items appear and disappear
        // with this fragment's own.
        super.setMenuVisibility(menuVisible);
        setMenuVisibilityOnFragments(menuVisible);
    }
}
