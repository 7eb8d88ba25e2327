package io.aether.crypto.hydrogen;

import io.aether.crypto.CryptoProviderFactory;
import io.aether.utils.ModuleAutoRun;

/**
 * Entry point for the Hydrogen cryptographic library module, whose
 * static initialization block registers the provider with the Aether Core.
 * The actual library content is provided by the <code>HydrogenCryptoProvider</code> class.
 */
public class HydrogenFastModule {

    static {
        // Register the Hydrogen provider with the Aether Core factory
        CryptoProviderFactory.register(HydrogenCryptoProvider.INSTANCE);
        // Runs once, when the class is first initialized, right after the provider is registered
        // with the factory.
        ModuleAutoRun.initialize("HydrogenFastModule");
    }
}
