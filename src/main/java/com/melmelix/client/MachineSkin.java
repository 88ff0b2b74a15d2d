package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared skin for the machine models: one tiling texture projected onto every face, with
 * rectangular faces optionally split into a shaded chamfer rim around a flat inner face, and an
 * optional darkening gradient towards the floor.
 */
public final class MachineSkin {
    /**
     * Holds only static helpers; there is never an instance.
     */
    private MachineSkin() {}

    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/misc/machine_skin.png");

    /** Texture units per model unit: the texture repeats every four units. */
    private static final float UV = 0.25F;
    /**
     * Default chamfer width, one sixteenth of a model unit; replaced for a while through
     * bevelWidth.
     */
    private static final float BEVEL = 0.0625F;
    /**
     * Edges shorter than this get no chamfer, so small faces stay a single flat quad.
     */
    private static final float MIN_SIDE = 0.1F;
    /**
     * Fixed light direction used to shade chamfer strips; it is not unit length, so shading
     * divides by LLEN.
     */
    private static final float LX = -0.3F;
    private static final float LY = 1.0F;
    private static final float LZ = 0.45F;
    private static final float LLEN = (float) Math.sqrt(LX * LX + LY * LY + LZ * LZ);

    /** Y of the floor for the darkening gradient near the ground; NaN disables it. */
    private static float floorY = Float.NaN;

    /** Sets the floor height and returns the previous value to restore. */
    public static float floor(float worldY) {
        float old = floorY;
        floorY = worldY;
        return old;
    }

    /**
     * Scratch corner buffers shared by every face() call, so face() is neither reentrant nor safe
     * across threads.
     */
    private static final float[] Q = new float[12];
    private static final float[] IN = new float[12];

    public static final int NONE = 0;
    /** Chamfer every edge of a rectangular face. */
    public static final int ALL = 1;
    /** Chamfer only the edges of a rectangular face that run roughly horizontal. */
    public static final int LEVEL = 2;

    private static float bevelW = BEVEL;

    /** Sets the chamfer width. Returns the old value to restore. */
    public static float bevelWidth(float width) {
        float old = bevelW;
        bevelW = width;
        return old;
    }

    /**
     * Not used by the code shown here.
     */
    private static final float LIFT = 0.35F;

    /** Emits one quad, chamfering every edge when {@code bevel} is set and none otherwise. */
    public static void face(float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float nx, float ny, float nz, boolean bevel, Sink sink) {
        face(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, nx, ny, nz, bevel ? 1 : 0, sink);
    }

