/*
 * Builds an Android notification in two steps: callers fill the public fields and setters, then
 * build() passes all of them to a NotificationCompat.Builder for the stored channel. The bare
 * Notification in the notification field only holds the icon, time and flags, and is not the
 * object build returns.
 */
package app.core.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Collects a notification's parts in public fields; the icon, time and flags go straight into
 * {@link #notification}. build() makes the real Notification from all of them.
 */
public class NotificationBuilder {
    /**
     * Read only by build(): its icon and when feed the compat builder, and its flags are merged
     * into the result.
     */
    public final Notification notification = new Notification();
    public PendingIntent contentIntent;
    /**
     * Priority and visibility stay 0 when never set, and are passed on as they are.
     */
    public int priority;
    public int visibility;
    /**
     * Passed to NotificationCompat.Builder as the channel id that the built notification carries.
     */
    public String channelId;

    private final Context context;
    private CharSequence contentTitle;
    private CharSequence contentText;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    public NotificationBuilder setContentTitle(CharSequence title) {
        contentTitle = title;
        return this;
    }

    public NotificationBuilder setContentText(CharSequence text) {
        contentText = text;
        return this;
    }

    public Notification build() {
        Notification built = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setPriority(priority)
                .setVisibility(visibility)
                .build();
        // OR-ing keeps the flags NotificationCompat set during build and adds the caller's, such
        // as FLAG_ONGOING_EVENT; plain assignment would drop the builder's own flags.
        built.flags |= notification.flags;
        return built;
    }
}
