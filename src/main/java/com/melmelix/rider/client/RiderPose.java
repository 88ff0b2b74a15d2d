package com.melmelix.rider.client;

import com.melmelix.flashback.hellfire.HellBike;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.Rider;
import com.melmelix.rider.chain.WhipArc;
import com.melmelix.rider.chain.client.ChainClientState;
import com.melmelix.rider.chain.client.WhipClient;
import com.melmelix.rider.cycle.client.BikePose;
import com.melmelix.rider.moves.client.RiderMoveClient;
import com.melmelix.rider.steed.HellfireSteedEntity;
import com.melmelix.rider.steed.client.SteedGait;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side rider pose, layered over the vanilla humanoid animation.
 *
 * Every layer (ride, hold, idle, spin, whip, ability clip) has an intensity in 0..1
 * that eases exponentially toward its target, so layers fade in and out instead of
 * snapping. Per-player blend state is keyed by entity id and dropped once every
 * layer has faded out.
 */
public final class RiderPose {

    private RiderPose() {}

    // ===================================================================
    // ABILITY CLIPS - a pose layer per ability, applied after the other layers.
    // ===================================================================

    public interface Clip {
        /** Write the pose into o, which starts as the current blended pose. */
        void pose(float[] o, Ctx c);

        /** The clip's presence: 1 while it plays, 0 once it has ended. */
        default float weight(Ctx c) { return c.ended ? 0f : 1f; }

        /** Seconds for the presence to ease up toward 1. */
        default float fadeIn() { return 0.07f; }

        /** Seconds for the presence to ease down toward 0. */
        default float fadeOut() { return 0.16f; }

        /** True while this clip roots the body. */
        default boolean roots(Ctx c) { return false; }
    }

    /** What a clip needs to compute its pose. One instance per (player, frame). */
    public static final class Ctx {
        public Player player;
        public GemAbility ability;
        public int stage;
        public int data;
        public float ticks, stageTicks, sinceEnd, partial, age;
        public boolean ended, mounted;
        /** Aim point and resolved target entity of the move. */
        public Vec3 point;
        public Entity target;
        /** Interpolated body yaw (degrees) and view pitch (radians). */
        public float bodyYaw, pitch;
    }

    private static final Map<GemAbility, Clip> CLIPS = new ConcurrentHashMap<>();

    /** Register the pose clip for an ability. */
    public static void clip(GemAbility ability, Clip clip) {
        CLIPS.put(ability, clip);
    }

    /** Build a Ctx from the active move and the interpolated player. */
    private static Ctx ctx(Player p, RiderMoveClient.Active a, float partial, float age) {
        Ctx c = new Ctx();
        c.player = p;
        c.ability = a.ability();
        c.stage = a.stage();
        c.data = a.data();
        c.ticks = a.ticks(partial);
        c.stageTicks = a.stageTicks(partial);
        c.sinceEnd = a.sinceEnd(partial);
        c.ended = a.ended();
        c.partial = partial;
        c.age = age;
        c.mounted = p.isPassenger();
        c.point = a.point();
        c.target = a.targetEntity();
        c.bodyYaw = Mth.lerp(partial, p.yBodyRotO, p.yBodyRot);
        // View pitch is in degrees; 0.017453292 is pi/180, so 90 degrees becomes about 1.571 rad.
        c.pitch = p.getViewXRot(partial) * Mth.DEG_TO_RAD;
        return c;
    }

    /** Does p's in-progress ability root their body? */
    public static boolean roots(Player p, RiderMoveClient.Active a) {
        Clip clip = a == null ? null : CLIPS.get(a.ability());
        if (clip == null) return false;
        // roots is called outside the render pass, so the partial tick is read here; age is
        // tickCount plus that partial, matching what animate passes.
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        return clip.roots(ctx(p, a, partial, p.tickCount + partial));
    }

