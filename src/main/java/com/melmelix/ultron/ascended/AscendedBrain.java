/*
 * Runs the boss's server-side fight logic one tick at a time. tick() hands each tick to one
 * running scripted sequence (the closing hold, the opening descent, the awakening or the phase
 * transition). When none is running, it counts down cooldowns, tops up the floating masses and
 * then drives either the vision or the move state machine. choose() picks a move, begin() sets a
 * boss action, and moves() dispatches on that action to a per-move method that reads actionTicks()
 * and ends through recover(). Counters set to -1 are idle and values of 0 or more are running.
 * slay() and threshold() divert into the transition or the awakening, and the awakening ends in
 * handOff().
 */
package com.melmelix.ultron.ascended;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.ultron.UltronArena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Battle AI of the ascended form: the opening descent, the first phase, the
 * transition, the second phase and the awakening that hands the fight off.
 */
final class AscendedBrain implements AscendedUltronEntity.Brain, EchoEntity.PhantomAware {

    /**
     * Move ids double as indices into the ten-slot weight array in choose() and into lastMove, so
     * a new move needs that array enlarged as well as a case in begin().
     */
    private static final int M_COMBO = 0, M_LANCE = 1, M_HURL = 2, M_BARRAGE = 3, M_WELL = 4,
            M_PULSE = 5, M_ECHO = 6, M_VISION = 7, M_PHASE = 8, M_DIVE = 9;

    private final AscendedUltronEntity boss;
    private final UltronArena arena;
    /**
     * Chooses between the 150-tick cinematic descent, with camera paths and held players, and a
     * 50-tick descent that only plays a spoken line.
     */
    private final boolean fullIntro;

    /** >= 0 while the opening descent, the awakening or the transition runs. */
    private int intro;
    /**
     * Each counter is post-incremented by its own sequence method, so while it runs its value is
     * the number of ticks elapsed; -1 means off.
     */
    private int awakenT = -1;
    private int transT = -1;
    /**
     * Consecutive ticks without a target; it is reset as soon as a target exists, and the fight
     * aborts once it passes 200.
     */
    private int lonely;
    /**
     * Roaming ticks left before choose() runs again; recover(), the end of the intro and the end
     * of the transition set it.
     */
    private int cooldown = 30;
    /**
     * The previous move's index, -1 before the first choice; choose() divides that move's weight
     * by four so repeats are less likely.
     */
    private int lastMove = -1;
    // Signature cooldowns.
    private int echoCd = 260, visionCd = 500, wellCd = 160, pulseCd = 120, diveCd = 300,
            barrageCd = 400, massCd = 0, shieldT = 0;
    // Free-lift/hurl.
    private int hurls;
    /**
     * begin(M_COMBO) resets it to 0; phaseStep() sets it to 9 so the first sweep recovers instead
     * of chaining into the second.
     */
    private int combo;
    /**
     * Counts visions broken by player hits.
     */
    private int revealed;
    /**
     * Beam aim in degrees: yaw eases with approachDegrees, which wraps across ±180, and pitch
     * eases with plain approach.
     */
    private float lanceYaw, lancePitch;
    /**
     * The mass carried by a single hurl between the raise and the throw; recover() drops it if it
     * is still held.
     */
    @Nullable private TkMass held;
    /**
     * spot is one point that several moves share (hurl landing, well centre, dive target, real
     * vision lunge), and each move overwrites it when it starts; phaseTo is the phase step's
     * destination and introFrom the start of the descent.
     */
    private Vec3 aimAt = Vec3.ZERO, spot = Vec3.ZERO, phaseTo = Vec3.ZERO, introFrom = Vec3.ZERO;
    /**
     * Living entities caught by the well at action tick 21 and slammed at tick 31.
     */
    private final List<LivingEntity> lifted = new ArrayList<>();
    // Vision.
    private final List<EchoEntity> phantoms = new ArrayList<>();
    /**
     * Station indices in the shuffled order in which lunges are made during the vision.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * visionT is -1 when no vision runs; realSlot is the station the boss occupies; nextLunge
     * indexes into order.
     */
    private int visionT = -1, realSlot, nextLunge;
    /** Players present when the awakening began. */
    private List<ServerPlayer> watchers = List.of();
    /**
     * Failed hand-off attempts; handOff() gives up on the sixth.
     */
    private int handoffTries;
    /** Preferred hurl target while the shield is up. */
    @Nullable private LivingEntity hurlAt;
    /**
     * Phantom count, recomputed on every vision tick up to tick 10 and then fixed for the rest of
     * that vision.
     */
    private int visionN = 4;
    /**
     * Radians added to every station angle, growing by 0.012 per vision tick so the ring turns.
     */
    private float visionAngle;
    /**
     * Once set, tick() does nothing but hold the boss in place.
     */
    private boolean closing;
    /**
     * Set by the pincer response so that phaseStep() follows the phase with a lance instead of a
     * strike; recover() and phaseStep() clear it.
     */
    private boolean escaping;
    /**
     * Up to two floor points, one per player, filled when a split group triggers the well.
     */
    private final List<Vec3> twin = new ArrayList<>();

    AscendedBrain(AscendedUltronEntity boss, UltronArena arena, boolean fullIntro) {
        this.boss = boss;
        this.arena = arena;
        this.fullIntro = fullIntro;
    }

    /**
     * Phase two and any later phase count as phase two.
     */
    private boolean two() {
        return boss.phase() >= 2;
    }

    // -- Contract ------------------------------------------------------- //

    @Override
    public float floor() {
        // Returns 0.75 in phase one and 0.5 from phase two on.
        return two() ? 0.5F : 0.75F;
    }

    @Override
    public boolean untouchable() {
        // True while any of the opening descent, the awakening or the transition is running.
        return intro >= 0 || awakenT >= 0 || transT >= 0;
    }

    @Override
    public float vulnerability() {
        // Staggered, landing a dive, or throwing a single mass: he takes extra damage.
        int a = boss.action();
        // Because && binds tighter than ||, the hurls check applies only to the throw. For
        // example, a stagger gives 1.5, a landing 1.2, the last or only throw of a hurl (hurls ==
        // 0) 1.2, and the first of a double throw 1.0.
        return a == AscendedUltronEntity.A_STAGGER ? 1.5F
                : a == AscendedUltronEntity.A_LAND || a == AscendedUltronEntity.A_TK_THROW && hurls == 0 ? 1.2F : 1.0F;
    }

    @Override
    public String barKey() {
        // Appends the phase name to a translation key for the boss bar.
        return "boss.melmelix.ultron_ascended." + (two() ? "sovereign" : "ascendant");
    }

    /**
     * Maps health fraction f to (f - 0.5) / 0.5: full health gives 1, three quarters gives 0.5 and
     * half gives 0. No clamp is applied here.
     */
    @Override
    public float barProgress() {
        // Maps the upper half of his health onto the full bar.
        return (boss.getHealth() / boss.getMaxHealth() - 0.5F) / 0.5F;
    }

    @Override
    public void threshold(ServerLevel level) {
        // In phase one the transition starts. In phase two the awakening starts unless it is
        // already running. Both paths then end any vision, switch the beam off and clear flag 1.
        if (!two()) transT = 0; else if (awakenT < 0) awakenT = 0;
        endVision(level, false);
        boss.beam(0, 0, 0, 0);
        boss.flag(1, false);
    }

    @Override
    public boolean slay(ServerLevel level) {
        // A killing blow drops him to half health and starts the awakening instead.
        if (intro >= 0 || awakenT >= 0) return false;
        // Refused (false) during the descent or the awakening, but not during the transition.
        // Health is set to half before the phase change, so threshold() sees phase two and starts
        // the awakening.
        boss.setHealthScripted(boss.getMaxHealth() * 0.5F);
        boss.phase(2);
        threshold(level);
        // Forces the awakening on and cancels the transition if threshold() did not start it.
        if (awakenT < 0) { awakenT = 0; transT = -1; }
        return true;
    }

    @Override
    public void struck(ServerLevel level, DamageSource src, float amount) {
        // A player's hit during the vision breaks it.
        if (visionT >= 0 && src.getEntity() instanceof Player) {
            revealed++;
            endVision(level, true);
            boss.say("vision_broken", 40);
            boss.act(AscendedUltronEntity.A_STAGGER);
            boss.flag(1, false);
            return;
        }
        // A heavy hit may make him flinch while idle.
        if (amount > boss.getMaxHealth() * 0.02F && boss.action() == AscendedUltronEntity.A_IDLE
                && boss.getRandom().nextInt(3) == 0) boss.act(AscendedUltronEntity.A_FLINCH);
    }

    @Override
    public void phantomBroken(EchoEntity phantom, Player by) {
        // A broken phantom keeps its place in the list: vision() maps stations to list indices
        // and skips removed phantoms, so removing it would shift every later slot.
    }

