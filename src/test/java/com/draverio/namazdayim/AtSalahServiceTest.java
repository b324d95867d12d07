/*
 * Drives AtSalahService through Robolectric's service controller and checks its life cycle. With
 * the "namazdayim" preference on, starting it posts foreground notification 555 and registers a
 * phone-state receiver; with the preference off, the service stops itself. Three stop actions end
 * it whether they arrive as system broadcasts or through LocalBroadcastHub, and destroying it
 * cancels the notification and unregisters every receiver.
 */
package com.draverio.namazdayim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import app.localbroadcast.LocalBroadcastHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AtSalahServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The mode is on by default, stored in the "AYARLAR" preferences with commit so the
        // service sees it when it is created.
        app.getSharedPreferences("AYARLAR", 0).edit().putBoolean("namazdayim", true).commit();
    }

    private ServiceController<AtSalahService> start() {
        // Runs create and then onStartCommand with flags 0 and start id 1, the path a real start
        // takes.
        return Robolectric.buildService(AtSalahService.class).create().startCommand(0, 1);
    }

    @Test
    public void startGoesForegroundAndListensForCalls() {
        AtSalahService service = start().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(555, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("ongoing_channel_id", notification.getChannelId());
        assertEquals(R.drawable.assaok, notification.icon);
        // Masking both flags checks in one comparison that the notification is ongoing and is not
        // auto-cancelled.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL));
        // Tapping the notification must open DialogActivity.
        assertEquals(DialogActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The service's call state receiver must be registered with the application for
        // phone-state broadcasts while the service runs.
        assertTrue(receiversFor("android.intent.action.PHONE_STATE").contains(service.callStateReceiver));
    }

    @Test
    public void startStopsItselfWhenTheModeIsOff() {
        // Turning the mode off before the start makes the service stop itself during start.
        app.getSharedPreferences("AYARLAR", 0).edit().putBoolean("namazdayim", false).commit();
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
    }

    @Test
    public void stopActionsStopItAsBroadcastsOrThroughTheHub() {
        // Each action is tried twice, once per delivery path, each time on a fresh service.
        for (String action : new String[] {"com.draverio.namazdayim.Pasif", "com.draverio.namazdayim.Kapat", "com.draverio.namazdayim.don"}) {
            ServiceController<AtSalahService> controller = start();
            app.sendBroadcast(new Intent(action));
            // Idling the main looper delivers the pending broadcast; the hub also posts its
            // deliveries there.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(action, shadowOf(controller.get()).isStoppedBySelf());
            // Destroyed each round, so its receivers are gone before the next service registers
            // its own.
            controller.destroy();

            controller = start();
            LocalBroadcastHub.getInstance(app).sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(action, shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
    }

    @Test
    public void destroyCancelsTheNotificationAndUnregisters() {
        ServiceController<AtSalahService> controller = start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        BroadcastReceiver stopReceiver = controller.get().stopReceiver;
        BroadcastReceiver callStateReceiver = controller.get().callStateReceiver;
        // Destroy must undo everything start did: the notification, the system receivers and the
        // hub registration.
        controller.destroy();
        // No notification is left, so the foreground notification was cancelled and not just
        // detached.
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(receiversFor("android.intent.action.PHONE_STATE").contains(callStateReceiver));
        assertFalse(receiversFor("com.draverio.namazdayim.Pasif").contains(stopReceiver));
        LocalBroadcastHub hub = LocalBroadcastHub.getInstance(app);
        assertFalse(hub.receivers.containsKey(stopReceiver));
        // Walks every action list as well, since unregistering must clear the receiver from both
        // hub maps.
        for (java.util.List<LocalBroadcastHub.ReceiverRecord> records : hub.actions.values()) {
            for (LocalBroadcastHub.ReceiverRecord record : records) {
                assertTrue(record.receiver != stopReceiver);
            }
        }
    }

    /**
     * Receivers that Robolectric's application shadow would deliver an intent with this action to.
     */
    private java.util.List<BroadcastReceiver> receiversFor(String action) {
        return shadowOf(app).getReceiversForIntent(new Intent(action));
    }
}
