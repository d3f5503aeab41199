package start;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start: mvn test -Dtest=AppStart -Dstandin.folder=FOLDER. It runs the app from its
 * launcher through the splash into Main and prints each screen that it reaches; the first-run
 * prompts are accepted as a user would, and the folder picker answers with FOLDER (none: the
 * picker is cancelled). The last screen is written to target/start.png (or -Dstart.png=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        AppHost host = new AppHost().launch();
        for (int i = 0; i < 20; i++)
        {
            host.run(500);
            if (host.dialog() != null)
            {
                host.press(DialogInterface.BUTTON_POSITIVE);
            }
        }
        System.out.println("[start] working folder: " + app.config.SettingsStore.getPreferences(host.application())
                .getString("workingDirectory", null));
        File png = host.writePng(new File(System.getProperty("start.png", "target/start.png")));
        System.out.println("[start] last screen: " + png);
    }
}