    @Override
    public void stop(ServerLevel level) {
        // Ends any vision, then resets the music and vision overlay on every fighter and switches
        // every conduit's overload off.
        endVision(level, false);
        for (ServerPlayer p : boss.fighters()) {
            AscNet.send(p, new AscNet.Music(0));
            AscNet.send(p, new AscNet.Vision(0, 0));
        }
        // Cool every conduit down.
        for (int i = 0; i < arena.conduits().size(); i++) arena.overload(level, i, false);
    }

    // -- Tick ----------------------------------------------------------- //

    @Override
    public void tick(ServerLevel level) {
        // The branches are ordered, and each one that runs returns, so at most one scripted
        // sequence advances per tick and no cooldown counts down while one runs.
        if (closing) {
            boss.hold();
            return;
        }
        if (intro >= 0) {
            intro(level);
            return;
        }
        if (awakenT >= 0) {
            awaken(level);
            return;
        }
        if (transT >= 0) {
            transition(level);
            return;
        }
        // While the shield is up it is re-aimed at the main threat's current position every tick.
        if (shieldT > 0) {
            ServerPlayer main = boss.group.mainThreat();
            if (main != null) boss.shield(true, main.position());
        }
        // The pre-decrement runs only while shieldT is positive, so the timer stops at 0. On the
        // tick it reaches 0, hurlAt is dropped, flag 32 cleared and every warded mass released.
        if (shieldT > 0 && --shieldT == 0) {
            hurlAt = null;
            boss.flag(32, false);
            // The shield drops: release the warded masses.
            for (TkMass m : boss.helpers(TkMass.class)) m.ward(false);
        }
        // These counters keep falling below zero between uses; every check reads them as <= 0.
        // They also count down during the vision, because this point is reached before the vision
        // branch.
        echoCd--;
        visionCd--;
        wellCd--;
        pulseCd--;
        diveCd--;
        barrageCd--;
        massCd--;
        LivingEntity t = boss.target();
        // With no target he drifts 5 blocks above the centre and idles; the fight aborts on the
        // 201st consecutive empty tick.
        if (t == null) {
            boss.glide(boss.centre.add(0, 5, 0), 0.2, 0.1);
            if (boss.action() != AscendedUltronEntity.A_IDLE) boss.act(AscendedUltronEntity.A_IDLE);
            if (++lonely > 200) AscendedBoss.abort(level);
            return;
        }
        lonely = 0;
        // Announces a newly learned adaptation with both a spoken line and a system message built
        // from the same key.
        if (boss.adapt.justLearned()) {
            boss.say("adapt_" + boss.adapt.key(), 50);
            boss.sys("adapt." + boss.adapt.key(), 70, 0xFFD35A);
        }
        // Mass upkeep runs before the vision branch, so masses keep being replenished during a
        // vision.
        masses(level);
        // While a vision runs it replaces the move state machine completely.
        if (visionT >= 0) {
            vision(level, t);
            return;
        }
        moves(level, t);
    }

    // -- Openings ------------------------------------------------------- //

    private void intro(ServerLevel level) {
        // The intro field starts at its default of 0, so the descent runs from the brain's first
        // tick; t is the tick index before the increment.
        int t = intro++;
        List<ServerPlayer> ps = boss.fighters();
        // The hover point is 3.5 blocks above the arena's boss spawn, passed through
        // boss.inside().
        Vec3 hoverAt = boss.inside(arena.bossSpawn().add(0, 3.5, 0));
        int len = fullIntro ? 150 : 50;
        if (t == 0) {
            introFrom = boss.position();
            boss.act(AscendedUltronEntity.A_INTRO);
            boss.music(1);
            boss.sound(AscendedRegistry.DESCEND, 3, 1);
            boss.fx(12, introFrom.add(0, 8, 0), boss.onFloor(hoverAt),
                    2.2F, len, 0);
            if (fullIntro) {
                // Players are held 10 ticks longer than the descent, and the release at the end
                // frees them first.
                for (ServerPlayer p : ps) Cutscenes.hold(p, len + 10);
                Vec3 c = boss.centre;
                Vec3 low = c.add(4, 1.2, 6);
                SceneCam.play(ps, new SceneCam.Path(List.of(
                        key(low, introFrom, 0), key(low.add(0, 0.6, 0), hoverAt.add(0, 2, 0), 90)), -1, true, true));
            } else {
                boss.say("return", 50);
            }
        }
        // Smoothstep descent onto the hover point.
        double u = Mth.clamp(t / (len * 0.6), 0, 1);
        double eased = u * u * (3 - 2 * u);
        // Velocity is zeroed and the position set directly each tick, so movement cannot pull him
        // off the scripted path.
        boss.setDeltaMovement(Vec3.ZERO);
        boss.setPos(introFrom.lerp(hoverAt, eased));
        // Faces the first fighter in the list, if any.
        LivingEntity first = ps.isEmpty() ? null : ps.get(0);
        if (first != null) boss.face(first.position(), 3);
        // Masses rise around him during the descent.
        int lifts = fullIntro ? 6 : 4;
        int every = fullIntro ? 9 : 6;
        if (t >= 16 && (t - 16) % every == 0 && (t - 16) / every < lifts) {
            liftOne(level, (t - 16) / every, lifts, 1 + boss.getRandom().nextInt(3));
            boss.sound(AscendedRegistry.TK_LIFT, 2, 0.7F + boss.getRandom().nextFloat() * 0.3F);
        }
        if (fullIntro) {
            // Tick 52 switches to a wide shot and plays the first intro line.
            if (t == 52) {
                Vec3 c = boss.centre;
                Vec3 wide = c.add(-boss.radius * 0.6, 7, boss.radius * 0.5);
                SceneCam.play(ps, new SceneCam.Path(List.of(
                        key(wide, c.add(0, 4, 0), 0), key(wide.add(4, 2, -3), hoverAt, 42)), -1, true, true));
                boss.say("intro1", 60);
            }
            // Tick 96 frames a close shot from in front of the hover point, toward the first
            // player, with a perpendicular side offset.
            if (t == 96) {
                boss.act(AscendedUltronEntity.A_BEHOLD);
                Vec3 f = first == null ? boss.forward() : first.position().subtract(hoverAt).multiply(1, 0, 1).normalize();
                Vec3 side = new Vec3(-f.z, 0, f.x);
                Vec3 eyeA = hoverAt.add(f.scale(4)).add(side.scale(1.4)).add(0, 1.6, 0);
                Vec3 eyeB = hoverAt.add(f.scale(3)).add(side.scale(0.6)).add(0, 2.3, 0);
                SceneCam.play(ps, new SceneCam.Path(List.of(
                        key(eyeA, hoverAt.add(0, 2.3, 0), 0), key(eyeB, hoverAt.add(0, 2.4, 0), 50)), -1, true, true));
                boss.say("intro2", 60);
                boss.sys("ascendant", 70, 0xFFD35A);
            }
        }
        // Ending sets intro to -1, which returns tick() to normal play, and gives a 30-tick
        // cooldown before the first move.
        if (t >= len) {
            if (fullIntro) for (ServerPlayer p : ps) { SceneCam.stop(p); Cutscenes.release(p); }
            intro = -1;
            boss.act(AscendedUltronEntity.A_IDLE);
            cooldown = 30;
        }
    }

    /**
     * Builds a camera key that looks from one point toward another. The yaw is offset by -90 so
     * that looking along +Z gives 0: for d = (0, 0, 1), atan2 gives 90 and the yaw is 0. Looking
     * upward yields a negative pitch.
     */
    static SceneCam.Key key(Vec3 from, Vec3 to, int ticks) {
        Vec3 d = to.subtract(from);
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90;
        float pitch = (float) (-Mth.atan2(d.y, Math.hypot(d.x, d.z)) * Mth.RAD_TO_DEG);
        return new SceneCam.Key(from, yaw, pitch, ticks);
    }

    /** Lift one mass at slot i of an n-slot ring around the arena. */
    private TkMass liftOne(ServerLevel level, int i, int n, int size) {
        // Slots are spread evenly around the ring, each shifted by up to 0.5 rad: with n = 6 and i
        // = 2 the angle is 120° plus up to about 29°. The radius is 45–80% of the arena radius and
        // the hover height is 4–10 blocks above the floor.
        double ang = i * Math.PI * 2 / n + boss.getRandom().nextDouble() * 0.5;
        double r = boss.radius * (0.45 + boss.getRandom().nextDouble() * 0.35);
        Vec3 at = boss.centre.add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
        Vec3 hover = new Vec3(at.x, boss.floorY + 4 + boss.getRandom().nextDouble() * 6, at.z);
        return TkMass.lift(level, boss, at, hover, size);
    }

