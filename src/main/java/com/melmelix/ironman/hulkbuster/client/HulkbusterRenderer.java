package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the Hulkbuster via the shared {@link HulkbusterDraw} body. Keeps a persistent animator
 * per entity so the procedural animation blends over time, and feeds it the entity's state
 * (on-ground, hurt, transit) each frame.
 */
public class HulkbusterRenderer extends EntityRenderer<HulkbusterEntity> {

    /**
     * Animator state is keyed by entity id and shared across frames, so blending carries over
     * between renders; entries stay until the cull below removes them.
     */
    private static final Map<Integer, HulkbusterAnimator> ANIMS = new HashMap<>();
    /**
     * Last game tick each id was rendered; ids with no entry here are never culled from the
     * animator map.
     */
    private static final Map<Integer, Long> SEEN = new HashMap<>();

    public HulkbusterRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.3F;
    }

    @Override
    protected float getShadowRadius(HulkbusterEntity entity) {
        // Shrink the anchor shadow while the armor is flying far above it.
        if (entity.inTransit()) {
            float lift = entity.lift(0.0F);
            // Radius shrinks linearly with height and reaches zero at 30 blocks of lift, e.g. lift
            // 15 gives half the radius.
            return this.shadowRadius * Math.max(0f, 1f - lift / 30f);
        }
        return this.shadowRadius;
    }

    @Override
    public ResourceLocation getTextureLocation(HulkbusterEntity entity) {
        return HulkbusterDraw.TEXTURE;
    }

    @Override
    public void render(HulkbusterEntity entity, float yaw, float partialTick, PoseStack stack,
                       MultiBufferSource buffer, int light) {
        var anim = ANIMS.computeIfAbsent(entity.getId(), id -> new HulkbusterAnimator());

        // Cull despawned entities' animators periodically (keyed by last-seen time).
        long now = entity.level().getGameTime();
        SEEN.put(entity.getId(), now);
        // Culling runs only when more than eight animators exist, and only on ticks divisible by
        // 40, so at most once every two seconds.
        if (ANIMS.size() > 8 && now % 40 == 0) {
            // An id is dropped from both maps only if it went unrendered for over 100 ticks; the
            // removal from the animator map runs only after the age test passes.
            SEEN.entrySet().removeIf(e -> now - e.getValue() > 100L && ANIMS.remove(e.getKey()) != null);
        }

        var input = new HulkbusterAnimator.Input();
        input.ageTicks = entity.tickCount + partialTick;
        // Default to the grounded parked or offline pose; the transit branch below overrides these
        // fields.
        input.onGround = true;
        input.hurtTime = entity.hurtTime;
        input.action = (entity.online() ? HulkbusterAction.PARKED : HulkbusterAction.OFFLINE).ordinal();
        input.actionTicks = entity.tickCount + partialTick;
        // Interpolated body yaw drives both the animator and the model's facing.
        float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        input.bodyYaw = bodyYaw;

        // While in transit, override the parked pose with the charge/airborne pose and
        // pick a thruster burn level for the current phase.
        float thrust = 0f;
        float lift = 0f;
        if (entity.inTransit()) {
            float t = entity.transitTime(partialTick);
            lift = entity.lift(partialTick);
            float liftRate = entity.liftRate(partialTick);
            // Transit type 1 is a jump; any other value takes the flight branch.
            boolean jump = entity.transit() == 1;

            if (jump) {
                if (t < 20f) {
                    // crouch-coil before the leap, with a growing boot flame
                    input.action = HulkbusterAction.LEAP_CHARGE.ordinal();
                    input.actionTicks = t;
                    // Boot flame ramps from 0 to 0.35 over the 20-tick coil, e.g. t = 10 gives
                    // 0.175.
                    thrust = 0.35f * (t / 20f);
                } else {
                    // full airborne pose for the rest of the flight
                    input.action = HulkbusterAction.NONE.ordinal();
                    input.onGround = false;
                    input.flying = true;
                    input.vy = liftRate;
                    thrust = 1.0f;
                }
            } else {
                if (t < 50f) {
                    input.action = HulkbusterAction.NONE.ordinal();
                    input.onGround = false;
                    input.flying = true;
                    input.vy = liftRate;
                    // Thrust is a low burn for the first 22.5 ticks, then full burn until the
                    // flight phase ends at 50.
                    thrust = t < 22.5f ? 0.4f : 1.0f;
                } else {
                    input.action = HulkbusterAction.NONE.ordinal();
                    // action time restarts once the flight phase is over
                    input.actionTicks = t - 50f;
                }
            }
        }

        // Thrust is applied after update so these values are not overwritten by the animator for
        // this frame; max() keeps any stronger burn the animator already set.
        anim.update(input);
        if (thrust > 0f) {
            anim.thrustBoots = Math.max(anim.thrustBoots, thrust);
            anim.thrustPalms = Math.max(anim.thrustPalms, thrust * 0.85f);
            // jumps burn the back booster harder than other transits
            anim.thrustBack = Math.max(anim.thrustBack,
                    thrust * (entity.transit() == 1 ? 0.8f : 0.3f));
        }

        stack.pushPose();
        // Lift is applied before the yaw rotation so the body rises straight up in world space.
        stack.translate(0f, lift, 0f);
        // 180 minus body yaw turns the model to face the way the entity faces.
        stack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);
        HulkbusterDraw.render(stack, buffer, light, overlay, anim, 1.0F, entity.online());
        stack.popPose();

        // Called after popPose so the base renderer sees the untranslated stack.
        super.render(entity, yaw, partialTick, stack, buffer, light);
    }
}
