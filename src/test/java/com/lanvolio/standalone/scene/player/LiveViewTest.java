package com.lanvolio.standalone.scene.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.config.SettingsStore;
import app.device.DeviceInfo;

import com.emw.arnix.R;
import com.lanvolio.standalone.view.RenderView;
import com.lanvolio.standalone.view.render.SpriteItem;
import com.lanvolio.standalone.view.zoom.PagedLayout;
import com.lanvolio.standalone.view.zoom.SingleChannelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import standin.dra.RecorderStandIn;
import start.AppHost;
import support.TestApp;
import support.Ui;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest
{
    /**
     * Looks the view up again on every call rather than keeping it, so callers always get the view
     * of the scene now shown; the cast fails if the id resolves to another kind of view.
     */
    static RenderView render(AppHost host)
    {
        return (RenderView) Ui.inScene(host, R.id.renderview);
    }

    /**
     * Reads the private osdLayers array of the view by reflection and returns the text field of
     * the entry at that channel index; an index past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    static String osdName(RenderView view, int channel)
    {
        Object[] labels = ReflectionHelpers.getField(view, "osdLayers");
        return ReflectionHelpers.getField(labels[channel], "text");
    }

    /**
     * Same reflective path as osdName, but reads the hour field, which the tests compare with the
     * wall clock or with a chosen playback hour.
     */
    static int osdHour(RenderView view, int channel)
    {
        Object[] labels = ReflectionHelpers.getField(view, "osdLayers");
        return ReflectionHelpers.getField(labels[channel], "hour");
    }

    /** The hour that channel 0 shows once the recorder's frames for it arrive (they come on real time). */
    static int shownHour(AppHost host, int expected)
    {
        for (int i = 0; i < 150 && osdHour(render(host), 0) != expected; i++)
        {
            standin.dra.RecorderStandIn.get().pumpOnce(0);
            host.run(100);
        }
        return osdHour(render(host), 0);
    }

    static boolean visible(AppHost host, int id)
    {
        return Ui.inScene(host, id).getVisibility() == View.VISIBLE;
    }

    /** Taps (or double taps) the middle of a channel's cell. */
    static void tap(AppHost host, int slot, int taps)
    {
        RenderView view = render(host);
        SpriteItem sprite = view.getSprite(slot);
        // The x is the sprite's horizontal centre, and the same point is used for every tap of the
        // sequence.
        float x = sprite.getLeft() + sprite.getWidth() / 2, y = sprite.getTop() - sprite.getHeight() / 2;
        for (int i = 0; i < taps; i++)
        {
            // Each tap is a down and an up 30 ms apart followed by 100 ms of host time, so with
            // taps = 2 the two taps are close enough that tap(host, 4, 2) below switches to
            // single-channel view.
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
            host.run(100);
        }
        // The final 500 ms lets any handling that waits on the tap sequence finish before the
        // caller asserts.
        host.run(500);
    }

    @Test
    public void playerConnectsAndShowsTheRecorderCamerasWithTheirClock()
    {
        // The shop device logs in on its own, and 2000 ms is the budget for the connection and the
        // channel list to arrive.
        AppHost host = TestApp.withDevices(TestApp.newFolder(), TestApp.shopDevice());
        host.run(2000);

        RenderView view = render(host);
        assertFalse(visible(host, R.id.connection_progress_layer));
        assertEquals(8, view.getChannelCount());
        assertEquals("Door", osdName(view, 0));
        assertEquals("Roof", osdName(view, 7));
        assertTrue(view.getSprite(0).isVisible());
        // The expected hour is the device clock's; shownHour keeps pumping frames until the OSD
        // hour matches or its cap is reached.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(hour, shownHour(host, hour));
    }

    @Test
    public void withoutAStoredIdTheLoginDialogAsks()
    {
        // An empty id and password with autoLogin off make the app open the login dialog instead
        // of connecting.
        DeviceInfo device = TestApp.device("Shop", 9000, "", "");
        device.autoLogin = false;
        AppHost host = TestApp.withDevices(TestApp.newFolder(), device);

        assertEquals("Enter the ID and password.", Ui.dialogMessage(host));
        ((EditText) host.dialog().findViewById(R.id.id_input)).setText("admin");
        ((EditText) host.dialog().findViewById(R.id.pw_input)).setText("1234");
        // Confirming with admin and 1234 logs in, after which the eight channels arrive.
        Ui.confirm(host);
        host.run(2000);

        assertEquals(8, render(host).getChannelCount());
    }

    /**
     * Opens the device list from the scene's select button and taps the entry with exactly that
     * text; tapItem throws if no visible row has it, and the 1500 ms afterwards covers the new
     * connection.
     */
    private static void switchTo(AppHost host, String name)
    {
        Ui.inScene(host, R.id.select_device_btn).performClick();
        host.run(300);
        Ui.tapItem(host, (ListView) Ui.inScene(host, R.id.device_listview), name);
        host.run(1500);
    }

    @Test
    public void failuresShowTheirReasonAndReconnectConnectsAgain()
    {
        // The device with the wrong password is stored first and is the one whose login failure
        // appears right after start.
        AppHost host = TestApp.withDevices(TestApp.newFolder(), TestApp.device("Wrong", 9000, "admin", "wrong"),
                TestApp.device("Nowhere", 9999, "admin", "1234"), TestApp.shopDevice());
        host.run(1000);
        assertEquals("Login failed. Check the ID and password.", Ui.dialogMessage(host));
        Ui.confirm(host);
        assertTrue(visible(host, R.id.disconnect_message_layer));

        switchTo(host, "Nowhere");
        assertEquals("No recorder answers at 127.0.0.1:9999", Ui.dialogMessage(host));
        Ui.confirm(host);

        switchTo(host, "Shop DVR");
        assertEquals(8, render(host).getChannelCount());
        RecorderStandIn.get().drop("127.0.0.1", 9000);
        host.run(1500);
        assertTrue(visible(host, R.id.disconnect_message_layer));
        assertEquals(0, render(host).getChannelCount());

        Ui.inScene(host, R.id.reconnect_button).performClick();
        host.run(2000);
        assertFalse(visible(host, R.id.disconnect_message_layer));
        assertEquals(8, render(host).getChannelCount());

        // Switching the simulated network to mobile and broadcasting the connectivity change makes
        // the player stop the stream and show the slow-network layer until the connect button is
        // pressed.
        host.setNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        host.application().sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(1500);
        assertTrue(visible(host, R.id.slow_network_message_layer));
        assertEquals(0, render(host).getChannelCount());
        Ui.inScene(host, R.id.connect_button).performClick();
        host.run(2000);
        assertFalse(visible(host, R.id.slow_network_message_layer));
        assertEquals(8, render(host).getChannelCount());
    }

    @Test
    public void switchingDeviceFromTheListIsRememberedForTheNextStart()
    {
        AppHost host = TestApp.withDevices(TestApp.newFolder(), TestApp.shopDevice(),
                TestApp.device("Home", 9001, "guest", "guest"));
        host.run(1500);

        // After login the stored label "Home" is replaced by the recorder's own name, which is why
        // later steps look for "Home NVR".
        switchTo(host, "Home");
        host.run(500);

        // Once logged in, the recorder's name is the device's label.
        assertEquals("Home NVR", GlobalVars.getCurrentProfile().name);
        assertEquals("Home NVR", ((android.widget.TextView) Ui.inScene(host, R.id.select_device_text)).getText().toString());
        assertEquals(4, render(host).getChannelCount());
        assertEquals("Garden", osdName(render(host), 0));

        // A swipe to the right moves to the other stored device, here the shop recorder.
        swipe(host, 1);
        host.run(1500);
        assertEquals("Shop DVR", GlobalVars.getCurrentProfile().name);
        assertEquals(8, render(host).getChannelCount());
        // Switching back to Home before the restart is what makes it the device opened on the next
        // launch.
        switchTo(host, "Home NVR");

        // restart followed by launch keeps the stored settings, so the remembered device comes up
        // again.
        host.restart().launch().run(1500);
        assertEquals("Home NVR", GlobalVars.getCurrentProfile().name);
    }

    @Test
    public void layoutsColumnsAndFullScreenChannel()
    {
        AppHost host = TestApp.withDevices(TestApp.newFolder(), TestApp.shopDevice());
        host.run(1500);
        PlayerFragment player = (PlayerFragment) host.scene();

        Ui.control(host, "Viewer");
        View overlay = Ui.inScene(host, R.id.overlay_button);
        // Overlay buttons are found by tag; tag "3" sets three columns, and the choice is stored
        // under viewerColumnCount.
        clickTag(host, overlay, "3");
        assertEquals(3, SettingsStore.getPreferences(host.application()).getInt("viewerColumnCount", 0));

        // A double tap on slot 4 switches to single-channel view with the SingleChannelLayout
        // module.
        tap(host, 4, 2);
        assertTrue(render(host).isSingleChannel());
        assertTrue(render(host).getRenderModule() instanceof SingleChannelLayout);
        // The whole channel fits the screen, so a drag down leaves it centred.
        Object viewport = ReflectionHelpers.getField(render(host).getRenderModule(), "viewport");
        float centred = ReflectionHelpers.<Float>callInstanceMethod(viewport, "getTranslateY");
        RenderView single = render(host);
        long t = SystemClock.uptimeMillis();
        float cx = single.getWidth() / 2f, cy = single.getHeight() / 2f;
        single.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        for (int i = 1; i <= 5; i++)
        {
            single.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, cx, cy + i * 30, 0));
            host.run(100);
        }
        single.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, cx, cy + 150, 0));
        host.run(300);
        assertEquals(centred, ReflectionHelpers.<Float>callInstanceMethod(viewport, "getTranslateY"), 1f);
        long live = GlobalVars.getCurrentProfile().liveHandle;
        assertEquals(1 << 4, RecorderStandIn.get().shownMask(live));

        // Swiping left in single view moves focus to channel 5, and the mask follows it to bit 5.
        swipe(host, -1);
        assertEquals(5, render(host).getFocusedChannel());
        assertEquals(1 << 5, RecorderStandIn.get().shownMask(live));

        // A full BACK press, down then up, leaves single view.
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(500);
        assertFalse(render(host).isSingleChannel());

        Ui.control(host, "Viewer");
        // Tag "c" selects the classic viewer, which uses PagedLayout and is stored under
        // viewerTypeClassic.
        clickTag(host, overlay, "c");
        assertTrue(render(host).getRenderModule() instanceof PagedLayout);
        assertTrue(SettingsStore.getPreferences(host.application()).getBoolean("viewerTypeClassic", false));

        // With the current channel on no page (a slot past the recorder's cameras), the first page
        // is shown and there is none before it.
        render(host).currentChannel = 31;
        // refreshLayout is needed for the changed currentChannel to reach the layout module.
        render(host).refreshLayout();
        assertFalse(render(host).getRenderModule().hasPreviousPage());
    }

    /** A quick horizontal swipe across the view, to the left (-1) or right (1). */
    static void swipe(AppHost host, int direction)
    {
        RenderView view = render(host);
        float y = view.getHeight() / 2f, x0 = view.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 4; i++)
        {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + direction * i * 40, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x0 + direction * 160, y, 0));
        host.run(800);
    }

    @Test
    public void longPressDragReordersChannelsAndResetRestoresThem()
    {
        AppHost host = TestApp.withDevices(TestApp.newFolder(), TestApp.shopDevice());
        host.run(1500);
        RenderView view = render(host);
        SpriteItem from = view.getSprite(0), to = view.getSprite(1);
        float x = from.getLeft() + from.getWidth() / 2, y = from.getTop() - from.getHeight() / 2;
        float x2 = to.getLeft() + to.getWidth() / 2;

        long t = SystemClock.uptimeMillis();
        // Holding the press for 800 ms of host time before moving starts the long-press drag,
        // which then travels in ten equal steps from the centre of sprite 0 to that of sprite 1.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.run(800);
        for (int i = 1; i <= 10; i++)
        {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, now, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 10, y, 0));
            host.run(50);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y, 0));
        host.run(800);

        // The dropped order is saved in the device database, with the first two entries swapped to
        // 1 and 0.
        DeviceInfo stored = DeviceDatabase.getDevices().get(0);
        assertEquals(1, stored.channelOrder[0]);
        assertEquals(0, stored.channelOrder[1]);

        // Reset restores the natural order in both the live profile and the stored device.
        Ui.option(host, "Reset channel order");
        host.run(1500);
        assertEquals(0, GlobalVars.getCurrentProfile().channelOrder[0]);
        assertEquals(0, DeviceDatabase.getDevices().get(0).channelOrder[0]);

        // In the classic viewer too, the released channel is no longer held.
        Ui.control(host, "Viewer");
        clickTag(host, Ui.inScene(host, R.id.overlay_button), "c");
        view = render(host);
        from = view.getSprite(0);
        x = from.getLeft() + from.getWidth() / 2;
        y = from.getTop() - from.getHeight() / 2;
        t = SystemClock.uptimeMillis();
        // A long press and a 20 px move make the view hold a floatingChannel, and after the
        // release the field must be cleared.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.run(800);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + 20, y, 0));
        host.run(50);
        assertNotNull(ReflectionHelpers.getField(view, "floatingChannel"));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + 20, y, 0));
        host.run(800);
        assertNull(ReflectionHelpers.<Object>getField(view, "floatingChannel"));
    }

    /**
     * Searches only the overlay's direct children, comparing with tag.equals so a null tag never
     * matches; it clicks the first match and waits 800 ms, or fails the test when no child has the
     * tag.
     */
    static void clickTag(AppHost host, View overlay, String tag)
    {
        android.view.ViewGroup group = (android.view.ViewGroup) overlay;
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View button = group.getChildAt(i);
            if (tag.equals(button.getTag()))
            {
                button.performClick();
                host.run(800);
                return;
            }
        }
        throw new AssertionError("no button " + tag);
    }
}
