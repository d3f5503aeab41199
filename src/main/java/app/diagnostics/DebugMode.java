/*
 * Holds the process-wide flags debugMode, which Converter reads to decide whether to log, and
 * developerMode, along with the ways to switch them and export diagnostics. The flags come from a
 * debug.txt file via loadDebugSettings or from a hidden dialog. DebugTouchListener opens that
 * dialog after repeated taps on a view wired up with attachDebugTrigger. Only setDebugMode stores
 * its flag in the "settings" preferences. The dialog's commands call exportLog and
 * exportDebugInfo, which write logcat output, preferences and the database into the app's external
 * "debug" directory.
 */
package app.diagnostics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import app.config.GlobalVars;

public class DebugMode {

    public static boolean debugMode;
    /**
     * Set by loadDebugSettings and the "super" command, but this class never persists it.
     */
    public static boolean developerMode;

    /**
     * The static flag changes at once, while apply() writes the preference asynchronously without
     * blocking the caller.
     */
    public static void setDebugMode(Context context, boolean mode) {
        DebugMode.debugMode = mode;
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean("debugMode", mode);
        editor.apply();
    }

    /**
     * Checks only for a file inside a hidden ".3rglobal" folder at the external storage root;
     * nothing is read.
     */
    public static boolean externalFileExists(String fileName) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + ".3rglobal" + File.separator + fileName;
        File file = new File(path);
        return file.exists();
    }

    /**
     * Parses INI-style lines. Blank lines and lines starting with ';' are skipped, and only
     * key=value lines under a header naming the app's package take effect. Keys match
     * case-insensitively and values go through Converter.parseBoolean, so "Debug = 1" turns debug
     * mode on, and a later duplicate key overrides an earlier one. Returns true when debug, super
     * or dnsimport was seen, even if its value switched the feature off.
     */
    public static boolean loadDebugSettings(Context context) {
        List<String> lines = GlobalVars.getHelper(context).readLines(context, "debug.txt");
        if (lines == null || lines.isEmpty()) {
            return false;
        }
        Log.i("DS_Debug", "External setting file exist!");

        boolean keyFound = false;
        boolean inSection = false;

        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith(";")) {
                continue;
            }
            else if (line.startsWith("[")) {
                // Removes every bracket, so a header that lacks its closing bracket still matches.
                line = line.replaceAll("[\\[\\]]", "");
                inSection = (line.equals(context.getPackageName()));
                continue;
            }
            if (!inSection) {
                continue;
            }
            // Splitting at the first '=' only lets a value contain '=' itself. Lines without '='
            // are ignored.
            String[] kv = line.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            String key = kv[0].trim().toLowerCase();
            String val = kv[1].trim();

            switch (key) {
                case "debug":
                    Log.v("DS_Debug", "Enable " + key + ": " + val);
                    DebugMode.debugMode = Converter.parseBoolean(val);
                    keyFound = true;
                    break;
                case "super":
                    Log.v("DS_Debug", "Enable " + key + ": " + val);
                    DebugMode.developerMode = Converter.parseBoolean(val);
                    keyFound = true;
                    break;
                case "dnsimport":
                    Log.v("DS_Debug", "Enable " + key + ": " + val);
                    GlobalVars.setDnsImportSupported(Converter.parseBoolean(val));
                    keyFound = true;
                    break;
            }
        }

        return keyFound;
    }

    /**
     * "logcat -d" dumps the current log buffer and exits. Its output stream is handed to
     * FileUtils.saveStream as export.log. Returns quietly if the directory is unavailable or the
     * command cannot start.
     */
    public static void exportLog(Context context) {
        File externalStorage = context.getExternalFilesDir("debug");
        if (externalStorage == null || !externalStorage.exists()) {
            Log.w("DS_Debug", "Failed to export log: external file directory not found");
            return;
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        String logPath = externalStorage.getAbsolutePath() + "/export.log";
        FileUtils.saveStream(process.getInputStream(), logPath);
    }

    /**
     * text must not be null, because the length check runs outside the try. Exactly seven matching
     * characters make substring(8) throw, which is caught and gives null. Eight characters give
     * "".
     */
    public static String extractCommandValue(String text) {
        if (text.length() < 7) {
            return null;
        }
        try {
            // Only input starting with the expected 7-character prefix is accepted
            if (text.substring(0, 7).hashCode() == 1441665452) {
                return text.substring(8).trim();
            }
        }
        catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces any earlier touch listener on the view. The default listener declines every
     * command, leaving all of them to the built-in set.
     */
    public static void attachDebugTrigger(View view, DebugTouchListener listener) {
        if (listener == null) {
            view.setOnTouchListener(new DebugTouchListener() {
                @Override
                public boolean onCommand(String command) {
                    return false;
                }
            });
        } else {
            view.setOnTouchListener(listener);
        }
    }

    /**
     * Counts finger lifts on its view and shows a command dialog on the twelfth. Subclasses see
     * each command first through onCommand.
     */
    public abstract static class DebugTouchListener implements View.OnTouchListener {

        /**
         * Kept per instance and not reset by elapsed time. It returns to 0 each time the dialog
         * opens.
         */
        int tapCount = 0;

        /**
         * Receives the value from extractCommandValue. Returning false hands it to the built-in
         * commands log, db, debug and super.
         */
        public abstract boolean onCommand(String command);

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_UP events count, and the comparison sees the value before the increment.
            // Lifts 1 to 11 raise it from 0 to 11, and the twelfth sees 11 > 10 and opens the
            // dialog.
            if (event.getAction() == MotionEvent.ACTION_UP && this.tapCount++ > 10) {
                this.tapCount = 0;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = (int) DisplayInfo.dpToPx(20);
                layoutParams.leftMargin = (int) DisplayInfo.dpToPx(20);
                layoutParams.rightMargin = (int) DisplayInfo.dpToPx(20);
                final EditText input = new EditText(
                        new ContextThemeWrapper(view.getContext(), android.R.style.Theme_DeviceDefault_Light));
                input.setPrivateImeOptions("defaultInputmode=english;");
                input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                input.setSingleLine();
                FrameLayout container = new FrameLayout(view.getContext());
                container.addView(input, layoutParams);
                new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(), android.R.style.Theme_DeviceDefault_Light))
                        .setTitle("Debug mode")
                        .setView(container)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Input without the expected prefix, or with nothing after it,
                                // clears both flags and persists debug mode as false.
                                String command = DebugMode.extractCommandValue(input.getText().toString().trim());
                                if (command == null || command.isEmpty()) {
                                    DebugMode.developerMode = false;
                                    DebugMode.setDebugMode(input.getContext(), false);
                                    DisplayInfo.showToast(input.getContext(), "User mode", Toast.LENGTH_SHORT);
                                }
                                else if (!onCommand(command)) {
                                    switch (command) {
                                        case "log":
                                            DebugMode.exportLog(input.getContext());
                                            DisplayInfo.showToast(input.getContext(), "Log exported", Toast.LENGTH_SHORT);
                                            break;
                                        case "db":
                                            DebugMode.exportDebugInfo(input.getContext());
                                            DisplayInfo.showToast(input.getContext(), "DB exported", Toast.LENGTH_SHORT);
                                            break;
                                        case "debug":
                                            DebugMode.setDebugMode(input.getContext(), true);
                                            DisplayInfo.showToast(input.getContext(), "Debug mode", Toast.LENGTH_SHORT);
                                            break;
                                        case "super":
                                            // Unlike "debug", this sets only the static flag and
                                            // does not persist it.
                                            DebugMode.developerMode = true;
                                            DisplayInfo.showToast(input.getContext(), "Developer mode", Toast.LENGTH_SHORT);
                                            break;
                                    }
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            // Returning true consumes every touch, so the view's own click and scroll handling
            // never receives these events.
            return true;
        }
    }

    /**
     * Copies the "settings" preferences file and database.db into the external "debug" directory
     * as export.xml and export.db. The preferences path is relative to the files directory. If no
     * file is there, a plain "key: value" listing is written instead, so export.xml is not XML in
     * that case.
     */
    public static void exportDebugInfo(Context context) {
        File externalStorage = context.getExternalFilesDir("debug");
        if (externalStorage == null || !externalStorage.exists()) {
            Log.w("DS_Debug", "Failed to export debug info: external file directory not found");
        } else {
            String prefFile = context.getFilesDir() + "/../shared_prefs/settings.xml";
            String exportPrefFile = externalStorage.getAbsolutePath() + "/export.xml";
            if (new File(prefFile).exists()) {
                FileUtils.copyFile(prefFile, exportPrefFile);
            } else {
                SharedPreferences sharedPre = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                StringBuilder builder = new StringBuilder("Shared preference: settings\n\n");
                for (Map.Entry<String, ?> entry : sharedPre.getAll().entrySet()) {
                    builder.append(entry.getKey()).append(": ").append(entry.getValue().toString()).append("\n");
                }
                Log.i("DS_Debug", "Shared preference file not found");
                Log.v("DS_Debug", builder.toString());
                try (FileOutputStream outputStream = new FileOutputStream(exportPrefFile)) {
                    outputStream.write(builder.toString().getBytes());
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String exportDBPath = externalStorage.getAbsolutePath() + "/export.db";
            String dbPath = context.getDatabasePath("database.db").getAbsolutePath();
            FileUtils.copyFile(dbPath, exportDBPath);
        }
    }
}
