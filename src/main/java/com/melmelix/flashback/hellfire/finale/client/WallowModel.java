/*
 * Poses Wallow's model each frame and draws it with an adjustable alpha. setupAnim first lays down
 * idle motion shared by every pose: breathing, leaning, jaw and arm sway, and hair. It then lets
 * the entity's pose number override or add to those values. The head's demon part and the front
 * hair strand are shown or hidden as a pair. renderToBuffer scales the incoming colour's alpha by
 * the model's own alpha field.
 */
package com.melmelix.flashback.hellfire.finale.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.flashback.hellfire.finale.WallowEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Wallow's model. The demon face on the head is shown in poses 1–4 and hides
 * the front hair strand while it is up.
 */
public class WallowModel extends EntityModel<WallowEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            MelmeLixMod.id("hf_wallow"), "main");

    /**
     * The constructor fills these by walking the baked part tree (base, body, head, demon, jaw,
     * arms, forearms, hair), so each child name must exist in the layer it is given.
     */
    private final ModelPart root, base, body, head, demon, jaw, armL, armR, foreL, foreR,
            hairF, hairL, hairR, hairB;

    public WallowModel(ModelPart root) {
        // The translucent render type lets the scaled alpha in renderToBuffer actually fade the
        // model.
        super(RenderType::entityTranslucent);
        this.root = root;
        this.base = root.getChild("base");
        this.body = base.getChild("body");
        this.head = body.getChild("head");
        this.demon = head.getChild("demon");
        this.jaw = demon.getChild("jaw");
        this.hairF = head.getChild("hair_f");
        this.hairL = head.getChild("hair_l");
        this.hairR = head.getChild("hair_r");
        this.hairB = head.getChild("hair_b");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
        this.foreL = armL.getChild("fore_l");
        this.foreR = armR.getChild("fore_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "wallowmodel");
        // The texture atlas is 128 by 128 pixels.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(WallowEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // The += adjustments below build on the values left after this call, so it has to run
        // before any of them.
        FAnim.reset(root);
        // Only the fractional part of age is passed here, as the partial tick.
        float t = e.poseAge(age - (int) age);
        float breathe = Mth.sin(age * 0.07f);
        float lean = Mth.sin(age * 0.11f + 1.3f);

        // Idle life: breathing, weight shifting, slow head turn.
        body.xRot += breathe * 0.05f;
        body.zRot = lean * 0.05f;
        head.zRot = -lean * 0.08f;

        // The demon face shows in poses 1–4 and replaces the front hair.
        int pose = e.pose();
        // Only poses 1 to 4 show the demon face; pose 0 and any other value show the front hair
        // instead.
        boolean demonFace = pose == 1 || pose == 2 || pose == 3 || pose == 4;
        demon.visible = demonFace;
        hairF.visible = !demonFace;

        // Base stance.
        jaw.xRot = 0.20f + 0.15f * Mth.sin(age * 0.16f); // idle jaw motion
        head.xRot += 0.16f;                              // head carried low

        armL.xRot = -0.04f + breathe * 0.05f;
        armR.xRot = -0.04f - breathe * 0.05f;
        armL.zRot = -0.07f;
        armR.zRot = 0.07f;
        foreL.xRot = -0.12f + lean * 0.05f;
        foreR.xRot = -0.12f - lean * 0.05f;

        // Hair hangs along the carried head, swaying per strand.
        float hang = body.xRot + head.xRot;
        hairF.xRot = -hang * 0.8f + lean * 0.03f;
        hairB.xRot = -hang * 0.5f - lean * 0.03f;
        hairL.zRot = -head.zRot + breathe * 0.03f;
        hairR.zRot = -head.zRot - breathe * 0.03f;

        switch (e.pose()) {
            case 0 -> {
                float k = FAnim.ramp(t, 0, 26);
                // When k is 0 the base sits 40 units higher on y, and when k is 1 it sits at its
                // normal place. The arms blend the same way, from raised at -2.6 to the idle
                // angle.
                base.y += (1f - k) * 40f;
                armL.xRot = FAnim.lerp(k, -2.6f, armL.xRot);
                armR.xRot = FAnim.lerp(k, -2.6f, armR.xRot);
                head.xRot += (1f - k) * -0.6f;
            }
            case 1 -> {
                float k = FAnim.snap(t, 6, 10);
                body.xRot += 0.45f * k;
                armL.xRot = FAnim.lerp(k, armL.xRot, -1.75f);
                armR.xRot = FAnim.lerp(k, armR.xRot, -1.75f);
                armL.yRot = 0.25f * k;
                armR.yRot = -0.25f * k;
                foreL.xRot = FAnim.lerp(k, foreL.xRot, -0.15f);
                foreR.xRot = FAnim.lerp(k, foreR.xRot, -0.15f);
                jaw.xRot = 0.35f + 0.75f * k;
            }
            case 2 -> {
                // Pose 2 has no blend factor, so its stance applies at full strength from its
                // first frame.
                float rear = Mth.sin(age * 1.7f) * 0.04f; // trembling while reared up
                body.xRot += 0.55f + rear;
                armL.xRot = -1.35f + rear * 2f;
                armR.xRot = -1.35f - rear * 2f;
                armL.yRot = 0.3f;
                armR.yRot = -0.3f;
                foreL.xRot = -0.5f;
                foreR.xRot = -0.5f;
                head.xRot += 0.25f;
                jaw.xRot = 0.9f + 0.15f * Mth.sin(age * 0.9f);
            }
            case 3 -> {
                float k = FAnim.ramp(t, 0, 10);
                float jitter = Mth.sin(age * 2.6f) * 0.07f * k;
                // The body is assigned here rather than added to, so the idle breathing tilt is
                // only where this blend starts from.
                body.xRot = FAnim.lerp(k, body.xRot, -0.35f) + jitter;
                head.xRot = -0.75f * k + jitter;
                jaw.xRot = 1.15f;
                armL.xRot = FAnim.lerp(k, armL.xRot, -0.5f) + jitter * 2f;
                armR.xRot = FAnim.lerp(k, armR.xRot, -0.5f) - jitter * 2f;
                armL.zRot = -1.0f * k;
                armR.zRot = 1.0f * k;
                foreL.xRot = -1.0f * k;
                foreR.xRot = -1.0f * k;
            }
            case 4 -> {
                float k = FAnim.ramp(t, 0, 30);
                // With k at 0.5 the base moves 20 units on y and widens to 1.3 times on x and z.
                base.y += k * 40f;
                base.xScale = 1f + k * 0.6f;
                base.zScale = 1f + k * 0.6f;
                head.xRot = -0.75f;
                jaw.xRot = 1.15f;
                armL.zRot = -1f - k * 0.5f;
                armR.zRot = 1f + k * 0.5f;
            }
            default -> { }
        }
    }

    /**
     * This is package-visible so that other code can fade the model. At 1 it leaves the incoming
     * alpha unchanged.
     */
    float alpha = 1f;

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        // For example, with alpha at 0.5 and a colour alpha of 255, a comes out as 127. The clamp
        // keeps the result between 0 and 255 when alpha is above 1 or below 0.
        int a = Mth.clamp((int) (alpha * FastColor.ARGB32.alpha(color)), 0, 255);
        root.render(pose, buffer, light, overlay, FastColor.ARGB32.color(
                a, FastColor.ARGB32.red(color), FastColor.ARGB32.green(color),
                FastColor.ARGB32.blue(color)));
    }
}
