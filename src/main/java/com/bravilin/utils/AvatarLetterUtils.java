package com.bravilin.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.AdaptableConversation;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.RecipientData;
import com.bravilin.ui.qliqconnect.CreateNewLocalListActivity;
import com.bravilin.widget.LetterTileProvider;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

/**
 * Puts avatars into image views: the picture at the avatar URL when there is one, otherwise a
 * tile with the first letters of up to four names.
 */
public class AvatarLetterUtils {

    /**
     * Conversation.getContactNameEx joins the names of a multiparty chat with this.
     */
    private static final String PARTICIPANT_NAMES_DELIMITER = "; ";

    private static LetterTileProvider sTileProvider;

    public static synchronized LetterTileProvider getTileProvider() {
        if (sTileProvider == null) {
            sTileProvider = new LetterTileProvider(QliqApplication.getApp());
        }
        return sTileProvider;
    }

    public static void setQliqUserAvatar(ImageView imageView, String avatarUrl, String displayName) {
        getTileProvider().setAvatarBitmap(imageView, R.drawable.contact_default_avatar, avatarUrl, displayName);
    }

    public static void setQliqUserAvatar(ImageView imageView, QliqUser user) {
        if (user == null) {
            imageView.setImageResource(R.drawable.contact_default_avatar);
            return;
        }
        setQliqUserAvatar(imageView, user.avatarUrl, user.getDisplayName());
    }

    public static void setQliqGroupAvatar(ImageView imageView, QliqGroup group) {
        getTileProvider().setAvatarBitmap(imageView, R.drawable.group_default_avatar, null, group.getDisplayName());
    }

    /**
     * A group shows its initial, a multiparty chat the initials of its participants, and a user
     * the avatar or initial.
     */
    public static void setConversationAvatar(ImageView imageView, AdaptableConversation conversation) {
        RecipientData data = conversation.recipientData;
        if (data == null) {
            imageView.setImageResource(R.drawable.contact_default_avatar);
            return;
        }
        if (data.recipientInitials != null) {
            getTileProvider().setAvatarBitmap(imageView, R.drawable.group_default_avatar, null, data.recipientInitials);
        } else {
            String[] names = TextUtils.isEmpty(data.recipientName) ? null : data.recipientName.split(PARTICIPANT_NAMES_DELIMITER);
            getTileProvider().setAvatarBitmap(imageView, R.drawable.contact_default_avatar, data.recipientAvatarUrl, names);
        }
    }

    /**
     * A local list shows the picture chosen for it, if any; other groups show their initial.
     */
    public static void setContactGroupAvatar(ImageView imageView, ContactGroup group) {
        Context context = imageView.getContext();
        if (group.type == ContactGroup.ContactGroupType.LocalList
                && CreateNewLocalListActivity.isAvatarSet(context, group.name)) {
            Picasso.with(context)
                    .load(AvatarManager.getGroupAvatarFile(group.name, context.getFilesDir()))
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.drawable.group_default_avatar)
                    .into(imageView);
        } else {
            getTileProvider().setAvatarBitmap(imageView, R.drawable.group_default_avatar, null, group.name);
        }
    }
}
