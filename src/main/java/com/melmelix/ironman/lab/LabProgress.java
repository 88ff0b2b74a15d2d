package com.melmelix.ironman.lab;

import com.melmelix.quest.QuestProgress;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player lab milestone flags, kept as saved data on the overworld.
 * Each flag is a single bit; quest checks read them directly.
 */
public class LabProgress extends SavedData {

    /**
     * Saved-data file name under the overworld's data storage. Changing it starts every player
     * from zero flags.
     */
    private static final String NAME = "melmelix_lab";

    /**
     * Each flag is a distinct power of two, so flags combine with | and test with &. The next free
     * bit is 1048576; reusing a value would merge two milestones in existing saves.
     */
    public static final int PACKAGE = 1;
    public static final int GENERATOR_BUILT = 2;
    public static final int GENERATOR_LIT = 4;
    public static final int COMPUTER_BUILT = 8;
    public static final int NEW_USER_CLAIMED = 16;

    public static final int GANTRY_DESIGNED = 32;
    public static final int BLUEPRINT_PRINTED = 64;
    public static final int GANTRY_BUILT = 128;

    public static final int MARK2_RESEARCHED = 256;
    public static final int MARK2_PRINTED = 512;
    public static final int MARK2_LOADED = 1024;
    public static final int MARK2_EXO = 2048;

    public static final int MARK2_PLATED = 4096;
    public static final int MARK2_FLOWN = 8192;

    public static final int RAID_PAPER = 16384;

    public static final int RAID_READ = 32768;

    public static final int MARK3_ONLINE = 65536;

    public static final int RAID_SAVED = 131072;

    public static final int RAID_ESCAPED = 262144;

    public static final int RAID_WON = 524288;

    public static final String MARK2_RESEARCH_ID = "mark2";

    /**
     * Keyed by player UUID. A missing entry means no flags, so reads default to 0 rather than
     * storing zeros.
     */
    private final Map<UUID, Integer> players = new HashMap<>();

    public static LabProgress get(MinecraftServer server) {
        // Always stored on the overworld, so every dimension sees one shared copy. The first call
        // creates an empty instance if none is saved.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(LabProgress::new,
                        LabProgress::read, null), NAME);
    }

    /** The player's flags, or 0 without a player or server. */
    public static int flags(ServerPlayer p) {
        return p == null || p.server == null
                ? 0
                : get(p.server).players.getOrDefault(p.getUUID(), 0);
    }

    /** The flags stored for a player UUID, whether or not the player is online. */
    public static int flags(MinecraftServer server, UUID player) {
        return server == null
                ? 0
                : get(server).players.getOrDefault(player, 0);
    }

    /**
     * Requires every bit of flag to be set, so a combined mask such as GANTRY_BUILT | MARK2_FLOWN
     * is true only when both are set. A flag of 0 is always true.
     */
    public static boolean has(ServerPlayer p, int flag) {
        return (flags(p) & flag) == flag;
    }

    /**
     * Stamps {@code flag} for the player and notifies the player's quest
     * progress when it changes.
     */
    public static void mark(ServerPlayer p, int flag) {
        if (p == null || p.server == null || flag == 0) return;
        LabProgress data = get(p.server);
        int had = data.players.getOrDefault(p.getUUID(), 0);
        // Only writes when at least one new bit is added. Re-marking an existing flag neither
        // dirties the save nor triggers a quest recheck.
        if ((had | flag) != had) {
            data.players.put(p.getUUID(), had | flag);
            data.setDirty();
            QuestProgress.dirty(p);
        }
    }

    /** {@link #mark(ServerPlayer, int)} for a player UUID, online or not. */
    public static void mark(MinecraftServer server, UUID player, int flag) {
        if (server == null || player == null || flag == 0) return;
        // An online player goes through the player overload so their quest progress is notified
        // too. Offline players only have the stored bits updated.
        if (server.getPlayerList().getPlayer(player) instanceof ServerPlayer sp) {
            mark(sp, flag);
            return;
        }
        LabProgress data = get(server);
        int had = data.players.getOrDefault(player, 0);
        if ((had | flag) != had) {
            data.players.put(player, had | flag);
            data.setDirty();
        }
    }

    /**
     * Strips {@code flags} from the player and, if the player is online,
     * notifies their quest progress.
     */
    public static void clear(MinecraftServer server, UUID player, int flags) {
        if (server == null || player == null || flags == 0) return;
        LabProgress data = get(server);
        int had = data.players.getOrDefault(player, 0);
        // Only acts if at least one requested bit is actually set. For example, had = 6 and flags
        // = 12 gives 6 & ~12 = 2.
        if ((had & flags) != 0) {
            data.players.put(player, had & ~flags);
            data.setDirty();
            if (server.getPlayerList().getPlayer(player) instanceof ServerPlayer sp) {
                QuestProgress.dirty(sp);
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        // UUIDs are written as string keys, because compound tag keys must be strings.
        players.forEach((id, f) -> all.putInt(id.toString(), f));
        tag.put("players", all);
        return tag;
    }

    private static LabProgress read(CompoundTag tag,
                                    HolderLookup.Provider registries) {
        LabProgress p = new LabProgress();
        CompoundTag all = tag.getCompound("players");
        for (String key : all.getAllKeys()) {
            try {
                // A non-UUID key is dropped on load and so disappears at the next save.
                p.players.put(UUID.fromString(key), all.getInt(key));
            } catch (IllegalArgumentException ignored) {
                // Skip keys that are not valid UUIDs.
            }
        }
        return p;
    }
}
