/*
 * Keeps a home-screen weather widget showing the time, weekday, date and current weather. Each
 * start request builds a fresh RemoteViews, fills the clock fields and pushes it through
 * setTimeModel. setWeatherModel then finds the city, taken from Constant or else from the last
 * known location via Geocoder, and starts a thread. That thread passes the city through
 * PinYin.getPinYin, fetches weather JSON over HTTP, parses it into the location, nowTemperature
 * and weather fields, sets text and icon on the same RemoteViews and pushes it again through
 * setTimeModel. The three fields persist across runs, so a failed fetch leaves the previous values
 * on screen.
 */
package com.evlatec.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.b5m.mylauncher.R;
import com.evlatec.util.Constant;
import com.evlatec.util.PinYin;
import com.evlatec.widget.WeatherWidget;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWeatherWidgetService extends Service
{
	
	private static final String TAG = "UpdateWeatherWidgetService";
	
	private String weather_url = null;
	
	// 所在城市
	String location = null;
	// 当前温度
	String nowTemperature = "-- ";
	// 天气
	String weather = null;
	// 定位
	private String locationProvider;
	private LocationManager locationManager;
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// Runs on every start request, and each one does a full time and weather refresh.
		updateWidget(UpdateWeatherWidgetService.this);
	}
	
	private void updateWidget(Context context)
	{
		// A new RemoteViews is built per run, and updateAppWidget replaces the widget's whole view
		// with it, so fields this run has not yet set show the layout's defaults.
		RemoteViews updateView = new RemoteViews(context.getPackageName(),
				R.layout.weather_widget_layout);
		
		// This first push shows the clock at once, before the network request finishes.
		setTimeModel(updateView, System.currentTimeMillis());
		setWeatherModel(updateView); // its thread then adds the weather to the same views
		
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	private void setWeatherModel(final RemoteViews rView)
	{
		Log.d(TAG, "setWeatherModel() : Constant.CITY = " + Constant.CITY);
		
		// The city is located only when none is stored; a locality that is found is kept in
		// Constant, so later runs skip the location lookup.
		if (Constant.getCITY() == null)
		{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// A null provider, a null last location or an empty Geocoder result all throw inside
			// the try below and are caught, which leaves the city unset so that no weather thread
			// starts.
			locationProvider = locationManager.getBestProvider(new Criteria(), true);
			try
			{
				Location last = locationManager.getLastKnownLocation(locationProvider);
				Constant.setCITY(new Geocoder(this).getFromLocation(last.getLatitude(),
						last.getLongitude(), 1).get(0).getLocality());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Without a city no thread starts, and the widget keeps only the time from the first push.
		if (Constant.getCITY() != null)
		{
			
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					String cityPinYin;
					String httpUrl = "http://apis.baidu.com/heweather/weather/free";
					// The name is shortened only when the suffix resource string is found starting
					// at its last character, so a three-character name ending in the suffix
					// becomes its first two characters, while a name with the suffix elsewhere is
					// kept whole.
					int subIndex = Constant.getCITY().indexOf(
							getResources().getString(R.string.city));
					Log.d(TAG, "setWeatherModel() : subIndex = " + subIndex);
					// strip the trailing city suffix
					if (subIndex != -1 && subIndex == (Constant.getCITY().length() - 1))
					{
						Constant.setCITY(Constant.CITY.substring(0,
								Constant.CITY.length() - 1));
					}
					Log.i(TAG,
							"setWeatherModel() : subCity = "
									+ Constant.getCITY());
					try
					{
						// On an encoding failure the thread returns before setting any view, so
						// the widget keeps the clock-only push.
						cityPinYin = PinYin.getPinYin(Constant.getCITY().trim());
					} catch (UnsupportedEncodingException e)
					{
						return;
					}
					Log.i(TAG, "CITY " + cityPinYin);
					// The query string is just city= followed by the converted name; request adds
					// the ? separator.
					String httpArg = "city=" + cityPinYin;
					Log.i(TAG, "setWeatherModel() : httpArg  " + httpArg);
					String jsonResult = request(httpUrl, httpArg);
					
					// A null result means the request failed, so parsing is skipped. The text
					// below then uses the fields' current values: null location and weather and
					// the "-- " temperature on a first run, or the last parsed values on later
					// runs of the same service.
					if (jsonResult != null)
					{
						parseWeatherJson(jsonResult, rView);
					}
			
			rView.setTextViewText(R.id.city_txt, location);
			rView.setTextViewText(R.id.temperature_txt, nowTemperature
					+ getResources().getString(R.string.degree));
			rView.setTextViewText(R.id.weather_txt, weather);

			Log.d(
					TAG,
					"setWeatherModel() : location = " + location
							+ ", nowTemperature = " + nowTemperature
							+ ", weather = " + weather);
			// The icon is chosen by comparing the trimmed, shortened condition text with string
			// resources; several conditions share one drawable, and an unmatched text leaves the
			// layout's default image.
			if (weather != null)
			{
				if (weather.equals(getResources().getString(R.string.qing)))/* 晴 ------ qing */
				{
					rView.setImageViewResource(R.id.weather_img, R.drawable.qing);
				} else if (weather
						.equals(getResources().getString(R.string.duoyun))
						|| weather.equals(getResources().getString(
								R.string.yinzhuanduoyun)))
				{ /* 多云 ------ duoyun */
					rView.setImageViewResource(R.id.weather_img, R.drawable.duoyun);
					/* 阴转多云 ----- yinzhuanduoyun */
				} else if (weather
						.equals(getResources().getString(R.string.yin)))
				{/* 阴 ------ yin */
					rView.setImageViewResource(R.id.weather_img, R.drawable.yin);
					/* 阵雨 ------ zhenyu */
				} else if (weather.equals(getResources().getString(
						R.string.zhenyu)))
				{
					rView.setImageViewResource(R.id.weather_img, R.drawable.zhenyu);
					/* 雷阵雨 ----- leizhenyu */
				} else if (weather.equals(getResources().getString(
						R.string.leizhenyu)))
				{
					rView.setImageViewResource(R.id.weather_img, R.drawable.leizhenyu);
					/* 雨夹雪 ----- yujiaxue */
				} else if (weather.equals(getResources().getString(
						R.string.yujiaxue)))
				{
					rView.setImageViewResource(R.id.weather_img,
							R.drawable.yujiaxue);
					/* 小雨 ------ xiaoyu */
				} else if (weather.equals(getResources().getString(
						R.string.xiaoyu)))
				{
					rView.setImageViewResource(R.id.weather_img, R.drawable.xiaoyu);
					/* 中雨 ------ zhongyu */
				} else if (weather.equals(getResources().getString(
						R.string.zhongyu)))
				{
					rView.setImageViewResource(R.id.weather_img, R.drawable.zhongyu);
					/* 大雨 ------- dayu */
				} else if (weather.equals(getResources().getString(R.string.dayu)))
				{
					rView.setImageViewResource(R.id.weather_img, R.drawable.dayu);
					/* 暴雨 ------ baoyu */
				} else if (weather.equals(getResources().getString(
						R.string.baoyu))
						|| weather.equals(getResources().getString(
								R.string.tedabaoyu))
						|| weather.equals(getResources().getString(
								R.string.dabaoyu)))
				{
					rView.setImageViewResource(R.id.weather_img, R.drawable.baoyu);
					/* 小雪 ----- xiaoxue */
				} else if (weather.equals(getResources().getString(
						R.string.xiaoxue))
						|| weather.equals(getResources().getString(
								R.string.zhenxue)))
				{
					rView.setImageViewResource(R.id.weather_img,
							R.drawable.xiaoxue);
					/* 中雪 ----- zhongxue */
				} else if (weather.equals(getResources().getString(
						R.string.zhongxue)))
				{
					rView.setImageViewResource(R.id.weather_img,
							R.drawable.zhongxue);
					/* 大雪 ----- daxue */
				} else if (weather
						.equals(getResources().getString(R.string.daxue)))
				{
					rView.setImageViewResource(R.id.weather_img, R.drawable.daxue);
					/* 暴雪 ----- baoxue */
				} else if (weather.equals(getResources().getString(
						R.string.baoxue)))
				{
					rView.setImageViewResource(R.id.weather_img,
							R.drawable.baoxue);
					/* 雾 ------ wu */
				} else if (weather
						.equals(getResources().getString(R.string.wu)))
				{
					rView.setImageViewResource(R.id.weather_img, R.drawable.wu);
					/* 冻雨 ----- dongyu */
				} else if (weather.equals(getResources().getString(
						R.string.dongyu)))
				{
					rView.setImageViewResource(R.id.weather_img,
							R.drawable.dongyu);
					/* 沙尘暴 ---- shachenbao */
				} else if (weather
						.equals(getResources().getString(R.string.shachenbao))
						|| weather.equals(getResources().getString(
								R.string.qiangshachenbao)))
				{// 强沙尘暴 ----
					// qiangshachenbao
					rView.setImageViewResource(R.id.weather_img,
							R.drawable.shachenbao);
					/* 扬沙 ----- yangsha */
				} else if (weather
						.equals(getResources().getString(R.string.fuchen))
						|| weather.equals(getResources().getString(
								R.string.yangsha)))
				{
					// 浮尘
					rView.setImageViewResource(R.id.weather_img,
							R.drawable.yangsha);
					/* 霾 ----- mai */
				} else if (weather
						.equals(getResources().getString(R.string.mai)))
				{
					rView.setImageViewResource(R.id.weather_img, R.drawable.mai);
				}
			}
					setTimeModel(rView, System.currentTimeMillis()); // shows the parsed weather
				}
			}).start();
		}
	}
	
	/**
	 * Reads the first element of the named array, then basic.city, now.cond.txt and now.tmp. A
	 * missing key throws JSONException, which is caught: fields assigned before the failing key
	 * keep their new values, and the rest keep their old ones.
	 */
	private void parseWeatherJson(String str, RemoteViews rView)
	{
		JSONObject json_data;
		try
		{
			json_data = new JSONObject(str)
					.getJSONArray("HeWeather data service 3.0")
					.getJSONObject(0);
			location = json_data.getJSONObject("basic").getString("city");
			JSONObject json_now = json_data.getJSONObject("now");
			JSONObject json_weather = json_now.getJSONObject("cond");
			weather = json_weather.getString("txt");
			nowTemperature = json_now.getString("tmp");
			
			// formatWeather runs before the trim, so its length rules also count any surrounding
			// whitespace.
			weather = formatWeather(weather);
			if (weather != null)
			{
				weather = weather.trim();
			}

			Log.d(
					TAG,
					"parseWeatherJson() : location = " + location
							+ ", nowTemperature = " + nowTemperature
							+ ", weather = " + weather);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private String formatWeather(String weather)
	{
		int weatherLen = weather.length();
		
		Log.d(TAG, "formatWeather() : weather = " + weather + ", weatherLen = "
				+ weatherLen);
		
		// A text of 5 or 6 characters keeps its first 2, one of 7 or 8 keeps its first 3, and any
		// other length passes through unchanged; a 6-character text thus becomes its first 2
		// characters, while a 4-character one stays whole.
		if (weatherLen == 5 || weatherLen == 6)
		{
			weather = weather.substring(0, 2);
		} else if (weatherLen == 7 || weatherLen == 8)
		{
			weather = weather.substring(0, 3);
		}
		
		Log.d(TAG, "formatWeather() : formatWeather = " + weather);
		
		return weather;
	}
	
	/**
	 * Fills time, weekday and date into the given views and pushes them to every instance of
	 * WeatherWidget; both the first call and the weather thread rely on it as the step that
	 * publishes the views.
	 */
	private void setTimeModel(RemoteViews rView, long timestamp)
	{
		// Both formats use the device's default time zone and locale.
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdfDate = new SimpleDateFormat("MM-dd");
		String weekStr = null;
		// The weekday comes from the current clock rather than from timestamp; every caller passes
		// System.currentTimeMillis(), so the two agree.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the number is turned into a string
		// and matched to a weekday resource, so 4 maps to R.string.wednesday.
		weekStr = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));

		if ("1".equals(weekStr))
		{
			weekStr = getResources().getString(R.string.sunday);
		} else if ("2".equals(weekStr))
		{
			weekStr = getResources().getString(R.string.monday);
		} else if ("3".equals(weekStr))
		{
			weekStr = getResources().getString(R.string.tuesday);
		} else if ("4".equals(weekStr))
		{
			weekStr = getResources().getString(R.string.wednesday);
		} else if ("5".equals(weekStr))
		{
			weekStr = getResources().getString(R.string.thursday);
		} else if ("6".equals(weekStr))
		{
			weekStr = getResources().getString(R.string.friday);
		} else if ("7".equals(weekStr))
		{
			weekStr = getResources().getString(R.string.saturday);
		}
		// format accepts the long as a millisecond count; five past two in the afternoon gives
		// "14:05".
		String timeStr = sdfTime.format(timestamp);
		String dateStr = sdfDate.format(timestamp);

		Log.d(
				TAG,
				"setTimeModel() : timestamp = " + timestamp + ", timeStr = "
						+ timeStr + ", weekStr = " + weekStr + ", dateStr = "
						+ dateStr);
		
		rView.setTextViewText(R.id.time_txt, timeStr);
		rView.setTextViewText(R.id.week_txt, weekStr);
		rView.setTextViewText(R.id.date_txt, dateStr);
		// updateAppWidget sends the whole RemoteViews, replacing what each widget showed before.
		AppWidgetManager mAppWidgetManager = AppWidgetManager
				.getInstance(UpdateWeatherWidgetService.this);
		mAppWidgetManager.updateAppWidget(new ComponentName(
				UpdateWeatherWidgetService.this, WeatherWidget.class),
				rView);
	}
	
	/**
	 * @param httpUrl
	 *            :请求接口
	 * @param httpArg
	 *            :参数
	 * @return 返回结果
	 */
	public static String request(String httpUrl, String httpArg)
	{
		
		// Issues a GET to httpUrl?httpArg and returns the body. Any exception is caught and null
		// is returned, including a failed connection or an error status that makes getInputStream
		// throw.
		BufferedReader reader = null;
		String result = null;
		StringBuffer sbf = new StringBuffer();
		httpUrl = httpUrl + "?" + httpArg;
		
		try
		{
			URL url = new URL(httpUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("GET");
			// 填入apikey到HTTP header
			connection.setRequestProperty("apikey",
					"YOUR_API_KEY");
			// The apikey header is set before connect because request properties cannot change
			// once the connection is open.
			connection.connect();
			InputStream is = connection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String strRead = null;
			// Lines are rejoined with CRLF, so the body's own line breaks are normalised and a
			// trailing CRLF is always added before the JSON is parsed.
			while ((strRead = reader.readLine()) != null)
			{
				sbf.append(strRead);
				sbf.append("\r\n");
			}
			reader.close();
			result = sbf.toString();

			Log.i(TAG, "result : " + result);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
