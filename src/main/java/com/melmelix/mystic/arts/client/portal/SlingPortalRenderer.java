package com.melmelix.mystic.arts.client.portal;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.arts.ArtsSounds;
import com.melmelix.mystic.arts.client.ArtsDraw;
import com.melmelix.mystic.arts.client.ArtsFx;
import com.melmelix.mystic.portal.PortalView;
import com.melmelix.world.seamless.client.SeamlessClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders a standing sling portal: an oval of sparks around a live view of
 * its destination, with embers, sounds and the seamless-transit hand-off.
 */
public class SlingPortalRenderer<T extends Entity & PortalView> extends EntityRenderer<T> {
    private static final float PX = 0.0625f;
    /** The shared white pixel texture from {@link ArtsDraw}. */
    private static final ResourceLocation WHITE = ArtsDraw.WHITE;

    /** Spark colour ramp, darkest ember red up to near-white heat. */
    static final float[][] SPARK_RAMP = {
            {0.46F, 0.11F, 0.03F}, {0.62F, 0.19F, 0.05F}, {0.78F, 0.29F, 0.08F},
            {0.90F, 0.40F, 0.11F}, {0.98F, 0.52F, 0.16F}, {1.00F, 0.63F, 0.22F},
            {1.00F, 0.75F, 0.33F}, {1.00F, 0.87F, 0.50F}, {1.00F, 0.96F, 0.78F}};

    /** The bloom colour pair used by the halo annuli and motes. */
    private static final float[] BLOOM_AMBER = {1.00F, 0.58F, 0.16F};
    private static final float[] BLOOM_RED = {0.95F, 0.33F, 0.07F};

    /** Per-portal runtime state: effect triggers + the side of the oval we
     *  were last on. */
    private static final class State {
        long lastTick = -1;
        boolean opened, closed, burst;
        float side;
        /** The frame the side-state was last updated on. */
        long sideFrame = -10;
        PortalHum hum;
    }

    /** Maps a unit-disc point to texture coordinates. */
    private interface Uv {
        float[] at(float x, float y);
    }

    private static final Map<Integer, State> STATES = new HashMap<>();

