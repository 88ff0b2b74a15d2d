// Stand-in for the host's LevelAccessor: only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;

/**
 * Declares the level calls the mod makes, with simple loops for the nearest-player and entity
 * queries.
 */
public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker);

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    boolean addFreshEntity(Entity entity);

    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter);

    default List<Entity> getEntities(Entity except, AABB box) {
        // Keeps spectators in the list, where the game's version leaves them out.
        return getEntities(except, box, e -> true);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(clazz), box, filter);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) {
        // Also keeps spectators, which the game's version filters out.
        return getEntitiesOfClass(clazz, box, e -> true);
    }

    List<? extends Player> players();

    default <T extends LivingEntity> T getNearestEntity(Class<? extends T> clazz, TargetingConditions conditions,
            LivingEntity source, double x, double y, double z, AABB box) {
        T best = null;
        double bestSq = Double.MAX_VALUE;
        for (T e : getEntitiesOfClass(clazz, box)) {
            if (e == source || !conditions.test(source, e)) {
                continue;
            }
            double d = e.distanceToSqr(x, y, z);
            if (d < bestSq) {
                bestSq = d;
                best = e;
            }
        }
        return best;
    }

    default Player getPlayerByUUID(UUID id) {
        for (Player p : players()) {
            if (id.equals(p.getUUID())) {
                return p;
            }
        }
        return null;
    }

    default Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) {
                continue;
            }
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    /** The nearest player within distance (negative: any): true leaves out creative and spectator players, false only spectators. */
    default Player getNearestPlayer(double x, double y, double z, double distance, boolean noCreative) {
        return getNearestPlayer(x, y, z, distance, p -> !p.isSpectator() && !(noCreative && ((Player) p).isCreative()));
    }

    default Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    RandomSource getRandom();

    MinecraftServer getServer();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    Difficulty getDifficulty();

    /**
     * Queues no tick here, unlike the game, which schedules one after the delay.
     */
    default void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    /**
     * Plays no sound here, unlike the game.
     */
    default void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    default void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source) {
    }

    default void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /**
     * Sends no event here, unlike the game.
     */
    default void levelEvent(Player except, int event, BlockPos pos, int data) {
    }

    default void levelEvent(int event, BlockPos pos, int data) {
        levelEvent(null, event, pos, data);
    }
}
