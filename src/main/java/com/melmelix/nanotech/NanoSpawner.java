package com.melmelix.nanotech;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Spawns nanite swarms around players standing in the Nanite Reef region of
 * the quantum realm.
 *   - per-player cadence,
 *   - count the swarms within a wide radius first: at/over the cap we bail
 *     before a single entity spawns,
 *   - only place into columns inside the region (checked with
 *     QuantumRegions.at(x,z)), on an empty two-block-high spot without
 *     collisions.
 */
@EventBusSubscriber(modid = "melmelix")
public final class NanoSpawner {
    private NanoSpawner() {}

    /** Per-player cadence, in ticks. */
    public static final int EVERY = 60;
    /** Max "nanite swarm" entities count allowed within COUNT_R of a player before we stop spawning entirely. */
    public static final int CAP = 5;
    public static final double MIN_R = 12.0, MAX_R = 30.0, COUNT_R = 40.0;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Runs once every 60 ticks per player, on the tick where tickCount mod 60 is 31. Because
        // each player's tickCount differs, the spawn checks are spread across ticks rather than
        // all landing together.
        if ((p.tickCount % EVERY) != 31 || p.isSpectator()) return;
        ServerLevel level = p.serverLevel();
        if (!QuantumRealm.isLevel(level)) return;
        if (QuantumRegions.at(p.getX(), p.getZ()) != QuantumRegion.NANITE_REEF) return;

        // The count covers a box of 40 blocks in every direction around the player. That is wider
        // than the 30-block spawn ring, so swarms placed near the edge still count against the
        // cap.
        int have = level.getEntitiesOfClass(NaniteSwarmEntity.class,
                p.getBoundingBox().inflate(COUNT_R)).size();
        // Once the count reaches CAP, nothing spawns at all. Any one player can therefore add at
        // most one swarm per cycle.
        if (have >= CAP) return;

        RandomSource r = level.random;
        double cx = p.getX(), cz = p.getZ();
        // a handful of tries per cycle; one that fails (out of region,
        // out of chunk, bad terrain, crowded) just retries next cycle.
        for (int i = 0; i < 6; i++) {
            double ang = r.nextDouble() * Math.PI * 2.0;
            // The distance is drawn uniformly between 12 and 30 blocks. This keeps spawns out of
            // the player's immediate view while still within range of the count box.
            double dist = MIN_R + r.nextDouble() * (MAX_R - MIN_R);
            int sx = (int) Math.floor(cx + Math.cos(ang) * dist);
            int sz = (int) Math.floor(cz + Math.sin(ang) * dist);
            if (QuantumRegions.at(sx, sz) != QuantumRegion.NANITE_REEF) continue;
            // This skips unloaded columns, so the heightmap read below never forces a chunk to
            // load.
            if (!level.hasChunkAt(new BlockPos(sx, 0, sz))) continue;

            int surfaceY = level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz);
            BlockPos at = new BlockPos(sx, surfaceY, sz);
            // The spawn needs the surface block and the block above it both empty, since the swarm
            // is 0.7 tall and is placed 0.3 above the surface.
            if (!level.isEmptyBlock(at) || !level.isEmptyBlock(at.above())) continue;

            NaniteSwarmEntity e = NanoRegistry.NANITE_SWARM.get().create(level);
            // If create returns null, the whole cycle ends instead of continuing, because another
            // try would fail the same way.
            if (e == null) return;
            e.moveTo(sx + 0.5, surfaceY + 0.3, sz + 0.5, r.nextFloat() * 360f, 0f);
            // A rejected entity is never added to the level. It is simply dropped, and the loop
            // goes on to the next try.
            if (!level.noCollision(e)) continue;
            e.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.NATURAL, null);
            level.addFreshEntity(e);
            // Returning here means at most one swarm is added per cycle.
            return;
        }
    }
}
