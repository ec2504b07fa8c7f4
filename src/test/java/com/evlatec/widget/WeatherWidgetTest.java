/*
 * Robolectric tests of WeatherWidget and UpdateWeatherWidgetService. CityGeocoder answers every
 * geocoder lookup from one static list, and deviceAt gives the device a last known location and
 * the locality to report for it. widget() creates the widget and runs the service that its
 * onUpdate started. It then fires the minute alarm the service scheduled and runs the service
 * again. Because the service does its work on threads it starts, startAndJoin waits for those
 * threads before the views are read. Constant's city is static, so it is cleared before each test.
 */
package com.evlatec.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.b5m.mylauncher.R;
import com.evlatec.AppTestSupport;
import com.evlatec.service.UpdateWeatherWidgetService;
import com.evlatec.util.Constant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/** The weather widget: city from the device's location, weather from the stand-in, time and date. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WeatherWidgetTest.CityGeocoder.class, AppTestSupport.WidgetHost.class})
public class WeatherWidgetTest {

	/** The geocoder's answer for every Geocoder the app makes (ShadowGeocoder keeps one per instance). */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Static, so every Geocoder instance the app creates sees the same answer. Each test and
		 * each deviceAt call clears it first.
		 */
		static List<Address> addresses = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// The coordinates are ignored. Only the prepared list decides the answer, and an empty
			// list means no place name.
			return addresses;
		}
	}

	private final AppWidgetManager manager = AppWidgetManager.getInstance(getApplication());

	@Before
	public void resetCity() {
		// The city is cached statically across tests, so each test starts without one.
		Constant.setCITY(null);
		CityGeocoder.addresses.clear();
	}

	/** Gives the device a last known location, which the geocoder names locality (null: no name). */
	private void deviceAt(String locality) {
		// The coordinates matter only in that a location exists, since CityGeocoder does not look
		// at them.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(39.9);
		location.setLongitude(116.4);
		shadowOf((LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		CityGeocoder.addresses.clear();
		// With a null locality the list stays empty: there is a location but no name for it.
		if (locality != null) {
			Address address = new Address(Locale.CHINA);
			address.setLocality(locality);
			CityGeocoder.addresses.add(address);
		}
	}

	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE));
	private int id;
	private String firstWeather;

	/** Adds the widget, starts the service as its onUpdate asks, and again when the minute alarm it set fires. */
	private View widget() throws InterruptedException {
		id = shadowOf(manager).createWidget(WeatherWidget.class, R.layout.weather_widget_layout);
		// Creating the widget runs its onUpdate, which must start the weather service.
		Intent start = shadowOf(getApplication()).getNextStartedService();
		assertEquals(UpdateWeatherWidgetService.class.getName(), start.getComponent().getClassName());
		ServiceController<UpdateWeatherWidgetService> service =
				Robolectric.buildService(UpdateWeatherWidgetService.class, start).create();
		// The controller's first start is startId 1. The alarm's restart below reuses the same
		// controller with startId 2.
		startAndJoin(service, 1);
		// Recorded before the alarm fires, to show that the first run already filled the widget.
		firstWeather = weather(shadowOf(manager).getViewFor(id));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The service repeats every 60,000 ms, so time and date are refreshed each minute.
		assertEquals(60 * 1000, alarm.getIntervalMs());
		alarms.fireAlarm(alarm);
		Intent fired = shadowOf(getApplication()).getNextStartedService();
		assertEquals(UpdateWeatherWidgetService.class.getName(), fired.getComponent().getClassName());
		startAndJoin(service, 2);
		return shadowOf(manager).getViewFor(id);
	}

	/** Starts the service and waits for the threads it started. */
	private static void startAndJoin(ServiceController<?> service, int startId) throws InterruptedException {
		// Threads that exist before the start are left alone. Each new one is joined for at most
		// 15 seconds, so a stuck thread delays the test but cannot hang it.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		service.startCommand(0, startId);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(15000);
			}
		}
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** City, temperature and condition as the widget shows them. */
	private static String weather(View widget) {
		// The three texts are joined with single spaces, so empty values still leave their
		// separators.
		return text(widget, R.id.city_txt) + " " + text(widget, R.id.temperature_txt) + " " + text(widget, R.id.weather_txt);
	}

	private static Integer icon(View widget) {
		ImageView image = (ImageView) widget.findViewById(R.id.weather_img);
		// Null means the widget set no weather image.
		return image.getDrawable() == null ? null : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetShowsTheWeatherOfTheDevicesCityWithTimeAndDateEachMinuteUntilTheLastIsRemoved() throws InterruptedException {
		deviceAt("北京市");
		View widget = widget();
		// The locality loses its trailing 市, and that name is both shown and stored as the city.
		assertEquals("北京 22℃ 晴", firstWeather);
		assertEquals("北京 22℃ 晴", weather(widget));
		assertEquals(R.drawable.qing, (int) icon(widget));
		assertEquals("北京", Constant.getCITY());
		Date now = new Date(System.currentTimeMillis());
		// The time is HH:mm and the date is MM-dd in the default locale. The weekday is the full
		// English name.
		assertEquals(new SimpleDateFormat("HH:mm").format(now), text(widget, R.id.time_txt));
		assertEquals(new SimpleDateFormat("MM-dd").format(now), text(widget, R.id.date_txt));
		SimpleDateFormat week = new SimpleDateFormat("EEEE", Locale.ENGLISH);
		assertEquals(week.format(now), text(widget, R.id.week_txt));

		// Disabling the last widget must cancel the minute alarm, leaving none scheduled.
		shadowOf(manager).getAppWidgetProviderFor(id).onReceive(getApplication(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void cityNameLosesATrailingShiSuffixOnly() throws InterruptedException {
		deviceAt("广州市");
		View widget = widget();
		assertEquals("广州", Constant.getCITY());
		assertEquals("广州 28℃ 小雨", weather(widget));
		assertEquals(R.drawable.xiaoyu, (int) icon(widget));

		// Cleared as resetCity does, so the second widget starts without the first city.
		Constant.setCITY(null);
		// A name without 市 is kept unchanged.
		deviceAt("上海");
		widget = widget();
		assertEquals("上海", Constant.getCITY());
		assertEquals("上海 25℃ 多云", weather(widget));
		assertEquals(R.drawable.duoyun, (int) icon(widget));
	}

	@Test
	public void unknownCityLeavesTheWeatherEmpty() throws InterruptedException {
		deviceAt("拉萨市");
		View widget = widget();
		assertEquals("拉萨", Constant.getCITY());
		// For a city with no weather the temperature shows "--" and the condition is empty.
		assertEquals(" -- ℃ ", weather(widget));
		assertNull(icon(widget));
	}

	@Test
	public void withoutLocationOrItsNameTheWidgetShowsTimeOnly() throws InterruptedException {
		// With no location at all, no city is stored, the temperature stays empty and only the
		// five-character HH:mm time is filled.
		View widget = widget();
		assertNull(Constant.getCITY());
		assertEquals("", text(widget, R.id.temperature_txt));
		assertEquals(5, text(widget, R.id.time_txt).length());

		deviceAt(null);
		// A location the geocoder cannot name behaves the same as having no location.
		widget = widget();
		assertNull(Constant.getCITY());
		assertEquals("", text(widget, R.id.temperature_txt));
		assertEquals(5, text(widget, R.id.time_txt).length());
	}
}
