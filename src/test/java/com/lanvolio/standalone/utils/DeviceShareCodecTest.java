/*
 * Checks DeviceShareCodec's formats: a device list exported to JSON and read back, JSON with an
 * unsupported version or shape, the INI-style CMS export with escaped names and port 0, and a QR
 * image that is rendered, scanned back with ZXing and parsed. Each test builds its input in memory
 * and compares selected fields of the parsed devices with what went in.
 */
package com.lanvolio.standalone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.device.DeviceInfo;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceShareCodecTest {

    /**
     * Builds a device with fixed credentials admin and 1234 and autoLogin on; the p2p flag sets
     * magicIp.
     */
    private static DeviceInfo device(String name, String address, int port, boolean p2p) {
        DeviceInfo d = new DeviceInfo();
        d.name = name;
        d.address = address;
        d.port = port;
        d.magicIp = p2p;
        d.userId = "admin";
        d.password = "1234";
        d.autoLogin = true;
        return d;
    }

    @Test
    public void exportJsonReadsBackAllDevices() {
        List<DeviceInfo> list = Arrays.asList(device("Shop cam", "127.0.0.1", 9000, false),
                device("Home", "ABCDEF123456", 0, true));
        list.get(0).eventOnly = true;

        // Only the fields asserted below are checked to survive the JSON round trip, including
        // eventOnly on the first device and magicIp on the second.
        List<DeviceInfo> back = DeviceShareCodec.parseJsonDeviceList(DeviceShareCodec.toJson(list));

        assertEquals(2, back.size());
        assertEquals("Shop cam", back.get(0).name);
        assertEquals("127.0.0.1", back.get(0).address);
        assertEquals(9000, back.get(0).port);
        assertEquals("admin", back.get(0).userId);
        assertEquals("1234", back.get(0).password);
        assertTrue(back.get(0).eventOnly);
        assertTrue(back.get(1).magicIp);
        assertEquals("ABCDEF123456", back.get(1).address);
    }

    @Test
    public void jsonVersionOutsideOneAndTwoIsRejected() {
        // A version of 300 and a top-level array instead of an object both give null rather than
        // an empty list.
        assertNull(DeviceShareCodec.parseJsonDeviceList("{\"version\":300,\"device_list\":[]}"));
        assertNull(DeviceShareCodec.parseJsonDeviceList("[1,2]"));
    }

    @Test
    public void cmsExportGivesNamedDevicesAndP2pForPortZero() {
        // Names carry \x escapes of four hex digits, each turned into one character, and the
        // device with Port=0 is read as a P2P entry with magicIp set.
        String cms = "[Device%20Information]\ncount=2\n[Device1]\nName=\\xd55c\\xae00 DVR\nIP=127.0.0.1\n"
                + "Port=9000\nID=admin\nPassword=1111\n[Device2]\nName=P2P box\nIP=ABC123\nPort=0\nID=user\nPassword=\n";

        List<DeviceInfo> list = DeviceShareCodec.parseCmsExport(cms);

        assertEquals(2, list.size());
        assertEquals("\ud55c\uae00 DVR", list.get(0).name);
        assertEquals(9000, list.get(0).port);
        assertTrue(list.get(1).magicIp);
    }

    @Test
    public void cmsNamesKeepTheLettersAfterAnEscape() {
        // Letters after the four hex digits of an escape, such as bc and ff, are kept as plain
        // text.
        String cms = "[Device%20Information]\ncount=1\n[Device1]\nName=\\x41bc\\xd55c\\xae00ff cam\nIP=127.0.0.1\n"
                + "Port=9000\nID=admin\nPassword=1111\n";

        List<DeviceInfo> list = DeviceShareCodec.parseCmsExport(cms);

        assertEquals("Abc\ud55c\uae00ff cam", list.get(0).name);
    }

    @Test
    public void qrImageScansBackToTheSameDevice() throws Exception {
        DeviceInfo source = device("\ud55c\uae00 cam", "127.0.0.1", 9000, false);

        // The QR is rendered at 240 by 240, its pixels copied out and decoded with ZXing's
        // QRCodeReader, so the test covers the whole encode, scan and parse path.
        Bitmap qr = DeviceShareCodec.createQrBitmap(DeviceShareCodec.toQrString(source), 240, 240);
        assertNotNull(qr);
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();

        DeviceInfo back = DeviceShareCodec.parseQrCode(text);
        assertEquals(source.name, back.name);
        assertEquals("127.0.0.1", back.address);
        assertEquals(9000, back.port);
        assertEquals("admin", back.userId);
    }
}
