package com.melmelix.ironman.workshop.cm.client;

import com.melmelix.client.LowPerf;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.gamma.client.GammaDeviceLayer;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.bench.client.BenchLooks;
import com.melmelix.ironman.workshop.cm.BenchKit;
import com.melmelix.ironman.workshop.cm.CmKits;
import com.melmelix.quantum.belt.client.AntSuitModels;
import com.melmelix.quantum.belt.client.AntSuitRender;
import com.melmelix.vibranium.client.VibraniumShieldRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Real-geometry bench renders: the Gamma kit, the quantum belt parts cut from the
 * live belt model, and the vibranium shield's dish on its stand.
 */
public final class CmReal {

    /**
     * Built lazily on first use from the live belt model and then kept, so later changes to the
     * model are not picked up.
     */
    private static FaceUvCube[] beltCubes;

    private CmReal() {
    }

    static void register() {
        KitDraw.registerAll(CmKits.GAMMA, GammaDeviceLayer.EMPTY_TEXTURE);
        // the belt parts, cut from the live belt model
        for (BenchKit.Part p : CmKits.BELT.parts()) {
            KitDraw.register(CmKits.BELT, p, beltBody(p));
        }
        BenchLooks.register("cm:quantum_belt", CmReal::beltLook);
        BenchLooks.register("cm:vibranium_shield", CmReal::shieldLook);
        BenchLooks.registerPiece("cm:vibranium_shield", "grip", CmReal::grip);
        // Registers the grip piece's size, expressed in block units (sixty-fourths).
        BenchLooks.pieceBox("cm:vibranium_shield", "grip", 3f / 64f, 0.0328125f, 9f / 64f);
    }

    private static FaceUvCube[] beltCubes() {
        if (beltCubes == null) {
            List<FaceUvCube> out = new ArrayList<>();
            AntSuitModels.belt().getChild("body").visit(new PoseStack(),
                    (pose, path, index, cube) -> {
                        // Only FaceUvCube cubes are collected; their order in the visit defines
                        // the indices that part.cubes refers to.
                        if (cube instanceof FaceUvCube f) out.add(f);
                    });
            beltCubes = out.toArray(new FaceUvCube[0]);
        }
        return beltCubes;
    }

    /**
     * One belt part: the body cubes listed by the part, drawn in the belt's bench
     * frame.
     */
    private static KitDraw.Body beltBody(BenchKit.Part part) {
        return (pose, buffers, light) -> {
            FaceUvCube[] cubes = beltCubes();
            pose.pushPose();
            try {
                pose.mulPose(CmKits.BELT.toBench);
                pose.scale(16f, 16f, 16f);
                VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(AntSuitRender.BELT));
                for (int i : part.cubes) {
                    // Indices past the collected cubes are skipped, so a part list that does not
                    // match the model drops cubes instead of throwing.
                    if (i < cubes.length) {
                        cubes[i].compile(pose.last(), vc, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
                    }
                }
            } finally {
                pose.popPose();
            }
        };
    }

    // ---- the quantum belt look: the lens lights up on the last step's beat

    private static void beltLook(BenchLooks.LookCtx c) {
        CraftSession s = c.session;
        if (s == null || c.set == null || s.idle()) return;
        // The lens glows on the first beat of the last step and stays fully lit once the session
        // is finished.
        int lens = c.set.steps.size() - 1;
        float on = s.finished() ? 1f : c.beatT(lens, 0);
        if (on <= 0.01f) return;
        float pulse = LowPerf.on() ? 1f : 0.82f + 0.18f * Mth.sin((float) (c.time / 260.0));
        BenchKit.Part p = CmKits.BELT.get("lens");
        c.pose.pushPose();
        try {
            c.pose.scale(1f / 16f, 1f / 16f, 1f / 16f);       // pixel units
            // A thin slab just in front of the lens face (negative z of bb[5]), inset by 0.15 on
            // each side so it sits inside the lens outline.
            CmDraw.box(c.buffers.getBuffer(RenderType.eyes(CmDraw.ATLAS)), c.pose, 7,
                    p.bb[0] + 0.15f, p.bb[1] + 0.15f, -p.bb[5] - 0.03f,
                    p.bb[3] - 0.15f, p.bb[4] - 0.15f, -p.bb[5] - 0.01f,
                    CmDraw.tint(0xFF3030, on * pulse, 1f), LightTexture.FULL_BRIGHT);
        } finally {
            c.pose.popPose();
        }
    }

