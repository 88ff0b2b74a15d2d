/*
 * Runs the server side of a four-step melee combo for players in the Gamma form. press picks the
 * next step from a per-player record holding the last step's time, its index and the end of the
 * rest period, and starts the last two steps as timed moves through GammaMoves. Slam and Uppercut
 * each count ticks in t and fire their hit once when t passes a fixed frame. When they end they
 * write back to the same record, either allowing the next step or starting a rest. The record
 * lives in LAST and is dropped on logout and on server stop.
 */
package com.melmelix.gamma.moves;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.combat.m1.M1Tools;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.storm.StormArts;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Server side of the Gamma M1 combo.
 *
 * <p>Each press advances the combo step; the third press starts a {@link Slam},
 * the fourth an {@link Uppercut}, after which the combo rests.</p>
 */

@EventBusSubscriber(modid = "melmelix")
public final class GammaM1 {
    private GammaM1() {}

    /**
     * Tolerance in ticks applied to the rest end, the minimum gap and the combo window, so a press
     * a few ticks early or late still counts.
     */
    private static final int SLACK = 3;
    /**
     * Per-player combo record: [0] game time of the last step, [1] index of that step (-1 means no
     * combo in progress), [2] game time the rest period ends.
     */
    private static final Map<UUID, long[]> LAST = new ConcurrentHashMap<>();

    /**
     * Creates the record on first use with the last step far in the past, no step index and a rest
     * end of zero, so the first press always starts at step 0.
     */
    private static long[] last(ServerPlayer sp) {
        return LAST.computeIfAbsent(sp.getUUID(), k -> new long[]{-1000L, -1L, 0L});
    }

    /** Handles an M1 press; a press during a slam is passed on to it. */
    static void press(ServerPlayer sp, int swing) {
        // Any failed condition drops the press silently without touching the record.
        if (!GammaM1Config.b(GammaM1Config.ENABLED) || !sp.isAlive() || sp.isSpectator()
                || !GammaForm.active(sp) || M1Tools.toolInHand(sp)) return;
        long now = sp.level().getGameTime();

        // A running slam takes the press as a chain request; any other running move swallows it,
        // so a press never starts a second move on top of one.
        GammaMoves.Move cur = GammaMoves.running(sp);
        if (cur instanceof Slam s) { s.request(sp); return; }
        if (cur != null) return;

        // wait until the current action has finished
        BruteAction a = GammaActions.current(sp);
        // Blocks only while an action is playing and has not finished; with no action playing this
        // check passes.
        if (a != BruteAction.NONE && !GammaActions.done(sp)) return;

        long[] st = last(sp);
        // During a rest set by chainEnded, presses are ignored until SLACK ticks before the rest
        // ends.
        if (now < st[2] - SLACK) return;

        int gap = GammaM1Config.i(GammaM1Config.MIN_GAP);
        // Enforces a minimum spacing between steps. For example, with a MIN_GAP of 8, a press less
        // than 5 ticks after the last step is ignored. The now >= st[0] test lets the press
        // through if game time is behind the stored time.
        if (st[1] >= 0 && now - st[0] < Math.max(0, gap - SLACK) && now >= st[0]) return;

        // Advances the step only if a combo is in progress and this press falls within WINDOW plus
        // SLACK ticks of the last step. Otherwise the combo restarts at 0, so a slow press after
        // step 1 starts over instead of slamming.
        int idx = (st[1] >= 0 && now - st[0] <= GammaM1Config.i(GammaM1Config.WINDOW) + SLACK) ? (int) st[1] + 1 : 0;
        // A fifth press within the window wraps back to step 0.
        if (idx > 3) idx = 0;

        // the finishers only start when the player is free, otherwise the combo restarts
        if (idx >= 2 && !GammaMoves.free(sp)) idx = 0;

        // The record is updated before the move starts, so steps 0 and 1 only move the combo state
        // forward; only steps 2 and 3 start a move here.
        st[0] = now;
        st[1] = idx;
        if (idx == 2) GammaMoves.start(sp, new Slam());
        else if (idx == 3) GammaMoves.start(sp, new Uppercut());
    }

    /**
     * Marks step 2 as done at the current tick, so a press within the window after a normal slam
     * ends becomes step 3, the uppercut.
     */
    private static void slamEnded(ServerPlayer sp) {
        long[] st = last(sp);
        st[0] = sp.level().getGameTime();
        st[1] = 2;
    }

