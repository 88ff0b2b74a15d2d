/*
 * Runs a flying boss fight through three health phases, with an opening descent, two scripted
 * phase changes and a defeat sequence, one step per server tick. Each tick first plays any running
 * cinematic. Otherwise it counts down the move cooldowns, keeps telekinetic masses and echo clones
 * stocked, and then runs either a special or the handler for the boss's current action. Multi-step
 * moves advance on the boss's action and its action tick count, and they end by calling recover,
 * which sets an idle countdown. When that countdown runs out, choose picks the next move from
 * group tactics, a pending adaptation counter or a weighted random draw. Fields such as spot,
 * held, chain, ringR and the sweep angles are scratch state shared by whichever move is running,
 * so only one move may use them at a time.
 */
package com.melmelix.ultron.finale;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.ultron.ascended.AscNet;
import com.melmelix.ultron.ascended.AscendedRegistry;
import com.melmelix.ultron.ascended.AscendedUltronEntity;
import com.melmelix.ultron.ascended.EchoEntity;
import com.melmelix.ultron.ascended.GroupTactics;
import com.melmelix.ultron.ascended.MindBolt;
import com.melmelix.ultron.ascended.TkMass;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The finale brain: three phases with intro, phase transitions and a defeat cinematic, and a
 * move set picked from distance, cooldowns, party tactics and the adaptation counter.
 */
final class FinaleBrain implements AscendedUltronEntity.Brain, EchoEntity.PhantomAware {

    /**
     * Every movement, effect, sound and hit goes through this entity; the brain keeps only timing
     * and the state of the move in progress.
     */
    private final AscendedUltronEntity boss;
    /**
     * Supplies the centre, radius and floor height that every position in the fight is built from.
     */
    final FinaleArena arena;
    final FinaleTerrain terrain;
    /**
     * Picks the 160-tick intro with a locked camera and spoken lines over the 60-tick short intro.
     */
    private final boolean longIntro;

    // ── beats ───────────────────────────────────────────────────────────────
    private int intro;
    /**
     * intro, transT and defeatT count ticks while they are at 0 or above and are idle at -1. intro
     * has no initialiser, so it starts at 0 and the first tick always plays the intro; the other
     * two wait until threshold or slay sets them to 0.
     */
    private int transT = -1;
    private int defeatT = -1;
    /**
     * Counted down only in the default branch of moves, that is while idle or drifting; choose
     * runs once it reaches 0.
     */
    private int cooldown = 30;
    /**
     * Holds the last move started by begin. choose divides that move's weight by 5, and split
     * reads it to tell the storm from the plain pincer, since both use the same action.
     */
    private int lastMove = -1;
    /**
     * Counts consecutive ticks with no target and drops back to 0 as soon as one is found; it is
     * read through lonely().
     */
    private int lonely;
    /**
     * Set once, on the first tick after t == 100 of the defeat when he reaches the floor, so the
     * impact effects fire only once.
     */
    private boolean landed;

    // ── cooldowns / carried state ───────────────────────────────────────────
    private int massCd, echoCd = 300, rainCd = 200, spokesCd = 260, meteorCd = 420, waltzCd = 500, omegaCd = 360,
            novaCd = 260, cataCd = 500, wellCd = 160;
    /**
     * Ticks left on the shield. While it is above 0, choose will not raise another shield; when it
     * runs out, flag 32 is cleared and every mass leaves its ward.
     */
    private int shieldT;
    /**
     * Shared by two moves. In combo it is the extra hang before the slam (0 or 14 ticks); in
     * blades it counts slashes. begin, split and waltz reset it before entering either move.
     */
    private int chain;
    /**
     * Dives left in the catastrophe; begin sets 3 and dive counts down on each landing.
     */
    private int dives;
    /**
     * Yaw angles in degrees, written by begin for the mind beam and by omega at its tick 20;
     * sweepPitch is used only by the mind beam.
     */
    private float sweepFrom, sweepTo, sweepPitch;
    /**
     * The mass being carried by hurl or meteor. recover drops it if it is still being held, so an
     * interrupted move never leaves a mass floating.
     */
    private @Nullable TkMass held;
    /**
     * spot is the shared aim point for well, hurl, meteor and dive; ringC is where the meteor
     * lands.
     */
    private Vec3 spot = Vec3.ZERO, ringC = Vec3.ZERO;
    /**
     * Reused with two meanings: meteor stores the flight time in ticks here, and omega stores the
     * horizontal distance to the target.
     */
    private double ringR;
    /**
     * Entities caught by the well between the lift at tick 19 and the slam at tick 28.
     */
    private final List<LivingEntity> lifted = new ArrayList<>();
    /**
     * The waltz echoes, in ring order; an entry's index fixes both its angle round the ring and
     * its turn to lunge.
     */
    private final List<EchoEntity> shards = new ArrayList<>();
    /**
     * Set on tick 175 of the defeat and read through won().
     */
    private boolean won;

    /**
     * special is -1 when no special runs, otherwise one of the S_ constants; specialTicks counts
     * its ticks. The cooldowns behind it start at staggered values so the specials do not all come
     * ready together.
     */
    private int special = -1, specialTicks, earthCd = 240, prisonCd = 300, legionCd = 360,
            collapseCd = 420, sunCd = 200, stormCd = 300;
    /**
     * shieldPressure counts down from 160 and clears hurlAt when it reaches 0. prisonFrom and
     * prisonCount mark the span of terrain pillar indices that the last prison raised.
     */
    private int shieldPressure, prisonFrom, prisonCount;
    private @Nullable LivingEntity hurlAt;  // who the mass goes for while a shield is up
    /**
     * The target captured when the special began; special falls back to the current target once
     * this one is no longer valid.
     */
    private @Nullable LivingEntity specialT;
    /**
     * Floor centre of the current prison ring, kept so the slam at tick 55 lands where the ring
     * was built.
     */
    private Vec3 prisonC = Vec3.ZERO;
    /**
     * Fissure segments as {start, end} pairs, marked first and opened later, used by the
     * phase-three transition and by the earth special.
     */
    private final List<Vec3[]> lines = new ArrayList<>();

    // special phases
    private static final int S_EARTH = 0, S_PRISON = 1, S_LEGION = 2, S_COLLAPSE = 3,
            S_SUN = 4, S_STORM = 5, S_REPULSE = 6, S_WALL = 7, S_ESCAPE = 8;

    // moves picked by choose()
    private static final int M_SWEEP = 0, M_RAIN = 1, M_VOLLEY = 2, M_COMBO = 3, M_WELL = 4, M_PINCER = 5,
            M_HURL = 6, M_SPOKES = 7, M_METEOR = 8, M_WALTZ = 9, M_BLADES = 10, M_OMEGA = 11, M_NOVA = 12,
            M_CATA = 13, M_STORM = 14, M_EARTH = 15, M_PRISON = 16, M_LEGION = 17, M_COLLAPSE = 18,
            M_SUN = 19, M_MINDSTORM = 20, MOVES = 21;

    /**
     * Builds the terrain helper for this boss and arena and sets the adaptation tier to 2 before
     * the first tick.
     */
    FinaleBrain(AscendedUltronEntity boss, FinaleArena arena, boolean longIntro) {
        this.boss = boss;
        this.arena = arena;
        this.longIntro = longIntro;
        this.terrain = new FinaleTerrain(boss, arena);
        boss.adapt.tier(2);
    }

    /**
     * Short form of the boss's current phase, used for almost every per-phase choice below.
     */
    int ph() { return boss.phase(); }

    /**
     * A multiplier for recovery time and beam sweep length. Phase 1 gives 1, phase 2 gives 0.8 and
     * phase 3 or above gives 0.6, so lower values mean faster moves.
     */
    private float speed() {
        return ph() >= 3 ? .60f : ph() == 2 ? .80f : 1f;
    }
    /**
     * A health fraction per phase: .66 in phase 1, .33 in phase 2 and nearly zero after that. The
     * first two equal the next phase's entry in STARTS.
     */
    @Override public float floor() {
        return ph() == 1 ? .66f : ph() == 2 ? .33f : .0005f;
    }
    /**
     * True while the intro, a transition or the defeat is running, which covers every scripted
     * sequence.
     */
    @Override public boolean untouchable() { return intro >= 0 || transT >= 0 || defeatT >= 0; }
    /**
     * Damage multiplier by action: 1.6 while staggered, for example after the blade finisher, 1.25
     * while landing or kneeling, and 1 otherwise.
     */
    @Override public float vulnerability() {
        int a = boss.action();
        return a == AscendedUltronEntity.A_STAGGER ? 1.6f
                : (a == AscendedUltronEntity.A_LAND || a == AscendedUltronEntity.A_KNEEL ? 1.25f : 1f);
    }

    /**
     * The suffix follows the phase, using the same three names that the intro and transition
     * announce with sys.
     */
    @Override public String barKey() {
        return "boss.melmelix.ultron_ascended."
                + (ph() == 1 ? "ash" : ph() == 2 ? "legion" : "omega");
    }
    /**
     * Current health as a fraction of the maximum, from 0 to 1.
     */
    @Override public float barProgress() { return boss.getHealth() / boss.getMaxHealth(); }
    /**
     * Ends any beam, flag 1, shield, special and waltz echoes, then starts the next cinematic. In
     * phase 3 or above it starts the defeat; below that it starts a transition. Both are guarded,
     * so a repeated call while one runs does not restart it.
     */
    @Override public void threshold(ServerLevel level) {
        boss.beam(0, 0, 0, 0);
        boss.flag(1, false);
        boss.shield(false, null);
        special = -1;
        clearShards(false);
        if (ph() >= 3) {
            if (defeatT < 0) defeatT = 0;
        } else if (transT < 0) {
            transT = 0;
        }
    }

    /**
     * Works only after the intro and before any defeat. It sets health to 1, forces phase 3,
     * cancels a running transition and starts the defeat, and returns true; otherwise it returns
     * false.
     */
    @Override public boolean slay(ServerLevel level) {
        if (intro < 0 && defeatT < 0) {
            boss.setHealthScripted(1f);
            boss.phase(3);
            defeatT = 0;
            transT = -1;
            return true;
        }
        return false;
    }

    /**
     * A flinch needs a hit worth more than 1.5% of max health, an idle boss and a one-in-three
     * roll. With 1000 max health, for example, a 16-point hit can flinch him and a 15-point hit
     * cannot.
     */
    @Override public void struck(ServerLevel level, DamageSource src, float amount) {
        if (amount > boss.getMaxHealth() * .015f && boss.action() == AscendedUltronEntity.A_IDLE
                && boss.getRandom().nextInt(3) == 0) {
            boss.act(AscendedUltronEntity.A_FLINCH);
        }
    }

    // A broken shard keeps its place in the list, so the others keep their stations and beats.
    @Override public void phantomBroken(EchoEntity phantom, Player by) { }

    /**
     * Shatters the waltz echoes and sends every fighter a Music(0) and a Vision(0, 0f) message.
     */
    @Override public void stop(ServerLevel level) {
        clearShards(false);
        for (ServerPlayer p : boss.fighters()) {
            AscNet.send(p, new AscNet.Music(0));
            AscNet.send(p, new AscNet.Vision(0, 0f));
        }
    }

    /**
     * Shatters each echo with the given flag and empties the list, so a later waltz starts from an
     * empty ring.
     */
    private void clearShards(boolean broken) {
        for (EchoEntity s : shards) s.shatter(broken);
        shards.clear();
    }

    // ── heartbeat ───────────────────────────────────────────────────────────

