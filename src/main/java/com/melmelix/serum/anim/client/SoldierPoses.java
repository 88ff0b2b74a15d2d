package com.melmelix.serum.anim.client;

import com.melmelix.client.ClientDuels;
import com.melmelix.client.anim.Animator;
import com.melmelix.client.flight.FlightClient;
import com.melmelix.serum.anim.SoldierAnimOptions;
import com.melmelix.serum.anim.SoldierAnimPayload;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.client.SerumClient;
import com.melmelix.vibranium.ShieldDefence;
import com.melmelix.vibranium.VibraniumShieldItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;

/**
 * Client-side posing for the soldier moves: blends a fighting base (idle,
 * walk and sprint, or a registered stance), the shield brace and the
 * triggered move clips onto the player model, leans the whole body by the
 * moves' root motion, and poses the first-person arm.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SoldierPoses {

    private static final float DEG = (float) Math.PI / 180f;

    /** Ticks to fade out when a held move is let go. */
    public static final float STOP_FADE = 3f;

    // Smoothed horizontal speeds, in blocks per tick, at which walking starts
    // and sprinting counts.
    public static final float WALK_MIN = 0.015f, SPRINT_MIN = 0.12f;
    /** Time constant, in ticks, of the idle/walk/sprint crossfade. */
    public static final float STATE_EASE = 3.5f;
    /** Blocks covered per walk and sprint cycle. */
    public static final float WALK_STRIDE = 2.2f, SPRINT_STRIDE = 2.6f;

    /** A style's idle stance: a calm and a guard clip, blended by combat (0..1). */
    public record Stance(Clip calm, Clip guard, float combat) {}

    /**
     * The style stance providers, tried in registration order; a provider
     * returns null when the player has none of its styles, letting the next
     * one answer. Thrown errors are treated as no match.
     */
    private static final List<Function<Player, Stance>> STANCES = new CopyOnWriteArrayList<>();

    public static void stance(Function<Player, Stance> provider) {
        STANCES.add(provider);
    }

    private static Stance stanceOf(Player p) {
        for (Function<Player, Stance> f : STANCES) {
            try {
                Stance st = f.apply(p);
                if (st != null) return st;
            } catch (RuntimeException ignored) {
                // a foreign provider's bug must not stop the others
            }
        }
        return null;
    }

    /** Pauses the playing moves for the given ticks, as when a hit lands. */
    public static void hitStop(Player p, float ticks) {
        State s = STATES.get(p.getId());
        // Only a player with a state and a move playing or fading can be frozen; a zero or
        // negative length is ignored.
        if (s == null || ticks <= 0f || (s.cur == null && s.prev == null)) return;
        float age = p.tickCount + partial();
        // A new window starts its frozen span now; a stop landing inside a running window keeps
        // the old start so the time already held is not counted twice.
        if (age >= s.freezeUntil) s.freezeFrom = age;
        // Overlapping stops extend the window to the later end and never shorten it.
        s.freezeUntil = Math.max(s.freezeUntil, age + ticks);
    }

    /** The move currently playing on this player, or null. */
    public static SoldierMove playing(Player p) {
        State s = STATES.get(p.getId());
        if (s == null || s.cur == null) return null;
        float age = p.tickCount + partial();
        return s.cur.alive(age) ? s.cur.move : null;
    }

    /** How strongly the moves pose this hand in first person, 0..1. */
    public static float firstPersonWeight(Player p, InteractionHand hand) {
        State s = STATES.get(p.getId());
        if (s == null || (s.cur == null && s.prev == null) || !enabled()) return 0f;
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? p.getMainArm() : p.getMainArm().getOpposite();
        float age = p.tickCount + partial();
        float w = 0f;
        for (Move m : new Move[] {s.prev, s.cur}) {
            if (m == null || !m.alive(age)) continue;
            Clip.Part part = arm == HumanoidArm.LEFT == m.left ? Clip.Part.FP : Clip.Part.FP_OTHER;
            if (!m.clip.has(part)) continue;
            float k = m.weight(age);
            if (m == s.prev) k *= 1f - Clip.smooth(Mth.clamp((age - s.cutAt) / CUT_FADE, 0f, 1f));
            w = Math.max(w, k);
        }
        return w;
    }

    /** Whether this player's moves are paused by a hit-stop right now. */
    public static boolean frozen(Player p) {
        State s = STATES.get(p.getId());
        if (s == null) return false;
        float age = p.tickCount + partial();
        return age >= s.freezeFrom && age < s.freezeUntil;
    }

    public static final float HERO_CHAIN_LEAD = 3f;
    /** The hero landing hold: its length, and the ticks of lead-in it skips. */
    public static final float HERO_TICKS = 16f;
    public static final float HERO_SKIP = 1f;
    // Ticks for the base to fade in or out, and for a cut move to fade under
    // the move that replaced it.
    public static final float BASE_FADE = 3f, CUT_FADE = 4f;
    // Ticks for the shield brace to fade in or out.
    public static final float BRACE_FADE = 4f;
    /** Blocks covered per braced step cycle. */
    public static final float BRACE_STRIDE = 0.9f;
    /** Speed, in blocks per tick, at which the braced step is fully in. */
    public static final float CREEP_FULL = 0.03f;

    /** A playing move: its clip and when, in world time, it runs and ends. */
    private static final class Move {
        SoldierMove move;
        Clip clip;
        float start, duration;
        boolean left, local;
        /** When the player let go of a held move, or never. */
        float stopAt = Float.NaN;
        /** Ticks of the clip skipped at the start. */
        float skip;

        boolean alive(float age) {
            return age - start < duration && (Float.isNaN(stopAt) || age - stopAt < STOP_FADE);
        }

        /** Its envelope, eased to nothing as a held move is let go. */
        float weight(float age) {
            float w = clip.envelope(age - start, duration);
            if (!Float.isNaN(stopAt))
                w *= 1f - Clip.smooth(Mth.clamp((age - stopAt) / STOP_FADE, 0f, 1f));
            return w;
        }

        /** Its clip-local time, frozen at its end for an eased tail. */
        float time(float age) {
            return Math.min(clip.length, clip.time(age - start, duration) + skip);
        }
    }

    private static final class State {
        float lastAge = Float.NaN;
        float phase; // the shared cycle, 0..1 across one stride
        float speed;
        // Eased per-state weights; normalized at sample time.
        float idle = 1f, walk, sprint;
        float base;
        float brace, braceStep, bracePhase; // guarding, and walking while it is
        // The shield side, and whether a held shield has set it yet.
        boolean left, seeded;
        Move cur, prev;
        float cutAt;
        /** The landing roll waiting to hand off to the hero hold, and when. */
        Move chainAfter;
        float chainAt;
        /** When the local landing roll last played, so the broadcast copy is skipped. */
        float landLocalAt = -1000;
        Stance stance;
        float mix;
        // Hit-stop window.
        float freezeFrom, freezeUntil = -1000;
    }

    private static final Map<Integer, State> STATES = new HashMap<>();
    /** Who announced in-combat and has not cleared yet. */
    private static final Set<Integer> COMBAT = new HashSet<>();
    private static final Set<Integer> PUSHED = new HashSet<>();

    private SoldierPoses() {
    }

    public static void receive(SoldierAnimPayload payload) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (payload.combat()) COMBAT.add(payload.entityId());
        else COMBAT.remove(payload.entityId());
        SoldierMove move = SoldierMove.byId(payload.move());
        Entity e = mc.level.getEntity(payload.entityId());
        if (move == null || !(e instanceof Player p)) return;
        // Our own landing roll already played locally: skip the broadcast copy.
        if (p == mc.player && payload.ticks() == -3) {
            var s = STATES.get(p.getId());
            if (s != null && p.tickCount + partial() - s.landLocalAt < 30f) return;
        }
        // Our own cast arriving through the broadcast: the local copy carries
        // the freshest clock, so let it stand rather than snap back.
        if (p == mc.player && payload.ticks() >= 0) {
            var s = STATES.get(p.getId());
            float age = p.tickCount + partial();
            // Only a broadcast of the same move within 10 ticks of the local start counts as its
            // echo; clearing local lets a later broadcast restart it.
            if (s != null && s.cur != null && s.cur.local && s.cur.move == move && age - s.cur.start < 10f) {
                s.cur.local = false;
                return;
            }
        }
        start(p, move, payload.ticks(), false);
    }

    /** Play a move ahead of the round trip; the broadcast will not interrupt it. */
    public static void playLocal(Player p, SoldierMove move, int ticks) {
        start(p, move, ticks, true);
    }

    private static void start(Player p, SoldierMove move, int ticks, boolean local) {
        // With the feature off, payloads still update combat in receive but no move starts.
        if (!enabled()) return;
        // -1 lets a held move go, -2 snaps it to its contact beat, -3 is the
        // landing roll that hands off to the hero hold.
        if (ticks == -1) {
            stop(p, move);
            return;
        }
        State s = STATES.computeIfAbsent(p.getId(), id -> new State());
        float age = p.tickCount + partial();
        if (ticks == -2) {
            impact(p, s, move, age);
            return;
        }
        boolean landRoll = ticks == -3;
        // The roll itself plays with the default duration for 0 ticks.
        if (landRoll) ticks = 0;
        boolean left = shieldLeft(p, s);
        Move m = new Move();
        m.move = move;
        m.left = left;
        m.clip = SoldierClips.of(move, left);
        m.start = age;
        m.duration = m.clip.duration(ticks);
        m.local = local;
        // The outgoing move fades under the new one.
        if (s.cur != null && s.cur.alive(age)) {
            s.prev = s.cur;
            s.cutAt = age;
        }
        s.cur = m;
        if (landRoll) {
            s.chainAfter = m;
            // The hand-off is timed HERO_CHAIN_LEAD ticks before the roll ends, so the hero hold
            // crossfades over the roll's tail.
            s.chainAt = m.start + m.duration - HERO_CHAIN_LEAD;
            if (local) s.landLocalAt = age;
        }
    }

    /** Crossfade from the landing roll onto the hero hold. */
    private static void heroExit(State s, Move roll, float age) {
        Move m = new Move();
        m.move = SoldierMove.SUPERHERO_LAND;
        m.left = roll.left;
        m.clip = SoldierClips.of(SoldierMove.SUPERHERO_LAND, roll.left);
        m.start = age;
        m.duration = HERO_TICKS;
        m.skip = HERO_SKIP;
        m.local = roll.local;
        s.prev = roll;
        s.cutAt = age;
        s.cur = m;
    }

    // A move is let go early and eases back to the base, unless it is about
    // to finish on its own anyway.
    private static void stop(Player p, SoldierMove move) {
        State s = STATES.get(p.getId());
        if (s == null) return;
        float age = p.tickCount + partial();
        for (Move m : new Move[] {s.cur, s.prev}) {
            if (m != null && m.move == move && m.alive(age)
                    && m.duration - (age - m.start) > STOP_FADE) m.stopAt = age;
        }
    }

    /** A scripted hit landed: snap the move to its contact beat. */
    private static void impact(Player p, State s, SoldierMove move, float age) {
        // Reuses the current move if it is the same live one; otherwise starts it fresh so the
        // contact beat still shows.
        Move m = s.cur != null && s.cur.move == move && s.cur.alive(age) ? s.cur : null;
        if (m == null) {
            start(p, move, 0, false);
            m = s.cur;
        }
        // A clip without a contact mark (negative) is left as it plays.
        if (m == null || m.clip.mark < 0) return;
        // Backdating start puts the clip exactly on its mark now and cancels any pending let-go.
        m.start = age - m.clip.mark;
        m.duration = m.clip.length;
        m.stopAt = Float.NaN;
    }

    /** The shield's side follows the hand holding it, for live sided move clips. */
    private static void reside(Player p, State s) {
        boolean main = VibraniumShieldItem.is(p.getMainHandItem());
        boolean off = VibraniumShieldItem.is(p.getOffhandItem());
        if (!main && !off) return;
        // Unlike shieldLeft, a shield in both hands resolves to the main hand here.
        boolean left = (main ? p.getMainArm() : p.getMainArm().getOpposite()) == HumanoidArm.LEFT;
        for (Move m : new Move[] {s.cur, s.prev}) {
            if (m == null || !m.clip.sided || m.left == left) continue;
            m.left = left;
            m.clip = SoldierClips.of(m.move, left);
        }
    }

    private static boolean shieldLeft(Player p, State s) {
        if (p.getMainHandItem().getItem() instanceof VibraniumShieldItem) {
            s.left = p.getMainArm() == HumanoidArm.LEFT;
            s.seeded = true;
        } else if (p.getOffhandItem().getItem() instanceof VibraniumShieldItem) {
            s.left = p.getMainArm() == HumanoidArm.RIGHT;
            s.seeded = true;
        } else if (!s.seeded) s.left = p.getMainArm() == HumanoidArm.LEFT;
        return s.left;
    }

    private static float partial() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
    }

    public static boolean enabled() {
        return SoldierAnimOptions.enabled();
    }

    // In combat per the server's broadcast, or with the serum active.
    public static boolean combat(Player p) {
        return COMBAT.contains(p.getId()) || SerumClient.active(p);
    }

    /** Whether the fighting pose may stand at this player at all. */
    private static boolean baseAllowed(Player p) {
        return !p.isPassenger() && !p.isSwimming() && !p.isVisuallySwimming() && !p.isFallFlying()
                && !p.isSleeping() && !p.isCrouching() && !p.isSpectator()
                && !p.getAbilities().flying && !p.isAutoSpinAttack()
                && !FlightClient.flying(p) && Animator.current(p) == null;
    }

    private static void update(Player p, State s, float age) {
        // NaN marks a state that has never been updated; -1 then flags the first frame, which
        // snaps below.
        float dt = Float.isNaN(s.lastAge) ? -1f : age - s.lastAge;
        // Model posing and the render event both call update in one frame with the same age; the
        // second call must not ease or advance anything twice.
        if (dt == 0) return; // already updated for this moment
        // Shift the moves' clocks past any hit-stop time elapsed since the
        // last update, so they hold their pose while frozen.
        if (dt > 0 && dt <= 10f && s.freezeUntil > s.lastAge) {
            // Only the overlap of the freeze window with the span since the last update counts.
            // Example: lastAge 100, age 102, window 99..101 holds 1 tick.
            float held = Math.min(age, s.freezeUntil) - Math.max(s.lastAge, s.freezeFrom);
            if (held > 0f) {
                for (Move m : new Move[] {s.cur, s.prev}) {
                    if (m == null) continue;
                    // Pushing start, stopAt and cutAt forward together keeps each move's clip
                    // time, envelope and fades where they were when the freeze began.
                    m.start += held;
                    if (!Float.isNaN(m.stopAt)) m.stopAt += held;
                }
                s.cutAt += held;
                s.chainAt += held;
            }
        }
        s.lastAge = age;
        if (s.cur != null || s.prev != null) reside(p, s);
        float sp = (float) Math.sqrt((p.getX() - p.xo) * (p.getX() - p.xo) + (p.getZ() - p.zo) * (p.getZ() - p.zo));
        s.stance = stanceOf(p);
        boolean on = enabled() && (combat(p) || s.stance != null) && baseAllowed(p);
        // First frame or a large jump: snap instead of easing.
        boolean snap = dt < 0 || dt > 10f;
        dt = snap ? 0 : dt;
        // An exponential ease with a 2 tick time constant smooths the per-tick speed so the gait
        // does not flicker between states.
        s.speed = snap ? sp : s.speed + (sp - s.speed) * (1f - (float) Math.exp(-dt / 2f));
        // Discrete state goals, eased and normalized during sampling.
        float tSprint = p.isSprinting() && s.speed > SPRINT_MIN ? 1f : 0f;
        // Walk ramps in over 0.04 blocks per tick above WALK_MIN, so at a speed of 0.035 it is at
        // half weight; it is zero while sprinting.
        float tWalk = tSprint == 0f ? Mth.clamp((s.speed - WALK_MIN) / 0.04f, 0f, 1f) : 0f;
        // The three goals always sum to 1; the eased weights may drift from that and are
        // normalized in baseSample.
        float tIdle = 1f - tSprint - tWalk;
        float k = snap ? 1f : 1f - (float) Math.exp(-dt / STATE_EASE);
        s.idle += (tIdle - s.idle) * k;
        s.walk += (tWalk - s.walk) * k;
        s.sprint += (tSprint - s.sprint) * k;
        float target = on ? 1f : 0f;
        // Mth.approach moves linearly, so the base takes BASE_FADE ticks to fade fully; on a snap
        // it turns off at once but still fades in.
        s.base = snap && !on ? 0f : Mth.approach(s.base, target, dt / BASE_FADE);
        float mixTo = s.stance == null ? 0f : Mth.clamp(s.stance.combat(), 0f, 1f);
        s.mix = snap ? mixTo : s.mix + (mixTo - s.mix) * (1f - (float) Math.exp(-dt / CUT_FADE));
        // The stride cycle advances with the actual speed, slower in the air.
        float moving = s.walk + s.sprint;
        // WALK_STRIDE and SPRINT_STRIDE, weighted by the current walk and sprint mix.
        float stride = moving <= 0.001f ? WALK_STRIDE
                : (s.walk * WALK_STRIDE + s.sprint * SPRINT_STRIDE) / moving;
        // The cycle advance is capped at 0.22 per tick so very fast motion cannot spin the legs.
        float cadence = moving <= 0.001f ? 0f : Math.min(0.22f, sp / stride);
        if (!p.onGround()) cadence *= 0.35f;
        // The phase wraps to 0..1; a dt of 0 on a snap leaves it unchanged.
        s.phase = (s.phase + cadence * dt) % 1f;
        // The shield brace, with its step cycle eased in while creeping.
        boolean braced = enabled() && braced(p);
        s.brace = snap ? braced ? 1f : 0f : Mth.approach(s.brace, braced ? 1f : 0f, dt / BRACE_FADE);
        // The step clip is fully in at CREEP_FULL blocks per tick.
        float creep = braced ? Mth.clamp(sp / CREEP_FULL, 0f, 1f) : 0f;
        s.braceStep = snap ? creep : s.braceStep + (creep - s.braceStep) * (1f - (float) Math.exp(-dt / 3f));
        // Advances by speed over BRACE_STRIDE, capped at 0.1 of a cycle per tick, and runs even
        // when not braced.
        s.bracePhase = (s.bracePhase + Math.min(0.1f, sp / BRACE_STRIDE) * dt) % 1f;
        // The landing roll hands off to the hero hold a few ticks before it
        // ends; anything that replaced or stopped the roll cancels that.
        if (s.chainAfter != null) {
            Move r = s.chainAfter;
            // The chain is dropped if the roll was replaced, let go, or more than STOP_FADE ticks
            // have passed its hand-off time without an update.
            if (s.cur != r || !Float.isNaN(r.stopAt) || age - s.chainAt > STOP_FADE) {
                s.chainAfter = null;
            } else if (age >= s.chainAt) {
                s.chainAfter = null;
                heroExit(s, r, age);
            }
        }
        // Dead moves are cleared here so samplers see only live or fading ones.
        if (s.cur != null && !s.cur.alive(age)) s.cur = null;
        // The cut move is dropped once its CUT_FADE crossfade is over, even if its own clip would
        // run longer.
        if (s.prev != null && (!s.prev.alive(age) || age - s.cutAt >= CUT_FADE)) s.prev = null;
    }

    // The base layers blended by their normalized weights: idle (or the
    // stance's calm and guard clips), walk and sprint on the stride phase.
    private static void baseSample(State s, Clip.Part part, float age, float[] out, float[] tmp) {
        Arrays.fill(out, 0f);
        float total = s.idle + s.walk + s.sprint;
        if (total <= 1e-4f) total = 1f;
        float t = s.phase * 20f; // the stride phase on the gait clips' timeline
        Stance st = s.stance;
        if (st != null) {
            add(st.calm(), part, age, s.idle / total * (1f - s.mix), out, tmp);
            add(st.guard(), part, age, s.idle / total * s.mix, out, tmp);
        } else add(SoldierClips.IDLE, part, age, s.idle / total, out, tmp);
        add(SoldierClips.WALK, part, t, s.walk / total, out, tmp);
        add(SoldierClips.SPRINT, part, t, s.sprint / total, out, tmp);
    }

    private static void add(Clip clip, Clip.Part part, float t, float w, float[] out, float[] tmp) {
        if (w <= 1e-4f || !clip.sample(part, t, tmp)) return;
        for (int i = 0; i < 6; i++) out[i] += tmp[i] * w;
    }

    // The brace pose for the shield's side, blended toward its step clip as
    // the player creeps while braced.
    private static boolean braceSample(State s, Clip.Part part, float age, float[] out, float[] tmp) {
        if (!(s.left ? SoldierClips.BRACE_LEFT : SoldierClips.BRACE).sample(part, age, out)) return false;
        if (s.braceStep > 1e-3f && (s.left ? SoldierClips.BRACE_STEP_LEFT : SoldierClips.BRACE_STEP)
                .sample(part, s.bracePhase * 20f, tmp))
            for (int i = 0; i < 6; i++) out[i] += (tmp[i] - out[i]) * s.braceStep;
        return true;
    }

    /** Whether this player is blocking with a shield or deflecting. */
    public static boolean braced(Player p) {
        return ClientDuels.shieldBlocker(p) || ShieldDefence.clientDeflecting(p);
    }

    /**
     * Whether this player is up on their shield right now: braced, or in a
     * Charge while it carries enough weight.
     */
    public static boolean shieldUp(Player p) {
        if (ClientDuels.shieldBlocker(p) || ShieldDefence.clientDeflecting(p)) return true;
        var s = STATES.get(p.getId());
        if (s == null || s.cur == null || s.cur.move != SoldierMove.CHARGE) return false;
        float age = p.tickCount + partial();
        return s.cur.alive(age) && s.cur.weight(age) > 0.3f;
    }

    public static void animate(HumanoidModel<?> model, LivingEntity entity,
                               float limbSwing, float limbSwingAmount, float ageInTicks) {
        if (!(entity instanceof Player p)) return;
        // All three zero is taken as the inventory preview, which is left with vanilla's pose.
        if (ageInTicks == 0f && limbSwing == 0f && limbSwingAmount == 0f) return; // inventory
        State s = STATES.get(p.getId());
        if (s == null) {
            // A state is only created when something could pose the player, so idle players cost
            // nothing.
            if (!enabled() || (!combat(p) && !braced(p) && stanceOf(p) == null)) return;
            s = new State();
            STATES.put(p.getId(), s);
        }
        update(p, s, ageInTicks);
        shieldLeft(p, s); // seed the resting guard before any move is up
        boolean moving = s.cur != null || s.prev != null;
        // Nothing of the fighting layer is standing or fading: let vanilla pose.
        if (s.base < 1e-3f && !moving && s.brace < 1e-3f) {
            return;
        }
        float[][] rot = new float[6][3];
        float[][] off = new float[6][3]; // cumulative part-local translation
        ModelPart[] parts = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        Clip.Part[] map = {Clip.Part.HEAD, Clip.Part.BODY, Clip.Part.RIGHT_ARM,
                Clip.Part.LEFT_ARM, Clip.Part.RIGHT_LEG, Clip.Part.LEFT_LEG};
        // Vanilla's arm pivots, before any layer turns the body.
        float[] pivot0 = {model.rightArm.x, model.rightArm.z, model.leftArm.x, model.leftArm.z};
        for (int i = 0; i < 6; i++) {
            rot[i][0] = parts[i].xRot;
            rot[i][1] = parts[i].yRot;
            rot[i][2] = parts[i].zRot;
        }
        // The body's pitch and yaw before layering, kept to find how far the layers turned it.
        float bodyX0 = rot[1][0], bodyY0 = rot[1][1];
        float[] v = new float[6];
        float[] tmp = new float[6];
        // The base crossfades as one piece, eased smooth.
        if (s.base > 1e-3f) {
            float base = Clip.smooth(s.base);
            for (int i = 0; i < 6; i++) {
                // Arms busy with an item or a swing keep vanilla's pose.
                float k = base * armFactor(model, i);
                if (k <= 1e-4f) continue;
                baseSample(s, map[i], ageInTicks, v, tmp);
                layer(rot[i], off[i], v, k, i == 0);
            }
        }
        if (s.brace > 1e-3f) {
            float k = Clip.smooth(s.brace);
            for (int i = 0; i < 6; i++) {
                if (!braceSample(s, map[i], ageInTicks, v, tmp)) continue;
                layer(rot[i], off[i], v, k, i == 0);
            }
        }
        for (Move m : new Move[] {s.prev, s.cur}) {
            if (m == null) continue;
            float w = m.weight(ageInTicks);
            if (m == s.prev) w *= 1f - Clip.smooth(Mth.clamp((ageInTicks - s.cutAt) / CUT_FADE, 0f, 1f));
            if (w <= 1e-4f) continue;
            float t = m.time(ageInTicks);
            for (int i = 0; i < 6; i++) {
                if (!m.clip.sample(map[i], t, v)) continue;
                layer(rot[i], off[i], v, w, i == 0);
            }
        }
        for (int i = 0; i < 6; i++) {
            parts[i].xRot = rot[i][0];
            parts[i].yRot = rot[i][1];
            parts[i].zRot = rot[i][2];
            // Offsets apply to arms and legs only; head and body offsets are accumulated but never
            // written.
            if (i >= 2) {
                parts[i].x += off[i][0];
                parts[i].y += off[i][1];
                parts[i].z += off[i][2];
            }
        }
        // A body yaw carries the shoulder pivots around the torso, 5 units
        // out from its centre.
        float by = rot[1][1], bx = rot[1][0];
        if (Math.abs(by - bodyY0) > 1e-4f) {
            // Pivots sit 5 units out on each side, so a yaw swings one shoulder forward and the
            // other back by the same amount.
            float dx = 5f * (Mth.cos(by) - Mth.cos(bodyY0));
            float dz = 5f * (Mth.sin(by) - Mth.sin(bodyY0));
            // These overwrite the arm positions set just above, so the arm offsets are added again
            // here.
            model.rightArm.x = pivot0[0] - dx + off[2][0];
            model.rightArm.z = pivot0[1] + dz + off[2][2];
            model.leftArm.x = pivot0[2] + dx + off[3][0];
            model.leftArm.z = pivot0[3] - dz + off[3][2];
        }
        // A body pitch moves the hips, 12 units below the torso's pivot, and
        // the legs follow them.
        if (Math.abs(bx - bodyX0) > 1e-4f) {
            float dy = 12f * (Mth.cos(bx) - Mth.cos(bodyX0));
            float dz = 12f * (Mth.sin(bx) - Mth.sin(bodyX0));
            model.rightLeg.y += dy;
            model.leftLeg.y += dy;
            model.rightLeg.z += dz;
            model.leftLeg.z += dz;
        }
    }

    // The head's layers add onto vanilla's look; other parts ease toward the
    // clip's angles. Offsets always ease toward the clip's values.
    private static void layer(float[] rot, float[] off, float[] v, float k, boolean additive) {
        for (int j = 0; j < 3; j++) {
            float target = v[j] * DEG;
            // Additive head layers keep the player's look direction; other parts are lerped, so a
            // later layer at weight 1 fully replaces earlier ones.
            rot[j] = additive ? rot[j] + target * k : rot[j] + (target - rot[j]) * k;
            off[j] += (v[j + 3] - off[j]) * k;
        }
    }

    // Arms posed by an item use keep vanilla's pose, and the base yields to
    // the middle of an attack swing.
    private static float armFactor(HumanoidModel<?> model, int i) {
        if (i != 2 && i != 3) return 1f;
        HumanoidModel.ArmPose pose = i == 2 ? model.rightArmPose : model.leftArmPose;
        if (pose != HumanoidModel.ArmPose.EMPTY && pose != HumanoidModel.ArmPose.ITEM) return 0f;
        float a = model.attackTime;
        if (a <= 0f) return 1f;
        // The base fades out toward mid-swing: at attackTime 0.5 it is gone, and it is fully back
        // within 1/6 of either end.
        return 1f - Mth.clamp(Math.min(a, 1f - a) * 6f, 0f, 1f);
    }

    /** The body layers' root motion, relative to standing still. */
    private static float root(Player p, State s, float age, float[] out) {
        Arrays.fill(out, 0f);
        float[] v = new float[6];
        float[] tmp = new float[6];
        // Height of the lean pivot in blocks at scale 1; moves may set their own.
        float pivot = 0.9f;
        if (s.base > 1e-3f) {
            baseSample(s, Clip.Part.ROOT, age, v, tmp);
            float k = Clip.smooth(s.base);
            for (int i = 0; i < 6; i++) out[i] = v[i] * k;
        }
        if (s.brace > 1e-3f && braceSample(s, Clip.Part.ROOT, age, v, tmp)) {
            float k = Clip.smooth(s.brace);
            // The brace replaces the base's root motion by its weight rather than adding to it.
            for (int i = 0; i < 6; i++) out[i] += (v[i] - out[i]) * k;
        }
        for (Move m : new Move[] {s.prev, s.cur}) {
            if (m == null || !m.clip.has(Clip.Part.ROOT)) continue;
            float w = m.weight(age);
            if (m == s.prev) w *= 1f - Clip.smooth(Mth.clamp((age - s.cutAt) / CUT_FADE, 0f, 1f));
            if (w <= 1e-4f) continue;
            m.clip.sample(Clip.Part.ROOT, m.time(age), v);
            // Wrap the angles so blends take the short way round.
            for (int i = 0; i < 3; i++) v[i] = Mth.wrapDegrees(v[i]);
            for (int i = 0; i < 6; i++) out[i] += (v[i] - out[i]) * w;
            // The lean pivot blends toward each move's own pivot by the same weight as its motion.
            pivot += (m.clip.pivot - pivot) * w;
        }
        return pivot;
    }

    // Last in on render, so a cancellation is final: shifts and leans the
    // whole model by the root motion, about the pivot height.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        Player p = event.getEntity();
        State s = STATES.get(p.getId());
        // Players in flight are skipped, and a cancelled render pushes nothing.
        if (s == null || event.isCanceled() || FlightClient.flying(p)) return;
        float partial = event.getPartialTick();
        float age = p.tickCount + partial;
        update(p, s, age);
        float[] r = new float[6];
        float pivot = root(p, s, age, r);
        boolean any = false;
        // Any component above 0.001 leans the model; otherwise the stack is left untouched and
        // nothing is recorded for Post.
        for (float x : r) any |= Math.abs(x) > 1e-3f;
        if (!any) return;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Recorded so Post pops exactly once for each push.
        PUSHED.add(p.getId());
        // Forward and right ground vectors of the body's facing.
        float yaw = Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot) * DEG;
        float fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        float rx = -Mth.cos(yaw), rz = -Mth.sin(yaw);
        // The root motion is authored in model units and scales with the player.
        float sc = Math.max(0.05f, p.getScale());
        float px = sc / 16f;
        pivot *= sc;
        // Components 3 and 5 move along the right and forward ground axes, component 4 straight
        // up, converted from sixteenths of a block.
        pose.translate((rx * r[3] + fx * r[5]) * px, r[4] * px, (rz * r[3] + fz * r[5]) * px);
        pose.translate(0f, pivot, 0f);
        // Rotations run about the lifted pivot: yaw first, then roll about the forward axis, then
        // pitch about the right axis.
        pose.mulPose(new Quaternionf().rotationAxis(r[1] * DEG, 0f, 1f, 0f));
        pose.mulPose(new Quaternionf().rotationAxis(r[2] * DEG, fx, 0f, fz));
        pose.mulPose(new Quaternionf().rotationAxis(r[0] * DEG, fz, 0f, -fx));
        pose.translate(0f, -pivot, 0f);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        // Pop only what Pre pushed, so the shared stack stays balanced.
        if (PUSHED.remove(event.getEntity().getId())) event.getPoseStack().popPose();
    }

    /** Poses the first-person arm from the playing moves' first-person parts. */
    public static void firstPerson(Player p, InteractionHand hand, float partial, PoseStack pose) {
        State s = STATES.get(p.getId());
        if (s == null || (s.cur == null && s.prev == null) || !enabled()) return;
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? p.getMainArm() : p.getMainArm().getOpposite();
        float age = p.tickCount + partial;
        float[] out = new float[6];
        float[] v = new float[6];
        boolean any = false;
        for (Move m : new Move[] {s.prev, s.cur}) {
            if (m == null || !m.alive(age)) continue;
            // The first-person clip part is chosen by whether this arm is on the move's shield
            // side.
            Clip.Part part = arm == HumanoidArm.LEFT == m.left ? Clip.Part.FP : Clip.Part.FP_OTHER;
            if (!m.clip.has(part)) continue;
            float w = m.weight(age);
            if (m == s.prev) w *= 1f - Clip.smooth(Mth.clamp((age - s.cutAt) / CUT_FADE, 0f, 1f));
            if (w <= 1e-4f) continue;
            m.clip.sample(part, m.time(age), v);
            for (int i = 0; i < 6; i++) out[i] += (v[i] - out[i]) * w;
            any = true;
        }
        if (!any) return;
        // Shift in model units, then rotate about a point near the shoulder.
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        float px = 1f / 16f;
        float sx = side * 0.45f, sy = -0.62f, sz = -0.35f;
        // Offsets are in model units, sixteenths of a block, like the third-person root motion.
        pose.translate(out[3] * px, out[4] * px, out[5] * px);
        pose.translate(sx, sy, sz);
        pose.mulPose(Axis.YP.rotationDegrees(out[1]));
        pose.mulPose(Axis.XP.rotationDegrees(out[0]));
        pose.mulPose(Axis.ZP.rotationDegrees(out[2]));
        pose.translate(-sx, -sy, -sz);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Out of the world: drop everything.
            if (!STATES.isEmpty() || !COMBAT.isEmpty()) clear();
            return;
        }
        // Drop states for players who left the level, and for idle ones that
        // have not been updated for a second.
        STATES.entrySet().removeIf(e -> {
            Entity ent = mc.level.getEntity(e.getKey());
            State s = e.getValue();
            if (!(ent instanceof Player p) || ent.isRemoved()) return true;
            // Whole ticks only; partial time is not needed to judge a one-second idle gap.
            float age = p.tickCount;
            boolean moves = s.cur != null && s.cur.alive(age)
                    || s.prev != null && s.prev.alive(age);
            // Removed only after a real update and 20 ticks idle with no moves, base, brace,
            // combat or stance.
            return !moves && s.base < 1e-3f && s.brace < 1e-3f && !combat(p) && !braced(p)
                    && s.stance == null && !Float.isNaN(s.lastAge) && age - s.lastAge > 20f;
        });
        PUSHED.clear(); // post pairs with pre within the frame; leftovers mean a cancelled one
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        STATES.clear();
        COMBAT.clear();
        PUSHED.clear();
    }

    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            SoldierAnims.client = SoldierPoses::receive;
            SoldierAnims.local = SoldierPoses::playLocal;
        }
    }
}
