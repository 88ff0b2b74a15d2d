/*
 * Sets the look of a dimension whose strength follows the aether value from MalekithClientState:
 * fog colour, a red lift on the lightmap, and a sky drawn in place of the vanilla one. The sky
 * path sets blend, cull and depth state, layers three rotating cube maps, then adds six wavy bands
 * and seeded lightning bolts, restoring the state before either return. Bands and bolts are
 * coloured quads on spheres of radius 80 and 78 built from azimuth and elevation angles. Bolts are
 * rebuilt every frame from time-slot seeds, so each keeps its shape while shown.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.chambers.MalekithClientState;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Aether atmosphere for the chambers dimension: red fog, a red lightmap floor, and a sky
 * made of a deep-red nebula cube map with weaving red light ribbons and forks of lightning.
 * All of it scales by {@link MalekithClientState#aether}.
 */
public class ChambersSkyEffects extends DimensionSpecialEffects {

    private static final ResourceLocation SKY = MelmeLixMod.id("textures/environment/aether_sky.png");
    private static final ResourceLocation FILAMENTS = MelmeLixMod.id("textures/environment/aether_filaments.png");

    public ChambersSkyEffects() {
        // In vanilla order these are cloud height, ground flag, sky type, forced bright lightmap
        // and constant ambient light; a NaN cloud height means clouds are not drawn.
        super(Float.NaN, false, SkyType.NONE, false, true);
    }

    /**
     * Takes level and partial tick from the client instance for overrides whose arguments carry
     * neither.
     */
    private static float aether() {
        Minecraft mc = Minecraft.getInstance();
        return MalekithClientState.aether(mc.level, mc.getTimer().getGameTimeDeltaPartialTick(false));
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float daylight) {
        // The incoming fog colour and daylight are ignored; at aether 0.5 the result is (0.155,
        // 0.015, 0.025).
        return new Vec3(0.01, 0.0, 0.0).lerp(new Vec3(0.30, 0.03, 0.05), aether());
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        // Foggy only while the aether is faint.
        return aether() < 0.5f;
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken,
                                     float blockLightRedFlicker, float skyLight, int pixelX, int pixelY,
                                     Vector3f colors) {
        // Blend the lightmap towards a red floor, scaled by the aether.
        float a = MalekithClientState.aether(level, partialTicks);
        // At zero aether the vanilla lightmap is left as it is.
        if (a <= 0f) return;
        // Each channel only moves up, lerping towards the larger of itself and the floor: red 0.2
        // at aether 0.5 becomes 0.41, while red 0.8 stays 0.8.
        colors.set(Mth.lerp(a, colors.x, Math.max(colors.x, 0.62f)),
                Mth.lerp(a, colors.y, Math.max(colors.y, 0.30f)),
                Mth.lerp(a, colors.z, Math.max(colors.z, 0.30f)));
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix,
                             Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        float a = MalekithClientState.aether(level, partialTick);
        if (a <= 0f) return true; // nothing drawn, vanilla sky skipped as well

        float t = ticks + partialTick;
        // Depth writes and culling are switched off so layers overlap without hiding each other
        // and draw whatever their winding; both returns below restore this state.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // Alpha a fades the base nebula with the aether.
        RenderSystem.setShaderColor(1f, 1f, 1f, a);
        boolean simple = LowPerf.on();
        // Base red nebula, slowly turning (low-performance mode gets a still
        // nebula and none of the layers below)
        WestviewSkyEffects.cubeMap(modelViewMatrix, SKY, simple ? 0f : t * 0.03f, 1f);
        // This early return must undo the same state as the method's end, or blending and disabled
        // depth writes leak into later rendering.
        if (simple) {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            return true;
        }
        // Additive, tinted copy of the nebula turning the other way
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShaderColor(1f, 0.45f, 0.40f, 0.45f * a);
        WestviewSkyEffects.cubeMap(modelViewMatrix, SKY, 40f - t * 0.05f, 0.96f);
        // Filament layer over the nebula
        RenderSystem.setShaderColor(1f, 1f, 1f, 0.75f * a);
        WestviewSkyEffects.cubeMap(modelViewMatrix, FILAMENTS, 15f + t * 0.08f, 0.92f);
        // Reset because bands and bolts carry their alpha in vertex colours.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        waves(modelViewMatrix, t, a);
        streaks(modelViewMatrix, t, a);

        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }

