package com.melmelix.client.arcade;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Local high-score persistence for the arcade. One flat {@code .properties} file holds every
 * per-(game, player) store.
 *
 * <p>A game only reads and writes its own prefixed namespace through a {@link Store}.</p>
 */
public final class ArcadeScores {

    private ArcadeScores() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    private static Properties props;
    private static Path loadedFrom;

    /**
     * The {@code .properties} file for the current server scope.
     *
     * <p><b>Integrated (singleplayer):</b> {@code <save>/melmelix/arcade_scores.properties} —
     * scores belong to the world.</p>
     *
     * <p><b>Remote (multiplayer):</b> {@code <gameDir>/melmelix/arcade/servers/<address>.properties}
     * — one file per server, keyed by the server's address.</p>
     */
    private static Path file() {
        Minecraft mc = Minecraft.getInstance();

        IntegratedServer local = mc.getSingleplayerServer();
        if (local != null) {
            return local.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                    .resolve("melmelix").resolve("arcade_scores.properties");
        }

        ServerData server = mc.getCurrentServer();
        // Without a known address every unknown server shares a file named "unknown".
        String address = (server != null && server.ip != null) ? server.ip : "unknown";
        // A server address can carry characters that are not valid in every filename (':' in an
        // IPv6 literal, for one) -- sanitize rather than let the write fail.
        String safe = address.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        return mc.gameDirectory.toPath().resolve("melmelix").resolve("arcade")
                .resolve("servers").resolve(safe + ".properties");
    }

    /**
     * The shared table, loaded the first time it is needed.
     */
    private static synchronized Properties props() {
        Path f = file();
        // Reload when the scope changes: a different world or server must not show the previous
        // one's scores.
        if (props == null || !f.equals(loadedFrom)) {
            // A new scope starts from an empty table, so stores from the previous scope are
            // dropped from memory, not merged.
            props = new Properties();
            loadedFrom = f;
            if (Files.isRegularFile(f)) {
                try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    props.load(r);
                } catch (IOException | IllegalArgumentException e) {
                    LOGGER.warn("Couldn't read arcade scores: {}", e.toString());
                }
            }
        }
        return props;
    }

    private static synchronized void save() {
        // The scope is settled under the same lock, so the write goes to the file of the current
        // world or server.
        props(); // settle loadedFrom for the current scope before writing
        Path f = loadedFrom;
        try {
            Files.createDirectories(f.getParent());
            // Every put rewrites the whole file.
            try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
                props().store(w, "Infinity Bound arcade high scores");
            }
        } catch (IOException e) {
            LOGGER.warn("Couldn't save arcade scores: {}", e.toString());
        }
    }

    /**
     * The current account's key, or {@code "local"} if none is known.
     */
    private static String player() {
        Minecraft mc = Minecraft.getInstance();
        // Before a player entity exists, the logged-in account's profile id is used instead.
        UUID id = mc.player != null ? mc.player.getUUID() : mc.getUser().getProfileId();
        return id == null ? "local" : id.toString();
    }

    // ---- high scores ------------------------------------------------------------------------------

    /**
     * The stored high score for the current player, or 0 if none.
     */
    public static int high(String game) {
        return store(game).getInt("hi", 0);
    }

    /**
     * Record a finished score. Returns true if it beat the previous high score.
     */
    public static boolean submit(String game, int score) {
        Store s = store(game);
        // Only a strictly higher score is stored; a tie returns false.
        if (score > s.getInt("hi", 0)) {
            s.putInt("hi", score);
            return true;
        }
        return false;
    }

    // ---- scoped store -----------------------------------------------------------------------------

    /**
     * A per-(player, game) persistence scope. Reads are live from the shared table; writes persist
     * to disk.
     */
    public static Store store(String game) {
        // The key is <uuid>.<game>.<key>, so scores are split by both player and game.
        return new Store(player() + "." + game + ".");
    }

    /**
     * A game's private slice of the shared table. The prefix is applied here and never seen by the
     * game.
     */
    public static final class Store {
        private final String prefix;

        Store(String prefix) {
            this.prefix = prefix;
        }

        public String get(String key, String fallback) {
            return props().getProperty(prefix + key, fallback);
        }

        public int getInt(String key, int fallback) {
            try {
                // A missing or non-numeric value returns the fallback.
                return Integer.parseInt(get(key, Integer.toString(fallback)).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public void put(String key, String value) {
            // Holding the class lock makes the set and the save one step, so no other thread's
            // write can land between them.
            synchronized (ArcadeScores.class) {
                props().setProperty(prefix + key, value);
                ArcadeScores.save();
            }
        }

        public void putInt(String key, int value) {
            put(key, Integer.toString(value));
        }
    }
}
