package com.elvarix.API;

import static com.elvarix.selfiepro.AppTestSupport.jpeg;
import static com.elvarix.selfiepro.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The TCP form of the stream protocol: TCPClientAPI asks TCPServerAPI for an image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCPAPITest {

    @Test
    public void getImageIsAnsweredWithAnImage() {
        TCPServerAPI server = TCPServerAPI.getInstance();
        TCPClientAPI client = TCPClientAPI.getInstance();
        server.startTCPServer();
        waitFor("the server", () -> server.TCPServerSocket != null);
        client.connectToServer("127.0.0.1");
        waitFor("the connection", () -> client.sock != null && client.sock.isConnected());

        client.sendImageRequest();
        waitFor("GET IMAGE", () -> server.isReady);
        server.sendStreamImage(jpeg(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));
        waitFor("the image", () -> client.getReseivedBitmap() != null);
        assertEquals(30, client.getReseivedBitmap().getWidth());
        assertEquals(20, client.getReseivedBitmap().getHeight());
        server.stopTCPServer();
        client.disconnect();
    }
}
