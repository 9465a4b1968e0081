/*
 * Stands in for the Android parts around the widget so tests can drive it under Robolectric. Each
 * outside event (a battery change, placing a widget, an alarm) ends in runServices, which delivers
 * queued broadcasts and then runs every service start they asked for. The widget id from place and
 * the map of created services are the state shared between calls, so place must come before
 * picture1 or picture, and a service must have been started before service can return it. kill
 * drops that map and resets the widget's statics, so the next start builds a new service as a
 * fresh process would. tap and pick drive a settings screen the way a user's touches do.
 */
package com.u440.petrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test host, not part of the app: does what Android's home screen, widget service, battery,
 * alarm service and service runner do for the widget under Robolectric.
 */
public class Host {
	/**
	 * Application, widget manager and alarm shadow are shared with the tests, which read and fire
	 * alarms through them.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Keyed by service class name, so a second start of the same class reuses the created instance
	 * and does not call onCreate again.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * widgetId is the last placed widget, read by picture1; startId counts up from 1, one per
	 * startCommand.
	 */
	private int widgetId, startId;

	/** Android's widget service: an update by provider name reaches that provider's widgets. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetService extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up every widget id of that provider and hands them to the id-based update, so
			// a provider with no placed widgets updates nothing.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** The battery's sticky ACTION_BATTERY_CHANGED, as the system keeps it. */
	public void battery(int level, int scale, int status, int health) {
		// Sticky, so a receiver registered later for this action still gets these values at once.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
				.putExtra("scale", scale).putExtra("status", status).putExtra("health", health));
		// Runs whatever the broadcast started before returning, so callers can read the new state
		// straight away.
		runServices();
	}

	/** The home screen places one widget on layout main, which calls the provider's onUpdate. */
	public int place() {
		widgetId = shadowOf(widgets).createWidget(petrol.class, R.layout.main);
		runServices();
		return widgetId;
	}

	/** Runs each service the app asked to start, as Android does: created once, then started each time. */
	public void runServices() {
		// Idling first delivers queued broadcasts, whose handlers put service starts on the queue
		// drained below.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains until the queue is empty, including starts added while an earlier service ran.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				try {
					// The first start builds and creates the service with its intent; later starts
					// skip this.
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					// A start naming a class that cannot be loaded fails the test instead of being
					// skipped.
					throw new IllegalStateException(e);
				}
				services.put(name, service);
			}
			// Start ids run 1, 2, 3 across all services, as Android numbers them per process.
			service.withIntent(intent).startCommand(0, ++startId);
			// Idling after each start runs work the service posted, which may queue further starts
			// for this loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The clock reaches the next alarm, which fires once. */
	public void fireAlarm() {
		// Fires only the earliest scheduled alarm; later ones stay scheduled.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		runServices();
	}

	/** Android kills the app's process: its services and statics go; its files, widgets and alarms stay. */
	public void kill() {
		// With the map empty, the next start of a service creates a new instance.
		services.clear();
		// These statics go back to 0 and first back to true, so state must come back from the
		// preferences file.
		petrol.skin = petrol.line1 = petrol.line2 = petrol.lineb1 = petrol.lineb2 = 0;
		petrol.first = true;
	}

	public ImageView picture1() {
		// Reads the view of the widget from the last place call.
		return shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.picture1);
	}

	/** The widget's picture, or null where none was set. */
	public Bitmap picture() {
		// Casts to BitmapDrawable, so any other drawable type fails here.
		BitmapDrawable d = (BitmapDrawable) picture1().getDrawable();
		return d == null ? null : d.getBitmap();
	}

	/** A service the app started, as it runs now. */
	public <T extends Service> T service(Class<T> type) {
		// Throws NullPointerException when the service was never started or was dropped by kill
		// and not restarted.
		return type.cast(services.get(type.getName()).get());
	}

	/** The user taps an entry in a settings screen's list; returns the activity that this started, if any. */
	public Intent tap(PreferenceActivity screen, Preference entry) {
		ListAdapter list = screen.getPreferenceScreen().getRootAdapter();
		// Finds the entry by identity in the screen's flat adapter and clicks its position, with
		// id equal to position; an entry not in the list gets no click.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItem(i) == entry)
				screen.getListView().performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the next started activity off the queue, or null if none was started.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The user opens a list entry by its key and picks the item that stands for value. */
	public void pick(PreferenceActivity screen, String key, String value) {
		ListPreference entry = (ListPreference) screen.findPreference(key);
		tap(screen, entry);
		// findIndexOfValue gives -1 for a value the list does not hold.
		int i = entry.findIndexOfValue(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
