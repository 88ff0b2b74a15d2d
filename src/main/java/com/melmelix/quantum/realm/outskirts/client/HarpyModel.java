/*
 * Poses and draws a flying harpy whose head, legs, tail and two-segment wings all hang from the
 * body. setupAnim resets the tree and builds a glide in which the mirrored wing roots and tips
 * follow one sine beat. It also holds a nose-down cruise with dangling legs, tracks the head, and
 * then blends toward a folded dive pose. The dive plays only for an OutskirtsDemons.Harpy and is
 * timed from its diveAt tick; other mobs keep the glide.
 */
package com.melmelix.quantum.realm.outskirts.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.outskirts.OutskirtsDemons;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/** Flying harpy model with a folded-wing dive. */
public class HarpyModel<T extends Mob> extends EntityModel<T> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("outskirts_harpy"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart legL, legR, wingL, wingR, wingLtip, wingRtip, tail;

    public HarpyModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.legL = body.getChild("leg_l");
        this.legR = body.getChild("leg_r");
        this.wingL = body.getChild("wing_l");
        this.wingR = body.getChild("wing_r");
        this.wingLtip = wingL.getChild("wing_l_tip");
        this.wingRtip = wingR.getChild("wing_r_tip");
        this.tail = body.getChild("tail");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "harpymodel");
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float age, float netHeadYaw, float headPitch) {
        OAnim.reset(root);
        // glide: slow wing beat
        float beat = Mth.sin(age * 0.35f);
        wingL.zRot = -0.5f - beat * 0.6f;
        wingR.zRot = 0.5f + beat * 0.6f;
        wingLtip.zRot = -beat * 0.35f;
        wingRtip.zRot = beat * 0.35f;
        wingL.yRot = 0.1f;
        wingR.yRot = -0.1f;
        // low pitch cruise, dangling legs
        body.xRot = 0.35f;
        legL.xRot = -0.3f;
        legR.xRot = -0.3f;
        tail.xRot = -0.2f + beat * 0.1f;
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.7f;
        head.xRot = headPitch * Mth.DEG_TO_RAD - 0.35f;

        // dive: fold into a dart
        float dive = 0f;
        // The envelope eases in over 6 ticks, holds to tick 30 and eases out by tick 40. Outside
        // that window dive stays 0 and the glide pose is left as is.
        if (entity instanceof OutskirtsDemons.Harpy h) dive = OAnim.hold(age - h.diveAt, 6, 24, 10);
        // Each lerp blends from the glide value toward the dart pose. At dive = 0.5, wingL.zRot
        // lands halfway between its glide angle and -1.2, and at dive = 1 the glide is fully
        // replaced.
        if (dive > 0) {
            wingL.zRot = Mth.lerp(dive, wingL.zRot, -1.2f);
            wingR.zRot = Mth.lerp(dive, wingR.zRot, 1.2f);
            wingL.yRot = Mth.lerp(dive, wingL.yRot, 1.1f);
            wingR.yRot = Mth.lerp(dive, wingR.yRot, -1.1f);
            body.xRot = Mth.lerp(dive, body.xRot, 1.0f);
            legL.xRot = Mth.lerp(dive, legL.xRot, -1.2f);
            legR.xRot = Mth.lerp(dive, legR.xRot, -1.2f);
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
