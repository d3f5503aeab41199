/*
 * Opens the private "settings" preferences file that DisplayInfo also reads.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
    public static SharedPreferences getPreferences(Context appContext) {
        return appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
