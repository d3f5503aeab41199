package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.config.Localizer;
import app.network.NetworkStateReceiver;

import com.lanvolio.standalone.dra.Dra2JniLib;
import com.lanvolio.standalone.dra.DraManager;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.scene.player.PlayerFragment;
import com.lanvolio.standalone.utils.BaseSceneFragment;
import com.lanvolio.standalone.utils.DSApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.dra.RecorderStandIn;
import standin.host.ExternalStorageDocuments;
import standin.host.FolderPicker;

/**
 * Runs the app under Robolectric as Android starts it, and does the host's part: it launches the
 * manifest's MAIN/LAUNCHER activity in the Application that the manifest names, lets the main
 * looper run, creates each activity that the app starts and hands results back to the activity
 * that asked for them, answering the folder picker with its stand-in.
 */
public class AppHost
{
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    /** What the app asked other apps to do. */
    public final List<Intent> outside = new ArrayList<>();
    private String lastScreen = "";

    public AppHost()
    {
        newProcess();
    }

    /**
     * A new process of the app: the static state that a previous run left in this JVM goes, as it
     * would with the process that Android ends.
     */
    public static void newProcess()
    {
        ReflectionHelpers.setStaticField(DeviceDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(GlobalVars.class, "instance", null);
        DraManager manager = ReflectionHelpers.getStaticField(DraManager.class, "instance");
        if (manager != null)
        {
            Handler worker = ReflectionHelpers.getField(manager, "workerHandler");
            worker.getLooper().quitSafely();
            ReflectionHelpers.setStaticField(DraManager.class, "instance", null);
        }
        ReflectionHelpers.setStaticField(Dra2JniLib.class, "streamListener", null);
        ReflectionHelpers.setStaticField(Dra2JniLib.class, "eventListener", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(Localizer.class, "strings")).clear();
        NetworkStateReceiver.state = NetworkStateReceiver.STATE_NONE;
        ReflectionHelpers.setStaticField(PlayerFragment.class, "forceReconnect", false);
        RecorderStandIn.reset();
        Object app = RuntimeEnvironment.getApplication();
        if (app instanceof DSApplication)
        {
            ReflectionHelpers.setField(app, "exiting", false);
            ReflectionHelpers.setField(app, "session", false);
            ReflectionHelpers.setField(app, "activityCount", 0);
            ReflectionHelpers.setField(app, "lastActivity", null);
        }
    }

    /** Android ends the app's activities and its process; the next start is a new process. */
    public AppHost restart()
    {
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
        return new AppHost();
    }

    public Application application()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity. */
    public AppHost launch()
    {
        Application app = application();
        FolderPicker.installPrimaryVolume(app);
        ExternalStorageDocuments.install(app);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The external storage is this machine's disk, with its real free space.
        File external = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(external, (int) Math.min(Integer.MAX_VALUE, external.getTotalSpace() / 4096),
                (int) Math.min(Integer.MAX_VALUE, external.getFreeSpace() / 4096),
                (int) Math.min(Integer.MAX_VALUE, external.getUsableSpace() / 4096));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        return this;
    }

    /** This machine's network as the app sees it: a connection type, or -1 for none. */
    @SuppressWarnings("deprecation")
    public void setNetwork(int type)
    {
        ConnectivityManager cm = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent)
    {
        try
        {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Activity current()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The scene shown by Main, or null. */
    public BaseSceneFragment scene()
    {
        Activity a = current();
        return a instanceof Main ? ((Main) a).getCurrentScene() : null;
    }

    /**
     * Lets the main looper run for the given time, in steps, doing the host's part after each;
     * the app's own threads get a share of real time in each step.
     */
    public AppHost run(long millis)
    {
        for (long t = 0; t < millis; t += 50)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            step();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /** Handles what the current activity asked of the host: new activities, results, finishing. */
    private void step()
    {
        Activity a = current();
        if (a == null) return;
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request != null)
        {
            Intent intent = request.intent;
            if (FolderPicker.handles(intent))
            {
                // The picker is a screen of its own: the app's screen stops under it and comes
                // back with the answer.
                ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
                top.pause().stop();
                Intent answer = FolderPicker.answer(intent);
                top.restart();
                shadow.receiveResult(intent, FolderPicker.resultCode(answer), answer);
                top.resume();
            }
            else if (intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(application().getPackageName()))
            {
                boolean replaces = a.isFinishing();
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (replaces)
                {
                    finishTop();
                    start(intent);
                }
                else
                {
                    below.pause();
                    start(intent);
                    below.stop();
                }
            }
            else
            {
                outside.add(intent);
                record("started outside the app: " + intent);
            }
        }
        else if (a.isFinishing() && stack.size() > 1)
        {
            // A child screen closed: its result goes back to the screen below.
            ShadowActivity child = shadow;
            Intent resultIntent = child.getResultIntent();
            int code = child.getResultCode();
            ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
            top.pause();
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.restart();
            shadowOf(below.get()).receiveResult(top.getIntent(), code, resultIntent);
            below.resume();
            top.stop().destroy();
        }
        createSurfaces(a.getWindow().getDecorView());
        screenChanged();
    }

    private final java.util.Set<SurfaceHolder> created = new java.util.HashSet<>();

    /** The window system's part: each SurfaceView shown gets its surface. */
    private void createSurfaces(View view)
    {
        if (view instanceof SurfaceView && view.isShown())
        {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            if (created.add(holder))
            {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
                {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
                }
            }
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) createSurfaces(group.getChildAt(i));
        }
    }

    /** The system's permission prompt: the user allows or denies what the app last asked for. */
    public AppHost answerPermissions(boolean grant)
    {
        Activity a = current();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request != null)
        {
            int[] results = new int[request.requestedPermissions.length];
            if (grant) shadowOf(application()).grantPermissions(request.requestedPermissions);
            java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return run(100);
    }

    private void finishTop()
    {
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        top.pause().stop().destroy();
    }

    /** The device turns: new configuration qualifiers (e.g. "+land") for the current activity. */
    public AppHost rotate(String qualifiers)
    {
        RuntimeEnvironment.setQualifiers(qualifiers);
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.configurationChange(application().getResources().getConfiguration());
        return run(300);
    }

    /** The dialog on screen, or null. */
    public Dialog dialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Presses a button of the dialog on screen (DialogInterface.BUTTON_*). */
    public AppHost press(int button)
    {
        Dialog d = dialog();
        if (d instanceof AlertDialog)
        {
            ((AlertDialog) d).getButton(button).performClick();
        }
        return run(100);
    }

    /** What is on screen: the activity, the scene, the dialog and the texts shown. */
    public String screen()
    {
        Activity a = current();
        if (a == null) return "(no activity)";
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
        BaseSceneFragment scene = scene();
        if (scene != null) sb.append(" / ").append(scene.getClass().getSimpleName());
        List<String> texts = new ArrayList<>();
        collect(a.getWindow().getDecorView(), texts);
        sb.append(": ").append(texts);
        Dialog d = dialog();
        if (d != null)
        {
            List<String> dialogTexts = new ArrayList<>();
            collect(d.getWindow().getDecorView(), dialogTexts);
            sb.append(" | dialog: ").append(dialogTexts);
        }
        return sb.toString();
    }

    private static void collect(View view, List<String> texts)
    {
        if (!view.isShown()) return;
        if (view instanceof TextView && view.getGlobalVisibleRect(new android.graphics.Rect()))
        {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    private void screenChanged()
    {
        String now = screen();
        if (!now.equals(lastScreen))
        {
            lastScreen = now;
            record(now);
        }
    }

    private void record(String line)
    {
        log.add(line);
        System.out.println("[start] " + line);
    }

    public List<String> screens()
    {
        return log;
    }

    /** Draws the current screen into a PNG file. */
    public File writePng(File file) throws IOException
    {
        View decor = current().getWindow().getDecorView();
        int w = decor.getWidth() > 0 ? decor.getWidth() : 1080, h = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
