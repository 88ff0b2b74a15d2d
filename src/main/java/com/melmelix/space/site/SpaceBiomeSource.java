/*
 * Picks Space's biome for each quart cell from its position alone, ignoring the climate sampler:
 * Asgard where the cell's centre lies in Asgard's column, and the space biome everywhere else.
 * Both holders are resolved once from the biome registry when the source is built.
 */
package com.melmelix.space.site;

import com.melmelix.MelmeLixMod;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Space's biomes: Asgard over Asgard's column, the empty space biome everywhere else.
 */
public final class SpaceBiomeSource extends BiomeSource {
    public static final MapCodec<SpaceBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(RegistryOps.retrieveGetter(Registries.BIOME))
            .apply(i, i.stable(SpaceBiomeSource::new)));

    public static final ResourceKey<Biome> SPACE = ResourceKey.create(Registries.BIOME, MelmeLixMod.id("space"));
    public static final ResourceKey<Biome> ASGARD = ResourceKey.create(Registries.BIOME, MelmeLixMod.id("asgard"));

    private final Holder<Biome> space;
    private final Holder<Biome> asgard;

    /**
     * Either getOrThrow call fails construction if its biome key is not registered.
     */
    public SpaceBiomeSource(HolderGetter<Biome> lookup) {
        space = lookup.getOrThrow(SPACE);
        asgard = lookup.getOrThrow(ASGARD);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // Lists every holder that getNoiseBiome can return.
        return Stream.of(space, asgard);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler) {
        // Shifting by two turns a quart coordinate into a block coordinate, and adding two reaches
        // the cell's middle: quart 3 spans blocks 12 to 15 and is tested at block 14.
        return SpaceSites.inAsgardColumn((qx << 2) + 2, (qz << 2) + 2) ? asgard : space;
    }
}
