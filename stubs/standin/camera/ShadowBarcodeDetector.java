/*
 * Decodes only QR codes with zxing from the frame's bitmap, at most one under key 0; frames
 * without a bitmap give none.
 */
package standin.camera;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for Play services' barcode detector, which needs Google's runtime: it finds a QR code
 * in a frame's bitmap with zxing and reports it as a Barcode with its raw text.
 */
@Implements(value = BarcodeDetector.class, isInAndroidSdk = false)
public class ShadowBarcodeDetector
{
    @Implementation
    protected boolean isOperational()
    {
        // Always true, unlike Play services, which gives false until its detector is downloaded.
        return true;
    }

    @Implementation
    protected SparseArray<Barcode> detect(Frame frame)
    {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null)
        {
            return found;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try
        {
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
            Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.valueFormat = Barcode.TEXT;
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            found.put(0, barcode);
        }
        catch (NotFoundException | ChecksumException | FormatException e)
        {
            // no code in this frame
        }
        return found;
    }

    @Implementation
    protected void release()
    {
    }
}
