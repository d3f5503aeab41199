/*
 * Lets the user pick a file and imports device profiles from it into the device database. Once
 * storage access is granted, listImportFiles fills a list whose item click passes a URI string to
 * importFromUri. Storage access comes from a runtime permission below API 29, or else from the
 * storage-access helper. importFromUri runs the format readers in turn, each writing its result
 * into the shared entries list, and the first that reports success wins. A non-empty result is
 * confirmed in a dialog. saveImport then renames clashing entries, numbers them from the
 * database's next index and saves them.
 */
package com.lanvolio.standalone.scene.device;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.config.Localizer;
import app.device.DeviceInfo;
import app.diagnostics.BitmapLoader;
import app.diagnostics.DebugMode;
import app.diagnostics.DisplayInfo;
import app.diagnostics.FileUtils;
import app.menu.DeviceMenuAdapter;

import androidx.documentfile.provider.DocumentFile;

import com.emw.arnix.R;
import com.lanvolio.standalone.utils.BaseActivity;
import com.lanvolio.standalone.utils.DeviceShareCodec;
import com.lanvolio.standalone.utils.SafStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ImportDevice extends BaseActivity {

    /**
     * Supplies the URI strings shown in the list; a fresh adapter is built each time
     * listImportFiles runs.
     */
    private DeviceMenuAdapter adapter = null;
    /**
     * Result of the latest parse, shared by every reader, importFromUri and saveImport. Null means
     * no reader produced a list; an empty list means the file was read but held no devices.
     */
    private List<DeviceInfo> entries = null;

    /**
     * import device list from json string.
     */
    private boolean importJson(DocumentFile dd) {
        // Succeeds only when the file can be read and the JSON parser returns a non-null list; an
        // unreadable file leaves entries as importFromUri left it.
        if(dd != null && dd.exists()) {
            String json = GlobalVars.getHelper(getBaseContext()).readText(getBaseContext(), dd);

            if(json != null) {
                entries = DeviceShareCodec.parseJsonDeviceList(json);
            }

            return entries != null;
        }

        return false;
    }

    /**
     * list import files
     */
    private void listImportFiles() {
        adapter = new DeviceMenuAdapter(getBaseContext());
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Items are URI strings; an item starting with "+" starts no import.
                String uri = (String)adapter.getItem(i);

                //import from file
                if (!uri.startsWith("+")) {
                    importFromUri(uri);
                }
            }
        });
    }

    /**
     * import p2p ID from *.dns (one line one ID)
     */
    private boolean importP2p(DocumentFile d) {
        if(d == null || !d.exists()) {
            return false;
        }

        String filename = d.getName();

        if (filename == null) {
            return false;
        }
        if (!BitmapLoader.getFileExtension(filename).equals("dns")) {
            return false;
        }

        // Drops the four characters of ".dns", so "cams.dns" becomes "cams", which is used as a
        // name prefix.
        filename = filename.substring(0, filename.length() - 4);
        String dns = GlobalVars.getHelper(getBaseContext()).readText(getBaseContext(), d);

        if(dns == null) {
            return false;
        }

        String[] lines = dns.split("\n");
        entries = new ArrayList<>();

        for(String line : lines) {
            // Quotes are removed, so a line "ABC123" in quotes inside cams.dns gives name "cams -
            // ABC123", address ABC123, port 0 and magicIp set.
            line = line.trim().replaceAll("\"", "");

            if(line.isEmpty()) {
                continue;
            }

            DeviceInfo info = new DeviceInfo();
            info.name = filename + " - " + line;
            info.address = line;
            info.port = 0;
            info.magicIp = true;
            entries.add(info);
        }

        // True even when no line held an ID; importFromUri then shows the empty-import message for
        // the empty list.
        return true;
    }

    /**
     * show import dialog
     */
    private void showImportDialog() {
        String title = Localizer.translate("l10n_info");
        String message = Localizer.format("l10n_possible_import", entries.size());

        new AlertDialog.Builder(ImportDevice.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Localizer.translate("l10n_import"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Saving comes before finish so the RESULT_OK set by saveImport reaches
                        // the caller; if saveImport stops on a bad index, the screen still closes
                        // without that result.
                        saveImport();
                        finish();
                    }
                })
                .setNegativeButton(Localizer.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; the list stays open so another file can
                        // be picked.
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * show permission required dialog.
     */
    private void showPermissionDialog() {
        // Not cancelable, so the only way on is the storage request, whose answer arrives in
        // onActivityResult.
        new AlertDialog.Builder(ImportDevice.this)
                .setTitle(Localizer.translate("l10n_permission_title"))
                .setMessage(Localizer.translate("l10n_permission_saf"))
                .setPositiveButton(Localizer.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GlobalVars.getHelper(getBaseContext()).requestStorageAccess(ImportDevice.this);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // storage access request
        if (requestCode == SafStorage.RC_SAF_PERMISSION) {
            if(GlobalVars.getHelper(getBaseContext()).onActivityResult(getBaseContext(), requestCode, resultCode, resultData)) {

                //list import files
                listImportFiles();
            }
            else {
                DisplayInfo.showToast(getBaseContext(), Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
                // Without access nothing can be listed, so the screen closes.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DisplayInfo.setStatusBarColorRes(this, R.color.indicator_color_light);

        TextView tv = findViewById(R.id.title_text);
        tv.setText(Localizer.translate("l10n_import_device"));

        ImageButton iButton = findViewById(R.id.close_btn);
        iButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //request storage permission (SAF access for Android API29 or above)
        SafStorage helper = GlobalVars.getHelper(getBaseContext());

        // Below API 29 the runtime write permission is asked through BaseActivity and answered in
        // onPermissionResult. From 29 on, the list shows at once when the helper's working
        // directory is writable; otherwise the user is asked to grant access first.
        if (Build.VERSION.SDK_INT < 29) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            String msg = Localizer.translate("l10n_permission_desc_import");
            requestPermission(permission, msg, "permissionStorage");
        } else if (helper.isWorkingDirWritable()) {
            listImportFiles();
        } else {
            showPermissionDialog();
        }
    }

    /**
     * import device from *.dns file.
     */
    private boolean importDns(DocumentFile d) {
        if(d == null || !d.exists()) {
            return false;
        }

        String filename = d.getName();

        if (filename == null) {
            return false;
        }
        if (!BitmapLoader.getFileExtension(filename).equals("dns")) {
            return false;
        }

        filename = filename.substring(0, filename.length() - 4);
        String dns = GlobalVars.getHelper(getBaseContext()).readText(getBaseContext(), d);

        if(dns == null) {
            return false;
        }

        // each line: hex id, "1", "A", IP address

        String[] lines = dns.split("\n");
        entries = new ArrayList<>();

        for(String line : lines) {
            try {
                String pattern = "^([0-9A-Fa-f]+)\\s+1\\s+A\\s+([0-9.]+)$";
                Pattern r = Pattern.compile(pattern);

                String s = line.trim();
                Matcher m = r.matcher(s);
                // Lines that do not match, blank ones included, are skipped without ending the
                // loop.
                if(!m.matches()) {
                    continue;
                }

                DeviceInfo info = new DeviceInfo();
                try {
                    info.name = "DNS - " + m.group(2);
                    info.address = m.group(1) + "." + filename;
                    info.fillEmptyFields();
                    entries.add(info);
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                    continue;
                }
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            }
        }

        // A file with no DNS line is left to the P2P reader, which reads the same extension.
        return !entries.isEmpty();
    }

    @Override
    protected void onPermissionResult(String permission, boolean success) {
        // Only the write permission is handled here; a denial closes the screen, as on the API 29
        // path.
        if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            if(success) {
                listImportFiles();
            }
            else {
                DisplayInfo.showToast(getBaseContext(), Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
                finish();
            }
        }
    }

    /**
     * import device from old Android database
     */
    private boolean importOldDb(DocumentFile dd) {
        if(dd == null || !dd.exists()) {
            return false;
        }

        SafStorage helper = GlobalVars.getHelper(getBaseContext());
        // The database loader takes a file path, so the document is first copied into the external
        // cache directory. With no cache directory or a failed copy, this format is rejected.
        File dir = getExternalCacheDir();

        if(dir != null) {
            String filePath = dir.getAbsolutePath() + File.separator + "temp.db";
            boolean copySuccess = helper.copyDocumentToFile(getBaseContext(), dd, filePath);

            if(copySuccess) {
                entries = DeviceDatabase.loadServers(filePath);

                //remove temp DB
                if(FileUtils.deleteFile(filePath)) {
                    FileUtils.deleteFile(filePath + ".corrupt");
                    FileUtils.deleteFile(filePath + "-journal");
                }

                return entries != null;
            }
        }

        return false;
    }

    /**
     * import list of device profile from file.
     */
    private void importFromUri(String uri) {
        // The previous result is cleared and dropped so a failed import cannot show entries from
        // an earlier file.
        if(entries != null) {
            entries.clear();
        }

        entries = null;
        Uri u = Uri.parse(uri);
        DocumentFile dd = SafStorage.findDocumentFromUri(getBaseContext(), u);

        // Readers are tried in this order and the first returning true wins. DNS must come before
        // P2P because both accept .dns files and the P2P reader takes any non-blank line.
        if(importOldDb(dd)) {
            Log.v("3R_ImportDev", "Import from old DB");
        }
        else if(importJson(dd)) {
            Log.v("3R_ImportDev", "Import from JSON");
        }
        else if(importCms(dd)) {
            Log.v("3R_ImportDev", "Import from CMS");
        }
        else if(importDns(dd)) {
            Log.v("3R_ImportDev", "Import from DNS");
        }
        else if(importP2p(dd)) {
            Log.v("3R_ImportDev", "Import from P2P");
        }

        // After the chain, null means no reader understood the file, which gives the
        // unsupported-format message below.
        if(entries != null) {
            if(entries.isEmpty()) {
                //Empty input
                DisplayInfo.showToast(getBaseContext(), Localizer.translate("l10n_empty_import"), Toast.LENGTH_SHORT);
            }
            else {
                showImportDialog();
            }
        }
        else {
            //unsupported file format
            DisplayInfo.showToast(getBaseContext(), Localizer.translate("l10n_unsupport_import"), Toast.LENGTH_SHORT);
        }
    }

    /**
     * save imported device profiles
     */
    private void saveImport() {
        // A negative index is taken as a database error, and nothing is saved.
        int index = DeviceDatabase.getNextIndex(); //start index

        if(index < 0) {
            //error
            DisplayInfo.showToast(getBaseContext(), Localizer.translate("l10n_error"), Toast.LENGTH_SHORT);
            return;
        }

        for (DeviceInfo info : entries)
        {
            // Renaming is skipped for lists of 100 or more entries, whose names are saved
            // unchanged; each rename rescans all profiles and entries.
            if(entries.size() < 100) {
                // Runs before deviceIndex is set, so the entry under check is not yet counted
                // among the processed ones.
                info.name = uniqueName(info);
            }

            // deviceIndex doubles as a marker that an entry has been processed. uniqueName
            // compares only against entries whose deviceIndex is above zero.
            info.deviceIndex = index; //start index
            // Index and sort order both count up from the start index; for example, start 5 with
            // three entries gives 5, 6 and 7.
            info.deviceSort = index; //start index
            info.fillEmptyFields();
            index++;
        }

        //save list
        DeviceDatabase.saveDevices(entries);
        // The in-memory profile list is reloaded from the database so later uniqueName calls
        // compare against the saved devices.
        GlobalVars.setProfiles(DeviceDatabase.getDevices());
        setResult(RESULT_OK);
    }

    /**
     * this method is used to import device list from CMS export file
     */
    private boolean importCms(DocumentFile dd) {
        if(dd == null || !dd.exists()) {
            return false;
        }

        // Re-reads the file and tries the CMS parser; as with JSON, success means a non-null list.
        String json = GlobalVars.getHelper(getBaseContext()).readText(getBaseContext(), dd);

        if(json != null) {
            entries = DeviceShareCodec.parseCmsExport(json);
        }

        return entries != null;
    }

    /**
     * fetch unique device name.
     */
    private String uniqueName(DeviceInfo newDev) {
        newDev.fillEmptyFields();

        //check no duplicate dev
        String name = newDev.name;
        // Suffixes start at (2) and keep counting across both loops; each candidate is built from
        // the original name, not from the last candidate.
        int inc = 2;

        for (int r = 0; r < GlobalVars.getProfiles().size(); r++)
        {
            DeviceInfo aServ = GlobalVars.getProfiles().get(r);

            if (DebugMode.debugMode) {
                Log.v("3R_ImportDev", "compare registered with " + aServ.name);
            }

            if (name.equalsIgnoreCase(aServ.name) ) {
                name = newDev.name + " (" + inc++ + ")";
                // After a clash the loop restarts, since the new name could match an earlier
                // profile. With profiles "Cam" and "Cam (2)", "Cam" becomes "Cam (2)", then after
                // the rescan "Cam (3)"; the match ignores case.
                r = -1; //rescan from the first profile
            }
        }
        // Also checks against entries of this import that already have an index, so two entries
        // with one name in the same file end up with different names.
        for (int n = 0; n < entries.size(); n++)
        {
            DeviceInfo aServ = entries.get(n);

            if(aServ.deviceIndex <= 0) {
                continue;
            }

            if (name.equalsIgnoreCase(aServ.name)) {
                name = newDev.name + " (" + inc++ + ")";
                n = -1; //rescan from the first entry
            }
        }

        return name;
    }
}
