package com.melmelix.ironman.story;

import com.melmelix.quest.QuestProgress;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Per-player progress through the Iron Man arc, stored as overworld {@link SavedData}
 * keyed by player UUID.
 */
public class IronManProgress extends SavedData {
    private static final String NAME = "melmelix_ironman";

    public static final int JOURNAL = 1;
    public static final int REACTOR = 2;
    public static final int SUIT_WORN = 4;
    public static final int SEALED = 8;
    public static final int ENTERED = 16;
    public static final int ACTIVATED = 32;
    public static final int ALIGNED = 64;

    /** One player's record. Public so the server-side hooks can mutate it directly. */
    public static final class Rec {
        public int flags;
        public int suitPieces;
        public int picked;
        public int placed;
        public BlockPos wall = BlockPos.ZERO;
        public long closingStart;

        /**
         * True if any bit of the mask is set, not all of them.
         */
        public boolean has(int flag) {
            return (flags & flag) != 0;
        }

        public void set(int flag, boolean on) {
            flags = on ? (flags | flag) : (flags & ~flag);
        }
    }

    private final Map<UUID, Rec> players = new HashMap<>();

    /** One-way latch: set once the cave has been ambushed. */
    private boolean ambushed;

    public static IronManProgress get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(IronManProgress::new,
                        IronManProgress::read, null), NAME);
    }

    public static Rec of(ServerPlayer player) {
        // Creates and keeps an empty record for an unseen player without marking the data dirty.
        return get(player.server).players.computeIfAbsent(player.getUUID(), id -> new Rec());
    }

    public static Rec of(MinecraftServer server, UUID player) {
        return get(server).players.computeIfAbsent(player, id -> new Rec());
    }

    public static boolean ambushed(MinecraftServer server) {
        return get(server).ambushed;
    }

    public static void setAmbushed(MinecraftServer server) {
        IronManProgress p = get(server);
        p.ambushed = true;
        p.setDirty();
    }

    /** Marks the save dirty after direct mutation of a {@link Rec}. */
    public static void dirty(MinecraftServer server) {
        get(server).setDirty();
    }

    /**
     * Sets {@link #ALIGNED} once all four placement bits are set and {@link #REACTOR}
     * is present. Idempotent.
     *
     * @return whether the player is aligned now.
     */
    public static boolean tryAlign(ServerPlayer player) {
        Rec r = of(player);
        if (r.has(ALIGNED)) return true;
        // placed must have all four low bits set (0b1111 = 15); three placements give, for
        // example, 0b0111 = 7 and do not align.
        if (r.placed == 0b1111 && r.has(REACTOR)) {
            r.set(ALIGNED, true);
            changed(player);
            return true;
        }
        return false;
    }

    /** Call after mutating a record: persists, syncs the client mirror and marks the quest dirty. */
    public static void changed(ServerPlayer player) {
        get(player.server).setDirty();
        sync(player);
        QuestProgress.dirty(player);
    }

    public static void sync(ServerPlayer player) {
        Rec r = of(player);
        PacketDistributor.sendToPlayer(player,
                new IronManStatePayload(r.flags, r.suitPieces, r.picked, r.placed,
                        r.closingStart, r.wall));
    }

    /**
     * picked and closingStart are not written, so picked reloads as 0 and closingStart as 0 after
     * a restart.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        players.forEach((id, r) -> {
            CompoundTag t = new CompoundTag();
            t.putInt("flags", r.flags);
            t.putInt("pieces", r.suitPieces);
            t.putInt("picked", r.picked);
            t.putInt("placed", r.placed);
            t.put("wall", NbtUtils.writeBlockPos(r.wall));
            all.put(id.toString(), t);
        });
        tag.put("players", all);
        tag.putBoolean("ambushed", ambushed);
        return tag;
    }

    private static IronManProgress read(CompoundTag tag, HolderLookup.Provider registries) {
        IronManProgress p = new IronManProgress();
        CompoundTag all = tag.getCompound("players");
        for (String key : all.getAllKeys()) {
            try {
                CompoundTag t = all.getCompound(key);
                Rec r = new Rec();
                r.flags = t.getInt("flags");
                // clamp to four suit pieces and four placement bits
                r.suitPieces = Math.max(0, Math.min(4, t.getInt("pieces")));
                // The masks keep the four low bits; a stored 0b10110 = 22 loads as 0b0110 = 6.
                r.picked = t.getInt("picked") & 0b1111;
                r.placed = t.getInt("placed") & 0b1111;
                r.wall = NbtUtils.readBlockPos(t, "wall").orElse(BlockPos.ZERO);
                // a record with all four parts placed and the reactor counts as aligned
                if (r.placed == 0b1111 && r.has(REACTOR)) r.set(ALIGNED, true);
                p.players.put(UUID.fromString(key), r);
            } catch (IllegalArgumentException ignored) {
                // key is not a UUID: skip it
            }
        }
        p.ambushed = tag.getBoolean("ambushed");
        return p;
    }
}