    /** Keep enough usable masses in the field. */
    private void masses(ServerLevel level) {
        // Free masses and warded masses both count as usable. At most one mass is lifted per call,
        // at a random slot of an eight-slot ring, after which massCd waits 60 ticks in phase two
        // or 90 in phase one.
        int want = two() ? 7 : 5;
        int free = 0;
        for (TkMass m : boss.helpers(TkMass.class)) if (m.free() || m.stage() == TkMass.WARD) free++;
        if (free < want && massCd <= 0) {
            liftOne(level, boss.getRandom().nextInt(8), 8, 1 + boss.getRandom().nextInt(3));
            boss.sound(AscendedRegistry.TK_LIFT, 1.4F, 0.8F + boss.getRandom().nextFloat() * 0.3F);
            massCd = two() ? 60 : 90;
        }
    }

    private void transition(ServerLevel level) {
        // Sequence: on tick 0 he announces phase two and clears his helpers, on ticks 10–34 masses
        // are lifted, on tick 30 the phase switches, and on tick 60 the transition ends.
        int t = transT++;
        boss.hold();
        if (t == 0) {
            boss.act(AscendedUltronEntity.A_BEHOLD);
            boss.say("p2", 70);
            boss.sound(AscendedRegistry.CROWN, 2.5F, 0.8F);
            boss.fx(4, boss.chest(), Vec3.ZERO, 14, 30, 0);
            // Existing helpers are cleared before the new ring is lifted.
            boss.clearHelpers(true);
            for (ServerPlayer p : boss.fighters()) ScreenFx.flash(p, 0xFFE9A0, 8);
        }
        // Lift a ring of heavy masses during the transition.
        if (t >= 10 && t < 40 && t % 6 == 4) {
            liftOne(level, t / 6, 5, 3);
            boss.sound(AscendedRegistry.TK_LIFT, 2, 0.6F);
        }
        // From this tick on, two() is true, so phase-dependent values change for the rest of the
        // transition.
        if (t == 30) {
            boss.phase(2);
            boss.sys("sovereign", 70, 0xFFD35A);
        }
        if (t >= 60) {
            transT = -1;
            boss.act(AscendedUltronEntity.A_IDLE);
            cooldown = 10;
        }
    }

    // -- Moves ---------------------------------------------------------- //

    private void moves(ServerLevel level, LivingEntity t) {
        // The current action selects the handler, so each move continues purely from boss.action()
        // and actionTicks().
        int a = boss.action();
        double d = boss.distanceTo(t);
        switch (a) {
            case AscendedUltronEntity.A_GLIDE, AscendedUltronEntity.A_STRIKE_WIND,
                    AscendedUltronEntity.A_STRIKE_A, AscendedUltronEntity.A_STRIKE_B,
                    AscendedUltronEntity.A_STRIKE_C -> combo(level, t);
            case AscendedUltronEntity.A_STAGGER -> {
                boss.hold();
                // A stagger holds him for 30 action ticks before recovering.
                if (boss.actionTicks() >= 30) recover(20);
            }
            case AscendedUltronEntity.A_FLINCH -> {
                boss.hold();
                if (boss.actionTicks() >= 10) boss.act(AscendedUltronEntity.A_IDLE);
            }
            case AscendedUltronEntity.A_LANCE_WIND, AscendedUltronEntity.A_LANCE -> lance(level, t);
            case AscendedUltronEntity.A_TK_RAISE, AscendedUltronEntity.A_TK_HOLD,
                    AscendedUltronEntity.A_TK_THROW -> hurl(level, t);
            case AscendedUltronEntity.A_SPLIT -> split(level, t);
            // Vision ticks are run by vision() from tick(), not from here.
            case AscendedUltronEntity.A_VISION -> { }
            case AscendedUltronEntity.A_PHASE -> phaseStep(level, t);
            case AscendedUltronEntity.A_WELL -> well(level, t);
            case AscendedUltronEntity.A_PULSE_WIND, AscendedUltronEntity.A_PULSE -> pulse(level, t);
            case AscendedUltronEntity.A_DIVE_WIND, AscendedUltronEntity.A_DIVE,
                    AscendedUltronEntity.A_LAND -> dive(level, t);
            case AscendedUltronEntity.A_CLASH_WIN -> {
                boss.hold();
                if (boss.actionTicks() >= 16) recover(18);
            }
            case AscendedUltronEntity.A_CLASH_REEL -> {
                // While reeling, his velocity loses 15% per tick.
                boss.setDeltaMovement(boss.getDeltaMovement().scale(0.85));
                if (boss.actionTicks() >= 36) recover(14);
            }
            // Idle, drift and any unlisted action fall through to roaming, and a move is chosen
            // when the cooldown runs out.
            default -> {
                roam(t, d);
                if (--cooldown <= 0) choose(level, t, d);
            }
        }
    }

    /** Hover at range around the target, strafing from side to side. */
    private void roam(LivingEntity t, double d) {
        // The preferred range is 9 blocks in phase two and 11 in phase one.
        double want = two() ? 9 : 11;
        Vec3 from = t.position().subtract(boss.position()).multiply(1, 0, 1);
        from = from.lengthSqr() < 1.0E-4 ? boss.forward() : from.normalize();
        // The strafe side flips with the sign of sin(tickCount * 0.013), whose period is about 483
        // ticks, so he changes sides roughly every 242 ticks.
        Vec3 side = new Vec3(-from.z, 0, from.x).scale(Math.sin(boss.tickCount * 0.013) > 0 ? 1 : -1);
        Vec3 goal = t.position().subtract(from.scale(want)).add(side.scale(4));
        // The goal height bobs 1.5 blocks around 3.5 above the floor and is kept inside the arena.
        goal = boss.inside(new Vec3(goal.x, boss.floorY + 3.5 + Math.sin(boss.tickCount * 0.04) * 1.5, goal.z));
        boss.glide(goal, two() ? 0.42 : 0.34, 0.06);
        boss.face(t.position().add(0, 1, 0), 8);
        Vec3 v = boss.getDeltaMovement();
        // Lateral speed is measured along the same perpendicular used for strafing. Above 0.12
        // either way it picks the matching drift animation; otherwise he idles.
        double lat = v.dot(new Vec3(-from.z, 0, from.x));
        int drift = lat > 0.12 ? AscendedUltronEntity.A_DRIFT_L
                : lat < -0.12 ? AscendedUltronEntity.A_DRIFT_R : AscendedUltronEntity.A_IDLE;
        if (boss.action() != drift) boss.act(drift);
    }

    /**
     * Tries to open a clash. Cause 2 uses the given target directly and has a
     * longer reach; other causes let the clash pick its opponent.
     */
    private boolean tryClash(ServerLevel level, LivingEntity t, int cause, float chance) {
        // Fails unless the clash is ready and the roll passes; with chance 1 the roll never fails,
        // because nextFloat() is below 1.
        if (!boss.clash.ready() || boss.getRandom().nextFloat() > chance) return false;
        LivingEntity who = cause == 2 ? t : boss.clash.pickFor(t);
        // Cause 2 allows 30 blocks. Other causes allow 8 plus twice the boss scale, for example 10
        // at scale 1.
        if (who == null || who.distanceTo(boss) > (cause == 2 ? 30F : 8F + 2 * boss.getScale())) return false;
        return boss.clash.begin(level, who, cause);
    }


    private void recover(int cd) {
        // A mass still being held is dropped so it does not hang in the air once the move is
        // abandoned.
        if (held != null && !held.isRemoved() && held.stage() == TkMass.HELD) held.fall();
        held = null;
        boss.act(AscendedUltronEntity.A_IDLE);
        // Example: cd 30 in phase two at tempo 1 gives 21 plus 0–9 random ticks.
        cooldown = (int) (cd * (two() ? 0.7F : 1) * boss.tempo()) + boss.getRandom().nextInt(10);
        escaping = false;
        boss.flag(1, false);
    }

