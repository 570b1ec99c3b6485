/*
 * Sending side of the photo link: it listens on TCP_PORT, accepts one peer, and reads that peer's
 * request command. sendStreamImage frames each image with the 50-byte header that PhotoClient
 * reads (prefix, label PHOTO, byte count and "android", padded with '*'), followed by the raw
 * bytes. All socket work runs on AsyncExecutor tasks. The server socket, accepted socket and
 * streams are fields shared by the start, send and stop tasks, and stopTCPServer nulls them so
 * that later sends report PHOTO_SERVER_DISCONECT.
 */
package com.elvarix.API;

import com.elvarix.selfiepro.SelfieProBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.util.AsyncExecutor;

public class PhotoServer extends BaseAPIService{

    private static class SingletonHolder {
        public static final PhotoServer INSTANCE = new PhotoServer();
    }

    public static PhotoServer getInstance() {
        return PhotoServer.SingletonHolder.INSTANCE;
    }

    ServerSocket TCPServerSocket = null;
    OutputStream os = null;
    InputStream is = null;
    Socket connectedSocket;

    private PhotoServer(){

    }

    public boolean isConnected;

    public void stopTCPServer(){
        // The streams, then the accepted socket, then the listening socket are closed, the first
        // three each in their own try; isConnected is cleared even if closing throws.
        execute(() -> {
            try {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connectedSocket != null){
                    try {
                        connectedSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                connectedSocket = null;
                if (TCPServerSocket != null){
                    TCPServerSocket.close();
                }
                TCPServerSocket = null;

            }catch (Exception e){
                e.printStackTrace();
            }
            isConnected = false;
        });
    }

    public void startTCPServer(){
        execute(()->{
            isConnected = false;
            try {

                TCPServerSocket = new ServerSocket(SPConstants.TCP_PORT);
                // accept blocks this executor thread until a peer connects; if stopTCPServer
                // closes the server socket first, accept throws and the exception is caught below.
                connectedSocket = TCPServerSocket.accept();

                is = connectedSocket.getInputStream();
                os = connectedSocket.getOutputStream();

                byte[] commandBuffer = new byte[SPConstants.NET_COMMAND_SIZE];
                // One read of up to NET_COMMAND_SIZE (15) bytes; isConnected becomes true only if
                // that text starts with "GET IMAGE".
                is.read(commandBuffer, 0, commandBuffer.length);
                String cmd = new String(commandBuffer);
                if (cmd.startsWith("GET IMAGE")) {
                    isConnected = true;
                }

            } catch (Exception e) {
                if (SPConstants.isDebug) e.printStackTrace();
            }
        });

    }

    public void sendStreamImage(final byte[] imageData){

        execute(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() throws Exception {
                try {
                    // stopTCPServer nulls this socket, so sends after a stop post
                    // PHOTO_SERVER_DISCONECT instead of writing.
                    if (TCPServerSocket != null && !TCPServerSocket.isClosed()) {
                        String cmd = String.format("%s:%s:%d:android",
                                SPConstants.NET_PREFIX, "PHOTO",
                                imageData.length);
                        // pad the header to its fixed size of 50 bytes
                        long lenCount = cmd.length();
                        // Example: a 123456-byte image gives the 31-character
                        // "$NES.SLFPR:PHOTO:123456:android", so 19 '*' are appended.
                        while (lenCount < 50) {
                            cmd += "*";
                            lenCount++;
                        }
                        // Header and image go into one buffer so they reach the stream in a single
                        // write and flush.
                        ByteArrayOutputStream dataToSend = new ByteArrayOutputStream( );
                        dataToSend.write(cmd.getBytes(), 0, cmd.length());

                        dataToSend.write(imageData, 0, imageData.length);

                        os.write(dataToSend.toByteArray());
                        os.flush();
                    } else {
                        EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.PHOTO_SERVER_DISCONECT));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A write failure is reported with the same disconnect event that is used when
                    // the server is not running.
                    EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.PHOTO_SERVER_DISCONECT));
                }
            }
        });


    }
}
