package com.melmelix.client;

import com.melmelix.westview.WestviewClientState;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Westview's sky: a bright suburban blue over the pocket realm that darkens into storm clouds
 * during the Vision fight (tinted by the Vision's weather variant, blending from the old one),
 * and sinks into Wanda's red veil as it closes in.
 *
 * <p>Also holds {@link #cubeMap}, the textured sky box the other realm skies turn around the
 * viewer.
 */
public class WestviewSkyEffects extends DimensionSpecialEffects {

    private static final float[] HORIZON = {0.78f, 0.86f, 0.95f};
    private static final float[] ZENITH = {0.36f, 0.56f, 0.90f};
    private static final float[] BELOW = {0.30f, 0.34f, 0.40f};
    /** Storm cloud colours per weather variant: normal, white, Ultron. */
    private static final float[][] STORM = {{0.30f, 0.27f, 0.20f}, {0.22f, 0.28f, 0.40f}, {0.32f, 0.16f, 0.10f}};
    private static final float[] VEIL = {0.42f, 0.04f, 0.08f};

    public WestviewSkyEffects() {
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    private static float partial() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }

    /** The colour the storm adds at this moment, fading from the previous variant. */
    private static float[] storm(ClientLevel level, float partial) {
        float[] now = STORM[Math.floorMod(WestviewClientState.stormVariant(level), STORM.length)];
        float[] old = STORM[Math.floorMod(WestviewClientState.stormPrevious(level), STORM.length)];
        float k = WestviewClientState.stormFade(level, partial);
        return new float[]{Mth.lerp(k, old[0], now[0]), Mth.lerp(k, old[1], now[1]), Mth.lerp(k, old[2], now[2])};
    }

    /** Blends a clear colour into the storm and then the veil. */
    private static float[] tint(float[] clear, ClientLevel level, float partial) {
        float[] c = clear.clone();
        if (WestviewClientState.storm(level)) {
            float[] s = storm(level, partial);
            for (int i = 0; i < 3; i++) c[i] = Mth.lerp(0.8f, c[i], s[i]);
        }
        float v = WestviewClientState.veil(level, partial);
        for (int i = 0; i < 3; i++) c[i] = Mth.lerp(v, c[i], VEIL[i]);
        return c;
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        ClientLevel level = Minecraft.getInstance().level;
        float[] c = tint(HORIZON, level, partial());
        float k = 0.3f + 0.7f * brightness;
        return new Vec3(c[0] * k, c[1] * k, c[2] * k);
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        ClientLevel level = Minecraft.getInstance().level;
        return WestviewClientState.storm(level) || WestviewClientState.veil(level, 0f) > 0.5f;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick,
                             Matrix4f modelViewMatrix, Camera camera,
                             Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        Matrix4f m = pose.last().pose();
        // The whole sky dims with the time of day, down to a dusky third at night.
        float day = 0.35f + 0.65f * Mth.clamp(Mth.cos(level.getTimeOfDay(partialTick) * Mth.TWO_PI) * 2f + 0.5f, 0f, 1f);
        float[] horizon = tint(HORIZON, level, partialTick);
        float[] zenith = tint(ZENITH, level, partialTick);
        for (int i = 0; i < 3; i++) { horizon[i] *= day; zenith[i] *= day; }

        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        SkyDraw.dome(m, horizon, zenith, BELOW);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }

    /**
     * A textured box round the viewer, turned yaw degrees about the vertical and scaled by
     * scale (1 = 100 units out). The texture holds the six faces in a 3 by 2 grid: the four sides
     * in order round the top row and the first two of the bottom row, then top, then bottom.
     * The shader, shader colour and blending are the caller's.
     */
    public static void cubeMap(Matrix4f modelView, ResourceLocation tex, float yaw, float scale) {
        RenderSystem.setShaderTexture(0, tex);
        PoseStack pose = new PoseStack();
        pose.mulPose(modelView);
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(yaw));
        Matrix4f m = pose.last().pose();
        float s = 100f * scale;
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Each face: four corners seen from inside, and its cell in the grid.
        float[][][] faces = {
                {{-s, -s, -s}, {s, -s, -s}, {s, s, -s}, {-s, s, -s}},   // north
                {{s, -s, -s}, {s, -s, s}, {s, s, s}, {s, s, -s}},       // east
                {{s, -s, s}, {-s, -s, s}, {-s, s, s}, {s, s, s}},       // south
                {{-s, -s, s}, {-s, -s, -s}, {-s, s, -s}, {-s, s, s}},   // west
                {{-s, s, -s}, {s, s, -s}, {s, s, s}, {-s, s, s}},       // top
                {{-s, -s, s}, {s, -s, s}, {s, -s, -s}, {-s, -s, -s}}};  // bottom
        for (int f = 0; f < 6; f++) {
            float u0 = (f % 3) / 3f, u1 = u0 + 1f / 3f;
            float v0 = (f / 3) / 2f, v1 = v0 + 0.5f;
            float[][] q = faces[f];
            b.addVertex(m, q[0][0], q[0][1], q[0][2]).setUv(u0, v1);
            b.addVertex(m, q[1][0], q[1][1], q[1][2]).setUv(u1, v1);
            b.addVertex(m, q[2][0], q[2][1], q[2][2]).setUv(u1, v0);
            b.addVertex(m, q[3][0], q[3][1], q[3][2]).setUv(u0, v0);
        }
        MeshDraw.draw(b);
    }
}
