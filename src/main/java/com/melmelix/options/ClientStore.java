package com.melmelix.options;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/**
 * File-backed client-option storage, in its own Java properties file
 * ({@code config/melmelix-options-client.properties}). The file is created only once a value is
 * actually set.
 */
final class ClientStore {
    private static final String FILE = "melmelix-options-client.properties";

    private ClientStore() {}

    /**
     * Loaded lazily and only touched inside the synchronized get and put, which guard it.
     */
    private static Properties props;

    /** True only on a client. */
    static boolean available() {
        // Outside a mod loader the FML classes may fail to load or initialise, which is caught
        // below instead of crashing.
        try {
            return FMLEnvironment.dist.isClient();
        } catch (RuntimeException | LinkageError notALoaderOrNoEnvironment) {
            // No loader environment available: treat as not a client
            return false;
        }
    }

    private static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }

    /** The live properties, lazily read. A corrupt or unreadable file degrades to empty + a warning. */
    private static Properties props() {
        // Read once per session; later edits to the file on disk are not picked up until restart.
        if (props == null) {
            props = new Properties();
            try {
                Path p = path();
                if (Files.isRegularFile(p))
                    try (InputStream in = Files.newInputStream(p)) { props.load(in); }
            } catch (IOException | RuntimeException error) {
                Options.LOGGER.warn("Infinity Bound: couldn't read {}; client options start at their defaults",
                        FILE, error);
            }
            // A renamed key: carry the old value over to the new one
            String legacy = props.getProperty("battleworld_haze");
            // The old key only fills the new one when the new one is absent, so a value set under
            // the new name is never overwritten.
            if (legacy != null && props.getProperty("earth_10005_haze") == null) {
                props.setProperty("earth_10005_haze", legacy);
            }
        }
        return props;
    }

    static synchronized String get(String id) {
        return props().getProperty(id);
    }

    /** Store a value and write the file through at once - a crash must not lose a setting. */
    static synchronized void put(String id, String value) {
        Properties p = props();
        // An unchanged value skips the file write entirely.
        if (value.equals(p.getProperty(id))) return;
        p.setProperty(id, value);
        try {
            Path target = path();
            // Writing to a sibling temp file first means a crash mid-write leaves the old file
            // intact rather than a truncated one.
            Path tmp = target.resolveSibling(FILE + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                p.store(out, "Infinity Bound client options (edit in game: inventory gear, "
                        + "or Mods > Infinity Bound > Config)");
            }
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                // Some file systems can't move atomically; a plain replace is still better than no
                // save.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException error) {
            // Losing a setting for this session beats crashing the game over it
            Options.LOGGER.warn("Infinity Bound: couldn't save {}", FILE, error);
        }
    }
}
