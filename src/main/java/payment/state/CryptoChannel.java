/*
 * Contract for a cipher channel exposing its block size, key material, MAC and verification
 * checks.
 */
package payment.state;

public interface CryptoChannel {
    int getBlockSize();

    void setKey(byte[] key);

    byte[] getKey();

    byte[] getIv();

    byte[] getNonce();

    byte[] getMac();

    byte[] getSessionKey();

    boolean verify(byte[] data);

    boolean verifyMac(byte[] bytes);
}
