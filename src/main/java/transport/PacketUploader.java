package transport;

import java.io.IOException;

import codec.EncodedPacket;

/**
 * Sends report packets to the tracking ("dtp") server the login reply names.
 */
public interface PacketUploader {
    void upload(EncodedPacket packet) throws IOException;

    void setServer(String server);
}
