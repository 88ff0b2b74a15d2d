package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.hulkbuster.HbAimNet;
import com.melmelix.ironman.hulkbuster.HbRepulsors;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Armor FX pinned to the HULK’s hands.
 *
 * <b>Beam</b> — the server sends <code>kind 60</code> with the end of a firing pilot’s beam;
 * the beam is drawn every frame from both live palms to a smoothed end, and the stored end is
 * trusted only for a few ticks after its last refresh.
 *
 * <b>Impacts (anchor-follow)</b> — the server spawns an effect once with an anchor code; this
 * client emitter re-evaluates the anchor position every render frame, fading out over a short
 * tick window.
 *
 * <p>The hand anchor is the animated pose put through the body-local -&gt; world transform
 * in {@link HbHands}.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HbHandFx {

    private static final RandomSource RNG = RandomSource.create();

    /** Plain white texture used for the emissive beam draws. */
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    /** Outer beam colour (RGB). */
    private static final float[] BEAM_OUT = {0.45F, 0.78F, 1.0F};

    /** Where each firing pilot’s beam ends, pushed by server kind-60. */
    private static final Map<Integer, Vec3> BEAM_ENDS = new HashMap<>();
    /** Game time when the {@link #BEAM_ENDS} entry was last refreshed (the stream is dead once stale). */
    private static final Map<Integer, Long> BEAM_AT = new HashMap<>();

    private HbHandFx() {}

    /** Hook the server→client packet. */
    public static void wire() {
        HbAimNet.handFx = HbHandFx::receive;
    }

    /** A {@link HbAimNet.HandFxPayload} just arrived — re-anchor it from the pilot’s live hand. */
    static void receive(HbAimNet.HandFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // The pilot may be null when its entity is not loaded on this client; the beam path below
        // does not need it, and the other paths fall back to the payload position.
        Entity pilot = level.getEntity(p.pilotId());

        // Beam end update: only stored, drawn by onStage.
        if (p.kind() == 60) {
            // Keyed by entity id, so a later packet for the same pilot overwrites the end, and
            // onLogout clears these maps before ids are reused.
            BEAM_ENDS.put(p.pilotId(), p.b());
            BEAM_AT.put(p.pilotId(), level.getGameTime());
            return;
        }

        int anchor = p.anchor();

        // The origin is the live hand; fall back to the payload position when the hand can't be
        // resolved or lies more than 8 blocks away from it.
        float partial = HbHands.partial();
        Vec3 at = pilot == null ? null : HbHands.point(pilot, anchor, partial);
        // Compares squared distances to skip a square root; 8.0 * 8.0 = 64 means a live hand more
        // than 8 blocks from the server position is treated as wrong and the payload position
        // wins.
        if (at == null || at.distanceToSqr(p.a()) > 8.0 * 8.0) at = p.a();

        // With bit 0x20 the second vector is a body-local direction -> rotate it to world here.
        Vec3 b = p.b();
        // The rotation needs a Player's body yaw, so for a non-player pilot the direction stays as
        // sent.
        if ((anchor & 0x20) != 0 && pilot instanceof Player pl)
            b = HbHands.worldDir(pl, partial, new float[]{ (float) b.x, (float) b.y, (float) b.z });

        boolean palmDir = (anchor & 0x10) != 0;
        // The low four bits are the anchor point (see HbHands.point); 0x10 and 0x20 are flags
        // above them, so 0x32 is a right palm with both flags set.
        int hand = anchor & 0x0F;
        // Palm-aimed shots take their direction from the live palm bone instead of the payload.
        if (palmDir && pilot != null && (hand == 2 || hand == 3)) {
            Vec3 d = HbHands.palmDir(pilot, hand == 2, partial);
            if (d != null) b = d;
        }
        if (pilot != null && p.kind() == 27) {
            palm(level, pilot, anchor, at, b, p.size(), palmDir);
        } else if (pilot != null && p.kind() == 30) {
            charge(level, pilot, anchor, at, b, p.size());
        } else {
            // Any other kind, or a pilot that cannot be resolved, goes to the generic FX path with
            // the already re-anchored position.
            HbFxClient.receive(new HulkbusterNet.FxPayload(p.kind(), at.x, at.y, at.z, b.x, b.y, b.z, p.size()));
        }
    }

    /** The per-frame anchor both emitters share: the live anchor each frame, last-known if gone or jumped. */
    private static Vec3 follow(Entity pilot, int anchor, Vec3[] last) {
        // A removed pilot or one that stopped piloting yields null, which keeps the last-known
        // point, so the effect finishes in place instead of vanishing.
        Vec3 now = pilot.isRemoved() ? null : HbHands.point(pilot, anchor, HbHands.partial());
        // A jump of 8 blocks or more (squared 64) is ignored, so a teleport or a bad pose cannot
        // drag a fading effect across the world.
        if (now != null && now.distanceToSqr(last[0]) < 8.0 * 8.0) last[0] = now;
        return last[0];
    }

    /**
     * Repulsor palm blast: a short beam and muzzle flare that follow the firing hand each frame,
     * aimed along the live palm when {@code palmDir} is set, plus a burst of sparks along the
     * initial direction.
     */
    private static void palm(ClientLevel level, Entity pilot, int anchor, Vec3 at, Vec3 dir,
                             float strength, boolean palmDir) {
        // A one-element array so the render lambda can update the last-known anchor between
        // frames.
        final Vec3[] last = new Vec3[]{ at };
        // fallback firing direction when the payload direction is degenerate
        final Vec3 d0 = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
        final int hand = anchor & 0x0F;
        final int life = 7;
        HbFxClient.glow((vc, m, cam, age, em) -> {
            // Returning false ends the emitter: with life 7 it draws on ages 0 through 7.
            if (age > life) return false;
            Vec3 a = follow(pilot, anchor, last);
            Vec3 d = d0;
            if (palmDir) {                                      // aim along the live palm
                Vec3 pd = HbHands.palmDir(pilot, hand == 2, HbHands.partial());
                if (pd != null) d = pd;
            }
            // u runs 0 to 1 over the life; at age 3, u ≈ 0.43 and k = (0.57)^2 ≈ 0.33.
            float u = age / (float) life;
            float k = (1f - u) * (1f - u);                      // quadratic fade, no snap
            Vec3 rel = a.subtract(cam);                          // camera-relative
            // The beam grows fast early because of sqrt(u): at strength 1 and u = 0.25 the tip
            // sits 1.2 + 2.2 * 0.5 = 2.3 blocks out.
            Vec3 tip = rel.add(d.scale(1.2 + 2.2 * strength * Math.sqrt(u)));
            // ── the beam: blue body + core along the ray ───────
            HbFxClient.beam(vc, m, rel, tip, 0.45F * strength * (1f - u * 0.5f), HbFxClient.BLUE, 0.75F * k, em);
            HbFxClient.beam(vc, m, rel, rel.add(d.scale(0.9 + 1.2 * strength * u)),
                    0.20F * strength, HbFxClient.BLUE_CORE, k, em);
            // ── the muzzle: growing outer flare + core flare ─────────
            HbFxClient.flare(vc, m, rel, 0.7f + 1.3f * strength * (float) Math.sqrt(u), HbFxClient.BLUE, 0.9F * k, em);
            HbFxClient.flare(vc, m, rel, 0.35f + 0.4f * strength, HbFxClient.BLUE_CORE, k, em);
            return true;
        });
        // Sparks are spawned once at the initial anchor and do not follow the hand.
        int n = HbFxClient.count(at, 8.0F * strength, 2);
        for (int i = 0; i < n; i++) {
            Vec3 v = d0.scale(0.4 + RNG.nextDouble() * 0.5)
                    .add(rnd() * 0.4, rnd() * 0.4, rnd() * 0.4);
            HbFxClient.spark(at, v, 5 + RNG.nextInt(5), 0.030F, HbFxClient.BLUE_CORE, HbFxClient.BLUE, 0f);
        }
    }

    /** Energy charge on a hand: in-suck sparks converging on the anchor and a swelling glow in the
     *  given colour, anchored live. */
    private static void charge(ClientLevel level, Entity pilot, int anchor, Vec3 at, Vec3 rgb, float strength) {
        // For a charge the payload's second vector is an RGB colour, not a direction.
        float[] c = { (float) rgb.x, (float) rgb.y, (float) rgb.z };
        final Vec3[] last = new Vec3[]{ at };
        int n = HbFxClient.count(at, 6.0F * strength, 1);
        for (int i = 0; i < n; i++) {                 // in-suck motes converging on the anchor
            // Each mote starts 1.0 to 2.2 blocks out and moves back toward the anchor (velocity
            // -0.18 times its offset).
            Vec3 off = new Vec3(rnd(), rnd(), rnd()).normalize().scale(1.0 + RNG.nextDouble() * 1.2);
            HbFxClient.spark(at.add(off), off.scale(-0.18), 6, 0.030F, HbFxClient.BLUE_CORE, c, 0f);
        }
        final float radius = 0.5F + 0.6F * strength;
        final int life = 8;
        HbFxClient.glow((vc, m, cam, age, em) -> {
            if (age > life) return false;
            Vec3 a = follow(pilot, anchor, last);
            float u = age / (float) life;
            // The age / 2 ramp gives full brightness from age 2, so age 0 is invisible, age 1 is
            // at half, then it fades linearly to 0 at age 8.
            float k = (1f - u) * Mth.clamp(age / 2f, 0f, 1f);   // fade in fast, then die
            float r = radius * (0.5f + 0.5f * (float) Math.sqrt(u));
            HbFxClient.flare(vc, m, a.subtract(cam), r, c, 0.85F * k, em);
            HbFxClient.flare(vc, m, a.subtract(cam), r * 0.4F, HbFxClient.HOT, k, em);
            return true;
        });
    }

    private static double rnd() {
        return RNG.nextDouble() - 0.5;
    }

    /** Smoothed beam end per pilot and the {@link System#nanoTime()} of its last update. */
    private static final Map<Integer, Vec3> SMOOTH = new HashMap<>();
    /**
     * Wall-clock nanos rather than game ticks, because smoothing runs per render frame and must
     * also work while ticks stall.
     */
    private static final Map<Integer, Long> SMOOTH_AT = new HashMap<>();

    /** Where the beams terminate this frame: own aim (with lock-on pull), or the server’s end. */
    private static Vec3 beamEnd(Player pilot, Vec3 mid, float partial) {
        Minecraft mc = Minecraft.getInstance();
        double range = HbRepulsors.range();
        // The local player aims from its own eye each frame, so its beam has no network delay;
        // other players rely on kind-60 pushes.
        if (pilot == mc.player) {
            Vec3 eye = pilot.getEyePosition(partial);
            Vec3 look = pilot.getViewVector(partial);
            // Free aim end, pulled toward a locked target in front by the aim assist.
            Vec3 free = lookEnd(pilot, eye, eye.add(look.scale(range)));
            LivingEntity t = HbAimClient.target();
            if (t != null && HbAimClient.inFront(pilot, t)) {
                Vec3 c = t.getPosition(partial).add(0.0, t.getBbHeight() * 0.5, 0.0);
                Vec3 to = c.subtract(eye);
                double len = to.length();
                double off = len < 1.0e-3
                        ? 0.0 : Math.toDegrees(Math.acos(Mth.clamp(to.dot(look) / len, -1, 1)));
                double pull = HbRepulsors.assist(off, HbAimClient.hard());
                // The pull is a fraction of the way from the free end to the target centre: 0.5
                // lands halfway.
                if (pull > 0.0) free = free.add(c.subtract(free).scale(pull));
            }
            // Clip the line from the palms to the aim point against blocks.
            return clip(pilot, mid, free);
        }
        // Others: the server-pushed end, held up to 8 ticks after its last refresh,
        // else their view ray.
        Long at = BEAM_AT.get(pilot.getId());
        Vec3 end = BEAM_ENDS.get(pilot.getId());
        if (end != null && at != null && mc.level != null
                && mc.level.getGameTime() - at <= 8L) {
            return end;
        }
        Vec3 eye = pilot.getEyePosition(partial);
        return clip(pilot, mid, eye.add(pilot.getViewVector(partial).scale(range)));
    }

    /** End of the pilot’s own view ray: the first living, non-spectator entity hit along it,
     *  else the first block hit. */
    private static Vec3 lookEnd(Player pilot, Vec3 eye, Vec3 to) {
        Vec3 end = clip(pilot, eye, to);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                pilot.level(), pilot, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator(),
                0.3F);
        // The entity search only runs up to the block-clipped end, so entities behind a wall are
        // never picked.
        return hit == null ? end : hit.getLocation();
    }

    /** Exponentially smooth the raw end toward its target, faster for the own pilot than for
     *  others. Seeds on first sight and snaps after a quarter-second gap or a jump of 64+ blocks. */
    private static Vec3 smoothEnd(Player pilot, Vec3 raw, boolean own) {
        long now = System.nanoTime();
        Vec3 last = SMOOTH.get(pilot.getId());
        Long at = SMOOTH_AT.get(pilot.getId());
        Vec3 out = raw;
        // Under a 250 ms gap or a jump of less than 64 blocks, the end eases toward the target;
        // otherwise it snaps to the raw end.
        if (last != null && at != null && now - at < 250_000_000L && last.distanceToSqr(raw) < 64 * 64) {
            double dt = (now - at) / 1.0e9;
            // The frame-rate-independent factor 1 - e^(-dt*rate): at 60 fps (dt ≈ 0.0167) the own
            // pilot moves about 43% of the way per frame, others about 28%.
            double k = 1.0 - Math.exp(-dt * (own ? 34.0 : 20.0));
            out = last.add(raw.subtract(last).scale(k));
        }
        SMOOTH.put(pilot.getId(), out);
        SMOOTH_AT.put(pilot.getId(), now);
        return out;
    }

    /** Clip a beam endpoint to the first block collider, so it never draws through a wall. */
    private static Vec3 clip(Entity e, Vec3 from, Vec3 to) {
        BlockHitResult hit = e.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    /** New render frame → let the cached per-frame poses be re-sampled. */
    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        HbHands.nextFrame();
    }

    /**
     * Draws every firing pilot’s twin palm beams through {@link LateGlow}’s deferred pass after
     * entities. Skipped during the shader shadow pass and when {@link LateGlow} is not deferring.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || mc.level == null || ShaderCompat.shadowPass()
                || !LateGlow.deferring()) return;
        // The partial ignores the game's pause freeze (false), so beams still follow the pose
        // while paused.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // ── every live beam: both palms + the smoothed end.
        List<Vec3[]> beams = new ArrayList<>();
        for (Player p : mc.level.players()) {
            HulkbusterPilotClient.State st = HulkbusterPilotClient.state(p);
            Vec3[] palms;
            if (st == null || !st.piloting || !st.beam || p.isInvisibleTo(mc.player)
                    || (palms = HbHands.palms(p, partial)) == null) continue;
            Vec3 mid = palms[0].add(palms[1]).scale(0.5);
            // beamEnd runs for the own player too, so that player's beam stays clipped and
            // aim-assisted every frame.
            beams.add(new Vec3[]{ palms[0], palms[1], smoothEnd(p, beamEnd(p, mid, partial), p == mc.player) });
        }
        if (beams.isEmpty()) return;
        Vec3 cam = event.getCamera().getPosition();
        final boolean emissive = LateGlow.emissive();
        // The modulo keeps time small so float precision in the sine wobble does not degrade over
        // long sessions.
        final float time = mc.level.getGameTime() % 100000 + partial;
        final boolean low = LowPerf.on();

        // The beam list and camera are captured now; the deferred pass draws them later with its
        // own pose stack.
        LateGlow.defer((pose, buffers) -> {
            VertexConsumer vc = buffers.getBuffer(emissive ? RenderType.eyes(WHITE)
                    : LateGlow.glowType());
            Matrix4f m = pose.last().pose();
            for (Vec3[] b : beams) {
            Vec3 end = b[2].subtract(cam);
            // Both palm beams converge on the shared end: a wide dim body with a thin bright core,
            // each with its own wobble phase.
            for (int i = 0; i < 2; i++) {
            Vec3 from = b[i].subtract(cam);
            float wob = low ? 1f : 0.88f + 0.12f * Mth.sin(time * 2.7f + i * 1.7f);
            HbFxClient.beam(vc, m, from, end, 0.62f * wob, BEAM_OUT, 0.55F, emissive);              // body
            HbFxClient.beam(vc, m, from, end, 0.24f,        HbFxClient.BLUE_CORE, 0.95F, emissive); // bright core, inside it
            // Flares at the origin only; the end gets one shared bloom below.
            HbFxClient.flare(vc, m, from, 0.85f * wob, HbFxClient.BLUE, 0.85F, emissive);
            HbFxClient.flare(vc, m, from, 0.40f,        HbFxClient.BLUE_CORE, 1.0F, emissive);
            }
            float pulse = low ? 1f : 0.85f + 0.15f * Mth.sin(time * 3.3f);
            HbFxClient.flare(vc, m, end, 1.7f * pulse, HbFxClient.BLUE, 0.80F, emissive);      // one target bloom
            HbFxClient.flare(vc, m, end, 0.80f,        HbFxClient.BLUE_CORE, 1.0F, emissive);
            }
        });
    }

    /**
     * A few sparks per tick off each firing pilot’s beam end, spraying back toward the palms
     * (the same smoothed end the beam draws, when there is one).
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused() || LowPerf.on()) return;
        for (Player p : mc.level.players()) {
            HulkbusterPilotClient.State st = HulkbusterPilotClient.state(p);
            if (st == null || !st.piloting || !st.beam) continue;
            Vec3[] palms = HbHands.palms(p, 1f);
            if (palms == null) continue;
            Vec3 mid = palms[0].add(palms[1]).scale(0.5);
            // Reuses the end the beam last drew; the fallback only matters before the first frame
            // for this pilot. getOrDefault evaluates beamEnd every time either way.
            Vec3 end = SMOOTH.getOrDefault(p.getId(), beamEnd(p, mid, 1f));
            // normalize on a zero vector gives zero, so if the end coincides with the palms the
            // sparks simply scatter.
            Vec3 back = mid.subtract(end).normalize();
            int n = HbFxClient.count(end, 4.0F, 1);
            for (int i = 0; i < n; i++) {
                Vec3 v = back.scale(0.3 + RNG.nextDouble() * 0.4)
                        .add(rnd() * 0.6, rnd() * 0.6 + 0.2, rnd() * 0.6);
                HbFxClient.spark(end, v, 6 + RNG.nextInt(6), 0.035F, HbFxClient.BLUE_CORE, HbFxClient.BLUE, 0.020f);
            }
        }
    }

    /**
     * Entity ids are reused after a disconnect — never carry beam ends or smoothed ends across
     * that boundary, or a new pilot inherits a stale phantom beam.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        BEAM_ENDS.clear();
        BEAM_AT.clear();
        SMOOTH.clear();
        SMOOTH_AT.clear();
    }
}
