package com.melmelix.vibranium.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.serum.anim.client.SoldierPoses;
import com.melmelix.vibranium.VibraniumShieldItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Item renderer for the vibranium shield. blockingProperty must run before each renderByItem call,
 * because it leaves the per-draw grip blend and hide flag in static fields that renderByItem then
 * reads and clears.
 */
public class VibraniumShieldRenderer extends BlockEntityWithoutLevelRenderer {

    static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/item/vibranium_shield_mesh.png");
    /** Flat side icon for the GUI; the in-hand dish is the 3D mesh. */
    private static final ResourceLocation ICON =
            MelmeLixMod.id("textures/item/vibranium_shield.png");

    /** Broken shields render dimmed. */
    static final float BROKEN = 0.45f;
    /** Ticks (~0.15s) the idle ↔ grip grasp takes to shift, so the blend is
     *  a slide rather than a snap between the two silhouettes. */
    private static final float GRIP_TICKS = 3f;
    /** Grip blend prepared by {@link #blockingProperty} for the next
     *  {@link #renderByItem} call; consumed and reset there. */
    private static float heldGrip;
    /**
     * Weak keys let entries for unloaded entities be collected. Each value is {grip blend 0..1,
     * time of last update in ticks plus partial tick}.
     */
    private static final Map<LivingEntity, float[]> GRIPS =
            new WeakHashMap<>();

    public VibraniumShieldRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context,
            PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        // Broken shields are dimmed by scaling the vertex colour, e.g. a white texel drawn at 0.45
        // of its brightness.
        float shade = VibraniumShieldItem.broken(stack) ? BROKEN : 1f;

        if (context == ItemDisplayContext.GUI) {
            // Clear the hide flag here as well, so a hide set for the held copy does not spill
            // into the next non-GUI draw.
            heldHidden = false;
            icon(pose, buffer, light, shade);
            return;
        }
        // A hidden held shield is skipped, except on the ground or in a frame.
        // The flag applies to one draw only.
        if (heldHidden) {
            heldHidden = false;
            if (context != ItemDisplayContext.GROUND
                    && context != ItemDisplayContext.FIXED) {
                return;
            }
        }

