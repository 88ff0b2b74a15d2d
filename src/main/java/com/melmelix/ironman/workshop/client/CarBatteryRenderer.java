/*
 * Draws two jumper cables from the battery's terminals to one end point: the top centre of the
 * clamped bench if there is one, otherwise the main hand of the holding player, otherwise nothing.
 * All points are relative to the battery block's lower corner, where the block entity pose starts.
 * Each cable is ten thin boxes along a sagging curve, finished with a small clamp box at the end.
 */
package com.melmelix.ironman.workshop.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.ironman.workshop.CarBatteryBlock;
import com.melmelix.ironman.workshop.CarBatteryBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The car battery's jumper cables: red and black, sagging from the terminals to the hand of the
 * player who holds them, or to the workbench they are clamped to.
 */
public class CarBatteryRenderer implements BlockEntityRenderer<CarBatteryBlockEntity> {
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final int RED = 0xB82828;
    private static final int BLACK = 0x222226;

    public CarBatteryRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public boolean shouldRenderOffScreen(CarBatteryBlockEntity be) {
        // The cables reach well past the battery's own block.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(CarBatteryBlockEntity be) {
        // The culling box reaches REACH plus two blocks around the battery, so a cable stretched
        // that far is still drawn.
        return new AABB(be.getBlockPos()).inflate(CarBatteryBlockEntity.REACH + 2);
    }

    @Override
    public void render(CarBatteryBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Without this check a state lacking FACING would make getValue below throw.
        if (be.getLevel() == null || !(be.getBlockState().getBlock() instanceof CarBatteryBlock)) return;
        BlockPos pos = be.getBlockPos();
        Vec3 end;
        // A clamp wins over a holder.
        if (be.clamped() != null) {
            // Clamped: onto the top of the bench.
            end = Vec3.atLowerCornerOf(be.clamped().subtract(pos)).add(0.5, 1.0, 0.5);
        } else if (be.holder() != null && be.getLevel().getPlayerByUUID(be.holder()) instanceof Player p) {
            // The hand is found in world coordinates, so the block corner is subtracted to bring
            // it into block space.
            end = hand(p, partialTick).subtract(Vec3.atLowerCornerOf(pos));
        } else {
            return;
        }
        Direction facing = be.getBlockState().getValue(CarBatteryBlock.FACING);
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(WHITE));
        // The two ends are spread 0.12 apart along x, the same for every facing.
        Vec3 side = new Vec3(0.06, 0, 0);
        cable(vc, pose, terminal(facing, 0.28125F, 0.71875F, 0.4375F), end.subtract(side), RED, light);
        cable(vc, pose, terminal(facing, 0.71875F, 0.71875F, 0.4375F), end.add(side), BLACK, light);
    }

    /** Where the holder's main hand is, roughly: at the side, a little below the shoulder. */
    private static Vec3 hand(Player p, float partial) {
        // Body yaw, interpolated for the partial tick and turned to radians.
        float yaw = Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
        // s flips the sideways offset to the main arm's side.
        double s = p.getMainArm() == HumanoidArm.RIGHT ? -1 : 1;
        Vec3 at = p.getPosition(partial);
        // Sideways 0.35 and forward 0.3 in the body's frame, at 55% of the box height; at yaw 0
        // with a right main arm the offset is (-0.35, 0.55 h, 0.3).
        return at.add(Mth.cos(yaw) * 0.35 * s - Mth.sin(yaw) * 0.3, p.getBbHeight() * 0.55,
                Mth.sin(yaw) * 0.35 * s + Mth.cos(yaw) * 0.3);
    }

    /** A point of the battery model turned to the battery's facing. */
    private static Vec3 terminal(Direction facing, float x, float y, float z) {
        // The point is centred, turned in quarter turns about the block centre, then moved back.
        // EAST turns (0.28125, 0.4375) into (0.5625, 0.28125); NORTH and any other facing leave it
        // as given.
        double cx = x - 0.5, cz = z - 0.5;
        double rx, rz;
        switch (facing) {
            case EAST -> { rx = -cz; rz = cx; }
            case SOUTH -> { rx = -cx; rz = -cz; }
            case WEST -> { rx = cz; rz = -cx; }
            default -> { rx = cx; rz = cz; }
        }
        return new Vec3(rx + 0.5, y, rz + 0.5);
    }

    /** One sagging cable from a to b, with a clamp at b. */
    private static void cable(VertexConsumer vc, PoseStack pose, Vec3 a, Vec3 b, int colour, int light) {
        double len = a.distanceTo(b);
        // Sag grows 0.1 per block of length and stops at 0.5: a 2-block cable sags 0.3.
        double sag = Math.min(0.5, 0.1 + len * 0.1);
        float[] c = FxDraw.rgba(colour, 1F);
        Vec3 prev = a;
        int n = 10;
        for (int i = 1; i <= n; i++) {
            double s = (double) i / n;
            // 4 s (1 - s) is zero at both ends and 1 at the middle, so the midpoint drops by
            // exactly sag.
            Vec3 next = a.lerp(b, s).add(0.0, -sag * 4.0 * s * (1.0 - s), 0.0);
            segment(vc, pose, prev, next, c, light);
            prev = next;
        }
        pose.pushPose();
        pose.translate(b.x, b.y, b.z);
        FxDraw.box(vc, pose.last(), -0.035F, -0.03F, -0.03F, 0.035F, 0.04F, 0.03F, c, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /** A thin box from a to b. */
    private static void segment(VertexConsumer vc, PoseStack pose, Vec3 a, Vec3 b, float[] c, int light) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // A near-zero segment has no usable direction for atan2, so it is skipped.
        if (len < 1e-4) return;
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        pose.pushPose();
        pose.translate(a.x, a.y, a.z);
        // Yaw then pitch turn local +z onto d; the box runs from -0.01 to len + 0.01 so
        // neighbouring segments overlap without gaps.
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(d.x, d.z)));
        pose.mulPose(Axis.XP.rotation(-(float) Math.atan2(d.y, flat)));
        FxDraw.box(vc, pose.last(), -0.0225F, -0.0225F, -0.01F, 0.0225F, 0.0225F, (float) len + 0.01F,
                c, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
