/*
 * Chooses what to draw for a marker block entity by the type of its block, with visibility driven
 * by static client story state rather than by the entity itself. That state includes bitmasks of
 * picked and placed sheets, progress flags checked with has(), and the wall position. sheet()
 * caches each piece's texture and lays a square quad flat; both the floor branch and table() use
 * it. Rubble draws whole block models at neighbouring offsets, which is why the render box is
 * enlarged and off-screen rendering is turned on for that block.
 */
package com.melmelix.ironman.workshop.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.ironman.story.IronManClientState;
import com.melmelix.ironman.workshop.BlueprintSheetBlock;
import com.melmelix.ironman.workshop.LightTableBlock;
import com.melmelix.ironman.workshop.MarkerBlockEntity;
import com.melmelix.ironman.workshop.RockfallBlock;
import com.melmelix.ironman.workshop.SuitRecipe;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Renders the marker block entities: blueprint sheets on the floor, the light table
 * with its placed sheets, and the rockfall rubble.
 */
public class MarkerRenderer implements BlockEntityRenderer<MarkerBlockEntity> {
    /**
     * Texture for the table underglow.
     */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    // X of the sheet column on the light table once all pieces are placed.
    private static final float SHEET_X = -0.33f;
    // Table text: laid flat in the table frame next to the sheet column.
    private static final float TEXT_X = -0.20f;
    /**
     * At this scale, a 10-unit text line spacing is about 0.048 of a block.
     */
    private static final float TEXT_SCALE = 0.0048f;
    /**
     * Texture for the soft glow pad over the table.
     */
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    // Rubble blocks, picked per position by hash.
    private static final BlockState[] ROCK = {
        Blocks.SANDSTONE.defaultBlockState(),
        Blocks.COBBLESTONE.defaultBlockState(),
        Blocks.ANDESITE.defaultBlockState(),
        Blocks.SANDSTONE.defaultBlockState(),
        Blocks.GRAVEL.defaultBlockState(),
        Blocks.TERRACOTTA.defaultBlockState(),
        Blocks.STONE.defaultBlockState()
    };

    public MarkerRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public boolean shouldRenderOffScreen(MarkerBlockEntity be) {
        // Only rockfall blocks keep rendering when their own position is off screen, because their
        // rubble reaches past it.
        return be.getBlockState().getBlock() instanceof RockfallBlock;
    }

    /**
     * Inflating by 2, 4 and 2 gives a 5 by 9 by 5 box, which covers the rubble's offsets of one
     * block sideways, one back and two up.
     */
    @Override
    public AABB getRenderBoundingBox(MarkerBlockEntity be) {
        // The rubble extends past this block; the default box would cull it.
        return new AABB(be.getBlockPos()).inflate(2, 4, 2);
    }

    @Override
    public void render(MarkerBlockEntity be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight, int overlay) {
        BlockState state = be.getBlockState();
        if (state.getBlock() instanceof BlueprintSheetBlock) {
            // The piece index serves both as a bit in the picked mask and as an index into the
            // sheet textures.
            int piece = state.getValue(BlueprintSheetBlock.PIECE);
            // Sheets already picked up are not drawn.
            if ((IronManClientState.picked & (1 << piece)) == 0) {
                // The yaw comes from the position hash, giving a stable angle from -32 to 31
                // degrees. For example, a masked hash of 40 gives 8 degrees.
                float yaw = ((be.getBlockPos().hashCode() & 63) - 32);
                // The sheet is centred in the block and lifted 0.015 above its floor.
                sheet(pose, buffers, piece, 0.5f, 0.015f, 0.5f, yaw, 0.82f, 0.8f, packedLight);
            }
        } else if (state.getBlock() instanceof LightTableBlock) {
            table(be, state, pose, buffers);
        } else if (state.getBlock() instanceof RockfallBlock) {
            rockfall(be, pose, buffers);
        }
    }

    /**
     * A lazily filled cache with one texture id per recipe name, so piece must be below
     * NAMES.length.
     */
    private static final ResourceLocation[] SHEETS = new ResourceLocation[SuitRecipe.NAMES.length];

    private static void sheet(PoseStack pose, MultiBufferSource buffers, int piece,
            float cx, float y, float cz, float yawDeg, float size, float alpha, int light) {
        ResourceLocation tex = SHEETS[piece];
        if (tex == null) {
            tex = SHEETS[piece] = MelmeLixMod.id("textures/item/blueprint_" + SuitRecipe.NAMES[piece] + ".png");
        }
        // Translucent, so the alpha passed to each sheet takes effect.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(tex));
        pose.pushPose();
        pose.translate(cx, y, cz);
        pose.mulPose(Axis.YP.rotationDegrees(yawDeg));
        pose.mulPose(Axis.XP.rotationDegrees(-90f)); // quad() stands upright; lay it flat
        FxDraw.quad(vc, pose.last(), size / 2f, new float[]{1, 1, 1, alpha}, light);
        pose.popPose();
    }

