/*
 * Renders the leviathan as a chain of 17 nodes, the centre plus 16 segments, all placed relative
 * to the interpolated entity position. At each node a local frame is built from its neighbours,
 * and the box shapes from LeviathanShape are drawn there: the head at the centre, body or tail at
 * the segments, and vents and fins where LeviathanEntity marks them. Two passes walk the same
 * nodes. The first is a solid cutout pass lit by the block light at each node; the second is an
 * eyes pass at full brightness, tinted by a glow factor. drawPiece filters boxes by their glow
 * flag, face splits each box face into textured cells, and vertex writes the corners.
 */
package com.melmelix.mischief.chitauri.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mischief.chitauri.LeviathanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Segmented leviathan built from box shapes along its body nodes: a solid
 *  pass over the atlas draws the non-glowing boxes, an eyes pass over the
 *  glow sheet draws the glowing ones. Not drawn in shadow passes. */
public class LeviathanRenderer extends EntityRenderer<LeviathanEntity> {

    static final ResourceLocation ATLAS =
            MelmeLixMod.id("textures/entity/chitauri/leviathan.png");
    static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/chitauri/leviathan_glow.png");

    /**
     * These are the atlas size in pixels and turn the 16 px tile offsets into UV fractions.
     */
    private static final float ATW = 128f, ATH = 64f;

    public LeviathanRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(LeviathanEntity e) { return ATLAS; }

    @Override
    public boolean shouldRender(LeviathanEntity e, Frustum frustum,
                                double x, double y, double z) {
        // This rejects the entity in shadow passes before culling; render repeats the check for
        // calls that reach it directly.
        if (ShaderCompat.shadowPass()) return false;
        return e.shouldRenderAtSqrDistance(e.distanceToSqr(x, y, z))
                && frustum.isVisible(e.getBoundingBoxForCulling());
    }

    @Override
    public void render(LeviathanEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        if (ShaderCompat.shadowPass()) return;
        // Node positions are taken relative to this point because the pose stack is already placed
        // at the entity's interpolated position.
        Vec3 origin = e.getPosition(partial);

        int n = 16;
        // Index 0 holds the centre and is drawn as the head; index i+1 holds segment i.
        Vector3f[] pts = new Vector3f[n + 1];
        pts[0] = toVector3f(e.centre(partial).subtract(origin));
        for (int i = 0; i < n; i++) pts[i + 1] = toVector3f(e.segment(i, partial).subtract(origin));

        float open = Mth.lerp(partial, e.mawO, e.maw);
        // hurtTime drives the hurt overlay.
        int overlay = OverlayTexture.pack(0, e.hurtTime > 0);
        float age = e.tickCount + partial;
        // the glow pulses, strobes in state 1 and fades out in state 2;
        // only the eyes pass colour is modulated, the solid never dims
        float glow = 0.8f + 0.2f * Mth.sin(age * 0.15f);
        // In state 1 the factor alternates between 1.0 and 0.55 + 0.45 × 0.2 = 0.64, which
        // produces a strobe; in state 2 the glow falls linearly and reaches zero after 40 ticks.
        if (e.state() == 1)
            glow *= 0.55f + 0.45f * (Mth.sin(age * 1.7f) > 0 ? 1f : 0.2f);
        else if (e.state() == 2)
            glow *= Math.max(0f, 1f - (e.stateTicks + partial) / 40f);
        boolean cheap = LowPerf.on();

        var solid = buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
        PoseStack.Pose last = pose.last();
        for (int pass = 0; pass < 2; pass++) {
            var vc = pass == 0 ? solid : buffers.getBuffer(RenderType.eyes(GLOW));
            // Once the glow has faded out, the whole eyes pass is skipped.
            if (pass == 1 && glow <= 0.02f) break;
            for (int i = 0; i <= n; i++) {
                Matrix3f frame = frame(pts, i);
                // The solid pass samples light at each node's block, so parts of the body in shade
                // darken independently; the glowing boxes ignore world light.
                int light = pass == 0 ? lightAt(e, origin, pts[i]) : LightTexture.FULL_BRIGHT;
                if (i == 0) {
                    // The head uses piece index 5, radius 1.0 and segment -1; those values feed
                    // the taper and the texture-variant hash.
                    drawPiece(vc, last, LeviathanShape.HEAD, 5, 1.0f, -1,
                            pts[0], frame, open, light, overlay, pass, glow, cheap);
                    continue;
                }
                int seg = i - 1;
                float r = LeviathanEntity.RADIUS[seg];
                // Only the last segment uses the tail shape, with piece index 4.
                boolean tail = seg == n - 1;
                drawPiece(vc, last, tail ? LeviathanShape.TAIL : LeviathanShape.BODY,
                        tail ? 4 : 0, r, seg, pts[i], frame, open, light, overlay, pass, glow, cheap);
                if (LeviathanEntity.vent(seg))
                    drawPiece(vc, last, LeviathanShape.VENT, 1, r, seg, pts[i], frame,
                            open, light, overlay, pass, glow, cheap);
                for (int k = 0; k < LeviathanEntity.FINS.length; k++) {
                    if (LeviathanEntity.FINS[k] != seg) continue;
                    // The last entry in FINS gets the small fin and every earlier entry a big one;
                    // a segment listed more than once gets one fin per entry.
                    boolean big = k < LeviathanEntity.FINS.length - 1;
                    drawPiece(vc, last, big ? LeviathanShape.FIN_BIG : LeviathanShape.FIN_SMALL,
                            big ? 2 : 3, r,
                            seg, pts[i], frame, open, light, overlay, pass, glow, cheap);
                }
            }
        }
        // The base render runs after the custom geometry.
        super.render(e, yaw, partial, pose, buffers, packedLight);
    }