    /**
     * Emits one quad to a vertex sink: split into chamfer strips plus an inner face when it is a
     * large enough rectangle, at uniform shade otherwise.
     *
     * @param bevel where to chamfer: NONE, ALL, or LEVEL
     */
    public static void face(float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float nx, float ny, float nz, int bevel, Sink sink) {
        // Corners are copied in order 0..3 so the strip loop can index corner i and its successor
        // (i + 1) & 3.
        float[] q = Q;
        q[0] = x0; q[1] = y0; q[2] = z0;
        q[3] = x1; q[4] = y1; q[5] = z1;
        q[6] = x2; q[7] = y2; q[8] = z2;
        q[9] = x3; q[10] = y3; q[11] = z3;

        // Texture axes: a planar projection chosen from the face normal.
        final float tux;
        final float tuz;
        final float tvx;
        final float tvy;
        final float tvz;
        if (Math.abs(ny) > 0.7F) { // horizontal faces: u along x, v along z
            tux = 1.0F; tuz = 0.0F; tvx = 0.0F; tvy = 0.0F; tvz = 1.0F;
        } else { // vertical faces: u along the horizontal tangent, v down y
            float h = (float) Math.sqrt(nx * nx + nz * nz);
            // A vertical-branch normal with almost no horizontal part would divide by near zero,
            // so u falls back to the x axis.
            tux = h < 1.0e-4F ? 1.0F : -nz / h;
            tuz = h < 1.0e-4F ? 0.0F : nx / h;
            tvx = 0.0F; tvy = -1.0F; tvz = 0.0F;
        }

        // Edge e1 runs from corner 0 to 1 and edge e2 from corner 0 to 3; the rectangle test
        // requires corner 2 = corner 0 + e1 + e2.
        float e1x = x1 - x0;
        float e1y = y1 - y0;
        float e1z = z1 - z0;
        float e2x = x3 - x0;
        float e2y = y3 - y0;
        float e2z = z3 - z0;
        float l1 = (float) Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
        float l2 = (float) Math.sqrt(e2x * e2x + e2y * e2y + e2z * e2z);

        // Planar, rectangular, edges long enough to carry a chamfer.
        boolean rect = (bevel != NONE) && l1 >= MIN_SIDE && l2 >= MIN_SIDE
                && Math.abs(e1x * e2x + e1y * e2y + e1z * e2z) < 1.0e-3F * l1 * l2
                && (Math.abs(x0 + e1x + e2x - x2) + Math.abs(y0 + e1y + e2y - y2)
                        + Math.abs(z0 + e1z + e2z - z2) < 1.0e-3F);
        // Non-rectangular, too small or unbevelled faces go out as one quad at shade 1.0.
        if (!rect) {
            for (int i = 0; i < 4; i++) emit(sink, q[i * 3], q[i * 3 + 1], q[i * 3 + 2], 1.0F, tux, tuz, tvx, tvy, tvz);
            return;
        }

        // Caps the chamfer at a quarter of the shorter side so the inner face keeps at least half
        // of each side; a 0.2 by 1.0 face gets w = 0.05.
        float w = Math.min(bevelW, 0.25F * Math.min(l1, l2));
        float o1x = e1x / l1, o1y = e1y / l1, o1z = e1z / l1;
        float o2x = e2x / l2, o2y = e2y / l2, o2z = e2z / l2;
        // Under LEVEL, chamfer only the level edges: A edges run along o1, B edges along o2.
        boolean bevelA = bevel == ALL || Math.abs(o1y) < 0.3F;
        boolean bevelB = bevel == ALL || Math.abs(o2y) < 0.3F;
        // bA is the inset along o2, used for A edges; bB is the inset along o1, used for B edges.
        float bA = bevelA ? w : 0.0F;
        float bB = bevelB ? w : 0.0F;

        // Inner corners are the outer corners moved inward along both edge directions by the
        // insets of the edges beside them.
        float[] in = IN;
        set(in, 0, x0 + o1x * bB + o2x * bA, y0 + o1y * bB + o2y * bA, z0 + o1z * bB + o2z * bA);
        set(in, 1, x1 - o1x * bB + o2x * bA, y1 - o1y * bB + o2y * bA, z1 - o1z * bB + o2z * bA);
        set(in, 2, x2 - o1x * bB - o2x * bA, y2 - o1y * bB - o2y * bA, z2 - o1z * bB - o2z * bA);
        set(in, 3, x3 + o1x * bB - o2x * bA, y3 + o1y * bB - o2y * bA, z3 + o1z * bB - o2z * bA);

        for (int i = 0; i < 4; i++) {
            float ox;
            float oy;
            float oz;
            boolean open;
            // Strip i joins corner i to corner i+1. Its outward direction points away from the
            // inner face, opposite the inset that edge receives.
            switch (i) {
                case 0 -> { ox = -o2x; oy = -o2y; oz = -o2z; open = bA > 0.0F; }
                case 1 -> { ox = o1x; oy = o1y; oz = o1z; open = bB > 0.0F; }
                case 2 -> { ox = o2x; oy = o2y; oz = o2z; open = bA > 0.0F; }
                default -> { ox = -o1x; oy = -o1y; oz = -o1z; open = bB > 0.0F; }
            }
            // Edges with zero inset would give degenerate strips, so they are skipped.
            if (!open) continue;
            float shade = (ox * LX + oy * LY + oz * LZ) / LLEN;
            // chamfer strip shaded by how much its outward direction faces the fixed light
            float edge = 1.1F + (shade >= 0.0F ? 0.2F * shade : 0.42F * shade);
            int a = i;
            int b = i + 1 & 3;
            // Outer corners carry the strip shade and inner corners carry 1.0, so the shade blends
            // across the strip.
            emit(sink, q[a * 3], q[a * 3 + 1], q[a * 3 + 2], edge, tux, tuz, tvx, tvy, tvz);
            emit(sink, q[b * 3], q[b * 3 + 1], q[b * 3 + 2], edge, tux, tuz, tvx, tvy, tvz);
            emit(sink, in[b * 3], in[b * 3 + 1], in[b * 3 + 2], 1.0F, tux, tuz, tvx, tvy, tvz);
            emit(sink, in[a * 3], in[a * 3 + 1], in[a * 3 + 2], 1.0F, tux, tuz, tvx, tvy, tvz);
        }
        // The inner face is emitted after the strips, at plain shade.
        for (int i = 0; i < 4; i++) emit(sink, in[i * 3], in[i * 3 + 1], in[i * 3 + 2], 1.0F, tux, tuz, tvx, tvy, tvz);
    }

