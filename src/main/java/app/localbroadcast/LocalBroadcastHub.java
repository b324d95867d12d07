/*
 * Delivers intents to receivers inside the app process without going through the system.
 * sendBroadcast finds candidates by action, checks each full filter while holding the lock, and
 * posts the matches to the main looper, so onReceive always runs later on the main thread, even
 * when the sender is already on it. unregisterReceiver removes a receiver's records from both maps
 * so that neither keeps stale entries.
 */
package app.localbroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's in-process broadcast hub, one per process. Receivers are kept in two maps, by receiver
 * and by action; both change only while holding the lock of {@link #receivers}.
 */
public final class LocalBroadcastHub {
    /**
     * Pairs one filter with its receiver. The per-receiver list can hold several records, and the
     * same record objects sit in the action lists, where ArrayList.remove finds them by identity
     * because equals is not overridden.
     */
    public static final class ReceiverRecord {
        public final IntentFilter filter;
        public final BroadcastReceiver receiver;

        public ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static LocalBroadcastHub instance;

    /**
     * Maps each receiver to all of its records; unregisterReceiver uses it to find which action
     * lists to clean.
     */
    public final HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>> receivers = new HashMap<>();
    /**
     * Maps each action to the records whose filters name it; unregisterReceiver drops a key once
     * its list is empty.
     */
    public final HashMap<String, ArrayList<ReceiverRecord>> actions = new HashMap<>();

    private final Context appContext;
    /**
     * Bound to the main looper, so every delivery runs on the main thread, whichever thread called
     * sendBroadcast.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LocalBroadcastHub(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Synchronized so that two threads cannot each create a hub. The first caller's application
     * context is kept and later contexts are ignored; using the application context keeps the hub
     * from holding on to an activity or service.
     */
    public static synchronized LocalBroadcastHub getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastHub(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A receiver that was never registered, or was already removed, returns at once, so a second
     * call has no effect.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            ArrayList<ReceiverRecord> records = receivers.remove(receiver);
            if (records == null) {
                return;
            }
            for (ReceiverRecord record : records) {
                // A record can be listed under every action its filter names, so each action is
                // checked; actions that have no list are skipped.
                for (int i = 0; i < record.filter.countActions(); i++) {
                    String action = record.filter.getAction(i);
                    ArrayList<ReceiverRecord> actionRecords = actions.get(action);
                    if (actionRecords != null) {
                        actionRecords.remove(record);
                        // Dropping empty lists lets sendBroadcast return early for actions that no
                        // receiver listens to any more.
                        if (actionRecords.isEmpty()) {
                            actions.remove(action);
                        }
                    }
                }
            }
        }
    }

    /** Delivers the intent, on the main thread, to every receiver whose filter matches it. */
    public void sendBroadcast(final Intent intent) {
        // Filled while holding the lock and read only by the posted runnable, so the delivery loop
        // never touches the shared maps.
        final ArrayList<ReceiverRecord> matches = new ArrayList<>();
        synchronized (receivers) {
            // Candidates come only from the intent's action; an action with no receivers returns
            // before any type resolution or posting.
            ArrayList<ReceiverRecord> actionRecords = actions.get(intent.getAction());
            if (actionRecords == null) {
                return;
            }
            // The MIME type is resolved once, through the application context's resolver, because
            // filters that name data types need it to match.
            String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            for (ReceiverRecord record : actionRecords) {
                // IntentFilter.match returns a negative code on a mismatch and a non-negative
                // match category otherwise; the last argument is only a log tag.
                if (record.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastHub") >= 0) {
                    matches.add(record);
                }
            }
        }
        // Receivers unregistered between this point and delivery still get this intent, because
        // the match list was fixed above. Tests idle the main looper before checking a receiver's
        // effect.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ReceiverRecord record : matches) {
                    record.receiver.onReceive(appContext, intent);
                }
            }
        });
    }
}
