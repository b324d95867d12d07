/*
 * Home-screen widget that shows whether the prayer mode is active and toggles it on tap. Each
 * widget's image sends a "Click" broadcast back to this provider. onReceive then flips the
 * "namazdayim" flag in "AYARLAR", changes the ringer, schedules or leaves the end alarm much like
 * DialogActivity's confirm step, and redraws every instance. A one-minute repeating alarm set in
 * onEnabled sends ACTION_WIDGET_UPDATE, as do DialogActivity and EzanVaktiBootupReceiver whenever
 * the mode changes. Each such broadcast redraws the icons from the flag.
 */
package com.draverio.namazdayim;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 *
 */
public class updatewidgetn extends AppWidgetProvider {
	/**
	 * Action that only triggers a redraw of all widgets. DialogActivity and
	 * EzanVaktiBootupReceiver send it aimed at this class.
	 */
	public static String ACTION_WIDGET_UPDATE = "com.draverio.ezanvakti.updatewidget.NAMAZ_WIDGET_UPDATE";

	@Override
	public void onEnabled(Context c) {
		super.onEnabled(c);
		Intent myIntent = new Intent(ACTION_WIDGET_UPDATE);
		// onDisabled rebuilds the same request code 16 and intent to find and cancel this alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 16, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		// Fires at once and then every 60000 ms on the elapsed-time clock. Because the type is
		// non-wakeup, it waits while the device sleeps.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 1000 * 60, pendingIntent);

	}

	@Override
	public void onDisabled(Context c) {
		super.onDisabled(c);
		// The last widget is gone, so the refresh timer set in onEnabled stops.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 16, new Intent(ACTION_WIDGET_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class still dispatches the standard widget broadcasts to onUpdate, onEnabled
		// and onDisabled.
		super.onReceive(context, intent);
		if ("Click".equals(intent.getAction())) {
			SharedPreferences ayarlar = context.getSharedPreferences("AYARLAR", Context.MODE_PRIVATE);

			// When the mode is active, a tap ends it now.
			if (ayarlar.getBoolean("namazdayim", false)) {
				SharedPreferences.Editor Editor = ayarlar.edit();
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (ayarlar.getBoolean("namazdayimsessiz", true)) {
					// Restores the ringer mode saved when the mode started, or silent if none was
					// saved. The ring volume and the after-mode choice from the settings form are
					// not applied on this path.
					audioManager.setRingerMode(ayarlar.getInt("namazdayimses", AudioManager.RINGER_MODE_SILENT));
				}
				// The end alarm is left scheduled. When it fires, the receiver finds the flag
				// cleared and returns.
				Editor.putBoolean("namazdayim", false);
				context.sendBroadcast(new Intent("com.draverio.namazdayim.Pasif"));
				Editor.apply();
			} else {
				// When the mode is inactive, a tap starts it with the saved duration.
				SharedPreferences.Editor Editor = ayarlar.edit();
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int mode = audioManager.getRingerMode();
				if (ayarlar.getBoolean("namazdayimsessiz", true)) {

					try {
						// Goes to vibrate on API 23 and up without a policy-access check, and to
						// silent below that.
						if (Build.VERSION.SDK_INT >= 23) {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						} else {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Only the ringer mode is saved here, not the ring volume.
					Editor.putInt("namazdayimses", mode);
				}
				Editor.putBoolean("namazdayim", true);

				Editor.apply();
				Calendar c = Calendar.getInstance();

				Date d = new Date();
				// The default of 10 minutes puts the end 600000 ms from now.
				d.setTime(d.getTime() + (1000 * 60 * ayarlar.getInt("namazdayimsure", 10)));
				c.setTime(d);
				Intent intentarka = new Intent("com.draverio.namazdayim.don");
				intentarka.setClass(context, EzanVaktiBootupReceiver.class);

				// Uses the same request code and intent as DialogActivity, so a pending end alarm
				// from either place is replaced.
				PendingIntent pendingIntentarka = PendingIntent.getBroadcast(context, 445330, intentarka, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(pendingIntentarka);
				if (Build.VERSION.SDK_INT >= 23) {
					// Exact delivery that still fires in idle mode on API 23 and up.
					mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntentarka);
				} else {
					if (Build.VERSION.SDK_INT >= 19) {
						mgr.setWindow(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 0, pendingIntentarka);
					} else {
						mgr.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntentarka);
					}
				}

				context.sendBroadcast(new Intent("com.draverio.namazdayim.Aktif"));
				ContextCompat.startForegroundService(context, new Intent(context, AtSalahService.class));
			}
			// Redraws every instance, so all of them show the new state.
			ComponentName thisWidget = new ComponentName(context.getPackageName(), updatewidgetn.class.getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			onUpdate(context, appWidgetManager, allWidgetIds);
		}
		if (ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
			ComponentName thisWidget = new ComponentName(context.getPackageName(), updatewidgetn.class.getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			onUpdate(context, appWidgetManager, allWidgetIds);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		SharedPreferences ayarlar = context.getSharedPreferences("AYARLAR", Context.MODE_PRIVATE);

		// Perform this loop procedure for each App Widget that
		// belongs to this provider
		for (int appWidgetId : appWidgetIds) {

			// Every widget gets the same explicit intent with request code 0, so all of them share
			// one PendingIntent that sends "Click".
			Intent intent = new Intent(context, updatewidgetn.class);
			intent.setAction("Click");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Get the layout for the App Widget and attach an
			// on-click listener
			// to the image
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.nwidget);
			views.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
			// The active or inactive icon is picked from the flag at each redraw.
			if (ayarlar.getBoolean("namazdayim", false)) {
				views.setImageViewResource(R.id.imageView1, R.drawable.namazdayima);
			} else {
				views.setImageViewResource(R.id.imageView1, R.drawable.namazdayimp);
			}
			// Tell the AppWidgetManager to perform an update on
			// the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);

		}
	}
}
