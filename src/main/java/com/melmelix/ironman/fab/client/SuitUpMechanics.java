package com.melmelix.ironman.fab.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.ironman.fab.SuitUpTimeline;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The suit-up machinery: the floor pits, the rear lift columns, the front
 * lift with its socket arm, the core, the sleeve collars and the bolts
 * driven into the seams of the parts that carry them.
 */
final class SuitUpMechanics {

    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    /* ------------------------------------------------------- palette */

    private static final float[] STEEL = FxDraw.rgba(0x8C9196, 1f);
    private static final float[] STEEL_LIGHT = FxDraw.rgba(0x9EA3A8, 1f);
    private static final float[] DARK = FxDraw.rgba(0x2A2C30, 1f);
    private static final float[] PIT = FxDraw.rgba(0x0E0E10, 1f);
    private static final float[] PAINT = FxDraw.rgba(0xE3B21C, 1f);
    private static final float[] PAINT_SHADE = FxDraw.rgba(0xB0860F, 1f);
    private static final float[] CHROME = FxDraw.rgba(0xD8DDE2, 1f);
    private static final float[] PLATE = FxDraw.rgba(0x5E6369, 1f);
    private static final float[] SLOT = FxDraw.rgba(0x282A2E, 1f);

    /* ---------------------------------------------------- dimensions */

    private static final float DECK = 0.375f;
    private static final float K = 0.05859375f;
    private static final float PX = 1f / 16f;
    private static final float TOP = 0.416f;

    /** Back lift: the top position of the lift pair, shared by every piece
     * that rides it and by the collars that mate with it. */
    static final Vec3 BACK_TOP = new Vec3(0, 1.98, -1);

    /** How far below {@link #BACK_TOP} a rear lift starts. */
    static final float BACK_RISE = 1.75f;
    static final int BACK_LEAD = 8;
    static final float LIFT_Z = 0.74f;
    static final float LIFT_TRAVEL = 1.25f;
    static final float BOLT_OUT = 1.6f;

    private SuitUpMechanics() {
    }

    /** Where a rear lift arm stands at {@code t}, in the wearer's frame:
     * starting {@link #BACK_RISE} below {@link #BACK_TOP} and easing up
     * to it. */
    static Vec3 backLift(FabGantryRender.Sub s, float t) {
        float k = SuitUpTimeline.cubic(
                SuitUpTimeline.progress(t, s.dip - 8, s.lift - 1));
        // With k = 0 this gives y = 1.98 - 1.75 = 0.23, and with k = 1 it reaches BACK_TOP at
        // 1.98.
        return BACK_TOP.subtract(0, BACK_RISE * (1f - k), 0);
    }

    /** How far the front lift's carriage is below its raised position:
     * the full travel while the rig waits, zero once it has risen.
     * Everything that belongs to the carriage moves by the same
     * difference. */
    static float liftDrop(float t) {
        // A liftRise of 0 gives the full 1.25 drop, and 1 gives no drop.
        return (1f - SuitUpTimeline.liftRise(t)) * LIFT_TRAVEL;
    }

    /* -------------------------------- pads, counterweights: the rig */

    static void draw(PoseStack pose, MultiBufferSource buffers, int light,
                     float t, SuitDesign look) {
        // One untextured white buffer serves all the flat-coloured machinery. Colours come from
        // the palette arrays.
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(WHITE));
        PoseStack.Pose p = pose.last();

