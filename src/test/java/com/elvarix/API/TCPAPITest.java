/*
 * Tests the TCP image and photo links over loopback on SPConstants.TCP_PORT, with real sockets.
 * The API classes are singletons, so each test starts and stops, or clears, the state it uses, and
 * waitFor polls until the other side's thread has acted. Two tests use the API on both ends; the
 * other two put a plain ServerSocket on the server side, to control exactly which bytes the client
 * gets and when.
 */
package com.elvarix.API;

import static com.elvarix.selfiepro.AppTestSupport.jpeg;
import static com.elvarix.selfiepro.AppTestSupport.near;
import static com.elvarix.selfiepro.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.elvarix.selfiepro.SelfieProBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The TCP links: TCPClientAPI asks TCPServerAPI for an image, and PhotoClient takes photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCPAPITest {

    @Test
    public void getImageIsAnsweredWithAnImage() {
        TCPServerAPI server = TCPServerAPI.getInstance();
        TCPClientAPI client = TCPClientAPI.getInstance();
        server.startTCPServer();
        // The client may connect only after the server socket is open.
        waitFor("the server", () -> server.TCPServerSocket != null && !server.TCPServerSocket.isClosed());
        client.connectToServer("127.0.0.1");
        waitFor("the connection", () -> client.sock != null && client.sock.isConnected());

        client.sendImageRequest();
        waitFor("GET IMAGE", () -> server.isReady);
        // Answers the request with a 30 by 20 JPEG, whose decoded size the client must report.
        server.sendStreamImage(jpeg(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));
        waitFor("the image", () -> client.getReseivedBitmap() != null);
        assertEquals(30, client.getReseivedBitmap().getWidth());
        assertEquals(20, client.getReseivedBitmap().getHeight());
        server.stopTCPServer();
        client.disconnect();
    }

    /** Counts the API's events. */
    public static class Events {
        /**
         * Atomic, since events are counted on the posting thread and read on the test thread.
         */
        final AtomicInteger count = new AtomicInteger();

        @Subscribe
        public void onMessageEvent(SelfieProBaseActivity.MessageEvent event) {
            count.incrementAndGet();
        }
    }

    @Test
    public void serverSeesTheClientLeave() throws Exception {
        TCPServerAPI server = TCPServerAPI.getInstance();
        server.startTCPServer();
        waitFor("the server", () -> server.TCPServerSocket != null && !server.TCPServerSocket.isClosed());
        // a client that leaves before its first command ends the accept task
        new Socket("127.0.0.1", SPConstants.TCP_PORT).close();
        waitFor("the accept task to end", () -> server.isConnected);
        server.stopTCPServer();

        // After a stop, a fresh start must accept a new client.
        server.startTCPServer();
        waitFor("the server", () -> !server.TCPServerSocket.isClosed());
        Events events = new Events();
        try (Socket client = new Socket("127.0.0.1", SPConstants.TCP_PORT)) {
            // A raw socket sends the command, padded with spaces and ended by CRLF.
            client.getOutputStream().write("GET IMAGE    \r\n".getBytes());
            waitFor("GET IMAGE", () -> server.isReady);
            server.sendStreamImage(new byte[]{1, 2, 3});
            // The three bytes are read back before the subscriber is registered, so only events
            // after the exchange are counted, such as one caused by the socket closing.
            new DataInputStream(client.getInputStream()).readFully(new byte[3]);
            EventBus.getDefault().register(events);
        }
        waitFor("the disconnect", () -> events.count.get() > 0);
        EventBus.getDefault().unregister(events);
        server.stopTCPServer();
    }

    @Test
    public void clientWaitsForTheWholeImage() throws Exception {
        TCPClientAPI client = TCPClientAPI.getInstance();
        // The singleton keeps state from earlier tests, so its bitmap and socket are cleared
        // first.
        client.reseivedBitmap = null;
        client.sock = null;
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        byte[] image = jpeg(red);
        try (ServerSocket server = new ServerSocket(SPConstants.TCP_PORT)) {
            client.connectToServer("127.0.0.1");
            Socket peer = server.accept();
            peer.setSoTimeout(5000);
            waitFor("the connection", () -> client.sock != null && client.sock.isConnected());
            client.sendImageRequest();
            // The test server reads the request, exactly NET_COMMAND_SIZE bytes, before answering.
            new DataInputStream(peer.getInputStream()).readFully(new byte[SPConstants.NET_COMMAND_SIZE]);

            OutputStream out = peer.getOutputStream();
            // The image is sent in two halves 300 ms apart, so a single read cannot get all of it.
            out.write(image, 0, image.length / 2);
            out.flush();
            Thread.sleep(300);
            out.write(image, image.length / 2, image.length - image.length / 2);
            waitFor("the image", () -> client.getReseivedBitmap() != null);
            // A pixel near the bottom must be red, which needs the second half of the image to
            // have been read.
            assertTrue(near(client.getReseivedBitmap().getPixel(150, 195), Color.RED));
            peer.close();
        }
        client.disconnect();
    }

    private static void photo(ByteArrayOutputStream to, int width, int height) throws IOException {
        byte[] image = jpeg(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        // The header is the prefix, PHOTO, the JPEG's length in bytes and android, joined by
        // colons and padded with '*' to 50 characters; e.g. a 30-character header gets 20 stars,
        // and one of 50 or more gets none.
        StringBuilder header = new StringBuilder(SPConstants.NET_PREFIX + ":PHOTO:" + image.length + ":android");
        while (header.length() < 50) {
            header.append('*');
        }
        to.write(header.toString().getBytes());
        to.write(image);
    }

    @Test
    public void photoClientTakesSplitAndBackToBackPhotosAndSeesAReset() throws Exception {
        PhotoClient client = PhotoClient.getInstance();
        ByteArrayOutputStream photos = new ByteArrayOutputStream();
        // Both photos go into one stream, back to back, so the client must split them by the
        // lengths in their headers.
        photo(photos, 30, 20);
        photo(photos, 10, 10);
        byte[] both = photos.toByteArray();
        try (ServerSocket server = new ServerSocket(SPConstants.TCP_PORT)) {
            client.connectToServer("127.0.0.1");
            Socket peer = server.accept();
            OutputStream out = peer.getOutputStream();
            // The first 20 bytes end inside the first header, so the header itself arrives in two
            // parts.
            out.write(both, 0, 20);
            out.flush();
            Thread.sleep(200);
            out.write(both, 20, both.length - 20);
            // Waiting for width 10 means the second photo was decoded after the first.
            waitFor("the second photo", () -> client.getReseivedBitmap() != null && client.getReseivedBitmap().getWidth() == 10);
            // Linger with a zero timeout makes close send a reset instead of a normal close.
            peer.setSoLinger(true, 0);
            peer.close();
            waitFor("the reset to end the connection", () -> !client.isConnected);
        }
    }
}