    @Override public void tick(ServerLevel level) {
        // Runs before the cinematic checks, so terrain keeps updating through the intro, the
        // transitions and the defeat.
        terrain.tick(level);

        // Checked in the order intro, defeat, transition, and each returns early, so every
        // cooldown below stays frozen while a scripted sequence plays.
        if (intro >= 0) { intro(level); return; }
        if (defeatT >= 0) { defeat(level); return; }
        if (transT >= 0) { transition(level); return; }

        // Each cooldown loses one tick here and may go below zero; choose and masses only test for
        // <= 0.
        massCd--;
        echoCd--;
        rainCd--;
        spokesCd--;
        meteorCd--;
        waltzCd--;
        omegaCd--;
        novaCd--;
        cataCd--;
        wellCd--;
        earthCd--;
        prisonCd--;
        legionCd--;
        collapseCd--;
        sunCd--;
        stormCd--;
        // When the shield pressure runs out, the redirected throw target is dropped and hurl goes
        // back to aiming at the current target.
        if (shieldPressure > 0 && --shieldPressure == 0) hurlAt = null;
        // keep the shield facing the main threat while warded
        if (shieldT > 0 && boss.flag(32)) {
            // Only a ward shield, with flag 32 set by adaptation counter 2, is turned each tick to
            // face the current main threat.
            ServerPlayer main = boss.group.mainThreat();
            if (main != null) boss.shield(true, main.position());
        }
        // The decrement happens only while shieldT is above 0, so the ward ends exactly once, on
        // the tick it reaches 0.
        if (shieldT > 0 && --shieldT == 0) {
            boss.flag(32, false);
            for (TkMass m : boss.helpers(TkMass.class)) m.ward(false);
        }

        // With no target he drifts back to 5 above the arena centre, settles to idle and counts
        // the lonely ticks.
        LivingEntity t = boss.target();
        if (t == null) {
            boss.glide(arena.centre().add(0, 5, 0), .2, .1);
            if (boss.action() != AscendedUltronEntity.A_IDLE) boss.act(AscendedUltronEntity.A_IDLE);
            lonely++;
            return;
        }
        lonely = 0;
        // Announces a newly learned adaptation twice, once through say and once through sys, with
        // keys built from the same adapt key.
        if (boss.adapt.justLearned()) {
            boss.say("adapt_" + boss.adapt.key(), 50);
            boss.sys("adapt." + boss.adapt.key(), 70, 0xFFD35A);
        }

        // Masses and clone assignments are kept up to date before the special check, so they run
        // during specials too.
        masses(level);
        assignClones(t);

        // A running special takes over the whole tick, so pressure blasts and the normal move
        // handlers wait until it ends.
        if (special >= 0) { special(level, t); return; }
        pressure(level, t);
        moves(level, t);
    }

    /**
     * The counter of ticks without a target.
     */
    int lonely() { return lonely; }
    boolean won() { return won; }

    // ── intro ───────────────────────────────────────────────────────────────

    static final float[] STARTS = {1f, .66f, .33f};
    /**
     * Body size for phases 1 to 3, read as SIZES[phase - 1]. The intro clamps that index to 0..2,
     * and transitions pick index 1 or 2.
     */
    static final float[] SIZES = {1f, 1.6f, 2.3f}; // body size per phase

    /**
     * Plays the boss's entrance. He descends from 20 blocks above the hover point, masses lift
     * around the arena, voice lines play at fixed ticks, and at len he is released to idle with a
     * 20-tick cooldown.
     */
    private void intro(ServerLevel level) {
        // t takes the value before the increment, so the first call sees t == 0 and sets
        // everything up.
        final int t = intro++;
        List<ServerPlayer> ps = boss.fighters();
        Vec3 hover = boss.inside(arena.ultronSpawn().add(0, 4, 0));
        // Total intro length in ticks; the descent itself takes 65% of it, 104 ticks for the long
        // intro and 39 for the short.
        int len = longIntro ? 160 : 60;

        if (t == 0) {
            boss.act(AscendedUltronEntity.A_INTRO);
            boss.music(ph() >= 3 ? 3 : 2);
            // He is moved to the top of the descent here; the smoothstep below then sets his
            // height every tick.
            boss.setPos(hover.add(0, 20, 0)); // start high above, to descend from
            boss.sound(AscendedRegistry.DESCEND, 3f, .8f);
            boss.fx(12, hover.add(0, 20, 0), boss.onFloor(hover), 2.6f, len, 0);
            if (longIntro) {
                // Players are held for 10 ticks longer than the intro, so the release at t == len
                // always comes before the hold would run out.
                for (ServerPlayer p : ps) Cutscenes.hold(p, len + 10);
                Vec3 c = arena.centre();
                Vec3 eye = c.add(-6, 1.4, 9);
                SceneCam.play(ps, new SceneCam.Path(List.of(
                        key(eye, hover.add(0, 20, 0), 0),
                        key(eye.add(1, 1, -1), hover.add(0, 2, 0), 100)), -1, true, true));
            }
            // Sets the size at once for the phase he starts in, clamping phase - 1 into 0..2
            // before indexing SIZES.
            boss.sizeNow(SIZES[Math.max(0, Math.min(2, ph() - 1))]);
            // Flag 64 is turned on only when the fight starts in phase 3, the same flag the
            // transition sets on entering phase 3.
            boss.flag(64, ph() >= 3);
        }

        // The descent, eased with a smoothstep.
        double u = Mth.clamp(t / (len * .65), 0, 1);
        // Smoothstep eases both ends of the descent: u = .25 becomes .156, .5 stays .5 and .75
        // becomes .844.
        u = u * u * (3 - 2 * u);
        // Velocity is zeroed every tick so that only the scripted setPos moves him during the
        // descent.
        boss.setDeltaMovement(Vec3.ZERO);
        boss.setPos(hover.add(0, 20 * (1 - u), 0));
        // He turns toward the first fighter in the list, if there is any.
        if (!ps.isEmpty()) boss.face(ps.get(0).position(), 3f);

        // Masses lift around the arena while he comes down.
        if (t >= 20 && t % 10 == 0 && t < 20 + 10 * (longIntro ? 7 : 4)) {
            // Masses lift every 10 ticks from t = 20: seven in the long intro (t 20 to 80) and
            // four in the short one (t 20 to 50). t / 10 picks slot 2, 3, … of the 8 ring slots,
            // and each mass is size 2 or 3.
            liftOne(level, t / 10, 8, 2 + boss.getRandom().nextInt(2));
            boss.sound(AscendedRegistry.TK_LIFT, 2f, .6f + boss.getRandom().nextFloat() * .3f);
        }

        // Long intro only: the first line plays at tick 40, and the close-up and second line at
        // tick 100.
        if (longIntro && t == 40) boss.say("f_intro1", 60);
        if (longIntro && t == 100) {
            boss.act(AscendedUltronEntity.A_BEHOLD);
            boss.say("f_intro2", 60);
            // Close-up on his face as the line lands.
            Vec3 f = ps.isEmpty() ? boss.forward()
                    : ps.get(0).position().subtract(hover).multiply(1, 0, 1).normalize();
            // side is f turned 90 degrees in the horizontal plane; the camera sits 1.5 blocks to
            // that side and then closes to 0.5 blocks.
            Vec3 side = new Vec3(-f.z, 0, f.x);
            SceneCam.play(ps, new SceneCam.Path(List.of(
                    key(hover.add(f.scale(4.5)).add(side.scale(1.5)).add(0, 1.8, 0),
                            hover.add(0, 2.3, 0), 0),
                    key(hover.add(f.scale(3.2)).add(side.scale(.5)).add(0, 2.3, 0),
                            hover.add(0, 2.4, 0), 55)), -1, true, true));
        }
        // The short intro plays one line at tick 10, with the key chosen by whether he is in phase
        // 1.
        if (!longIntro && t == 10) boss.say(ph() == 1 ? "f_again" : "f_again2", 50);

        // Finishing releases the camera and player hold (long intro only), announces the phase
        // name, leaves the intro and gives a 20-tick pause before the first move.
        if (t >= len) {
            if (longIntro) {
                for (ServerPlayer p : ps) {
                    SceneCam.stop(p);
                    Cutscenes.release(p);
                }
            }
            boss.sys(ph() == 1 ? "ash" : ph() == 2 ? "legion" : "omega", 70, 0xFFD35A);
            intro = -1;
            boss.act(AscendedUltronEntity.A_IDLE);
            cooldown = 20;
        }
    }

    /**
     * Turns a from-to vector into a camera key with yaw and pitch in degrees; 57.2957… is 180/π.
     * Yaw subtracts 90 so that +z gives 0: a vector (0, 0, 1) gives atan2 = 90 and yaw 0. Pitch is
     * negative when looking upward.
     */
    static SceneCam.Key key(Vec3 from, Vec3 to, int ticks) {
        Vec3 d = to.subtract(from);
        float yaw = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90f;
        float pitch = (float) (-Mth.atan2(d.y, Math.hypot(d.x, d.z)) * 57.2957763671875);
        return new SceneCam.Key(from, yaw, pitch, ticks);
    }

    // ── transitions ─────────────────────────────────────────────────────────

    private void transition(ServerLevel level) {
        // Runs one phase change over 130 ticks. He rises over the centre and crowns at tick 40,
        // pillars rise from tick 44, and at tick 60 the phase switches, the checkpoint is saved
        // and either the fissures open or a legion is summoned.
        int t = transT++;
        Vec3 c = arena.centre();
        // The hover point is 9 + 3 × phase blocks above the centre, for example 12 while the old
        // phase is 1.
        Vec3 top = c.add(0, 9 + 3 * ph(), 0);
        boss.glide(top, .5, .15);
        // Up to the switch at t == 60 ph() still holds the old phase, and after it the new one, so
        // each is read in its span and the direction stays fixed for the whole transition.
        boolean toThree = t > 60 ? ph() == 3 : ph() == 2;
        double R = arena.radius();

        if (t == 0) {
            // Every helper is cleared before the new phase builds its own.
            boss.clearHelpers(true);
            boss.act(AscendedUltronEntity.A_RISE);
            boss.say(toThree ? "f_p3" : "f_p2", 80);
            boss.sound(AscendedRegistry.CROWN, 3f, toThree ? .6f : .9f);

            if (toThree) {
                // Two crossing lines are marked now and split open at t == 60.
                lines.clear();
                // The first line gets a random angle in [0, π) and the second is turned 90 degrees
                // from it, so the two cross at the centre. Each reaches 0.9 radius on both sides.
                double a0 = boss.getRandom().nextDouble() * Math.PI;
                for (int i = 0; i < 2; i++) {
                    double a = a0 + i * Math.PI / 2;
                    Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(R * .9);
                    Vec3 p0 = new Vec3(c.x - d.x, arena.floorY(), c.z - d.z);
                    Vec3 p1 = new Vec3(c.x + d.x, arena.floorY(), c.z + d.z);
                    lines.add(new Vec3[]{p0, p1});
                    boss.fx(2, p0, p1, 1.8f, 60, 0);
                }
            }
        }
        // At tick 40 he crowns and grows to the new phase size, and every fighter's screen flashes
        // and shakes; entering phase 3 also sets flag 64 and music track 3.
        if (t == 40) {
            boss.act(AscendedUltronEntity.A_CROWN);
            boss.growTo(SIZES[toThree ? 2 : 1]);
            boss.fx(4, top.add(0, 2, 0), Vec3.ZERO, 34, 40, 1);
            for (ServerPlayer p : boss.fighters()) {
                ScreenFx.flash(p, toThree ? 0xFFF0C0 : 0xFFE070, 12);
                ScreenFx.shake(p, 40, .7f);
            }
            if (toThree) {
                boss.flag(64, true);
                boss.music(3);
            }
        }

        // One pillar every 8 ticks from tick 44: four pillars at 0.42 radius into phase 3 (ticks
        // 44 to 68), six at 0.62 radius into phase 2 (ticks 44 to 84). Heights cycle through 7, 8
        // and 9.
        int ring = toThree ? 4 : 6;
        if (t >= 44 && t < 44 + ring * 8 && (t - 44) % 8 == 0) {
            int i = (t - 44) / 8;
            // Angles are evenly spaced; the phase-3 ring is turned half a step (π/4 for four
            // pillars) and the phase-2 ring by 0.3 rad.
            double a = (double) i * Math.PI * 2 / ring + (toThree ? Math.PI / ring : .3);
            double r = R * (toThree ? .42 : .62);
            terrain.pillar(level, new Vec3(c.x + Math.cos(a) * r, arena.floorY(), c.z + Math.sin(a) * r),
                    1, 7 + i % 3, 3);
        }
        // Only on the way into phase 2 do two patches rise at random angles, 0.35 radius from the
        // centre.
        if (t == 50 && !toThree) {
            for (int i = 0; i < 2; i++) {
                double a = boss.getRandom().nextDouble() * Math.PI * 2;
                terrain.raise(level, new Vec3(c.x + Math.cos(a) * R * .35, 0, c.z + Math.sin(a) * R * .35),
                        4, 2);
            }
        }
        // The phase changes here, halfway through. From now on ph() reads the new phase and the
        // checkpoint stores it; the marked lines open into fissures, or two legion echoes are
        // summoned.
        if (t == 60) {
            boss.phase(toThree ? 3 : 2);
            boss.sys(toThree ? "omega" : "legion", 80, 0xFFD35A);
            FinaleBoss.checkpoint(arena, ph());
            if (toThree) {
                for (Vec3[] l : lines) terrain.fissure(level, l[0], l[1], 1.0, 2, 900, 3f);
                lines.clear();
                boss.shake(80, 30, .9f);
            } else {
                legion(level, 2);
            }
        }
        // Ends at tick 130 with a 10-tick pause; ph() has held the new phase since tick 60.
        if (t >= 130) {
            transT = -1;
            boss.act(AscendedUltronEntity.A_IDLE);
            cooldown = 10;
        }
    }

