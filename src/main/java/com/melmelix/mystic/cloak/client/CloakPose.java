package com.melmelix.mystic.cloak.client;

import com.melmelix.client.flight.FlightClient;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A posed cloak bends its wearer with it.
 * The tilt is pushed onto the pose stack around the player render
 * (RenderPlayerEvent Pre/Post), so the whole figure turns as one.
 * While flying the flight pose owns the entity and this stands down.
 * Arms, legs and head are also blended toward the cloak's pose
 * (animate). */
@EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix")
public final class CloakPose {
    /** Did that render frame's Pre apply the pose into the pose stack? (by entity id) */
    private static final Set<Integer> PUSHED = new HashSet<>();

    private CloakPose() {
    }

    /** Is the cloak posing the owner? Not while flight owns the pose,
     * and not while the cloak is out as a sentry (see away). */
    public static boolean ownsPose(net.minecraft.world.entity.Entity e) {
        CloakAnim a = CloakRenderer.anim(e);
        return a != null && a.posed() && !com.melmelix.client.flight.FlightClient.flying(e) && !away(e);
    }

    /** True when this player's cloak is detached as a sentry
     * (CloakSentry.detached). Non-players are never away. */
    private static boolean away(net.minecraft.world.entity.Entity e) {
        return e instanceof Player p && com.melmelix.mystic.cloak.CloakSentry.detached(p);
    }

    /** The cloak's interpolated tilt, in degrees. */
    private static float tilt(CloakAnim a, float partial) {
        return Mth.lerp(partial, a.tiltO, a.tilt);
    }

    /** Bend the model space by the cloak's deflection about half the
     * entity's height: the dip, a roll about the cloak's facing
     * direction, then a tilt about the sideways axis. Shared by the
     * render push and modelToOrigin. */
    static void applyTilt(Matrix4f m, LivingEntity e, CloakAnim a, float partial) {
        // Pivot is half the bounding-box height, so a player 1.8 tall bends about 0.9 above the
        // feet, then lower by the dip.
        float h = e.getBbHeight() * 0.5F;
        float yaw = Mth.rotLerp(partial, a.yawO, a.yaw);
        float yr = yaw * Mth.DEG_TO_RAD;
        // Forward vector for the yaw: yaw 0 gives (0, 1) along +z, yaw 90 gives (-1, 0).
        float fx = -Mth.sin(yr);
        float fz = Mth.cos(yr);
        float roll = Mth.lerp(partial, a.rollO, a.roll);
        float tilt = tilt(a, partial);
        //  pivot about half the entity's height, lowered by the dip
        m.translate(0.0F, h - Mth.lerp(partial, a.dipO, a.dip), 0.0F);
        // Roll turns about the facing direction; the tilt then turns about the sideways axis (fz,
        // 0, -fx), which is perpendicular to it. Swapping the two rotations gives a different
        // pose.
        m.rotate(new Quaternionf().rotationAxis(roll * Mth.DEG_TO_RAD, fx, 0.0F, fz));
        m.rotate(new Quaternionf().rotationAxis(tilt * Mth.DEG_TO_RAD, fz, 0.0F, -fx));
        // Undo only the height, not the dip, so the figure ends up lowered by the dip.
        m.translate(0.0F, -h, 0.0F);
    }

