/*
 * Loading this class registers P256AesGcmCryptoProvider.INSTANCE with CryptoProviderFactory, then
 * calls ModuleAutoRun.initialize.
 */
package io.aether.crypto.p256;

import io.aether.crypto.CryptoProviderFactory;
import io.aether.utils.ModuleAutoRun;

public class P256AesGcmModule {

    static {
        CryptoProviderFactory.register(P256AesGcmCryptoProvider.INSTANCE);
        ModuleAutoRun.initialize("P256AesGcmModule");
    }

}
