package com.melmelix.gamma.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/**
 * Renders the Gamma Device on the player's left forearm.
 *
 * <p>The device is drawn into the transform of the player model's
 * {@code leftArm} part, so it follows whatever animation moves the arm.
 * A worn device is drawn lit with a glow pass; an empty one is drawn with
 * the dark texture and no glow.
 *
 * <p>The first-person hand is handled by {@link FirstPerson}.
 */
public class GammaDeviceLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** Texture for the empty, unlit device. */
    public static final ResourceLocation EMPTY_TEXTURE = MelmeLixMod.id(
            "textures/entity/gamma/device_empty.png");

    public GammaDeviceLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Shown for a worn or an empty device, unless the brute form is showing.
        boolean empty = CoreSlot.emptyGammaWorn(player);
        // Checking the empty slot first lets one call decide both visibility and which texture is
        // used; the worn check is only needed when the slot is not empty.
        if (!player.isInvisible() && (empty || CoreSlot.gammaWorn(player))
                && !GammaFormClient.showsBrute(player, partialTick)) {
            // Overlay uses the player's hurt flash with a white-flash value of 0, so the device
            // reddens with the body when hit.
            draw(pose, buffer, light, LivingEntityRenderer.getOverlayCoords(player, 0), this.getParentModel().leftArm,
                    player.getSkin().model() == PlayerSkin.Model.SLIM, ageInTicks, !empty);
        }
    }

    /**
     * Draw the device on the given (already-animated) arm part. Shared by the
     * third-person layer and the first-person {@link FirstPerson} path.
     */
    static void draw(PoseStack pose, MultiBufferSource buffer, int light, int overlay, ModelPart arm,
                     boolean slim, float ageInTicks, boolean glow) {
        // A hidden arm part, such as when the sleeve layer or a mod hides it, draws nothing, and
        // returns before pushPose so the stack stays balanced.
        if (!arm.visible) return;
        GammaDeviceModel model = GammaFormClient.deviceModel();
        pose.pushPose();
        // Applying the arm's own pivot and rotation first puts the device in arm space, so it
        // follows swing, crouch and any other animation of the left arm.
        arm.translateAndRotate(pose);
        // Slim skins have a 3-pixel arm instead of 4; a shift of half a pixel (1/32 block) keeps
        // the cuff centred on the thinner arm.
        if (slim) pose.translate(-0.03125F, 0.0F, 0.0F);
        model.renderToBuffer(pose, buffer.getBuffer(RenderType.entityCutoutNoCull(
                glow ? GammaDeviceModel.TEXTURE : EMPTY_TEXTURE)), light, overlay, 0xFFFFFFFF);
        // The glow pass is skipped in the shader shadow pass.
        if (glow && !ShaderCompat.shadowPass()) {
            // Slow breathing glow (~2s cycle); steady under low-performance mode.
            float k = LowPerf.on() ? 1.0F
                    : 0.82F + 0.18F * Mth.sin(ageInTicks * 0.16F);
            // k stays between 0.64 and 1.0, so g runs from about 163 to 255; the clamp only guards
            // rounding at the ends.
            int g = Mth.clamp(Math.round(k * 255), 0, 255);
            // Grey tint scaled by the breath; full-bright.
            model.renderToBuffer(pose, buffer.getBuffer(RenderType.eyes(GammaDeviceModel.GLOW)), 0xF000F0,
                    OverlayTexture.NO_OVERLAY, 0xFF000000 | g << 16 | g << 8 | g);
        }
        // Must pair with the pushPose above on every path past the visibility check, or later
        // layers inherit the arm transform.
        pose.popPose();
    }

    /**
     * Draws the device on the first-person left arm while a Gamma device,
     * worn or empty, is in the core slot: resets the player model's pose
     * fields, runs {@code setupAnim}, clears the arm's {@code xRot}, then
     * delegates to {@link #draw}.
     */
    @EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix")
    public static final class FirstPerson {
        private FirstPerson() {}

        /**
         * Runs at lowest priority so the cancelled check sees every other handler's decision.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onArm(RenderArmEvent event) {
            var player = event.getPlayer();
            // A cancelled arm render is not drawn over, and only the left arm carries the device.
            if (event.isCanceled() || event.getArm() != HumanoidArm.LEFT) return;
            if (!CoreSlot.gammaWorn(player) && !CoreSlot.emptyGammaWorn(player)) return;

            var mc = Minecraft.getInstance();
            // The player may be rendered by a non-player renderer; then there is no PlayerModel
            // arm to attach to.
            if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer playerRenderer)) return;
            PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
            // The shared player model still holds the third-person pose from the last entity
            // drawn; these fields are cleared before setupAnim so the first-person arm is not bent
            // by another player's swing, crouch or swim.
            model.attackTime = 0.0F;   // clear any melee swing pose
            model.crouching = false;
            model.swimAmount = 0.0F;
            model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            // setupAnim can still leave an xRot on the arm; zeroing it matches the straight arm
            // drawn for the hand.
            model.leftArm.xRot = 0.0F; // un-rotate the arm
            // Lit only while the device is worn, dark when empty.
            draw(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(),
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                    model.leftArm, player.getSkin().model() == PlayerSkin.Model.SLIM, player.tickCount,
                    CoreSlot.gammaWorn(player));
        }
    }

    /** Adds the device layer to the player renderers of both skins. */
    @EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class ThirdPerson {
        private ThirdPerson() {}

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            for (PlayerSkin.Model skin : event.getSkins()) {
                if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                    renderer.addLayer(new GammaDeviceLayer(renderer));
                }
            }
        }
    }
}