    /** The model-space -> origin-space chain the renderer builds,
     * re-derived without the position translate: crouch offset,
     * serum scale, flight / cloak / vanilla rotations, then the
     * model flip, scale and offset. */
    static Matrix4f modelToOrigin(LivingEntity e, float partial) {
        Matrix4f m = new Matrix4f();
        //  crouch offset
        if (e.isCrouching()) {
            // Two model pixels down, scaled with the entity: a scale of 1 lowers it by 0.125.
            m.translate(0.0F, e.getScale() * -2.0F / 16.0F, 0.0F);
        }
        //  serum-scaled players render larger
        if (e instanceof Player sp && com.melmelix.serum.client.SerumScaleClient.scaled(sp)) {
            float k = 1.134375F;
            m.scale(k, k, k);
        }
        CloakAnim a = CloakRenderer.anim(e);
        boolean vanilla = false;
        float yaw;
        // Exactly one of the three rotation sources applies. Flight writes into m itself, and the
        // vanilla extra turns run only when neither flight nor the cloak posed the entity.
        if (com.melmelix.client.flight.FlightClient.flightPose(e, partial, m)) {
            //  flight applied its own pose; it also supplies the yaw
            yaw = com.melmelix.client.flight.FlightClient.flightYaw(e);
        } else if (a != null && a.posed() && !e.isPassenger() && !e.isSleeping() && !away(e)) {
            //  posed cloak: its tilt, turned by the cloak's yaw
            applyTilt(m, e, a, partial);
            yaw = Mth.rotLerp(partial, a.yawO, a.yaw);
        } else {
            //  vanilla body yaw plus vanilla's extra turns
            yaw = bodyYaw(e, partial);
            vanilla = true;
        }
        float scale = e.getScale();
        // Yaw rotation comes before the vanilla turns and the entity scale, in the same order the
        // renderer applies them, so the result matches the rendered figure.
        m.rotate(new Quaternionf().rotationY((180.0F - yaw) * Mth.DEG_TO_RAD));
        if (vanilla) {
            vanillaTurns(e, partial, m, scale);
        }
        m.scale(scale, scale, scale);
        //  flip into model space
        m.scale(-1.0F, -1.0F, 1.0F);
        m.scale(0.9375F, 0.9375F, 0.9375F);
        // Model origin sits 1.501 model units above the feet; the extra 0.001 keeps it from the
        // exact block unit.
        m.translate(0.0F, -1.501F, 0.0F);
        return m;
    }

    /** The body yaw the renderer uses: the plain interpolated body
     * yaw, or for a passenger on a living mount the head yaw held
     * within 85 degrees of the mount's body. */
    private static float bodyYaw(LivingEntity e, float partial) {
        float yaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        if (e.isPassenger() && e.getVehicle() instanceof LivingEntity mount) {
            float head = Mth.rotLerp(partial, e.yHeadRotO, e.yHeadRot);
            // Head is held within 85 degrees of the mount's body. Past 50 degrees (d squared above
            // 2500) a further fifth of d is added back, so at d = 85 the yaw is head - 68.
            float d = Mth.clamp(Mth.wrapDegrees(head - Mth.rotLerp(partial, mount.yBodyRotO, mount.yBodyRot)), -85.0F, 85.0F);
            yaw = head - d;
            if (d * d > 2500.0F) {
                yaw += d * 0.2F;
            }
        }
        return yaw;
    }

    /** The remaining vanilla rotations before the flip: spin attack,
     * fall flying and swimming. */
    private static void vanillaTurns(LivingEntity e, float partial, Matrix4f m, float scale) {
        float pitch = e.getViewXRot(partial);
        if (e.isAutoSpinAttack()) {
            m.rotate(new Quaternionf().rotationX((-90.0F - e.getXRot()) * Mth.DEG_TO_RAD));
            m.rotate(new Quaternionf().rotationY((e.tickCount + partial) * -75.0F * Mth.DEG_TO_RAD));
        }
        float swim = e.getSwimAmount(partial);
        if (e.isFallFlying()) {
            float t = e.getFallFlyingTicks() + partial;
            // Fall-flying pitch eases in over 10 ticks: at t = 5, k = 0.25; from t = 10, k = 1.
            float k = Mth.clamp(t * t / 100.0F, 0.0F, 1.0F);
            if (!e.isAutoSpinAttack()) {
                m.rotate(new Quaternionf().rotationX(k * (-90.0F - pitch) * Mth.DEG_TO_RAD));
            }
            Vec3 look = e.getViewVector(partial);
            Vec3 mv = e instanceof AbstractClientPlayer cp ? cp.getDeltaMovementLerped(partial) : e.getDeltaMovement();
            double mvSq = mv.horizontalDistanceSqr();
            double lookSq = look.horizontalDistanceSqr();
            // Either horizontal vector may be zero, for example when hovering or looking straight
            // up; the angle is then undefined and the turn is skipped.
            if (mvSq > 0.0 && lookSq > 0.0) {
                // Clamped because rounding can push the normalised dot product just outside [-1,
                // 1], which would make acos return NaN.
                double cosA = Mth.clamp((mv.x * look.x + mv.z * look.z) / Math.sqrt(mvSq * lookSq), -1.0, 1.0);
                double cross = mv.x * look.z - mv.z * look.x;
                m.rotate(new Quaternionf().rotationY((float) (Math.signum(cross) * Math.acos(cosA))));
            }
        } else if (swim > 0.0F) {
            // Only in water does swimming pitch follow the view; outside water it lies flat at
            // -90.
            float to = e.isInWater() ? -90.0F - pitch : -90.0F;
            m.rotate(new Quaternionf().rotationX(Mth.lerp(swim, 0.0F, to) * Mth.DEG_TO_RAD));
            if (e.isVisuallySwimming()) {
                m.translate(0.0F, -1.0F * scale, 0.3F * scale);
            }
        }
    }

