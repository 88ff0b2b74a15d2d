package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.fab.SuitUpTimeline;
import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;

/**
 * Player-side pose of the suit-up sequence.
 *
 * {@link #stance(float)} computes every body angle of the suit-up from the gantry
 * clock: the walk onto the rail, the arms opening and rising, the head turn.
 * {@link #limb} projects those angles onto one limb at a time as pivot + rotation,
 * {@link #enter} applies that chain to a pose stack and {@link #apply} writes it
 * onto a humanoid model.
 *
 * @see SuitUpScript the gantry arm timeline
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SuitUpPose {

    private SuitUpPose() {}

    /* --- the shared stance ------------------------------------------------------ */

    /** Root offset while the player still stands on the pedestal. */
    static final float Z0 = -0.5F;
    /** Leg length used to turn the root travel into leg angles. */
    static final float LEG = 0.703125F;

    /** Arm spread before the arms open. */
    public static final float ARM_REST = 0.06F;
    /** Arm spread while the gantry fits the plates, and at the end. */
    public static final float ARM_OUT = 0.35F;
    public static final float ARM_T = 1.45F; // the raised arm spread

    /** Forward arm swing added while the arms are open. */
    static final float ARM_BACK = 0.55F;

    /** Lateral shoulder shift at full raise. */
    static final float SHIFT = 1.6F;

    /** One set of angles, read by both the player rig and the plate renderers. */
    public static final class Stance {
        public float root;    // forward travel of the whole rig
        public float bob;     // the walk's bounce
        public float head, legR, legL, armXR, armXL;
        public float arm, shift; // arm spread (+ lateral arm placement)
    }

    /**
     * Rebuilt from scratch on every call, so the result is a pure function of t and callers may
     * keep or change it freely. Walk phases: pedestal until tick 24, right step 24..35, left step
     * 35..46, then fixed on the rail.
     */
    public static Stance stance(float t) {
        Stance s = new Stance();
        // (1) stand on the pedestal · (2) step with the right leg · (3) step with the left
        float root = Z0, bob = 0;
        float legR, legL;
        float half = 0.25f; // each step covers half the way to the rail

        if (t < 24) {
            root = Z0;
            legR = legL = 0;
        } else if (t < 35) {
            float u = SuitUpTimeline.progress(t, 24, 35), e = SuitUpTimeline.smoother(u);
            root = Z0 + half * e;
            // Foot target drifting from Z0 toward 0; at e = 0.5 it sits at -0.25, so the swinging
            // leg angle stays small mid-step.
            float zf = Z0 - Z0 * e;
            bob = 0.035f * (float) Math.sin(Math.PI * u);
            // Leg angle from the horizontal gap between root and foot; e.g. root - zf = 0.35 gives
            // asin(0.35 / 0.703125) ≈ 0.52 rad.
            legR = asin((root - zf) / LEG);
            legL = asin((root - Z0) / LEG);
        } else if (t < 46) {
            float u = SuitUpTimeline.progress(t, 35, 46), e = SuitUpTimeline.smoother(u);
            // Continues from -0.25 at tick 35 to 0 at tick 46, joining the rail pose with no jump.
            root = Z0 + half + half * e;
            float zf = Z0 - Z0 * e;
            bob = 0.035f * (float) Math.sin(Math.PI * u);
            legR = asin(root / LEG);
            legL = asin((root - zf) / LEG);
        } else {
            // (4) stand on the rail while the gantry does the suiting
            root = 0;
            legR = legL = 0;
        }

        // Arms swing forward while open, counter to the opposite leg.
        float curl = SuitUpTimeline.ease(SuitUpTimeline.progress(t, 48, 62));
        // Open swing builds over ticks 48..62 and fades out over 132..152 while the arms rise, so
        // it is zero once they are raised.
        float armO = curl * (1 - SuitUpTimeline.smoother(SuitUpTimeline.progress(t, 132, 152)));
        // Each arm takes the opposite leg's angle scaled by -0.7, giving the counter-swing of a
        // walk.
        s.armXR = -0.7f * legL + ARM_BACK * armO;
        s.armXL = -0.7f * legR + ARM_BACK * armO;
        float ds = SuitUpTimeline.progress(t, 14, 24);
        // Head rises over ticks 14..24 and lowers over 44..56; the product is zero before 14 and
        // after 56.
        float dok = SuitUpTimeline.ease(ds) * (1 - SuitUpTimeline.ease(SuitUpTimeline.progress(t, 44, 56)));
        s.head = 0.32f * dok; // looks up at the frame, then back

        // Arms open from rest to ARM_OUT, rise to ARM_T, and come back down to ARM_OUT.
        float arm = ARM_REST;
        arm += (ARM_OUT - ARM_REST) * SuitUpTimeline.ease(SuitUpTimeline.progress(t, 48, 62));
        // Ramps sum step by step: 0.06, then 0.35 after tick 62, 1.45 after 152, back to 0.35
        // after 286, as the two ARM_T terms cancel.
        arm += (ARM_T - ARM_OUT) * SuitUpTimeline.smoother(SuitUpTimeline.progress(t, 132, 152));
        arm -= (ARM_T - ARM_OUT) * SuitUpTimeline.smoother(SuitUpTimeline.progress(t, 262, 286));
        s.arm = arm;
        s.root = root; s.bob = bob; s.legR = legR; s.legL = legL;
        // the shoulders move outward as the arms rise above ARM_OUT
        s.shift = 1.6f * SuitUpTimeline.clamp01((arm - ARM_OUT) / (ARM_T - ARM_OUT));
        return s;
    }

    /** The part of the stance the gantry pieces follow: the arm raise and shoulder shift only. */
    public static Stance pieces(float t) {
        // Only arm and shift are copied; every other angle stays zero, so the pieces never follow
        // the walk or the head.
        Stance p = stance(t), s = new Stance();
        s.arm = p.arm;
        s.shift = p.shift;
        return s;
    }
    /** The end pose: standing straight, arms at ARM_OUT. */
    public static Stance finished() {
        Stance s = new Stance(); s.arm = ARM_OUT; return s;
    }

    /** The straight pose with every angle at zero. */
    public static Stance straight() { return new Stance(); }

    private static float asin(float x) {
        // Clamping keeps Math.asin from returning NaN when the travel slightly exceeds LEG.
        return (float) Math.asin(Math.max(-1, Math.min(1, x)));
    }

    /* --- the per-limb transform ------------------------------------------------- */

    public enum Limb { HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG }

    /**
     * One limb's pivot + X/Y/Z rotation in model space:
     * {@code {x, y, z, xRot, yRot, zRot}}.
     */
    public static float[] limb(Stance st, Limb l) {
        return switch (l) {
            case HEAD      -> new float[]{0, 0, 0, st.head, 0, 0};
            case BODY      -> new float[]{0, 0, 0, 0, 0, 0};
            // Arms mirror each other: pivot x and zRot change sign between sides, and shift pushes
            // both shoulders outward.
            case RIGHT_ARM -> new float[]{-5 - st.shift, 2, 0, st.armXR, 0, st.arm};
            case LEFT_ARM  -> new float[]{ 5 + st.shift, 2, 0, st.armXL, 0, -st.arm};
            case RIGHT_LEG -> new float[]{-1.9f, 12, 0, st.legR, 0, 0};
            case LEFT_LEG  -> new float[]{ 1.9f, 12, 0, st.legL, 0, 0};
        };
    }

    /** Apply the limb's chain to the current pose; the caller does the push. */
    public static void enter(PoseStack pose, Stance st, Limb l) {
        float[] p = limb(st, l);
        pose.translate(p[0], p[1], p[2]);
        // Skips building a quaternion when all angles are zero. rotationZYX takes Z, Y, X, so the
        // array order is reversed.
        if (p[3] != 0 || p[4] != 0 || p[5] != 0)
            pose.mulPose(new Quaternionf().rotationZYX(p[5], p[4], p[3]));
    }

    /* --- write the rig ---------------------------------------------------------- */

    /** Copy one limb transform onto a model part. */
    private static void set(ModelPart part, float[] p) {
        part.x = p[0]; part.y = p[1]; part.z = p[2];
        part.xRot = p[3]; part.yRot = p[4]; part.zRot = p[5];
    }

    /** Write the stance onto the player model (all six parts + the hat). */
    public static void apply(HumanoidModel<?> model, Stance st) {
        set(model.head,     limb(st, Limb.HEAD));
        // Hat copies the head after the head is set, so it must stay below that line.
        model.hat.copyFrom(model.head);
        set(model.body,     limb(st, Limb.BODY));
        set(model.rightArm, limb(st, Limb.RIGHT_ARM));
        set(model.leftArm,  limb(st, Limb.LEFT_ARM));
        set(model.rightLeg, limb(st, Limb.RIGHT_LEG));
        set(model.leftLeg,  limb(st, Limb.LEFT_LEG));
    }

    /* --- player-side driver ----------------------------------------------------- */

    /** The clock of the entity's gantry (-1 = none). */
    static float time(LivingEntity entity, float partial) {
        SuitAssemblyGantryBlockEntity be = SuitHides.gantry(entity.getUUID());
        return be == null ? -1 : SuitUpClock.time(be, partial);
    }

    /** Poses the model for a player in the suit-up; does nothing otherwise. */
    public static void animate(HumanoidModel<?> model, LivingEntity entity) {
        if (!(entity instanceof Player) || !SuitHides.inSuitUp(entity)) return;
        // A missing gantry gives -1, which the clamp below turns into the pedestal pose of tick 0.
        float t = time(entity, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        apply(model, stance(Math.max(0, t)));
    }

    /* --- the root shift --------------------------------------------------------- */

    private static final Set<Integer> MOVED = new HashSet<>();

    /**
     * Shifts the whole player render by the stance's root travel and bob, in the
     * gantry's frame. Only players in the suit-up are moved.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        Player p = event.getEntity();
        if (!SuitHides.inSuitUp(p)) return;
        SuitAssemblyGantryBlockEntity be = SuitHides.gantry(p.getUUID());
        float t = be == null ? -1 : SuitUpClock.time(be, event.getPartialTick()); // -1 = no gantry
        if (t < 0) return;
        Stance s = stance(t);
        // No push on the rail or before the walk, so Post finds no id and pops nothing.
        if (s.root == 0 && s.bob == 0) return;
        // offset between the gantry origin and the shifted point, in world space
        Vec3 o = GantryDesign.point(be.getBlockPos(), be.facing(), 0, 0, 0);
        Vec3 d = GantryDesign.point(be.getBlockPos(), be.facing(), 0, s.bob, s.root).subtract(o);
        event.getPoseStack().pushPose();
        event.getPoseStack().translate(d.x, d.y, d.z);
        MOVED.add(p.getId());
    }

    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        // Only pop what onRenderPre pushed.
        if (MOVED.remove(event.getEntity().getId()))
            event.getPoseStack().popPose();
    }
}
