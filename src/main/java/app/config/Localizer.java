/*
 * Loads quoted key = value string tables for the device locale into one static map, then serves
 * them through translate and format. loadLocale clears the map and layers files from the English
 * base through the language and then the language-country pair, first from raw resources and then
 * from the external files directory, so later files overwrite earlier keys.
 */
package app.config;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.diagnostics.DebugMode;
import app.diagnostics.FileUtils;

import com.lanvolio.standalone.utils.DSApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

public class Localizer {
    private static final HashMap<String, String> strings = new HashMap<>();

    /**
     * True once any file has produced at least one entry.
     */
    public static boolean isLoaded() {
        return !strings.isEmpty();
    }

    public static void loadLocale(Application app) {
        String lang;
        Locale locale;

        // Before Android N only the single deprecated locale field exists; from N on, the first
        // entry of the locale list is the primary one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locale = app.getResources().getConfiguration().locale;
        } else {
            locale = app.getResources().getConfiguration().getLocales().get(0);
        }

        String country = locale.getCountry();
        lang = locale.getLanguage();

        if (DebugMode.debugMode) {
            Log.i("App_Localize", "Current locale: " + lang + "-" + country);
        }

        // Order sets precedence: English base, then language, then language-country, then
        // external files in the same order, each overwriting shared keys, so a region's own
        // strings win over its language's.
        strings.clear();

        // Load default strings
        if (!lang.equals("en")) {
            // Skipped for English because the language step below loads "en" anyway, and loading
            // it twice would only repeat work.
            Localizer.loadRawStrings(app, "en");
        }

        // Try loading from R.raw (language, language-country)
        loadRawStrings(app, lang);
        loadRawStrings(app, lang + "-" + country);

        // Try loading from the external files directory
        loadExternalStrings(app, lang);
        loadExternalStrings(app, lang + "-" + country);

        // Hands the map to the application as a session object when the application is a
        // DSApplication.
        if (app instanceof DSApplication) {
            ((DSApplication)app).addSessionObject(strings);
        }
    }

    private static void loadRawStrings(Context context, String name) {
        // getIdentifier returns 0 when no raw resource has that name, so a missing locale file is
        // silently skipped.
        int resourceId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resourceId != 0) {
            try {
                InputStream stream = context.getResources().openRawResource(resourceId);
                BufferedReader stringReader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));

                String currentLine;
                StringBuilder sb = new StringBuilder();

                // Lines are rejoined with "\n" and no trailing newline, so parseStrings sees the
                // same line breaks however the file ended.
                while ((currentLine = stringReader.readLine()) != null) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(currentLine);
                }

                stringReader.close();
                stream.close();

                parseStrings(sb.toString());

                if (DebugMode.debugMode) {
                    Log.v("App_Localize", "Load internal string: " + name);
                }
            } catch (IOException e) {
                // A read failure is only printed; nothing from this file is parsed, and entries
                // from earlier files remain.
                e.printStackTrace();
            }
        }
    }

    private static void loadExternalStrings(Context context, String name) {
        // Builds a path such as <external files dir>/./fr-CA.strings; when the read returns null,
        // the file is skipped.
        String fileName = context.getExternalFilesDir(".") + File.separator + name + ".strings";
        String text = FileUtils.readTextFile(fileName, StandardCharsets.UTF_8.displayName());
        if (text != null) {
            parseStrings(text);

            if (DebugMode.debugMode) {
                Log.v("App_Localize", "Load external string: " + name);
            }
        }
    }

    private static void parseStrings(String text) {
        int count = 0;
        // Blank lines and lines starting with "//" are ignored, and a line without "=" is dropped.
        for (String line : text.split("\n")) {
            if (line.isEmpty()) continue;
            if (line.startsWith("//")) continue;

            // Splits at the first "=" only, so a value may itself contain "=".
            String[] key_value = line.split("=", 2);
            if (key_value.length < 2) continue;

            String key = key_value[0].trim();
            // Turns the two-character sequence backslash-n into a real newline. This runs after
            // the text is split into lines, so it cannot break a line apart.
            String value = key_value[1].trim().replaceAll("\\\\n", "\n");

            // Strips one character from each end of the key and, for the value, the first
            // character and the last two. For example, "title" = "Hi\nthere"; gives key title and
            // value Hi, newline, there.
            key = key.substring(1, key.length()-1);
            value = value.substring(1, value.length()-2);

            strings.put(key, value);
            count ++;
        }

        if (DebugMode.debugMode) {
            Log.v("App_Localize", "Parse " + count + " strings from localization file");
        }
    }

    /**
     * An unknown key yields an empty string, unlike translate, which falls back to the key itself.
     */
    public static String format(String key, Object... parms) {
        String s = strings.get(key);
        if (s != null) {
            return String.format(s, parms);
        }
        return "";
    }

    public static String translate(String key) {
        String s = strings.get(key);
        if (s != null) {
            return s;
        }
        return key;
    }
}