    private void choose(ServerLevel level, LivingEntity t, double d) {
        // Group tactics come first when several players fight him.
        if (boss.group.size() >= 2) {
            if (boss.group.focusFire() || boss.group.surrounded()) {
                boss.say("focus", 40);
                begin(M_PULSE, t);
                return;
            }
            // begin() sets phaseTo to a point behind the target, so the escape point must be
            // assigned after it to override that.
            if (boss.group.pincer()) { begin(M_PHASE, t); escaping = true; phaseTo = boss.group.escape(); return; }
            // twin is filled after begin() and holds at most the first two players' floor spots.
            if (boss.group.split() && wellCd <= 0) {
                begin(M_WELL, t);
                twin.clear();
                for (ServerPlayer p : boss.group.players()) if (twin.size() < 2) twin.add(boss.onFloor(p.position()));
                return;
            }
            ServerPlayer main = boss.group.mainThreat();
            // Only when the main threat is more than 9 blocks away, no shield is up, and on one
            // roll in three.
            if (main != null && main.distanceTo(boss) > 9 && shieldT <= 0 && boss.getRandom().nextInt(3) == 0) {
                ward(level);
                // Shield against the main threat, hurl at someone else.
                List<ServerPlayer> rest = boss.group.others(main);
                // The hurl goes at the first other player; hurl() falls back to the target if that
                // player is no longer valid.
                hurlAt = rest.isEmpty() ? null : rest.get(0);
                begin(M_HURL, hurlAt != null ? hurlAt : t);
                return;
            }
        }
        // A non-zero adaptation counter replaces random choice for this pick and is marked used. 5
        // and any other unlisted value fall to the barrage.
        int c = boss.adapt.counter();
        if (c != 0) {
            boss.adapt.used();
            switch (c) {
                case 1 -> begin(M_PHASE, t);
                case 2 -> {
                    ward(level);
                    begin(M_LANCE, t);
                }
                case 3 -> {
                    begin(M_LANCE, t);
                    boss.say("counter_beam", 40);
                }
                case 4 -> begin(M_WELL, t);
                case 6 -> begin(M_COMBO, t);
                case 7 -> begin(d < 8 ? M_PHASE : M_HURL, t);
                case 8 -> begin(M_PULSE, t);
                default -> begin(M_BARRAGE, t);
            }
            return;
        }
        // Weights depend on distance bands: under 5.5 blocks, under 15, or farther. Cooldown-gated
        // moves weigh 0 until their cooldown reaches 0.
        int[] w = new int[10];
        if (d < 5.5) {
            w[M_COMBO] = 40;
            w[M_PHASE] = 12;
            w[M_PULSE] = pulseCd <= 0 ? 22 : 0;
            w[M_WELL] = wellCd <= 0 ? 10 : 0;
        } else if (d < 15) {
            w[M_COMBO] = 18;
            w[M_HURL] = 26;
            w[M_LANCE] = 20;
            w[M_WELL] = wellCd <= 0 ? 16 : 0;
            w[M_PULSE] = pulseCd <= 0 ? 10 : 0;
        } else {
            w[M_LANCE] = 30;
            w[M_HURL] = 30;
            w[M_COMBO] = 16;
        }
        w[M_ECHO] = echoCd <= 0 ? 30 : 0;
        w[M_VISION] = visionCd <= 0 ? 34 : 0;
        if (two()) {
            w[M_BARRAGE] = barrageCd <= 0 ? 22 : 0;
            w[M_DIVE] = diveCd <= 0 && d > 6 ? 22 : 0;
        }
        // Example at 10 blocks in phase one with every cooldown ready and the last move a hurl:
        // combo 18, hurl 26 / 4 = 6, lance 20, well 16, pulse 10, echo 30 and vision 34 sum to
        // 134.
        if (lastMove >= 0) w[lastMove] /= 4;
        int sum = 0;
        for (int x : w) sum += x;
        // If every weight is 0 the lance is the fallback.
        if (sum <= 0) {
            begin(M_LANCE, t);
            return;
        }
        // A cumulative walk: r in [0, sum) lands in move i when subtracting weights 0..i first
        // makes it negative. With the sum of 134 above, r = 20 skips combo (20 - 18 = 2) and lands
        // on hurl.
        int r = boss.getRandom().nextInt(sum);
        for (int i = 0; i < w.length; i++) {
            if ((r -= w[i]) < 0) {
                begin(i, t);
                return;
            }
        }
    }

    private void begin(int move, LivingEntity t) {
        // Flag 1 is cleared for every move; only the phase move sets it again.
        lastMove = move;
        boss.flag(1, false);
        switch (move) {
            case M_COMBO -> {
                combo = 0;
                boss.act(AscendedUltronEntity.A_GLIDE);
            }
            case M_LANCE -> {
                boss.act(AscendedUltronEntity.A_LANCE_WIND);
                // The initial aim is from the brow to one block above the target's feet; lance()
                // then eases toward the updated aim from here.
                Vec3 dir = t.position().add(0, 1, 0).subtract(boss.brow());
                lanceYaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90;
                lancePitch = (float) (-Mth.atan2(dir.y, Math.hypot(dir.x, dir.z)) * Mth.RAD_TO_DEG);
                boss.sound(AscendedRegistry.MIND_CHARGE, 2.2F, 1);
            }
            case M_HURL -> {
                // Phase two may follow up with a second throw.
                hurls = two() && boss.getRandom().nextBoolean() ? 1 : 0;
                boss.act(AscendedUltronEntity.A_TK_RAISE);
            }
            case M_BARRAGE -> {
                barrageCd = 420;
                // hurl() tests hurls < 0 before anything else to route into barrage(), and
                // barrage() sets it back to 0 when it ends.
                hurls = -1; // -1 = barrage mode marker
                boss.act(AscendedUltronEntity.A_TK_HOLD);
                boss.say("barrage", 40);
            }
            case M_WELL -> {
                wellCd = 200;
                boss.act(AscendedUltronEntity.A_WELL);
            }
            case M_PULSE -> {
                pulseCd = 180;
                boss.act(AscendedUltronEntity.A_PULSE_WIND);
                boss.sound(AscendedRegistry.PULSE_CHARGE, 2.2F, 1);
            }
            case M_ECHO -> {
                echoCd = two() ? 420 : 540;
                boss.act(AscendedUltronEntity.A_SPLIT);
                boss.say("legion", 40);
            }
            case M_VISION -> {
                visionCd = two() ? 560 : 700;
                beginVision(t);
            }
            case M_PHASE -> {
                boss.act(AscendedUltronEntity.A_PHASE);
                Vec3 through = t.position().subtract(boss.position()).multiply(1, 0, 1);
                through = through.lengthSqr() < 1.0E-4 ? boss.forward() : through.normalize();
                // The destination is 3.2 blocks past the target on the far side, raised one block
                // and kept inside the arena; a target on top of him makes him pass along his own
                // forward vector.
                phaseTo = boss.inside(t.position().add(through.scale(3.2)).add(0, 1, 0));
                // Flag 1 stays set for the phase; phaseStep() and recover() clear it.
                boss.flag(1, true);
                boss.sound(AscendedRegistry.PHASE, 2, 1);
            }
            case M_DIVE -> {
                diveCd = 360;
                boss.act(AscendedUltronEntity.A_DIVE_WIND);
                boss.sound(AscendedRegistry.DIVE, 2.4F, 0.8F);
            }
            default -> recover(10);
        }
    }

    // -- The mind-beam: sweeping, slowing -------------------------------- //

    private void lance(ServerLevel level, LivingEntity t) {
        int a = boss.action();
        int k = boss.actionTicks();
        // The aim is recomputed every tick; the stored lanceYaw and lancePitch then chase it at a
        // limited rate, so a moving target can slip out of the beam.
        Vec3 dir = t.position().add(0, 1, 0).subtract(boss.brow());
        float wantYaw = (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90;
        float wantPitch = (float) (-Mth.atan2(dir.y, Math.hypot(dir.x, dir.z)) * Mth.RAD_TO_DEG);
        boss.hold();
        if (a == AscendedUltronEntity.A_LANCE_WIND) {
            // Charge: track the target so the beam is aimed.
            lanceYaw = Mth.approachDegrees(lanceYaw, wantYaw, 8);
            lancePitch = Mth.approach(lancePitch, wantPitch, 6);
            boss.face(t.position(), 10);
            boss.beam(1, 0, lanceYaw, lancePitch);
            if (k >= 24) {
                // A beam-using player may turn the charge into a clash.
                Player beamer = boss.adapt.module().beamer(level);
                // A beam-using player may answer the charge with a clash; if it begins, the beam
                // never fires.
                if (beamer != null && tryClash(level, beamer, 2, 1)) return;
                boss.act(AscendedUltronEntity.A_LANCE);
                boss.beam(1, 1, lanceYaw, lancePitch);
                boss.sound(AscendedRegistry.MIND_BEAM, 2.6F, 1);
            }
            return;
        }
        // Firing: the beam tracks slowly.
        float turn = two() ? 3.2F : 2.5F;
        lanceYaw = Mth.approachDegrees(lanceYaw, wantYaw, turn);
        lancePitch = Mth.approach(lancePitch, wantPitch, turn);
        boss.beam(1, 1, lanceYaw, lancePitch);
        boss.face(boss.position().add(Vec3.directionFromRotation(0, lanceYaw)), 6);
        // Drift-sweep with the aim.
        Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize().scale(0.08);
        boss.setDeltaMovement(boss.getDeltaMovement().add(side).scale(0.8));
        // Hits and end particles happen on every eighth action tick rather than every tick.
        if (k % 8 == 0) {
            Vec3 bd = Vec3.directionFromRotation(lancePitch, lanceYaw);
            boss.beamHit(boss.brow(), bd, 48, 0.55, 7, new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0));
            Vec3 end = boss.rayEnd(boss.brow(), bd, 48);
            level.sendParticles(AscendedUltronEntity.GOLD, end.x, end.y, end.z, 6, 0.2, 0.2, 0.2, 0.05);
        }
        // Firing lasts until action tick 40 in phase one or 50 in phase two.
        if (k >= (two() ? 50 : 40)) recover(28);
    }

