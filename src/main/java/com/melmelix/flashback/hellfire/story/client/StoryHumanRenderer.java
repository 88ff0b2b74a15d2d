/*
 * Renders the dad and medic entities with StoryHumanModel, built from the vanilla player layer. It
 * picks a texture per entity and never shows a name. setupRotations shifts or tilts the whole body
 * for the seated, lying and tipping poses. When the entity is riding, render wraps the normal
 * render between NpcBikePose turn and unturn calls inside its own push/pop.
 */
package com.melmelix.flashback.hellfire.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.story.DadEntity;
import com.melmelix.flashback.hellfire.story.MedicEntity;
import com.melmelix.flashback.hellfire.story.StoryPerson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Player-proportioned humanoid renderer for the story's NPCs, with scripted
 * acting layered on top by the model. No nametags.
 */
public class StoryHumanRenderer<T extends StoryPerson> extends HumanoidMobRenderer<T, StoryHumanModel<T>> {
    /**
     * Builds a mod resource path under textures/entity/hellfire for the given name.
     */
    static ResourceLocation tex(String name) {
        return MelmeLixMod.id("textures/entity/hellfire/" + name + ".png");
    }

    static final ResourceLocation DAD = tex("dad");
    static final ResourceLocation MEDIC_A = tex("medic_a");
    static final ResourceLocation MEDIC_B = tex("medic_b");

    public StoryHumanRenderer(EntityRendererProvider.Context ctx) {
        // The 0.5 is the shadow radius.
        super(ctx, new StoryHumanModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
    }

    // While riding, turn the whole rig before anything renders, so every
    // translate/rotate in this renderer happens in the turned frame.
    @Override
    public void render(T entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        boolean bike = entity.isPassenger();
        // The push/pop pair keeps the bike turn from leaking into later rendering.
        poseStack.pushPose();
        if (bike) NpcBikePose.turn(poseStack, entity, partialTicks);
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        if (bike) NpcBikePose.unturn(poseStack, entity);
        poseStack.popPose();
    }

    @Override
    protected void setupRotations(T entity, PoseStack pose,
                                  float age, float yaw, float partialTick, float scale) {
        // The standard body rotation runs first, so the offsets below act in the entity's facing
        // frame.
        super.setupRotations(entity, pose, age, yaw, partialTick, scale);
        int p = entity.pose();
        if (entity instanceof DadEntity) {
            if (p == 1 || p == 2) {
                // Seated: lowered and pushed back.
                pose.translate(0, -0.62f, 0.12f);
            } else if (p == 4) {           // lying flat
                pose.translate(0, 0.14f, 0);
                pose.mulPose(Axis.XP.rotationDegrees(90));
            } else if (p == 6) {           // tipping over to lying flat
                // k ramps over 15 ticks; at 7.5 ticks the body is tilted 45 degrees about a pivot
                // 0.45 up.
                float k = Math.min(1.0f, entity.poseAge(partialTick) / 15.0f);
                // Pivot around a raised point that sinks as the body tips.
                float neckY = 0.9f * (1.0f - k);
                // Translating up, rotating and translating back pivots the tilt at height neckY.
                // At k = 1, neckY is 0, which leaves the same 0.14 lift and 90-degree turn as pose
                // 4.
                pose.translate(0, neckY + 0.14f * k, 0);
                pose.mulPose(Axis.XP.rotationDegrees(90f * k));
                pose.translate(0, -neckY, 0);
            }
        } else if (entity instanceof MedicEntity && (p == 0 || p == 1)) {
            // Medic poses 0 and 1 lower the body by half a block.
            pose.translate(0, -0.5f, 0);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // A look of 1 selects the second medic skin and any other value the first; every non-medic
        // uses the dad texture.
        if (entity instanceof MedicEntity m) return m.look() == 1 ? MEDIC_B : MEDIC_A;
        return DAD;
    }

    @Override
    protected boolean shouldShowName(T entity) {
        // Returning false suppresses the nametag in every case.
        return false;
    }

}
