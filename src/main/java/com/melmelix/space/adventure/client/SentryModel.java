package com.melmelix.space.adventure.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.adventure.DerelictSentryEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/** The Derelict Sentry: a base plate with a head that rises as it unfolds and barrels that slide forward as it charges. Built on a 64x64 sheet. */
public class SentryModel extends EntityModel<DerelictSentryEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("derelict_sentry"), "main");

    private final ModelPart base;
    private final ModelPart head;
    private final ModelPart barrels;

    public SentryModel(ModelPart root) {
        this.base = root.getChild("base");
        this.head = root.getChild("head");
        // The barrels are a child of the head, so they inherit its rise and pitch.
        this.barrels = head.getChild("barrels");
    }

    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // the base plate with its feet splayed out, origin on the ground
        root.addOrReplaceChild("base", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-6, -2, -6, 12, 2, 12)   // chassis plate
                .texOffs(0, 14).addBox(-7, -1, -7, 3, 1, 3)    // feet
                .texOffs(0, 14).addBox(4, -1, -7, 3, 1, 3)
                .texOffs(0, 14).addBox(-7, -1, 4, 3, 1, 3)
                .texOffs(0, 14).addBox(4, -1, 4, 3, 1, 3)
                .texOffs(36, 0).addBox(-2.5F, -6, -2.5F, 5, 4, 5) // the neck stalk
                .texOffs(12, 14).addBox(-3.5F, -3, -3.5F, 7, 1, 7), // a band of armour
                PartPose.offset(0, 24, 0));

        // the head unit
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 22).addBox(-5, -3, -4.5F, 10, 6, 9)    // the eye block
                .texOffs(38, 22).addBox(-4, -4, -3.5F, 8, 1, 6)    // its crown
                .texOffs(38, 29).addBox(-1.5F, -1.5F, -5.5F, 3, 3, 1) // the eye facing forward
                .texOffs(46, 33).addBox(-6, -2, -2, 1, 4, 5)       // side plates
                .texOffs(46, 33).mirror().addBox(5, -2, -2, 1, 4, 5),
                PartPose.offset(0, 15, 0));
        // the barrel pair: the whole cluster slides forward as the charge builds
        head.addOrReplaceChild("barrels", CubeListBuilder.create()
                .texOffs(0, 37).addBox(-4.5F, -1, -9, 2, 2, 7)
                .texOffs(0, 37).mirror().addBox(2.5F, -1, -9, 2, 2, 7)
                .texOffs(18, 37).addBox(-5, -1.5F, -5, 3, 3, 3, CubeDeformation.NONE)
                .texOffs(18, 37).mirror().addBox(2, -1.5F, -5, 3, 3, 3),
                PartPose.offset(0, 1, 0));

        // The texture size must match the 64x64 sheet the texOffs values assume.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(DerelictSentryEntity e, float limbSwing, float limbAmount, float age, float netHeadYaw, float headPitch) {
        // The age passed in is tickCount plus the partial tick, so subtracting recovers the
        // partial. It is clamped to 0..1 in case the two disagree.
        float partial = age - e.tickCount;
        float open = e.unfold(Mth.clamp(partial, 0f, 1f));  // partial tick recovered from the age
        // The renderer already turns the whole model by the body yaw, so the base adds no turn of
        // its own.
        base.yRot = 0;

        // head.y goes from 18 when folded down to 15 fully open. 15 is the y the layer definition
        // gives.
        head.y = 18f - 3f * open;          // rises as it unfolds
        head.yRot = 0;                     // the head turns only with the body
        // When folded, the head is tilted down 0.35 rad. When open, it follows the look pitch.
        head.xRot = (headPitch * Mth.DEG_TO_RAD) * open + (1f - open) * 0.35f; // the eye sweeps once it is standing

        // barrels.z goes from 4 when folded back to 0 at full open.
        barrels.z = 4f * (1f - open);      // the weapon cluster slides forward as it unfolds
        int c = e.charging();
        // Negative z is forward, so 10 ticks of charge moves the barrels 0.4 units.
        barrels.z += c > 0 ? -0.04f * c : 0; // and a notch further forward with every tick of the wind-up
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int colour) {
        base.render(pose, consumer, light, overlay, colour);
        // The barrels draw as part of the head, so they are not rendered separately.
        head.render(pose, consumer, light, overlay, colour);
    }
}
