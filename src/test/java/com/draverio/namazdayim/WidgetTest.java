/*
 * Robolectric tests for the updatewidgetn widget provider. They check that the widget icon follows
 * the "namazdayim" preference, that enabling the widget schedules a one-minute refresh, and that a
 * tap toggles the mode with all its side effects. ShadowAppWidgetManager creates the widgets and
 * exposes their inflated views, and the alarm and application shadows record the alarms,
 * broadcasts and started services that the assertions read.
 */
package com.draverio.namazdayim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("AYARLAR", 0);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Finds imageView1 in the widget's inflated view and returns the resource id its drawable was
     * created from. namazdayimp means the mode is off and namazdayima means it is on.
     */
    private int iconOf(int widgetId) {
        ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.imageView1);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateShowsTheModeOnEveryWidget() {
        // Creating the widgets runs the provider's update for the new ids. With no preference
        // written, both widgets start with namazdayimp.
        int[] ids = widgets.createWidgets(updatewidgetn.class, R.layout.nwidget, 2);
        assertEquals(R.drawable.namazdayimp, iconOf(ids[0]));
        assertEquals(R.drawable.namazdayimp, iconOf(ids[1]));

        prefs.edit().putBoolean("namazdayim", true).commit();
        // A single implicit update broadcast must redraw every existing widget, not just one.
        send(new Intent(updatewidgetn.ACTION_WIDGET_UPDATE));
        assertEquals(R.drawable.namazdayima, iconOf(ids[0]));
        assertEquals(R.drawable.namazdayima, iconOf(ids[1]));
    }

    @Test
    public void enablingSetsTheMinuteRefresh() {
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, updatewidgetn.class));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 60 * 1000 ms makes the refresh repeat once a minute.
        assertEquals(60 * 1000L, alarm.interval);
        assertEquals(updatewidgetn.ACTION_WIDGET_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void tapTurnsTheModeOnAndOff() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        int id = widgets.createWidget(updatewidgetn.class, R.layout.nwidget);
        // The time is taken before the click, so the expected trigger is before + 600000 ms, which
        // is ten minutes, within a 5000 ms tolerance.
        long before = System.currentTimeMillis();
        // The click fires the widget's pending intent, and the looper idle delivers it.
        widgets.getViewFor(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("namazdayim", false));
        // The ringer mode from before the tap, NORMAL, is saved so that turning the mode off can
        // restore it.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, prefs.getInt("namazdayimses", -1));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Keeps the last RTC_WAKEUP alarm found. If there is none, alarm stays null and the
        // trigger check throws.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (scheduled.type == AlarmManager.RTC_WAKEUP) {
                alarm = scheduled;
            }
        }
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (before + 10 * 60 * 1000L)) < 5000);
        assertEquals("com.draverio.namazdayim.don", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(445330, shadowOf(alarm.operation).getRequestCode());
        assertEquals("com.draverio.namazdayim.Aktif", lastBroadcast());
        // getNextStartedService takes the earliest recorded service start, which must be
        // AtSalahService.
        assertEquals(AtSalahService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.namazdayima, iconOf(id));

        // The second tap turns the mode off, restoring the saved NORMAL ringer and switching the
        // icon back.
        widgets.getViewFor(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("namazdayim", true));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("com.draverio.namazdayim.Pasif", lastBroadcast());
        assertEquals(R.drawable.namazdayimp, iconOf(id));
    }

    /**
     * Returns the action of the most recent broadcast, and throws if nothing has been sent.
     */
    private String lastBroadcast() {
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }
}
