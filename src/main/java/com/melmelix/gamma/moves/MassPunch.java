package com.melmelix.gamma.moves;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.mischief.chitauri.LeviathanEntity;
import com.melmelix.power.ModRules;
import com.melmelix.power.Shred;
import com.melmelix.storm.StormArts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mass punch: a rooted windup, a dash toward the chosen target (or along the aim when
 * there is none), a short hitstop at impact, then damage, a crater and a launch.
 *
 * <p>Without a target the dash is short and ends in a shockwave cone; a wall hit during
 * the dash is smashed instead.</p>
 */
final class MassPunch {

    // Target search radius (blocks); larger while apex.
    static final double REACH = 16.0;
    /**
     * A target is accepted when the angle between the aim and the line to its middle is at most
     * this many degrees; cos(40°) ≈ 0.766 is the dot-product floor in target().
     */
    static final double APEX_REACH = 24.0;
    static final double CONE = 40;
    // Dash speed per tick.
    static final double SPEED = 2.3;
    static final double APEX_SPEED = 3.2;
    /**
     * With no target the dash lasts BLIND_TICKS instead, so MAX_DASH only caps a homing dash.
     */
    static final int MAX_DASH = 18;        // dash ticks before contact is forced
    static final int BLIND_TICKS = 7;      // dash ticks without a target
    /**
     * Ticks the player and victim are held still after the impact frame; the damage and launch
     * come on the last of them.
     */
    static final int HITSTOP = 4;
    // Base damage of a landed punch.
    static final float DAMAGE = 280f;
    static final double WALL_RADIUS = 2.8;   // size of the hole bored into a wall
    static final double CRATER = 2.6;        // base crater radius under the struck target
    static final double LAUNCH = 3.0;
    static final double APEX_LAUNCH = 4.4;

    private MassPunch() {}

    /** Registers the press handler; starts the punch on the chosen target. */
    static void register() {
        // The press is refused while another gamma move runs; otherwise the punch starts even when
        // target() finds nothing, and then runs blind.
        ServerAbilities.register(GemAbility.GAMMA_MASS_PUNCH, new AbilityHandler() {
            @Override public boolean press(ServerPlayer p) {
                if (!GammaMoves.free(p)) return false;
                LivingEntity victim = MassPunch.target(p);
                GammaMoves.start(p, new Punch(victim));
                return true;
            }
            @Override public int state(ServerPlayer p) {
                return GammaMoves.running(p) instanceof Punch ? 1 : 0;
            }
        });
    }

