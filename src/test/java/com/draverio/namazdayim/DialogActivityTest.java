/*
 * Starts DialogActivity under Robolectric and checks the settings dialog: the values it shows from
 * the "AYARLAR" preferences or their defaults, what confirming stores and schedules, cancelling,
 * the help page and locale per region, the runtime permission request and the notification policy
 * prompt. setUp grants both phone permissions and policy access, so by default the dialog opens
 * straight away; single tests take those grants back.
 */
package com.draverio.namazdayim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("AYARLAR", 0);
        // With both permissions granted, the activity skips its permission request and shows the
        // settings views at once.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // Policy access means no prompt dialog and a silent ringer on confirm.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
    }

    private DialogActivity start(Intent intent) {
        // setup() runs create, start and resume, so the views and any dialog exist once this
        // returns.
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    private DialogActivity start() {
        return start(new Intent(app, DialogActivity.class));
    }

    @Test
    public void showsDefaultsAndStoredSettings() {
        DialogActivity activity = start();
        // With empty preferences, both switches start on.
        assertTrue(((SwitchCompat) activity.findViewById(R.id.toggleButton1)).isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.toggleButton2)).isChecked());
        Spinner minutes = activity.findViewById(R.id.spinner1);
        // 24 minute entries in steps of 5, from 5 to 120, so position p means (p + 1) × 5 minutes;
        // the default of 10 sits at position 1.
        assertEquals(24, minutes.getCount());
        assertEquals("5", minutes.getItemAtPosition(0));
        assertEquals("120", minutes.getItemAtPosition(23));
        assertEquals("10", minutes.getSelectedItem());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.spinner2)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView9).getVisibility());
        assertNotNull(activity.findViewById(R.id.button));

        // toggleButton1 follows "namazdayimsessiz" and toggleButton2 follows "namazdayimmesgul",
        // as the confirm test shows.
        prefs.edit().putBoolean("namazdayimsessiz", false).putBoolean("namazdayimmesgul", false)
                .putInt("namazdayimsure", 45).putInt("namazdayimsonra", 3).commit();
        activity = start();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.toggleButton1)).isChecked());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.toggleButton2)).isChecked());
        // The minute spinner is restored by value, 45 being position 8, while spinner2 is restored
        // by its stored position, here 3.
        assertEquals("45", ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItem());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItemPosition());
    }

    @Test
    public void confirmStoresSilencesSchedulesAndStartsTheService() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A normal ringer at ring volume 5, so the stored earlier values can be recognised after
        // silencing.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        DialogActivity activity = start();
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(5);
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(2);
        ((SwitchCompat) activity.findViewById(R.id.toggleButton2)).setChecked(false);
        long before = System.currentTimeMillis();
        // Position 5 on the minute spinner is (5 + 1) × 5 = 30 minutes; spinner2 at position 2 and
        // the busy switch off must be stored as they are.
        activity.findViewById(R.id.button1).performClick();

        assertTrue(prefs.getBoolean("namazdayim", false));
        assertTrue(prefs.getBoolean("namazdayimsessiz", false));
        assertFalse(prefs.getBoolean("namazdayimmesgul", true));
        // Stored as the minute value 30, whereas "namazdayimsonra" keeps the raw position 2.
        assertEquals(30, prefs.getInt("namazdayimsure", 0));
        assertEquals(2, prefs.getInt("namazdayimsonra", 0));
        // The ringer mode and ring volume from before the confirm are saved under their own keys.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, prefs.getInt("namazdayimses", -1));
        assertEquals(5, prefs.getInt("oncekivolume", -1));
        // With policy access, the ringer goes fully silent.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 30 minutes is 1,800,000 ms after the click; 5 seconds of slack covers the time the click
        // took.
        long expected = before + 30 * 60 * 1000L;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 5000);
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        // The alarm targets EzanVaktiBootupReceiver with the "don" action, which is also one of
        // the service's stop actions.
        assertEquals("com.draverio.namazdayim.don", alarmIntent.getAction());
        assertEquals(EzanVaktiBootupReceiver.class.getName(), alarmIntent.getComponent().getClassName());
        assertEquals(445330, shadowOf(alarm.operation).getRequestCode());

        // A widget update and the "Aktif" action are broadcast, and AtSalahService is started.
        assertTrue(sentActions().contains(updatewidgetn.ACTION_WIDGET_UPDATE));
        assertTrue(sentActions().contains("com.draverio.namazdayim.Aktif"));
        assertEquals(AtSalahService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The dialog closes itself after confirming.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmWithoutPolicyAccessVibrates() {
        // Without policy access, the ringer can only drop to vibrate.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        DialogActivity activity = start();
        activity.findViewById(R.id.button1).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, app.getSystemService(AudioManager.class).getRingerMode());
    }

    @Test
    public void cancelClosesAndChangesNothing() {
        DialogActivity activity = start();
        // Cancel finishes without writing any preference or starting the service.
        activity.findViewById(R.id.button2).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getAll().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void helpOpensTheRegionsPage() {
        // Regions 1, 4 and 7 each open their own help page path through ACTION_VIEW.
        String[] expected = {"/namazdayim-modulu/", "/id/pengaturan-sholat/", "/en/at-salah-settings/"};
        int[] regions = {1, 4, 7};
        for (int i = 0; i < regions.length; i++) {
            DialogActivity activity = start(new Intent(app, DialogActivity.class).putExtra("bolge", regions[i]));
            activity.findViewById(R.id.button).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertTrue(opened.getDataString(), opened.getDataString().endsWith(expected[i]));
        }
    }

    @Test
    public void regionPicksTheLocale() {
        // Region 3 sets German and region 19 Turkish; Locale.getDefault is process-wide, so each
        // start changes it for the next.
        start(new Intent(app, DialogActivity.class).putExtra("bolge", 3));
        assertEquals("de", Locale.getDefault().getLanguage());
        start(new Intent(app, DialogActivity.class).putExtra("bolge", 19));
        assertEquals("tr", Locale.getDefault().getLanguage());
        // English is set first, so the region 0 check does not depend on the Turkish left by the
        // previous start.
        Locale.setDefault(Locale.ENGLISH);
        start(new Intent(app, DialogActivity.class).putExtra("bolge", 0));
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    @Test
    public void asksForPermissionsAndActsOnTheAnswer() {
        // Denying the call permission makes the activity ask for permissions instead of showing
        // the settings.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        DialogActivity activity = start();
        assertNull(activity.findViewById(R.id.button1));
        // One request with code 1 for two permissions; results come back in the same order, the
        // call permission first.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // Both granted: the settings views appear in the same activity.
        activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(activity.findViewById(R.id.button1));

        activity = start();
        // Call permission denied: a toast is shown and the activity finishes.
        activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(activity.isFinishing());

        // Calls can be ended but the receiver cannot read the phone state, so the dialog is not offered.
        activity = start();
        activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(activity.findViewById(R.id.button1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promptsForNotificationPolicyAccess() {
        // Without policy access, the activity first shows a prompt that cannot be cancelled.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        DialogActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.notification_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // Declining closes the prompt and opens nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A resolvable settings activity is registered, so the positive button has an activity to
        // open.
        Intent settings = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "settings";
        info.activityInfo.name = "Policy";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, info);
        activity = start();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The settings screen is started for a result.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Collects the actions of every broadcast the application has sent so far, in order.
     */
    private java.util.List<String> sentActions() {
        java.util.List<String> actions = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
