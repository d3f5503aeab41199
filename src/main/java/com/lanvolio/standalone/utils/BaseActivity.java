/*
 * A base screen class that other activities extend for a shared lifecycle, permission prompts and
 * restarts. `onCreate` gets hold of the application object and sets up a main-thread `handler`.
 * `onResume` checks the session each time and restarts the app through an alarm when that check
 * fails. Permission requests go from `requestPermission` to the dialogs, then through `handler` to
 * `PermissionUtils`, and come back through `onRequestPermissionsResult` to `onPermissionResult`.
 * `touchDisabled` blocks touches and new activity launches from one launch until the screen
 * resumes or gets a result.
 */
package com.lanvolio.standalone.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;

import app.config.Localizer;
import app.config.SettingsStore;
import app.diagnostics.DebugMode;
import app.diagnostics.DisplayInfo;
import app.diagnostics.PermissionUtils;

import com.lanvolio.standalone.scene.Intro;

public abstract class BaseActivity extends Activity {
	protected DSApplication app = null;
	protected AsyncTask task = null;

	protected Handler handler = null;

	/**
	 * Set only by the settings dialog's positive button, so dismissing the dialog opens the app
	 * settings only after that button was pressed.
	 */
	private boolean openSettingsRequested = false;

	private void showSettingsDialog(final String permission, String message) {
		// Reset here so that a press from an earlier dialog cannot trigger a request from this
		// one.
		openSettingsRequested = false;
		new AlertDialog.Builder(this)
				.setTitle(Localizer.translate("l10n_permission_title"))
				.setMessage(message)
				.setPositiveButton(Localizer.translate("l10n_to_setting"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								openSettingsRequested = true;

								dialog.dismiss();
							}
						})
				.setNegativeButton(Localizer.translate("l10n_cancel"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (openSettingsRequested) {
							// Open the app settings, where a denied permission can be granted
							Message msg = Message.obtain();
							msg.what = 43804177;
							msg.obj = permission;
							handler.sendMessage(msg);
						}
					}
				}).show();
	}

	private void initHandler() {
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Messages that arrive after the activity is destroyed are consumed here and never
				// reach a subclass.
				if (isDestroyed()) {
					return true;
				}

				switch (msg.what) {
				case 43804176: // request permission
					final String permission = (String) msg.obj;
					String[] permissions = new String[] { permission };
					PermissionUtils.requestPermissions(BaseActivity.this,
							permissions);
					break;
				case 43804177: // open app settings
					openAppSettings();
					break;
				}
				// This also runs after the built-in cases, so subclasses see every message,
				// including the two codes handled above.
				return handleCustomMessage(msg);
			}
		});
	}

	/**
	 * Stops a second call from scheduling another alarm and exiting twice, since `onCreate` and
	 * `onResume` can both call `restartApp`.
	 */
	private boolean restarting = false;

	public void restartApp() {
		if (restarting) {
			return;
		}
		restarting = true;

		if (DebugMode.debugMode) {
			Log.w("DS_Activity", "Forced restart application!");
		}

		Intent mStartActivity = new Intent(getApplicationContext(),
				Intro.class);
		int mPendingIntentId = 14;
		// `FLAG_CANCEL_CURRENT` with the fixed id 14 replaces any restart intent that is still
		// pending, so only one `Intro` launch fires.
		PendingIntent mPendingIntent = PendingIntent.getActivity(
				getApplicationContext(), mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		if (mgr != null) {
			// `Intro` is started 500 ms after the process exits, going by wall-clock time.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500,
					mPendingIntent);
			if (app != null) {
				app.exitApp(this);
			} else {
				System.exit(0);
			}
		}
	}

	public BaseActivity() {
	}

	protected boolean touchDisabled = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touchDisabled) {
			Log.i("DS_Activity", "Touch disabled");
			// Returning true marks the event as consumed, so no view under this activity receives
			// it.
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the user interact again once a launched activity returns a result.
		touchDisabled = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// If the application is not a `DSApplication`, the cast throws and `app` stays null,
			// so the later null checks skip the session logic.
			app = (DSApplication) getApplication();

			if (!app.acquire()) {
				Log.e("DS_Activity", "Invalid state!!");
				restartApp();
			}
		} catch (Exception e) {
			e.printStackTrace();
			DisplayInfo.init(getApplicationContext());
		}

		initHandler();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app != null) {
			app.release();
		}
		// Any running background task is cancelled with interruption when the screen is destroyed.
		cancelTask();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 41069056) {
			// Only paired entries are reported: with 2 permissions and 1 result, just the first
			// permission reaches `onPermissionResult`.
			int minCount = permissions.length < grantResults.length ? permissions.length
					: grantResults.length;

			for (int i = 0; i < minCount; i++) {
				String permission = permissions[i];
				int rs = grantResults[i];

				if (DebugMode.debugMode) {
					Log.i("DS_Activity",
							permission
									+ " permission "
									+ (rs == PackageManager.PERMISSION_GRANTED ? "granted"
											: "denied"));
				}
				onPermissionResult(permission,
						rs == PackageManager.PERMISSION_GRANTED);
			}
		}
	}

	protected void onPermissionResult(String permission, boolean granted) {
		// Override to set result
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the launch guard, because a launch with request code -1 never calls back
		// `onActivityResult`.
		touchDisabled = false;

		if (app != null) {
			if (!app.hasSession()) {
				Log.e("DS_Activity",
						"Static variable may removed, forced restart app!");
				restartApp();
				return;
			}
			// The application is given this activity only after its session check has passed.
			app.rememberActivity(this);
		}

		if (!Localizer.isLoaded()) {
			restartApp();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Sending every launch through `startActivityForResult` puts plain `startActivity` calls
		// under the same duplicate-launch guard.
		int requestCode = -1;
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (touchDisabled) {
			Log.i("DS_Activity", "Avoid duplicated execute");
			return;
		}
		// Set before launching and cleared in `onResume` or `onActivityResult`, so a double tap
		// cannot open two screens.
		touchDisabled = true;
		super.startActivityForResult(intent, requestCode);
	}

	public void cancelTask() {
		if (task != null) {
			task.cancel(true);
		}
	}

	protected boolean handleCustomMessage(Message msg) {
		return false;
	}

	public void requestPermission(final String permission, String message,
			String key) {
		Context ctx = getBaseContext();
		SharedPreferences preferences = SettingsStore.getPreferences(ctx);

		// `key` records in preferences whether this permission was asked for before, so the system
		// prompt is shown directly only once for each key.
		boolean askedPermission = preferences.getBoolean(key, false);
		int checked = PermissionUtils.checkPermission(this, permission);

		if (checked == PackageManager.PERMISSION_GRANTED) {
			// When the permission is already granted, the result is reported at once and no prompt
			// is shown.
			onPermissionResult(permission, true);
		} else {
			if (!askedPermission) {
				preferences.edit().putBoolean(key, true).apply();

				// The request is posted through `handler` rather than made here, so it runs later
				// on the handler's loop.
				Message msg = Message.obtain();
				msg.what = 43804176;
				msg.obj = permission;
				handler.sendMessage(msg);
			} else if (checked == 1) {
				// Show re-ask dialog
				showRationaleDialog(permission, message);
			} else {
				// Show open settings dialog
				showSettingsDialog(permission, message);
			}
		}
	}

	public void openAppSettings() {
		Intent myAppSettings = new Intent(
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
		myAppSettings.setData(Uri.parse("package:" + this.getPackageName()));
		myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// This goes through the overridden `startActivity`, so the call does nothing while
		// `touchDisabled` is set.
		startActivity(myAppSettings);
	}

	private void showRationaleDialog(final String permission, String message) {
		new AlertDialog.Builder(this)
				.setTitle(Localizer.translate("l10n_permission_title"))
				.setMessage(message)
				.setPositiveButton(Localizer.translate("l10n_okay"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// The request is posted again on every dismissal, whether the user tapped
						// okay or closed the dialog another way.
						Message msg = Message.obtain();
						msg.what = 43804176;
						msg.obj = permission;
						handler.sendMessage(msg);
					}
				}).show();
	}
}