    /**
     * Ends the combo: clears the step index and sets the rest end REST ticks ahead, during which
     * press ignores input.
     */
    private static void chainEnded(ServerPlayer sp) {
        long[] st = last(sp);
        long now = sp.level().getGameTime();
        st[0] = now;
        st[1] = -1;
        st[2] = now + GammaM1Config.i(GammaM1Config.REST);
    }

    /**
     * Third hit of the combo.
     * The brute slams the ground, sending out a shockwave and a fissure.
     * A press late enough in the swing chains straight into the uppercut.
     */
    static final class Slam implements GammaMoves.Move {
        /**
         * Elapsed ticks since the move began, increased by one per tick before any frame checks,
         * so it holds whole numbers compared against fractional frame times.
         */
        float t;
        /**
         * Set by an early press and acted on in tick once t reaches the chain point.
         */
        boolean buffered;
        /**
         * Once set, end skips its cleanup so the record the chain wrote (step 3) is not
         * overwritten by slamEnded or chainEnded.
         */
        boolean chained;
        /**
         * Keeps impact to a single call per slam.
         */
        boolean struck;

        @Override public GemAbility ability() { return GemAbility.GAMMA_TRANSFORM; }
        @Override public boolean grounds() { return false; }

        /**
         * Since t is whole, t >= 10.4 means at least 11 ticks have passed. A later press chains at
         * once; an earlier one is held and chains on the tick t reaches 11.
         */
        void request(ServerPlayer sp) {
            if (t >= 10.4f) chain(sp);
            else buffered = true;
        }

        /**
         * Writes step 3 into the record directly, because the uppercut starts from here instead of
         * through press.
         */
        private void chain(ServerPlayer sp) {
            chained = true;
            long[] st = GammaM1.last(sp);
            st[0] = sp.level().getGameTime();
            st[1] = 3;
            GammaMoves.start(sp, new Uppercut());
        }

        @Override
        public boolean tick(ServerPlayer sp) {
            ServerLevel sl = sp.serverLevel();
            // Only the first call sees t at zero, so the animation and wind-up sound start once.
            if (t == 0f) {
                GammaActions.play(sp, BruteAction.CHAIN_SLAM, 1f);
                GammaMoves.sound(sl, sp.position(), SoundEvents.RAVAGER_ATTACK, 1.2f, 0.6f);
            }

            // prev keeps the time before the increment so crossed can test the step from prev to
            // t; the only such step spanning 6.8 is from 6 to 7.
            float prev = t++;
            GammaMoves.root(sp, 0.85);

            if (!struck && GammaMoves.crossed(prev, t, 6.8f)) {
                struck = true;
                impact(sp, sl);
            }

            // Returning false after chaining leaves the finish decision to the move system instead
            // of reporting the slam as finished.
            if (buffered && t >= 10.4f) {
                chain(sp);
                return false;
            }

            // The slam finishes when t reaches the full length of the CHAIN_SLAM animation.
            return t >= GammaActions.length(BruteAction.CHAIN_SLAM);
        }
        
