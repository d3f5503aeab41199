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

    private static DeviceInfo device(String name, String address, int port, boolean p2p) {
        DeviceInfo d = new DeviceInfo();
        d.host = name;
        d.username = address;
        d.port = port;
        d.autoConnect = p2p;
        d.password = "admin";
        d.pin = "1234";
        d.autoSave = true;
        return d;
    }

    @Test
    public void exportJsonReadsBackAllDevices() {
        List<DeviceInfo> list = Arrays.asList(device("Shop cam", "127.0.0.1", 9000, false),
                device("Home", "ABCDEF123456", 0, true));
        list.get(0).secure = true;

        List<DeviceInfo> back = DeviceShareCodec.parseJsonDeviceList(DeviceShareCodec.toJson(list));

        assertEquals(2, back.size());
        assertEquals("Shop cam", back.get(0).host);
        assertEquals("127.0.0.1", back.get(0).username);
        assertEquals(9000, back.get(0).port);
        assertEquals("admin", back.get(0).password);
        assertEquals("1234", back.get(0).pin);
        assertTrue(back.get(0).secure);
        assertTrue(back.get(1).autoConnect);
        assertEquals("ABCDEF123456", back.get(1).username);
    }

    @Test
    public void jsonVersionOutsideOneAndTwoIsRejected() {
        assertNull(DeviceShareCodec.parseJsonDeviceList("{\"version\":300,\"device_list\":[]}"));
        assertNull(DeviceShareCodec.parseJsonDeviceList("[1,2]"));
    }

    @Test
    public void cmsExportGivesNamedDevicesAndP2pForPortZero() {
        String cms = "[Device%20Information]\ncount=2\n[Device1]\nName=\\xd55c\\xae00 DVR\nIP=127.0.0.1\n"
                + "Port=9000\nID=admin\nPassword=1111\n[Device2]\nName=P2P box\nIP=ABC123\nPort=0\nID=user\nPassword=\n";

        List<DeviceInfo> list = DeviceShareCodec.parseCmsExport(cms);

        assertEquals(2, list.size());
        assertEquals("\ud55c\uae00 DVR", list.get(0).host);
        assertEquals(9000, list.get(0).port);
        assertTrue(list.get(1).autoConnect);
    }

    @Test
    public void cmsNamesKeepTheLettersAfterAnEscape() {
        String cms = "[Device%20Information]\ncount=1\n[Device1]\nName=\\x41bc\\xd55c\\xae00ff cam\nIP=127.0.0.1\n"
                + "Port=9000\nID=admin\nPassword=1111\n";

        List<DeviceInfo> list = DeviceShareCodec.parseCmsExport(cms);

        assertEquals("Abc\ud55c\uae00ff cam", list.get(0).host);
    }

    @Test
    public void qrImageScansBackToTheSameDevice() throws Exception {
        DeviceInfo source = device("\ud55c\uae00 cam", "127.0.0.1", 9000, false);

        Bitmap qr = DeviceShareCodec.createQrBitmap(DeviceShareCodec.toQrString(source), 240, 240);
        assertNotNull(qr);
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();

        DeviceInfo back = DeviceShareCodec.parseQrCode(text);
        assertEquals(source.host, back.host);
        assertEquals("127.0.0.1", back.username);
        assertEquals(9000, back.port);
        assertEquals("admin", back.password);
    }
}
