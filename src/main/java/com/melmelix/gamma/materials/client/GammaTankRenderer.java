/*
 * Draws a tank's optional tubing and, for a connected tank, a pipe assembly built from boxes that
 * all go into one solid buffer. render first checks that the level exists and the state is a
 * GammaTankBlock state, hands tubing to GammaHoseDraw, and stops there unless CONNECTED is set. It
 * then builds the riser, the flanges and collar, and the cross arm, sampling light from the block
 * each piece passes through. getRenderBoundingBox widens the box by the arm's reach and the hose
 * position so the assembly is not culled. Setup registers the renderer constructor on the client
 * mod bus.
 */
package com.melmelix.gamma.materials.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.gamma.materials.GammaMaterials;
import com.melmelix.gamma.materials.GammaTankBlock;
import com.melmelix.gamma.materials.GammaTankBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Renders the tank's tubing and, when the tank is connected, a steel riser
 * above it with flanges and sight glasses, plus a cross arm that reaches
 * toward the tank's target direction and drops back down. All coordinates
 * are block-local, relative to the tank's position.
 */
public class GammaTankRenderer implements BlockEntityRenderer<GammaTankBlockEntity> {
    /**
     * Every box is drawn into the one entitySolid buffer built from this texture, and the colour
     * arrays below give each box its shade.
     */
    private static final ResourceLocation WHITE =
        MelmeLixMod.id("textures/misc/white.png");

    private static final float[] STEEL    = FxDraw.rgba(0x9AA3AB, 1.0f);
    private static final float[] STEEL_DK = FxDraw.rgba(0x5B636C, 1.0f);
    private static final float[] BOLT     = FxDraw.rgba(0xC3CBD2, 1.0f);
    private static final float[] GLASS    = FxDraw.rgba(0x1B2621, 1.0f);

    private static final float P    = 0.078125f; // pipe half width: 5/64
    private static final float F    = 0.125f;    // flange half width
    /**
     * The riser starts 0.125 above the tank block's top face at y = 1.
     */
    private static final float BASE = 1.125f;    // bottom of the riser
    private static final float OVER = 0.30f;     // clearance above the top tank

    /**
     * The context is ignored and the renderer keeps no per-tank state.
     */
    public GammaTankRenderer(BlockEntityRendererProvider.Context context) { }

    @Override
    public boolean shouldRenderOffScreen(GammaTankBlockEntity be) {
        return true; // the hose can sweep outside the block bounds
    }

    @Override
    public AABB getRenderBoundingBox(GammaTankBlockEntity be) {
        BlockPos p = be.getBlockPos();
        // The box grows by reach + 1 on both horizontal axes, so the arm is covered whichever way
        // it points, and rises to rise + 1.5, above the arm at rise + OVER.
        double r = be.reach() + 1.0;
        AABB box = new AABB(p.getX() - r, p.getY(), p.getZ() - r,
            p.getX() + 1 + r, p.getY() + be.rise() + 1.5, p.getZ() + 1 + r);
        // With a hose position set, the box is merged with one covering that block plus 8 blocks
        // on each horizontal side, 2 below and 3 above.
        if (be.hose() != null) {
            BlockPos h = be.hose();
            box = box.minmax(new AABB(h.getX() - 8, h.getY() - 2, h.getZ() - 8,
                h.getX() + 9, h.getY() + 4, h.getZ() + 9));
        }
        return box;
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public void render(GammaTankBlockEntity be, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        Level level = be.getLevel();
        // getValue on CONNECTED and FILL below would throw for a state that lacks those
        // properties, so other blocks are rejected first.
        if (level == null || !(state.getBlock() instanceof GammaTankBlock)) return;

        // Tubing is drawn before the CONNECTED check, so it also shows on unconnected tanks.
        if (be.hasTubing()) GammaHoseDraw.draw(be, state, level, partialTick, pose, buffers);

        if (!state.getValue(GammaTankBlock.CONNECTED)) return; // not connected: tubing only

        BlockPos pos = be.getBlockPos();
        Direction to = be.toward();
        float tx = to.getStepX(), tz = to.getStepZ();
        float top = be.rise() + OVER;
        float reach = (float) be.reach();
        // The arm's end is the block centre pushed reach blocks along the direction, e.g. east
        // with reach 2 gives ex = 2.5, ez = 0.5.
        float ex = 0.5f + tx * reach, ez = 0.5f + tz * reach;
        int fill = state.getValue(GammaTankBlock.FILL);

        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(WHITE));

        // 1. Riser segments above the tank, with a sight glass in each tall segment.
        for (int k = 1; k <= be.rise(); k++) {
            // Only the first segment starts at BASE, and every segment is capped at top. With rise
            // 2 (top 2.3), segment 1 spans 1.125 to 2.0 and gets a sight glass at 1.425; segment 2
            // spans 2.0 to 2.3 and, being under 0.5 tall, gets none.
            float y0 = (k == 1) ? BASE : k;
            float y1 = Math.min(k + 1.0f, top);
            if (y1 <= y0) continue;
            // Each segment is lit from the block it passes through.
            int l = lightAt(level, pos.above(k));
            FxDraw.box(vc, pose.last(), 0.5f - P, y0, 0.5f - P, 0.5f + P, y1, 0.5f + P,
                STEEL, l, OverlayTexture.NO_OVERLAY);
            if (y1 - y0 > 0.5f) sight(vc, pose, 0.5f, y0 + 0.30f, 0.5f, fill, l);
        }

        // 2. Flanges at the riser's base and top, and the collar at the top bend.
        int l0 = lightAt(level, pos.above());
        flange(vc, pose, 0.5f, BASE, 0.5f, l0);
        // Math.max keeps the sample at least one block above the tank when rise is below 1.
        int lt = lightAt(level, pos.above(Math.max(1, be.rise())));
        flange(vc, pose, 0.5f, top - P - 0.06f, 0.5f, lt);
        // The collar is 0.01 wider than the pipe on every side, so its faces sit just outside the
        // pipe's faces.
        FxDraw.box(vc, pose.last(), 0.5f - P - 0.01f, top - P - 0.01f, 0.5f - P - 0.01f,
            0.5f + P + 0.01f, top + P + 0.01f, 0.5f + P + 0.01f,
            STEEL_DK, lt, OverlayTexture.NO_OVERLAY);

        // 3. Cross arm toward the target direction, its bend collar, the drop pipe
        // with its flange, and a center clamp on long arms.
        if (reach > P) {
            // Sorting the ends keeps min below max for negative directions, e.g. west with reach 2
            // gives ax = -1.5, bx = 0.5. Both ends are padded by P to meet the riser and the drop.
            float ax = Math.min(0.5f, ex), bx = Math.max(0.5f, ex);
            float az = Math.min(0.5f, ez), bz = Math.max(0.5f, ez);
            int lr = lightAt(level, BlockPos.containing(
                pos.getX() + ex, pos.getY() + top, pos.getZ() + ez));
            FxDraw.box(vc, pose.last(), ax - P, top - P, az - P, bx + P, top + P, bz + P,
                STEEL, lr, OverlayTexture.NO_OVERLAY);
            FxDraw.box(vc, pose.last(), ex - P - 0.01f, top - P - 0.01f, ez - P - 0.01f,
                ex + P + 0.01f, top + P + 0.01f, ez + P + 0.01f,
                STEEL_DK, lr, OverlayTexture.NO_OVERLAY); // bend flange
            FxDraw.box(vc, pose.last(), ex - P, be.rise(), ez - P,
                ex + P, top, ez + P, STEEL, lr, OverlayTexture.NO_OVERLAY); // drop pipe
            flange(vc, pose, ex, be.rise(), ez, lr);
            if (reach > 0.8f) {
                float mx = 0.5f + tx * reach * 0.5f, mz = 0.5f + tz * reach * 0.5f;
                // The clamp is 0.08 thick along the arm and 2F across it, e.g. east gives hx =
                // 0.04, hz = F.
                float hx = (tx != 0) ? 0.04f : F, hz = (tz != 0) ? 0.04f : F;
                FxDraw.box(vc, pose.last(), mx - hx, top - F, mz - hz, mx + hx, top + F, mz + hz,
                    STEEL_DK, lr, OverlayTexture.NO_OVERLAY); // center clamp
            }
        }
    }

