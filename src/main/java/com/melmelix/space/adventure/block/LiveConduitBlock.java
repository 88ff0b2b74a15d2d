/*
 * Defines a conduit block that damages living entities in three ways: standing on it for 3,
 * hitting it for 2, and, half the time, breaking it for 4, each routed through the static shock
 * method. Shock applies damage, knockback, sound and sparks on the server only. It skips entities
 * still inside their hurt-immunity window and players in creative or spectator mode. On the
 * client, animateTick scatters sparks just outside the faces into open air and now and then plays
 * a quiet local zap.
 */
package com.melmelix.space.adventure.block;

import com.melmelix.space.adventure.AdRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** An exposed power conduit. Step on it, hit it, or break it and the live wire shocks you. */
public class LiveConduitBlock extends Block {

    public LiveConduitBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Shocks a living entity that is not currently hurt-immune and knocks it away from the conduit. */
    public static void shock(Level level, BlockPos pos, Entity e, float damage) {
        // Returns early on the client, for non-living entities, and while invulnerableTime is
        // above zero, which keeps an entity standing on the conduit from being hit every tick.
        if (level.isClientSide || !(e instanceof LivingEntity living) || living.invulnerableTime > 0) return;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return;
        // Knockback, sound and sparks follow only when hurt reports that the damage was applied.
        if (living.hurt(AdRegistry.damage(level, AdRegistry.SHOCK), damage)) {
            // Horizontal push of length 0.45 away from the block centre, with a fixed 0.18 lift in
            // place of the vertical part; an entity at the exact centre normalizes to zero and
            // gets only the lift.
            Vec3 away = e.position().subtract(Vec3.atCenterOf(pos)).normalize().scale(0.45);
            e.push(away.x, 0.18, away.z);
            // Flags the velocity change for syncing, so a shocked player actually sees the
            // knockback.
            e.hurtMarked = true;
            // Pitch varies between 0.9 and 1.2 for each zap.
            level.playSound(null, pos, AdRegistry.CONDUIT_ZAP.get(), SoundSource.BLOCKS, 0.9f, 0.9f + level.random.nextFloat() * 0.3f);
            if (level instanceof ServerLevel sl)
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), 14, 0.3, 0.5, 0.3, 0.25);
        }
    }

    @Override public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        shock(level, pos, entity, 3f);
        // Calling super keeps the base block's step behaviour after the shock.
        super.stepOn(level, pos, state, entity);
    }

    @Override protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        shock(level, pos, player, 2f);
    }

    @Override public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // A coin flip decides whether breaking the block shocks at all.
        if (level.random.nextBoolean()) {
            player.invulnerableTime = 0;   // let the shock land even during hurt immunity
            shock(level, pos, player, 4f);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Zero, one or two sparks per display tick.
        int n = random.nextInt(3);
        for (int i = 0; i < n; i++) {
            double x = pos.getX() + random.nextDouble(), y = pos.getY() + random.nextDouble(), z = pos.getZ() + random.nextDouble();
            switch (random.nextInt(3)) { // push the spark onto a random face of the block
                // An offset of -0.03 or 1.03 puts the spark just outside the low or high face on
                // that axis.
                case 0 -> x = pos.getX() + (random.nextBoolean() ? -0.03 : 1.03);
                case 1 -> y = pos.getY() + (random.nextBoolean() ? -0.03 : 1.03);
                default -> z = pos.getZ() + (random.nextBoolean() ? -0.03 : 1.03);
            }
            // The cell holding the pushed point is the neighbour on that side, so a face covered
            // by another block gives no spark.
            BlockPos at = BlockPos.containing(x, y, z);
            if (!level.getBlockState(at).isAir()) continue;   // only spit arcs into open air
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z, (random.nextDouble() - 0.5) * 0.4, random.nextDouble() * 0.2, (random.nextDouble() - 0.5) * 0.4);
        }
        // About one display tick in fourteen plays a quiet zap that only this client hears.
        if (random.nextInt(14) == 0)
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, AdRegistry.CONDUIT_ZAP.get(), SoundSource.BLOCKS, 0.25f, 1.2f + random.nextFloat() * 0.5f, false);
    }
}
