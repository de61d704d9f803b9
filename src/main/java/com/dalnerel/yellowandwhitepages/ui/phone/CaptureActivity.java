/*
 * Opens the camera once the activity is resumed and its preview surface exists, shows the preview,
 * and decodes frames one at a time with a QR reader until one succeeds. onResume and
 * surfaceCreated meet through mHasSurface: whichever comes last starts the camera. onPause
 * releases the camera. A decoded frame ends the activity with its text, and a frame without a code
 * asks the camera for the next one.
 */
package com.dalnerel.yellowandwhitepages.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code with the camera. It finishes with RESULT_OK and the decoded text in the extra
 * "SCAN_RESULT", or is cancelled with the back key.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";

    /**
     * Camera index 0 is passed both to open and to the orientation helper, so the two refer to the
     * same camera.
     */
    private static final int CAMERA_ID = 0;

    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera;
    /**
     * This is true from surfaceCreated to surfaceDestroyed. The surface can outlive a pause, so
     * onResume may start the camera directly.
     */
    private boolean mHasSurface = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        // The preview can start only once the surface exists.
        if (mHasSurface) {
            startCamera(holder);
        } else {
            holder.addCallback(this);
            // PUSH_BUFFERS is the surface type that older Android versions need for a camera
            // preview; newer versions set it themselves.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is shared with other apps, so it is held only while this screen shows.
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame for a
            // released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // With no surface yet, the callback added in onResume is removed, so a surface created
        // while paused cannot open the camera.
        if (!mHasSurface) {
            ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This guards against a second start if the surface is created again while the flag is
        // still set.
        if (!mHasSurface) {
            mHasSurface = true;
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    private void startCamera(SurfaceHolder holder) {
        // The camera is opened fresh on each resume, after onPause released the previous one.
        mCamera = Camera.open(CAMERA_ID);
        Util.setCameraDisplayOrientation(this, CAMERA_ID, mCamera);
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "Cannot show the camera preview: " + e);
            // The opened camera stays held until onPause releases it.
            finish();
            return;
        }
        mCamera.startPreview();
        // One frame at a time: the next one is asked for after this one is decoded.
        mCamera.setOneShotPreviewCallback(this);
    }

    /**
     * Decodes the luminance (Y) plane of the preview frame, which comes first in the camera's
     * default NV21 format.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // The whole frame is the crop, with no horizontal flip. Only the first width*height bytes
        // are read; for example, 640x480 reads 307200.
        final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            final Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
            finish();
        } catch (ReaderException e) {
            // No readable QR code in this frame.
            camera.setOneShotPreviewCallback(this);
        } finally {
            // The reset runs on success and on failure, so no state from this frame carries into
            // the next decode.
            mReader.reset();
        }
    }
}
