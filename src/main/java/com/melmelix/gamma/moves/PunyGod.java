/*
 * Implements the grab-and-slam move bound to GAMMA_PUNY_GOD. On a press, the handler first offers
 * the press to BeastGrip. Otherwise it looks for a grabbable living target in front of the player
 * and starts a Slams move through GammaMoves. Slams runs one step per tick: it plays the
 * animation, takes hold of the victim, slams it into the ground at fixed animation ages, then
 * throws it with Hurtle. When the move ends it releases any grip left over. reachable, clearSight
 * and underSurface form the shared targeting test, and other code can call reachable with quiet
 * set to suppress the chat message.
 */
package com.melmelix.gamma.moves;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.Aim;
import com.melmelix.storm.StormArts;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class PunyGod {
    /**
     * Base grab reach in blocks. It is multiplied by GammaMoves.size, so a player at size 2
     * reaches 8 blocks.
     */
    static final double REACH = 4.0;
    static final float SLAM = 60f;
    static final float TOSS_DAMAGE = 40f;
    static final double SLAM_CRATER = 1.4;
    static final double SLAM_DEPTH = 1.2;
    static final int HAND = 2;
    /**
     * Animation ages at which slams land, five in total. The toss at age 86 comes after the last
     * one.
     */
    static final float[] SLAMS = {25f, 37f, 48f, 58f, 68f};

    private PunyGod() {
    }

    static void register() {
        // press returns false, which starts nothing, when the player is busy or no target
        // qualifies. A successful BeastGrip start takes priority over the slam grab. state reports
        // 1 while a Slams is the running move.
        ServerAbilities.register(GemAbility.GAMMA_PUNY_GOD, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                if (!GammaMoves.free(player)) {
                    return false;
                }
                if (BeastGrip.tryStart(player, GemAbility.GAMMA_PUNY_GOD)) {
                    return true;
                }
                LivingEntity v = reachable(player, REACH);
                if (v == null) {
                    return false;
                }
                GammaMoves.start(player, new Slams(v));
                return true;
            }

            @Override
            public int state(ServerPlayer player) {
                return GammaMoves.running(player) instanceof Slams ? 1 : 0;
            }
        });
    }

    static LivingEntity reachable(ServerPlayer p, double reach) {
        return reachable(p, reach, false);
    }

    /**
     * Tries the entity under the crosshair first, with 1.5 times size of extra range. If that
     * entity is grabbable it wins at once. Otherwise every hittable, non-flying living entity near
     * the player is scored. A candidate must either touch the player's box grown by 0.6, or be
     * "ahead": within r horizontally of the point in front of the player, at most 3 times size
     * away vertically, and, unless closer than 1 block, not more than slightly behind (a facing
     * cosine above -0.2). It must also not be submerged below the player and must be in clear
     * sight. A lower score wins. Boss entities that fail the grab test are remembered only to
     * choose the chat message.
     */
    static LivingEntity reachable(ServerPlayer p, double reach, boolean quiet) {
        double r = reach * GammaMoves.size(p);
        Vec3 front = GammaMoves.front(p, 0.9, 0);
        Vec3 face = GammaMoves.facing(p);
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        LivingEntity boss = null;

        EntityHitResult aimed = Aim.entity(p, r + 1.5 * GammaMoves.size(p), x -> x instanceof LivingEntity l && GammaMoves.hittable(p, l), 0.3);
        if (aimed != null && aimed.getEntity() instanceof LivingEntity l
                && !Hurtle.flying(l) && !underSurface(p, l)) {
            if (GammaMoves.grabbable(p, l)) {
                return l;
            }
            if (StormArts.boss(l)) {
                boss = l;
            }
        }
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(r + 1.0))) {
            if (!GammaMoves.hittable(p, e) || Hurtle.flying(e)) {
                continue;
            }
            Vec3 to = e.position().subtract(front);
            // Horizontal distance from the front point to the entity's edge rather than its
            // centre, so wide mobs count as closer.
            double flat = Math.sqrt(to.x * to.x + to.z * to.z) - e.getBbWidth() * 0.5;
            boolean touching = e.getBoundingBox().intersects(p.getBoundingBox().inflate(0.6));
            boolean ahead = flat <= r
                    && (flat < 1.0 || (to.x * face.x + to.z * face.z)
                            / Math.max(0.001, Math.sqrt(to.x * to.x + to.z * to.z)) > -0.2)
                    && Math.abs(e.getY() - p.getY()) < 3.0 * GammaMoves.size(p);
            if ((!touching && !ahead) || underSurface(p, e) || !clearSight(p, e)) {
                continue;
            }
            if (!GammaMoves.grabbable(p, e)) {
                if (StormArts.boss(e)) {
                    boss = e;
                }
                continue;
            }
            Vec3 toC = e.getBoundingBox().getCenter().subtract(eye);
            double len = toC.length();
            double cos = len < 0.001 ? 1 : toC.scale(1 / len).dot(look);
            // Score is edge distance, plus a penalty for being off the look line, minus a bonus
            // for height capped at 3 blocks. At size 1, a 1.8-high target 2 blocks away dead ahead
            // (cos 1) scores 2 + 0 - 0.9 = 1.1. The same target at cos 0.5 scores 2 + 1.5 - 0.9 =
            // 2.6, so the centred one is chosen.
            double score = Math.max(0, flat) + (1 - cos) * 3.0 * GammaMoves.size(p) - 0.5 * Math.min(3, e.getBbHeight());
            if (score < bestScore) {
                best = e;
                bestScore = score;
            }
        }
        if (best == null && !quiet) {
            p.displayClientMessage(Component.translatable(boss != null
                    ? "message.melmelix.gamma.grab_boss" : "message.melmelix.gamma.grab_none")
                    .withStyle(ChatFormatting.GRAY), true);
        }
        return best;
    }

    /**
     * Casts from two start points, the eye and the body centre, to three points on the target:
     * centre, near top, and eye. It returns true as soon as any of the six rays reaches the target
     * without hitting a block collider. Fluids never block the rays.
     */
    static boolean clearSight(ServerPlayer p, LivingEntity e) {
        AABB b = e.getBoundingBox();
        Vec3 c = b.getCenter();
        Vec3[] to = {c, new Vec3(c.x, b.maxY - 0.05, c.z), e.getEyePosition()};
        Vec3[] from = {p.getEyePosition(), p.getBoundingBox().getCenter()};
        for (Vec3 a : from) {
            for (Vec3 z : to) {
                if (p.level().clip(new ClipContext(a, z, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                        .getType() == HitResult.Type.MISS) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for a target whose eyes are under water and lower than the player's, while the player
     * is not under water. Such targets are skipped in both the aimed check and the scan.
     */
    static boolean underSurface(ServerPlayer p, LivingEntity e) {
        return e.isUnderWater() && !p.isUnderWater() && e.getEyeY() < p.getEyeY();
    }

    static final class Slams implements GammaMoves.Move {
        final LivingEntity victim;
        /**
         * Ticks elapsed since the move began, kept as a float so it can be compared with the float
         * timings passed to GammaMoves.crossed and to SLAMS.
         */
        float age;
        int slams;
        boolean seized;
        /**
         * Set at the start of toss and never cleared. It stops the grip-following and slam steps
         * even when the release finds no victim.
         */
        boolean tossed;

        Slams(LivingEntity victim) {
            this.victim = victim;
        }

        @Override
        public GemAbility ability() {
            return GemAbility.GAMMA_PUNY_GOD;
        }

        @Override
        public boolean tick(ServerPlayer p) {
            ServerLevel level = p.serverLevel();
            // The animation and roar start only on the first tick, while age is still 0.
            if (age == 0) {
                GammaActions.play(p, BruteAction.PUNY_GOD, 1f);
                GammaMoves.sound(level, p.position(), SoundEvents.RAVAGER_ROAR, 1.5f, 0.7f);
            }
            float before = age;
            float now = age += 1f;
            GammaMoves.root(p, 0.92);
            GammaMoves.plunge(p);

            // The grab happens once, when age passes 7. If by then the victim is dead, removed,
            // already held by a Grip, or farther than 7 times size away, the method returns true
            // and the move ends.
            if (!seized && GammaMoves.crossed(before, now, 7f)) {
                if (!victim.isAlive() || victim.isRemoved() || Grip.held(victim)
                        || victim.distanceTo(p) > 7.0 * GammaMoves.size(p)) {
                    return true;
                }
                seized = true;
                Grip.take(p, victim, 4);
                GammaMoves.sound(level, victim.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4f, 0.5f);
                GammaMoves.sound(level, victim.position(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1.5f, 0.5f);
                if (victim instanceof ServerPlayer sp) {
                    ScreenFx.shake(sp, 8, 0.6f);
                }
            }
            if (seized && !tossed) {
                // While the victim is held, a failed Grip.follow ends the move. Each SLAMS timing
                // fires one slam on the tick that crosses it.
                if (!Grip.follow(p, BruteAction.PUNY_GOD, now, HAND, 0.62)) {
                    return true;
                }
                for (float at : SLAMS) {
                    if (GammaMoves.crossed(before, now, at)) {
                        slam(p, level);
                    }
                }
                if (GammaMoves.crossed(before, now, 86f)) {
                    toss(p, level);
                }
            }
            // The move finishes once age reaches the animation length, whether or not the toss
            // happened.
            return now >= GammaActions.length(BruteAction.PUNY_GOD);
        }

        private void slam(ServerPlayer p, ServerLevel level) {
            Vec3 at = victim.position();
            GammaMoves.hit(p, victim, GammaMoves.damage(p, SLAM));
            BlockPos ground = Shockwave.ground(level, at.x, at.y, at.z);
            // Effects and the crater sit one block above the ground block that was found. When no
            // ground is found they fall back to the victim's own position, and the crater is
            // skipped.
            Vec3 floor = ground == null ? at : new Vec3(at.x, ground.getY() + 1.0, at.z);
            BlockState gs = ground == null ? null : level.getBlockState(ground);
            if (gs != null && !gs.isAir()) {
                BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, gs);
                level.sendParticles(dust, floor.x, floor.y + 0.1, floor.z, 70, 1.0, 0.15, 1.0, 0.3);
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI * 2 / 16;
                    // With a count of 0, sendParticles treats the three offsets as a velocity.
                    // That sends 16 dust particles outward in an even circle, each with a random
                    // upward speed.
                    level.sendParticles(dust, floor.x, floor.y + 0.2, floor.z, 0,
                            Math.cos(a) * 0.4, 0.45 + level.random.nextDouble() * 0.4, Math.sin(a) * 0.4, 1f);
                }
            }
            level.sendParticles(ParticleTypes.EXPLOSION, floor.x, floor.y + 0.4, floor.z, 2, 0.5, 0.1, 0.5, 0.0);
            if (ground != null) {
                float size = GammaMoves.size(p);
                // slams counts only slams that found ground, so each crater goes deeper. At size 1
                // the first crater is 1.2 × 0.9 = 1.08 deep and the fifth is 1.2 × 1.3 = 1.56.
                slams++;
                Ruin.crater(level, p, floor, SLAM_CRATER * size + victim.getBbWidth() * 0.4,
                        SLAM_DEPTH * size * (0.8 + slams * 0.1), 1.0, 7, 0.45, null);
            }
            // The shockwave spares the held victim, which already took the direct slam damage.
            Shockwave.start(new Shockwave.Wave(level, p, floor, null, 180.0, 4.5 * GammaMoves.size(p), 1.2,
                    GammaMoves.damage(p, 15f), 1.1, 0.6, 2, 1.5)
                    .spare(victim), 0xC8FF3C);
            GammaMoves.sound(level, floor, SoundEvents.MACE_SMASH_GROUND_HEAVY, 2f, 0.6f);
            GammaMoves.sound(level, floor, SoundEvents.WARDEN_ATTACK_IMPACT, 2f, 0.55f);
            GammaMoves.sound(level, floor, SoundEvents.IRON_GOLEM_DAMAGE, 1.8f, 0.5f);
            GammaMoves.sound(level, floor, SoundEvents.SKELETON_HURT, 1f, 0.5f);
            GammaMoves.shake(level, floor, 22.0, 9, 0.55f, p, 0.3f);
            if (victim instanceof ServerPlayer sp) {
                MovesNet.impact(sp, 0.7f);
                ScreenFx.shake(sp, 12, 1.2f);
            }
        }

        private void toss(ServerPlayer p, ServerLevel level) {
            tossed = true;
            Vec3 dir = GammaMoves.facing(p);
            Vec3 look = p.getLookAngle();
            // Throws along the horizontal part of the look direction. If the player looks almost
            // straight up or down, that part is too short to normalise, and the facing direction
            // from GammaMoves is kept.
            Vec3 flat = new Vec3(look.x, 0, look.z);
            if (flat.lengthSqr() > 0.001) {
                dir = flat.normalize();
            }
            LivingEntity v = Grip.release(p, Vec3.ZERO);
            if (v == null) {
                return;
            }
            // Horizontal speed is 2.6 in apex and 1.9 otherwise. Story bosses get 1.1 with a
            // 10-tick flight instead of 30. An upward component of 0.55 is always added.
            double speed = GammaMoves.apex(p) ? 2.6 : 1.9;
            int flight = 30;
            if (GammaMoves.storyBoss(v)) {
                speed = 1.1;
                flight = 10;
            }
            Hurtle.launch(p, v, dir.scale(speed).add(0, 0.55, 0), flight,
                    GammaMoves.damage(p, TOSS_DAMAGE), GammaMoves.damage(p, 30f), GammaMoves.damage(p, TOSS_DAMAGE), false);
            GammaMoves.sound(level, v.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.5f);
            GammaMoves.sound(level, v.position(), SoundEvents.WIND_CHARGE_BURST, 1.2f, 0.7f);
        }

        @Override
        public void end(ServerPlayer p, boolean interrupted) {
            GammaMoves.root(p, 0.0);
            if (Grip.victim(p) != null) {
                Grip.release(p, GammaMoves.facing(p).scale(0.3).add(0, 0.2, 0));
            }
            if (GammaActions.current(p) == BruteAction.PUNY_GOD) {
                GammaActions.stop(p);
            }
        }
    }

}