    /** modelToOrigin composed with the body part transform
     * (float[6] {tx,ty,tz, rx,ry,rz}, model pixels and radians). */
    static Matrix4f bodyToOrigin(LivingEntity e, float partial, float[] body) {
        Matrix4f m = modelToOrigin(e, partial);
        m.translate(body[0] / 16.0F, body[1] / 16.0F, body[2] / 16.0F);
        // Euler order Z, then Y, then X, from {rx, ry, rz} in radians. Offsets in body[0..2] are
        // in pixels, so they are divided by 16.
        m.rotate(new Quaternionf().rotationZYX(body[5], body[4], body[3]));
        return m;
    }

    /** Body part space -> world space: bodyToOrigin placed at the
     * entity's interpolated position. Without a cloak the body part
     * transform is identity. */
    public static Matrix4f bodyToWorld(LivingEntity e, float partial) {
        CloakAnim a = CloakRenderer.anim(e);
        // Zero translation and zero rotation leave modelToOrigin unchanged.
        float[] body = a != null ? a.parts[0] : new float[6];
        Vec3 pos = e.getPosition(partial);
        // Position goes on the left so it applies after the body chain, placing the origin-space
        // result in the world.
        return new Matrix4f().translate((float) pos.x, (float) pos.y, (float) pos.z)
                .mul(bodyToOrigin(e, partial, body));
    }

    /** Turns the body to the cloak's yaw and pushes its tilt onto the
     * pose stack; popped again in onRenderPost. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        Player p = event.getEntity();
        CloakAnim a = CloakRenderer.anim(p);
        if (a != null && a.posed() && !FlightClient.flying(p) && !p.isPassenger() && !p.isSleeping() && !away(p)) {
            float partial = event.getPartialTick();
            float yaw = Mth.rotLerp(partial, a.yawO, a.yaw);
            // Both current and previous body yaw are overwritten so the renderer's own
            // interpolation gives exactly the cloak's yaw for this frame.
            p.yBodyRot = yaw;
            p.yBodyRotO = yaw;
            event.getPoseStack().pushPose();
            // Record the push by entity id so Post pops only what Pre pushed. A missing Post would
            // leave the id in the set and skip that pop.
            PUSHED.add(p.getId());
            Matrix4f m = new Matrix4f();
            applyTilt(m, p, a, partial);
            event.getPoseStack().mulPose(m);
        }
    }

    /**
     * Runs at HIGHEST so the pop happens before other Post listeners draw with this pose stack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        if (PUSHED.remove(event.getEntity().getId())) {
            event.getPoseStack().popPose();
        }
    }

    /** Limb posing for the cloak: flight pose first, then blocking
     * and being held by a sentry. */
    public static void animate(HumanoidModel<?> model, LivingEntity e, float age) {
        animateFlight(model, e, age);
        held(model, e, age);
    }

