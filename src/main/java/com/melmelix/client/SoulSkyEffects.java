package com.melmelix.client;

import com.melmelix.gauntlet.GemType;
import com.melmelix.power.SoulRealm;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/** The Soul Realm sky: no sun, moon or stars, just a dome of warm colour bands over a haze.
 *
 * <p>The fog overrides live alongside on the game event bus, since the fog distance and colour
 * are set through their own events.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class SoulSkyEffects extends DimensionSpecialEffects {

    /**
     * Each row is elevation as a fraction of a quarter turn (0 horizon, 1 zenith) followed by RGB;
     * rows must rise in elevation, and neighbouring rows bound one ring of the dome.
     */
    private static final float[][] BANDS = {
        // elevation, r,  g,    b
        {  0.00f,  1.00f, 0.86f, 0.62f },   // horizon
        {  0.06f,  1.00f, 0.72f, 0.42f },
        {  0.16f,  0.98f, 0.55f, 0.30f },
        {  0.32f,  0.92f, 0.40f, 0.22f },
        {  0.55f,  0.80f, 0.28f, 0.17f },
        {  1.00f,  0.62f, 0.18f, 0.13f }    // zenith
    };

    private static final float[] HAZE = { 0.98f, 0.62f, 0.38f };   // the horizon fog

    public SoulSkyEffects() {
        // NaN cloud height means no cloud layer is drawn; SkyType.NONE leaves the vanilla sky
        // empty so this class's renderSky draws it.
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    // The fog takes the haze colour.
    @Override public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // The incoming fog colour and brightness are ignored, so the haze does not darken with
        // time of day.
        float[] color = haze();
        return new Vec3(color[0], color[1], color[2]);
    }

    /**
     * Foggy everywhere, so the thick-fog look applies at every column.
     */
    @Override public boolean isFoggyAt(int x, int z) { return true; }

    // No sunrise tint: there is no sun here.
    @Override public float[] getSunriseColor(float timeOfDay, float partialTicks) { return null; }

    /**
     * Returning true tells the renderer the sky is fully drawn here and skips the vanilla pass.
     */
    @Override public boolean renderSky(ClientLevel level, int ticks, float partialTick,
                                       Matrix4f modelViewMatrix, Camera camera,
                                       Matrix4f projectionMatrix, boolean isFoggy,
                                       Runnable setupFog) {
        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        Matrix4f m = pose.last().pose();

        // The dome sits at radius 100 around the camera; leaving depth writes off keeps it from
        // hiding terrain drawn afterwards, and culling is off because the rings are seen from
        // inside.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // Half the slices on the low tier: 24 instead of 48, so 6 rings times 24 quads rather than
        // 48.
        int slices = LowPerf.on() ? 24 : 48;
        float r = 100f;

        float[][] bands = bands();
        float[] haze = haze();

        // The dome, one ring of quads per band.
        for (int band = 0; band < bands.length - 1; band++) {
            float[] lo = bands[band], hi = bands[band + 1];
            // Band elevations are scaled to radians: 0.55 becomes about 0.86 rad, roughly 49
            // degrees.
            float e0 = lo[0] * Mth.HALF_PI, e1 = hi[0] * Mth.HALF_PI;
            for (int i = 0; i < slices; i++) {
                float a0 = Mth.TWO_PI * i / slices, a1 = Mth.TWO_PI * (i + 1) / slices;
                vertex(b, m, r, a0, e0, lo);
                vertex(b, m, r, a1, e0, lo);
                vertex(b, m, r, a1, e1, hi);
                vertex(b, m, r, a0, e1, hi);
            }
        }
        // The underside, fading from haze to the first band so nothing shows as a hard edge there.
        for (int i = 0; i < slices; i++) {
            float a0 = Mth.TWO_PI * i / slices, a1 = Mth.TWO_PI * (i + 1) / slices;
            // Elevation slot 0 is unused by vertex, which reads only channels 1-3; the array only
            // matches the band layout.
            float[] h = { 0f, haze[0], haze[1], haze[2] };
            // Both bottom corners sit at the nadir, so each quad collapses to a triangle fanning
            // up to the horizon.
            vertex(b, m, r, a0, -Mth.HALF_PI, h);
            vertex(b, m, r, a1, -Mth.HALF_PI, h);
            vertex(b, m, r, a1, 0f, bands[0]);
            vertex(b, m, r, a0, 0f, bands[0]);
        }

        // Cull and depth writes are restored because later passes expect them; blend is left
        // disabled.
        MeshDraw.draw(b);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }

    private static float[][] bands() {
        // Unrecoloured, the shared constant array is returned as-is, so callers must not modify
        // it.
        if (!StoneColours.custom(GemType.SOUL)) return BANDS;
        float[][] out = new float[BANDS.length][];
        for (int i = 0; i < BANDS.length; i++) {
            float[] c = StoneColours.shift(GemType.SOUL, new float[] { BANDS[i][1], BANDS[i][2], BANDS[i][3] });
            out[i] = new float[] { BANDS[i][0], c[0], c[1], c[2] };
        }
        return out;
    }

    private static float[] haze() {
        return StoneColours.shift(GemType.SOUL, HAZE);
    }

    private static void vertex(BufferBuilder b, Matrix4f m, float r, float azimuth, float elevation, float[] c) {
        // Unit sphere point: azimuth 0 faces -z, and elevation pi/2 gives y = 1.
        float x = Mth.cos(elevation) * Mth.sin(azimuth);
        float z = -Mth.cos(elevation) * Mth.cos(azimuth);
        float y = Mth.sin(elevation);
        // Brighten toward -z, most strongly near and below the horizon.
        float glow = Math.max(0f, -z) * (1f - Math.max(0f, y)) * 0.12f;
        b.addVertex(m, x * r, y * r, z * r)
            .setColor(Math.min(1f, c[1] + glow), Math.min(1f, c[2] + glow), Math.min(1f, c[3] + glow * 0.6f), 1f);
    }

    /** Terrain fog in the Soul Realm starts at 4 blocks and ends no farther than 72. */
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !SoulRealm.isSoulRealm(level)) return;
        // Sky fog and other modes keep their vanilla values; only terrain fog is pulled in.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;

        event.setNearPlaneDistance(4f);
        // The far plane never exceeds 72 but may stay shorter if something already brought it
        // nearer.
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), 72f));
        // Cancelling is needed for NeoForge to apply the changed near and far distances.
        event.setCanceled(true);
    }

    /** In the Soul Realm the fog takes the haze colour. */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !SoulRealm.isSoulRealm(level)) return;

        float[] haze = haze();
        event.setRed(haze[0]);
        event.setGreen(haze[1]);
        event.setBlue(haze[2]);
    }
}
