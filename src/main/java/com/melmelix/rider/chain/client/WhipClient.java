package com.melmelix.rider.chain.client;

import com.melmelix.rider.chain.ChainNet;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client whip presentation. All time queries take the partial tick so the
 * trail and pose sample the same smooth clock.
 */
public final class WhipClient {

    /** Trail fade time in ticks at speed 1. */
    public static final float TRAIL_LIFE = 11.0F;

    /** One cracking whip in the air. {@code feet[i]} holds the owner's world
     *  position at tick {@code i} since the whip started. */
    public static final class Whip {
        public final int pattern;
        public final int combo;
        public final float yaw;
        public final float pitch;
        public final float length;
        public final long start;
        public final float speed;
        /** Per-whip bend offsets derived from the aim. */
        public final double[] warp;
        final net.minecraft.world.phys.Vec3[] feet = new net.minecraft.world.phys.Vec3[64];
        /** Set when the server cancels the whip; the arc freezes at that moment. */
        boolean cancelled;
        /** Absolute game tick at which {@link #cancelled} flipped. */
        long cancelledAt;

        Whip(int pattern, float yaw, float pitch, float length, int combo,
                long start, double[] aim, float speed) {
            this.warp = com.melmelix.rider.chain.WhipArc.warp(
                    pattern, pitch, length, aim);
            // A speed of 0.01 or less is replaced by 1, so divisions by speed in feetAt never blow
            // up.
            this.speed = speed > 0.01f ? speed : 1f;
            this.pattern = pattern;
            this.yaw = yaw;
            this.pitch = pitch;
            this.length = length;
            this.combo = combo;
            this.start = start;
        }

        /** Body world position {@code pt} speed-adjusted ticks into the swing
         *  (clamped; linear-interpolated between the recorded entries). */
        public Vec3 feetAt(float pt) {
            // Convert swing time back to real ticks, because feet[] is filled once per real game
            // tick.
            float t = pt / speed;
            int i = Mth.clamp((int) Math.floor(t), 0, feet.length - 1);
            Vec3 a = feet[i];
            Vec3 b = i + 1 < feet.length ? feet[i + 1] : null;
            // If the entry for this tick is missing, walk back to the newest earlier entry;
            // returns null only when none exist, and callers then use the live position.
            if (a == null) {
                // no entry for this tick: fall back to the last known position
                for (int k = i; k >= 0; k--) {
                    if (feet[k] != null) {
                        return feet[k];
                    }
                }
                return null;
            }
            return b == null ? a : a.lerp(b, t - Math.floor(t));
        }
    }

    private static final java.util.Map<Integer, Whip> WHIPS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Game tick of the last intercepted attack click; a click on the very
     *  next tick sends no further whip request. Halved so tick - lastAttackTick
     *  cannot overflow and swallow the first click. */
    private static long lastAttackTick = Long.MIN_VALUE / 2;

    private WhipClient() {
    }

    static void setup() {
        com.melmelix.rider.chain.ChainWhip.clientBusy =
                p -> {
                    Whip w = WHIPS.get(p.getId());
                    // The whip counts as busy only until its pattern's duration, with no extra
                    // margin; active() allows one tick more.
                    return w != null && !w.cancelled
                            && t(w, 0f)
                                    < com.melmelix.rider.chain.WhipArc.duration(w.pattern);
                };
        com.melmelix.rider.chain.ChainLasso.clientGrip = p -> {
            var l = ChainClientState.lasso(p);
            // The grip holds with a target in phases 1, 3 and 4; with phase 6 always; and with
            // phase 2 only when flag bit 4 is set.
            return l != null
                    && (l.target() >= 0 && (l.phase() == 3
                            || l.phase() == 4
                            || l.phase() == 1)
                            || l.phase() == 6
                            || (l.phase() == 2
                                    && (l.flags() & 4) != 0));
        };
    }

