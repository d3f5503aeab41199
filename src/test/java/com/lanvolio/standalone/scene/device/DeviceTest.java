/*
 * Exercises the device list end to end: listing and opening devices, the add and edit form and its
 * checks, QR codes both shown and scanned, deletion, drag reordering, export, import of several
 * file formats, and first-run import from an older SQLite database. Helpers start a host with
 * devices already stored, open the Devices scene from the side menu and drive the form through Ui,
 * with host.run advancing time between steps. Most tests check both the screen and DeviceDatabase,
 * so the shown order and the stored order must stay in step. Scan tests hand the scanner an image
 * file through a system property set before scanning.
 */
package com.lanvolio.standalone.scene.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.DeviceDatabase;
import app.config.GlobalVars;
import app.device.DeviceInfo;

import com.emw.arnix.R;
import com.lanvolio.standalone.scene.player.PlayerFragment;
import com.lanvolio.standalone.utils.DeviceShareCodec;
import com.lanvolio.standalone.utils.StringCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.camera.ShadowCameraSource;
import start.AppHost;
import support.TestApp;
import support.Ui;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
    /**
     * The list is looked up again on each call, because the scene and the host change between
     * steps.
     */
    private static RecyclerView list(AppHost host)
    {
        return (RecyclerView) Ui.inScene(host, R.id.listview);
    }

    /**
     * Start opens the player when devices are stored, so the Devices scene is opened through the
     * side menu before the list is used.
     */
    private static AppHost deviceList(File folder, DeviceInfo... devices)
    {
        AppHost host = TestApp.withDevices(folder, devices);
        Ui.openScene(host, "Devices");
        assertTrue(host.scene() instanceof DeviceManagerFragment);
        return host;
    }

    /**
     * The add button opens an overlay of buttons, and the one tagged with Integer 0 opens the
     * entry form, which is checked by EditDevice being in front.
     */
    private static void openForm(AppHost host)
    {
        Ui.inScene(host, R.id.add_btn).performClick();
        host.run(500);
        View overlay = Ui.inScene(host, R.id.overlay_button);
        android.view.ViewGroup group = (android.view.ViewGroup) overlay;
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View button = group.getChildAt(i);
            // Comparing through Integer.valueOf(0).equals also copes with buttons that have no tag
            // or a tag of another type.
            if (Integer.valueOf(0).equals(button.getTag())) button.performClick();
        }
        host.run(500);
        assertTrue(host.current() instanceof EditDevice);
    }

    /**
     * Fills every field, with auto login on, so that only the name and the port differ between the
     * form checks.
     */
    private static void fill(AppHost host, String name, String port)
    {
        Ui.type(host, R.id.device_name_layer, name);
        Ui.type(host, R.id.address_layer, "127.0.0.1");
        Ui.type(host, R.id.port_layer, port);
        Ui.check(host, R.id.auto_login_layer, true);
        Ui.type(host, R.id.id_layer, "admin");
        Ui.type(host, R.id.password_layer, "1234");
    }

    @Test
    public void listShowsDevicesInOrderAndATapOpensThePlayer()
    {
        AppHost host = deviceList(TestApp.newFolder(), TestApp.shopDevice(), TestApp.device("Home NVR", 9001, "guest", "guest"));

        // The list follows the stored order, and the side menu badge shows the device count, 2
        // here.
        assertEquals(List.of("Shop DVR", "Home NVR"), Ui.texts(list(host), R.id.name_text));
        View badge = Ui.find(host, R.id.main_side_menu).findViewById(R.id.badge_text);
        assertEquals("2", ((TextView) badge).getText().toString());

        Ui.row(list(host), R.id.name_text, "Home NVR").performClick();
        host.run(500);
        assertTrue(host.scene() instanceof PlayerFragment);
        // Opening a row makes that device the current profile.
        assertEquals("Home NVR", GlobalVars.getCurrentProfile().name);
    }

    @Test
    public void deviceAddedByHandIsSavedWithTheNextIndex()
    {
        AppHost host = deviceList(TestApp.newFolder(), TestApp.shopDevice());
        openForm(host);

        fill(host, "Office", "9001");
        Ui.find(host, R.id.save_btn).performClick();
        host.run(800);

        assertTrue(host.scene() instanceof DeviceManagerFragment);
        assertEquals(List.of("Shop DVR", "Office"), Ui.texts(list(host), R.id.name_text));
        DeviceInfo saved = DeviceDatabase.getDevices().get(1);
        // With one device already stored, the new one sits at position 1 and gets device index 2.
        assertEquals(2, saved.deviceIndex);
        assertEquals(9001, saved.port);
        assertEquals("admin", saved.userId);
    }

    @Test
    public void formChecksGiveTheirMessages()
    {
        AppHost host = deviceList(TestApp.newFolder(), TestApp.shopDevice());
        openForm(host);
        View save = Ui.find(host, R.id.save_btn);

        // The checks run on the same open form: an empty name, port 0, and a name that equals an
        // existing one but for case ("shop dvr" against "Shop DVR") each give their own toast.
        fill(host, "", "9001");
        save.performClick();
        assertEquals("Enter the device name.", ShadowToast.getTextOfLatestToast());

        fill(host, "Office", "0");
        save.performClick();
        assertEquals("Enter the port.", ShadowToast.getTextOfLatestToast());

        fill(host, "shop dvr", "9001");
        save.performClick();
        assertEquals("A device with this name already exists.", ShadowToast.getTextOfLatestToast());

        fill(host, "Office", "9001");
        // Turning on magic IP disables the port field, and the form stays open because nothing was
        // saved.
        Ui.check(host, R.id.magic_ip_layer, true);
        assertTrue(!((EditText) Ui.find(host, R.id.port_layer).findViewById(R.id.input)).isEnabled());
        assertTrue(host.current() instanceof EditDevice);
    }

    @Test
    public void editShowsTheFormAndAQrCodeThatScansBackToTheDevice() throws Exception
    {
        AppHost host = deviceList(TestApp.newFolder(), TestApp.shopDevice());
        Ui.row(list(host), R.id.name_text, "Shop DVR").findViewById(R.id.edit_btn).performClick();
        host.run(500);

        EditDevice form = (EditDevice) host.current();
        assertEquals("Shop DVR", ((EditText) Ui.find(host, R.id.device_name_layer).findViewById(R.id.input)).getText().toString());
        // A theme change makes the screen again: it still edits the same device.
        host.rotate("+night");
        form = (EditDevice) host.current();
        assertEquals("Shop DVR", ((EditText) Ui.find(host, R.id.device_name_layer).findViewById(R.id.input)).getText().toString());
        assertEquals("Edit device", ((android.widget.TextView) form.findViewById(R.id.title_text)).getText().toString());
        // The QR bitmap shown on the edit screen is saved as a PNG, so that the later scan reads
        // back this same code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
        File image = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(image))
        {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Ui.find(host, R.id.close_btn).performClick();
        host.run(500);

        // The scanner's camera source is given this PNG through the property; once the camera
        // permission is granted, the scan should open the form filled with the device.
        System.setProperty(ShadowCameraSource.SETTING, image.getAbsolutePath());
        Ui.option(host, "Add by QR code");
        host.answerPermissions(true).run(1500);

        assertTrue(host.current() instanceof EditDevice);
        assertEquals("Shop DVR", ((EditText) Ui.find(host, R.id.device_name_layer).findViewById(R.id.input)).getText().toString());
        // The port and address come back through the code as well as the name.
        assertEquals("9000", ((EditText) Ui.find(host, R.id.port_layer).findViewById(R.id.input)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) Ui.find(host, R.id.address_layer).findViewById(R.id.input)).getText().toString());
    }

    @Test
    public void aQrCodeOfNoDeviceShowsTheInvalidText() throws Exception
    {
        AppHost host = deviceList(TestApp.newFolder(), TestApp.shopDevice());
        File image = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(image))
        {
            // A valid QR code whose text is not device data is expected to keep the scanner open
            // with the invalid-code text instead of opening the form.
            DeviceShareCodec.createQrBitmap("HELLO WORLD", 300, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(ShadowCameraSource.SETTING, image.getAbsolutePath());
        Ui.option(host, "Add by QR code");
        host.answerPermissions(true).run(1500);

        assertTrue(host.current() instanceof QRScanner);
        assertEquals("This QR code is not a device code.",
                ((TextView) Ui.find(host, R.id.result_text)).getText().toString());
    }

    @Test
    public void removeOneThenDeleteAll()
    {
        AppHost host = deviceList(TestApp.newFolder(), TestApp.shopDevice(), TestApp.device("Home NVR", 9001, "guest", "guest"));

        Ui.row(list(host), R.id.name_text, "Shop DVR").findViewById(R.id.delete_btn).performClick();
        host.run(200);
        // The per-row delete asks with the device's name, and confirming removes the device from
        // both the list and the database.
        assertEquals("Delete Shop DVR?", Ui.dialogMessage(host));
        Ui.confirm(host);
        assertEquals(List.of("Home NVR"), Ui.texts(list(host), R.id.name_text));
        assertEquals(1, DeviceDatabase.getDevices().size());

        // Delete all is reached through the option menu and also waits for confirmation.
        Ui.option(host, "Delete all devices");
        Ui.confirm(host);
        assertEquals(0, list(host).getAdapter().getItemCount());
        assertEquals(0, DeviceDatabase.getDevices().size());
    }

    @Test
    public void draggingTheHandleReordersAndTheOrderIsKept()
    {
        File folder = TestApp.newFolder();
        AppHost host = deviceList(folder, TestApp.shopDevice(), TestApp.device("Home NVR", 9001, "guest", "guest"));
        RecyclerView list = list(host);
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.drag_handle);
        // The centre of the handle is turned from window coordinates into the list's own, because
        // events dispatched to the list use its coordinate space.
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] base = new int[2];
        list.getLocationInWindow(base);
        float x = at[0] - base[0] + handle.getWidth() / 2f, y = at[1] - base[1] + handle.getHeight() / 2f;

        long t = 0;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 15% of a row height each, with time advanced between them, and then a
        // release 1.5 rows down carry the first row past the second.
        for (int i = 1; i <= 10; i++)
        {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * first.getHeight() * 0.15f, 0));
            host.run(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.5f, 0));
        host.run(1000);

        // The new order is stored at once and is still there after a restart.
        assertEquals("Home NVR", DeviceDatabase.getDevices().get(0).name);
        AppHost again = host.restart().launch().run(1500);
        Ui.openScene(again, "Devices");
        assertEquals(List.of("Home NVR", "Shop DVR"), Ui.texts(list(again), R.id.name_text));
    }

    @Test
    public void exportWritesTheShareFileAndOffersIt() throws Exception
    {
        File folder = TestApp.newFolder();
        AppHost host = deviceList(folder, TestApp.shopDevice());

        Ui.option(host, "Export devices");

        // Export writes export.pion into the working folder, and its JSON parses back to the same
        // device.
        String text = new String(Files.readAllBytes(new File(folder, "export.pion").toPath()), StandardCharsets.UTF_8);
        assertEquals("Shop DVR", DeviceShareCodec.parseJsonDeviceList(text).get(0).name);
        // The host records outgoing intents in host.outside; the last one must be a chooser
        // wrapping an ACTION_SEND whose stream is a content URI from the documents authority.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(standin.host.ExternalStorageDocuments.AUTHORITY, stream.getAuthority());
    }

    @Test
    public void aScannedDeviceKeepsTheLoginOfItsCode() throws Exception
    {
        // The code is made here with ZXing and drawn pixel by pixel, black for set modules and
        // white otherwise, so the scan does not rely on the app's own encoder.
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(
                "DDNS,127.0.0.1,9001,guest,guest,Porch NVR,0", com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++)
        {
            for (int x = 0; x < 300; x++) picture.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
        }
        File image = File.createTempFile("scan", ".png");
        javax.imageio.ImageIO.write(picture, "png", image);
        System.setProperty(ShadowCameraSource.SETTING, image.getAbsolutePath());
        // The image property is set before the host starts, and no devices are stored, so the list
        // begins empty.
        AppHost host = deviceList(TestApp.newFolder());

        Ui.option(host, "Add by QR code");
        host.answerPermissions(true).run(1500);
        Ui.find(host, R.id.save_btn).performClick();
        host.run(800);
        // The saved device is listed under the name carried in the code.
        Ui.row(list(host), R.id.name_text, "Porch NVR").performClick();
        host.run(1500);

        assertTrue(host.scene() instanceof PlayerFragment);
        assertEquals("Home NVR", GlobalVars.getCurrentProfile().name);   // the recorder's name, once logged in
    }

    private static void write(File folder, String name, String text) throws Exception
    {
        try (FileWriter w = new FileWriter(new File(folder, name)))
        {
            w.write(text);
        }
    }

    /**
     * Opens the import list, taps the named file and returns the list size after confirming; if no
     * dialog appears or the import screen has gone, it closes the picker and returns -1.
     */
    private static int importFile(AppHost host, String name)
    {
        Ui.option(host, "Import devices");
        assertTrue(host.current() instanceof ImportDevice);
        Ui.tapItem(host, (ListView) Ui.find(host, R.id.listview), name);
        if (host.dialog() == null || !(host.current() instanceof ImportDevice))
        {
            Ui.find(host, R.id.close_btn).performClick();
            host.run(500);
            return -1;
        }
        Ui.confirm(host);
        host.run(500);
        return list(host).getAdapter().getItemCount();
    }

    @Test
    public void importReadsEachFormatInItsOrder() throws Exception
    {
        File folder = TestApp.newFolder();
        // The version 200 entry has short keys and runs every text field through
        // StringCipher.encrypt, while the version 100 entry only encrypts the password.
        write(folder, "v2.json", "{\"version\":200,\"device_list\":[{\"name\":\"" + StringCipher.encrypt("Shop")
                + "\",\"addr\":\"" + StringCipher.encrypt("127.0.0.1") + "\",\"port\":\"" + StringCipher.encrypt("9000")
                + "\",\"umi\":false,\"id\":\"" + StringCipher.encrypt("admin") + "\",\"pw\":\"" + StringCipher.encrypt("1234")
                + "\",\"ero\":true,\"ues\":false,\"uh1\":false,\"ual\":true,\"enc\":false}]}");
        write(folder, "v1.json", "{\"version\":100,\"device_list\":[{\"name\":\"Old\",\"address\":\"10.0.0.5\",\"port\":9000,"
                + "\"useMagicIp\":false,\"id\":\"admin\",\"password\":\"" + StringCipher.encrypt("1234") + "\"}]}");
        // The INI section header is URL-encoded, with %20 standing for the space.
        write(folder, "cms.ini", "[Device%20Information]\ncount=1\n[Device1]\nName=Cms\nIP=10.0.0.6\nPort=9000\nID=a\nPassword=b\n");
        write(folder, "ddns.example.com.dns", "0012AB34CD56 1 A 192.168.0.10\n");
        // site.dns holds one ID per line, quoted or not; each becomes a magic IP device named
        // "site - " plus the ID without its quotes.
        write(folder, "site.dns", "ABCDEF123456\n\"XYZ987\"\n");
        write(folder, "notes.txt", "nothing to import");
        AppHost host = deviceList(folder);

        // Imports add to the list one after another: one device each from the two JSON files, the
        // INI file and the first .dns file, then two from site.dns, so the counts run 1, 2, 3, 4,
        // 6.
        assertEquals(1, importFile(host, "v2.json"));
        assertEquals(2, importFile(host, "v1.json"));
        assertEquals(3, importFile(host, "cms.ini"));
        assertEquals(4, importFile(host, "ddns.example.com.dns"));
        assertEquals(6, importFile(host, "site.dns"));
        // A file in no known format gives the cannot-import toast, and the helper returns -1.
        assertEquals(-1, importFile(host, "notes.txt"));
        assertEquals("This file cannot be imported.", ShadowToast.getTextOfLatestToast());

        List<DeviceInfo> saved = DeviceDatabase.getDevices();
        assertEquals("DNS - 192.168.0.10", saved.get(3).name);
        assertEquals("0012AB34CD56.ddns.example.com", saved.get(3).address);
        assertEquals("site - ABCDEF123456", saved.get(4).name);
        assertTrue(saved.get(4).magicIp);
        assertEquals("site - XYZ987", saved.get(5).name);
    }

    @Test
    public void aDeviceFileInTheVolumesDownloadFolderImports() throws Exception
    {
        // A file in the volume's Download folder, outside the working folder, is expected to be
        // offered by the import list as well.
        File download = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        write(download, "from-mail.json", "{\"version\":100,\"device_list\":[{\"name\":\"Mail\",\"address\":\"10.0.0.7\","
                + "\"port\":9000,\"useMagicIp\":false,\"id\":\"admin\",\"password\":\"" + StringCipher.encrypt("1234") + "\"}]}");
        AppHost host = deviceList(TestApp.newFolder());

        assertEquals(1, importFile(host, "from-mail.json"));
        assertEquals("Mail", DeviceDatabase.getDevices().get(0).name);
    }

    @Test
    public void firstRunImportsEveryDeviceOfTheOldDatabase() throws Exception
    {
        File folder = TestApp.newFolder();
        // An older database named data.db3 with a Server table is built in the working folder, and
        // first run is expected to copy every row.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                new File(folder, "data.db3"), null);
        db.execSQL("CREATE TABLE Server(name TEXT,address TEXT,port TEXT,id TEXT,password TEXT,x TEXT,"
                + "autoLogin INT,advSearch INT,highres INT,eventOnly INT)");
        db.execSQL("INSERT INTO Server VALUES('Shop','127.0.0.1','9000','admin','1234','',1,0,0,0),"
                + "('Home','127.0.0.1','9001','guest','guest','',1,0,0,1),('P2P box','ABCDEF123456','0','admin','1234','',1,0,0,0)");
        db.close();

        AppHost host = TestApp.firstRun(folder);
        // Once the devices are imported, first start goes to the player.
        assertTrue(host.scene() instanceof PlayerFragment);

        host.restart().launch().run(1500);
        List<DeviceInfo> devices = DeviceDatabase.getDevices();
        assertEquals(3, devices.size());
        assertTrue(devices.get(2).magicIp);
        assertTrue(devices.get(1).eventOnly);
    }

    @Test
    public void firstRunOffersTheMrPatrolDevicesAndImportsThemOnYes() throws Exception
    {
        // A data.db3 in a folder at the root of external storage is expected to be offered on
        // first run through a question dialog.
        File mrPatrol = new File(android.os.Environment.getExternalStorageDirectory(), "Mr.Patrol");
        mrPatrol.mkdirs();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                new File(mrPatrol, "data.db3"), null);
        db.execSQL("CREATE TABLE Server(name TEXT,address TEXT,port TEXT,id TEXT,password TEXT,x TEXT,"
                + "autoLogin INT,advSearch INT,highres INT,eventOnly INT)");
        db.execSQL("INSERT INTO Server VALUES('Shop','127.0.0.1','9000','admin','1234','',1,0,0,0),"
                + "('Home','127.0.0.1','9001','guest','guest','',1,0,0,1)");
        db.close();

        try
        {
            // The picker property supplies a fresh working folder, so the positive press completes
            // the pick.
            System.setProperty(standin.host.FolderPicker.SETTING, TestApp.newFolder().getAbsolutePath());
            AppHost host = new AppHost().launch().run(300);
            host.press(DialogInterface.BUTTON_POSITIVE);
            host.run(500);
            assertEquals("Import the devices of Mr.Patrol?", Ui.dialogMessage(host));
            // The splash waits for the answer, though it came back from the picker meanwhile.
            host.run(1500);
            // The splash activity is still in front while the question is open.
            assertTrue(host.current() instanceof com.lanvolio.standalone.scene.Intro);
            Ui.confirm(host);
            host.run(1500);

            assertTrue(host.scene() instanceof PlayerFragment);
            assertEquals(2, DeviceDatabase.getDevices().size());
        }
        finally
        {
            // The database and folder are removed in finally, so a failed assertion does not leave
            // them behind for later first runs.
            new File(mrPatrol, "data.db3").delete();
            mrPatrol.delete();
        }
    }
}
