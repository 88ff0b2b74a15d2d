/*
 * Poses and draws a six-legged mite whose body carries a head, crest, spike and six legs, each leg
 * with a shin. setupAnim resets the pose, then drives a tripod walk from limbSwing. Next it adds
 * crest and spike motion from a clock that stops at the frozen age, and finally the action 100
 * rear. renderToBuffer draws the tree from root.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.PrismMiteEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Crystal mite — a body with a head, a crest and a spike, and six
 * two-segment legs.
 */
public class PrismMiteModel extends EntityModel<PrismMiteEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("prism_mite"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/prism_mite.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/quantum/prism_mite_glow.png");

    private final ModelPart root, body, crest, spike, head;
    private final ModelPart[] legs = new ModelPart[6];
    private final ModelPart[] shins = new ModelPart[6];

    public PrismMiteModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.crest = body.getChild("crest");
        this.spike = body.getChild("spike");
        this.head = body.getChild("head");
        // Even indices are left legs and odd ones right legs. Indices 0 and 1 are the front pair
        // that action 100 lifts.
        String[] names = {"leg1_l", "leg1_r", "leg2_l", "leg2_r", "leg3_l", "leg3_r"};
        for (int i = 0; i < 6; i++) {
            legs[i] = body.getChild(names[i]);
            shins[i] = legs[i].getChild(names[i] + "_low");
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "prismmitemodel");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(PrismMiteEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        Anim.reset(root);
        // A frozen mite animates on the age it was frozen at.
        float clock = e.frozen() ? e.frozenAge : age;

        // The walk comes from limbSwing rather than the clock, so freezing does not stop it.
        float ph = limbSwing * 2.2F;
        // A limbSwingAmount of 0.2 gives amt = 0.6, and anything from about 0.34 upward gives the
        // full stride of 1.
        float amt = Math.min(1.0F, limbSwingAmount * 3.0F);
        for (int i = 0; i < 6; i++) {
            float sx = (i % 2 == 0) ? 1 : -1;
            // Legs 0, 3 and 4 form one tripod; 1, 2 and 5 form the other, half a cycle behind. sx
            // mirrors the yaw swing for right legs.
            boolean groupA = i == 0 || i == 3 || i == 4;
            float p = ph + (groupA ? 0 : (float) Math.PI);
            legs[i].yRot += Mth.sin(p) * 0.45F * amt * sx;
            // lift is positive only while cos(p) is, so each leg rises during half its cycle, and
            // its shin bends back by half that amount.
            float lift = Math.max(0, Mth.cos(p)) * 0.4F * amt;
            legs[i].xRot -= lift;
            shins[i].xRot += lift * 0.5F;
        }
        // abs(sin) peaks twice per cycle, once for each tripod's step.
        body.y += Math.abs(Mth.sin(ph)) * 0.3F * amt;
        body.zRot += Mth.sin(ph) * 0.05F * amt;

        // Crest and spike shimmer gently and tilt while walking.
        crest.xRot += Mth.sin(clock * 0.15F) * 0.08F + 0.15F * amt;
        // At full stride the fixed terms tilt the crest by +0.15 and the spike by −0.1.
        spike.xRot += Mth.sin(clock * 0.12F + 1.0F) * 0.06F - 0.1F * amt;
        // netHeadYaw is in degrees; for example, 30 becomes 30·π/180·0.3 ≈ 0.157 rad.
        head.yRot += netHeadYaw * ((float) Math.PI / 180F) * 0.3F;

        // Action 100: the body rears back, the crest tilts and the front legs lift.
        float t = clock - e.clientActionAt;
        // No time cap applies here, so Anim.hold with 3, 6 and 8 alone sets the duration. Because
        // t uses the clock, it stays fixed while the mite is frozen.
        if (e.clientAction == 100) {
            float k = Anim.hold(t, 3f, 6f, 8f);
            body.xRot -= 0.5F * k;
            body.y -= 1.5F * k;
            crest.xRot -= 0.7F * k;
            spike.xRot += 0.4F * k;
            for (int i = 0; i < 2; i++) legs[i].xRot -= 0.7F * k;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
