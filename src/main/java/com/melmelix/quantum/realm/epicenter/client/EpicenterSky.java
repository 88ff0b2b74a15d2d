package com.melmelix.quantum.realm.epicenter.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.SkyDraw;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.client.QuantumSkyLayers;
import com.melmelix.quantum.realm.creature.QuantumLeviathanEntity;
import com.melmelix.quantum.realm.epicenter.EpicenterRift;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The rift, in the sky over the epicenter.
 *
 * <p>A vortex at the firmament (y 560) with a beam running from the ground
 * up into it: dark at the core, cool cyan-violet light around it, turning to
 * a hellish red-orange while the player rides the leviathan in its hell form.
 * Getting close to the rift centre washes the screen out.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class EpicenterSky {

    private static final ResourceLocation PUFF =
            MelmeLixMod.id("textures/environment/quantum_puff.png");

    /** Ring layout as normalised radii (1.0 = the mouth); the first six
     *  rings carry the dark core, all of them carry the light. */
    // Horizontal distance past which the vortex is not drawn at all.
    private static final float SIGHT = 1900f;
    private static final float[] RINGS = {
            0.00f,               // the centre — throat axis
            0.30f,               // falling core
            0.55f, 0.72f,        // the dark core
            0.84f, 0.93f, 1.00f, 1.07f, // the mouth
            1.20f, 1.45f, 1.80f, 2.30f, 3.00f // the corona, out to nothing
    };

    private static float fire, flash, flashO;
    private static boolean wasNear;
    private static double footY = Double.NaN;

    private static double foot() {
        // The beam foot is read once and cached on first use; NaN marks it as not yet known.
        if (Double.isNaN(footY)) footY = com.melmelix.quantum.realm.QuantumRealm.landing().y;
        return footY;
    }

    private EpicenterSky() {}

    public static float fire() { return fire; }

    /**
     * The vortex's colour at sky radius r (1.0 = mouth) and angle th.
     * Written to out[] as rgba.
     */
    static void colour(float r, float th, float t, float f, float[] out) {
        // Dark cover inside the mouth, a bright lip at the mouth, a softer
        // fringe around it, and spiral arms sweeping out past it.
        float aperture = Mth.clamp((0.9f - r) / 0.25f, 0f, 1f); // 1 inside, 0 from the wall out
        // The core never fully hides the sky: its cover peaks at 0.92.
        float core = aperture * 0.92f;
        float lip = (float) Math.exp(-((r - 1.0f) / 0.07f) * ((r - 1.0f) / 0.07f));
        float fringe = (float) Math.exp(-((r - 1.0f) / 0.32f) * ((r - 1.0f) / 0.32f)) * 0.45f;

        // Log-radius spiral arms: five arms, turning with time. The radius is floored at 0.05 so
        // that log stays finite at the centre ring (r = 0).
        float sweep = 0.5f + 0.5f * Mth.sin(5f * th + 7f * (float) Math.log(Math.max(r, 0.05f)) - t * 1.3f);
        // Cubing sharpens the arms. They start at r = 0.6, reach full strength at 0.9, and decay
        // past the mouth with a 0.55 falloff.
        sweep = sweep * sweep * sweep * Mth.clamp((r - 0.6f) / 0.3f, 0f, 1f)
                * (float) Math.exp(-Math.max(r - 1.0f, 0f) / 0.55f);

        // Faint inner swirl inside the core.
        float lightning = 0.5f + 0.5f * Mth.sin(3f * th - 9f * r + t * 2.1f);
        // A fourth power keeps only the crests; the swirl fades out by r = 0.85.
        lightning = lightning * lightning * lightning * lightning
                * Mth.clamp(1f - r / 0.85f, 0f, 1f) * 0.35f;

        // Hue drifts with angle, radius and time between cyan and violet.
        float phase = th / (float) (2 * Math.PI) + 0.25f * r + t * 0.02f;
        float beam = Mth.sin(Mth.TWO_PI * phase);
        float storm = 0.5f + 0.5f * Mth.sin(Mth.TWO_PI * (phase * 2f));
        // Cool tint, pushed towards orange-red as the rider burns; the lip stays near white.
        float aR = Mth.lerp(storm, 0.25f, 0.72f), aG = Mth.lerp(storm, 0.95f, 0.32f), aB = Mth.lerp(storm, 0.9f, 1.0f);
        // With f = 1 the tint becomes red-orange. The green term uses beam squared, so it flickers
        // with hue phase between 0.42 and 0.72.
        float bR = Mth.lerp(f, aR, 1.0f), bG = Mth.lerp(f, aG, 0.42f + 0.3f * beam * beam), bB = Mth.lerp(f, aB, 0.08f);
        float cR = 1.0f, cG = Mth.lerp(f, 0.95f, 0.9f), cB = Mth.lerp(f, 0.98f, 0.6f);

        float sR = bR, sG = bG, sB = bB;
        // The lip is added in its own near-white tint. The other terms share the tinted colour,
        // and their sum may exceed 1; light() rescales that.
        float k = fringe + 0.9f * sweep + 0.8f * lightning;
        out[0] = lip * cR + k * sR;
        out[1] = lip * cG + k * sG;
        out[2] = lip * cB + k * sB;
        // Alpha is the dark core's cover, used by the dark pass.
        out[3] = core;
    }

    /** Draw the vortex, its beam and its glow. */
    public static void draw(Matrix4f m, Vec3 cam, float t) {
        double dx = 0.5 - cam.x, dy = 560.0 - cam.y, dz = 0.5 - cam.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Past SIGHT the vortex is not drawn at all. Example: at flat 1520, fade is (1 - 190/570),
        // about 0.67.
        if (flat > SIGHT) return;
        // Eased out over the last 30% of the sight range.
        float fade = (float) Mth.clamp(1.0 - (flat - SIGHT * 0.70) / (SIGHT * 0.30), 0.0, 1.0);

        float f = fire;
        float tt = t * 0.05f;
        float radius = 40f;
        int seg = LowPerf.on() ? 32 : 64;
        float[] c0 = new float[4], c1 = new float[4], c2 = new float[4], c3 = new float[4];

        // Pass 1 — the dark core, alpha-blended over the sky.
        RenderSystem.defaultBlendFunc();
        BufferBuilder b = QuantumSkyLayers.beginColourQuads();
        // Only rings 0..6 (the first six bands, out to radius 1.00) get the dark core; the alpha
        // from colour() is already zero from 0.9 outwards.
        for (int ri = 0; ri < 6; ri++) {
            float r0 = RINGS[ri], r1 = RINGS[ri + 1];
            for (int s = 0; s < seg; s++) {
                float a0 = Mth.TWO_PI * s / seg, a1 = Mth.TWO_PI * (s + 1) / seg;
                colour(r0, a0, tt, f, c0); colour(r1, a0, tt, f, c1);
                // Alpha is taken per ring, not per angle, because the core's cover depends only on
                // radius.
                dark(b, m, dx, dy, dz, r0 * radius, a0, c0[3] * fade);
                dark(b, m, dx, dy, dz, r0 * radius, a1, c0[3] * fade);
                dark(b, m, dx, dy, dz, r1 * radius, a1, c1[3] * fade);
                dark(b, m, dx, dy, dz, r1 * radius, a0, c1[3] * fade);
            }
        }
        MeshDraw.draw(b);

        // Pass 2 — additive light over every ring.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        b = QuantumSkyLayers.beginColourQuads();
        // The light pass covers every band, so it reads one ring past ri; the bound ri + 1 <
        // RINGS.length keeps RINGS[ri + 1] in range.
        for (int ri = 0; ri + 1 < RINGS.length; ri++) {
            float r0 = RINGS[ri], r1 = RINGS[ri + 1];
            for (int s = 0; s < seg; s++) {
                float a0 = Mth.TWO_PI * s / seg, a1 = Mth.TWO_PI * (s + 1) / seg;
                colour(r0, a0, tt, f, c0); colour(r0, a1, tt, f, c1);
                colour(r1, a1, tt, f, c2); colour(r1, a0, tt, f, c3);
                light(b, m, dx, dy, dz, r0 * radius, a0, c0, fade);
                light(b, m, dx, dy, dz, r0 * radius, a1, c1, fade);
                light(b, m, dx, dy, dz, r1 * radius, a1, c2, fade);
                light(b, m, dx, dy, dz, r1 * radius, a0, c3, fade);
            }
        }

        // The beam from the ground up to the vortex, drawn in the same
        // additive batch: a ribbon facing the camera, bright along its axis
        // and fading out to both sides, brighter towards the top. A wide
        // faint pass, then a narrow bright one.
        double foot = foot() - cam.y;
        // The beam ribbon's side vector is the horizontal perpendicular to the camera direction;
        // directly under the axis (flat at most 0.5) that direction is undefined, so the beam is
        // skipped.
        if (flat > 0.5) {
            double sx = -dz / flat, sz = dx / flat;
            float br = Mth.lerp(f, 0.75f, 1.0f);
            float bg = Mth.lerp(f, 0.7f, 0.6f);
            float bb = Mth.lerp(f, 1.0f, 0.2f);
            for (int pass = 0; pass < 2; pass++) {
                double half = pass == 0 ? radius * 0.12 : radius * 0.03;
                float alpha = (pass == 0 ? 0.08f : 0.3f) * fade;
                int steps = 14;

                for (int i = 0; i < steps; i++) {
                    double y0 = Mth.lerp((double) i / steps, foot, dy);
                    double y1 = Mth.lerp((double) (i + 1) / steps, foot, dy);
                    // Brightness climbs from 0.25 at the foot to 1.0 at the vortex.
                    float fadeUp0 = 0.25f + 0.75f * i / steps;
                    float fadeUp1 = 0.25f + 0.75f * (i + 1) / steps;
                    // Falling bands: a slow hypnotic beat.
                    float p0 = 0.85f + 0.15f * Mth.sin(t * 0.21f - i * 0.9f);
                    float p1 = 0.85f + 0.15f * Mth.sin(t * 0.21f - (i + 1) * 0.9f);
                    // Ribbon left, core, right.
                    point(b, m, dx - sx * half, y0, dz - sz * half, br, bg, bb, 0f);
                    point(b, m, dx, y0, dz, br, bg, bb, alpha * fadeUp0 * p0);
                    point(b, m, dx, y1, dz, br, bg, bb, alpha * fadeUp1 * p1);
                    point(b, m, dx - sx * half, y1, dz - sz * half, br, bg, bb, 0f);
                    point(b, m, dx, y0, dz, br, bg, bb, alpha * fadeUp0 * p0);
                    point(b, m, dx + sx * half, y0, dz + sz * half, br, bg, bb, 0f);
                    point(b, m, dx + sx * half, y1, dz + sz * half, br, bg, bb, 0f);
                    point(b, m, dx, y1, dz, br, bg, bb, alpha * fadeUp1 * p1);
                }
            }
        }
        MeshDraw.draw(b);

        // A pulsing glow sprite over the vortex centre, seen from outside
        // the mouth; cool at rest, fiery while the rider burns.
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The sprite is skipped within 1.2 mouth radii (48 blocks) of the centre, where it would
        // cover the whole view.
        if (len > radius * 1.2) {
            // The glow sits at radius 95, just outside the mesh's 93, along the same direction as
            // the vortex centre.
            float K = (float) (95.0 / len);
            Vector3f wp = new Vector3f((float) dx * K, (float) dy * K, (float) dz * K);
            // Sprite size grows as the player nears: at len 520 it is about 10; it is clamped to
            // 1.6..26 so it stays visible far off and never floods the view.
            float sz = Mth.clamp((float) (radius * 1.3 * 100f / len), 1.6f, 26f);
            float pulse = 0.85f + 0.15f * Mth.sin(t * 0.17f);
            SkyDraw.sprite(m, PUFF, wp, sz * 1.9f,
                    Mth.lerp(f, 0.70f, 1.00f), Mth.lerp(f, 0.55f, 0.50f),
                    Mth.lerp(f, 1.00f, 0.15f), 0.40f * fade * pulse);
            SkyDraw.sprite(m, PUFF, wp, sz * 0.7f,
                    1.0f, Mth.lerp(f, 0.95f, 0.9f), Mth.lerp(f, 1.0f, 0.7f), 0.75f * fade * pulse);
        }
        // Leaves additive blending set after the draw; callers that draw after this must set their
        // own blend function.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }

    // A vertex of the dark core: near-black, with the given cover as alpha.
    private static void dark(BufferBuilder b, Matrix4f m,
                             double dx, double dy, double dz, float r, float a, float cover) {
        point(b, m, dx + Math.cos(a) * r, dy, dz + Math.sin(a) * r,
                0.02f, 0.00f, 0.04f, cover);
    }

    private static void light(BufferBuilder b, Matrix4f m, double dx, double dy, double dz, float r, float a, float[] c, float fade) {
        // m2 is the largest channel, never below 1; dividing by it keeps the channel ratios, and
        // the overflow becomes alpha instead (capped at 1). Example: (1.6, 0.8, 0.4) becomes (1.0,
        // 0.5, 0.25).
        float m2 = Math.max(1f, Math.max(c[0], Math.max(c[1], c[2])));
        // Colours brighter than 1 are scaled down so their hue survives the clamp.
        point(b, m, dx + Math.cos(a) * r, dy, dz + Math.sin(a) * r,
                c[0] / m2, c[1] / m2, c[2] / m2, Math.min(1f, m2) * fade);
    }

    private static void point(BufferBuilder b, Matrix4f m, double vx, double vy, double vz, float r, float g, float bl, float a) {
        // Project onto the sky sphere at radius 93.
        double len = Math.max(1.0, Math.sqrt(vx * vx + vy * vy + vz * vz));
        // Every vertex is pushed onto a sphere of radius 93 around the camera, so the vortex keeps
        // the same place in the sky at any distance up to SIGHT. The length is floored at 1 to
        // avoid dividing by zero at the camera.
        float K = (float) (93.0 / len);
        QuantumSkyLayers.colourVertex(b, m, (float) (vx * K), (float) (vy * K), (float) (vz * K),
                Mth.clamp(r, 0f, 1f), Mth.clamp(g, 0f, 1f), Mth.clamp(bl, 0f, 1f), Mth.clamp(a, 0f, 1f));
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The previous value is stored before any early return, so onGui can interpolate between
        // ticks.
        flashO = flash;
        // With no world, all state resets at once, so no whiteout or fire lingers into the next
        // world.
        if (mc.level == null || mc.player == null) { fire = 0; flash = 0; wasNear = false; return; }
        // While paused, the values are frozen rather than reset.
        if (mc.isPaused()) return;

        boolean in = QuantumRealm.isLevel(mc.level);
        boolean riding = in && mc.player.getVehicle() instanceof QuantumLeviathanEntity l && l.hellForm();
        fire = Mth.approach(fire, riding ? 1f : 0f, 0.02f);

        if (!in) {
            // When the player leaves the realm from near the rift, the flash is forced to full and
            // then fades at 0.02 per tick, about 50 ticks.
            flash = wasNear ? Math.max(flash, 1f) : flash;
            wasNear = false;
            flash = Math.max(0f, flash - 0.02f);
            return;
        }

        Vec3 eye = mc.player.getEyePosition();
        double d = eye.distanceTo(EpicenterRift.centre());
        double r = 40.0;
        // The whiteout strengthens as the player's eye nears the rift centre.
        float want = (float) Mth.clamp(1.0 - (d - r * 0.30) / (r * 1.6), 0.0, 1.0);
        want = want * want * 0.92f;
        flash = Mth.approach(flash, want, 0.08f);
        // Records nearness so that leaving the realm from here triggers the exit flash.
        wasNear = d < r * 1.5;

        // Particles are only spawned within 700 blocks, and the beam motes below only within 520.
        if (d < 700) particles(mc, d);
    }

    /**
     * Rift motes: sparks circling the vortex rim (flames mixed in while the
     * rider burns), and now and then a mote rising up the beam from the ground.
     */
    private static void particles(Minecraft mc, double dist) {
        RandomSource r = mc.level.random;
        boolean low = LowPerf.on();
        int n = low ? 3 : 10;
        // Sparks on the rim, drifting along it.
        double rad = 40.0;
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            double x = 0.5 + Math.cos(a) * rad;
            double z = 0.5 + Math.sin(a) * rad;
            // Velocity is mostly tangential, with a small inward part, so sparks drift around the
            // rim.
            mc.level.addParticle(fire > 0.5f && r.nextBoolean()
                            ? ParticleTypes.FLAME : ParticleTypes.END_ROD,
                    true, x, 560.0 + (r.nextDouble() - 0.5) * 0.8, z,
                    -Math.sin(a) * 0.12 - Math.cos(a) * 0.04,
                    (r.nextDouble() - 0.5) * 0.05,
                    Math.cos(a) * 0.12 - Math.sin(a) * 0.04);
        }
        // Motes rising up the beam.
        if (dist < 520 && r.nextInt(low ? 6 : 2) == 0) {
            double foot = foot();
            double y = foot + r.nextDouble() * (560.0 - foot);
            mc.level.addParticle(ParticleTypes.END_ROD, true,
                    0.5 + (r.nextDouble() - 0.5) * 2.0, y, 0.5 + (r.nextDouble() - 0.5) * 2.0,
                    0.0, 0.25 + r.nextDouble() * 0.2, 0.0);
        }
    }

    /**
     * The whiteout near the rift centre, drawn as a full-screen tint: warm
     * while the rider burns, cool otherwise.
     */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        float a = Mth.lerp(mc.getTimer().getGameTimeDeltaPartialTick(false), flashO, flash);
        if (a <= 0.01f || mc.player == null) return;
        // Alpha goes into the top byte; rgb constants keep that byte zero so the OR stays valid.
        int alpha = Mth.clamp((int) (a * 255f), 0, 255);
        int rgb = fire > 0.5f ? 0x00FFE9B8 : 0x00F2ECFF;
        event.getGuiGraphics().fill(0, 0, event.getGuiGraphics().guiWidth(),
                event.getGuiGraphics().guiHeight(), (alpha << 24) | rgb);
    }
}