    private static void table(MarkerBlockEntity be, BlockState state, PoseStack pose, MultiBufferSource buffers) {
        Direction facing = state.getValue(LightTableBlock.FACING);
        pose.pushPose();
        pose.translate(0.5, 0.9415, 0.5);           // the glass pane's top face
        // This turns the table contents with the table's facing.
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        // Faint underglow.
        pose.pushPose();
        // After this quarter turn, local z points up. The eyes render type draws the quad full
        // bright.
        pose.mulPose(Axis.XP.rotationDegrees(-90f));
        FxDraw.quad(buffers.getBuffer(RenderType.eyes(WHITE)), pose.last(), 0.44f,
                new float[]{0.32f, 0.36f, 0.40f, 1f}, LightTexture.FULL_BRIGHT);
        // A soft glow pad just above it.
        pose.translate(0, 0, 0.01f);
        // The earlier 0.01 step along local z lifts this pad just above the underglow.
        FxDraw.quad(buffers.getBuffer(RenderType.eyes(GLOW)), pose.last(), 0.55f,
                new float[]{0.25f, 0.30f, 0.35f, 1f}, LightTexture.FULL_BRIGHT);
        pose.popPose();

        int placed = IronManClientState.placed;
        // Column mode needs all four bits (15 is 0b1111) plus story flag 64.
        boolean whole = placed == 15 && IronManClientState.has(64);
        for (int piece = 0; piece < 4; piece++) {
            if ((placed & (1 << piece)) == 0) continue;
            // Each sheet sits 0.001 higher than the one before, so overlapping sheets stack
            // without fighting.
            if (whole) {
                // All four sheets in a column.
                sheet(pose, buffers, piece, SHEET_X, 0.008f + piece * 0.001f, -0.33f + piece * 0.22f,
                        0, 0.20f, 0.95f, LightTexture.FULL_BRIGHT);
            } else {
                // Otherwise the sheets form a 2 by 2 grid at ±0.18, each tilted by (piece * 37) %
                // 30 - 15, giving -15, -8, -1 and 6 degrees.
                float cx = (piece % 2 == 0 ? -0.18f : 0.18f);
                float cz = (piece < 2 ? -0.18f : 0.18f);
                sheet(pose, buffers, piece, cx, 0.008f + piece * 0.001f, cz,
                        (piece * 37) % 30 - 15f, 0.34f, 0.90f, LightTexture.FULL_BRIGHT);
            }
        }
        if (whole) {
            // Each piece's name and needs, laid flat beside its sheet.
            Font font = Minecraft.getInstance().font;
            for (int piece = 0; piece < 4; piece++) {
                pose.pushPose();
                // Each text row sits 0.045 toward the table's negative z from its sheet's centre,
                // at a height of 0.012, which is above the highest sheet at 0.011.
                pose.translate(TEXT_X, 0.012f, -0.375f + piece * 0.22f);
                // This lays the text flat. LaptopRenderer.text() draws it from both sides.
                pose.mulPose(Axis.XP.rotationDegrees(90f));
                pose.scale(TEXT_SCALE, TEXT_SCALE, TEXT_SCALE);
                var name = Component
                        .translatable("message.melmelix.suit.piece." + SuitRecipe.NAMES[piece]);
                LaptopRenderer.text(font, pose, buffers,
                        name.getString(), 0, 0x1E3A5A);
                LaptopRenderer.text(font, pose, buffers,
                        SuitRecipe.needs(piece).getString(),
                        10, 0x2A4A70);
                pose.popPose();
            }
        }
        pose.popPose();
    }

    private static void rockfall(MarkerBlockEntity be, PoseStack pose, MultiBufferSource buffers) {
        // Rubble shows only after story flag 8, and only at the one recorded wall position. Other
        // rockfall blocks draw nothing.
        if (!IronManClientState.has(8)
                || !be.getBlockPos().equals(IronManClientState.wall)
                || be.getLevel() == null) return;
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        BlockPos base = be.getBlockPos();
        // A 3x3x2 pile of rubble, block choice hashed from its offset.
        for (int dz = 0; dz >= -1; dz--) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = 0; dy <= 2; dy++) {
                    // Masking off the sign bit keeps the modulo index non-negative. For example,
                    // offset (1, 2, 0) with a base hash of 100 gives 165, and 165 % 7 = 4, which
                    // is gravel.
                    int h = (dx * 31 + dy * 17 + dz * 7 + base.hashCode()) & 0x7fffffff;
                    BlockState rock = ROCK[h % ROCK.length];
                    BlockPos at = base.offset(dx, dy, dz);
                    pose.pushPose();
                    pose.translate(dx, dy, dz);
                    // Each rubble block takes the light at its own offset position, not at the
                    // base block.
                    blocks.renderSingleBlock(rock, pose, buffers,
                            LevelRenderer.getLightColor(be.getLevel(), at),
                            OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                }
            }
        }
    }
}
