package com.melmelix.space.galaxy.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSystem;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Knowhere's space model, built from a voxel sheet: one 63x61 slice per
 * z column, stacked vertically. Only the exposed faces turned toward the
 * viewer are meshed.
 */
public final class KnowhereModel {

    private KnowhereModel() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** The atlas; {@code r,g,b} in RGB, {@code a<255} marks light. */
    private static final ResourceLocation VOX =
            MelmeLixMod.id("space/knowhere_vox.png");

    /**
     * Applied to the diffuse shades only. {@code a<255} voxels are light and
     * render at full value.
     */
    private static final float[] TINT = {0.82f, 1.00f, 0.90f};

    /** Per-face shades: +x, -x, +y, -y, +z, -z. */
    private static final float[] SHADE = {0.78f, 0.66f, 1.00f, 0.48f, 0.72f, 0.60f};

    /** Grid origin, in blocks. */
    static final int X0 = -132, Y0 = 8, Z0 = -164;
    /** Block pitch of one voxel. */
    static final int STEP = 4;
    /**
     * The sheet must be NX by NY·NZ pixels: 63 × 4941.
     */
    static final int NX = 63, NY = 61, NZ = 81;

    private static int idx(int i, int j, int k) {
        // The layout is x-major, then z, then y, matching the way load walks the sheet.
        return (i * NZ + k) * NY + j;
    }

    private static int[] colour;    // 0xffRRGGBB per voxel, 0 when empty
    private static boolean[] lit;   // light rather than surface
    private static byte[] open;     // bit per face: 1=+x 2=-x 4=+y 8=-y 16=+z 32=-z

    private static boolean tried;
    private static VertexBuffer buffer;
    private static long builtFor = Long.MIN_VALUE;

    private static boolean load() {
        // Only one attempt is made per reset, so a missing or bad sheet isn't read again every
        // frame.
        if (tried) return colour != null;
        tried = true;
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(VOX);
            if (res.isEmpty()) return false;

            int[] col = new int[NX * NY * NZ];
            boolean[] lt = new boolean[col.length];
            try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
                if (img.getWidth() != NX || img.getHeight() != NY * NZ) {
                    LOG.warn("knowhere_vox.png is {}x{}, expected {}x{}",
                            img.getWidth(), img.getHeight(), NX, NY * NZ);
                    return false;
                }
                for (int i = 0; i < NX; i++)
                    for (int k = 0; k < NZ; k++)
                        for (int j = 0; j < NY; j++) {
                            // getPixelRGBA returns the pixel packed as ABGR, so red is the low
                            // byte.
                            int v = img.getPixelRGBA(i, k * NY + j);   // ABGR
                            int a = (v >>> 24);
                            if (a == 0) continue;
                            int r = v & 0xff, g = (v >> 8) & 0xff, b = (v >> 16) & 0xff;
                            col[idx(i, j, k)] = 0xff000000 | (r << 16) | (g << 8) | b;
                            // Partly transparent pixels mark emissive voxels; alpha 0 means the
                            // cell is empty.
                            lt[idx(i, j, k)] = a < 255;
                        }
            }

            byte[] op = new byte[col.length];
            for (int i = 0; i < NX; i++)
                for (int k = 0; k < NZ; k++)
                    for (int j = 0; j < NY; j++) {
                        if (col[idx(i, j, k)] == 0) continue;
                        int m = 0;
                        // A face is open when the neighbour is outside the grid or empty; only
                        // open faces can ever be meshed.
                        if (empty(col, i + 1, j, k)) m |= 1;
                        if (empty(col, i - 1, j, k)) m |= 2;
                        if (empty(col, i, j + 1, k)) m |= 4;
                        if (empty(col, i, j - 1, k)) m |= 8;
                        if (empty(col, i, j, k + 1)) m |= 16;
                        if (empty(col, i, j, k - 1)) m |= 32;
                        op[idx(i, j, k)] = (byte) m;
                    }

