package com.melmelix.client.questbook;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;

/**
 * A structure you can turn in your hands.
 *
 * <p>Each block is drawn with {@link BlockRenderDispatcher#renderSingleBlock} at its position,
 * under a view that can be rotated, zoomed and cut away from the top and from the outside in.
 */
final class StructureView {

    // Depth the structure is drawn at in the GUI.
    private static final float Z = 200f;
    private static final float DEPTH = 170f;
    private static final float PITCH0 = 30f;
    private static final float YAW0 = 225f;

    /**
     * Taken as a copy, so later changes to the caller's list do not move the bounds, layers or
     * rings.
     */
    private final java.util.List<Essentials.Part> parts;
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private final float cx, cy, cz;
    private final float diag;

    private final int[] heights;
    private final int[] rings;

    private float yaw = YAW0;
    private float pitch = PITCH0;
    private float zoom = 1f;

    private int top;
    private int shell;

    StructureView(java.util.List<Essentials.Part> parts) {
        this.parts = java.util.List.copyOf(parts);
        int x0 = Integer.MAX_VALUE, y0 = x0, z0 = x0;
        int x1 = Integer.MIN_VALUE, y1 = x1, z1 = x1;
        for (Essentials.Part p : this.parts) {
            x0 = Math.min(x0, p.pos().getX());
            y0 = Math.min(y0, p.pos().getY());
            z0 = Math.min(z0, p.pos().getZ());
            x1 = Math.max(x1, p.pos().getX());
            y1 = Math.max(y1, p.pos().getY());
            z1 = Math.max(z1, p.pos().getZ());
        }
        // With no parts, the bounds become a single block at the origin, so the sizes are 1 and
        // the diagonal is √3.
        if (this.parts.isEmpty()) {
            x0 = y0 = z0 = x1 = y1 = z1 = 0;
        }
        minX = x0;
        minY = y0;
        minZ = z0;
        maxX = x1;
        maxY = y1;
        maxZ = z1;

        // A block at x fills x to x+1, hence the +1. For example, blocks from x 0 to 3 have their
        // centre at 2.
        cx = (minX + maxX + 1) / 2f;
        cy = (minY + maxY + 1) / 2f;
        cz = (minZ + maxZ + 1) / 2f;

        float w = maxX - minX + 1, h = maxY - minY + 1, d = maxZ - minZ + 1;
        // For example, a 3×2×4 structure has diagonal √29 ≈ 5.39.
        diag = Mth.sqrt(w * w + h * h + d * d);

        // Sorted distinct values, ascending. Layer and ring steps index these arrays from their
        // last entry.
        TreeSet<Integer> hs = new TreeSet<>();
        TreeSet<Integer> rs = new TreeSet<>();
        for (Essentials.Part p : this.parts) {
            hs.add(p.pos().getY());
            rs.add(ring(p.pos()));
        }
        heights = hs.stream().mapToInt(Integer::intValue).toArray();
        rings = rs.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Concentric square rings around the horizontal centre, measured in half-block steps. */
    private int ring(BlockPos p) {
        float dx = Math.abs(p.getX() + 0.5f - cx);
        float dz = Math.abs(p.getZ() + 0.5f - cz);
        // For example, with cx = 2, a block at x 0 has its middle 1.5 away, which is ring 3.
        return Math.round(2 * Math.max(dx, dz));
    }

    java.util.List<Essentials.Part> parts() {
        return parts;
    }

    int width() {
        return maxX - minX + 1;
    }

    int height() {
        return maxY - minY + 1;
    }

    int depth() {
        return maxZ - minZ + 1;
    }

    /** 0 shows the whole structure; each step hides the next layer from the top. */
    int topSteps() {
        // One step fewer than there are layers, so at least the lowest layer always stays shown.
        return Math.max(0, heights.length - 1);
    }

    int top() {
        return top;
    }

    void setTop(int n) {
        top = Mth.clamp(n, 0, topSteps());
    }

    int shellSteps() {
        return Math.max(0, rings.length - 1);
    }

    int shell() {
        return shell;
    }

    void setShell(int n) {
        shell = Mth.clamp(n, 0, shellSteps());
    }

    boolean shown(Essentials.Part p) {
        // top is clamped to topSteps(), so the index stays at 0 or above. For example, heights
        // {0,1,2} with top 1 show up to y 1.
        int highest = heights.length == 0 ? 0 : heights[heights.length - 1 - top];
        // Same rule as for layers: each shell step drops the outermost remaining ring.
        int outer = rings.length == 0 ? 0 : rings[rings.length - 1 - shell];
        return p.pos().getY() <= highest && ring(p.pos()) <= outer;
    }

    void turn(double dx, double dy) {
        // 1.2° per unit of drag. The % keeps the sign, so yaw stays within -360 to 360.
        yaw = (float) ((yaw + dx * 1.2) % 360);
        // Held short of ±90°, so the view never looks straight down or up.
        pitch = Mth.clamp((float) (pitch + dy * 1.2), -89f, 89f);
    }

    void zoom(double steps) {
        // Each step multiplies by 1.15, kept within 0.5 to 4; two steps from 1 give 1.3225.
        zoom = Mth.clamp(zoom * (float) Math.pow(1.15, steps), 0.5f, maxZoom());
    }

    void reset() {
        yaw = YAW0;
        pitch = PITCH0;
        zoom = 1f;
        top = 0;
        shell = 0;
    }

    /** The scale at which the structure's diagonal fits the box. */
    private float fit(int w, int h) {
        // 0.86 leaves a margin around the diagonal. The max keeps the divisor at least 1.
        return 0.86f * Math.min(w, h) / Math.max(1f, diag);
    }

    private static float maxZoom() {
        return 4f;
    }

    /** The scale actually drawn: fit times zoom, capped so the whole structure never grows past a fixed size. */
    private float scale(int w, int h) {
        // 340 / diag caps the structure's diagonal at 340 pixels on screen, whatever the zoom.
        return Math.min(fit(w, h) * zoom, 340f / Math.max(1f, diag));
    }

    /** Draws into the GUI's current layer, clipped to the given box. */
    void render(GuiGraphics g, int x, int y, int w, int h) {
        if (parts.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        BlockRenderDispatcher blocks = mc.getBlockRenderer();
        float s = scale(w, h);

        // Drawing already queued is flushed first, so the scissor below does not clip it.
        g.flush();
        g.enableScissor(x, y, x + w, y + h);

        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x + w / 2f, y + h / 2f, Z);
        // Y is negated because GUI y grows downward and block y grows upward.
        pose.scale(s, -s, s);
        // Pitch is applied outside yaw, so the elevation stays relative to the view while turning.
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Centres the structure on the origin, so the rotations turn it about its middle.
        pose.translate(-cx, -cy, -cz);

        // Item-style lighting, so the faces of each block are shaded differently.
        Lighting.setupFor3DItems();

        for (Essentials.Part p : parts) {
            if (!shown(p)) continue;
            if (p.state().getRenderShape() != RenderShape.MODEL) continue;
            pose.pushPose();
            pose.translate(p.pos().getX(), p.pos().getY(), p.pos().getZ());
            blocks.renderSingleBlock(
                    p.state(), pose, g.bufferSource(), 15728880, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        // The blocks are flushed while the scissor and pose are still set, so they are clipped and
        // placed correctly.
        g.flush();

        pose.popPose();
        g.disableScissor();
    }

    /** The block a click lands on, or null. */
    Essentials.Part pick(int x, int y, int w, int h, double mx, double my) {
        if (mx < x || mx >= x + w || my < y || my >= y + h || parts.isEmpty()) return null;
        float s = scale(w, h);

        // Unproject to world space, then test the ray against each shown part.
        double vx = (mx - (x + w / 2.0)) / s;
        double vy = -(my - (y + h / 2.0)) / s;
        double[] o = unturn(vx, vy, 0);
        // The view's depth axis, taken back into structure space.
        double[] d = unturn(0, 0, 1);
        // render() moved the centre to the origin; adding it back gives block coordinates.
        o[0] += cx;
        o[1] += cy;
        o[2] += cz;

        // The ray points toward the viewer, so the block whose exit lies furthest along it is the front one.
        Essentials.Part best = null;
        double bestT = Double.NEGATIVE_INFINITY;
        for (Essentials.Part p : parts) {
            if (!shown(p)) continue;
            double t = exitT(o, d, p.pos());
            if (!Double.isNaN(t) && t > bestT) {
                bestT = t;
                best = p;
            }
        }
        return best;
    }

    /** The view rotations, inverted: they cancel the elevation first, because they happen in that order. */
    private double[] unturn(double x, double y, double z) {
        double p = Math.toRadians(-pitch);
        double q = Math.toRadians(-yaw);
        double y1 = y * Math.cos(p) - z * Math.sin(p);
        double z1 = y * Math.sin(p) + z * Math.cos(p);
        double x2 = x * Math.cos(q) + z1 * Math.sin(q);
        double z2 = -x * Math.sin(q) + z1 * Math.cos(q);
        return new double[]{x2, y1, z2};
    }

    /** Slab test for a unit block; returns where the ray leaves it, or NaN if the ray misses it. */
    private static double exitT(double[] o, double[] d, BlockPos b) {
        double t0 = Double.NEGATIVE_INFINITY, t1 = Double.POSITIVE_INFINITY;
        double[] lo = {b.getX(), b.getY(), b.getZ()};
        for (int a = 0; a < 3; a++) {
            // A ray parallel to this axis misses unless its origin lies inside the slab.
            if (Math.abs(d[a]) < 1e-9) {
                if (o[a] < lo[a] || o[a] > lo[a] + 1) return Double.NaN;
            } else {
                double ta = (lo[a] - o[a]) / d[a];
                double tb = (lo[a] + 1 - o[a]) / d[a];
                t0 = Math.max(t0, Math.min(ta, tb));
                t1 = Math.min(t1, Math.max(ta, tb));
            }
        }
        // The ray is treated as a whole line, so t can be negative.
        return t0 <= t1 ? t1 : Double.NaN;
    }

    /** One entry of what a player would need to build it. */
    record Need(ItemStack stack, int count, Block block) {}

    /**
     * What building it needs: the given items when there are any, otherwise the blocks counted
     * from the structure itself. Sorted by count, biggest first.
     */
    java.util.List<Need> required(java.util.List<ItemStack> given) {
        java.util.List<Need> out = new ArrayList<>();
        // Any non-null list is used as given, even an empty one; only null makes the blocks get
        // counted.
        if (given != null) {
            for (ItemStack s : given) {
                Block b = s.getItem() instanceof BlockItem bi ? bi.getBlock() : null;
                // The stack is kept at one item for display; the amount is carried in count.
                out.add(new Need(s.copyWithCount(1), s.getCount(), b));
            }
        } else {
            // Keeps first-seen order. List.sort is stable, so blocks with equal counts stay in
            // that order.
            Map<Block, Integer> by = new LinkedHashMap<>();
            for (Essentials.Part p : parts) by.merge(p.state().getBlock(), 1, Integer::sum);
            by.forEach((b, n) -> out.add(new Need(new ItemStack(b.asItem()), n, b)));
        }
        out.sort((a, b) -> Integer.compare(b.count(), a.count()));
        return out;
    }
}
