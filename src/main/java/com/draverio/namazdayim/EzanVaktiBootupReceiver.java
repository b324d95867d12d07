/*
 * Ends the prayer mode started by DialogActivity or the widget. It handles three actions: boot
 * completion, an explicit "Kapat" close request, and the "don" alarm scheduled at start. Each one
 * clears the "namazdayim" flag and, when the ringer was silenced, passes the restore to
 * restoreRingerMode. The close and alarm paths also broadcast "Pasif", refresh the widget and, on
 * API 26 and up, notify AtSalahService through LocalBroadcastHub.
 */
package com.draverio.namazdayim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import app.localbroadcast.LocalBroadcastHub;

public class EzanVaktiBootupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences ayarlar = context.getSharedPreferences("AYARLAR", Context.MODE_PRIVATE);

		Log.e("modul", intent.getAction());
		if (intent.getAction() == null) {
			return;
		}
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences.Editor ezanvaktiEditor = ayarlar.edit();

			// Alarms do not survive a reboot, so a mode still active ends here: the ringer is
			// restored as the lost "don" alarm would have done, and the active flag is cleared.
			if (ayarlar.getBoolean("namazdayim", false) && ayarlar.getBoolean("namazdayimsessiz", true)) {
				restoreRingerMode(ayarlar, context);
			}
			ezanvaktiEditor.putBoolean("namazdayim", false);
			ezanvaktiEditor.apply();

		} else if (intent.getAction().equals("com.draverio.namazdayim.Kapat")) {
			SharedPreferences.Editor ezanvaktiEditor = ayarlar.edit();

			try {
				if (ayarlar.getBoolean("namazdayimsessiz", true)) {
					restoreRingerMode(ayarlar, context);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			ezanvaktiEditor.putBoolean("namazdayim", false).apply();
			context.sendBroadcast(new Intent("com.draverio.namazdayim.Pasif"));
			context.sendBroadcast(new Intent(updatewidgetn.ACTION_WIDGET_UPDATE).setClass(context, updatewidgetn.class));
			try {
				if (Build.VERSION.SDK_INT > 25) {
					LocalBroadcastHub.getInstance(context).sendBroadcast(new Intent("com.draverio.namazdayim.Pasif").setClass(context, AtSalahService.class));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (intent.getAction().equals("com.draverio.namazdayim.don")) {
			// The default of true means a missing flag still counts as active. A cleared flag, as
			// after a widget tap ended the mode early, makes the late alarm do nothing.
			if (!ayarlar.getBoolean("namazdayim", true)) {
				return;
			}
			try {
				// On API 26 and up the service also gets "Pasif" through LocalBroadcastHub.
				if (Build.VERSION.SDK_INT > 25) {
					LocalBroadcastHub.getInstance(context).sendBroadcast(new Intent("com.draverio.namazdayim.Pasif").setClass(context, AtSalahService.class));

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("receiver_broadcast", "OK");

			ayarlar.edit().putBoolean("namazdayim", false).apply();
			context.sendBroadcast(new Intent("com.draverio.namazdayim.Pasif"));
			Intent widgetUpdate = new Intent(context, updatewidgetn.class);
			widgetUpdate.setAction(updatewidgetn.ACTION_WIDGET_UPDATE);
			
			context.sendBroadcast(widgetUpdate);
			if (ayarlar.getBoolean("namazdayimsessiz", true)) {
				restoreRingerMode(ayarlar, context);
			}
		}
	}
	
	/**
	 * Index from the four-entry list: 0 restores the saved mode (normal if none), 1 sets normal,
	 * 2 sets vibrate, anything else sets silent.
	 */
	public final void restoreRingerMode(SharedPreferences ayarlar, Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try {

			// Written from DialogActivity's mode list position. A missing value falls back to 0,
			// the previous mode.
			int namazdayimsonra = ayarlar.getInt("namazdayimsonra", 0);

			// Only the previous and the normal mode get the saved ring volume back
			switch (namazdayimsonra) {
			case 0:
				// namazdayimses holds the ringer mode read just before the silence was applied.
				audioManager.setRingerMode(ayarlar.getInt("namazdayimses", AudioManager.RINGER_MODE_NORMAL));
				break;
			case 1:
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				break;
			case 2:
				audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				return;
			default:
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				return;
			}

			// Sets the ring volume saved at start, or 3 if none was saved. Flags of 0 show no
			// volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_RING, ayarlar.getInt("oncekivolume", 3), 0);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
