/*
 * Requests camera frames over UDP from a remote device and rebuilds each one into a Bitmap.
 * setupRemoteIP must run first, because it stores the address and opens the gate that
 * sendImageRequest and sendPhotoRequest check. Frame requests and flash commands go through
 * sendCommand on the execute worker. It sends the command, reads numbered chunks until the
 * announced count has arrived, joins them in index order and hands the decoded image to
 * activity.onImage. A failed or empty round ends by asking for another frame, so requests keep
 * cycling while the gate stays open. The socket and the reassembly fields are written only while
 * holding runLock.
 */
package com.elvarix.API;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elvarix.selfiepro.RemoteCamActivity;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class StreamClient extends BaseAPIService {
    boolean isDebug = SPConstants.isDebug;
    /**
     * Every command text is padded with spaces to 15 characters including the CR LF, but
     * StreamServer matches commands only by their start.
     */
    String GET_PHOTO_COMMAND = "GET PHOTO    \r\n";
    String GET_STRAEM_IMAGE_COMMAND = "GET IMAGE    \r\n";

    String FLASH_ON_COMMAND = "FLASH ON     \r\n";
    String FLASH_OFF_COMMAND = "FLASH OFF    \r\n";
    String FLASH_AUTO_COMMAND = "FLASH Auto   \r\n";

    /**
     * Receives decoded frames; while it is null, frames are still decoded, yet the round falls
     * through to a new frame request instead of a delivery.
     */
    public RemoteCamActivity activity;

    /**
     * The field is set to null at the start of every receive round, so this can return null while
     * a round is in progress.
     */
    public Bitmap getReseivedBitmap() {
        return reseivedBitmap;
    }

    Bitmap reseivedBitmap;

    ByteArrayOutputStream reseivedData;

    /**
     * Static lock that serializes socket creation, sending, the whole receive of a round and
     * closing, so only one exchange uses the socket at a time.
     */
    static final Object runLock = new Object();

    public static StreamClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private StreamClient() {

    }

    private static class SingletonHolder {
        public static final StreamClient INSTANCE = new StreamClient();
    }

    String remoteIP;
    DatagramSocket udpClientSocket = null;

    /**
     * While a photo send thread runs, frame requests are refused.
     */
    volatile boolean isPhotoProcess = false;
    /**
     * True from the moment a frame request is queued until sendCommand finishes, which keeps at
     * most one frame request in flight.
     */
    volatile boolean isProcess = false;
    /**
     * Gate set by setupRemoteIP and cleared by closeSocket with a positive type.
     */
    volatile boolean isOppened = false;

    /**
     * A positive type also closes the gate so no new frame or photo request starts, while type 0
     * (used after a timeout) only drops the socket so the next send makes a fresh one; taking
     * runLock makes the close wait for any round in progress, including its receive.
     */
    public void closeSocket(final int type) {
        execute(() -> {
            if (isDebug)
                Log.d("***", "StreamClient.closeSocket>>" + type);
            if (type > 0)
                isOppened = false;
            synchronized (runLock) {
                try {
                    if (udpClientSocket != null) {
                        udpClientSocket.disconnect();
                        udpClientSocket.close();
                        udpClientSocket = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setupRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
        this.isOppened = true;
    }

    /**
     * Synchronized so the check and set of isProcess cannot interleave between callers, including
     * the re-request issued at the end of sendCommand.
     */
    public synchronized void sendImageRequest() {
        if (isDebug)
            Log.d(TAG, "StreamClient.SendImageRequest(isProcess)->" + isProcess);
        if (isDebug)
            Log.d(TAG, "StreamClient.SendImageRequest(isOppened)->" + isOppened);
        if (isPhotoProcess || isProcess || !isOppened) return;
        isProcess = true;
        execute(() -> sendCommand(GET_STRAEM_IMAGE_COMMAND));
    }

    /**
     * The photo command is sent on its own thread, not through execute, and no reply is read.
     * isPhotoProcess is set before the thread starts, so frame requests are refused at once. It is
     * cleared after the send attempt whether or not the send failed.
     */
    public synchronized void sendPhotoRequest() {
        if (isDebug)
            Log.d(TAG, "sendPhotoRequest(isOppened)->" + isOppened);

        if (!isOppened) return;
        isPhotoProcess = true;
        final String command = GET_PHOTO_COMMAND;

        final Thread photoRequestThread = new Thread(() -> {
            synchronized (runLock) {
                try {
                    if (udpClientSocket == null) {
                        // The socket is created lazily with a one-second receive timeout;
                        // sendCommand creates it the same way, whichever runs first.
                        udpClientSocket = new DatagramSocket();
                        udpClientSocket.setSoTimeout(1000);
                    }

                    DatagramPacket dp = new DatagramPacket(command.getBytes(), command.length(), InetAddress.getByName(remoteIP), SPConstants.UDP_STREAM_PORT);

                    udpClientSocket.send(dp);

                    if (isDebug)
                        Log.d("***** StreamClient: ", "Done sending->" + command);
                } catch (Exception e) {
                    if (isDebug)
                        Log.d("Exception", "e: " + e);
                }
            }
            isPhotoProcess = false;
        });
        photoRequestThread.start();
    }

    public void sendFlashCommand(int command) {
        // Maps 1 to ON, 2 to OFF and any other value to Auto. Unlike frame requests, flash
        // commands skip the gate and isProcess, but they still go through sendCommand, which waits
        // for a chunked reply and falls back to a frame request on failure.
        final String flashCommand = command == 1 ? "FLASH ON\r\n" : command == 2 ? "FLASH OFF\r\n" : "FLASH Auto\r\n";
        execute(() -> sendCommand(flashCommand));
    }

    /**
     * Runs one complete exchange: it sends the command, collects chunks into a map keyed by index,
     * assembles STREAM replies in index order and decodes them. It then either delivers the frame,
     * or resets the socket and re-requests after a timeout, or simply re-requests on any other
     * failure.
     */
    void sendCommand(final String command) {
        boolean isError = true;
        boolean isReseting = false;
        DatagramPacket dp;
        synchronized (runLock) {
            try {
                if (udpClientSocket == null) {
                    udpClientSocket = new DatagramSocket();
                    udpClientSocket.setSoTimeout(1000);
                }

                dp = new DatagramPacket(command.getBytes(), command.length(), InetAddress.getByName(remoteIP), SPConstants.UDP_STREAM_PORT);

                udpClientSocket.send(dp);

                if (isDebug)
                    Log.d("***** StreamClient: ", "Done sending");


                try {
                    Map<Integer, ByteArrayOutputStream> chunkedParts = null;
                    int partsCount = 0;
                    String type = "";
                    // Clear the previous frame and data so a failed round never leaves stale bytes
                    // to be joined.
                    reseivedBitmap = null;

                    if (reseivedData != null)
                        reseivedData.close();
                    reseivedData = new ByteArrayOutputStream();

                    int count = 0;
                    int idx = 0;

                    int currentPacket = 0;
                    // Sized for the largest datagram StreamServer.makePackets builds, which is a
                    // 50-byte header plus up to UDP_PACKET_LENGTH bytes of data.
                    byte[] buffer = new byte[SPConstants.UDP_PACKET_LENGTH + 50];
                    dp = new DatagramPacket(buffer, buffer.length);
                    while (true) {

                        if (!udpClientSocket.isClosed())
                            udpClientSocket.receive(dp);
                        // The header is read as text and split on colons by position: prefix,
                        // type, total size, chunk size, chunk count and index; the asterisk
                        // padding after the last colon is ignored.
                        String str = new String(buffer, 0, 49);

                        if (isDebug)
                            Log.d("***** StreamClient: ", "readFromSocket->" + str);
                        if (!str.startsWith(SPConstants.NET_PREFIX)) {
                            isError = true;
                            break;
                        }
                        String[] cmd = str.split(":");
                        @SuppressWarnings("unused")
                        long totalSize = Long.parseLong(cmd[2]);
                        int chunkSize = Integer.parseInt(cmd[3]);
                        count = Integer.parseInt(cmd[4]);
                        idx = Integer.parseInt(cmd[5]);
                        type = cmd[1];

                        // The chunk size must fit in what actually arrived after the 50-byte
                        // header, so the write below never copies past the datagram, and every
                        // packet must announce the same count as the first.
                        if (count <= 0 || idx < 0 || idx >= count
                                || chunkSize < 0 || chunkSize > dp.getLength() - 50
                                || (chunkedParts != null && count != partsCount)) {
                            isError = true;
                            break;
                        }

                        // The first valid packet fixes the expected count for the rest of the
                        // round.
                        if (chunkedParts == null) {
                            chunkedParts = new HashMap<>();
                            partsCount = count;
                        }

                        // Parts are keyed by index, so out-of-order arrival is fine; a repeated
                        // index replaces the earlier part but still counts toward currentPacket.
                        ByteArrayOutputStream chunkedPart = new ByteArrayOutputStream();
                        chunkedParts.put(idx, chunkedPart);

                        if (isDebug)
                            Log.d("***** StreamClient: ", "idx->" + idx);

                        currentPacket++;
                        chunkedPart.write(buffer, 50, chunkSize);
                        if (isDebug)
                            Log.d("***** StreamClient: ", "currentPacket->" + currentPacket);
                        if (isDebug)
                            Log.d("***** StreamClient: ", "count->" + count);
                        // The loop stops once count packets have arrived; for example, count 3
                        // with indices 2, 0, 1 fills keys 0 to 2.
                        if (currentPacket >= count) {
                            isError = false;
                            break;
                        }
                    }

                    if (isDebug)
                        Log.d("***** StreamClient: ", "idx->" + idx);

                    if (!isError && idx < count) {
                        // Only STREAM replies are assembled; any other type leaves the bitmap
                        // null, so the round ends in a new frame request.
                        if (type.equalsIgnoreCase("STREAM")) {
                            if (isDebug)
                                Log.d("***** StreamClient: ", "STREAM->" + partsCount);
                            // Parts are joined in index order; a gap, such as one left by a
                            // repeated index, marks the round as failed and blocks delivery.
                            for (int i = 0; i < partsCount; i++) {
                                ByteArrayOutputStream chunkedPart = chunkedParts.get(i);
                                if (chunkedPart == null) {
                                    isError = true;
                                    break;
                                }
                                reseivedData.write(chunkedPart.toByteArray());
                            }

                            reseivedBitmap = BitmapFactory.decodeByteArray(reseivedData.toByteArray(), 0, reseivedData.size());
                        }
                    } else
                        isError = true;

                } catch (SocketTimeoutException timeout) {
                    // No packet arrived within the one-second timeout; isReseting makes the round
                    // end by replacing the socket.
                    isError = true;
                    isReseting = true;
                } catch (Exception e) {
                    if (isDebug)
                        e.printStackTrace();
                    isError = true;
                }

            } catch (Exception e) {
                if (isDebug)
                    Log.d("Exception", "e: " + e);
                isError = true;
            }
        }

        if (isDebug)
            Log.d("***** StreamClient: ", "Done receiving(ERROR)->" + isError);
        if (isDebug)
            Log.d("***** StreamClient: ", "reseivedBitmap->" + reseivedBitmap);
        // Cleared before the calls below so that the re-request passes the isProcess guard.
        isProcess = false;
        if (!isError && reseivedBitmap != null && activity != null) {
            activity.onImage(reseivedBitmap);
        } else if (isReseting) {
            closeSocket(0);
            sendImageRequest();

        } else {
            sendImageRequest();
        }
    }
}
