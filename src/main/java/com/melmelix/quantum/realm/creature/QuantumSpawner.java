/*
 * Every 200 game ticks (when the game time modulo 200 is 61), in the Quantum Realm with mob
 * spawning enabled, gives each non-spectator player two separate rolls: one for a leviathan and
 * one for an ant colony. Each spawn goes ahead only if no living creature of that type is within
 * range. The spawn methods try a few random points on a ring around the player. They skip unloaded
 * chunks and unsuitable spots, spawn at the first point that passes, and then stop. `place` holds
 * the shared create, collision-check and finalize steps used for the ants.
 */
package com.melmelix.quantum.realm.creature;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Occasional spawning of the realm's large creatures around players.
 *
 * <ul>
 *   <li><b>Quantum Leviathan:</b> a one-in-four chance per player, if none is
 *       already nearby; placed 110–170 blocks away, well above the ground.</li>
 *   <li><b>Quantum Ant Queen colony:</b> a one-in-six chance per player, if no
 *       queen is nearby; a queen with three workers on the ground in a few
 *       chosen regions where {@link CreatureRegistry#wild} allows it.</li>
 * </ul>
 *
 * Runs on a slow tick, only in the Quantum Realm and only while mob spawning
 * is enabled.
 */
public final class QuantumSpawner {
    private QuantumSpawner() {}

    /**
     * Ticks between spawn passes.
     */
    public static final int PERIOD = 200;      // every 10s
    public static final int ANT_CAP = 12;
    /**
     * Half-width of the box searched for an existing leviathan, so this is a box check rather than
     * a sphere.
     */
    public static final double LEVIATHAN_RANGE = 220;
    public static final double COLONY_RANGE = 140;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(QuantumSpawner::onLevelTick);
    }

    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The offset of 61 picks one tick in each 200-tick cycle.
        if (!QuantumRealm.isLevel(level) || level.getGameTime() % PERIOD != 61) return;
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;

        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            // The same level random feeds every roll, so each player's outcome depends on how many
            // draws came before it.
            RandomSource r = level.random;

            // One-in-four: a leviathan lurking above.
            if (r.nextInt(4) == 0
                    && count(level, CreatureRegistry.QUANTUM_LEVIATHAN.get(), p.blockPosition(), LEVIATHAN_RANGE) == 0) {
                spawnLeviathan(level, p, r);
            }
            // One-in-six: a colony nearby.
            if (r.nextInt(6) == 0
                    && count(level, CreatureRegistry.QUANTUM_ANT_QUEEN.get(), p.blockPosition(), COLONY_RANGE) == 0) {
                spawnColony(level, p, r);
            }
        }
    }

    // --- leviathan ---------------------------------------------------------

    private static void spawnLeviathan(ServerLevel level, ServerPlayer p, RandomSource r) {
        // Up to six tries; the method returns on the first success or if the entity can't be
        // created.
        for (int i = 0; i < 6; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // Distance 110 to 170 blocks from the player, in a random direction.
            double d = 110 + r.nextDouble() * 60;
            int x = (int) (p.getX() + Math.cos(ang) * d);
            int z = (int) (p.getZ() + Math.sin(ang) * d);
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Over solid ground the leviathan goes 40 to 69 blocks above it, so ground at 70 gives
            // y between 110 and 139. If the column is empty down to near the floor, it falls back
            // to 120 to 149.
            int y = (ground > level.getMinBuildHeight() + 2)
                    ? ground + 40 + r.nextInt(30)
                    : 120 + r.nextInt(30);
            // Keeps at least 40 blocks of room below the build limit.
            y = Math.min(y, level.getMaxBuildHeight() - 40);
            BlockPos at = new BlockPos(x, y, z);
            // Both the spawn block and the block four above must be air.
            if (!level.isEmptyBlock(at) || !level.isEmptyBlock(at.above(4))) continue;
            QuantumLeviathanEntity e = CreatureRegistry.QUANTUM_LEVIATHAN.get().create(level);
            if (e == null) return;
            e.moveTo(x + 0.5, y, z + 0.5, r.nextFloat() * 360f, 0);
            e.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.NATURAL, null);
            level.addFreshEntity(e);
            return;
        }
    }

    // --- ant colony --------------------------------------------------------

    private static void spawnColony(ServerLevel level, ServerPlayer p, RandomSource r) {
        // Up to eight tries at 40 to 90 blocks out.
        for (int i = 0; i < 8; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            double d = 40 + r.nextDouble() * 50;
            int x = (int) (p.getX() + Math.cos(ang) * d);
            int z = (int) (p.getZ() + Math.sin(ang) * d);
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            QuantumRegion region = QuantumRegions.at(x, z);
            // `wild` is checked at a fixed y of 64; besides that, only the five listed regions may
            // hold a colony.
            if (!CreatureRegistry.wild(new BlockPos(x, 64, z))
                    || (region != QuantumRegion.PRISMATIC_PLAIN
                        && region != QuantumRegion.STILL_HOUR
                        && region != QuantumRegion.VIOLET_CANYON
                        && region != QuantumRegion.GILDED_GROVE
                        && region != QuantumRegion.TIDAL_EXPANSE)) {
                continue;
            }
            BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            // Rejects columns with no real ground, where the heightmap sits near the world floor.
            if (at.getY() <= level.getMinBuildHeight() + 2) continue;
            if (!CreatureRegistry.ground(level, at)) continue;
            // Any ant-class entity within 48 blocks blocks the site; queens count too, since
            // `place` returns them as `QuantumAntEntity`.
            if (ants(level, at) > 0) continue;

            // One queen + three workers.
            QuantumAntEntity queen = place(level, CreatureRegistry.QUANTUM_ANT_QUEEN.get(), at, r);
            // If the queen fails to spawn (no entity, or blocked by collision), no workers spawn
            // and the method gives up instead of trying another spot.
            if (queen == null) return;
            for (int k = 0; k < 3; k++) {
                // Each worker goes at a random offset of -3 to 3 on x and z, then snaps to the
                // surface.
                BlockPos wp = at.offset(r.nextInt(7) - 3, 0, r.nextInt(7) - 3);
                wp = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wp);
                QuantumAntEntity w = place(level, CreatureRegistry.QUANTUM_ANT.get(), wp, r);
                // Only the first worker can carry; if that one fails to place, none of the colony
                // carries.
                if (w != null && k == 0) w.setCarrying(true); // one comes home laden
            }
            return;
        }
    }

    /**
     * Returns null without adding anything when creation fails or the position collides.
     */
    private static <T extends Mob> T place(ServerLevel level, EntityType<T> type, BlockPos at, RandomSource r) {
        T e = type.create(level);
        if (e == null) return null;
        e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, r.nextFloat() * 360f, 0);
        // Checked after `moveTo` so the bounding box sits at the spawn spot, and before
        // `finalizeSpawn` so a rejected mob is never set up.
        if (!level.noCollision(e)) return null;
        e.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.NATURAL, null);
        level.addFreshEntity(e);
        return e;
    }

    // --- helpers -----------------------------------------------------------

    public static int count(ServerLevelAccessor level, EntityType<?> type, BlockPos at, double r) {
        // The box is the block inflated by `r` on every axis, so vertical distance counts as much
        // as horizontal. Dead entities are left out.
        List<Entity> list = level.getLevel().getEntities((Entity) null,
                new AABB(at).inflate(r), e -> e.getType() == type && e.isAlive());
        return list.size();
    }

    public static int ants(ServerLevelAccessor level, BlockPos at) {
        return level.getLevel().getEntitiesOfClass(QuantumAntEntity.class,
                new AABB(at).inflate(48)).size();
    }
}