    /** Blends the left arm toward the block pose, and lays the limbs
     * straight with a slight sway while wrapped by a sentry. */
    private static void held(HumanoidModel<?> model, LivingEntity e, float age) {
        CloakAnim a = CloakRenderer.anim(e);
        // Fraction of age used as the partial tick; this relies on age being ticks plus partial.
        float partial = age - (float) Math.floor(age);
        if (a != null) {
            float k = Mth.lerp(partial, a.blockO, a.block);
            // Below 0.01 the blend would not be visible, so the arm is left untouched.
            if (k > 0.01F) {
                float[] arm = CloakWrap.blockArm(1.0F);
                model.leftArm.xRot = Mth.lerp(k, model.leftArm.xRot, arm[0]);
                model.leftArm.yRot = Mth.lerp(k, model.leftArm.yRot, arm[1]);
                model.leftArm.zRot = Mth.lerp(k, model.leftArm.zRot, arm[2]);
            }
        }
        if (CloakSentryClient.wrapped(e)) {
            // The entity id shifts the phase so several wrapped entities do not sway in step.
            float sway = Mth.sin(age * 0.6F + e.getId()) * 0.03F;
            model.rightArm.xRot = sway;
            model.rightArm.yRot = 0.0F;
            model.rightArm.zRot = 0.06F;
            model.leftArm.xRot = -sway;
            model.leftArm.yRot = 0.0F;
            model.leftArm.zRot = -0.06F;
            // Legs keep 15% of their walk swing while held.
            model.rightLeg.xRot *= 0.15F;
            model.leftLeg.xRot *= 0.15F;
            model.rightLeg.zRot = 0.02F;
            model.leftLeg.zRot = -0.02F;
        }
    }

    /** Blends arms, legs and head toward the cloak's interpolated
     * pose, weighted by its pose strength, with a slow sway. */
    private static void animateFlight(HumanoidModel<?> model, LivingEntity e, float age) {
        CloakAnim a = CloakRenderer.anim(e);
        if (a != null && !FlightClient.flying(e) && !e.isPassenger() && !e.isSleeping() && !away(e)) {
            float partial = age - (float) Math.floor(age);
            float k = Mth.lerp(partial, a.poseKO, a.poseK);
            if (k < 0.01F) {
                return;
            }
            // Interpolated pose indices: 1 and 2 are the right arm x and z, 3 and 4 the left arm,
            // 5 and 6 the legs' x, 7 the mirrored leg z, and 8 the head's counter weight.
            float[] p = new float[a.pose.length];
            for (int i = 0; i < p.length; i++) {
                p[i] = Mth.lerp(partial, a.poseO[i], a.pose[i]);
            }
            float sway = Mth.sin(age * 0.07F + e.getId()) * 0.05F;
            float dangle = Mth.sin(age * 0.09F + 1.3F) * 0.06F;
            // Sway scales with the sum of weights 1 and 2, so it vanishes when both are 0.
            float hang = a.w[1] + a.w[2];
            model.rightArm.xRot = Mth.lerp(k, model.rightArm.xRot, p[1] + sway * hang);
            model.rightArm.yRot = Mth.lerp(k, model.rightArm.yRot, 0.0F);
            model.rightArm.zRot = Mth.lerp(k, model.rightArm.zRot, p[2] + sway * 0.5F * hang);
            model.leftArm.xRot = Mth.lerp(k, model.leftArm.xRot, p[3] - sway * hang);
            model.leftArm.yRot = Mth.lerp(k, model.leftArm.yRot, 0.0F);
            model.leftArm.zRot = Mth.lerp(k, model.leftArm.zRot, p[4] - sway * 0.5F * hang);
            model.rightLeg.xRot = Mth.lerp(k, model.rightLeg.xRot, p[5] + dangle * hang);
            model.leftLeg.xRot = Mth.lerp(k, model.leftLeg.xRot, p[6] - dangle * hang);
            model.rightLeg.yRot = Mth.lerp(k, model.rightLeg.yRot, 0.0F);
            model.leftLeg.yRot = Mth.lerp(k, model.leftLeg.yRot, 0.0F);
            model.rightLeg.zRot = Mth.lerp(k, model.rightLeg.zRot, p[7]);
            model.leftLeg.zRot = Mth.lerp(k, model.leftLeg.zRot, -p[7]);
            //  the head counters the body tilt, kept within a natural range
            float tilt = tilt(a, partial) * Mth.DEG_TO_RAD;
            // Head pitch is kept in [-2.6, 1.2] radians. The hat copies the head afterwards so the
            // overlay stays aligned with it.
            model.head.xRot = Mth.clamp(model.head.xRot - tilt * p[8], -2.6F, 1.2F);
            model.hat.copyFrom(model.head);
        }
    }
}