    static void onWhip(ChainNet.WhipPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Negative patterns are cancel messages and never create a whip; a cancel for an unknown
        // or already cancelled whip does nothing.
        if (p.pattern() < 0) {
            Whip w = WHIPS.get(p.owner());
            if (w != null && !w.cancelled) {
                // A negative pattern cancels the running whip; the trail clamps
                // its clock to cancelledAt.
                w.cancelled = true;
                w.cancelledAt = mc.level.getGameTime();
            }
            return;
        }
        // Patterns are clamped to 0 to 3, so an out-of-range pattern still plays a valid arc. A
        // new whip replaces any older one for the same owner, trail included.
        Whip w = new Whip(Mth.clamp(p.pattern(), 0, 3), p.yaw(), p.pitch(),
                p.length(), p.combo(), mc.level.getGameTime(), p.aim(),
                p.speed());
        if (mc.level.getEntity(p.owner()) instanceof Player pl) {
            // Seeds tick 0 so feetAt has a position before the first client tick records one.
            w.feet[0] = pl.position();
        }
        WHIPS.put(p.owner(), w);
    }

    static void clear() {
        WHIPS.clear();
    }

    /** Ticks since {@code w} started, sampled at {@code partial} and scaled by the
     *  whip speed. */
    public static float t(Whip w, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // With no level the clock reads far past any duration, so every whip looks finished.
        return mc.level == null ? 1000f
                : (mc.level.getGameTime() - w.start + partial) * w.speed;
    }

    /** The live (un-ended) whip of a player, or null. */
    public static Whip active(Player p) {
        Whip w = WHIPS.get(p.getId());
        if (w == null || w.cancelled) return null;
        // One tick of slack past the duration keeps the pose for the last partial frame.
        return t(w, 0f)
                <= com.melmelix.rider.chain.WhipArc.duration(w.pattern) + 1 ? w : null;
    }

    /** The latest whip of a player even past its duration — the lash trail
     *  is still fading then — or null if none was ever seen/was cleared. */
    public static Whip record(Player p) {
        return WHIPS.get(p.getId());
    }

    /** True while any whip is tracked. */
    public static boolean any() {
        return !WHIPS.isEmpty();
    }

    /** {@code n} world-space chain points (flat [x,y,z]) of {@code w} at
     *  {@code partial}. With a {@code fist} target the chain is pulled toward
     *  it, strongest at the held end and fading quadratically to the tip. */
    public static double[] chain(Player p, Whip w, float partial, int n, Vec3 fist) {
        float t = t(w, partial);
        Vec3 feet = p.getPosition(partial);
        double[] pts = com.melmelix.rider.chain.WhipArc.worldChain(w.pattern,
                t, w.yaw, w.pitch, w.length, feet, n, w.warp);
        if (fist != null) {
            double dx = fist.x - pts[0], dy = fist.y - pts[1], dz = fist.z - pts[2];
            for (int i = 0; i < n; i++) {
                // The weight runs from 1 at the hand to 0 at the tip. Example: n 5 gives 1,
                // 0.5625, 0.25, 0.0625, 0. This needs n of at least 2, or the weight is not a
                // number.
                double k = 1.0 - i / (n - 1.0);
                k *= k;
                pts[i * 3] += dx * k;
                pts[i * 3 + 1] += dy * k;
                pts[i * 3 + 2] += dz * k;
            }
        }
        return pts;
    }

    /** The held end (first chain point) of {@code w} at {@code partial}. */
    public static Vec3 hand(Player p, Whip w, float partial) {
        double[] pts = com.melmelix.rider.chain.WhipArc.worldChain(w.pattern,
                t(w, partial), w.yaw, w.pitch, w.length,
                p.getPosition(partial), 2, w.warp);
        return new Vec3(pts[0], pts[1], pts[2]);
    }

