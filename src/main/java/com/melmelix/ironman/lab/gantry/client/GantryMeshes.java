package com.melmelix.ironman.lab.gantry.client;

import com.melmelix.client.FxDraw;
import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The baked meshes the gantry draws from, one per segment of {@link GantryModel},
 * so the bind pose and the swayed pose share one geometry set.
 */
final class GantryMeshes {

    /** Segments in the model. */
    static final int SEGMENTS = 37;

    private GantryMeshes() {}

    /** Stages 8 through 11 are detail stages. */
    static boolean detail(int stage) {
        return stage == 8
                || stage == 9
                || stage == 10
                || stage == 11;
    }

    /** The four meshes the renderer walks. */
    static final class Baked {
        /** The parts of non-detail stages. */
        final GantryMesh[] main = new GantryMesh[SEGMENTS];
        /** The parts of detail stages. */
        final GantryMesh[] detail = new GantryMesh[SEGMENTS];
        /** The non-detail parts in coarse form, drawn far away or in shadow passes. */
        final GantryMesh[] far = new GantryMesh[SEGMENTS];
        /** The boxes whose material glows. */
        final GantryMesh[] glow = new GantryMesh[SEGMENTS];

        Baked() {
            for (int i = 0; i < SEGMENTS; i++) {
                main[i] = new GantryMesh();
                detail[i] = new GantryMesh();
                far[i] = new GantryMesh();
                glow[i] = new GantryMesh();
            }
        }

        /** Every glowing box, drawn at full brightness. */
        void emitGlow(VertexConsumer consumer, PoseStack.Pose base, Sway sway) {
            for (int i = 0; i < SEGMENTS; i++) {
                if (glow[i].isEmpty()) continue;
                // Both scratch matrices are shared statics, so these emit methods are for
                // single-threaded render use only and must not nest.
                Matrix4f m = SCRATCH4.set(base.pose());
                Matrix3f n = SCRATCH3.set(base.normal());
                if (sway != null) {
                    // Sway maps bind pose to moved pose, so it goes after the base pose: the baked
                    // vertices sit in bind space.
                    m.mul(sway.move[i]);
                    n.mul(sway.turn[i]);
                }
                glow[i].emit(consumer, m, n, LightTexture.FULL_BRIGHT, 1.0f, 0.0f);
            }
        }

        /** Every far box, under the same per-segment transform as the near parts. */
        void emitFar(VertexConsumer consumer, PoseStack.Pose base, Sway sway, int light) {
            for (int i = 0; i < SEGMENTS; i++) {
                Matrix4f m = SCRATCH4.set(base.pose());
                Matrix3f n = SCRATCH3.set(base.normal());
                if (sway != null) {
                    m.mul(sway.move[i]);
                    n.mul(sway.turn[i]);
                }
                far[i].emit(consumer, m, n, light, 1.0f, 0.0f);
            }
        }

        /** The quads of the main parts, plus the detail parts when asked. */
        int quads(boolean withDetail) {
            int n = 0;
            for (int i = 0; i < SEGMENTS; i++) n += main[i].quads() + (withDetail ? detail[i].quads() : 0);
            return n;
        }

        /** The main parts, plus the detail parts when asked, under each segment's sway. */
        void emit(VertexConsumer consumer, PoseStack.Pose base, Sway sway, int light, boolean withDetail) {
            for (int i = 0; i < SEGMENTS; i++) {
                Matrix4f m = SCRATCH4.set(base.pose());
                Matrix3f n = SCRATCH3.set(base.normal());
                if (sway != null) {
                    m.mul(sway.move[i]);
                    n.mul(sway.turn[i]);
                }
                main[i].emit(consumer, m, n, light, 1.0f, 0.0f);
                if (withDetail) detail[i].emit(consumer, m, n, light, 1.0f, 0.0f);
            }
        }
    }

    private static final Matrix4f SCRATCH4 = new Matrix4f();
    private static final Matrix3f SCRATCH3 = new Matrix3f();
    /** Baked meshes shared per palette. */
    private static final Map<Integer, Baked> BY_COLOUR = new HashMap<>();
    /** The inverse of every segment's bind transform, computed once. */
    private static Matrix4f[] stillInverse;

    /** The finished arm baked in the given palette, untransformed. */
    static Baked finished(int colour) {
        // The key drops the alpha byte, so colours that differ only in alpha share one bake. The
        // cache never evicts, so it holds one Baked per distinct RGB ever asked for.
        return BY_COLOUR.computeIfAbsent(colour & 0x00FFFFFF, c -> {
            Baked b = new Baked();
            GantryModel.emit(new GantryModel.Sink(new PoseStack()) {
                @Override public void box(int mat, float x0, float y0, float z0, float x1, float y1, float z1) {
                    // Materials 9 and 11 are baked lit in every mesh; the glow mesh marks every
                    // box lit whatever its material.
                    boolean lit = mat == 9 || mat == 11;
                    (detail(stage) ? b.detail : b.main)[segment].box(
                            pose.last().pose(), pose.last().normal(), mat, false,
                            x0, y0, z0, x1, y1, z1, GantryDraw.tint(mat, c), lit);
                    // The far mesh leaves out detail stages altogether, so it never needs a detail
                    // switch.
                    if (!detail(stage))
                        b.far[segment].box(pose.last().pose(), pose.last().normal(), mat, false, true,
                                x0, y0, z0, x1, y1, z1, GantryDraw.tint(mat, c), lit);
                    if (GantryDraw.glows(mat)) b.glow[segment].box(
                            pose.last().pose(), pose.last().normal(), mat, false,
                            x0, y0, z0, x1, y1, z1, GantryDraw.tint(mat, c), true);
                }
            }, 0.0f, false);
            return b;
        });
    }

