package transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import codec.EncodedPacket;

/**
 * Sends each report packet as one UDP datagram to the tracking server ("host:port"); without a
 * server nothing is sent.
 */
public class UdpPacketUploader implements PacketUploader {
    private String host;
    private int port;

    @Override
    public synchronized void setServer(String server) {
        host = null;
        if (server == null || server.isEmpty()) {
            return;
        }
        int colon = server.lastIndexOf(':');
        try {
            port = Integer.parseInt(server.substring(colon + 1));
            host = server.substring(0, colon);
        } catch (RuntimeException e) {
            host = null;
        }
    }

    @Override
    public void upload(EncodedPacket packet) throws IOException {
        String target;
        int targetPort;
        synchronized (this) {
            target = host;
            targetPort = port;
        }
        if (target == null) {
            return;
        }
        byte[] data = packet.getData();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(target), targetPort));
        }
    }
}
