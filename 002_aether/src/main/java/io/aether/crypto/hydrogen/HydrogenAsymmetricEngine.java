/*
 * Provides public-key encryption by pairing a Hydrogen N-variant key exchange with
 * HydrogenSymmetricEngine. encrypt runs the first step of the exchange against the recipient's
 * public key. It encrypts the payload under the resulting transmit key and returns the exchange
 * packet followed by that ciphertext. decrypt reverses this: it splits off the packet, completes
 * the exchange with the local keypair to get the matching receive key, and decrypts the rest. Only
 * an engine built with a private key can decrypt.
 */
package io.aether.crypto.hydrogen;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.nativeLib.HydrogenLib;

import java.util.Arrays;

// Asymmetric engine built on the Hydrogen N key exchange; decryption needs the private key
public class HydrogenAsymmetricEngine implements CryptoEngine {
    /**
     * Each encrypt or decrypt call writes the session keys here and reads them straight after, so
     * no value carries over between calls.
     */
    private final HydrogenLib.hydro_kx_session_keypair session_kp;
    private final HydrogenLib.hydro_kx_keypair        keypair;
    private final AKey.AsymmetricPublic               publicKey;
    private final AKey.AsymmetricPrivate              privateKey;

    /**
     * This engine can only encrypt: the native keypair holds no secret and privateKey stays null,
     * so decrypt throws.
     */
    public HydrogenAsymmetricEngine(final AKey.AsymmetricPublic publicKey) {
        this.publicKey = publicKey;
        this.privateKey = null;
        this.session_kp = new HydrogenLib.hydro_kx_session_keypair();
        this.keypair = new HydrogenLib.hydro_kx_keypair(publicKey.getData(), null);
    }


    public HydrogenAsymmetricEngine(final AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.session_kp = new HydrogenLib.hydro_kx_session_keypair();
        this.keypair = new HydrogenLib.hydro_kx_keypair(publicKey.getData(), privateKey.getData());
    }

    public byte[] encrypt(final byte[] data) {
        // 48-byte key exchange packet is prepended to the symmetric ciphertext
        final byte[] packet1 = new byte[HydrogenLib.hydro_kx_N_PACKET1BYTES];
        // Each call runs a fresh N-variant exchange against the recipient public key, filling
        // packet1 and session_kp; the tx key then encrypts only this message.
        HydrogenLib.hydro_kx_n_1(session_kp, packet1, null, publicKey.getData());
        // A new symmetric engine is made for each message and its counter starts at zero, so the
        // symmetric layer always uses message id 1, under a key used only once.
        HydrogenKey.Symmetric   symmetricKey    = new HydrogenKey.Symmetric(session_kp.tx);
        HydrogenSymmetricEngine symmetricEngine = new HydrogenSymmetricEngine(symmetricKey);
        byte[]                  encryptedData   = symmetricEngine.encrypt(data);
        return addArray(packet1, encryptedData);
    }

    public byte[] decrypt(final byte[] data) {
        if (privateKey == null) {
            throw new UnsupportedOperationException("This engine is not configured for decryption.");
        }
        // If the input is shorter than the packet length, the second copy throws before the
        // exchange runs.
        final byte[] packet1      = Arrays.copyOfRange(data, 0, HydrogenLib.hydro_kx_N_PACKET1BYTES);
        final byte[] in           = Arrays.copyOfRange(data, HydrogenLib.hydro_kx_N_PACKET1BYTES, data.length);

        if (0 != HydrogenLib.hydro_kx_n_2(session_kp, packet1, null, keypair)) {
            throw new DecryptException("Failed to derive session keys for decryption.");
        }

        // On the receiving side, the rx key is the same key the sender used as tx.
        HydrogenKey.Symmetric   symmetricKey    = new HydrogenKey.Symmetric(session_kp.rx);
        HydrogenSymmetricEngine symmetricEngine = new HydrogenSymmetricEngine(symmetricKey);
        return symmetricEngine.decrypt(in);
    }

    public CryptoProvider getCryptoProvider() {
        return HydrogenCryptoProvider.INSTANCE;
    }

    public String getProviderName() {
        return "HYDROGEN";
    }

    /**
     * Example: a 48-byte packet and a 60-byte ciphertext give a 108-byte array, with the packet
     * first.
     */
    private static byte[] addArray(byte[] first, byte[] second) {
        byte[] res = new byte[first.length + second.length];
        System.arraycopy(first, 0, res, 0, first.length);
        System.arraycopy(second, 0, res, first.length, second.length);
        return res;
    }

}
