package com.melmelix.lostintime.sky.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.sets.hydra.HydraBlocks;
import com.melmelix.flashback.sets.hydra.plan.M;
import com.melmelix.flashback.sets.hydra.plan.TrainCars;
import com.melmelix.lostintime.sky.TrainActorEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the train cars as ONE entity — every filled cell of the {@link TrainCars} plan (x 0..66, y 64..72,
 * z -3..3) rendered as a single block, all moving as a unit.
 *
 * <p><b>Cheap by construction:</b> the part list is built ONCE and culled to cells with at least one open face,
 * since an enclosed cell can never be seen.</p>
 */
public class TrainActorRenderer extends EntityRenderer<TrainActorEntity> {

    private static final ResourceLocation NONE = MelmeLixMod.id("textures/misc/soft_glow.png");

    /** One block of the train: its local offset (y relative to 64) and its block state. */
    private record Part(int x, int y, int z, BlockState state) {}

    /**
     * Built lazily on first render and then kept for good; the TrainCars plan is taken to be
     * fixed.
     */
    private static List<Part> parts;

    public TrainActorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0;
    }

    private static List<Part> parts() {
        if (parts == null) {
            List<Part> out = new ArrayList<>();
            int h = 3;
            // Scans x 0..66, y 64..72 and z -3..3, which is 67 × 9 × 7 = 4221 cells.
            for (int tx = 0; tx < 67; tx++)
                for (int y = 64; y <= 72; y++)
                    for (int tz = -h; tz <= h; tz++) {
                        int c = TrainCars.cell(tx, y, tz);
                        // Skips empty cells, code-1 cells and cells with no clear neighbour on any
                        // of their six sides.
                        if (c == 0 || M.code(c) == 1 || !open(tx, y, tz))
                            continue;
                        // y is stored relative to 64, so the bottom layer of the plan sits at the
                        // entity's origin.
                        out.add(new Part(tx, y - 64, tz, HydraBlocks.state(c)));
                    }
            parts = out;
        }
        return parts;
    }

    private static boolean open(int x, int y, int z) {
        return clear(x + 1, y, z) || clear(x - 1, y, z) || clear(x, y + 1, z)
                || clear(x, y - 1, z) || clear(x, y, z + 1) || clear(x, y, z - 1);
    }

    /** Cells that don't hide a neighbour behind them: empty cells and the listed see-through codes. */
    private static boolean clear(int x, int y, int z) {
        int c = TrainCars.cell(x, y, z);
        if (c == 0) return true;
        return switch (M.code(c)) {
            // Code 1 counts as clear as well as being skipped in parts(), so cells next to it
            // still get drawn.
            case 1, 46, 47, 48, 65, 66, 67, 69, 71, 73, 82, 89, 130, 132 -> true;
            default -> false;
        };
    }

    @Override
    public void render(TrainActorEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int packed) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Shift by the gap between the rear position one tick back and the interpolated entity x.
        double time = (mc.level.getGameTime() & 0x7FFFFFFFL) + partial;
        // dx is the gap between where the rear was one tick ago and where the entity is drawn this
        // frame, so the body lags smoothly behind.
        double dx = e.rearX(time - 1.0) - Mth.lerp(partial, e.xOld, e.getX());
        // A gap over 4 blocks is treated as a teleport or resync and ignored.
        if (Math.abs(dx) > 4) dx = 0; // a large jump: skip the smear
        BlockRenderDispatcher brd = mc.getBlockRenderer();
        pose.pushPose();
        pose.translate(dx, 0, 0);
        for (Part p : parts()) {
            pose.pushPose();
            pose.translate(p.x(), p.y(), p.z());
            brd.renderSingleBlock(p.state(), pose, buffers, packed, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(TrainActorEntity e) {
        return NONE;
    }
}
