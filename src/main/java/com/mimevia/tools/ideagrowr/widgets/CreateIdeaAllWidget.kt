package com.mimevia.tools.ideagrowr.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

import com.mimevia.tools.ideagrowr.util.MyMethods

/**
 * Home-screen widget (4x1): app, create idea, write note and all ideas with the idea count.
 * Redrawn whenever an ACTION_APPWIDGET_UPDATE broadcast reaches it.
 */
class CreateIdeaAllWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        MyMethods.updateWidget(context, appWidgetManager, appWidgetIds)
    }
}
