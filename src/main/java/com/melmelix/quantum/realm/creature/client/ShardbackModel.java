/*
 * Poses a four-legged ShardbackEntity from walk speed, head look, age and the byte returned by
 * e.state(), then renders from the root. Anim.reset runs first, a shared gait and idle motion
 * follow, and a branch for state 1, 2 or 3 then adds to or replaces parts of that pose. Any other
 * state value keeps the base pose. The constructor takes the parts that createLayer builds through
 * FaceUvCube by name, so those names must match.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.ShardbackEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class ShardbackModel extends EntityModel<ShardbackEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("shardback"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/shardback.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/quantum/shardback_glow.png");

    private final ModelPart root, body, head, jaw, spines, tail;
    /**
     * Filled from children named leg0 to leg3 under body; the array index is the digit in the
     * name.
     */
    private final ModelPart[] legs = new ModelPart[4];

    public ShardbackModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.jaw = head.getChild("jaw");
        this.spines = body.getChild("spines");
        this.tail = body.getChild("tail");
        for (int i = 0; i < 4; i++) legs[i] = body.getChild("leg" + i);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        var r = mesh.getRoot();
        FaceUvCube.parts(r, "shardbackmodel");
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(ShardbackEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        Anim.reset(root);
        byte st = e.state();
        float speed = st == 2 ? 1.9f : 1f;

        for (int i = 0; i < 4; i++) {
            // Legs 0 and 2 move in phase, and legs 1 and 3 are offset by PI so they swing
            // opposite.
            boolean a = (i == 0 || i == 2);
            legs[i].xRot = Mth.cos(limbSwing * 0.66f * speed + (a ? 0 : Mth.PI))
                    * 1.1f * limbSwingAmount;
        }

        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.6f;
        head.xRot = headPitch * Mth.DEG_TO_RAD * 0.5f;
        jaw.xRot = 0.10f + Mth.sin(age * 0.10f) * 0.05f;
        tail.yRot = Mth.sin(age * 0.15f) * 0.25f;

        // Doubling the phase makes the body bob twice per stride; with limbSwingAmount 1 it moves
        // up to 0.6 either way.
        body.y += Mth.sin(limbSwing * 0.66f * speed * 2f) * 0.6f * limbSwingAmount;

        if (st == 1) {
            head.xRot += 0.55f;
            body.xRot = 0.12f;
            // In state 1 this overrides the gait for leg 0 only, sweeping it between -0.9 and 0.3
            // on age, whether or not the entity walks.
            legs[0].xRot = Mth.sin(age * 0.9f) * 0.6f - 0.3f;
            // Spine height pulses between 1.17 and 1.33 while the width is held at 1.2.
            spines.yScale = 1.25f + Mth.sin(age * 1.3f) * 0.08f;
            spines.xScale = 1.2f;
            jaw.xRot = 0.5f;
        } else if (st == 2) {
            head.xRot += 0.35f;
            body.xRot = 0.08f;
            spines.yScale = 1.20f;
        } else if (st == 3) {
            // State 3 leaves the gait alone and only adds a side roll to the body and the head.
            body.zRot = Mth.sin(age * 0.4f) * 0.12f;
            head.zRot = Mth.sin(age * 0.6f) * 0.3f;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer,
                               int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
