/*
 * Draws the Stormbreaker or Mjolnir item stack in a way that depends on the display context and on
 * low-perf mode. GUI contexts get a dedicated icon and stop there. In low-perf mode, when a flat
 * model exists, FlatItems.placed may draw it itself; otherwise the flat model is drawn along the
 * weapon axis. In every other case the baked body model is drawn, and crawling lightning is added
 * while the stack is charged. The constructor fixes the body model, lightning regions and scale
 * factor once per instance, and every exit after the left-hand mirror push pops it again.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.storm.StormbreakerItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Renders the Stormbreaker / Mjolnir item: dedicated icons in the GUI, a flat model in
 * low-perf mode, otherwise the baked body model with crawling lightning while charged.
 */
public class StormbreakerRenderer extends BlockEntityWithoutLevelRenderer {
    /** Baked body model of the Stormbreaker. */
    public static final ModelResourceLocation BODY =
            ModelResourceLocation.standalone(MelmeLixMod.id("item/stormbreaker_body"));

    /* Boxes (model units, 1/16 block) the charge lightning crawls over, each as [min, max]:
     * the main region first, then the secondary one. */
    private static final float[][][] STORM_REGIONS = {{{-4.2F, 15.6F, 4.6F}, {20.4F, 34.4F, 11.4F}}, {{6.2F, -2.0F, 6.2F}, {9.8F, 21.0F, 9.8F}}};
    private static final float STORM_BOLT = 0.6321839F;

    public static final ModelResourceLocation MJOLNIR_BODY =
            ModelResourceLocation.standalone(MelmeLixMod.id("item/mjolnir_body"));
    /**
     * Uses the same [region][min, max][x, y, z] layout as STORM_REGIONS, so drawLightning indexes
     * both arrays the same way.
     */
    private static final float[][][] MJOLNIR_REGIONS = {{{1.0F, 12.4F, 4.0F}, {15.0F, 20.6F, 12.0F}}, {{6.6F, -4.0F, 6.6F}, {9.4F, 12.0F, 9.4F}}};

    private final boolean mjolnir;
    private final ModelResourceLocation body;
    private final float[][][] regions;
    private final float bolt;

    public StormbreakerRenderer() { this(false); }

    /**
     * The mjolnir flag picks all three variant fields together, so a renderer never mixes one
     * weapon's model with the other's regions.
     */
    public StormbreakerRenderer(boolean mjolnir) {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
        this.mjolnir = mjolnir;
        this.body = mjolnir ? MJOLNIR_BODY : BODY;
        this.regions = mjolnir ? MJOLNIR_REGIONS : STORM_REGIONS;
        // Scales the charge lightning's step length and width.
        this.bolt = mjolnir ? 1.00F : STORM_BOLT;
    }

    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                              MultiBufferSource buffer, int light, int overlay) {
        if (context == ItemDisplayContext.GUI) {
            if (mjolnir) ItemIcons.mjolnir(stack, pose, buffer, light);
            else ItemIcons.stormbreaker(stack, pose, buffer, light);
            return;
        }
        // This stays null unless low-perf mode is on and FlatModels returns a model, and null
        // skips both flat branches below.
        net.minecraft.client.resources.model.BakedModel flat =
                LowPerf.on() ? FlatModels.get(mjolnir ? "mjolnir" : "stormbreaker") : null;
        // When placed returns true it has already drawn through the callback, so this return comes
        // before any push and needs no pop.
        if (flat != null && FlatItems.placed(stack, context, pose,
                p -> flat(flat, stack, p, buffer, light, overlay))) return;
        Minecraft mc = Minecraft.getInstance();
        boolean leftHand = context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        // mirror the model for the left hand
        if (leftHand) { pose.pushPose(); pose.translate(0.5f, 0.0f, 0.5f); pose.mulPose(Axis.YP.rotationDegrees(180.0f)); pose.translate(-0.5f, 0.0f, -0.5f); }
            // Low-perf: draw the flat model along the weapon's axis instead of the baked body.
        if (flat != null) {
                // This push keeps the axis transform local, and the branch pops both it and the
                // left-hand mirror before returning; skipping either pop would leave the caller's
                // pose stack unbalanced.
                pose.pushPose();
                if (mjolnir) {
                        FlatItems.axis(pose, 3f, 13f, 13.5f, 2.5f, 8f, -10.5f, 8f, 20f);
                } else {
                        FlatItems.axis(pose, 0f, 16f, 14f, 2f, 8f, -11f, 8f, 30.5f);
                }
                flat(flat, stack, pose, buffer, light, overlay);
                pose.popPose();
                if (leftHand) { pose.popPose(); }
                return;
            }
            BakedModel model = mc.getModelManager().getModel(this.body);
            // Each render type the baked model reports gets its own buffer, and the foil flag adds
            // glint when the stack has it.
            for (RenderType type : model.getRenderTypes(stack, true)) {
            VertexConsumer vc = ItemRenderer.getFoilBufferDirect(buffer, type, true, stack.hasFoil());
            mc.getItemRenderer().renderModelLists(model, stack, light, overlay, pose, vc);
        }
        if (StormbreakerItem.isCharged(stack)) {
            // The game time sets the animation frame, and the stack's identity hash seeds it, so
            // two separate stack objects crackle differently.
            if (mc.level != null) drawLightning(pose, buffer, this.regions, mc.level.getGameTime(), System.identityHashCode(stack), this.bolt);
        }
        if (leftHand) pose.popPose();
    }

    private void flat(net.minecraft.client.resources.model.BakedModel fm, ItemStack stack,
                      PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        FlatItems.model(fm, stack, pose, buffer, light, overlay, 1f, 1f, 1f);
        // Bolt icons are drawn on both faces of the flat model, using a fixed light value instead
        // of the world light.
        FlatItems.twoSided(pose, q -> ItemIcons.bolts(stack, q, buffer,
                15728880, 0.53325F, mjolnir));
    }

    private static void drawLightning(PoseStack pose, MultiBufferSource buffer, float[][][] regions, long time, int salt, float fine) {
        boolean low = LowPerf.on();
        // With time 100 the frame is 50 in normal mode and 12 in low-perf mode; within one frame
        // the seed, and so every shape, stays the same across render calls.
        long frame = time / (low ? 8 : 2);
        RandomSource r = RandomSource.create(frame * 7919L + salt);
        // In normal mode about 12% of frames draw nothing, which gives a flicker; low-perf mode
        // always draws.
        if (r.nextFloat() < 0.12F && !low) return;
        pose.pushPose();
        // The region boxes are in model units, so this scale maps them onto block units.
        pose.scale(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);
        int bolts = low ? 1 : 3 + r.nextInt(3);
        LightningColours.Palette c = LightningColours.lightningMode();
        // Build every bolt's path first, then draw them all in one energy pass below.
        List<List<Vector3f>> paths = new ArrayList<>();
        for (int i = 0; i < bolts; i++) {
            // Each bolt uses the main region with 75% chance and the secondary one otherwise.
            float[][] box = regions[r.nextFloat() < 0.75F ? 0 : 1];
            // All random draws happen here, before the energy callback, so when that callback runs
            // cannot change the shapes; for Stormbreaker the step is 2.4 × 0.632 ≈ 1.52.
            paths.add(LightningDraw.crawl(r, box[0], box[1], 5 + r.nextInt(5), 2.4F * fine));
        }
        LateGlow.energy(pose, buffer, RenderType.lightning(), (m, vc) -> {
            for (List<Vector3f> pts : paths)
                LightningDraw.bolt(m, vc, pts, 0.22F * fine, 1f, c.core, c.halo);
        });
        pose.popPose();
    }
}
