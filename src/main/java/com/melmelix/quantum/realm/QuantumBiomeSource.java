package com.melmelix.quantum.realm;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Biome source for the Quantum Realm.  Samples the region field once
 * per 4-block cell and maps each region to its realm biome, so biome
 * boundaries follow the region boundaries.  Lookups go through a small
 * thread-local cache.
 */
public final class QuantumBiomeSource extends BiomeSource {
    /**
     * The codec stores only the biome lookup; every other field is rebuilt from it.
     */
    public static final MapCodec<QuantumBiomeSource> CODEC = RecordCodecBuilder
            .mapCodec(i -> i.group(RegistryOps.retrieveGetter(Registries.BIOME))
                    .apply(i, i.stable(QuantumBiomeSource::new)));

    private final HolderGetter<Biome> lookup;
    private final Holder<Biome>[] biomes;
    private final Holder<Biome> legacy;

    /** Direct-mapped cache: region ordinal, held against its packed key. */
    private static final class Cache {
        static final int SIZE = 256;
        final long[] keys = new long[SIZE];
        final byte[] region = new byte[SIZE];

        Cache() {
            // No real key can equal Long.MIN_VALUE, which marks a slot as empty; a cell at qx =
            // Integer.MIN_VALUE, qz = 0 would collide with it.
            Arrays.fill(keys, Long.MIN_VALUE);
        }
    }
    private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);

    public QuantumBiomeSource(HolderGetter<Biome> lookup) {
        this.lookup = lookup;
        QuantumRegion[] all = QuantumRegion.ALL;
        // The array lines up with QuantumRegion.ALL ordinals, which is what regionAt returns.
        this.biomes = new Holder[all.length];
        for (int i = 0; i < all.length; i++) {
            biomes[i] = lookup.getOrThrow(QuantumBiomes.key(all[i]));
        }
        // The legacy biome is optional; when present it is still listed as possible, though
        // getNoiseBiome never returns it.
        this.legacy = lookup.get(QuantumBiomes.LEGACY).map(h -> h).orElse(null);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        List<Holder<Biome>> all = new ArrayList<>(List.of(biomes));
        if (legacy != null) {
            all.add(legacy);
        }
        return all.stream();
    }

    /**
     * Resolve a 4-block cell to its region ordinal, sampling the
     * region field at the cell's centre on a cache miss.
     */
    static int regionAt(int qx, int qz) {
        Cache c = CACHE.get();
        // The high half holds qx and the low half holds qz with no sign extension, so every cell
        // gets its own key.
        long key = ((long) qx << 32) ^ (qz & 0xFFFFFFFFL);
        // The slot index is a hash masked to 256 slots; on a collision the older entry is
        // overwritten.
        int slot = (qx * 31 + qz) & (Cache.SIZE - 1);
        if (c.keys[slot] != key) {
            c.keys[slot] = key;
            // Quart coordinates times 4 plus 2 gives the centre of the 4-block cell, so cell (1,
            // 0) samples block (6, 2).
            c.region[slot] = (byte) QuantumRegions.at((qx << 2) + 2, (qz << 2) + 2).ordinal();
        }
        return c.region[slot];
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return biomes[regionAt(x, z)];
    }
}
