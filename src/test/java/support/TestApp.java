package support;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import app.config.DeviceDatabase;
import app.config.SettingsStore;
import app.device.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.host.FolderPicker;
import start.AppHost;

/** Starts the app from its launcher for a test, on a working folder of its own. */
public final class TestApp
{
    private TestApp() {}

    /** A new folder on the primary volume, which a folder picker can give. */
    public static File newFolder()
    {
        try
        {
            return Files.createTempDirectory(Environment.getExternalStorageDirectory().toPath(), "arnix").toFile();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device of the stand-in's first recorder (127.0.0.1:9000, admin / 1234), under the name that
     * the recorder gives it once logged in.
     */
    public static DeviceInfo shopDevice()
    {
        return device("Shop DVR", 9000, "admin", "1234");
    }

    public static DeviceInfo device(String name, int port, String id, String password)
    {
        DeviceInfo d = new DeviceInfo();
        d.name = name;
        d.address = "127.0.0.1";
        d.port = port;
        d.userId = id;
        d.password = password;
        d.autoLogin = true;
        return d;
    }

    /** A first run: the folder prompt is accepted and the picker answers with the folder. */
    public static AppHost firstRun(File folder)
    {
        System.setProperty(FolderPicker.SETTING, folder.getAbsolutePath());
        AppHost host = new AppHost().launch().run(300);
        host.press(DialogInterface.BUTTON_POSITIVE);
        return host.run(1500);
    }

    /**
     * A later run: the devices are stored and the working folder chosen before, as a first run
     * leaves them.
     */
    public static AppHost withDevices(File folder, DeviceInfo... devices)
    {
        System.clearProperty(FolderPicker.SETTING);
        AppHost host = new AppHost();
        Context app = host.application();
        SettingsStore.getPreferences(app).edit()
                .putString("workingDirectory", FolderPicker.treeUri(folder).toString())
                .putBoolean("loadDeviceVeryFirst", true).commit();
        DeviceDatabase.getInstance(app);
        for (DeviceInfo d : devices)
        {
            d.deviceIndex = DeviceDatabase.getNextIndex();
            d.deviceSort = d.deviceIndex;
            DeviceDatabase.saveDevice(d);
        }
        return host.launch().run(1500);
    }
}
