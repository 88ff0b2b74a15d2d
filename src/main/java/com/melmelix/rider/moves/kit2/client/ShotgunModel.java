/*
 * Builds the shotgun's parts once, on the first render, and draws them on every call after. render
 * sets the hinge angle on the shared barrels part, draws every part through a cutout or
 * translucent buffer chosen by alpha, then draws them all again as a full-bright glow layer when
 * asked. drawAll adds up to four shells in the barrels' frame, so loading and ejecting shells
 * follow the opened barrels. The static parts are shared by every caller, so the barrel angle from
 * one render stays on the part until the next call sets it.
 */
package com.melmelix.rider.moves.kit2.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Hand-built model of the hellfire shotgun: a body, a canted grip, hinged barrels ({@code barrels.xRot}
 * opens the breach) and a shell part drawn while loading and ejecting.
 */
public final class ShotgunModel {

    /**
     * UVs address a 64x64 sheet, matching the size passed to LayerDefinition in bake.
     */
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/rider/kit/shotgun.png");
    /** Emissive overlay on the same UV layout as {@link #TEXTURE}. */
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/rider/kit/shotgun_glow.png");

    /** Bore height and muzzle position, in model pixels. */
    public static final float BORE_Y = -2.0F;
    public static final float MUZZLE_Y = -3.0F;
    public static final float MUZZLE_Z = -13.0F;

    /**
     * All four stay null until bake runs; render calls bake before touching any of them.
     */
    private static ModelPart body, grip, barrels, shell;

    /** Slightly inflated cubes for trim parts. */
    private static final net.minecraft.client.model.geom.builders.CubeDeformation OUT =
            new net.minecraft.client.model.geom.builders.CubeDeformation(0.05F);
    /** Slightly shrunk cubes for inset parts. */
    private static final net.minecraft.client.model.geom.builders.CubeDeformation IN =
            new net.minecraft.client.model.geom.builders.CubeDeformation(-0.05F);

    private ShotgunModel() {}

