package com.melmelix.helicarrier.interior.client;

import com.melmelix.cast.CastRole;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.helicarrier.interior.CryoChamber;
import com.melmelix.helicarrier.interior.CryoChamberBlock;
import com.melmelix.helicarrier.interior.HubFixtureBlockEntity;
import com.melmelix.story.ChapterProgress;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The hub's cryo chamber: an octagonal glass tank between two steel collars, hung from three rods.
 *
 * When the story flag is set (and the chamber is not the spare), a rigidly posed super soldier stands
 * frozen inside behind a sheet of ice. The status light shows red for the spare, cyan when frozen and
 * amber otherwise.
 */
public class CryoChamberRenderer implements BlockEntityRenderer<HubFixtureBlockEntity> {
    private static final int STEEL = 0x9AA4AE;
    private static final int STEEL_DARK = 0x4A525C;
    private static final int ICE = 0xC8E8FF;
    private static final int CYAN = 0x38D8FF;
    private static final int AMBER = 0xFFB347;
    private static final int SEALED = 0xFF4A4A;
    private static final float R = 0.6f;       // glass shell radius
    private static final float Y0 = 1.0f;      // collar base
    private static final float COLLAR = 0.24f; // collar thickness
    private static final float Y1 = 4.0f;      // top of the shell

    private final PlayerModel<AbstractClientPlayer> soldier;
    private final ModelPart[] limbs;
    /** Skin of the frozen soldier. */
    private final ResourceLocation skin = CastRole.SUPER_SOLDIER.texture(0);

    public CryoChamberRenderer(BlockEntityRendererProvider.Context context) {
        // Built from the standard player layer without slim arms.
        this.soldier = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        // The limbs reset by poseFrozen() on every frame.
        this.limbs = new ModelPart[]{soldier.head, soldier.body, soldier.rightArm,
                soldier.leftArm, soldier.rightLeg, soldier.leftLeg};
    }

