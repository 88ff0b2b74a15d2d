package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.GaleRayEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Gale ray: a flat body, two pivoting wing lobes (each with a free tip), and a trailing tail. Each
 * tip nests under its wing, so the tip angle adds on top of the wing's, giving a double flex.
 */
public class GaleRayModel extends EntityModel<GaleRayEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("gale_ray"), "main");
    public static final ResourceLocation TEXTURE = MelmeLixMod.id("textures/entity/quantum/gale_ray.png");
    public static final ResourceLocation GLOW = MelmeLixMod.id("textures/entity/quantum/gale_ray_glow.png");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart wingL;
    private final ModelPart wingR;
    private final ModelPart tipL;
    private final ModelPart tipR;
    private final ModelPart tail;

    public GaleRayModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.wingL = body.getChild("wing_l");
        this.wingR = body.getChild("wing_r");
        // Each tip is a child of its wing, so tip zRot adds to the wing's angle.
        this.tipL = wingL.getChild("wing_l_tip");
        this.tipR = wingR.getChild("wing_r_tip");
        this.tail = body.getChild("tail");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "galeraymodel");
        // The FaceUvCube part set named "galeraymodel" must supply body, wing_l, wing_r, both tips
        // and tail, since the constructor looks each one up by name.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(GaleRayEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        Anim.reset(root);
        // Entity ids differ, so neighbouring rays do not flap in step.
        float phase = entity.getId();

        // Wing flap: a slow rocking beat, offset per ray by its entity id. The wings sweep in
        // opposite directions; the tips lag the beat slightly for the double flex.
        float beat = ageInTicks * 0.12F + phase;
        // A rate of 0.12 rad per tick gives one full beat in about 52 ticks, with a peak of 0.45
        // rad.
        float flap = Mth.sin(beat) * 0.45F;
        wingL.zRot = -flap;
        // Opposite signs mirror the two wings, so both lift together rather than rolling the body.
        wingR.zRot = flap;
        tipL.zRot = -Mth.sin(beat - 0.9F) * 0.5F;
        // The tips lag the wings by 0.9 rad and swing up to 0.5 rad, so the tip's own angle alone
        // can reach plus or minus 0.95 rad.
        tipR.zRot = Mth.sin(beat - 0.9F) * 0.5F;

        // A little vertical bob in time with the beat.
        body.y += Mth.cos(beat) * 1.2F;
        // Idle tail sway.
        tail.yRot = Mth.sin(ageInTicks * 0.07F) * 0.30F;
        // The 0.07 and 0.05 rates drift out of step, so the tail's motion does not loop in a short
        // cycle.
        tail.xRot = Mth.sin(ageInTicks * 0.05F) * 0.12F;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root.render(pose, buffer, packedLight, packedOverlay, color);
    }

}