    private static Vector3f toVector3f(Vec3 p) {
        return new Vector3f((float) p.x, (float) p.y, (float) p.z);
    }

    private static int lightAt(LeviathanEntity e, Vec3 origin, Vector3f p) {
        // The node offset is added back to the origin to find the world block whose light is
        // sampled.
        BlockPos at = BlockPos.containing(origin.x + p.x, origin.y + p.y, origin.z + p.z);
        // Blocks that are not loaded fall back to full brightness instead of being queried.
        return e.level().isLoaded(at) ? LevelRenderer.getLightColor(e.level(), at)
                : LightTexture.FULL_BRIGHT;
    }

    /** Body frame at node i: z points from the next node towards the
     *  previous one, y is up made orthogonal to it, x = y × z. */
    static Matrix3f frame(Vector3f[] pts, int i) {
        // At the ends, the missing neighbour is mirrored through the end node; for i = 0, the
        // previous point is 2·pts[0] − pts[1], which continues the line from pts[1] through
        // pts[0].
        Vector3f a = i > 0 ? pts[i - 1] : new Vector3f(pts[0]).mul(2f).sub(pts[1]);
        Vector3f b = i + 1 < pts.length ? pts[i + 1] : new Vector3f(pts[i]).mul(2f).sub(pts[i - 1]);
        Vector3f f = new Vector3f(a).sub(b);
        // Coincident neighbours give a zero vector, so +z is used instead of normalizing it into
        // NaN.
        if (f.lengthSquared() < 1e-8f) f.set(0, 0, 1);
        f.normalize();
        // The part of world up that lies along f is removed; when f is vertical nothing is left,
        // so +z becomes the up axis.
        Vector3f up = new Vector3f(0, 1, 0).sub(new Vector3f(f).mul(f.y));
        if (up.lengthSquared() < 1e-6f) up.set(0, 0, 1);
        up.normalize();
        Vector3f right = new Vector3f(up).cross(f);
        return new Matrix3f(right, up, f); // columns: x, y, z
    }

    /** Draws the boxes of a shape whose glow flag matches the pass. Each box
     *  is [scale mode, pivot xyz, rotation xyz (deg), min xyz, max xyz,
     *  six face tiles, joint, glow]. */
    private static void drawPiece(VertexConsumer vc, PoseStack.Pose last, float[][] boxes,
                                  int piece, float r, int seg, Vector3f origin, Matrix3f frame,
                                  float open, int light, int overlay, int pass, float glow,
                                  boolean cheap) {
        for (int bi = 0; bi < boxes.length; bi++) {
            float[] b = boxes[bi];
            // Box layout: index 0 is the scale mode, 19 is the joint and 20 is the glow flag.
            boolean glowing = b[20] > 0.5f;
            // Read as (pass == 1) != glowing: the solid pass keeps non-glowing boxes and the eyes
            // pass keeps glowing ones.
            if (pass == 1 != glowing) continue;
            int joint = (int) b[19];
            // joint 4 boxes are hidden while the maw is nearly closed
            if (joint == 4 && open < 0.15f) continue;
            // Mode 0 applies no taper, mode 1 scales the x/y extents and the pivot by r, and any
            // other non-zero mode scales only the pivot; z is never scaled.
            int scaled = (int) b[0];
            float k = scaled == 1 ? r : 1f;      // width taper
            float kp = scaled != 0 ? r : 1f;     // pivot taper
            float rx = b[4] * Mth.DEG_TO_RAD, ry = b[5] * Mth.DEG_TO_RAD, rz = b[6] * Mth.DEG_TO_RAD;
            // jointed boxes rotate further as the maw opens
            if (joint == 1) ry += open * 32f * Mth.DEG_TO_RAD;
            else if (joint == 2) ry -= open * 32f * Mth.DEG_TO_RAD;
            else if (joint == 3) rx += open * 28f * Mth.DEG_TO_RAD;

            Matrix3f rot = new Matrix3f().rotationZYX(rz, ry, rx);
            // The box rotation is applied in its own space and then carried into the body frame.
            Matrix3f m = new Matrix3f(frame).mul(rot);
            Vector3f pivot = new Vector3f(b[1] * kp, b[2] * kp, b[3]);
            // Only the pivot's x and y are tapered; the pivot is then turned into the body frame
            // and moved onto the node.
            frame.transform(pivot).add(origin);

            float x0 = b[7] * k, y0 = b[8] * k, z0 = b[9];
            float x1 = b[10] * k, y1 = b[11] * k, z1 = b[12];
            float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;

            // The salt differs per box and piece, and the cell counter runs on across all six
            // faces of a box, so every cell hashes with a different input.
            int salt = bi + 100 * piece;
            int[] cell = {0};
            float c = pass == 1 ? glow : 1f; // the glow pass is tinted by the glow strength
            // Each face is given as a corner plus two edge vectors; in order the faces are max y,
            // min y, min z, max z, min x and max x, using tiles b[13] to b[18].
            face(vc, last, m, pivot, x0, y1, z1, dx, 0, 0, 0, 0, -dz, (int) b[13], seg, salt, cell, light, overlay, c, cheap);
            face(vc, last, m, pivot, x0, y0, z0, dx, 0, 0, 0,  0,  dz, (int) b[14], seg, salt, cell, light, overlay, c, cheap);
            face(vc, last, m, pivot, x0, y1, z0, dx, 0, 0, 0, -dy, 0,  (int) b[15], seg, salt, cell, light, overlay, c, cheap);
            face(vc, last, m, pivot, x1, y1, z1, -dx, 0, 0, 0, -dy, 0, (int) b[16], seg, salt, cell, light, overlay, c, cheap);
            face(vc, last, m, pivot, x0, y1, z1, 0, 0, -dz, 0, -dy, 0, (int) b[17], seg, salt, cell, light, overlay, c, cheap);
            face(vc, last, m, pivot, x1, y1, z0, 0, 0, dz, 0, -dy, 0,  (int) b[18], seg, salt, cell, light, overlay, c, cheap);
        }
    }