    /** The per-segment transform from the bind pose to a moved pose. */
    static final class Sway {
        final Matrix4f[] move = new Matrix4f[SEGMENTS];
        final Matrix3f[] turn = new Matrix3f[SEGMENTS];
    }

    private static final Sway SWAY = new Sway();
    private static float swayT = Float.NaN;

    private static Matrix4f[] poses(float t, boolean resting) {
        return poses(t, resting, null);
    }

    private static Matrix4f[] poses(float t, boolean resting, GantryModel.Pose scripted) {
        Matrix4f[] out = new Matrix4f[SEGMENTS];
        GantryModel.emit(new GantryModel.Sink(new PoseStack()) {
            @Override protected void onSegment(int id) {
                // Only the first entry into a segment is recorded, so a segment entered again
                // keeps its first transform.
                if (out[id] == null) out[id] = new Matrix4f(pose.last().pose());
            }
            @Override public void box(int m, float x0, float y0, float z0, float x1, float y1, float z1) {
            }
         }, t, resting, scripted);
        // Segments the model never enters inherit the previous segment's transform.
        Matrix4f last = new Matrix4f();
        for (int i = 0; i < out.length; i++) {
            if (out[i] == null) out[i] = new Matrix4f(last);
            else last = out[i];
        }
        return out;
    }

    private static void still() {
        // The bind pose is time zero, not resting, and is inverted once for the life of the class;
        // both posed and sway depend on it.
        if (stillInverse == null) {
            stillInverse = poses(0.0f, false);
            for (Matrix4f m : stillInverse) m.invert();
        }
    }

    /** The bind pose to the scripted one, per segment. */
    static Sway posed(float t, GantryModel.Pose scripted) {
        still();
        Sway out = new Sway();
        Matrix4f[] now = poses(t, false, scripted);
        for (int i = 0; i < SEGMENTS; i++) {
            // The array from poses is fresh, so mul can overwrite it in place and the result is
            // bind-to-now for segment i.
            out.move[i] = now[i].mul(stillInverse[i]);
            // The normal transform takes only the upper 3x3, with no inverse-transpose, which
            // holds as long as the sway has no non-uniform scale.
            out.turn[i] = out.move[i].get3x3(new Matrix3f());
        }
        return out;
    }

    /** This frame's swayed pose as a transform of each segment's bind pose. */
    static Sway sway(float t) {
        still();
        // The shared Sway is recomputed only when the time changes, so every gantry drawn in the
        // same frame reuses it. Callers must not keep it across frames, because the next call
        // overwrites it.
        if (t != swayT) {
            swayT = t;
            Matrix4f[] now = poses(t, true);
            for (int i = 0; i < SEGMENTS; i++) {
                SWAY.move[i] = now[i].mul(stillInverse[i]);
                SWAY.turn[i] = SWAY.move[i].get3x3(new Matrix3f());
            }
        }
        return SWAY;
    }

    /** The build hologram at one placed count: solid parts, the next ghost, the rest spectral. */
    static final class Site {

        /** The placed part count. */
        int placed;

        /** The solid shown parts. */
        final GantryMesh solid = new GantryMesh();
        /** The solid shown parts of detail stages. */
        final GantryMesh solidDetail = new GantryMesh();
        /** The unplaced parts other than the next one, spectral. */
        final GantryMesh ghost = new GantryMesh();
        /** The single next part, fully bright. */
        final GantryMesh next = new GantryMesh();
        /** The shown glowing boxes, rebuilt with the hologram. */
        final GantryMesh solidGlow = new GantryMesh();

        /** The quads a hologram costs. */
        int quads(boolean withDetail, boolean hologram) {
            return solid.quads()
                    + (withDetail ? solidDetail.quads() : 0)
                    + (hologram ? ghost.quads() + next.quads() : 0);
        }

        /** A hologram for the placed count. */
        static Site build(int placed) {
            Site fresh = new Site();
            fresh.placed = placed;
            int nextStage = GantryDesign.stageOf(placed);
            float[] blue = FxDraw.rgba(0x5CC8FF, 0.32f);
            // The next part is drawn opaque and the rest as translucent blue.
            float[] white = FxDraw.rgba(0xB8F0FF, 1.0f);
            GantryModel.emit(new GantryModel.Sink(new PoseStack()) {
                @Override public void box(int mat, float x0, float y0, float z0, float x1, float y1, float z1) {
                    int shown = GantryModel.shown(stage, placed);
                    Matrix4f m = pose.last().pose();
                    Matrix3f n = pose.last().normal();
                    if (part < shown) {
                        (detail(stage) ? fresh.solidDetail : fresh.solid).box(
                                m, n, mat, false, x0, y0, z0, x1, y1, z1,
                                GantryDraw.tint(mat, 14922268), mat == 9 || mat == 11);
                        if (GantryDraw.glows(mat)) fresh.solidGlow.box(
                                m, n, mat, false, x0, y0, z0, x1, y1, z1,
                                GantryDraw.tint(mat, 14922268), true);
                    } else {
                        // Only one part is marked next, the first unshown part of the stage the
                        // placed count falls in. Other unshown parts, and unshown parts of other
                        // stages, go to the ghost mesh.
                        boolean isNext = stage == nextStage && part == shown;
                        (isNext ? fresh.next : fresh.ghost).box(
                                m, n, 0, true,
                                x0 - 0.004f, y0 - 0.004f, z0 - 0.004f,
                                x1 + 0.004f, y1 + 0.004f, z1 + 0.004f,
                                isNext ? white : blue, true);
                    }
                }
            }, 0.0f, false);
            return fresh;
        }
    }
}
