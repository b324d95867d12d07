/*
 * Robolectric tests that drive EzanVaktiBootupReceiver with broadcasts and check what it leaves in
 * the "AYARLAR" preferences and in the ringer. Each test follows the same order: write the
 * preference keys, set the ringer, send the intent, then idle the main looper so the receiver has
 * run before any assertion. The keys used are "namazdayim" for the mode flag, "namazdayimses" for
 * the saved ringer mode, "namazdayimsonra" for the choice for afterwards and "oncekivolume" for
 * the saved ring volume.
 */
package com.draverio.namazdayim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EzanVaktiBootupReceiverTest {
    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("AYARLAR", 0);
        audio = app.getSystemService(AudioManager.class);
    }

    /**
     * sendBroadcast only queues delivery, so the main looper is idled to run the receiver before
     * the caller asserts anything.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the actions of every broadcast the application recorded during the test, including
     * the ones the test itself sent.
     */
    private List<String> sentActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void bootEndsAnActiveModeAndRestoresTheRinger() {
        prefs.edit().putBoolean("namazdayim", true).putInt("namazdayimses", AudioManager.RINGER_MODE_VIBRATE).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // setClass makes the boot intent explicit, so it reaches this receiver directly.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, EzanVaktiBootupReceiver.class));
        assertFalse(prefs.getBoolean("namazdayim", true));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void kapatRestoresTheRingerByTheChoiceForAfterwards() {
        // afterwards choice, expected ringer mode, expected ring volume
        int[][] cases = {
            {0, AudioManager.RINGER_MODE_VIBRATE, 4},
            {1, AudioManager.RINGER_MODE_NORMAL, 4},
            {2, AudioManager.RINGER_MODE_VIBRATE, 0},
            {3, AudioManager.RINGER_MODE_SILENT, 0},
        };
        // Each case starts from silent at volume 0, so any other mode or volume can only come from
        // the receiver. For example, choice 2 must end in vibrate at volume 0 even though
        // oncekivolume is 4, while choice 1 ends in normal at volume 4.
        for (int[] c : cases) {
            audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
            prefs.edit().putBoolean("namazdayim", true).putInt("namazdayimsonra", c[0])
                    .putInt("namazdayimses", AudioManager.RINGER_MODE_VIBRATE).putInt("oncekivolume", 4).commit();
            // This intent is implicit, so it only reaches the receiver if the receiver is
            // registered for this action.
            send(new Intent("com.draverio.namazdayim.Kapat"));
            assertEquals("choice " + c[0], c[1], audio.getRingerMode());
            assertEquals("choice " + c[0], c[2], audio.getStreamVolume(AudioManager.STREAM_RING));
            assertFalse(prefs.getBoolean("namazdayim", true));
        }
        // The recorded broadcasts build up across all four cases, so the check only needs to run
        // once, after the loop.
        assertTrue(sentActions().contains("com.draverio.namazdayim.Pasif"));
        assertTrue(sentActions().contains(updatewidgetn.ACTION_WIDGET_UPDATE));
    }

    @Test
    public void timerEndRestoresTheRingerOnlyWhileTheModeIsOn() {
        Intent don = new Intent("com.draverio.namazdayim.don").setClass(app, EzanVaktiBootupReceiver.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        prefs.edit().putBoolean("namazdayim", false).putInt("namazdayimsonra", 1).commit();
        send(don);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // A count of 1 means only the test's own broadcast was recorded, so the receiver sent
        // nothing while the mode was off.
        assertTrue(shadowOf(app).getBroadcastIntents().size() == 1);

        // A mode turned on from the widget never writes namazdayimsessiz.
        prefs.edit().putBoolean("namazdayim", true).commit();
        // namazdayimsonra is still 1 from the first edit, which is why the expected result is
        // RINGER_MODE_NORMAL.
        send(don);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(prefs.getBoolean("namazdayim", true));
        assertTrue(sentActions().contains("com.draverio.namazdayim.Pasif"));
        assertTrue(sentActions().contains(updatewidgetn.ACTION_WIDGET_UPDATE));
    }
}