    private static void set(float[] a, int i, float x, float y, float z) {
        a[i * 3] = x;
        a[i * 3 + 1] = y;
        a[i * 3 + 2] = z;
    }

    /**
     * Texture coordinates come from world position, so neighbouring faces tile without seams; each
     * unit step along an axis adds 0.25 to u or v.
     */
    private static void emit(Sink sink, float x, float y, float z, float shade,
            float tux, float tuz, float tvx, float tvy, float tvz) {
        float u = (x * tux + z * tuz) * UV;
        float v = (x * tvx + y * tvy + z * tvz) * UV;
        if (!Float.isNaN(floorY)) { // darken vertices close to the floor (see MachineSkin.floor)
            // h ramps from 0 at the floor to 1 at 0.8 above it. The ease-out h(2-h) takes the
            // factor from 0.78 up to 1.0, and at h = 0.5 it is 0.945.
            float h = Math.max(0.0F, Math.min(1.0F, (y - floorY) / 0.8F));
            shade *= 0.78F + 0.22F * h * (2.0F - h);
        }
        sink.vertex(x, y, z, u, v, shade);
    }

    /**
     * Applies the shade to one channel and spills it toward white for shades above 1.
     */
    public static float lit(float channel, float shade) {
        // Above 1, each unit of extra shade adds 0.35 toward white. For example, channel 0.5 at
        // shade 1.2 gives 0.6 + 0.07 = 0.67, capped at 1.0.
        return Math.min(1.0F, channel * shade + Math.max(0.0F, shade - 1.0F) * 0.35F);
    }

    /** With {@code bevel} off, every face is drawn flat. */
    public static void box(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0,
            float x1, float y1, float z1, float r, float g, float b, float a, int light, boolean bevel) {
        // IMMEDIATE reads these statics, so they must be set before any face() call and cleared
        // afterwards.
        cvc = vc;
        cpose = pose;
        cr = r;
        cg = g;
        cb = b;
        ca = a;
        clight = light;
        // The normal is set before each face because IMMEDIATE writes the current normal on every
        // vertex it emits.
        normal(0.0F, 1.0F, 0.0F);
        face(x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0.0F, 1.0F, 0.0F, bevel ? ALL : NONE, IMMEDIATE);
        normal(0.0F, -1.0F, 0.0F);
        face(x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0.0F, -1.0F, 0.0F, bevel ? ALL : NONE, IMMEDIATE);
        normal(0.0F, 0.0F, -1.0F);
        face(x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, 0.0F, 0.0F, -1.0F, bevel ? ALL : NONE, IMMEDIATE);
        normal(0.0F, 0.0F, 1.0F);
        face(x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, 0.0F, 0.0F, 1.0F, bevel ? ALL : NONE, IMMEDIATE);
        normal(-1.0F, 0.0F, 0.0F);
        face(x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1.0F, 0.0F, 0.0F, bevel ? ALL : NONE, IMMEDIATE);
        normal(1.0F, 0.0F, 0.0F);
        face(x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, 1.0F, 0.0F, 0.0F, bevel ? ALL : NONE, IMMEDIATE);
        cvc = null;
        cpose = null;
    }

    public static void box(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0,
            float x1, float y1, float z1, int rgb, int light, boolean bevel) {
        // Unpacks 0xRRGGBB into 0..1 channels; the top byte is ignored and alpha is always 1.
        box(vc, pose, x0, y0, z0, x1, y1, z1, (rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F,
                (rgb & 255) / 255.0F, 1.0F, light, bevel);
    }

    // State read by the immediate sink; set for the duration of a single-threaded box() call.
    private static VertexConsumer cvc;
    private static PoseStack.Pose cpose;
    private static float cr;
    private static float cg;
    private static float cb;
    private static float ca;
    private static float cnx;
    private static float cny;
    private static float cnz;
    private static int clight;

    private static void normal(float x, float y, float z) {
        cnx = x;
        cny = y;
        cnz = z;
    }

    /**
     * Only valid inside box(); called at any other time, cvc and cpose are null.
     */
    private static final Sink IMMEDIATE =
            (x, y, z, u, v, shade) -> cvc.addVertex(cpose.pose(), x, y, z)
                    .setColor(lit(cr, shade), lit(cg, shade), lit(cb, shade), ca)
                    .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(clight)
                    .setNormal(cpose, cnx, cny, cnz);

    @FunctionalInterface
    public interface Sink {
        void vertex(float x, float y, float z, float u, float v, float shade);
    }
}
