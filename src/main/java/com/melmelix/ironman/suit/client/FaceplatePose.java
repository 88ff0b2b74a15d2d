package com.melmelix.ironman.suit.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.design.MaskStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared faceplate rig and front-face decal.
 *
 * <p>Two rigs live here: the single folding {@code face} (hinge at its top, swings about X) and
 * the segmented rig, whose face part carries separate segment children. Both are
 * {@linkplain #pose posed} from an open fraction; {@link #drawFace} and {@link #drawEyes} draw
 * the face decal and the emissive eyes.
 */
public final class FaceplatePose {
    private FaceplatePose() {}

    /** Radians the faceplate turns about its top hinge when fully open. */
    public static final float OPEN_X = -1.9f;

    /** Y of the hinge it turns about (the plate's top edge). */
    public static final float HINGE_Y = -8f;

    // Face box in the skin texture: u, v and width in pixels.
    private static final int FACE_U = 9, FACE_V = 10, FACE_W = 6;

    // U offset from the face box to the hat layer's face box.
    private static final int HAT_DU = 32;

    /** How far in front of the hinge plane the face decal sits; the hat layer sits further out. */
    private static final float FACE_OUT = 0.1f;
    private static final float HAT_OUT = 0.14f;

    // Vertical extent of the face decal in model pixels.
    public static final float FACE_TOP = -6f, FACE_BOTTOM = 0f;

    /**
     * 1/16, converting model pixels to block units.
     */
    private static final float PX = 0.0625f;
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    /** Eye glow colour (r, g, b). */
    private static final float[] EYE = {0.77f, 0.93f, 1f};

    /** Default face inflation; also the thinnest face strip {@link #drawFace} still draws. */
    public static final float NOMINAL_FACE = 0.05f;
    public static final int SEGMENTED_TICKS = 14;

    public static final float[] SEGMENT_SEATS = {0.12f, 0.46f, 0.60f, 0.72f, 0.90f};

    /** True when the head's face part carries the {@link SuitBaseModel.FaceSegment#BROW} child,
     *  i.e. it is the segmented rig. */
    public static boolean segmented(ModelPart head) {
        // This check is needed before getChild, so that a head with no face part returns false.
        if (!head.hasChild(SuitBaseModel.Part.FACE.id)) return false;
        return head.getChild(SuitBaseModel.Part.FACE.id).hasChild(SuitBaseModel.FaceSegment.BROW.id);
    }

    /** Z of the hinge plane (the front of the head), pushed out by the head inflation. */
    public static float hingeZ(float headInflation) {
        return -4f - headInflation;
    }

    /** Turns the face and chin about the top hinge; {@code open} 0 is shut, 1 fully open. */
    public static void pose(ModelPart head, float open, float headInflation) {
        pose(head, open, headInflation, NOMINAL_FACE);
    }

    /** {@link #pose(ModelPart, float, float)} with the face inflation used by the segmented rig. */
    public static void pose(ModelPart head, float open, float headInflation, float faceInflation) {
        if (segmented(head)) {
            ModelPart face = head.getChild(SuitBaseModel.Part.FACE.id);
            // Clear any transform left over from an earlier pose before posing the segments.
            face.resetPose();
            poseSegments(face, open, headInflation, faceInflation);
            return;
        }
        // Same angle as OPEN_X. The open fraction is clamped to 0..1, so values outside that range
        // never over-rotate the plate.
        float gi = -1.9f * Math.max(0f, Math.min(1f, open));
        float hz = hingeZ(headInflation);
        float c = (float) Math.cos(gi), s = (float) Math.sin(gi);
        // Offset that keeps the hinge point fixed while the part rotates about its origin.
        float oy = gi == 0f ? 0f : HINGE_Y - (HINGE_Y * c - hz * s);
        float oz = gi == 0f ? 0f : hz - (HINGE_Y * s + hz * c);
        for (String id : new String[]{SuitBaseModel.Part.FACE.id, SuitBaseModel.Part.CHIN.id}) {
            if (head.hasChild(id)) {
                ModelPart p = head.getChild(id);
                p.x = 0;
                p.y = oy;
                p.z = oz;
                p.xRot = gi;
                p.yRot = 0;
                p.zRot = 0;
                // Seating shells show only while the plate is fully shut.
                if (p.hasChild("face_seat"))
                    p.getChild("face_seat").visible = gi == 0f;
            }
        }
    }

    /** Shows or hides the face's seating shells ("face_seat"), if it has any. */
    public static void seat(ModelPart head, boolean shut) {
        if (head.hasChild(SuitBaseModel.Part.FACE.id)) {
            ModelPart face = head.getChild(SuitBaseModel.Part.FACE.id);
            if (face.hasChild("face_seat")) face.getChild("face_seat").visible = shut;
        }
    }

    // --- segmented rig ----------------------------------------------------------------------

    /** Stacked segments, bottom first; each raised segment sits above the ones before it. */
    private static final SuitBaseModel.FaceSegment[] STACK = {
            SuitBaseModel.FaceSegment.JAW, SuitBaseModel.FaceSegment.CENTER,
            SuitBaseModel.FaceSegment.UPPER, SuitBaseModel.FaceSegment.BROW,
    };
    private static final float HALF_PI = 1.5707964f;
    /** Height of the small bump {@link #clunk} makes at each end. */
    private static final float BUMP = 0.04f;

    private static float span(float p, float a, float b) {
        // Requires a < b. At p = a the result is 0, at p = b it is 1, and it is clamped outside
        // that range.
        return Math.max(0f, Math.min(1f, (p - a) / (b - a)));
    }

    private static float smooth(float k) {
        k = Math.max(0f, Math.min(1f, k));
        // Smoothstep: 0 at k = 0, 0.5 at k = 0.5, 1 at k = 1, with zero slope at both ends.
        return k * k * (3f - 2f * k);
    }

    /** Smooth ease with a small {@link #BUMP} at the start and at the end. */
    private static float clunk(float k) {
        k = Math.max(0f, Math.min(1f, k));
        // The start bump peaks at BUMP when k = 0.05 and is back to 0 at k = 0.10, where smooth(0)
        // = 0. Because of that the curve has no jump.
        if (k < 0.10f)
            return BUMP * (float) Math.sin(Math.PI * k / 0.10f);
        // This mirrors the start bump: the value dips to 1 - BUMP at k = 0.95 and returns to 1 at
        // k = 1. It meets smooth(1) = 1 at k = 0.90.
        if (k > 0.90f)
            return 1f - BUMP * (float) Math.sin(Math.PI * (k - 0.90f) / 0.10f);
        return smooth((k - 0.10f) / 0.80f);
    }

    /** Poses every segment present on the face part at open fraction {@code open}. */
    public static void poseSegments(ModelPart face, float open, float headInflation,
                                    float faceInflation) {
        float fg = faceInflation;
        // One buffer is reused for every segment. segment() fills only entries 0 to 4.
        float[] pose = new float[6];
        for (SuitBaseModel.FaceSegment seg : SuitBaseModel.FaceSegment.values()) {
            if (!face.hasChild(seg.id)) continue;
            ModelPart p = face.getChild(seg.id);
            // Cheeks and stack segments follow different motion paths. See segment().
            segment(seg, open, headInflation, fg, pose);
            p.x = pose[0];
            p.y = pose[1];
            p.z = pose[2];
            p.xRot = pose[3];
            p.yRot = pose[4];
            p.zRot = 0f;
            // The eyes-off mesh shows as soon as the plate starts to open.
            if (seg == SuitBaseModel.FaceSegment.UPPER && p.hasChild("face_eyes_off"))
                p.getChild("face_eyes_off").visible = open > 0.005f;
        }
    }

    /** One segment's pose {@code {x, y, z, xRot, yRot}} at open fraction {@code p}, written into
     *  {@code out}. The segment's bounds come from {@link SuitBaseModel.FaceSegment#rect} at the
     *  face inflation {@code fg}. */
    public static void segment(SuitBaseModel.FaceSegment s, float p, float hb, float fg, float[] out) {
        float[] r = s.rect(fg);
        float fx0 = r[0], fx1 = r[1], fy0 = r[2], fy1 = r[3], frontZ = r[4], backZ = r[5];
        float pivotZ = -4f - hb;                             // front of the head (hingeZ)
        float topZ = -8f - hb;                               // top of the head
        float outerX = 4f + hb;                              // side of the head
        float faceW = fx1 - fx0;
        float shellT = backZ - frontZ;                       // segment thickness
        // Moving forward by this much puts the segment's back face 0.2 in front of the head front.
        float popOut = backZ - pivotZ + 0.2f;                // distance to clear the head

        float rx = 0f, ry = 0f, px, py, pz, tx = 0f, ty, tz;
        if (s == SuitBaseModel.FaceSegment.CHEEK_R || s == SuitBaseModel.FaceSegment.CHEEK_L) {
            // Cheeks pop out, swing flat about their outer edge, slide outward, then move back
            // along the side of the head.
            float sign = s == SuitBaseModel.FaceSegment.CHEEK_R ? -1f : 1f;
            float outerFaceX = sign < 0 ? fx0 : fx1;
            px = outerFaceX;                                 // yaw about the outer edge
            py = (fy0 + fy1) / 2f;
            pz = frontZ;
            float prePop = clunk(span(p, 0.04f, 0.18f));
            float toX = smooth(span(p, 0.16f, 0.40f));
            float toR = smooth(span(p, 0.30f, 0.48f));
            float back = clunk(span(p, 0.46f, 0.72f));
            ry = sign * (-HALF_PI) * toX;
            float finalOuter = outerX + 0.06f;
            // Example: hb = 0, |outerFaceX| = 3 and shellT = 0.5 give finalOuter = 4.06 and
            // finalOuterDX = 4.06 - 2.5 = 1.56. The 0.30 already gained during the pop is taken
            // off in settleX, so the total slide still ends at finalOuterDX.
            float finalOuterDX = finalOuter - (Math.abs(outerFaceX) - shellT);
            float popX = 0.30f * prePop;
            float settleX = finalOuterDX - 0.30f;
            tx = sign * (popX + settleX * toR);
            float finalProj = pivotZ + 1.5f;
            // The segment has been yawed flat by this point, so its far edge reaches frontZ -
            // faceW. finalDZ moves that edge to 1.5 behind the hinge plane.
            float finalDZ = finalProj - (frontZ - faceW);
            float popZ = -popOut * prePop;
            tz = popZ * (1 - back) + finalDZ * back;
            ty = 0f;
        } else {
            // Stack segments pop out, tilt up about their top edge, then move back to stack
            // above the head in STACK order.
            px = 0f;
            py = fy0;
            pz = frontZ;
            float h = fy1 - fy0;
            float gap = 0.04f;
            float lead = pivotZ - 0.3f;
            // JAW is first in STACK, so it starts at lead = pivotZ - 0.3. Each later segment
            // starts past the heights of all segments before it, with a 0.04 gap after each. A
            // segment missing from STACK adds every STACK height.
            for (SuitBaseModel.FaceSegment o : STACK) {
                if (o == s) break;
                float[] ro = o.rect(fg);
                lead += ro[3] - ro[2] + gap;
            }
            // End Y puts the segment's top edge a shell thickness, plus 0.03, beyond the head top
            // at -8 - hb.
            float tyEnd = topZ - 0.03f - shellT - fy0;
            float tzEnd = lead - (frontZ - h);
            // Phase windows: pop {start, end}, tilt {start, end}, move back {start, end}.
            float[] stops;
            switch (s) {
                case BROW:
                    stops = new float[]{0.00f, 0.10f, 0.06f, 0.26f, 0.24f, 0.46f};
                    break;
                case UPPER:
                    stops = new float[]{0.02f, 0.12f, 0.20f, 0.40f, 0.38f, 0.60f};
                    break;
                case CENTER:
                    stops = new float[]{0.04f, 0.14f, 0.34f, 0.54f, 0.52f, 0.74f};
                    break;
                // JAW lands here. Cheeks never reach this switch because they take the branch
                // above.
                default:
                    stops = new float[]{0.00f, 0.12f, 0.48f, 0.68f, 0.66f, 0.90f};
                    break;
            }
            float[] w = stops;
            float sQuickOut = clunk(span(p, w[0], w[1]));
            float sUncoil = smooth(span(p, w[2], w[3]));
            float sSeatIn = clunk(span(p, w[4], w[5]));
            // The jaw also drops a little and pops out further while clearing the head.
            boolean jaw = (s == SuitBaseModel.FaceSegment.JAW);
            float jawLift = jaw ? 1.2f : 0f;
            float zMinus = jaw ? -popOut - 0.3f : -popOut;
            rx = -HALF_PI * sUncoil;
            // Until the tilt starts, the jaw only shows its 1.2 drop, scaled by the pop. As
            // sUncoil goes to 1, ty blends fully to tyEnd, the stacked height above the head.
            ty = sQuickOut * jawLift * (1 - sUncoil) + tyEnd * sUncoil;
            // The pop-out depth fades while sSeatIn moves the segment to its stacked slot tzEnd.
            // At p = 1, tz equals tzEnd exactly.
            tz = zMinus * sQuickOut * (1 - sSeatIn) + tzEnd * sSeatIn;
        }
        // Offset that keeps the pivot (px, py, pz) fixed under rotation X then Y, plus the
        // translation.
        float cxm = (float) Math.cos(rx), sxm = (float) Math.sin(rx);
        float cym = (float) Math.cos(ry), sym = (float) Math.sin(ry);
        float t1x = px, t1y = py * cxm - pz * sxm, t1z = py * sxm + pz * cxm;
        float t2x = t1x * cym + t1z * sym, t2y = t1y, t2z = -t1x * sym + t1z * cym;
        out[0] = px - t2x + tx;
        out[1] = py - t2y + ty;
        out[2] = pz - t2z + tz;
        out[3] = rx;
        out[4] = ry;
    }

    /** Draws the face decal and its hat layer in front of the face, full face height. */
    public static void drawFace(PoseStack pose, MultiBufferSource buffers, int light,
                                ResourceLocation skin, float headInflation) {
        drawFace(pose, buffers, light, skin, headInflation, FACE_TOP, FACE_BOTTOM);
    }

    /** Draws the face decal and its hat layer between {@code top} and {@code bottom}, clamped to
     *  the face; nothing is drawn without a skin or for a too thin strip. */
    public static void drawFace(PoseStack pose, MultiBufferSource buffers, int light,
                                ResourceLocation skin, float headInflation, float top, float bottom) {
        // The strip is clipped to the FACE_TOP..FACE_BOTTOM range (-6..0). For example, top = -8
        // with bottom = -5.97 becomes -6..-5.97, a height of 0.03. That is below NOMINAL_FACE, so
        // nothing is drawn.
        float ft = Math.max(FACE_TOP, top), fb = Math.min(FACE_BOTTOM, bottom);
        if (skin == null || fb - ft < NOMINAL_FACE) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(skin));
        float z = hingeZ(headInflation);
        // The decal sits slightly in front of the hinge plane. The hat layer goes further out at
        // HAT_OUT, so it draws over the face and the two do not z-fight.
        quad(vc, pose.last(), z - FACE_OUT, FACE_U, ft, fb, light);
        quad(vc, pose.last(), z - HAT_OUT, FACE_U + HAT_DU, ft, fb, light);
    }

    /** Face-wide quad from {@code ya} to {@code yb}, textured from the face box at column
     *  {@code u} of the 64x64 skin. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, float z,
                             int u, float ya, float yb, int light) {
        float u0 = u / 64f, u1 = (u + FACE_W) / 64f;
        // V maps the face's -6..0 range onto rows FACE_V..FACE_V+6. For example, ya = -6 gives v0
        // = 10/64 and yb = 0 gives v1 = 16/64.
        float v0 = (FACE_V + ya - FACE_TOP) / 64f, v1 = (FACE_V + yb - FACE_TOP) / 64f;
        // The quad is centred on X, spanning ±3 model pixels, and PX converts those pixels to
        // block units.
        float x0 = -FACE_W / 2f * PX, x1 = FACE_W / 2f * PX, y0 = ya * PX, y1 = yb * PX;
        z *= PX;
        vertex(vc, pose, x0, y0, z, u0, v0, light);
        vertex(vc, pose, x0, y1, z, u0, v1, light);
        vertex(vc, pose, x1, y1, z, u1, v1, light);
        vertex(vc, pose, x1, y0, z, u1, v0, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int light) {
        vc.addVertex(pose.pose(), x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 0, -1);
    }

    /** Emissive visor eyes from the {@link MaskStyle} grid. A white sheet carries the shape and
     *  the colour is {@link #EYE} scaled by {@code glow}; drawn at full brightness. */
    public static void drawEyes(PoseStack pose, MultiBufferSource buffers, MaskStyle style,
                                float faceInflation, float glow) {
        // Near-zero glow is skipped entirely, so invisible quads are never emitted.
        if (glow <= 0.01f) return;
        MaskStyle mask = style == null ? MaskStyle.DEFAULT : style;
        var f = SuitBaseModel.Part.FACE;
        float ox0 = f.x - faceInflation, oy0 = f.y - faceInflation;
        float cw = f.w + 2f * faceInflation, ch = f.h + 2f * faceInflation;
        // Each grid cell is widened by the inflation in proportion to the face size, so the eye
        // grid grows along with the plate.
        float cellWx = cw / f.w, cellHy = ch / f.h;
        // The eyes sit 0.04 pixels in front of the inflated face front, so they draw over it.
        float z = (f.z - faceInflation - 0.04f) * PX;
        VertexConsumer vc = buffers.getBuffer(
                ShaderCompat.shaderPackOn() ? RenderType.entityTranslucentEmissive(WHITE)
                        : RenderType.eyes(WHITE));
        float g = Math.min(1f, glow);
        // Glow above 1 is clamped. Both colour and alpha scale with it, so the eyes fade in
        // together.
        int er = (int) (255f * EYE[0] * g), eg = (int) (255f * EYE[1] * g),
                eb = (int) (255f * EYE[2] * g), ea = (int) (255f * g);
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 8; col++) {
                if (!mask.eye(col, row)) continue;
                float ax = (ox0 + col * cellWx) * PX, bx = (ox0 + (col + 1) * cellWx) * PX;
                float ay = (oy0 + row * cellHy) * PX, by = (oy0 + (row + 1) * cellHy) * PX;
                float[][] q = {{ax, ay}, {ax, by}, {bx, by}, {bx, ay}};
                for (float[] p : q) {
                    vc.addVertex(pose.last().pose(), p[0], p[1], z).setColor(er, eg, eb, ea)
                            .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(LightTexture.FULL_BRIGHT).setNormal(pose.last(), 0, 0, -1);
                }
            }
        }
    }
}
