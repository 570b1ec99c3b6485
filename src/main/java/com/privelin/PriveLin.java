/*
 * Scans QR codes with the old Camera API. initAndStart registers for the SurfaceView holder's
 * callbacks. surfaceCreated then opens the first camera with the wanted facing, picks a preview
 * size and focus mode, and starts the preview with this object as the frame callback.
 * onPreviewFrame decodes each frame's luminance and posts any text to the listener on the main
 * thread, so the listener may be called once for every frame that shows a code. releaseAndCleanup
 * or surfaceDestroyed release the camera.
 */
package com.privelin;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView, decodes the QR code in each preview frame and hands
 * its text to a QRDataListener on the main thread.
 */
@SuppressWarnings("deprecation")
public class PriveLin implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final int BACK_CAM = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final QRDataListener listener;
    private final int facing;
    private final boolean autofocus;
    /**
     * Wanted preview size; if either side is 0 or less, the camera's default size is kept.
     */
    private final int width;
    private final int height;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One reader is reused for all frames and reset after each decode.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceHolder holder;
    private Camera camera;

    private PriveLin(Builder builder) {
        listener = builder.listener;
        facing = builder.facing;
        autofocus = builder.autofocus;
        width = builder.width;
        height = builder.height;
    }

    /** Opens the camera once the view's surface exists and starts scanning. */
    public void initAndStart(SurfaceView surfaceView) {
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // A surface that already exists gets no new surfaceCreated call, so scanning is started
        // directly.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            surfaceCreated(holder);
        }
    }

    /** Stops the preview and releases the camera. */
    public void releaseAndCleanup() {
        if (holder != null) {
            holder.removeCallback(this);
        }
        closeCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Guards against a second open when both the direct call and the callback arrive.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Opens the first camera whose facing matches; if none matches, nothing is started.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                camera = Camera.open(id);
            }
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (width > 0 && height > 0) {
            Camera.Size best = parameters.getPreviewSize();
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                // Picks the size whose pixel count is closest to width times height: for 1280 by
                // 720, i.e. 921600, a 1280x960 size (difference 307200) beats 1920x1080
                // (difference 1152000).
                if (Math.abs(size.width * size.height - width * height) < Math.abs(best.width * best.height - width * height)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
        }
        // Continuous focus is set only when it was asked for and the camera supports it.
        if (autofocus && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            // If the preview cannot be attached, the camera is released.
            closeCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        closeCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        // Only the luminance plane is read: the first width times height bytes of the frame, at
        // full frame size and not mirrored.
        PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(luminance))).getText();
            // Posted so that the listener always runs on the main thread.
            mainHandler.post(() -> listener.onDetected(text));
        } catch (ReaderException e) {
            // no QR code in this frame
        } finally {
            // Reset after every attempt, found or not, so no state carries over to the next frame.
            reader.reset();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed first, so no frame arrives while the camera is being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public static class Builder {
        private final QRDataListener listener;
        /**
         * Defaults are the back camera, no autofocus, and width and height 0, which keep the
         * camera's own preview size.
         */
        private int facing = BACK_CAM;
        private boolean autofocus;
        private int width;
        private int height;

        public Builder(Context context, SurfaceView surfaceView, QRDataListener listener) {
            this.listener = listener;
        }

        public Builder facing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder enableAutofocus(boolean autofocus) {
            this.autofocus = autofocus;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public PriveLin build() {
            return new PriveLin(this);
        }
    }
}