    private static final float SC = 0.75f;  // shield-on-stand scale
    private static final float CROWN = 4.1f, BACK_RIM = 1.05f;
    private static final float GRIP_TOP = 2.45f;
    private static final float M = 15f / 16f;

    /** Back-surface depth at radius r: flat, then the curve down to the rim. */
    private static float back(float r) {
        // The piecewise depth runs from 2.6 at the centre to 2.35 at r = 3.5, to 1.7 at r = 6,
        // then to BACK_RIM at r >= 8.
        return r < 3.5f ? Mth.lerp(r / 3.5f, 2.6f, 2.35f)
                : r < 6f ? Mth.lerp((r - 3.5f) / 2.5f, 2.35f, 1.7f)
                : Mth.lerp(Math.min(1f, (r - 6f) / 2f), 1.7f, BACK_RIM);
    }

    /** The shield's grip piece: the bare dish drawn at the piece position. */
    private static void grip(BenchLooks.LookCtx c, float x, float y, float z, float rot, int state) {
        PoseStack pose = c.pose;
        pose.pushPose();
        try {
            pose.translate(x, y, z);
            pose.scale(1f / 16f, 1f / 16f, 1f / 16f);
            pose.translate(0, -1.2375f, 0);
            pose.scale(SC, SC, SC);
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            pose.translate(0, 0, -CROWN);
            VibraniumShieldRenderer.benchDish(pose, c.buffers.getBuffer(RenderType.entityCutoutNoCull(
                    VibraniumShieldRenderer.benchTexture(0))), c.light, null, false, true);
        } finally {
            pose.popPose();
        }
    }