    /**
     * Layer the clip of the player's most recent ability, eased in and out by
     * the clip's own weight and fade times.
     */
    private static void actionLayer(float[] o, State s, Player p, float partial, float age, float dt) {
        RiderMoveClient.Active a = RiderMoveClient.recent(p);
        var clip = a == null ? null : CLIPS.get(a.ability());
        float target = 0f;
        Clip fade = clip;
        if (clip != null) {
            Ctx c = ctx(p, a, partial, age);
            // Clamped so the lerp never overshoots the clip or the base pose.
            target = Mth.clamp(clip.weight(c), 0f, 1f);
            // A new ability must not fade in out of the last one's remembered pose:
            // bake the outgoing pose in and restart the presence from zero.
            if (s.actionOf != a.ability() && s.action > 0.01f && s.actionCached) {
                mix(o, s.actionPose, s.action);
                s.action = 0f;
            }
            s.actionOf = a.ability();
            // The clip starts from the blended pose of every earlier layer, so joints it leaves
            // alone keep that pose.
            System.arraycopy(o, 0, s.actionPose, 0, 30);
            clip.pose(s.actionPose, c);
            s.actionCached = true;
        } else if (s.actionOf != null) {
            // With no current clip, the fade-out timing comes from the clip that last played; a
            // null here falls back to the default 0.16 s.
            fade = CLIPS.get(s.actionOf);               // the last clip's curve, while it fades
        }
        float tau = fade == null ? 0.16f
                : (target > s.action ? fade.fadeIn() : fade.fadeOut());
        // tau is floored at 0.01 s so a clip that returns zero or a negative fade time cannot
        // divide by zero or flip the ease.
        s.action = ease(s.action, target, dt, Math.max(0.01f, tau));
        if (s.action > 0.001f && s.actionCached) mix(o, s.actionPose, s.action);
        else if (clip == null) { s.actionOf = null; s.actionCached = false; }
    }

    // =====================================================================
    // Eased per-player state
    // =====================================================================
    private static final class State {
        long nanos;
        float flame, held, spin, whip, ride, busy;
        final float[] spinPose = new float[30];
        final float[] whipPose = new float[30];
        final float[] ridePose = new float[30];
        boolean spinCached, whipCached, rideCached;
        float action;
        final float[] actionPose = new float[30];
        boolean actionCached;
        GemAbility actionOf;
    }
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

    // =====================================================================
    // Indices into the pose array
    // =====================================================================
    public static final int HX = 0,  HY = 1;
    public static final int BX = 2,  BY = 3;
    public static final int RAX = 4,  RAY = 5,  RAZ = 6;
    public static final int LAX = 7,  LAY = 8,  LAZ = 9;
    public static final int RLX = 10, RLY = 11, RLZ = 12;
    public static final int LLX = 13, LLY = 14, LLZ = 15;
    public static final int RAPX = 16, RAPY = 17, RAPZ = 18;
    public static final int LAPX = 19, LAPY = 20, LAPZ = 21;
    public static final int RLPY = 22, RLPZ = 23;
    public static final int LLPY = 24, LLPZ = 25;
    public static final int BPY = 26, BPZ = 27;
    public static final int HPY = 28, HPZ = 29;
    public static final int N = 30;

    // =====================================================================
    // Core
    // =====================================================================

    public static void animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (entity.getVehicle() instanceof HellBike) {
            if (ageInTicks != 0f) BikePose.apply(
                    model, entity, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        }
        if (!(entity instanceof Player p)) return;

        boolean held = ChainClientState.held(p);
        boolean flame = Rider.isFlameOn(p);
        if (ageInTicks == 0f) {
            if (held) {
                float[] base = read(model);
                float[] pose = base.clone();
                holdLayer(pose, base, p, 0f);
                spinLassoLayer(pose, p, 0f, 0f);
                write(model, pose);
            }
            return;
        }

        State s = STATES.get(p.getId());
        HellfireSteedEntity steed = p.getVehicle() instanceof HellfireSteedEntity st ? st : null;
        // Nothing is allocated for a player who has no state and no reason to animate; a State is
        // created only once one of hold, flame or riding starts.
        if (s == null && !held && !flame && steed == null) return;
        if (s == null) {
            s = new State();
            s.nanos = System.nanoTime();
            STATES.put(p.getId(), s);
        }

        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);

        // Real frame delta so every ease is frame-rate independent.
        long now = System.nanoTime();
        // Clamped to 0.1 s so a long pause (first frame, a hitch, the window out of focus) moves
        // each ease at most one step instead of jumping to its target; a negative delta becomes 0.
        float dt = Mth.clamp((now - s.nanos) / 1_000_000_000f, 0f, 0.1f);
        s.nanos = now;

