/*
 * Sends phone-state broadcasts through the application and checks how the app's call state
 * receiver handles a ringing call. When the busy preference allows, it ends the call through the
 * host's telephony service. It posts a notification titled with the caller's number that calls
 * back when tapped, ignores a repeat within two seconds, and posts nothing when the extras or a
 * usable number are missing or the mode is off.
 */
package com.draverio.namazdayim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.telephony.TelephonyService;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallStateReceiverTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;
    /**
     * Counts endCall invocations that reach the proxy; each test starts from 0.
     */
    private final AtomicInteger endedCalls = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted so the receiver runs with phone state access, as on a device where the user
        // allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        prefs = app.getSharedPreferences("AYARLAR", 0);
        prefs.edit().putBoolean("namazdayim", true).commit();
        // The telephony shadow also reports a ringing call from the same number the broadcasts
        // carry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        // Removes the proxy, so later tests start without a telephony service.
        TelephonyManager.setupITelephonyForTest(null);
    }

    /** The host's telephony service, which here can also end a call. */
    private void giveTheHostATelephonyService() {
        // The proxy implements ITelephony, so TelephonyManager accepts it, and TelephonyService,
        // so endCall can be reached through it. Every method other than endCall returns null.
        Object service = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ITelephony.class, TelephonyService.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("endCall")) {
                            endedCalls.incrementAndGet();
                            return true;
                        }
                        return null;
                    }
                });
        TelephonyManager.enableServiceHandleCaching();
        TelephonyManager.setupITelephonyForTest((ITelephony) service);
    }

    private void ring(Intent intent) {
        // Idling the main looper runs the receiver before the assertions.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A ringing phone-state intent; the number goes under the "incoming_number" extra, and passing
     * "" or null builds the bad cases below.
     */
    private Intent call(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra("incoming_number", number);
    }

    @Test
    public void ringingCallIsEndedAndCalledBackFromANotification() {
        giveTheHostATelephonyService();
        ring(call("5551234"));
        // The busy preference is unset, so its default lets the call be ended, exactly once.
        assertEquals(1, endedCalls.get());
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // The title is the raw number, and the tap intent is ACTION_CALL to the same number as a
        // tel: URI.
        assertEquals("5551234", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.namaz_alert, notification.icon);
        Intent callBack = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CALL, callBack.getAction());
        assertEquals("tel:5551234", callBack.getDataString());
    }

    @Test
    public void callIsEndedOnlyWhenBusyIsOn() {
        // With "namazdayimmesgul" off the call keeps ringing, but the caller is still recorded in
        // a notification.
        prefs.edit().putBoolean("namazdayimmesgul", false).commit();
        giveTheHostATelephonyService();
        ring(call("5551234"));
        assertEquals(0, endedCalls.get());
        assertEquals(1, notifications.size());
    }

    @Test
    public void withoutATelephonyServiceTheNotificationIsStillPosted() {
        // With no proxy installed the call cannot be ended, yet the notification still appears.
        ring(call("5551234"));
        assertEquals(1, notifications.size());
    }

    @Test
    public void broadcastWithinTwoSecondsOfTheLastIsIgnored() {
        giveTheHostATelephonyService();
        ring(call("5551234"));
        // Cancelling after the first call lets the count show whether the second call posted
        // anything.
        app.getSystemService(NotificationManager.class).cancelAll();
        ring(call("5551234"));
        // Still one endCall and no notification: the second broadcast, sent at once, fell inside
        // the two-second window.
        assertEquals(1, endedCalls.get());
        assertEquals(0, notifications.size());
    }

    @Test
    public void nothingIsPostedWithoutExtrasModeOrNumber() {
        // Covers no extras at all, an empty number, the literal string "null" and a missing
        // number.
        Intent[] calls = {
            new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
            call(""),
            call("null"),
            call(null),
        };
        for (Intent intent : calls) {
            // Resetting the stored last-handled time to 0 before each call keeps the two-second
            // guard from hiding the case under test.
            prefs.edit().putLong("namazdayimsonislem", 0).commit();
            ring(intent);
        }
        // Last case: a good number with the mode turned off.
        prefs.edit().putLong("namazdayimsonislem", 0).putBoolean("namazdayim", false).commit();
        ring(call("5551234"));
        // None of the five broadcasts may post a notification.
        assertEquals(0, notifications.size());
    }
}