    /** A square flange plate with four bolts on top. */
    private static void flange(VertexConsumer vc, PoseStack pose,
            float x, float y, float z, int light) {
        float y0 = y, y1 = y + 0.07f;
        FxDraw.box(vc, pose.last(), x - F, y0, z - F, x + F, y1, z + F,
            STEEL_DK, light, OverlayTexture.NO_OVERLAY);
        // Bolts at ±0.095 with half size 0.015 reach 0.11 from the centre, inside the plate's half
        // width F of 0.125.
        float b = 0.095f, s = 0.015f;
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks the x sign and bit 1 the z sign, giving all four corners over i =
            // 0..3.
            float bx = (i & 1) == 0 ? -b : b;
            float bz = (i & 2) == 0 ? -b : b;
            FxDraw.box(vc, pose.last(), x + bx - s, y1, z + bz - s,
                x + bx + s, y1 + 0.02f, z + bz + s, BOLT, light, OverlayTexture.NO_OVERLAY);
        }
    }

    /** The sight glass: dark glass when empty, otherwise full-bright and tinted
     *  by the fill level. */
    private static void sight(VertexConsumer vc, PoseStack pose,
            float x, float y, float z, int fill, int light) {
        // e exceeds P by 0.008, so the 0.1-tall glass stands just proud of the pipe's faces.
        float e = 0.086125f;
        float h = 0.05f;
        if (fill <= 0) {
            FxDraw.box(vc, pose.last(), x - e, y - h, z - e, x + e, y + h, z + e,
                GLASS, light, OverlayTexture.NO_OVERLAY);
            return;
        }
        // Fill 4 gives the far end of each blend. Fill 2 gives k = 0.5 and the colour 0.41, 0.675,
        // 0.13.
        float k = fill / 4.0f;
        float[] c = {
            Mth.lerp(k, 0.20f, 0.62f),
            Mth.lerp(k, 0.40f, 0.95f),
            Mth.lerp(k, 0.10f, 0.16f),
            1.0f
        };
        // 0xF000F0 is the packed maximum block and sky light, so the glass ignores the sampled
        // light.
        FxDraw.box(vc, pose.last(), x - e, y - h, z - e, x + e, y + h, z + e,
            c, 0xF000F0, OverlayTexture.NO_OVERLAY);
    }

    private static int lightAt(Level level, BlockPos pos) {
        // Packs the block and sky light at pos into the int form the vertex calls take.
        return LevelRenderer.getLightColor(level, pos);
    }

    /**
     * Runs only on the client and registers the renderer for the tank block entity type.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() { }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(GammaMaterials.GAMMA_TANK_BE.get(), GammaTankRenderer::new);
        }
    }
}