    /** Draws one box face subdivided into cells of about two units (a single
     *  cell when cheap); each cell picks one of two texture variants by hash. */
    private static void face(VertexConsumer vc, PoseStack.Pose last, Matrix3f m, Vector3f pivot,
                             float ox, float oy, float oz, float ux, float uy, float uz,
                             float vx, float vy, float vz, int tile, int seg, int salt,
                             int[] cell, int light, int overlay, float c, boolean cheap) {
        float lu = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        float lv = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Cells are about 2 units; an edge of 5 gives round(2.5) = 3 cells, and an edge of 0.8
        // rounds to 0 and is raised to 1.
        int nu = cheap ? 1 : Math.max(1, Math.round(lu / 2f));
        int nv = cheap ? 1 : Math.max(1, Math.round(lv / 2f));
        Vector3f o = m.transform(new Vector3f(ox, oy, oz)).add(pivot);
        Vector3f u = m.transform(new Vector3f(ux, uy, uz));
        Vector3f w = m.transform(new Vector3f(vx, vy, vz));
        Vector3f nrm = new Vector3f(u).cross(w);
        // A degenerate face keeps a zero normal instead of producing NaN.
        if (nrm.lengthSquared() > 1e-10f) nrm.normalize();
        Matrix4f pm = last.pose();
        // Tiles sit on a grid four tiles wide with 16 px per tile; tile 6 is column 2, row 1, at
        // pixel (32, 16).
        float tu = 16f * (tile % 4), tv = 16f * (tile / 4);
        for (int a = 0; a < nu; a++) for (int b = 0; b < nv; b++) {
            // hash picks the variant per cell; the two variant tiles sit
            // 64 px apart on the atlas
            int h = (seg * 73856093) ^ (salt * 19349663) ^ (cell[0] * 83492791);
            cell[0]++;
            // Bit 4 of the hash chooses between the two variants.
            int variant = (h >>> 4) & 1;
            // Variant 1 shifts the tile 64 px to the right, half of the 128 px atlas; tile 6 in
            // variant 1 starts at u = 96/128 = 0.75.
            float u0 = (tu + 64f * variant) / ATW, v0 = tv / ATH;
            float u1 = u0 + 16f / ATW, v1 = v0 + 16f / ATH;
            // Each cell covers only part of the face but maps the whole 16 px tile, so the texture
            // repeats once per cell.
            float a0 = a / (float) nu, a1 = (a + 1) / (float) nu;
            float b0 = b / (float) nv, b1 = (b + 1) / (float) nv;
            vertex(vc, pm, last, o, u, w, a0, b0, u0, v0, nrm, light, overlay, c);
            vertex(vc, pm, last, o, u, w, a0, b1, u0, v1, nrm, light, overlay, c);
            vertex(vc, pm, last, o, u, w, a1, b1, u1, v1, nrm, light, overlay, c);
            vertex(vc, pm, last, o, u, w, a1, b0, u1, v0, nrm, light, overlay, c);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f pm, PoseStack.Pose last, Vector3f o,
                               Vector3f u, Vector3f w, float a, float b, float tu, float tv,
                               Vector3f n, int light, int overlay, float c) {
        // One value is used for every colour channel with opaque alpha: 1 in the solid pass, and
        // the glow strength in the eyes pass.
        vc.addVertex(pm, o.x + u.x * a + w.x * b, o.y + u.y * a + w.y * b, o.z + u.z * a + w.z * b)
                .setColor(c, c, c, 1f).setUv(tu, tv).setOverlay(overlay).setLight(light)
                .setNormal(last, n.x, n.y, n.z);
    }
}
