/*
 * Runs the home screen for both roles. On the camera side, onCreate starts StreamServer,
 * PhotoServer and the UDP hello listener. onResume opens the first usable back camera through
 * Camera2, on a background thread made for each resume. onSurfaceTextureUpdated then polls
 * StreamServer's flags on each preview frame to zoom, set the flash mode, take a photo or send a
 * scaled JPEG frame, and photos come back through imageReader into sendPhoto. On the controller
 * side, a scan consumed in onResume starts findRemoteCamera, and onMessageEvent drives the rest of
 * the connection from EventBus events on the main thread. openCamera, createPreviewSession and
 * closeCamera share cameraDevice, captureSession and imageReader, whose null values mark what is
 * closed.
 */
package com.elvarix.selfiepro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvarix.API.PhotoClient;
import com.elvarix.API.PhotoServer;
import com.elvarix.API.SelfieProAPI;
import com.elvarix.API.StreamClient;
import com.elvarix.API.StreamServer;
import com.elvarix.selfiepro.ui.info.InfoActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home screen, for both phones. As the camera phone it previews the back camera, shows a QR code
 * with its name and address, and serves a controller's commands from StreamServer and PhotoServer.
 * As the controller it connects to the camera phone that QRScannerActivity scanned.
 */
public class SelfieProActivity extends SelfieProBaseActivity implements TextureView.SurfaceTextureListener {
    public static String TAG = SelfieProActivity.class.getSimpleName();
    /**
     * Side in pixels of the square QR bitmap that qrCode renders.
     */
    static final int QR_SIZE = 512;
    /**
     * Bounds for the preview size: openCamera takes the largest output size that fits within 1920
     * by 1080 in both sides.
     */
    static final int MAX_PREVIEW_WIDTH = 1920;
    static final int MAX_PREVIEW_HEIGHT = 1080;
    /**
     * Divisor for both sides of a streamed frame.
     */
    static final int STREAM_SCALE = 2;
    /**
     * JPEG quality, on the 0 to 100 scale, for streamed preview frames only; photos come from the
     * camera's own JPEG output.
     */
    static final int STREAM_QUALITY = 50;
    /**
     * Added to or taken from zoom on each zoom command, e.g. 1.0 to 1.5 to 2.0.
     */
    static final float ZOOM_STEP = 0.5f;

    private AutoFitTextureView mTextureView;
    View warningButton;
    /**
     * Hidden until a controller's hello arrives; it then shows that controller's name.
     */
    TextView controlledByTexgView;
    /** The camera phone's address, from the last scan. */
    String remoteAddress;

    /**
     * Null until onOpened, and again after closeCamera or a disconnect; createPreviewSession and
     * takePicture use it.
     */
    CameraDevice cameraDevice;
    /**
     * Set in onConfigured; zoom and takePicture return early while it is null.
     */
    CameraCaptureSession captureSession;
    /**
     * Holds the preview's settings, including the crop region that zoom sets and takePicture
     * copies.
     */
    CaptureRequest.Builder previewRequestBuilder;
    /**
     * Characteristics of the camera that openCamera chose, read by zoom and takePicture.
     */
    CameraCharacteristics characteristics;
    /**
     * JPEG target for full photos; being non-null also marks a camera as opened or opening, which
     * openCamera checks so that it does not open a second one.
     */
    ImageReader imageReader;
    private Size previewSize;
    /**
     * Camera2 state callbacks are delivered through this handler, on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in each onResume and quit in each onPause; it runs the imageReader listener and
     * therefore sendPhoto.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Digital zoom factor; 1 shows the whole active sensor area.
     */
    float zoom = 1f;
    int flashMode;    //0 - auto, 1 - ON, 2 - OFF

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mTextureView = findViewById(R.id.texture_view);
        mTextureView.setSurfaceTextureListener(this);
        warningButton = findViewById(R.id.warningButton);
        controlledByTexgView = findViewById(R.id.controlledByTexgView);
        controlledByTexgView.setVisibility(View.GONE);

