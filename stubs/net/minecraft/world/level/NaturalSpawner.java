// Stand-in for the host's NaturalSpawner: the biomes' own mobs spawn near the players of a level.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * Each tick, for each player and each category of mobs (no monsters on peaceful) with fewer than
 * its cap within 128 blocks of the player: one spot at random in a loaded chunk up to 8 chunks from
 * the player, at a height between the bottom of the world and the top of its column. A spawner of
 * the spot's biome is picked by weight and a group of its size is placed around the spot, where its
 * placement type and its type's spawn rule allow it: no nearer than 24 blocks to a player, nor
 * further than 128 when it would despawn there. The game tries every chunk near the players each tick; one a tick keeps this cheap.
 */
public final class NaturalSpawner {
    private static final int CHUNKS = 8;
    private static final double NEAR = 24.0;
    private static final double FAR = 128.0;

    private NaturalSpawner() {
    }

    public static void spawnForPlayers(ServerLevel level) {
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            for (MobCategory category : MobCategory.values()) {
                if (category != MobCategory.MISC
                        && (category.isFriendly() || level.getDifficulty() != Difficulty.PEACEFUL)) {
                    spawnCategory(level, player, category);
                }
            }
        }
    }

    private static void spawnCategory(ServerLevel level, ServerPlayer player, MobCategory category) {
        RandomSource random = level.random;
        int cx = (player.getBlockX() >> 4) + random.nextInt(2 * CHUNKS + 1) - CHUNKS;
        int cz = (player.getBlockZ() >> 4) + random.nextInt(2 * CHUNKS + 1) - CHUNKS;
        if (!level.hasChunk(cx, cz)) {
            return;
        }
        int x = (cx << 4) + random.nextInt(16);
        int z = (cz << 4) + random.nextInt(16);
        int bottom = level.getMinBuildHeight();
        int y = bottom + random.nextInt(level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - bottom + 1);
        BlockPos start = new BlockPos(x, y, z);
        if (level.getBlockState(start).isCollisionShapeFullBlock(level, start)) {
            return;
        }
        List<MobSpawnSettings.SpawnerData> spawners = level.getBiome(start).value().getMobSettings().getMobs(category);
        if (spawners.isEmpty() || level.getEntitiesOfClass(Mob.class, new AABB(player.blockPosition()).inflate(FAR),
                m -> m.getType().getCategory() == category).size() >= category.getMaxInstancesPerChunk()) {
            return;
        }
        MobSpawnSettings.SpawnerData data = pick(spawners, random);
        int size = data.minCount() + random.nextInt(data.maxCount() - data.minCount() + 1);
        SpawnGroupData group = null;
        int spawned = 0;
        for (int i = 0; i < size; i++) {
            x += random.nextInt(6) - random.nextInt(6);
            z += random.nextInt(6) - random.nextInt(6);
            BlockPos pos = new BlockPos(x, y, z);
            Entity nearest = level.getNearestPlayer(x + 0.5, y, z + 0.5, -1.0, e -> !e.isSpectator());
            double distance = nearest == null ? Double.MAX_VALUE : nearest.distanceToSqr(x + 0.5, y, z + 0.5);
            if (distance <= NEAR * NEAR || !SpawnPlacements.isSpawnPositionOk(data.type(), level, pos)
                    || !SpawnPlacements.checkSpawnRules(data.type(), level, MobSpawnType.NATURAL, pos, random)
                    || !(data.type().create(level) instanceof Mob mob)) {
                continue;
            }
            mob.moveTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360.0F, 0.0F);
            if (distance > FAR * FAR && mob.removeWhenFarAway(distance) || !level.noCollision(mob)
                    || !mob.checkSpawnObstruction(level)) {
                continue;
            }
            FinalizeSpawnEvent event = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(),
                    mob.getZ(), MobSpawnType.NATURAL, false));
            if (event.isSpawnCancelled()) {
                continue;
            }
            if (!event.isCanceled()) {
                group = mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.NATURAL, group);
            }
            level.addFreshEntityWithPassengers(mob);
            if (++spawned >= mob.getMaxSpawnClusterSize()) {
                return;
            }
        }
    }

    private static MobSpawnSettings.SpawnerData pick(List<MobSpawnSettings.SpawnerData> spawners, RandomSource random) {
        int total = 0;
        for (MobSpawnSettings.SpawnerData data : spawners) {
            total += data.weight();
        }
        int roll = random.nextInt(Math.max(1, total));
        for (MobSpawnSettings.SpawnerData data : spawners) {
            roll -= data.weight();
            if (roll < 0) {
                return data;
            }
        }
        return spawners.get(0);
    }
}
