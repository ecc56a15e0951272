/*
 * Draws the home-screen widget from the title, artist and cover_path values in the widget
 * SharedPreferences. For each widget id it fills a RemoteViews with text or fallback strings, a
 * cover bitmap or a placeholder, and tap handlers that open MainActivity. It then pushes the views
 * through AppWidgetManager.
 */
package com.velravio.velravio

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.RemoteViews

import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

import java.io.File

class MuzicaWidgetProvider : HomeWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.muzica_widget)
            val title = widgetData.getString("title", null)
            val artist = widgetData.getString("artist", null)
            val coverPath = widgetData.getString("cover_path", null)

            // A missing or empty title shows both fallback strings, and any stored artist is
            // ignored; when there is a title, a null artist becomes an empty string.
            if (title.isNullOrEmpty()) {
                views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_empty_title))
                views.setTextViewText(R.id.widget_artist, context.getString(R.string.widget_empty_artist))
            } else {
                views.setTextViewText(R.id.widget_title, title)
                views.setTextViewText(R.id.widget_artist, artist ?: "")
            }

            // A path that is set but names no existing file also falls back to the placeholder.
            if (coverPath.isNullOrEmpty() || !File(coverPath).exists()) {
                views.setImageViewResource(R.id.widget_cover, R.drawable.widget_cover_placeholder)
            } else {
                try {
                    val bitmap = BitmapFactory.decodeFile(coverPath)
                    // If decoding returns null, no image call is made for the cover, so the
                    // placeholder is not applied in that case.
                    if (bitmap != null) {
                        views.setImageViewBitmap(R.id.widget_cover, bitmap)
                    }
                } catch (_: Throwable) {
                    views.setImageViewResource(R.id.widget_cover, R.drawable.widget_cover_placeholder)
                }
            }

            val pendingIntent = HomeWidgetLaunchIntent.getActivity(
                context,
                MainActivity::class.java,
                Uri.parse("velravio://widget")
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
            views.setOnClickPendingIntent(R.id.widget_play_icon, pendingIntent)
            views.setOnClickPendingIntent(R.id.widget_cover, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