    /** Best visible living target in the aim cone; null when there is none. */
    static LivingEntity target(ServerPlayer p) {
        // The entity query box is a cube, so the distance check below trims it to a sphere of this
        // radius.
        double reach = GammaMoves.apex(p) ? APEX_REACH : REACH;
        Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
        double cos = Math.cos(Math.toRadians(CONE));
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(reach))) {
            if (!GammaMoves.hittable(p, e) || Grip.held(e)) continue;
            Vec3 c = GammaMoves.middle(e, eye);
            Vec3 to = c.subtract(eye);
            double d = to.length();
            // Points closer than 1e-3 are skipped so the division by d below never divides by
            // zero.
            if (d > reach || d < 1e-3) continue;
            double dot = to.scale(1 / d).dot(look);
            if (dot < cos) continue;
            // Any block hit between the eye and the target's middle means it is not visible;
            // fluids are ignored.
            if (p.level().clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).getType() != HitResult.Type.MISS) continue;
            // Prefer close targets near the crosshair.
            double score = d * (2 - dot);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    static final class Punch implements GammaMoves.Move {

        /**
         * Phases run in order WINDUP → DASH → HIT; STOP, or any other value, ends the move on the
         * next tick.
         */
        static final int WINDUP = 0, DASH = 1, HIT = 2, STOP = 3;

        LivingEntity target;
        int phase = WINDUP, t;
        /**
         * Animation time of the HIT phase; -1 until contact() starts it at 0.
         */
        float hitT = -1;

        /**
         * Dash direction fixed when the windup ends; only used when there is no target.
         */
        Vec3 blindDir;
        Vec3 frozenAt;
        /**
         * Victim position pinned during the hitstop; null when there is no target or it is a
         * Leviathan.
         */
        Vec3 victimAt;
        int stop;
        boolean struck;
        Vec3 wall;
        /**
         * Ticks actually spent moving in the dash; this feeds momentum().
         */
        int dashed;

        Punch(LivingEntity target) {
            this.target = target;
        }

        @Override public GemAbility ability() {
            return GemAbility.GAMMA_MASS_PUNCH;
        }

        /**
         * Returns true when the move is over. A target that died, was removed or changed level is
         * dropped, so later phases treat the punch as blind.
         */
        @Override public boolean tick(ServerPlayer p) {
            ServerLevel level = p.serverLevel();
            t++;
            if (target != null && (!target.isAlive() || target.isRemoved() || target.level() != level)) {
                target = null;
            }
            switch (phase) {
                case WINDUP -> windup(p, level);
                case DASH -> dash(p, level);
                case HIT -> { return hit(p, level); }
                default -> { return true; }
            }
            return false;
        }

        private void windup(ServerPlayer p, ServerLevel level) {
            // Start-up sounds, animation and the turn toward the target happen only on the first
            // tick.
            if (t == 1) {
                GammaActions.play(p, BruteAction.MASS_PUNCH_WINDUP, 1f);
                GammaMoves.sound(level, p.position(), SoundEvents.WARDEN_HEARTBEAT, 1.5f, 0.5f);
                GammaMoves.sound(level, p.position(), SoundEvents.RAVAGER_ATTACK, 1.4f, 0.5f);
                if (target != null) face(p, GammaMoves.middle(target, p.getEyePosition()));
            }
            GammaMoves.root(p, 0.95);
            // The player is held almost fully in place and floats only slightly while charging.
            GammaMoves.hang(p, 0.05); // planted, not suspended — minimal float
            // Gathering dust at the fist that is about to come.
            Vec3 fist = GammaMoves.socket(p, BruteAction.MASS_PUNCH_WINDUP, t, 0);
            level.sendParticles(ParticleTypes.CLOUD, fist.x, fist.y, fist.z, 2, 0.3, 0.3, 0.3, 0.02);
            if (t % 3 == 0) {
                BlockState g = level.getBlockState(p.blockPosition().below());
                if (!g.isAir()) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, g),
                            p.getX(), p.getY() + 0.1, p.getZ(),
                            8, 1.2 * GammaMoves.size(p), 0.05, 1.2 * GammaMoves.size(p), 0.08);
                }
            }
            // The windup lasts 12 ticks. t is reset so the dash counts its own ticks from 1.
            if (t >= Math.round(12f)) {
                phase = DASH;
                t = 0;
                GammaMoves.root(p, 0);
                GammaActions.play(p, BruteAction.MASS_PUNCH_DASH, 1f);
                // Without a target the dash follows the aim, with its vertical part clamped.
                blindDir = p.getLookAngle();
                // The vertical part of the blind aim is clamped to ±0.3 and the rest goes to the
                // horizontal heading, so a steep look still gives a mostly level dash.
                if (target == null) {
                    double vy = Math.max(-0.3, Math.min(0.3, blindDir.y));
                    Vec3 flat = new Vec3(blindDir.x, 0, blindDir.z);
                    flat = flat.lengthSqr() < 1e-4 ? GammaMoves.facing(p) : flat.normalize();
                    blindDir = flat.scale(Math.sqrt(1 - vy * vy)).add(0, vy, 0);
                }
                // Launch burst at his feet, with a small crater behind him.
                Vec3 at = p.position();
                level.sendParticles(ParticleTypes.GUST_EMITTER_SMALL, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 2, 0.6, 0.1, 0.6, 0);
                GammaMoves.sound(level, at, SoundEvents.WIND_CHARGE_BURST, 1.6f, 0.6f);
                GammaMoves.sound(level, at, SoundEvents.MACE_SMASH_GROUND, 1.6f, 0.5f);
                GammaMoves.shake(level, at, 20, 8, 0.4f, p, 0.3f);
                BlockPos g = Shockwave.ground(level, at.x, at.y, at.z);
                // The crater is only made when ground lies within 2.5 blocks below, and it is
                // pushed 0.8 blocks behind the dash direction.
                if (g != null && at.y - g.getY() < 2.5) {
                    Vec3 back = new Vec3(-blindDir.x, 0, -blindDir.z);
                    Ruin.crater(level, p, new Vec3(at.x, g.getY() + 1, at.z).add(back.normalize().scale(0.8)),
                            1.4 * GammaMoves.size(p), 1.0 * GammaMoves.size(p), 0.5, 6, 0.4, back.scale(0.4));
                }
            }
        }

        private void dash(ServerPlayer p, ServerLevel level) {
            double speed = GammaMoves.apex(p) ? APEX_SPEED : SPEED;
            Vec3 dir;
            if (target != null) {
                // Home on the target's middle as seen from his chest.
                Vec3 chest = p.position().add(0, p.getBbHeight() * 0.45, 0);
                Vec3 to = GammaMoves.middle(target, chest).subtract(chest);
                double d = to.length();
                // Contact distance is the fist's reach plus the target's girth plus half the
                // player's width.
                double reach = 1.2 * GammaMoves.size(p) + GammaMoves.girth(target, chest)
                        + p.getBbWidth() * 0.5;
                // Contact within reach, or as soon as the hitboxes touch.
                if (d <= reach + speed * 0.5
                        || p.getBoundingBox().inflate(1.0 * GammaMoves.size(p))
                        .intersects(target.getBoundingBox())) {
                    contact(p, level);
                    return;
                }
                dir = to.scale(1 / d);
                // Slow down near the target so he stops within reach.
                speed = Math.min(speed, Math.max(0.6, d - reach * 0.8));
            } else {
                // Blind crossing: nothing to home on. Move ends on impact or duration.
                dir = blindDir;
                if (t > BLIND_TICKS) {
                    contact(p, level);
                    return;
                }
            }
            // Hitting a wall ends the dash; the wall is what gets struck.
            if (t > 1 && p.horizontalCollision) {
                // The wall point is at mid-height, just ahead of the player's front face along the
                // dash.
                wall = p.position().add(0, p.getBbHeight() * 0.5, 0)
                        .add(dir.scale(p.getBbWidth() * 0.6 + 0.5));
                contact(p, level);
                return;
            }
            if (t > MAX_DASH) {
                contact(p, level);
                return;
            }
            p.setDeltaMovement(dir.scale(speed));
            // hurtMarked makes the server send the new velocity to the player's client; without
            // it, the client would keep its own motion.
            p.hurtMarked = true;
            // Resetting fall distance every tick stops a dash off a ledge from building fall
            // damage.
            p.resetFallDistance();
            dashed++;
            // Dust trail around him and debris kicked up from the ground below.
            Vec3 c = p.position().add(0, p.getBbHeight() * 0.5, 0);
            level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 6, 0.5, 0.6, 0.5, 0.02);
            if (t % 2 == 0) {
                level.sendParticles(ParticleTypes.SMALL_GUST, c.x, c.y, c.z, 2, 0.6, 0.6, 0.6, 0);
            }
            BlockPos below = BlockPos.containing(p.getX(), p.getY() - 0.3, p.getZ());
            BlockState g = level.getBlockState(below);
            if (!g.isAir() && p.getY() - below.getY() < 2.5) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, g),
                        p.getX(), below.getY() + 1.05, p.getZ(), 10, 0.8, 0.05, 0.8, 0.2);
            }
            if (t % 4 == 1) {
                GammaMoves.sound(level, c, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 0.5f);
            }
        }

        private void contact(ServerPlayer p, ServerLevel level) {
            phase = HIT;
            // The HIT phase ignores t and runs on hitT from here.
            hitT = 0;
            GammaActions.play(p, BruteAction.MASS_PUNCH_HIT, 1f);
            // Positions held during the hitstop.
            frozenAt = p.position();
            // Leviathans are not pinned in place.
            victimAt = target != null && !(target instanceof LeviathanEntity)
                    ? target.position() : null;
            p.setDeltaMovement(Vec3.ZERO);
            p.hurtMarked = true;
        }

        private boolean hit(ServerPlayer p, ServerLevel level) {
            float before = hitT;
            float now = hitT += 1f;
            // The impact frame fires once, on the tick hitT passes 1.4. struck guards it from
            // firing twice.
            if (!struck && GammaMoves.crossed(before, now, 1.4f)) {
                struck = true;
                stop = HITSTOP;
                impactFrame(p, level);
            }
            if (stop > 0) {
                stop--;
                // Hitstop: both he and the victim hold still.
                GammaMoves.root(p, stop > 0 ? 1 : 0);
                p.setDeltaMovement(Vec3.ZERO);
                p.hurtMarked = true;
                if (target != null && victimAt != null) {
                    target.setDeltaMovement(Vec3.ZERO);
                    // Players are moved through their connection.
                    if (target instanceof ServerPlayer sp) {
                        // A player's position must be set through the connection; setPos alone
                        // would be overridden by the client.
                        sp.connection.teleport(victimAt.x, victimAt.y, victimAt.z,
                                sp.getYRot(), sp.getXRot());
                    } else {
                        target.setPos(victimAt.x, victimAt.y, victimAt.z);
                    }
                    target.hurtMarked = true;
                }
                // Damage and launch happen only when the hitstop runs out, after the freeze has
                // been seen.
                if (stop == 0) release(p, level);
                return false;
            }
            // The move ends when the hit animation has played its full length.
            return now >= GammaActions.length(BruteAction.MASS_PUNCH_HIT);
        }

        /** Impact effects at the fist: flash, shake, a cloud ring and sounds. */
        private void impactFrame(ServerPlayer p, ServerLevel level) {
            // The impact point is a quarter of the way from the target's middle back toward the
            // eye, or the wall point, or a point in front of the player.
            Vec3 fist = target != null
                    ? GammaMoves.middle(target, p.getEyePosition()).lerp(p.getEyePosition(), 0.25)
                    : wall != null ? wall
                    : GammaMoves.front(p, 2.2, 2.4);
            MovesNet.impact(p, 1f);
            if (target instanceof ServerPlayer sp) {
                MovesNet.impact(sp, 1.2f);
                // The struck player feels the blow too.
                ScreenFx.shake(sp, 18, 1.4f);
            }
            ScreenFx.shake(p, 12, 0.9f);
            level.sendParticles(ParticleTypes.FLASH, fist.x, fist.y, fist.z, 2, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, fist.x, fist.y, fist.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.CRIT, fist.x, fist.y, fist.z, 40, 0.3, 0.3, 0.3, 1.2);
            Vec3 dir = target != null
                    ? GammaMoves.middle(target, p.getEyePosition()).subtract(p.getEyePosition()).normalize()
                    : p.getLookAngle();
            // A ring perpendicular to the punch direction.
            Vec3 ref = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 u = dir.cross(ref).normalize(), v = dir.cross(u).normalize();
            for (int i = 0; i < 28; i++) {
                double a = i * (float) (Math.PI * 2) / 28f;
                Vec3 out = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
                // With a count of 0, sendParticles treats the offsets as one particle's direction
                // and the last value as its speed, so the 28 clouds fly outward in a ring.
                level.sendParticles(ParticleTypes.CLOUD, fist.x, fist.y, fist.z, 0,
                        out.x * 0.7, out.y * 0.7, out.z * 0.7, 1.0);
            }
            GammaMoves.sound(level, fist, SoundEvents.PLAYER_ATTACK_STRONG, 2f, 0.5f);
            GammaMoves.sound(level, fist, SoundEvents.PLAYER_ATTACK_CRIT, 2f, 0.6f);
            GammaMoves.sound(level, fist, SoundEvents.GENERIC_EXPLODE, 2f, 0.7f);
            GammaMoves.sound(level, fist, SoundEvents.WARDEN_ATTACK_IMPACT, 2.5f, 0.6f);
            GammaMoves.sound(level, fist, SoundEvents.ANVIL_LAND, 1f, 0.5f);
            GammaMoves.shake(level, fist, 28, 10, 0.6f, p, 0.0f);
            // Only a blind dash that hit a wall smashes it. A punch with a target never breaks the
            // wall here.
            if (wall != null && target == null) smashWall(p, level, wall, dir);
        }

        /** Ends the hitstop: damages and launches the target, or sends a shockwave on an empty swing. */
        private void release(ServerPlayer p, ServerLevel level) {
            Vec3 dir = p.getLookAngle();
            // The drift and launch are kept horizontal. When the player looks nearly straight up
            // or down, the facing is used instead.
            dir = new Vec3(dir.x, 0, dir.z);
            dir = dir.lengthSqr() < 1e-4 ? GammaMoves.facing(p) : dir.normalize();
            // Small forward drift after the blow.
            p.setDeltaMovement(dir.scale(0.4));
            p.hurtMarked = true;

            if (target == null) {
                // An empty swing still sends a shockwave cone.
                Shockwave.start(new Shockwave.Wave(level, p, GammaMoves.front(p, 1.5, 0), dir, 35,
                        6.0 * GammaMoves.size(p), 2, GammaMoves.damage(p, 84f), 2.0, 0.4, 1,
                        3.0 * GammaMoves.size(p)), 0xFFFFFF);
                return;
            }

            // Damage is dealt before the crater and shockwave. A target killed by it still gets
            // the crater but is not launched.
            float dmg = GammaMoves.damage(p, DAMAGE);
            GammaMoves.hit(p, target, dmg);
            ruinImpact(p, level, dir);
            // Immovable targets only get a knock.
            if (!GammaMoves.movable(target)) {
                StormArts.knock(target, dir, 1.5, 0.3);
                return;
            }
            // Dead targets are not launched.
            if (!target.isAlive()) return;
            double speed = GammaMoves.apex(p) ? APEX_LAUNCH : LAUNCH;
            Vec3 vel = dir.scale(speed)
                    .add(0, 0.18 + Math.max(0, p.getLookAngle().y) * speed * 0.6, 0);
            Hurtle.launch(p, target, vel, 45, GammaMoves.damage(p, 15f), GammaMoves.damage(p, 40f),
                    GammaMoves.damage(p, 30f), false);
            GammaMoves.sound(level, target.position(), SoundEvents.TRIDENT_RIPTIDE_3, 1.5f, 0.6f);
        }

        /** Momentum from the number of dash ticks, between 0.35 and 1. */
        float momentum() {
            // No dash gives 0.35. Three dash ticks give 0.35 + 3/9 ≈ 0.68, and six or more reach
            // the cap of 1.
            return Mth.clamp(0.35f + dashed / 9f, 0.35f, 1f);
        }

        /** Crater and block-breaking shockwave under the struck target, scaled by size and momentum. */
        private void ruinImpact(ServerPlayer p, ServerLevel level, Vec3 dir) {
            float size = GammaMoves.size(p);
            float k = momentum();
            Vec3 at = GammaMoves.feet(target, p.position());
            BlockPos g = Shockwave.ground(level, at.x, at.y, at.z);
            // The crater is only made when ground lies within 3 blocks under the target's feet.
            if (g != null && at.y - g.getY() < 3) {
                // The radius scales from 0.74 × CRATER × size at the minimum momentum to the full
                // CRATER × size at momentum 1.
                Ruin.crater(level, p, new Vec3(at.x, g.getY() + 1, at.z),
                        CRATER * size * (0.6 + 0.4 * k), (1.0 + 1.6 * k) * size, 1.0 + k,
                        Math.round(8 + 14 * k), 0.5 + 0.3 * k, dir.scale(0.9 * k));
            }
            // spare(target) keeps the shockwave from hitting the target that was just punched.
            Shockwave.start(new Shockwave.Wave(level, p, at, dir, 30,
                    (6.0 + 8.0 * k) * size, 2.4, 0, 1.6 * k, 0.5 * k, 2,
                    3.0 * size).breaking(1.0f + 1.5f * k, 96).spare(target), 0xFFFFFF);
        }

        /** Breaks weak blocks around the wall hit, flinging some of them, when destruction is allowed. */
        private void smashWall(ServerPlayer p, ServerLevel level, Vec3 at, Vec3 dir) {
            double r = 1.4 * GammaMoves.size(p), big = WALL_RADIUS * GammaMoves.size(p)
                    * (0.6 + 0.4 * momentum()); // a short shove doesn't bore the full hole
            boolean breaking = ModRules.destructive(level);
            BlockState shown = null;
            for (BlockPos b : BlockPos.betweenClosed(
                    BlockPos.containing(at.subtract(r, r, r)), BlockPos.containing(at.add(r, r, r)))) {
                // The sphere is centred half a block past the wall point along the punch, so the
                // break reaches into the wall.
                if (Vec3.atCenterOf(b).distanceTo(at.add(dir.scale(0.5))) > r) continue;
                BlockState s = level.getBlockState(b);
                if (s.isAir()) continue;
                shown = s;
                // Only blocks with explosion resistance up to 6 break, and each must pass
                // mayBreak.
                if (breaking && s.getBlock().getExplosionResistance() <= 6.0f
                        && GammaMoves.mayBreak(level, p, b)) {
                    // About half of the broken blocks are flung along the punch.
                    Vec3 fling = level.random.nextInt(2) == 0
                            ? dir.scale(0.6 + level.random.nextDouble() * 0.6)
                            .add((level.random.nextDouble() - 0.5) * 0.5, 0.15 + level.random.nextDouble() * 0.4,
                                    (level.random.nextDouble() - 0.5) * 0.5) : null;
                    Ruin.smash(level, p, b.immutable(), fling);
                }
            }
            if (breaking) {
                Vec3 c = at.add(dir.scale(big * 0.6));
                Shred.as(p, () -> Shred.blob(level, c, big, big, big, 0.3, false));
            }
            // Debris particles use the last non-air block found, so nothing is shown when the
            // sphere held only air.
            if (shown != null) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, shown),
                        at.x, at.y, at.z, 80, r * 0.5, r * 0.5, r * 0.5, 0.4);
            }
            GammaMoves.sound(level, at, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, 2f, 0.5f);
        }

        /**
         * Runs on a normal end and on an interruption alike, so the root is always released.
         */
        @Override public void end(ServerPlayer p, boolean interrupted) {
            GammaMoves.root(p, 0);
            BruteAction a = GammaActions.current(p);
            if (a == BruteAction.MASS_PUNCH_WINDUP || a == BruteAction.MASS_PUNCH_DASH
                    || a == BruteAction.MASS_PUNCH_HIT) {
                // Don't leave a punch animation playing after the move ends.
                GammaActions.stop(p);
            }
        }
    }

    /** Turns the player, body and head, toward a point; pitch is clamped to ±60 degrees. */
    private static void face(ServerPlayer p, Vec3 at) {
        Vec3 d = at.subtract(p.getEyePosition());
        // The subtraction of 90 converts the atan2 angle to Minecraft's yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(d.z, d.x) * (180 / (float) Math.PI)) - 90;
        float pitch = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * (180 / (float) Math.PI));
        p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, Mth.clamp(pitch, -60, 60));
        p.setYBodyRot(yaw);
        p.setYHeadRot(yaw);
    }

}
