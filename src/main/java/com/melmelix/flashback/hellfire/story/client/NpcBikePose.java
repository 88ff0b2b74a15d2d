package com.melmelix.flashback.hellfire.story.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Reflective bridge to {@code com.melmelix.rider.cycle.client.BikePose}. The methods are
 * looked up once and cached; if the class is missing or a call fails, a fixed riding pose is
 * used instead.
 */
public final class NpcBikePose {

    /**
     * Set before the lookup, so a failed lookup is never retried.
     */
    private static boolean looked;
    private static Method apply, turn, unturn;

    private NpcBikePose() {}

    private static void look() {
        if (looked) return;
        looked = true;
        try {
            Class<?> bp = Class.forName("com.melmelix.rider.cycle.client.BikePose");
            apply = bp.getMethod("apply", HumanoidModel.class, LivingEntity.class, float.class);
            turn = bp.getMethod("turn", PoseStack.class, LivingEntity.class, float.class);
            unturn = bp.getMethod("unturn", PoseStack.class, LivingEntity.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Clears all three so a partial lookup never leaves a mixed set of handles.
            apply = turn = unturn = null;
        }
    }

    /** Poses the model for riding, falling back to both arms forward and a slight lean. */
    public static void apply(HumanoidModel<?> model, LivingEntity entity, float partial) {
        look();
        if (apply != null) {
            try {
                apply.invoke(null, model, entity, partial);
                return;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // After one failure every later call uses the fixed pose without another
                // reflective attempt.
                apply = null; // fall through to the fixed pose from now on
            }
        }
        model.rightArm.xRot = -1.15f;
        model.leftArm.xRot = -1.15f;
        model.rightArm.yRot = -0.12f;
        model.leftArm.yRot = 0.12f;
        model.body.xRot = 0.2f;
    }

    /** Applies the riding transform to the pose stack; paired with {@link #unturn}. */
    public static void turn(PoseStack pose, LivingEntity entity, float partialTick) {
        // When the bridge is missing the stack is left untouched, so callers still pair this with
        // unturn.
        look();
        if (turn != null) {
            try {
                turn.invoke(null, pose, entity, partialTick);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                turn = null;
            }
        }
    }

    /**
     * Does not call look, so it does nothing unless turn or apply has already run the lookup.
     */
    public static void unturn(PoseStack pose, LivingEntity entity) {
        if (unturn != null) {
            try {
                unturn.invoke(null, pose, entity);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                unturn = null;
            }
        }
    }
}
