package com.melmelix.ironman.lab.generator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The known generators of a level, keyed by master block position: pattern origin, rotation,
 * whether it is lit, and its owner.
 */
public class ArcGeneratorData extends SavedData {
    private static final String NAME = "melmelix_arc_generators";

    public static final class Gen {
        /** Position of the master block. */
        public final BlockPos master;

        /** Origin of the pattern. */
        public final BlockPos origin;

        /** Rotation of the pattern, as used by ArcPattern. */
        public final int rot;

        public boolean lit;

        /** The owning player, or null. */
        public UUID owner;

        Gen(BlockPos master, BlockPos origin, int rot, boolean lit, UUID owner) {
            this.master = master;
            this.origin = origin;
            this.rot = rot;
            this.lit = lit;
            this.owner = owner;
        }
    }

    /**
     * Keyed by master.asLong(); the LinkedHashMap keeps insertion order, so containing returns the
     * earliest stored match and saves keep a stable order.
     */
    private final Map<Long, Gen> gens = new LinkedHashMap<>();

    public static ArcGeneratorData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
            ArcGeneratorData::new, ArcGeneratorData::read, null), NAME);
    }

    /** A copy of all generators. */
    public java.util.List<Gen> all() {
        return new java.util.ArrayList<>(gens.values());
    }

    /** The generator whose master block is at this position. */
    public Gen byMaster(BlockPos master) {
        return gens.get(master.asLong());
    }

    /** The first generator whose pattern has a cell at this position, or null. */
    public Gen containing(BlockPos pos) {
        for (Gen g : gens.values()) {
            // The box test of 4 blocks sideways and 0 to 6 up is a cheap filter before the pattern
            // lookup.
            if (Math.abs(pos.getX() - g.origin.getX()) <= 4
                && Math.abs(pos.getZ() - g.origin.getZ()) <= 4
                && pos.getY() >= g.origin.getY() && pos.getY() <= g.origin.getY() + 6
                && ArcPattern.entryAt(g.origin, g.rot, pos) != null) {
                return g;
            }
        }
        return null;
    }

    /** Generators whose master block lies within r of pos. */
    public java.util.List<Gen> near(BlockPos pos, double r) {
        java.util.List<Gen> out = new java.util.ArrayList<>();
        for (Gen g : gens.values()) {
            // Squared distances on both sides avoid a square root.
            if (g.master.distSqr(pos) <= r * r) out.add(g);
        }
        return out;
    }

    /** Stores a generator; an unchanged entry does not mark the data dirty. */
    public void put(BlockPos master, BlockPos origin, int rot, boolean lit, UUID owner) {
        Gen g = gens.get(master.asLong());

        // Skipping unchanged writes keeps the level from saving again on each repeated put.
        if (g != null && g.origin.equals(origin) && g.rot == rot
            && g.lit == lit && Objects.equals(g.owner, owner)) {
            return;
        }

        // Positions are copied with immutable so callers may pass mutable positions.
        gens.put(master.asLong(), new Gen(master.immutable(), origin.immutable(), rot, lit, owner));
        setDirty();
    }

    public void remove(BlockPos master) {
        if (gens.remove(master.asLong()) != null) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Gen g : gens.values()) {
            CompoundTag e = new CompoundTag();
            e.putLong("master", g.master.asLong());
            e.putLong("origin", g.origin.asLong());
            e.putInt("rot", g.rot);
            e.putBoolean("lit", g.lit);
            // A null owner writes no tag, and read turns a missing tag back into null.
            if (g.owner != null) e.putUUID("owner", g.owner);
            list.add(e);
        }
        tag.put("generators", list);
        return tag;
    }

    private static ArcGeneratorData read(CompoundTag tag, HolderLookup.Provider registries) {
        ArcGeneratorData d = new ArcGeneratorData();
        // Type 10 is the NBT compound tag; entries of another type are not read.
        ListTag list = tag.getList("generators", 10);

        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            BlockPos master = BlockPos.of(e.getLong("master"));
            // The key is rebuilt from the stored master, so duplicate masters in the list keep the
            // last one.
            d.gens.put(master.asLong(), new Gen(master,
                BlockPos.of(e.getLong("origin")),
                e.getInt("rot"),
                e.getBoolean("lit"),
                e.hasUUID("owner") ? e.getUUID("owner") : null));
        }
        return d;
    }
}
