/*
 * A key of one provider: its raw bytes, its role and the name of the provider that made it. The
 * text form NAME:KEYTYPE:hex is the one every provider's createKey(String) reads back. The nested
 * interfaces mark each role; the roles that lead to an engine or a checker find their provider
 * through CryptoProviderFactory by the key's provider name.
 */
package io.aether.crypto;

import io.aether.utils.HexUtils;

public interface AKey {
    byte[] getData();

    KeyType getKeyType();

    String getProviderName();

    CryptoProvider getCryptoProvider();

    /**
     * For example "SODIUM:SYMMETRIC:" followed by 64 hex digits for a 32-byte key.
     */
    default String keyToString() {
        return getProviderName() + ":" + getKeyType() + ":" + HexUtils.toHexString(getData());
    }

    interface Symmetric extends AKey {
        default CryptoEngine toCryptoEngine() {
            return CryptoProviderFactory.getProvider(this).createSymmetricEngine(this);
        }
    }

    interface AsymmetricPublic extends AKey {
        /**
         * An engine built from a public key alone: what it may do is up to the provider.
         */
        default CryptoEngine toCryptoEngine() {
            return CryptoProviderFactory.getProvider(this).createAsymmetricEngine(this);
        }
    }

    interface AsymmetricPrivate extends AKey {
    }

    interface SignPublic extends AKey {
        default SignChecker toSignChecker() {
            return CryptoProviderFactory.getProvider(this).createSigner(this);
        }
    }

    interface SignPrivate extends AKey {
    }
}
