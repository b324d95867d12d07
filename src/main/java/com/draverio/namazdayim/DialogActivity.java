/*
 * Lets the user set up and start a timed prayer mode. It first sets its language from the region
 * extra and makes sure the phone permissions are held. It then builds a settings form from the
 * "AYARLAR" preferences. The confirm button writes the form back and, if asked, silences or
 * vibrates the ringer after saving the prior mode and ring volume. It also schedules a "don"
 * broadcast to EzanVaktiBootupReceiver that many minutes ahead, which ends the mode, then
 * refreshes the widget, broadcasts "Aktif" and starts AtSalahService. setupDialog runs only after
 * onCreate has set the locale, either directly or from onRequestPermissionsResult.
 */
package com.draverio.namazdayim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.content.ContextPermissions;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DialogActivity extends Activity {

	/**
	 * Region code from the "bolge" extra, 1 when absent. It picks the UI language in onCreate and
	 * the help page in setupDialog.
	 */
	public int selectedRegion = 1;

	/**
	 * Inflates the form and fills it from saved settings. It must run after onCreate has applied
	 * the locale, because the labels come from getString. On API 23 and up it also asks for Do Not
	 * Disturb policy access when that access is missing.
	 */
	@SuppressLint("DefaultLocale")
	public final void setupDialog() {
		setContentView(R.layout.namazdayim_onay_dialog);

		SharedPreferences ayarlar = getSharedPreferences("AYARLAR", MODE_PRIVATE);
        SwitchCompat sessizSwitch = findViewById(R.id.toggleButton1);
		sessizSwitch.setChecked(ayarlar.getBoolean("namazdayimsessiz", true));
		Spinner spinner1 = findViewById(R.id.spinner1);
		// Minute choices are 5, 10, … 120, since entry i shows (i + 1) * 5. A saved duration of 10
		// maps back to index 10 / 5 - 1 = 1.
		String durationLabels[] = new String[24];
		for (int i = 0; i < durationLabels.length; i++) {
			durationLabels[i] = String.format("%d", (i + 1) * 5);
		}
		ArrayAdapter durationAdapter = new ArrayAdapter(this, R.layout.simple_list_item2, durationLabels);
		spinner1.setAdapter(durationAdapter);
		int sure = ayarlar.getInt("namazdayimsure", 10);
		// The saved value is parsed from one of these labels on confirm, so it is a multiple of 5
		// from 5 to 120 and the index stays in range.
		spinner1.setSelection((sure / 5) - 1);
		Spinner spinner2 = findViewById(R.id.spinner2);
		String modeLabels[] = { getString(R.string.nmz1), getString(R.string.nmz2), getString(R.string.nmz3),getString(R.string.nmz4) };
		ArrayAdapter modeAdapter = new ArrayAdapter(this, R.layout.simple_list_item2, modeLabels);

		spinner2.setAdapter(modeAdapter);
		// Position 0 to 3 in the mode list. restoreRingerMode in EzanVaktiBootupReceiver reads
		// this same index when the mode ends.
		int namazdayimsonra = ayarlar.getInt("namazdayimsonra", 0);
		spinner2.setSelection(namazdayimsonra);

        SwitchCompat mesgulSwitch = findViewById(R.id.toggleButton2);
		mesgulSwitch.setChecked(ayarlar.getBoolean("namazdayimmesgul", true));
		if (Build.VERSION.SDK_INT<26) {
			findViewById(R.id.textView9).setVisibility(View.GONE);
		}

		Button button1 = findViewById(R.id.button1);
		Button button2 = findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Confirm saves every field, applies the ringer change, schedules the end alarm and starts
		// the service. Any exception is printed and the screen still closes.
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					SharedPreferences ayarlar = getSharedPreferences("AYARLAR", MODE_PRIVATE);
					SharedPreferences.Editor Editor = ayarlar.edit();
					SwitchCompat sessizSwitch = findViewById(R.id.toggleButton1);
					Editor.putBoolean("namazdayimsessiz", sessizSwitch.isChecked());
					boolean sessiz = sessizSwitch.isChecked();

					SwitchCompat mesgulSwitch = findViewById(R.id.toggleButton2);
					Editor.putBoolean("namazdayimmesgul", mesgulSwitch.isChecked());
					Spinner spinner1 = findViewById(R.id.spinner1);
					// The label text is the minute count itself, so "15" gives 15.
					int sure = Integer.parseInt(spinner1.getSelectedItem().toString());
					Editor.putInt("namazdayimsure", sure);
					Spinner spinner2 = findViewById(R.id.spinner2);
					Editor.putInt("namazdayimsonra", spinner2.getSelectedItemPosition());
					// Marks the mode active and writes the settings so far. The same editor is
					// written again below with the saved ringer state.
					Editor.putBoolean("namazdayim", true).apply();
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// Ringer mode and ring volume are read before any change, so the end of the
					// mode can put them back.
					int mode = audioManager.getRingerMode();
					int oncekivolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
					Log.e("oncekivolume", oncekivolume + "");
					if (sessiz) {
						try {
							// On API 23 and up without Do Not Disturb policy access, the ringer
							// goes to vibrate instead of silent.
							if (Build.VERSION.SDK_INT >= 23) {
								if (isPolicyAccessMissingFor(DialogActivity.this)) {
									audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								} else {
									audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
								}
							} else {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							}
							// These are saved only when the ringer is changed. restoreRingerMode
							// uses them for the previous mode and for the ring volume.
							Editor.putInt("namazdayimses", mode).apply();
							Editor.putInt("oncekivolume", oncekivolume).apply();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Calendar c = Calendar.getInstance();

					// The end time is now plus the chosen minutes: 10 gives 10 * 60 * 1000 =
					// 600000 ms ahead. The 120 minute maximum keeps the product well within int
					// range.
					Date d = new Date();
					d.setTime(d.getTime() + (1000 * 60 * sure));
					c.setTime(d);
					Intent intentarka = new Intent("com.draverio.namazdayim.don");
					intentarka.setClass(DialogActivity.this, EzanVaktiBootupReceiver.class);

					// Request code 445330 with this action and receiver class matches the widget's
					// end alarm. The cancel below therefore clears a pending end alarm set from
					// either place before the new one is scheduled.
					PendingIntent pendingIntentarka = PendingIntent.getBroadcast(DialogActivity.this, 445330, intentarka, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					mgr.cancel(pendingIntentarka);
					if (Build.VERSION.SDK_INT >= 23) {

						 // On API 23 and up an alarm clock entry is used, and its show intent
						 // reopens this screen.
						 mgr.setAlarmClock(new AlarmManager.AlarmClockInfo(c.getTimeInMillis(), PendingIntent.getActivity(DialogActivity.this, 0, new Intent(DialogActivity.this, DialogActivity.class), PendingIntent.FLAG_UPDATE_CURRENT)), pendingIntentarka);
					} else {
						if (Build.VERSION.SDK_INT >= 19) {
							// A window length of 0 asks for delivery at the exact time on API 19
							// to 22.
							mgr.setWindow(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 0, pendingIntentarka);
						} else {
							mgr.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntentarka);
						}
					}


					// commit blocks until the write finishes, so the flag and saved ringer state
					// are stored before the widget and service are notified.
					Editor.commit();

					// The widget redraws with the active icon, and "Aktif" listeners and
					// AtSalahService learn that the mode has started.
					sendBroadcast(new Intent(updatewidgetn.ACTION_WIDGET_UPDATE).setClass(DialogActivity.this, updatewidgetn.class));
					sendBroadcast(new Intent("com.draverio.namazdayim.Aktif"));
					ContextCompat.startForegroundService(DialogActivity.this, new Intent(DialogActivity.this, AtSalahService.class));

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Closes the screen whether or not saving succeeded.
				finish();
			}
		});
		// On API 23 and up, missing Do Not Disturb policy access is asked for up front; without it
		// the confirm step can only vibrate.
		if (Build.VERSION.SDK_INT >= 23) {
			if (isNotificationPolicyAccessDenied()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.notification_permission));
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.tamam), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
							// The settings screen opens only if some activity handles this intent,
							// so devices without one skip it.
							if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
								startActivityForResult(intent, 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				builder.setNegativeButton(getString(R.string.vazgec), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.setTitle("");
				// A failure to show the prompt is ignored, and the form stays usable.
				try {
					alert.show();
				} catch (Exception e) {
				}

			}
		}
		Button button_help = findViewById(R.id.button);
		button_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "";
				// Region 1 gets its own help page and region 4 another. Regions 2 and 3 and any
				// other value share one page.
				switch (selectedRegion) {
				case 1:
					url = "https://www.salahapp.example/namazdayim-modulu/";
					break;
				case 2:
					url = "https://www.salahapp.example/en/at-salah-settings/";
					break;
				case 3:
					url = "https://www.salahapp.example/en/at-salah-settings/";
					break;
				case 4:
					url = "https://www.salahapp.example/id/pengaturan-sholat/";
					break;
				default:
					url = "https://www.salahapp.example/en/at-salah-settings/";
					break;
				}

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

	}

	/**
	 * Reads the region extra and applies its language to the default locale and to this activity's
	 * resources. It then either asks for the phone permissions with request code 1 or builds the
	 * form at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra("bolge")) {
			try {
				// If this read fails, selectedRegion keeps its default of 1.
				selectedRegion = getIntent().getExtras().getInt("bolge", 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			selectedRegion = 1;
		}
		// Codes 1 to 18 each map to one language; any other positive code keeps "tr".
		Locale locale = new Locale("tr");

		// Zero or a negative code leaves the device locale untouched.
		if (selectedRegion > 0) {

			switch (selectedRegion) {
			case 1:
				locale = new Locale("tr");
				break;
			case 2:
				locale = new Locale("en");
				break;
			case 3:
				locale = new Locale("de");
				break;
			case 4:
				locale = new Locale("id");
				break;
			case 5:
				locale = new Locale("nl");
				break;
			case 6:
				locale = new Locale("ms");
				break;
			case 7:
				locale = new Locale("fr");
				break;
			case 8:
				locale = new Locale("ar");
				break;
			case 9:
				locale = new Locale("ur");
				break;
			case 10:
				locale = new Locale("bn");
				break;
			case 11:
				locale = new Locale("zh");
				break;
			case 12:
				locale = new Locale("es");
				break;
			case 13:
				locale = new Locale("ru");
				break;
			case 14:
				locale = new Locale("fa");
				break;
			case 15:
				locale = new Locale("az");
				break;
			case 16:
				locale = new Locale("sq");
				break;
			case 17:
				locale = new Locale("pt");
				break;
			case 18:
				locale = new Locale("sw");
				break;
			}

			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			// Resources are updated before setupDialog calls setContentView, so the layout and
			// strings load in the chosen language.
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
		// Both phone permissions must be held. If either is missing, building the form waits for
		// onRequestPermissionsResult.
		if (ContextPermissions.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || ContextPermissions.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, 1);
		} else {
			setupDialog();
		}

	}

	/**
	 * Static entry used from the confirm listener; it only forwards to the instance check.
	 */
	public static boolean isPolicyAccessMissingFor(DialogActivity activity) {

		return activity.isNotificationPolicyAccessDenied();
	}

	/**
	 * True only on API 23 and up when Do Not Disturb policy access has not been granted. Older
	 * versions have no such access and get false.
	 */
	public final boolean isNotificationPolicyAccessDenied() {
		if (Build.VERSION.SDK_INT >= 23) {
			NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			return !mNotificationManager.isNotificationPolicyAccessGranted();
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {
			// Both permissions must be granted. Any other outcome, including an interrupted request
			// with no results, shows the message and closes the screen.
			if (requestCode == 1 && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				setupDialog();
			} else {
				Toast.makeText(this, "Please give permission to access this functions\n"+
						"Bu özelliği kullanabilmek için uygulamaya telefon ve sms iznini vermeniz gerekmektedir!", Toast.LENGTH_LONG).show();
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
