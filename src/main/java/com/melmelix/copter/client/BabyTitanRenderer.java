package com.melmelix.copter.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.copter.BabyTitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Renders Baby Titan, scaled down, together with the Gauntlet cart: under him while he rides it, and
 * where he left it for a short while after he gets off.
 */
public class BabyTitanRenderer extends MobRenderer<BabyTitanEntity, BabyTitanModel> {

    private static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/thanoscopter/baby_titan.png");

    private static final ResourceLocation CART =
            MelmeLixMod.id("textures/entity/thanoscopter/gauntlet_cart.png");

    /** Render scale of the mob. */
    private static final float SCALE = 0.85F;

    /** Render scale of the cart. */
    private static final float CART_SCALE = 1.15F;

    private final GauntletCartModel cart;

    /** Last body yaw while riding, per entity id, so the left-behind cart keeps its heading. */
    private final Map<Integer, Float> cartYaw = new HashMap<>();

    /**
     * 0.45 is the shadow radius passed to MobRenderer.
     */
    public BabyTitanRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new BabyTitanModel(BabyTitanModel.createLayer().bakeRoot()), 0.45F);
        this.cart = new GauntletCartModel(GauntletCartModel.createLayer().bakeRoot());
    }

    @Override
    protected void scale(BabyTitanEntity entity, PoseStack pose, float partialTick) {
        pose.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public void render(BabyTitanEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int packedLight) {
        final boolean onBoard = entity.inCart();
        final float bodyYaw =
                net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);

        // The lift onto the cart floor must apply only to the mob, so it is popped again before
        // the cart is drawn from the untranslated pose.
        pose.pushPose();

        if (onBoard) {
            // lift him onto the cart's floor
            pose.translate(0.0F, 0.23750001F, 0.0F);
            // Recorded every frame while riding so the cart left behind keeps the last heading he
            // had on board.
            cartYaw.put(entity.getId(), bodyYaw);
        }
        super.render(entity, yaw, partialTick, pose, buffer, packedLight);
        pose.popPose();

        int since = entity.sinceCart();

        if (onBoard) {
            drawCart(entity, pose, buffer, packedLight, Vec3.ZERO, bodyYaw, 1.0F);
        } else if (since >= 0 && since < 30) {
            // the cart stays where he left it and shrinks over its last 8 ticks
            Vec3 at = entity.cartAt().subtract(entity.getPosition(partialTick));
            // Fade is 0 until tick 22 and reaches 1 at tick 30, e.g. since 26 with partialTick 0
            // gives 0.5, so the cart is drawn at 1 - 0.5 * 0.6 = 0.7 of its size.
            float fade = Math.max(0.0F, (since + partialTick - 22.0F) / 8.0F);
            drawCart(entity, pose, buffer, packedLight, at,
                    cartYaw.getOrDefault(entity.getId(), bodyYaw),
                    1.0F - fade * 0.6F);
        } else if (since >= 30) {
            // Once the left-behind cart has had its 30 ticks, the stored heading is dropped so the
            // map does not keep one entry per entity id it has ever seen.
            cartYaw.remove(entity.getId());
        }
    }

    /**
     * Draws the cart at {@code offset} from the entity, turned to {@code yaw} and scaled by
     * {@code scale}.
     *
     * @param offset cart position relative to the entity; ZERO when riding
     */
    private void drawCart(BabyTitanEntity entity, PoseStack pose, MultiBufferSource buffer,
                          int packedLight, Vec3 offset, float yaw, float scale) {
        pose.pushPose();
        pose.translate(offset.x, offset.y, offset.z);
        // 180 - yaw together with the negative x and y scale below gives the same orientation
        // MobRenderer applies to living models.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        // X and Y are negated to flip model space, where +y is down, into world space; the fade
        // factor scales all three axes evenly.
        pose.scale(-CART_SCALE * scale, -CART_SCALE * scale, CART_SCALE * scale);
        // the usual living-entity model offset in the flipped model space
        pose.translate(0.0F, -1.501F, 0.0F);

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(CART));
        cart.root.render(pose, vc, packedLight, OverlayTexture.NO_OVERLAY);

        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(BabyTitanEntity entity) {
        return TEX;
    }
}
