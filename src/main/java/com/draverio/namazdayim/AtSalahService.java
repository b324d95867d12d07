/*
 * Foreground service that keeps an ongoing notification up while the "namazdayim" preference in
 * "AYARLAR" is on, and otherwise stops itself. onCreate registers CallStateReceiver for
 * phone-state broadcasts and StopReceiver for three stop actions, the latter both with the
 * application context and directly in LocalBroadcastHub's maps. Each onStartCommand builds the
 * notification, enters the foreground, then checks the preference. onDestroy sets the stopping
 * flag before it cancels the notification and unregisters everything, so late stop broadcasts are
 * ignored.
 */
package com.draverio.namazdayim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import app.core.notification.NotificationBuilder;
import app.localbroadcast.LocalBroadcastHub;

import java.util.ArrayList;
import java.util.Date;

public class AtSalahService extends Service
{
    public NotificationManager notificationManager;
    /**
     * The same id is passed to startForeground and to the cancel in onDestroy, so both act on one
     * notification.
     */
    public int notificationId = 555;
    /**
     * Shared by the channel created in showNotification and by the builder, so on API 26 and up
     * the notification is posted in that channel.
     */
    public String channelId = "ongoing_channel_id";
    public CharSequence channelName;
    public Notification notification;

    public CallStateReceiver callStateReceiver;
    public StopReceiver stopReceiver;

    /**
     * Set first thing in onDestroy; StopReceiver checks it so a stop action that arrives during
     * teardown does not call stopSelf again.
     */
    public boolean stopping = false;

    public class StopReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (stopping)
                    return;
                if (intent == null)
                    return;
                if (intent.getAction() == null)
                    return;
                // Any action that passes the filter stops the service; the three actions are not
                // told apart.
                AtSalahService.this.stopSelf();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Read in onStartCommand, where the "namazdayim" key decides whether the service keeps
     * running.
     */
    public SharedPreferences preferences;

    @Override
    public void onCreate()
    {
        super.onCreate();

        callStateReceiver = new CallStateReceiver();
        stopReceiver = new StopReceiver();

        IntentFilter phoneStateFilter = new IntentFilter();
        IntentFilter stopFilter = new IntentFilter();

        phoneStateFilter.addAction("android.intent.action.PHONE_STATE");

        stopFilter.addAction("com.draverio.namazdayim.Pasif");
        stopFilter.addAction("com.draverio.namazdayim.Kapat");
        stopFilter.addAction("com.draverio.namazdayim.don");

        try
        {
            phoneStateFilter.setPriority(1000);
            stopFilter.setPriority(1000);
        } catch (Exception e)
        {
            phoneStateFilter.setPriority(999);
            stopFilter.setPriority(999);
        }
        getApplicationContext().registerReceiver(callStateReceiver, phoneStateFilter);
        getApplicationContext().registerReceiver(stopReceiver, stopFilter);

        // Also listen for the same actions sent as local broadcasts
        LocalBroadcastHub localBroadcasts = LocalBroadcastHub.getInstance(this);
        // The hub's receivers and actions maps are filled by hand under the lock on receivers, so
        // code holding that lock sees the record in both maps together.
        synchronized (localBroadcasts.receivers)
        {
            LocalBroadcastHub.ReceiverRecord record = new LocalBroadcastHub.ReceiverRecord(stopFilter, stopReceiver);
            ArrayList<LocalBroadcastHub.ReceiverRecord> records = localBroadcasts.receivers.get(stopReceiver);
            if (records == null)
            {
                records = new ArrayList<>(1);
                localBroadcasts.receivers.put(stopReceiver, records);
            }
            records.add(record);
            // The one record is added under each of the filter's three actions, so a local
            // broadcast of any of them reaches stopReceiver.
            for (int i = 0; i < stopFilter.countActions(); i++)
            {
                String action = stopFilter.getAction(i);
                ArrayList<LocalBroadcastHub.ReceiverRecord> actionRecords = localBroadcasts.actions.get(action);
                if (actionRecords == null)
                {
                    actionRecords = new ArrayList<>(1);
                    localBroadcasts.actions.put(action, actionRecords);
                }
                actionRecords.add(record);
            }
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        preferences = getSharedPreferences("AYARLAR", MODE_PRIVATE);
    }

    @Override
    public void onDestroy()
    {
        stopping = true;
        // All four steps share one try: if one throws, the ones after it are skipped, and
        // super.onDestroy still runs.
        try
        {
            notificationManager.cancel(notificationId);
            getApplicationContext().unregisterReceiver(callStateReceiver);
            getApplicationContext().unregisterReceiver(stopReceiver);
            LocalBroadcastHub.getInstance(this).unregisterReceiver(stopReceiver);
        }
        catch (Exception e)
        {
        }
        super.onDestroy();
    }

    /**
     * Builds the ongoing notification into the notification field. Exceptions are swallowed, so on
     * failure the field keeps its previous value, which is null on the first start; onStartCommand
     * then skips startForeground.
     */
    public final void showNotification()
    {
        try
        {
            Intent notificationIntent = new Intent(this, DialogActivity.class);

            PendingIntent intent = PendingIntent.getActivity(this, 20, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationBuilder builder = new NotificationBuilder(this);
            builder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
            builder.contentIntent = intent;
            builder.notification.icon = R.drawable.assaok;
            // lastCheckTime is still 0 on the first start, since onStartCommand sets it only after
            // this runs, so the first notification's time is the epoch.
            builder.notification.when = lastCheckTime;
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(null);

            if (Build.VERSION.SDK_INT >= 16)
                builder.priority = Notification.PRIORITY_MAX;
            // 21 == Android 5
            if (Build.VERSION.SDK_INT > 21)
                builder.visibility = Notification.VISIBILITY_PRIVATE;
            // Major version 26 == Oreo == Build.VERSION_CODES.O
            if (Build.VERSION.SDK_INT > 25)
            {
                // then create a channel
                channelName = "AtSalah Service";

                // Created again on every call with the same id, with minimum importance, private
                // on the lock screen, no badge and no Do Not Disturb bypass.
                NotificationChannel channel =
                        new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setBypassDnd(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
                builder.channelId = channelId;
            }
            notification = builder.build();
            // This assignment replaces whatever flags the built notification carried, including
            // auto-cancel, and leaves only FLAG_ONGOING_EVENT.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
        } catch (Exception ex)
        {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        showNotification();
        showNotification();
        // Called before the preference check, so even a start that ends in stopSelf has first
        // entered the foreground, unless no notification could be built.
        if (notification != null)
            startForeground(notificationId, notification);

        // The default is false, so with no stored value the service stops, after it has already
        // entered the foreground above.
        if (!preferences.getBoolean("namazdayim", false))
        {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 31536000000 ms is 365 days (365 × 86,400,000), so the next notification built shows a
        // time one year before this start.
        lastCheckTime = new Date().getTime() - 31536000000L;
        return Service.START_STICKY; // If still running, keep running.
    }

    /**
     * Stays 0 until a start passes the preference check; it is only read as the notification's
     * when.
     */
    public long lastCheckTime = 0;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
