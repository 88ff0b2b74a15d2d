/*
 * Takes over world generation for chunks inside the Wakanda zone by hooking the start of three
 * ChunkGenerator methods. Each hook first checks that this generator is one WakandaPlace.ours
 * accepts and that the chunk's coordinates pass WakandaPlace.zoneChunk; otherwise vanilla runs
 * untouched. For zone chunks, decoration is swapped for WakandaFeature.generate, and structure
 * start and reference creation are cancelled outright. With require = 0, a target method Mixin
 * cannot find is skipped instead of failing the load.
 */
package com.melmelix.mixin;

import com.melmelix.world.wakanda.WakandaFeature;
import com.melmelix.world.wakanda.WakandaPlace;

import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Inside the Wakanda zone, biome decoration is replaced by Wakanda's own feature,
 * and structure placement and references are skipped.
 */
@Mixin(ChunkGenerator.class)
public abstract class WakandaOverworldGenMixin {
    @Inject(method = "applyBiomeDecoration", at = @At("HEAD"), cancellable = true, require = 0)
    private void melmelix$wakandaDecoration(WorldGenLevel level, ChunkAccess chunk,
                                                 StructureManager sm, CallbackInfo ci) {
        ChunkGenerator self = (ChunkGenerator) (Object) this;
        // The generator test runs first, so zoneChunk is only consulted for accepted generators;
        // returning here without cancelling leaves vanilla decoration in place.
        if (!WakandaPlace.ours(self) || !WakandaPlace.zoneChunk(chunk.getPos().x, chunk.getPos().z)) return;
        ChunkPos pos = chunk.getPos();
        // The seed mixes the world seed with the packed chunk position, so a chunk gets the same
        // random sequence whatever order chunks are decorated in; for chunk (0,0) the packed long
        // is 0, the product is 0 and the seed is just the world seed.
        var rng = RandomSource.create(level.getSeed() ^ (pos.toLong() * -7046029254386353131L));
        WakandaFeature.generate(level, chunk, self, rng, true);
        // Cancelling after generate stops vanilla decoration from also running over the Wakanda
        // feature.
        ci.cancel();
    }

    /** No structures in Wakanda chunks. */
    @Inject(method = "createStructures", at = @At("HEAD"), cancellable = true, require = 0)
    private void melmelix$noStructuresInWakanda(RegistryAccess ra, ChunkGeneratorStructureState state,
                                                     StructureManager sm, ChunkAccess chunk,
                                                     StructureTemplateManager tm, CallbackInfo ci) {
        // Uses the same two checks as decoration, so a chunk that gets the Wakanda feature never
        // gets structure starts.
        if (WakandaPlace.ours((ChunkGenerator) (Object) this)
                && WakandaPlace.zoneChunk(chunk.getPos().x, chunk.getPos().z)) ci.cancel();
    }

    @Inject(method = "createReferences", at = @At("HEAD"), cancellable = true, require = 0)
    private void melmelix$noReferencesInWakanda(WorldGenLevel level, StructureManager sm,
                                                     ChunkAccess chunk, CallbackInfo ci) {
        // Skipping references as well means no structure outside the zone is linked into these
        // chunks.
        if (WakandaPlace.ours((ChunkGenerator) (Object) this)
                && WakandaPlace.zoneChunk(chunk.getPos().x, chunk.getPos().z)) ci.cancel();
    }
}
