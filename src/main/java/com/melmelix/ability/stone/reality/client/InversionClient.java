package com.melmelix.ability.stone.reality.client;

import com.melmelix.ability.stone.reality.InfernoInversion;
import com.melmelix.ability.stone.reality.InversionPayload;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.StoneColours;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of the Inferno Inversion: the lens disc in front of an active inverter and the fire
 * jet (tick particles, a deferred glow core, and camera-facing fire sprites).
 *
 * State arrives through {@link #receive(InversionPayload)}; this class renders what it is given and
 * animates between events.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class InversionClient {

    private InversionClient() {}

    // ── fire sheets (translucent-emissive billboards sampling vanilla fire) ──────────────────────
    private static final ResourceLocation FIRE =
            ResourceLocation.withDefaultNamespace("textures/block/fire_0.png");
    /** frame count in fire_0.png (a vertical strip; each frame is u 0..1, v k/32..(k+1)/32). */
    private static final int FIRE_FRAMES = 32;
    /** Fade window at each end of an inversion, in ticks — the lens/beam opens and closes, never pops. */
    private static final int FADE = 6;
    /** Lifetime of an impact ripple, in ticks. */
    private static final int RIPPLE_TICKS = 14;
    // base palette, recoloured per stone through StoneColours
    private static final float[] RIM     = {0.95f, 0.12f, 0.22f};
    private static final float[] PURPLE  = {0.62f, 0.16f, 0.92f};
    private static final float[] HOT     = {1.00f, 0.55f, 0.60f};
    /**
     * One active inversion lens: WHEN it started. It runs until a stop arrives from the server.
     */
    private static final class Lens {
        final long since;
        /** Tick the stop arrived; the lens keeps rendering for FADE ticks so it FADES in place
         *  instead of vanishing. -1 = live. */
        long ended = -1L;
        final List<float[]> ripples = new ArrayList<>();   // {since, strength}
        Lens(long since) { this.since = since; }
    }
    private static final class Jet {
        // tick the visual stops
        long until;
        long since;
        float size;
    }
    private static final Map<Integer, Lens> LENSES = new HashMap<>();
    private static final Map<Integer, Jet>  JETS   = new HashMap<>();

    public static void receive(InversionPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        final long now = mc.level.getGameTime();
        final int id = p.entityId();
        switch (p.op()) {
            case 0 -> {
                InfernoInversion.CLIENT_ACTIVE.remove(id);
                Lens l = LENSES.get(id);
                // Only the first stop stamps the end tick. A repeated stop must not push the fade
                // window forward, or the lens could linger indefinitely.
                if (l != null && l.ended < 0L) l.ended = now; // close the lens with a fade, never pop it
            }
            case 1 -> {
                InfernoInversion.CLIENT_ACTIVE.add(id);
                Lens old = LENSES.get(id);
                // A live lens only ends via stop/clear; a repeated start keeps it instead of replacing it.
                if (old == null || old.ended >= 0L) LENSES.put(id, new Lens(now));
            }
            case 2 -> {
                Lens l = LENSES.get(id);
                // Ripples are capped at 8 per lens. Extra impacts in the same window are dropped,
                // not queued.
                if (l != null && l.ripples.size() < 8) l.ripples.add(new float[]{ now, p.strength() });
            }
            case 3 -> {
                Jet j = JETS.computeIfAbsent(id, k -> new Jet());
                // A jet still alive keeps its start tick, so a refresh doesn't restart the ease-in
                // and vortex phase. Only an expired jet begins a new burst.
                if (j.until < now) j.since = now;     // fresh burst — don't resume mid-snuff
                // The duration is measured from the newest packet, not added to what remains.
                // until - now is always the latest p.ticks().
                j.until = now + p.ticks();            // further packets keep extending it
                j.size = p.strength();
            }
            default -> {}
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { clear(); return; }
        final long now = mc.level.getGameTime();
        // drop expired lenses (the stop-grace fade is FADE ticks) and any entry stamped well ahead
        // of the current clock (the game time went backwards)
        LENSES.entrySet().removeIf(e -> (e.getValue().ended >= 0L && now - e.getValue().ended > FADE)
                || now < e.getValue().since - 20);
        for (Lens l : LENSES.values())
            l.ripples.removeIf(r -> now - r[0] > RIPPLE_TICKS || now < r[0]);  // impact wave lifetime
        // A jet whose until tick equals now is already gone, matching the time >= until skip in
        // the render passes.
        JETS.entrySet().removeIf(e -> now >= e.getValue().until || now < e.getValue().since - 20);
        // Expiry above still runs while paused, but spawning stops so particles don't pile up on a
        // frozen frame.
        if (JETS.isEmpty() || mc.isPaused()) return;
        final RandomSource r = mc.level.random;
        for (Map.Entry<Integer, Jet> e : JETS.entrySet()) {
            // The entity may be unloaded or out of range on this client. Its jet entry stays until
            // it expires rather than being dropped.
            if (!(mc.level.getEntity(e.getKey()) instanceof Player p)) continue;
            Jet jet = e.getValue();
            final float size = jet.size;
            // Particles use partial tick 1 because this runs once per tick, not per frame.
            final Vec3 from = InfernoInversion.lens(p, 1f);
            final Vec3 look = InfernoInversion.jetDir(p, 1f, size);
            final double spread = 0.08 + 0.16 * size;             // opening angle widens with strength
            // basis perpendicular to the look
            final Vec3 ref = Math.abs(look.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            final Vec3 u0 = look.cross(ref).normalize();
            final Vec3 v0 = look.cross(u0).normalize();
            // the jet's reach, from the shared InfernoInversion helper
            final double range = InfernoInversion.jetRange(size);
            // local-view fan: radius grows linearly with distance at the cone's opening angle, so the
            // jet WIDENS as it travels while staying pinned to the hand
            final double tan = funnelTan(size);
            // ticks since the burst began: drives the vortex turn
            final float t = now - jet.since;
            final int arms = arms(size, LowPerf.on());

            // flame particles, thinned on the low tier
            final int flames = LowPerf.particles(10 + Math.round(24 * size));
            for (int i = 0; i < flames; i++) {
                // sqrt of a uniform draw skews samples toward 1, so more flames sit near the wide
                // far end, and the 0.85 cap keeps them short of the tip.
                final double ff = Math.sqrt(r.nextDouble()) * 0.85;  // biased toward the far end
                final int arm = r.nextInt(arms);
                final double ang = angle(arm, arms, ff, size, t);    // vortex turn + spiral twist
                final double rad = radius(ff, range, tan, p.getScale());

                final Vec3 radial = u0.scale(Math.cos(ang)).add(v0.scale(Math.sin(ang)));
                final Vec3 tangent = u0.scale(-Math.sin(ang)).add(v0.scale(Math.cos(ang)));
                final Vec3 at = from.add(look.scale(range * ff)).add(radial.scale(rad));
                // helical outflow: outward + steady forward thrust + swirl tangent to the axis
                final Vec3 v = look.scale(0.35 + 0.55 * size)
                        .add(tangent.scale((0.10 + 0.22 * size) * (0.5 + ff)))
                        .add(radial.scale(0.03 + 0.05 * size));
                mc.level.addParticle(r.nextInt(4) == 0 ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME,
                        at.x, at.y, at.z, v.x, v.y, v.z);
            }

            // rim-to-purple dust sprayed along the look, inside the flame
            final float[] rim    = StoneColours.shift(GemType.REALITY, RIM.clone());
            final float[] purple = StoneColours.shift(GemType.POWER, PURPLE.clone());
            for (int i = 0; i < LowPerf.particles(3); i++) {
                final Vec3 v = look.add(gauss(r) * spread * 1.4, gauss(r) * spread * 1.4, gauss(r) * spread * 1.4)
                        .normalize().scale(0.4 + 0.5 * size);
                mc.level.addParticle(new DustColorTransitionOptions(
                                new Vector3f(rim[0], rim[1], rim[2]), new Vector3f(purple[0], purple[1], purple[2]),
                                1.2f + size),
                        from.x, from.y, from.z, v.x, v.y, v.z);
            }
            // drifting smoke
            if (r.nextInt(3) == 0) {
                final Vec3 v = look.scale(0.30 + 0.40 * size).add(0, 0.05, 0);
                mc.level.addParticle(ParticleTypes.LARGE_SMOKE, from.x, from.y, from.z, v.x, v.y, v.z);
            }
            // lava sparks along the jet
            if (r.nextInt(2) == 0) {
                final Vec3 at = from.add(look.scale(1.0 + r.nextDouble() * (3.0 + 8.0 * size)));
                mc.level.addParticle(ParticleTypes.LAVA, at.x, at.y, at.z, 0, 0, 0);
            }
        }
    }

    private static double gauss(RandomSource r) { return r.nextGaussian() * 0.6; }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (LENSES.isEmpty() && JETS.isEmpty()) return;
        // Nothing is drawn during a shader pack's shadow pass, or the glows would cast shadows.
        if (ShaderCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        final float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);

        // Lens discs and jet cores go through LateGlow's deferred pass after entities.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES
                && LateGlow.deferring()) {
            glows(mc, event.getCamera().getPosition(), partial);
            return;
        }
        // Fire sprites are drawn after particles.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES && !JETS.isEmpty()) {
            fireSheets(mc, event, partial);
        }
    }

    /**
     * Lens discs and jet cores, deferred to {@link LateGlow} and drawn camera-relative with the
     * ENERGY render type. The maps are copied so the deferred draw sees a stable snapshot.
     */
    private static void glows(Minecraft mc, Vec3 cam, float partial) {
        final long now = mc.level.getGameTime();
        final float time = now + partial;
        // Copies, because the deferred lambda runs later and the tick handler may remove entries
        // meanwhile. The Lens and Jet objects inside are still shared.
        final Map<Integer, Lens> lenses = new HashMap<>(LENSES);
        final Map<Integer, Jet> jets = new HashMap<>(JETS);
        final float[] rim = StoneColours.shift(GemType.REALITY, RIM.clone());
        final float[] hot = StoneColours.shift(GemType.REALITY, HOT.clone());
        final float[] purple = StoneColours.shift(GemType.POWER, PURPLE.clone());
        final boolean low = LowPerf.on();
        final Entity camEntity = mc.getCameraEntity();
        final boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        LateGlow.defer((ps, b) -> {
            final VertexConsumer vc = b.getBuffer(ModRenderTypes.ENERGY);
            final Matrix4f m = ps.last().pose();
            for (Map.Entry<Integer, Lens> e : lenses.entrySet()) {
                if (!(mc.level.getEntity(e.getKey()) instanceof Player p)) continue;
                Lens l = e.getValue();
                // Fade in on start, fade out on stop (~0.3s each) — never a pop. The camera's own
                // player renders at 30% in first person so the lens doesn't flood the view.
                float in = Mth.clamp((time - l.since) / (float) FADE, 0f, 1f);
                float out = l.ended < 0L ? 1f : Mth.clamp(1f - (time - l.ended) / (float) FADE, 0f, 1f);
                float flare = 0f;
                for (float[] rp : l.ripples) // an impact flares the whole disc as the wave passes
                    flare = Math.max(flare, Mth.clamp(1f - (time - rp[0]) / (float) FADE, 0f, 1f)
                            * Math.min(1f, rp[1] / 8f + 0.3f));
                float alpha = in * out * (p == camEntity && firstPerson ? 0.3f : 1f);
                // Near-invisible lenses are skipped entirely to save the vertex work.
                if (alpha > 0.01f)
                    lens(m, vc, p, l, partial, time, cam, alpha, flare, rim, hot, purple, low);
            }
            for (Map.Entry<Integer, Jet> e : jets.entrySet()) {
                if (!(mc.level.getEntity(e.getKey()) instanceof Player p)) continue;
                // A jet expired between ticks is skipped here before the tick handler removes it.
                if (time >= e.getValue().until) continue;
                core(m, vc, p, e.getValue(), partial, time, cam, rim);
            }
        });
    }

    /**
     * The lens disc across the player's view axis: a faint fill, a wobbling rim band, a rotating
     * dashed purple ring, three spiral arms (skipped on the low tier) and the impact ripples.
     */
    private static void lens(Matrix4f m, VertexConsumer vc, Player p, Lens l, float partial, float time,
                             Vec3 cam, float alpha, float flare, float[] rim, float[] hot, float[] purple,
                             boolean low) {
        final Vec3 c = InfernoInversion.lens(p, partial).subtract(cam);
        final Vec3 n = p.getViewVector(partial).normalize();
        final Vec3 ref = Math.abs(n.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        final Vec3 u = n.cross(ref).normalize();
        final Vec3 v = n.cross(u).normalize();
        // Disc radius is 1.3 blocks times player scale, swelling up to 6% during an impact flare.
        final float rr = (float) (1.3 * p.getScale()) * (1f + 0.06f * flare);
        final int segs = low ? 28 : 56;
        final float boost = 1f + flare;
        ring(m, vc, c, u, v, 0f, rr * 0.9f, segs, rim, alpha * 0.06f * boost, alpha * 0.16f * boost, 0f, 0f);
        // rim band: the radius wobbles with two travelling waves
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            // Seven-lobe and three-lobe waves moving in opposite directions keep the rim from
            // repeating visibly. The combined swing is at most ±7.5% of the radius.
            float w0 = rr * (1f + 0.045f * Mth.sin(a0 * 7f + time * 0.31f) + 0.03f * Mth.sin(a0 * 3f - time * 0.2f));
            float w1 = rr * (1f + 0.045f * Mth.sin(a1 * 7f + time * 0.31f) + 0.03f * Mth.sin(a1 * 3f - time * 0.2f));
            quadRing(m, vc, c, u, v, a0, a1, w0 * 0.9f, w1 * 0.9f, w0, w1, rim, alpha * 0.25f * boost,
                    alpha * 0.9f * boost);
            // The outer band fades from full alpha at the rim to 0 at 1.08×, giving a soft edge.
            quadRing(m, vc, c, u, v, a0, a1, w0, w1, w0 * 1.08f, w1 * 1.08f, rim, alpha * 0.9f * boost, 0f);
        }
        // dashed purple ring, slowly rotating
        final int dashes = 18;
        for (int i = 0; i < dashes; i++) {
            float a0 = Mth.TWO_PI * i / dashes - time * 0.04f;
            // Each dash covers 55% of its 20° slot, leaving a 45% gap.
            float a1 = a0 + Mth.TWO_PI / dashes * 0.55f;
            quadRing(m, vc, c, u, v, a0, a1, rr * 0.6f, rr * 0.6f, rr * 0.66f, rr * 0.66f, purple, alpha * 0.55f,
                    alpha * 0.55f);
        }
        // three spiral arms from the centre outward
        if (!low) {
            for (int arm = 0; arm < 3; arm++) {
                Vec3 prev = c;
                for (int s = 1; s <= 14; s++) {
                    float f = s / 14f;
                    float a = arm * Mth.TWO_PI / 3f + f * 2.4f + time * 0.12f;
                    float rad = f * rr * 0.86f;
                    Vec3 q = c.add(u.scale(Mth.cos(a) * rad)).add(v.scale(Mth.sin(a) * rad));
                    strip(m, vc, prev, q, n, 0.035f + 0.03f * f, purple, alpha * (0.75f - 0.4f * f) * boost);
                    prev = q;
                }
            }
        }
        // impact ripples: a hot ring expanding outward and fading
        for (float[] r : l.ripples) {
            float t = (time - r[0]) / (float) RIPPLE_TICKS;
            // Ripples older than their lifetime, or stamped ahead of now, are skipped even before
            // the tick handler prunes them.
            if (t < 0f || t >= 1f) continue;
            float rad = rr * (0.12f + 0.98f * t);
            float a = alpha * (1f - t) * Math.min(1f, r[1] / 8f + 0.35f);
            // The two rings meet at rad with full alpha, fading inward and outward into a soft
            // bright line.
            ring(m, vc, c, u, v, rad * 0.9f, rad, segs, hot, 0f, a, 0f, 0f);
            ring(m, vc, c, u, v, rad, rad * 1.07f, segs, hot, a, 0f, 0f, 0f);
        }
    }

    /**
     * The jet's hot core: crossed ribbons along the jet axis, brightest at the hand, white-hot up
     * close → orange mid → rim-red at the tip.
     */
    private static void core(Matrix4f m, VertexConsumer vc, Player p, Jet j, float partial,
                             float time, Vec3 cam, float[] rim) {
        // Fade out over the last 6 ticks.
        final float left = Mth.clamp((j.until - time) / 6f, 0f, 1f);
        // Ease in over ~4 ticks when the jet STARTS instead of popping to full range. The REACH
        // grows with this too.
        final float grow = Mth.clamp((time - j.since) / 4f, 0f, 1f);
        // The core uses a 4-tick ease-in, while fireSheets uses 5, so the two layers grow at
        // slightly different rates.
        final float size = j.size * left * grow;
        if (size <= 0.01f) return;
        final Vec3 from = InfernoInversion.lens(p, partial).subtract(cam);
        final Vec3 dir = InfernoInversion.jetDir(p, partial, j.size);
        // Reach starts at 30% of full range and grows to 100% with the ease-in.
        final double range = InfernoInversion.jetRange(j.size) * (0.3 + 0.7 * grow);
        final int segs = 10;
        Vec3 prev = from;
        for (int i = 1; i <= segs; i++) {
            final float f = (float) i / segs;
            final Vec3 q = from.add(dir.scale(range * f));
            final float w = 0.12f + (0.20f + 0.50f * size) * f;        // core widens toward the tip
            // colour ramp along the axis: white-hot up close → orange mid → rim colour at the tip
            final float[] c = f < 0.3f ? new float[]{1f, 0.85f, 0.6f}
                    : f < 0.65f ? new float[]{1f, 0.45f, 0.12f} : rim;
            final float flick = 0.8f + 0.2f * Mth.sin(time * 1.7f + i * 1.3f);
            crossed(m, vc, prev, q, dir, w, c, size * flick * (1f - 0.6f * f));
            prev = q;
        }
    }

    // ── Jet kinematics — shared by the tick particles and fireSheets so both trace the same cone. ──
    private static int    arms(float size, boolean low)  { return low ? 3 : 4 + Math.round(2f * size); }
    private static double funnelTan(float size) {
        // The funnel slope comes from the same jetCos the server helper exposes, so the drawn cone
        // matches its opening angle.
        double c = Mth.clamp(InfernoInversion.jetCos(size), 0.5, 0.9999);
        // tan of the cone half-angle from its cosine. The clamp keeps c in 0.5..0.9999, so tan
        // stays between about 0.014 and √3 and never divides by zero. Example: c = 0.8 gives 0.6 /
        // 0.8 = 0.75.
        return Math.sqrt(1 - c * c) / c;
    }
    private static double radius(double ff, double range, double tan, float scale) {
        // 0.2 × scale is the radius at the hand. The rest grows linearly along the jet at the cone
        // slope, with the same 0.85 cap as the particles.
        return 0.2 * scale + tan * range * ff * 0.85;
    }
    /** Turn angle: per-arm offset + a spiral twist along the jet + the vortex turn over time. */
    private static double angle(int arm, int arms, double ff, float size, float t) {
        // The time term is negative, so the vortex turns opposite to the positive spiral twist
        // along the length.
        return arm * Math.PI * 2 / arms
                + ff * (1.6 + 1.4 * size) * Math.PI * 2
                - t * (0.3 + 0.22 * size);
    }

    /**
     * Fire sheets — camera-facing vanilla fire sprites laid along spiral arms of the jet cone, plus
     * an inner swirl near the axis. Translucent-emissive, so they are self-lit.
     */
    private static void fireSheets(Minecraft mc, RenderLevelStageEvent event, float partial) {
        final Vec3 cam = event.getCamera().getPosition();
        final Vector3f left = new Vector3f(event.getCamera().getLeftVector());
        final Vector3f up = new Vector3f(event.getCamera().getUpVector());
        final long now = mc.level.getGameTime();
        final float time = now + partial;
        // LateGlow's base pose is used so these sprites share the camera transform of the deferred
        // glow pass.
        final PoseStack pose = LateGlow.basePose(event);
        final MultiBufferSource.BufferSource buffer =
                mc.renderBuffers().bufferSource();
        final RenderType type =
                RenderType.entityTranslucentEmissive(FIRE);
        final boolean low = LowPerf.on();
        final VertexConsumer vc = buffer.getBuffer(type);
        final PoseStack.Pose at = pose.last();
        for (Map.Entry<Integer, Jet> e : JETS.entrySet()) {
            Jet j = e.getValue();
            if (!(mc.level.getEntity(e.getKey()) instanceof Player p)) continue;
            if (time >= j.until) continue;
            final float fade = Mth.clamp((j.until - time) / (float) FADE, 0f, 1f);
            final float t = now - j.since + partial;                 // ticks since the burst began
            // Ease in over ~5 ticks at fire start; also scales the reach.
            final float grow = Mth.clamp(t / 5f, 0f, 1f);
            final float vis = fade * grow;
            if (vis <= 0.01f) continue;
            final float size = j.size;
            final Vec3 from = InfernoInversion.lens(p, partial).subtract(cam);
            final Vec3 dir = InfernoInversion.jetDir(p, partial, size);
            final Vec3 ref = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            final Vec3 u0 = dir.cross(ref).normalize();
            final Vec3 v0 = dir.cross(u0).normalize();
            final double range = InfernoInversion.jetRange(size) * (0.3 + 0.7 * grow);
            final double tan = funnelTan(size);
            final int arms = arms(size, low);
            final int per = low ? 9 : 14 + Math.round(12f * size);     // sprites per arm

            // ── the licking wall ────────────────────────────────────────────────────────────────
            final float rush = 0.05f + 0.035f * size;                // how fast sprites travel outward
            for (int arm = 0; arm < arms; arm++) {
                for (int k = 0; k < per; k++) {
                    // frac wraps each sprite's position along the jet into 0..1, so a sprite that
                    // runs off the tip re-enters at the hand. The arm * 0.618 / per term staggers
                    // the arms so their sprites don't line up in rings. Example: per = 14, k = 0,
                    // arm = 1, t = 0 gives ff = 0.618 / 14 ≈ 0.044.
                    final float ff = Mth.frac((float) k / per + t * rush + arm * 0.618f / per);
                    final double rad = radius(ff, range, tan, p.getScale())      // the cone's own slope
                            * (0.9 + 0.1 * Mth.sin(t * 0.7f + k * 1.9f + arm));
                    final double ang = angle(arm, arms, ff, size, t);
                    final Vec3 c = from.add(dir.scale(range * ff))
                            .add(u0.scale(Math.cos(ang) * rad)).add(v0.scale(Math.sin(ang) * rad));
                    // sprites grow with distance and radius; alpha fades in near the hand and out
                    // toward the tip
                    final float half = (float) ((0.14 + 0.40 * size) * (0.5 + 1.5 * ff) + rad * 0.2);
                    // Fade-in is over the first 1/7 of the length. The 0.6 power fades toward the
                    // tip more slowly than linear, keeping the middle bright.
                    final float a = vis * Math.min(1f, ff * 7f) * (float) Math.pow(1f - ff, 0.6) * (0.8f + 0.2f * size);
                    // The entity id is mixed into the frame index so two players' jets never
                    // flicker in step; floorMod keeps the frame in 0..31 even if the sum goes
                    // negative.
                    final int frame = Math.floorMod((int) (time * 0.9f) + k * 5 + arm * 11 + e.getKey(), FIRE_FRAMES);
                    sprite(vc, at, c, left, up, half, frame, 1f, 0.95f - 0.40f * ff, 0.80f - 0.55f * ff, a);
                }
            }
            // ── the inner swirl near the axis ──────────────────────────────────────────────────
            final int inner = low ? 8 : 16;
            for (int k = 0; k < inner; k++) {
                final float ff = Mth.frac((float) k / inner + t * rush * 1.4f);
                final double ang = -ff * 5.0 * Math.PI + t * 0.5;
                // small radius of its own, independent of the funnel, so it stays near the axis
                final double rad = (0.12 + 0.5 * size) * ff * p.getScale() + 0.05;
                // Reaches only 80% of the current range, staying inside the licking wall.
                final Vec3 c = from.add(dir.scale(range * 0.8 * ff))
                        .add(u0.scale(Math.cos(ang) * rad)).add(v0.scale(Math.sin(ang) * rad));
                final float half = (float) ((0.12 + 0.25 * size) * (0.6 + ff));
                final float a = vis * Math.min(1f, ff * 6f) * (1f - ff);
                final int frame = Math.floorMod((int) (time * 1.1f) + k * 3 + e.getKey(), FIRE_FRAMES);
                sprite(vc, at, c, left, up, half, frame, 1f, 1f, 0.9f, a);
            }
        }
        buffer.endBatch(type);
    }

    /** Double-sided camera-facing fire sprite showing one frame of fire_0 at alpha `alpha`,
     *  tinted `r/g/b`, at full brightness. */
    private static void sprite(VertexConsumer vc, PoseStack.Pose at, Vec3 c,
                               Vector3f left, Vector3f up, float half, int frame,
                               float r, float g, float b, float alpha) {
        if (alpha <= 0.01f) return;
        // The frame picks a 1/32 slice of the vertical strip. Example: frame 3 gives v
        // 0.09375..0.125.
        float v1 = (float) frame / FIRE_FRAMES;
        float v2 = (float) (frame + 1) / FIRE_FRAMES;
        // taller than wide, so the tongues read as licking upward
        final float h = half * 1.25f;
        float lx = left.x() * half, ly = left.y() * half, lz = left.z() * half;
        float ux = up.x() * h, uy = up.y() * h, uz = up.z() * h;
        float cx = (float) c.x, cy = (float) c.y, cz = (float) c.z;
        float[][] q = {
                {cx + lx - ux, cy + ly - uy, cz + lz - uz},
                {cx - lx - ux, cy - ly - uy, cz - lz - uz},
                {cx - lx + ux, cy - ly + uy, cz - lz + uz},
                {cx + lx + ux, cy + ly + uy, cz + lz + uz}};
        // v2 goes on the lower corners so the flame shows upright along the camera up axis.
        float[][] uv = {{0, v2}, {1, v2}, {1, v1}, {0, v1}};
        Matrix4f m = at.pose();
        alpha = Mth.clamp(alpha, 0f, 1f);
        final int[] order = {0, 1, 2, 3, 3, 2, 1, 0};       // front + back face
        for (int k : order)
            vc.addVertex(m, q[k][0], q[k][1], q[k][2]).setColor(r, g, b, alpha)
                    .setUv(uv[k][0], uv[k][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                    .setNormal(at, 0f, 1f, 0f);
    }

    /** A ring between two radii with separate inner/outer alpha, rotated by `spinIn`;
     *  `spinOut` is not used. */
    private static void ring(Matrix4f m, VertexConsumer vc, Vec3 c, Vec3 u, Vec3 v,
                             float rIn, float rOut, int segs, float[] col,
                             float aIn, float aOut, float spinIn, float spinOut) {
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            quadRing(m, vc, c, u, v, a0 + spinIn, a1 + spinIn, rIn, rIn, rOut, rOut, col, aIn, aOut);
        }
    }

    /** One quad of a ring segment between angles a0..a1, with per-edge radii and inner/outer alpha. */
    private static void quadRing(Matrix4f m, VertexConsumer vc, Vec3 c, Vec3 u, Vec3 v,
                                 float a0, float a1, float in0, float in1, float out0, float out1,
                                 float[] col, float aIn, float aOut) {
        Vec3 d0 = u.scale(Mth.cos(a0)).add(v.scale(Mth.sin(a0)));
        Vec3 d1 = u.scale(Mth.cos(a1)).add(v.scale(Mth.sin(a1)));
        vtx(m, vc, c.add(d0.scale(in0)), col, aIn);
        vtx(m, vc, c.add(d1.scale(in1)), col, aIn);
        vtx(m, vc, c.add(d1.scale(out1)), col, aOut);
        vtx(m, vc, c.add(d0.scale(out0)), col, aOut);
    }

    /** A flat ribbon of width `w` from a to b, lying in the plane perpendicular to `n`. */
    private static void strip(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 n, float w, float[] col,
                              float alpha) {
        Vec3 d = b.subtract(a);
        // Zero-length segments are skipped, since their side vector would normalise to NaN.
        if (d.lengthSqr() < 1e-8) return;
        // The ribbon side is perpendicular to both the segment and n, so the spiral arms lie flat
        // in the lens plane.
        Vec3 s = d.cross(n).normalize().scale(w / 2.0);
        vtx(m, vc, a.add(s), col, alpha);
        vtx(m, vc, b.add(s), col, alpha);
        vtx(m, vc, b.subtract(s), col, alpha);
        vtx(m, vc, a.subtract(s), col, alpha);
    }

    /** Three ribbons at 60° around a→b, bright along the axis and fading to the edges, so the
     *  segment reads from any angle. */
    private static void crossed(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 dir,
                                float w, float[] col, float alpha) {
        Vec3 ref = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = dir.cross(ref).normalize(), v = dir.cross(u).normalize();
        for (int s = 0; s < 3; s++) {
            double t = s * Math.PI / 3;
            Vec3 side = u.scale(Math.cos(t)).add(v.scale(Math.sin(t))).scale(w / 2.0);
            // Each ribbon is drawn as two quads, from the edge to the axis and from the axis to
            // the other edge, so alpha peaks along a→b.
            vtx(m, vc, a.add(side), col, 0f); vtx(m, vc, b.add(side), col, 0f);
            vtx(m, vc, b, col, alpha); vtx(m, vc, a, col, alpha);
            vtx(m, vc, a, col, alpha); vtx(m, vc, b, col, alpha);
            vtx(m, vc, b.subtract(side), col, 0f); vtx(m, vc, a.subtract(side), col, 0f);
        }
    }

    /** One position + colour vertex, alpha clamped to 0..1. */
    private static void vtx(Matrix4f m, VertexConsumer vc, Vec3 p, float[] c, float a) {
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(c[0], c[1], c[2], Mth.clamp(a, 0f, 1f));
    }

    /**
     * CLIENT_ACTIVE is cleared together with the lens and jet maps so no inverter stays marked
     * active once render state is gone.
     */
    private static void clear() { LENSES.clear(); JETS.clear(); InfernoInversion.CLIENT_ACTIVE.clear(); }

    /** On logout no stop packets will arrive any more, so drop all client state. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
