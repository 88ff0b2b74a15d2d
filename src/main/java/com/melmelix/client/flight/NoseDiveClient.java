package com.melmelix.client.flight;

import com.melmelix.client.ClientFx;
import com.melmelix.client.FovGuard;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.flight.NoseDive;
import com.melmelix.ironman.suitfx.flight.FlightNetwork;
import com.melmelix.ironman.suitfx.flight.FlightPayloads;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * The nose-dive as seen and felt by the client — the slam itself is decided
 * server-side by {@link NoseDive}.
 *
 *  - The dive pose is applied at render time to the model parts (see
 *    {@link #straighten}).
 *  - The speed read is local math from the predicted velocity
 *    ({@link #speedLines}, FOV widening).
 *  - The landing arrives as a NoseDiveState packet, rendered as an expanding
 *    shockwave ring plus a camera shake.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class NoseDiveClient {

    private NoseDiveClient() {
    }

    /** Tilt of the dive posture. */
    public static final float POSE_TILT = 180.0f;
    /** Head pitch held while in the dive pose. */
    public static final float POSE_HEAD = -0.35f;
    /** Blend in/out over this many ticks. */
    public static final int BLEND_TICKS = 7;

    public static final int RING_TICKS = 12;

    public static void init() {
        FlightNetwork.noseReceive = NoseDiveClient::receive;
    }

    // --- State --------------------------------------------------------------

    /** Latest server state per entity. */
    private record Synced(int mode, int kind, int at) {
    }

    private static final Map<Integer, Synced> STATE = new HashMap<>();

    /** Pose blend progress per entity id. */
    private static final Map<Integer, float[]> BLEND = new HashMap<>();
    private static final Map<Integer, long[]> BLEND_TIME = new HashMap<>();

    private record Ring(double x, double y, double z, float radius, int kind, int at) {}

    private static final List<Ring> RINGS = new ArrayList<>();

    private static int tick;

    /** My own dive state. */
    private static boolean diving;
    private static boolean sneakWas;
    private static int pressAt = -1000;
    private static int startTick = -1000;
    private static int landedAt = -1000;
    private static double startHeight;
    /** Dive effect envelope (0..1). */
    private static float amount;
    private static float amountO;

    /** Client-local impact screen shake. */
    private static float shakeAmp;
    private static int shakeAt = -1000;
    public static final float SHAKE_MIN = 1.5f;
    public static final float SHAKE_MAX = 5.0f;
    public static final int SHAKE_TICKS = 14;

    // --- Queries ------------------------------------------------------------

    public static boolean diving(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        if (e == mc.player) {
            // This player's own dive reads the local flag, not the synced state, so it responds
            // without waiting for the server.
            return diving;
        }
        Synced s = STATE.get(e.getId());
        return s != null && s.mode() == 1;
    }

    public static boolean landing(Entity e) {
        Synced s = STATE.get(e.getId());
        // Only a landing (mode 2) of nonzero kind counts, and only for 16 ticks after it arrives.
        return s != null && s.mode() == 2 && s.kind() != 0
                && tick - s.at() < 16;
    }

    /** Whether my dive landed within the last second. */
    public static boolean recentlyLanded() {
        return tick - landedAt < 20;
    }

    private static void receive(FlightPayloads.NoseDiveState p) {
        Minecraft mc = Minecraft.getInstance();
        boolean me = mc.player != null && p.entityId() == mc.player.getId();

        // at stores the local tick of arrival, not a server time. landing() and pruning measure
        // age against it.
        STATE.put(p.entityId(), new Synced(p.mode(), p.kind(), tick));

        // Any non-dive mode for this player ends the dive locally. Mode 2 also starts the landing
        // cooldown.
        if (me && p.mode() != 1) {
            diving = false;
            if (p.mode() == 2) {
                landedAt = tick;
            }
        }

        if (p.mode() == 2) {
            RINGS.add(new Ring(p.x(), p.y(), p.z(), p.radius(), p.kind(), tick));
            // Impact shake — own landings full strength, strangers nearby attenuated
            if (mc.player != null) {
                // power lerps between SHAKE_MIN and SHAKE_MAX, with kind 3 landings 30% harder.
                // Example: power 0.5 gives 3.25, or 4.225 for kind 3.
                float amp = Mth.lerp(p.power(), SHAKE_MIN, SHAKE_MAX)
                        * (p.kind() == 3 ? 1.3f : 1.0f);
                if (!me) {
                    double reach = Math.max(4.0, p.radius() * 2.5);
                    double d = mc.player.position().distanceTo(new Vec3(p.x(), p.y(), p.z()));
                    // Other players' landings shake at half strength at most and fall off linearly
                    // to nothing at reach. Reach is at least 4 blocks. Example: radius 3 gives
                    // reach 7.5, so at 3 blocks amp * 0.5 * 0.6.
                    amp = d >= reach ? 0.0f : amp * 0.5f * (float) (1.0 - d / reach);
                }
                // Newest impact wins the shake; a faint one never cancels a hard one
                if (amp > 0.0f && (tick - shakeAt >= SHAKE_TICKS || amp > shakeAmp)) {
                    shakeAmp = amp;
                    shakeAt = tick;
                }
            }
        }
    }

    /** Client clock, counted every tick. */
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        tick++;
        // Sneak press edge is recorded here so input() can read fresh presses.
        boolean sneak = mc.player != null && mc.screen == null && mc.options.keyShift.isDown();
        if (sneak && !sneakWas) {
            pressAt = tick;
        }
        sneakWas = sneak;
    }

    /** Game-tick tail: effect decay + safety nets. */
    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // amountO holds the previous tick's value for partial-tick lerping in rushShare.
        amountO = amount;
        // Without a level or player every cache is emptied, so nothing carries over into the next
        // world.
        if (mc.level == null || mc.player == null) {
            STATE.clear();
            BLEND.clear();
            BLEND_TIME.clear();
            NEAR.clear();
            RINGS.clear();
            diving = false;
            amountO = amount = 0;
            return;
        }
        // Paused ticks leave the envelope and rings frozen.
        if (mc.isPaused()) {
            return;
        }
        if (diving && !FlightClient.flying(mc.player)) {
            diving = false; // lost the suit, the dive ends with it
        }
        // Effect envelope: linear, 7 ticks in and out
        amount = Mth.clamp(amount + (diving ? 1.0f : -1.0f) / BLEND_TICKS, 0.0f, 1.0f);

        RINGS.removeIf(r -> tick - r.at() > RING_TICKS);

        // The prune runs every 200 game ticks (10 seconds), not every tick.
        if (mc.level.getGameTime() % 200 == 0) {
            // A pruned entry belongs to an entity no longer in the level, or holds a non-dive
            // state older than 100 ticks. Dive entries (mode 1) of present entities are kept
            // however old.
            STATE.entrySet().removeIf(en -> mc.level.getEntity(en.getKey()) == null
                    || en.getValue().mode() != 1
                    && tick - en.getValue().at() > 100);
            BLEND.keySet().removeIf(id -> mc.level.getEntity(id) == null);
            // BLEND_TIME and NEAR are trimmed to the BLEND keys, so all three maps track the same
            // entities.
            BLEND_TIME.keySet().retainAll(BLEND.keySet());
            NEAR.keySet().retainAll(BLEND.keySet());
        }
    }

    // --- Own-dive lifecycle (input + step) ------------------------------------

    /**
     * The client half of the dive input: a sneak press while airborne, looking
     * steeply down and at least 4 blocks up starts a dive; another press, or
     * raising the look above 30 degrees, pulls out.
     */
    public static void input(LocalPlayer p) {
        // pressAt is set in the Pre tick, so a press counts only on that same tick. Resetting it
        // keeps one press from both starting and ending a dive.
        boolean press = pressAt == tick;
        if (press) {
            pressAt = -1000;
        }
        if (diving) {
            // Pitch is positive when looking down, so under 30 degrees means the look was raised.
            if (press || p.getXRot() < 30.0f) {
                pullOut(p);
            }
            return;
        }
        if (!press) return;
        // looking roughly down counts as "I meant to go there"
        if (p.getXRot() < 75.0f
                || p.onGround() || p.isInWater() || p.isInLava() || SuitFlight.frozen(p)
                || recentlyLanded()) {
            return;
        }
        double h = NoseDive.heightAbove(p);
        if (h < 4.0) {
            return;
        }
        diving = true;
        startTick = tick;
        // Start height is capped at 80 before it scales the dive's speed cap and pull.
        startHeight = Math.min(h, 80.0);
        PacketDistributor.sendToServer(
                new FlightPayloads.FlightAction(6, 1));
    }

    private static void pullOut(LocalPlayer p) {
        diving = false;
        // keep the forward speed, bleed most of the fall
        Vec3 v = FlightClient.localVelocity();
        // Only the fall is bled, to 35%. Forward speed is kept.
        Vec3 kept = new Vec3(v.x, v.y * 0.35, v.z);
        FlightClient.setVelocity(kept);
        p.setDeltaMovement(kept);
        PacketDistributor.sendToServer(
                new FlightPayloads.FlightAction(6, 0));
    }

    /**
     * The dive's motion: horizontal speed damped and steered by the look,
     * sinking at the dive rate. Returns {@link Vec3#ZERO} when the dive just
     * ended on landing.
     */
    public static Vec3 step(LocalPlayer p, Vec3 vel) {
        // The verticalCollision check needs tick > startTick, so the dive cannot end on its first
        // tick. A collision still flagged from before the press would otherwise end the dive at
        // once.
        if (p.onGround() || p.isInWater() || p.isInLava() || (p.verticalCollision && vel.y <= 0 && tick > startTick)) {
            diving = false;
            landedAt = tick;
            return Vec3.ZERO; // local landing: the horizontal carry is dropped
        }
        // Self-terminal: past a height-scaled cap the fall eases back towards it,
        // so short dips stay controllable while big drops get faster.
        double k = NoseDive.heightShare(startHeight);
        double top = Mth.lerp(k, 1.6, 6.0);
        double pull = Mth.lerp(k, 0.12, 0.30);
        // upward speed is mostly cancelled, then the dive pull is added
        double vy = (vel.y > 0 ? vel.y * 0.3 : vel.y) - pull;
        if (vy < -top) {
            // Past the cap the fall is eased 15% of the gap back toward -top per tick, not
            // clamped. Example: top 6, vel.y -8 gives -8 + 2*0.15 = -7.7. A speed just crossing
            // the cap from above is clamped to exactly -top.
            vy = vel.y < -top ? vel.y + (-top - vel.y) * 0.15 : -top;
        }
        Vec3 look = p.getLookAngle();
        final double STEER = 0.12;
        return new Vec3(vel.x * 0.85 + look.x * STEER, vy, vel.z * 0.85 + look.z * STEER);
    }

    // --- Render pose ------------------------------------------------------------

    /** The body shown straightens while diving (self and watchers alike). */
    private static boolean posed(Player p) {
        return diving(p) && (SuitFlight.flying(p) || ClientFx.has(p, 65536))
                && !nearGround(p);
    }

    /**
     * Whether the ground is close enough to drop the pose — speed-scaled (~7 ticks
     * of fall ahead), so a fast dive keeps the pose until late while a low dive
     * leaves it almost immediately. Cached once per tick per player.
     */
    private static final java.util.Map<Integer, int[]> NEAR = new java.util.HashMap<>();

    private static boolean nearGround(Player p) {
        // The cache is {tick last computed, near flag}. -1000 forces a compute on first use.
        int[] c = NEAR.computeIfAbsent(p.getId(), id -> new int[] {-1000, 0});
        if (c[0] != tick) {
            c[0] = tick;
            // only downward speed is danger — flying UP over a ridge is not a landing
            double fall = Math.max(0.0, -FlightClient.velocityOf(p).y);
            // The pose drops when the ground is within 2 blocks plus about 7 ticks of current
            // fall. Example: falling 1 block/tick drops it 9 blocks up.
            c[1] = NoseDive.heightAbove(p) < 2.0 + fall * 7.0 ? 1 : 0;
        }
        return c[1] != 0;
    }

    /** Smoothed pose blend [0,1] for the player's current state. */
    public static float poseBlend(Player p) {
        boolean on = posed(p);
        float[] b = BLEND.get(p.getId());
        if (b == null) {
            if (!on) {
                return 0.0f; // nothing to pose and nothing tracked: stay away
            }
            b = new float[] {0.0f};
            BLEND.put(p.getId(), b);
        }
        long[] t = BLEND_TIME.computeIfAbsent(p.getId(), id -> new long[] {System.nanoTime()});
        long now = System.nanoTime();
        // dt is capped at 0.1s so a long gap between frames (a player off screen, a stall) moves
        // the blend by at most about 0.29 at a time.
        float dt = Math.min(0.1f, (now - t[0]) / 1_000_000_000f);
        t[0] = now;
        // At 20 ticks per second the blend crosses 0..1 in BLEND_TICKS ticks of real time,
        // whatever the frame rate.
        b[0] = Mth.clamp(b[0] + (on ? dt : -dt) * 20.0f / BLEND_TICKS, 0.0f, 1.0f);
        // smoothstep the envelope
        float x = b[0];
        // Smoothstep: 3x^2 - 2x^3. At 0.5 it gives 0.5, at 0.25 about 0.156, so the pose eases in
        // and out.
        return x * x * (3 - 2 * x);
    }

    /**
     * Straighten the posed player into the dive — legs and (when nothing else is
     * holding the arms) arms blend to a straight rest, body level, head at a fixed
     * pitch.
     */
    public static void straighten(HumanoidModel<?> model, Player p, boolean armsFree) {
        float k = poseBlend(p);
        if (k <= 0.001f) {
            return;
        }
        set(model.rightLeg, k, 0, 0, 0);
        set(model.leftLeg, k, 0, 0, 0);
        if (armsFree) {
            set(model.rightArm, k, 0, 0, 0);
            set(model.leftArm, k, 0, 0, 0);
        }
        // Head to its dive pitch; the hat follows the new rotation, so refresh it
        set(model.head, k, -0.35f, 0, 0);
        model.body.xRot = Mth.lerp(k, model.body.xRot, 0);
        model.hat.copyFrom(model.head);
    }

    private static void set(ModelPart part, float k,
            float x, float y, float z) {
        part.xRot = Mth.lerp(k, part.xRot, x);
        part.yRot = Mth.lerp(k, part.yRot, y);
        part.zRot = Mth.lerp(k, part.zRot, z);
    }

    // --- The speed read (speed lines + FOV) ---------------------------------------

    /** Dive envelope scaled by the current speed (never below a quarter). */
    private static float rushShare(float partial) {
        float a = Mth.lerp(partial, amountO, amount);
        if (a <= 0.0f) {
            return 0.0f;
        }
        float v = (float) FlightClient.localVelocity().length();
        // Speed scales the envelope linearly up to full at 4 blocks/tick, but never below a
        // quarter.
        return a * Mth.clamp(v / 4.0f, 0.25f, 1.0f);
    }

    /** Intensity of the speed lines, with a slight flicker. */
    public static float speedLines(float partial) {
        Minecraft mc = Minecraft.getInstance();
        float k = rushShare(partial);
        if (k <= 0.0f || mc.player == null) {
            return 0.0f;
        }
        float t = mc.player.tickCount + partial;
        // Readable flicker, not a strobe
        return k * (0.5f + 0.12f * Mth.sin(t * 1.3f));
    }

    /** The field flares with the envelope. */
    public static final float FOV_PUSH = 0.08f;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.getInstance();
        // Only a FOV computed from the configured value is widened.
        if (mc.player == null || !event.usedConfiguredFov()) {
            return;
        }
        float k = rushShare((float) event.getPartialTick());
        float effects = mc.options.fovEffectScale().get().floatValue();
        if (k > 0.0f && effects > 0.0f) {
            // The push is scaled by the player's FOV-effects setting, so setting it to zero
            // disables the widening.
            event.setFOV(FovGuard.widen(event.getFOV(), 1.0f + FOV_PUSH * k * effects));
        }
    }

    // --- The impact shake (everyone's camera, every landing) --------------------

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        float scale = mc.options.screenEffectScale().get().floatValue();
        float partial = (float) event.getPartialTick();
        // t runs 0..1 over SHAKE_TICKS after the shake starts. Outside that range nothing is
        // applied.
        float t = (tick - shakeAt + partial) / (float) SHAKE_TICKS;
        if (mc.player == null || scale <= 0.0f || t < 0.0f || t >= 1.0f || shakeAmp <= 0.0f) {
            return;
        }
        // Quadratic decay: at half time the amplitude is a quarter.
        float a = shakeAmp * (1.0f - t) * (1.0f - t) * scale; // damped + screen-effect gated
        float time = tick + partial;
        event.setYaw(event.getYaw() + a * Mth.sin(time * 2.3f));
        event.setPitch(event.getPitch() + a * Mth.sin(time * 3.1f + 1.0f));
        event.setRoll(event.getRoll() + a * 0.6f * Mth.sin(time * 1.7f + 2.0f));
    }

    // --- The landing: the ring ---------------------------------------------------

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Rings are drawn only while LateGlow is deferring, since they go into its batch.
        if (RINGS.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || !LateGlow.deferring()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Deferred into the late glow batch, drawn from a snapshot of the rings.
        List<Ring> rings = new ArrayList<>(RINGS);
        int segs = LowPerf.on() ? 24 : 56;
        int now = tick;
        LateGlow.defer((ps, b) -> {
            VertexConsumer vc = b.getBuffer(ModRenderTypes.ENERGY);
            Matrix4f m = ps.last().pose();
            for (Ring r : rings) {
                ring(vc, m, r, (now - r.at() + partial) / (float) RING_TICKS, cam, segs);
            }
        });
    }

    /** One expanding shockwave ring: a bright edge fading out to both sides. */
    private static void ring(VertexConsumer vc, Matrix4f m, Ring r, float t, Vec3 cam, int segs) {
        if (t < 0.0f || t >= 1.0f) {
            return;
        }
        float ease = 1.0f - (1.0f - t) * (1.0f - t);
        // Radius eases out from 0.5 to the ring's radius. At t 0.5 ease is 0.75.
        float outer = 0.5f + (r.radius() - 0.5f) * ease;          // grows fast, settles
        // Width is capped by outer, so inner never goes below zero.
        float width = Math.min(outer, 0.5f + 0.6f * (1.0f - t));  // band narrows as it ages
        float inner = outer - width;
        // Brightness (1-t)^1.5: at t 0.5 about 0.35.
        float f = (1.0f - t)
                * (float) Math.sqrt(1.0f - t); // fades as it expands
        int rgb = r.kind() == 3 ? 0xFFD34A : 0xBFE6FF;
        int cr = (int) (((rgb >> 16) & 0xFF) * f);
        int cg = (int) (((rgb >> 8) & 0xFF) * f);
        int cb = (int) ((rgb & 0xFF) * f);
        // The ring is lifted 0.06 above the landing y so it does not sit in the ground surface.
        float y = (float) (r.y() - cam.y + 0.06);
        float cx = (float) (r.x() - cam.x);
        float cz = (float) (r.z() - cam.z);
        for (int i = 0; i < segs; i++) {
            float a0 = 2.0f * (float) Math.PI * i / segs;
            float a1 = 2.0f * (float) Math.PI * (i + 1) / segs;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // inner band, fading up from nothing to the bright edge
            vtx(vc, m, cx + c0 * inner, y, cz + s0 * inner, 0, 0, 0);
            vtx(vc, m, cx + c1 * inner, y, cz + s1 * inner, 0, 0, 0);
            vtx(vc, m, cx + c1 * outer, y, cz + s1 * outer, cr, cg, cb);
            vtx(vc, m, cx + c0 * outer, y, cz + s0 * outer, cr, cg, cb);
            // outer flare, then cross-fade to nothing
            vtx(vc, m, cx + c0 * outer, y, cz + s0 * outer, cr, cg, cb);
            vtx(vc, m, cx + c1 * outer, y, cz + s1 * outer, cr, cg, cb);
            vtx(vc, m, cx + c1 * (outer + 0.25f), y, cz + s1 * (outer + 0.25f), 0, 0, 0);
            vtx(vc, m, cx + c0 * (outer + 0.25f), y, cz + s0 * (outer + 0.25f), 0, 0, 0);
        }
    }

    private static void vtx(VertexConsumer vc, Matrix4f m, float x, float y, float z,
            int r, int g, int b) {
        vc.addVertex(m, x, y, z).setColor(r, g, b, 255);
    }
}
