/*
 * Shows the media library as a list of groups and sends a tap to the list screen for that group's
 * type. When this screen was opened as a picker, it forwards the pick action so the child list
 * also returns a choice. It forwards the archive flag the same way. When a child ends with
 * RESULT_OK, its result data goes straight back to this screen's caller, and this screen then
 * closes.
 */
package com.bravilin.ui.qliqconnect.media;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.MediaGroup;
import com.bravilin.ui.common.main.BaseActivity;

/**
 * Main activity to pick files
 * @see ImageGridActivity
 */
public class AllMediaActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base setup has already called finish, the layout and listener are skipped, so
        // nothing is built for a closing screen.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.all_media);
        // A missing extra means false: the normal library with the default title.
        final boolean showArchive = getIntent().getBooleanExtra("show_archive", false);

        if (showArchive) {
            setTitleText(getString(R.string.archive));
        }

        // Every group opens its list with PICK_QLIQ_MEDIA_REQUEST_CODE, so onActivityResult treats
        // all four alike. The pick action and the archive flag are passed on so the child list works
        // in the same mode as this screen.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent intent;

                // Items in the fragment's list are MediaGroup objects, and only the group's type
                // picks the target screen.
                MediaGroup group = (MediaGroup) parent.getItemAtPosition(position);

                // A type outside these four cases is ignored, so the tap opens nothing.
                switch (group.type) {
                    case MediaGroupTypeAudio:
                        intent = new Intent(AllMediaActivity.this, AudioFilesActivity.class);
                        if (isPickIntent()) {
                            intent.setAction(Intent.ACTION_PICK);
                        }
                        intent.putExtra("show_archive", showArchive);
                        startActivityForResult(intent, PICK_QLIQ_MEDIA_REQUEST_CODE);
                        break;
                    case MediaGroupTypeVideo:
                        intent = new Intent(AllMediaActivity.this, VideoFilesActivity.class);
                        if (isPickIntent()) {
                            intent.setAction(Intent.ACTION_PICK);
                        }
                        intent.putExtra("show_archive", showArchive);
                        startActivityForResult(intent, PICK_QLIQ_MEDIA_REQUEST_CODE);
                        break;
                    case MediaGroupTypeDocument:
                        intent = new Intent(AllMediaActivity.this, DocumentFilesActivity.class);
                        if (isPickIntent()) {
                            intent.setAction(Intent.ACTION_PICK);
                        }
                        intent.putExtra("show_archive", showArchive);
                        startActivityForResult(intent, PICK_QLIQ_MEDIA_REQUEST_CODE);
                        break;
                    case MediaGroupTypeImages:
                        intent = new Intent(AllMediaActivity.this, ImageGridActivity.class);
                        if (isPickIntent()) {
                            intent.setAction(Intent.ACTION_PICK);
                        }
                        intent.putExtra("show_archive", showArchive);
                        startActivityForResult(intent, PICK_QLIQ_MEDIA_REQUEST_CODE);
                        break;
                }
            }
        };

        ((ListFragment) getSupportFragmentManager().findFragmentById(R.id.media_library_list)).getListView()
                .setOnItemClickListener(itemClickListener);
    }

    /**
     * True for both ACTION_PICK and ACTION_GET_CONTENT. A launch with a null action counts as
     * browsing, because equals is called on the constant.
     */
    private boolean isPickIntent() {
        String action = getIntent().getAction();
        return Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code falls through and is ignored.
        switch (requestCode) {
            case PICK_QLIQ_MEDIA_REQUEST_CODE: // from one of the media list activities
                // A cancelled child leaves this screen open, so the user can try another group.
                if (resultCode == RESULT_OK) {
                    // setResult comes before finish so the result is in place when the caller is
                    // resumed.
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }

}
