/*
 * Draws, for players in god mode who are not invisible, full-bright tinted eyes and, unless
 * low-performance mode is on, a few short lightning bolts crawling over random body parts. The
 * static handler adds one instance to each player renderer during layer registration. Each render
 * first hands the posed model to GodAura, then reads the palette, draws the eyes and finally the
 * bolts. Bolt randomness is seeded from half the tick age and the entity id, so a pattern holds
 * steady for two ticks.
 */
package com.melmelix.storm.godmode.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ClientLightning;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LightningColours;
import com.melmelix.client.LightningDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.storm.armor.ThunderArmor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Vector3f;

/** Lightning crawling over a player in god mode, plus glowing eyes. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class GodAuraLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Drawn through the eyes render type and coloured per vertex, so the tint comes from the
     * palette.
     */
    private static final ResourceLocation EYES_WHITE = MelmeLixMod.id("textures/entity/storm_eyes_white.png");

    public GodAuraLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Walks every skin model, so both wide and slim renderers get the layer; renderers of
        // other types are skipped.
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new GodAuraLayer(renderer));
            }
        }
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (!GodModeClient.god(player) || player.isInvisible()) return;
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // Hand the posed model to the shared aura state.
        GodAura.capture(player, pose, model);
        // Palette read once per render.
        LightningColours.Palette c = GodAura.palette(player);

        // Full-bright glowing eyes tinted by the palette; not drawn while charged.
        if (!ClientLightning.isCharged(player)) {
            VertexConsumer eyes = buffer.getBuffer(RenderType.eyes(EYES_WHITE));
            // brighten returns only RGB, so the alpha byte is forced to fully opaque here;
            // 15728880 is the packed value for maximum block and sky light.
            int glow = 0xFF000000 | brighten(c.eyes);
            model.head.render(pose, eyes, 15728880, OverlayTexture.NO_OVERLAY, glow);
        }

        if (LowPerf.on()) return; // low-performance mode: only the eyes are drawn

        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        // Slim skins have 3-pixel arms instead of 4, which narrows the arm boxes below.
        float armW = slim ? 3.0F : 4.0F;
        // Thunder armour pushes the crawl further out and thickens the bolts on plated parts.
        boolean chest = ThunderArmor.wears(player, EquipmentSlot.CHEST);
        boolean legs = ThunderArmor.wears(player, EquipmentSlot.LEGS);
        // Pads every box outward on all sides, e.g. an armoured body spans x from -4.9 to 4.9
        // instead of -4.4 to 4.4.
        float in = (chest || legs) ? 0.9F : 0.4F;
        // Rows hold the model part, box minimum, box maximum in model pixels, and whether the part
        // counts as plated; the head is never plated.
        Object[][] parts = {
                {model.head, new float[]{-4.4F, -8.4F, -4.4F}, new float[]{4.4F, 0.2F, 4.4F}, false},
                {model.body, new float[]{-4.0F - in, -in, -2.0F - in}, new float[]{4.0F + in, 12.0F + in, 2.0F + in}, chest},
                {model.rightArm, new float[]{-armW + 1.0F - in, -2.0F - in, -2.0F - in}, new float[]{1.0F + in, 10.0F + in, 2.0F + in}, chest},
                {model.leftArm, new float[]{-1.0F - in, -2.0F - in, -2.0F - in}, new float[]{armW - 1.0F + in, 10.0F + in, 2.0F + in}, chest},
                {model.rightLeg, new float[]{-2.0F - in, -in, -2.0F - in}, new float[]{2.0F + in, 12.0F + in, 2.0F + in}, legs},
                {model.leftLeg, new float[]{-2.0F - in, -in, -2.0F - in}, new float[]{2.0F + in, 12.0F + in, 2.0F + in}, legs},
        };

        // Truncation keeps the frame fixed for two ticks, e.g. ages 6.0 and 7.9 both give frame 3.
        long frame = (long) (ageInTicks / 2.0F);
        RandomSource r = RandomSource.create(frame * 1000033L + player.getId() * 37L);
        // Unharnessed players get bolts on about one frame in three; harnessed ones always, since
        // nextInt(1) is 0.
        if (r.nextInt(GodModeClient.harnessed(player) ? 1 : 3) != 0) return;
        // Armoured players get 3 or 4 bolts, others 2 or 3.
        int bolts = (chest || legs) ? 3 + r.nextInt(2) : 2 + r.nextInt(2); // armoured: a denser crawl
        for (int i = 0; i < bolts; i++) {
            // Parts may repeat, and a hidden part drops its bolt with no replacement, so fewer
            // bolts can appear.
            Object[] part = parts[r.nextInt(parts.length)];
            ModelPart mp = (ModelPart) part[0];
            if (!mp.visible) continue;
            boolean plate = (Boolean) part[3];
            pose.pushPose();
            mp.translateAndRotate(pose);
            // Moves into the part's own space and scales so the pixel-unit boxes line up with the
            // model's 1/16 block units.
            pose.scale(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);
            // Each bolt gets 4 to 8 points; plated parts pass the larger 2.4 value.
            List<Vector3f> pts = LightningDraw.crawl(r,
                    (float[]) part[1], (float[]) part[2], 4 + r.nextInt(5), plate ? 2.4F : 1.8F);
            // Drawn through the late glow pass.
            float w = plate ? 0.24F : 0.17F;
            LateGlow.energy(pose, buffer, RenderType.lightning(), (m, vc) ->
                    LightningDraw.bolt(m, vc, pts, w, 0.95F, c.core, c.halo));
            // Restores the layer pose so the next bolt starts from the untransformed state.
            pose.popPose();
        }
    }

    /** Blends a colour halfway toward white. */
    private static int brighten(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Each channel moves halfway to 255 with integer division, e.g. 100 becomes 177 and 255
        // stays 255.
        r += (255 - r) / 2;
        g += (255 - g) / 2;
        b += (255 - b) / 2;
        return (r << 16) | (g << 8) | b;
    }
}
