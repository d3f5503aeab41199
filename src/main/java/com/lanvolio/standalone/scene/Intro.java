/*
 * Runs the startup screen, which opens Main only after two independent conditions hold: a launch
 * delay has passed and the device list step has finished. onResume posts a list check after 100 ms
 * and a launch message after 1000 ms to the same handler. The list check takes the stored devices
 * if any, and otherwise starts a one-time import. That import first gets storage access, through a
 * runtime permission below Android 10 and a folder grant from Android 10 on, then copies a
 * data.db3 database to the cache and reads devices from it. Every import outcome, including
 * refusal, a missing file or a declined dialog, sets deviceListLoaded and calls tryStartMain, so
 * startup never waits on the list forever.
 */
package com.lanvolio.standalone.scene;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.config.Localizer;
import app.config.ServerConfig;
import app.config.SettingsStore;
import app.device.DeviceInfo;
import app.diagnostics.DebugMode;
import app.diagnostics.DisplayInfo;
import app.diagnostics.FileUtils;
import app.diagnostics.PermissionUtils;

import androidx.documentfile.provider.DocumentFile;

import com.emw.arnix.R;
import com.lanvolio.standalone.utils.BaseActivity;
import com.lanvolio.standalone.utils.SafStorage;

import java.io.File;
import java.util.List;

public class Intro extends BaseActivity
{
    /**
     * Set once the list step has ended, whether devices were found, imported, declined or storage
     * was missing; it is one of the two conditions tryStartMain waits for.
     */
    private boolean deviceListLoaded = false;
    /**
     * Set when an import starts, so a check posted by a later resume (for example on return from
     * the folder picker) does not start a second import while the first is still pending.
     */
    private boolean deviceListRequested = false;
    /**
     * Set by the delayed launch message, so Main opens no sooner than the launch delay even when
     * the list is ready at once.
     */
    private boolean timerElapsed = false;
    /**
     * Created in onCreate, before the first onResume uses it.
     */
    private Handler startupHandler = null;

