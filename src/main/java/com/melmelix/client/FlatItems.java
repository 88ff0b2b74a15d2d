package com.melmelix.client;

import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemItem;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.storm.StormbreakerItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/**
 * Shared helpers for drawing the mod's items as flat models: low-performance
 * ground/fixed poses, sprite-to-model axis mapping, baked-model drawing and
 * two-sided overlays.
 */
public final class FlatItems {

    /** Vanilla ground-display translate-y (0.125) and scale (0.5). */
    private static final float VANILLA_LIFT = 0.125f;
    private static final float VANILLA_SCALE = 0.5f;
    public static final float FRONT = 0.53325f;

    private FlatItems() {}

    public static boolean has(ItemStack stack) {
        return stack.getItem() instanceof GauntletItem || stack.getItem() instanceof StormbreakerItem
                || stack.getItem() instanceof CosmiRodItem || stack.getItem() instanceof GemItem;
    }

    /**
     * In low-performance mode, replaces the display transform of GROUND and
     * FIXED contexts with a plain one and runs {@code draw}. Returns whether it
     * drew.
     */
    public static boolean placed(ItemStack stack, ItemDisplayContext context, PoseStack moseStack, Consumer<PoseStack> draw) {
        // Only GROUND and FIXED are replaced, and only in low-performance mode; every other case
        // returns false so the caller draws normally.
        if (LowPerf.on() && (context == ItemDisplayContext.GROUND || context == ItemDisplayContext.FIXED)) {
            moseStack.pushPose();
            moseStack.translate(0.5f, 0.5f, 0.5f);
            // This runs after moving to the block center, so the model's own display transform,
            // which applies about the center, is cancelled there before the plain pose is applied.
            undo(stack, context, moseStack);
            if (context == ItemDisplayContext.GROUND) {
                moseStack.translate(0.0f, VANILLA_LIFT, 0.0f);
                moseStack.scale(VANILLA_SCALE, VANILLA_SCALE, VANILLA_SCALE);
            } else {
                // FIXED items (such as those in frames) get only a half-turn about Y and no lift
                // or scale.
                moseStack.mulPose(Axis.YP.rotationDegrees(180.0f));
            }
            moseStack.translate(-0.5f, -0.5f, -0.5f);
            draw.accept(moseStack);
            moseStack.popPose();
            return true;
        }
        return false;
    }

    /**
     * Maps the sprite segment (sx0,sy0)-(sx1,sy1), in texture pixels, onto the
     * model segment (mx0,my0)-(mx1,my1), in model pixels: rotation and uniform
     * scale about the segment's start point.
     */
    public static void axis(PoseStack moseStack, float sx0, float sy0, float sx1, float sy1, float mx0, float my0, float mx1, float my1) {
        // Texture pixels run y-down from the corner, so they are converted to centered units with
        // y up: pixel 0 gives 0.5, pixel 16 gives -0.5.
        float ax = sx0 / 16.0f - 0.5f, ay = 0.5f - sy0 / 16.0f;
        float bx = sx1 / 16.0f - 0.5f, by = 0.5f - sy1 / 16.0f;
        float dsx = bx - ax, dsy = by - ay;
        float dmx = (mx1 - mx0) / 16.0f, dmy = (my1 - my0) / 16.0f;
        float ls = Mth.sqrt(dsx * dsx + dsy * dsy);
        // If the sprite segment has almost no length, the scale falls back to 1 so there is no
        // divide by zero; the rotation then rests on atan2(0, 0) = 0.
        float s = ls < 0.0001f ? 1.0f : Mth.sqrt(dmx * dmx + dmy * dmy) / ls;
        float theta = (float) (Math.atan2(dmy, dmx) - Math.atan2(dsy, dsx));
        moseStack.translate(mx0 / 16.0f, my0 / 16.0f, 0.5f);
        moseStack.mulPose(Axis.ZP.rotation(theta));
        moseStack.scale(s, s, s);
        // Order matters: the sprite start point is moved to the origin last, so it lands on the
        // model start point after the rotate and scale; the -0.5 terms undo the centering from
        // above.
        moseStack.translate(-ax - 0.5f, -ay - 0.5f, -0.5f);
    }

