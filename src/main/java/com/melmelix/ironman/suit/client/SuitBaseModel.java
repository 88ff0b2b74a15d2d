package com.melmelix.ironman.suit.client;

import com.melmelix.ironman.design.MaskStyle;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * Procedural suit geometry on top of the vanilla HumanoidModel: one plate
 * (a UV cube) per part on a 128x64 atlas, with the left limbs mirrored.
 */
public final class SuitBaseModel {
    public static final int TEX_W = 128, TEX_H = 64;
    public static final float SOCKET_Y = 4f;
    public static final float CHEST_FRONT = -3f;
    public static final float CORE_PROUD = 0.03f;
    public static final float CORE_RIM = 1.75f;
    /** Left-side atlas origins per slot. */
    public static final int ARM_LEFT_U = 82, ARM_LEFT_V = 32;
    public static final int LEG_LEFT_U = 98, LEG_LEFT_V = 32;
    public static final int THIGH_LEFT_U = 0, THIGH_LEFT_V = 32;

    /** Child name of the hinged mask's content plates. */
    public static final String FACE_PLATE = "face_plate";
    /** Child name of the seat behind the plates. */
    public static final String FACE_SEAT = "face_seat";
    public static final float PLATE_T = 0.5f;
    /** How far a skin reaches into the plate. */
    private static final float SKIN_T = 0.02f;
    /** How far a skin stands out of the plate. */
    private static final float SKIN_OUT = 0.01f;
    /** Child name of the eye strips on the upper face segment. */
    public static final String EYES_OFF = "face_eyes_off";
    public static final float SEAM_W = 0.12f;
    public static final float SEAM_OUT = 0.03f;

    public enum Layer { OUTER, INNER }
    public enum Limb { HEAD, BODY, ARM, LEG }

    /** Every plate in the suit. */
    public enum Part {
        // id, layer, limb, tint section, right u/v, left u/v,
        // local x,y,z of the min corner in vanilla model space, w x h x d in px.
        FACE("face",       Layer.OUTER, Limb.HEAD, "MASK",      104, 0, -1, -1, -4f,-7.5f,-4.8f, 8, 7, 1),
        CROWN("crown",     Layer.OUTER, Limb.HEAD, "HELMET",    64, 0, -1, -1, -3f,-9.2f,-3f,  6, 1, 6),
        CREST("crest",     Layer.OUTER, Limb.HEAD, "HELMET",    88, 0, -1, -1, -1f,-9.2f,-3.5f,2, 1, 6),
        BROW("brow",       Layer.OUTER, Limb.HEAD, "HELMET",    64, 8, -1, -1, -4.5f,-7.75f,-5.3f, 9, 1, 2),
        CHIN("chin",       Layer.OUTER, Limb.HEAD, "MASK",      86, 8, -1, -1, -2.5f,0f,-5.5f, 5, 1, 1),
        CHEST("chest",     Layer.OUTER, Limb.BODY, "CHEST",     64,11, -1, -1, -4f,1.5f,-3f, 8, 5, 1),
        PACK("pack",       Layer.OUTER, Limb.BODY, "CHEST",     82,11, -1, -1, -2f,1f,2.2f,  4, 5, 1),
        BACK_PLATE("back_plate",Layer.OUTER,Limb.BODY, "CHEST", 92,11, -1, -1, -3f,0.5f,2.2f,6,6,1),
        KEEL("keel",       Layer.OUTER, Limb.BODY, "STOMACH",   106,11,-1,-1, -2f,6f,-2.8f, 4, 3, 1),
        BELT("belt",       Layer.OUTER, Limb.BODY, "STOMACH",   64,18, -1, -1, -5.5f,9.5f,-3.5f,11, 2, 7),
        SHOULDER("shoulder",Layer.OUTER, Limb.ARM, "SHOULDER",  0,32,  0,41,  -3.5f,-2.75f,-2.5f,5, 1, 6),
        LAME("lame",       Layer.OUTER, Limb.ARM, "SHOULDER",   22,32, 22,41,  -3.7f,-1.75f,-2f, 1, 2, 4),
        BRACER("bracer",   Layer.OUTER, Limb.ARM, "LOWER_ARM",  32,32, 32,41,  -3f,2f,-2f,   4, 4, 4),
        HAND("hand",       Layer.OUTER, Limb.ARM, "GAUNTLET",   48,32, 48,41,  -3f,5f,-2f, 4, 5, 4),
        RIDGE("ridge",     Layer.OUTER, Limb.ARM, "LOWER_ARM",  64,32, 64,41,  -3.55f,5.5f,-1f,1,4,2),
        NOZZLE("nozzle",   Layer.OUTER, Limb.ARM, "LOWER_ARM",  70,32, 70,41,  -1.5f,4.5f,-3.6f,  1, 1, 1),
        ELBOW("elbow",     Layer.OUTER, Limb.ARM, "ELBOW",      74,32, 74,41,  -2.5f,3f,2f,  3, 2, 1),
        CUFF("cuff",       Layer.OUTER, Limb.LEG, "BOOT",       0,50,  0,57, -3f,7.5f,-3f,   6, 1, 6),
        SHIN("shin",       Layer.OUTER, Limb.LEG, "BOOT",       24,50, 24,57, -2f,6.5f,-2.9f,4, 4, 1),
        TOE("toe",         Layer.OUTER, Limb.LEG, "BOOT",       34,50, 34,57, -2f,10.4f,-3.1f,  4, 2, 1),
        HEEL("heel",       Layer.OUTER, Limb.LEG, "BOOT",       44,50, 44,57, -1.5f,10.2f,2.2f,  3, 2, 1),
        THIGH("thigh",     Layer.INNER, Limb.LEG, "UPPER_LEG",  64,0,  64,10, -2f,0.5f,-2.9f,4, 4, 1),
        FIN("fin",         Layer.INNER, Limb.LEG, "UPPER_LEG",  74,0,  74,10, -2.9f,0.5f,-2f, 1, 5, 4),
        KNEE("knee",       Layer.INNER, Limb.LEG, "KNEE",       84,0,  84,10, -1.5f,5.5f,-3.1f, 3, 2, 1),
        HIPS("hips",       Layer.INNER, Limb.BODY, "WAIST",     92,0,   -1,-1, -4.5f,9f,-2.5f,9, 2, 5);

