/*
 * Lists the current user's media files with one header label per file, reusing
 * MediaDateListFragment with a different data source and header. getMediaFiles fetches the files
 * for the user's own id and sorts them by the same label that getHeaderName returns, so files
 * sharing a label sit next to each other.
 */
package com.bravilin.ui.qliqconnect.fragments;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.db.QliqUserDAO;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaAttachmentListFragment extends MediaDateListFragment {

    @Override
    public List<MediaFile> getMediaFiles() {
        List<MediaFile> mediaFiles = MediaFilesDAO.getMediaFilesWithQliqId(QliqUserDAO.getMyUser().getQliqId());
        // Sorts case-insensitively, then by exact case, by the same text getHeaderName shows, so files sharing a header
        // end up adjacent. The two methods must stay identical, or groups split apart.
        Collections.sort(mediaFiles, new Comparator<MediaFile>() {

            // A file with a sender is labelled with that sender, otherwise one with a recipient
            // with the recipient; a file with neither is labelled as from the current user.
            private String getSortName(MediaFile file) {
                if (file.fromUserId != null) {
                    return getString(R.string.from_show, file.fromUserDisplayName);
                } else if (file.toUserId != null) {
                    return getString(R.string.to_show, file.toUserDisplayName);
                } else {
                    return getString(R.string.from_show, QliqUserDAO.getMyUser().getDisplayName());
                }
            }


            @Override
            public int compare(MediaFile lhs, MediaFile rhs) {
                String lhsName = getSortName(lhs);
                String rhsName = getSortName(rhs);
                int result = lhsName.compareToIgnoreCase(rhsName);
                // The case-sensitive tie-break gives labels that differ only in case a fixed
                // order: "From Anna" sorts before "From anna".
                return result != 0 ? result : lhsName.compareTo(rhsName);
            }
        });
        return mediaFiles;
    }

    public CharSequence getHeaderName(MediaFile file) {
        if (file.fromUserId != null) {
            return getString(R.string.from_show, file.fromUserDisplayName);
        } else if (file.toUserId != null) {
            return getString(R.string.to_show, file.toUserDisplayName);
        } else {
            return getString(R.string.from_show, QliqUserDAO.getMyUser().getDisplayName());
        }
    }

}