    /**
     * The vibranium shield on its stand: the dish grows (step 1), its seams light
     * (steps 2-3), then it flips over (step 4) and is painted stage by stage.
     */
    private static void shieldLook(BenchLooks.LookCtx c) {
        CraftSession s = c.session;
        if (s == null || c.set == null || s.idle()) return;
        // A finished session counts as one step past the last one, so the fully painted, flipped
        // dish is what stays shown.
        int step = s.finished() ? c.set.steps.size() : s.step();
        if (step < 1) return;
        PoseStack pose = c.pose;
        pose.pushPose();
        try {
            pose.scale(1f / 16f, 1f / 16f, 1f / 16f);
            pose.translate(-7.7f, 0, 1.7f);
            if (step <= 3) {
                // the dish deepens during step 1
                float d = step == 1 ? 0.12f + 0.88f * ease(c.stepProgress(1)) : 1f;
                pose.pushPose();
                try {
                    pose.scale(SC, SC, SC);
                    pose.mulPose(Axis.XP.rotationDegrees(90f));
                    pose.scale(1f, 1f, d);
                    pose.translate(0, 0, -CROWN);
                    dish(pose, c.buffers, c.light, 0, null);
                } finally {
                    pose.popPose();
                }
                if (step >= 2) seams(c, step);
                return;
            }
            // step 4 flips the dish over within 800 ms
            float e = step == 4 ? ease(s.stepMillis() / 800f) : 1f;
            pose.pushPose();
            try {
                pose.translate(0, 6.2f * Mth.sin(e * Mth.PI), 3.2f * Mth.sin(e * Mth.PI));
                pose.scale(SC, SC, SC);
                pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(e, 90f, -90f)));
                pose.translate(0, 0, -Mth.lerp(e, CROWN, BACK_RIM));
                paint(c, pose, step);
            } finally {
                pose.popPose();
            }
            // Masks are shown only while the session is active, so they disappear once painting is
            // done.
            if (s.active() && step >= 5 && step <= 8) masks(c, step);
        } finally {
            pose.popPose();
        }
    }

    /** One dish with the given paint stage. */
    private static void dish(PoseStack pose, MultiBufferSource buffers, int light, int stage,
            VibraniumShieldRenderer.BenchPick pick) {
        VibraniumShieldRenderer.benchDish(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(
                VibraniumShieldRenderer.benchTexture(stage))), light, pick, true, pick == null);
    }

    /**
     * The dish in its paint stage: steps 5-8 each wipe the next stage's texture on
     * over the previous one, clockwise from the top; otherwise the dish shows the
     * stage reached.
     */
    private static void paint(BenchLooks.LookCtx c, PoseStack pose, int step) {
        // Steps 6, 7 and 8 show stages 1, 2 and 3 beneath the wipe; steps after 8 reach stage 4 at
        // most, while step 5 starts from stage 0.
        int done = step <= 5 ? 0 : Math.min(4, step - 5);
        if (step >= 5 && step <= 8) {
            float outer = c.beatProgress(step, 0);
            float inner = step == 5 ? c.beatProgress(step, 1) : outer;   // step 5 paints the centre on its own beat
            VibraniumShieldRenderer.BenchPick wet = (x, y) -> {
                // Maps the angle to 0..1 starting at the top and running clockwise, so comparing
                // it to progress gives a sweeping wipe.
                float t = (float) ((Math.atan2(-y, x) - Math.PI / 2) / (2 * Math.PI));
                t -= (float) Mth.floor(t);
                float pr = step == 5 && x * x + y * y < 5.25f * 5.25f ? inner : outer;
                // Progress at or above 0.999 counts as fully covered so that no seam is left at
                // the wrap-around point.
                return pr >= 0.999f || t < pr;
            };
            VibraniumShieldRenderer.benchDish(pose, c.buffers.getBuffer(RenderType.entityCutoutNoCull(
                    VibraniumShieldRenderer.benchTexture(done))), c.light, (x, y) -> !wet.take(x, y), true, true);
            VibraniumShieldRenderer.benchDish(pose, c.buffers.getBuffer(RenderType.entityCutoutNoCull(
                    VibraniumShieldRenderer.benchTexture(done + 1))), c.light, wet, true, false);
        } else dish(pose, c.buffers, c.light, done, null);
    }

    /** Four seam runs across the dish, lit along their length by step 2's beats. */
    private static void seams(BenchLooks.LookCtx c, int step) {
        VertexConsumer vc = c.buffers.getBuffer(RenderType.entityCutoutNoCull(CmDraw.ATLAS));
        float[] tint = CmDraw.tint(0xC8B8FF, 1f, 1f);
        for (int i = 0; i < 4; i++) {
            float pr = step > 2 ? 1f : c.beatProgress(2, i);
            if (pr <= 0) continue;
            double a = Math.toRadians(i * 45 + 22.5);
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            // Steps 0.375 along a 10.5-long diameter; the 0.001 slack keeps the final block at
            // full progress. The y value follows the back curve scaled by SC, with the radius
            // divided back into unscaled units.
            for (float t = -5.25f; t <= -5.25f + 10.5f * pr + 0.001f; t += 0.375f) {   // rim to rim
                float y = (CROWN - back(Math.abs(t) / SC)) * SC + 0.03f;
                CmDraw.block(vc, c.pose, 13, ca * t, y, sa * t, 0.2f, 0.12f, 0.2f, tint, c.light);
            }
        }
    }

    /** The paint masks laid over the dish for steps 5-8. */
    private static void masks(BenchLooks.LookCtx c, int step) {
        VertexConsumer vc = c.buffers.getBuffer(RenderType.entityCutoutNoCull(CmDraw.ATLAS));
        float[] w = CmDraw.WHITE;
        if (step == 5) {
            CmDraw.ring(vc, c.pose, 16, 0, 1.40625f, 0, 4.55625f, 1.2375001f, 0.05f, 24, 24, w, c.light);
            CmDraw.ring(vc, c.pose, 16, 0, 2.315625f, 0, 2.0625f, 2.0625f, 0.05f, 16, 16, w, c.light);
        } else if (step == 6) {
            CmDraw.ring(vc, c.pose, 16, 0, 0.91875005f, 0, 6.09375f, 1.5f, 0.05f, 28, 28, w, c.light);
            CmDraw.ring(vc, c.pose, 16, 0, 1.865625f, 0, 3.28125f, 1.18125f, 0.05f, 20, 20, w, c.light);
        } else if (step == 7) {
            CmDraw.ring(vc, c.pose, 16, 0, 1.865625f, 0, 3.28125f, 1.18125f, 0.05f, 20, 20, w, c.light);
        } else {
            CmDraw.decal(vc, c.pose, 17, -2.15625f, -2.15625f, 2.15625f, 2.15625f, 2.34375f, 0, 0, 32f, 32f, w, c.light);
        }
    }

    private static float ease(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3 - 2 * k);
    }
}
