/*
 * Starts the module classes present on the class path. Each part names its module class in the
 * resource META-INF/aether-modules, one class name a line; loading that class runs its static
 * block, which registers the part's provider with CryptoProviderFactory and then reports here
 * through initialize.
 */
package io.aether.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModuleAutoRun {
    public static final String MODULES_RESOURCE = "META-INF/aether-modules";

    private static final Set<String> INITIALIZED = ConcurrentHashMap.newKeySet();
    private static volatile boolean started;

    private ModuleAutoRun() {
    }

    /**
     * Called by a module's static block once its provider is registered.
     */
    public static void initialize(String moduleName) {
        INITIALIZED.add(moduleName);
    }

    /**
     * Loads every module class that a resource on the class path names, once; later calls return
     * at once.
     * @throws IllegalStateException when a named class is missing
     */
    public static synchronized void startModules() {
        if (started) return;
        ClassLoader loader = ModuleAutoRun.class.getClassLoader();
        try {
            Enumeration<URL> resources = loader.getResources(MODULES_RESOURCE);
            while (resources.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.strip();
                        if (line.isEmpty() || line.startsWith("#")) continue;
                        Class.forName(line, true, loader);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Module class not found: " + e.getMessage(), e);
        }
        started = true;
    }
}
