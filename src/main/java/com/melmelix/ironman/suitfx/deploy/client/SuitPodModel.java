package com.melmelix.ironman.suitfx.deploy.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The suit pod: two shells that swing apart about the centreline, a light strip
 * on each, and a fixed frame inside, with an engine glow at the nose.
 */
public final class SuitPodModel {

    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/suit_pod.png");
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final float PX = 1f / 16f;

    /** The pod's length, in pixels. */
    public static final float LENGTH = 32f;
    /** The pod's width, in pixels. */
    public static final float WIDTH = 15f;

    private final ModelPart shellL, shellR, stripeL, stripeR, frame;

    public SuitPodModel() {
        ModelPart root = createLayer().bakeRoot();
        this.shellL = root.getChild("shell_l");
        this.shellR = root.getChild("shell_r");
        this.stripeL = root.getChild("stripe_l");
        this.stripeR = root.getChild("stripe_r");
        this.frame = root.getChild("frame");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The two shells, one either side of the centreline they hinge on.
        root.addOrReplaceChild("shell_l", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-7f, 0f, -12f, 7f, 14f, 24f),
                PartPose.offset(0f, -7f, 0f));
        root.addOrReplaceChild("shell_r", CubeListBuilder.create()
                        .texOffs(0, 40).addBox(0f, 0f, -12f, 7f, 14f, 24f),
                PartPose.offset(0f, -7f, 0f));
        // The light strips, one on the outside of each shell, sharing its pivot.
        root.addOrReplaceChild("stripe_l", CubeListBuilder.create()
                        .texOffs(64, 0).addBox(-7.3f, 6f, -10f, 0.6f, 2f, 20f),
                PartPose.offset(0f, -7f, 0f));
        root.addOrReplaceChild("stripe_r", CubeListBuilder.create()
                        .texOffs(64, 24).addBox(6.7f, 6f, -10f, 0.6f, 2f, 20f),
                PartPose.offset(0f, -7f, 0f));
        // The fixed frame the opening exposes.
        root.addOrReplaceChild("frame", CubeListBuilder.create()
                        .texOffs(0, 80).addBox(-7.5f, -7.5f, -1f, 15f, 15f, 2f)
                        .texOffs(40, 80).addBox(-5f, -5f, -15f, 10f, 10f, 3f)
                        .texOffs(70, 80).addBox(-3f, -3f, -16f, 6f, 6f, 1f)
                        .texOffs(0, 100).addBox(-6f, -6f, 12f, 12f, 12f, 3f)
                        .texOffs(34, 100).addBox(-4f, -4f, 15f, 8f, 8f, 1f)
                        // Three mounts standing off the frame.
                        .texOffs(64, 50).addBox(-0.5f, -11f, 4f, 1f, 4f, 8f)
                        .texOffs(64, 64).addBox(-11f, -0.5f, 4f, 4f, 1f, 8f)
                        .texOffs(64, 64).addBox(7f, -0.5f, 4f, 4f, 1f, 8f),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * @param open   0 shut .. 1 fully parted
     * @param thrust engine glow strength; none is drawn at or below 0.01
     * @param main   the shells' colour
     * @param accent the light strips' colour
     * @param age    clock for the glow's flicker
     */
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       float open, float thrust, int main, int accent, float age) {
        pose.pushPose();
        // Flips into model space, which is authored with Y down; it is popped before the glow, so
        // the glow draws in the caller's orientation.
        pose.scale(-1, -1, 1);

        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
        // Forces full alpha; any alpha bits in the colour passed in are dropped.
        int mainC = 0xFF000000 | main;
        int accentC = 0xFF000000 | accent;
        // Fully open, each shell has swung 70°.
        float swing = open * 70f * Mth.DEG_TO_RAD;
        // Reset every frame so the rotation is set fresh, not added to last frame's.
        shellL.resetPose();
        shellR.resetPose();
        stripeL.resetPose();
        stripeR.resetPose();
        // Each strip takes its shell's angle and pivot, so it stays attached while the shell
        // swings; the two sides turn in opposite directions.
        shellL.zRot = swing;
        stripeL.zRot = swing;
        shellR.zRot = -swing;
        stripeR.zRot = -swing;
        shellL.render(pose, vc, light, OverlayTexture.NO_OVERLAY, mainC);
        shellR.render(pose, vc, light, OverlayTexture.NO_OVERLAY, mainC);
        stripeL.render(pose, vc, light, OverlayTexture.NO_OVERLAY, accentC);
        stripeR.render(pose, vc, light, OverlayTexture.NO_OVERLAY, accentC);
        // The frame keeps its texture's own colours.
        frame.render(pose, vc, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);

        pose.popPose();
        // Skipped in the shader pack's shadow pass, so the glow casts no shadow.
        if (thrust > 0.01f && !ShaderCompat.shadowPass()) glow(pose, buffers, thrust, age);
    }

    /** The engine glow: a core disc, plus two soft quads unless LowPerf is on. */
    private static void glow(PoseStack pose, MultiBufferSource buffers, float thrust, float age) {
        // LowPerf drops the flicker along with the soft glow.
        float k = LowPerf.on() ? thrust
                : thrust * (0.85f + 0.15f * Mth.sin(age * 0.9f));
        pose.pushPose();
        // Pushes the glow just past the pod's rear face (16 px is 1 block) so the disc doesn't
        // fight the frame for depth.
        pose.translate(0f, 0f, 1.00625f);
        PoseStack.Pose p = pose.last();
        VertexConsumer g = buffers.getBuffer(RenderType.eyes(WHITE));
        // Twelve segments at full bright light; with thrust 1 and no flicker the radius is about
        // 0.21 blocks.
        FxDraw.disc(g, p, 0.85f / 4f * k, 12,
                new float[]{0.75f, 0.92f, 1f, 1f}, 0xF000F0);
        if (!LowPerf.on()) {
            VertexConsumer h = buffers.getBuffer(RenderType.eyes(GLOW));
            // Each soft quad is pushed further out, so the layers stack behind the disc without
            // z-fighting.
            pose.translate(0f, 0f, 0.025f);
            // Alpha scales with k as well as size, so weak thrust fades the glow as well as
            // shrinking it.
            FxDraw.quad(h, pose.last(), 2.25f / 4f * k, new float[]{0.4f, 0.75f, 1f, 0.9f * k}, 0xF000F0);
            pose.translate(0f, 0f, 0.1875f);
            FxDraw.quad(h, pose.last(), 1.375f / 4f * k, new float[]{0.5f, 0.8f, 1f, 0.5f * k}, 0xF000F0);
        }
        pose.popPose();
    }
}
