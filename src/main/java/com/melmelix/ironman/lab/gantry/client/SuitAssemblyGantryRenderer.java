/*
 * Draws the gantry block entity each frame: the bench first, then the arm turned to the block's
 * facing about the block centre. The arm takes a scripted pose from the fabricator when one is
 * active, otherwise the cached idle sway. Shadow passes and distant gantries get the coarse far
 * meshes; near ones get the main meshes, detail parts and glow. The fabricator's own drawing runs
 * last, inside the same rotated pose.
 */
package com.melmelix.ironman.lab.gantry.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.bench.client.BenchDraw;
import com.melmelix.ironman.fab.client.FabGantryRender;
import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

/**
 * The articulated arm, posed each frame. Parts ride separate segments, and an
 * unscripted arm sways where it stands.
 */
public class SuitAssemblyGantryRenderer implements BlockEntityRenderer<SuitAssemblyGantryBlockEntity> {

    public SuitAssemblyGantryRenderer(BlockEntityRendererProvider.Context context) {}

    @Override public boolean shouldRenderOffScreen(SuitAssemblyGantryBlockEntity be) { return true; }

    /** The whole arm's reach, not the block's slot. */
    @Override public AABB getRenderBoundingBox(SuitAssemblyGantryBlockEntity be) {
        return GantryDesign.bounds(be.getBlockPos());
    }

    public int getViewDistance() { return 64; }

    @Override public void render(SuitAssemblyGantryBlockEntity be, float partialTick,
                                 PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // The level's game time drives the animation below, so nothing is drawn without a level.
        if (be.getLevel() == null) return;

        BenchDraw.render(be, partialTick, pose, buffers, light);

        // Detail parts and glow are drawn only outside shadow passes and when the block is near.
        boolean details = !ShaderCompat.shadowPass()
                && GantryDraw.near(be.getBlockPos());

        // Tick 100 with partial tick 0.25 gives t = 100.25; the idle sway is recomputed only when
        // t changes between calls.
        float t = be.getLevel().getGameTime() + partialTick;

        // The pose pushed here stays active through the fabricator drawing and is popped only
        // after it.
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-be.facing().toYRot()));

        // A fabricator cycle drives the arm explicitly; otherwise it sways idly.
        GantryModel.Pose scripted = FabGantryRender.armPose(be, partialTick);
        GantryMeshes.Sway sway = scripted != null
                ? GantryMeshes.posed(t, scripted) : GantryMeshes.sway(t);
        // This branch never draws the glow meshes.
        if (ShaderCompat.shadowPass() || GantryDraw.far(be.getBlockPos())) {
            GantryMeshes.finished(be.colour()).emitFar(
                    buffers.getBuffer(RenderType.entitySolid(GantryDraw.ATLAS)), pose.last(), sway, light);
        } else {
            GantryMeshes.finished(be.colour()).emit(
                    buffers.getBuffer(RenderType.entitySolid(GantryDraw.ATLAS)), pose.last(), sway, light,
                     details);
            if (details)
                GantryMeshes.finished(be.colour()).emitGlow(GantryDraw.glowBuffer(buffers), pose.last(), sway);
        }
        FabGantryRender.render(be, partialTick, pose, buffers, light, scripted);
        pose.popPose();
    }
}