    // -- The free lift: masses gathered, aimed, cast -------------------- //

    private void hurl(ServerLevel level, LivingEntity t) {
        int a = boss.action();
        int k = boss.actionTicks();
        boss.hold();
        boss.face(t.position(), 8);
        // Masses are held 2.6 blocks above the palm.
        Vec3 over = boss.palm().add(0, 2.6, 0);
        if (hurls < 0) {
            barrage(level, t, k);
            return;
        }
        if (a == AscendedUltronEntity.A_TK_RAISE) {
            if (k == 1) {
                // The nearest usable mass is taken on the first raise tick. If none exists, a
                // size-2 mass is lifted from the floor 3 blocks ahead.
                held = nearestFree();
                if (held == null) held = TkMass.lift(level, boss, boss.onFloor(boss.position().add(boss.forward().scale(3))), over, 2);
                boss.sound(AscendedRegistry.TK_LIFT, 2, 0.9F);
            }
            if (held != null) held.hold(over);
            if (k >= 16) {
                boss.act(AscendedUltronEntity.A_TK_HOLD);
                LivingEntity at = hurlAt != null && AscendedUltronEntity.valid(hurlAt) ? hurlAt : t;
                // The aim leads the target by ten ticks of its current velocity: a target moving
                // 0.2 blocks per tick is aimed 2 blocks ahead. The spot is then clamped into the
                // arena and dropped to the floor.
                spot = at.position().add(at.getDeltaMovement().scale(10));
                spot = boss.onFloor(boss.inside(spot));
                if (held != null) boss.fx(2, held.position(), spot, held.bulk() * 0.5F + 0.6F, 18, 0);
            }
        } else if (a == AscendedUltronEntity.A_TK_HOLD) {
            if (held != null) held.hold(over);
            // Hold over the predicted spot for a varying beat, then throw.
            int wait = 10 + (boss.tickCount * 7) % 14;
            if (k >= wait) boss.act(AscendedUltronEntity.A_TK_THROW);
        } else { // throw
            // The fling happens once, on throw tick 3, at speed 1.5 toward a point 0.6 above the
            // spot; the second fling argument grows with bulk, e.g. 16 for bulk 2. Clearing held
            // keeps recover() from dropping the flung mass.
            if (k == 3 && held != null && !held.isRemoved()) {
                Vec3 to = spot.add(0, 0.6, 0);
                Vec3 v = to.subtract(held.position()).normalize().scale(1.5);
                held.fling(v, 12 + 2 * held.bulk());
                boss.sound(AscendedRegistry.TK_THROW, 2.4F, 0.9F);
                held = null;
            }
            if (k >= 14) {
                // A pending extra throw restarts the raise, which picks a fresh mass on its tick
                // 1.
                if (hurls > 0) {
                    hurls--;
                    boss.act(AscendedUltronEntity.A_TK_RAISE);
                } else {
                    recover(26);
                }
            }
        }
    }

    /** Masses and landing spots of the current barrage. */
    private List<TkMass> barrageList = new ArrayList<>();
    /**
     * Indexed in parallel with barrageList: the spot at index i belongs to the mass at index i.
     */
    private final List<Vec3> barrageSpots = new ArrayList<>();

    private void barrage(ServerLevel level, LivingEntity t, int k) {
        // On the first tick every free or warded mass is enlisted. The first mass's spot is
        // exactly under the target and the others lie 1.5–5 blocks around it, each warning lasting
        // 7 ticks longer than the one before.
        if (k == 1) {
            List<TkMass> ms = new ArrayList<>();
            for (TkMass m : boss.helpers(TkMass.class)) if (m.free() || m.stage() == TkMass.WARD) ms.add(m);
            boss.sound(AscendedRegistry.TK_LIFT, 2.6F, 0.6F);
            lifted.clear();
            barrageList = ms;
            barrageSpots.clear();
            for (int i = 0; i < ms.size(); i++) {
                double ang = boss.getRandom().nextDouble() * Math.PI * 2;
                double r = i == 0 ? 0 : 1.5 + boss.getRandom().nextDouble() * 3.5;
                Vec3 s = boss.onFloor(boss.inside(t.position().add(Math.cos(ang) * r, 0, Math.sin(ang) * r)));
                barrageSpots.add(s);
                boss.fx(1, s, Vec3.ZERO, ms.get(i).bulk() * 0.5F + 2, 20 + i * 7, 1);
            }
        }
        // Each mass rises until its turn, then is flung at its own spot.
        for (int i = 0; i < barrageList.size(); i++) {
            TkMass m = barrageList.get(i);
            if (m.isRemoved() || i >= barrageSpots.size()) continue;
            // Mass i is flung on tick 8 + 7i (8, 15, 22, ...) and until then rises 0.05 blocks per
            // tick.
            int at = 20 + i * 7 - 12; // flung 12 ticks before its warning ends
            if (k < at) m.hold(m.position().add(0, 0.05, 0));
            else if (k == at) {
                Vec3 v = barrageSpots.get(i).add(0, 0.4, 0).subtract(m.position()).normalize().scale(1.4);
                m.fling(v, 13);
                boss.sound(AscendedRegistry.TK_THROW, 1.6F, 0.8F + i * 0.05F);
            }
        }
        // The barrage ends 10 ticks after the last warning: with five masses at tick 65, and with
        // none at tick 30. hurls returns to 0 so the next hurl is not routed here.
        if (k >= 20 + barrageList.size() * 7 + 10) { hurls = 0; recover(30); }
    }

    /**
     * Returns the free or warded mass nearest the boss by squared distance, or null when there is
     * none.
     */
    @Nullable
    private TkMass nearestFree() {
        TkMass best = null;
        double bd = Double.MAX_VALUE;
        for (TkMass m : boss.helpers(TkMass.class)) {
            if (!m.free() && m.stage() != TkMass.WARD) continue;
            double d = m.distanceToSqr(boss);
            if (d < bd) { bd = d; best = m; }
        }
        return best;
    }

    /** Raises the kinetic shield for 150 ticks. */
    private void ward(ServerLevel level) {
        // The shield lasts 150 ticks, counted down in tick(). It faces the main threat, or a point
        // just ahead of him when there is none.
        shieldT = 150;
        ServerPlayer main = boss.group.mainThreat();
        boss.shield(true, main != null ? main.position() : boss.position().add(boss.forward()));
        boss.say("ward", 40);
        boss.sound(AscendedRegistry.TK_LIFT, 2.2F, 1.3F);
        // Ward up to four free masses.
        int n = 0;
        // n increments only when the mass is free, because && short-circuits, so exactly the first
        // four free masses are warded.
        for (TkMass m : boss.helpers(TkMass.class)) if (m.free() && n++ < 4) m.ward(true);
    }

    // -- Signatures ------------------------------------------------------ //

    /** Splits off echoes that fan out in front of him. */
    private void split(ServerLevel level, LivingEntity t) {
        int k = boss.actionTicks();
        boss.hold();
        boss.face(t.position(), 6);
        if (k == 10) {
            // Three echoes in phase one or five in phase two, plus extra units for larger groups.
            int n = (two() ? 5 : 3) + GroupTactics.units(boss.groupSize()); // more echoes for larger groups
            List<ServerPlayer> rest = boss.group.others(t);
            boss.sound(AscendedRegistry.ECHO_SPLIT, 2.6F, 1);
            boss.fx(4, boss.chest(), Vec3.ZERO, 4, 14, 0);
            for (int i = 0; i < n; i++) {
                // Echoes fan out at 0.9 rad intervals centred on his yaw: with n = 3 the offsets
                // are -0.9, 0 and 0.9. The -sin/cos pair matches Minecraft's yaw, where 0 faces
                // +Z.
                double ang = Math.toRadians(boss.getYRot()) + (i - (n - 1) / 2.0) * 0.9;
                Vec3 at = boss.position().add(-Math.sin(ang) * 1.2, 0.2, Math.cos(ang) * 1.2);
                EchoEntity ec = EchoEntity.spawn(level, boss, at, 0, 360);
                if (ec != null) {
                    ec.setDeltaMovement(new Vec3(-Math.sin(ang), 0.15, Math.cos(ang)).scale(0.8));
                    // Odd echoes go after the other players.
                    if (!rest.isEmpty() && i % 2 == 1) ec.assign(rest.get((i / 2) % rest.size()));
                }
            }
        }
        // The split move recovers at action tick 24, whether or not echoes spawned.
        if (k >= 24) recover(24);
    }

