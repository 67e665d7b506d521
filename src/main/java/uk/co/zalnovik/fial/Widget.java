/*
 * Gives each home-screen widget instance two buttons that open FIALActivity: Widget_Resume passes
 * mStartMode 1, and Widget_NewGame passes mStartMode 2 and clears activities above an existing
 * instance.
 */
package uk.co.zalnovik.fial;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// update every instance of this widget with its click intents
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			Intent intent = new Intent(context, FIALActivity.class);
			intent.putExtra("mStartMode", 1);
			// Distinct actions keep the two intents unequal for PendingIntent matching, which
			// ignores extras; with the shared request code 0 they would otherwise share one
			// PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its mStartMode.
			intent.setAction("Launch 1");
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent intent2 = new Intent(context, FIALActivity.class);
			intent2.putExtra("mStartMode", 2);
			intent2.setAction("Launch 2");
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

			// build the widget and update
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
									
	    	views.setOnClickPendingIntent(R.id.Widget_Resume, pendingIntent);
	    	views.setOnClickPendingIntent(R.id.Widget_NewGame, pendingIntent2);
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}
}
