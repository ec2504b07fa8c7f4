package com.evlatec.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.evlatec.service.UpdateWeatherWidgetService;

/**
 * The weather widget; UpdateWeatherWidgetService fills it.
 */
public class WeatherWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, UpdateWeatherWidgetService.class));
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
