/*
 * Runs one side of an ECDH pairing on the prime256v1 curve. verifyMac takes the peer's compressed
 * public key and computes the shared secret. verify checks the peer's CMAC confirmation against
 * the value passed to setKey. The remaining getters build their results from the local key pair,
 * the local nonce, the peer's key and nonce, and an HKDF key expanded from the secret. The key
 * pair and the nonce are each created once per instance.
 */
package payment.state

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Security

import javax.crypto.KeyAgreement

import app.logging.Logger2

import org.spongycastle.crypto.digests.SHA256Digest
import org.spongycastle.crypto.engines.AESEngine
import org.spongycastle.crypto.generators.HKDFBytesGenerator
import org.spongycastle.crypto.macs.CMac
import org.spongycastle.crypto.params.HKDFParameters
import org.spongycastle.crypto.params.KeyParameter
import org.spongycastle.jce.ECNamedCurveTable
import org.spongycastle.jce.interfaces.ECPublicKey
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.jce.spec.ECPublicKeySpec

class EcdhPairing : CryptoChannel {

    /**
     * Generated on first use and then fixed. lazy's default locking makes this happen only once,
     * even across threads.
     */
    private val keyPair by lazy(EcKeyPairGenerator)
    private val localNonce by lazy(NonceGenerator)
    /**
     * Needs a successful verifyMac first. A failed attempt throws and is retried on the next
     * access. Once built, the 32 bytes stay fixed even if verifyMac later stores a new secret.
     */
    private val derivedKey by lazy {
        val secret = checkNotNull(sharedSecret) { "Secret must be generated first" }
        HKDFBytesGenerator(SHA256Digest())
                .apply { init(HKDFParameters(secret, ByteArray(0), byteArrayOf(0x45, 0x4E, 0x43))) }
                .let { ByteArray(256 / 8).also { buffer -> it.generateBytes(buffer, 0, buffer.size) } }

    }

    private var peerConfirmation: ByteArray? = null
    private var remotePublicKey: ByteArray? = null
    private var remoteNonce: ByteArray? = null
    private var sharedSecret: ByteArray? = null

    init {
        // Position 1 puts this provider first, so the KeyAgreement lookup without a provider name
        // finds it. If a provider with the same name is already installed, the list stays as it
        // is.
        BouncyCastleProvider().also { provider ->
            Security.insertProviderAt(provider, 1)
        }
    }

    override fun setKey(confirmation: ByteArray) {
        this.peerConfirmation = confirmation
    }

    override fun verify(remoteNonce: ByteArray): Boolean {
        val remotePublicKey =
            checkNotNull(remotePublicKey) { "Remote public key value must be specified first" }
        // The peer's MAC is keyed by its nonce over the stored peer key bytes, then the local x
        // coordinate, then one zero byte. getIv uses the same layout with the roles swapped.
        val confirmation = cmacConfirmation(
            remotePublicKey,
            (keyPair.`public` as ECPublicKey).q.rawXCoord.encoded,
            remoteNonce
        )

        // If setKey was never called, the null peerConfirmation compares unequal, so verify
        // returns false and remoteNonce stays unset.
        if (confirmation contentEquals peerConfirmation) {
            this.remoteNonce = remoteNonce
        } else {
            return false
        }

        return true
    }

    override fun getIv(): ByteArray {
        return cmacConfirmation(
            (keyPair.`public` as ECPublicKey).q.rawXCoord.encoded,
            remotePublicKey ?: throw IllegalStateException("Remote public key value must be specified first"),
            localNonce
        )
    }

    override fun getKey(): ByteArray {
        val q = (keyPair.`public` as ECPublicKey).q
        val publicKey = ByteArray(33)

        // SEC1 compressed form uses prefix 0x02 for an even y and 0x03 for an odd y. A last byte
        // of 0xFF is -1 as a Byte, and -1 % 2 is -1, so the test still gives 0x03.
        publicKey[0] = if (q.affineYCoord.encoded.last() % 2 != 0) 0x03 else 0x02

        q.affineXCoord.encoded.forEachIndexed { i, value ->
            publicKey[i + 1] = value
        }

        return publicKey
    }

    override fun getBlockSize(): Int {
        // Needs a successful verify. The last four MAC bytes are read as an unsigned big-endian
        // value, and % 1000000 keeps its last six decimal digits: bytes 00 12 D6 87 give 1234567,
        // so the result is 234567.
        return (cmacCode(
            (keyPair.`public` as ECPublicKey).q.rawXCoord.encoded,
            checkNotNull(remotePublicKey) { "Remote public key value must be specified first" },
            localNonce,
            checkNotNull(remoteNonce) { "Remote nonce value must be specified first" }
        ) % 1000000).toInt()
    }

