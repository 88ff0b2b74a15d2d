package com.melmelix.reset;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * The on-disk record of a universe reset, kept in the world folder.
 */
public final class ResetMarker {

    /**
     * Shared with ResetRestore for its restore log line.
     */
    static final Logger LOGGER = LogUtils.getLogger();

    public static final String FILE = "melmelix_universe_reset.dat";

    /**
     * Values of the marker's "State" string. On login only failed and wiped are acted on; a
     * pending marker is dropped when the server starts.
     */
    public static final String PENDING = "pending", WIPED = "wiped", FAILED = "failed";

    private ResetMarker() {}

    public static Path worldDir(MinecraftServer server) {
        // Absolute and normalized, so the marker and its siblings resolve against one fixed
        // folder.
        return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }

    public static Path file(MinecraftServer server) {
        return worldDir(server).resolve(FILE);
    }

    /** Null when absent or unreadable. */
    public static CompoundTag read(Path file) {
        // A missing file and a directory both read as no marker, without logging an error.
        if (!Files.isRegularFile(file)) return null;
        try {
            // Runtime exceptions are caught as well, so a corrupt file reads as null instead of
            // failing server start.
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Infinity Bound: couldn't read the universe reset marker {}", file, e);
            return null;
        }
    }

    /**
     * Write to a sibling and move over, so a crash mid-write cannot leave a
     * truncated marker. Falls back to a plain move when an atomic one fails.
     */
    public static void write(Path file, CompoundTag tag) throws IOException {
        // The temp name is fixed, so two writes at once would share it.
        Path tmp = file.resolveSibling(FILE + ".tmp");
        NbtIo.writeCompressed(tag, tmp);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailed) {
            // The non-atomic fallback can still leave the old marker replaced by a partial move if
            // it fails.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Persist the marker, reporting whether the write succeeded. */
    static boolean save(Path file, CompoundTag tag) {
        try {
            write(file, tag);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Infinity Bound: couldn't write the universe reset marker {}", file, e);
            return false;
        }
    }

    /**
     * Renames the marker to FILE.<suffix> so it is not read again at the next start; when the
     * rename fails, the marker is deleted so it cannot be acted on twice.
     */
    static void retire(Path file, String suffix) {
        try {
            Files.move(file, file.resolveSibling(FILE + "." + suffix), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Infinity Bound: couldn't retire the universe reset marker {}", file, e);
            try { Files.deleteIfExists(file); } catch (IOException ignored) { }
        }
    }
}
