package com.melmelix.ironman.suitfx.deploy.client;

import com.melmelix.ironman.suitfx.deploy.CaseTimeline;
import com.melmelix.ironman.suitfx.deploy.SuitCaseEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Scripted player pose for the suit case scene: a table of position and rotation per body part, computed from the
 * scene's script time and applied to a humanoid model.
 */
public final class CasePose {
    public static final int HEAD = 0, BODY = 1, R_ARM = 2, L_ARM = 3, R_LEG = 4, L_LEG = 5;
    public static final int X = 0, Y = 1, Z = 2, XR = 3, YR = 4, ZR = 5;

    private CasePose() { }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    /** The pose at script time {@code frame}: per body part x, y, z, xRot, yRot, zRot. */
    public static float[][] at(float frame) {
        // Rest pivots in model pixels: arms at x ±5, y 2; legs at x ±1.9, y 12.
        float[][] p = {
                {0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0},
                {-5, 2, 0, 0, 0, 0},
                {5, 2, 0, 0, 0, 0},
                {-1.9f, 12, 0, 0, 0, 0},
                {1.9f, 12, 0, 0, 0, 0}
        };
        // Lean rises over frames 4–12 and falls back over 44–52.
        float lean = CaseTimeline.ease(CaseTimeline.span(frame, 4, 12))
                * (1 - CaseTimeline.ease(CaseTimeline.span(frame, 44, 52)));
        // The steps are staggered: one hump starts at frame 14, the other at 24, each 10 frames
        // long.
        float lStep = CaseTimeline.hump(frame, 14, 10);
        float rStep = CaseTimeline.hump(frame, 24, 10);
        float reach = CaseTimeline.ease(CaseTimeline.span(frame, 50, 62));
        // Close follows reach, then releases over frames 64–78, so it never exceeds reach.
        float close = reach * (1 - CaseTimeline.ease(CaseTimeline.span(frame, 64, 78)));
        float bloom = CaseTimeline.ease(CaseTimeline.span(frame, 62, 80));
        float settle = CaseTimeline.ease(CaseTimeline.span(frame, 80, 90));
        float lowerLegs = CaseTimeline.ease(CaseTimeline.span(frame, 108, 122));
        float bob = CaseTimeline.hump(frame, 112, 20);

        // head and body dip forward while bending down to the case
        p[HEAD][Y] = 4.2f * close;
        p[HEAD][XR] = 0.5f * lean + 0.8f * close - 0.12f * bob;
        p[BODY][Y] = 3.2f * close;
        p[BODY][XR] = 0.55f * close;
        p[R_LEG][Y] = p[L_LEG][Y] = 12 + 0.2f * close;
        p[R_LEG][Z] = p[L_LEG][Z] = 4 * close;
        p[R_LEG][XR] = -0.6f * lStep;
        p[L_LEG][XR] = -0.6f * rStep;

        // arm pitch: reach forward, pull further up, then return
        float mx = 0;
        // Each stage blends from the previous result. Before frame 50 the pitch is 0; it nears
        // -0.5 by 62 and -1.2 by 80. Settle returns it to 0 by 90.
        mx = lerp(reach, mx, -0.5f);
        mx = lerp(bloom, mx, -1.2f);
        mx = lerp(settle, mx, 0);
        // arm roll: spread outward, then lower again
        float mz = lerp(settle, 0.05f, 1.45f);
        mz = lerp(lowerLegs, mz, 0.10f);
        p[R_ARM][Y] = p[L_ARM][Y] = 2 + 3.2f * close;
        p[R_ARM][XR] = mx - 0.25f * rStep;
        p[L_ARM][XR] = mx - 0.25f * lStep;
        p[R_ARM][ZR] = mz;
        // The left arm gets the opposite roll so both arms spread symmetrically.
        p[L_ARM][ZR] = -mz;
        return p;
    }

    /** Rotate an arm-local point (ModelPart order: X, then Y, then Z) and move it to the pivot. */
    public static float[] point(float[] limb, float lx, float ly, float lz) {
        // Same rotation order as ModelPart: X first, then Y, then Z.
        double cx = Math.cos(limb[XR]), sx = Math.sin(limb[XR]);
        double cy = Math.cos(limb[YR]), sy = Math.sin(limb[YR]);
        double cz = Math.cos(limb[ZR]), sz = Math.sin(limb[ZR]);
        double y1 = ly * cx - lz * sx;
        double z1 = ly * sx + lz * cx;
        double x1 = lx;
        double x2 = x1 * cy + z1 * sy;
        double z2 = -x1 * sy + z1 * cy;
        double y2 = y1;
        double x3 = x2 * cz - y2 * sz;
        double y3 = x2 * sz + y2 * cz;
        return new float[] {(float) (limb[X] + x3), (float) (limb[Y] + y3), (float) (limb[Z] + z2)};
    }

    /** Where an arm's hand lies at this pose. */
    public static float[] hand(float[][] pose, boolean rightArm) {
        // The hand point is 10 pixels down the arm, offset 1 pixel toward its outer side.
        return rightArm ? point(pose[R_ARM], -1, 10, 0) : point(pose[L_ARM], 1, 10, 0);
    }

    public static void apply(HumanoidModel<?> model, float[][] p) {
        set(model.head, p[HEAD]);
        set(model.body, p[BODY]);
        set(model.rightArm, p[R_ARM]);
        set(model.leftArm, p[L_ARM]);
        set(model.rightLeg, p[R_LEG]);
        set(model.leftLeg, p[L_LEG]);
        // The hat layer copies the head so it moves with it.
        model.hat.copyFrom(model.head);
    }

    private static void set(ModelPart part, float[] v) {
        part.x = v[X];
        part.y = v[Y];
        part.z = v[Z];
        part.xRot = v[XR];
        part.yRot = v[YR];
        part.zRot = v[ZR];
    }

    /** A player in a suit case scene has the model posed by the scene's script. */
    public static void animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // Only players are posed. Other entities keep the model's normal animation.
        if (!(entity instanceof Player)) {
            return;
        }
        SuitCaseEntity scene = CaseScene.sceneOf(entity);
        if (scene == null) {
            return;
        }
        // partial tick from the render age, clamped to [0, 1]
        float sub = Math.max(0F, Math.min(1F, ageInTicks - entity.tickCount));
        apply(model, at(scene.scriptTime(sub)));
    }
}
