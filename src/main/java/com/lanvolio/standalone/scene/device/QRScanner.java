/*
 * Scans QR codes with the back camera and turns the first valid one into a pending device profile.
 * onCreate binds the views, and startScanner builds a QR-only detector fed by a camera source. The
 * camera starts when the preview surface is created and stops when it is destroyed.
 * DetectorProcessor parses each detection: on success it stores the profile in GlobalVars, sets
 * RESULT_OK and closes. Otherwise it sends a message that handleCustomMessage turns into an
 * invalid-code notice.
 */
package com.lanvolio.standalone.scene.device;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.config.GlobalVars;
import app.config.Localizer;
import app.device.DeviceInfo;
import app.diagnostics.DisplayInfo;

import com.emw.arnix.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lanvolio.standalone.utils.BaseActivity;
import com.lanvolio.standalone.utils.DeviceShareCodec;

public class QRScanner extends BaseActivity {

    private BarcodeDetector detector = null;
    private CameraSource cameraSource = null;
    private SurfaceView preview = null;
    private TextView resultText = null;

    /**
     * Starts the barcode detector and the camera that feeds it
     */
    private void startScanner() {
        // The screen size in pixels is used as the requested camera preview size.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        resultText.setText(Localizer.translate("l10n_qr_not_found"));

        detector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        detector.setProcessor(new DetectorProcessor());

        cameraSource = new CameraSource.Builder(this, detector)
                .setAutoFocusEnabled(true)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(width, height)
                .build();

        SurfaceHolder.Callback callback = new CameraCallback();
        // The camera is started only from this callback, once the surface exists to draw into.
        preview.getHolder().addCallback(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DisplayInfo.setStatusBarColorRes(this, R.color.indicator_color_light);

        TextView tv = findViewById(R.id.title_text);
        tv.setText(Localizer.translate("l10n_add_device_qr"));

        ImageButton iButton = findViewById(R.id.close_btn);
        iButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        preview = findViewById(R.id.camera_preview);
        resultText = findViewById(R.id.result_text);

        startScanner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The detector is released along with the camera source because startScanner creates both
        // together.
        if(cameraSource != null) {
            cameraSource.release();
            detector.release();
        }
    }

    @Override
    protected boolean handleCustomMessage(Message msg) {
        //invalid QR code message
        if(msg.what == 43803152) {
            resultText.setText(Localizer.translate("l10n_invalid_qr_code"));
        }

        return false;
    }

    private class CameraCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            try {
                cameraSource.start(preview.getHolder());
            } catch (SecurityException se) {
                se.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(getBaseContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                preview = findViewById(R.id.camera_preview);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Stopping here pairs with the start in surfaceCreated, which runs again if the
            // surface comes back.
            cameraSource.stop();
        }
    }

    private class DetectorProcessor implements Detector.Processor<Barcode> {
        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            SparseArray<Barcode> barcodes = detections.getDetectedItems();

            if (barcodes == null || barcodes.size() < 1) {
                return;
            }

            boolean found = false;

            // Each code in the frame is tried; the first that parses to a profile ends the scan,
            // and later codes are ignored.
            for(int i = 0; i < barcodes.size(); i++) {
                final DeviceInfo info = DeviceShareCodec.parseQrCode(barcodes.valueAt(i).rawValue);

                if(info != null) {
                    found = true;
                    GlobalVars.setPendingProfile(info);
                    setResult(RESULT_OK);
                    finish();
                    break;
                }
            }

            // Sent for every frame that holds only unreadable codes, so the notice stays while
            // such a code is in view.
            if(!found) {
                // The notice goes through the handler, so the text view is changed in
                // handleCustomMessage rather than from this detection callback.
                handler.sendEmptyMessage(43803152);
            }
        }

        @Override
        public void release() {
        }
    }
}