    /** Phases to phaseTo, then lances when escaping or sweeps otherwise. */
    private void phaseStep(ServerLevel level, LivingEntity t) {
        int k = boss.actionTicks();
        Vec3 to = phaseTo;
        // Each tick, velocity is set to 30% of the remaining offset, so he slows as he nears
        // phaseTo.
        boss.setDeltaMovement(to.subtract(boss.position()).scale(0.3));
        if (k % 2 == 0) level.sendParticles(AscendedUltronEntity.PALE, boss.getX(),
                boss.getY() + 1.3, boss.getZ(), 4, 0.3, 0.6, 0.3, 0.01);
        // After 12 ticks an escape phase becomes a lance. Otherwise he turns to face the target at
        // once and makes a single sweep, because combo = 9 makes strike A recover.
        if (k >= 12) {
            boss.flag(1, false);
            if (escaping) { escaping = false; begin(M_LANCE, t); return; }
            boss.face(t.position(), 180);
            combo = 9;
            boss.act(AscendedUltronEntity.A_STRIKE_A);
        }
    }

    // -- Combo ----------------------------------------------------------- //

    private void combo(ServerLevel level, LivingEntity t) {
        int a = boss.action();
        int k = boss.actionTicks();
        // He turns faster while lunging (14) than while striking (6).
        boss.face(t.position(), a == AscendedUltronEntity.A_GLIDE ? 14 : 6);
        if (a == AscendedUltronEntity.A_GLIDE) { // lunge
            Vec3 to = t.position().add(0, 0.6, 0);
            boss.glide(to, two() ? 0.95 : 0.8, 0.3);
            // The lunge ends within 3.4 blocks or after 34 ticks, whichever comes first.
            if (boss.distanceTo(t) < 3.4 || k > 34) {
                boss.act(AscendedUltronEntity.A_STRIKE_WIND);
                boss.sound(AscendedRegistry.SWIPE, 1.2F, 0.7F);
            }
            return;
        }
        if (a == AscendedUltronEntity.A_STRIKE_WIND) { // wind-up, may open a clash
            boss.glide(t.position().add(0, 0.5, 0), 0.25, 0.2);
            // The wind-up lasts 7 ticks in phase two or 10 in phase one, then has a 45% chance to
            // open a clash.
            if (k >= (two() ? 7 : 10)) {
                if (tryClash(level, t, 0, 0.45F)) return;
                boss.act(AscendedUltronEntity.A_STRIKE_A);
            }
            return;
        }
        if (a == AscendedUltronEntity.A_STRIKE_A) { // the sweep
            boss.glide(t.position().add(0, 0.5, 0), 0.15, 0.2);
            // The sweep lands on action tick 4 and the move continues at tick 12.
            if (k == 4) {
                boss.arc(3.8, 0.25, 9, 1.1, 0.25);
                boss.sound(AscendedRegistry.SWIPE, 2, 1);
                boss.fx(8, boss.position().add(0, 1.4, 0), boss.position().add(boss.forward()), 3.8F, 6, 70);
            }
            if (k >= 12) {
                if (combo == 9) recover(22);
                else boss.act(AscendedUltronEntity.A_STRIKE_B);
            }
            return;
        }
        if (a == AscendedUltronEntity.A_STRIKE_B) { // second sweep
            if (k == 4) {
                boss.arc(3.3, 0.45, 9, 0.2, 0.95);
                boss.sound(AscendedRegistry.SWIPE, 2, 1.25F);
            }
            // The second sweep lands on tick 4 and always chains into the slam at tick 11.
            if (k >= 11) boss.act(AscendedUltronEntity.A_STRIKE_C); // slam follows
            return;
        }
        // The slam.
        if (k < 8) boss.setDeltaMovement(new Vec3(0, 0.12, 0));
        else boss.setDeltaMovement(new Vec3(0, -0.25, 0));
        // He rises for 8 ticks and then drops, with the impact landing 1.8 blocks ahead of him on
        // tick 12; the shockwave is larger in phase two.
        if (k == 12) {
            Vec3 at = boss.onFloor(boss.position().add(boss.forward().scale(1.8)));
            boss.area(at, 3.6, 3.5, 12, 1.2, 0.5);
            boss.shock(at, two() ? 11 : 8, 12, 1.1, 8);
            boss.sound(AscendedRegistry.SLAM, 2.6F, 0.9F);
            boss.shake(16, 12, 0.5F);
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 2, 0.5, 0.1, 0.5, 0);
        }
        if (k >= 20) recover(30);
    }

    // -- Well ------------------------------------------------------------ //

    /**
     * Gravity well under the target: at tick 21 grounded victims are lifted and
     * airborne ones pulled down; at tick 31 all of them are slammed and hurt.
     */
    private void well(ServerLevel level, LivingEntity t) {
        int k = boss.actionTicks();
        boss.hold();
        boss.face(t.position(), 10);
        // Aloft means off the ground and more than 2.5 blocks above the arena floor; an aloft
        // target does not drag the spot.
        boolean aloft = !t.onGround() && t.getY() > boss.floorY + 2.5;
        // With a split group, a second well marks the other player's spot.
        if (k == 1) {
            // With a split group the main well sits on the first player's spot and the second spot
            // gets only a marker and a blast.
            spot = twin.isEmpty() ? boss.onFloor(t.position()) : twin.get(0);
            boss.fx(9, spot, Vec3.ZERO, 3.4F, 20, 0);
            boss.sound(AscendedRegistry.WELL, 2.4F, 1);
            if (twin.size() >= 2) boss.fx(9, twin.get(1), Vec3.ZERO, 3.4F, 20, 0);
            if (twin.size() >= 2) boss.blast(twin.get(1), 3, 30, 10, 0);
        }
        if (k == 21 && twin.size() >= 2) {
            // Push players away from the midpoint between the two wells.
            Vec3 mid = twin.get(0).lerp(twin.get(1), 0.5);
            for (ServerPlayer p : boss.group.players()) {
                Vec3 d = p.position().subtract(mid).multiply(1, 0, 1);
                if (d.length() < 9) {
                    d = d.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : d.normalize();
                    p.push(d.x * 1.4, 0.4, d.z * 1.4);
                    p.hurtMarked = true;
                }
            }
            // twin is cleared here so the next well, unless a split group refills it, tracks the
            // target.
            twin.clear();
        }
        // Until tick 18 the spot drifts 4% per tick toward a grounded target, so a running target
        // can still leave it.
        if (k < 18 && !aloft) spot = spot.lerp(boss.onFloor(t.position()), 0.04);
        if (k == 21) {
            lifted.clear();
            // The box is 3.4 each way from the spot and reaches 14 blocks up. The horizontal
            // radius test below then skips the box's corners: an entity 3 blocks off on both X and
            // Z is 4.24 away and is skipped.
            for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(spot, spot).inflate(3.4, 0, 3.4).expandTowards(0, 14, 0))) {
                if (!AscendedUltronEntity.valid(v) || Math.hypot(v.getX() - spot.x, v.getZ() - spot.z) >= 3.6) continue;
                lifted.add(v);
                // Airborne victims are pulled down, grounded ones lifted.
                boolean high = !v.onGround() && v.getY() > boss.floorY + 2.5;
                // Airborne victims are driven down at -2.4 and grounded ones lifted at 1.1.
                v.setDeltaMovement(0, high ? -2.4 : 1.1, 0);
                v.hurtMarked = true;
            }
            boss.sound(AscendedRegistry.WELL, 2.4F, 0.6F);
        }
        if (k == 31) {
            for (LivingEntity v : lifted) {
                v.setDeltaMovement(0, -2.6, 0);
                v.hurtMarked = true;
                // Only victims the hurt call actually damages also get Slowness II (amplifier 1)
                // for 40 ticks.
                if (v.hurt(boss.damageSources().indirectMagic(boss, boss), boss.weigh(v, 12))) {
                    v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                }
            }
            lifted.clear();
            boss.shock(spot, 6, 9, 1, 6);
            boss.fx(7, spot, Vec3.ZERO, 3.4F, 12, 0);
            boss.sound(AscendedRegistry.SLAM, 2.4F, 0.8F);
        }
        // The well recovers at tick 38.
        if (k >= 38) recover(26);
    }

    // -- The Pulse ------------------------------------------------------- //

    private void pulse(ServerLevel level, LivingEntity t) {
        int a = boss.action();
        int k = boss.actionTicks();
        boss.face(t.position(), 6);
        if (a == AscendedUltronEntity.A_PULSE_WIND) {
            // Settle low over the floor before the pulse.
            boss.glide(new Vec3(boss.getX(), boss.floorY + 1.6, boss.getZ()), 0.3, 0.2);
            if (k >= 20) boss.act(AscendedUltronEntity.A_PULSE);
            return;
        }
        boss.hold();
        // The pulse fires on tick 3 and, in phase two, again on tick 13 with a lower value for the
        // last argument and a higher pitch.
        if (k == 3 || two() && k == 13) { // twice in phase two
            boss.shock(boss.onFloor(boss.position()), 26, 26, 1.3, k == 3 ? 10 : 8);
            boss.fx(4, boss.chest(), Vec3.ZERO, 5, 12, 0);
            boss.sound(AscendedRegistry.PULSE, 2.6F, k == 3 ? 1 : 1.2F);
            boss.shake(20, 8, 0.4F);
        }
        // The pulse ends at tick 16, or 24 in phase two.
        if (k >= (two() ? 24 : 16)) recover(24);
    }

    // -- The Dive -------------------------------------------------------- //

    private void dive(ServerLevel level, LivingEntity t) {
        int a = boss.action();
        int k = boss.actionTicks();
        if (a == AscendedUltronEntity.A_DIVE_WIND) {
            // During the wind-up he climbs toward a point 10 blocks above the target, kept inside
            // the arena.
            boss.glide(boss.inside(t.position().add(0, 10, 0)), 0.7, 0.25);
            boss.face(t.position(), 10);
            if (k == 10) {
                // The landing spot is locked at tick 10, so a target that moves during the
                // remaining wind-up escapes the impact point.
                spot = boss.onFloor(t.position());
                boss.fx(1, spot, Vec3.ZERO, 5, 22, 0);
                boss.fx(12, spot.add(0, 12, 0), spot, 1.4F, 22, 1);
            }
            if (k >= 18) boss.act(AscendedUltronEntity.A_DIVE);
        } else if (a == AscendedUltronEntity.A_DIVE) {
            // Home in on the marked spot.
            Vec3 d = spot.subtract(boss.position());
            // Speed is capped at 1.9 and at the remaining distance, so the last step stops on the
            // spot instead of overshooting.
            boss.setDeltaMovement(d.lengthSqr() < 1.0E-4 ? Vec3.ZERO : d.normalize().scale(Math.min(1.9, d.length())));
            // Close in, the dive may turn into a clash.
            if (d.length() < 4 && tryClash(level, t, 1, 0.35F)) return;
            // He lands within 1.2 blocks of the spot or after 30 dive ticks. Free masses within 8
            // blocks (64 squared) of the impact are dropped.
            if (d.length() < 1.2 || k > 30) {
                boss.act(AscendedUltronEntity.A_LAND);
                boss.area(spot, 5, 3, 14, 1.4, 0.6);
                boss.shock(spot, 10, 12, 1, 8);
                boss.fx(7, spot, Vec3.ZERO, 5, 16, 0);
                boss.sound(AscendedRegistry.SLAM, 3, 0.7F);
                boss.shake(24, 16, 0.7F);
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, spot.x, spot.y + 0.5, spot.z, 1, 0, 0, 0, 0);
                // Free masses near the impact fall.
                for (TkMass m : boss.helpers(TkMass.class)) {
                    if (m.free() && m.distanceToSqr(spot) < 64) m.fall();
                }
            }
        } else {
            boss.hold();
            // He holds on the landing for 18 ticks before recovering.
            if (k >= 18) recover(30);
        }
    }

    // -- The Vision ------------------------------------------------------- //
    // He hides among phantoms on a ring around the target; one lunge is real.

    private void beginVision(LivingEntity t) {
        boss.act(AscendedUltronEntity.A_VISION);
        // Clearing both lists here keeps leftovers from an earlier vision out of this one's slot
        // mapping.
        visionT = 0;
        phantoms.clear();
        order.clear();
        boss.sound(AscendedRegistry.VISION, 3, 1);
        boss.say("vision", 50);
        // The targeted player's overlay gets a second value of 1.0 and every other fighter's gets
        // 0.6.
        for (ServerPlayer p : boss.fighters()) AscNet.send(p, new AscNet.Vision(220, p == t ? 1.0F : 0.6F));
    }

    private void vision(ServerLevel level, LivingEntity t) {
        // k is the vision tick before the increment; tick 10 sets the vision up and tick 40 starts
        // the lunges.
        int k = visionT++;
        // More phantoms in phase two and for larger groups.
        if (k <= 10) visionN = (two() ? 6 : 4) + Math.min(2, GroupTactics.units(boss.groupSize()));
        int n = visionN;
        Vec3 c = t.position();
        visionAngle += 0.012F;
        if (k == 10) {
            // Spawn phantoms on every station but his own, then take the real one.
            realSlot = boss.getRandom().nextInt(n + 1);
            for (int i = 0; i <= n; i++) {
                if (i == realSlot) continue;
                EchoEntity ph = EchoEntity.spawn(level, boss, station(c, i, n + 1), 1, 260);
                if (ph != null) phantoms.add(ph);
            }
            Vec3 me = station(c, realSlot, n + 1);
            level.sendParticles(AscendedUltronEntity.PALE, boss.getX(), boss.getY() + 1.3, boss.getZ(), 20, 0.4, 0.8, 0.4, 0.02);
            boss.teleportTo(me.x, me.y, me.z);
            // Fisher–Yates the lunge order.
            for (int i = 0; i <= n; i++) order.add(i);
            for (int i = order.size() - 1; i > 0; i--) {
                Collections.swap(order, i, boss.getRandom().nextInt(i + 1));
            }
            // The shuffle is Fisher–Yates; if his own slot came up first it is swapped to the end,
            // so the first lunge is always a phantom's.
            if (order.get(0) == realSlot) Collections.swap(order, 0, order.size() - 1);
            nextLunge = 0;
        }
        // For the first ten ticks he only holds still.
        if (k < 10) { boss.hold(); return; }
        // Keep everyone on the rotating stations.
        int slots = n + 1;
        int pi = 0;
        // pi walks the phantom list in step with the slots that skip his own. Lunging phantoms are
        // left alone so their attack is not snapped back to a station.
        for (int i = 0; i < slots; i++) {
            if (i == realSlot) continue;
            if (pi < phantoms.size()) {
                EchoEntity ph = phantoms.get(pi);
                if (!ph.isRemoved() && !ph.lunging()) ph.station = station(c, i, slots);
            }
            pi++;
        }
        if (boss.action() == AscendedUltronEntity.A_VISION) {
            boss.glide(station(c, realSlot, slots), 0.6, 0.3);
            boss.face(c, 20);
        }
        // Heartbeat once a second.
        if (k % 20 == 0) boss.sound(AscendedRegistry.HEARTBEAT, 1.6F, 1);
        // Lunge from each station in the shuffled order.
        if (k >= 40 && (k - 40) % 22 == 0 && nextLunge < order.size()) {
            int slot = order.get(nextLunge++);
            if (slot == realSlot) {
                boss.act(AscendedUltronEntity.A_GLIDE);
                // His lunge target is fixed when the lunge starts, 0.8 above the target's position
                // at that moment.
                spot = c.add(0, 0.8, 0);
            } else {
                // Slots after his own sit one index lower in the phantom list: with realSlot 2,
                // slot 3 maps to phantom 2.
                int idx = slot < realSlot ? slot : slot - 1;
                if (idx < phantoms.size() && !phantoms.get(idx).isRemoved()) phantoms.get(idx).lunge(t, 10);
            }
        }
        if (boss.action() == AscendedUltronEntity.A_GLIDE) {
            Vec3 d = spot.subtract(boss.position());
            boss.setDeltaMovement(d.lengthSqr() < 1.0E-4 ? Vec3.ZERO : d.normalize().scale(1.2));
            // Within 1.6 blocks he strikes and returns to his station for any lunges still to
            // come.
            if (d.length() < 1.6) {
                boss.arc(2.6, -1, 10, 1, 0.3);
                boss.sound(AscendedRegistry.SWIPE, 2, 0.9F);
                boss.act(AscendedUltronEntity.A_VISION); // back to station
            }
        }
        // The vision ends 20 ticks after the last lunge slot, or at tick 230 at the latest. With n
        // = 4 it ends at tick 171; with n = 8 the formula gives 258, so the cap applies.
        if (k > 40 + 22 * (n + 1) + 20 || k > 230) {
            endVision(level, false);
            recover(30);
        }
    }

    /**
     * Stations lie 7 blocks from the centre at equal angles plus the shared rotation, bobbing 0.5
     * around 1.6 up, with each slot's phase offset by its index; every station is kept inside the
     * arena.
     */
    private Vec3 station(Vec3 c, int i, int n) {
        double ang = visionAngle + i * Math.PI * 2 / n;
        return boss.inside(c.add(Math.cos(ang) * 7, 1.6
                + Math.sin(boss.tickCount * 0.05 + i) * 0.5, Math.sin(ang) * 7));
    }

    /**
     * Returns at once when no vision runs, so callers may invoke it freely. A broken vision
     * shatters phantoms as broken and fades in 10 ticks instead of 30.
     */
    private void endVision(ServerLevel level, boolean broken) {
        if (visionT < 0) return;
        visionT = -1;
        for (EchoEntity ph : phantoms) ph.shatter(broken);
        phantoms.clear();
        for (ServerPlayer p : boss.fighters()) AscNet.send(p, new AscNet.Vision(broken ? 10 : 30, 0));
        if (boss.action() == AscendedUltronEntity.A_VISION || boss.action() == AscendedUltronEntity.A_GLIDE)
            boss.act(AscendedUltronEntity.A_IDLE);
    }

    // -- The Awakening --------------------------------------------------- //

    private void awaken(ServerLevel level) {
        int t = awakenT++;
        List<ServerPlayer> ps = boss.fighters();
        // The top point is above the centre by 40% of the arena height, capped at 11: a height of
        // 20 gives 8.
        Vec3 top = boss.centre.add(0, Math.min(11, (boss.ceilingY - boss.floorY) * 0.4), 0);
        // The deposit list is rebuilt each tick from the conduits plus a fixed ring.
        List<Vec3> deposits = deposits();
        if (t == 0) {
            // Remember who watched the awakening begin.
            watchers = new ArrayList<>(ps);
            boss.act(AscendedUltronEntity.A_RISE);
            boss.clearHelpers(true);
            boss.beam(0, 0, 0, 0);
            boss.say("aw1", 70);
            // The 300-tick hold covers the sequence up to the first hand-off try at tick 280.
            for (ServerPlayer p : ps) Cutscenes.hold(p, 300);
        }
        // Rise to the top, then ease in.
        if (t < 40) boss.glide(top, 0.5, 0.15);
        else {
            boss.setDeltaMovement(Vec3.ZERO);
            boss.setPos(boss.position().lerp(top, 0.1));
        }
        if (!ps.isEmpty()) boss.face(ps.get(0).position(), 2);
        if (t == 20) {
            Vec3 low = boss.centre.add(boss.radius * 0.45, 1, boss.radius * 0.35);
            SceneCam.play(ps, new SceneCam.Path(List.of(
                    key(low, top, 0), key(low.add(-3, 2.5, 2), top.add(0, 1, 0), 120)), -1, true, false));
        }
        if (t == 40) {
            boss.act(AscendedUltronEntity.A_DRAIN);
            boss.sound(AscendedRegistry.DRAIN, 3, 1);
            // Links from every deposit into his chest.
            Vec3 chest = top.add(0, 1.5, 0);
            for (int i = 0; i < deposits.size(); i++)
                boss.fx(5, deposits.get(i), chest, 1, 120, i);
            // Conduit overload stays on from tick 40 until tick 150.
            for (int i = 0; i < arena.conduits().size(); i++) arena.overload(level, i, true);
            boss.sys("drain", 70, 0x7FE0FF);
        }
        if (t >= 40 && t < 150) {
            // Power ramps linearly from 1 at tick 40 to just under 2.5 at tick 149; tick 176 sets
            // exactly 2.5.
            float k = (t - 40) / 110F;
            boss.power(1 + k * 1.5F); // 1 → 2.5
            // Pulses come on ticks 55, 85, 115 and 145 (n = 0 to 3), each larger, higher in pitch
            // and shaking harder than the last.
            if ((t - 40) % 30 == 15) {
                int n = (t - 40) / 30;
                boss.fx(10, top.add(0, 1.4, 0), Vec3.ZERO, 6 + n * 3, 20, n);
                boss.sound(AscendedRegistry.AWAKEN_PULSE, 3, 0.8F + n * 0.12F);
                for (ServerPlayer p : ps) ScreenFx.shake(p, 12, 0.25F + n * 0.12F);
            }
            if (t % 4 == 0) for (Vec3 d : deposits)
                level.sendParticles(AscendedUltronEntity.GOLD, d.x, d.y + 0.5, d.z, 3, 0.4, 0.3, 0.4, 0.05);
        }
        if (t == 140) boss.say("aw2", 50);
        if (t == 150) {
            for (int i = 0; i < arena.conduits().size(); i++) arena.overload(level, i, false);
            boss.act(AscendedUltronEntity.A_COMPRESS);
            boss.sound(AscendedRegistry.PULSE_CHARGE, 3, 0.6F);
            Vec3 f = ps.isEmpty() ? boss.forward() : ps.get(0).position().subtract(top).multiply(1, 0, 1).normalize();
            Vec3 side = new Vec3(-f.z, 0, f.x);
            Vec3 eye = top.add(f.scale(5.5)).add(side.scale(2)).add(0, 1, 0);
            SceneCam.play(ps, new SceneCam.Path(List.of(
                    key(eye, top.add(0, 1.8, 0), 0), key(eye.add(f.scale(-1.5)), top.add(0, 2, 0), 24)), -1, true, false));
        }
        if (t == 176) {
            boss.act(AscendedUltronEntity.A_RELEASE);
            boss.power(2.5F);
            // The release effect is sized at 1.8 times the radius, but never below 60.
            boss.fx(6, top.add(0, 1.6, 0), Vec3.ZERO,
                    (float) Math.max(60, boss.radius * 1.8), 120, 0);
            boss.sound(AscendedRegistry.AWAKEN_BLAST, 4, 1);
            for (ServerPlayer p : ps) { ScreenFx.flash(p, 0xFFE070, 16); ScreenFx.shake(p, 40, 0.8F); }
            Vec3 c = boss.centre;
            Vec3 far = c.add(-boss.radius * 0.7, 3, -boss.radius * 0.5);
            SceneCam.play(ps, new SceneCam.Path(List.of(
                    key(far, top, 0), key(far.add(-3, 1, -2), top.add(0, 1, 0), 60)), -1, true, false));
        }
        if (t == 196) boss.sys("awakening", 90, 0xFFE070);
        if (t == 216) {
            boss.act(AscendedUltronEntity.A_AWAKENED);
            // Flag 16 is set and power drops to 1.8 once he is awakened.
            boss.flag(16, true);
            boss.power(1.8F);
            boss.say("aw3", 70);
        }
        // From tick 280, try to hand off every 40 ticks.
        if (t >= 280 && (t - 280) % 40 == 0) handOff(level);
    }

    private List<Vec3> deposits() {
        List<Vec3> out = new ArrayList<>(arena.conduits());
        // Eight extra points ring the arena 1.5 blocks inside its radius and 0.5 above the floor,
        // starting 0.2 rad off the X axis.
        int n = 8;
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n + 0.2;
            out.add(new Vec3(boss.centre.x + Math.cos(ang) * (boss.radius - 1.5), boss.floorY + 0.5,
                    boss.centre.z + Math.sin(ang) * (boss.radius - 1.5)));
        }
        return out;
    }

    private void handOff(ServerLevel level) {
        List<ServerPlayer> ps = new ArrayList<>();
        for (ServerPlayer p : watchers) {
            // A watcher counts only while still connected, alive and in this level.
            if (!p.hasDisconnected() && p.isAlive() && p.level() == level) ps.add(p);
        }
        if (ps.isEmpty()) {
            AscendedBoss.abort(level); // nobody left to watch
            return;
        }
        for (ServerPlayer p : ps) SceneCam.stop(p);
        // On success the boss is released from this fight and handed off, and no further tries
        // happen.
        if (WtBridge.beginIntervention(level, ps, boss)) {
            AscendedBoss.released(boss);
            boss.handOff();
            return;
        }
        // Tries 1 to 5 re-hold the watchers for 60 ticks, longer than the 40-tick gap, so they
        // stay held until the next try. The sixth failure, at tick 480, falls through to the fade.
        if (++handoffTries < 6) {
            for (ServerPlayer p : ps) Cutscenes.hold(p, 60);
            return;
        }
        // After six failed tries, fade out and end the fight.
        List<ServerPlayer> at = ps;
        Fade.fade(at, 20, 60, 30, 0, () -> {
            // End card for the remaining watchers.
            for (ServerPlayer p : at) {
                Cutscenes.release(p);
                TitleCard.card(p, Component.translatable("message.melmelix.ultron_ascended.card.end"),
                        Component.translatable("message.melmelix.ultron_ascended.card.end.sub"), 120);
            }
            AscendedBoss.abort(level);
        });
        // Set right after the fade is scheduled, so from the next tick tick() only holds him and
        // handOff() is not reached again.
        closing = true;
    }
}