        boolean spinning = held && (ChainClientState.spinning(p)
                || ChainClientState.lasso(p) != null);
        WhipClient.Whip whip = held
                ? WhipClient.active(p) : null;
        float whipT = whip == null ? 0f : WhipClient.t(whip, partial);

        s.flame = ease(s.flame, flame ? 1f : 0f, dt, 0.45f);
        s.held  = ease(s.held,  held  ? 1f : 0f, dt, 0.12f);
        s.spin  = ease(s.spin,  spinning ? 1f : 0f, dt, 0.09f);
        float whipTarget = whip == null ? 0f : WhipArc.weight(whip.pattern, whipT);
        // While a whip is active its weight applies at once; only its end eases down.
        s.whip  = whip != null ? Math.max(whipTarget, ease(s.whip, whipTarget, dt, 0.06f))
                               : ease(s.whip, 0f, dt, 0.08f);
        s.ride  = ease(s.ride,  steed != null ? 1f : 0f, dt, 0.20f);

        // State is dropped only when every layer has faded below 0.002 and nothing is active any
        // more, so the next animate call for this player returns early at the null check.
        if (s.flame < 0.002f && s.held < 0.002f && s.spin < 0.002f && s.whip < 0.002f
                && s.ride < 0.002f && !held && !flame && steed == null && s.action < 0.002f) {
            STATES.remove(p.getId());
            return;
        }

        // Walk activity - fades the idle motion out while moving.
        float speed = Mth.clamp(p.walkAnimation.speed(partial) * 1.6f, 0f, 1f);

        // base stays the vanilla pose so holdLayer can read the vanilla arm swing; each layer
        // works on a clone and is then mixed in by its own weight.
        float[] base = read(model);
        float[] pose = base.clone();

        // Seated pose on the steed; eases in and out on mount and dismount.
        if (steed != null) {
            // Layers run in order ride, hold, idle, spin, whip, clip; each one starts from the
            // pose blended so far, so a later layer overrides an earlier one where it sets a joint
            // absolutely.
            System.arraycopy(pose, 0, s.ridePose, 0, N);
            rideLayer(s.ridePose, p, steed, partial, ageInTicks);
            s.rideCached = true;
        }
        // The cached ride pose keeps blending while `ride` fades out.
        if (s.ride > 0.001f && s.rideCached) mix(pose, s.ridePose, s.ride);

        if (s.held > 0.001f) {
            float[] h = pose.clone();
            holdLayer(h, pose, p, ageInTicks);
            mix(pose, h, s.held);
        }

        // Idle motion: strongest when standing still. Using an item or swinging fades it out.
        float idle = s.flame * (1f - speed);
        // Swinging or using an item fades out the idle motion, but using an item while spinning
        // does not, because spinning counts as the chain's own action.
        boolean busy = (p.isUsingItem() && !spinning) || p.getAttackAnim(partial) > 0f;
        s.busy = ease(s.busy, busy ? 1f : 0f, dt, 0.10f);
        idle *= (1f - s.busy);
        // Crouching and riding never get the idle layer, though s.busy still eases so it does not
        // jump when they end.
        if (idle > 0.001f && !p.isCrouching() && !p.isPassenger()) {
            float[] d = pose.clone();
            idleLayer(d, ageInTicks, s.held);
            mix(pose, d, idle);
        }

        if (spinning) {
            // The spin layer writes into a cached copy so the last spin pose can keep fading out
            // after spinning stops.
            System.arraycopy(pose, 0, s.spinPose, 0, N);
            spinLassoLayer(s.spinPose, p, ageInTicks, partial);
            s.spinCached = true;
        }
        // The cached spin pose keeps blending while `spin` fades out.
        if (s.spin > 0.001f && s.spinCached) mix(pose, s.spinPose, s.spin);

        if (whip != null) {
            System.arraycopy(pose, 0, s.whipPose, 0, N);
            // The lean is applied only on foot and not crouching; the leg step is applied whenever
            // not riding.
            whipLayer(s.whipPose, p, whip, whipT, partial, !p.isCrouching() && !p.isPassenger(), !p.isPassenger());
            s.whipCached = true;
        }
        // The cached whip pose keeps blending while `whip` fades out.
        if (s.whip > 0.001f && s.whipCached) mix(pose, s.whipPose, s.whip);

