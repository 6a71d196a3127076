package com.bravara.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.bravara.R;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Scanner started for a result. Camera preview frames (NV21) are decoded until one holds a code,
 * which is returned in SCAN_RESULT with its format in SCAN_RESULT_FORMAT. The extra
 * SCAN_MODE = QR_CODE_MODE limits decoding to QR codes. Without a camera the screen just waits.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final MultiFormatReader mReader = new MultiFormatReader();
    private Camera mCamera;
    private Camera.Size mPreviewSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if ("QR_CODE_MODE".equals(getIntent().getStringExtra("SCAN_MODE"))) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        }
        mReader.setHints(hints);

        SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            // no camera to open: nothing is scanned and the screen waits to be closed
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    protected void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        handleFrame(data, mPreviewSize.width, mPreviewSize.height);
    }

    /**
     * Decodes one NV21 frame (only its luminance plane is read). On success the result is set and
     * the screen finishes; otherwise it returns false and waits for the next frame.
     */
    public boolean handleFrame(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result;
        try {
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return false;
        } finally {
            mReader.reset();
        }

        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", result.getText());
        intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }
}
