package com.melmelix.latveria.client;

import com.melmelix.latveria.DoomstadtLayout;
import com.melmelix.latveria.DoomstadtMuralEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;

/**
 * Draws the mural as one continuous surface of W by H cells.
 *
 * Every vertex is placed through {@link DoomstadtLayout#worldPoint}, so the
 * picture follows the wall, and every vertex carries the light sampled in
 * front of it, interpolated across the cells, so the shading follows the
 * light that reaches the wall.
 */
public class DoomstadtMuralRenderer extends EntityRenderer<DoomstadtMuralEntity> {
    public static final net.minecraft.resources.ResourceLocation TEXTURE =
        com.melmelix.MelmeLixMod.id("textures/entity/doomstadt/mural.png");

    // Cells across and down that the wall is drawn with.
    private static final int W = 11;
    private static final int H = 15;

    // One light value per lattice point.
    private final int[] light = new int[(W + 1) * (H + 1)];
    private long readAt = Long.MIN_VALUE;

    public DoomstadtMuralRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0f;
    }

    @Override
    public net.minecraft.resources.ResourceLocation getTextureLocation(DoomstadtMuralEntity entity) {
        return TEXTURE;
    }

    // Cull against the panel's own bounds rather than the entity's.
    @Override
    public boolean shouldRender(DoomstadtMuralEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                double x, double y, double z) {
        return frustum.isVisible(DoomstadtMuralEntity.panel());
    }

    /** Samples the light in front of every lattice point of the panel. */
    private void readLight(net.minecraft.client.multiplayer.ClientLevel level) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int lx = -12;
        double z0 = -19.0;
        for (int j = 0; j <= H; j++) {
            for (int i = 0; i <= W; i++) {
                // This works out to 140 - j: the top row (j = 0) sits at y 140 and the bottom row
                // at 125. It matches the vertex height y0 + H - k[1] in render.
                int y = 128 + (int) Math.floor(-3.0) + H - j;
                // Lattice column i maps to layout z -19 - i, so i = 0 gives -19 and i = 11 gives
                // -30. This matches zLeft - k[0] in render.
                int z = (int) Math.round(z0 - i);
                int block = 0, sky = 0, n = 0;
                // A 2x2 average over the blocks around this lattice point, so
                // the light does not jump from one vertex to the next.
                for (int dy = -1; dy <= 0; dy++) {
                    for (int dz = -1; dz <= 0; dz++) {
                        // Layout X -11.5 is the centre of the block column at lx = -12.
                        double[] w = DoomstadtLayout.worldPoint(lx + 0.5, z + dz + 0.5);
                        pos.set((int) Math.floor(w[0]), y + dy, (int) Math.floor(w[1]));
                        int packed = net.minecraft.client.renderer.LevelRenderer.getLightColor(level, pos);
                        block += net.minecraft.client.renderer.LightTexture.block(packed);
                        sky += net.minecraft.client.renderer.LightTexture.sky(packed);
                        n++;
                    }
                }
                // Same index as the lookup in render. Changing either layout breaks the pairing of
                // light with vertex.
                light[j * (W + 1) + i] = net.minecraft.client.renderer.LightTexture.pack(
                    Math.round(block / (float) n), Math.round(sky / (float) n));
            }
        }
    }

    @Override
    public void render(DoomstadtMuralEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffer,
                       int packedLight) {
        var level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return;
        // Re-read the light every 10 ticks, or when game time went backwards.
        long now = level.getGameTime();
        if (readAt == Long.MIN_VALUE || now - readAt >= 10 || now < readAt) { readLight(level); readAt = now; }

        // Vertices are placed in world space, relative to the entity's position.
        double ex = entity.getX(), ey = entity.getY(), ez = entity.getZ();
        double fx = -11.97;

        // The normal is the layout's X direction, taken into the world.
        double[] o = DoomstadtLayout.worldPoint(fx, 0), n1 = DoomstadtLayout.worldPoint(fx + 1, 0);
        float nx = (float) (n1[0] - o[0]), nz = (float) (n1[1] - o[1]);

        pose.pushPose();
        var last = pose.last();
        var vc = buffer.getBuffer(net.minecraft.client.renderer.RenderType.entitySolid(TEXTURE));
        double zLeft = -19.0;
        double y0 = 125.0;

        for (int j = 0; j < H; j++) {
            for (int i = 0; i < W; i++) {
                // The cell's four corners, each placed in the world on its own.
                int[][] c = {{i, j}, {i, j + 1}, {i + 1, j + 1}, {i + 1, j}};
                for (int[] k : c) {
                    double[] w = DoomstadtLayout.worldPoint(fx, zLeft - k[0]);
                    float px = (float) (w[0] - ex);
                    // Uses the same height formula as readLight, so each vertex gets the light
                    // sampled at its own lattice point.
                    float py = (float) (y0 + H - k[1] - ey);
                    float pz = (float) (w[1] - ez);
                    vc.addVertex(last, px, py, pz)
                        .setColor(255, 255, 255, 255)
                        // v grows downward: row 0 is the TOP of the picture.
                        .setUv(k[0] / (float) W, k[1] / (float) H)
                        .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                        .setLight(light[k[1] * (W + 1) + k[0]])
                        .setNormal(last, nx, 0f, nz);
                }
            }
        }
        pose.popPose();
    }
}
