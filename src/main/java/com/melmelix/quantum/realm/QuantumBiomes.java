package com.melmelix.quantum.realm;

import com.melmelix.MelmeLixMod;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Biome keys for the Quantum Realm, one per {@link QuantumRegion},
 * plus the registration of the {@code quantum_biomes} biome source
 * and the {@code quantum_realm} chunk generator.
 */
public final class QuantumBiomes {
    private QuantumBiomes() {
    }

    public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "melmelix");

    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "melmelix");

    static {
        BIOME_SOURCES.register("quantum_biomes", () -> QuantumBiomeSource.CODEC);
        CHUNK_GENERATORS.register("quantum_realm", () -> QuantumChunkGenerator.CODEC);
    }

    public static void register(IEventBus bus) {
        BIOME_SOURCES.register(bus);
        CHUNK_GENERATORS.register(bus);
    }

    /** Key of the legacy single realm biome. */
    public static final net.minecraft.resources.ResourceKey<Biome> LEGACY =
            net.minecraft.resources.ResourceKey.create(Registries.BIOME,
                    MelmeLixMod.id("quantum_realm"));

    /** Biome key per region, and the reverse lookup by id. */
    private static final Map<QuantumRegion, ResourceKey<Biome>> KEYS;
    private static final Map<ResourceLocation, QuantumRegion> BY_ID;
    static {
        KEYS = new EnumMap<>(QuantumRegion.class);
        BY_ID = new HashMap<>();
        for (QuantumRegion r : QuantumRegion.ALL) {
            ResourceLocation id = MelmeLixMod.id(r.id());
            KEYS.put(r, ResourceKey.create(Registries.BIOME, id));
            BY_ID.put(id, r);
        }
    }

    public static ResourceKey<Biome> key(QuantumRegion region) {
        // This returns null only for a region missing from ALL, and QuantumBiomeSource's
        // getOrThrow would then fail.
        return KEYS.get(region);
    }

    /** The region for a biome id, or null if it isn't a region biome. */
    public static QuantumRegion region(ResourceLocation biome) {
        return biome == null ? null : BY_ID.get(biome);
    }

    /** As above, from the resolved holder. */
    public static QuantumRegion region(Holder<Biome> biome) {
        // A holder that has no key, such as a direct biome, maps to null, the same as a non-region
        // biome.
        return biome == null ? null : biome.unwrapKey()
                .map(k -> BY_ID.get(k.location()))
                .orElse(null);
    }
}
