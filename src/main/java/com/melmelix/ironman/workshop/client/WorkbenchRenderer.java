/*
 * Renders a workbench block entity's progress from the block entity's stage, count, ignition and
 * forging values. render skips benches with no level or a non-workbench block state, and yields
 * entirely to the bench overlay when that overlay draws. Otherwise it layers the belt overlay and
 * then either hands off to suit or draws the staged reactor build, gating each part on stage and
 * count. ring and shade build the segmented rings, and glow adds emissive layers scaled by a
 * strength k derived from ignition. The only mutable state is the cached core stack; the render
 * bounds and off-screen flag widen while a piece is flying.
 */
package com.melmelix.ironman.workshop.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.accelerator.AcceleratorRegistry;
import com.melmelix.ironman.bench.client.BenchDraw;
import com.melmelix.ironman.workshop.MakeshiftWorkbenchBlock;
import com.melmelix.ironman.workshop.MakeshiftWorkbenchBlockEntity;
import com.melmelix.ironman.workshop.SuitGantryBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * Draws the build on the workbench stage by stage: housing ring, palladium ring
 * with its wraps, the spinning cyclotron with canisters, the clean core on an
 * advanced bench and the ignition glow. In suit mode it draws the forged suit
 * piece, or the piece flying from the bench to its gantry.
 */
public class WorkbenchRenderer implements BlockEntityRenderer<MakeshiftWorkbenchBlockEntity> {

    /**
     * Plain texture used as a flat colour source for the solid boxes and for the emissive disc and
     * ring in glow.
     */
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");
    /**
     * Halo texture, drawn only when LowPerf is off.
     */
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    /**
     * Colours are packed 0xRRGGBB; FxDraw.rgba turns them into float RGBA, and shade derives the
     * darker alternate for ring segments.
     */
    private static final int IRON = 0xA9ADB2;
    private static final int IRON_DARK = 0x6E7378;
    private static final int PALLADIUM = 0xDDE2E8;
    private static final int COPPER = 0xC8693A;
    private static final int CYCLOTRON = 0x2E3136;
    private static final int CYCLOTRON_RIM = 0x8A6A2E;
    private static final int CANISTER = 0x7FA3B8;
    private static final int CONVERTER = 0xC79A3A;
    private static final int TITANIUM = 0x7E8794;
    private static final int TITANIUM_DARK = 0x4C535D;
    private static final int TITANIUM_RING = 0xA7B0BC;

    /**
     * Clean core stack, created on the first frame that needs it and reused by this renderer
     * instance afterwards.
     */
    private ItemStack core;

    /**
     * Sizes are in block units, measured from the bench-top centre; SEGMENTS is the full segment
     * count of both the housing and the inner ring.
     */
    private static final float HOUSING_R = 0.19f;
    private static final float WALL = 0.035f;
    private static final float HOUSING_H = 0.085f;
    private static final float RING_R = 0.125f;
    private static final float RING_T = 0.03f;
    private static final int SEGMENTS = 16;

    public WorkbenchRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            MakeshiftWorkbenchBlockEntity be,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        // getGameTime and the FACING lookup below need a level and a workbench block state, so
        // anything else draws nothing.
        if (be.getLevel() == null || !(be.getBlockState().getBlock() instanceof MakeshiftWorkbenchBlock)) {
            return;
        }
        // When the bench overlay draws, it replaces everything else here.
        if (BenchDraw.render(be, partialTick, pose, buffers,
                light)) {
            return;
        }
        // The belt overlay draws in addition to what follows and does not end rendering.
        com.melmelix.quantum.belt.client.BenchDraw.render(be, partialTick, pose, buffers, light);
        // Suit mode, or a piece still in flight (flyPiece not negative), replaces the reactor
        // build.
        if (be.suitMode() || be.flyPiece() >= 0) {
            suit(be, partialTick, pose, buffers, light);
            return;
        }
        int stage = be.stage();
        int count = be.count();
        // Nothing has been built yet.
        if (stage == 0 && count == 0) {
            return;
        }

        long time = be.getLevel().getGameTime();
        // Continuous tick time including the partial tick, which drives spin, flicker and pulse.
        float t = time + partialTick;
        float ignition = be.ignition(time, partialTick);
        Direction facing = be.getBlockState().getValue(MakeshiftWorkbenchBlock.FACING);

