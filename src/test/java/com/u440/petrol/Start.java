/*
 * Walks a user session through Host and prints each step, for running by hand rather than as a
 * check. Battery values and settings come from system properties with defaults, so one run can
 * show any state. After each main step, shown prints the skin, level, status and next alarm time
 * and saves the widget's picture as target/widget-N.png, numbered in order.
 */
package com.u440.petrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.webkit.WebView;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the widget with Robolectric as its host and walks what a user does (see README):
 * mvn -q test -Dtest=Start [-Dlevel=45 -Dscale=50 -Dstatus=2 -Dhealth=2 -Dskin=2 -Dline1=3 ...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	final Host host = new Host();
	/**
	 * Counts saved pictures; the first file is widget-1.png.
	 */
	int shot;

	@Test
	public void run() throws IOException {
		// Integer.getInteger uses the default when the property is absent or not a number.
		host.battery(Integer.getInteger("level", 80), Integer.getInteger("scale", 100),
				Integer.getInteger("status", BatteryManager.BATTERY_STATUS_DISCHARGING),
				Integer.getInteger("health", BatteryManager.BATTERY_HEALTH_GOOD));
		host.place();
		shown("widget placed");
		host.fireAlarm();
		shown("alarm fired");

		host.picture1().performClick();
		Intent tapped = shadowOf(host.app).getNextStartedActivity();
		System.out.println("tap on the widget started " + tapped.getComponent().getShortClassName()
				+ " with action " + tapped.getAction());
		PreferenceActivity settings = Robolectric.buildActivity(prefs.class, tapped).setup().get();
		// Only keys given as properties are picked, in this order, each through the settings list
		// as a user would.
		for (String key : new String[] {"skin", "line1", "line2", "lineb1", "lineb2"})
			if (System.getProperty(key) != null) {
				host.pick(settings, key, System.getProperty(key));
				System.out.println("picked " + key + " = " + System.getProperty(key));
			}
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.runServices();
		shown("back pressed in the settings");

		// A second settings screen, opened without the widget's intent, only to reach its
		// statistics and help entries.
		settings = Robolectric.buildActivity(prefs.class).setup().get();
		Intent entry = host.tap(settings, settings.getPreferenceScreen().getPreference(3));
		WebView web = Robolectric.buildActivity(stats.class, entry).setup().get().findViewById(R.id.webview);
		ShadowWebView.LoadData page = shadowOf(web).getLastLoadData();
		System.out.println("statistics entry started " + entry.getComponent().getShortClassName()
				+ ", which loaded " + page.mimeType + ": " + page.data.substring(0, 60) + "...");
		entry = host.tap(settings, settings.getPreferenceScreen().getPreference(4));
		System.out.println("help entry started " + entry.getAction() + " " + entry.getData());
	}

	void shown(String step) throws IOException {
		// Reads the live battery service, so it must have been started before the first call.
		petrol.BatteryMonitorReceiver widget = host.service(petrol.BatteryMonitorReceiver.class);
		Bitmap picture = host.picture();
		String file = "target/widget-" + ++shot + ".png";
		// %tT prints the next alarm's epoch milliseconds as hour:minute:second.
		System.out.printf("%s: skin %d, level %d%%, status %s, picture %s, next alarm %tT%n", step, petrol.skin,
				widget.level, widget.statusText, picture == null ? "none" : picture.getWidth() + "x" + picture.getHeight() + " saved as " + file,
				host.alarms.peekNextScheduledAlarm().triggerAtTime);
		// A skin that leaves no picture prints none and writes no file.
		if (picture != null)
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality argument has no effect on the saved pixels.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
	}
}
