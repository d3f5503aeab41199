/*
 * Drives the whole app through AppHost under Robolectric to check the main shell: the first-run
 * folder choice, which scene start opens, the side and option menus, back handling, network and
 * permission prompts, exit, string overrides, the manual tabs and the debug trigger. Each test
 * builds its own host, mostly through TestApp helpers given a fresh folder. Between steps, run(ms)
 * lets animations and posted work finish before anything is asserted. A menu panel counts as open
 * when its translationX is zero and as closed when it is negative.
 */
package com.lanvolio.standalone.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.Localizer;
import app.config.SettingsStore;

import com.emw.arnix.R;
import com.lanvolio.standalone.scene.device.DeviceManagerFragment;
import com.lanvolio.standalone.scene.gallery.GalleryScene;
import com.lanvolio.standalone.scene.manual.ManualFragment;
import com.lanvolio.standalone.scene.player.PlayerFragment;
import com.lanvolio.standalone.scene.setting.SettingFragment;
import com.lanvolio.standalone.utils.DSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import start.AppHost;
import support.TestApp;
import support.Ui;

@RunWith(RobolectricTestRunner.class)
public class ShellTest
{
    /**
     * Looks the id up in whichever activity the host has in front at that moment, so it follows
     * activity changes instead of holding an old view.
     */
    private static View view(AppHost host, int id)
    {
        return host.current().findViewById(id);
    }

    @Test
    public void firstRunWithoutDevicesOpensTheDeviceList()
    {
        File folder = TestApp.newFolder();
        AppHost host = TestApp.firstRun(folder);

        assertTrue(host.current() instanceof Main);
        assertTrue(host.scene() instanceof DeviceManagerFragment);
        // The stored working directory is expected to be the picker's tree URI for the folder,
        // compared as a string.
        assertEquals(Uri(folder), SettingsStore.getPreferences(host.application()).getString("workingDirectory", null));
        // The grant that a later start lists and reads the folder with
        android.content.UriPermission grant = host.application().getContentResolver().getPersistedUriPermissions().get(0);
        assertTrue(grant.isReadPermission());
        assertTrue(grant.isWritePermission());
    }

    /**
     * Builds the expected value through the same picker helper that forms the tree URI, so the
     * assertion does not hard-code the URI format.
     */
    private static String Uri(File folder)
    {
        return standin.host.FolderPicker.treeUri(folder).toString();
    }

