package com.melmelix.ironman.workshop.client;

import com.melmelix.ironman.story.IronManClientState;
import com.melmelix.ironman.workshop.WorkbenchAnims;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Poses the player model and tilts the first-person camera while a workbench
 * animation plays (see {@link WorkbenchAnims}).
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WorkbenchPose {

    /** Ticks to ease the pose in/out instead of snapping it. */
    private static final float EASE = 6f;

    private WorkbenchPose() {}

    /** Ticks into this player's animation (>= 0), or -1 if not animating. */
    private static float since(LivingEntity entity, float partial, int[] out) {
        // Only players carry workbench animations; any other entity reads as not animating.
        if (!(entity instanceof Player)) return -1f;
        WorkbenchAnims.Anim anim = WorkbenchAnims.of(entity.getUUID(),
                entity.level().getGameTime());
        if (anim == null) return -1f;
        out[0] = anim.kind();
        // Partial tick is added so the pose moves smoothly between game ticks; t is in ticks,
        // possibly fractional.
        float t = entity.level().getGameTime() - anim.start() + partial;
        // Outside the animation's span counts as not animating, so callers never see t above the
        // duration.
        if (t < 0f || t > WorkbenchAnims.duration(anim.kind())) return -1f;
        return t;
    }

    /** 0..1 ease-in/out blend so the pose settles in rather than snapping. */
    private static float weight(float t, int kind) {
        // Ramps up over the first EASE ticks and down over the last. With duration 40 and t = 3,
        // the weight is 0.5; at t = 37 it is also 0.5.
        return Mth.clamp(Math.min(t / EASE,
                (WorkbenchAnims.duration(kind) - t) / EASE), 0f, 1f);
    }

    /**
     * Pose the player for the current workbench animation, blending from the
     * pose already set on the model towards the target pose.
     */
    public static void animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        int[] kind = new int[1];
        // ageInTicks carries no separate partial tick, so its fractional part stands in for it.
        float partial = ageInTicks - (int) ageInTicks;
        float t = since(entity, partial, kind);
        if (t < 0f) return;
        float a = weight(t, kind[0]);

        // Kinds 4 and 5 keep the upright stance and return early, skipping the lean and leg
        // offsets below.
        if (kind[0] == WorkbenchAnims.TYPE) {
            // Both arms raised to chest height with a slight sway, head and
            // body leaning in a little.
            model.head.xRot = Mth.lerp(a, model.head.xRot, 0.45f);
            model.body.xRot = Mth.lerp(a, model.body.xRot, 0.12f);
            float breathe = Mth.sin(t * 1.9f) * 0.07f;
            set(model.rightArm, -1.05f + breathe, -0.32f, 0f, a);
            set(model.leftArm, -1.05f + Mth.sin(t * 2.3f + 1.3f) * 0.07f, 0.32f, 0f, a);
            return;
        }

        if (kind[0] == WorkbenchAnims.SCREW) {
            // Right arm raised and rolling back and forth, left arm held up.
            model.head.xRot = Mth.lerp(a, model.head.xRot, 0.30f);
            model.body.xRot = Mth.lerp(a, model.body.xRot, 0.08f);
            float turn = Mth.sin(t * 1.4f);
            set(model.rightArm, -1.35f + Mth.sin(t * 0.35f) * 0.05f, -0.12f, turn * 0.4f, a);
            set(model.leftArm, -1.20f, 0.30f, 0f, a);
            return;
        }

        // Tilt the body forward and lower head and arms to working height.
        model.body.xRot = Mth.lerp(a, model.body.xRot, 0.5f);
        // Positional offsets are in model pixels, and the weight blends them like the rotations,
        // so the lean fades in and out instead of jumping.
        model.body.y = Mth.lerp(a, model.body.y, 3.2f);
        model.head.y = Mth.lerp(a, model.head.y, 4.2f);
        model.head.xRot = Mth.lerp(a, model.head.xRot, 0.55f);
        model.rightArm.y = Mth.lerp(a, model.rightArm.y, 5.2f);
        model.leftArm.y = Mth.lerp(a, model.leftArm.y, 5.2f);
        // Shift the legs back and down to match the torso lean, kept straight.
        model.rightLeg.z = Mth.lerp(a, model.rightLeg.z, 4f);
        model.leftLeg.z = Mth.lerp(a, model.leftLeg.z, 4f);
        model.rightLeg.y = Mth.lerp(a, model.rightLeg.y, 12.2f);
        model.leftLeg.y = Mth.lerp(a, model.leftLeg.y, 12.2f);
        model.rightLeg.xRot = Mth.lerp(a, model.rightLeg.xRot, 0f);
        model.leftLeg.xRot = Mth.lerp(a, model.leftLeg.xRot, 0f);

        if (kind[0] == WorkbenchAnims.HAMMER || kind[0] == WorkbenchAnims.FORGE) {
            // Right arm sweeps slowly up over 70% of an 8-tick cycle and
            // faster back down; left arm held steady.
            float period = 8f;
            // The +4 shift starts the cycle mid-sweep. At t = 0, ph = 0.5, so the arm is about 71%
            // of the way up.
            float ph = ((t + 4f) % period) / period;
            float fwd = ph < 0.7f
                    ? Mth.lerp(ph / 0.7f, -0.70f, -2.60f)
                    : Mth.lerp((ph - 0.7f) / 0.3f, -2.60f, -0.70f);
            set(model.rightArm, fwd, -0.10f, 0.05f, a);
            set(model.leftArm, -1.00f, 0.35f, -0.05f, a);
        } else {
            // Right arm working with a small hitch and side-to-side drift;
            // left arm braced lower.
            float hitch = Mth.sin(t * 1.7f) * 0.06f;
            set(model.rightArm, -1.05f + hitch, -0.30f + Mth.sin(t * 0.63f) * 0.12f, 0f, a);
            set(model.leftArm, -0.95f, 0.38f, 0f, a);
        }
    }

    /**
     * Blends each rotation from the angle already on the part by weight a; a = 0 leaves the part
     * untouched.
     */
    private static void set(ModelPart part,
                            float x, float y, float z, float a) {
        part.xRot = Mth.lerp(a, part.xRot, x);
        part.yRot = Mth.lerp(a, part.yRot, y);
        part.zRot = Mth.lerp(a, part.zRot, z);
    }

    /**
     * Pitch the first-person camera down while a workbench animation plays,
     * with a small per-animation wobble on top.
     */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        // The tilt applies only to the local player in first person, so it never moves a
        // third-person camera.
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) return;
        int[] kind = new int[1];
        float t = since(mc.player, (float) event.getPartialTick(), kind);
        if (t < 0f) return;
        float a = weight(t, kind[0]);
        if (kind[0] == WorkbenchAnims.SCREW) {
            event.setPitch(event.getPitch() + a * (6f + Mth.sin(t * 1.4f) * 0.4f));
            return;
        }
        if (kind[0] == WorkbenchAnims.TYPE) {
            event.setPitch(event.getPitch() + a * (8f + Mth.sin(t * 1.9f) * 0.3f));
            return;
        }
        float peek;
        if (kind[0] == WorkbenchAnims.HAMMER || kind[0] == WorkbenchAnims.FORGE) {
            // Dip a little further around the end of each arm sweep.
            float ph = ((t + 4f) % 8f) / 8f;
            // Ph near 0 or 1 marks the moment the sweep turns from up to down. The +4 phase
            // matches animate so the dip lines up with the arm.
            peek = (ph > 0.9f || ph < 0.1f) ? 2.5f : 0f;
        } else {
            // A slow scan back and forth.
            peek = Mth.sin(t * 0.63f) * 0.6f;
        }
        // Pitch is in degrees, so at full weight the view drops 12 degrees plus the peek.
        event.setPitch(event.getPitch() + a * (12f + peek));
    }

    /** Drop all client animation and story state on logout. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here keeps animations and story state from carrying over into the next server
        // or world.
        WorkbenchAnims.clear();
        IronManClientState.clear();
    }
}