    public SlingPortalRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return WHITE;
    }

    @Override
    public boolean shouldRender(T e, Frustum frustum, double x, double y, double z) {
        // The box is inflated by 2.5 blocks so sparks and the halo outside the entity box are not
        // culled early. Past 160 blocks the portal is not drawn.
        return !ShaderCompat.shadowPass()
                && frustum.isVisible(e.getBoundingBox().inflate(2.5))
                && e.distanceToSqr(x, y, z) < 160.0 * 160.0;
    }

    /**
     * Ring radius / width-squeeze driven by render-partial time. Returns
     * {radiusPx, widthSqueeze, interiorReveal, closeFraction}; the close
     * fraction is -1 while the portal is not closing.
     */
    private static float[] shape(PortalView v, float partial) {
        // Half sizes are in pixels of 1/16 block. A 3-block-tall portal gives h = 1.5 / 0.0625 =
        // 24.
        float h = v.portalHeight() * 0.5f / PX;
        float w = v.portalWidth() * 0.5f / PX;
        float trace = 14.4f;
        int closing = v.portalClosing();
        if (closing >= 0) {
            // Close progress runs from 0 to 1 over 14 ticks. At c = 0.5, k = 1 - 0.25 * 1.3 =
            // 0.675, and k reaches 0 at c = 1.
            float c = Mth.clamp((closing + partial) / 14f, 0f, 1f);
            // Shrink towards nothing as the close progresses.
            float k = 1f - c * c * (1.6f - 0.6f * c);
            // The interior fades to zero by c of about 0.71, before the ring has shrunk away. The
            // width ratio w / h is held at its full value while closing.
            return new float[] {h * k, w / h, Math.max(0f, 1f - c * 1.4f), c};
        }
        // Opening runs over 16 ticks. The radius grows from the 14.4 px trace to the half-height,
        // and the pop overshoot is capped at 4%.
        float o = Mth.clamp((v.portalOpening() + partial) / 16f, 0f, 1f);
        float e = ArtsDraw.easeOut(o);
        float r = Mth.lerp(e, trace, h) * Math.min(1.04f, ArtsDraw.pop(o));
        float sq = Mth.lerp(e, 1f, w / h);
        // With o below 0.3 the argument is negative, so the picture appears only in the last 70%
        // of the opening.
        float reveal = ArtsDraw.smooth((o - 0.3f) / 0.7f); // picture fades in late
        return new float[] {r, sq, reveal, -1f};
    }

    @Override
    public void render(T e, float entityYaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        Minecraft mc = Minecraft.getInstance();
        // Shadow passes of a shader pack skip both the interior and the ring.
        if (mc.level == null || ShaderCompat.shadowPass()) return;
        float[] sh = shape((PortalView) e, partial); // {radius, widthStretch, interiorReveal, closeFrac}
        float rp = sh[0], sq = sh[1], reveal = sh[2], closing = sh[3];
        // State is keyed by entity id and lives across frames; tick() removes entries for portals
        // no longer rendered.
        State st = STATES.computeIfAbsent(e.getId(), k -> new State());
        long tick = mc.level.getGameTime();
        // `base` is the render origin; the ring and plane measure from the
        // portal centre.
        Vec3 base = e.getPosition(partial);
        Vec3 centreW = ((PortalView) e).portalCentre();
        float yawR = ((PortalView) e).portalYaw() * Mth.DEG_TO_RAD;
        Vector3f normal = new Vector3f(-Mth.sin(yawR), 0f, Mth.cos(yawR));
        Vector3f right = new Vector3f(Mth.cos(yawR), 0f, Mth.sin(yawR));
        Vector3f up = new Vector3f(0, 1f, 0);

        // Ember spawns, sounds and the snap burst run once per game tick, not once per frame;
        // lastTick also feeds tick(), which drops state for portals not rendered in the last 100
        // ticks.
        if (st.lastTick != tick) { // per game tick — ember spawns stay framerate-independent
            st.lastTick = tick;
            tickSounds((PortalView) e, st, centreW, closing);
            spawnEmbers((PortalView) e, centreW, right, rp, sq, closing, tick);
            // The burst flag makes the burst and flash fire once per portal, at 85% of the close.
            // spawnEmbers has already stopped at 80%.
            if (closing > 0.85f && !st.burst) { // the snap: one burst, one flash
                st.burst = true;
                ArtsFx.burst(centreW, 22, 0.2f, 0.12f, 0);
                ArtsFx.flash(centreW, 0.9f, 5f);
            }
        }

        // Request the live destination view for this portal.
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 dest = ((PortalView) e).portalDestPos();
        SceneClient.want(e.getId(), centreW, ((PortalView) e).portalYaw(),
                ((PortalView) e).portalWidth(), ((PortalView) e).portalHeight(),
                new Vec3(dest.x, dest.y + ((PortalView) e).portalHeight() * 0.5, dest.z),
                ((PortalView) e).portalDestYaw(), cam, partial);
        SceneClient.dest(e.getId(), ((PortalView) e).portalDestDim());
        // Without a live scene texture, fall back to the vista snapshot.
        if (SceneClient.texture(e.getId()) == null) VistaClient.want(e.getId());
        // Hand the seamless client the live portal geometry and whether it
        // is open enough to cross.
        SeamlessClient.gate(e.getId(), centreW, ((PortalView) e).portalYaw(),
                ((PortalView) e).portalWidth() * 0.5f, ((PortalView) e).portalHeight() * 0.5f,
                new Vec3(dest.x, dest.y + ((PortalView) e).portalHeight() * 0.5, dest.z),
                ((PortalView) e).portalDestYaw(), ((PortalView) e).portalDestDim(),
                closing < 0f && ((PortalView) e).portalOpening() >= 8);

        // Same test as the crossable flag handed to SeamlessClient.gate: not closing and at least
        // 8 ticks into opening. Keep the two in step.
        boolean mapStable = closing < 0f && ((PortalView) e).portalOpening() >= 8;

        // Track which side of the plane the camera is on while the portal is open.
        if (mapStable) {
            Vec3 rel = cam.subtract(centreW);
            float lx = (float) (rel.x * right.x + rel.z * right.z);
            float ly = (float) rel.y;
            float lz = (float) (rel.x * normal.x + rel.z * normal.z);
            long f = SceneClient.frame;
            // Only trust the previous side if it was tracked within the last two frames.
            float before = (f - st.sideFrame) <= 2 ? st.side : 0f;
            // Several render calls in one scene frame must not update the side twice; only the
            // first call in a new frame updates it.
            if (f != st.sideFrame) {
                st.side = SeamlessClient.portalFrame(e.getId(), lx, ly, lz,
                        ((PortalView) e).portalWidth() * 0.5f,
                        ((PortalView) e).portalHeight() * 0.5f, before);
                st.sideFrame = f;
            }
        } else {
            // Clearing the side while unstable means the first tracked frame after reopening
            // starts from 0.
            st.side = 0f;
        }

        // Wrapping at 240000 ticks keeps float time precise enough for the sine-driven effects;
        // the visuals jump once at each wrap.
        float time = (tick % 240_000) + partial;

        // `o` is the portal centre relative to the render origin `base`.
        Vector3f o = new Vector3f((float) (centreW.x - base.x),
                (float) (centreW.y - base.y), (float) (centreW.z - base.z));
        // A ring smaller than 2 px, or an interior not yet revealed, draws no picture.
        if (rp > 2.0f && reveal > 0.01f) {
            drawInterior((PortalView) e, pose, buffers, o, right, up, normal, rp, sq,
                    reveal, time, cam, centreW);
        }

        // The ring is only drawn on the deferred late-glow pass.
        if (!LateGlow.deferring()) return;

        Vector3f left = new Vector3f(mc.gameRenderer.getMainCamera().getLeftVector());
        Vector3f camUp = new Vector3f(mc.gameRenderer.getMainCamera().getUpVector());
        Vector3f look = new Vector3f(mc.gameRenderer.getMainCamera().getLookVector());
        long seed = ((PortalView) e).portalSeed();
        // Copies are taken because the deferred lambda runs after render returns and needs
        // effectively-final values.
        float rr = rp, s = sq;
        // Height of the portal centre above the entity origin (the ground).
        float drop = (float) (centreW.y - base.y);
        // The ring is queued with the current pose and drawn later by LateGlow, so everything it
        // reads must be captured here.
        LateGlow.defer(pose.last(), (ps, b) -> {
            ArtsDraw.Ctx c = new ArtsDraw.Ctx(ps, b, base, left, camUp, look, partial, time);
            c.eye.set((float) (cam.x - base.x), (float) (cam.y - base.y), (float) (cam.z - base.z));
            drawRing(c, o, right, up, rr, s, time, seed, closing, drop);
            c.flush();
        });
    }

    /** Pixel-hard ring frame: flickering pixel ring + spark showers + ground glow. */
    private static void drawRing(ArtsDraw.Ctx c, Vector3f o, Vector3f right,
                                 Vector3f up, float rp, float sq, float time,
                                 long seed, float closing, float groundDrop) {
        // Below 0.3 px nothing would be visible.
        if (rp < 0.3f) return;
        float cad = ArtsDraw.cadence(time);
        // While closing, k dims the rim to 75% brightness at the snap; spin cuts shower speeds to
        // 30%.
        float k = closing < 0f ? 1f : 1f - closing * 0.25f; // rim pales on the pinch
        float spin = closing < 0f ? 1f : 1f - closing * 0.7f; // ejecta dies with the snap
        float rb = rp * PX; // planar radius in blocks
        // Nudge the ring slightly towards the viewer's side of the plane,
        // further with distance.
        Vector3f nrm = new Vector3f(-right.z, 0f, right.x); // plane normal
        float side = (c.eye.x - o.x) * nrm.x + (c.eye.y - o.y) * nrm.y + (c.eye.z - o.z) * nrm.z;
        // The lift is 3 cm plus 0.6 mm per block of distance. At 50 blocks that is 6 cm toward the
        // viewer's side, so the ring stays in front of the interior.
        float lift = (0.03f + 0.0006f * o.distance(c.eye)) * (side >= 0f ? 1f : -1f);
        // The unlifted centre is kept for the ground glow, which must sit under the true plane.
        Vector3f plane = o;
        o = new Vector3f(o).add(nrm.x * lift, 0f, nrm.z * lift);
        // A 1-block radius gives size 0.5; the effect scale is clamped between 0.12 and 1.
        float size = Mth.clamp(rb / 2f, 0.12f, 1f); // effect density scales with portal size
        // Without a shader pack the showers use the spark ramp and may get bloom.
        boolean plain = !ShaderCompat.shaderPackOn();
        boolean bloom = plain && !c.low && MysticConfig.get(MysticConfig.PORTAL_BLOOM);
        float[][] ramp = plain ? SPARK_RAMP : null;
        float fat = bloom ? 1.35f : 1f;
        if (bloom) {
            bloom(c, o, right, up, rb, sq, time, seed, k, size);
        }
        float coreHalf = bloom ? 0.9f : 0.6f;
        ArtsDraw.pixelRing(c.pixels(), c, o, right, up, PX, rp - coreHalf, rp + coreHalf, sq, 1f, k,
                (i, j, r, ang) -> {
                    // The flicker pattern changes with each cadence step; the modulus keeps pixel
                    // indices in the hash range.
                    float flick = ArtsDraw.hash(seed ^ (long) cad, Math.floorMod(i * 131 + j * 17, 9973));
                    float run = Mth.sin(ang * 5f + cad * 0.45f);
                    return flick > 0.8f ? 1f : 0.82f + 0.1f * run;
                });

        ArtsDraw.Shower band = new ArtsDraw.Shower();
        band.count = (int) (900 * (0.2f + 0.8f * size));
        band.dir = -1f;
        band.flat = true;
        band.speed = 0.035f * spin;
        band.speedVar = 0.16f * spin;
        band.out = 0.05f;
        band.depth = 0.02f;
        band.life = 3.0f;
        band.lifeVar = 5.0f;
        band.len = 2.6f;
        band.grav = 0.002f;
        band.width = 0.02f * fat;
        band.k = plain ? k * 0.8f : k;
        band.ramp = ramp;
        // While open, showers keep out of the interior at 98.5% of the radius; while closing, that
        // limit is lifted so sparks can cross the shrinking centre.
        band.keepOut = closing < 0f ? 0.985f : 0.0f;
        ArtsDraw.shower(c.pixels(), c, o, right, up, rb, sq,
                seed ^ 0xba2dL, time, band);

        ArtsDraw.Shower main = new ArtsDraw.Shower();
        main.count = (int) (900 * (0.25f + 0.75f * size));
        main.dir = -1f;
        main.speed = 0.10f * spin * (0.5f + 0.5f * size);
        main.speedVar = 0.30f * spin * (0.4f + 0.6f * size);
        main.out = 0.075f;
        main.depth = 0.035f;
        main.life = 5.0f;
        main.lifeVar = 9.0f;
        main.len = 2.6f;
        main.width = 0.02f * fat;
        main.k = k;
        main.ramp = ramp;
        main.keepOut = closing < 0f ? 0.985f : 0.0f;
        ArtsDraw.shower(c.pixels(), c, o, right, up, rb, sq,
                seed, time, main);
        ArtsDraw.Shower far = new ArtsDraw.Shower();
        far.count = (int) (120 * size);
        far.dir = -1f;
        far.speed = 0.22f * spin;
        far.speedVar = 0.30f * spin;
        far.out = 0.13f;
        far.depth = 0.08f;
        far.life = 9.0f;
        far.lifeVar = 12.0f;
        far.len = 1.8f;
        far.grav = 0.012f;
        far.width = 0.016f;
        far.heat = 0.8f;
        far.k = k * 0.85f;
        far.ramp = ramp;
        far.width *= fat;
        far.keepOut = closing < 0f ? 0.985f : 0.0f;
        ArtsDraw.shower(c.pixels(), c, o, right, up, rb, sq,
                seed ^ 0xfa7L, time, far);

        // The bloom pass already draws its own annuli, so the plain orange halo is used only
        // without bloom.
        if (!bloom) {
            annulus(c, o, right, up, sq, new float[] { rb, rb * 1.2f, rb * 1.5f },
                    new float[] { 0.09f * k, 0.035f * k, 0f }, ArtsDraw.ORANGE, 48);
        }
        // Ground glow, laid flat below the portal when it is close enough to the ground.
        if (groundDrop < rb + 0.6f) {
            Vector3f g = new Vector3f(plane.x, plane.y - groundDrop + 0.03f, plane.z);
            Vector3f gx = new Vector3f(right);
            Vector3f gz = new Vector3f(nrm);
            ArtsDraw.blob(c.pixels(), c, g, gx, gz, rb * sq * 1.5f, rb * (bloom ? 1.3f : 0.9f),
                    bloom ? BLOOM_AMBER : ArtsDraw.GOLD, (bloom ? 0.42f : 0.32f) * k * size, 20);
            ArtsDraw.blob(c.pixels(), c, new Vector3f(g.x, g.y + 0.01f, g.z),
                    gx, gz, 0.75f * size, 0.5f * size,
                    ArtsDraw.PALE, 0.40f * k * size, 14);
        }

    }

    /** One gradient annulus: between consecutive radii the colour fades
     *  from one alpha step to the next. */
    private static void annulus(ArtsDraw.Ctx c, Vector3f o, Vector3f right, Vector3f up,
                                float sq, float[] radii, float[] ks,
                                float[] rgb, int segs) {
        VertexConsumer vc = c.pixels();
        float[][] cols = new float[ks.length][];
        // One colour per alpha step; the radii and ks arrays must have the same length, and the
        // last alpha is 0 so the outer edge fades out.
        for (int j = 0; j < ks.length; j++) cols[j] = ArtsDraw.col(rgb, ks[j]);
        for (int i = 0; i < segs; i++) {
            float a0 = i * Mth.TWO_PI / segs, a1 = (i + 1) * Mth.TWO_PI / segs;
            for (int j = 0; j + 1 < radii.length; j++) {
                ArtsDraw.gradQuad(vc, c, at(o, right, up, a0, radii[j], sq),
                        at(o, right, up, a1, radii[j], sq),
                        at(o, right, up, a1, radii[j + 1], sq),
                        at(o, right, up, a0, radii[j + 1], sq),
                        cols[j], cols[j], cols[j + 1], cols[j + 1]);
            }
        }
    }

    /** Bloom halo: amber and red annuli outside the ring plus drifting motes. */
    private static void bloom(ArtsDraw.Ctx c, Vector3f o, Vector3f right, Vector3f up,
                              float rb, float sq, float time, long seed, float k, float size) {
        // The halo width grows with the radius: at rb = 1 the amber halo extends 0.75 blocks out
        // and the red corona 1.5 blocks.
        float out = rb * 0.5f + 0.25f;
        annulus(c, o, right, up, sq, new float[] { rb, rb + out * 0.25f, rb + out * 0.5f,
                rb + out * 0.75f, rb + out }, new float[] { 0.55f * k, 0.30f * k,
                0.12f * k, 0.03f * k, 0f }, BLOOM_AMBER, 64);
        float wide = rb * 1.1f + 0.4f; // wide heat corona
        annulus(c, o, right, up, sq, new float[] { rb, rb + wide * 0.25f, rb + wide * 0.5f,
                rb + wide * 0.75f, rb + wide }, new float[] { 0.26f * k, 0.145f * k,
                0.06f * k, 0.015f * k, 0f }, BLOOM_RED, 64);
        VertexConsumer vc = c.pixels();
        // At least 6 motes are drawn even on the smallest portals.
        int n = Math.max(6, (int) (26 * size));
        Vector3f u = new Vector3f(right).mul(sq);
        for (int i = 0; i < n; i++) {
            float h = ArtsDraw.hash(seed ^ 0xb100L, i);
            float h2 = ArtsDraw.hash(seed ^ 0xb101L, i);
            float a = h * Mth.TWO_PI + time * (0.05f + 0.04f * h2);
            float beat = 0.6f + 0.4f * Mth.sin(time * (0.35f + h2 * 0.5f) + h * 40f);
            float r = (0.30f + 0.36f * h2) * (0.5f + 0.5f * size);
            Vector3f p = at(o, right, up, a, rb + r, sq);
            ArtsDraw.blob(vc, c, p, u, up, r, r, h2 > 0.6f ? BLOOM_RED : BLOOM_AMBER,
                    0.24f * k * beat, 10);
        }
    }

    /** Point on the oval: along `right` stretched by sq, along `up`. */
    private static Vector3f at(Vector3f o, Vector3f right, Vector3f up,
                               float ang, float r, float sq) {
        float x = Mth.cos(ang) * r * sq, y = Mth.sin(ang) * r;
        return new Vector3f(o.x + right.x * x + up.x * y,
                o.y + right.y * x + up.y * y,
                o.z + right.z * x + up.z * y);
    }

    /** Embers shed from the rim and sliding along it. */
    private static void spawnEmbers(PortalView v, Vec3 centre, Vector3f right, float rp,
                                    float sq, float closing, long tick) {
        // No embers fall from a ring under 2 px, or once the close is past 80%.
        if (rp < 2f || closing > 0.8f) return;
        float rb = rp * PX;
        // Low-performance mode uses a fixed 3 embers. Otherwise a 2-block radius gives 14, with a
        // floor of 2.
        int n = LowPerf.on() ? 3 : Math.max(2, (int) (14 * Math.min(1f, rb / 2f)));
        for (int i = 0; i < n; i++) {
            float h = ArtsDraw.hash(v.portalSeed() + tick, i);
            // Every third ember starts anywhere on the rim, the rest on the bottom arc.
            float a = (i % 3 == 0) ? h * Mth.TWO_PI
                    : -Mth.HALF_PI + (h - 0.5f) * 1.5f;
            float x = Mth.cos(a) * rb * sq, y = Mth.sin(a) * rb;
            Vec3 at = centre.add(right.x * x, y, right.z * x);
            // The tangent of the oval at angle a makes embers slide along the rim; outk pushes
            // them slightly outward.
            float tx = -Mth.sin(a) * sq, ty = Mth.cos(a);
            float sp = 0.10f + ArtsDraw.hash(tick, i + 11) * 0.20f;
            float outk = 0.02f + ArtsDraw.hash(tick, i + 17) * 0.05f;
            float side = (ArtsDraw.hash(tick, i + 29) - 0.5f) * 0.12f;
            Vec3 vel = new Vec3(
                    right.x * (tx * sp + Mth.cos(a) * outk) - right.z * side,
                    ty * sp + Mth.sin(a) * outk + 0.02f,
                    right.z * (tx * sp + Mth.cos(a) * outk) + right.x * side
            );
            ArtsFx.Spark s = ArtsFx.spark(at, vel,
                    14 + (int) (ArtsDraw.hash(tick, i + 5) * 18), 0.035f + ArtsDraw.hash(tick, i + 3) * 0.03f, 5);
            s.heat = 0.7f + ArtsDraw.hash(tick, i + 23) * 0.3f;
            s.grav = 0.022f; s.drag = 0.965f;
            s.bounce = true; s.stretch = 1.6f;
        }
    }

    /** The picture inside the oval: the live scene, else the vista snapshot,
     *  else a dark disc with a gold shimmer swirl. */
    private static void drawInterior(PortalView v, PoseStack pose, MultiBufferSource buffers, Vector3f o,
                                     Vector3f right, Vector3f up, Vector3f normal, float rp, float sq,
                                     float reveal, float time, Vec3 cam, Vec3 centre) {
        float ry = rp * PX * reveal;
        float rx = ry * sq;
        // ry is the revealed radius in blocks; under 2 cm nothing is drawn.
        if (ry <= 0.02f) return;
        Vec3 rel = cam.subtract(centre);
        float lx = (float) (rel.x * right.x + rel.z * right.z);
        float ly = (float) rel.y;
        float lz = (float) (rel.x * normal.x + rel.z * normal.z);
        // Depth is kept at 1 or more so the parallax does not blow up near the plane.
        float depth = Math.max(1f, Math.abs(lz));
        boolean front = lz >= 0f;
        // Small parallax shift of the fallback textures with the camera offset.
        float pu = Mth.clamp(-lx / depth * 0.1f, -0.12f, 0.12f);
        float pv = Mth.clamp(ly / depth * 0.08f, -0.1f, 0.1f);
        ResourceLocation vista = VistaClient.texture(((Entity) v).getId());
        ResourceLocation scene = SceneClient.texture(((Entity) v).getId());
        Matrix4f m = pose.last().pose();
        PoseStack.Pose last = pose.last();
        int segs = 64;
        if (scene != null) {
            VertexConsumer vc = LateGlow.sorted(buffers,
                    ShaderCompat.shaderPackOn() ? RenderType.entityTranslucent(scene) : ModRenderTypes.portalView(scene));
            float a = Math.min(1f, reveal * 1.2f);
            // Seen from behind, u is mirrored so the scene is not flipped left to right.
            float su = (front ? 1f : -1f) * rx / v.portalWidth();
            float sv = ry / v.portalHeight();
            // The live scene is mapped so the oval's full extent spans the portal width and height
            // around a centre of 0.5.
            fan(vc, m, last, o, right, up, rx, ry, segs, (x, y) -> new float[] {0.5f + x * su, 0.5f + y * sv},
                    1f, 1f, 1f, a);
        } else if (vista != null) {
            VertexConsumer vc = LateGlow.sorted(buffers, RenderType.entityTranslucent(vista));
            float a = Math.min(1f, reveal * 1.2f);
            float half = 0.4f;
            fan(vc, m, last, o, right, up, rx, ry, segs,
                    (x, y) -> new float[] {0.5f + (front ? -1 : 1) * (x * half) + pu, 0.5f - y * half + pv},
                    1f, 1f, 1f, a);
        } else {
            // With no textures, a near-opaque dark disc is drawn under an additive gold shimmer.
            VertexConsumer base = LateGlow.sorted(buffers, RenderType.entityTranslucent(WHITE));
            fan(base, m, last, o, right, up, rx, ry, segs, (x, y) -> new float[] {0.5f, 0.5f},
                    0.09f, 0.035f, 0.015f, 0.92f * reveal);
            VertexConsumer sh = LateGlow.sorted(buffers, ArtsDraw.glowType(ArtsDraw.SHIMMER));
            float scroll = time * 0.004f;
            float[] col = ArtsDraw.col(ArtsDraw.GOLD, 0.75f * reveal);
            fan(sh, m, last, o, right, up, rx, ry, segs, (x, y) -> {
                float rr = Mth.sqrt(x * x + y * y);
                // The swirl turns faster toward the centre: rr = 0 turns at the full rate, and the
                // rim does not turn.
                float ang = (float) Mth.atan2(y, x) + time * 0.01f * (1f - rr);
                return new float[] {0.5f + Mth.cos(ang) * rr * 0.9f + scroll + pu,
                        0.5f + Mth.sin(ang) * rr * 0.9f + pv};
            }, col[0], col[1], col[2], col[3]);
        }
    }

    /** A full-bright elliptical fan, emitted double-sided. */
    private static void fan(VertexConsumer vc, Matrix4f m, PoseStack.Pose last, Vector3f o, Vector3f right,
                            Vector3f up, float rx, float ry, int segs, Uv uv,
                            float r, float g, float b, float a) {
        float[] c = uv.at(0f, 0f);
        for (int i = 0; i < segs; i++) {
            float a0 = i * Mth.TWO_PI / segs, a1 = (i + 1) * Mth.TWO_PI / segs;
            float x0 = Mth.cos(a0), y0 = Mth.sin(a0);
            float x1 = Mth.cos(a1), y1 = Mth.sin(a1);
            float[] u0 = uv.at(x0, y0);
            float[] u1 = uv.at(x1, y1);
            float[][] pts = {{0f, 0f, c[0], c[1]}, {x0, y0, u0[0], u0[1]}, {x1, y1, u1[0], u1[1]},
                    {0f, 0f, c[0], c[1]}};
            // Each wedge is emitted in both windings so it shows from both sides without turning
            // off culling.
            for (int k : new int[] {0, 1, 2, 3, 3, 2, 1, 0}) {
                float px = pts[k][0] * rx;
                float py = pts[k][1] * ry;
                // The offset uses only the x and z of right, and up is treated as world Y.
                vc.addVertex(m, o.x + right.x * px, o.y + py, o.z + right.z * px).setColor(r, g, b, a)
                        .setUv(pts[k][2], pts[k][3]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                        .setNormal(last, 0f, 1f, 0f);
            }
        }
    }

    /** Open sound while still opening, the looping hum, and the close sound once. */
    private static void tickSounds(PortalView v, State st, Vec3 at, float closing) {
        Minecraft mc = Minecraft.getInstance();
        // The open sound plays only if the first ticked frame comes before 16 opening ticks; a
        // portal first seen fully open stays silent.
        if (!st.opened && v.portalOpening() < 16 && closing < 0f) {
            st.opened = true;
            mc.level.playLocalSound(at.x, at.y, at.z, ArtsSounds.PORTAL_OPEN.get(), SoundSource.PLAYERS,
                    1f, 1f, false);
        }
        // Marking opened unconditionally keeps a later tick from ever playing the open sound.
        st.opened = true;
        // The hum starts once, and not if the portal is first seen while closing.
        if (st.hum == null && closing < 0f) {
            st.hum = new PortalHum((Entity) v);
            mc.getSoundManager().play(st.hum);
        }
        if (closing >= 0f && !st.closed) {
            st.closed = true;
            mc.level.playLocalSound(at.x, at.y, at.z, ArtsSounds.PORTAL_CLOSE.get(), SoundSource.PLAYERS,
                    1f, 1f, false);
        }
    }

    /** Drops state for portals not rendered in the last 100 ticks, or all of it without a level. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, all state is dropped, including PortalHum references.
        if (mc.level == null) {
            STATES.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Portals not rendered for over 100 game ticks lose their state, so their sounds would
        // replay if they were seen again.
        STATES.entrySet().removeIf(en -> now - en.getValue().lastTick > 100L);
    }
}