    @Test
    public void cancelledFolderPickerGivesToastAndStartGoesOn()
    {
        // With this property cleared, the test expects the pick after the positive press to end in
        // the denial toast while start still reaches the device list.
        System.clearProperty("standin.folder");
        // run(300) lets the first dialog appear before its positive button is pressed; run(1500)
        // gives the pick result and start-up time to finish.
        AppHost host = new AppHost().launch().run(300).press(DialogInterface.BUTTON_POSITIVE).run(1500);

        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.scene() instanceof DeviceManagerFragment);
    }

    @Test
    public void storedDeviceOpensThePlayerAndStartMenuIndexWins()
    {
        File folder = TestApp.newFolder();
        AppHost host = TestApp.withDevices(folder, TestApp.shopDevice());
        assertTrue(host.scene() instanceof PlayerFragment);

        // With a stored device, start opens the player; a startMenuIndex of 3 written before the
        // next launch is expected to open the settings scene instead.
        AppHost again = host.restart();
        SettingsStore.getPreferences(again.application()).edit().putInt("startMenuIndex", 3).commit();
        again.launch().run(1500);
        assertTrue(again.scene() instanceof SettingFragment);
    }

    @Test
    public void sideMenuSwitchesScenesAndMarksTheCurrentOne()
    {
        AppHost host = TestApp.firstRun(TestApp.newFolder());
        View menu = view(host, R.id.main_side_menu);

        view(host, R.id.menu_btn).performClick();
        host.run(500);
        // Zero translation, within 0.1, means the side panel has slid fully into view after 500 ms
        // of animation.
        assertEquals(0f, menu.getTranslationX(), 0.1f);
        assertEquals(View.VISIBLE, view(host, R.id.main_dimmed_layer).getVisibility());

        RecyclerView list = menu.findViewById(R.id.side_menu_list);
        View galleryRow = rowWithText(list, "Gallery");
        galleryRow.findViewById(R.id.name_text).performClick();
        host.run(500);

        assertTrue(host.scene() instanceof GalleryScene);
        // Choosing an entry is expected to slide the menu away again and to mark only the chosen
        // row as selected.
        assertTrue(menu.getTranslationX() < 0);
        assertTrue(rowWithText(list, "Gallery").isSelected());
        assertFalse(rowWithText(list, "Devices").isSelected());

        Main main = (Main) host.current();
        // A full down and up pair of the menu key is sent, as a real key press would, and is
        // expected to open the panel again.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        host.run(500);
        assertEquals(0f, menu.getTranslationX(), 0.1f);
        // A touch 5 pixels from the right edge of the screen falls outside the panel, and that is
        // expected to close it.
        float outside = main.getResources().getDisplayMetrics().widthPixels - 5;
        main.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, outside, 300, 0));
        host.run(500);
        assertTrue(menu.getTranslationX() < 0);
    }

    private static View rowWithText(RecyclerView list, String text)
    {
        return Ui.row(list, R.id.name_text, text);
    }

    @Test
    public void sideMenuEditHidesEntriesAndRestoreBringsThemBack()
    {
        AppHost host = TestApp.firstRun(TestApp.newFolder());
        View menu = view(host, R.id.main_side_menu);
        RecyclerView list = menu.findViewById(R.id.side_menu_list);
        view(host, R.id.menu_btn).performClick();
        host.run(300);

        // The edit button toggles edit mode: the first click enters it, the visibility icon hides
        // Manual, and the second click leaves edit mode and stores the result.
        menu.findViewById(R.id.side_menu_edit_button).performClick();
        host.run(300);
        rowWithText(list, "Manual").findViewById(R.id.visiblility_icon).performClick();
        menu.findViewById(R.id.side_menu_edit_button).performClick();
        host.run(300);

        Main main = (Main) host.current();
        // Five side menu entries minus the hidden one leave four, and the hide count of one is
        // persisted.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(1, SettingsStore.getPreferences(main).getInt("sideMenuHideCount", 0));

        // Restore is pressed while in edit mode, and leaving edit mode saves a hide count of zero;
        // the default of -1 proves that the key was written.
        menu.findViewById(R.id.side_menu_edit_button).performClick();
        menu.findViewById(R.id.side_menu_restore_button).performClick();
        menu.findViewById(R.id.side_menu_edit_button).performClick();
        host.run(300);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(0, SettingsStore.getPreferences(main).getInt("sideMenuHideCount", -1));
    }

    @Test
    public void optionMenuShowsTheSceneItemsAndSendsTheTap()
    {
        AppHost host = TestApp.firstRun(TestApp.newFolder());
        View menu = view(host, R.id.main_option_menu);

        view(host, R.id.option_btn).performClick();
        host.run(500);
        assertEquals(0f, menu.getTranslationX(), 0.1f);

        RecyclerView list = menu.findViewById(R.id.option_menu_list);
        // The option menu holds the current scene's items, here those of the device list, and
        // tapping delete-all is expected to raise a confirmation dialog.
        rowWithText(list, "Delete all devices").findViewById(R.id.name_text).performClick();
        host.run(300);

        AlertDialog dialog = (AlertDialog) host.dialog();
        assertNotNull(dialog);
        assertEquals("Delete all devices?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button cancels, so no device is deleted before the edit steps.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        menu.findViewById(R.id.option_menu_edit_button).performClick();
        host.run(300);
        rowWithText(list, "Export devices").findViewById(R.id.visiblility_icon).performClick();
        menu.findViewById(R.id.option_menu_edit_button).performClick();
        host.run(300);
        assertEquals(4, list.getAdapter().getItemCount());
        // The option menu keeps its hide count under a key for the device scene, apart from the
        // side menu's sideMenu keys.
        assertEquals(1, SettingsStore.getPreferences(host.application()).getInt("deviceOptionHideCount", 0));
    }

    @Test
    public void backClosesTheMenuThenAsksThenExits()
    {
        AppHost host = TestApp.firstRun(TestApp.newFolder());
        Main main = (Main) host.current();
        view(host, R.id.menu_btn).performClick();
        host.run(300);

        // The first back only closes the open side menu; the second shows the press-again toast
        // without finishing; the third finishes the activity.
        back(main);
        host.run(500);
        assertTrue(view(host, R.id.main_side_menu).getTranslationX() < 0);

        back(main);
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    private static void back(Main main)
    {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void losingTheNetworkShowsItsToast()
    {
        AppHost host = TestApp.firstRun(TestApp.newFolder());

        // The host's network is set to -1 and the connectivity broadcast is sent by hand; the app
        // is expected to answer with the disconnected toast.
        host.setNetwork(-1);
        host.application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(200);

        assertEquals("The network is disconnected.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permanentlyDeniedPermissionOffersTheAppSettings()
    {
        AppHost host = TestApp.firstRun(TestApp.newFolder());
        Main main = (Main) host.current();
        // A camera permission recorded as asked before, together with no rationale from the
        // package manager shadow, is the case expected to lead to the settings offer.
        SettingsStore.getPreferences(main).edit().putBoolean("permissionCamera", true).commit();
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);

        main.requestPermission(Manifest.permission.CAMERA, "camera", "permissionCamera");
        host.run(200);
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog button posted, so the settings intent
        // has been started before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The app details page is addressed by a package: URI built from the application's package
        // name.
        assertEquals("package:com.emw.arnix", settings.getData().toString());
    }

    @Test
    public void exitEndsTheProcessAndTheSession()
    {
        AppHost host = TestApp.firstRun(TestApp.newFolder());
        DSApplication app = (DSApplication) host.application();
        // After a normal first run a session exists; after exitApp the process shadow records the
        // kill, the session is gone and acquire refuses a new one.
        assertTrue(app.hasSession());

        app.exitApp(host.current());

        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(app.hasSession());
        assertFalse(app.acquire());
    }

    @Test
    public void stringsFileInExternalFilesOverridesTheTable() throws Exception
    {
        AppHost host = new AppHost();
        // The override files go in the app's external files folder and are named by language, en
        // here, with .strings as the extension.
        File file = new File(host.application().getExternalFilesDir("."), "en.strings");
        try (FileWriter w = new FileWriter(file))
        {
            w.write("\"l10n_contents_title_device_list\" = \"My recorders\";\n");
            w.write("\"l10n_contents_title_gallery\" = \"Pictures\";\n");
        }
        // The region's own file (the locale here is en-US) wins over the language's.
        try (FileWriter w = new FileWriter(new File(host.application().getExternalFilesDir("."), "en-US.strings")))
        {
            w.write("\"l10n_contents_title_gallery\" = \"Photos\";\n");
        }
        // The files are written before launch, and the launch goes through the first-run dialog
        // and pick as in the cancelled-picker test.
        host.launch().run(300).press(DialogInterface.BUTTON_POSITIVE).run(1500);

        assertEquals("My recorders", Localizer.translate("l10n_contents_title_device_list"));
        assertEquals("Photos", Localizer.translate("l10n_contents_title_gallery"));
        // No file names the settings title, so it keeps its built-in English value.
        assertEquals("Settings", Localizer.translate("l10n_contents_title_setting"));
    }

    @Test
    public void manualShowsFourPagesPerTab()
    {
        AppHost host = TestApp.firstRun(TestApp.newFolder());
        ((Main) host.current()).switchScene(new ManualFragment());
        host.run(3000);

        ListView pages = view(host, R.id.listview).getRootView().findViewById(R.id.listview);
        assertEquals(4, pages.getAdapter().getCount());
        view(host, R.id.manual_type_2_btn).performClick();
        host.run(3000);
        assertEquals(4, pages.getAdapter().getCount());

        // A quick switch: pages that the first tab's load already published are not added.
        view(host, R.id.manual_type_1_btn).performClick();
        try
        {
            // A wall-clock pause lets the first tab's load progress before the second tab is
            // chosen again; the count must still be four and not more.
            Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
        view(host, R.id.manual_type_2_btn).performClick();
        host.run(3000);
        assertEquals(4, pages.getAdapter().getCount());
    }

    @Test
    public void debugFileAndHiddenTriggerWork() throws Exception
    {
        File folder = TestApp.newFolder();
        try (FileWriter w = new FileWriter(new File(folder, "debug.txt")))
        {
            // The debug file in the working folder carries a section for the app's package with
            // super=true.
            w.write("[com.emw.arnix]\nsuper=true\n");
        }
        // firstRun stores the folder, and the restarted launch is expected to read debug.txt and
        // turn developer mode on.
        AppHost host = TestApp.firstRun(folder).restart().launch().run(1500);
        assertTrue(app.diagnostics.DebugMode.developerMode);

        ((Main) host.current()).switchScene(new SettingFragment());
        host.run(500);
        TextView title = (TextView) host.scene().getView().findViewById(R.id.title_text);
        // Twelve ACTION_UP touches on the settings title act as the hidden trigger; the dialog it
        // opens switches back to user mode on its positive button.
        for (int i = 0; i < 12; i++)
        {
            title.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        }
        AlertDialog dialog = (AlertDialog) host.dialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals("User mode", ShadowToast.getTextOfLatestToast());
        assertFalse(app.diagnostics.DebugMode.developerMode);
    }
}
