/*
 * Collects process-wide display and runtime facts in a lazily created singleton and bundles status
 * bar helpers. init must run first: it stores the application context, finds this process's pid,
 * sets the DebugMode flags, and records screen sides, density and tablet-size landscape support.
 * Until then, dpToPx sees density 0.
 */
package app.diagnostics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class DisplayInfo {

    @SuppressLint("StaticFieldLeak")
    private static DisplayInfo instance;

    private Context appContext = null;

    private float density = 0;

    private int longerSide;
    private int shorterSide = 0;
    private boolean landscape = false;

    private int pid = 0;

    public static DisplayInfo init(Context mContext) {
        // Keeps the application context rather than the given one, so the static instance does not
        // hold on to an activity.
        getInstance().appContext = mContext.getApplicationContext();

        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Matches by package name; if several processes match, the last one listed sets the
            // pid.
            for (ActivityManager.RunningAppProcessInfo mAppProcess : manager.getRunningAppProcesses()) {
                if (mAppProcess.processName.equals(mContext.getPackageName())) {
                    getInstance().pid = mAppProcess.pid;
                }
            }
        }

        SharedPreferences settings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // developerMode depends on an external file named after the package; debugMode is on when
        // the "debugMode" preference or a "debug.mode" file says so.
        DebugMode.developerMode = DebugMode.externalFileExists(mContext.getPackageName());
        DebugMode.debugMode = settings.getBoolean("debugMode", false) || DebugMode.externalFileExists("debug.mode");
        if (DebugMode.debugMode) {
            Log.e("DS_Common", "Running on debug mode");
        }

        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        int height = mContext.getResources().getDisplayMetrics().heightPixels;

        getInstance().longerSide = width > height ? width : height;
        getInstance().shorterSide = width < height ? width : height;
        getInstance().density  = mContext.getResources().getDisplayMetrics().density;
        // Landscape is supported only when the shorter side exceeds 600dp. At density 3.0 that
        // threshold is 1800px, so a 1080x1920 screen is not supported.
        getInstance().landscape = getInstance().shorterSide > dpToPx(600);
        if (DebugMode.debugMode) {
            Log.i("DS_Common", "Landscape mode " + (getInstance().landscape? "" : "not ") + "supported (" + (getInstance().shorterSide / getInstance().density) + "dp)");
        }

        Log.i("DS_Common", "Global variable prepared: " + mContext.getPackageName());
        Log.v("DS_Common", "Display info: "+width+"x"+height+" (" + mContext.getResources().getDisplayMetrics().densityDpi + " dip: x" + getInstance().density + ")");

        return getInstance();
    }

    public static Context getAppContext() {
        return getInstance().appContext;
    }

    public static DisplayInfo getInstance() {
        if (instance == null) {
            instance = new DisplayInfo();
        }

        return instance;
    }

    /**
     * Drops the context and the instance; the next getInstance builds a fresh one with defaults
     * until init runs again.
     */
    public static void release() {
        if (instance != null) {
            instance.appContext = null;
            instance = null;
        }
    }

    public static float getDensity() {
        return getInstance().density;
    }

    /**
     * Before init, density is 0, so this prints a stack trace and returns 0 instead of throwing.
     */
    public static float dpToPx(float dp) {
        if (getInstance().density == 0) {
            new Exception("Global variables not prepared: dp").printStackTrace();
        }
        return dp * getInstance().density;
    }

    public static void showToast(Context context, String message, int duration) {
        Toast tst = Toast.makeText(context, message, duration);
        tst.setGravity(Gravity.CENTER,0,0);
        tst.show();
    }

    public static int getPid() {
        return getInstance().pid;
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

        /**
         * Takes a color resource id and resolves it through PermissionUtils.getColor before
         * applying it.
         */
        public static void setStatusBarColorRes(Activity activity, int color) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

            setStatusBarColor(activity, PermissionUtils.getColor(activity, color));
        }

    public static void setLightStatus(View decorView, boolean lightStatus) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        int flags = decorView.getSystemUiVisibility();
        // Sets or clears only the light-status-bar bit and leaves the other visibility flags as
        // they were.
        flags = lightStatus ? (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        decorView.setSystemUiVisibility(flags);
    }

    public static void setLightStatusBar(Activity activity, boolean lightStatus) {
        View decorView = activity.getWindow().getDecorView();
        View rootView = decorView.getRootView();
        setLightStatus(rootView, lightStatus);
    }

    /**
     * Like setStatusBarColorRes, color is a resource id. Below Android M, neither the color nor
     * the light flag is applied.
     */
    public static void applyStatusBar(Activity activity, int color, boolean lightStatus) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        setStatusBarColor(activity, PermissionUtils.getColor(activity, color));
        setLightStatusBar(activity, lightStatus);
    }
}