    private static void bake() {
        // body doubles as the baked flag: it is assigned only after the whole mesh is built, so
        // later calls return here at once.
        if (body != null) return;
        MeshDefinition mesh = new MeshDefinition();
        net.minecraft.client.model.geom.builders.PartDefinition root = mesh.getRoot();

        // Boxes are in model pixels (1/16 block) and the body sits at the origin with no rotation.
        root.addOrReplaceChild("body", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                .texOffs(20, 12).addBox(-2.0F, -4.0F, -3.0F, 4.0F, 3.0F, 5.0F)
                .texOffs(38, 12).addBox(-1.5F, -3.5F, 2.0F, 3.0F, 3.0F, 5.0F)
                .texOffs(16, 22).addBox(-1.5F, -4.0F, 7.0F, 3.0F, 4.0F, 1.0F)
                .texOffs(12, 29).addBox(-1.5F, -5.0F, 0.0F, 1.0F, 1.0F, 2.0F)
                .texOffs(18, 29).addBox(0.5F, -5.0F, 0.0F, 1.0F, 1.0F, 2.0F)
                .texOffs(34, 22).addBox(-0.5F, -1.0F, -1.5F, 1.0F, 1.0F, 3.0F)
                .texOffs(40, 36).addBox(-1.0F, -4.5F, 2.0F, 2.0F, 1.0F, 3.0F, OUT)
                // Side panels on the receiver.
                .texOffs(50, 36).addBox(-2.5F, -4.0F, -2.5F, 0.5F, 3.0F, 3.0F, OUT)
                .texOffs(57, 36).addBox(2.0F, -4.0F, -2.5F, 0.5F, 3.0F, 3.0F, OUT)
                .texOffs(0, 43).addBox(-0.5F, 0.0F, 7.0F, 1.0F, 2.0F, 1.0F)
                .texOffs(8, 43).addBox(-0.5F, 2.0F, 7.0F, 1.0F, 1.0F, 1.0F)
                .texOffs(0, 47).addBox(-1.75F, -3.75F, 3.0F, 3.5F, 3.5F, 1.0F, IN)
                .texOffs(9, 47).addBox(-1.75F, -3.75F, 4.0F, 3.5F, 3.5F, 1.0F, IN), PartPose.ZERO);

        // The grip pivots one pixel below and one pixel behind the origin and is tilted 0.35 rad
        // about X to cant it.
        root.addOrReplaceChild("grip", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                .texOffs(54, 12).addBox(-1.0F, 1.0F, -2.0F, 2.0F, 5.0F, 2.0F)
                .texOffs(18, 47).addBox(-1.25F, 2.0F, -2.25F, 2.5F, 1.0F, 2.5F)
                .texOffs(28, 47).addBox(-1.25F, 4.0F, -2.25F, 2.5F, 1.0F, 2.5F),
                PartPose.offsetAndRotation(0.0F, -1.0F, 1.0F, 0.35F, 0.0F, 0.0F));

        // The pivot at z = -3 lines up with the body's front face, and the tubes run forward from
        // it, so xRot swings them about the breach.
        root.addOrReplaceChild("barrels", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                // the two tubes
                .texOffs(0, 0).addBox(-2.0F, -3.0F, -10.0F, 2.0F, 2.0F, 10.0F)
                .texOffs(24, 0).addBox(0.0F, -3.0F, -10.0F, 2.0F, 2.0F, 10.0F)
                .texOffs(0, 12).addBox(-0.5F, -4.0F, -9.0F, 1.0F, 1.0F, 9.0F, IN)
                .texOffs(42, 22).addBox(-2.5F, -3.5F, -9.0F, 5.0F, 3.0F, 1.0F)
                .texOffs(0, 29).addBox(-2.5F, -3.5F, -4.0F, 5.0F, 3.0F, 1.0F)
                .texOffs(0, 22).addBox(-1.5F, -1.0F, -6.0F, 3.0F, 2.0F, 5.0F)
                .texOffs(24, 29).addBox(-0.5F, -5.0F, -9.5F, 1.0F, 1.0F, 1.0F)
                // Inset bands around the barrels.
                .texOffs(0, 36).addBox(-2.75F, -3.75F, -8.0F, 5.5F, 3.5F, 1.0F, IN)
                .texOffs(13, 36).addBox(-2.75F, -3.75F, -7.0F, 5.5F, 3.5F, 1.0F, IN)
                .texOffs(26, 36).addBox(-2.75F, -3.75F, -3.0F, 5.5F, 3.5F, 1.0F, IN)
                .texOffs(12, 43).addBox(-0.5F, -1.0F, -10.0F, 1.0F, 2.0F, 1.0F), PartPose.offset(0.0F, -1.0F, -3.0F));

        // A single shell, drawn on demand in drawAll.
        root.addOrReplaceChild("shell", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                .texOffs(24, 22).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 3.0F),
                PartPose.ZERO);