    /** Draws all quads of a baked model with the given tint, light and overlay. */
    public static void model(BakedModel flat, ItemStack stack, PoseStack moseStack, MultiBufferSource buffer, int light, int overlay, float r, float g, float b) {
        // A fixed seed, reset before each face list, makes models with random variants pick the
        // same quads every frame.
        RandomSource randomSource = RandomSource.create(42L);
        for (RenderType renderType : flat.getRenderTypes(stack, true)) {
            VertexConsumer raw = ItemRenderer.getFoilBufferDirect(buffer, renderType, true, stack.hasFoil());
            for (Direction direction : Direction.values()) {
                randomSource.setSeed(42L);
                for (BakedQuad quad : flat.getQuads(null, direction, randomSource)) {
                    raw.putBulkData(moseStack.last(), quad, r, g, b, 1.0f, light, overlay);
                }
            }
            randomSource.setSeed(42L);
            // The null-direction list holds the quads that are not culled per face, so they are
            // drawn as well as the six directional lists.
            for (BakedQuad quad : flat.getQuads(null, null, randomSource)) {
                raw.putBulkData(moseStack.last(), quad, r, g, b, 1.0f, light, overlay);
            }
        }
    }

    /** Draws an overlay once as-is and once turned 180° about the vertical
     *  axis through the model's center, so it shows from both sides. */
    public static void twoSided(PoseStack moseStack, java.util.function.Consumer<PoseStack> overlay) {
        overlay.accept(moseStack);
        moseStack.pushPose();
        // This spins about the vertical line through the block center (0.5, 0.5) so the copy lands
        // on the same footprint, facing the other way.
        moseStack.translate(0.5f, 0.0f, 0.5f);
        moseStack.mulPose(Axis.YP.rotationDegrees(180.0f));
        moseStack.translate(-0.5f, 0.0f, -0.5f);
        overlay.accept(moseStack);
        moseStack.popPose();
    }

    /**
     * In low-performance mode, draws a GROUND item as a plain vanilla-posed
     * sprite, front and back. Returns whether it drew.
     */
    public static boolean ground(ItemStack stack, ItemDisplayContext context, PoseStack moseStack,
                                 Consumer<PoseStack> sprite) {
        if (context == ItemDisplayContext.GROUND && LowPerf.on()) {
            moseStack.pushPose();
            moseStack.translate(0.5f, 0.5f, 0.5f);
            undo(stack, ItemDisplayContext.GROUND, moseStack);
            moseStack.translate(0.0f, VANILLA_LIFT, 0.0f);
            moseStack.scale(VANILLA_SCALE, VANILLA_SCALE, VANILLA_SCALE);
            moseStack.translate(-0.5f, -0.5f, -0.5f);
            sprite.accept(moseStack);
            // The second pass spins about the center within the already lifted and scaled space,
            // giving the sprite a back face in the same spot.
            moseStack.translate(0.5f, 0.0f, 0.5f);
            moseStack.mulPose(Axis.YP.rotationDegrees(180.0f));
            moseStack.translate(-0.5f, 0.0f, -0.5f);
            sprite.accept(moseStack);
            moseStack.popPose();
            return true;
        }
        return false;
    }

    /** Reverses the item model's display transform for the given context;
     *  does nothing if it can't be looked up or has a zero scale. */
    private static void undo(ItemStack stack, ItemDisplayContext context, PoseStack moseStack) {
        ItemTransform t;
        // Any runtime failure in the model lookup leaves the pose untouched instead of breaking
        // the draw.
        try {
            t = Minecraft.getInstance().getItemRenderer().getItemModelShaper().getItemModel(stack).getTransforms()
                    .getTransform(context);
        } catch (RuntimeException e) {
            return;
        }
        // A near-zero scale on any axis would invert to a huge factor, so the transform is then
        // left in place.
        if (t != null && !(Math.abs(t.scale.x()) < 0.0001f) && !(Math.abs(t.scale.y()) < 0.0001f)
                && !(Math.abs(t.scale.z()) < 0.0001f)) {
            // The inverse is applied in reverse order (scale, rotation, translation), undoing
            // translate, rotate, scale; the rotation uses the conjugate of the XYZ Euler
            // quaternion, with 0.017453292 converting degrees to radians.
            moseStack.scale(1.0f / t.scale.x(), 1.0f / t.scale.y(), 1.0f / t.scale.z());
            moseStack.mulPose(new Quaternionf()
                    .rotationXYZ(t.rotation.x() * Mth.DEG_TO_RAD, t.rotation.y() * Mth.DEG_TO_RAD,
                            t.rotation.z() * Mth.DEG_TO_RAD).conjugate());
            moseStack.translate(-t.translation.x(), -t.translation.y(), -t.translation.z());
        }
    }
}