    /** Six wavy gradient bands of red light around the sky, turning at different rates,
     *  with a bright section travelling along each band. */
    private static void waves(Matrix4f matrix, float t, float a) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // Bands sit at radius 80, with 96 segments to the full circle.
        final float r = 80f;
        final int steps = 96;
        for (int band = 0; band < 6; band++) {
            // Centre elevations run from -0.25 radians for band 0 to 0.40 for band 5; thickness
            // cycles through 0.035, 0.047 and 0.059.
            float baseElev = -0.25f + band * 0.13f;
            float thick = 0.035f + 0.012f * (band % 3);
            // Even bands turn one way and odd bands the other, later ones faster: band 5 turns
            // 1.75 times as fast as band 0.
            float turn = (band % 2 == 0 ? 1f : -1f) * t * 0.0025f * (1f + band * 0.15f);
            float amp = 0.12f + 0.05f * (band % 2);
            float freq = 2f + (band % 3);
            for (int i = 0; i < steps; i++) {
                float a0 = i * Mth.TWO_PI / steps + turn;
                float a1 = (i + 1) * Mth.TWO_PI / steps + turn;
                // The centre line wobbles by amp with freq waves per turn, drifting over time in
                // the band's direction; adding band puts the bands out of phase.
                float e0 = baseElev + amp * Mth.sin(a0 * freq + t * 0.02f * (band % 2 == 0 ? 1 : -1) + band);
                float e1 = baseElev + amp * Mth.sin(a1 * freq + t * 0.02f * (band % 2 == 0 ? 1 : -1) + band);
                // Brightness rests at 0.35 in troughs and peaks at 1 on three humps per turn that
                // travel around the band.
                float b0 = 0.35f + 0.65f * Math.max(0f, Mth.sin(a0 * 3f - t * 0.06f * (band % 2 == 0 ? 1 : -1) + band * 1.7f));
                float b1 = 0.35f + 0.65f * Math.max(0f, Mth.sin(a1 * 3f - t * 0.06f * (band % 2 == 0 ? 1 : -1) + band * 1.7f));
                float al0 = 0.55f * a * b0, al1 = 0.55f * a * b1;
                // soft edges: a strip with transparent outer rows
                for (int row = 0; row < 2; row++) {
                    float lo0 = e0 + (row - 1) * thick, hi0 = e0 + (row) * thick;
                    float lo1 = e1 + (row - 1) * thick, hi1 = e1 + (row) * thick;
                    float aLo0 = row == 0 ? 0f : al0, aHi0 = row == 0 ? al0 : 0f;
                    float aLo1 = row == 0 ? 0f : al1, aHi1 = row == 0 ? al1 : 0f;
                    // Corners go lower-start, lower-end, upper-end, upper-start to form one quad
                    // in QUADS mode.
                    point(builder, matrix, a0, lo0, r, aLo0);
                    point(builder, matrix, a1, lo1, r, aLo1);
                    point(builder, matrix, a1, hi1, r, aHi1);
                    point(builder, matrix, a0, hi0, r, aHi0);
                }
            }
        }
        MeshDraw.draw(builder);
    }

    /** Forks of lightning: in each of three staggered lanes a seeded time slot may hold a
     *  jagged bolt that fades in and out, with two forks branching off along the way. */
    private static void streaks(Matrix4f matrix, float t, float a) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        boolean any = false;
        // Lanes are offset 23 ticks each, so their slots change at different moments.
        final int period = 30; // ~1.5s per slot per lane
        for (int lane = 0; lane < 3; lane++) {
            int slot = (int) Math.floor((t + lane * 23) / period);
            // Seeding from lane and slot makes every frame in a slot rebuild the same bolt; the
            // calls on rand must keep their order, since bolt and the forks also draw from it and
            // any added call reshapes everything after it.
            long seed = slot * 341873128712L + lane * 132897987541L;
            Random rand = new Random(seed);
            // About 12% of slots stay empty.
            if (rand.nextFloat() > 0.88f) continue;
            // A bolt is born 0 to 17 ticks into its slot and lives 10 ticks, so it ends by tick
            // 27, before the slot and its seed change.
            float birth = slot * period - lane * 23 + rand.nextInt(period - 12);
            float prog = t - birth;
            if (prog < 0 || prog > 10f) continue;
            // Fade ramps up over 2 ticks and down over the next 8: at prog 1 and at prog 6 it is
            // 0.5 * a.
            float fade = a * (prog < 2f ? prog / 2f : 1f - (prog - 2f) / 8f);
            float azimuth = rand.nextFloat() * (float) (Math.PI * 2);
            // The main bolt starts 0.25 to 0.85 radians up, drifts 0.7 to 1.6 radians sideways
            // either way and up to 0.25 radians vertically over its length.
            float elev0 = 0.25f + rand.nextFloat() * 0.6f;
            float driftAz = (0.7f + rand.nextFloat() * 0.9f) * (rand.nextBoolean() ? 1 : -1);
            float driftEl = (rand.nextFloat() - 0.5f) * 0.5f;
            any |= bolt(builder, matrix, rand, azimuth, elev0, driftAz, driftEl, 18, 1.5f, fade);
            // a couple of forks branching off at random points
            for (int fork = 0; fork < 2; fork++) {
                // Forks start 30% to 80% along the main bolt's drift line, with fewer segments,
                // narrower width and 90% of its fade.
                float at = 0.3f + rand.nextFloat() * 0.5f;
                float fA = azimuth + driftAz * at, fE = elev0 + driftEl * at;
                any |= bolt(builder, matrix, rand, fA, fE,
                        driftAz * 0.35f, (rand.nextFloat() - 0.5f) * 0.5f, 7, 0.85f, fade * 0.9f);
            }
        }
        // Bolts draw with normal alpha blending; with nothing emitted, build() still finishes the
        // begun builder without a draw.
        if (any) {
            RenderSystem.defaultBlendFunc();
            MeshDraw.draw(builder);
        } else {
            builder.build();
        }
    }

    /** Emit one jagged bolt as a sequence of quads on the inner sphere. */
    private static boolean bolt(BufferBuilder builder, Matrix4f matrix, Random rand,
                                float azimuth, float elevation, float driftAz, float driftEl,
                                int segments, float width, float fade) {
        // Radius 78 sits just inside the bands' 80.
        final float r = 78f;
        org.joml.Vector3f prev = null;
        for (int i = 0; i <= segments; i++) {
            float s = (float) i / segments;
            // Endpoints stay on the straight drift line; interior points jitter up to 0.04 radians
            // each way in azimuth and elevation.
            float az = azimuth + driftAz * s + (i == 0 || i == segments ? 0f : (rand.nextFloat() - 0.5f) * 0.08f);
            float el = elevation + driftEl * s + (i == 0 || i == segments ? 0f : (rand.nextFloat() - 0.5f) * 0.08f);
            org.joml.Vector3f point = new org.joml.Vector3f(
                    Mth.cos(az) * Mth.cos(el) * r, Mth.sin(el) * r, Mth.sin(az) * Mth.cos(el) * r);
            if (prev != null) {
                // Segment quad: offset up and down by the width.
                org.joml.Vector3f up = new org.joml.Vector3f(0, width, 0);
                // Alpha tapers along the bolt to half of fade at its far end.
                float f = fade * (1f - s * 0.5f);
                // Lower edge is deep red, upper edge paler.
                builder.addVertex(matrix, prev.x - up.x, prev.y - up.y, prev.z).setColor(1f, 0.04f, 0.05f, f);
                builder.addVertex(matrix, point.x - up.x, point.y - up.y, point.z).setColor(1f, 0.04f, 0.05f, f);
                builder.addVertex(matrix, point.x + up.x, point.y + up.y, point.z).setColor(1f, 0.22f, 0.18f, f);
                builder.addVertex(matrix, prev.x + up.x, prev.y + up.y, prev.z).setColor(1f, 0.22f, 0.18f, f);
            }
            prev = point;
        }
        // Always true, so any in streaks turns true once a single bolt is emitted.
        return true;
    }

    private static void point(BufferBuilder builder, Matrix4f matrix, float azimuth, float elevation,
                              float radius, float a) {
        // Converts azimuth and elevation to a unit direction with y up, which is then scaled by
        // radius.
        float x = Mth.cos(elevation) * Mth.cos(azimuth);
        float y = Mth.sin(elevation);
        float z = Mth.cos(elevation) * Mth.sin(azimuth);
        // red, paler where brighter
        builder.addVertex(matrix, x * radius, y * radius, z * radius)
                .setColor(1f, 0.18f + a * 0.25f, 0.14f + a * 0.10f, a);
    }
}
