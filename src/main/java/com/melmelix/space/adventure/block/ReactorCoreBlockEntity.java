package com.melmelix.space.adventure.block;

import com.melmelix.space.adventure.AdRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** A spent reactor core that still radiates, on its own clock. Each pulse it pours radiation over anyone standing near it, tightest burn up close. */
public class ReactorCoreBlockEntity extends BlockEntity {

    /** Ticks between pulses. */
    public static final int PULSE = 40;
    /**
     * Pulse radius in blocks, measured from the block centre. The query box is inflated by this
     * amount, then trimmed to a sphere.
     */
    public static final double REACH = 7.5;

    public ReactorCoreBlockEntity(BlockPos pos, BlockState state) {
        super(AdRegistry.REACTOR_BE.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ReactorCoreBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        // Adding the packed position staggers cores, so cores at different positions pulse on
        // different ticks instead of all at once. With PULSE 40, each core fires every 40 ticks.
        if ((level.getGameTime() + pos.asLong()) % PULSE != 0) return;

        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.5, cz = pos.getZ() + 0.5;
        boolean anyone = false;
        for (ServerPlayer p : sl.getEntitiesOfClass(ServerPlayer.class, new AABB(pos).inflate(REACH))) {
            if (p.isCreative() || p.isSpectator()) continue;
            double d = Math.sqrt(p.distanceToSqr(cx, cy, cz));
            // The box corners reach past REACH, so this drops them and keeps only the sphere. It
            // also keeps k at zero or above.
            if (d > REACH) continue;
            anyone = true;
            float k = (float) (1 - d / REACH);   // 1 at the core, 0 at the reach
            // Clears hurt immunity so the pulse always lands, even right after other damage.
            p.invulnerableTime = 0;
            // Damage runs from 4 at the core to 1 at the edge. At d = 3.75, k is 0.5, giving 2.5
            // damage.
            p.hurt(AdRegistry.damage(level, AdRegistry.RADIATION), 1f + 3f * k);
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0, true, true));   // the radiation sickness after-effect
            // k above 0.55 means closer than about 3.4 blocks.
            if (k > 0.55f)   // close enough to get disoriented, too
                p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0, true, true));
        }

        // With nobody in range, a pulse still shows sound and glow about one time in three.
        if (anyone || level.random.nextInt(3) == 0) {   // the hum carries even when nobody's near
            level.playSound(null, pos, AdRegistry.REACTOR_PULSE.get(), SoundSource.BLOCKS, 1f, 0.85f + level.random.nextFloat() * 0.1f);
            sl.sendParticles(ParticleTypes.GLOW, cx, cy, cz, 10, 0.8, 0.8, 0.8, 0.02);
        }
    }
}