    @Override
    public int getViewDistance() {
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox(HubFixtureBlockEntity be) {
        // Covers the block plus four blocks up for the shell and rods, with 0.4 added on all sides
        // so parts outside the block are not culled.
        return new AABB(be.getBlockPos()).expandTowards(0, 4.0, 0).inflate(0.4);
    }

    /** Octagon corner i at radius r, rotated by half a facet. */
    private static float ox(int i, float r) {
        // Starting half a facet (22.5 degrees) in puts a flat face on each axis instead of a
        // corner.
        return Mth.cos(0.78539816f / 2 + i * (float) Math.PI / 4) * r;
    }

    private static float oz(int i, float r) {
        return Mth.sin(0.78539816f / 2 + i * (float) Math.PI / 4) * r;
    }

    /** Octagonal ring of panels with outward normals; alpha runs from a0 at y0 to a1 at y1. */
    private static void band(VertexConsumer vc, PoseStack.Pose pose, float r,
                             float y0, float y1, int rgb, float a0, float a1, int light) {
        float cr = ((rgb >> 16) & 255) / 255f, cg = ((rgb >> 8) & 255) / 255f, cb = (rgb & 255) / 255f;
        for (int i = 0; i < 8; i++) {
            float x0 = ox(i, r), z0 = oz(i, r), x1 = ox(i + 1, r), z1 = oz(i + 1, r);
            // The normal points at the middle of facet i, halfway between corners i and i+1.
            float nx = Mth.cos(0.78539816f / 2 + (i + 0.5f) * (float) Math.PI / 4);
            float nz = Mth.sin(0.78539816f / 2 + (i + 0.5f) * (float) Math.PI / 4);
            vc.addVertex(pose.pose(), x0, y0, z0).setColor(cr, cg, cb, a0).setUv(0, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, 0, nz);
            vc.addVertex(pose.pose(), x0, y1, z0).setColor(cr, cg, cb, a1).setUv(0, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, 0, nz);
            vc.addVertex(pose.pose(), x1, y1, z1).setColor(cr, cg, cb, a1).setUv(1, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, 0, nz);
            vc.addVertex(pose.pose(), x1, y0, z1).setColor(cr, cg, cb, a0).setUv(1, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, 0, nz);
        }
    }

    /** Flat octagonal cap at height y, as a triangle fan around the centre. */
    private static void lid(VertexConsumer vc, PoseStack.Pose pose, float r, float y,
                            int rgb, float a, int light) {
        for (int i = 0; i < 8; i++) {
            // The vertices go centre, corner i+1, corner i, which sets which way the face points.
            HoloDraw.tri(vc, pose, 0, y, 0, ox(i + 1, r), y, oz(i + 1, r), ox(i, r), y, oz(i, r),
                    rgb, a, light);
        }
    }

    @Override
    public void render(HubFixtureBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Guards against a block entity on a different block, since the renderer is typed to the
        // shared hub fixture.
        if (be.getLevel() == null || !(be.getBlockState().getBlock() instanceof CryoChamberBlock)) return;
        boolean shadow = ShaderCompat.shadowPass();
        boolean low = LowPerf.on();
        boolean spare = CryoChamber.spare(be.getLevel(), be.getBlockPos());
        // The soldier is shown only in a non-spare chamber, once the client's story flag is set.
        boolean frozen = !spare && (ChapterProgress.clientFlags & 0x4000000000L) != 0L;
        // Animation clock for the mist; held still in low-performance mode.
        float t = low ? 0 : (be.getLevel().getGameTime() % 24000) + partial;
        Direction facing = be.getBlockState().getValue(CryoChamberBlock.FACING);
        int lit = LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos().above(1));

        pose.pushPose();
        // Centres on the block, then turns with FACING so the status light is on the facing side.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        PoseStack.Pose p = pose.last();

        // ---- steel collars at the base and top of the shell -----------------------------------------
        VertexConsumer solid = buffers.getBuffer(HoloDraw.solid());
        band(solid, p, 0.66f, Y0, Y0 + COLLAR, STEEL, 1.0f, 1.0f, lit);
        lid(solid, p, 0.66f, Y0 + COLLAR, STEEL_DARK, 1.0f, lit);
        band(solid, p, 0.66f, Y1 - 0.24f, Y1, STEEL, 1.0f, 1.0f, lit);
        lid(solid, p, 0.66f, Y1, STEEL_DARK, 1.0f, lit);

        // ---- top cap, struts and hanger rods --------------------------------------------------------
        band(solid, p, 0.33f, Y1, Y1 + 0.12f, STEEL_DARK, 1.0f, 1.0f, lit);
        lid(solid, p, 0.33f, Y1 + 0.12f, STEEL, 1.0f, lit);
        for (int i = 0; i < 8; i++) {       // a dark strut at every corner
            float px = ox(i, 0.62f), pz = oz(i, 0.62f);
            HoloDraw.box(solid, p, px - 0.035f, Y0 + COLLAR, pz - 0.035f,
                    px + 0.035f, Y1 - 0.24f, pz + 0.035f, STEEL_DARK, 1.0f, lit);
        }
        // Three rods rising from the top cap.
        for (int i = 0; i < 3; i++) {
            float a = i * (float) (2 * Math.PI) / 3 + 0.5f;
            float lx = Mth.cos(a) * 0.25f, lz = Mth.sin(a) * 0.25f;
            HoloDraw.box(solid, p, lx - 0.05f, Y1 + 0.12f, lz - 0.05f,
                    lx + 0.05f, Y1 + 0.95f, lz + 0.05f, STEEL, 1.0f, lit);
        }

        // ---- the frozen soldier ---------------------------------------------------------------------
        if (frozen) {
            pose.pushPose();
            // Sets the soldier's feet on the glowing floor, 0.26 above the collar base.
            pose.translate(0, Y0 + 0.26f, 0);
            pose.mulPose(Axis.YP.rotationDegrees(180));
            // Flips x and y, with the 180-degree turn, to match entity model space (y down),
            // scaled to 90%.
            pose.scale(-0.9f, -0.9f, 0.9f);
            // Shifts by the model's 1.5-block pivot height, plus a little more, so the feet meet
            // the floor.
            pose.translate(0, -1.501f, 0);
            poseFrozen();
            // Tinted a cold blue-white.
            VertexConsumer body = buffers.getBuffer(RenderType.entityCutoutNoCull(skin));
            // The ARGB tint is multiplied with the skin to give the cold blue-white look.
            soldier.renderToBuffer(pose, body, lit, OverlayTexture.NO_OVERLAY, 0xFFB4D4EE);
            pose.popPose();
        }

        // The shadow pass draws only solid geometry; the glow, glass and mist after this are
        // skipped.
        if (shadow) {
            pose.popPose();
            return;
        }

        // ---- glowing floor and status lights --------------------------------------------------------
        VertexConsumer cyan = buffers.getBuffer(HoloDraw.glow());
        lid(cyan, p, R - 0.06f, Y0 + 0.25f, CYAN, 0.35f, 0xF000F0);
        // Status light: red for the spare, cyan when frozen, amber otherwise.
        HoloDraw.box(cyan, p, -0.06f, Y0 + 0.08f, R + 0.055f, 0.06f, Y0 + 0.16f, R + 0.075f,
                spare ? SEALED : frozen ? CYAN : AMBER, 0.95f, 0xF000F0);
        // Light strip just under the top collar.
        HoloDraw.box(cyan, p, -0.25f, Y1 - 0.16f, R + 0.055f, 0.25f, Y1 - 0.12f, R + 0.075f,
                CYAN, 0.7f, 0xF000F0);

        // ---- glass shell ----------------------------------------------------------------------------
        // Ice block around the soldier; the spare's glass is frosted nearly opaque, otherwise it fades upward.
        VertexConsumer glass = buffers.getBuffer(HoloDraw.glass());
        if (frozen) HoloDraw.box(glass, p, -0.36f, Y0 + 0.26f, -0.24f, 0.36f, Y1 - 0.81f, 0.24f, ICE, 0.32f, lit);
        // Splits the shell at a fixed height so the lower band fades from 0.62 to 0.34 and the
        // upper from 0.34 to 0.20.
        float dy = 2.122f;
        if (spare) band(glass, p, R, Y0 + 0.24f, Y1 - 0.24f, ICE, 0.9f, 0.82f, lit);
        else {
            band(glass, p, R, Y0 + 0.24f, dy, ICE, 0.62f, 0.34f, lit);
            band(glass, p, R, dy, Y1 - 0.24f, ICE, 0.34f, 0.20f, lit);
        }

        // Mist: four puffs rising and swirling inside the tank, only when the camera is within 24 blocks.
        if (!low) {
            Vec3 center = be.getBlockPos().getCenter();
            // Squared distance against 24*24, which avoids a square root.
            if (center.distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()) < 24 * 24) {
                VertexConsumer vapor = buffers.getBuffer(HoloDraw.glow());
                for (int i = 0; i < 4; i++) {
                    // Each puff is offset by a quarter cycle, and one rise takes 80 ticks.
                    float rise = (t / 80 + i * 0.25f) % 1.0f;
                    float height = Y0 + 0.34f + rise * 2.2f;
                    float theta = i * 1.7f + t * 0.01f;
                    float sx = Mth.cos(theta) * 0.30f, sz = Mth.sin(theta) * 0.30f;
                    float s = 0.12f + 0.10f * rise;
                    HoloDraw.flat(vapor, p, sx - s, sz - s, sx + s, sz + s, height,
                            0xE8F8FF, 0.18f * Mth.sin(rise * (float) Math.PI), 0xF000F0);
                }
            }
        }

        pose.popPose();
    }

    private void poseFrozen() {
        PlayerModel<AbstractClientPlayer> m = soldier;
        m.young = false;
        m.crouching = false;
        m.riding = false;
        // The model is shared by every chamber, so each frame resets it before setting the fixed
        // pose.
        for (ModelPart part : limbs) part.resetPose();
        m.head.xRot = 0.14f;        // head tipped slightly forward
        m.rightArm.xRot = 0.06f;    // arms hang from the shoulder
        m.rightArm.zRot = 0.05f;
        m.leftArm.xRot = -0.04f;
        m.leftArm.zRot = -0.05f;
        m.rightLeg.xRot = 0;
        m.leftLeg.xRot = 0;
        // The outer layers copy their base parts so the hat, jacket, sleeves and pants stay in
        // line with the pose.
        m.hat.copyFrom(m.head);
        m.jacket.copyFrom(m.body);
        m.rightSleeve.copyFrom(m.rightArm);
        m.leftSleeve.copyFrom(m.leftArm);
        m.rightPants.copyFrom(m.rightLeg);
        m.leftPants.copyFrom(m.leftLeg);
    }
}
