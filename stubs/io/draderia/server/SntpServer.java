/*
 * Stand-in: a small working replacement of an NTP server (SNTP server mode, RFC 4330) on
 * loopback, for the Draderia SDK's trusted time (DraderiaSettings.sntpServers points at it). It
 * answers each client request with its own clock.
 */
package io.draderia.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public final class SntpServer implements AutoCloseable {
    private static final long OFFSET_1900_TO_1970 = 2_208_988_800L;

    private final DatagramSocket socket;

    public SntpServer() throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::serve, "sntp-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** host:port */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis();
                if (request.getLength() < 48 || (buffer[0] & 0x7) != 3) continue;
                byte[] reply = new byte[48];
                reply[0] = 0x24; // LI 0, version 4, mode 4 (server)
                reply[1] = 1; // stratum 1
                reply[2] = buffer[2];
                reply[3] = (byte) 0xEC; // precision about 2^-20 s
                System.arraycopy("LOCL".getBytes(), 0, reply, 12, 4);
                writeTimestamp(reply, 16, received);
                System.arraycopy(buffer, 40, reply, 24, 8); // originate = the client's transmit time
                writeTimestamp(reply, 32, received);
                writeTimestamp(reply, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x1_0000_0000L / 1000;
        for (int i = 0; i < 4; i++) buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
        for (int i = 0; i < 4; i++) buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
    }
}
