/*
 * Persists Chitauri Prime progress in the level's data storage under one key: two boss-defeat
 * times, a win counter and the set of greeted player UUIDs. get returns the stored instance, and
 * the storage either creates it empty or rebuilds it through load. save writes the same four keys
 * back.
 */
package com.melmelix.space.chitauri;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved progress for Chitauri Prime: when its bosses went down, the win
 * count and the players already greeted.
 */
public class PrimeState extends SavedData {
    /**
     * -1 means that boss is not yet down, and load restores -1 when the key is absent.
     */
    public long regentDownAt = -1;
    public long overseerDownAt = -1;
    public int wins;
    public final Set<UUID> greeted = new HashSet<>();

    public static PrimeState get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(PrimeState::new, PrimeState::load),
                "melmelix_chitauri_prime");
    }

    private static PrimeState load(CompoundTag tag, HolderLookup.Provider registries) {
        PrimeState s = new PrimeState();
        s.regentDownAt = tag.contains("RegentDownAt") ? tag.getLong("RegentDownAt") : -1;
        s.overseerDownAt = tag.contains("OverseerDownAt") ? tag.getLong("OverseerDownAt") : -1;
        s.wins = tag.getInt("Wins");
        // Type 11 is the int-array tag that NbtUtils uses for UUIDs, and a missing list reads as
        // empty.
        for (Tag t : tag.getList("Greeted", 11)) s.greeted.add(NbtUtils.loadUUID(t));
        return s;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("RegentDownAt", regentDownAt);
        tag.putLong("OverseerDownAt", overseerDownAt);
        tag.putInt("Wins", wins);
        ListTag list = new ListTag();
        for (UUID u : greeted) list.add(NbtUtils.createUUID(u));
        tag.put("Greeted", list);
        return tag;
    }
}