    private void initStartupHandler()
    {
        startupHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // Both codes are posted only from onResume. Returning false at the end lets the
                // Handler's own handleMessage run as well, which is empty for a plain Handler.
                switch (msg.what)
                {
                    // launch delay elapsed
                    case 46107648:
                    {
                        timerElapsed = true;
                        tryStartMain();
                        break;
                    }

                    // check the stored device list
                    case 46107649:
                    {
                        // onResume posts this check again, also on the return from the folder
                        // picker or a permission screen, so a list already loaded or an import
                        // under way must not be handled twice.
                        if (deviceListLoaded || deviceListRequested)
                        {
                            Log.v("3R_Intro", "Ignore device list");
                            break;
                        }

                        // hasDevices also publishes the stored list to GlobalVars, so tryStartMain
                        // can pick a current profile from it.
                        if (hasDevices())
                        {
                            deviceListLoaded = true;
                            tryStartMain();
                            break;
                        }

                        // Set before the import starts, because the import may finish much later,
                        // through a dialog, a permission result or an activity result.
                        deviceListRequested = true;
                        startDeviceImport();
                        break;
                    }

                    default:
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Runs once storage access is in place. A list found in the working directory is saved at
     * once. A list found only in the second file set waits for the user's answer. Every other
     * outcome ends the list step with nothing imported.
     */
    private void loadDeviceList()
    {
        File extDir = Environment.getExternalStorageDirectory();
        if (extDir == null || !extDir.exists())
        {
            // With no external storage there is nothing to import, so startup goes on with
            // whatever list hasDevices published.
            Log.w("3R_Intro", "External storage not found!");

            deviceListLoaded = true;
            tryStartMain();
            return;
        }

        SafStorage helper = GlobalVars.getHelper(getBaseContext());

        DocumentFile[] files = helper.listWorkingDir();
        List<DeviceInfo> list = readDevicesFromDb(files);
        if (list == null || list.isEmpty())
        {
            // The second file set is searched only when this resource flag is true.
            if (getResources().getBoolean(R.bool.load_mr_patrol_db))
            {
                DocumentFile[] mrFiles = helper.listMrPatrolFiles();
                List<DeviceInfo> newList = readDevicesFromDb(mrFiles);
                if (newList != null && !newList.isEmpty())
                {
                    if (DebugMode.debugMode)
                    {
                        Log.v("3R_Intro", newList.size() + " device(s) found from Mr.Patrol DB");
                    }
                    // deviceListLoaded stays false until the dialog is answered, which holds Main
                    // back even after the timer has fired.
                    askImportMrPatrol(newList);
                }
                else
                {
                    if (DebugMode.debugMode)
                    {
                        Log.v("3R_Intro", "Empty device list");
                    }

                    deviceListLoaded = true;
                    tryStartMain();
                }
            }
            else
            {
                if (DebugMode.debugMode)
                {
                    Log.v("3R_Intro", "Empty device list");
                }

                deviceListLoaded = true;
                tryStartMain();
            }
        }
        else
        {
            if (DebugMode.debugMode)
            {
                Log.v("3R_Intro", list.size() + " device(s) found from old DB");
            }

            saveDeviceList(list);
            deviceListLoaded = true;
            tryStartMain();
        }
    }

    /**
     * Both buttons end the list step, and only the positive one saves the list. The dialog cannot
     * be cancelled, so one button must be pressed before Main can open.
     */
    private void askImportMrPatrol(final List<DeviceInfo> list)
    {
        String title = Localizer.translate("l10n_info");
        String msg = Localizer.translate("l10n_import_from_mr_patrol");
        new AlertDialog.Builder(Intro.this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(Localizer.translate("l10n_yes"), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    saveDeviceList(list);
                    deviceListLoaded = true;
                    tryStartMain();
                }
            })
            .setNegativeButton(Localizer.translate("l10n_no"), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    deviceListLoaded = true;
                    tryStartMain();
                }
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Renumbers the devices from 1 in list order before storing each one, whatever index they came
     * with. For example, a list of three gets indexes 1, 2 and 3. The list then becomes the
     * profile set that tryStartMain reads.
     */
    private void saveDeviceList(List<DeviceInfo> list)
    {
        int size = list.size();
        for (int n=0; n<size; n++)
        {
            DeviceInfo info = list.get(n);
            info.deviceIndex = n + 1;

            DeviceDatabase.saveDevice(info);
        }

        GlobalVars.setProfiles(list);
    }

    /**
     * Returns null when the listing is null, no entry is named data.db3, that entry is not a file,
     * the cache directory is missing or the copy fails. Otherwise it returns what loadServers
     * reads. The document is copied to a plain path in the cache because loadServers takes a file
     * path.
     */
    private List<DeviceInfo> readDevicesFromDb(DocumentFile[] docs)
    {
        List<DeviceInfo> ret = null;

        if (docs == null)
        {
            return ret;
        }

        DocumentFile dbFile = null;
        // Only the first entry named exactly data.db3 is used.
        for (DocumentFile doc : docs)
        {
            String baseName = doc.getName();
            if ("data.db3".equals(baseName))
            {
                dbFile = doc;
                break;
            }
        }

        if (dbFile == null)
        {
            return ret;
        }
        if (!dbFile.isFile())
        {
            return ret;
        }

        SafStorage helper = GlobalVars.getHelper(getBaseContext());

        File tmpDir = getExternalCacheDir();
        if (tmpDir == null || !tmpDir.exists())
        {
            return ret;
        }


        String tempPath = tmpDir.getAbsolutePath() + File.separator + "temp.db";
        if (helper.copyDocumentToFile(getBaseContext(), dbFile, tempPath))
        {
            ret = DeviceDatabase.loadServers(tempPath);
            // The side files next to the copy are removed only when the copy itself was deleted.
            if (FileUtils.deleteFile(tempPath))
            {
                FileUtils.deleteFile(tempPath + ".corrupt");
                FileUtils.deleteFile(tempPath + "-journal");
            }
        }

        return ret;
    }

    /**
     * Picks the index into ServerConfig.hosts. A stored p2pServerIndex always wins. Without one,
     * the index is 0, or the last host once the loadDeviceVeryFirst key exists at all, whatever
     * its value. For example, with four hosts, the key present and no stored index, index 3 is
     * used.
     */
    private void selectServer()
    {
        SharedPreferences pref = SettingsStore.getPreferences(getBaseContext());
        int defaultIndex = 0;
        if (pref.contains("loadDeviceVeryFirst"))
        {
            defaultIndex = ServerConfig.hosts.length - 1;
        }
        int index = pref.getInt("p2pServerIndex", defaultIndex);

        GlobalVars.setServerIndex(index);
    }

    /**
     * Registers the database with the session and publishes the stored list, even when it is
     * empty. Returns true when devices are stored, or when loadDeviceVeryFirst was set by an
     * earlier import attempt. After the first attempt, later launches therefore skip the import
     * even when it found nothing.
     */
    private boolean hasDevices()
    {
        DeviceDatabase db = DeviceDatabase.getInstance(getBaseContext());
        if (app != null)
        {
            app.addSessionObject(db);
        }

        List<DeviceInfo> list = DeviceDatabase.getDevices();
        GlobalVars.setProfiles(list);

        SharedPreferences pref = SettingsStore.getPreferences(getBaseContext());
        boolean loadDeviceVeryFirst = pref.getBoolean("loadDeviceVeryFirst", false);

        return (list != null && !list.isEmpty()) || loadDeviceVeryFirst;
    }

    private void showStoragePermissionDialog()
    {
        String title = Localizer.translate("l10n_permission_title");
        String msg = Localizer.translate("l10n_permission_intro_import");
        new AlertDialog.Builder(Intro.this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(Localizer.translate("l10n_okay"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // onPermissionResult below acts on a result for this permission.
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Localizer.translate("l10n_permission_desc_import"), "permissionStorage");
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onPermissionResult(String pref, boolean ok)
    {
        // Results for any other permission are ignored here.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(pref))
        {
            if (ok)
            {
                loadDeviceList();
            }
            else
            {
                DisplayInfo.showToast(getBaseContext(), Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);

                // A refusal still ends the list step, so startup continues with the list
                // hasDevices published instead of stopping.
                deviceListLoaded = true;
                tryStartMain();
            }
        }
    }

    private void showSafPermissionDialog()
    {
        String title = Localizer.translate("l10n_permission_title");
        String msg = Localizer.translate("l10n_permission_saf");
        new AlertDialog.Builder(Intro.this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(Localizer.translate("l10n_okay"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SafStorage helper = GlobalVars.getHelper(getBaseContext());
                        // onActivityResult handles the answer under SafStorage.RC_SAF_PERMISSION.
                        helper.requestStorageAccess(Intro.this);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The attempt is recorded before access is asked for, so hasDevices returns true on later
     * launches even if access is refused. Below Android 10 the legacy storage permission is
     * checked. From Android 10 on, the helper's working folder must be writable, or a folder grant
     * is requested.
     */
    private void startDeviceImport()
    {
        SettingsStore.getPreferences(getBaseContext())
                .edit()
                .putBoolean("loadDeviceVeryFirst", true)
                .apply();

        SafStorage helper = GlobalVars.getHelper(getBaseContext());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            if (PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                loadDeviceList();
            }
            else
            {
                showStoragePermissionDialog();
            }
        }
        else if (helper.isWorkingDirWritable())
        {
            loadDeviceList();
        }
        else
        {
            showSafPermissionDialog();
        }
    }

    /**
     * Called from every path that sets either flag, and does nothing until both are set, so
     * whichever finishes last opens Main. The current profile is the one matching the saved
     * latestDeviceIndex, or else the first in the list. For example, a saved value of -1 skips the
     * lookup and takes list.get(0).
     */
    private void tryStartMain()
    {
        if (deviceListLoaded && timerElapsed)
        {
            List<DeviceInfo> list = GlobalVars.getProfiles();
            SharedPreferences pref = SettingsStore.getPreferences(getBaseContext());
            int latestIndex = pref.getInt("latestDeviceIndex", -1);
            DeviceInfo current = null;
            if (latestIndex > 0)
            {
                current = GlobalVars.findProfile(latestIndex);
                GlobalVars.setCurrentProfile(current);
            }
            if (current == null && !list.isEmpty())
            {
                current = list.get(0);
                GlobalVars.setCurrentProfile(current);
            }

            Intent intent = new Intent(getBaseContext(), Main.class);
            startActivity(intent);
            // Finishing the activity keeps the startup screen out of the back stack.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the base class.
        if (requestCode == SafStorage.RC_SAF_PERMISSION)
        {
            SafStorage helper = GlobalVars.getHelper(getBaseContext());
            boolean ok = helper.onActivityResult(getBaseContext(), requestCode, resultCode, data);
            if (ok)
            {
                loadDeviceList();
            }
            else
            {
                String msg = Localizer.translate("l10n_permission_denied");
                DisplayInfo.showToast(getBaseContext(), msg, Toast.LENGTH_SHORT);

                deviceListLoaded = true;
                tryStartMain();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        boolean lightStatusBar = getResources().getBoolean(R.bool.intro_color_white);
        DisplayInfo.setStatusBarColorRes(this, R.color.indicator_color_intro);
        DisplayInfo.setLightStatusBar(this, lightStatusBar);

        // Restore global session
        if (app != null)
        {
            app.restoreSession();

            GlobalVars gv = GlobalVars.getInstance();
            app.addSessionObject(gv);
        }


        // Options, debug settings, locale and server are set here, before onResume posts the
        // checks that may show translated dialogs.
        GlobalVars.loadOptions(getBaseContext());

        if (DebugMode.loadDebugSettings(getBaseContext()))
        {
            DisplayInfo.showToast(getBaseContext(), "DEBUG MODE ENABLED", Toast.LENGTH_LONG);
        }

        Localizer.loadLocale(getApplication());

        selectServer();

        initStartupHandler();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Clearing pending messages first keeps a quick pause and resume from queueing two checks
        // or two launches. Because the delays restart on each resume, Main opens at least a second
        // after the latest resume.
        startupHandler.removeMessages(46107649);
        startupHandler.removeMessages(46107648);
        startupHandler.sendEmptyMessageDelayed(46107649, 100L);
        startupHandler.sendEmptyMessageDelayed(46107648, 1000L);
    }
}
