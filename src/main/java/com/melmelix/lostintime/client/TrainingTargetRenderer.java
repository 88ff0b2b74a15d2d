package com.melmelix.lostintime.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.lostintime.TrainingTargetEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The training dummy: a stand of crossed feet and a post, carrying a body with a head, stubby arms and a board on
 * its chest. The body wobbles for a moment after a hit. The texture is a 64×64 sheet.
 */
public class TrainingTargetRenderer extends MobRenderer<TrainingTargetEntity, TrainingTargetRenderer.Model> {
    private static final ResourceLocation TEXTURE = MelmeLixMod.id("textures/entity/training_target.png");

    public TrainingTargetRenderer(EntityRendererProvider.Context context) {
        // 0.45 is the shadow radius.
        super(context, new Model(Model.createLayer().bakeRoot()), 0.45f);
    }

    @Override
    public ResourceLocation getTextureLocation(TrainingTargetEntity e) {
        return TEXTURE;
    }

    @Override
    protected boolean shouldShowName(TrainingTargetEntity e) {
        // Returning false always hides the tag, even for a named dummy.
        return false; // the dummy never shows a name tag
    }

    public static class Model extends EntityModel<TrainingTargetEntity> {
        private final ModelPart root;
        private final ModelPart body;

        public Model(ModelPart root) {
            this.root = root;
            // The child name must match the "body" part in createLayer, or construction fails.
            this.body = root.getChild("body");
        }

        public static LayerDefinition createLayer() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition r = mesh.getRoot();

            // The stand: two crossed feet bars on the floor and a post.
            r.addOrReplaceChild("foot_x", CubeListBuilder.create()
                            .texOffs(0, 40).addBox(-6f, 22f, -1f, 12f, 2f, 2f),
                    PartPose.ZERO);
            r.addOrReplaceChild("foot_z", CubeListBuilder.create()
                            .texOffs(0, 46).addBox(-1f, 22f, -6f, 2f, 2f, 12f),
                    PartPose.ZERO);
            r.addOrReplaceChild("post", CubeListBuilder.create()
                            .texOffs(48, 16).addBox(-1f, 6f, -1f, 2f, 16f, 2f),
                    PartPose.ZERO);

            // Everything above the stand hangs off `body`, which sways in `setupAnim`.
            PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create()
                            .texOffs(0, 16).addBox(-4f, -10f, -2f, 8f, 10f, 4f),
                    PartPose.offset(0f, 12f, 0f));

            // Head.
            body.addOrReplaceChild("head", CubeListBuilder.create()
                            .texOffs(0, 0).addBox(-3f, -16f, -3f, 6f, 6f, 6f),
                    PartPose.ZERO);

            // Stubby arms, one bar across the body.
            body.addOrReplaceChild("arms", CubeListBuilder.create()
                            .texOffs(0, 32).addBox(-9f, -9f, -1f, 18f, 2f, 2f),
                    PartPose.ZERO);

            // The board on the front of the torso.
            body.addOrReplaceChild("board", CubeListBuilder.create()
                            .texOffs(32, 0).addBox(-3.5f, -8.5f, -3f, 7f, 7f, 1f),
                    PartPose.ZERO);

            // Must match the 64x64 texture sheet, or UVs from the texOffs values stretch.
            return LayerDefinition.create(mesh, 64, 64);
        }

        @Override
        public void setupAnim(TrainingTargetEntity e, float limbSwing, float limbSwingAmount, float age,
                              float headYaw, float headPitch) {
            // Frames since the last hit, by the game time both sides share (age - tickCount is the
            // partial tick); negative (hit tick ahead) or 45 and over means no wobble.
            float since = (int) e.level().getGameTime() - e.hitTick() + (age - e.tickCount);
            if (since >= 0f && since < 45f) {
                // A damped back-and-forth (the hit wobble): strongest right after the hit, then it settles.
                float decay = (float) Math.exp(-since * 0.11f);
                // Forward tilt up to 0.55 rad; sideways sway up to 0.12 rad, phase-shifted so the
                // two do not peak together.
                body.xRot = Mth.sin(since * 0.75f) * 0.55f * decay;
                body.zRot = Mth.sin(since * 0.55f + 1.0f) * 0.12f * decay;
            } else {
                // Reset explicitly, because the shared model keeps the last rotation between
                // renders.
                body.xRot = 0f;
                body.zRot = 0f;
            }
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
            root.render(pose, buffer, light, overlay, color);
        }
    }
}