        /**
         * Lays down dust, crater, shockwave, fissure, sound and shake at the point where the fists
         * land. Most sizes scale by the player's size s, and the shockwave radius and particle
         * counts also scale by vfx.
         */
        private void impact(ServerPlayer sp, ServerLevel sl) {
            float s = GammaMoves.size(sp);
            float vfx = GammaMoves.fx(sp);

            // Find the ground under the slamming fists
            Vec3 fist = GammaMoves.socket(sp, BruteAction.CHAIN_SLAM, 6.8f, 2);
            BlockPos base = Shockwave.ground(sl, fist.x, fist.y, fist.z);
            // With ground found, effects sit on top of that block; without it they fall back to
            // the fist position itself.
            Vec3 fo = base == null ? fist : new Vec3(fist.x, base.getY() + 1.0, fist.z);
            BlockState mat = base == null ? null : sl.getBlockState(base);

            if (mat != null && !mat.isAir()) {
                BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, mat);
                sl.sendParticles(dust, fo.x, fo.y + 0.1, fo.z, (int) (90 * vfx), 1.2 * s, 0.15, 1.2 * s, 0.35);
                // Eight spokes 45 degrees apart, each jittered by up to 0.3 radians, with five
                // dust puffs along each. With s = 1 the puffs sit at 0.75, 1.5, 2.25, 3.0 and 3.75
                // blocks out.
                for (int a = 0; a < 8; a++) {
                    double ang = a * Math.PI / 4.0 + sl.random.nextDouble() * 0.3;
                    for (int r = 1; r <= 5; r++) {
                        double d = r * 0.75 * s;

                        sl.sendParticles(dust, fo.x + Math.cos(ang) * d, fo.y + 0.1, fo.z + Math.sin(ang) * d, 4, 0.15, 0.05, 0.15, 0.15);
                    }
                }
            }
            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, fo.x, fo.y + 0.3, fo.z, 1, 0.0, 0.0, 0.0, 0.0);
            sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, fo.x, fo.y + 0.3, fo.z, 10, 1.0 * s, 0.2, 1.0 * s, 0.02);

            // Carve a crater
            if (base != null && GammaM1Config.b(GammaM1Config.TERRAIN)) {
                Ruin.crater(sl, sp, fo, GammaM1Config.d(GammaM1Config.SLAM_CRATER) * s,
                        GammaM1Config.d(GammaM1Config.SLAM_DEPTH) * s, 1.0, 10, 0.5, null);
            }

            // shockwave
            Shockwave.start(new Shockwave.Wave(sl, sp, fo, null, 180, GammaM1Config.d(GammaM1Config.SLAM_RADIUS) * s * vfx, 1.1,
                    GammaMoves.damage(sp, (float) GammaM1Config.d(GammaM1Config.SLAM_DAMAGE)),
                    GammaM1Config.d(GammaM1Config.SLAM_PUSH),
                    GammaM1Config.d(GammaM1Config.SLAM_LIFT),
                    GammaM1Config.b(GammaM1Config.TERRAIN) ? 2 : 1, 1.5), 0xC8FF3C);

            // fissure effect
            MovesNet.fissure(sl, fo, null, (float) (GammaM1Config.d(GammaM1Config.SLAM_RADIUS) * 1.3 * s), false, sl.random.nextInt(1 << 20));

            // sound
            GammaMoves.sound(sl, fo, SoundEvents.MACE_SMASH_GROUND_HEAVY, 2.2f, 0.55f);
            GammaMoves.sound(sl, fo, SoundEvents.WARDEN_ATTACK_IMPACT, 2.0f, 0.5f);
            GammaMoves.sound(sl, fo, SoundEvents.GENERIC_EXPLODE, 1.4f, 0.6f);
            GammaMoves.shake(sl, fo, 26.0, 10, 0.6f, sp, 0.35f);
            MovesNet.impact(sp, 0.55f);
        }

        @Override
        public void end(ServerPlayer sp, boolean interrupted) {
            // Releases the movement root in every case, including after a chain.
            GammaMoves.root(sp, 0.0);
            if (chained) return;
            // Stops the animation only if it is still the slam's, so a different action that has
            // since started is left alone.
            if (GammaActions.current(sp) == BruteAction.CHAIN_SLAM) GammaActions.stop(sp);
            // An interrupted slam ends the combo with a rest; a completed one leaves the combo
            // open for the uppercut.
            if (interrupted) chainEnded(sp);
            else slamEnded(sp);
        }
    }

    /**
     * Final move of the combo:
     *
     * The fist digs into the ground and drags through it, throwing up rubble,
     * then the uppercut launches everything in the swing arc into the air.
     */
    static final class Uppercut implements GammaMoves.Move {
        /**
         * Tick counter with the same scheme as in Slam: whole steps compared against frames 4.0
         * and 8.4.
         */
        float t;
        boolean dug;
        boolean up;
        /**
         * Ground point where the fist first dug in, kept so launch can run a fissure along the
         * dragged path.
         */
        Vec3 punch;

        @Override public GemAbility ability() { return GemAbility.GAMMA_TRANSFORM; }
        @Override public boolean grounds() { return false; }

        @Override
        public boolean tick(ServerPlayer sp) {
            ServerLevel sl = sp.serverLevel();
            if (t == 0f) {
                GammaActions.play(sp, BruteAction.CHAIN_UPPERCUT, 1f);
                GammaMoves.sound(sl, sp.position(), SoundEvents.RAVAGER_ROAR, 1f, 0.8f);
            }
            float prev = t++;
            GammaMoves.root(sp, 0.9);

            if (!dug && GammaMoves.crossed(prev, t, 4.0f)) {
                dug = true;
                dig(sp, sl);
            }
            // Runs on every tick between the dig and the launch, moving the rubble along with the
            // fist. Once t passes 8.4 the launch takes over in the same tick.
            if (dug && !up && t < 8.4f) drag(sp, sl, t);
            if (!up && GammaMoves.crossed(prev, t, 8.4f)) {
                up = true;
                launch(sp, sl);
            }
            // Finishes at the full CHAIN_UPPERCUT animation length; end then always starts the
            // rest.
            return t >= GammaActions.length(BruteAction.CHAIN_UPPERCUT);
        }

        /** fist position on the ground */
        private Vec3 fistGround(ServerPlayer sp, ServerLevel sl, float at) {
            // The ground search starts from the player's feet height rather than the fist's, so a
            // fist socket below ground still finds the surface. If nothing is found, the player's
            // Y is used.
            Vec3 f = GammaMoves.socket(sp, BruteAction.CHAIN_UPPERCUT, at, 0);
            BlockPos base = Shockwave.ground(sl, f.x, sp.getY(), f.z);
            return new Vec3(f.x, base == null ? sp.getY() : base.getY() + 1.0, f.z);
        }

        private void dig(ServerPlayer sp, ServerLevel sl) {
            Vec3 at = fistGround(sp, sl, 4.0f);
            punch = at;
            // Samples the block half a block below the surface point, which is the ground block
            // the fist hits.
            BlockPos base = BlockPos.containing(at.x, at.y - 0.5, at.z);
            BlockState mat = sl.getBlockState(base);

            if (!mat.isAir()) sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, mat),
                    at.x, at.y + 0.10, at.z, 40, 0.4, 0.10, 0.4, 0.3);
            // Throws the hit block straight up at 0.45 when terrain damage is on.
            if (GammaM1Config.b(GammaM1Config.TERRAIN)) Ruin.smash(sl, sp, base, new Vec3(0, 0.45, 0));

            // sounds
            GammaMoves.sound(sl, at, SoundEvents.MACE_SMASH_GROUND, 1.6f, 0.6f);
            GammaMoves.sound(sl, at, SoundEvents.ROOTED_DIRT_BREAK, 1.6f, 0.5f);
            GammaMoves.shake(sl, at, 14.0, 5, 0.3f, sp, 0.15f);
        }

        /** Drag - throwing blocks out */
        private void drag(ServerPlayer sp, ServerLevel sl, float t) {
            Vec3 at = fistGround(sp, sl, t);
            BlockPos base = BlockPos.containing(at.x, at.y - 0.5, at.z);
            BlockState mat = sl.getBlockState(base);
            Vec3 face = GammaMoves.facing(sp);

            if (!mat.isAir()) sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, mat),
                    at.x, at.y + 0.15, at.z, 14, 0.25, 0.10, 0.25, 0.25);

            // (int) t & 1 picks even ticks, so a block is thrown only every other drag tick. It
            // goes 0.25 along the facing plus 0.5 to 0.8 upward.
            if (GammaM1Config.b(GammaM1Config.TERRAIN) && ((int) t & 1) == 0) {
                Ruin.smash(sl, sp, base, face.scale(0.25).add(0.0, 0.50 + sl.random.nextDouble() * 0.30, 0.0));
            }
            // The gravel sound plays only when the whole tick is a multiple of 3, for example t =
            // 6.
            if (((int) t % 3) == 0) GammaMoves.sound(sl, at, SoundEvents.GRAVEL_BREAK,
                    1.4f, 0.5f + sl.random.nextFloat() * 0.2f);
        }

        /** The launching strike that ends the combo. */
        private void launch(ServerPlayer sp, ServerLevel sl) {
            float s = GammaMoves.size(sp);
            float vfx = GammaMoves.fx(sp);
            Vec3 face = GammaMoves.facing(sp);
            Vec3 o = fistGround(sp, sl, 8.4f);
            // UPPERCUT_ARC is used as the largest angle from the facing on either side. For
            // example, 60 gives cos = 0.5, so targets within 60 degrees left or right qualify.
            double reach = GammaM1Config.d(GammaM1Config.UPPERCUT_REACH) * s * vfx;
            double half = Math.toRadians(GammaM1Config.d(GammaM1Config.UPPERCUT_ARC));
            double cos = Math.cos(half);
            float damage = GammaMoves.damage(sp, (float) GammaM1Config.d(GammaM1Config.UPPERCUT_DAMAGE));
            // Launch height is 25 percent higher when GammaMoves.apex holds for the player.
            double lift = GammaM1Config.d(GammaM1Config.UPPERCUT_LAUNCH) * (GammaMoves.apex(sp) ? 1.25 : 1.0);
            double push = GammaM1Config.d(GammaM1Config.UPPERCUT_PUSH);

            Set<Integer> hit = new HashSet<>();
            Vec3 u = sp.position();

            // A broad box search of reach + 1 horizontally and 3s vertically; the exact tests
            // follow.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    sp.getBoundingBox().inflate(reach + 1.0, 3.0 * s, reach + 1.0))) {
                if (e == sp || !GammaMoves.hittable(sp, e)) continue;
                Vec3 d = e.position().subtract(u);
                double dist = Math.sqrt(d.x * d.x + d.z * d.z);

                // A target counts if it is right at the fist point (within 1.2s of its box), or if
                // it lies within reach and inside the arc. Targets closer than 1 block skip the
                // angle test, since the direction to them is unreliable.
                boolean near = e.getBoundingBox().inflate(1.2 * s).contains(o);
                boolean inArc = dist - e.getBbWidth() * 0.5 <= reach
                        && (dist < 1.0 || (d.x * face.x + d.z * face.z) / dist >= cos);
                if (!near && !inArc) continue;

                // Vertical band: targets more than 2.5s above or 2s below the player are skipped
                // even if they passed the tests above.
                if (e.getY() - sp.getY() > 2.5 * s || sp.getY() - e.getY() > 2.0 * s) continue;

                // Records the ids so the shockwave below treats them as already struck.
                hit.add(e.getId());
                GammaMoves.hit(sp, e, damage);

                if (GammaMoves.movable(e)) {
                    Vec3 out = dist < 1e-3 ? face : new Vec3(d.x / dist, 0, d.z / dist);
                    // Launch direction is 70 percent facing and 30 percent away from the player,
                    // normalized. Vertical speed varies from 0.9 to 1.1 times lift.
                    Vec3 lean = face.scale(0.7).add(out.scale(0.3)).normalize();
                    double up = lift * (0.9 + 0.2 * sl.random.nextDouble());

                    e.setDeltaMovement(lean.x * push, up, lean.z * push);
                    // hurtMarked makes the server send the new velocity to clients. The fall
                    // distance is cleared so height gained before the launch is not added to the
                    // fall.
                    e.hurtMarked = true;
                    e.fallDistance = 0.0f;
                } else {
                    StormArts.knock(e, face, push, lift * 0.6);
                }
                sl.sendParticles(ParticleTypes.EXPLOSION, e.getX(), e.getY() + e.getBbHeight() * 0.3, e.getZ(), 1, 0, 0, 0, 0);
                if (e instanceof ServerPlayer victim) {
                    MovesNet.impact(victim, 0.8f);
                    ScreenFx.shake(victim, 14, 1.0f);
                }
            }

            if (GammaM1Config.b(GammaM1Config.TERRAIN)) {
                // Debris count scales from 55 percent to 100 percent of UPPERCUT_DEBRIS with
                // GammaMoves.ruin, then by vfx. For example, 20 with ruin 0 gives 11. Attempts are
                // capped at three times that count, so missing ground or failed smashes cannot
                // loop forever.
                int debris = (int) Math.round(GammaM1Config.i(GammaM1Config.UPPERCUT_DEBRIS) * (0.55 + 0.45 * GammaMoves.ruin(sp)) * vfx);
                int placed = 0;
                for (int k = 0; placed < debris && k < debris * 3; k++) {
                    // Random angle within 80 percent of the half arc on either side of the facing.
                    // The spawn point is placed between 0.21 and 0.42 of reach ahead of the fist.
                    double a = (sl.random.nextDouble() - 0.5) * 2.0 * Math.acos(cos) * 0.8;
                    double r = (0.6 + sl.random.nextDouble() * 0.6) * reach * 0.7;
                    // Rotates the facing by angle a in the horizontal plane.
                    Vec3 dir = new Vec3(face.x * Math.cos(a) - face.z * Math.sin(a), 0,
                            face.x * Math.sin(a) + face.z * Math.cos(a));
                    Vec3 at = o.add(dir.scale(r * 0.5));
                    BlockPos base = Shockwave.ground(sl, at.x, o.y, at.z);
                    if (base == null) continue;
                    Vec3 vel = dir.scale(0.15 + sl.random.nextDouble() * 0.25)
                            .add(0.0, lift * (0.55 + sl.random.nextDouble() * 0.45), 0.0);
                    if (Ruin.smash(sl, sp, base, vel)) placed++;
                }
                Ruin.crater(sl, sp, o, 1.4 * s, 0.9 * s, 1.0, 6, 0.7, face.scale(0.2));
            }

            Shockwave.Wave wave = new Shockwave.Wave(sl, sp, o, face, GammaM1Config.d(GammaM1Config.UPPERCUT_ARC),
                    reach * 1.4, 1.3, damage * 0.35f, 0.7, 0.6, GammaM1Config.b(GammaM1Config.TERRAIN) ? 2 : 1, 1.5);
            // The follow-up wave is wider (1.4 times reach) but does only 35 percent damage;
            // entities hit directly above are pre-marked in its hit set.
            wave.hit.addAll(hit);
            Shockwave.start(wave, 0xC8FF3C);

            BlockPos gp = BlockPos.containing(o.x, o.y - 0.5, o.z);
            BlockState mat = sl.getBlockState(gp);
            if (!mat.isAir()) {
                BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, mat);
                for (int i = 0; i < 24; i++) {
                    double a = (sl.random.nextDouble() - 0.5) * 2.0;
                    Vec3 dir = new Vec3(face.x * Math.cos(a) - face.z * Math.sin(a), 0,
                            face.x * Math.sin(a) + face.z * Math.cos(a));
                    // With a count of 0, sendParticles uses the three offsets as a velocity, so
                    // each of these 24 particles flies off within about 1 radian of the facing and
                    // rises.
                    sl.sendParticles(dust, o.x, o.y + 0.2, o.z, 0, dir.x * 0.5, 0.9 + sl.random.nextDouble() * 0.6, dir.z * 0.5, 1.0);
                }
                sl.sendParticles(dust, o.x, o.y + 0.3, o.z, (int) (80 * vfx), 0.8, 0.6, 0.8, 0.4);
            }
            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, o.x, o.y + 0.5, o.z, 1, 0, 0, 0, 0);
            sl.sendParticles(ParticleTypes.CLOUD, o.x, o.y + 0.4, o.z, 20, 0.8, 0.3, 0.8, 0.12);

            // fissure along the dragged path
            if (punch != null) {
                Vec3 run = o.subtract(punch);
                double len = Math.sqrt(run.x * run.x + run.z * run.z);
                MovesNet.fissure(sl, punch, len < 1e-3 ? face : new Vec3(run.x / len, 0, run.z / len),
                        (float) Math.max(1.0, len + reach * 0.6), true, sl.random.nextInt(1 << 20));
            }
            MovesNet.fissure(sl, o, face, (float) (reach * 0.8), false, sl.random.nextInt(1 << 20));

            GammaMoves.sound(sl, o, SoundEvents.MACE_SMASH_GROUND_HEAVY, 2.4f, 0.5f);
            GammaMoves.sound(sl, o, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 1.6f);
            GammaMoves.sound(sl, o, SoundEvents.GENERIC_EXPLODE, 1.6f, 0.55f);
            GammaMoves.sound(sl, o, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.6f, 0.5f);
            GammaMoves.shake(sl, o, 30.0, 12, 0.75f, sp, 0.45f);

            // Feedback strength grows by 0.1 per entity struck from 0.6, reaching the 1.0 cap at
            // four targets.
            MovesNet.impact(sp, Mth.clamp(0.6f + 0.1f * hit.size(), 0.6f, 1.0f));
        }

        @Override
        public void end(ServerPlayer sp, boolean interrupted) {
            GammaMoves.root(sp, 0.0);
            if (GammaActions.current(sp) == BruteAction.CHAIN_UPPERCUT) GammaActions.stop(sp);
            // Unlike the slam, the uppercut always ends the combo and starts the rest, whether it
            // finished or was interrupted.
            chainEnded(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { LAST.remove(event.getEntity().getUUID()); }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) { LAST.clear(); }
}
