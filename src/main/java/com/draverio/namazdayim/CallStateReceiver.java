/*
 * Handles phone-state broadcasts while the "namazdayim" preference is on. For a ringing call it
 * first drops repeats within 2 seconds, using a time stored in preferences. Then, if
 * "namazdayimmesgul" is on, it ends the call through a hidden telephony method reached by
 * reflection. If the broadcast carried a caller number, it posts a notification whose tap starts a
 * call back to that number. Idle and off-hook states do nothing.
 */
package com.draverio.namazdayim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.core.content.ContextPermissions;
import app.core.notification.NotificationBuilder;
import app.telephony.TelephonyService;

import java.lang.reflect.Method;
import java.util.Date;

public class CallStateReceiver extends BroadcastReceiver
{

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Without extras there is no caller number to read, so nothing is done.
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;
        if (Build.VERSION.SDK_INT >= 22)
        {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager != null)
            {

                try
                {
                    // getInt without a default throws when the setting is absent; the catch then
                    // skips the permission check below, and handling goes on.
                    int slot = Settings.Global.getInt(context.getContentResolver(), "multi_sim_data_call");

                    // Without READ_PHONE_STATE the whole receiver returns here, before preferences
                    // are read, so no call is ended and nothing is posted.
                    if (ContextPermissions.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                    {
                        return;
                    }
                    SubscriptionInfo subInfo = subscriptionManager.getActiveSubscriptionInfo(slot);
                    if (subInfo != null)
                    {
                        subInfo.getSimSlotIndex();
                    }
                } catch (Settings.SettingNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        }

        SharedPreferences sp = context.getSharedPreferences("AYARLAR", Context.MODE_PRIVATE);

        boolean enabled = sp.getBoolean("namazdayim", false);
        if (!enabled)
            return;

        // Defaults to true, so calls are ended unless the setting has been turned off.
        boolean mesgul = sp.getBoolean("namazdayimmesgul", true);
        // With no stored value this is the epoch, so the first ring always passes the 2-second
        // check.
        Date sonislem = new Date(sp.getLong("namazdayimsonislem", 0));

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try
        {
            switch (tm.getCallState())
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Example: with 10,000 ms stored and now at 11,500, the gap of 1,500 is not
                    // over 2,000, so it returns; at 12,500 the gap is 2,500, the new time is
                    // stored and handling goes on. abs also blocks a stored time up to 2 s in the
                    // future.
                    if (Math.abs(new Date().getTime() - sonislem.getTime()) > 2000)
                        sp.edit().putLong("namazdayimsonislem", new Date().getTime()).apply();
                    else
                        return;
                    String number = bundle.getString("incoming_number");

                    if (mesgul)
                    {
                        try
                        {
                            // Rejects the ringing call through the hidden telephony service
                            Method m = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
                            m.setAccessible(true);
                            // Any failure here, such as the method not being found, is printed and
                            // the notification is still posted.
                            TelephonyService telephonyService = (TelephonyService) m.invoke(tm);
                            telephonyService.endCall();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // A missing number or the literal text "null" becomes empty, and an empty
                    // number ends handling with no notification.
                    if (number == null || number.equals("null") || number.equals(""))
                        number = "";

                    if (number.equals(""))
                        return;

                    Intent in = new Intent(Intent.ACTION_CALL);
                    in.setData(Uri.parse("tel:" + number));

                    // Request code 0 and no flags; a tap starts ACTION_CALL for the caller's
                    // number.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, in, 0);

                    Date when = new Date();

                    NotificationBuilder mBuilder = new NotificationBuilder(context);
                    mBuilder.setContentTitle("" + number);
                    mBuilder.setContentText(null);
                    mBuilder.notification.icon = R.drawable.namaz_alert;
                    mBuilder.contentIntent = pendingIntent;

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


                    // On API 26 and up this notification gets a low-importance channel that is
                    // public on the lock screen and may bypass Do Not Disturb.
                    if (Build.VERSION.SDK_INT > 25)
                    {
                        // then create a channel
                        String channelName = "Notification";
                        String channelid = "default_channel";
                        mBuilder.channelId = channelid;

                        NotificationChannel channel =
                                new NotificationChannel(channelid, channelName, NotificationManager.IMPORTANCE_LOW);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        channel.setBypassDnd(true);
                        channel.setShowBadge(false);
                        // Register the channel with the system
                        mNotificationManager.createNotificationChannel(channel);
                    }
                    Notification notification = mBuilder.build();
                    // getSeconds gives the seconds field of the current minute, so ids start at
                    // 10: a ring at 14:05:07 uses id 17, and a later ring at the same second of
                    // any minute replaces it.
                    mNotificationManager.notify(when.getSeconds() + 10, notification);
                    break;
            }
        } catch (Exception e)
        {
            // Also catches a null TelephonyManager, since getCallState is called inside the try.
            e.printStackTrace();
        }
    }
}
