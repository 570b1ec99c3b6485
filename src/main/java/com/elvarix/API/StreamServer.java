/*
 * Serves camera frames over UDP to a remote controller and turns its text commands into public
 * flags. startServer waits for a first datagram on UDP_STREAM_PORT, and the sender of the latest
 * command becomes where frames go. sendStreamImage splits a frame into headed chunks, sends them,
 * and then blocks for one more command, so every sent frame is followed by at most one command
 * read. Commands are matched by prefix and only set isReady, isFlash, flashMode, isShutt and
 * currentState; nothing in this file clears them. A receive failure whose message lacks
 * ENETUNREACH closes the socket and posts DISCONNECTED on the EventBus.
 */
package com.elvarix.API;

import android.os.AsyncTask;
import android.util.Log;

import com.elvarix.selfiepro.SelfieProBaseActivity;
import com.elvarix.tools.ConcurrentAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class StreamServer extends BaseAPIService {
    boolean isDebug = SPConstants.isDebug;
    DatagramSocket udpServerSocket = null;

    /**
     * Set true after every parsed command and false by stopServer or when the socket disappears
     * mid-send; sendStreamImage reads the next command only while it is true.
     */
    public boolean isConnected;
    public volatile boolean isReady;
    public boolean isFlash;
    public int flashMode;    //0 - auto, 1 - ON, 2 - OFF
    public boolean isShutt;
    /**
     * Address and port of the last command's sender, overwritten on every receive, so frames
     * always go back to whoever sent the latest command.
     */
    InetAddress remoteAddress;
    int remotePort;


    /**
     * Only the zoom commands assign this here.
     */
    public StateMashine currentState;

    public enum StateMashine {
        STATE_RUNNING,
        STATE_READY,
        STATE_SHOOT,
        STATE_FLASH,
        STATE_ZOOM_IN,
        STATE_ZOOM_OUT
    }

    public static StreamServer getInstance() {

        return SingletonHolder.INSTANCE;
    }

    private StreamServer() {
    }

    private static class SingletonHolder {
        public static final StreamServer INSTANCE = new StreamServer();
    }

    /**
     * Closing the socket makes a receive blocked on another thread throw a SocketException, which
     * the handlers below treat as a disconnect unless its message mentions ENETUNREACH.
     */
    public void stopServer() {
        execute(() -> {
            isConnected = false;
            try {
                if (udpServerSocket != null) {
                    udpServerSocket.close();
                    udpServerSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The listen task reads a single datagram; later commands are read by sendStreamImage after
     * each frame.
     */
    public void startServer() {
        ConcurrentAsyncTask.execute(new PrepareListenBroadcastTask());
    }

    public void sendStreamImage(final byte[] streamBitmap) {
        // Runs on a new thread so the caller is not held up by the sends or by the blocking
        // command read that follows.
        Thread sendThread = new Thread(() -> {
            try {
                final ArrayList<ByteArrayOutputStream> msgs = makePackets(streamBitmap, "STREAM");

                for (ByteArrayOutputStream msg : msgs) {
                    DatagramPacket dp = new DatagramPacket(msg.toByteArray(), msg.size());
                    // Set destination and port

                    dp.setAddress(remoteAddress);
                    dp.setPort(remotePort);

                    // The socket is read into a local once per packet; if stopServer has nulled
                    // it, sending stops and isConnected turns false, which also skips the command
                    // read.
                    DatagramSocket socket = udpServerSocket;
                    if (socket == null) {
                        isConnected = false;
                        break;
                    }
                    socket.send(dp);
                }
                if (isConnected) {

                    try {
                        byte[] receivMessage = new byte[SPConstants.UDP_PACKET_LENGTH];
                        DatagramPacket receivePacket = new DatagramPacket(receivMessage, receivMessage.length);
                        // If the socket was dropped, a new one is bound to the same port before
                        // waiting; no timeout is set, so receive blocks until a command arrives or
                        // the socket closes.
                        if (udpServerSocket == null) {
                            udpServerSocket = new DatagramSocket(SPConstants.UDP_STREAM_PORT);
                        }


                        // Receive the incoming message
                        udpServerSocket.receive(receivePacket);

                        remoteAddress = receivePacket.getAddress();
                        remotePort = receivePacket.getPort();
                        // Read the incoming message
                        String str = new String(receivMessage, 0, receivePacket.getLength());
                        // Clients pad commands with spaces and CR LF, so only the start is
                        // compared. Any FLASH text other than ON or OFF, such as "FLASH Auto",
                        // leaves flashMode at 0.
                        if (str.startsWith("GET IMAGE")) {
                            isReady = true;
                        } else if (str.startsWith("FLASH")) {
                            isFlash = true;
                            flashMode = 0;
                            if (str.startsWith("FLASH ON")) {
                                flashMode = 1;
                            } else if (str.startsWith("FLASH OFF")) {
                                flashMode = 2;
                            }
                        } else if (str.startsWith("GET PHOTO")) {
                            isShutt = true;
                        } else if (str.startsWith("ZOOM IN")) {
                            isReady = true;
                            currentState = StateMashine.STATE_ZOOM_IN;
                        } else if (str.startsWith("ZOOM OUT")) {
                            isReady = true;
                            currentState = StateMashine.STATE_ZOOM_OUT;
                        }
                        isConnected = true;
                    } catch (Exception e) {
                        if (isDebug)
                            Log.d(TAG, "e2: " + e.getMessage());
                        // Unreachable-network errors leave the socket open and post nothing.
                        if (!e.getMessage().contains("ENETUNREACH")) {
                            stopServer();
                            EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.DISCONNECTED));
                        }
                    }
                }

            } catch (SocketException se) {
                if (isDebug)
                    Log.d(TAG, "Socket Exception");
            } catch (UnknownHostException e) {
                if (isDebug)
                    Log.d(TAG, "UnknownHostException");
            } catch (IOException e) {
                if (isDebug) Log.d(TAG, "e3: " + e);
            }
        });
        sendThread.start();
    }

    /**
     * Waits for the first command and parses it exactly as sendStreamImage parses replies; the
     * returned -1 is not used.
     */
    private class PrepareListenBroadcastTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Integer doInBackground(Object... params) {
            try {
                byte[] receivMessage = new byte[SPConstants.UDP_PACKET_LENGTH];
                DatagramPacket receivePacket = new DatagramPacket(receivMessage, receivMessage.length);
                if (udpServerSocket == null) {
                    udpServerSocket = new DatagramSocket(SPConstants.UDP_STREAM_PORT);
                }


                // Receive the incoming message
                udpServerSocket.receive(receivePacket);

                remoteAddress = receivePacket.getAddress();
                remotePort = receivePacket.getPort();
                // Read the incoming message
                String str = new String(receivMessage, 0, receivePacket.getLength());
                if (str.startsWith("GET IMAGE")) {
                    isReady = true;
                } else if (str.startsWith("FLASH")) {
                    isFlash = true;
                    flashMode = 0;
                    if (str.startsWith("FLASH ON")) {
                        flashMode = 1;
                    } else if (str.startsWith("FLASH OFF")) {
                        flashMode = 2;
                    }
                } else if (str.startsWith("GET PHOTO")) {
                    isShutt = true;
                } else if (str.startsWith("ZOOM IN")) {
                    isReady = true;
                    currentState = StateMashine.STATE_ZOOM_IN;
                } else if (str.startsWith("ZOOM OUT")) {
                    isReady = true;
                    currentState = StateMashine.STATE_ZOOM_OUT;
                }
                isConnected = true;
            } catch (Exception e) {
                if (isDebug)
                    Log.d("StreamServer", "e1: " + e.getMessage());
                if (!e.getMessage().contains("ENETUNREACH")) {
                    stopServer();
                    EventBus.getDefault().post(new SelfieProBaseActivity.MessageEvent(SPConstants.Functions.DISCONNECTED));
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Object result) {
        }
    }

    /**
     * Splits data into chunks of at most UDP_PACKET_LENGTH bytes, each behind a 50-character
     * header. With a chunk size of 1000, a 2500-byte image gives three packets of 1000, 1000 and
     * 500 data bytes, indices 0 to 2 and count 3; empty input gives no packets.
     */
    private ArrayList<ByteArrayOutputStream> makePackets(byte[] imageStream, String type) {
        ArrayList<ByteArrayOutputStream> result = new ArrayList<>(5);


        final int realSize = SPConstants.UDP_PACKET_LENGTH;

        // Chunk count rounded up, written into every header so the client knows when a frame is
        // complete.
        int resultSize = imageStream.length / realSize;
        if (imageStream.length % realSize > 0) {
            resultSize++;
        }
        int dataPointer = 0;
        while (dataPointer < imageStream.length) {
            int sizeToWrite = realSize;

            // Only the last chunk can be shorter than the full size.
            if ((dataPointer + realSize) > imageStream.length) {
                sizeToWrite = imageStream.length - dataPointer;
            }
            // Fields are in the order StreamClient splits them: prefix, type, total length, this
            // chunk's size, chunk count and an index equal to the number of packets built so far.
            String str = String.format("%s:%s:%d:%d:%d:%d:", SPConstants.NET_PREFIX, type, imageStream.length, sizeToWrite, resultSize, result.size());

            // Pad the header to a fixed 50 bytes
            while (str.length() < 50) {
                // Padding only lengthens the header, so it must fit in 50 characters, because the
                // client always takes data from offset 50.
                str += "*";
            }

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            bs.write(str.getBytes(), 0, str.length());

            bs.write(imageStream, dataPointer, sizeToWrite);

            dataPointer += sizeToWrite;
            result.add(bs);

        }

        return result;
    }
}
