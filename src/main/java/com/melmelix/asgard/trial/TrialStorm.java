package com.melmelix.asgard.trial;

import com.melmelix.storm.BifrostAbility;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The sky-arena weather. {@link #tick} keeps nearby clients' storm visuals
 * in sync and runs the two things that can actually hurt: gusts, which build
 * up for {@link #GUST_WARN} ticks and then shove foes on the floor for
 * {@link #GUST_T} ticks, and shocks, which zap foes standing on a scorched
 * spot once a second until they expire.
 */
public final class TrialStorm {

    public static final int GUST_EVERY = 150; // minimum ticks between gusts
    public static final int GUST_WARN = 20;   // build-up before the push
    public static final int GUST_T = 18;      // ticks of pushing
    public static final int SHOCK_T = 80;     // lifetime of a shock spot
    public static final float SHOCK_DAMAGE = 2f;
    public static final double GUST_PUSH = 0.13;  // per-tick shove
    public static final double SHOCK_R = 2.2;

    private final SpiritPegasusEntity steed;
    private boolean started;
    private int ticks;

    private int gustAt = 160;
    private int gustT = -1;
    private Vec3 gustDir = new Vec3(1, 0, 0);
    private final List<double[]> shocks = new ArrayList<>(); // x, z, expiresAtTick

    TrialStorm(SpiritPegasusEntity steed) {
        this.steed = steed;
    }

    void tick(ServerLevel level) {
        ticks++;
        if (!started) {
            started = true;
            if (inArena(level)) TrialArena.braziersBlue(level, true);
            level.playSound(null, steed.getX(), steed.getY(), steed.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 3f, 0.6f);
        }

        // Every 20 ticks the storm state is re-sent to players within 128 blocks, so a client that
        // comes into range picks up the visuals within a second. The two trailing ints are passed
        // through as they are.
        if (ticks % 20 == 0) {
            TrialNetwork.Storm m = new TrialNetwork.Storm(true, steed.home().x, steed.home().z,
                    steed.floorY(), steed.floorY() + 42.0,
                    steed.enraged() ? 3 : 2, 3);
            for (ServerPlayer p : level.players())
                if (p.distanceToSqr(steed) < 128 * 128) TrialNetwork.send(p, m);
        }

        // --- gust: builds up for GUST_WARN, pushes for GUST_T ---
        if (gustT < 0 && ticks >= gustAt) {
            double a = level.random.nextDouble() * Math.PI * 2;
            gustDir = new Vec3(Math.cos(a), 0, Math.sin(a));
            gustT = 0;
            level.playSound(null, steed.home().x, steed.floorY() + 6, steed.home().z,
                    SoundEvents.ELYTRA_FLYING, SoundSource.WEATHER, 3f, 0.5f); // the long howl
        }
        if (gustT >= 0) {
            // gustT is 1 on the first frame of a gust. With GUST_WARN 20 and GUST_T 18, the push
            // runs for gustT 20 to 37, and the gust resets at gustT 38.
            gustT++;
            Vec3 c = steed.home();
            double floor = steed.floorY();
            // the wind crosses the whole arena, edge to edge
            if (gustT % 2 == 0) for (int i = 0; i < (gustT < GUST_WARN ? 4 : 10); i++) {
                double ax = level.random.nextDouble() * Math.PI * 2;
                double r = level.random.nextDouble() * 30;
                Vec3 at = c.add(Math.cos(ax) * r, 1 + level.random.nextDouble() * 4, Math.sin(ax) * r);
                // at.y - c.y keeps only the random 1..5 height, which puts the puffs above floorY
                // rather than above home's y.
                level.sendParticles(ParticleTypes.CLOUD, at.x,
                        floor + at.y - c.y + 0.0, at.z, 0, gustDir.x * 0.6, 0.02, gustDir.z * 0.6, 1);
            }
            if (gustT >= GUST_WARN && gustT < GUST_WARN + GUST_T) {
                for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(c, c).inflate(30, 6, 30), steed::foe)) {
                    // Only foes below floor + 6 are shoved, so anything flying well above the
                    // floor is left alone.
                    if (v.getY() >= floor + 6) continue;
                    v.setDeltaMovement(v.getDeltaMovement().add(
                            gustDir.x * GUST_PUSH, 0, gustDir.z * GUST_PUSH));
                    // Setting hurtMarked makes the server send the new velocity to the entity's
                    // client, which players need for the shove to take effect.
                    v.hurtMarked = true;
                }
            }
            if (gustT >= GUST_WARN + GUST_T) {
                gustT = -1;
                // The next gust comes 150 to 209 ticks after this one ends (nextInt(60) gives
                // 0..59).
                gustAt = ticks + GUST_EVERY + level.random.nextInt(60);
            }
        }

        // --- shocks: telegraphed ground lightning ---
        for (int i = 0; i < shocks.size(); i++) {
            double[] s = shocks.get(i);
            // A shock stays live up to and including its expiry tick, which makes its life SHOCK_T
            // + 1 ticks. Removing it and then stepping i back keeps the loop from skipping the
            // next entry.
            if (ticks > s[2]) {
                shocks.remove(i);
                i--;
                continue;
            }
            Vec3 at = new Vec3(s[0], steed.floorY(), s[1]);
            if (ticks % 3 == 0)
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.3, at.z, 2, 1.2, 0.2, 1.2, 0.05);
            // Damage is checked on global ticks divisible by 20, not ticks counted from when the
            // shock was armed. A spot can therefore strike as soon as the tick it is armed on, and
            // it strikes about 4 times over SHOCK_T 80.
            if (ticks % 20 == 0) { // only foes standing on the floor are hit
                for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(SHOCK_R, 1.5, SHOCK_R), steed::foe))
                    if (v.getY() < at.y + 1.2) v.hurt(steed.damageSources().lightningBolt(), SHOCK_DAMAGE);
            }
        }
    }

    /** Marks a 3x3 scorch on the pit floor at (x,z) and arms a shock there. */
    void scorch(ServerLevel level, Vec3 s) {
        // y is the block layer just under the floor, the same layer the zone floor is printed on.
        int cx = (int) Math.floor(s.x), cz = (int) Math.floor(s.z), y = (int) Math.floor(steed.floorY()) - 1;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int x = cx + dx, z = cz + dz;
            if (!TrialArena.onPitFloor(x, z)) continue;
            BlockPos pos = new BlockPos(x, y, z);
            // A hole in the floor stays a hole, so no block is ever placed in air.
            if (level.getBlockState(pos).isAir()) continue; // nothing below - a hole stays a hole
            boolean centre = dx == 0 && dz == 0, cross = dx == 0 || dz == 0;
            TrialArena.SCRATCH.set(level, pos,
                    centre ? net.minecraft.world.level.block.Blocks.SEA_LANTERN.defaultBlockState()
                    : cross ? net.minecraft.world.level.block.Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                    : net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        }
        // The shock is armed even if no floor block was marked, whether off the pit floor or over
        // holes.
        shocks.add(new double[]{s.x, s.z, ticks + SHOCK_T});
    }

    void end(ServerLevel level) {
        // Only a storm that started sends the off message and restores the braziers, so calling
        // end twice, or before any tick, does nothing.
        if (!started) return;
        started = false;
        TrialNetwork.Storm off = new TrialNetwork.Storm(false, 0, 0, 0, 0, 0, 0);
        // The off message uses a wider radius (160) than the sync radius (128), so players who
        // drifted a little out of sync range still have their visuals turned off.
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(steed) < 160 * 160) TrialNetwork.send(p, off);
        if (inArena(level)) TrialArena.braziersBlue(level, false);
    }

    private boolean inArena(ServerLevel level) {
        return level.dimension() == BifrostAbility.ASGARD
                && steed.position().distanceToSqr(TrialArena.centre()) < 80 * 80;
    }
}
