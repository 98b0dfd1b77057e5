/*
 * Turns a QliqUser's presence into view state. getStatusText maps the presence to a string
 * resource plus an optional presence message, and getStatusDrawable maps it to a coloured oval
 * sized in dp. The setAction methods apply these to a TextView or ImageView. The name colour
 * depends on the user's status field, not on presence. A null user gives an empty line, a hidden
 * dot or grey text.
 */
package com.bravilin.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.QliqUser.EstablishedPresenceStatus;

/**
 * Shows a user's presence: the status line, a coloured status dot and the name colour.
 */
public class StatusUtils {

    private static final float STATUS_DOT_DP = 10f;

    public static void setActionForStatusText(TextView textView, QliqUser user, Context context) {
        setActionForStatusText(textView, user, context, true);
    }

    /**
     * @param showMessage whether the user's own presence message follows the status
     */
    public static void setActionForStatusText(TextView textView, QliqUser user, Context context, boolean showMessage) {
        // A null user clears the text, so an earlier user's status does not stay in the view.
        textView.setText(user != null ? getStatusText(context, user, showMessage) : "");
    }

    /**
     * A dot in the colour of the presence; without a user the view is hidden but keeps its place.
     */
    public static void setActionForStatusImage(ImageView imageView, QliqUser user) {
        if (user == null) {
            imageView.setVisibility(View.INVISIBLE);
            return;
        }
        imageView.setImageDrawable(getStatusDrawable(imageView.getContext(), user.getPresenceStatus()));
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Active users are shown in blue, everyone else in grey.
     */
    public static void setActionForColorContactName(TextView textView, QliqUser user, Context context) {
        // Calling equals on the literal makes a null status fall through to grey.
        if (user != null && "active".equals(user.status)) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.text_color_blue));
        } else {
            textView.setTextColor(Color.GRAY);
        }
    }

    /**
     * For example "Away: In surgery". Offline or unknown presence gives "".
     */
    static String getStatusText(Context context, QliqUser user, boolean showMessage) {
        EstablishedPresenceStatus presence = user.getPresenceStatus();
        String text;
        if (presence == EstablishedPresenceStatus.ONLINE) {
            text = context.getString(R.string.contact_filters_available);
        } else if (presence == EstablishedPresenceStatus.DO_NOT_DISTURB) {
            text = context.getString(R.string.contact_filters_dnd);
        } else if (presence == EstablishedPresenceStatus.AWAY) {
            text = context.getString(R.string.contact_filters_away);
        } else if (presence == EstablishedPresenceStatus.PAGER_USER) {
            text = context.getString(R.string.pager_user);
        } else {
            // Returns early, so the presence message of an offline or unknown user is never shown.
            return "";
        }
        // An empty presence message adds no trailing ": ".
        if (showMessage && !TextUtils.isEmpty(user.establishedPresenceMessage)) {
            text = text + ": " + user.establishedPresenceMessage;
        }
        return text;
    }

    static GradientDrawable getStatusDrawable(Context context, EstablishedPresenceStatus presence) {
        // Grey is the fallback for any presence not listed below, offline included.
        int color = Color.GRAY;
        if (presence == EstablishedPresenceStatus.ONLINE) {
            color = Color.rgb(0x4C, 0xAF, 0x50);
        } else if (presence == EstablishedPresenceStatus.DO_NOT_DISTURB) {
            color = Color.RED;
        } else if (presence == EstablishedPresenceStatus.AWAY) {
            color = Color.rgb(0xFF, 0x98, 0x00);
        } else if (presence == EstablishedPresenceStatus.PAGER_USER) {
            color = Color.rgb(0x21, 0x96, 0xF3);
        }
        // Converts dp to pixels. At density 2.0 the 10 dp dot is 20 px, and the cast truncates, so
        // density 1.33 gives 13 px.
        int size = (int) (STATUS_DOT_DP * context.getResources().getDisplayMetrics().density);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        dot.setSize(size, size);
        return dot;
    }
}
