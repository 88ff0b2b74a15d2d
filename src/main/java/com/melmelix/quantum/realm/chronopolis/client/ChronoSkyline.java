/*
 * Draws the far view of the Chronopolis region on the client: a sky layer, cached low-detail
 * meshes of the site's solids, a ground ring, a needle with two tilted rings above it, a fleet of
 * ships, shield veils and a hologram. registerSky gives skyLayer to the region's sky profile, and
 * onStage handles two render stages: an opaque pass after entities and an additive glow pass at
 * the LateGlow stage. In the opaque pass, prepare first picks each group's LOD and chunk-cell
 * fades. Then, for each tile texture, one shared buffer is filled from groups, above, field and
 * ships. onStage sets the static pose, buf, far and fog colour before any helper runs, and the
 * emitting helpers read them, so those helpers only work during that call. Distances go through
 * squeeze, which keeps far geometry inside the depth far plane, and haze blends colours toward the
 * fog colour.
 */
package com.melmelix.quantum.realm.chronopolis.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.conqueror.client.ConquerorHologram;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.chronopolis.ChronoFleet;
import com.melmelix.quantum.realm.chronopolis.ChronoMega;
import com.melmelix.quantum.realm.chronopolis.ChronopolisSite;
import com.melmelix.quantum.realm.client.QuantumSky;
import com.melmelix.quantum.realm.client.QuantumSkyProfiles;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Subscribed on the client only, so onStage receives every RenderLevelStageEvent; the class holds
 * only static state.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ChronoSkyline {
    /**
     * Static-only holder; never instantiated.
     */
    private ChronoSkyline() {}

    /**
     * Three-component colours handed to the region's sky profile in registerSky as its horizon,
     * zenith and below-horizon colours.
     */
    public static final float[] SKY_HORIZON = {0.30f, 0.21f, 0.19f};
    public static final float[] SKY_ZENITH = {0.05f, 0.045f, 0.075f};
    public static final float[] SKY_BELOW = {0.03f, 0.025f, 0.035f};
    /**
     * The two nebula colours, passed in order A then B to the profile's nebula call.
     */
    public static final float[] SKY_NEBULA_A = {0.25f, 0.50f, 0.60f};
    public static final float[] SKY_NEBULA_B = {0.95f, 0.50f, 0.22f};
    /**
     * Passed to the profile's fog call as its two arguments, far first.
     */
    public static final float SKY_FOG_FAR = 900f;
    public static final float SKY_FOG_NEAR = 0.12f;

    /**
     * Horizontal distance from (CX, CZ) beyond which onStage draws nothing at all.
     */
    static final double VIEW = 3600;
    /**
     * Per-ship 3D cut-off in ships; ships with scale above 2 use 1.6 times this, i.e. 1600.
     */
    static final double SHIP_VIEW = 1000;
    /**
     * Barriers whose midpoint is farther than this, horizontally, are skipped; the last 60 blocks
     * before it fade.
     */
    static final double BARRIER_VIEW = 260;
    /**
     * The hologram is dropped beyond this 3D distance and fades over its last 200 blocks.
     */
    static final double HOLO_VIEW = 1500;
    /**
     * Mesh coordinates are stored relative to (CX, CZ), and world positions are recovered by
     * adding them back. G is the ground height used by field and by the below-ground test in hoop.
     */
    static final int CX = 5376, CZ = -5936, G = 68;
    /**
     * Textures for skyLayer: star band, sparkle band, vortex and orbit plates.
     */
    private static final ResourceLocation SKY_LIGHTS =
            MelmeLixMod.id("textures/environment/chrono_sky_lights.png");
    private static final ResourceLocation SKY_SPARKLE =
            MelmeLixMod.id("textures/environment/chrono_sky_sparkle.png");
    private static final ResourceLocation SKY_VORTEX =
            MelmeLixMod.id("textures/environment/chrono_sky_vortex.png");
    private static final ResourceLocation SKY_ORBITS =
            MelmeLixMod.id("textures/environment/chrono_sky_orbits.png");
    // height, radius, half-thickness, tilt about x, tilt about z
    static final double[][] SKY_RINGS = {
            {392, 250, 3.0, 0.26, 0.05},
            {470, 330, 3.5, -0.16, 0.20}
    };
    /**
     * Each row becomes one plate in skyLayer, turned by time times its spin rate. For example, the
     * first row at time 1000 is rotated 1.1 radians.
     */
    private static final float[][] ORBITS = {
            // azimuth, elevation, plate radius, spin rate, squash
            {0.50f, 0.72f, 26f, 0.0011f, 0.55f},
            {-0.55f, 0.95f, 34f, -0.0007f, 0.80f},
            {2.30f, 0.80f, 30f, 0.0009f, 0.50f},
            {3.50f, 0.62f, 22f, -0.0013f, 0.70f},
            {-2.40f, 0.88f, 28f, 0.0008f, 0.60f},
            {-1.00f, 0.42f, 16f, 0.0016f, 0.45f},
            {1.40f, 1.15f, 38f, -0.0005f, 0.90f}
    };
    // Elevation range of the star bands.
    static final float BAND_LO = -0.03f, BAND_HI = 1.08f;
    /**
     * The vortex's azimuth and elevation in radians on the dome; its size is the plate size handed
     * to plate.
     */
    static final float VORTEX_AZ = -1.5708f, VORTEX_EL = 0.60f;
    static final float VORTEX_SIZE = 52f;
    /**
     * Indices into TILES and TILE_MEAN. Mesh.tex stores one per quad, and the tile loop in onStage
     * emits a quad only in the pass whose index matches.
     */
    static final byte T_FACADE = 0, T_ROOF = 1, T_TEXT = 2, T_HULL = 3, T_WHITE = 4, T_GROUND = 5;

    /**
     * Configures the profile for QuantumRegion.CHRONOPOLIS from the constants above and hands it
     * skyLayer as a layer callback.
     */
    public static void registerSky() {
        QuantumSkyProfiles.of(QuantumRegion.CHRONOPOLIS).horizon(SKY_HORIZON[0], SKY_HORIZON[1], SKY_HORIZON[2])
                .zenith(SKY_ZENITH[0], SKY_ZENITH[1], SKY_ZENITH[2]).below(SKY_BELOW[0], SKY_BELOW[1], SKY_BELOW[2])
                .fog(SKY_FOG_FAR, SKY_FOG_NEAR).pulse(0f).light(0.45f, 0f, 0f, 0.3f).ambient(1f, 0.78f, 0.6f, 0.4f, 0.22f)
                .nebula(SKY_NEBULA_A[0], SKY_NEBULA_A[1], SKY_NEBULA_A[2], SKY_NEBULA_B[0], SKY_NEBULA_B[1],
                        SKY_NEBULA_B[2]).clearLayers().layer(ChronoSkyline::skyLayer);
    }

    /**
     * Runs with a sky context. Everything is drawn through sky.pose on a dome of radius 100, in
     * this order: star band, sparkle bands, orbit plates, vortex. Each group ends with
     * MeshDraw.draw before the next texture is bound, because one batch samples one texture.
     */
    private static void skyLayer(QuantumSkyProfiles.Ctx sky) {
        float w = sky.weight;
        // The weight scales every alpha below, so a near-zero weight would draw nothing visible.
        if (w <= 0.01f) return;
        float R = 100;
        Matrix4f m = sky.pose;
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        // Grid density per band: 48 columns by 7 rows gives 336 quads, while low settings use 24
        // by 4, i.e. 96.
        int seg = sky.lowPerf ? 24 : 48, rows = sky.lowPerf ? 4 : 7;
        // Star band wrapping the dome in two turns.
        RenderSystem.setShaderTexture(0, SKY_LIGHTS);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // With two turns, U runs 0..2 around the full circle, so the texture repeats twice; the
        // colour is white with alpha w.
        band(b, m, R, seg, rows, 2f, 0f, 1f, 1f, 1f, w);
        MeshDraw.draw(b);
        if (!sky.lowPerf && !sky.shaders) {  // twinkling sparkle layers, skipped under shader packs
            RenderSystem.setShaderTexture(0, SKY_SPARKLE);
            b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Alpha swings between 0 and w as the sine goes from -1 to 1.
            band(b, m, R, seg, rows, 3f, 0f, 1f, 0.9f, 0.7f, w * (0.5f + 0.5f * (float) Math.sin(sky.time * 0.07)));
            // A different U offset, speed and phase make this band peak at other times than the
            // first.
            band(b, m, R, seg, rows, 3f, 0.41f, 1f, 0.9f, 0.7f, w * (0.5f + 0.5f * (float) Math.sin(sky.time * 0.045 + 2.1)));
            MeshDraw.draw(b);
        }
        // Slowly spinning orbit plates scattered over the dome.
        if (!sky.lowPerf) {
            RenderSystem.setShaderTexture(0, SKY_ORBITS);
            b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Each ORBITS row gives azimuth, elevation, size, squash and a rotation of time times
            // spin rate.
            for (float[] o : ORBITS) plate(b, m, o[0], o[1], R, o[2], o[4],
                    sky.time * o[3], 1, 0.9f, 0.7f, 0.6f * w);
            MeshDraw.draw(b);
        }
        // The vortex: a turning plate, with a smaller counter-turning, breathing plate over it.
        Minecraft.getInstance().getTextureManager().getTexture(SKY_VORTEX).setFilter(true, false);
        RenderSystem.setShaderTexture(0, SKY_VORTEX);
        b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // breathe stays between 0.80 and 1.00 and scales the inner plate's alpha.
        float breathe = 0.90f + 0.10f * (float) Math.sin(sky.time * 0.02);
        // The main vortex plate, squashed to 0.62 and turning slowly with time.
        plate(b, m, VORTEX_AZ, VORTEX_EL, R, VORTEX_SIZE, 0.62f, sky.time * 0.0012f,
                1, 1, 1, 0.95f * w);
        // On full settings, an inner plate at 70% size turns the other way, faster, from a
        // 1-radian offset.
        if (!sky.lowPerf)
            plate(b, m, VORTEX_AZ, VORTEX_EL, R, VORTEX_SIZE * 0.70f, 0.62f, -sky.time * 0.0021f + 1f,
                    1, 0.8f, 0.6f, 0.5f * breathe * w);
        MeshDraw.draw(b);
    }

    /** A latitude-longitude band wrapping the sky dome from BAND_LO to BAND_HI. */
    private static void band(BufferBuilder b, Matrix4f m, float R, int seg, int rows,
                             float turns, float uOff, float r, float g, float bl, float a) {
        // Bands with near-zero alpha emit no vertices.
        if (a <= 0.004f) return;
        // Emits seg columns by rows rows. Each column spans 2π/seg of azimuth, and each row spans
        // an equal slice of elevation from BAND_LO to BAND_HI.
        for (int i = 0; i < seg; i++) {
            float a0 = (float) (Math.PI * 2 * i / seg), a1 = (float) (Math.PI * 2 * (i + 1) / seg);
            // U advances turns/seg per column, so the full circle spans turns repeats, shifted by
            // uOff.
            float u0 = uOff + turns * i / seg, u1 = uOff + turns * (i + 1) / seg;
            for (int k = 0; k < rows; k++) {
                // For example, with 7 rows each row spans (1.08 + 0.03) / 7 ≈ 0.159 rad of
                // elevation.
                float e0 = BAND_LO + (BAND_HI - BAND_LO) * k / rows;
                float e1 = BAND_LO + (BAND_HI - BAND_LO) * (k + 1) / rows;
                // V is flipped: it is 1 at the bottom edge and 0 at the top.
                float v0 = 1 - (float) k / rows, v1 = 1 - (float) (k + 1) / rows;
                // The four corners are taken in order around the cell, as QUADS mode reads them.
                float[] p00 = dome(a0, e0, R), p10 = dome(a1, e0, R);
                float[] p11 = dome(a1, e1, R), p01 = dome(a0, e1, R);
                b.addVertex(m, p00[0], p00[1], p00[2]).setUv(u0, v0).setColor(r, g, bl, a);
                b.addVertex(m, p10[0], p10[1], p10[2]).setUv(u1, v0).setColor(r, g, bl, a);
                b.addVertex(m, p11[0], p11[1], p11[2]).setUv(u1, v1).setColor(r, g, bl, a);
                b.addVertex(m, p01[0], p01[1], p01[2]).setUv(u0, v1).setColor(r, g, bl, a);
            }
        }
    }

    /** A textured plate at (az,el) on the sky dome, turned by rot. squash flattens it vertically. */
    private static void plate(BufferBuilder b, Matrix4f m, float az, float el, float R,
                              float size, float squash, float rot, float r, float g, float bl, float a) {
        // c is the plate centre on the dome, and u is the unit horizontal tangent a quarter turn
        // ahead of az. Since c has length R and is perpendicular to u, dividing c×u by R gives a
        // unit v.
        float[] c = dome(az, el, R);
        float[] u = dome(az + 1.5708f, 0, 1f);          // tangent of the sky surface
        float[] v = cross(c, u, R);                      // completes right-handed
        // The rotation only turns the texture coordinates; the quad itself stays fixed on the
        // dome.
        float cr = (float) Math.cos(rot), sr = (float) Math.sin(rot);
        for (int k = 0; k < 4; k++) {
            // Corners k = 0..3 are (-1,-1), (1,-1), (1,1), (-1,1), going around the quad.
            float qx = (k == 0 || k == 3) ? -1f : 1f, qy = (k < 2) ? -1f : 1f;
            // Each corner's UV is its square offset rotated by rot about the texture centre (0.5,
            // 0.5).
            float tu = 0.5f + 0.5f * (qx * cr - qy * sr), tv = 0.5f + 0.5f * (qx * sr + qy * cr);
            // Half-extent is size/0.58 along u, and that times squash along v. For VORTEX_SIZE 52
            // this gives about 89.7 by 55.6.
            float px = qx * size / 0.58f, py = qy * size / 0.58f * squash;
            // Corner position is the centre plus px along the tangent and py along the second
            // axis.
            b.addVertex(m, c[0] + u[0] * px + v[0] * py, c[1] + u[1] * px + v[1] * py,
                            c[2] + u[2] * px + v[2] * py).setUv(tu, tv).setColor(r, g, bl, a);
        }
    }

    /** Point on the world dome at azimuth s, elevation angle e, radius r. */
    private static float[] dome(float s, float e, float r) {
        // e = 0 is the horizon and e = π/2 straight up. For example, s = 0, e = 0, r = 100 gives
        // (100, 0, 0).
        float ce = (float) Math.cos(e);
        return new float[] { (float) Math.cos(s) * ce * r, (float) Math.sin(e) * r, (float) Math.sin(s) * ce * r };
    }

    /**
     * Cross product divided by lenA. A vector of length lenA crossed with a perpendicular unit
     * vector therefore comes out unit length.
     */
    private static float[] cross(float[] a, float[] b, float lenA) {
        return new float[] { (a[1] * b[2] - a[2] * b[1]) / lenA, (a[2] * b[0] - a[0] * b[2]) / lenA,
                (a[0] * b[1] - a[1] * b[0]) / lenA };
    }

    /** World-space quad geometry: positions, per-corner UVs, per-quad tint and texture. */
    private static final class Mesh {
        /**
         * The parallel arrays start with room for 64 quads. quad1 doubles all per-quad arrays
         * together when n reaches rgb.length, so rgb.length is the capacity.
         */
        float[] pos = new float[768];   // 12 floats (4 corners) per quad
        float[] uv = new float[512];    // 8 floats per quad
        int[] rgb = new int[64];        // 0xRRGGBB per quad
        byte[] tex = new byte[64];      // face texture id per quad (one draw pass per id)
        /**
         * True for quads built as lit; emitMesh gives them half the fog.
         */
        boolean[] glow = new boolean[64];
        /**
         * Number of quads written; only the first n entries of each per-quad array are valid.
         */
        int n;
        /**
         * Per quad, its slot in cells and shown.
         */
        int[] cell = new int[64];
        // Chunk cells the quads fall in, so the mesh can fade out where real chunks are loaded.
        long[] cells = new long[16];
        float[] shown = new float[16];  // eased alpha per cell
        /**
         * Number of valid entries in cells and shown.
         */
        int nCells;
        boolean fine, fresh = true;     // fine: subdivide quads; fresh: snap cell alphas on first use
        /**
         * Maps a chunk key to its slot in cells, so quads in the same chunk share one fade slot.
         */
        private final HashMap<Long, Integer> cellIndex = new HashMap<>();

        /**
         * Entry point for all mesh geometry. Corners go around the quad, and the edge from corner
         * 0 to corner 1 is the base. Coarse meshes store the quad as is, level quads are quartered
         * by split, and walls are cut into strips.
         */
        void quad(double x0, double y0, double z0, double x1, double y1, double z1,
                  double x2, double y2, double z2, double x3, double y3, double z3, int colour, boolean lit) {
            // Horizontal length of the base edge; it decides how many strips a wall gets.
            double hx = x1 - x0, hz = z1 - z0;
            double run = Math.sqrt(hx * hx + hz * hz);
            boolean level = Math.abs(y0 - y1) < 1e-6 && Math.abs(y0 - y2) < 1e-6
                    && Math.abs(y0 - y3) < 1e-6;
            // Angle times radius of corner 0 about the mesh origin, roughly its arc position. For
            // example, a corner at (0, 10) gives π/2 × 10 ≈ 15.7.
            double start = Math.atan2(z0, x0) * Math.hypot(x0, z0);  // stable texture phase
            // Coarse LODs skip subdivision; the strip offset is 0.
            if (!fine) { quad1(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, colour, lit, start, 0); return; }
            if (level) { split(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, colour, lit, 0); return; }
            // Walls are cut into strips of at most 16 blocks along their base edge.
            int strips = Math.max(1, (int) Math.ceil(run / 16.0));
            // For example, a 40-block wall gives ceil(2.5) = 3 strips of about 13.3 blocks. Each
            // strip passes run × f0 so that U continues across strips.
            for (int k = 0; k < strips; k++) {
                // f0 and f1 are this strip's start and end fractions along the base edge.
                double f0 = (double) k / strips, f1 = (double) (k + 1) / strips;
                // The bottom edge is interpolated from corner 0 toward 1 and the top edge from
                // corner 3 toward 2, at the same fractions.
                quad1(x0 + (x1 - x0) * f0, y0 + (y1 - y0) * f0, z0 + (z1 - z0) * f0,
                      x0 + (x1 - x0) * f1, y0 + (y1 - y0) * f1, z0 + (z1 - z0) * f1,
                      x3 + (x2 - x3) * f1, y3 + (y2 - y3) * f1, z3 + (z2 - z3) * f1,
                      x3 + (x2 - x3) * f0, y3 + (y2 - y3) * f0, z3 + (z2 - z3) * f0,
                      colour, lit, start, run * f0);
            }
        }

        // Quarters a level quad until no edge is longer than 20 blocks, at most three levels deep.
        private void split(double x0, double y0, double z0, double x1, double y1, double z1,
                           double x2, double y2, double z2, double x3, double y3, double z3,
                           int colour, boolean lit, int depth) {
            // w is the longest horizontal edge. For example, an 80 × 80 roof splits to 40, then to
            // 20 and stops there, giving 16 quads. Depth 3 caps one quad at 64 pieces.
            double w = Math.max(Math.max(Math.hypot(x1 - x0, z1 - z0), Math.hypot(x2 - x1, z2 - z1)),
                    Math.max(Math.hypot(x3 - x2, z3 - z2), Math.hypot(x0 - x3, z0 - z3)));
            // startRun is 0 here because roof UVs come from world coordinates, not from a wall
            // phase.
            if (w <= 20 || depth >= 3) { quad1(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, colour, lit, 0, 0); return; }
            // Edge midpoints and the centroid form four sub-quads, each with the parent's winding;
            // every new corner takes y0, since the quad is level.
            double ax = (x0 + x1) / 2, az = (z0 + z1) / 2, bx = (x1 + x2) / 2, bz = (z1 + z2) / 2;
            double cx = (x2 + x3) / 2, cz = (z2 + z3) / 2, dx = (x3 + x0) / 2, dz = (z3 + z0) / 2;
            double mx = (x0 + x1 + x2 + x3) / 4.0, mz = (z0 + z1 + z2 + z3) / 4.0;
            split(x0, y0, z0, ax, y0, az, mx, y0, mz, dx, y0, dz, colour, lit, depth + 1);
            split(ax, y0, az, x1, y0, z1, bx, y0, bz, mx, y0, mz, colour, lit, depth + 1);
            split(mx, y0, mz, bx, y0, bz, x2, y0, z2, cx, y0, cz, colour, lit, depth + 1);
            split(dx, y0, dz, mx, y0, mz, cx, y0, cz, x3, y0, z3, colour, lit, depth + 1);
        }

        /**
         * Appends one quad. It stores the corners, picks a tile and UVs, shades unlit faces by
         * their normal, and files the quad under the chunk cell holding its centroid.
         */
        private void quad1(double x0, double y0, double z0, double x1, double y1, double z1,
                           double x2, double y2, double z2, double x3, double y3, double z3,
                           int colour, boolean lit, double startRun, double alongOff) {
            // At capacity, per-quad arrays double to n*2 entries, while pos and uv double their
            // length, keeping 12 and 8 floats per quad.
            if (n == rgb.length) {
                cell = Arrays.copyOf(cell, n * 2);
                pos = Arrays.copyOf(pos, pos.length * 2);
                uv = Arrays.copyOf(uv, uv.length * 2);
                tex = Arrays.copyOf(tex, n * 2);
                rgb = Arrays.copyOf(rgb, n * 2);
                glow = Arrays.copyOf(glow, n * 2);
            }
            // o is this quad's first float in pos.
            int o = n * 12;
            pos[o] = (float) x0; pos[o + 1] = (float) y0; pos[o + 2] = (float) z0;
            pos[o + 3] = (float) x1; pos[o + 4] = (float) y1; pos[o + 5] = (float) z1;
            pos[o + 6] = (float) x2; pos[o + 7] = (float) y2; pos[o + 8] = (float) z2;
            pos[o + 9] = (float) x3; pos[o + 10] = (float) y3; pos[o + 11] = (float) z3;
            // run and (hx, hz) give the base direction that wall U is measured along.
            double hx = x1 - x0, hz = z1 - z0;
            double run = Math.sqrt(hx * hx + hz * hz);
            // If the base edge has collapsed, as on a frustum side with r0 = 0, U is measured
            // along the diagonal to corner 2 instead.
            if (run < 1e-6) { hx = x2 - x0; hz = z2 - z0; run = Math.sqrt(hx * hx + hz * hz); }
            boolean level = Math.abs(y0 - y1) < 1e-6 && Math.abs(y0 - y2) < 1e-6 && Math.abs(y0 - y3) < 1e-6;
            // Lit quads that are bluer than they are red use the text tile.
            boolean text = lit && (colour & 0xFF) > ((colour >> 16) & 0xFF);
            // u8 is this quad's first float in uv.
            int u8 = n * 8;
            double[] xs = { x0, x1, x2, x3 }, ys = { y0, y1, y2, y3 }, zs = { z0, z1, z2, z3 };
            // For example, colour 0x4080FF has blue 0xFF above red 0x40, so a lit quad with it is
            // text, while 0xFFC46A is not and uses the white tile.
            if (level) {
                // Level quads always use the roof tile, whatever lit says.
                tex[n] = T_ROOF;
                // Continuous world coordinates: roofs tile as one surface.
                for (int k = 0; k < 4; k++) {
                    // One roof repeat per 16 blocks of mesh-local x and z.
                    uv[u8 + k * 2] = (float) (xs[k] / 16.0);
                    uv[u8 + k * 2 + 1] = (float) (zs[k] / 16.0);
                }
            } else {
                // Walls use the text tile, the white tile for other lit quads, or the facade tile
                // for unlit ones.
                tex[n] = text ? T_TEXT : lit ? T_WHITE : T_FACADE;
                // U runs along the wall from a rounded start; V follows height (text spans its quad).
                double scale = text ? 8.0 : 16.0;
                // yLo and yHi bound the quad's height, so text V can run from 0 at the top to 1 at
                // the bottom.
                double yLo = Math.min(Math.min(y0, y1), Math.min(y2, y3));
                double yHi = Math.max(Math.max(y0, y1), Math.max(y2, y3));
                // The phase is rounded to whole repeats. For example, startRun 15.7 on the
                // 16-block facade gives round(0.98) = 1.
                double start = Math.round(startRun / scale);
                for (int k = 0; k < 4; k++) {
                    // along is each corner's projection onto the base direction, plus the strip
                    // offset. For example, corner 1 gives exactly run.
                    double along = alongOff + (run < 1e-6 ? 0 : ((xs[k] - x0) * hx + (zs[k] - z0) * hz) / run);
                    uv[u8 + k * 2] = (float) (start + along / scale);
                    // Text stretches over its quad's height; other walls use V = -y/16, so rows
                    // line up with world height across quads.
                    uv[u8 + k * 2 + 1] = text ? (float) ((yHi - ys[k]) / Math.max(1e-6, yHi - yLo))
                            : (float) (-ys[k] / 16.0);
                }
            }
            // Lit text quads are tinted white so the texture keeps its own colours; other lit
            // quads take the given colour unshaded.
            if (lit) {
                rgb[n] = text ? 0xFFFFFF : colour;
            } else {
                // Unlit faces are shaded by their normal.
                double ax = x1 - x0, ay = y1 - y0, az = z1 - z0, bx = x3 - x0, by = y3 - y0, bz = z3 - z0;
                // If either edge has collapsed, the diagonal takes its place so the normal is
                // not zero.
                if (ax * ax + ay * ay + az * az < 1e-9) { ax = x2 - x0; ay = y2 - y0; az = z2 - z0; }
                // The normal is the cross product of the two edges from corner 0.
                if (bx * bx + by * by + bz * bz < 1e-9) { bx = x2 - x0; by = y2 - y0; bz = z2 - z0; }
                double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
                // The added 1e-9 keeps the division finite if the quad is flat to a line.
                double nn = Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-9;
                // up is 1 for horizontal faces, and side weights a fixed horizontal direction, so
                // walls facing different ways get different shades.
                double up = Math.abs(ny) / nn, side = Math.abs(nx * 0.55 + nz * 0.83) / nn;
                // k runs from 0.62×255 ≈ 158 up to 1.28×255. For example, a roof (up 1, side 0)
                // gets 1.02×255 ≈ 260.
                double k = (0.62 + 0.40 * up + 0.26 * side) * 255.0;
                // Each channel is scaled by k over 90, 81 and 72 for red, green and blue, then
                // capped at 255. For example, a roof with red 0x5A = 90 gives 260, capped to 255.
                // A wall facing x gives k ≈ 195, so red 90 comes out at 194.
                rgb[n] = (int) Math.min(255.0, ((colour >> 16) & 0xFF) / 90.0 * k) << 16
                        | (int) Math.min(255.0, ((colour >> 8) & 0xFF) / 81.0 * k) << 8
                        | (int) Math.min(255.0, (colour & 0xFF) / 72.0 * k);
            }
            // Marks the quad so emitMesh halves its fog.
            glow[n] = lit;
            // Adds CX and CZ back to get the centroid in world coordinates, then floors and shifts
            // right by 4 for its chunk. For example, local x -5 becomes world 5371, which is chunk
            // 335.
            long key = ChunkPos.asLong(Mth.floor(CX + (x0 + x1 + x2 + x3) / 4.0) >> 4,
                    Mth.floor(CZ + (z0 + z1 + z2 + z3) / 4.0) >> 4);
            // The first quad seen in a chunk creates its slot; later ones reuse it.
            Integer idx = cellIndex.get(key);
            if (idx == null) {
                // cells and shown grow together, so each slot keeps its alpha.
                if (nCells == cells.length) {
                    cells = Arrays.copyOf(cells, nCells * 2);
                    shown = Arrays.copyOf(shown, nCells * 2);
                }
                cells[nCells] = key;
                idx = nCells++;
                cellIndex.put(key, idx);
            }
            cell[n] = idx;
            // The quad becomes visible to readers only once n is incremented.
            n++;
        }
    }

    /**
     * Indexed by the T_ constants; onStage draws one batch per entry, in this order.
     */
    private static final ResourceLocation[] TILES = {
            MelmeLixMod.id("textures/environment/chrono_far_facade.png"),
            MelmeLixMod.id("textures/environment/chrono_far_roof.png"),
            MelmeLixMod.id("textures/environment/chrono_far_text.png"),
            MelmeLixMod.id("textures/environment/chrono_ship_hull.png"),
            MelmeLixMod.id("textures/misc/white.png"),
            MelmeLixMod.id("textures/environment/chrono_far_ground.png"),
    };
    /** Each tile's mean brightness: the fog colour is divided by it so fogged texels reach the fog colour. */
    private static final float[] TILE_MEAN = {0.30f, 0.16f, 0.30f, 0.30f, 1f, 1f};
    /** The solids sharing one group origin, with their cached meshes per LOD. */
    private static final class Group {
        /**
         * x and z are the group origin that prepare measures distance to. radius is the largest
         * reach of its solids, and top is the highest y1 among them.
         */
        double x, z, radius, top;
        final List<ChronoMega.Solid> solids = new ArrayList<>();
        /**
         * Filled lazily by mesh; each slot is built the first time that LOD is asked for.
         */
        final Mesh[] lod = new Mesh[3];      // 0 near, 1 mid, 2 far
        /**
         * Set by prepare each frame; null means nothing in the group is drawn.
         */
        Mesh frame;                          // this frame's mesh, or null when hidden
        /**
         * The squeeze factor and haze prepare computes for this frame.
         */
        double sq; float hz;
    }

    private static List<Group> groups;
    /**
     * Groups solids by rounded origin on first call and caches the result for all later calls.
     */
    private static List<Group> groups() {
        if (groups != null) return groups;
        // Insertion order keeps groups in the order their first solid appears, so draw order stays
        // fixed.
        Map<Long, Group> map = new LinkedHashMap<>();
        for (ChronoMega.Solid s : ChronoMega.solids()) {
            // The rounded gx goes into the high 32 bits and the rounded gz, masked to 32 bits,
            // into the low bits; & binds before ^.
            long key = (Math.round(s.gx()) << 32) ^ Math.round(s.gz()) & 0xFFFFFFFFL;
            Group g = map.computeIfAbsent(key, k -> new Group());
            // Every solid with the same rounded key overwrites the origin, so the last one's exact
            // gx and gz stay.
            g.x = s.gx(); g.z = s.gz();
            g.solids.add(s);
            // Reach of the solid from the group origin, by kind (kinds as in mesh()).
            double d = switch (s.kind()) {
                // For example, a kind-0 solid 10 blocks from the origin with radii 4 and 6 reaches
                // 16.
                case 0 -> Math.hypot(s.x() - s.gx(), s.z() - s.gz()) + Math.max(s.r0(), s.r1());
                // Half the arc length at the outer radius, plus the slab's radial thickness.
                case 2 -> (s.a1() - s.a0()) * s.r1() * 0.5 + (s.r1() - s.r0());
                case 3 -> s.r0() + s.r1();
                case 4, 5 -> Math.hypot(s.x() - s.gx(), s.z() - s.gz()) + s.r0() + 8;
                // A ring centred on the site reaches its outer radius; anything else a fixed 40.
                default -> s.kind() == 1 && s.gx() == CX ? s.r1() : 40;
            };
            // radius only grows, so the group reaches as far as its widest solid.
            g.radius = Math.max(g.radius, d);
            g.top = Math.max(g.top, s.y1());
        }
        groups = new ArrayList<>(map.values());
        return groups;
    }

    // Builds a group's mesh for an LOD level once; coarser levels drop small solids and facets.
    private static Mesh mesh(Group g, int lod) {
        // Meshes are built once per group and LOD and then reused for every later frame.
        Mesh m = g.lod[lod];
        if (m != null) return m;
        m = new Mesh();
        // Only LOD 0 subdivides quads into strips and roof tiles.
        m.fine = (lod == 0);
        // Small, low frustums are left out of the coarser levels.
        double least = lod == 0 ? 0 : (lod == 1 ? g.radius * 0.50 : g.radius * 0.80);
        // For example, with radius 100, LOD 1 drops frustums under 50 wide and 30 tall, and LOD 2
        // drops those under 80 wide.
        for (ChronoMega.Solid s : g.solids) {
            switch (s.kind()) {
                case 0 -> {
                    // This break leaves the switch, so the solid adds nothing to this mesh.
                    if (Math.max(s.r0(), s.r1()) < least && s.y1() - s.y0() < 30) break;
                    // For example, 12 sides become 6 at LOD 1 and 4 at LOD 2; there are never
                    // fewer than 4.
                    int sides = lod == 0 ? s.sides() : Math.max(4, s.sides() / (lod == 1 ? 2 : 3));
                    // A bottom cap is added only at LOD 0 for bases above y 70; the lit band only
                    // when a1 is 0.
                    frustum(m, s.x() - CX, s.z() - CZ, s.y0(), s.y1(), s.r0(), s.r1(), sides,
                            s.a0(), s.rgb(), s.glow(), lod == 0 && s.y0() > 70, s.a1() == 0);
                }
                // Ring segment counts: 48, 28 or 16 by LOD.
                case 1 -> ring(m, s.x() - CX, s.z() - CZ, s.y0(), s.y1(), s.r0(), s.r1(),
                        lod == 0 ? 48 : (lod == 1 ? 28 : 16), s.rgb(), s.glow());
                // Slabs take no x or z offset, so they sit around the mesh origin; the last number
                // is the arc length per segment.
                case 2 -> slab(m, s.y0(), s.y1(), s.r0(), s.r1(), s.a0(), s.a1(),
                        lod == 0 ? 18 : 40, s.rgb(), s.glow());
                // Hoop segment counts: 40, 24 or 14 by LOD.
                case 4 -> hoop(m, s.x() - CX, s.z() - CZ, s.y0(), s.r0(), s.r1(), s.a0(),
                        s.a1(), lod == 0 ? 40 : (lod == 1 ? 24 : 14), s.rgb(), s.glow());
                // a0 and a1 are the far end's world x and z, shifted like the near end; y1 is its
                // height.
                case 5 -> beamSolid(m, s.x() - CX, s.z() - CZ, s.y0(), s.a0() - CX,
                        s.a1() - CZ, s.y1(), s.r0(), s.r1(), s.rgb(), s.glow());
                // Any other kind becomes an arch, with a0 as its facing angle and a1 as its
                // thickness.
                default -> arch(m, s.x() - CX, s.z() - CZ, s.y0(), s.y1(), s.r0(), s.r1(),
                        s.a0(), s.a1(), lod == 0 ? 22 : (lod == 1 ? 14 : 8), s.rgb(), s.glow());
            }
        }
        // Stored so the next request for this LOD returns the same mesh with its fade state.
        g.lod[lod] = m;
        return m;
    }

    // A faceted truncated cone with its top cap, an optional bottom cap and an optional lit band.
    private static void frustum(Mesh m, double x, double z, double y0, double y1, double r0, double r1,
                                int sides, double rot, int rgb, int glow, boolean under, boolean band) {
        // Each facet spans step radians starting at rot. The top cap is a triangle, written as a
        // quad whose first and last corners are both the centre.
        double step = Math.PI * 2 / sides;
        for (int i = 0; i < sides; i++) {
            double a = rot + i * step, b = a + step;
            double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
            m.quad(x + ca * r0, y0, z + sa * r0, x + cb * r0, y0, z + sb * r0,
                    x + cb * r1, y1, z + sb * r1, x + ca * r1, y1, z + sa * r1, rgb, false);
            // Caps are skipped for pointed tops with r1 ≤ 0.6.
            if (r1 > 0.6)
                m.quad(x, y1, z, x + ca * r1, y1, z + sa * r1, x + cb * r1, y1, z + sb * r1, x, y1, z, rgb, false);
            if (under) m.quad(x, y0, z, x + ca * r0, y0, z + sa * r0, x + cb * r0, y0, z + sb * r0, x, y0, z, rgb, false);
            // For example, height 4 gives a band at 0.42..0.72 of the height, and height 10 gives
            // 0.42..0.60, since 0.18 beats 0.12.
            if (glow != 0 && band) {
                double t0 = 0.42, t1 = Math.min(0.75, t0 + Math.max(0.18, 1.2 / Math.max(1, y1 - y0)));
                if (y1 - y0 > 12) { t0 = 0.78; t1 = 0.86; }  // tall solids: a thin band near the top
                // The band sits 0.2 outside the wall's corner radius at those heights.
                double ra = r0 + (r1 - r0) * t0 + 0.2, rb = r0 + (r1 - r0) * t1 + 0.2;
                double ya = y0 + (y1 - y0) * t0, yb = y0 + (y1 - y0) * t1;
                m.quad(x + ca * ra, ya, z + sa * ra, x + cb * ra, ya, z + sb * ra,
                        x + cb * rb, yb, z + sb * rb, x + ca * rb, yb, z + sa * rb, glow, true);
            }
        }
    }

    private static void ring(Mesh m, double x, double z, double y0, double y1, double minR, double maxR,
                             int seg, int rgb, int glow) {
        // Each segment adds outer and inner walls, top and bottom; the band on the outer face
        // spans 35% to 65% of the height.
        double step = Math.PI * 2 / seg;
        for (int i = 0; i < seg; i++) {
            double a = i * step, b = a + step;
            double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
            // Outer wall at maxR.
            m.quad(x + ca * maxR, y0, z + sa * maxR, x + cb * maxR, y0, z + sb * maxR,
                    x + cb * maxR, y1, z + sb * maxR, x + ca * maxR, y1, z + sa * maxR, rgb, false);
            // Inner wall at minR.
            m.quad(x + ca * minR, y0, z + sa * minR, x + cb * minR, y0, z + sb * minR,
                    x + cb * minR, y1, z + sb * minR, x + ca * minR, y1, z + sa * minR, rgb, false);
            // Top face between the radii, at y1.
            m.quad(x + ca * minR, y1, z + sa * minR, x + cb * minR, y1, z + sb * minR,
                    x + cb * maxR, y1, z + sb * maxR, x + ca * maxR, y1, z + sa * maxR, rgb, false);
            // Bottom face, at y0.
            m.quad(x + ca * minR, y0, z + sa * minR, x + cb * minR, y0, z + sb * minR,
                    x + cb * maxR, y0, z + sb * maxR, x + ca * maxR, y0, z + sa * maxR, rgb, false);
            // Lit band on the outer face, on three of every four segments.
            if (glow != 0 && i % 4 != 3) {
                // For example, 48 segments give 36 lit ones.
                double ya = y0 + (y1 - y0) * 0.35, yb = y0 + (y1 - y0) * 0.65;
                // The band sits 0.2 outside the outer face.
                double r = maxR + 0.2;
                m.quad(x + ca * r, ya, z + sa * r, x + cb * r, ya, z + sb * r,
                        x + cb * r, yb, z + sb * r, x + ca * r, yb, z + sa * r, glow, true);
            }
        }
    }

    private static void slab(Mesh m, double y0, double y1, double r0, double r1, double a0, double a1,
                             double pitch, int rgb, int glow) {
        // Segment count from the arc length at the outer radius.
        int seg = Math.max(1, (int) Math.ceil((a1 - a0) * r1 / pitch));
        // For example, 1 radian at r1 = 100 with pitch 18 gives ceil(5.56) = 6 segments.
        double step = (a1 - a0) / seg;
        for (int i = 0; i < seg; i++) {
            double a = a0 + i * step, b = a + step;
            double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
            // Outer wall, inner wall and top; the slab has no bottom face.
            m.quad(ca * r1, y0, sa * r1, cb * r1, y0, sb * r1, cb * r1, y1, sb * r1, ca * r1, y1, sa * r1, rgb, false);
            m.quad(ca * r0, y0, sa * r0, cb * r0, y0, sb * r0, cb * r0, y1, sb * r0, ca * r0, y1, sa * r0, rgb, false);
            m.quad(ca * r0, y1, sa * r0, cb * r0, y1, sb * r0, cb * r1, y1, sb * r1, ca * r1, y1, sa * r1, rgb, false);
            if (glow != 0) {
                // Two lit seams on the outer and inner faces.
                for (double t : new double[] { 0.3, 0.6 }) {
                    // Each seam is at least 1 block tall. For example, a 50-block slab gets
                    // 2-block seams at heights 15 and 30.
                    double ya = y0 + (y1 - y0) * t, yb = ya + Math.max(1, (y1 - y0) * 0.04);
                    // Seams sit 0.2 outside the outer face and 0.2 inside the inner face.
                    m.quad(ca * (r1 + 0.2), ya, sa * (r1 + 0.2), cb * (r1 + 0.2), ya, sb * (r1 + 0.2),
                            cb * (r1 + 0.2), yb, sb * (r1 + 0.2), ca * (r1 + 0.2), yb, sa * (r1 + 0.2), glow, true);
                    m.quad(ca * (r0 - 0.2), ya, sa * (r0 - 0.2), cb * (r0 - 0.2), ya, sb * (r0 - 0.2),
                            cb * (r0 - 0.2), yb, sb * (r0 - 0.2), ca * (r0 - 0.2), yb, sa * (r0 - 0.2), glow, true);
                }
            }
        }
        // End caps close the arc at a0 and a1.
        for (double a : new double[] { a0, a1 }) {
            double ca = Math.cos(a), sa = Math.sin(a);
            m.quad(ca * r0, y0, sa * r0, ca * r1, y0, sa * r1, ca * r1, y1, sa * r1, ca * r0, y1, sa * r0, rgb, false);
        }
    }

    // A half-ring arch facing direction ang: two side faces, the outer band and a lit underside.
    private static void arch(Mesh m, double cx, double cz, double y0, double y1, double span, double apex,
                             double ang, double thick, int seg, int rgb, int glow) {
        // n points the way the arch faces, and p runs across it; the arch has half-depth thick
        // along n.
        double nx = Math.cos(ang), nz = Math.sin(ang);
        double px = -nz, pz = nx;  // tangent across the spring line
        // The inner curve is a half-ellipse span wide and rise tall; the outer curve adds apex to
        // both.
        double rise = y1 - y0;
        for (int i = 0; i < seg; i++) {
            // t sweeps from 0 to π, from one foot over the top to the other.
            double t0 = Math.PI * i / seg, t1 = Math.PI * (i + 1) / seg;
            double ix0 = Math.cos(t0) * span, iy0 = y0 + Math.sin(t0) * rise;
            double ix1 = Math.cos(t1) * span, iy1 = y0 + Math.sin(t1) * rise;
            double ox0 = Math.cos(t0) * (span + apex), oy0 = y0 + Math.sin(t0) * (rise + apex);
            double ox1 = Math.cos(t1) * (span + apex), oy1 = y0 + Math.sin(t1) * (rise + apex);
            // The two side faces sit at plus and minus thick along n.
            for (int s = -1; s <= 1; s += 2) {
                double sx = nx * thick * s, sz = nz * thick * s;
                m.quad(cx + px * ix0 + sx, iy0, cz + pz * ix0 + sz, cx + px * ix1 + sx, iy1, cz + pz * ix1 + sz,
                        cx + px * ox1 + sx, oy1, cz + pz * ox1 + sz, cx + px * ox0 + sx, oy0, cz + pz * ox0 + sz, rgb, false);
            }
            double ux = nx * thick, uz = nz * thick;  // outer band + lit underside
            m.quad(cx + px * ox0 - ux, oy0, cz + pz * ox0 - uz, cx + px * ox0 + ux, oy0, cz + pz * ox0 + uz,
                    cx + px * ox1 + ux, oy1, cz + pz * ox1 + uz, cx + px * ox1 - ux, oy1, cz + pz * ox1 - uz, rgb, false);
            // The inner underside takes the glow colour and is marked lit when glow is non-zero;
            // otherwise it is a plain face.
            m.quad(cx + px * ix0 - ux, iy0, cz + pz * ix0 - uz, cx + px * ix0 + ux, iy0, cz + pz * ix0 + uz,
                    cx + px * ix1 + ux, iy1, cz + pz * ix1 + uz, cx + px * ix1 - ux, iy1, cz + pz * ix1 - uz,
                    glow != 0 ? glow : rgb, glow != 0);
        }
    }

    // A sloped beam from (x0,y0,z0) to (x1,y1,z1), half-width half and depth deep, in eight
    // segments; every other top segment takes the glow colour.
    private static void beamSolid(Mesh m, double x0, double z0, double y0,
                                  double x1, double z1, double y1, double half, double deep,
                                  int rgb, int glow) {
        // len is the horizontal length; w is a horizontal vector perpendicular to the beam, half
        // wide.
        double ex = x1 - x0, ez = z1 - z0;
        double len = Math.sqrt(ex * ex + ez * ez);
        double wx = -ez / len * half, wz = ex / len * half;  // sideways half-width
        // Each of the 8 segments adds a top, a bottom (deep below the top) and two sides.
        int n = 8;
        for (int i = 0; i < n; i++) {
            double t0 = i / (double) n, t1 = (i + 1) / (double) n;
            double ax = x0 + ex * t0, az = z0 + ez * t0, ay = y0 + (y1 - y0) * t0;
            double bx = x0 + ex * t1, bz = z0 + ez * t1, by = y0 + (y1 - y0) * t1;
            // Segments 0, 2, 4 and 6 of the top take the glow colour, but lit is false, so quad1
            // shades them by normal like any face.
            m.quad(ax - wx, ay, az - wz, bx - wx, by, bz - wz, bx + wx, by, bz + wz, ax + wx, ay, az + wz,
                    glow != 0 && i % 2 == 0 ? glow : rgb, false);
            m.quad(ax - wx, ay - deep, az - wz, bx - wx, by - deep, bz - wz, bx + wx, by - deep, bz + wz, ax + wx, ay - deep, az + wz, rgb, false);
            for (int s = -1; s <= 1; s += 2)
                m.quad(ax + wx * s, ay - deep, az + wz * s, bx + wx * s, by - deep, bz + wz * s,
                        bx + wx * s, by, bz + wz * s, ax + wx * s, ay, az + wz * s, rgb, false);
        }
    }

    // A standing ring facing direction ang; segments wholly below ground level are skipped.
    private static void hoop(Mesh m, double x, double z, double cy, double R, double tube, double ang,
                             double thick, int seg, int rgb, int glow) {
        // The ring stands in the vertical plane spanned by p and up, with half-thickness thick
        // along n; cy is its centre height.
        double nx = Math.cos(ang), nz = Math.sin(ang);
        double px = -nz, pz = nx;
        double sw = nx * thick, sz = nz * thick;
        for (int i = 0; i < seg; i++) {
            // Angle is measured from the horizontal, so the sine gives height above cy.
            double ta = Math.PI * 2 * i / seg, tb = Math.PI * 2 * (i + 1) / seg;
            double sa = Math.cos(ta), ha = Math.sin(ta), sb = Math.cos(tb), hb = Math.sin(tb);
            // For example, with cy equal to G, segments in the lower half are skipped.
            if (cy + Math.max(ha, hb) * (R + tube) < G) continue;
            double ix0 = x + px * sa * R, iz0 = z + pz * sa * R, iy0 = cy + ha * R;
            double ix1 = x + px * sb * R, iz1 = z + pz * sb * R, iy1 = cy + hb * R;
            double ox0 = x + px * sa * (R + tube), oz0 = z + pz * sa * (R + tube), oy0 = cy + ha * (R + tube);
            double ox1 = x + px * sb * (R + tube), oz1 = z + pz * sb * (R + tube), oy1 = cy + hb * (R + tube);
            // The two side faces sit at plus and minus thick along n.
            for (int s = -1; s <= 1; s += 2) {
                m.quad(ix0 + sw * s, iy0, iz0 + sz * s, ix1 + sw * s, iy1, iz1 + sz * s,
                        ox1 + sw * s, oy1, oz1 + sz * s, ox0 + sw * s, oy0, oz0 + sz * s, rgb, false);
            }
            // The outer band, then the inner face, which is lit when glow is non-zero.
            m.quad(ox0 - sw, oy0, oz0 - sz, ox0 + sw, oy0, oz0 + sz, ox1 + sw, oy1, oz1 + sz, ox1 - sw, oy1, oz1 - sz, rgb, false);
            m.quad(ix0 - sw, iy0, iz0 - sz, ix0 + sw, iy0, iz0 + sz, ix1 + sw, iy1, iz1 + sz, ix1 - sw, iy1, iz1 - sz, glow != 0 ? glow : rgb, glow != 0);
        }
    }

    // Scale factor that pulls distant geometry inside the depth far plane: 1 up to 55% of far,
    // then distances ease towards at most 93% of far.
    private static double far;
    /**
     * Called with camera distance, it returns a factor to multiply camera-relative coordinates by.
     * For example, with far 512 a point 1000 away lands at about 471. The result never passes lim
     * + room, 93% of far.
     */
    private static double squeeze(double d) {
        // far is set from the game renderer at the start of each onStage.
        double lim = far * 0.55, room = far * 0.38;
        if (d <= lim) return 1;
        return (lim + room * (1 - Math.exp(-(d - lim) / room))) / d;
    }
    /**
     * For example, 504 blocks gives (504 − 108)/792 = 0.5, times 0.86 is 0.43; under 108 gives 0.
     */
    private static float haze(double d) {
        // Fog amount, from 0 at 108 blocks up to 0.86 at 900.
        double near = 108;
        return (float) Mth.clamp((d - near) / (900.0 - near), 0, 1) * 0.86f;
    }

    /**
     * Set at the start of each onStage pass and read by every emitting helper; buf is non-null
     * only while a pass is filling it.
     */
    private static Matrix4f pose;
    private static float fogR, fogG, fogB;
    private static BufferBuilder buf;

    /**
     * Writes one textured quad with a single colour into buf, through pose.
     */
    private static void emit(double x0, double y0, double z0, double x1, double y1, double z1,
                             double x2, double y2, double z2, double x3, double y3, double z3,
                             float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3,
                             float r, float g, float b, float a) {
        buf.addVertex(pose, (float) x0, (float) y0, (float) z0).setUv(u0, v0).setColor(r, g, b, a);
        buf.addVertex(pose, (float) x1, (float) y1, (float) z1).setUv(u1, v1).setColor(r, g, b, a);
        buf.addVertex(pose, (float) x2, (float) y2, (float) z2).setUv(u2, v2).setColor(r, g, b, a);
        buf.addVertex(pose, (float) x3, (float) y3, (float) z3).setUv(u3, v3).setColor(r, g, b, a);
    }

    // Emits a mesh's quads of one tile, scaled by s and fogged by f; with cells, each quad fades
    // by its chunk cell.
    private static void emitMesh(Mesh m, int tile, Vec3 cam, double s, float f, boolean cells) {
        // Adding CX − cam.x turns mesh-local x into camera-relative x; s then shrinks everything
        // toward the camera by one factor.
        double ox = CX - cam.x, oz = CZ - cam.z;
        float mean = TILE_MEAN[tile];
        // The fog target is divided by the tile's mean brightness, so after the texture multiplies
        // it the fogged colour lands near the fog colour. For example, fog red 0.3 on the 0.30
        // facade gives a target of 1.0.
        float hr = fogR / mean, hg = fogG / mean, hb = fogB / mean;
        for (int i = 0; i < m.n; i++) {
            if (m.tex[i] != tile) continue;
            // Without cells, for example on the needle, quads are fully opaque.
            float alpha = cells ? m.shown[m.cell[i]] : 1;
            if (alpha <= 0.01f) continue;
            // o and u index this quad's positions and UVs; c is its packed colour.
            int o = i * 12, u = i * 8, c = m.rgb[i];
            float k = m.glow[i] ? f * 0.5f : f;  // lit quads take half the fog
            float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
            // For example, colour 0x5A5148 gives red 90/255 ≈ 0.35, blended toward hr by k.
            emit((m.pos[o] + ox) * s, (m.pos[o + 1] - cam.y) * s, (m.pos[o + 2] + oz) * s,
                    (m.pos[o + 3] + ox) * s, (m.pos[o + 4] - cam.y) * s, (m.pos[o + 5] + oz) * s,
                    (m.pos[o + 6] + ox) * s, (m.pos[o + 7] - cam.y) * s, (m.pos[o + 8] + oz) * s,
                    (m.pos[o + 9] + ox) * s, (m.pos[o + 10] - cam.y) * s, (m.pos[o + 11] + oz) * s,
                    m.uv[u], m.uv[u + 1], m.uv[u + 2], m.uv[u + 3], m.uv[u + 4], m.uv[u + 5], m.uv[u + 6], m.uv[u + 7],
                    clamp1(r + (hr - r) * k), clamp1(g + (hg - g) * k), clamp1(b + (hb - b) * k), alpha);
        }
    }

    /**
     * Only the upper bound is clamped, because fog targets divided by a small tile mean can go
     * above 1.
     */
    private static float clamp1(float v) {
        return v > 1f ? 1f : v;
    }

    /**
     * Handles two stages: AFTER_ENTITIES draws the opaque far field, and the LateGlow stage draws
     * additive glows and veils. Both passes return early outside the realm's level, during shadow
     * passes, or more than VIEW from the centre.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // solid and late pick which of the two passes runs below.
        boolean solid = event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES;
        boolean late = event.getStage() == LateGlow.stage();
        if (!solid && !late) return;
        if (mc.level == null || !QuantumRealm.isLevel(mc.level)) return;
        // Skip shader-pack shadow passes.
        if (ShaderCompat.shadowPass()) return;
        // Horizontal distance from the centre decides whether anything is drawn and whether the
        // fleet is shown.
        Vec3 cam = event.getCamera().getPosition();
        double dc = Math.hypot(cam.x - CX, cam.z - CZ);
        if (dc > VIEW) return;
        // Partial tick added to game time, so motion is smooth between ticks.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        double time = mc.level.getGameTime() + partial;
        // The current fog colour, read by haze blending in every helper.
        float[] rgb = QuantumSky.fog();
        fogR = rgb[0]; fogG = rgb[1]; fogB = rgb[2];
        // squeeze reads far, so it must be set before anything is emitted.
        far = mc.gameRenderer.getDepthFar();
        // All emitted coordinates are camera-relative and pass through this pose.
        pose = LateGlow.basePose(event).last().pose();
        boolean low = LowPerf.on();
        boolean pack = ShaderCompat.shaderPackOn();

        // Depth test and write on, culling off so both sides of every quad draw whatever their
        // winding, and blending on for the cell fades.
        if (solid) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // prepare must run before the tile loop so that g.frame, g.sq and g.hz are current.
            prepare(mc, cam, low);  // per-group LOD and chunk-cell fades
            // Within 2024 blocks, ChronoFleet.at is called with each of the 34 FLEET rows before
            // ships reads them.
            boolean fleet = dc < 2024.0;
            if (fleet) for (int i = 0; i < 34; i++)
                ChronoFleet.at(i, time, FLEET[i]);
            // One batch per tile texture.
            for (int tile = 0; tile < TILES.length; tile++) {
                // One texture and one buffer per tile; every helper below emits only what belongs
                // to this tile.
                RenderSystem.setShaderTexture(0, TILES[tile]);
                RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
                buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                        DefaultVertexFormat.POSITION_TEX_COLOR);
                // Hidden groups have a null frame and are skipped.
                for (Group g : groups())
                    if (g.frame != null) emitMesh(g.frame, tile, cam, g.sq, g.hz, true);
                above(tile, cam, time, low);
                // The ground tile gets the dark ground ring and the white tile the light layer
                // over it.
                if (tile == T_WHITE || tile == T_GROUND) field(cam, tile == T_GROUND, low);
                // Hulls go on the hull tile, and centre and stern lights on the white tile.
                if (fleet && (tile == T_HULL || tile == T_WHITE)) ships(cam, time, low, pack, true, tile);
                MeshDraw.draw(buf);
            }
            // Restores culling and blending before the hologram, which draws through the game's
            // own buffer source.
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            hologram(event, mc, cam, time);
            // buf is cleared when the opaque pass finishes.
            buf = null;
            return;
        }

        // With a shader pack on, the glow pass draws nothing.
        if (pack) return;
        RenderSystem.enableBlend();
        // Additive blending with depth writes off, so glows add light and do not hide each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();  // solid city in front occludes ships behind it
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // Ship positions are refreshed again, since this pass runs at a different stage from the
        // opaque one.
        if (dc < 2024.0) {
            for (int i = 0; i < 34; i++)
                ChronoFleet.at(i, time, FLEET[i]);
            // With hulls false, ships draws only the glow discs, in this untextured buffer.
            ships(cam, time, low, false, false, -1);
        }
        barriers(event, cam, time, low);
        MeshDraw.draw(buf);
        buf = null;
        // Restores depth writes, culling and default blending.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    // Picks each group's LOD by horizontal distance and fades its chunk cells out where real
    // chunks are loaded near the camera. Runs once per frame, before any pass emits.
    private static void prepare(Minecraft mc, Vec3 cam, boolean low) {
        // loaded is the render distance in blocks, and (ccx, ccz) the camera's chunk.
        int rd = mc.options.getEffectiveRenderDistance();
        double loaded = rd * 16;
        int ccx = Mth.floor(cam.x) >> 4, ccz = Mth.floor(cam.z) >> 4;
        ClientChunkCache chunks = mc.level.getChunkSource();
        // Each group is reset to hidden, then given a mesh, fade state, squeeze and haze if any of
        // its cells still shows.
        for (Group g : groups()) {
            double d = Math.hypot(g.x - cam.x, g.z - cam.z);
            g.frame = null;
            // On low settings, groups narrower than 12 are dropped past 900 blocks.
            if (low && g.radius < 12 && d > 900) continue;  // small groups are dropped far away on low settings
            // For example, render distance 12 gives 192 + radius 50 + 96 = 338, so near is 700 on
            // normal settings.
            double near = Math.max(low ? 350 : 700, loaded + g.radius + 96);
            // LOD 0 inside near, LOD 1 up to 1700 (900 on low), LOD 2 beyond.
            int lod = d < near ? 0 : d < (low ? 900 : 1700) ? 1 : 2;
            Mesh m = mesh(g, lod);
            boolean any = false;
            // Only LOD 0 cells can hide; coarser meshes always want full alpha.
            for (int k = 0; k < m.nCells; k++) {
                int cx = ChunkPos.getX(m.cells[k]), cz = ChunkPos.getZ(m.cells[k]);
                int dx = cx - ccx, dz = cz - ccz;
                // A cell hides once its chunk is fully loaded inside the render distance.
                boolean real = lod == 0 && dx * dx + dz * dz <= (rd - 1) * (rd - 1)
                        && chunks.getChunk(cx, cz, ChunkStatus.FULL, false) != null;
                // A cell whose real chunk is loaded fades to 0, so the world's own blocks replace
                // it.
                float want = real ? 0 : 1;
                // Fade by at most 0.12 per frame, both ways.
                m.shown[k] = m.fresh ? want : m.shown[k] + Mth.clamp(want - m.shown[k], -0.12f, 0.12f);
                // For example, going from 1 to 0 takes 9 frames: 8 steps of 0.12 reach 0.04, and
                // the ninth reaches 0.
                any |= m.shown[k] > 0.01f;
            }
            // Each LOD mesh has its own shown array and fresh flag, so a mesh snaps only on its
            // first use.
            m.fresh = false;
            // A group whose cells are all hidden is not drawn.
            if (!any) continue;
            g.frame = m;
            // One squeeze factor for the whole group, measured half a radius nearer than its
            // origin and at least 1.
            g.sq = squeeze(Math.max(1, d - g.radius * 0.5));
            g.hz = haze(d);
        }
    }

    /**
     * The ground ring around the city, 548 to 1000 blocks out: dark ground, or with lights a
     * white layer just above it that fades with the haze.
     */
    private static void field(Vec3 cam, boolean lights, boolean low) {
        // Builds rings × segs quads of the annulus around (CX, CZ): 12 × 96 = 1152 on normal
        // settings and 6 × 48 = 288 on low.
        int rings = low ? 6 : 12;
        int segs = low ? 48 : 96;
        double rMin = 548, rMax = 1000;
        // y is camera-relative: 0.3 above G for ground and 0.9 for the light layer, so the lights
        // stay above the ground.
        double y = G + (lights ? 0.9 : 0.3) - cam.y;
        double[] vx = new double[4], vz = new double[4];
        // rA and rB are the inner and outer radii of this ring.
        for (int i = 0; i < rings; i++) {
            double rA = rMin + (rMax - rMin) * i / rings, rB = rMin + (rMax - rMin) * (i + 1) / rings;
            for (int s = 0; s < segs; s++) {
                double a0 = Math.PI * 2 * s / segs, a1 = Math.PI * 2 * (s + 1) / segs;
                vx[0] = CX + Math.cos(a0) * rA; vz[0] = CZ + Math.sin(a0) * rA;
                vx[1] = CX + Math.cos(a1) * rA; vz[1] = CZ + Math.sin(a1) * rA;
                vx[2] = CX + Math.cos(a1) * rB; vz[2] = CZ + Math.sin(a1) * rB;
                vx[3] = CX + Math.cos(a0) * rB; vz[3] = CZ + Math.sin(a0) * rB;
                // Haze uses the corner nearest the camera.
                double near = 1e9;
                for (int k = 0; k < 4; k++) near = Math.min(near, Math.hypot(vx[k] - cam.x, vz[k] - cam.z));
                float hz = haze(near);
                float r, g, b, al;
                // The light layer is white and loses up to 45% alpha with haze.
                if (lights) {
                    r = g = b = 1f;
                    al = 1f - hz * 0.45f;
                } else {
                    // Ground blends from a dark colour toward the fog colour as haze rises.
                    r = 0.05f + (fogR - 0.05f) * hz;
                    g = 0.052f + (fogG - 0.052f) * hz;
                    b = 0.062f + (fogB - 0.062f) * hz;
                    al = 1f;
                }
                for (int k = 0; k < 4; k++) {
                    double vrx = vx[k] - cam.x, vrz = vz[k] - cam.z;
                    // Each vertex is squeezed by its own 3D distance, so the far edge of the
                    // annulus is pulled in more than the near edge.
                    double sq = squeeze(Math.max(1, Math.sqrt(vrx * vrx + vrz * vrz + y * y)));
                    // UVs repeat every 256 blocks of world x and z.
                    buf.addVertex(pose, (float) (vrx * sq), (float) (y * sq), (float) (vrz * sq))
                            .setUv((float) (vx[k] / 256.0), (float) (vz[k] / 256.0))
                            .setColor(r, g, b, al);
                }
            }
        }
    }

    // ---- above the clouds ------------------------------------------------
    // A tapering needle over the site centre, built once, and the two tilted rings around it.
    private static Mesh needle;
    /**
     * Builds the needle mesh once, emits it for the current tile, and on hull and roof passes
     * draws the two sky rings around the centre.
     */
    private static void above(int tile, Vec3 cam, double time, boolean low) {
        if (needle == null) {
            Mesh m = new Mesh();
            // The needle runs from y 255 to 640 in 10 stacked frustums at mesh-local (0, 0), which
            // is the site centre.
            int top = 640, base = 255, tube = 10;
            for (int i = 0; i < tube; i++) {
                double t0 = i / (double) tube, t1 = (i + 1) / (double) tube;
                // Radius tapers from 9.6 at the base to 0.6 at the tip.
                double s0 = 9 * Math.pow(1 - t0, 1.4) + 0.6, s1 = 9 * Math.pow(1 - t1, 1.4) + 0.6;
                // Frustums 1, 5 and 9 get a lit band.
                frustum(m, 0, 0, base + (top - base) * t0, base + (top - base) * t1, s0, s1, 8,
                        Math.PI / 8, 0x5A5148, i % 4 == 1 ? 0xFFC46A : 0, false, true);
            }
            for (double by : new double[] { 300, 352, 420 }) {  // three lit collars
                // For example, the collar at 300 has t ≈ 0.117 and needle radius ≈ 8.16, widened
                // by 5(1 − t) to about 12.6.
                double t = (by - base) / (top - base), s = 9 * Math.pow(1 - t, 1.4) + 0.6;
                frustum(m, 0, 0, by - 2.5, by + 2.5, s + 5 * (1 - t), s + 5 * (1 - t), 12, 0,
                        0x24272D, 0xFFC46A, true, true);
            }
            // Cached for all later frames.
            needle = m;
        }
        double d = Math.hypot(CX - cam.x, CZ - cam.z);
        // Distance for squeeze counts only height below 300; a camera above 300 uses horizontal
        // distance alone.
        double sq = squeeze(Math.max(1, Math.sqrt(d * d + Math.pow(Math.max(0, 300 - cam.y), 2))));
        // No cell fades on the needle.
        emitMesh(needle, tile, cam, sq, haze(d), false);
        if (tile == T_HULL || tile == T_ROOF) {
        int seg = low ? 40 : 96;
        // Each SKY_RINGS row gives height, radius, half-thickness and two tilts.
        for (int q = 0; q < SKY_RINGS.length; q++) {
            double[] k = SKY_RINGS[q];
            double cx1 = Math.cos(k[3]), sx1 = Math.sin(k[3]), cz1 = Math.cos(k[4]), sz1 = Math.sin(k[4]);
            // The texture steps along every 9 (first ring) or 13 (second ring) ticks.
            int run = (int) Math.floor(time / (q == 0 ? 9.0 : 13.0));
            // reach is the distance from the camera to the nearest point of the ring: horizontal
            // gap past the radius, clamped at 0, together with the height difference.
            double dxo = d - k[1], ry = k[0];
            double reach = Math.sqrt(Math.pow(Math.max(0, dxo), 2) + Math.pow(ry - cam.y, 2));
            double sqo = squeeze(Math.max(1, reach));
            double[][] pr = new double[4][3];
            double[][] pn = new double[4][3];
            // seg + 1 steps, so the last angle, 2π, closes the loop; pr holds the previous angle's
            // four corners and pn this one's.
            for (int i = 0; i <= seg; i++) {
                double a = Math.PI * 2 * i / seg;
                for (int c = 0; c < 4; c++) {
                    // Corners of the cross-section: c0 outer low, c1 outer high, c2 inner high, c3
                    // inner low. For example, the first ring is 6 wide and 9.6 tall.
                    double rr = k[1] + (c < 2 ? k[2] : -k[2]), yy = k[2] * (c == 1 || c == 2 ? 1.6 : -1.6);
                    double x = Math.cos(a) * rr, z = Math.sin(a) * rr;
                    // Rotates each corner about z by the second tilt, then about x by the first.
                    double y1 = x * cz1 - yy * sz1, w1 = x * sz1 + yy * cz1;
                    double z1 = z * cx1 - w1 * sx1, y2 = z * sx1 + w1 * cx1;
                    // Translated to the site centre at the ring's height, then made
                    // camera-relative.
                    pn[c][0] = CX + y1 - cam.x; pn[c][1] = ry + y2 - cam.y; pn[c][2] = CZ + z1 - cam.z;
                }
                if (i > 0) {
                    double mx = (pr[0][0] + pn[0][0]) * 0.5, my = (pr[0][1] + pn[0][1]) * 0.5,
                            mz = (pr[0][2] + pn[0][2]) * 0.5;
                    double sc = sqo;
                    // Haze is taken from the horizontal distance to this segment.
                    float hz = haze(Math.hypot(mx, mz));
                    float mean = TILE_MEAN[tile];
                    for (int c = 0; c < 4; c++) {
                        int e = (c + 1) & 3;
                        // Face c joins corner c to corner e. Faces 0 and 2, the outer and inner
                        // walls, go on the hull tile; faces 1 and 3, top and bottom, go on the
                        // roof tile.
                        boolean face = c == 0 || c == 2, want = tile == T_HULL;
                        if (face != want) continue;  // faces on the hull tile, edges on the roof tile
                        // Shades: outer 1, inner 0.8, top 0.9, bottom 0.55.
                        float sh = !face ? (c == 1 ? 0.9f : 0.55f) : (c == 0 ? 1f : 0.8f);
                        float r = sh * 1.05f, g = sh * 0.9f, b = sh * 0.74f;
                        // Blends toward the tile-adjusted fog colour at 70% of the haze.
                        r += (fogR / mean - r) * hz * 0.7f;
                        g += (fogG / mean - g) * hz * 0.7f;
                        b += (fogB / mean - b) * hz * 0.7f;
                        double f0 = i - 1, f1 = i;
                        // For example, at time 900 the first ring has run 100, shifting U by 2.0.
                        float u0 = (float) (f0 * 0.75) + run * 0.02f, u1 = (float) (f1 * 0.75) + run * 0.02f;
                        emit(pr[c][0] * sc, pr[c][1] * sc, pr[c][2] * sc, pn[c][0] * sc, pn[c][1] * sc, pn[c][2] * sc,
                                pn[e][0] * sc, pn[e][1] * sc, pn[e][2] * sc, pr[e][0] * sc, pr[e][1] * sc, pr[e][2] * sc,
                                u0, 1, u1, 1, u1, 0, u0, 0, clamp1(r), clamp1(g), clamp1(b), 1);
                    }
                }
                // The arrays are swapped, so this angle's corners become the next step's previous
                // ones without allocating.
                double[][] t = pr; pr = pn; pn = t;
            }
        }
        }
    }

    // ---- starships ---------------------------------------------------------

    private static final double[][] FLEET = new double[34][5];
    /**
     * Scratch for the four corners of one arm face, filled by arm and read straight back by ships.
     */
    private static final double[] SCR = new double[3 * 4];  // ship-loop vertex scratch

    /** Ship glows in the additive pass; hulls, arms and beams on the hull tile; lights on the white tile. */
    private static void ships(Vec3 cam, double time, boolean low, boolean pack, boolean hulls, int tile) {
        // Draws in three modes: glow discs when hulls is false, lights on the white tile, or arms
        // and beams on the hull tile. Each ship reads position from p[0..2], heading from p[3] and
        // roll from p[4].
        float mean = TILE_MEAN[T_HULL];
        for (int s = 0; s < 34; s++) {
            double[] p = FLEET[s];
            // Camera-relative offset to the ship; d is its 3D distance.
            double dx = p[0] - cam.x, dy = p[1] - cam.y, dz = p[2] - cam.z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double sc0 = ChronoFleet.scale(s);
            // For example, a ship of scale 3 is drawn out to 1600 blocks.
            if (d > SHIP_VIEW * (sc0 > 2 ? 1.6 : 1)) continue;  // large ships are seen further
            // One squeeze factor and one haze per ship.
            double sq = squeeze(d);
            float hz = haze(d);
            // Basis: forward from the heading p[3]; right and up rolled by p[4].
            double fx = Math.cos(p[3]), fz = Math.sin(p[3]);
            // With roll 0, right is (−fz, 0, fx) and up is (0, 1, 0); roll turns both about the
            // forward axis.
            double cb = Math.cos(p[4]), sb = Math.sin(p[4]);
            double rx = -fz * cb, ry = sb, rz = fx * cb;
            double ux = fz * sb, uy = cb, uz = -fx * sb;
            // L scales every hull dimension with the ship.
            double L = 4.5 * sc0;
            if (!hulls) {
                // glo pulses between 0.70 and 1.00, and s × 1.7 puts each ship at a different
                // phase.
                double glo = 0.85 + 0.15 * Math.sin(time * 0.21 + s * 1.7);
                // An outer bluish disc 1.1L wide, fading with haze.
                glow(dx * sq, dy * sq, dz * sq, L * 1.1 * sq, 0.3f, 0.65f, 1f, (float) (0.40 * glo) * (1 - hz));
                // An inner brighter disc half as wide, fading less with haze.
                glow(dx * sq, dy * sq, dz * sq, L * 0.5 * sq, 0.8f, 0.95f, 1f, (float) (0.9 * glo) * (1 - hz * 0.6f));
                continue;
            }
            if (tile == T_WHITE) {
                // A small lit octahedron at the ship's centre.
                double R = 1.5 * sc0 * (pack ? 1.25 : 1);
                // Under a shader pack the octahedron is 25% larger and its red is higher.
                float gb = pack ? 0.75f : 0.6f;
                // One triangle per sign octant, written as a quad with the last corner repeated.
                for (int oct = 0; oct < 8; oct++) {
                    double sx = (oct & 1) == 0 ? 1 : -1, sy = (oct & 2) == 0 ? 1 : -1, sz = (oct & 4) == 0 ? 1 : -1;
                    // The forward tip has no vertical part, since forward is horizontal.
                    double ax = dx + fx * R * sx, ay = dy, az = dz + fz * R * sx;
                    double bx = dx + rx * R * sz, by = dy + ry * R * sz, bz = dz + rz * R * sz;
                    double cxx = dx + ux * R * sy, cyy = dy + uy * R * sy, czz = dz + uz * R * sy;
                    emit(ax * sq, ay * sq, az * sq, bx * sq, by * sq, bz * sq,
                            cxx * sq, cyy * sq, czz * sq, cxx * sq, cyy * sq, czz * sq,
                            0, 0, 1, 0, 1, 1, 0, 1,
                            gb + (fogR - gb) * hz * 0.5f, 0.92f + (fogG - 0.92f) * hz * 0.5f,
                            1f + (fogB - 1f) * hz * 0.5f, 1f);
                }
                // Two small squares 3L behind and 1.3L up, 0.35 scale to each side, each 0.6 scale
                // wide.
                for (int side = -1; side <= 1; side += 2) {  // two orange lights at the stern
                    double ex = dx + fx * -3.0 * L + rx * side * 0.35 * sc0 + ux * 1.3 * L;
                    double ey = dy + ry * side * 0.35 * sc0 + uy * 1.3 * L;
                    double ez = dz + fz * -3.0 * L + rz * side * 0.35 * sc0 + uz * 1.3 * L;
                    // gs is the half-size of each stern light.
                    double gs = 0.3 * sc0;
                    emit((ex - rx * gs - ux * gs) * sq, (ey - ry * gs - uy * gs) * sq, (ez - rz * gs - uz * gs) * sq,
                            (ex + rx * gs - ux * gs) * sq, (ey + ry * gs - uy * gs) * sq, (ez + rz * gs - uz * gs) * sq,
                            (ex + rx * gs + ux * gs) * sq, (ey + ry * gs + uy * gs) * sq, (ez + rz * gs + uz * gs) * sq,
                            (ex - rx * gs + ux * gs) * sq, (ey - ry * gs + uy * gs) * sq, (ez - rz * gs + uz * gs) * sq,
                            0, 0, 1, 0, 1, 1, 0, 1, 1f, 0.72f, 0.3f, 1f);
                }
                // The white pass ends here for this ship.
                continue;
            }
            // Two curved arms, one per side, as box sections along t; more sections up close.
            int seg = low ? 4 : d < 160 ? 10 : d < 420 ? 6 : 3;
            // Arms run from t = 0 to 1 in seg box sections per side: 10 under 160 blocks, 6 under
            // 420, 3 beyond and 4 on low settings.
            for (int side = -1; side <= 1; side += 2) {
                for (int k = 0; k < seg; k++) {
                    // U spans 4 repeats along each arm.
                    float u0 = k * 4.0f / seg, u1 = (k + 1) * 4.0f / seg;
                    for (int face = 0; face < 4; face++) {
                        // corner offsets across (r) and along (f) the arm
                        int ar = face == 0 || face == 3 ? 1 : -1, af = face == 0 || face == 1 ? -1 : 1;
                        // ar, af and br, bf choose the two across and along corners of each face's
                        // edges.
                        int br = face == 0 || face == 1 ? 1 : -1, bf = face == 0 || face == 3 ? 1 : -1;
                        double[] p2 = SCR;
                        // Corners go a-side at k and k+1, then b-side at k+1 and k, around the
                        // face.
                        arm(p2, 0, k / (double) seg, side, ar, af, L, sc0, dx, dy, dz, fx, fz, rx, ry, rz, ux, uy, uz, sq);
                        arm(p2, 3, (k + 1) / (double) seg, side, ar, af, L, sc0, dx, dy, dz, fx, fz, rx, ry, rz, ux, uy, uz, sq);
                        arm(p2, 6, (k + 1) / (double) seg, side, br, bf, L, sc0, dx, dy, dz, fx, fz, rx, ry, rz, ux, uy, uz, sq);
                        arm(p2, 9, k / (double) seg, side, br, bf, L, sc0, dx, dy, dz, fx, fz, rx, ry, rz, ux, uy, uz, sq);
                        // Face 2 is the inner face, faces 1 and 3 the edges, and face 0 the outer
                        // face.
                        boolean inner = face == 2, edge = face == 1 || face == 3;
                        // For example, with 10 sections the first outer face is 0.75 + 0.45 × 0.95
                        // ≈ 1.18, and the outer face darkens toward the tip.
                        float sh = face == 0 ? 0.75f + 0.45f * (1 - (k + 0.5f) / seg) : (edge ? 1f : 0.85f);
                        // The inner face gets a bluish tint above 1, later capped by clamp1.
                        float r = inner ? 0.75f : sh, g = inner ? 1.1f : sh, b = inner ? 1.5f : sh * 1.05f;
                        // Edges sample the 0.78..0.98 strip of the hull texture and faces sample
                        // 0..0.75.
                        float v0 = edge ? 0.78f : 0f, v1 = edge ? 0.98f : 0.75f;
                        // Coordinates are already squeezed by arm, so they are passed without
                        // scaling.
                        emit(p2[0], p2[1], p2[2], p2[3], p2[4], p2[5], p2[6], p2[7], p2[8], p2[9], p2[10], p2[11],
                                u0, v0, u1, v0, u1, v1, u0, v1,
                                clamp1(r + (fogR / mean - r) * hz), clamp1(g + (fogG / mean - g) * hz),
                                clamp1(b + (fogB / mean - b) * hz), 1f);
                    }
                }
            }
            // A spine along the hull and two side beams.
            beam(dx, dy, dz, fx, fz, rx, ry, rz, ux, uy, uz, sq, hz,
                    1.2 * L, 0, 0.98 * L, -3.0 * L, 0, 1.3 * L, 0.85 * sc0, 0.55 * sc0);
            // Side beams run from 0.35L to 1.5L out on each side, tapering back.
            beam(dx, dy, dz, fx, fz, rx, ry, rz, ux, uy, uz, sq, hz,
                    -0.2 * L, 0.35 * L, 1.0 * L, -2.4 * L, 1.5 * L, 0.85 * L, 0.7 * sc0, 0.22 * sc0);
            beam(dx, dy, dz, fx, fz, rx, ry, rz, ux, uy, uz, sq, hz,
                    -0.2 * L, -0.35 * L, 1.0 * L, -2.4 * L, -1.5 * L, 0.85 * L, 0.7 * sc0, 0.22 * sc0);
        }
    }

    /** Angle of an arm around the ship's forward axis at t in [0, 1]. */
    static double armAngle(double t) {
        // For example, t = 0 gives 0.3 rad and t = 1 gives 2.8 rad.
        return 0.3 + 2.5 * t;
    }

    /**
     * Writes one arm corner, scaled by sq, to p[o..o+2]. The corner lies R out from the forward
     * axis at angle armAngle(t), moved by sr and sf half-widths.
     */
    private static void arm(double[] p, int o, double t, int side, int sr, int sf,
                            double R, double sc0, double px, double py, double pz,
                            double fx, double fz, double rx, double ry, double rz,
                            double ux, double uy, double uz, double sq) {
        // th is the arm angle at t.
        double th = armAngle(t);
        // wingHalf shrinks from 1.62 to 0.12 times the scale along the arm, and wingThick from
        // 2.65 to 0.25.
        double wingHalf = (1.5 * Math.pow(1 - t, 0.8) + 0.12) * sc0;
        double wingThick = (2.4 * (1 - t) + 0.25) * sc0;
        // starboard is distance from the axis, bulging 12% at mid-arm; forward slides from −0.35R
        // to 1.15R.
        double starboard = R * (1 + 0.12 * Math.sin(Math.PI * t)) + sr * wingHalf * 0.5;
        double forward = R * (-0.35 + 1.5 * Math.pow(t, 1.7)) + sf * wingThick * 0.5;
        // Sine and cosine swap roles, so small th points up and th near π/2 points sideways toward
        // side. For example, t = 1 gives about (0.34 side, −0.94 up).
        double cosTheta = side * Math.sin(th), sinTheta = Math.cos(th);
        p[o] = (px + fx * forward + (rx * cosTheta + ux * sinTheta) * starboard) * sq;
        p[o + 1] = (py + (ry * cosTheta + uy * sinTheta) * starboard) * sq;
        p[o + 2] = (pz + fz * forward + (rz * cosTheta + uz * sinTheta) * starboard) * sq;
    }

    /** A tapering box from one offset to another; the far end is a fifth of the near end's size.
     *  Offsets are in hull-local units (f fwd, r stbd, u up) of the ship's own basis. */
    private static void beam(
            double px, double py, double pz,
            double fx, double fz,
            double rx, double ry, double rz,
            double ux, double uy, double uz,
            double sq, float hz,
            double f0, double r0, double u0,
            double f1, double r1, double u1,
            double halfW, double halfH) {
        // a and b are the beam's ends in camera-relative space, from hull-local offsets along the
        // ship basis.
        double ax = px + fx * f0 + rx * r0 + ux * u0, ay = py + ry * r0 + uy * u0,
                az = pz + fz * f0 + rz * r0 + uz * u0;
        double bx = px + fx * f1 + rx * r1 + ux * u1, by = py + ry * r1 + uy * u1,
                bz = pz + fz * f1 + rz * r1 + uz * u1;
        // A beam with no sideways change, like the spine, is widened along right; side beams are
        // widened along forward instead.
        boolean keel = Math.abs(r1 - r0) < 1e-6;
        double wx = keel ? rx * halfW : fx * halfW, wy = keel ? ry * halfW : 0,
                wz = keel ? rz * halfW : fz * halfW;
        // Height always runs along up.
        double hx = ux * halfH, hy = uy * halfH, hz2 = uz * halfH;
        float mean = TILE_MEAN[T_HULL];
        // U repeats once per 4 half-widths of length. For example, the spine gives about 4.21L /
        // 3.4 × 4.5 ≈ 5.57 repeats.
        float len = (float) (Math.sqrt(Math.pow(f1 - f0, 2) + Math.pow(r1 - r0, 2) + Math.pow(u1 - u0, 2))
                / (4.0 * halfW));
        for (int f = 0; f < 4; f++) {
            // Sign pairs pick the two cross-section corners of face f, in turn around the box.
            int s0w = (f == 0 || f == 3) ? -1 : 1, s0h = (f == 0 || f == 1) ? 1 : -1;
            int s1w = (f == 0 || f == 1) ? 1 : -1, s1h = (f == 1 || f == 2) ? -1 : 1;
            double e0x = wx * s0w + hx * s0h, e0y = wy * s0w + hy * s0h, e0z = wz * s0w + hz2 * s0h;
            double e1x = wx * s1w + hx * s1h, e1y = wy * s1w + hy * s1h, e1z = wz * s1w + hz2 * s1h;
            // Shades: top 1.15, bottom 0.6, sides 0.85.
            float sh = f == 0 ? 1.15f : (f == 2 ? 0.6f : 0.85f);
            // Top and bottom use V 0..0.75; sides use 0.78..0.98.
            float v0 = (f == 0 || f == 2) ? 0 : 0.78f, v1 = (f == 0 || f == 2) ? 0.75f : 0.98f;
            // The far end's corners are scaled by 0.2, so the box tapers to a fifth.
            emit((ax + e0x) * sq, (ay + e0y) * sq, (az + e0z) * sq,
                    (ax + e1x) * sq, (ay + e1y) * sq, (az + e1z) * sq,
                    (bx + e1x * 0.2) * sq, (by + e1y * 0.2) * sq, (bz + e1z * 0.2) * sq,
                    (bx + e0x * 0.2) * sq, (by + e0y * 0.2) * sq, (bz + e0z * 0.2) * sq,
                    0, v0, 0, v1, len, v1, len, v0,
                    clamp1(sh + (fogR / mean - sh) * hz), clamp1(sh + (fogG / mean - sh) * hz),
                    clamp1(sh * 1.05f + (fogB / mean - sh * 1.05f) * hz), 1f);
        }
    }

    // A camera-facing disc, opaque at the centre and fading to the rim.
    private static void glow(double x, double y, double z, double r, float cr, float cg, float cb, float a) {
        // Discs at the camera, or nearly transparent ones, add nothing.
        double d = Math.sqrt(x * x + y * y + z * z);
        if (d < 0.001 || a <= 0.01f) return;
        double vx = x / d, vy = y / d, vz = z / d;
        // s is the horizontal unit vector perpendicular to the view direction.
        double sx = -vz, sz2 = vx, sl = Math.sqrt(sx * sx + sz2 * sz2);
        // If the view is nearly vertical, s falls back to x.
        if (sl < 1e-4) { sx = 1; sz2 = 0; sl = 1; }
        sx /= sl; sz2 /= sl;
        // t is v × s, so s and t span the plane facing the camera.
        double tx = vy * sz2, ty = vz * sx - vx * sz2, tz = -vy * sx;
        // Ten wedges, each written as a quad of centre, rim, rim, centre; alpha goes from a at the
        // centre to 0 at the rim.
        int segs = 10;
        for (int i = 0; i < segs; i++) {
            double b0 = Math.PI * 2 * i / segs, b1 = Math.PI * 2 * (i + 1) / segs;
            double c0 = Math.cos(b0) * r, s0 = Math.sin(b0) * r;
            double c1 = Math.cos(b1) * r, s1 = Math.sin(b1) * r;
            buf.addVertex(pose, (float) x, (float) y, (float) z).setColor(cr, cg, cb, a);
            buf.addVertex(pose, (float) (x + sx * c0 + tx * s0), (float) (y + ty * s0),
                    (float) (z + sz2 * c0 + tz * s0)).setColor(cr, cg, cb, 0);
            buf.addVertex(pose, (float) (x + sx * c1 + tx * s1), (float) (y + ty * s1),
                    (float) (z + sz2 * c1 + tz * s1)).setColor(cr, cg, cb, 0);
            buf.addVertex(pose, (float) x, (float) y, (float) z).setColor(cr, cg, cb, a);
        }
    }

    // ---- energy shields ---------------------------------------------------

    private static double wave(double a, double b, double time) {
        // A sine in a, with its phase bent by a slower sine in b and moved along by time.
        return Math.sin(a * 0.9 + Math.sin(b * 0.35 + time * 0.05) * 2.2 + time * 0.03);
    }

    private static void barriers(RenderLevelStageEvent event, Vec3 cam, double time, boolean low) {
        // Within 200 blocks a barrier is fully visible; it fades to 0 at 260.
        double FADE = BARRIER_VIEW, REACH = 60;
        // Each entry holds start x, z, end x, z, bottom y and top y.
        for (double[] q : ChronopolisSite.barriers()) {
            double mx = (q[0] + q[2]) * 0.5, mz = (q[1] + q[3]) * 0.5;
            double d = Math.hypot(mx - cam.x, mz - cam.z);
            if (d > FADE) continue;
            // For example, d = 230 gives (260 − 230)/60 = 0.5.
            float a = (float) Mth.clamp((FADE - d) / REACH, 0, 1);
            double lx = q[2] - q[0], lz = q[3] - q[1], len = Math.hypot(lx, lz);
            double h = q[5] - q[4];
            // Grid cells are 1.5 blocks (4 on low), with at least 2 each way. For example, a wall
            // 30 long and 12 high gives 20 × 8, or 7 × 3 on low.
            int nu = Math.max(2, (int) (len / (low ? 4 : 1.5))), nv = Math.max(2, (int) (h / (low ? 4 : 1.5)));
            for (int i = 0; i < nu; i++) for (int j = 0; j < nv; j++) {
                double u0 = i / (double) nu, u1 = (i + 1) / (double) nu;
                double v0 = j / (double) nv, v1 = (j + 1) / (double) nv;
                // Each corner has its own veil alpha, so the bright lines shade smoothly across
                // cells.
                float a00 = veil(u0 * len, v0 * h, time, low), a10 = veil(u1 * len, v0 * h, time, low);
                float a11 = veil(u1 * len, v1 * h, time, low), a01 = veil(u0 * len, v1 * h, time, low);
                // Corners are camera-relative and not squeezed, since barriers are within 260
                // blocks.
                double x0 = q[0] + lx * u0 - cam.x, z0 = q[1] + lz * u0 - cam.z;
                double x1 = q[0] + lx * u1 - cam.x, z1 = q[1] + lz * u1 - cam.z;
                double y0 = q[4] + h * v0 - cam.y, y1 = q[4] + h * v1 - cam.y;
                // Every vertex's alpha is its veil times the distance fade.
                buf.addVertex(pose, (float) x0, (float) y0, (float) z0).setColor(0.4f, 0.7f, 1f, a00 * a);
                buf.addVertex(pose, (float) x1, (float) y0, (float) z1).setColor(0.4f, 0.7f, 1f, a10 * a);
                buf.addVertex(pose, (float) x1, (float) y1, (float) z1).setColor(0.4f, 0.7f, 1f, a11 * a);
                buf.addVertex(pose, (float) x0, (float) y1, (float) z0).setColor(0.4f, 0.7f, 1f, a01 * a);
            }
        }

        // Hemisphere shield around the throne, drawn within 90 blocks.
        double[] t = ChronopolisSite.throneShield();
        // t holds the centre x, y, z and the radius.
        double dt = Math.sqrt(Math.pow(t[0] - cam.x, 2) + Math.pow(t[1] - cam.y, 2) + Math.pow(t[2] - cam.z, 2));
        if (dt < 90.0) {
            // na columns around by nb rows from the horizon to the top.
            int na = low ? 12 : 28, nb = low ? 5 : 10;
            for (int i = 0; i < na; i++) for (int j = 0; j < nb; j++) {
                double a0 = Math.PI * 2 * i / na, a1 = Math.PI * 2 * (i + 1) / na;
                // b runs from 0 to π/2, so only the upper half is drawn.
                double b0 = Math.PI * j / 2 / nb, b1 = Math.PI * (j + 1) / 2 / nb;
                // Four single-vertex calls per cell, in order around it, make one quad.
                dome(t, cam, a0, b0, time, low);
                dome(t, cam, a1, b0, time, low);
                dome(t, cam, a1, b1, time, low);
                dome(t, cam, a0, b1, time, low);
            }
        }
    }

    /** Procedural two-wave veil alpha at (along meters, up meters). */
    private static float veil(double along, double up, double time, boolean low) {
        // On low settings, a flat alpha with no wave work.
        if (low) return 0.12f;
        // High powers leave only the peaks of |sin|, so p is near 0 almost everywhere and forms
        // thin bright lines. For example, |wave| 0.9 gives 0.9^14 ≈ 0.23.
        double p = Math.pow(Math.abs(wave(along, up, time)), 14) + Math.pow(Math.abs(wave(up * 0.8, along * 1.1, -time * 1.3)), 18);
        // Alpha stays between 0.07 and 0.57.
        return (float) (0.07 + 0.50 * Math.min(1, p));
    }

    /**
     * Adds one vertex on the shield hemisphere at angle a around and b up from the horizon.
     */
    private static void dome(double[] t, Vec3 cam, double a, double b, double time, boolean low) {
        double r = t[3];
        double x = t[0] + Math.cos(a) * Math.cos(b) * r - cam.x;
        double y = t[1] + Math.sin(b) * r - cam.y;
        double z = t[2] + Math.sin(a) * Math.cos(b) * r - cam.z;
        // The veil is sampled at arc lengths a·r and b·r, so the pattern keeps its scale on larger
        // shields; alpha is 80% of the veil.
        buf.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(0.4f, 0.7f, 1f, veil(a * r, b * r, time, low) * 0.8f);
    }

    // ---- hologram ---------------------------------------------------------

    private static void hologram(RenderLevelStageEvent event, Minecraft mc, Vec3 cam, double time) {
        // h holds the block x, y, z and a value handed on to ConquerorHologram.render.
        int[] h = ChronopolisSite.hologram();
        // Offsets to the centre of the block in x and z.
        double dx = h[0] + 0.5 - cam.x, dy = h[1] - cam.y, dz = h[2] + 0.5 - cam.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d > HOLO_VIEW) return;
        double sq = squeeze(d);  // pulled in like the rest of the far field
        PoseStack p = LateGlow.basePose(event);
        // Moved to the squeezed position and scaled by the same factor, so its apparent size
        // matches its unsqueezed distance.
        p.translate(dx * sq, dy * sq, dz * sq);
        p.scale((float) sq, (float) sq, (float) sq);
        MultiBufferSource.BufferSource bufs = mc.renderBuffers().bufferSource();
        // Full strength up to 1300 blocks, fading to 0 at 1500.
        float fade = (float) Mth.clamp((HOLO_VIEW - d) / 200.0, 0, 1);
        ConquerorHologram.render(p, bufs, h[3], 0, (float) time, 1, fade);
        // The batch is flushed straight away, so the hologram draws in this pass.
        bufs.endBatch();
    }
}