        pits(vc, p, light, t);
        backLiftColumn(vc, p, light, t);
        frontLift(vc, p, light, t, look);
        core(pose, buffers, light, t, look);
        collar(pose, buffers, light, t, FabGantryRender.Sub.SLEEVE_R);
        collar(pose, buffers, light, t, FabGantryRender.Sub.SLEEVE_L);
    }

    /** The two floor pits: a dark strip, two cover plates that slide
     * apart as the pits open, and a plate rising up to floor level. */
    private static void pits(VertexConsumer vc, PoseStack.Pose p,
                             int light, float t) {
        float open = SuitUpTimeline.pitsOpen(t);
        float k = SuitUpTimeline.clunk(SuitUpTimeline.progress(t, 10, 26));
        for (int side = -1; side <= 1; side += 2) {
            // Pits are mirrored about x = 0, one for each side value of -1 and +1.
            float fx = side * 0.111f;
            float x0 = fx - 0.155f, x1 = fx + 0.155f;
            float z0 = -0.22f, z1 = 3.6f * PX;
            float w = 0.155f;
            // The pit floor.
            box(vc, p, x0, TOP, z0, x1, TOP + 0.002f, z1, PIT, light);
            // Two cover plates that part.
            float sl = w * open;
            // Each plate slides by sl, up to the half-width w. Fully open, the left plate ends at
            // x0 and the right one starts at x1, since x1 - x0 = 2w.
            box(vc, p, x0 - sl, TOP + 0.002f, z0, x0 + w - sl,
                    TOP + 0.006f, z1, STEEL, light);
            box(vc, p, x0 + w + sl, TOP + 0.002f, z0, x1 + sl,
                    TOP + 0.006f, z1, STEEL, light);
            // The plate rising up out of the pit.
            float py = TOP - (1f - k) * 13f * K;
            // The plate rises 13 K below floor level up to TOP over 10 to 26.
            box(vc, p, fx - 0.13f, py - 0.03f, -2.4f * PX,
                    fx + 0.13f, py + 0.003f, 2.4f * PX, PLATE, light);
        }
    }

    /** The rear lift columns: one per part that rides the back lift,
     * shown from shortly before that part's lift until it has sunk away
     * again. */
    private static void backLiftColumn(VertexConsumer vc, PoseStack.Pose p,
                                       int light, float t) {
        for (FabGantryRender.Sub s : new FabGantryRender.Sub[] {
                FabGantryRender.Sub.LEG_B, FabGantryRender.Sub.CHASSIS_B,
                FabGantryRender.Sub.COVER_B, FabGantryRender.Sub.MASK }) {
            // Visible from 8 ticks before the part's dip to 12 ticks after its lift.
            if (t < s.dip - 8 || t > s.lift + 12) continue;
            // The column follows the lift up, then sinks back down once
            // the part has been handed over.
            float top = (float) backLift(s, Math.min(t, s.lift)).y - 0.16f
                    - BACK_RISE * SuitUpTimeline.cubic(
                            SuitUpTimeline.progress(t, s.lift + 1, s.lift + 12));
            float z = (float) BACK_TOP.z - 0.06f;
            box(vc, p, -0.06f, DECK - 0.4f, z - 0.06f, 0.06f, top,
                    z + 0.06f, PAINT_SHADE, light);
            box(vc, p, -0.12f, top, z - 0.12f, 0.12f, top + 0.05f,
                    z + 0.12f, DARK, light);

        }
    }

    /** The front lift: a pit opening in the floor, a column with its
     * carriage, the arm that holds the chassis and the chrome socket arm
     * that carries the core. */
    private static void frontLift(VertexConsumer vc, PoseStack.Pose p,
                                  int light, float t, SuitDesign look) {
        float open = SuitUpTimeline.frontPit(t);
        float z = LIFT_Z;
        // Drawn slightly above DECK so it does not coincide with the deck surface. Its width grows
        // with the opening.
        if (open > 0.01f) box(vc, p, -0.16f * open, 0.376f,
                z - 0.14f, 0.16f * open, 0.379f,
                z + 0.14f, PIT, light);
        // The column, arms and mount exist only between 158 and 227. The pit opening above is
        // drawn at any t.
        if (t < 158 || t > 227) return;
        // Everything on the carriage shares this one offset, so the pieces stay together as the
        // carriage moves.
        float dy = -liftDrop(t);
        // The column and its carriage.
        float y = 1.66f + dy;
        box(vc, p, -0.05f, DECK - 0.3f, z - 0.05f,
                0.05f, y, z + 0.05f, PAINT_SHADE, light);
        box(vc, p, -0.09f, y, z - 0.09f, 0.09f, y + 0.06f,
                z + 0.09f, DARK, light);
        // The chassis arm: a strut reaching back to a pad at the chassis
        // front, pulling away once the chassis is placed.
        float g = look.params.body() + 0.12f;
        Vector3f co = FabGantryRender.Sub.CHASSIS_F.offset(Math.max(t, 172f));
        // Before 172 the chassis offset is held at its t = 172 value, so the arm's pad does not
        // follow the chassis in early.
        float cz = (2f + g - co.z) * K;
        // Pulls the pad 0.18 away over 182 to 188, once the chassis is placed.
        cz += 0.18f * SuitUpTimeline.cubic(
                SuitUpTimeline.progress(t, 182, 188));
        float yb = 1.20f + dy;
        box(vc, p, -0.035f, yb - 0.035f, cz + 0.02f, 0.035f,
                yb + 0.035f, z - 0.05f, STEEL, light);
        box(vc, p, -0.12f, yb - 0.08f, cz, 0.12f, yb + 0.08f,
                cz + 0.025f, DARK, light);
        // The socket arm: follows the core along its rail, then pulls
        // away once the core is seated.
        float sz = (0.03f - look.plateFront() + coreRail(t)) * K;
        // Backs the socket arm off 0.25 over 210 to 216, after the core is seated.
        sz += 0.25f * SuitUpTimeline.cubic(
                SuitUpTimeline.progress(t, 210, 216));
        float ys = socketY() + dy;
        box(vc, p, -0.03f, ys - 0.03f, sz + 0.03f,
                0.03f, ys + 0.03f, z - 0.05f, CHROME, light);
        box(vc, p, -0.05f, ys - 0.05f, sz + 0.012f,
                0.05f, ys + 0.05f, sz + 0.06f, DARK, light);
        // The socket arm's mount on the column.
        box(vc, p, -0.06f, ys + 0.03f, z - 0.09f,
                0.06f, ys + 0.12f, z + 0.09f, DARK, light);

    }

    private static float socketY() {
        return 1.546875f;
    }

    /** How far, in voxels, the core still sits out along its rail; zero
     * once it has clunked home. */
    static float coreRail(float t) {
        // 4 voxels out up to 184, falling to 0 by 190 with a clunk ease.
        return 4f * (1f - SuitUpTimeline.clunk(
                SuitUpTimeline.progress(t, 184, 190)));
    }

    /* ----------------- the core: spinning rings, port blooms ------ */

    private static void core(PoseStack pose, MultiBufferSource buffers,
                             int light, float t, SuitDesign look) {
        if (t < 158) return;
        float turn = SuitUpTimeline.spin(t, 190, 204, 1f, 3f);
        boolean lit = t >= 206;
        // Every path below pops this pose exactly once, in one of the two branches at the end.
        pose.pushPose();
        // Before 172 the core rides the front lift carriage down by liftDrop. From 172 on it stays
        // at its raised position.
        FabGantryRender.enter(pose, new Vec3(0,
                t < 172 ? -liftDrop(t) : 0, 0));
        // Along the rail, then spun about the socket.
        pose.translate(0, 0, -coreRail(t) * PX);
        // Rotates about the socket's height rather than the origin: up, rotate, back down.
        pose.translate(0, look.socketY() * PX, 0);
        pose.mulPose(Axis.ZP.rotationDegrees(turn));
        pose.translate(0, -look.socketY() * PX, 0);
        look.drawCore(pose, buffers, light, t, lit);

        if (t < 216) {
            // Three slots around the socket, sliding back as the core
            // seats.
            VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(WHITE));
            // Scaled only after drawCore, so the slot boxes are sized in voxels.
            pose.scale(PX, PX, PX);
            // Over 210 to 216 the slots slide back 4.266667 voxels behind the plate front. After
            // 216 they are no longer drawn.
            float front = look.plateFront() - 0.08f
                    - 4.266667f * SuitUpTimeline.cubic(
                            SuitUpTimeline.progress(t, 210, 216));
            for (int i = 0; i < 3; i++) {
                // Three slots at 0, 120 and 240 degrees on a 1.45 voxel radius around the socket.
                double a = i * Math.PI * 2 / 3;
                float bx = (float) (1.45 * Math.cos(a)), by = look.socketY()
                        + (float) (1.45 * Math.sin(a));
                box(vc, pose.last(), bx - 0.2f, by - 0.2f, front - 0.15f,
                        bx + 0.2f, by + 0.2f, front, SLOT, light);
            }
            pose.popPose();
        } else {
            pose.popPose();
        }
    }

    /* --------------------------------------------------------- the latch rings */

    /**
     * Where a sleeve's collar lug sits at {@code t}, held at its
     * {@code t = 198} pose afterwards.
     */
    static Vec3 collarLug(FabGantryRender.Sub sleeve, float t) {
        int sd = sleeve.side();
        // Clamped so the lug pose freezes at 198, matching the handover in collar().
        float tt = Math.min(t, 198);
        return FabGantryRender.gantry(sleeve.frame(new Matrix4f(),
                sleeve.lugLimb, tt, 0.7f),
                sd + sd * 4.9f, collarY(tt), 0);
    }

    /** How far up the arm the collar sits: low on the sleeve, then
     * sliding up between 188 and 198. */
    static float collarY(float t) {
        return 3.4f + 15f * SuitUpTimeline.cubic(
                SuitUpTimeline.progress(t, 188, 198));
    }

    /** One collar ring on a sleeve: placed with the sleeve until 198,
     * then riding along with the arm; a spinning ring of segments plus a
     * lug on the outer side. */
    private static void collar(PoseStack pose, MultiBufferSource buffers,
                               int light, float t, FabGantryRender.Sub sleeve) {
        int sd = sleeve.side();
        // The collar is shown from 2 ticks after the sleeve's dip until 2 ticks after the first
        // cover time.
        if (t < sleeve.dip + 2 || t > SuitUpTimeline.COVERS[0] + 2) return;
        pose.pushPose();
        if (t <= 198) {
            Object[] pl = FabGantryRender.placed(sleeve, t);
            // pl[0] must hold a Vec3 and pl[1] a boxed Float, otherwise these casts throw.
            float tf = (float) pl[1];
            FabGantryRender.enter(pose, (Vec3) pl[0]);
            pose.scale(PX, PX, PX);
            sleeve.frame(pose, sleeve.lugLimb, tf, 0.7f);
            pose.translate(sd, collarY(t), 0);
        } else {
            // On the sleeve: follow the arm, offset so the lug stays
            // where it was at 198.
            float te = 198f;
            // After 198 the collar is carried by the arm. The arm head's motion is applied
            // relative to the lug's frozen 198 pose, so the collar does not jump at the handover.
            Vec3 move = SuitUpScript.head(sleeve.arm, t).subtract(collarLug(sleeve, te));
            FabGantryRender.enter(pose, move);
            pose.scale(PX, PX, PX);
            sleeve.frame(pose, sleeve.lugLimb, te, 0.7f);
            pose.translate(sd, collarY(te), 0);
        }
        pose.mulPose(Axis.YP.rotationDegrees(SuitUpTimeline.collarSpin(t)));
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(WHITE));
        // Ring radius of 4.3 voxels. Segments span r - 0.2 to r + 0.6.
        float r = 3.3f + 1f;
        // Twelve segments at 30 degree steps. Every third one (0, 3, 6, 9) is dark, which makes
        // the spin visible.
        for (int i = 0; i < 12; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotation((float) (Math.PI * 2 * i / 12)));
            box(vc, pose.last(), -1.15f, -0.9f, r - 0.2f,
                    1.15f, 0.9f, r + 0.6f,
                    i % 3 == 0 ? DARK : PAINT, light);
            pose.popPose();
        }
        pose.popPose();

        // The lug on the collar's outer side, in the same frame but
        // without the spin.
        pose.pushPose();
        // Repeats the ring's placement without the spin so the lug stays still while the ring
        // turns. The ring's pose was already popped, so it has to be rebuilt here.
        if (t <= 198) {
            Object[] pl = FabGantryRender.placed(sleeve, t);
            FabGantryRender.enter(pose, (Vec3) pl[0]);
            pose.scale(PX, PX, PX);
            sleeve.frame(pose, sleeve.lugLimb, (float) pl[1], 0.7f);
            pose.translate(sd, collarY(t), 0);
        } else {
            float te = 198f;
            FabGantryRender.enter(pose, SuitUpScript.head(sleeve.arm, t)
                    .subtract(collarLug(sleeve, te)));
            pose.scale(PX, PX, PX);
            sleeve.frame(pose, sleeve.lugLimb, te, 0.7f);
            pose.translate(sd, collarY(te), 0);
        }
        // The sign of sd decides which side the lug sits on, and min/max keep the box ordered for
        // the negative side.
        float a = sd * (r + 0.4f), b = sd * (r + 0.9f);
        box(buffers.getBuffer(RenderType.entitySolid(WHITE)), pose.last(),
                Math.min(a, b), -0.45f, -0.45f,
                Math.max(a, b), 0.45f, 0.45f, STEEL_LIGHT, light);
        pose.popPose();
    }

    /* ------------------------------------------------------- the bolts */

    /** Heights of the leg seams the drilled bolts sit on, in voxels. */
    static final float[] SEAMS = {2.8f, 5.2f};
    private static final float[] SIDE_BOLTS = {1.6f, 4.6f};

    private record Bolt(SuitUpPose.Limb limb, float x, float y, float z,
                       int sign, int t0, int t1, float turns) {
    }

    /** Bolts exist only on the back leg part (one per drill track) and on
     * the back cover (two per side). */
    private static List<Bolt> boltsOf(FabGantryRender.Sub s, SuitDesign look) {
        List<Bolt> out = new ArrayList<>();
        if (s == FabGantryRender.Sub.LEG_B) {
            float g = look.params.thighs() + 0.12f;
            for (int[] d : SuitUpTimeline.DRILLS) {
                int sd = d[0] == 0 ? -1 : 1;
                out.add(new Bolt(sd < 0 ? SuitUpPose.Limb.RIGHT_LEG
                        : SuitUpPose.Limb.LEFT_LEG, sd * (2f + g),
                        SEAMS[d[1]], 0, sd, d[2] + 2, d[3] - 1, 4f));
            }
        } else if (s == FabGantryRender.Sub.COVER_B) {
            float g = look.params.body() + 0.12f;
            for (int sd = -1; sd <= 1; sd += 2) for (int i = 0; i < 2; i++) {
                out.add(new Bolt(SuitUpPose.Limb.BODY, sd * (4f + g),
                        SIDE_BOLTS[i], 0, sd, 244 + (i == 0 ? 0 : 4),
                        256 - (i == 0 ? 4 : 0), 3f));
            }
        }
        return out;
    }

    /** The bolts of a part, spinning into its seams, placed in the part's
     * own limb frame so they move with it. */
    static void bolts(PoseStack pose, MultiBufferSource buffers, int light,
                      SuitDesign look, FabGantryRender.Sub s, Vec3 off, float tf, float t, float gHead) {
        List<Bolt> list = boltsOf(s, look);
        if (list.isEmpty()) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(WHITE));
        for (Bolt b : list) {
            float k = SuitUpTimeline.cubic(SuitUpTimeline.progress(t, b.t0, b.t1));
            float out = 1.6f * (1f - k);
            // Spins b.turns times while it is being driven, over the same t0..t1 window as the
            // drive-in.
            float turn = SuitUpTimeline.spin(t, b.t0, b.t1, b.turns, 2f);
            pose.pushPose();
            FabGantryRender.enter(pose, off);
            pose.scale(PX, PX, PX);
            s.frame(pose, b.limb, tf, gHead);
            pose.translate(b.x, b.y, b.z);
            pose.mulPose(Axis.XP.rotationDegrees(turn));
            // The shank runs from the pivot out toward the bolt's side. Its length shrinks from
            // 1.6 + 0.35 = 1.95 voxels before t0 to 0.35 once driven, so only a stub stays proud
            // of the seam.
            float x0 = Math.min(0, b.sign * (out + 0.35f)), x1 = Math.max(0, b.sign * (out + 0.35f));
            box(vc, pose.last(), x0, -0.55f, -0.55f, x1, 0.55f, 0.55f, STEEL, light);
            // The head slot sits on the outer end of the shank, whichever side the bolt faces.
            float hx = b.sign > 0 ? x1 : x0;
            box(vc, pose.last(), Math.min(hx, hx + b.sign * 0.03f), -0.15f,
                    -0.56f, Math.max(hx, hx + b.sign * 0.03f), 0.15f, 0.56f, SLOT,
                    light);
            pose.popPose();
        }
    }

    private static void box(VertexConsumer vc, PoseStack.Pose p,
                            float x0, float y0, float z0, float x1, float y1,
                            float z1, float[] c, int light) {
        // Corners may be passed in either order, since each axis is sorted into min and max here.
        // Callers rely on this when a side sign or a slide offset flips which corner is smaller.
        FxDraw.box(vc, p, Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1),
                Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1), c, light,
                OverlayTexture.NO_OVERLAY);
    }
}
