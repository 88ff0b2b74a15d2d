package com.melmelix.client;

import com.melmelix.sanctum.AstralBodyEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Client-side of the astral projection. A player whose AstralBodyEntity is
 * nearby is drawn in place of the normal renderer: their own skin and pose,
 * whitewashed and translucent, with a gentle hover and a glowing outer pass.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class AstralClient {

    private AstralClient() {}

    /** Is there an astral body owned by this player within range? */
    public static boolean isAstral(Player p) {
        if (p == null) return false;
        // Only bodies within 24 blocks of the player's bounding box count, so a body left farther
        // away drops the player back to normal rendering.
        for (AstralBodyEntity b : p.level().getEntitiesOfClass(
                AstralBodyEntity.class, p.getBoundingBox().inflate(24))) {
            // Ownership is matched by numeric entity id, so the body counts only while the owner
            // holds that same id in this client level.
            if (b.ownerId() == p.getId()) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (!(player instanceof AbstractClientPlayer cp) || !isAstral(player)) return;

        // Cancelling stops the vanilla player renderer, so everything below has to draw the whole
        // figure itself.
        event.setCanceled(true);
        PlayerModel<AbstractClientPlayer> model =
                event.getRenderer().getModel();

        float pt = event.getPartialTick();
        float bodyYaw = Mth.rotLerp(pt, cp.yBodyRotO, cp.yBodyRot);
        // Head yaw is relative to the interpolated body yaw because setupAnim expects the head
        // turn, not the world heading.
        float netHead = Mth.rotLerp(pt, cp.yHeadRotO, cp.yHeadRot) - bodyYaw;
        float age = cp.tickCount + pt;

        // Normal walk cycle, but no mid-attack swing, no riding or child pose.
        float walk = cp.walkAnimation.position(pt);
        float walkSpeed = cp.walkAnimation.speed(pt);
        // The model instance is shared with normal player rendering, so these flags are reset
        // before setupAnim to keep a previous frame's swing, riding or baby pose out of the astral
        // figure.
        model.attackTime = 0.0F;
        model.riding = false;
        model.young = false;
        model.prepareMobModel(cp, walk, walkSpeed, pt);
        model.setupAnim(cp, walk, walkSpeed, age, netHead, cp.getViewXRot(pt));

        // Astral arms out like wisp wings instead of the natural dangle.
        model.rightArm.zRot += 0.25F + Mth.sin(age * 0.1F) * 0.05F;
        model.leftArm.zRot -= 0.25F + Mth.sin(age * 0.1F) * 0.05F;

        ResourceLocation skin = cp.getSkin().texture();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        pose.pushPose();
        boolean low = LowPerf.on();
        // The hover bob is at most 0.08 blocks and is skipped in low-performance mode.
        pose.translate(0.0F, low ? 0.0F : Mth.sin(age * 0.08F) * 0.08F, 0.0F);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        // Negative X and Y flip the model into the renderer's coordinate space; 0.9375 is the same
        // player scale the normal renderer uses, and the -1.501 shift puts the feet on the ground.
        pose.scale(-0.9375F, -0.9375F, 0.9375F);
        pose.translate(0.0F, -1.501F, 0.0F);

        // Whitewashed and transparent — only a faint warmth of your colours.
        int alpha = low ? 160 : (int) (150.0F + 40.0F * Mth.sin(age * 0.2F));
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(skin)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                (alpha << 24) | 0xFFF2D0);

        // Slightly enlarged emissive pass: a faint glowing outline.
        if (low) { pose.popPose(); return; }
        // The outline pass is a little larger and a little lower, then drawn emissive at a low
        // alpha of 0x3C so it reads as a glow around the body.
        pose.scale(1.06F, 1.03F, 1.06F);
        pose.translate(0.0F, -0.02F, 0.0F);
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucentEmissive(skin)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0x3CFFD890);

        pose.popPose();
    }
}