        public final String id, section;
        public final Layer layer;
        public final Limb limb;
        public final int u, v, uLeft, vLeft; // u/v = right-limb origin; uLeft/vLeft = -1 where there is no left copy
        public final float x, y, z;
        public final int w, h, d;
        Part(String id, Layer layer, Limb limb, String section, int u, int v, int uLeft, int vLeft, float x, float y, float z, int w, int h, int d) {
            this.id = id; this.layer = layer; this.limb = limb; this.section = section;
            this.u = u; this.v = v; this.uLeft = uLeft; this.vLeft = vLeft;
            this.x = x; this.y = y; this.z = z; this.w = w; this.h = h; this.d = d;
        }
    }

    private SuitBaseModel() {}

    /** Hinged face with every cell painted. */
    public static MeshDefinition mesh(SuitParams params, Layer layer) { return mesh(params, layer, false); }

    /**
     * A null face mask paints every cell of the hinged face.
     */
    public static MeshDefinition mesh(SuitParams params, Layer layer, boolean segmented) {
        return mesh(params, layer, segmented, null);
    }

    public static MeshDefinition mesh(SuitParams params, Layer layer, boolean segmented, boolean[][] faceMask) {
        MeshDefinition mesh;
        if (layer == Layer.OUTER) {
            mesh = HumanoidModel.createMesh(new CubeDeformation(params.head()), 0f);
            PartDefinition root = mesh.getRoot();
            root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
                    .addBox(-4f, 0f, -2f, 8f, 12f, 4f, new CubeDeformation(params.body())), PartPose.ZERO);
            root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                    .addBox(-3f, -2f, -2f, 4f, 12f, 4f, new CubeDeformation(params.arms())), PartPose.offset(-5f, 2f, 0f));
            root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(ARM_LEFT_U, ARM_LEFT_V).mirror()
                    .addBox(-1f, -2f, -2f, 4f, 12f, 4f, new CubeDeformation(params.arms())), PartPose.offset(5f, 2f, 0f));
            // Outer legs use their own left atlas origin, while the inner layer's left leg uses
            // 0,32, which THIGH_LEFT_U and THIGH_LEFT_V also hold.
            legs(root, params.legs(), LEG_LEFT_U, LEG_LEFT_V);
        } else {
            // The inner layer inflates the vanilla head by the waist value, not the head value.
            mesh = HumanoidModel.createMesh(new CubeDeformation(params.waist()), 0f);
            legs(mesh.getRoot(), params.thighs(), 0, 32);
        }

        PartDefinition root = mesh.getRoot();
        for (Part part : Part.values()) {
            // Parts of the other layer, and parts the params leave out, are skipped; the face is
            // handled apart, so its limb is never used here.
            if (part.layer != layer || !params.has(part)) continue;
            CubeDeformation g = new CubeDeformation(params.inflation(part));
            if (part == Part.FACE && segmented) segmentedFace(root.getChild("head"), params.inflation(part));
            else if (part == Part.FACE) hingedFace(root.getChild("head"), params.inflation(part), faceMask);
            else switch (part.limb) {
                case HEAD -> plate(root.getChild("head"), part, part.u, part.v, part.x, false, g);
                case BODY -> plate(root.getChild("body"), part, part.u, part.v, part.x, false, g);
                case ARM -> {
                    plate(root.getChild("right_arm"), part, part.u, part.v, part.x, false, g);
                    // The left copy is mirrored about x = 0: a box from x to x+w becomes -(x+w) to
                    // -x. Parts whose left origin is -1 must not be on ARM or LEG limbs, since
                    // their left copy would read atlas origin -1.
                    plate(root.getChild("left_arm"), part, part.uLeft, part.vLeft, -(part.x + part.w), true, g);
                }
                case LEG -> {
                    plate(root.getChild("right_leg"), part, part.u, part.v, part.x, false, g);
                    plate(root.getChild("left_leg"), part, part.uLeft, part.vLeft, -(part.x + part.w), true, g);
                }
            }
        }
        return mesh;
    }

    /** Both legs at the given inflation; the left leg takes its own atlas
     *  origin, mirrored. */
    private static void legs(PartDefinition root, float inflate, int leftU, int leftV) {
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-2f, 0f, -2f, 4f, 12f, 4f, new CubeDeformation(inflate)), PartPose.offset(-1.9f, 12f, 0f));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(leftU, leftV).mirror()
                .addBox(-2f, 0f, -2f, 4f, 12f, 4f, new CubeDeformation(inflate)), PartPose.offset(1.9f, 12f, 0f));
    }

    /** One plate: the atlas cube at (x,y,z), inflated; mirrored for left limbs. */
    private static void plate(PartDefinition limb, Part part, int u, int v, float x, boolean mirror, CubeDeformation g) {
        limb.addOrReplaceChild(part.id, CubeListBuilder.create().texOffs(u, v).mirror(mirror)
                .addBox(x, part.y, part.z, part.w, part.h, part.d, g), PartPose.ZERO);
    }

    /** The hinged mask: painted cells of the face become plates (runs in a
     *  row merged into bars), with skins along their edges, and a seat behind
     *  them when the inflated face leaves room for it. */
    private static void hingedFace(PartDefinition head, float g, boolean[][] mask) {
        PartDefinition face = head.addOrReplaceChild(Part.FACE.id, CubeListBuilder.create(), PartPose.ZERO);
        Part f = Part.FACE;
        // Pitch of one face pixel once the box is inflated by g on every side. With g = 0.5 and w
        // = 8, sx = 9/8 = 1.125 model units per pixel.
        float sx = (f.w + 2f * g) / f.w, sy = (f.h + 2f * g) / f.h; // the inflated box's pixel pitch
        float zf = f.z - g;                       // inflated front face
        // With f.d = 1 and PLATE_T = 0.5 this is -0.25, so each run's cube is deflated in z from 1
        // to 0.5 units deep, anchored at zf + gz.
        float gz = (PLATE_T - f.d) / 2f;          // shrinks the plate depth to PLATE_T
        CubeListBuilder plate = CubeListBuilder.create();
        for (int r = 0; r < f.h; r++) {
            for (int c = 0; c < f.w; ) {
                if (!painted(mask, c, r)) { c++; continue; }
                int c0 = c;
                while (c < f.w && painted(mask, c, r)) c++;
                // A run of n pixels is added as an n-pixel box, so it is grown by n*(sx-1)/2 on
                // each side to span n inflated pitches. With sx = 1.125 and n = 4, gx = 0.25 and
                // the run spans 4.5 units.
                float gx = (c - c0) * (sx - 1f) / 2f, gy = (sy - 1f) / 2f; // stretch the run to the inflated pitch
                // The texture origin moves with c0 and r, so each merged run samples its own cells
                // of the face texture and not the texture's corner.
                plate.texOffs(f.u + c0, f.v + r).addBox(
                        f.x - g + c0 * sx + gx, f.y - g + r * sy + gy, zf + gz,
                        c - c0, 1, f.d, new CubeDeformation(gx, gy, gz));
            }
        }
        // Skins are added after all runs so that they read the same mask; any mask left null
        // renders every cell painted with only back and bottom-edge skins.
        skins(plate, f, g, sx, sy, zf, mask);
        face.addOrReplaceChild(FACE_PLATE, plate, PartPose.ZERO);
        // Hard-coded to PLATE_T plus SKIN_OUT plus a small margin; if PLATE_T changes this must
        // follow or the seat overlaps the plates.
        float s = 0.52f;                          // plate depth plus skin depth
        // The seat is skipped when the inflated depth minus s leaves no more than SKIN_OUT, so it
        // is never built with a zero or negative z extent.
        if (f.d + 2f * g - s > SKIN_OUT) // seat only when there is depth left behind the plates
            face.addOrReplaceChild(FACE_SEAT, CubeListBuilder.create().texOffs(f.u, f.v).addBox(
                    f.x, f.y, f.z + s / 2f, f.w, f.h, f.d,
                    new CubeDeformation(g, g, g - s / 2f)), PartPose.ZERO);
    }

    /** Thin skins for every painted cell: one on the plate's back face, and
     *  one on each side that borders an unpainted cell or the bottom edge. */
    private static void skins(CubeListBuilder plate, Part f, float g,
                              float sx, float sy, float zf, boolean[][] plan) {
        // Back of the plate sits PLATE_T behind the inflated front zf, matching the depth the runs
        // were deflated to.
        float zb = zf + PLATE_T;                   // the plate's back face
        for (int r = 0; r < f.h; r++)
            for (int c = 0; c < f.w; c++) {
                if (!painted(plan, c, r)) continue;
                float x0 = f.x - g + c * sx, x1 = x0 + sx; // inflated cell, model x
                float y0 = f.y - g + r * sy, y1 = y0 + sy;
                int pu = f.u + 1 + c, pv = f.v + 1 + r;
                // Each skin is a unit cube deformed to fill a slab SKIN_T deep inside the plate
                // and SKIN_OUT outside it, so it covers the plate face without z-fighting.
                skin(plate, pu - 3, pv - 1, x0, x1, y0, y1, zb - SKIN_T, zb + SKIN_OUT); // back skin
                // Side skins stop SKIN_OUT short of front and back, so they never poke through
                // those faces.
                float zi0 = zf + SKIN_OUT, zi1 = zb - SKIN_OUT; // depth span of the side skins
                // Left and right skins appear only at interior borders; the face's outer columns
                // get none, while the top is likewise only interior.
                if (c > 0 && !painted(plan, c - 1, r))
                    skin(plate, pu, pv - 1, x0 - SKIN_OUT, x0 + SKIN_T, y0, y1, zi0, zi1);
                if (c < f.w - 1 && !painted(plan, c + 1, r))
                    skin(plate, pu - 2, pv - 1, x1 - SKIN_T, x1 + SKIN_OUT, y0, y1, zi0, zi1);
                if (r > 0 && !painted(plan, c, r - 1))
                    skin(plate, pu - 1, pv, x0, x1, y0 - SKIN_OUT, y0 + SKIN_T, zi0, zi1);
                // The bottom row always gets a bottom skin, textured from the row just to the
                // right of the face's own origin area.
                if (r == f.h - 1)
                    skin(plate, f.u + 1 + f.w + c - 2, f.v, x0, x1, y1 - SKIN_T, y1 + SKIN_OUT, zi0, zi1);
                else if (!painted(plan, c, r + 1))
                    skin(plate, pu - 2, pv, x0, x1, y1 - SKIN_T, y1 + SKIN_OUT, zi0, zi1);
            }
    }

    /** A unit cube deformed to exactly fill the given box. */
    private static void skin(CubeListBuilder b, int u, int v,
                             float x0, float x1, float y0, float y1, float z0, float z1) {
        // A 1x1x1 box centred on the target box, with each axis grown by half the target size
        // minus 0.5, fills it exactly; for a span of 0.03 the growth is -0.485.
        b.texOffs(u, v).addBox((x0 + x1) / 2f - .5f, (y0 + y1) / 2f - .5f, (z0 + z1) / 2f - .5f,
                1, 1, 1, new CubeDeformation((x1 - x0) / 2f - .5f, (y1 - y0) / 2f - .5f, (z1 - z0) / 2f - .5f));
    }

    /** A null plan, and cells outside a shorter plan, read as painted. */
    private static boolean painted(boolean[][] plan, int c, int r) {
        // A mask shorter in rows or columns than the face leaves the rest painted; a row that is
        // present but shorter is read painted past its end.
        return plan == null || r >= plan.length || c >= plan[r].length || plan[r][c];
    }

    /** The face split into its six segments, each its own child part, with
     *  seam strips between them, per-row plates and caps on the capped
     *  segments, and the eye strips on the upper segment. */
    private static void segmentedFace(PartDefinition head, float g) {
        PartDefinition face = head.addOrReplaceChild(Part.FACE.id, CubeListBuilder.create(), PartPose.ZERO);
        Part f = Part.FACE;
        float sx = (f.w + 2f * g) / f.w, sy = (f.h + 2f * g) / f.h;
        for (FaceSegment s : FaceSegment.values()) {
            int w = s.c1 - s.c0, h = s.r1 - s.r0;
            // Same stretch as the hinged runs, done once for the whole segment's w by h pixel box.
            float gx = w * (sx - 1f) / 2f, gy = h * (sy - 1f) / 2f;
            float[] r = s.rect(g);
            float x0 = r[0], x1 = r[1], y0 = r[2], y1 = r[3], zf = r[4], th = r[5] - r[4];
            CubeListBuilder b = CubeListBuilder.create();
            if (!s.capped()) // capped segments are built per row below
                b.texOffs(f.u + s.c0, f.v + s.r0).addBox(x0 + gx, y0 + gy, f.z, w, h, f.d, new CubeDeformation(gx, gy, g));

            // Seams: every segment but the brow gets a top band (upper/jaw taper it
            // inward by one pixel at each end); the center also gets two side walls.
            float zs = zf - 0.03f;
            if (s != FaceSegment.BROW) {
                boolean taper = s == FaceSegment.UPPER || s == FaceSegment.JAW;
                // Tapered bands are one pitch shorter at each end than the segment.
                float a = taper ? x0 + sx : x0, c = taper ? x1 - sx : x1;
                strip(b, a, c, y0, y0 + 0.12f, zs);                 // top band
            }
            if (s == FaceSegment.CENTER) {
                strip(b, x0, x0 + 0.12f, y0, y1, zs);               // side walls
                strip(b, x1 - 0.12f, x1, y0, y1, zs);
            }

            if (s.capped()) { // one plate per row, trimmed to the stencil's non-clear span
                MaskStyle st = MaskStyle.S;
                int[][] span = new int[h][];
                for (int j = 0; j < h; j++) {
                    // Each row's span is trimmed from both ends past the stencil's clear pixels; a
                    // fully clear row ends with c equal to a and is skipped.
                    int a = s.c0, c = s.c1;
                    while (a < c && st.clear(a, s.r0 + j)) a++;
                    while (c > a && st.clear(c - 1, s.r0 + j)) c--;
                    span[j] = new int[]{a, c};
                }
                for (int j = 0; j < h; j++) {
                    int a = span[j][0], c = span[j][1];
                    if (c <= a) continue;
                    // Per-row stretch: only the row's width grows, and ry stretches one pixel to
                    // one pitch.
                    float rx = (c - a) * (sx - 1f) / 2f, ry = (sy - 1f) / 2f;
                    float ya = f.y - g + (s.r0 + j) * sy, yb = ya + sy; // the row's own band
                    b.texOffs(f.u + a, f.v + s.r0 + j).addBox(
                            f.x - g + a * sx + rx, ya + ry, f.z, c - a, 1, f.d,
                            new CubeDeformation(rx, ry, g));
                    int[] prev = j == 0 ? null : span[j - 1];
                    int[] next = j == h - 1 ? null : span[j + 1];
                    // Caps sit 0.01 outside the row's band, so they do not coincide with
                    // neighbouring boxes.
                    caps(b, a, c, prev, ya - .01f, f.x - g, sx, zf, th); // cap where the row above doesn't cover
                    caps(b, a, c, next, yb + .01f, f.x - g, sx, zf, th); // cap where the row below doesn't cover
                }
            }
            PartDefinition part = face.addOrReplaceChild(s.id, b, PartPose.ZERO);
            // Eye strips: runs of the stencil's eye pixels, just in front of the face.
            if (s == FaceSegment.UPPER) {
                CubeListBuilder eyes = CubeListBuilder.create();
                MaskStyle st = MaskStyle.S;
                for (int j = s.r0; j < s.r1; j++)
                    for (int i = 0; i < 8; i++) if (st.eye(i, j)) {
                        int e = i;
                        while (e + 1 < 8 && st.eye(e + 1, j)) e++;
                        strip(eyes, f.x - g + i * sx, f.x - g + (e + 1) * sx,
                              f.y - g + j * sy, f.y - g + (j + 1) * sy, zf - .015f);
                        i = e;
                    }
                // The eye child is added even when the stencil has no eye pixels, so a lookup of
                // EYES_OFF on the upper segment always finds it.
                part.addOrReplaceChild(EYES_OFF, eyes, PartPose.ZERO);
            }
        }
    }

    /** Caps along a row's edge wherever the neighbouring row's span does not
     *  cover it; with no neighbour only the part left of c gets none. */
    private static void caps(CubeListBuilder b, int a, int c, int[] nb, float y, float x0, float sx, float zf, float th) {
        // With no neighbour, l and rr both equal c, so no cap is added; otherwise l and rr clamp
        // the neighbour's span into a..c and caps fill a..l and rr..c.
        int l = nb == null ? c : Math.max(a, Math.min(c, nb[0]));
        int rr = nb == null ? c : Math.max(l, Math.min(c, nb[1]));
        if (l > a) cap(b, x0 + a * sx, x0 + l * sx, y, zf, th);
        if (c > rr) cap(b, x0 + rr * sx, x0 + c * sx, y, zf, th);
    }

    /** A flat strip at depth z covering the given x/y rectangle. */
    private static void strip(CubeListBuilder b, float x0, float x1, float y0, float y1, float z) {
        final float tw = 2, th = 1;
        // A fixed 2x1 texture patch at 116,2 is stretched to any rectangle by a deformation of
        // half the size difference; a zero-depth box keeps it flat.
        float gx = (x1 - x0 - tw) / 2f, gy = (y1 - y0 - th) / 2f;
        b.texOffs(116, 2).addBox((x0 + x1) / 2f - tw / 2f, (y0 + y1) / 2f - th / 2f, z, tw, th, 0,
                new CubeDeformation(gx, gy, 0));
    }

    /** A flat horizontal cap at height y spanning x0..x1 and the depth th from z0. */
    private static void cap(CubeListBuilder b, float x0, float x1, float y, float z0, float th) {
        final float tw = 1.5f, td = 1;
        // Same scheme for caps with a 1.5x1 patch at 115,2, flat in y and stretched across the
        // plate depth th.
        float gx = (x1 - x0 - tw) / 2f, gz = (th - td) / 2f;
        b.texOffs(115, 2).addBox((x0 + x1) / 2f - tw / 2f, y, z0 + th / 2f - td / 2f, tw, 0, td,
                new CubeDeformation(gx, 0, gz));
    }

    /** The layer's mesh on the TEX_W x TEX_H atlas. */
    public static LayerDefinition layer(SuitParams params, Layer layer) { return layer(params, layer, false); }

    public static LayerDefinition layer(SuitParams params, Layer layer, boolean segmented) {
        return layer(params, layer, segmented, null);
    }

    public static LayerDefinition layer(SuitParams params, Layer layer, boolean segmented, boolean[][] faceMask) {
        return LayerDefinition.create(mesh(params, layer, segmented, faceMask), TEX_W, TEX_H);
    }

    public static HumanoidModel<LivingEntity> bake(SuitParams params, Layer layer) {
        return bake(params, layer, false);
    }

    public static HumanoidModel<LivingEntity> bake(SuitParams params, Layer layer, boolean segmented) {
        return bake(params, layer, segmented, null);
    }

    public static HumanoidModel<LivingEntity> bake(SuitParams params, Layer layer, boolean segmented,
                                                   boolean[][] faceMask) {
        return new HumanoidModel<>(layer(params, layer, segmented, faceMask).bakeRoot());
    }

    /** The hinged mask's plate part, baked on its own. */
    public static ModelPart hingedPlate(float g, boolean[][] faceMask) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition head = mesh.getRoot().addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        hingedFace(head, g, faceMask);
        // The plate is built under a throwaway head so hingedFace can run unchanged, then the
        // plate part is fetched by its child names.
        return LayerDefinition.create(mesh, TEX_W, TEX_H).bakeRoot().getChild("head").getChild(Part.FACE.id).getChild(FACE_PLATE);
    }

    /** The segmented face baked on its own, one child per segment. */
    public static ModelPart segmentedFace(float g) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition head = mesh.getRoot().addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        segmentedFace(head, g);
        return LayerDefinition.create(mesh, TEX_W, TEX_H).bakeRoot().getChild("head").getChild(Part.FACE.id);
    }

    /** The face's segments as column and row ranges of its pixel grid. */
    public enum FaceSegment {
        //          id               c0  c1 r0 r1
        BROW     ("face_brow",     0,  8, 0, 1),
        UPPER    ("face_upper",    0,  8, 1, 3),
        CHEEK_R  ("face_cheek_r",  0,  3, 3, 5),
        CENTER   ("face_center",   3,  5, 3, 5),
        CHEEK_L  ("face_cheek_l",  5,  8, 3, 5),
        JAW      ("face_jaw",      0,  8, 5, 7);

        public final String id;
        public final int c0, c1, r0, r1;

        FaceSegment(String id, int c0, int c1, int r0, int r1) {
            this.id = id; this.c0 = c0; this.c1 = c1; this.r0 = r0; this.r1 = r1;
        }

        /** This segment's box on the inflated face: x0, x1, y0, y1, z0, z1. */
        public float[] rect(float g) {
            Part f = Part.FACE;
            float sx = (f.w + 2f * g) / f.w, sy = (f.h + 2f * g) / f.h; // pixel pitch
            // z runs from f.z - g to f.z + f.d + g, the full inflated depth, so capped segments'
            // caps span that depth.
            return new float[]{f.x - g + c0 * sx, f.x - g + c1 * sx,
                    f.y - g + r0 * sy, f.y - g + r1 * sy, f.z - g, f.z + f.d + g};
        }

        /** Segments built row by row from the stencil, with caps on their exposed edges. */
        public boolean capped() { return this == CHEEK_R || this == CENTER || this == CHEEK_L; }
    }
}
