package io.aether.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime utilities.
 */
public final class RU {
    private RU() {
    }

    /**
     * Unchecked cast to the type the caller expects; a wrong type fails at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        return (T) value;
    }

    /**
     * Loads a system library through this class loader, so that SymbolLookup.loaderLookup() finds
     * its symbols. It is looked for in java.library.path first, then in the system's own library
     * folders, whose name differs by architecture (such as /usr/lib/x86_64-linux-gnu).
     * @throws UnsatisfiedLinkError when no folder holds a library of that name that loads
     */
    public static void loadLibrary(String name) {
        UnsatisfiedLinkError error;
        try {
            System.loadLibrary(name);
            return;
        } catch (UnsatisfiedLinkError e) {
            error = e;
        }
        String fileName = System.mapLibraryName(name);
        for (File dir : systemLibraryDirs()) {
            File file = new File(dir, fileName);
            if (!file.isFile()) continue;
            try {
                System.load(file.getAbsolutePath());
                return;
            } catch (UnsatisfiedLinkError e) {
                // A library of another architecture: the next folder may hold the right one.
                error.addSuppressed(e);
            }
        }
        throw error;
    }

    private static List<File> systemLibraryDirs() {
        List<File> dirs = new ArrayList<>();
        for (String root : new String[]{"/usr/local/lib", "/usr/lib", "/lib"}) {
            File rootDir = new File(root);
            dirs.add(rootDir);
            File[] multiarch = rootDir.listFiles(f -> f.isDirectory() && f.getName().endsWith("-linux-gnu"));
            if (multiarch != null) dirs.addAll(List.of(multiarch));
        }
        return dirs;
    }
}
