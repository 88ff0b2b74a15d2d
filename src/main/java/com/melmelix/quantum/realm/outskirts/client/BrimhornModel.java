/*
 * Poses and draws a heavy biped whose legs carry shins and whose arms carry forearms, laid out on
 * a 128 by 128 texture. setupAnim resets every part and applies a slow stride with bent shins and
 * counter-swinging arms, a bob and head tracking. Only for an OutskirtsDemons.Brimhorn does it
 * blend in a charge pose and an arm slam, timed from that mob's chargeAt and slamAt ticks. The
 * plain swipe comes last, so on the right arm it overrides whatever the charge or slam set.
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

/** Towering brute model. */
public class BrimhornModel<T extends Mob> extends EntityModel<T> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("outskirts_brimhorn"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart legL, legR, shinL, shinR, armL, armR, foreL, foreR;

    public BrimhornModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.legL = root.getChild("leg_l");
        this.legR = root.getChild("leg_r");
        this.shinL = legL.getChild("shin_l");
        this.shinR = legR.getChild("shin_r");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
        this.foreL = armL.getChild("fore_l");
        this.foreR = armR.getChild("fore_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "brimhornmodel");
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float age, float netHeadYaw, float headPitch) {
        OAnim.reset(root);
        float sw = Mth.cos(limbSwing * 0.5f) * 0.9f * limbSwingAmount;
        legL.xRot = sw;
        legR.xRot = -sw;
        // A shin bends only while its own leg swings backward. With sw = 0.5, legR sits at -0.5
        // and shinR bends 0.3, while shinL stays 0.
        shinL.xRot = Math.max(0, -sw) * 0.6f;
        shinR.xRot = Math.max(0, sw) * 0.6f;
        armL.xRot = -sw * 0.6f;
        armR.xRot = sw * 0.6f;
        foreL.xRot = -0.35f;
        foreR.xRot = -0.35f;
        armL.zRot = -0.15f;
        armR.zRot = 0.15f;

        // heavy stomping gait
        body.zRot = Mth.sin(limbSwing * 0.5f) * 0.05f * limbSwingAmount;
        // The bob is added to the rest height, so it relies on OAnim.reset having restored body.y
        // this frame; without that reset it would pile up frame after frame.
        body.y += Mth.sin(age * 0.06f) * 0.3f;
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.6f;
        head.xRot = headPitch * Mth.DEG_TO_RAD * 0.5f;

        if (entity instanceof OutskirtsDemons.Brimhorn bh) {
            // charge: head lowered, body and arms lean forward
            float ch = OAnim.hold(age - bh.chargeAt, 8, 30, 8);
            if (ch > 0) {
                head.xRot = Mth.lerp(ch, head.xRot, 0.7f);
                body.xRot += 0.3f * ch;
                armL.xRot = Mth.lerp(ch, armL.xRot, 0.6f);
                armR.xRot = Mth.lerp(ch, armR.xRot, 0.6f);
            }
            // the slam: raise → drive down → body jolts forward
            float t = age - bh.slamAt;
            if (t >= 0 && t < 22) {
                // The arms ease up over 12 ticks and drop back in 4, so up is 0 from tick 16
                // onward. The body jolt bump runs over ticks 12 to 22 and peaks at +0.4 at tick
                // 17, when the arms are already down.
                float up = t < 12 ? OAnim.ease(t / 12f) : 1f - OAnim.ease((t - 12f) / 4f);
                armL.xRot = Mth.lerp(up, armL.xRot, -2.9f);
                armR.xRot = Mth.lerp(up, armR.xRot, -2.9f);
                body.xRot -= 0.2f * up;
                if (t >= 12) body.xRot += 0.4f * OAnim.bump(t - 12, 10);
            }
        }

        // basic swipe
        float t = age - OAnim.swingAt(entity);
        if (t >= 0 && t < 12) {
            float up = OAnim.bump(t, 12);
            armR.xRot = Mth.lerp(up, armR.xRot, -1.6f);
            armR.yRot = 0.3f * up;
            body.yRot = -0.35f * up;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
