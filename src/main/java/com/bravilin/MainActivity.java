package com.bravilin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.github.clans.fab.FloatingActionMenu;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.qx.web.MediaFileUpload;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.ChatActivity;
import com.bravilin.ui.qliqconnect.CreateNewLocalListActivity;
import com.bravilin.ui.qliqconnect.FavoriteListActivity;
import com.bravilin.ui.qliqconnect.SettingsActivity;
import com.bravilin.ui.qliqconnect.TextDocActivity;
import com.bravilin.ui.qliqconnect.UploadsMediaActivity;
import com.bravilin.ui.qliqconnect.fragments.ContactsMainFragment;
import com.bravilin.ui.qliqconnect.fragments.ConversationsListFragment;
import com.bravilin.ui.qliqconnect.fragments.MediaMainFragment;
import com.bravilin.ui.qliqconnect.media.AudioRecordActivity;
import com.bravilin.utils.AppInfo;
import com.bravilin.utils.Helper;
import com.bravilin.widget.RoundedBackgroundSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The main screen: a pager of conversations (page 0), contacts (page 1) and media (page 2), each
 * with its filter bar above the pager and, for contacts and media, its floating menu; the drawer
 * lists the uploads. The views and handlers are bound by MainActivity_ViewBinding.
 */
public class MainActivity extends BaseActivity {
    public static final int PAGE_CONVERSATIONS = 0;
    public static final int PAGE_CONTACTS = 1;
    public static final int PAGE_MEDIA = 2;
    private static final int[] PAGE_TITLES = {R.string.conversations, R.string.contacts, R.string.media_viewer};
    private static final long UPDATE_MESSAGE_DELAY = 1000;

    /**
     * Set by the screens that return to the media library; the next resume shows the media page.
     */
    public static boolean sSelectMediaTab;

    /**
     * While set, the document that QliqSign archives is sent to fax instead of being opened.
     */
    public static boolean sSelectPDF;

    public ViewPager mViewPager;
    DrawerLayout mDrawerLayout;
    FloatingActionMenu menuMedia;
    FloatingActionMenu menuContacts;

    private Unbinder mUnbinder;
    private final Handler mHandler = new Handler();