        // In-hand: the 3D mesh, with foil/enchant glint, no culling.
        VertexConsumer vc = ItemRenderer.getFoilBufferDirect(buffer,
                RenderType.entityCutoutNoCull(TEXTURE), false, stack.hasFoil());
        // Read and reset the grip, so a draw that was not prepared by blockingProperty gets the
        // idle grip (0).
        float grip = heldGrip;
        heldGrip = 0f;
        draw(pose, vc, light, overlay, shade, grip, false);
    }

    private static boolean heldHidden;
    /**
     * Hook that decides whether a holder's shield is hidden. Any RuntimeException it throws is
     * swallowed and the shield stays shown.
     */
    public static Predicate<LivingEntity> hideHeld = e -> false;

    /**
     * Item property: 1 while the holder blocks with this stack, or holds it
     * with the shield up. Also records, for the following
     * {@link #renderByItem}, the eased grip blend and whether
     * {@link #hideHeld} hides the held copy.
     */
    public static float blockingProperty(ItemStack stack, LivingEntity entity) {
        boolean blocking = entity != null && entity.isUsingItem()
                && entity.getUseItem() == stack;
        // Holding the stack with the shield raised by the pose system counts as blocking, even
        // when the item is not in use.
        if (!blocking && entity instanceof Player p
                && (p.getMainHandItem() == stack || p.getOffhandItem() == stack)
                && SoldierPoses.shieldUp(p)) {
            blocking = true;
        }
        // Reset both per-draw values first, so a null entity leaves no stale grip or hide flag
        // behind.
        heldGrip = 0f;
        heldHidden = false;
        if (entity == null) return 0f;
        try { heldHidden = hideHeld.test(entity); } catch (RuntimeException ignored) {}

        // Per-entity grip eases toward its target over GRIP_TICKS; a new
        // entry starts at the current target.
        float now = entity.tickCount
                + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float start = blocking ? 1f : 0f;
        float[] g = GRIPS.computeIfAbsent(entity,
                e -> new float[] { start, now });
        // Elapsed time is clamped to 0..GRIP_TICKS, then turned into a fraction of the full slide.
        // After 1.5 ticks, step = 0.5, so the grip moves halfway. A time jump or backwards clock
        // can never overshoot or reverse it.
        float step = Math.max(0f, Math.min(GRIP_TICKS, now - g[1])) / GRIP_TICKS;
        g[0] = blocking
                ? Math.min(1f, g[0] + step)
                : Math.max(0f, g[0] - step);
        g[1] = now;
        heldGrip = g[0];
        return blocking ? 1f : 0f;
    }

    /**
     * Flight pose: turned by {@code yaw}, tilted back 80° and spun about Z
     * by {@code spin}, with the grip drawn flat.
     */
    public static void drawFlying(ItemStack stack, PoseStack pose,
            MultiBufferSource buffer, int light, float yaw, float spin) {
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // The order of these rotations matters: yaw first, then tilt, then spin about the tilted Z
        // axis, so the spin stays in the dish plane.
        pose.mulPose(Axis.XP.rotationDegrees(-80f));
        pose.mulPose(Axis.ZP.rotationDegrees(spin));
        VertexConsumer vc = ItemRenderer.getFoilBufferDirect(buffer,
                RenderType.entityCutoutNoCull(TEXTURE), false, stack.hasFoil());
        draw(pose, vc, light, OverlayTexture.NO_OVERLAY,
                VibraniumShieldItem.broken(stack) ? BROKEN : 1f, 0f, true);
        pose.popPose();
    }

    /**
     * Lying pose: lowered slightly and laid flat by -90° about X, with the
     * grip drawn flat.
     */
    public static void drawLying(ItemStack stack, PoseStack pose,
            MultiBufferSource buffer, int light) {
        pose.pushPose();
        // Dropped just under a pixel (0.97/16) before being laid flat.
        pose.translate(0f, -0.060625f, 0f);
        pose.mulPose(Axis.XP.rotationDegrees(-90f));
        VertexConsumer vc = ItemRenderer.getFoilBufferDirect(buffer,
                RenderType.entityCutoutNoCull(TEXTURE), false, stack.hasFoil());
        draw(pose, vc, light, OverlayTexture.NO_OVERLAY,
                VibraniumShieldItem.broken(stack) ? BROKEN : 1f, 0f, true);
        pose.popPose();
    }

    /** Draws the dish, then the grip: flat, or idle blended toward blocking by {@code grip}. */
    public static void draw(PoseStack pose, VertexConsumer vc, int light, int overlay,
            float shade, float grip, boolean flat) {
        // The dish has 300 quads and the grip has 18. The counts must match the lengths of the
        // ShieldMesh arrays: 12 position floats, 3 normal floats and 8 UV floats per quad.
        quads(pose, vc, light, overlay, shade, 300,
                ShieldMesh.POS, null, 0f, ShieldMesh.NORMAL, ShieldMesh.UV);
        float[] from = flat ? ShieldMesh.HANDLE_FLAT : ShieldMesh.HANDLE_IDLE;
        quads(pose, vc, light, overlay, shade, 18,
                from, flat ? null : ShieldMesh.HANDLE_BLOCKING, grip,
                ShieldMesh.HANDLE_NORMAL, ShieldMesh.HANDLE_UV);
    }

    /**
     * Emits {@code count} quads of four corners, in pixel units scaled by
     * 1/16, blending each corner's position from {@code p} toward
     * {@code to} by {@code w}. {@code to == null} (or {@code w <= 0})
     * draws {@code p} untouched.
     */
    private static void quads(PoseStack pose, VertexConsumer vc, int light,
            int overlay, float shade, int count, float[] p, float[] to, float w,
            float[] n, float[] uv) {
        // One normal per quad, shared by its four corners. Positions are in pixels and are divided
        // by 16 into block units.
        PoseStack.Pose last = pose.last();
        Matrix4f m = last.pose();
        boolean blend = to != null && w > 0f;
        for (int q = 0; q < count; q++) {
            float nx = n[q * 3], ny = n[q * 3 + 1], nz = n[q * 3 + 2];
            for (int v = 0; v < 4; v++) {
                int i = q * 12 + v * 3;
                float x = p[i], y = p[i + 1], z = p[i + 2];
                if (blend) {
                    // Linear interpolation. With w = 0.5, x = 2 and to = 6, the result is 4. A w
                    // above 1 is never clamped here, but blockingProperty keeps the grip within
                    // 0..1.
                    x += (to[i] - x) * w;
                    y += (to[i + 1] - y) * w;
                    z += (to[i + 2] - z) * w;
                }
                int k = q * 8 + v * 2;
                vc.addVertex(m, x / 16f, y / 16f, z / 16f)
                        .setColor(shade, shade, shade, 1f)
                        .setUv(uv[k], uv[k + 1])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(last, nx, ny, nz);
            }
        }
    }

    private static void icon(PoseStack pose, MultiBufferSource buffer,
            int light, float shade) {
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(ICON));
        PoseStack.Pose last = pose.last();
        Matrix4f m = last.pose();
        // A unit quad at z = 0.5 facing +Z. Its v coordinate runs opposite to y, so the texture is
        // not drawn upside down.
        float z = 0.5f;
        float[][] corners = {
                {0, 0, 0, 1}, {1, 0, 1, 1}, {1, 1, 1, 0}, {0, 1, 0, 0}};
        for (float[] c : corners) {
            vc.addVertex(m, c[0], c[1], z)
                    .setColor(shade, shade, shade, 1f)
                    .setUv(c[2], c[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(last, 0f, 0f, 1f);
        }
    }

    /** Textures of the bench stages; the last stage is the finished mesh texture. */
    public static final int BENCH_STAGES = 5;
    private static final ResourceLocation[] BENCH = new ResourceLocation[BENCH_STAGES];
    static {
        // Stages 0..3 each have their own texture, and stage 4 reuses the finished mesh texture.
        for (int i = 0; i < BENCH_STAGES - 1; i++)
            BENCH[i] = MelmeLixMod.id("textures/item/vibranium_shield_bench_" + i + ".png");
        BENCH[BENCH_STAGES - 1] = TEXTURE;
    }

    public static ResourceLocation benchTexture(int stage) {
        // Out-of-range stages are clamped: -2 becomes stage 0 and 9 becomes stage 4.
        return BENCH[Math.max(0, Math.min(BENCH_STAGES - 1, stage))];
    }

    /** Chooses which dish quads {@link #benchDish} draws, by the quad's centre. */
    @FunctionalInterface
    public interface BenchPick {
        boolean take(float x, float y);
    }

    /** Draws the dish (filtered by {@code pick}, if given) and/or the flat
     *  grip, untinted and without the 1/16 scaling of {@link #draw}. */
    public static void benchDish(PoseStack pose, VertexConsumer vc, int light,
            BenchPick pick, boolean dish, boolean grip) {
        PoseStack.Pose last = pose.last();
        Matrix4f m = last.pose();
        if (dish)
            benchQuads(last, m, vc, light, 300,
                    ShieldMesh.POS, ShieldMesh.NORMAL, ShieldMesh.UV, pick);
        if (grip)
            benchQuads(last, m, vc, light, 18,
                    ShieldMesh.HANDLE_FLAT, ShieldMesh.HANDLE_NORMAL,
                    ShieldMesh.HANDLE_UV, null);
    }

    private static void benchQuads(PoseStack.Pose last, Matrix4f m,
            VertexConsumer vc, int light, int count, float[] p, float[] n,
            float[] uv, BenchPick pick) {
        for (int q = 0; q < count; q++) {
            int i = q * 12;
            if (pick != null) {
                // The quad's centre is the average of its four corners in x and y, in unscaled
                // pixel units.
                float ox = (p[i] + p[i + 3] + p[i + 6] + p[i + 9]) * 0.25f;
                float oy = (p[i + 1] + p[i + 4] + p[i + 7] + p[i + 10]) * 0.25f;
                if (!pick.take(ox, oy)) continue;
            }
            for (int v = 0; v < 4; v++) {
                int j = i + v * 3, k = q * 8 + v * 2;
                vc.addVertex(m, p[j], p[j + 1], p[j + 2])
                        .setColor(1f, 1f, 1f, 1f)
                        .setUv(uv[k], uv[k + 1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(last, n[q * 3], n[q * 3 + 1], n[q * 3 + 2]);
            }
        }
    }
}
