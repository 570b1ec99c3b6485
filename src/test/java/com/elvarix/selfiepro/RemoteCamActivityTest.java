package com.elvarix.selfiepro;

import static com.elvarix.selfiepro.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvarix.API.PhotoClient;
import com.elvarix.API.PhotoServer;
import com.elvarix.API.SelfieProAPI;
import com.elvarix.API.StreamClient;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowWifiInfo;

/** The controller's screen, connected over loopback to the camera phone's home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppTestSupport.ShadowCameraPreview.class, AppTestSupport.ShadowCaptureSession.class})
public class RemoteCamActivityTest {
    ActivityController<SelfieProActivity> home;
    SelfieProActivity camera;
    ActivityController<RemoteCamActivity> remote;

    @Before
    public void connectToTheCameraPhone() throws Exception {
        home = launchHome(true);
        camera = home.get();
        // An initial frame means getBitmap never returns null before a test sets its own.
        ShadowCameraPreview.frame = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        StreamClient.getInstance().setupRemoteIP(LOOPBACK);
        PhotoClient.getInstance().connectToServer(LOOPBACK);
        // The TCP connection is made on a background thread, so its flag must be polled.
        waitFor("the photo connection", () -> PhotoClient.getInstance().isConnected);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Android reports SSIDs wrapped in quotes; the screen is expected to show Beach without
        // them.
        shadowOf(wifi).setSSID("\"Beach\"");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        SelfieProAPI.getInstance().remoteClientName = "Camera phone";
        remote = Robolectric.buildActivity(RemoteCamActivity.class).setup();
    }

    @After
    public void disconnect() {
        // Tests that already finished and destroyed the screen must not be destroyed a second
        // time.
        if (!remote.get().isDestroyed()) {
            remote.pause().stop().destroy();
        }
        PhotoClient.getInstance().disconnect();
        StreamClient.getInstance().closeSocket(1);
        home.pause().resume();
        closeHome(home);
    }

    private Bitmap shown(int id) {
        Drawable drawable = ((ImageView) remote.get().findViewById(id)).getDrawable();
        // Returns null unless the view holds a BitmapDrawable, for example before any frame has
        // arrived.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    // Feeds a new frame on every poll, because any single frame may be lost in transit. Only the
    // centre pixel (60, 40) of the 120x80 frame is checked, within near's tolerance.
    private void streamUntilShown(int color) {
        Bitmap frame = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ShadowCameraPreview.frame = frame;
        waitFor("the frame", () -> {
            showFrame(camera);
            Bitmap shown = shown(R.id.texture_view);
            return shown != null && near(shown.getPixel(60, 40), color);
        });
    }

    @Test
    public void liveViewShowsFramesOneAfterAnother() {
        assertEquals("Beach", ((TextView) remote.get().findViewById(R.id.textHotspotName)).getText().toString());
        assertEquals("Connected to Camera phone", ((TextView) remote.get().findViewById(R.id.controlledOfTexgView)).getText().toString());
        streamUntilShown(Color.RED);
        // Blue after red proves that a later frame replaces the one already shown.
        streamUntilShown(Color.BLUE);
    }

    @Test
    public void shutterBringsAFullPhotoToTheGallery() {
        remote.get().findViewById(R.id.buttonShutt).performClick();
        // Pressing the shutter opens a progress dialog at once.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the shutter", () -> {
            // Preview frames keep flowing while the test waits for the capture request to reach
            // the camera side.
            showFrame(camera);
            return ShadowCaptureSession.lastCapture != null;
        });
        // The capture never completes on its own, so the photo is handed to the camera side as if
        // its ImageReader had received it.
        camera.sendPhoto(photo(jpeg(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)), 64, 48));
        waitFor("the photo", () -> shown(R.id.buttonGallery) != null);
        // A width of 64 shows that the full photo arrived, not a 120-wide preview frame.
        assertEquals(64, shown(R.id.buttonGallery).getWidth());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The photo is saved as exactly one file under Pictures/selfiepro, and that path is passed
        // to the media scanner.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "selfiepro").listFiles();
        assertEquals(1, saved.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
    }

    @Test
    public void noPhotoIn10SecondsAsksToTryAgain() {
        remote.get().findViewById(R.id.buttonShutt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No sendPhoto follows the shutter press here, so no alert exists right away; the retry
        // alert only appears after the app's timeout, within waitFor's 20 seconds.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The photo from the second phone haven't been received. Try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void galleryAsksForAnImageAndTouchesSlideThePanels() {
        remote.get().findViewById(R.id.buttonGallery).performClick();
        // The gallery button starts an image picker for a result rather than a plain activity.
        Intent pick = shadowOf(remote.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        View upperPanel = remote.get().findViewById(R.id.upperPanel);
        View bottomPanel = remote.get().findViewById(R.id.bottomPanel);
        View view = remote.get().findViewById(R.id.texture_view);
        // A touch slides the upper panel up and the bottom panel down by their own heights. Idling
        // for one second lets the animation finish, and a second touch brings both back to zero.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-upperPanel.getHeight(), upperPanel.getTranslationY(), 0.5);
        assertEquals(bottomPanel.getHeight(), bottomPanel.getTranslationY(), 0.5);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, upperPanel.getTranslationY(), 0.5);
        assertEquals(0, bottomPanel.getTranslationY(), 0.5);
    }

    @Test
    public void disconnectClosesBothClientsAndReturnsHome() {
        remote.get().findViewById(R.id.buttonClose).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The disconnect only happens after the confirmation dialog's positive button is pressed.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(remote.get().isFinishing());
        assertEquals(SelfieProActivity.class.getName(), shadowOf(remote.get()).getNextStartedActivity().getComponent().getClassName());
        // The photo client closes on its own thread, so its flag is polled.
        waitFor("the photo client to close", () -> !PhotoClient.getInstance().isConnected);
    }

    @Test
    public void droppedPhotoConnectionReturnsHome() {
        // Stopping the camera side's TCP server drops the photo connection, which makes the remote
        // screen close and restart home.
        PhotoServer.getInstance().stopTCPServer();
        waitFor("the screen to close", () -> remote.get().isFinishing());
        assertEquals(SelfieProActivity.class.getName(), shadowOf(remote.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
