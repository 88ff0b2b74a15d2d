package com.melmelix.storm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The ledger. One entry per weapon per thunderer: the identity it expects to find,
 * the generation that identity is on, and the last place its weapon was seen.
 *
 * <p>Copies carrying an older generation are stale, so bumping the generation
 * invalidates every other copy without having to find them.
 */
public class StormBondData extends SavedData {

    public enum Kind { PLAYER, ENTITY, CONTAINER }

    public static final class Entry {
        public final UUID id;
        public int generation;
        public ResourceKey<Level> dimension = Level.OVERWORLD;
        public BlockPos pos = BlockPos.ZERO;
        public Kind kind = Kind.PLAYER;
        public UUID holder; // player holder or host entity, when there is one

        Entry(UUID id, int generation) {
            this.id = id;
            this.generation = generation;
        }
    }

    private static final String NAME = "melmelix_stormbreaker";
    /** Keyed by the weapon's key: one entry per weapon per thunderer. */
    private final Map<UUID, Entry> entries = new HashMap<>();

    public static StormBondData get(MinecraftServer server) {
        var factory = new SavedData.Factory<>(StormBondData::new, StormBondData::load, null);
        // The ledger always lives in the overworld's storage, so every dimension sees the same
        // entries.
        return server.overworld().getDataStorage().computeIfAbsent(factory, NAME);
    }

    public Entry get(UUID owner) {
        return entries.get(owner);
    }

    public void bond(StormBond bond) {
        entries.put(bond.key(), new Entry(bond.id(), bond.generation()));
        setDirty();
    }

    /** The entry a stack's binding must match to be THE weapon, or null if not. */
    public Entry current(StormBond bond) {
        var entry = entries.get(bond.key());
        // A stack whose id differs from the entry is not the weapon at all, which is different
        // from being stale.
        return entry != null && entry.id.equals(bond.id()) ? entry : null;
    }

    public boolean isStale(StormBond bond) {
        var entry = current(bond);
        // Only an older generation is stale; a bond with no matching entry is never reported
        // stale.
        return entry != null && bond.generation() < entry.generation;
    }

    /** Spend the weapon by its key in the bond book. */
    public void unbondKey(UUID owner) {
        // Setting dirty only when something was removed avoids rewriting the save for unknown
        // keys.
        if (entries.remove(owner) != null) setDirty();
    }

    public void unbond(StormBond bond) {
        // A foreign or replaced copy cannot remove the entry, since current must match its id
        // first.
        if (current(bond) != null) unbondKey(bond.key());
    }

    /** Advance the generation, staling every copy carrying the old one. */
    public int nextGeneration(UUID owner) {
        var entry = entries.get(owner);
        // The entry must already exist; an unknown key throws here.
        entry.generation++;
        setDirty();
        return entry.generation;
    }

    /** Record that the weapon was seen somewhere, for recovery. */
    public void seen(StormBond bond, ResourceKey<Level> dimension, BlockPos pos, Kind kind, UUID holder) {
        var entry = current(bond);
        // Sightings of stale copies are ignored so they cannot move the recorded location.
        if (entry == null || bond.generation() != entry.generation) return;
        // Recording only on change keeps repeated sightings from dirtying the data.
        if (entry.kind != kind || !pos.equals(entry.pos)
                || !dimension.equals(entry.dimension)
                || !(holder == null ? entry.holder == null : holder.equals(entry.holder))) {
            entry.dimension = dimension;
            entry.pos = pos.immutable();
            entry.kind = kind;
            entry.holder = holder;
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var list = new ListTag();
        entries.forEach((owner, e) -> {
            var t = new CompoundTag();
            t.putUUID("owner", owner);
            t.putUUID("id", e.id);
            t.putInt("generation", e.generation);
            t.putString("dimension", e.dimension.location().toString());
            t.put("pos", NbtUtils.writeBlockPos(e.pos));
            t.putString("kind", e.kind.name());
            if (e.holder != null) t.putUUID("holder", e.holder);
            list.add(t);
        });
        tag.put("bonds", list);
        return tag;
    }

    private static StormBondData load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new StormBondData();
        // Type 10 is compound, so non-compound elements are not returned and the cast below holds.
        for (var raw : tag.getList("bonds", 10)) {
            var t = (CompoundTag) raw;
            var e = new Entry(t.getUUID("id"), t.getInt("generation"));
            var dim = ResourceLocation.tryParse(t.getString("dimension"));
            // An unparsable dimension leaves the entry at the overworld default.
            if (dim != null) e.dimension = ResourceKey.create(Registries.DIMENSION, dim);
            e.pos = NbtUtils.readBlockPos(t, "pos").orElse(BlockPos.ZERO);
            try {
                e.kind = Kind.valueOf(t.getString("kind"));
            } catch (IllegalArgumentException ignored) {
                // An unknown kind name falls back to PLAYER instead of failing the whole load.
                e.kind = Kind.PLAYER;
            }
            if (t.hasUUID("holder")) e.holder = t.getUUID("holder");
            data.entries.put(t.getUUID("owner"), e);
        }
        return data;
    }
}
