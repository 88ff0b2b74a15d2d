package com.melmelix.mischief.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.SkyDraw;
import com.melmelix.mischief.nyc.NycCity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The city sky: replaces the overworld sky (dome, sun, fog) and relights the blocks while the
 * camera is over the city. The palette blends from a clear day toward a storm by
 * {@link PortalSky}'s storm level, and its lightning flashes whiten the sky.
 */
public final class MischiefSky {
    private MischiefSky() {}

    /** Soft glow sprite used for the sun. */
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    // ----- the two moods ------------------------------------------------------------------
    // The live arrays are rewritten every frame by update(), blending the DAY copies toward
    // the STORM palette.

    public static final float[] ZENITH = {0.30f, 0.50f, 0.84f};
    public static final float[] HORIZON = {0.74f, 0.82f, 0.90f};
    public static final float[] BELOW = {0.62f, 0.68f, 0.74f};

    /**
     * Cloned before update() first runs, so these keep the day palette while the public arrays are
     * overwritten every frame.
     */
    static final float[] DAY_ZENITH = ZENITH.clone(), DAY_HORIZON = HORIZON.clone(), DAY_BELOW = BELOW.clone();
    // the storm palette: a darker zenith over a grey horizon
    static final float[] STORM_ZENITH = {0.13f, 0.17f, 0.30f};
    static final float[] STORM_HORIZON = {0.50f, 0.48f, 0.47f};
    static final float[] STORM_BELOW = {0.36f, 0.35f, 0.35f};
    static final float STORM_HAZE = 1100f;

    /** The far edge of the skyline haze. */
    public static final float HAZE = 3200f;

    /** Blends the sky colours toward the storm; a lightning flash whitens zenith and horizon. */
    static void update() {
        float s = PortalSky.storm();
        // The flash whitens the sky only in proportion to the storm level. With no storm there is
        // no whiteout.
        float whiteout = PortalSky.flash() * 0.35f * s;
        for (int i = 0; i < 3; i++) {
            // Clamped to 1 because a bright flash added on top could push a channel above full.
            ZENITH[i] = Math.min(1f, Mth.lerp(s, DAY_ZENITH[i], STORM_ZENITH[i]) + whiteout * 0.80f);
            HORIZON[i] = Math.min(1f, Mth.lerp(s, DAY_HORIZON[i], STORM_HORIZON[i]) + whiteout * 0.50f);
            BELOW[i] = Mth.lerp(s, DAY_BELOW[i], STORM_BELOW[i]);
        }
    }

    /** Fixed sun position: azimuth and elevation. */
    private static final float SUN_AZ = (float) Math.toRadians(200.0);
    private static final float SUN_EL = (float) Math.toRadians(52.0);

    /** Whether the camera is over the city. */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) return false;
        Vec3 c = mc.gameRenderer.getMainCamera().getPosition();
        return NycCity.here(mc.level, c.x, c.z);
    }

    // ----- the dome -----------------------------------------------------------------------

    public static void render(Matrix4f modelView, Matrix4f projection, Camera camera, float partialTick) {
        PoseStack pose = new PoseStack();
        pose.mulPose(modelView);
        // Works through a fresh PoseStack so the matrix passed in is never changed.
        Matrix4f mv = pose.last().pose();
        // Must run before the dome is drawn so it uses this frame's storm colours.
        update();
        float storm = PortalSky.storm();
        // ---- DOME ----
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // The dome is opaque. Depth writes stay off until the end so nothing drawn here hides
        // world geometry.
        RenderSystem.disableBlend();
        SkyDraw.dome(mv, HORIZON, ZENITH, BELOW);
        // ---- the sun ----
        RenderSystem.enableBlend();
        // Additive blending makes the three glow sprites stack into a bright core.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        Vector3f sun = SkyDraw.dir(SUN_AZ, SUN_EL).mul(97f);
        float weak = 1f - 0.75f * storm;     // the storm dims the sun
        SkyDraw.sprite(mv, GLOW, sun, 30f, 1.00f, 0.97f, 0.88f, 0.35f * weak);
        SkyDraw.sprite(mv, GLOW, sun, 11f, 1.00f, 0.98f, 0.92f, 0.65f * weak);
        SkyDraw.sprite(mv, GLOW, sun, 3.4f, 1.00f, 1.00f, 1.00f, 1f * weak);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        // ---- the portal sky ----
        PortalSky.render(mv, camera.getPosition(), partialTick);
        // ---- the distant skyline ----
        Skyline.draw(modelView, projection, camera.getPosition());
        // Restores the cull and depth-mask state that was changed above.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    public static float fogFar(float renderDistChunks) {
        // the fog edge pulls in from the clear haze to the storm haze as the storm rises
        return Mth.lerp(PortalSky.storm(), HAZE, STORM_HAZE);
    }

    public static float fogNear(float renderDistChunks) {
        // fog starts right at the camera
        return 0f;
    }

    // ----- the light ----------------------------------------------------------------------

    /** Vanilla's own brightness curve, in 0-1 brightness terms. */
    private static float bright(int level) {
        float b = level / 15f;
        // Level 15 gives 1 and level 0 gives 0. Level 7 gives 0.467/2.6 ≈ 0.18, a steep rise near
        // the top.
        return b / (4f - 3f * b);
    }

    /**
     * Composes the light colour for a block/sky light pair: block light with its flicker and
     * warm falloff, sky light dimmed by the storm and lifted by lightning flashes, the result
     * pulled slightly toward grey.
     */
    public static void light(float blockLightRedFlicker, int blockLevel, int skyLevel, Vector3f out) {
        float sky = bright(skyLevel);
        // The factor is flicker+1.5, so a flicker of 0 still scales block light by 1.5.
        float block = bright(blockLevel) * (blockLightRedFlicker + 1.5f);    // the flicker multiplies blocks only
        // Green and blue drop off faster than red as block light weakens, which warms dim
        // torchlight.
        float g = block * ((block * 0.6f + 0.4f) * 0.6f + 0.4f);
        float b = block * (block * block * 0.6f + 0.4f);
        float storm = PortalSky.storm();
        // At full storm, sky light falls to 70%. A full flash lifts it back to 95%.
        sky *= 1f - 0.3f * storm + 0.25f * PortalSky.flash() * storm;
        out.set(
                block + sky * (0.99f - 0.06f * storm),
                g + sky * 1f,
                b + sky * (1.02f + 0.06f * storm));
        // Pulls the colour 4% toward a neutral grey.
        out.lerp(new Vector3f(0.75f, 0.75f, 0.75f), 0.04f);
    }
}