            // The fields are assigned only after everything has succeeded, so a failure leaves
            // colour null and load reports false.
            colour = col;
            lit = lt;
            open = op;
            return true;
        } catch (Exception e) {
            LOG.warn("Couldn't read Knowhere's space model", e);
            return false;
        }
    }

    private static boolean empty(int[] col, int i, int j, int k) {
        return i < 0 || j < 0 || k < 0 || i >= NX || j >= NY || k >= NZ
                || col[idx(i, j, k)] == 0;
    }

    /** Grid cell under a world x/y/z, or an out-of-range value. */
    private static int cell(double v, int origin, int n) {
        double c = (v - origin) / STEP;
        // Cells below the grid map to -1 and cells above map to n, so order() and the face test
        // treat the viewer as outside along that axis.
        return c < 0 ? -1 : c >= n ? n : (int) Math.floor(c);
    }

    /**
     * Rebuild the mesh for a viewer in grid cell {@code (cx, cy, cz)}, emitting
     * only the exposed faces turned toward that cell.
     */
    private static void build(int cx, int cy, int cz) {
        // Cells are walked far to near, the viewer's own cell last.
        int[] ox = order(cx, NX);
        int[] oy = order(cy, NY);
        int[] oz = order(cz, NZ);

        var t = Tesselator.getInstance();
        var b = t.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int quads = 0;

        for (int i : ox) for (int k : oz) for (int j : oy) {
            int c = idx(i, j, k);
            int m = open[c];
            if (m == 0) continue;

            // Only the open faces that point toward the viewer's cell.
            int show = 0;
            // A face is visible only when the viewer's cell lies strictly past it on that axis.
            // When the viewer is level with the cell, neither face on that axis is drawn.
            if ((m & 1) != 0 && cx > i) show |= 1;
            if ((m & 2) != 0 && cx < i) show |= 2;
            if ((m & 4) != 0 && cy > j) show |= 4;
            if ((m & 8) != 0 && cy < j) show |= 8;
            if ((m & 16) != 0 && cz > k) show |= 16;
            if ((m & 32) != 0 && cz < k) show |= 32;
            if (show == 0) continue;

            int col = colour[c];
            boolean glow = lit[c];
            float x0 = X0 + i * STEP, y0 = Y0 + j * STEP, z0 = Z0 + k * STEP;
            float x1 = x0 + STEP, y1 = y0 + STEP, z1 = z0 + STEP;

            for (int f = 0; f < 6; f++) {
                if ((show & (1 << f)) == 0) continue;
                float s = glow ? 1f : SHADE[f];
                float r = ((col >> 16) & 0xff) / 255f * s;
                float g = ((col >> 8) & 0xff) / 255f * s;
                float bl = (col & 0xff) / 255f * s;
                if (!glow) { r *= TINT[0]; g *= TINT[1]; bl *= TINT[2]; }

                switch (f) {
                    case 0 -> quad(b, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, r, g, bl);
                    case 1 -> quad(b, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, r, g, bl);
                    case 2 -> quad(b, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, r, g, bl);
                    case 3 -> quad(b, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, r, g, bl);
                    case 4 -> quad(b, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, r, g, bl);
                    default -> quad(b, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, r, g, bl);
                }
                quads++;
            }
        }

        MeshData mesh = b.build();
        if (buffer == null) buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        // No mesh means nothing was emitted; skip the upload and draw nothing.
        buffer.bind();
        if (mesh != null) buffer.upload(mesh);
        VertexBuffer.unbind();
        // none must be set on every rebuild, because draw uses it to skip drawing an empty or
        // stale buffer.
        none = quads == 0 || mesh == null;
    }

    private static boolean none = true;

    /**
     * The order to walk one grid axis so that cells farthest from the viewer
     * come first, from both ends inward, and the viewer's own cell (if inside
     * the grid) comes last.
     */
    private static int[] order(int c, int n) {
        int[] out = new int[n];
        int o = 0;
        for (int d = 0; d < Math.min(c, n); d++) out[o++] = d;
        // The upper loop stops above c, or at 0 when c is -1, so every index is listed exactly
        // once. For c = 3 and n = 6 the order is 0,1,2,5,4,3.
        for (int d = n - 1; d > Math.max(c, -1); d--) out[o++] = d;
        if (c >= 0 && c < n) out[o++] = c;
        return out;
    }

    private static void quad(BufferBuilder b, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz,
                             float dx, float dy, float dz, float r, float g, float bl) {
        b.addVertex(ax, ay, az).setColor(r, g, bl, 1f);
        b.addVertex(bx, by, bz).setColor(r, g, bl, 1f);
        b.addVertex(cx, cy, cz).setColor(r, g, bl, 1f);
        b.addVertex(dx, dy, dz).setColor(r, g, bl, 1f);
    }

    /**
     * Draw the shell as viewed from {@code viewer}.
     *
     * @param centre rendered centre of the shell
     * @param extent distance from the viewer at which the shell's centre is drawn
     * @param fade   0..1 opacity
     * @return false if the model could not be loaded
     */
    public static boolean draw(Matrix4f m, Vec3 viewer, Vec3 centre, float extent, float fade) {
        if (!load()) return false;

        // The model is drawn at 1/5 of its authored size relative to the
        // render offset; find the viewer's position in authored coordinates.
        double sc = 5.0;
        double[] kc = SpaceSystem.KNOWHERE_CENTRE;
        Vec3 rel = centre.subtract(viewer);
        double d = Math.max(1.0, rel.length());
        // The viewer is mapped into authored space. It sits at the centre minus the offset, shrunk
        // by sc.
        double vx = kc[0] - rel.x / sc, vy = kc[1] - rel.y / sc, vz = kc[2] - rel.z / sc;

        int cx = cell(vx, X0, NX);
        int cy = cell(vy, Y0, NY);
        int cz = cell(vz, Z0, NZ);
        // Each cell coordinate lies in -1..n, so adding 2 keeps it positive and it fits in a
        // 20-bit field of the rebuild key.
        long key = ((long) (cx + 2) << 40) | ((long) (cy + 2) << 20) | (cz + 2);

        if (key != builtFor || buffer == null) {
            build(cx, cy, cz);
            builtFor = key;
        }
        // true here means loaded but with nothing to draw; it is not a failure.
        if (none) return true;

        // Authored position -> shell-local, scaled up by sc, then pulled in so
        // the centre sits at distance extent from the viewer.
        float k = (float) (extent / d);
        Matrix4f mv = new Matrix4f(m)
                .translate((float) (rel.x * k), (float) (rel.y * k), (float) (rel.z * k))
                .scale((float) (sc * k))
                .translate((float) -kc[0], (float) -kc[1], (float) -kc[2]);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is turned off because the winding of the faces isn't relied on to decide
        // visibility. Faces are chosen on the CPU instead.
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1f, 1f, 1f, fade);

        buffer.bind();
        buffer.drawWithShader(mv, RenderSystem.getProjectionMatrix(),
                GameRenderer.getPositionColorShader());
        VertexBuffer.unbind();

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableCull();
        return true;
    }

    public static void reset() {
        // tried is cleared so the next draw reloads the sheet and rebuilds the mesh.
        if (buffer != null) { buffer.close(); buffer = null; }
        builtFor = Long.MIN_VALUE;
        tried = false;
        colour = null;
    }
}
