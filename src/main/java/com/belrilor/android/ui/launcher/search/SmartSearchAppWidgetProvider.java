/*
 * Builds the search widget's RemoteViews for each widget instance. The app icon opens
 * HomeActivity, the text field opens HomeActivity as a search with an empty query, and the voice
 * button starts speech recognition when some activity can handle it. onUpdate hands each id to
 * updateAppWidget, which assembles the views and pushes them through AppWidgetManager.
 */
package com.belrilor.android.ui.launcher.search;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.R;

import java.util.List;
import java.util.Locale;

public class SmartSearchAppWidgetProvider extends AppWidgetProvider {
    public static final String LOG_TAG = "SmartSearchAppWidgetProvider";
    private static final boolean DBG = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        final int N = appWidgetIds.length;
        // Each id gets its own RemoteViews and its own update call; an empty id array does
        // nothing.
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_search);
        // Starts as VISIBLE, so if the package query below throws, the voice button keeps its
        // layout visibility and still gets its click intent.
        int visibility = View.VISIBLE;
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // Attach an on-click listener to the app icon
        remoteViews.setOnClickPendingIntent(R.id.search_app_icon, pendingIntent);
        intent = new Intent(context, HomeActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        // The empty QUERY extra makes a tap on the text field reach HomeActivity as ACTION_SEARCH
        // with a blank query.
        intent.putExtra(SearchManager.QUERY, "");
        pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.search_src_text, pendingIntent);
        try {
            final PackageManager pm = context.getPackageManager();
            Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            final List<ResolveInfo> list = pm.queryIntentActivities(speech, 0);
            // An empty resolve list, as on a device with no speech recognizer, hides the voice
            // button, and the block below is then skipped.
            visibility = list.size() != 0 ? View.VISIBLE : View.GONE;
            remoteViews.setViewVisibility(R.id.search_voice_btn, visibility);
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        if (visibility == View.VISIBLE) {
            // back to home activity
            final Intent backHome = new Intent(context, HomeActivity.class);
            // Passed to the recognizer as its results pending intent, so recognition results come
            // back by starting HomeActivity.
            PendingIntent pintent = PendingIntent.getActivity(context, 0, backHome, 0);
            intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Search Belrilor Medical Resources");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.getLanguage());
            // Asks for one free-form result in US English, shown with the given prompt.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            Bundle token = new Bundle();
            intent.putExtra(Intent.ACTION_SEARCH, RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, pintent);
            intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, token);
            // Starts the recognizer activity in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pintent = PendingIntent.getActivity(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.search_voice_btn, pintent);
        }
        // Tell the AppWidgetManager to perform an update on the current app
        // widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    private void dbgLog(String message) {
        Log.d(LOG_TAG, message);
    }

}