        pose.pushPose();
        // Origin moves to the top centre of the block and is turned so local axes follow the
        // bench's FACING.
        pose.translate(0.5, 1.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));

        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(WHITE));
        // From stage 4 the housing and the inner ring both move to the centre and stack.
        boolean seated = stage >= 4;
        boolean advanced = be.advanced();

        // Housing segments appear by count during stage 0.
        int housingSegs = stage == 0 ? Math.round(SEGMENTS * count / 10f) : SEGMENTS;
        // Count 5 in stage 0 gives round(16*5/10) = 8 of 16 segments; from stage 1 all 16 show.
        // Until seated, the housing sits 0.2 toward local -x.
        pose.pushPose();
        pose.translate(seated ? 0f : -0.2f, 0f, 0f);
        // Base plate under the housing appears from stage 1.
        if (stage >= 1) {
            FxDraw.box(vc, pose.last(),
                    -0.155f, 0f, -0.155f, 0.155f, 0.012f, 0.155f,
                    FxDraw.rgba(advanced ? TITANIUM_DARK : IRON_DARK, 1f), light, OverlayTexture.NO_OVERLAY);
        }
        ring(vc, pose, HOUSING_R, WALL, 0f, HOUSING_H, housingSegs, SEGMENTS, advanced ? TITANIUM : IRON, light);
        // Converter block with a copper terminal beside the housing, from stage 7 and only on the
        // makeshift bench.
        if (stage >= 7 && !advanced) {
            FxDraw.box(vc, pose.last(),
                    -0.045f, 0f, -0.240f, 0.045f, 0.055f, -0.188f,
                    FxDraw.rgba(CONVERTER, 1f), light, OverlayTexture.NO_OVERLAY);
            FxDraw.box(vc, pose.last(),
                    -0.02f, 0.055f, -0.225f, 0.02f, 0.07f, -0.200f,
                    FxDraw.rgba(COPPER, 1f), light, OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();

        // Inner ring builds up in stage 1, its wraps in stage 2; seated into the housing from stage 4.
        if (stage >= 1) {
            // Count 4 in stage 1 gives round(16*4/8) = 8 segments. Wraps show count in stage 2,
            // none before, and all 10 afterwards.
            int ringSegs = stage == 1 ? Math.round(SEGMENTS * count / 8f) : SEGMENTS;
            int wraps = stage < 2 ? 0 : (stage == 2 ? count : 10);
            pose.pushPose();
            // Until seated, the ring lies to the side at +0.22 x and +0.05 z; seated, it is lifted
            // 0.015 inside the housing.
            pose.translate(seated ? 0f : 0.22f, seated ? 0.015f : 0f, seated ? 0f : 0.05f);
            ring(vc, pose, RING_R, RING_T, 0f, 0.04f, ringSegs, SEGMENTS,
                    advanced ? TITANIUM_RING : PALLADIUM, light);
            for (int i = 0; i < wraps; i++) {
                pose.pushPose();
                // Ten wraps at 36° steps close the circle; the 18° offset places them between ring
                // segments.
                pose.mulPose(Axis.YP.rotationDegrees(i * 36f + 18f));
                FxDraw.box(vc, pose.last(),
                        -0.018f, -0.006f, 0.087f, 0.018f, 0.048f, 0.133f,
                        FxDraw.rgba(i % 2 == 0 ? COPPER : 0xB05A30, 1f),
                        light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
            pose.popPose();
        }

        // Cyclotron, spinning up with ignition, and its canisters.
        if (stage >= 5) {
            pose.pushPose();
            float e = ignition * 80f;
            // While charging, spin = 12*e²/80 with e = 80*ignition; at ignition 0.5, e = 40 gives
            // 240°. At full charge it turns at 24° per tick from game time.
            float spin = ignition <= 0f ? 0f : (ignition < 1f ? 12f * e * e / 80f : t * 24f);
            // Wrapping at 360 keeps the angle small as t grows.
            pose.mulPose(Axis.YP.rotationDegrees(spin % 360f));
            ring(vc, pose, 0.060f, 0.020f, 0.012f, 0.070f, 8, 8, CYCLOTRON_RIM, light);
            FxDraw.box(vc, pose.last(),
                    -0.04f, 0.012f, -0.04f, 0.04f, 0.060f, 0.04f,
                    FxDraw.rgba(CYCLOTRON, 1f), light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
            // Canisters show count in stage 5 and all 3 afterwards, spaced 120° apart and offset
            // 60°.
            int cans = stage == 5 ? count : 3;
            for (int i = 0; i < cans; i++) {
                pose.pushPose();
                pose.mulPose(Axis.YP.rotationDegrees(i * 120f + 60f));
                FxDraw.box(vc, pose.last(),
                        -0.012f, 0.012f, 0.072f, 0.012f, 0.075f, 0.092f,
                        FxDraw.rgba(CANISTER, 1f), light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }

        // The clean core lies in the housing of an advanced bench.
        if (advanced && stage >= 8) {
            if (core == null) {
                core = new ItemStack(AcceleratorRegistry.CLEAN_CORE.get());
            }
            pose.pushPose();
            pose.translate(0f, 0.085f, 0f);
            // The item is tipped flat to lie in the housing.
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            pose.scale(0.17f, 0.17f, 0.17f);
            Minecraft.getInstance().getItemRenderer().renderStatic(core, ItemDisplayContext.FIXED,
                    light, OverlayTexture.NO_OVERLAY, pose, buffers, be.getLevel(),
                    (int) be.getBlockPos().asLong());
            pose.popPose();
        }

        // Ignition bloom, rising with the charge.
        if (ignition > 0f) {
            float k;
            if (advanced && ignition < 1f) {
                // Smooth ramp on the advanced bench.
                k = ignition * ignition * (3f - 2f * ignition);
            } else if (ignition < 1f) {
                // On the makeshift bench, below 0.6 the glow is dim and flickers with two sines;
                // 0.6 to 0.72 dips to 0.05; then it rises linearly, so 0.86 gives 0.14/0.28 = 0.5.
                float flick = Mth.sin(t * 2.7f) * Mth.sin(t * 1.3f + 1f);
                k = ignition < 0.6f
                        ? 0.15f * ignition + 0.25f * Math.max(0f, flick) * ignition
                        : (ignition < 0.72f ? 0.05f : (ignition - 0.72f) / 0.28f);
            } else {
                // Fully charged, k pulses between 0.76 and 1.0, or holds at 1 under LowPerf.
                k = LowPerf.on() ? 1f : 0.88f + 0.12f * Mth.sin(t * 0.25f);
            }
            glow(pose, buffers, k, t, advanced);
        }

        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(MakeshiftWorkbenchBlockEntity be) {
        // A flying piece can travel far from the bench, so it must draw while the bench is off
        // screen.
        return be.flyPiece() >= 0;
    }

    @Override
    public AABB getRenderBoundingBox(MakeshiftWorkbenchBlockEntity be) {
        // Inflated 12 blocks while a piece flies to cover the arc to the gantry, 1 when idle, and
        // 2.5 otherwise.
        return new AABB(be.getBlockPos())
                .inflate(be.flyPiece() >= 0 ? 12 : (be.craft().idle() ? 1 : 2.5));
    }

    /**
     * Scan-drawn suit over the makeshift bench, and the hand-off fly: the
     * piece itself travels the arc between bench and gantry, growing from
     * frame scale to hangar scale on the way.
     */
    private static void suit(MakeshiftWorkbenchBlockEntity be, float partialTick, PoseStack pose,
                             MultiBufferSource buffers, int light) {
        long time = be.getLevel().getGameTime();
        int fly = be.flyPiece();

        if (fly >= 0) {
            // Flight progress over 25 ticks, clamped to 0..1 and then smoothstepped into e.
            float p = Mth.clamp((time - be.flyStart() + partialTick)
                    / 25f, 0f, 1f);
            float e = p * p * (3f - 2f * p);
            BlockPos to = be.flyTo();
            BlockState g = be.getLevel().getBlockState(to);
            // If the target is no longer a gantry, the yaw falls back to 0.
            float gantryYaw = g.getBlock() instanceof SuitGantryBlock
                    ? g.getValue(SuitGantryBlock.FACING).toYRot() : 0f;
            // Bench scale is inversely proportional to the piece's size; a size of 32 gives
            // 0.17*64/32 = 0.34, and flight blends it toward the fixed hangar scale.
            float benchScale = 0.17f * 64f / SuitShapes.size(fly);
            float hangScale = 0.9375f;
            float scale = Mth.lerp(e, benchScale, hangScale);
            double fx = 0.5, fy = 1.1, fz = 0.5;                        // body centre above bench
            // Target coordinates are relative to the bench, because the pose stack is still at the
            // bench block origin.
            double tx = to.getX() - be.getBlockPos().getX() + 0.5;      // body centre above gantry
            double ty = to.getY() - be.getBlockPos().getY() + 0.13f
                    + SuitShapes.heightAboveFeet(fly) * hangScale;
            double tz = to.getZ() - be.getBlockPos().getZ() + 0.5 - 0.08f;
            pose.pushPose();
            pose.translate(Mth.lerp(e, fx, tx),
                    Mth.lerp(e, fy, ty) + Math.sin(p * Math.PI) * 1.2,   // the arc
                    Mth.lerp(e, fz, tz));
            // Yaw blends from 0 to the gantry's facing turned 180°, and pitch from 90° (lying on
            // the bench) to upright.
            pose.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(e, 0f, gantryYaw + 180f)));
            pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(e, 90f, 0f)));
            pose.scale(scale, scale, scale);
            SuitShapes.piece(pose, buffers, fly, 1f, 0f, 0f, light);
            pose.popPose();
            return;
        }

        // Nothing is drawn until forging has begun or materials are present.
        float forged = be.forging(time, partialTick);
        if (forged <= 0f && be.suitMaterials() <= 0f) {
            return;
        }
        int piece = be.suitPiece();
        // The piece grows in depth as forging progresses, eased.
        float eased = forged * forged * (3f - 2f * forged);
        // Forged 0.5 eases to 0.5, giving depth 0.06 + 0.94*0.5 = 0.53.
        float depth = Mth.lerp(eased, 0.06f, 1f);
        float s = 0.17f * 64f / SuitShapes.size(piece);
        Direction facing = be.getBlockState().getValue(MakeshiftWorkbenchBlock.FACING);

        pose.pushPose();
        pose.translate(0.5, 1.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        pose.scale(s, s, s);
        // The piece shifts back along its local z in proportion to depth, in scaled units.
        pose.translate(0.0, 0.0, -(depth * 5.0) / 16.0);
        // During forging, block light is raised to at least round(12*(1-forged)), so forged 0.25
        // gives at least 9; sky light is kept.
        int lit = forged > 0f && forged < 1f
                ? LightTexture.pack(Math.max(
                LightTexture.block(light),
                Math.round(12 * (1f - forged))), LightTexture.sky(light))
                : light;
        SuitShapes.piece(pose, buffers, piece, depth, 0f, 0f, lit);
        pose.popPose();
    }

    /** Ring of boxes, alternating shade per segment; draws the first {@code segs} of {@code total}. */
    private static void ring(
            VertexConsumer vc, PoseStack pose,
            float r, float w, float y0, float y1,
            int segs, int total, int rgb, int light
    ) {
        // Half the chord of one segment, plus 8% so neighbours overlap; r 0.19 over 16 segments
        // gives 0.19*0.195*1.08 ≈ 0.040.
        float half = r * Mth.sin(Mth.PI / total) * 1.08f;
        float[] c = FxDraw.rgba(rgb, 1f);
        float[] dark = FxDraw.rgba(shade(rgb), 1f);
        for (int i = 0; i < segs; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(i * 360f / total));
            // Each box spans from the inner radius r-w out to r along +z, then is rotated into
            // place.
            FxDraw.box(vc, pose.last(),
                    -half, y0, r - w, half, y1, r,
                    i % 2 == 0 ? c : dark, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    /**
     * Each channel is scaled to 7/8 with integer division, so 0xA9 (169) becomes 147 (0x93).
     */
    private static int shade(int rgb) {
        int r = ((rgb >> 16) & 255) * 7 / 8;
        int g = ((rgb >> 8) & 255) * 7 / 8;
        int b = (rgb & 255) * 7 / 8;
        return (r << 16) | (g << 8) | b;
    }

    /** Emissive glow over the bench; skipped during a shader shadow pass. */
    private static void glow(PoseStack pose, MultiBufferSource buffers, float k, float t, boolean advanced) {
        // Emissive layers are skipped in the shadow pass.
        if (ShaderCompat.shadowPass()) {
            return;
        }
        k = Mth.clamp(k, 0f, 1f);
        pose.pushPose();
        pose.translate(0f, 0.075f, 0f);
        // The discs, ring and halo quad are rotated to lie flat just above the housing.
        pose.mulPose(Axis.XP.rotationDegrees(-90f));
        // Colours are premultiplied by k, so with the eyes render type's additive blending a small
        // k fades the glow out rather than darkening it.
        VertexConsumer g = buffers.getBuffer(RenderType.eyes(WHITE));
        // The inner disc is drawn only on the makeshift bench.
        if (!advanced) {
            FxDraw.disc(g, pose.last(), 0.055f, 16,
                    new float[]{0.75f * k, 0.95f * k, 1f * k, 1f}, 0x00F000F0);
        }
        FxDraw.ring(g, pose.last(), 0.091f, 0.129f, 32, 1f, 0f,
                new float[]{0.25f * k, 0.70f * k, 1f * k, 1f},
                new float[]{0.15f * k, 0.50f * k, 0.95f * k, 1f}, 0x00F000F0);
        if (!LowPerf.on()) {
            VertexConsumer h = buffers.getBuffer(RenderType.eyes(GLOW));
            // The halo is pushed slightly off the ring plane so the two do not z-fight.
            pose.translate(0f, 0f, 0.01f);
            float[] halo = advanced
                    ? new float[]{0.35f * k, 0.7f * k, 1f * k, 1f}
                    : new float[]{0.2f * k, 0.55f * k, 1f * k, 1f};
            FxDraw.quad(h, pose.last(), advanced ? 0.42f : 0.36f, halo, 0x00F000F0);
        }
        pose.popPose();
    }
}