        ImageView qrImageView = findViewById(R.id.qrImageView);
        // The QR text is the device model, a '|' and this phone's IPv4 address from ipAddress.
        qrImageView.setImageBitmap(qrCode(Build.MODEL + "|" + ipAddress()));

        findViewById(R.id.buttonFind).setOnClickListener(v -> startActivity(new Intent(this, QRScannerActivity.class)));
        findViewById(R.id.helpButton).setOnClickListener(v -> startActivity(new Intent(this, InfoActivity.class)));
        warningButton.setOnClickListener(v -> startActivity(new Intent(this, PermissionActivity.class)));

        // The servers and the UDP listener start once per creation of the activity, not on each
        // resume, so onPause does not stop them.
        StreamServer.getInstance().startServer();
        PhotoServer.getInstance().startTCPServer();
        SelfieProAPI.getInstance().listenToUDPCommand();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The warning button stays visible unless both the camera and the fine location
        // permissions are granted.
        boolean cameraGranted = checkAppPermission(Manifest.permission.CAMERA);
        warningButton.setVisibility(cameraGranted && checkAppPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                ? View.GONE : View.VISIBLE);
        // A fresh background thread is needed on each resume, because onPause quits the previous
        // one.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // If the texture is not ready yet, onSurfaceTextureAvailable opens the camera later
        // instead.
        if (mTextureView.isAvailable()) {
            openCamera();
        }

