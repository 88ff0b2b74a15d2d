package com.melmelix.ability.stone.reality.mirage;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * The saved scene library, eight slots per player. A scene's bytes are kept either in the tag itself ("Data") or in
 * their own file in a folder beside the saved data, with the tag recording the file name ("DataFile").
 */
public final class MirageScenes extends SavedData {
    /**
     * The saved-data file name; changing it orphans every stored library.
     */
    private static final String NAME = "melmelix_mirage";

    /** Scenes up to this many bytes are kept in the tag; bigger ones go to their own file. */
    static final int INLINE_BYTES = 4 * 1024 * 1024;

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Map<UUID, CompoundTag[]> players = new HashMap<>();

    private MirageScenes() {}

    /**
     * Always stored on the overworld, so the library is shared across dimensions; null when the
     * server or overworld isn't up yet.
     */
    static MirageScenes get(MinecraftServer server) {
        if (server == null) return null;
        ServerLevel overworld = server.overworld();
        if (overworld == null) return null;
        return overworld
                .getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(MirageScenes::new, MirageScenes::read, null), NAME);
    }

    /**
     * Creates all eight slots as empty tags on first use, so slot arrays never hold null after
     * this.
     */
    private CompoundTag[] slots(UUID player) {
        return players.computeIfAbsent(player, id -> {
            CompoundTag[] s = new CompoundTag[8];
            for (int i = 0; i < s.length; i++) s[i] = new CompoundTag();
            return s;
        });
    }

    static CompoundTag scene(MinecraftServer server, UUID player, int slot) {
        MirageScenes d = get(server);
        // Reads don't create a player's slots; an empty tag counts as no scene.
        if (d == null || slot < 0 || slot >= 8) return null;
        CompoundTag[] s = d.players.get(player);
        CompoundTag t = s == null ? null : s[slot];
        return t == null || t.isEmpty() ? null : t;
    }

    /** Store a scene (null clears the slot) and drop the file the slot used to point at. */
    static void put(MinecraftServer server, UUID player, int slot, CompoundTag scene) {
        MirageScenes d = get(server);
        if (d == null || slot < 0 || slot >= 8) return;
        CompoundTag[] s = d.slots(player);
        CompoundTag old = s[slot];
        // An empty tag, not null, marks a cleared slot, matching how slots are created and saved.
        s[slot] = scene == null ? new CompoundTag() : scene;
        d.setDirty();
        // The old file is deleted unless the new scene names the same file, so rewriting a slot in
        // place doesn't lose its data.
        if (old != null && old.contains("DataFile") && !(scene != null
                && old.getString("DataFile").equals(scene.getString("DataFile")))) {
            deleteFile(server, old.getString("DataFile"));
        }
    }

    /** The folder big scenes are written to, beside the rest of the saved data. */
    static Path dir(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("melmelix_mirage_scenes");
    }

    /** True when the name is a plain scene file name that can't reach out of the folder. */
    private static boolean ours(String name) {
        // Checked before any name from a tag is resolved against the folder, so it can't point at
        // paths outside it.
        return name != null && name.endsWith(".scene") && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.contains("..");
    }

    /** Write bytes to their own file, through a temp file so a torn write can't corrupt one. */
    static String writeFile(MinecraftServer server, UUID player, int slot, String id, byte[] data) {
        // Player, slot and id in the name keep files from different slots apart; null is returned
        // if writing fails.
        String name = player + "-" + slot + "-" + id + ".scene";
        try {
            Path d = dir(server);
            Files.createDirectories(d);
            Path tmp = d.resolve(name + ".tmp");
            // The temp file is written fully first, then moved over the target, so a reader sees
            // the old file or the new one, not half of either.
            Files.write(tmp, data);
            Files.move(tmp, d.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            return name;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Reality Mirage: couldn't write the scene file " + name, e);
            return null;
        }
    }

    /** The scene's bytes, wherever they live; null when there are none or they can't be read. */
    static byte[] data(MinecraftServer server, CompoundTag scene) {
        // Inline bytes win when a tag has both keys.
        if (scene.contains("Data")) return scene.getByteArray("Data");
        String name = scene.getString("DataFile");
        if (!ours(name)) return null;
        try {
            Path f = dir(server).resolve(name);
            // Files over 160 MiB are refused rather than loaded into memory.
            if (!Files.isRegularFile(f) || Files.size(f) > 167772160L) return null;
            return Files.readAllBytes(f);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Reality Mirage: couldn't read the scene file " + name, e);
            return null;
        }
    }

    /** Delete scene files, and leftover temp files, that no slot points at any more. */
    static void tidy(MinecraftServer server) {
        MirageScenes d = get(server);
        Path dir = dir(server);
        if (d == null || !Files.isDirectory(dir)) return;
        Set<String> named = new HashSet<>();
        for (CompoundTag[] s : d.players.values()) {
            // Every file still named by a slot is collected first; anything else with a scene
            // suffix is removed.
            for (CompoundTag t : s) if (t != null && t.contains("DataFile")) named.add(t.getString("DataFile"));
        }
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(f -> {
                        String n = f.getFileName().toString();
                        // Leftover .tmp files from failed writes are never named by a slot, so
                        // they're always removed here.
                        return (n.endsWith(".scene") || n.endsWith(".scene.tmp")) && !named.contains(n);
                    })
                    .forEach(f -> {
                        try {
                            // Each failed delete is skipped so one locked file doesn't stop the
                            // rest.
                            Files.deleteIfExists(f);
                        } catch (IOException ignored) {
                        }
                    });
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Reality Mirage: couldn't tidy the scene files", e);
        }
    }

    private static void deleteFile(MinecraftServer server, String name) {
        if (!ours(name)) return;
        try {
            Files.deleteIfExists(dir(server).resolve(name));
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Reality Mirage: couldn't delete the old scene file " + name, e);
        }
    }

    private static MirageScenes read(CompoundTag tag, HolderLookup.Provider registries) {
        MirageScenes d = new MirageScenes();
        CompoundTag all = tag.getCompound("Players");
        for (String key : all.getAllKeys()) {
            UUID id;
            try {
                // Keys that aren't valid UUIDs are dropped rather than failing the whole load.
                id = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                continue;
            }
            ListTag list = all.getList(key, Tag.TAG_COMPOUND);
            CompoundTag[] s = d.slots(id);
            // Extra entries beyond eight are ignored; missing ones stay as empty tags.
            for (int i = 0; i < Math.min(list.size(), s.length); i++) s[i] = list.getCompound(i);
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        players.forEach((id, s) -> {
            boolean any = false;
            ListTag list = new ListTag();
            for (CompoundTag t : s) {
                list.add(t == null ? new CompoundTag() : t);
                // Players whose slots are all empty aren't written, so they vanish on the next
                // load.
                any |= t != null && !t.isEmpty();
            }
            if (any) all.put(id.toString(), list);
        });
        tag.put("Players", all);
        return tag;
    }
}