    /**
     * The day from which the upgrade prompt may appear again, as the prompt's "later" button
     * stored it; the epoch when it was never put off.
     */
    public static Date getUpdateRemindMeLaterDate(Context context) {
        return new Date(PreferenceManager.getDefaultSharedPreferences(context).getLong(AppInfo.UPGRADE_REMIND_ME_LATER_DATE, 0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session has already sent a logged-out user to the splash screen and finished this
        // activity; its pages would need the user's database.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_main);
        mUnbinder = ButterKnife.bind(this);

        mViewPager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        onViewPageSelected(mViewPager.getCurrentItem());
        setLogoButtonAndStatusVisible(true);

        if (AppInfo.getInstance().isUpdateAvailable(this) && new Date().after(getUpdateRemindMeLaterDate(this))) {
            mHandler.postDelayed(this::showUpgradeSuggested, UPDATE_MESSAGE_DELAY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        if (sSelectMediaTab) {
            sSelectMediaTab = false;
            mViewPager.setCurrentItem(PAGE_MEDIA);
        }
        updatePresence();
        updateRecentCounter();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
        super.onDestroy();
    }

    /**
     * Shows the filter bar and floating menu of the page in front, and its title.
     */
    void onViewPageSelected(int position) {
        findViewById(R.id.filter_conversation).setVisibility(position == PAGE_CONVERSATIONS ? View.VISIBLE : View.GONE);
        findViewById(R.id.filter_contacts).setVisibility(position == PAGE_CONTACTS ? View.VISIBLE : View.GONE);
        findViewById(R.id.filter_media).setVisibility(position == PAGE_MEDIA ? View.VISIBLE : View.GONE);
        menuContacts.close(false);
        menuMedia.close(false);
        menuContacts.setVisibility(position == PAGE_CONTACTS ? View.VISIBLE : View.GONE);
        menuMedia.setVisibility(position == PAGE_MEDIA ? View.VISIBLE : View.GONE);
        setTitleText(getString(PAGE_TITLES[position]));
        updateRecentCounter();
    }

    /**
     * On the conversations page the title carries the number of unread messages as a badge, and
     * the page refreshes its own badges (its segments, the archive row).
     */
    public void updateRecentCounter() {
        try {
            if (Session.getInstance().isSessionStarted() && mViewPager != null
                    && mViewPager.getCurrentItem() == PAGE_CONVERSATIONS) {
                TextView root = findViewById(R.id.title);
                if (root == null) {
                    return;
                }
                String centerText = getString(R.string.conversations);
                int count = ChatMessageDAO.getUnreadAllMessagesCount();
                if (count > 0) {
                    String countString = String.valueOf(count);
                    SpannableString titleText = new SpannableString(getString(R.string.page_title_format, centerText, countString));

                    titleText.setSpan(new RoundedBackgroundSpan(), centerText.length() + 1, centerText.length() + 1 + countString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    root.setText(titleText);
                } else {
                    root.setText(centerText);
                }
                QliqApplication.sendLocalBroadcast(new Intent(ConversationsListFragment.RECENTS_CHANGED_BROADCAST));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void onShowUploadsToQliqStor() {
        mDrawerLayout.closeDrawers();
        startActivity(UploadsMediaActivity.createIntent(this, MediaFileUpload.ShareType.QliqStor));
    }

    void onShowUploadsToEmr() {
        mDrawerLayout.closeDrawers();
        startActivity(UploadsMediaActivity.createIntent(this, MediaFileUpload.ShareType.Emr));
    }

    void onShowFaxUploads() {
        mDrawerLayout.closeDrawers();
        startActivity(UploadsMediaActivity.createIntent(this, MediaFileUpload.ShareType.Fax));
    }

    void onNewPersonalGroupPressed() {
        menuContacts.close(true);
        startActivity(CreateNewLocalListActivity.createStartActivityIntent(this));
    }

    void onNewPersonalContactPressed() {
        menuContacts.close(true);
        addInvitation();
    }

    void onShowFavoritesPressed() {
        menuContacts.close(true);
        startActivity(new Intent(this, FavoriteListActivity.class));
    }

    void onNewDocumentPressed() {
        menuMedia.close(true);
        startActivity(new Intent(this, TextDocActivity.class));
    }

    void onNewPhotoPressed() {
        menuMedia.close(true);
        createPhotoSourceDialog();
    }

    void onNewVideoPressed() {
        menuMedia.close(true);
        doRecordVideo();
    }

    void onNewAudioPressed() {
        menuMedia.close(true);
        startActivityForResult(new Intent(this, AudioRecordActivity.class), CAPTURE_AUDIO_REQUEST_CODE);
    }

    /**
     * Handles the items of the menu the page in front inflated; the home button opens the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.setting) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.add_conversation) {
            startActivity(ChatActivity.createChatActivityIntent(this));
            return true;
        } else if (id == R.id.add_contact) {
            addInvitation();
            return true;
        } else if (id == R.id.add_group) {
            final Intent intent = new Intent(this, CreateNewLocalListActivity.class);
            startActivityForResult(intent, 1);
            return true;
        } else if (id == R.id.add_file) {
            doPickDocFromGallery();
            return true;
        } else if (id == R.id.add_photo) {
            createPhotoSourceDialog();
            return true;
        } else if (id == R.id.log_out) {
            logOut();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A photo from the camera or the gallery, or a picked document, becomes a media file: an
     * image after the quality choice, a video or a recording as it is; a recording to send opens a
     * new conversation with it. A result without data means the camera wrote to photoFileUriHolder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data != null ? data.getData() : null;
        if (requestCode == CAPTURE_IMAGE_REQUEST_CODE || requestCode == REQUEST_SELECT_DOCUMENT) {
            if (resultCode == RESULT_OK) {
                if (uri == null) {
                    uri = photoFileUriHolder;
                }
                String mime = getContentResolver().getType(uri);
                if (mime != null && mime.startsWith("video")) {
                    createAndOpenMediaFile(Helper.uriToPath(this, uri), mime);
                } else {
                    chooseMediaFileQuality(uri);
                }
            } else {
                Helper.deleteLastPhoto(this, mDateTaken);
                mDateTaken = 0L;
            }
        } else if (requestCode == CAPTURE_VIDEO_REQUEST_CODE && resultCode == RESULT_OK && uri != null) {
            createAndOpenMediaFile(Helper.uriToPath(this, uri), "video/mp4");
        } else if (requestCode == CAPTURE_AUDIO_REQUEST_CODE && resultCode == RESULT_OK && uri != null) {
            MediaFile recording = createAndOpenMediaFile(Helper.uriToPath(this, uri), data.getStringExtra("mime"));
            if (data.getBooleanExtra("attach_and_send", false)) {
                startActivity(ChatActivity.createChatActivityIntent(this, null, new ArrayList<>(Collections.singletonList("" + recording.mediafileId))));
            }
        }
    }

    /**
     * The adapter sets each page's user-visible hint, which the page fragments check before
     * loading.
     */
    private static class PagesAdapter extends FragmentPagerAdapter {
        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_CONTACTS:
                    return new ContactsMainFragment();
                case PAGE_MEDIA:
                    return new MediaMainFragment();
                default:
                    return new ConversationsListFragment();
            }
        }

        @Override
        public int getCount() {
            return PAGE_TITLES.length;
        }
    }
}
