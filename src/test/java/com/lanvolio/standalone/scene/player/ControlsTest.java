/*
 * Exercises the live-view scene's controls on a host connected to a test recorder device. It
 * covers capture, recording, alarm, panic, speaker, I-frame, PTZ gestures, POS text, video loss,
 * the bottom panel, talk, rotation, OSD and the control bar's order. Each test starts from live()
 * and then works through Ui.option calls and direct touch or click events, advancing the looper
 * with run. Results are read from files under today's images folder, from settings, from the
 * current DeviceInfo profile, from the RenderView, and from the recorder state returned by
 * RecorderStandIn.get().
 */
package com.lanvolio.standalone.scene.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.config.SettingsStore;
import app.device.DeviceInfo;

import com.emw.arnix.R;
import com.lanvolio.standalone.scene.gallery.GalleryScene;
import com.lanvolio.standalone.view.RenderView;
import com.lanvolio.standalone.view.render.SpriteItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import standin.dra.RecorderStandIn;
import start.AppHost;
import support.TestApp;
import support.Ui;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
    /**
     * Starts a host on the folder with the device from TestApp.shopDevice and lets 1.5 s pass
     * before waiting on the current hour.
     */
    private static AppHost live(File folder)
    {
        AppHost host = TestApp.withDevices(folder, TestApp.shopDevice());
        host.run(1500);
        LiveViewTest.shownHour(host, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));   // the first frames
        return host;
    }

    /**
     * Names the day folder where captures and recordings land, from the local date. Calendar
     * months count from 0, hence the +1, and Locale.US keeps the digits ASCII.
     */
    private static File today(File folder)
    {
        Calendar now = Calendar.getInstance();
        return new File(folder, String.format(Locale.US, "images/%04d-%02d-%02d", now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE)));
    }

    @Test
    public void snapshotSavesEachVisibleChannelWithItsThumbnail()
    {
        File folder = TestApp.newFolder();
        AppHost host = live(folder);

        // Capture writes one JPEG per channel that has a picture.
        Ui.option(host, "Capture");
        host.run(2000);

        String[] files = today(folder).list();
        assertNotNull(files);
        assertEquals(7, files.length);   // channel 8 has no signal
        String name = "images/" + today(folder).getName() + "/" + files[0];
        // Each name holds the device name in brackets, a channel from 1 to 7 and a 14-digit
        // timestamp.
        assertTrue(files[0].matches("\\[Shop DVR\\] ch[1-7]_\\d{14}\\.jpg"));
        // The thumbnail stored for the capture is 480 px wide.
        Bitmap thumbnail = DeviceDatabase.getThumbnail(name);
        assertEquals(480, thumbnail.getWidth());
    }

    @Test
    public void recordingStopsFromTheButtonOrAtASceneChangeAndLandsInTheGallery()
    {
        File folder = TestApp.newFolder();
        AppHost host = live(folder);

        // The first press starts recording and selects the button. The second press stops it and
        // saves one Live_ file, announced by a media-scanner broadcast.
        Ui.option(host, "Record");
        host.run(500);
        assertTrue(Ui.controlView(host, "Record").isSelected());
        Ui.option(host, "Record");
        host.run(2000);
        String[] files = today(folder).list();
        assertEquals(1, files.length);
        assertTrue(files[0].startsWith("[Shop DVR] Live_"));
        Intent scan = shadowOf(host.application()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(scan);

        // A third press starts recording again, and opening the Gallery stops it, so a second file
        // is present.
        Ui.option(host, "Record");
        host.run(500);
        Ui.openScene(host, "Gallery");
        host.run(2000);
        assertTrue(host.scene() instanceof GalleryScene);
        assertEquals(2, today(folder).list().length);
    }

    @Test
    public void recordingStoppedByADoubleTapSavesOneFileAndNothingThrows()
    {
        File folder = TestApp.newFolder();
        AppHost host = live(folder);
        // Uncaught exceptions from any thread are collected in a list that is safe to add to from
        // several threads. The previous handler is put back in finally.
        java.util.List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try
        {
            Ui.option(host, "Record");
            host.run(500);
            LiveViewTest.tap(host, 4, 2);   // selectChannel and then applyRenderModule stop it
            host.run(2000);
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // No exception may have been thrown, exactly one file must be saved and the button must be
        // cleared.
        assertEquals(java.util.List.of(), thrown);
        assertEquals(1, today(folder).list().length);
        assertFalse(Ui.controlView(host, "Record").isSelected());
    }

    @Test
    public void alarmPanicSpeakerAndIframeFollowTheRecorder()
    {
        AppHost host = live(TestApp.newFolder());
        // The current profile is the DeviceInfo whose flags these options change.
        DeviceInfo device = GlobalVars.getCurrentProfile();

        // Each option toggles, so alarm and panic return to off after a second press.
        Ui.option(host, "Alarm");
        host.run(300);
        assertTrue(device.alarmOn);
        Ui.option(host, "Alarm");
        host.run(300);
        assertFalse(device.alarmOn);

        Ui.option(host, "Panic");
        assertTrue(RecorderStandIn.get().panic);
        Ui.option(host, "Panic");
        assertFalse(RecorderStandIn.get().panic);

        // Speaker takes the focused channel for audio; the second press sets -1.
        Ui.option(host, "Speaker");
        assertEquals(LiveViewTest.render(host).getFocusedChannel(), device.audioChannel);
        Ui.option(host, "Speaker");
        assertEquals(-1, device.audioChannel);

        Ui.option(host, "I-frame");
        assertTrue(device.iframeOnly);
    }

    @Test
    public void ptzDragSendsDirectionAndReleaseStops()
    {
        AppHost host = live(TestApp.newFolder());
        Ui.option(host, "PTZ");
        RenderView view = LiveViewTest.render(host);
        assertTrue(view.ptzVisible);

        // A drag 150 px to the right leaves command 1 at the recorder, and the release leaves 100.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 150, y, 0));
        host.run(100);
        assertEquals(1, RecorderStandIn.get().lastPtzCommand);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 150, y, 0));
        host.run(100);
        assertEquals(100, RecorderStandIn.get().lastPtzCommand);

        // A pinch whose last argument grows from 20 to 400 leaves command 4.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(Ui.pinch(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 20));
        view.dispatchTouchEvent(Ui.pinch(t + 20, MotionEvent.ACTION_MOVE, x, y, 20));
        view.dispatchTouchEvent(Ui.pinch(t + 30, MotionEvent.ACTION_MOVE, x, y, 400));
        host.run(100);
        assertEquals(4, RecorderStandIn.get().lastPtzCommand);
        // The second finger lifts and comes down again where it was: no zoom without a spread.
        view.dispatchTouchEvent(Ui.pinch(t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 400));
        view.dispatchTouchEvent(Ui.pinch(t + 50, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 400));
        view.dispatchTouchEvent(Ui.pinch(t + 60, MotionEvent.ACTION_MOVE, x, y, 400));
        host.run(100);
        // With the spread unchanged, the command is 100 again, the same value as after the drag's
        // release.
        assertEquals(100, RecorderStandIn.get().lastPtzCommand);

        // After 3 s without input, the PTZ control layer has faded to alpha 0.
        host.run(3000);
        assertEquals(0f, Ui.inScene(host, R.id.ptz_control_layer).getAlpha(), 0.01f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void posTextAndVideoLossComeFromTheRecorderEvents()
    {
        AppHost host = live(TestApp.newFolder());
        Ui.option(host, "POS");
        RenderView view = LiveViewTest.render(host);
        assertTrue(view.posOverlay);

        // textLayers is private; layer 0 holds the POS lines and their rendered bitmap.
        Object[] layers = ReflectionHelpers.getField(view, "textLayers");
        String[] lines = ReflectionHelpers.getField(layers[0], "lines");
        assertEquals("Receipt 0001 total 12.50", lines[0]);
        Bitmap text = ReflectionHelpers.getField(layers[0], "bitmap");
        // Counts rows 0 to 50 of the bitmap that have a pixel with non-zero alpha in the first 300
        // columns; >>> 24 extracts the alpha byte. More than 20 such rows means the text was
        // drawn.
        int inked = 0;
        for (int y = 0; y < 51; y++)
        {
            for (int x = 0; x < 300; x++)
            {
                if ((text.getPixel(x, y) >>> 24) != 0) { inked++; break; }
            }
        }
        assertTrue(inked > 20);

        SpriteItem lost = null;
        // Finds the sprite whose trackIndex is 7, which must be hidden while sprite 0 is shown.
        for (int i = 0; i < view.getChannelCount(); i++)
        {
            if (view.getSprite(i).trackIndex == 7) lost = view.getSprite(i);
        }
        assertFalse(lost.isVisible());
        assertTrue(view.getSprite(0).isVisible());
    }

    @Test
    public void bottomPanelRaisesLowersPinsAndHidesByItself()
    {
        AppHost host = live(TestApp.newFolder());
        // Left alone for 4 s, the panel hides itself by moving down through its translation.
        View panel = Ui.inScene(host, R.id.bottom_control_layer);
        host.run(4000);
        assertTrue(panel.getTranslationY() > 0);

        // The raise button brings the panel up. Pinning it with the lock checkbox keeps it up past
        // 4 s and saves playControlPin.
        Ui.inScene(host, R.id.menu_raise_down_btn).performClick();
        host.run(500);
        assertEquals(0f, panel.getTranslationY(), 0.5f);
        ((CheckBox) Ui.inScene(host, R.id.menu_lock_checkbox)).setChecked(true);
        host.run(4000);
        assertEquals(0f, panel.getTranslationY(), 0.5f);
        assertTrue(SettingsStore.getPreferences(host.application()).getBoolean("playControlPin", false));

        // Dragging the handle down by the panel's height in eight steps lowers the panel and saves
        // playControlOpen as false.
        View handle = Ui.inScene(host, R.id.bottom_menu_handle_layer);
        float x = handle.getWidth() * 0.3f;   // beside the buttons
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 8; i++)
        {
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, 10 + i * panel.getHeight() / 8f, 0));
            host.run(30);
        }
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 10 + panel.getHeight(), 0));
        host.run(1000);
        assertTrue(panel.getTranslationY() > 0);
        assertFalse(SettingsStore.getPreferences(host.application()).getBoolean("playControlOpen", true));
    }

    @Test
    public void talkSendsMicrophoneBlocksUntilItStops()
    {
        AppHost host = live(TestApp.newFolder());
        Ui.option(host, "Talk");
        host.answerPermissions(true).run(500);
        // Microphone data reaches the recorder in 1024-byte blocks, so the count is a positive
        // multiple of 1024.
        int sent = RecorderStandIn.get().talkBytes;
        assertTrue(sent >= 1024);
        assertEquals(0, sent % 1024);

        // After talk is stopped, the count stays the same over the next 500 ms.
        Ui.option(host, "Talk");
        host.run(300);
        int stopped = RecorderStandIn.get().talkBytes;
        host.run(500);
        assertEquals(stopped, RecorderStandIn.get().talkBytes);
    }

    @Test
    public void landscapeHidesTheTitleBarAndThePanelButtonsOpenTheMenus()
    {
        AppHost host = live(TestApp.newFolder());
        // Landscape hides the title bar and shows the sub-menu button, whose click slides the side
        // menu to x 0. Portrait shows the title bar again.
        host.rotate("+land");

        assertEquals(View.GONE, Ui.inScene(host, R.id.title_bar_layer).getVisibility());
        View subMenu = Ui.inScene(host, R.id.sub_menu_btn);
        assertEquals(View.VISIBLE, subMenu.getVisibility());
        subMenu.performClick();
        host.run(500);
        assertEquals(0f, Ui.find(host, R.id.main_side_menu).getTranslationX(), 0.1f);

        host.rotate("+port");
        assertEquals(View.VISIBLE, Ui.inScene(host, R.id.title_bar_layer).getVisibility());
    }

    @Test
    public void osdToggleAndControlBarFollowTheOptionMenu()
    {
        AppHost host = live(TestApp.newFolder());
        RenderView view = LiveViewTest.render(host);
        // OSD starts on; the option turns it off on the view and clears the control bar's button.
        assertTrue(view.osdVisible);
        Ui.option(host, "OSD");
        assertFalse(view.osdVisible);
        assertFalse(Ui.controlView(host, "OSD").isSelected());
    }

    @Test
    public void controlBarFollowsTheOptionMenuOrder()
    {
        AppHost host = live(TestApp.newFolder());
        // PTZ must be present before editing. Ui.controlView is expected to throw AssertionError
        // when a name is missing.
        Ui.controlView(host, "PTZ");
        View menu = Ui.find(host, R.id.main_option_menu);
        Ui.inScene(host, R.id.option_btn).performClick();
        host.run(400);
        // In the option menu's edit mode, the PTZ row's visibility icon hides it, and pressing
        // edit again leaves edit mode.
        menu.findViewById(R.id.option_menu_edit_button).performClick();
        host.run(300);
        androidx.recyclerview.widget.RecyclerView list = menu.findViewById(R.id.option_menu_list);
        Ui.row(host, list, R.id.name_text, "PTZ").findViewById(R.id.visiblility_icon).performClick();
        menu.findViewById(R.id.option_menu_edit_button).performClick();
        host.run(300);

        // After a restart the change persists: looking up PTZ must throw AssertionError, while
        // Capture must still be found.
        host = host.restart().launch().run(2000);
        try
        {
            Ui.controlView(host, "PTZ");
            throw new IllegalStateException("PTZ still in the control bar");
        }
        catch (AssertionError expected)
        {
            Ui.controlView(host, "Capture");
        }
    }
}
