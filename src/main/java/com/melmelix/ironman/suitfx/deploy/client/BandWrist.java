package com.melmelix.ironman.suitfx.deploy.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.pod.PodBond;
import com.melmelix.ironman.suit.client.SuitOverlays;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/**
 * Draws the wrist band as a steel cuff with a lit emitter on the player's arm: in first person through the
 * {@link RenderArmEvent} hook, and in third person through a player render layer. It shows while the player has a
 * bound pod and no suit chest piece.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BandWrist {
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/item/suit_recall_band.png");
    /**
     * Converts model pixels to block units: 16 pixels make one block.
     */
    private static final float PX = 1.0F / 16.0F;

    // texel positions in the band texture used for each part of the cuff
    private static final float[] DARK = {6.5F, 4.5F};
    private static final float[] STEEL = {6.5F, 3.5F};
    private static final float[] LIGHT = {7.5F, 7.5F};
    private static final float[] CORE = {7.5F, 8.5F};

    private static final float TOP = 7.0F;    // upper band edge along the arm
    private static final float BOTTOM = 8.8F; // lower band edge along the arm
    private static final float RIM = 0.3F;    // height of each steel rim
    /** How far the cuff stands out from the arm's surface. */
    private static final float PUFF = 0.45F;

    private BandWrist() { }

    /**
     * Hidden for a null or invisible player and whenever a suit chest piece is worn. It also needs
     * a bound pod.
     */
    public static boolean shown(Player player) {
        return player != null && !player.isInvisible() && !SuitOverlays.suitPiece(player, EquipmentSlot.CHEST)
                && PodBond.hasBoundPod(player);
    }

    /** After the vanilla hand is drawn, in the hand's own transform: paint the cuff on the wrist. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    @SuppressWarnings("unchecked")
    public static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        // This runs at the lowest priority, so every other handler has already had its say. A
        // canceled event means no hand is drawn, and then no cuff either.
        if (event.isCanceled() || !shown(player)) {
            return;
        }
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        if (!(dispatcher.getRenderer(player) instanceof PlayerRenderer renderer)) {
            return;
        }
        // Reset the model to a neutral pose and level the arm so the cuff follows the first-person hand.
        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        // The renderer's model is shared and keeps the last entity's pose. The flags above are
        // cleared before setupAnim because setupAnim reads them.
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

        boolean right = event.getArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? model.rightArm : model.leftArm;
        arm.xRot = 0.0F;
        // Slim skins have 3-pixel-wide arms instead of 4.
        cuff(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), arm, right,
                player.getSkin().model() == PlayerSkin.Model.SLIM);
    }

    /** Draws the cuff in the given arm's transform; nothing when the arm is hidden. */
    static void cuff(PoseStack pose, MultiBufferSource buffer,
                     int light, ModelPart arm, boolean right, boolean slim) {
        if (!arm.visible) {
            return;
        }
        // Push and pop are paired so the arm transform doesn't leak into later rendering.
        pose.pushPose();
        arm.translateAndRotate(pose);

        float x0, x1, z0, z1;
        z0 = -2.0F;
        z1 = 2.0F;
        // In arm-local pixels, a wide right arm spans x -3..1 and a slim one -2..1. A left arm
        // spans -1..3 or -1..2, and z always spans -2..2.
        if (right) {
            x0 = slim ? -2.0F : -3.0F;
        } else {
            x0 = -1.0F;
        }
        x1 = x0 + (slim ? 3.0F : 4.0F);

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(TEX));
        PoseStack.Pose p = pose.last();
        // With PUFF 0.45, a wide right arm's cuff spans x -3.45..1.45 and z -2.45..2.45.
        float bx0 = x0 - PUFF, bx1 = x1 + PUFF, bz0 = z0 - PUFF, bz1 = z1 + PUFF;

        // band body: dark steel
        box(vc, p, bx0, TOP + RIM, bz0, bx1, BOTTOM - RIM, bz1, DARK, light);
        // steel rims on both edges, slightly wider than the body
        float e = 0.08F;
        box(vc, p, bx0 - e, TOP,     bz0 - e, bx1 + e, TOP + RIM,     bz1 + e, STEEL, light);
        box(vc, p, bx0 - e, BOTTOM - RIM, bz0 - e, bx1 + e, BOTTOM, bz1 + e, STEEL, light);
        // the emitter light and its core on the outer side, drawn full-bright
        int glow = 0x00F000F0;
        // The outer side is -x for the right arm and +x for the left. The emitter sits 0.1 pixel
        // beyond the body there.
        float ron = right ? bx0 - 0.1F : bx1 + 0.1F;
        // Band centre: (7 + 8.8) / 2 = 7.9 pixels down the arm.
        float rmid = (TOP + BOTTOM) * 0.5F;
        // The light is 1 pixel tall and 1.2 deep, centred on z 0. Its x bounds are ordered by side
        // so min stays below max.
        box(vc, p, right ? ron : bx1,      rmid - 0.5F, -0.6F, right ? bx0 : ron,      rmid + 0.5F, 0.6F, LIGHT, glow);
        // The core is smaller and reaches 0.05 further out than the light, so it shows on top of
        // it.
        box(vc, p, right ? ron - 0.05F : bx1,
                rmid - 0.2F, -0.25F,
                right ? bx0 : ron + 0.05F,
                rmid + 0.2F, 0.25F, CORE, glow);
        pose.popPose();
    }

    private static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                            float x1, float y1, float z1, float[] texel, int light) {
        // Every face samples one texel point, so each part is a single flat colour; for example,
        // DARK gives u = 6.5 / 16.
        float u = texel[0] / 16.0F, v = texel[1] / 16.0F;
        // Scaling happens after the texel lookup, turning pixel extents into the block units the
        // pose matrix expects.
        x0 *= PX; y0 *= PX; z0 *= PX; x1 *= PX; y1 *= PX; z1 *= PX;
        quad(vc, p, u, v, light, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // down
        quad(vc, p, u, v, light, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);  // up
        quad(vc, p, u, v, light, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0); // north
        quad(vc, p, u, v, light, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);  // south
        quad(vc, p, u, v, light, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // west
        quad(vc, p, u, v, light, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);  // east
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p, float u, float v, int light,
                             float nx, float ny, float nz, float... c) {
        // c holds four corners as consecutive x, y, z triples, 12 floats in all.
        for (int i = 0; i < 4; i++) {
            vc.addVertex(p.pose(), c[i * 3], c[i * 3 + 1], c[i * 3 + 2])
                    .setColor(255, 255, 255, 255)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(p, nx, ny, nz);
        }
    }

    /**
     * AddLayers is a mod bus event, hence this separate subscriber.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() { }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // A layer is added to every player skin renderer, so third person covers both wide and
            // slim models.
            for (PlayerSkin.Model skin : event.getSkins()) {
                if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                    renderer.addLayer(new BandWristLayer(renderer));
                }
            }
        }
    }
}
