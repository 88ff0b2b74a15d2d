package com.melmelix.space.transfer.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.client.SpaceSkyRenderer;
import com.melmelix.space.planet.Planets;
import com.melmelix.space.transfer.SpaceTransfer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * The high-altitude sky: above a solar body's surface a coloured dome darkens
 * the day sky with height, and near the top of the band the space view fades
 * in over it. The fog colour is tinted to match.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HighAltitudeSky {

    /** Height at which the dome starts darkening the sky. */
    public static final double DARK_FROM = 400.0;
    /** Height at which the dome is fully dark. */
    public static final double DARK_FULL = 900.0;

    /** Height at which the space view starts fading in. */
    public static final double SPACE_FROM = 700.0;
    /** Height at which the space view is fully shown. */
    public static final double SPACE_FULL = 985.0;

    /** The haze the dome thickens into below the horizon. */
    private static final float[] HAZE = {0.11F, 0.22F, 0.40F};
    /** The lit limb just above the horizon. */
    private static final float[] LIMB = {0.42F, 0.66F, 1.00F};
    /** Largest drop of the horizon below level, in radians. */
    private static final float DIP_MAX = 0.21F;
    /** Elevation span above the horizon that carries the lit limb. */
    private static final float GLOW = 0.16F;

    private HighAltitudeSky() {
    }

    private static double smooth(double a, double b, double x) {
        // Smoothstep: t is clamped to 0..1, then eased so the slope is zero at both ends. With
        // a=400 and b=900, x=650 gives t=0.5 and a result of 0.5, and x=525 gives t=0.25 and a
        // result of 0.15625. It assumes b > a; equal bounds would divide by zero.
        double t = Mth.clamp((x - a) / (b - a), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** How far the day sky has been replaced by the dome, 0..1. */
    public static float darkness(double y) {
        return (float) smooth(DARK_FROM, DARK_FULL, y);
    }

    /** How far the space view has faded in, 0..1. */
    public static float spaceFade(double y) {
        return (float) smooth(SPACE_FROM, SPACE_FULL, y);
    }

    /** Titan's haze and limb tones. */
    private static final float[] TITAN_HAZE = {0.12F, 0.25F, 0.28F};
    private static final float[] TITAN_LIMB = {0.55F, 0.85F, 0.85F};

    /**
     * The solar body whose high sky is drawn, or null when the level is no
     * solar body, or is a planet with its own sky other than Mars, Venus or
     * Neptune.
     */
    private static SpaceSystem.Body home(ClientLevel level) {
        // A null level, or a dimension that maps to no body, yields null, and both callers then
        // draw nothing.
        var body = level == null ? null : SpaceSystem.bodyOf(level.dimension());
        if (body == null || !body.solar()) return null;
        // Bodies that have a planet key keep their own sky; only Mars, Venus and Neptune among
        // them get this dome. Keyless solar bodies always get it.
        if (Planets.key(body) != null && body != SpaceSystem.Body.MARS && body != SpaceSystem.Body.VENUS
                && body != SpaceSystem.Body.NEPTUNE) return null;
        return body;
    }

    /** Mars' haze and limb tones. */
    private static final float[] MARS_HAZE = {0.42F, 0.27F, 0.18F};
    private static final float[] MARS_LIMB = {0.85F, 0.62F, 0.45F};

    /** Venus' haze and limb tones. */
    private static final float[] VENUS_HAZE = {0.55F, 0.40F, 0.18F};
    private static final float[] VENUS_LIMB = {0.98F, 0.78F, 0.40F};

    /** Neptune's haze and limb tones. */
    private static final float[] NEPTUNE_HAZE = {0.08F, 0.16F, 0.45F};
    private static final float[] NEPTUNE_LIMB = {0.40F, 0.62F, 1.00F};

    /** The haze colour per body, used for the dome and the fog. */
    private static float[] haze(SpaceSystem.Body b) {
        // Any body without its own tones, including every keyless one, falls back to the default
        // haze.
        return switch (b) {
            case TITAN -> TITAN_HAZE;
            case MARS -> MARS_HAZE;
            case VENUS -> VENUS_HAZE;
            case NEPTUNE -> NEPTUNE_HAZE;
            default -> HAZE;
        };
    }

    private static float[] limb(SpaceSystem.Body b) {
        return switch (b) {
            case TITAN -> TITAN_LIMB;
            case MARS -> MARS_LIMB;
            case VENUS -> VENUS_LIMB;
            case NEPTUNE -> NEPTUNE_LIMB;
            default -> LIMB;
        };
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // Nothing of the dome belongs in a shader pack's shadow pass.
        if (ShaderCompat.shadowPass()) return;

        Minecraft mc = Minecraft.getInstance();
        SpaceSystem.Body home = home(mc.level);
        if (home == null) return;
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();

        float dark = darkness(eye.y);
        // Below about DARK_FROM the dome would be all but transparent, so the whole pass, the
        // space view included, is skipped. That holds because SPACE_FROM lies above DARK_FROM.
        if (dark <= 0.002F) return;

        Matrix4f m = event.getModelViewMatrix();

        // The dome and space view paint over the sky without writing depth and are seen from
        // inside, so culling is off. Every change here is undone at the end of the method.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, 1);

        dome(m, dark, home);

        // Near the top of the band the space view is drawn over the dome.
        float space = spaceFade(eye.y);
        if (space > 0.002F) {
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Fractional game time, so the space point moves smoothly between ticks. mc.level is
            // non-null here because home() returned a body.
            double t = (double) mc.level.getGameTime() + partial;
            // A fresh stack holding only the view matrix, so the space view is drawn relative to
            // the camera as the dome is.
            PoseStack sky = new PoseStack();
            sky.mulPose(m);
            SpaceSkyRenderer.render(sky, camera, partial, space,
                    SpaceTransfer.spacePoint(home, eye.x, eye.y, eye.z, t));
        }

        // Restores the default state, so later stages are unaffected by the blend and depth
        // settings above.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.depthMask(true);
    }

    /**
     * One dome in three bands: the haze below the horizon, the horizon's lit
     * limb, and the zenith.
     */
    private static void dome(Matrix4f m, float dark, SpaceSystem.Body home) {
        boolean low = LowPerf.on();
        int slices = low ? 24 : 64;

        // At full darkness the horizon sits 0.21 rad, about 12 degrees, below level. At dark=0.5
        // it sits at 0.105 rad.
        float dip = DIP_MAX * dark;             // the horizon sinks as the sky darkens
        // Rings are packed closer near the horizon, where the colour changes fastest.
        float[] el = low ? new float[]{
                -(float) Math.PI / 2, -dip - 0.02F, -dip, -dip + 0.04F,
                -dip + GLOW * 0.6F, -dip + GLOW, 0.5F, (float) Math.PI / 2}
                : new float[]{
                -(float) Math.PI / 2, -0.80F, -dip - 0.04F, -dip - 0.01F,
                -dip, -dip + GLOW * 0.08F, -dip + GLOW * 0.2F,
                -dip + GLOW * 0.35F, -dip + GLOW * 0.55F, -dip + GLOW * 0.8F,
                -dip + GLOW, -dip + GLOW * 1.5F, 0.5F, 1.0F, (float) Math.PI / 2};

        // Colours are worked out once per ring and shared by the quads above and below that ring.
        float[][] col = new float[el.length][];
        for (int i = 0; i < el.length; i++) col[i] = colour(el[i], dip, dark, haze(home), limb(home));

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        final float r = 90.0F;                  // dome radius

        // The dip-relative elevations can land out of order, for example the fixed -0.80 against
        // -dip-0.04, or -dip+GLOW*1.5 against 0.5. Such bands have zero or negative height and are
        // skipped.
        for (int ring = 0; ring + 1 < el.length; ring++) {
            float e0 = el[ring], e1 = el[ring + 1];
            if (e1 <= e0) continue;
            float[] c0 = col[ring], c1 = col[ring + 1];
            // Each ring is a circle of horizontal radius h and height y on a sphere of radius 90,
            // with elevation measured from level.
            float y0 = Mth.sin(e0) * r, h0 = Mth.cos(e0) * r;
            float y1 = Mth.sin(e1) * r, h1 = Mth.cos(e1) * r;

            for (int i = 0; i < slices; i++) {
                float a0 = (float) Math.PI * 2 * i / slices;
                float a1 = (float) Math.PI * 2 * (i + 1) / slices;
                float s0 = Mth.sin(a0), k0 = Mth.cos(a0);
                float s1 = Mth.sin(a1), k1 = Mth.cos(a1);

                // One quad per slice between the lower and upper ring, with each ring's colour on
                // its own vertices, so the colour is blended along the band.
                b.addVertex(m, h0 * s0, y0, -h0 * k0).setColor(c0[0], c0[1], c0[2], c0[3]);
                b.addVertex(m, h0 * s1, y0, -h0 * k1).setColor(c0[0], c0[1], c0[2], c0[3]);
                b.addVertex(m, h1 * s1, y1, -h1 * k1).setColor(c1[0], c1[1], c1[2], c1[3]);
                b.addVertex(m, h1 * s0, y1, -h1 * k0).setColor(c1[0], c1[1], c1[2], c1[3]);
            }
        }

        MeshDraw.draw(b);
    }

    /** RGBA for one ring at elevation {@code e} of a dome whose horizon is {@code dip} down. */
    static float[] colour(float e, float dip, float dark) {
        // Uses the default haze and limb tones.
        return colour(e, dip, dark, HAZE, LIMB);
    }

    static float[] colour(float e, float dip, float dark, float[] haze, float[] limb) {
        // Below the horizon: flat haze.
        if (e < -dip) return new float[]{haze[0], haze[1], haze[2], dark};
        // Above it, a lit limb strongest at the horizon and fading upward,
        // dimmed somewhat as the sky darkens.
        float t = (e + dip) / GLOW;             // 0 at the horizon, 1 at the top of the limb
        float glow = (float) Math.exp(-t * 3.2F) * (1 - 0.35F * dark);
        return new float[]{limb[0] * glow, limb[1] * glow, limb[2] * glow, dark * (0.55F + 0.45F * Math.min(1, t))};
    }

    /**
     * Keep the fog colour in agreement with the dome, so distant land fades
     * into the same haze.
     */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        var level = Minecraft.getInstance().level;
        SpaceSystem.Body home = home(level);
        if (home == null) return;
        // Fluids keep their own fog.
        if (event.getCamera().getFluidInCamera() != FogType.NONE) return;
        float[] haze = haze(home);

        // Same height curve as the dome, so fog and sky darken together.
        float k = darkness(event.getCamera().getPosition().y);
        if (k <= 0) return;
        event.setRed(Mth.lerp(k, event.getRed(), haze[0]));
        event.setGreen(Mth.lerp(k, event.getGreen(), haze[1]));
        event.setBlue(Mth.lerp(k, event.getBlue(), haze[2]));
    }
}
