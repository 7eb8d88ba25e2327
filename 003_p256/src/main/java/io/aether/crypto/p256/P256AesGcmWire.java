/*
 * The P256_AES_GCM scheme on the JDK's own crypto: P-256 (secp256r1) keys in raw form, AES-256-GCM
 * with a fresh 12-byte nonce ahead of each ciphertext, ECDH to a peer's public key through an
 * ephemeral pair, ECDSA over SHA-256 as 64 bytes r then s, and HKDF-SHA256. Raw keys are 64 bytes
 * (X then Y, each 32 bytes big-endian) for a public key and the 32-byte scalar for a private key.
 * Failures are thrown unchecked, so that the engines can turn them into their own exceptions.
 */
package io.aether.crypto.p256;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Has only static methods plus shared immutable CURVE and RANDOM, and cannot be instantiated.
 */
final class P256AesGcmWire {
    private static final int COORDINATE_BYTES = 32;
    private static final int PUBLIC_BYTES = 2 * COORDINATE_BYTES;
    private static final int NONCE_BYTES = 12;
    /**
     * With a 128-bit tag, each symmetric message is 12 nonce bytes, then the ciphertext, then 16
     * tag bytes. A 5-byte clear text becomes 33 bytes.
     */
    private static final int TAG_BITS = 128;
    /**
     * Separate HKDF labels keep the asymmetric AES key and the derived server keys apart, even if
     * the input key were the same.
     */
    private static final byte[] ASYMMETRIC_INFO = "P256_AES_GCM asymmetric".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SERVER_KEYS_INFO = "P256_AES_GCM server keys".getBytes(StandardCharsets.US_ASCII);
    /**
     * One SecureRandom serves key generation, nonces, ECDSA signing and randomBytes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ECParameterSpec CURVE;

    static {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            CURVE = parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private P256AesGcmWire() {
    }

    static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(CURVE, RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("P-256 key generation failed", e);
        }
    }

    static byte[] rawPublic(PublicKey publicKey) {
        // The cast requires an EC public key; any other key throws ClassCastException.
        ECPoint point = ((ECPublicKey) publicKey).getW();
        byte[] raw = new byte[PUBLIC_BYTES];
        unsigned(point.getAffineX(), raw, 0);
        unsigned(point.getAffineY(), raw, COORDINATE_BYTES);
        return raw;
    }

    static byte[] rawPrivate(PrivateKey privateKey) {
        byte[] raw = new byte[COORDINATE_BYTES];
        unsigned(((ECPrivateKey) privateKey).getS(), raw, 0);
        return raw;
    }

    static void randomBytes(byte[] out) {
        RANDOM.nextBytes(out);
    }

    /**
     * @return the nonce, then the ciphertext and its 16-byte tag
     */
    static byte[] symmetricEncrypt(byte[] key, byte[] clear) {
        // A fresh nonce on every call makes repeated encryptions of the same clear text differ.
        // The nonce is sent in front because decryption needs it.
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
            return concat(nonce, cipher.doFinal(clear));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM encryption failed", e);
        }
    }

    /**
     * @throws IllegalArgumentException when the data is too short or fails authentication
     */
    static byte[] symmetricDecrypt(byte[] key, byte[] encrypted) {
        // Anything shorter than the nonce plus the tag (28 bytes) cannot be a message. An empty
        // clear text encrypts to exactly 28 bytes.
        if (encrypted.length < NONCE_BYTES + TAG_BITS / 8) {
            throw new IllegalArgumentException("AES-GCM message too short: " + encrypted.length);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is taken from the first 12 bytes. The rest, ciphertext with the tag at its
            // end, is authenticated, and a tag mismatch arrives as a GeneralSecurityException that
            // becomes IllegalArgumentException.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, encrypted, 0, NONCE_BYTES));
            return cipher.doFinal(encrypted, NONCE_BYTES, encrypted.length - NONCE_BYTES);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES-GCM decryption failed", e);
        }
    }

    /**
     * @return the ephemeral public key (64 bytes), then the AES-GCM message
     */
    static byte[] asymmetricEncrypt(byte[] peerPublic, byte[] clear) {
        // A new ephemeral pair is made for each message, and its public half goes in front so the
        // recipient can repeat the ECDH. The output is 64 + 28 + the clear-text length in bytes.
        KeyPair ephemeral = generateKeyPair();
        byte[] ephemeralPublic = rawPublic(ephemeral.getPublic());
        // The peer key is used twice: as the ECDH partner and as the recipient key bound into
        // HKDF. This matches the arguments asymmetricDecrypt passes on the receiving side.
        byte[] key = asymmetricKey(ephemeral.getPrivate(), peerPublic, ephemeralPublic, peerPublic);
        return concat(ephemeralPublic, symmetricEncrypt(key, clear));
    }

    static byte[] asymmetricDecrypt(byte[] privateKey, byte[] publicKey, byte[] encrypted) {
        // Only the 64-byte ephemeral key is checked here. A remainder that is too short is refused
        // by symmetricDecrypt.
        if (encrypted.length < PUBLIC_BYTES) {
            throw new IllegalArgumentException("P256_AES_GCM message too short: " + encrypted.length);
        }
        byte[] ephemeralPublic = Arrays.copyOf(encrypted, PUBLIC_BYTES);
        // The recipient pairs its own private key with the ephemeral public key. It binds the same
        // two public keys in the same order as the sender, so HKDF yields the same AES key.
        byte[] key = asymmetricKey(privateKey(privateKey), ephemeralPublic, ephemeralPublic, publicKey);
        return symmetricDecrypt(key, Arrays.copyOfRange(encrypted, PUBLIC_BYTES, encrypted.length));
    }

    /**
     * ECDH between one side's private key and the other side's public key, bound to the ephemeral
     * and the recipient's public keys, so both sides derive the same AES key.
     */
    private static byte[] asymmetricKey(PrivateKey own, byte[] other, byte[] ephemeralPublic, byte[] recipientPublic) {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(own);
            agreement.doPhase(publicKey(other), true);
            // The info is the label, then the ephemeral key, then the recipient key, 23 + 64 + 64
            // bytes in all. The 32-byte output is the AES-256 key.
            return hkdf(agreement.generateSecret(), concat(ASYMMETRIC_INFO, concat(ephemeralPublic, recipientPublic)), 32);
        } catch (GeneralSecurityException e) {
            // Key-agreement failures become IllegalArgumentException. A public key of the wrong
            // length already throws IllegalArgumentException in publicKey.
            throw new IllegalArgumentException("ECDH failed", e);
        }
    }

    static byte[] sign(byte[] privateKey, byte[] data) {
        try {
            // The P1363 variant produces the fixed 64-byte r-then-s layout instead of
            // variable-length DER, and verify expects the same layout.
            Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            signature.initSign(privateKey(privateKey), RANDOM);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("ECDSA signing failed", e);
        }
    }

    static boolean verify(byte[] publicKey, byte[] data, byte[] sign) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            signature.initVerify(publicKey(publicKey));
            signature.update(data);
            return signature.verify(sign);
        } catch (SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("ECDSA verification failed", e);
        }
    }

    /**
     * 64 bytes from the master key, bound to serverId and keyNumber.
     */
    static byte[] deriveServerKeys(byte[] masterKey, int serverId, int keyNumber) {
        // The label is followed by serverId and keyNumber as 4-byte big-endian ints. For example,
        // serverId 1 and keyNumber 2 append 00000001 then 00000002.
        byte[] info = ByteBuffer.allocate(SERVER_KEYS_INFO.length + 8).put(SERVER_KEYS_INFO).putInt(serverId).putInt(keyNumber).array();
        return hkdf(masterKey, info, 64);
    }

    /**
     * HKDF-SHA256 (RFC 5869) with an empty salt.
     */
    private static byte[] hkdf(byte[] inputKey, byte[] info, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Extract step: HMAC under a 32-byte zero key, standing for the empty salt, turns
            // inputKey into the pseudo-random key.
            mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
            byte[] pseudoRandomKey = mac.doFinal(inputKey);
            mac.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
            byte[] out = new byte[length];
            byte[] block = new byte[0];
            // Expand step: each block is the HMAC of the previous block, the info and a one-byte
            // counter, starting from an empty block. 32-byte blocks are copied until length is
            // reached, so 64 bytes take two rounds and 32 bytes take one.
            for (int done = 0, counter = 1; done < length; counter++) {
                mac.update(block);
                mac.update(info);
                mac.update((byte) counter);
                block = mac.doFinal();
                int n = Math.min(block.length, length - done);
                System.arraycopy(block, 0, out, done, n);
                done += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HKDF-SHA256 failed", e);
        }
    }

    private static PublicKey publicKey(byte[] raw) throws GeneralSecurityException {
        if (raw.length != PUBLIC_BYTES) {
            throw new IllegalArgumentException("P-256 public key must be " + PUBLIC_BYTES + " bytes");
        }
        // BigInteger(1, ...) reads each 32-byte half as unsigned, so a first byte of 0x80 or more
        // still gives a positive coordinate.
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOf(raw, COORDINATE_BYTES)),
                new BigInteger(1, Arrays.copyOfRange(raw, COORDINATE_BYTES, PUBLIC_BYTES)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, CURVE));
    }

    private static PrivateKey privateKey(byte[] raw) {
        try {
            return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, raw), CURVE));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid P-256 private key", e);
        }
    }

    private static void unsigned(BigInteger value, byte[] out, int offset) {
        // toByteArray gives 33 bytes when the top bit is set, because of a leading zero sign byte,
        // and fewer than 32 for a small value. Copying the last min(length, 32) bytes
        // right-aligned yields a fixed 32-byte field. For example, the value 1 lands in the
        // field's last byte with 31 zero bytes before it.
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, COORDINATE_BYTES);
        System.arraycopy(bytes, bytes.length - length, out, offset + COORDINATE_BYTES - length, length);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // copyOf zero-extends first to the combined length, and second then fills the tail.
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }
}
