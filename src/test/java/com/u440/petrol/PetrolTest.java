/*
 * Tests the widget end to end through Host: resources, placing and redrawing, battery readings,
 * the alarm chain, the drawing of each skin, display texts and the settings screens. file is the
 * preferences file the app reads, and choose stands in for the user changing a setting, writing it
 * and then sending the widget a refresh. Drawings are checked pixel by pixel through at and any,
 * which read the bitmap currently in the placed widget, so every test that uses them places a
 * widget first.
 */
package com.u440.petrol;

import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.webkit.WebView;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Native graphics gives bitmaps real pixels, so getPixel reads what the widget drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetrolTest {
	final Host host = new Host();
	/**
	 * The same preferences file the app opens by petrol.SHARED_PREFS_NAME, so writes here are what
	 * the app reads.
	 */
	final SharedPreferences file = host.app.getSharedPreferences(petrol.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

	/**
	 * Throws until the battery service has been started by place, battery or an alarm.
	 */
	petrol.BatteryMonitorReceiver monitor() {
		return host.service(petrol.BatteryMonitorReceiver.class);
	}

	void choose(String key, String value) {
		// commit writes synchronously, so the value is on file before the refresh is handled.
		file.edit().putString(key, value).commit();
		// An explicit intent to petrol with action REFRESH; runServices then delivers it and runs
		// any service it starts.
		host.app.sendBroadcast(new Intent(host.app, petrol.class).setAction(petrol.REFRESH));
		host.runServices();
	}

	int at(int x, int y) {
		// Throws NullPointerException when the widget has no picture.
		return host.picture().getPixel(x, y);
	}

	boolean any(int color) {
		// Scans every pixel and stops at the first match.
		for (int x = 0; x < host.picture().getWidth(); x++)
			for (int y = 0; y < host.picture().getHeight(); y++)
				if (at(x, y) == color)
					return true;
		return false;
	}

	@Test
	public void resourcesStandUnderTheIdsOfR() throws Exception {
		// Every field of every nested R class must map back to its own type and name, and every
		// drawable must decode to a bitmap.
		for (Class<?> type : R.class.getClasses())
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				assertEquals(type.getSimpleName() + "/" + f.getName(), host.app.getResources().getResourceTypeName(id)
						+ "/" + host.app.getResources().getResourceEntryName(id));
				if (type == R.drawable.class)
					assertNotNull(BitmapFactory.decodeResource(host.app.getResources(), id));
			}
	}

	@Test
	public void placingTheWidgetDrawsItAndAnUpdateRedrawsIt() {
		int id = host.place();
		// Default skin draws 148 pixels wide; skin 3, picked up on the next update, draws 120.
		assertEquals(148, host.picture().getWidth());
		file.edit().putString("skin", "3").commit();
		// setPackage keeps this update broadcast to the app's own receivers, and the ids extra
		// names the placed widget.
		host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setPackage(host.app.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		host.runServices();
		assertEquals(120, host.picture().getWidth());
	}

	String reading(int level, int scale, int status, int health) {
		host.battery(level, scale, status, health);
		// Returns the level and status text the battery service holds after that broadcast.
		return monitor().level + " " + monitor().statusText;
	}

	@Test
	public void batteryReadings() {
		host.place();
		// A level of -1 reads 50; 45 of scale 50 reads 45*100/50 = 90; with scale 0 the reading
		// stays 90, as in the reading before.
		assertEquals("50 Ok", reading(-1, 100, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD));
		assertEquals("90 Charging", reading(45, 50, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_GOOD));
		assertEquals("90 Ok", reading(30, 0, BATTERY_STATUS_NOT_CHARGING, BATTERY_HEALTH_GOOD));
		assertEquals("100 Bt. full", reading(100, 100, BATTERY_STATUS_FULL, BATTERY_HEALTH_GOOD));
		assertEquals("20 Bt. not found", reading(20, 100, BATTERY_STATUS_UNKNOWN, BATTERY_HEALTH_GOOD));
		// Status -1, which matches none of the named statuses, reads Bt. error; overheat health
		// wins over a charging status.
		assertEquals("20 Bt. error", reading(20, 100, -1, BATTERY_HEALTH_GOOD));
		assertEquals("20 Bt.Overheat", reading(20, 100, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_OVERHEAT));
	}

	@Test
	public void theAlarmTicksWithTheClock() {
		// Set as kill leaves it, so the test starts as a fresh process would.
		petrol.first = true;
		long before = System.currentTimeMillis();
		host.place();
		ScheduledAlarm alarm = host.alarms.peekNextScheduledAlarm();
		assertEquals(android.app.AlarmManager.RTC, alarm.type);
		// The first alarm is set for about 1000 ms after placing, between the times taken before
		// and after.
		assertTrue(alarm.triggerAtTime - 1000 >= before && alarm.triggerAtTime - 1000 <= System.currentTimeMillis());
		host.fireAlarm();
		// Firing leaves exactly one alarm, the next one.
		assertEquals(1, host.alarms.getScheduledAlarms().size());
		long ahead = host.alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// The next alarm falls 1000 to 1999 ms into a minute, at most 61 s ahead; e.g. now at
		// 12:00:30.5 gives 12:01:01, 30.5 s ahead.
		assertEquals(1, host.alarms.peekNextScheduledAlarm().triggerAtTime % 60000 / 1000);
		assertTrue(ahead > 0 && ahead <= 61000);
		choose("skin", "2");
		host.kill();
		// After kill the statics say skin 0, so the ring colour proves the alarm path read skin 2
		// back from the file.
		host.fireAlarm();
		assertEquals(Color.parseColor("#05FF05"), at(18, 75)); // the chosen ring, read anew after the kill
	}

	@Test
	public void gasGauges() {
		// Skin 0 with line1 and line2 set to 0 and lineb1 and lineb2 set to 3.
		file.edit().putString("skin", "0").putString("line1", "0").putString("line2", "0")
				.putString("lineb1", "3").putString("lineb2", "3").commit();
		// Sent before place so the widget's first drawing already has this level.
		host.battery(50, 100, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD);
		host.place();
		assertTrue(Color.red(at(74, 40)) > 200 && Color.green(at(74, 40)) < 60); // needle straight up
		assertEquals(Color.parseColor("#1E2A3A"), at(20, 75));
		assertFalse(any(Color.WHITE)); // line1, line2 while Ok: both empty
		host.battery(10, 100, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_GOOD);
		assertEquals(Color.parseColor("#5A2A10"), at(74, 40)); // low fuel, needle gone left
		assertTrue(any(Color.WHITE)); // lineb1, lineb2: the level
		choose("skin", "1");
		assertEquals(Color.parseColor("#FFD8A0"), at(20, 75));
		assertTrue(any(Color.BLACK));
	}

	@Test
	public void ringTicks() {
		file.edit().putString("skin", "2").commit();
		// Battery before placing, so the first ring already shows 50%.
		host.battery(50, 100, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD);
		host.place();
		assertEquals(Color.parseColor("#05FF05"), at(18, 75)); // 270 degrees lit from 26%
		assertEquals(Color.parseColor("#666666"), at(130, 75)); // 90 degrees lit from 76%
		host.battery(30, 100, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD);
		assertEquals(Color.parseColor("#FFFF05"), at(18, 75));
		host.battery(10, 100, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD);
		// At 10% the left point is no longer lit while a point further round still is.
		assertEquals(Color.parseColor("#666666"), at(18, 75));
		assertEquals(Color.parseColor("#FF0505"), at(46, 123)); // 330 degrees lit from 9%
	}

	@Test
	public void digitalSkinsAndNoOther() {
		file.edit().putString("skin", "3").commit();
		host.place();
		assertEquals(Color.BLACK, at(2, 2));
		assertTrue(any(Color.GREEN));
		choose("skin", "4");
		assertEquals(Color.parseColor("#E0E0E0"), at(2, 2));
		assertTrue(any(Color.BLACK));
		choose("skin", "5");
		// Skin 5 leaves the widget without any picture.
		assertNull(host.picture());
	}

	@Test
	public void displayCodes() {
		host.battery(45, 50, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_GOOD);
		host.place();
		// Codes 1 and 2 give the short time and the date in the default locale, so they are
		// compared against the same formats now.
		assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()), monitor().getDisplay(1));
		assertEquals(DateFormat.getDateInstance().format(new Date()), monitor().getDisplay(2));
		assertEquals("90%", monitor().getDisplay(3));
		assertEquals("Charging 90%", monitor().getDisplay(4));
		assertEquals("Charging", monitor().getDisplay(5));
		// Code 0 gives the empty string.
		assertEquals("", monitor().getDisplay(0));
	}

	@Test
	public void settingsFromTheWidgetRedrawIt() {
		host.place();
		host.picture1().performClick();
		// Tapping the picture starts the settings activity with ACTION_WIDGET_CONFIGURE.
		Intent tapped = shadowOf(host.app).getNextStartedActivity();
		assertEquals(petrol.ACTION_WIDGET_CONFIGURE, tapped.getAction());
		PreferenceActivity settings = Robolectric.buildActivity(prefs.class, tapped).setup().get();
		host.pick(settings, "skin", "2");
		assertEquals("2", file.getString("skin", null));
		// Back in a screen opened from the widget leads to a redraw with the new skin once
		// runServices runs.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.runServices();
		assertEquals(Color.parseColor("#05FF05"), at(18, 75));
		// Counts broadcasts so far, to show that the next screen sends none.
		int sent = shadowOf(host.app).getBroadcastIntents().size();
		// Opened without the widget's intent, back only finishes the screen and sends no
		// broadcast.
		settings = Robolectric.buildActivity(prefs.class).setup().get();
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		assertEquals(sent, shadowOf(host.app).getBroadcastIntents().size());
	}

	@Test
	public void statisticsAndHelpEntries() {
		PreferenceActivity settings = Robolectric.buildActivity(prefs.class).setup().get();
		// Entry 3 opens the statistics activity; its HTML page must hold exactly two chart images,
		// since split gives one more piece than there are matches.
		Intent entry = host.tap(settings, settings.getPreferenceScreen().getPreference(3));
		WebView web = Robolectric.buildActivity(stats.class, entry).setup().get().findViewById(R.id.webview);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("text/html", shadowOf(web).getLastLoadData().mimeType);
		assertEquals(2, shadowOf(web).getLastLoadData().data.split("<img src=\"http://chart").length - 1);
		// Entry 4 opens the help address as an ACTION_VIEW intent.
		entry = host.tap(settings, settings.getPreferenceScreen().getPreference(4));
		assertEquals(Intent.ACTION_VIEW, entry.getAction());
		assertEquals(host.app.getString(R.string.help_url), entry.getDataString());
	}
}
