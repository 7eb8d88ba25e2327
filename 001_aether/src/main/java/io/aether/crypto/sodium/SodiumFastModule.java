/*
 * Loading this class registers the Sodium crypto provider, then records this module as initialized
 * by name.
 */
package io.aether.crypto.sodium;

import io.aether.crypto.CryptoProviderFactory;
import io.aether.utils.ModuleAutoRun;

public class  SodiumFastModule {

    static {
        CryptoProviderFactory.register(SodiumCryptoProvider.INSTANCE);
        ModuleAutoRun.initialize("SodiumFastModule");
    }
}
