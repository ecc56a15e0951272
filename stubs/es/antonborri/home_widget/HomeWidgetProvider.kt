// Stand-in for the home_widget Flutter plugin's widget provider.
package es.antonborri.home_widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences

abstract class HomeWidgetProvider : AppWidgetProvider() {
    /**
     * Reads preferences named home_widget, whereas the plugin uses its HomeWidgetPreferences file.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
        onUpdate(context, appWidgetManager, appWidgetIds,
            context.getSharedPreferences("home_widget", Context.MODE_PRIVATE))

    abstract fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    )
}