    override fun getMac(): ByteArray {
        return encryptBlock(derivedKey)
    }

    override fun getNonce(): ByteArray {
        return derivedKey
    }

    override fun verifyMac(remotePublicKey: ByteArray): Boolean {
        return try {
            sharedSecret = deriveSharedSecret(remotePublicKey)
            // For a 33-byte compressed key, dropping the prefix leaves the 32-byte x coordinate.
            this.remotePublicKey = remotePublicKey.drop(1).toByteArray()
            true
        } catch (e: IllegalArgumentException) {
            Logger2.get("EcdhPairing").d("Invalid public key from the unit", e)
            false
        }

    }

    override fun getSessionKey(): ByteArray {
        return remotePublicKey?.let {
            localNonce
        } ?: throw IllegalStateException("Pair public key value must be specified first")
    }

    private fun deriveSharedSecret(pairPublicKey: ByteArray): ByteArray {
        val curve = "prime256v1"

        val ecParameterSpec = ECNamedCurveTable.getParameterSpec(curve)

        // Factory to create key
        val pub = ecParameterSpec.curve.decodePoint(pairPublicKey)
        val pubKey = ECPublicKeySpec(pub, ecParameterSpec)
        val kf = KeyFactory.getInstance("ECDH", "SC")

        val pkKey = kf.generatePublic(pubKey)

        //Key agreement
        val ka = KeyAgreement.getInstance("ECDH")

        ka.init(keyPair.`private`)
        ka.doPhase(pkKey, true)
        return ka.generateSecret()
    }

    fun encryptBlock(key: ByteArray): ByteArray {
        if (key.size != 256 / 8) {
            throw IllegalArgumentException("Invalid key size. Must be 256 bits")
        }

        val output = ByteArray(128 / 8)
        AESEngine().apply {
            init(true, KeyParameter(key))
            processBlock(ZeroBlocks.getZeroBlock(), 0, output, 0)
        }

        return output.takeLast(3).toByteArray()
    }

    private fun cmacConfirmation(rpcPublic: ByteArray, cuPublic: ByteArray, nonce: ByteArray): ByteArray {
        val cmac = CMac(AESEngine())
        // AES accepts only 16, 24 or 32 byte keys, so a nonce of any other length makes init
        // throw.
        cmac.init(KeyParameter(nonce))
        cmac.update(rpcPublic, 0, rpcPublic.size)
        cmac.update(cuPublic, 0, cuPublic.size)
        cmac.update(0)
        val out = ByteArray(128 / 8)
        cmac.doFinal(out, 0)
        return out
    }

    private fun cmacCode(rpcPublic: ByteArray, cuPublic: ByteArray, nonce: ByteArray, unitNonce: ByteArray): Long {
        val cmac = CMac(AESEngine())
        cmac.init(KeyParameter(nonce))
        cmac.update(rpcPublic, 0, rpcPublic.size)
        cmac.update(cuPublic, 0, cuPublic.size)
        cmac.update(unitNonce, 0, unitNonce.size)
        val out = ByteArray(128 / 8)
        cmac.doFinal(out, 0)

        // Bytes 12 to 15 of the 16-byte MAC are used. The masks stop sign extension, so the Long
        // lies in 0 to 4294967295.
        return (((out[12].toLong() and 0xff) shl 24)
                or ((out[13].toLong() and 0xff) shl 16)
                or ((out[14].toLong() and 0xff) shl 8)
                or (out[15].toLong() and 0xff))
    }

    /*----------------HELPERS----------------------*/

    private object NonceGenerator : () -> ByteArray {

        override fun invoke(): ByteArray {
            // A fresh SecureRandom is used on each call. Through lazy, this runs once per instance
            // and yields the 16-byte AES key for the local CMACs.
            return ByteArray(128 / 8).apply {
                SecureRandom().nextBytes(this)
            }
        }
    }

    private object EcKeyPairGenerator : () -> KeyPair {

        override fun invoke(): KeyPair {
            return try {
                ECNamedCurveTable.getParameterSpec("prime256v1").let { parameterSpec ->
                    KeyPairGenerator.getInstance("ECDH", "SC").let { generator ->
                        generator.initialize(parameterSpec)

                        generator.generateKeyPair()
                    }
                }
            } catch (e: ClassCastException) {
                throw AssertionError("Unexpected public key type")
            }
        }
    }
}
