/*
 * When the system asks for an update, WeatherWidget starts UpdateWeatherWidgetService at once. It
 * then schedules a repeating alarm that starts the same service at the start of every minute.
 * onDisabled cancels that alarm, using an equal PendingIntent.
 */
package com.evlatec.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.evlatec.service.UpdateWeatherWidgetService;

/**
 * The weather widget; UpdateWeatherWidgetService fills it, started again every minute while a widget exists.
 */
public class WeatherWidget extends AppWidgetProvider {

	private static final long MINUTE = 60 * 1000;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, UpdateWeatherWidgetService.class));
		// Rounds up to the next whole minute. For now = 125000 ms, 125000 / 60000 is 2, so the
		// first alarm is at 3 × 60000 = 180000 ms.
		long nextMinute = (System.currentTimeMillis() / MINUTE + 1) * MINUTE;
		// RTC does not wake a sleeping device. Setting an alarm again with an equal PendingIntent
		// replaces the earlier one, so repeated onUpdate calls keep a single alarm.
		alarmManager(context).setRepeating(AlarmManager.RTC, nextMinute, MINUTE, updateService(context));
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		// Runs when the last widget is removed. updateService builds an intent with the same
		// component and request code 0, so the PendingIntent matches the alarm set in onUpdate and
		// cancel removes it.
		alarmManager(context).cancel(updateService(context));
		super.onDisabled(context);
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent updateService(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, UpdateWeatherWidgetService.class), 0);
	}
}
