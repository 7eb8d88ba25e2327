/*
 * One crypto scheme behind a common face: it makes keys, engines, signers and signatures, and
 * reads back the text forms of its keys and signatures. hash and deriveSymmetricKeys are offered
 * only by the providers that implement them; the others refuse them.
 */
package io.aether.crypto;

public interface CryptoProvider {
    /**
     * The name that leads every text form of this provider and under which CryptoProviderFactory
     * finds it.
     */
    String getCryptoLibName();

    AKey.SignPublic createSignPublicKey(byte[] key);

    AKey.SignPrivate createSignPrivateKey(byte[] key);

    AKey.Symmetric createSymmetricKey(byte[] key);

    AKey.Symmetric createSymmetricKey();

    PairAsymKeys createAsymmetricKeys();

    PairSignKeys createSignKeys();

    Signer createSigner(PairSignKeys keys);

    Signer createSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey);

    /**
     * A signer that holds no private key and only checks.
     */
    Signer createSigner(AKey.SignPublic publicKey);

    CryptoEngine createSymmetricEngine(AKey.Symmetric key);

    CryptoEngine createAsymmetricEngine(AKey.AsymmetricPublic publicKey);

    CryptoEngine createAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey);

    CryptoEngine createAsymmetricEngine(PairAsymKeys keys);

    <T extends AKey> T createKey(KeyType keyType, byte[] data);

    /**
     * Reads the NAME:KEYTYPE:hex form that AKey.keyToString writes.
     */
    <T extends AKey> T createKey(String keyString);

    Sign createSign(String signString);

    Sign createSign(byte[] signData);

    default PairSymKeys deriveSymmetricKeys(AKey.Symmetric masterKey, int serverId, int keyNumber) {
        throw new UnsupportedOperationException(getCryptoLibName() + " does not derive symmetric keys");
    }

    default byte[] hash(byte[] clear, int outLen) {
        throw new UnsupportedOperationException(getCryptoLibName() + " does not hash");
    }
}