        // The 64x64 here must match the sprite sheet, or every texOffs above samples the wrong
        // texels.
        net.minecraft.client.model.geom.ModelPart built =
                net.minecraft.client.model.geom.builders.LayerDefinition.create(mesh, 64, 64).bakeRoot();
        body = built.getChild("body");
        grip = built.getChild("grip");
        barrels = built.getChild("barrels");
        shell = built.getChild("shell");
    }

    /** {@code open}: barrel rotation in radians. {@code load}/{@code eject}: 0..1 progress of the shell
     *  animations; values outside that range draw no shells. {@code a}: alpha. {@code glow}: draw the
     *  emissive layer. */
    public static void render(PoseStack pose, MultiBufferSource buffers, int light,
                              float open, float load, float eject, float a, boolean glow) {
        bake();
        // Set on every call because the part is shared; omitting it would reuse the previous
        // caller's angle.
        barrels.xRot = open;

        // Alpha goes into the top byte over white RGB; for example a = 0.5 gives 127, so the
        // colour is 0x7FFFFFFF.
        int col = net.minecraft.util.Mth.clamp((int) (a * 255), 0, 255) << 24 | 0xFFFFFF;
        // Cutout when fully opaque, translucent while fading.
        net.minecraft.client.renderer.RenderType base = a >= 0.999F
                ? net.minecraft.client.renderer.RenderType.entityCutoutNoCull(TEXTURE)
                : net.minecraft.client.renderer.RenderType.entityTranslucent(TEXTURE);
        drawAll(pose, buffers.getBuffer(base), light, col, load, eject);
        // Emissive layer: the same parts again, full-bright, skipped during a shadow pass.
        if (glow && !com.melmelix.client.ShaderCompat.shadowPass()) {
            int ga = net.minecraft.util.Mth.clamp((int) (a * 255), 0, 255) << 24 | 0xFFFFFF;
            // The eyes type with FULL_BRIGHT makes the glow texture ignore world light;
            // ZarathosTex.cur picks which glow texture is bound.
            drawAll(pose, buffers.getBuffer(
                            net.minecraft.client.renderer.RenderType.eyes(
                                    com.melmelix.rider.zarathos.client.ZarathosTex.cur(GLOW))),
                    net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, ga, load, eject);
        }
    }

    private static void drawAll(PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer vc, int light, int col,
                                float load, float eject) {
        body.render(pose, vc, light, OverlayTexture.NO_OVERLAY, col);
        grip.render(pose, vc, light, OverlayTexture.NO_OVERLAY, col);
        barrels.render(pose, vc, light, OverlayTexture.NO_OVERLAY, col);
        // Shells move in the barrels' frame: one per tube sliding in while loading, flying out while ejecting.
        if (load >= 0 && load <= 1 || eject >= 0 && eject <= 1) {
            pose.pushPose();
            // Applying the barrels' pivot and xRot here makes the shells hinge with the open
            // barrels.
            barrels.translateAndRotate(pose);
            if (load >= 0 && load <= 1) {
                // mb runs from 1 to 0 as loading proceeds; squaring it eases the y offset. At load
                // = 0 the shell sits at y = -6/16 and z = 5/16, and at load = 1 it reaches y =
                // BORE_Y/16 = -2/16 and z = -3/16.
                float mb = 1 - load;
                // Two passes, side = -1 and +1, put one shell at x = ±1 pixel, the centres of the
                // two tubes.
                for (int side = -1; side <= 1; side += 2) {
                    pose.pushPose();
                    pose.translate(side * (1 / 16F),
                            (BORE_Y - 4.0F * mb * mb) / 16F,
                            (-3.0F * load + 5.0F * mb) / 16F);
                    shell.render(pose, vc, light, OverlayTexture.NO_OVERLAY, col);
                    pose.popPose();
                }
            }
            if (eject >= 0 && eject <= 1) {
                for (int side = -1; side <= 1; side += 2) {
                    pose.pushPose();
                    // Each shell drifts outward and rearward while y follows a parabola. At eject
                    // = 0 the offsets are x ±1, y -2, z -1 pixels; at 0.5 they are ±2, -4, 6.5; at
                    // 1 they are ±3, -1, 13.
                    pose.translate(side * (1.0F + 2.0F * eject) / 16F,
                            (-2.0F - 9.0F * eject + 10.0F * eject * eject) / 16F,
                            (-1.0F + 14.0F * eject) / 16F);
                    // Spin grows to 9 rad at eject = 1, with the sign of side so the two shells
                    // turn in opposite directions.
                    pose.mulPose(Axis.XP.rotation(eject * 9.0F * side));
                    shell.render(pose, vc, light, OverlayTexture.NO_OVERLAY, col);
                    pose.popPose();
                }
            }
            // Pops the barrel transform pushed above, so the caller's pose stack comes back
            // unchanged.
            pose.popPose();
        }
    }
}
