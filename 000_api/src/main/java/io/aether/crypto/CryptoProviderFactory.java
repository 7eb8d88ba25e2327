/*
 * Holds the providers by name. The module classes register theirs; before any look-up the modules
 * present on the class path are started through ModuleAutoRun, so a caller finds a provider by its
 * name or through one of its keys without naming a module class.
 */
package io.aether.crypto;

import io.aether.utils.ModuleAutoRun;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CryptoProviderFactory {
    private static final Map<String, CryptoProvider> PROVIDERS = new ConcurrentHashMap<>();

    private CryptoProviderFactory() {
    }

    /**
     * A later provider under the same name replaces the earlier one.
     */
    public static void register(CryptoProvider provider) {
        PROVIDERS.put(provider.getCryptoLibName(), provider);
    }

    /**
     * @throws IllegalArgumentException when no module on the class path registered that name
     */
    public static CryptoProvider getProvider(String name) {
        ModuleAutoRun.startModules();
        CryptoProvider provider = PROVIDERS.get(name);
        if (provider == null) {
            throw new IllegalArgumentException("No crypto provider registered under the name " + name + ", registered: " + PROVIDERS.keySet());
        }
        return provider;
    }

    public static CryptoProvider getProvider(AKey key) {
        return getProvider(key.getProviderName());
    }
}
