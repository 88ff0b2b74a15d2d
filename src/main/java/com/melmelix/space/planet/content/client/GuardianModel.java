/*
 * Builds and animates one humanoid mesh in two sizes for the guardian entity, a small sentry and a
 * large warden, each with its own layer definition and texture sheet. Head and arms are children
 * of the body, while the legs hang from the root, so tilting or lifting the body carries head and
 * arms but leaves the legs in place. Each frame setupAnim resets every part to its baked pose,
 * applies a walk cycle and idle motion, then overlays a pose picked by the entity's action number
 * and timed from when that action began. A tint set by the renderer multiplies the vertex color at
 * draw time.
 */
package com.melmelix.space.planet.content.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.planet.content.GuardianEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

public class GuardianModel extends HierarchicalModel<GuardianEntity> {
    /**
     * Each key pairs with one factory: SENTRY with createSentry and WARDEN with createWarden, as
     * registered in ContentClient.
     */
    public static final ModelLayerLocation SENTRY =
            new ModelLayerLocation(MelmeLixMod.id("vault_sentry"), "main");
    public static final ModelLayerLocation WARDEN =
            new ModelLayerLocation(MelmeLixMod.id("vault_warden"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart armR;
    private final ModelPart armL;
    private final ModelPart legR;
    private final ModelPart legL;
    /**
     * True for the warden; it slows and damps the walk, halves head yaw, and swaps the sentry's
     * head bob and spin for a body lean and breathing motion.
     */
    private final boolean big;
    /**
     * Opaque white ARGB; multiplying by it leaves the incoming color unchanged, so it is the
     * neutral value between renders.
     */
    private int tint = 0xFFFFFFFF;

    /**
     * Part names must match those both create methods define; head and arms are looked up under
     * body because that is where they were added.
     */
    public GuardianModel(ModelPart root, boolean big) {
        this.root = root;
        this.big = big;
        this.body = root.getChild("body");
        this.head = this.body.getChild("head");
        this.armR = this.body.getChild("right_arm");
        this.armL = this.body.getChild("left_arm");
        this.legR = root.getChild("right_leg");
        this.legL = root.getChild("left_leg");
    }

    /**
     * Boxes on one part share that part's pivot, and texOffs gives each box's corner on the 64x64
     * sheet.
     */
    public static LayerDefinition createSentry() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(24, 34).addBox(-3.5F, -2.0F, -2.0F, 7.0F, 3.0F, 4.0F)     // hips
                .texOffs(0, 0).addBox(-4.5F, -13.0F, -2.5F, 9.0F, 11.0F, 5.0F)    // torso
                .texOffs(28, 0).addBox(-2.0F, -11.0F, -3.5F, 4.0F, 4.0F, 1.0F),    // chest core
                PartPose.offset(0, 10, 0));
        // 0.785 radians is about 45 degrees around Y, so the head box sits turned diagonally in
        // its rest pose.
        body.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(40, 0).addBox(-2.0F, -5.0F, -2.0F, 4.0F, 5.0F, 4.0F),
                PartPose.offsetAndRotation(0, -15, 0, 0, 0.785F, 0)); // facet-rotated
        body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(24, 16).addBox(-3.5F, -2.5F, -2.5F, 5.0F, 4.0F, 5.0F)     // shoulder plate
                .texOffs(0, 16).addBox(-2.5F, 1.5F, -1.5F, 3.0F, 15.0F, 3.0F),     // arm
                PartPose.offset(-5.5F, -11, 0));
        body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(44, 16).addBox(-1.5F, -2.5F, -2.5F, 5.0F, 4.0F, 5.0F)
                .texOffs(12, 16).addBox(-0.5F, 1.5F, -1.5F, 3.0F, 15.0F, 3.0F),
                PartPose.offset(5.5F, -11, 0));
        // Legs pivot at y 10, the same height as the body pivot, so the hips line up with the body
        // origin.
        r.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(0, 34).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 14.0F, 3.0F),
                PartPose.offset(-2.2F, 10, 0));
        r.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(12, 34).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 14.0F, 3.0F),
                PartPose.offset(2.2F, 10, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    public static LayerDefinition createWarden() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(44, 0).addBox(-5.0F, -1.0F, -3.5F, 10.0F, 4.0F, 7.0F)      // hips
                .texOffs(0, 0).addBox(-7.0F, -15.0F, -4.0F, 14.0F, 14.0F, 8.0F)     // chest block
                .texOffs(78, 0).addBox(-2.5F, -12.0F, -5.0F, 5.0F, 5.0F, 1.0F),     // sigil face
                PartPose.offset(0, 9, 0));
        body.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(90, 0).addBox(-3.0F, -5.0F, -3.0F, 6.0F, 5.0F, 6.0F)       // sunk head
                .texOffs(90, 12).addBox(-4.0F, -8.0F, -1.0F, 8.0F, 4.0F, 2.0F),     // brow / crest
                PartPose.offset(0, -14, -1));
        body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(0, 48).addBox(-7.0F, -4.0F, -4.0F, 8.0F, 6.0F, 8.0F)       // deltoid block
                .texOffs(0, 24).addBox(-5.0F, 1.0F, -2.5F, 5.0F, 12.0F, 5.0F)
                .texOffs(20, 24).addBox(-6.0F, 11.0F, -3.5F, 7.0F, 7.0F, 7.0F),     // fist
                PartPose.offset(-7.5F, -12, 0));
        body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(32, 48).addBox(-1.0F, -4.0F, -4.0F, 8.0F, 6.0F, 8.0F)
                .texOffs(48, 24).addBox(0.0F, 1.0F, -2.5F, 5.0F, 12.0F, 5.0F)
                .texOffs(68, 24).addBox(-1.0F, 11.0F, -3.5F, 7.0F, 7.0F, 7.0F),
                PartPose.offset(7.5F, -12, 0));
        r.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(0, 64).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 13.0F, 5.0F)
                        .texOffs(40, 64).addBox(-3.0F, 13.0F, -4.0F, 6.0F, 2.0F, 7.0F),
                PartPose.offset(-3.5F, 9, 0));
        r.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(20, 64).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 13.0F, 5.0F)
                        .texOffs(66, 64).addBox(-3.0F, 13.0F, -4.0F, 6.0F, 2.0F, 7.0F),
                PartPose.offset(3.5F, 9, 0));
        // Warden texture offsets reach 90 across and 64 down, past a 64-wide sheet, hence 128x128.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    /**
     * One model instance serves every entity its renderer draws, so the renderer sets this before
     * each render and restores white afterward.
     */
    public void tint(int argb) {
        this.tint = argb;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        // FastColor.ARGB32.multiply scales channel by channel, so an incoming white times
        // 0xFFE0A88C gives 0xFFE0A88C.
        root.render(pose, buffer, light, overlay, FastColor.ARGB32.multiply(color, tint));
    }

    @Override
    public void setupAnim(GuardianEntity e, float limbSwing, float amount, float age, float headYaw,
                          float headPitch) {
        // Needed because many lines below add to positions and rotations with +=; without this
        // reset those offsets would pile up frame after frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // The fraction of age is the partial tick, letting t move smoothly between game ticks; age
        // 100.25 gives 0.25.
        float partial = age - (int) age;
        // ticks since the current action started
        float t = e.level().getGameTime() - e.actionAt() + partial;

        int action = e.pose();
        // Legs swing half a turn apart, each arm in phase with the opposite leg; amount scales it
        // all, so an entity standing still gets no swing.
        float swing = limbSwing * (big ? 0.45F : 0.6662F);
        float legAmp = big ? 0.7F : 1.1F;
        legR.xRot = Mth.cos(swing) * legAmp * amount;
        legL.xRot = Mth.cos(swing + (float) Math.PI) * legAmp * amount;
        armR.xRot = Mth.cos(swing + (float) Math.PI) * 0.6F * amount;
        armL.xRot = Mth.cos(swing) * 0.6F * amount;
        armR.zRot = 0.08F;
        armL.zRot = -0.08F;
        // headYaw arrives in degrees; += keeps the sentry's baked 45-degree head turn restored by
        // the reset.
        head.yRot += headYaw * Mth.DEG_TO_RAD * (big ? 0.5F : 1.0F);
        head.xRot = headPitch * Mth.DEG_TO_RAD * 0.5F;
        if (!big) {
            head.y += Mth.sin(age * 0.12F) * 0.8F; // idle head bob and spin
            head.yRot += age * 0.03F;
        } else {
            // The warden keeps a slight constant forward lean.
            body.xRot = 0.08F;
            body.y += Mth.sin(age * 0.07F) * 0.3F; // iron breathing
        }

        // Action values without a case keep only the walk and idle motion; cases that assign with
        // = replace the walk swing on that part, while += keeps the idle motion underneath.
        switch (action) {
            case 2 -> { // rise from a kneel, then a brief arm flare
                // k ramps 0 to 1 as t goes from 18 to 70, and s is the smoothstep 3k² − 2k³ so the
                // rise eases in and out; at t 44, k and s are both 0.5.
                float k = Mth.clamp((t - 18) / 52F, 0F, 1F);
                float s = k * k * (3 - 2 * k);
                // At kneel 1 the body sits 7 units lower and tips forward 0.7 radians, with the
                // right leg folded up.
                float kneel = 1F - s;
                body.y += 7F * kneel;
                body.xRot += 0.7F * kneel;
                legR.xRot = -1.4F * kneel;
                legL.xRot = 0.2F * kneel;
                legR.y += 4F * kneel;
                legL.y += 4F * kneel;
                armR.xRot = -0.4F * kneel;
                armL.xRot = -0.4F * kneel;
                head.xRot += 0.6F * kneel;
                if (t > 60) {
                    // r climbs from 0 to 1 over t 60 to 70, holds until 74, then falls to 0 by 80;
                    // at t 65 it is 0.5.
                    float r = Mth.clamp((t - 60) / 10F, 0F, 1F) * (1F - Mth.clamp((t - 74) / 6F, 0F, 1F));
                    armR.zRot += 0.9F * r;
                    armL.zRot -= 0.9F * r;
                    body.xRot -= 0.25F * r;
                    head.xRot -= 0.5F * r;
                }
            }
            case 3 -> { // arms raised overhead, trembling
                // Arms reach full overhead height, −2.9 radians, after 14 ticks.
                float k = Mth.clamp(t / 14F, 0F, 1F);
                armR.xRot = -2.9F * k;
                armL.xRot = -2.9F * k;
                armR.zRot = -0.25F * k;
                armL.zRot = 0.25F * k;
                body.xRot -= 0.3F * k;
                head.xRot -= 0.3F * k;
                // The tremble grows with k, so it is still at the start and at full strength once
                // the arms are up.
                body.y += Mth.sin(t * 1.3F) * 0.25F * k;
            }
            case 4 -> { // arms swing down from overhead, then ease back
                float k = Mth.clamp(t / 3F, 0F, 1F);
                // k finishes the strike in 3 ticks; back rises from 0 at t 6 to 1 at t 12, fading
                // the pose out.
                float back = Mth.clamp((t - 6F) / 6F, 0F, 1F);
                // Reads armR.xRot before overwriting it, so the blend target is the walk angle set
                // above; at t 9, back is 0.5 and the arm sits halfway between −0.45 and that walk
                // angle.
                armR.xRot = Mth.lerp(k, -2.9F, -0.45F) * (1F - back) + back * armR.xRot;
                armL.xRot = Mth.lerp(k, -2.9F, -0.45F) * (1F - back) + back * armL.xRot;
                body.xRot += 0.55F * k * (1F - back); // lean into the swing
                body.y += 3F * k * (1F - back);
                legR.xRot = -0.5F * k * (1F - back);
                legL.xRot = 0.4F * k * (1F - back);
            }
            case 5, 6 -> { // arms spread outward
                float k = Mth.clamp(t / 8F, 0F, 1F);
                armR.zRot = 1.25F * k;
                armL.zRot = -1.25F * k;
                armR.xRot = -0.4F * k;
                armL.xRot = -0.4F * k;
                body.xRot -= 0.18F * k;
                // This jitter has no k factor, so action 6 shakes at full strength from its first
                // tick.
                if (action == 6) {
                    body.y += Mth.sin(t * 2.2F) * 0.3F;
                }
            }
            case 7 -> { // arms out, head thrown back, briefly
                // k ramps in over 6 ticks, holds until t 28, and is gone by t 36.
                float k = Mth.clamp(t / 6F, 0F, 1F) * (1F - Mth.clamp((t - 28F) / 8F, 0F, 1F));
                armR.zRot = 1.0F * k;
                armL.zRot = -1.0F * k;
                armR.xRot = -0.6F * k;
                armL.xRot = -0.6F * k;
                body.xRot -= 0.4F * k;
                head.xRot -= 0.7F * k;
                body.y += Mth.sin(t * 2F) * 0.4F * k;
            }
            case 8 -> { // rise up from below with arms raised
                float k = Mth.clamp(t / 20F, 0F, 1F);
                // Model y points down, so the root starts 26 units low; (1 − k)² makes it rise
                // fast then settle, leaving 6.5 units at t 10.
                root.y += 26F * (1F - k) * (1F - k);
                armR.xRot = -2.6F * (1F - k);
                armL.xRot = -2.6F * (1F - k);
            }
            case 9 -> { // slump down and forward
                float k = Mth.clamp(t / 6F, 0F, 1F);
                // Drops the whole model 3 units over 6 ticks, legs included, unlike the body-only
                // offsets above.
                root.y += 3F * k;
                body.xRot += 0.5F * k;
                armR.xRot = 0.9F * k;
                armL.xRot = 0.9F * k;
                legR.xRot = -0.7F * k;
                legL.xRot = 0.5F * k;
            }
            case 10 -> { // hands up, head back
                float k = Mth.clamp(t / 8F, 0F, 1F);
                armR.xRot = -3.0F * k;
                armL.xRot = -3.0F * k;
                armR.zRot = 0.35F * k;
                armL.zRot = -0.35F * k;
                head.xRot -= 0.6F * k;
            }
        }
    }
}