    /**
     * Lash-trail ribbon: past samples of the whip tip, fading over
     * {@code 11 * speed} ticks. Returns flat {@code [relX, relY, relZ, age]}
     * quads, oldest first, where {@code rel*} is the tip position relative to
     * {@code cam} and {@code age} is how far behind the current instant the
     * sample sits (0..1). A cancelled whip stops sampling at the cancel moment.
     * At most 160 samples are produced.
     */
    public static float[] trail(Player p, Whip w, float partial, Vec3 cam) {
        float now = t(w, partial);
        if (w.cancelled) {
            // the arc does not advance past the cancel moment
            now = Math.min(now, (w. cancelledAt - w.start) * w.speed);
        }
        float life = 11f * w.speed;
        // The trail starts half a tick before the windup ends and stops 40 percent of the way from
        // strike end to duration, so the recoil leaves only a short trail.
        float a0 = com.melmelix.rider.chain.WhipArc.windup(w.pattern) - 0.5f;
        float a1 = Math.min(now, com.melmelix.rider.chain.WhipArc.strikeEnd(w.pattern)
                + (com.melmelix.rider.chain.WhipArc.duration(w.pattern)
                        - com.melmelix.rider.chain.WhipArc.strikeEnd(w.pattern)) * 0.4f);
        // The tail limit uses the unclamped clock, so after a cancel the trail keeps shrinking
        // from its old end and disappears about life ticks later.
        float from = Math.max(a0, t(w, partial) - life);
        if (a1 <= from) {
            return new float[0];
        }
        // low-perf mode samples half as densely
        float step = com.melmelix.client.LowPerf.on() ? 0.5f : 0.25f;
        // Plus two so both ends are sampled; capped at 160 samples. Example: from 2, a1 10, step
        // 0.25 gives 34 samples.
        int n = Math.min(160, (int) ((a1 - from) / step) + 2);
        float[] out = new float[n * 4];
        float clock = t(w, partial);
        for (int i = 0; i < n; i++) {
            float tt = Mth.lerp(i / (n - 1f), from, a1);
            // Samples within one speed-step of now use the interpolated current position, since
            // feet[] only holds whole-tick entries; older samples replay the recorded path.
            Vec3 feet = tt >= clock - w.speed ? p.getPosition(partial) : w.feetAt(tt);
            if (feet == null) {
                feet = p.getPosition(partial);
            }
            double[] tip = com.melmelix.rider.chain.WhipArc.tip(w.pattern,
                    tt, w.pitch, w.length, w.warp);
            Vec3 q = com.melmelix.rider.chain.WhipArc.world(feet, w.yaw,
                    tip[0], tip[1], tip[2]);
            out[i * 4] = (float) (q.x - cam.x);
            out[i * 4 + 1] = (float) (q.y - cam.y);
            out[i * 4 + 2] = (float) (q.z - cam.z);
            // age is the sample's distance behind the clock
            out[i * 4 + 3] = Mth.clamp((clock - tt) / life, 0f, 1f);
        }
        return out;
    }

