/*
 * Draws citizens as player-shaped humanoids: before each frame it picks the wide or slim model
 * from the citizen's kind and variant, then scales by kind with a small per-UUID spread and lowers
 * seated citizens onto their seat. Added layers draw garb, glowing eyes and held items; the item
 * layer passes weapons that WeaponHold manages over to it. A chatter line is drawn above nearby
 * citizens whose say code is non-zero. Textures are looked up by name through a static cache
 * shared by every instance.
 */
package com.melmelix.world.wakanda.people.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.world.wakanda.people.CitizenChatter;
import com.melmelix.world.wakanda.people.CitizenEntity;
import com.melmelix.world.wakanda.people.CitizenKind;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public class CitizenRenderer extends HumanoidMobRenderer<CitizenEntity, CitizenModel> {
    /**
     * The model the superclass was built with; render swaps this.model between this and slim every
     * frame.
     */
    private final CitizenModel wide;
    private final CitizenModel slim;
    private final GarbModel garbWide;
    private final GarbModel garbSlim;

    /**
     * One ResourceLocation per texture name, built on first use and then reused.
     */
    private static final Map<String, ResourceLocation> TEX = new HashMap<>();

    public CitizenRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new CitizenModel(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        this.wide = this.model;
        this.slim = new CitizenModel(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.garbWide = new GarbModel(ctx.bakeLayer(GarbModel.WIDE));
        this.garbSlim = new GarbModel(ctx.bakeLayer(GarbModel.SLIM));
        addLayer(new GarbLayer());
        addLayer(new GlowLayer());
        // Swap the vanilla hand layer for one that positions managed weapons itself.
        this.layers.removeIf(l -> l instanceof ItemInHandLayer && !(l instanceof SpearHand));
        // Added after the garb and glow layers, so held items are drawn after them.
        addLayer(new SpearHand(this, ctx.getItemInHandRenderer()));
    }

    /**
     * The name becomes a file under textures/entity/wakanda_people with a .png suffix, so
     * tex("garb_x") resolves to textures/entity/wakanda_people/garb_x.png.
     */
    static ResourceLocation tex(String name) {
        return TEX.computeIfAbsent(name, n -> MelmeLixMod.id("textures/entity/wakanda_people/" + n + ".png"));
    }

    @Override
    public void render(
            CitizenEntity entity,
            float yaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        // Must be set before super.render, because the superclass animates and draws this.model,
        // and every layer reaches the same model through getParentModel.
        this.model = entity.kind().slim(entity.variant()) ? slim : wide;
        super.render(entity, yaw, partialTick, poseStack, buffer, packedLight);

        // Show the current chatter line above citizens within 14 blocks.
        int say = entity.say();
        // A say code of 0 means there is nothing to show. Comparing squared distances against 196
        // avoids a square root.
        if (say != 0 && entityRenderDispatcher.distanceToSqr(entity) < 14.0 * 14.0) {
            chatter(entity, say, poseStack, buffer, packedLight);
        }
    }

    /** Draws the chatter line, wrapped to rows, above the citizen's head. */
    private void chatter(CitizenEntity c, int code, PoseStack pose, MultiBufferSource buf, int light) {
        Font font = getFont();
        Component line = Component.translatable(CitizenChatter.key(c.kind(), code));
        // Wraps the translated line into rows no wider than 150 font units.
        List<FormattedCharSequence> rows = font.split(line, 150);

        pose.pushPose();
        // Rows run downward at 10 units each, which is 0.22 blocks at this scale. Lifting by 0.25
        // per extra row keeps the last row just above the head; three rows lift by an extra 0.5.
        pose.translate(0, c.getBbHeight() + 0.55F + 0.25F * (rows.size() - 1), 0);
        // Turns the text to face the camera; the negative y scale that follows flips it, since
        // font y grows downward.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        pose.scale(0.022F, -0.022F, 0.022F);
        Matrix4f mat = pose.last().pose();
        // Translucent ARGB backing colour, used only by the see-through pass.
        int dim = 0x66101418;
        for (int i = 0; i < rows.size(); i++) {
            FormattedCharSequence row = rows.get(i);
            float x = -font.width(row) / 2f;
            float y = i * 10f;
            // A faint see-through pass with a backing, then the line itself on top of it.
            font.drawInBatch(row, x, y, 0x40f2ead8, false, mat, buf, Font.DisplayMode.SEE_THROUGH, dim, light);
            font.drawInBatch(row, x, y, 0xfff6eedc, false, mat, buf, Font.DisplayMode.NORMAL, 0, light);
        }
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(CitizenEntity entity) {
        // Kind id and variant joined by an underscore, so variant 2 gives "<id>_2"; GlowLayer
        // appends "_glow" to the same name.
        return tex(entity.kind().id + "_" + entity.variant());
    }

    @Override
    protected void scale(CitizenEntity c, PoseStack poseStack, float partialTick) {
        // The base scale of 0.9375 is then multiplied by a factor that depends on the kind.
        float s = 0.9375F;
        CitizenKind kind = c.kind();
        // Size varies slightly per citizen, derived from the UUID; children keep the base size.
        if (kind == CitizenKind.JABARI) s *= 1.05F;
        else if (kind == CitizenKind.ROYAL_GUARD)
            s *= 1.0F + (((c.getUUID().hashCode() >>> 3) % 5) - 2) * 0.010F;
        else if (kind.warrior()) s *= 1.04F + (((c.getUUID().hashCode() >>> 3) % 5) - 2) * 0.010F;
        else if (kind != CitizenKind.CHILD) s *= 1.0F + (((c.getUUID().hashCode() >>> 3) % 7) - 3) * 0.012F;
        poseStack.scale(s, s, s);
    }

    // Lower sitting citizens onto their seat.
    @Override
    protected void setupRotations(
            CitizenEntity c, PoseStack poseStack, float bob, float bodyYaw, float partial, float scale) {
        super.setupRotations(c, poseStack, bob, bodyYaw, partial, scale);
        // Seated citizens drop 0.48 blocks, or 0.24 as babies. Passengers are skipped so they keep
        // the vehicle's seat height.
        if (c.sitting() != CitizenEntity.SIT_NONE && !c.isPassenger()) poseStack.translate(0.0F, c.isBaby() ? -0.24F : -0.48F, 0.0F);
    }

    /**
     * Item layer that hands weapons managed by {@link WeaponHold} over to it, so spears are held along
     * the shaft. Everything else goes through the vanilla transform.
     */
    static final class SpearHand extends ItemInHandLayer<CitizenEntity, CitizenModel> {
        private final ItemInHandRenderer hand;

        SpearHand(CitizenRenderer parent, ItemInHandRenderer hand) {
            super(parent, hand);
            this.hand = hand;
        }

        @Override
        protected void renderArmWithItem(
                LivingEntity body,
                ItemStack stack,
                ItemDisplayContext display,
                HumanoidArm arm,
                PoseStack pose,
                MultiBufferSource buf,
                int light) {
            // Non-citizen bodies and stacks WeaponHold does not manage go through the vanilla item
            // transform unchanged.
            if (!(body instanceof CitizenEntity c) || !WeaponHold.managed(stack)) {
                super.renderArmWithItem(body, stack, display, arm, pose, buf, light);
                return;
            }
            boolean dominant = arm == c.getMainArm();
            // Only the main arm follows the attack swing.
            float attack = dominant ? getParentModel().attackTime : 0;
            if (WeaponHold.club(stack) && attack > 0) {
                // A swinging club uses the vanilla transform.
                super.renderArmWithItem(body, stack, display, arm, pose, buf, light);
                return;
            }
            float thrust = 0;
            if (WeaponHold.spear(stack) && dominant) {
                // Gesture 7 holds the spear at a fixed angle; otherwise it follows the attack swing.
                thrust = c.gesture() == CitizenEntity.G_THROW ? 1.38F : WeaponHold.thrust(0, attack);
            }
            // CitizenModel extends PlayerModel, which is a HumanoidModel, so this cast holds for
            // every parent model.
            WeaponHold.render(
                    (HumanoidModel<?>) getParentModel(),
                    hand,
                    body,
                    stack,
                    display,
                    arm,
                    thrust,
                    pose,
                    buf,
                    light);
        }
    }

    /** Draws the kind's garb, posed to match the body beneath it. */
    final class GarbLayer extends RenderLayer<CitizenEntity, CitizenModel> {
        GarbLayer() {
            super(CitizenRenderer.this);
        }

        @Override
        public void render(
                PoseStack poseStack,
                MultiBufferSource buffer,
                int packedLight,
                CitizenEntity c,
                float limbSwing,
                float limbAmount,
                float partial,
                float ageInTicks,
                float yaw,
                float pitch) {
            int v = c.variant();
            String garb = c.kind().garb(v);
            // Kinds with no garb for this variant, and invisible citizens, draw nothing here.
            if (garb == null || c.isInvisible()) return;
            // Matches the body's wide or slim choice so the shoulder plates sit on arms of the
            // same width.
            GarbModel model = c.kind().slim(v) ? garbSlim : garbWide;
            // Has to run before render, because it copies the parent's already-animated parts and
            // sets which pieces are visible.
            model.pose(getParentModel(), c.kind().garbParts(v), limbAmount);
            model.render(
                    poseStack,
                    buffer.getBuffer(RenderType.entityCutoutNoCull(tex("garb_" + garb))),
                    packedLight,
                    LivingEntityRenderer.getOverlayCoords(c, 0));
        }
    }

    /** Emissive eye layer, drawn at full brightness for kinds that glow. */
    final class GlowLayer extends RenderLayer<CitizenEntity, CitizenModel> {
        GlowLayer() {
            super(CitizenRenderer.this);
        }

        @Override
        public void render(
                PoseStack poseStack,
                MultiBufferSource buffer,
                int packedLight,
                CitizenEntity c,
                float limbSwing,
                float limbAmount,
                float partial,
                float ageInTicks,
                float yaw,
                float pitch) {
            int v = c.variant();
            // Only kinds whose variant glows get the extra pass, using the body texture name with
            // "_glow" appended.
            if (!c.kind().glows(v) || c.isInvisible()) return;
            getParentModel()
                    .renderToBuffer(
                            poseStack,
                            buffer.getBuffer(RenderType.eyes(CitizenRenderer.tex(c.kind().id + "_" + v + "_glow"))),
                            15728880,
                            OverlayTexture.NO_OVERLAY);
        }
    }
}
