package com.bravilin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen header shared by activities and their fragments (title, subtitle, logo, the user's
 * presence button and the chat members' status line), dialogs, and recipient lists passed in
 * intents and bundles. A null activity, as from a detached fragment, is ignored.
 */
public class BaseActivityUtils {

    public static void setTitleText(Activity activity, int resId) {
        if (activity == null) return;
        setTitleText(activity, activity.getString(resId));
    }

    public static void setTitleText(Activity activity, String text) {
        if (activity == null) return;
        TextView title = activity.findViewById(R.id.title);
        if (title != null) {
            title.setText(text);
            title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty subtitle is hidden.
     */
    public static void setSubtitleText(Activity activity, String text) {
        setTextOrHide(activity, R.id.subtitle, text);
    }

    /**
     * The chat members' presence line; null or empty hides it.
     */
    public static void updateChatMembersStatus(Activity activity, String status) {
        setTextOrHide(activity, R.id.status_chat_members, status);
    }

    public static void setLogoVisible(Activity activity, boolean visible) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(visible);
        }
    }

    public static void setLogoButtonAndStatusVisible(Activity activity, boolean visible) {
        setLogoVisible(activity, visible);
        setStatusVisible(activity, visible);
    }

    /**
     * The up button is labelled with the name of the screen it leads back to.
     */
    public static void setBackButtonTextAndStatusVisibility(Activity activity, String backButtonText, boolean statusVisible) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            actionBar.setHomeActionContentDescription(backButtonText);
        }
        setStatusVisible(activity, statusVisible);
    }

    /**
     * Shows the signed-in user's presence on the header's status button.
     */
    public static void updateStatus(Activity activity) {
        if (activity == null) return;
        View statusButton = activity.findViewById(R.id.status_button);
        QliqUser me = QliqUserDAO.getMyUser();
        if (statusButton instanceof ImageView && me != null) {
            ((ImageView) statusButton).setImageDrawable(StatusUtils.getStatusDrawable(activity, me.getPresenceStatus()));
        }
    }

    /**
     * Shows the user's presence on statusView, and the signed-in user's on the header.
     */
    public static void updateStatus(Activity activity, QliqUser user, ImageView statusView) {
        StatusUtils.setActionForStatusImage(statusView, user);
        updateStatus(activity);
    }

    public static AlertDialog showDialog(Context context, AlertDialog.Builder builder) {
        return UIUtils.showDialog(context, builder);
    }

    public static void putRecipientsToIntent(List<IRecipient> recipients, String key, Intent intent) {
        if (recipients != null) {
            intent.putExtra(key, new ArrayList<>(recipients));
        }
    }

    public static void putRecipientsToBundle(List<IRecipient> recipients, String key, Bundle bundle) {
        if (recipients != null) {
            bundle.putSerializable(key, new ArrayList<>(recipients));
        }
    }

    /**
     * An absent list gives an empty one.
     */
    public static List<IRecipient> getRecipientsFromIntent(Intent intent, String key) {
        return intent != null ? toRecipients(intent.getSerializableExtra(key)) : new ArrayList<>();
    }

    public static List<IRecipient> getRecipientsFromBundle(Bundle bundle, String key) {
        return bundle != null ? toRecipients(bundle.getSerializable(key)) : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static List<IRecipient> toRecipients(Serializable value) {
        return value instanceof List ? new ArrayList<>((List<IRecipient>) value) : new ArrayList<>();
    }

    private static void setTextOrHide(Activity activity, int id, String text) {
        if (activity == null) return;
        TextView view = activity.findViewById(id);
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    private static void setStatusVisible(Activity activity, boolean visible) {
        if (activity == null) return;
        View statusButton = activity.findViewById(R.id.status_button);
        if (statusButton != null) {
            statusButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private static ActionBar getActionBar(Activity activity) {
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }
}
