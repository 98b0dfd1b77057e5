package com.bravilin.ui.qliqconnect;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.bravilin.MainActivity;
import com.bravilin.R;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.Log;

/**
 * The home-screen widget: the app's icon with the number of unread messages; a tap opens the app.
 */
public class QliqAppWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "QliqAppWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int count = 0;
        // Without a signed-in user there is no database to count in, and the widget shows none.
        try {
            if (Session.getInstance().isSessionStarted()) {
                count = ChatMessageDAO.getUnreadAllMessagesCount();
            }
        } catch (Throwable e) {
            Log.e(TAG, "cannot count unread messages", e);
        }
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context, count));
    }

    /**
     * Shows count on every placed widget; 0 hides the badge.
     */
    public static void updateUnreadCount(Context context, int count) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, QliqAppWidgetProvider.class));
        if (ids != null && ids.length > 0) {
            manager.updateAppWidget(ids, buildViews(context, count));
        }
    }

    private static RemoteViews buildViews(Context context, int count) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_unread);
        views.setTextViewText(R.id.widget_unread_count, String.valueOf(count));
        views.setViewVisibility(R.id.widget_unread_count, count > 0 ? View.VISIBLE : View.GONE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}
