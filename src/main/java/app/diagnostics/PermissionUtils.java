/*
 * Wraps Android runtime permission checks and requests, color resource lookup across API levels,
 * and media scanner notification for a document file. Below Android M, permission checks report
 * granted and requests do nothing, because permissions are then granted at install time.
 */
package app.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    /**
     * Returns PERMISSION_GRANTED (0) when granted, 1 when a rationale should be shown, and -1
     * otherwise, which covers both never-asked and permanently denied.
     */
    public static int checkPermission(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PackageManager.PERMISSION_GRANTED;
        }

        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_GRANTED;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return 1;
        } else {
            return -1;
        }
    }

    public static void requestPermissions(Activity activity, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Requests only the permissions not yet granted, and sends no request when all are held.
        // Results arrive in the activity's permission callback with the request code below.
        List<String> requests = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requests.add(permission);
            }
        }
        if (!requests.isEmpty()) {
            ActivityCompat.requestPermissions(activity, requests.toArray(new String[0]), 41069056);
        }
    }

    public static int getColor(Context context, int colorId) {
        // Uses the theme-aware two-argument getColor from Android M on, passing a null theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColor(colorId);
        } else {
            return context.getResources().getColor(colorId, null);
        }
    }

    /**
     * Broadcasts a scan request for the document's URI so the media store can pick up the file.
     */
    public static void scanMediaFile(Context context, DocumentFile ref) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = ref.getUri();
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }
}
