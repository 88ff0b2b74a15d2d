/*
 * Poses a two-legged model of a RealmFolkEntity each frame from walk speed, head look, age and the
 * entity's swingAt time, then renders the whole part tree. The constructor takes parts by name
 * from the tree that createLayer fills through FaceUvCube, so the names used in both places must
 * match. setupAnim calls Anim.reset first, then sets the walk, look and idle jaw, and last an
 * attack swing that overwrites the right arm and the jaw.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.RealmFolkEntity;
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

public class ScrapjawModel extends EntityModel<RealmFolkEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("scrapjaw"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/scrapjaw.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/quantum/scrapjaw_glow.png");

    private final ModelPart root, body, head, jaw, legL, legR, armL, armR;

    /**
     * Head and jaw hang under body, while the legs hang directly under root.
     */
    public ScrapjawModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.jaw = head.getChild("jaw");
        this.legL = root.getChild("leg_l");
        this.legR = root.getChild("leg_r");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        var r = mesh.getRoot();
        FaceUvCube.parts(r, "scrapjawmodel");
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(RealmFolkEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        Anim.reset(root);

        // Shared stride value: with limbSwing 0 and limbSwingAmount 1, sw is 1, so legL is 1, legR
        // is -1, armL is -0.8 and armR is -0.5 + 0.3 = -0.2.
        float sw = Mth.cos(limbSwing * 0.6f) * 1.0f * limbSwingAmount;
        legL.xRot = sw;
        legR.xRot = -sw;
        armL.xRot = -sw * 0.8f;
        armR.xRot = -0.5f + sw * 0.3f;
        armL.zRot = -0.10f;
        armR.zRot = 0.10f;
        body.zRot = Mth.sin(limbSwing * 0.6f) * 0.06f * limbSwingAmount;

        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.5f;
        // Uses += so the pitch adds to whatever xRot the head holds after the reset, unlike yRot
        // above.
        head.xRot += headPitch * Mth.DEG_TO_RAD * 0.5f;

        // The max clamp keeps only the positive half of the sine, so the jaw rests at 0.08 for
        // half of each cycle and opens to at most 0.26.
        jaw.xRot = 0.08f + Math.max(0f, Mth.sin(age * 0.15f)) * 0.18f;

        // Ticks since the last swing; the branch runs only in the 12 ticks from swingAt on.
        float t = age - e.swingAt;
        if (t >= 0f && t < 12f) {
            float up = (t < 4f) ? Anim.ease(t / 4f) : 1f - Anim.ease((t - 4f) / 8f);
            armR.xRot = Mth.lerp(up, armR.xRot, -2.8f);
            // From tick 4 on, this replaces the value from the line above and moves the arm from
            // -2.8 toward -0.2.
            if (t >= 4f) armR.xRot = Mth.lerp(Anim.ease((t - 4f) / 4f), -2.8f, -0.2f);
            body.xRot += 0.15f * Anim.bump(t, 12f);
            jaw.xRot = 0.4f;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer,
                               int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
