package com.elvarix.selfiepro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, with Robolectric as its host: SelfieProApp, then the manifest's
 * launcher activity, resumed with a back camera in the camera service. It writes the screen to
 * target/home-screen.png, then closes the screen. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<SelfieProActivity> screen = AppTestSupport.launchHome(false);
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.get().getWindow().getDecorView();
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        // The preview, drawn without hardware, is left transparent: show it black, as without frames.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        new Canvas(picture).drawBitmap(window, 0, 0, null);
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(RuntimeEnvironment.getApplication().getClass().getSimpleName() + " started " + screen.get().getLocalClassName()
                + "; screen written to " + png.getAbsolutePath());
        AppTestSupport.closeHome(screen);
    }
}
