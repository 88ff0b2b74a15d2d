package com.melmelix.earth10005.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.SkyDraw;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.world.realm.RealmNoise;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The sky of Earth-10005: a hazy dome, a low sun with soft glow rings and a
 * drifting noise cloud deck. Also sets the terrain fog and its colour there.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class Earth10005Sky extends DimensionSpecialEffects {

    /** Distant haze colour — the horizon of the dome and the fog colour. */
    static final float[] HAZE = {0.43f, 0.39f, 0.34f};
    /** The high sky at the top of the dome. */
    private static final float[] ZENITH = {0.27f, 0.255f, 0.24f};
    /** Cloud tint before shading and sun warmth. */
    private static final float[] CLOUD = {0.30f, 0.275f, 0.25f};
    /** Colour of the wide glow rings and of the bright sun core. */
    private static final float[] GLOW = {0.95f, 0.70f, 0.45f};
    /**
     * Colour of the two small inner glow patches, the sun's core.
     */
    private static final float[] SUN = {1.0f, 0.90f, 0.74f};
    /** Sun direction, as azimuth and elevation. */
    private static final float SUN_AZ = 0.30f;
    /**
     * Elevation in radians, about 0.36 of a right angle's 1.57, so the sun stays low over the
     * horizon.
     */
    private static final float SUN_EL = 0.36f;
    /**
     * Terrain fog planes. The far wall actually used comes from
     * {@link DoomArrivalFx#fogFar()}; the near plane moves out by a share of
     * how far that lies beyond {@link #FOG_FAR}.
     */
    static final float FOG_NEAR = 0.0f;
    static final float FOG_FAR = 50f;

    public Earth10005Sky() {
        // No cloud height (NaN), a ground, no built-in sky type, no forced bright light and no
        // constant ambient light; the sky is drawn entirely by renderSky.
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 lut, float brightness) {
        // The fog colour is always HAZE whatever the brightness, so the fog blends into the dome's
        // horizon by night as well as by day.
        return new Vec3(HAZE[0], HAZE[1], HAZE[2]);
    }

    @Override
    public boolean isFoggyAt(int cx, int cz) {
        // Never foggy at any column, so the sky fog does not thicken near the camera; terrain fog
        // comes from onFog instead.
        return false;
    }

    @Override
    public float[] getSunriseColor(float dayTime, float a0) {
        // Null gives no sunrise or sunset band over the fixed sun.
        return null;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick,
                             Matrix4f modelView, Camera camera, Matrix4f projection,
                             boolean foggy, Runnable fogSetup) {
        // A fresh stack seeded with the given view matrix, so the sky pieces need no camera
        // translation and stay centred on the viewer.
        PoseStack ms = new PoseStack();
        ms.mulPose(modelView);
        Matrix4f pose = ms.last().pose();
        boolean low = LowPerf.on();

        // Depth writes stay off for the whole sky so the terrain drawn later is never hidden
        // behind it; they are restored before returning.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        // The dome is drawn opaque first, so the glows and clouds blend over a solid base.
        SkyDraw.dome(pose, HAZE, ZENITH, HAZE);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The sun sits at distance 96, inside the dome and beyond the cloud sphere of radius 92.
        Vector3f sun = SkyDraw.dir(SUN_AZ, SUN_EL).mul(96f);
        // Largest ring first, down to the small bright core, so each smaller patch blends on top
        // of the wider ones.
        glow(pose, sun, 42f, GLOW, 0.42f);
        glow(pose, sun, 16f, GLOW, 0.50f);
        glow(pose, sun, 5.5f, SUN, 0.75f);
        glow(pose, sun, 3.0f, SUN, 0.90f);

        // The game time is folded back and forth before it becomes a float, so the drift
        // keeps moving once the tick count grows large and never jumps.
        long clock = level.getGameTime();
        long fold = clock % 2_000_000;
        // Low performance mode freezes the clouds at drift 0. Otherwise, for example, tick
        // 2,000,000 wraps to 0 and gives drift 0.0009 per tick.
        float drift = low ? 0f
                          : (float) ((fold < 1_000_000 ? fold + partialTick
                                  : 2_000_000 - fold - partialTick) * 0.0009);
        clouds(pose, drift, low);

        // Restores the blend, cull and depth state the world renderer expects.
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        // True tells the game the sky has been drawn, so it skips its own.
        return true;
    }

    /** A soft round glow patch on the dome — centre colour fanning to clear. */
    private static void glow(Matrix4f pose, Vector3f center, float rad, float[] rgb, float edgeA) {
        // One triangle fan: the centre vertex has alpha edgeA, and the rim ring has alpha 0.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
        Vector3f c = new Vector3f(center).normalize();
        // Near the zenith the cross product with world up would be close to zero, so the tangent
        // basis uses the x axis instead.
        Vector3f up = Math.abs(c.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f t1 = up.cross(c, new Vector3f()).normalize();
        Vector3f t2 = c.cross(t1, new Vector3f()).normalize();
        buf.addVertex(pose, center.x, center.y, center.z)
                .setColor(rgb[0], rgb[1], rgb[2], edgeA);
        int seg = LowPerf.on() ? 16 : 32;
        // The loop runs to i == seg inclusive, repeating the first rim point so the fan closes.
        for (int i = 0; i <= seg; i++) {
            float a = (float) (Math.PI * 2) * i / seg;
            Vector3f p = new Vector3f(center)
                    .add(new Vector3f(t1).mul(Mth.cos(a) * rad))
                    .add(new Vector3f(t2).mul(Mth.sin(a) * rad));
            buf.addVertex(pose, p.x, p.y, p.z).setColor(rgb[0], rgb[1], rgb[2], 0f);
        }
        MeshDraw.draw(buf);
    }

    /**
     * The cloud deck: a band of quads on a sphere of radius 92 from the horizon
     * up to just short of the zenith, each corner tinted and faded by noise.
     */
    private static void clouds(Matrix4f pose, float drift, boolean low) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // 56 around by 14 up normally; 24 by 6 in low performance mode.
        int sA = low ? 24 : 56;
        int nA = low ? 6 : 14;
        // Top elevation of the band, 0.46 pi.
        float vTop = 1.4451327f;
        float r = 92f;

        for (int ci = 0; ci < nA; ci++) {
            float v0 = vTop * ci / nA;
            float v1 = vTop * (ci + 1) / nA;
            for (int ri = 0; ri < sA; ri++) {
                float a0 = (float) (Math.PI * 2) * ri / sA;
                float a1 = (float) (Math.PI * 2) * (ri + 1) / sA;
                // Corners go in order a0 and a1 along v0, then back along v1, so the quad winds
                // around its edge.
                corner(buf, pose, r, a0, v0, drift);
                corner(buf, pose, r, a1, v0, drift);
                corner(buf, pose, r, a1, v1, drift);
                corner(buf, pose, r, a0, v1, drift);
            }
        }
        MeshDraw.draw(buf);
    }

    private static void corner(BufferBuilder buf, Matrix4f pose, float r,
                        float azimuth, float vertical, float drift) {
        Vector3f p = SkyDraw.dir(azimuth, vertical).mul(r);
        // X and z scroll at different rates, 30 and 11 per drift unit, so the pattern drifts at an
        // angle rather than straight along an axis.
        double nx = p.x * 0.05 + drift * 30.0;
        double nz = p.z * 0.05 + drift * 11.0;
        double ny = p.y * 0.05;
        // Height is folded into the two noise axes, so the pattern varies with elevation as well
        // as across the sky.
        double n = RealmNoise.fbm(nx + ny * 0.7, nz - ny * 0.4, 1.6, 3, 9137L);
        // Noise below 0.36 is clear sky; full thickness is reached about 0.38 higher.
        double thick = Mth.clamp((n - 0.36) * 2.6, 0.0, 1.0);
        // Thicker cover around the sun and towards the horizon.
        float dSun = angle(azimuth, vertical);
        // Falls linearly from 1 at the sun to 0 at 0.5 rad away; for example, 0.25 rad away gives
        // 0.5.
        double nearSun = Math.max(0.0, 1.0 - dSun / 0.5);
        thick = Math.max(thick, 0.55 * nearSun + thick * 0.4);
        // The divisor is 0.175 pi, so horizon cover fades from 0.8 at elevation 0 to none at about
        // 31 degrees.
        double horizon = 1.0 - vertical / 0.5497787296772003;
        thick = Math.max(thick, Mth.clamp(horizon, 0.0, 1.0) * 0.8);
        float shade = (float) (0.9 + 0.2 * n);
        // The warm tint is strongest on the red channel and reaches out to 0.9 rad from the sun.
        float warm = (float) Math.max(0.0, 1.0 - dSun / 0.9) * 0.18f;
        buf.addVertex(pose, p.x, p.y, p.z)
                .setColor(Math.min(1f, CLOUD[0] * shade + warm), Math.min(1f, CLOUD[1] * shade + warm * 0.7f),
                        Math.min(1f, CLOUD[2] * shade + warm * 0.4f), (float) (thick * 0.88));
    }

    /** Angle in radians between a sky direction and the sun. */
    private static float angle(float azimuth, float vertical) {
        Vector3f a = SkyDraw.dir(azimuth, vertical);
        Vector3f s = SkyDraw.dir(SUN_AZ, SUN_EL);
        // The dot product is clamped so rounding just past plus or minus 1 cannot make acos return
        // NaN.
        return (float) Math.acos(Mth.clamp(a.dot(s), -1f, 1f));
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Only land fog in open air is replaced here; water, lava and snow fog keep their own
        // settings.
        if (level != null && Earth10005.isLevel(level) && event.getMode() == FogRenderer.FogMode.FOG_TERRAIN
                && event.getType() == FogType.NONE) {
            float far = DoomArrivalFx.fogFar();
            // For example, with far at 120 the near plane becomes 70 times 0.12, which is 8.4. A
            // far below FOG_FAR pulls the near plane negative.
            event.setNearPlaneDistance(FOG_NEAR + (far - FOG_FAR) * 0.12f);
            // Fog never reaches further than the game's own far plane.
            event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), far));
            // Cancelling is required for the new plane distances to be applied.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Fluid views keep their own fog colour.
        if (level != null && Earth10005.isLevel(level) && event.getCamera().getFluidInCamera() == FogType.NONE) {
            event.setRed(HAZE[0]);
            event.setGreen(HAZE[1]);
            event.setBlue(HAZE[2]);
        }
    }
}
