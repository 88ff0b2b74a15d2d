package com.melmelix.lostintime.sky;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.flashback.StorySession;
import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.lostintime.Pacing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The squad of cast actors that accompanies the players: a sergeant and commandos that
 * follow the nearest player and shoot at hostile soldiers.
 */
final class Squad {

    /**
     * Indices run 0 to SIZE-1: 0 is the sergeant and 1 to 3 are commandos, stored under keys sq0
     * to sq3.
     */
    static final int SIZE = 4;
    /** Damage of one hit. */
    private static final float SHOT = 5.0F;

    private Squad() {
    }

    /** Session key of squad member {@code i}. */
    static String key(int i) {
        return "sq" + i;
    }

    /** The live squad member, or {@code null} if absent or dead. */
    static CastEntity get(StorySession s, int i) {
        // A dead member counts as absent, so ensure() spawns a replacement and the other methods
        // skip him.
        return SkyFight.get(s, key(i)) instanceof CastEntity c && c.isAlive() ? c : null;
    }

    static CastEntity sergeant(StorySession s) {
        return get(s, 0);
    }

    static List<CastEntity> all(StorySession s) {
        List<CastEntity> out = new ArrayList<>();
        for (int i = 0; i < SIZE; i++) {
            CastEntity c = get(s, i);
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Spawns missing members at their spots, facing {@code look}; with {@code move}, moves
     * existing members back to their spots.
     */
    static void ensure(StorySession s, Vec3[] spots, Vec3 look, boolean move) {
        ServerLevel level = s.level();
        if (level == null) {
            return;
        }
        // Stops at the shorter of SIZE and spots; with fewer spots, the later members are never
        // spawned.
        for (int i = 0; i < SIZE && i < spots.length; i++) {
            Vec3 at = SkyFight.at(s, spots[i]);
            CastEntity c = get(s, i);
            // With no look point, members face yaw 0.
            float yaw = look == null ? 0f : SkyFight.yawTo(at, SkyFight.at(s, look));
            if (c == null) {
                // A spot that is not ready is skipped now and tried again on the next call.
                if (!SkyFight.ready(level, at)) {
                    continue;
                }
                // Commandos get variants i-1, that is 0, 1 and 2.
                c = CastEntity.spawn(level, i == 0 ? CastRole.SQUAD_SERGEANT : CastRole.COMMANDO,
                        i == 0 ? 0 : i - 1, at.x, at.y, at.z, yaw);
                c.setScene(s.id);
                c.setActor(true);
                s.spawn(c);
                SkyFight.put(s, key(i), c);
            } else if (move && c.position().distanceToSqr(at) > 1.0) {
                c.getNavigation().stop();
                c.teleportTo(at.x, at.y, at.z);
                c.setYRot(yaw);
                c.setYHeadRot(yaw);
                c.yBodyRot = yaw;
            }
        }
    }

    /**
     * Once a second, each member moves toward the nearest player: too far away, he is
     * teleported behind that player; beyond {@code keep}, he walks to a spot beside him.
     */
    static void follow(StorySession s, double keep) {
        ServerLevel level = s.level();
        // Runs only on ticks where game time % 20 == 7, once a second.
        if (level == null || level.getGameTime() % 20 != 7) {
            return;
        }
        List<ServerPlayer> ps = s.present();
        if (ps.isEmpty()) {
            return;
        }
        for (int i = 0; i < SIZE; i++) {
            CastEntity c = get(s, i);
            if (c == null) {
                continue;
            }
            ServerPlayer near = null;
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : ps) {
                double d = p.distanceToSqr(c);
                if (d < best) {
                    best = d;
                    near = p;
                }
            }
            if (near == null) {
                continue;
            }
            // Each member keeps a little further back than the one before.
            double want = keep + i * 1.6;
            // 48 blocks, compared squared (2304). Example of want with keep 4: members keep 4,
            // 5.6, 7.2 and 8.8 blocks.
            if (best > 48 * 48) {
                // Too far to walk: place him on the ground behind the player.
                Vec3 back = near.position().subtract(near.getLookAngle()
                        .multiply(1, 0, 1).normalize().scale(want));
                // If no ground is found, the member stays where he is until the next second.
                Vec3 g = SkyFight.ground(level, back, 4, 8);
                if (g != null) {
                    c.getNavigation().stop();
                    c.teleportTo(g.x, g.y, g.z);
                }
                continue;
            }
            // Already within his distance: he stays put.
            if (best <= want * want) {
                continue;
            }
            // Alternate sides of the player, spreading out with the index.
            Vec3 side = new Vec3(-near.getLookAngle().z, 0, near.getLookAngle().x)
                    .normalize().scale((i % 2 == 0 ? 1 : -1) * (1.0 + i * 0.6));
            // Side offsets by index: +1.0, -1.6, +2.2, -2.8 blocks, perpendicular to the player's
            // horizontal look.
            Vec3 to = near.position().add(side);
            // Walk speed rises with the index, from 1.15 up to 1.45.
            c.walkTo(to.x, to.y, to.z, 1.15 + 0.1 * i);
        }
    }

    /** Each member periodically shoots at the nearest visible hostile soldier in range. */
    static void fire(StorySession s, double range) {
        ServerLevel level = s.level();
        if (level == null) {
            return;
        }
        long t = level.getGameTime();
        for (int i = 0; i < SIZE; i++) {
            // Staggered by index so the members do not fire in unison.
            CastEntity c = get(s, i);
            // Member i fires when (t + 9i) % (26 + 3i) == 0, that is every 26, 29, 32 or 35 ticks.
            if (c != null && (t + i * 9) % (26 + i * 3) != 0) {
                c = null;
            }
            if (c == null) {
                continue;
            }
            HydraSoldierEntity target = null;
            // The search box is a cube, so starting at range squared keeps only targets within a
            // true radius of range. Calm soldiers are excluded by the filter.
            double best = range * range;
            for (HydraSoldierEntity h : level.getEntitiesOfClass(HydraSoldierEntity.class,
                    c.getBoundingBox().inflate(range), e -> e.isAlive() && !e.calm())) {
                double d = h.distanceToSqr(c);
                // No line, no shot: do not put fire through a wall.
                if (d < best && sees(level, c, h)) {
                    best = d;
                    target = h;
                }
            }
            if (target != null) {
                shoot(level, c, target);
            }
        }
    }

    /**
     * The line runs eye to eye. Colliding blocks stop it, fluids do not, and the shooter himself
     * is ignored.
     */
    private static boolean sees(ServerLevel level, CastEntity c, HydraSoldierEntity h) {
        Vec3 a = c.getEyePosition();
        Vec3 b = h.getEyePosition();
        return level.clip(new ClipContext(a, b,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, c)).getType()
                == HitResult.Type.MISS;
    }

    /** One shot: turn to the target, muzzle flash, tracer, sound, and a likely hit. */
    private static void shoot(ServerLevel level, CastEntity c, HydraSoldierEntity h) {
        // The muzzle sits a quarter block below the eye; the aim point is at 60% of the target's
        // height.
        Vec3 from = c.getEyePosition().subtract(0, 0.25, 0);
        Vec3 to = h.position().add(0, h.getBbHeight() * 0.6, 0);
        float yaw = SkyFight.yawTo(c.position(), to);
        c.setYRot(yaw);
        c.setYHeadRot(yaw);
        c.yBodyRot = yaw;
        level.sendParticles(ParticleTypes.SMALL_FLAME, from.x, from.y, from.z, 2, 0.05, 0.05, 0.05, 0.01);
        Vec3 d = to.subtract(from);
        // Roughly 1.5 tracer points per block, capped at 24. At 10 blocks n is 15, and 14 points
        // are drawn because the loop starts at 1. Below about 1.3 blocks no tracer is drawn.
        int n = (int) Math.min(24.0, d.length() * 1.5);
        DustParticleOptions tracer = new DustParticleOptions(new Vector3f(1f, 0.85f, 0.45f), 0.6f);
        for (int k = 1; k < n; k++) {
            Vec3 p = from.add(d.scale((double) k / n));
            level.sendParticles(tracer, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        level.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.NEUTRAL, 1.0f, 1.3f + level.random.nextFloat() * 0.2f);
        // 75% of shots hit, ignoring the target's hurt cooldown.
        if (level.random.nextFloat() < 0.75f) {
            h.invulnerableTime = 0;
            h.hurt(level.damageSources().generic(), SHOT);
            level.sendParticles(ParticleTypes.CRIT, to.x, to.y, to.z, 6, 0.15, 0.2, 0.15, 0.1);
        }
    }

    /** Plays a line from squad member {@code who}, if he is alive. */
    static void chatter(StorySession s, int who, String key) {
        CastEntity c = get(s, who);
        if (c != null) {
            // The line is held for the tick count Pacing gives for its key.
            SkyFight.chatter(s, c, key, Pacing.readTicks(key));
        }
    }

}
