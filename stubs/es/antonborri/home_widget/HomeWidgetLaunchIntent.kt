// Stand-in for the home_widget Flutter plugin's launch intent: opens an activity with a URI.
package es.antonborri.home_widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object HomeWidgetLaunchIntent {
    /**
     * Sets no launch action on the intent, unlike the plugin.
     */
    fun getActivity(context: Context, activityClass: Class<*>, uri: Uri?): PendingIntent =
        PendingIntent.getActivity(context, 0, Intent(context, activityClass).setData(uri),
            PendingIntent.FLAG_IMMUTABLE)
}