        actionLayer(pose, s, p, partial, ageInTicks, dt);
        write(model, pose);
    }

    // =====================================================================
    // Ease helpers - exponential approach
    // =====================================================================

    private static float ease(float v, float target, float dt, float tau) {
        // Exponential approach: each call covers 1 - e^(-dt/tau) of the remaining gap, independent
        // of frame rate. With dt = 0.016 and tau = 0.12 that is about 12.5% per frame; after one
        // tau about 63% of the gap is closed.
        return v + (target - v) * (1f - (float) Math.exp(-dt / tau));
    }

    private static void mix(float[] into, float[] layer, float w) {
        // Clamped so a weight outside 0..1 can never push a joint past the base or the layer
        // value.
        w = Mth.clamp(w, 0f, 1f);
        for (int i = 0; i < N; i++) into[i] = Mth.lerp(w, into[i], layer[i]);
    }

    // =====================================================================
    // Held - arm pose while the chain is held.
    // =====================================================================

    private static void holdLayer(float[] o, float[] base, Player p, float age) {
        // Scaling the vanilla swing keeps some walking arm motion: a swing of 0.5 on the left arm
        // moves it by 0.1 rad from -0.90.
        float swingR = base[RAX];
        float swingL = base[LAX];
        o[LAX] = -0.90f + 0.20f * swingL + 0.03f * Mth.sin(age * 0.09f);
        o[LAY] =  0.42f;
        o[LAZ] = -0.06f;
        o[RAX] = -0.32f + 0.35f * swingR;
        o[RAY] = -0.10f;
        o[RAZ] =  0.08f + 0.02f * Mth.sin(age * 0.07f);
    }

    // =====================================================================
    // Idle - breathing, head drift and relaxed arms.
    // =====================================================================

    private static void idleLayer(float[] o, float age, float held) {
        float breath  = Mth.sin(age * 0.095f);
        float breath2 = Mth.sin(age * 0.095f - 0.6f);
        float drift   = Mth.sin(age * 0.021f) * 0.6f + Mth.sin(age * 0.047f + 1.3f) * 0.4f;

        o[BX] += 0.045f + 0.020f * breath;
        o[HX] += 0.160f + 0.020f * breath2;
        o[HY] += 0.12f * drift;

        float lift = 0.35f + 0.35f * breath2;
        o[RAPY] -= lift;
        o[LAPY] -= lift;

        // free is the part of the idle that is not holding; the right arm's relaxed sway gives way
        // to the holding pose as held goes to 1.
        float free = 1f - held;
        o[RAZ] += (0.17f + 0.03f * breath2) * free;
        o[RAX] += (-0.12f + 0.03f * breath) * free;
        o[LAZ] -= 0.17f + 0.03f * breath2;
        o[LAX] += -0.12f + 0.03f * breath;

        o[RAX] = Mth.lerp(held, o[RAX], -0.55f + 0.04f * breath);
        o[RAZ] = Mth.lerp(held, o[RAZ], 0.22f + 0.03f * breath2);
        o[RAY] = Mth.lerp(held, o[RAY], 0.12f);

        o[RLZ] += 0.075f;  o[LLZ] -= 0.075f;
        o[RLY] += 0.05f;   o[LLY] -= 0.05f;
    }

    // =====================================================================
    // Spin - lasso phases, or the circling swing while spinning.
    // =====================================================================

    private static void spinLassoLayer(float[] o, Player p, float age, float partial) {
        float pitch = p.getXRot() * Mth.DEG_TO_RAD;
        ChainClientState.Lasso l = ChainClientState.lasso(p);
        if (l != null) {
            float a = ChainClientState.age(l, partial);
            // aim points the arm along the view: -pi/2 is straight ahead, and the view pitch tilts
            // it up or down.
            float aim = -Mth.HALF_PI + pitch;
            switch (l.phase()) {
                case 1, 2 -> {
                    float k = Mth.clamp(a / 3f, 0f, 1f);
                    o[RAX] = Mth.lerp(k, -2.7f, aim);
                    o[RAY] = -0.08f;
                    o[RAZ] = 0f;
                }
                case 3, 6 -> {
                    o[RAX] = aim + 0.12f + 0.04f * Mth.sin(age * 0.8f);
                    o[RAY] = -0.10f;
                    o[RAZ] = 0f;
                }
                case 4 -> {
                    float k = Mth.clamp(a / 5f, 0f, 1f);
                    o[RAX] = Mth.lerp(k, aim, -0.35f);
                    o[RAY] = Mth.lerp(k, -0.10f, 0.30f);
                    o[RAZ] = 0f;
                    o[LAX] = Mth.lerp(k, -1.30f, -0.70f);
                    o[LAY] = 0.25f;
                }
                default -> {
                    // The duration is floored at 1 so a zero-length phase cannot divide by zero.
                    float k = Mth.clamp(a / Math.max(1, l.duration()), 0f, 1f);
                    o[RAX] = Mth.lerp(k, aim, -0.40f);
                    o[RAY] = -0.10f;
                    o[RAZ] =  0.06f;
                }
            }
            return;
        }
        // No lasso: a continuous circling swing overhead.
        if (ChainClientState.spinning(p)) {
            float s = ChainClientState.spinTicks(p, partial);
            float a = ChainClientState.spinAngle(s);
            float k = Mth.clamp(s / 6f, 0f, 1f);                  // wind-up raise
            float circle = 0.20f * k;                              // small orbit radius
            o[RAX] = Mth.lerp(k, -0.40f, -2.95f) + circle * Mth.cos(a);
            o[RAY] = -0.05f;
            o[RAZ] = Mth.lerp(k, 0.05f, 0.12f) + circle * Mth.sin(a);
        }
    }


    // =====================================================================
    // RIDING - seated pose on the steed: bent legs, body lean keyed to the gait,
    // hands on the reins.
    // =====================================================================

    private static void rideLayer(float[] o, Player p, HellfireSteedEntity steed, float partial, float age) {
        SteedGait g = SteedGait.of(steed, partial);
        float up = Math.max(0f, g.rise);
        float lean = 0.10f + 0.30f * g.gallop * g.amt + 0.12f * g.amt
                   + 0.22f * g.post + 0.30f * g.gather + 0.40f * g.push + 0.32f * g.air
                   - 0.12f * g.land + 0.40f * g.wall - 0.12f * g.rear;
        lean += 0.04f * g.roll;
        // The lean is clamped to -0.30..0.90 rad so mixed gait terms cannot fold the body over.
        lean = Mth.clamp(lean, -0.30f, 0.90f);
        float grip = 0.12f + 0.08f * g.air + 0.06f * g.land;
        o[RLX] = -1.25f + 0.06f * g.post; o[LLX] = -1.25f + 0.06f * g.post;  // knees bent
        o[RLY] = 0.42f;                          o[LLY] = -0.42f;            // spread outward
        o[RLZ] = grip;                           o[LLZ] = -grip;
        o[RLPY] = 12f; o[LLPY] = 12f;
        o[RLPZ] = 0f;                            o[LLPZ] = 0f;
        // Pivot body and head around the hips by the lean.
        float sl = Mth.sin(lean), cl = Mth.cos(lean);
        // Body and head pivot about the hips 12 units below: at a lean of 0.5 the pivot moves
        // about 5.75 forward and 1.47 down.
        o[BX] = lean; o[BPZ] = -12f * sl; o[BPY] = 12f * (1f - cl); o[HPZ] = o[BPZ]; o[HPY] = o[BPY];
        o[HX] -= lean * 0.85f;
        // Shoulders follow the leaning body.
        o[RAPY] = 12f - 10f * cl; o[LAPY] = o[RAPY];
        o[RAPZ] = -10f * sl;      o[LAPZ] = o[RAPZ];
        o[RAPX] = -5f;            o[LAPX] = 5f;
        float nod = 0.07f * Mth.sin(g.phase * 2f) * g.amt * (1f - g.air) + 0.12f * g.land;
        float reins = -0.75f + 0.60f * lean + nod - 0.25f * g.air * up;
        boolean busy = !p.getMainHandItem().isEmpty();
        // A rider with a main-hand item only brings that arm halfway toward the reins.
        o[RAX] = busy ? Mth.lerp(0.5f, o[RAX], reins) : reins;
        o[RAY] = busy ? o[RAY] : -0.22f;
        o[RAZ] = busy ? o[RAZ] :  0.05f;
        if (busy && p.getOffhandItem().isEmpty()) {
            o[LAX] = -0.35f + 0.90f * lean;
            o[LAY] = 0.15f;
            o[LAZ] = -0.08f;
        } else {
            o[LAX] = reins; o[LAY] = 0.22f; o[LAZ] = -0.05f;  // both hands on the reins
        }
    }

    // =====================================================================
    // WHIP - the lash direction drives the right arm; the torso twists with it,
    // the left arm counters per pattern, and the legs and body lean follow the force.
    // =====================================================================

    private static void whipLayer(float[] o, Player p, WhipClient.Whip w,
                                  float t, float partial, boolean lean, boolean legs) {
        int pat = w.pattern;
        float force = WhipArc.force(pat, t);

        // The lash direction, rotated into this rider's body frame.
        float bodyYaw = Mth.lerp(partial, p.yBodyRotO, p.yBodyRot);
        float delta = (bodyYaw - w.yaw) * Mth.DEG_TO_RAD
                + (p.isPassenger() ? 0f : WhipArc.bodyTurn(pat, t));
        double[] d = WhipArc.bendDir(pat, t,
                WhipArc.dir(pat, WhipArc.angle(pat, t), w.pitch), w.warp);
        double cd = Math.cos(delta), sd = Math.sin(delta);
        double r = d[0] * cd - d[2] * sd;     // right (+) / left (-)
        double f =  d[2] * cd + d[0] * sd;    // forward (+) / back (-)
        double u =  d[1];
        // The direction is shifted down 0.25 before normalising, so the arm aims somewhat lower
        // than the lash.
        u -= 0.25;
        if (f < -0.35) f = -0.35;              // never drive the arm behind the back
        // f is clamped at -0.35 and u has had 0.25 taken off, so the vector is never zero and the
        // normalisation cannot divide by zero.
        double l = Math.sqrt(r * r + u * u + f * f);
        r /= l; u /= l; f /= l;
        float armX = (float) Math.asin(Mth.clamp(-f, -1.0, 1.0));           // pitch the arm fore/aft
        float armZ = (float) Math.atan2(r, -u);                             // roll it right/left

        o[RAX] = armX;
        o[RAZ] = armZ;
        o[RAY] = -0.15f * force;

        // Torso twist toward the lash side, scaled by the force.
        float rel = (float) Math.atan2(r, Math.max(0.05, f));
        float twist = Mth.clamp(rel * 0.42f, -0.75f, 0.75f) * (0.5f + 0.5f * force);
        // Pattern 2 ignores the lash side and uses a fixed twist that fades as force rises.
        if (pat == 2) {
            twist = 0.18f * (1f - force);
        }
        o[BY] += twist;
        // Keep the shoulders on the twisted body.
        o[RAPX] = -Mth.cos(o[BY]) * 5f;
        o[RAPZ] =  Mth.sin(o[BY]) * 5f;
        o[LAPX] =  Mth.cos(o[BY]) * 5f;
        o[LAPZ] = -Mth.sin(o[BY]) * 5f;
        o[HY] -= twist * 0.35f;

        switch (pat) {
            case 0 -> {
                o[LAX] = Mth.lerp(force, -0.70f, 0.35f);
                o[LAY] = 0.20f + o[BY];
                o[LAZ] = Mth.lerp(force, -0.10f, -0.45f);
            }
            case 1 -> {
                o[LAX] = Mth.lerp(force, -0.90f, -1.15f);
                o[LAY] = 0.50f + o[BY];
                o[LAZ] = -0.15f;
            }
            case 2 -> {
                o[LAX] = Mth.lerp(force, -1.60f, -0.55f);
                o[LAY] = 0.30f;
                o[LAZ] = -0.20f;
            }
            default -> {
                o[LAX] = -0.35f;
                o[LAY] = o[BY];
                o[LAZ] = Mth.lerp(force, -0.30f, -1.15f);
            }
        }

        float step = Mth.clamp(force * 1.2f, 0f, 1f);
        if (!legs) {
            step = 0f;
        }
        if (pat == 3) {
            float turn = WhipArc.bodyTurn(pat, t);
            o[LLX] += -0.35f * step + 0.25f * Mth.sin(turn * 2f) * step;
            o[RLX] +=  0.30f * step - 0.25f * Mth.sin(turn * 2f) * step;
            o[LLZ] -= 0.12f * step;
            o[RLZ] += 0.12f * step;
        } else {
            float stride = pat == 2 ? 0.6f : pat == 1 ? 0.32f : 0.48f;
            o[LLX] += -stride * step;
            o[RLX] +=  stride * 0.7f * step;
            o[LLZ] -= 0.05f * step;
        }
        if (lean) {
            float leanK = (pat == 2 ? 0.32f : pat == 3 ? 0.10f : 0.20f) * step;
            o[BX] += leanK;
            // Keep legs and shoulders attached to the leaning body.
            float s = Mth.sin(leanK);
            o[RLPZ] += 11f * s; o[LLPZ] += 11f * s;
            o[RAPZ] -= 2f * s;  o[LAPZ] -= 2f * s;
            o[HX] -= leanK * 0.6f;
        }
    }

    // =====================================================================
    // Model <-> pose array
    // =====================================================================

    private static float[] read(HumanoidModel<?> m) {
        float[] o = new float[N];
        o[HX] = m.head.xRot;
        o[HY] = m.head.yRot;
        o[BX] = m.body.xRot;
        o[BY] = m.body.yRot;
        rot(o, RAX, m.rightArm);
        rot(o, LAX, m.leftArm);
        rot(o, RLX, m.rightLeg);
        rot(o, LLX, m.leftLeg);
        o[RAPX] = m.rightArm.x;
        o[RAPY] = m.rightArm.y;
        o[RAPZ] = m.rightArm.z;
        o[LAPX] = m.leftArm.x;
        o[LAPY] = m.leftArm.y;
        o[LAPZ] = m.leftArm.z;
        o[RLPY] = m.rightLeg.y;
        o[RLPZ] = m.rightLeg.z;
        o[LLPY] = m.leftLeg.y;
        o[LLPZ] = m.leftLeg.z;
        o[BPY] = m.body.y;
        o[HPY] = m.head.y;
        // The vanilla model never moves body and head in z, so these start at 0 and only the ride
        // and whip layers shift them.
        o[BPZ] = 0f;
        o[HPZ] = 0f;
        return o;
    }

    private static void rot(float[] o, int i, ModelPart part) {
        o[i] = part.xRot;
        o[i + 1] = part.yRot;
        o[i + 2] = part.zRot;
    }

    private static void write(HumanoidModel<?> m, float[] o) {
        m.head.xRot = o[HX];
        m.head.yRot = o[HY];
        m.body.xRot = o[BX];
        m.body.yRot = o[BY];
        set(m.rightArm, o, RAX);
        set(m.leftArm, o, LAX);
        set(m.rightLeg, o, RLX);
        set(m.leftLeg, o, LLX);
        m.rightArm.x = o[RAPX];
        m.rightArm.y = o[RAPY];
        m.rightArm.z = o[RAPZ];
        m.leftArm.x = o[LAPX];
        m.leftArm.y = o[LAPY];
        m.leftArm.z = o[LAPZ];
        m.rightLeg.y = o[RLPY];
        m.rightLeg.z = o[RLPZ];
        m.leftLeg.y = o[LLPY];
        m.leftLeg.z = o[LLPZ];
        m.body.y = o[BPY];
        m.body.z = o[BPZ];
        m.head.y = o[HPY];
        m.head.z = o[HPZ];
        // The hat layer copies the head after the head is written, so it follows the final pose.
        m.hat.copyFrom(m.head);
    }

    private static void set(ModelPart part, float[] o, int i) {
        part.xRot = o[i];
        part.yRot = o[i + 1];
        part.zRot = o[i + 2];
    }

    public static void clear() {
        // Drops every player's blend state; fades restart from zero the next time a player
        // animates.
        STATES.clear();
    }
}