    /** Turns an attack click while the chain is held into a whip request to
     *  the server, suppressing the vanilla swing. */
    static void onInput(
            net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        // Ignore clicks that another handler already cancelled and clicks made with a screen open.
        if (event.isAttack() && p != null && mc.screen == null && !event.isCanceled()
                && ChainClientState.held(p)) {
            event.setSwingHand(false);
            event.setCanceled(true);
            // only send when the previous click was more than one tick ago
            long tick = mc.level == null ? 0L : mc.level.getGameTime();
            // The tick is recorded even when no request is sent, so holding the button down with a
            // repeat every tick sends only the first request.
            boolean fresh = tick - lastAttackTick > 1L;
            lastAttackTick = tick;
            if (fresh) {
                PacketDistributor.sendToServer(
                        new ChainNet.WhipRequestPayload());
            }
            return;
        }
    }

    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the world drops all whips so no entity ids carry over into the next level.
            if (!WHIPS.isEmpty()) {
                WHIPS.clear();
            }
            return;
        }
        // Nothing is recorded while paused; the game time does not advance then either.
        if (WHIPS.isEmpty() || mc.isPaused()) {
            return; // the common case costs nothing
        }
        RandomSource random = mc.level.random;
        long now = mc.level.getGameTime();
        WHIPS.entrySet().removeIf(e -> {
            Whip w = e.getValue();
            float real = now - w.start;
            float t = real * w.speed;
            float end = w.cancelled ? (w.cancelledAt - w.start) * w.speed
                    : com.melmelix.rider.chain.WhipArc.duration(w.pattern);
            // Drops a whip 13 speed-scaled ticks after its end so the 11-tick trail finishes
            // fading, and drops one whose start lies more than 5 ticks in the future.
            if (t > end + 13f * w.speed || real < -5f) { // 11 ticks of glow + margin
                return true;
            }
            Entity entity = mc.level.getEntity(e.getKey());
            if (!(entity instanceof Player p)) {
                return true; // unloaded
            }
            // feet[] is indexed by real ticks, not speed-scaled ones, which matches feetAt
            // dividing by speed; recording continues after a cancel while the trail still fades.
            int i = (int) real; // may write feet[] for cancelled whips
            if (i >= 0 && i < w.feet.length) {
                w.feet[i] = p.position();
            }
            // Particles only appear on a live swing; invisible players do not give themselves away
            // with flames.
            if (!w.cancelled && com.melmelix.rider.chain.WhipArc.active(w.pattern, t)
                    && !p.isInvisible()) {
                double[] pts = com.melmelix.rider.chain.WhipArc.worldChain(w.pattern,
                        t, w.yaw, w.pitch, w.length, p.position(), 8, w.warp);
                int count = com.melmelix.client.LowPerf.on() ? 1 : 3;
                double[] prev =
                        com.melmelix.rider.chain.WhipArc.worldChain(w.pattern, t - 0.5f, w.yaw,
                                                w.pitch, w.length, p.position(), 8, w.warp);
                for (int k = 0; k < count; k++) {
                    // The first particle always comes from point 7, the tip; the rest pick one of
                    // points 4 to 7.
                    int j = 7 - random.nextInt(k == 0 ? 1 : 4); // weighted toward the tip
                    // The velocity comes from the movement of that point over the last half tick,
                    // scaled down, so the flames trail the swing.
                    double vx = (pts[j * 3] - prev[j * 3]) * 0.08;
                    double vz = (pts[j * 3 + 2] - prev[j * 3 + 2]) * 0.08;
                    mc.level.addParticle(
                            k == 0 ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME,
                            pts[j * 3] + random.nextGaussian() * 0.08,
                            pts[j * 3 + 1] + random.nextGaussian() * 0.08,
                            pts[j * 3 + 2] + random.nextGaussian() * 0.08,
                            vx, 0.01 + random.nextFloat() * 0.02, vz);
                }
                // occasional smoke at the tip
                if (!com.melmelix.client.LowPerf.on() && random.nextInt(3) == 0) {
                    // Indices 21 to 23 are point 7, the tip, of the 8-point chain.
                    mc.level.addParticle(ParticleTypes.LARGE_SMOKE,
                            pts[21], pts[22], pts[23], 0, 0.03, 0);
                }
            }
            return false;
        });
    }

    static void onRenderPre(RenderPlayerEvent.Pre event) {
        float turn = turn(event.getEntity(), event.getPartialTick());
        if (turn != 0f) {
            // Rotates the whole player model by the body turn; onRenderPost applies the opposite
            // rotation so the shared pose stack is restored for later renders.
            event.getPoseStack().mulPose(Axis.YP.rotation(-turn));
        }
    }

    static void onRenderPost(RenderPlayerEvent.Post event) {
        float turn = turn(event.getEntity(), event.getPartialTick());
        if (turn != 0f) {
            event.getPoseStack().mulPose(Axis.YP.rotation(turn));
        }
    }

    /** Body yaw offset (radians) this frame for whip pattern 3, 0 otherwise. */
    public static float turn(Player p, float partial) {
        Whip w = active(p);
        // Both render hooks must get the same value for one frame, or the pose stack would be left
        // rotated; the passenger check keeps ridden players facing straight.
        return w != null && w.pattern == 3 && !p.isPassenger()
                ? com.melmelix.rider.chain.WhipArc.bodyTurn(w.pattern,
                        t(w, partial)) : 0f;
    }
}