    /**
     * Plays the 175-tick defeat. He staggers and shrinks, rises slowly while the camera circles,
     * kneels at 20, speaks at 90, falls at 100, and at 175 marks the fight won and hands off to
     * FinaleBoss.won.
     */
    private void defeat(ServerLevel level) {
        int t = defeatT++;
        List<ServerPlayer> ps = boss.fighters();

        if (t == 0) {
            // Helpers and the beam are cleared and his size reset to 1 before the cinematic
            // begins.
            boss.clearHelpers(true);
            boss.beam(0, 0, 0, 0);
            boss.growTo(1f);
            boss.act(AscendedUltronEntity.A_STAGGER);
            boss.sound(AscendedRegistry.DEFEAT, 3f, 1f);
            boss.music(0);
            for (ServerPlayer p : ps) {
                Cutscenes.hold(p, 200);
                ScreenFx.flash(p, 0xFFFFFF, 8);
            }
            // f points flat from him toward the first fighter, or along his facing when there is
            // none; the camera starts 5 blocks out on that line and 2 blocks to the side.
            Vec3 f = ps.isEmpty() ? boss.forward()
                    : ps.get(0).position().subtract(boss.position()).multiply(1, 0, 1).normalize();
            Vec3 side = new Vec3(-f.z, 0, f.x);
            Vec3 eye = boss.position().add(f.scale(5)).add(side.scale(2)).add(0, 1.5, 0);
            SceneCam.play(ps, new SceneCam.Path(List.of(
                    key(eye, boss.position().add(0, 1.8, 0), 0),
                    key(eye.add(f.scale(-1.5)).add(0, 2.2, 0), boss.position().add(0, 4.4, 0), 95),
                    key(eye.add(f.scale(-2.5)).add(0, 1.2, 0),
                            new Vec3(boss.getX(), arena.floorY() + .6, boss.getZ()), 75)), -1, true, false));
        }

        // Rises slowly, hangs, then drops to the floor.
        if (t < 100) boss.setDeltaMovement(new Vec3(0, t < 90 ? .035 : 0, 0));
        else if (!landed) boss.setDeltaMovement(new Vec3(0, -.32, 0));
        else boss.setDeltaMovement(Vec3.ZERO);
        // Keeps him at least 0.2 above the floor. The first floor contact after tick 100 sets
        // landed and plays the impact particles, sounds and shake once.
        if (boss.getY() < arena.floorY() + .2) {
            boss.setPos(boss.getX(), arena.floorY() + .2, boss.getZ());
            if (t >= 100 && !landed) {
                landed = true;
                level.sendParticles(ParticleTypes.CLOUD, boss.getX(), arena.floorY() + .3, boss.getZ(),
                        40, 1.4, .2, 1.4, .04);
                level.sendParticles(AscendedUltronEntity.GOLD, boss.getX(), arena.floorY() + .5, boss.getZ(),
                        60, 1.0, .3, 1.0, .06);
                level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.ANVIL_LAND,
                        SoundSource.HOSTILE, 2.5f, .4f);
                level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 1.2f, .6f);
                for (ServerPlayer p : ps) ScreenFx.shake(p, 14, .8f);
            }
        }
        // At tick 20 he kneels and the first defeat line plays.
        if (t == 20) {
            boss.act(AscendedUltronEntity.A_KNEEL);
            boss.say("f_def1", 70);
        }
        if (t == 90) boss.say("f_def2", 60);
        if (t > 20) {
            // Power falls linearly from 1 at tick 20 and stops at 0.05: 0.5 at tick 80 and the
            // 0.05 floor from tick 134.
            boss.power(Math.max(.05f, 1f - (t - 20) / 120f)); // the light in him fades out
            if (t % 3 == 0) level.sendParticles(AscendedUltronEntity.GOLD,
                    boss.getX(), boss.getY() + 1.3, boss.getZ(), 4, .4, .8, .4, .03);
        }
        // The fall action starts on the same tick that the velocity switches to the -0.32 drop.
        if (t == 100) boss.act(AscendedUltronEntity.A_FALL);
        // Sets won, frees every fighter's camera and controls, and calls FinaleBoss.won once,
        // since t reaches 175 only once.
        if (t == 175) {
            won = true;
            for (ServerPlayer p : ps) {
                SceneCam.stop(p);
                Cutscenes.release(p);
            }
            FinaleBoss.won(arena, boss);
        }
    }

    // ── mass & clones ───────────────────────────────────────────────────────

    /** Lift one TK mass from the arena floor at a given ring position. */
    private TkMass liftOne(ServerLevel level, int i, int n, int size) {
        // The angle is slot i of n evenly spaced slots plus up to 0.6 rad of jitter; the radius is
        // 0.4 to 0.85 of the arena radius; the mass hovers 5 to 12 blocks above the floor.
        double ang = (double) i * Math.PI * 2 / n + boss.getRandom().nextDouble() * .6;
        double r = arena.radius() * (.4 + boss.getRandom().nextDouble() * .45);
        Vec3 c = arena.centre();
        Vec3 at = new Vec3(c.x + Math.cos(ang) * r, arena.floorY(), c.z + Math.sin(ang) * r);
        Vec3 hover = new Vec3(at.x, arena.floorY() + 5 + boss.getRandom().nextDouble() * 7, at.z);
        return TkMass.lift(level, boss, at, hover, size);
    }

    /**
     * Aims for 4 + 2 × phase masses that are free or warding (6, 8 or 10) and lifts at most one
     * per cooldown. The cooldown is 70 - 10 × phase, so 60 ticks in phase 1 and 40 in phase 3.
     */
    private void masses(ServerLevel level) {
        int want = 4 + ph() * 2;
        int free = 0;
        for (TkMass m : boss.helpers(TkMass.class)) if (m.free() || m.stage() == TkMass.WARD) free++;
        if (free < want && massCd <= 0) {
            liftOne(level, boss.getRandom().nextInt(8), 8, 1 + boss.getRandom().nextInt(3));
            boss.sound(AscendedRegistry.TK_LIFT, 1.4f, .8f);
            massCd = 70 - ph() * 10;
        }
    }

    /**
     * Returns the free or warding mass closest to the boss by squared distance, or null when there
     * is none.
     */
    private @Nullable TkMass nearestFree() {
        TkMass best = null;
        double bd = Double.MAX_VALUE;
        for (TkMass m : boss.helpers(TkMass.class)) {
            if (!m.free() && m.stage() != TkMass.WARD) continue;
            double d = m.distanceToSqr(boss);
            if (d < bd) { bd = d; best = m; }
        }
        return best;
    }

    // ── the moveset ─────────────────────────────────────────────────────────

    private void moves(ServerLevel level, LivingEntity t) {
        // Hands the tick to the handler for the current action, so a multi-step move keeps running
        // until its handler calls recover or moves him on. Any action not listed, including idle
        // and drift, falls to roaming and the idle countdown.
        int a = boss.action();
        switch (a) {
            case AscendedUltronEntity.A_GLIDE, AscendedUltronEntity.A_STRIKE_WIND,
                    AscendedUltronEntity.A_STRIKE_A, AscendedUltronEntity.A_STRIKE_B,
                    AscendedUltronEntity.A_STRIKE_C -> combo(level, t);
            // A stagger holds him in place for 40 ticks, which is the window after the blade
            // finisher, then recovers with a 16-tick base cooldown.
            case AscendedUltronEntity.A_STAGGER -> {
                boss.hold();
                if (boss.actionTicks() >= 40) recover(16);
            }
            case AscendedUltronEntity.A_FLINCH -> { boss.hold(); if (boss.actionTicks() >= 10) boss.act(AscendedUltronEntity.A_IDLE); }
            case AscendedUltronEntity.A_BEHOLD -> rain(level, t);
            case AscendedUltronEntity.A_LANCE_WIND, AscendedUltronEntity.A_LANCE -> sweep(level, t);
            case AscendedUltronEntity.A_TK_RAISE, AscendedUltronEntity.A_TK_HOLD,
                    AscendedUltronEntity.A_TK_THROW -> hurl(level, t);
            case AscendedUltronEntity.A_SPLIT -> split(level, t);
            case AscendedUltronEntity.A_VISION -> waltz(level, t);
            case AscendedUltronEntity.A_WELL -> well(level, t);
            case AscendedUltronEntity.A_PULSE_WIND, AscendedUltronEntity.A_PULSE -> volley(level, t);
            case AscendedUltronEntity.A_DIVE_WIND, AscendedUltronEntity.A_DIVE,
                    AscendedUltronEntity.A_LAND -> dive(level, t);
            case AscendedUltronEntity.A_RINGS -> spokes(level, t);
            case AscendedUltronEntity.A_OMEGA_WIND, AscendedUltronEntity.A_OMEGA -> omega(level, t);
            case AscendedUltronEntity.A_METEOR_LIFT, AscendedUltronEntity.A_METEOR_THROW -> meteor(level, t);
            case AscendedUltronEntity.A_BLADE_WIND, AscendedUltronEntity.A_BLADE_1,
                    AscendedUltronEntity.A_BLADE_2, AscendedUltronEntity.A_BLADE_3 -> blades(level, t);
            case AscendedUltronEntity.A_NOVA_WIND, AscendedUltronEntity.A_NOVA -> nova(level, t);
            case AscendedUltronEntity.A_CLASH_WIN -> {
                boss.hold();
                if (boss.actionTicks() >= 16) recover(16);
            }
            // Recoil from a lost clash: velocity drops by 15% each tick and he recovers after 36
            // ticks.
            case AscendedUltronEntity.A_CLASH_REEL -> {
                boss.setDeltaMovement(boss.getDeltaMovement().scale(.85));
                if (boss.actionTicks() >= 36) recover(12);
            }
            default -> {
                roam(t);
                // The next move is chosen only when the idle countdown runs out during roaming.
                if (--cooldown <= 0) choose(level, t);
            }
        }
    }

    /**
     * Roaming holds him 8 blocks from the target in phase 3 and 10 blocks before that, 5 blocks
     * off to one side and bobbing 1.6 around 4 blocks above the floor. The side flips with the
     * sign of sin(tickCount × 0.017), about every 185 ticks.
     */
    private void roam(LivingEntity t) {
        // keep a distance from the target and slide to one side, bobbing in the air
        double want = ph() >= 3 ? 8 : 10;
        Vec3 from = t.position().subtract(boss.position()).multiply(1, 0, 1);
        // If he stands right on the target's column, his facing is used so the normalise never
        // sees a zero vector.
        from = from.lengthSqr() < 1e-4 ? boss.forward() : from.normalize();
        Vec3 side = new Vec3(-from.z, 0, from.x).scale(Math.sin(boss.tickCount * .017) > 0 ? 1 : -1);
        Vec3 goal = t.position().subtract(from.scale(want)).add(side.scale(5));
        goal = boss.inside(new Vec3(goal.x, arena.floorY() + 4 + Math.sin(boss.tickCount * .05) * 1.6, goal.z));
        boss.glide(goal, .38 + .06 * ph(), .07);
        boss.face(t.position().add(0, 1, 0), 9f);
        Vec3 v = boss.getDeltaMovement();
        // lat is his velocity along the side axis; beyond ±0.14 the left or right drift action
        // plays, otherwise idle.
        double lat = v.dot(new Vec3(-from.z, 0, from.x));
        int drift = lat > .14 ? AscendedUltronEntity.A_DRIFT_L
                : lat < -.14 ? AscendedUltronEntity.A_DRIFT_R : AscendedUltronEntity.A_IDLE;
        if (boss.action() != drift) boss.act(drift);
    }

    /** Starts a clash if it is ready and the random roll passes; cause 2 reaches much farther. */
    private boolean tryClash(ServerLevel level, LivingEntity t, int cause, float chance) {
        // A clash needs the clash system ready, no special running, and a roll at or under chance.
        if (!boss.clash.ready() || special >= 0 || boss.getRandom().nextFloat() > chance) return false;
        // Cause 2, the beam clash, uses the player given; other causes let the clash system pick
        // the opponent from the target.
        LivingEntity who = cause == 2 ? t : boss.clash.pickFor(t);
        // Reach is 40 blocks for cause 2 and 8 + 2.5 × scale otherwise, for example 13.75 at scale
        // 2.3.
        if (who == null || who.distanceTo(boss) > (cause == 2 ? 40 : 8 + 2.5 * boss.getScale())) {
            return false;
        }
        return boss.clash.begin(level, who, cause);
    }

    /** An arc whose reach grows with his size. */
    private int arcScaled(double r, double cos, float dmg, double push, double lift) {
        // Arc reach is r × max(1, 0.85 × scale): unchanged at scale 1, and 4.0 becomes 7.82 at
        // scale 2.3.
        return boss.arc(r * Math.max(1, boss.getScale() * .85f), cos, dmg, push, lift);
    }

    /**
     * Drops a mass still held, returns him to idle, clears flag 1 and the beam, and sets the idle
     * countdown to cd × speed × tempo plus 0 to 7. With tempo 1, recover(26) in phase 3 gives 15
     * to 22 ticks.
     */
    private void recover(int cd) {
        if (held != null && !held.isRemoved() && held.stage() == TkMass.HELD) held.fall();
        held = null;
        boss.act(AscendedUltronEntity.A_IDLE);
        cooldown = (int) (cd * speed() * boss.tempo()) + boss.getRandom().nextInt(8);
        boss.flag(1, false);
        boss.beam(0, 0, 0, 0);
    }

    /**
     * Tries group tactics first, in a fixed order: focus fire, pincer, surrounded, split, then the
     * ranged shield. Next comes a pending adaptation counter, and last a weighted random draw.
     */
    private void choose(ServerLevel level, LivingEntity t) {
        double d = boss.distanceTo(t);
        // Group tactics first.
        if (boss.group.size() >= 2) {
            if (boss.group.focusFire()) {
                boss.say("focus", 40);
                startSpecial(S_REPULSE, t);
                return;
            }
            if (boss.group.pincer()) {
                startSpecial(S_ESCAPE, t);
                return;
            }
            if (boss.group.surrounded()) {
                // Below phase 3 the combo is begun and then the repulse special is started at
                // once, which replaces the action with its pulse wind-up; lastMove still records
                // the combo.
                begin(level, ph() >= 3 ? M_NOVA : M_COMBO, t);
                if (ph() < 3) startSpecial(S_REPULSE, t);
                return;
            }
            if (boss.group.split()) {
                startSpecial(S_WALL, t);
                return;
            }
            // Shield against the main threat at range and throw at someone else.
            ServerPlayer main = boss.group.mainThreat();
            // The shield goes up when the main threat is more than 9 blocks away, no shield is
            // running and a one-in-three roll passes. It lasts 160 ticks, and the first other
            // player becomes the throw target.
            if (main != null && main.distanceTo(boss) > 9 && shieldT <= 0
                    && boss.getRandom().nextInt(3) == 0) {
                shieldT = 160;
                boss.shield(true, main.position());
                var rest = boss.group.others(main);
                hurlAt = rest.isEmpty() ? null : rest.get(0);
                shieldPressure = 160;
                begin(level, M_HURL, hurlAt != null ? hurlAt : t);
                return;
            }
        }

        // A pending adaptation counter decides the next move.
        int c = boss.adapt.counter();
        // A nonzero counter is consumed and decides the move outright; 5 and any unlisted value
        // fall to the rain.
        if (c != 0) {
            boss.adapt.used();
            switch (c) {
                case 1 -> begin(level, d < 6 ? M_BLADES : M_SWEEP, t);
                case 2 -> {
                    // Counter 2 starts a ward: n rises only for free masses, so at most the first
                    // five free ones are set to ward, and the shield is then turned each tick in
                    // tick.
                    shieldT = 160; boss.flag(32, true);
                    int n = 0;
                    for (TkMass m : boss.helpers(TkMass.class)) if (m.free() && n++ < 5) m.ward(true);
                    boss.say("ward", 40);
                    begin(level, M_VOLLEY, t);
                }
                case 3 -> begin(level, M_SWEEP, t);
                case 4 -> begin(level, M_WELL, t);
                case 6 -> begin(level, ph() >= 2 ? M_BLADES : M_COMBO, t);
                case 7 -> begin(level, M_HURL, t);
                case 8 -> begin(level, ph() >= 3 ? M_NOVA : M_COMBO, t);
                default -> begin(level, M_RAIN, t);
            }
            return;
        }

        // Weights for each move, indexed by M_ constant. For example, in phase 1 at distance 4
        // with every cooldown ready: combo 40, sweep 8, rain 18, volley 6, well 14, pincer 18,
        // hurl 8, earth 24, for a sum of 136.
        int[] w = new int[MOVES];
        int p = ph();
        w[M_COMBO] = d < 6 ? 40 : 14;
        w[M_SWEEP] = d > 5 ? 22 : 8;
        w[M_RAIN] = rainCd <= 0 ? 18 : 0;
        w[M_VOLLEY] = d > 6 ? 20 : 6;
        w[M_WELL] = wellCd <= 0 ? 14 : 0;
        w[M_PINCER] = echoCd <= 0 ? 18 : 0;
        w[M_HURL] = d > 6 ? 20 : 8;
        if (p >= 2) {
            w[M_SPOKES] = spokesCd <= 0 ? 24 : 0;
            w[M_METEOR] = meteorCd <= 0 ? 22 : 0;
            w[M_WALTZ] = waltzCd <= 0 ? 24 : 0;
            w[M_BLADES] = d < 9 ? 30 : 12;
        }
        w[M_EARTH] = earthCd <= 0 ? 24 : 0;
        if (p >= 2) {
            w[M_PRISON] = prisonCd <= 0 ? 20 : 0;
            w[M_LEGION] = legionCd <= 0 ? 22 : 0;
            w[M_COLLAPSE] = collapseCd <= 0 ? 18 : 0;
        }
        if (p >= 3) {
            // The sun is weighted only below 28% health, and then heavily at 60.
            w[M_SUN] = sunCd <= 0 && boss.getHealth() / boss.getMaxHealth() < .28f ? 60 : 0;
            w[M_MINDSTORM] = stormCd <= 0 ? 24 : 0;
            w[M_OMEGA] = omegaCd <= 0 ? 30 : 0;
            w[M_NOVA] = novaCd <= 0 ? 22 : 0;
            w[M_CATA] = cataCd <= 0 && d > 5 ? 22 : 0;
            w[M_STORM] = echoCd <= 0 ? 18 : 0;
            w[M_PINCER] = 0; // the legion split replaces the two-echo split
        }
        // Integer division cuts a repeat to a fifth of its weight, so 40 becomes 8 and 22 becomes
        // 4.
        if (lastMove >= 0) w[lastMove] /= 5;
        int sum = 0;
        for (int x : w) sum += x;
        // r is drawn from [0, sum) and the weights are subtracted in index order until it goes
        // negative. When every weight is 0, r is 0, nothing goes negative and the loop falls
        // through to the combo.
        int r = boss.getRandom().nextInt(Math.max(1, sum));
        for (int i = 0; i < w.length; i++) {
            r -= w[i];
            if (r < 0) { begin(level, i, t); return; }
        }
        begin(level, M_COMBO, t);
    }

    /**
     * Records the move, sets that move's cooldown and its first action, and leaves later ticks to
     * the handler moves dispatches to; specials are handed to startSpecial, and an unknown index
     * just recovers.
     */
    private void begin(ServerLevel level, int move, LivingEntity t) {
        lastMove = move;
        switch (move) {
            case M_SWEEP -> {
                boss.act(AscendedUltronEntity.A_LANCE_WIND);
                Vec3 to = t.position().subtract(boss.position());
                // Yaw toward the target in degrees, in the same convention as key. The beam
                // charges at 55 degrees to one random side and sweeps to 55 degrees on the other.
                float yaw = (float) (Mth.atan2(to.z, to.x) * 57.2957763671875) - 90f;
                boolean left = boss.getRandom().nextBoolean();
                sweepFrom = yaw + (left ? -55 : 55);
                sweepTo = yaw + (left ? 55 : -55);
                // The pitch aims from his brow down to 0.7 above the floor at the target's
                // horizontal distance, taken as at least 4.
                double dist = Math.max(4, Math.hypot(to.x, to.z));
                sweepPitch = (float) (Mth.atan2(boss.brow().y - (arena.floorY() + .7), dist)
                        * 57.2957763671875);
                boss.fx(8, boss.onFloor(boss.position()),
                        boss.onFloor(t.position()), (float) (dist + 10), 30, 55);
                boss.sound(AscendedRegistry.MIND_CHARGE, 2.6f, .9f);
            }
            case M_RAIN -> { rainCd = 300; boss.act(AscendedUltronEntity.A_BEHOLD); boss.say("f_rain", 40); }
            case M_VOLLEY -> boss.act(AscendedUltronEntity.A_PULSE_WIND);
            case M_COMBO -> { chain = 0; boss.act(AscendedUltronEntity.A_GLIDE); }
            case M_WELL -> { wellCd = 200; boss.act(AscendedUltronEntity.A_WELL); }
            // The pincer and the storm both use the split action; split tells them apart by
            // lastMove.
            case M_PINCER -> { echoCd = 360; boss.act(AscendedUltronEntity.A_SPLIT); }
            case M_HURL -> boss.act(AscendedUltronEntity.A_TK_RAISE);
            case M_SPOKES -> { spokesCd = 420; boss.act(AscendedUltronEntity.A_RINGS); boss.sound(AscendedRegistry.RINGS, 2.6f, 1f); }
            case M_METEOR -> { meteorCd = 520; boss.act(AscendedUltronEntity.A_METEOR_LIFT); boss.say("f_meteor", 40); }
            case M_WALTZ -> { waltzCd = 600; boss.act(AscendedUltronEntity.A_VISION); boss.say("f_waltz", 40);
                boss.sound(AscendedRegistry.VISION, 2.6f, 1.1f);
                for (ServerPlayer p : boss.fighters()) AscNet.send(p, new AscNet.Vision(140, .7f)); }
            case M_BLADES -> { chain = 0; boss.act(AscendedUltronEntity.A_BLADE_WIND);
                boss.sound(AscendedRegistry.BLADE, 2f, .8f); }
            case M_OMEGA -> { omegaCd = 560; boss.act(AscendedUltronEntity.A_OMEGA_WIND); boss.say("f_omega", 50);
                boss.sound(AscendedRegistry.OMEGA_CHARGE, 3.5f, 1f); }
            case M_NOVA -> { novaCd = 360; boss.act(AscendedUltronEntity.A_NOVA_WIND);
                boss.sound(AscendedRegistry.PULSE_CHARGE, 3f, .8f); }
            // The catastrophe sets three dives; dive lands, counts down and winds up again until
            // they are spent.
            case M_CATA -> { cataCd = 600; dives = 3; boss.act(AscendedUltronEntity.A_DIVE_WIND);
                boss.sound(AscendedRegistry.DIVE, 2.6f, .7f); }
            case M_STORM -> { echoCd = 420; boss.act(AscendedUltronEntity.A_SPLIT); boss.say("legion", 40); }
            case M_EARTH -> startSpecial(S_EARTH, t);
            case M_PRISON -> startSpecial(S_PRISON, t);
            case M_LEGION -> startSpecial(S_LEGION, t);
            case M_COLLAPSE -> startSpecial(S_COLLAPSE, t);
            case M_SUN -> startSpecial(S_SUN, t);
            case M_MINDSTORM -> startSpecial(S_STORM, t);
            default -> recover(10);
        }
    }

    // ── attacks ─────────────────────────────────────────────────────────────

    /** Mind beam: charges toward one side of the target, then sweeps across. */
    private void sweep(ServerLevel level, LivingEntity t) {
        // Mind beam: for 30 ticks he aims at sweepFrom and charges, then sweeps to sweepTo over 34
        // × speed + 8 ticks (42, 35 or 28 by phase), hitting along the beam every third tick, and
        // recovers 4 ticks after the sweep ends.
        int a = boss.action(), k = boss.actionTicks();
        boss.hold();
        if (a == AscendedUltronEntity.A_LANCE_WIND) {
            boss.face(boss.position().add(Vec3.directionFromRotation(0, sweepFrom)), 8f);
            boss.beam(1, 0, sweepFrom, sweepPitch);
            if (k >= 30) {
                // a player beaming him at the end of the charge may start a clash instead
                Player beamer = boss.adapt.module().beamer(level);
                // A player beaming him when the charge finishes can turn the move into a beam
                // clash, in which case the sweep never fires.
                if (beamer != null && tryClash(level, beamer, 2, 1f)) return;
                boss.act(AscendedUltronEntity.A_LANCE);
                boss.sound(AscendedRegistry.MIND_BEAM, 3f, .85f);
            }
            return;
        }
        int len = (int) (34 * speed()) + 8;
        // The sweep is eased with smoothstep, and rotLerp takes the short way round between the
        // two yaws.
        float u = Mth.clamp((float) k / len, 0, 1);
        float u2 = u * u * (3 - 2 * u);
        float yaw = Mth.rotLerp(u2, sweepFrom, sweepTo);
        boss.beam(1, 2, yaw, sweepPitch);
        boss.face(boss.position().add(Vec3.directionFromRotation(0, yaw)), 30f);
        if (k % 3 == 0) {
            Vec3 dir = Vec3.directionFromRotation(sweepPitch, yaw);
            boss.beamHit(boss.brow(), dir, 50, .7, 14f, null);
            Vec3 end = boss.rayEnd(boss.brow(), dir, 50);
            level.sendParticles(AscendedUltronEntity.GOLD, end.x, end.y + .2, end.z, 6, .3, .1, .3, .05);
        }
        if (k >= len + 4) recover(26);
    }

    /** Marked blasts rain down around the target, one after another. */
    private void rain(ServerLevel level, LivingEntity t) {
        // Rain: on tick 6 all 8 + 3 × phase strikes (11, 14 or 17) are placed around the target,
        // the first exactly on it and the rest 1.5 to 8.5 away. Delays step by 3 ticks from 26,
        // and he recovers just after the last one: 26 + 3 × 11 = 59 in phase 1.
        int k = boss.actionTicks();
        boss.hold();
        boss.face(t.position(), 6f);
        int n = 8 + 3 * ph();
        if (k == 6) {
            boss.sound(AscendedRegistry.TK_LIFT, 2.6f, .5f);
            for (int i = 0; i < n; i++) {
                double ang = boss.getRandom().nextDouble() * Math.PI * 2;
                double r = i == 0 ? 0 : 1.5 + boss.getRandom().nextDouble() * 7;
                Vec3 s = boss.onFloor(boss.inside(t.position().add(Math.cos(ang) * r, 0, Math.sin(ang) * r)));
                int delay = 26 + i * 3;
                boss.fx(1, s, Vec3.ZERO, 2.3f, delay, 1); // the marker is the warning
                boss.fx(12, s.add(0, 18, 0), s, .7f, delay, 1);
                boss.blast(s, 2.3, delay, 13f, 1);
            }
        }
        if (k >= 26 + n * 3) recover(24);
    }

    /** A short charge, then fans of five bolts (a third fan in phase 3). */
    private void volley(ServerLevel level, LivingEntity t) {
        // Volley: a 14-tick charge, then fans of five bolts at ticks 2 and 12, plus 22 in phase 3;
        // he recovers at tick 22, or 32 in phase 3.
        int a = boss.action(), k = boss.actionTicks();
        boss.hold();
        boss.face(t.position(), 10f);
        if (a == AscendedUltronEntity.A_PULSE_WIND) {
            if (k == 1) {
                boss.sound(AscendedRegistry.MIND_CHARGE, 2f, 1.4f);
            }
            if (k >= 14) boss.act(AscendedUltronEntity.A_PULSE);
            return;
        }
        if (k == 2 || k == 12 || (ph() >= 3 && k == 22)) {
            // the second fan is offset by half a step
            Vec3 from = boss.chest();
            Vec3 to = t.position().add(0, 1, 0).subtract(from).normalize();
            int n = 5;
            for (int i = 0; i < n; i++) {
                // Bolts are spread 0.17 rad apart, from -0.34 to +0.34, and the tick-12 fan is
                // shifted 0.085 rad. Each direction is turned about the vertical axis, keeping its
                // height component.
                double off = (i - (n - 1) / 2.0) * .17 + (k == 12 ? .085 : 0);
                Vec3 dir = new Vec3(to.x * Math.cos(off) - to.z * Math.sin(off), to.y,
                        to.x * Math.sin(off) + to.z * Math.cos(off));
                MindBolt.fire(level, boss, from,
                        dir.normalize().scale(.85), 9f);
            }
        }
        if (k >= (ph() >= 3 ? 32 : 22)) recover(22);
    }

    /** Closing combo: rush in, a pause that may turn into a clash, two swipes, then a rising slam. */
    private void combo(ServerLevel level, LivingEntity t) {
        // Combo: a rush, an 8-tick wind-up, two swipes 11 ticks apart, then a slam. Each stage
        // switches action, and moves routes every one of them back here.
        int a = boss.action(), k = boss.actionTicks();
        boss.face(t.position(), a == AscendedUltronEntity.A_GLIDE ? 16f : 7f);

        if (a == AscendedUltronEntity.A_GLIDE) { // rush in until close
            boss.glide(t.position().add(0, .6, 0), .95 + .1 * ph(), .3);
            // The rush ends within 3.4 blocks of the target, or after 30 ticks if it never gets
            // that close.
            if (boss.distanceTo(t) < 3.4 || k > 30) {
                boss.act(AscendedUltronEntity.A_STRIKE_WIND);
                boss.sound(AscendedRegistry.SWIPE, 1.2f, .7f);
            }
            return;
        }
        if (a == AscendedUltronEntity.A_STRIKE_WIND) {
            boss.glide(t.position().add(0, .5, 0), .25, .2);
            // After the 8-tick wind-up a clash is tried with a 40% chance, and it replaces the
            // swipes if it starts.
            if (k >= 8) {
                if (tryClash(level, t, 0, .4f)) return;
                boss.act(AscendedUltronEntity.A_STRIKE_A);
            }
            return;
        }
        if (a == AscendedUltronEntity.A_STRIKE_A) {
            if (k == 4) {
                arcScaled(4.0, .25, 11f, 1.1, 0.25);
                boss.sound(AscendedRegistry.SWIPE, 2f, 1f);
            }
            if (k >= 11) boss.act(AscendedUltronEntity.A_STRIKE_B);
            return;
        }
        if (a == AscendedUltronEntity.A_STRIKE_B) {
            if (k == 4) {
                arcScaled(3.5, .45, 11f, .2, 1.0);
                boss.sound(AscendedRegistry.SWIPE, 2f, 1.25f);
            }
            if (k >= 11) {
                chain = boss.getRandom().nextInt(3) == 0 ? 14 : 0; // sometimes a longer hang before the slam
                boss.act(AscendedUltronEntity.A_STRIKE_C);
            }
            return;
        }
        // During the slam he rises 0.1 a tick for 8 + chain ticks and then drops at 0.3. The hit
        // lands at 12 + chain and recovery at 20 + chain, so a chain of 14 moves the slam to tick
        // 26.
        if (k < 8 + chain) {
            boss.setDeltaMovement(new Vec3(0, .1, 0));
            boss.face(t.position(), 4f);
        } else boss.setDeltaMovement(new Vec3(0, -.3, 0));
        if (k == 12 + chain) {
            Vec3 at = boss.onFloor(boss.position().add(boss.forward().scale(1.8)));
            boss.area(at, 4.0, 3.5, 15f, 1.3, .5);
            boss.shock(at, 12, 12, 1.1, 10f);
            boss.sound(AscendedRegistry.SLAM, 2.8f, .85f);
            boss.shake(18, 12, .6f);
        }
        if (k >= 20 + chain) recover(28);
    }

    /** Lifts everything in a marked circle that follows the target, then slams it down. */
    private void well(ServerLevel level, LivingEntity t) {
        // Well: a circle is marked on the target at tick 1 and eases toward it by 5% a tick until
        // tick 16. At tick 19 everything inside is thrown, and at tick 28 it is slammed down and
        // hurt.
        int k = boss.actionTicks();
        boss.hold();
        boss.face(t.position(), 10f);
        if (k == 1) {
            spot = boss.onFloor(t.position());
            boss.fx(9, spot, Vec3.ZERO, 3.8f, 18, 0);
            boss.sound(AscendedRegistry.WELL, 2.4f, 1f);
        }
        if (k < 16) spot = spot.lerp(boss.onFloor(t.position()), .05);
        if (k == 19) {
            lifted.clear();
            // The box is 3.8 wide each way and 16 tall above the spot; the distance test then
            // keeps only entities within 4 blocks horizontally of the centre.
            for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(spot, spot).inflate(3.8, 0, 3.8).expandTowards(0, 16, 0))) {
                if (!AscendedUltronEntity.valid(v) || Math.hypot(v.getX() - spot.x, v.getZ() - spot.z) >= 4) continue;
                lifted.add(v);
                // Entities on the ground, or no higher than 2.5 above the floor, are thrown up at
                // 1.2; those already higher are pulled down at 2.4.
                v.setDeltaMovement(0, v.onGround() ? 1.2 : (v.getY() > arena.floorY() + 2.5 ? -2.4 : 1.2), 0);
                v.hurtMarked = true;
            }
        }
        if (k == 28) {
            for (LivingEntity v : lifted) {
                v.setDeltaMovement(0, -2.8, 0);
                v.hurtMarked = true;
                // Slowness (40 ticks, amplifier 1) is added only when the hurt call reports that
                // the damage landed.
                if (v.hurt(boss.damageSources().indirectMagic(boss, boss), boss.weigh(v, 15f))) {
                    v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                }
            }
            lifted.clear();
            boss.shock(spot, 8, 10, 1, 9f);
            boss.fx(7, spot, Vec3.ZERO, 3.8f, 12, 0);
            boss.sound(AscendedRegistry.SLAM, 2.6f, .75f);
        }
        if (k >= 36) recover(24);
    }

    /** Two echoes flank the target, then the combo; when started as the storm it summons the legion. */
    private void split(ServerLevel level, LivingEntity t) {
        // Split: at tick 10 either two echoes appear 6 blocks to each side of the target, or, for
        // the storm, four legion echoes. The plain split goes into the combo at tick 26.
        int k = boss.actionTicks();
        boss.hold();
        boss.face(t.position(), 8f);
        boolean storm = lastMove == M_STORM;
        if (k == 10) {
            boss.sound(AscendedRegistry.ECHO_SPLIT, 2.6f, 1f);
            boss.fx(4, boss.chest(), Vec3.ZERO, 4f, 14, 0);
            if (storm) legion(level, 4);
            else {
                Vec3 f = t.position().subtract(boss.position()).multiply(1, 0, 1);
                f = f.lengthSqr() < 1e-4 ? boss.forward() : f.normalize();
                Vec3 side = new Vec3(-f.z, 0, f.x);
                for (int i = 0; i < 2; i++) {
                    EchoEntity ec = EchoEntity.spawn(level, boss, boss.inside(t.position()
                            .add(side.scale(i == 0 ? 6 : -6)).add(0, 1.2, 0)), 4, 320);
                    if (ec != null) ec.assign(t);
                }
            }
        }
        if (k == 26 && !storm) {
            chain = 0;
            boss.act(AscendedUltronEntity.A_GLIDE);
            return;
        }
        // The storm moves on to a volley from tick 30; begin switches the action, so this handler
        // is not called again.
        if (k >= 30 && storm) begin(level, M_VOLLEY, t);
    }

    /**
     * Counts living legion echoes (kind 3 or above) and spawns enough to reach n plus the group's
     * extra units, capped at 7. If enough are alive, want is 0 or negative and nothing spawns.
     * Roles cycle 3, 4, 5, and each echo is pushed out from a point 3 blocks round him.
     */
    private void legion(ServerLevel level, int n) {
        int alive = 0;
        for (EchoEntity ec : boss.helpers(EchoEntity.class)) if (ec.kind() >= 3) alive++;
        int want = Math.min(n + GroupTactics.units(boss.groupSize()), 7) - alive;
        int[] roles = {3, 4, 5};
        for (int i = 0; i < want; i++) {
            double a = boss.getRandom().nextDouble() * Math.PI * 2;
            Vec3 at = boss.inside(boss.position().add(Math.cos(a) * 3, 1, Math.sin(a) * 3));
            EchoEntity ec = EchoEntity.spawn(level, boss, at, roles[i % 3], 600);
            if (ec != null) ec.setDeltaMovement(new Vec3(Math.cos(a), .3, Math.sin(a)).scale(.7));
        }
        // The reassignment only takes effect when this tick is a multiple of 40.
        assignClones(boss.target());
    }

    /** Every 40 ticks, spreads the legion echoes over the players other than the target. */
    private void assignClones(@Nullable LivingEntity t) {
        // Runs on ticks that are multiples of 40. Legion echoes are dealt round-robin to the
        // players other than the target; with no other player, all of them go to the target.
        if (boss.tickCount % 40 != 0) return;
        List<ServerPlayer> rest = boss.group.others(t);
        int i = 0;
        for (EchoEntity ec : boss.helpers(EchoEntity.class)) {
            if (ec.kind() < 3) continue;
            ec.assign(rest.isEmpty() ? t : rest.get(i++ % rest.size()));
        }
    }

    // ── specials ────────────────────────────────────────────────────────────

    private void startSpecial(int s, LivingEntity t) {
        // Resets the tick count, captures the target, clears the beam and flag 1, then sets the
        // special's cooldown, action and line. An unknown special index is cancelled at once.
        special = s;
        specialTicks = 0;
        specialT = t;
        boss.beam(0, 0, 0, 0);
        boss.flag(1, false);
        switch (s) {
            case S_EARTH -> { earthCd = 420; boss.act(AscendedUltronEntity.A_METEOR_LIFT); boss.say("f_earth", 40); }
            case S_PRISON -> { prisonCd = 520; boss.act(AscendedUltronEntity.A_WELL); boss.say("f_prison", 40); }
            case S_LEGION -> { legionCd = 700; boss.act(AscendedUltronEntity.A_SPLIT); boss.say("legion", 40); }
            case S_COLLAPSE -> { collapseCd = 640; boss.act(AscendedUltronEntity.A_CROWN); boss.say("f_collapse", 40); }
            case S_SUN -> { sunCd = 1200; boss.act(AscendedUltronEntity.A_RISE); boss.say("f_sun", 60);
                boss.sys("sun", 90, 0xFFE070); }
            case S_STORM -> { stormCd = 520; boss.act(AscendedUltronEntity.A_TK_HOLD); boss.say("f_storm", 40); }
            case S_REPULSE -> boss.act(AscendedUltronEntity.A_PULSE_WIND);
            case S_WALL -> boss.act(AscendedUltronEntity.A_WELL);
            case S_ESCAPE -> {
                boss.act(AscendedUltronEntity.A_PHASE);
                boss.flag(1, true);
                boss.sound(AscendedRegistry.PHASE, 2f, .8f);
            }
            default -> special = -1;
        }
    }

    /**
     * Ends the special and recovers, so the idle countdown starts from cd.
     */
    private void endSpecial(int cd) {
        special = -1;
        recover(cd);
    }

    /**
     * Advances the running special by one tick; k is the count before the increment, so each
     * special's setup runs at k == 0.
     */
    private void special(ServerLevel level, LivingEntity t) {
        int k = specialTicks++;
        LivingEntity tt = specialT != null && AscendedUltronEntity.valid(specialT) ? specialT : t;
        Vec3 c = arena.centre();

        switch (special) {
            // Earth: with two or more players one fissure is aimed at each, otherwise a fan of
            // three 0.5 rad apart toward the target. Each line runs 30 blocks from his floor
            // point, clamped into the arena; all open at tick 32.
            case S_EARTH -> { // fissures toward every player, or a fan of three when solo
                boss.hold();
                boss.face(tt.position(), 6f);
                if (k == 0) {
                    lines.clear();
                    Vec3 from = boss.onFloor(boss.position());
                    List<ServerPlayer> ps = boss.group.players();
                    List<Vec3> aims = new ArrayList<>();
                    if (ps.size() >= 2) for (ServerPlayer p : ps) aims.add(p.position());
                    else { // solo: a fan centred on the target
                        Vec3 d = tt.position().subtract(from).multiply(1, 0, 1);
                        for (int i = -1; i <= 1; i++) {
                            double a = Math.atan2(d.z, d.x) + i * .5;
                            aims.add(from.add(Math.cos(a) * 10, 0, Math.sin(a) * 10));
                        }
                    }
                    for (Vec3 aim : aims) {
                        Vec3 d = aim.subtract(from).multiply(1, 0, 1);
                        d = d.lengthSqr() < 1e-4 ? boss.forward() : d.normalize();
                        Vec3 to = boss.onFloor(boss.inside(from.add(d.scale(30))));
                        lines.add(new Vec3[]{from, to});
                        boss.fx(2, from, to, 1.6f, 30, 1);
                    }
                    boss.sound(AscendedRegistry.PULSE_CHARGE, 2.6f, .6f);
                }
                if (k == 28) boss.act(AscendedUltronEntity.A_METEOR_THROW);
                if (k == 32) {
                    for (Vec3[] l : lines) {
                        terrain.fissure(level, l[0], l[1], 1.0, 2, 500, 3f);
                        for (ServerPlayer p : boss.group.players()) // hits players standing on the line
                            if (segment(p.position(), l[0], l[1]) < 1.9 && p.getY() < arena.floorY() + 2.5) {
                                boss.strike(p, 14f, .3, .9);
                            }
                    }
                    boss.shake(60, 18, .8f);
                }
                if (k >= 50) endSpecial(26);
            }
            // Prison: ten 36-degree slots at radius 4.5 around the target, with one random slot
            // left open as the gap, so nine pillars rise. The inside is slammed at tick 55 and
            // those pillars topple.
            case S_PRISON -> { // a ring of pillars with one gap around the target
                boss.hold();
                boss.face(tt.position(), 8f);
                if (k == 0) {
                    prisonC = boss.onFloor(tt.position());
                    // The pillar list size before building, so the nine new pillars have the
                    // indices from prisonFrom up to prisonFrom + prisonCount - 1.
                    prisonFrom = terrain.pillars().size();
                    int gap = boss.getRandom().nextInt(10);
                    prisonCount = 0;
                    for (int i = 0; i < 10; i++) {
                        if (i == gap) continue;
                        double a = (double) i * Math.PI * 2 / 10;
                        terrain.pillar(level, prisonC.add(Math.cos(a) * 4.5, 0, Math.sin(a) * 4.5), 0, 5, 3);
                        prisonCount++;
                    }
                    boss.fx(1, prisonC, Vec3.ZERO, 4f, 55, 1);
                }
                if (k == 55) {
                    boss.area(prisonC, 4.0, 5.0, 18f, .6, .6);
                    boss.fx(7, prisonC, Vec3.ZERO, 4.5f, 16, 1);
                    // topple the pillars this prison raised
                    for (int i = Math.min(terrain.pillars().size(), prisonFrom + prisonCount) - 1;
                         i >= prisonFrom; i--) terrain.topple(level, i, 0);
                    boss.shake(30, 14, .6f);
                }
                if (k >= 64) endSpecial(24);
            }
            // Legion: three plus the group's extra units are summoned at tick 10, within legion's
            // cap of seven.
            case S_LEGION -> { // summons the legion echoes
                boss.hold();
                boss.face(tt.position(), 6f);
                if (k == 10) {
                    boss.sound(AscendedRegistry.ECHO_SPLIT, 2.8f, .8f);
                    boss.fx(4, boss.chest(), Vec3.ZERO, 6f, 16, 0);
                    legion(level, 3);
                }
                if (k >= 26) endSpecial(20);
            }
            // Collapse: for 44 ticks every player between 2.5 and 24 blocks away is pulled 0.045 a
            // tick toward him, then a burst goes off at his feet. Its radius is 4.5 × 0.7 × scale,
            // for example 7.25 at scale 2.3.
            case S_COLLAPSE -> { // pulls players in, then a burst around him
                boss.hold();
                if (k == 0) {
                    boss.fx(9, boss.onFloor(boss.position()),
                            Vec3.ZERO, 22f, 44, 0);
                    boss.sound(AscendedRegistry.WELL, 3f, .5f);
                }
                if (k < 44) {
                    for (ServerPlayer p : boss.group.players()) {
                        Vec3 d = boss.position().subtract(p.position()).multiply(1, 0, 1);
                        if (d.length() < 24 && d.length() > 2.5) {
                            p.push(d.x / d.length() * .045, 0, d.z / d.length() * .045);
                            p.hurtMarked = true;
                        }
                    }
                }
                if (k == 44) {
                    boss.act(AscendedUltronEntity.A_NOVA);
                    Vec3 at = boss.onFloor(boss.position());
                    boss.area(at, 4.5 * boss.getScale() * .7, 4.0, 14f, 1.6, .5);
                    boss.shock(at, 24, 20, 1.3, 13f);
                    boss.fx(4, boss.chest(), Vec3.ZERO, 8f, 16, 0);
                    boss.sound(AscendedRegistry.NOVA, 3f, .7f);
                }
                if (k >= 66) endSpecial(26);
            }
            // Sun: he rises 18 blocks over the centre, charges from tick 20 and blasts at tick
            // 110. Players whose eyes the terrain cover check finds exposed to the sun point take
            // the damage.
            case S_SUN -> { // a sun over the arena; only pillars give cover from its blast
                Vec3 high = c.add(0, 18, 0);
                boss.glide(high, .6, .2);
                // With fewer than four pillars standing, four are raised at half radius, 90
                // degrees apart and turned 0.4 rad.
                if (k == 0 && terrain.pillars().size() < 4) {
                    // too little cover: raise four more pillars
                    for (int i = 0; i < 4; i++) {
                        double a = i * Math.PI / 2 + .4;
                        terrain.pillar(level, c.add(Math.cos(a) * arena.radius() * .5, 0,
                                Math.sin(a) * arena.radius() * .5), 1, 7, 2);
                    }
                }
                if (k == 20) {
                    boss.act(AscendedUltronEntity.A_METEOR_LIFT);
                    boss.fx(15, high.add(0, 5, 0), Vec3.ZERO,
                            7f, 90, 0);
                    boss.sound(AscendedRegistry.SUN_CHARGE, 4f, 1f);
                }
                if (k == 110) {
                    boss.act(AscendedUltronEntity.A_METEOR_THROW);
                    Vec3 sun = high.add(0, 5, 0);
                    boss.fx(15, sun, Vec3.ZERO,
                            60f, 30, 1);
                    boss.sound(AscendedRegistry.SUN_BLAST, 4f, 1f);
                    for (ServerPlayer p : boss.group.players()) {
                        ScreenFx.flash(p, 0xFFF4C0, 14);
                        ScreenFx.shake(p, 30, .8f);
                        if (!terrain.covered(sun, p.getEyePosition())) // not behind cover
                            p.hurt(boss.damageSources().indirectMagic(boss, boss), boss.weigh(p, 34f));
                    }
                    // After the blast up to two random pillars topple, fewer if the list empties
                    // first.
                    for (int i = 0; i < 2 && !terrain.pillars().isEmpty(); i++) // two random pillars fall
                        terrain.topple(level, boss.getRandom().nextInt(terrain.pillars().size()), 0);
                }
                if (k >= 135) endSpecial(30);
            }
            // Storm: at ticks 20, 45 and 70 each player gets three blasts, one on the spot and two
            // 1.5 to 4 blocks away, each going off 20 ticks after its marker.
            case S_STORM -> { // three waves of blasts around every player
                boss.hold();
                boss.face(tt.position(), 6f);
                if (k == 20 || k == 45 || k == 70) {
                    for (ServerPlayer p : boss.group.players()) {
                        for (int i = 0; i < 3; i++) {
                            double a = boss.getRandom().nextDouble() * Math.PI * 2;
                            double r = i == 0 ? 0 : 1.5 + boss.getRandom().nextDouble() * 2.5;
                            Vec3 at = boss.onFloor(boss.inside(p.position().add(Math.cos(a) * r, 0, Math.sin(a) * r)));
                            boss.fx(1, at, Vec3.ZERO, 2f, 20, 0);
                            boss.fx(12, at.add(0, 20, 0), at, .6f, 20, 0);
                            boss.blast(at, 2.0, 20, 11f, 0);
                        }
                    }
                    boss.sound(AscendedRegistry.MIND_CHARGE, 2.4f, 1.3f);
                }
                if (k >= 95) endSpecial(22);
            }
            // Repulse: at tick 12 a shockwave, plus a strike with strong knockback for players
            // within 8 + 2 × scale blocks; it ends at tick 26.
            case S_REPULSE -> { // a burst that knocks nearby players away
                boss.hold();
                if (k == 12) {
                    boss.act(AscendedUltronEntity.A_PULSE);
                    Vec3 at = boss.onFloor(boss.position());
                    boss.shock(at, 18, 14, 1.3, 10f);
                    for (ServerPlayer p : boss.group.players())
                        if (p.distanceTo(boss) < 8 + 2 * boss.getScale()) boss.strike(p, 6f, 1.7, .5);
                    boss.fx(4, boss.chest(), Vec3.ZERO, 7f, 14, 0);
                    boss.sound(AscendedRegistry.PULSE, 3f, .8f);
                }
                if (k >= 26) endSpecial(16);
            }
            // Wall: the closest pair of players is found by checking every pair. With fewer than
            // two players none is found and only the sound plays.
            case S_WALL -> { // blasts at the two closest players, with a pillar wall between them
                boss.hold();
                if (k == 0) {
                    // the closest pair of players
                    List<ServerPlayer> ps = boss.group.players();
                    ServerPlayer a = null, b = null;
                    double best = Double.MAX_VALUE;
                    for (int i = 0; i < ps.size(); i++)
                        for (int j = i + 1; j < ps.size(); j++) {
                            double dd = ps.get(i).distanceTo(ps.get(j));
                            if (dd < best) { best = dd; a = ps.get(i); b = ps.get(j); }
                        }
                    if (a != null && b != null) {
                        Vec3 m = a.position().lerp(b.position(), .5);
                        // the wall runs perpendicular to the line between them
                        Vec3 d = b.position().subtract(a.position()).multiply(1, 0, 1);
                        d = d.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : d.normalize();
                        Vec3 perp = new Vec3(-d.z, 0, d.x);
                        // From phase 2 a wall of seven pillars 1.5 apart, spanning 9 blocks, rises
                        // through the midpoint at right angles to the pair.
                        if (ph() >= 2)
                            for (int i = -3; i <= 3; i++)
                                terrain.pillar(level, m.add(perp.scale(i * 1.5)), 0, 5, 2);
                        for (ServerPlayer p : new ServerPlayer[]{a, b}) {
                            // d points from a to b, so each blast lands 1.5 blocks beyond its
                            // player on the side away from the other one.
                            Vec3 at = boss.onFloor(p.position().add(d.scale(p == a ? -1.5 : 1.5)));
                            boss.fx(9, at, Vec3.ZERO, 2.6f, 24, 0);
                            boss.blast(at, 2.6, 24, 9f, 0);
                        }
                    }
                    boss.sound(AscendedRegistry.WELL, 2.6f, .8f);
                }
                if (k >= 34) endSpecial(18);
            }
            // Escape: each tick his velocity is 30% of the gap to the group's escape point. After
            // 14 ticks flag 1 is cleared and the volley begins straight away, with no recover
            // pause.
            case S_ESCAPE -> { // moves to the group's escape point, then a volley
                Vec3 to = boss.group.escape();
                boss.setDeltaMovement(to.subtract(boss.position()).scale(.3));
                if (k >= 14) {
                    special = -1;
                    boss.flag(1, false);
                    begin(level, M_VOLLEY, tt);
                }
            }
            default -> special = -1;
        }
    }

    /** Horizontal distance from p to the segment a-b. */
    private static double segment(Vec3 p, Vec3 a, Vec3 b) {
        // Projects p onto the segment, clamping u to 0..1, and returns the flat distance; a
        // segment of almost zero length measures from a. For a = (0,0), b = (10,0) and p = (5,3),
        // u = 0.5 and the result is 3.
        double dx = b.x - a.x, dz = b.z - a.z;
        double l2 = dx * dx + dz * dz;
        double u = l2 < 1e-6 ? 0 : Mth.clamp(((p.x - a.x) * dx + (p.z - a.z) * dz) / l2, 0, 1);
        return Math.hypot(p.x - (a.x + dx * u), p.z - (a.z + dz * u));
    }

    // ── pressure & the remaining attacks ────────────────────────────────────

    private int pressureCd = 160;

    /** From phase 2, while idle or drifting, a blast where a non-target player is heading. */
    private void pressure(ServerLevel level, LivingEntity t) {
        // Phase 1 returns before the decrement. If the action is busy, the cooldown stays at 0 or
        // below, so the blast fires on the next idle or drifting tick.
        if (ph() < 2 || --pressureCd > 0) return;
        if (boss.action() != AscendedUltronEntity.A_IDLE && boss.action() != AscendedUltronEntity.A_DRIFT_L
                && boss.action() != AscendedUltronEntity.A_DRIFT_R) return;
        // The next blast comes after 100 ticks, or 70 in phase 3, scaled by tempo.
        pressureCd = (int) ((ph() >= 3 ? 70 : 100) * boss.tempo());
        // pick a player other than the target when there is one
        List<ServerPlayer> rest = boss.group.others(t);
        LivingEntity v = rest.isEmpty() ? t : rest.get(boss.getRandom().nextInt(rest.size()));
        // Aims where the player will be in 8 ticks at its current velocity.
        Vec3 at = boss.onFloor(v.position().add(v.getDeltaMovement().scale(8)));
        boss.fx(1, at, Vec3.ZERO, 1.8f, 22, 0);
        boss.fx(12, at.add(0, 20, 0), at, .5f, 22, 0);
        boss.blast(at, 1.8, 22, 9f, 0);
    }
    /**
     * Hurl: a 14-tick raise of the nearest free mass, a hold of at least 8 ticks, then a throw on
     * tick 3 of the throw action toward a spot led 10 ticks ahead of the target.
     */
    private void hurl(ServerLevel level, LivingEntity t) {
        int a = boss.action(), k = boss.actionTicks();
        boss.hold();
        boss.face(t.position(), 8f);
        Vec3 over = boss.palm().add(0, 2.6, 0);
        if (a == AscendedUltronEntity.A_TK_RAISE) {
            if (k == 1) {
                held = nearestFree();
                if (held == null) { // lift a new one if none is free
                    // With no free mass, a size-2 mass is lifted from the floor 3 blocks in front
                    // of him.
                    held = TkMass.lift(level, boss, boss.onFloor(boss.position().add(boss.forward().scale(3))), over, 2);
                }
                boss.sound(AscendedRegistry.TK_LIFT, 2f, .9f);
            }
            if (held != null) held.hold(over);
            if (k >= 14) {
                boss.act(AscendedUltronEntity.A_TK_HOLD);
                // While a shield is up the throw goes to the redirected player, as long as it is
                // still valid.
                LivingEntity at = hurlAt != null && AscendedUltronEntity.valid(hurlAt) ? hurlAt : t;
                spot = boss.onFloor(boss.inside(at.position().add(at.getDeltaMovement().scale(10)))); // lead the target
                if (held != null) boss.fx(2, held.position(), spot, held.bulk() * .5f + .6f, 16, 0);
            }
            return;
        }
        if (a == AscendedUltronEntity.A_TK_HOLD) {
            if (held != null) held.hold(over);
            // The hold threshold is recomputed from tickCount each tick, so the throw comes after
            // 8 to 23 ticks of holding.
            if (k >= 8 + (boss.tickCount * 7) % 16) boss.act(AscendedUltronEntity.A_TK_THROW);
            return;
        }
        // The mass is flung at 1.6 toward 0.6 above the spot, with damage 15 + 2 × bulk, then
        // released from held.
        if (k == 3 && held != null && !held.isRemoved()) {
            held.fling(spot.add(0, .6, 0).subtract(held.position()).normalize().scale(1.6),
                    15f + 2f * held.bulk());
            boss.sound(AscendedRegistry.TK_THROW, 2.4f, .9f);
            held = null;
        }
        if (k >= 14) recover(24);
    }

    /** Rotating beam spokes from the arena centre; they start to hit after 30 ticks. */
    private void spokes(ServerLevel level, LivingEntity t) {
        // Spokes: he glides 3 above the centre while n beams (6, or 8 in phase 3) turn with
        // tickCount, 2.4 or 3 degrees a tick. The count goes to beam as negative for the first 30
        // ticks, and hits begin only after that.
        int k = boss.actionTicks();
        Vec3 c = arena.centre().add(0, 3, 0);
        boss.glide(c, .5, .2);
        int n = ph() >= 3 ? 8 : 6;
        float yaw = (boss.tickCount * (ph() >= 3 ? 3f : 2.4f)) % 360;
        float pitch = 0;
        boss.beam(3, k < 30 ? -n : n,
                yaw, pitch);
        // From tick 30, every other tick, each spoke is tested along the floor out to the arena
        // radius plus 6.
        if (k >= 30 && k % 2 == 0) {
            Vec3 from = new Vec3(boss.getX(), arena.floorY() + .6, boss.getZ()); // rays run along the floor
            for (int i = 0; i < n; i++) {
                Vec3 dir = Vec3.directionFromRotation(0, yaw + i * 360f / n);
                boss.beamHit(from, dir, arena.radius() + 6, .5, 12f, null);
            }
        }
        if (k >= 130) recover(26);
    }

    /** A big mass lifted high and thrown at the marked spot, which it craters on impact. */
    private void meteor(ServerLevel level, LivingEntity t) {
        // Meteor: a size-3 mass is lifted to 9 above him, its landing spot is marked at tick 10,
        // and it is thrown at tick 30.
        int a = boss.action(), k = boss.actionTicks();
        boss.hold();
        boss.face(t.position(), 6f);
        Vec3 high = boss.position().add(0, 9, 0);
        if (a == AscendedUltronEntity.A_METEOR_LIFT) {
            if (k == 1) {
                held = TkMass.lift(level, boss, boss.onFloor(boss.position().add(boss.forward().scale(4))),
                        high, 3);
                boss.sound(AscendedRegistry.METEOR, 3f, .6f);
            }
            if (held != null) held.hold(high);
            if (k == 10) { // mark the landing spot
                spot = boss.onFloor(t.position());
                boss.fx(1, spot, Vec3.ZERO, 7f, 42, 1);
            }
            if (k >= 30) boss.act(AscendedUltronEntity.A_METEOR_THROW);
            return;
        }
        if (k == 4 && held != null && !held.isRemoved()) {
            Vec3 d = spot.add(0, .5, 0).subtract(held.position());
            // Flight time is the distance over the 1.3 throw speed, rounded up; 13 blocks gives 10
            // ticks, and the blast is delayed by the same amount.
            int eta = (int) Math.ceil(d.length() / 1.3); // flight time in ticks
            held.fling(d.normalize().scale(1.3), 10f);
            boss.blast(spot, 7, eta, 30f, 1);        // the blast goes off as the mass arrives
            boss.sound(AscendedRegistry.TK_THROW, 3f, .6f);
            held = null;
            ringC = spot;
            ringR = eta;
        }
        // crater one tick after the expected impact
        if (k == 4 + (int) ringR + 1) {
            terrain.crater(level, ringC, 5, 500, 3f);
            boss.shock(ringC, 16, 16, 1.2, 10f);
            boss.shake(30, 20, .8f);
        }
        if (k >= 30 + (int) ringR) recover(30);
    }

    /** Six echoes circle the target and lunge one after another, then the combo follows. */
    private void waltz(ServerLevel level, LivingEntity t) {
        // Waltz: at tick 8 six echoes form a ring 6.5 blocks round the target and 1.6 up. The ring
        // turns 0.02 rad a tick while he hovers 6 up and 6 behind, and the combo starts after the
        // last lunge.
        int k = boss.actionTicks(), n = 6;
        Vec3 c = t.position();
        if (k == 8) { // spawn the ring around the target
            clearShards(false);
            for (int i = 0; i < n; i++) {
                double ang = (double) i * Math.PI * 2 / n;
                EchoEntity s = EchoEntity.spawn(level, boss, boss.inside(c.add(Math.cos(ang) * 6.5, 1.6,
                        Math.sin(ang) * 6.5)), 2, 200);
                if (s != null) shards.add(s);
            }
        }
        // the ring turns slowly; each echo lunges on its own beat
        for (int i = 0; i < shards.size(); i++) {
            EchoEntity s = shards.get(i);
            if (!s.isRemoved() && !s.lunging()) {
                // Shards keep their index in the list, broken ones included, so each echo keeps
                // its place round the ring and in the lunge order.
                double ang = (double) i * Math.PI * 2 / n + k * .02;
                s.station = boss.inside(c.add(Math.cos(ang) * 6.5, 1.6, Math.sin(ang) * 6.5));
            }
            // Echo i lunges at 30 + 11i, or 30 + 8i in phase 3, so the last one goes at tick 85,
            // or 70. The combo follows 6 ticks after the next slot: tick 102, or 84.
            if (k == 30 + i * (ph() >= 3 ? 8 : 11) && !s.isRemoved()) s.lunge(t, 8);
        }
        boss.glide(boss.inside(c.add(0, 6, 0).add(boss.forward().scale(-6))), .4, .2);
        boss.face(c, 10f);
        if (k == 30 + n * (ph() >= 3 ? 8 : 11) + 6) {
            chain = 0;
            boss.act(AscendedUltronEntity.A_GLIDE);
        }
        if (k > 160) {
            clearShards(false);
            recover(20);
        }
    }

    /** Blade chain: close in, alternating slashes, then a finisher that leaves him open. */
    private void blades(ServerLevel level, LivingEntity t) {
        // Blades: a 10-tick wind-up with a 30% clash roll, then alternating slashes every 9 ticks
        // (7 in phase 3). chain counts them, and after the fourth the finisher plays; each slash
        // sounds 0.08 higher than the last.
        int a = boss.action(), k = boss.actionTicks();
        boss.face(t.position(), 12f);
        if (a == AscendedUltronEntity.A_BLADE_WIND) {
            boss.glide(t.position().add(0, .5, 0), .6, .3);
            if (k >= 10 && tryClash(level, t, 0, .3f)) return;
            if (k >= 10) boss.act(AscendedUltronEntity.A_BLADE_1);
            return;
        }
        // He closes at 0.7 while more than 3 blocks away and nearly holds at 0.1 inside that,
        // staying on the target.
        boss.glide(t.position().add(0, .5, 0), boss.distanceTo(t) > 3f ? .7 : .1, .35); // keep up with the target
        if (a == AscendedUltronEntity.A_BLADE_1 || a == AscendedUltronEntity.A_BLADE_2) {
            if (k == 3) {
                arcScaled(4.2, .2, 11f, .8, .2);
                boss.sound(AscendedRegistry.BLADE, 2.2f, 1f + chain * .08f);
            }
            if (k >= (ph() >= 3 ? 7 : 9)) {
                chain++;
                // The sequence is slash 1, 2, 1, 2, and then chain reaches 4 and the finisher
                // starts.
                boss.act(chain >= 4 ? AscendedUltronEntity.A_BLADE_3
                        : (chain % 2 == 1 ? AscendedUltronEntity.A_BLADE_2 : AscendedUltronEntity.A_BLADE_1));
            }
            return;
        }
        if (k == 9) { // the finisher
            arcScaled(4.6, -.2, 16f, 1.4, .6); // -.2: a wider arc that also reaches the flanks
            boss.shock(boss.onFloor(boss.position()), 9, 10, 1, 8f);
            boss.sound(AscendedRegistry.SLAM, 2.6f, 1.1f);
            boss.shake(14, 10, .5f);
        }
        // The stagger that follows is held for 40 ticks by moves before recovering.
        if (k >= 16) boss.act(AscendedUltronEntity.A_STAGGER); // 1.6 vulnerability window
    }

    /** A charged beam from above that sweeps across the target. */
    private void omega(ServerLevel level, LivingEntity t) {
        // Omega: he rises to 8 above the floor for 60 ticks and aims from tick 20, then sweeps
        // linearly across ±50 degrees over 44 ticks, hitting every other tick, and recovers at
        // tick 54.
        int a = boss.action(), k = boss.actionTicks();
        Vec3 high = new Vec3(boss.getX(), arena.floorY() + 8, boss.getZ());
        if (a == AscendedUltronEntity.A_OMEGA_WIND) {
            boss.glide(boss.inside(high), .4, .2);
            boss.face(t.position(), 4f);
            if (k == 20) {
                Vec3 to = t.position().subtract(boss.position());
                float yaw = (float) (Mth.atan2(to.z, to.x) * 57.2957763671875) - 90f;
                boolean left = boss.getRandom().nextBoolean();
                sweepFrom = yaw + (left ? -50 : 50);
                sweepTo = yaw + (left ? 50 : -50);
                // The horizontal distance to the target, at least 6, sets both the beam pitch and
                // the reach: ringR × 1.6 + 4, so 20 blocks at distance 10.
                ringR = Math.max(6, Math.hypot(to.x, to.z));
                boss.fx(8, boss.onFloor(boss.position()), boss.onFloor(t.position()),
                        (float) ringR + 1.5f, 40, 50);
            }
            if (k >= 20) {
                float pitch = (float) (Mth.atan2(boss.brow().y - arena.floorY(), ringR)
                        * 57.2957763671875);
                boss.beam(2, 0, sweepFrom, pitch);
            }
            if (k >= 60) {
                boss.act(AscendedUltronEntity.A_OMEGA);
                boss.sound(AscendedRegistry.OMEGA_FIRE, 4f, 1f);
                for (ServerPlayer p : boss.fighters()) ScreenFx.shake(p, 50, .7f);
            }
            return;
        }
        boss.hold();
        int len = 44;
        float u = Mth.clamp((float) k / len, 0, 1);
        float yaw = Mth.rotLerp(u, sweepFrom, sweepTo);
        float pitch = (float) (Mth.atan2(boss.brow().y - arena.floorY(), ringR)
                * 57.2957763671875);
        boss.beam(2, 1, yaw, pitch);
        boss.face(boss.position().add(Vec3.directionFromRotation(0, yaw)), 40f);
        if (k % 2 == 0) {
            Vec3 dir = Vec3.directionFromRotation(pitch, yaw);
            boss.beamHit(boss.brow(), dir, ringR * 1.6 + 4, 1.6, 36f, null);
            Vec3 end = boss.rayEnd(boss.brow(), dir, ringR * 1.6 + 4);
            level.sendParticles(ParticleTypes.EXPLOSION, end.x, end.y + .3, end.z, 1, .3, .1, .3, 0);
            level.sendParticles(AscendedUltronEntity.GOLD, end.x, end.y + .3, end.z, 10, .6, .2, .6, .08);
        }
        if (k >= len + 10) recover(40);
    }

    /** Three shockwaves from the ground around him. */
    private void nova(ServerLevel level, LivingEntity t) {
        // Nova: he sinks to 2 above the floor for 24 ticks, then three shockwaves go off at ticks
        // 1, 15 and 29 with pitch 0.91, 1.05 and 1.19, and he recovers at tick 40.
        int a = boss.action(), k = boss.actionTicks();
        if (a == AscendedUltronEntity.A_NOVA_WIND) {
            boss.glide(new Vec3(boss.getX(), arena.floorY() + 2, boss.getZ()), .4, .2);
            if (k == 1) boss.fx(11, boss.onFloor(boss.position()),
                    Vec3.ZERO, 30f, 70, 3);
            if (k >= 24) boss.act(AscendedUltronEntity.A_NOVA);
            return;
        }
        boss.hold();
        if (k == 1 || k == 15 || k == 29) {
            boss.shock(boss.onFloor(boss.position()), 30, 26, 1.3, 13f);
            boss.fx(4, boss.chest(), Vec3.ZERO, 6f, 12, 0);
            boss.sound(AscendedRegistry.NOVA, 3f, .9f + k * .01f);
        }
        if (k >= 40) recover(26);
    }

    /** Repeated dives from above onto the marked spot. */
    private void dive(ServerLevel level, LivingEntity t) {
        // Dive: he climbs to 10 above the target, marks its floor spot at tick 8 and dives from
        // tick 14. Landing plays for 12 ticks, then the next wind-up; with dives at 3 he dives
        // three times.
        int a = boss.action(), k = boss.actionTicks();
        if (a == AscendedUltronEntity.A_DIVE_WIND) {
            Vec3 high = t.position().add(0, 10, 0);
            boss.glide(boss.inside(high), .8, .3);
            boss.face(t.position(), 12f);
            if (k == 8) {
                spot = boss.onFloor(t.position());
                boss.fx(1, spot, Vec3.ZERO, 5.5f, 18, 0);
                boss.fx(12, spot.add(0, 12, 0), spot, 1.4f, 18, 1);
            }
            if (k >= 14) boss.act(AscendedUltronEntity.A_DIVE);
            return;
        }
        if (a == AscendedUltronEntity.A_DIVE) {
            Vec3 d = spot.subtract(boss.position());
            // Speed toward the spot is capped at 2.1 and never exceeds the remaining distance, so
            // he slows into the spot rather than passing it.
            boss.setDeltaMovement(d.lengthSqr() < 1e-4 ? Vec3.ZERO : d.normalize().scale(Math.min(2.1, d.length())));
            // Only the last dive, with dives at 1, can turn into a clash, at a 35% roll within 4 ×
            // scale blocks of the spot.
            if (d.length() < 4.0 * boss.getScale() && dives <= 1 && tryClash(level, t, 1, .35f)) return;
            // He lands within 1.2 blocks of the spot, or after 26 ticks if he has not reached it.
            if (d.length() < 1.2 || k > 26) {
                boss.act(AscendedUltronEntity.A_LAND);
                boss.area(spot, 5.5, 3.0, 18f, 1.5, .6);
                boss.shock(spot, 12, 12, 1, 10f);
                boss.fx(7, spot, Vec3.ZERO, 5.5f, 16, 0);
                boss.sound(AscendedRegistry.SLAM, 3f, .7f);
                boss.shake(24, 16, .8f);
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, spot.x, spot.y + .5, spot.z, 1, 0, 0, 0, 0);
                terrain.crater(level, spot, 3, 400, 2f);
            }
            return;
        }
        boss.hold();
        if (k >= 12) {
            // Each landing uses up a dive. While any remain he winds up again, and after the last
            // he recovers with a 34-tick base cooldown.
            if (--dives > 0) boss.act(AscendedUltronEntity.A_DIVE_WIND);
            else recover(34);
        }
    }
}