        // A scan from QRScannerActivity: this phone controls the camera phone at that address.
        String scanned = SelfieProApp.app.scannedValue;
        // The scanned value is cleared before use, so the same scan does not start a second
        // connection on the next resume.
        if (!scanned.isEmpty()) {
            SelfieProApp.app.scannedValue = "";
            remoteAddress = scanned;
            showProgress(1);
            // findRemoteCamera posts FIND_REMOTE_CAMERA, or CONNECT_FAIL after its three-second
            // timeout or a send error; onMessageEvent handles both.
            SelfieProAPI.getInstance().findRemoteCamera(remoteAddress);
        }
    }

    @Override
    protected void onPause() {
        // The camera is closed before the thread quits, and the null handler makes openCamera
        // return until the next onResume.
        closeCamera();
        backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    /**
     * Runs on the main thread, so views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (isDebug) Log.d(TAG, "onMessageEvent ()->" + event.func.getValue());
        switch (event.func) {
            case SEND_ACCESS_ENABLE:
                // Posted by the UDP listener after it answered a controller, whose name it stored
                // in remoteClientName.
                controlledByTexgView.setText(String.format("Controlled by %s", SelfieProAPI.getInstance().remoteClientName));
                controlledByTexgView.setVisibility(View.VISIBLE);
                break;
            case FIND_REMOTE_CAMERA:
                // The hello was answered, so the stream and photo clients are pointed at the same
                // address.
                StreamClient.getInstance().setupRemoteIP(remoteAddress);
                PhotoClient.getInstance().connectToServer(remoteAddress);
                break;
            case CONNECTED_TO_SLAVE:
                // Closes the progress that onResume opened and moves on to RemoteCamActivity.
                hideProgress(2);
                startActivity(new Intent(this, RemoteCamActivity.class));
                break;
            case CONNECT_FAIL:
                // Also the result when findRemoteCamera got no answer in time or could not send.
                hideProgress(3);
                Toast.makeText(this, "The camera phone could not be reached.", Toast.LENGTH_LONG).show();
                break;
            case PHOTO_SERVER_DISCONECT:
                // The photo server is stopped before it is started again.
                PhotoServer.getInstance().stopTCPServer();
                PhotoServer.getInstance().startTCPServer();
                break;
            case DISCONNECTED:
                StreamServer.getInstance().startServer();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    /** Each preview frame answers the command that StreamServer heard last. */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Commands are polled here rather than pushed, so each is handled between frames on the UI
        // thread, in the order zoom, flash, shutter, stream frame.
        StreamServer server = StreamServer.getInstance();
        if (server.currentState == StreamServer.StateMashine.STATE_ZOOM_IN
                || server.currentState == StreamServer.StateMashine.STATE_ZOOM_OUT) {
            zoom(server.currentState == StreamServer.StateMashine.STATE_ZOOM_IN ? ZOOM_STEP : -ZOOM_STEP);
            // Resetting the state to running makes one command give exactly one zoom step.
            server.currentState = StreamServer.StateMashine.STATE_RUNNING;
        }
        if (server.isFlash) {
            // The flash mode is only copied here; takePicture reads it for the next photo.
            server.isFlash = false;
            flashMode = server.flashMode;
            // startServer is called again here, as it is when a shot ends in sendPhoto or
            // takePicture.
            server.startServer();
        }
        if (server.isShutt) {
            server.isShutt = false;
            // The photo itself arrives later through imageReader's listener on the background
            // thread.
            takePicture();
        }
        if (server.isReady) {
            server.isReady = false;
            // Reads the shown frame at half the view's size, e.g. 540 by 960 for a 1080 by 1920
            // view.
            Bitmap frame = mTextureView.getBitmap(mTextureView.getWidth() / STREAM_SCALE, mTextureView.getHeight() / STREAM_SCALE);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, STREAM_QUALITY, jpeg);
            // isReady was cleared first, so each request from StreamServer gets one frame.
            server.sendStreamImage(jpeg.toByteArray());
        }
    }

    @SuppressLint("MissingPermission")
    void openCamera() {
        // Returns early while a camera is open or opening, while paused, or without camera
        // permission.
        if (imageReader != null || backgroundHandler == null || !checkAppPermission(Manifest.permission.CAMERA)) {
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // Cameras are tried in list order; the first back-facing one with a stream
            // configuration and a fitting preview size is used.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics camera = manager.getCameraCharacteristics(cameraId);
                Integer facing = camera.get(CameraCharacteristics.LENS_FACING);
                StreamConfigurationMap map = camera.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK || map == null) {
                    continue;
                }
                // The photo size is the JPEG output size with the largest pixel area.
                Size photoSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                        (a, b) -> Long.compare(area(a), area(b)));
                previewSize = null;
                // Keeps the largest area among sizes no wider than 1920 and no taller than 1080;
                // e.g. 1920x1080 beats 1440x1080, and 2560x1440 is skipped.
                for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
                    if (size.getWidth() <= MAX_PREVIEW_WIDTH && size.getHeight() <= MAX_PREVIEW_HEIGHT
                            && (previewSize == null || area(size) > area(previewSize))) {
                        previewSize = size;
                    }
                }
                if (previewSize == null) {
                    // No size fits the bounds, so the next camera is tried.
                    continue;
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mTextureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                } else {
                    // In portrait the sides are swapped, giving the view an upright ratio, e.g.
                    // 1080 by 1920 for a 1920x1080 preview.
                    mTextureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                }
                characteristics = camera;
                // The reader holds at most two photos at once; the listener takes each with
                // acquireNextImage on the background thread.
                imageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 2);
                imageReader.setOnImageAvailableListener(reader -> sendPhoto(reader.acquireNextImage()), backgroundHandler);
                manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice device) {
                        // imageReader is null only if closeCamera ran while the open was pending,
                        // so the late device is closed at once.
                        if (imageReader == null) {
                            // closed before it opened
                            device.close();
                            return;
                        }
                        cameraDevice = device;
                        createPreviewSession();
                    }

                    @Override
                    public void onDisconnected(CameraDevice device) {
                        device.close();
                        // Clearing cameraDevice makes a later onConfigured return without starting
                        // the preview.
                        cameraDevice = null;
                    }

                    @Override
                    public void onError(CameraDevice device, int error) {
                        // Errors are handled like a disconnect: the device is closed and
                        // forgotten.
                        onDisconnected(device);
                    }
                }, mainHandler);
                // Only one camera is opened; the loop stops at the first one that passed.
                return;
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "openCamera: " + e);
        }
    }

    void createPreviewSession() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // The texture's buffer is sized to the preview size, so the camera's frames match the
            // ratio set on the view.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            // Both the preview surface and the reader's surface are given to the session, so
            // takePicture can target the reader without setting up a new session.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera may have closed while the session was being set up.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            // Continuous autofocus is set before the first repeating request, so
                            // the preview starts with it.
                            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            setRepeatingPreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "preview session failed");
                        }
                    }, mainHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "createPreviewSession: " + e);
        }
    }

    private void setRepeatingPreview() {
        try {
            // Rebuilds the request from the builder, so changes such as a new crop region take
            // effect on the next frames; no capture callback or handler is given.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Log.e(TAG, "setRepeatingPreview: " + e);
        }
    }

    /** One zoom step, within 1 and the camera's largest digital zoom. */
    void zoom(float step) {
        if (captureSession == null) {
            return;
        }
        // The crop keeps the sensor's center and divides each side by the zoom factor: with a 4000
        // by 3000 active array and zoom 2, cropX is 1000 and cropY 750, giving the rectangle from
        // 1000,750 to 3000,2250. zoom is clamped first, so steps past the maximum or below 1 leave
        // it at the limit.
        Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        zoom = Math.max(1f, Math.min(maxZoom, zoom + step));
        int cropX = (int) (sensor.width() * (1 - 1 / zoom) / 2);
        int cropY = (int) (sensor.height() * (1 - 1 / zoom) / 2);
        previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION,
                new Rect(cropX, cropY, sensor.width() - cropX, sensor.height() - cropY));
        setRepeatingPreview();
    }

    /** A full photo into imageReader, with the flash and the zoom of the preview. */
    void takePicture() {
        if (captureSession == null) {
            // Without a session no photo can be taken, so startServer is called at once, as
            // sendPhoto does after a photo.
            StreamServer.getInstance().startServer();
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The still goes only to imageReader, so it does not appear in the preview.
            builder.addTarget(imageReader.getSurface());
            // Copying the preview's crop region gives the photo the same zoom as the preview.
            builder.set(CaptureRequest.SCALER_CROP_REGION, previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
            // The JPEG is tagged with the sensor's fixed orientation, not with the phone's current
            // rotation.
            builder.set(CaptureRequest.JPEG_ORIENTATION, characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
            // Flash settings are only set on cameras that report a flash: flashMode 1 forces it, 2
            // turns it off, and any other value uses auto flash.
            if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                if (flashMode == 1) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                } else if (flashMode == 2) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                } else {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                }
            }
            captureSession.capture(builder.build(), null, null);
        } catch (CameraAccessException e) {
            Log.e(TAG, "takePicture: " + e);
            // startServer is called on failure too, as when there is no session.
            StreamServer.getInstance().startServer();
        }
    }

    /** Saves the photo that the camera delivered and sends its bytes to the controller. */
    void sendPhoto(Image image) {
        // Runs on the background thread; each photo overwrites photo.jpg in the cache directory.
        File file = new File(getCacheDir(), "photo.jpg");
        new ImageSaver(image, file).run();
        // The buffer is sized from the saved file's length, and readFully reads exactly that many
        // bytes.
        byte[] photo = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(photo);
            PhotoServer.getInstance().sendStreamImage(photo);
        } catch (IOException e) {
            Log.e(TAG, "sendPhoto: " + e);
        }
        // Called whether or not the photo was sent.
        StreamServer.getInstance().startServer();
    }

    void closeCamera() {
        // Closed in the order session, device, reader; clearing imageReader lets openCamera run
        // again.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private static long area(Size size) {
        // Computed as long, so the product of width and height cannot overflow int.
        return (long) size.getWidth() * size.getHeight();
    }

    static Bitmap qrCode(String text) {
        try {
            // The matrix is 512 by 512; each module becomes a black or white pixel in row-major
            // order, at index y times width plus x.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            Log.e(TAG, "qrCode: " + e);
            // On failure onCreate's image view gets null and shows no QR code.
            return null;
        }
    }

    /** This phone's IPv4 address on its network. */
    static String ipAddress() {
        try {
            // Returns the first non-loopback IPv4 address, in the order the interfaces and their
            // addresses are listed.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "ipAddress: " + e);
        }
        // Without such an address, the loopback address is returned, e.g. 127.0.0.1.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
