/*
 * Draws an always-lit eye overlay on the head of a charged, visible player. When low-performance
 * mode is off, it then adds a few random lightning bolts crawling over padded boxes around the
 * body parts. Bolts go through LateGlow.energy, so they are deferred to the late glow pass or
 * drawn in place. Bolt layout depends only on a two-tick time step and the player's id, so it
 * holds steady between steps.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

/** Electric eyes and crawling lightning over a charged player. */
public class LightningAuraLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * The coloured eye mask, used untinted with the original palette.
     */
    private static final ResourceLocation EYES =
            MelmeLixMod.id("textures/entity/storm_eyes.png");

    /** The same mask in white, tinted with the palette's eye colour. */
    private static final ResourceLocation EYES_WHITE =
            MelmeLixMod.id("textures/entity/storm_eyes_white.png");

    public LightningAuraLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Nothing is drawn for uncharged or invisible players, not even the eyes.
        if (!ClientLightning.isCharged(player) || player.isInvisible()) return;
        PlayerModel<AbstractClientPlayer> model = getParentModel();

        LightningColours.Palette c = LightningColours.lightningMode();

        // The original palette uses the coloured texture untinted; others tint the white mask.
        VertexConsumer eyes = buffer.getBuffer(RenderType.eyes(
                c.original ? EYES : EYES_WHITE));
        // 0xF000F0 is full-bright packed light. The tint keeps full alpha and takes the palette's
        // eye RGB in the low 24 bits.
        model.head.render(pose, eyes, 0xF000F0, OverlayTexture.NO_OVERLAY,
                c.original ? 0xFFFFFFFF : (0xFF000000 | c.eyes));

        // Low-performance mode keeps the eyes but skips every bolt.
        if (LowPerf.on()) return;

        // Slim skins have 3-pixel arms instead of 4, so the arm boxes narrow to match.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        float armW = slim ? 3 : 4;

        // Each row holds a model part and the min and max corners of its box, in pixels in that
        // part's own space. The boxes are padded 0.4 past the part. For example, a wide right arm
        // spans x from -3.4 to 1.4.
        Object[][] parts = {
            {model.head, new float[]{-4.4f, -8.4f, -4.4f}, new float[]{4.4f, 0.2f, 4.4f}},
            {model.body, new float[]{-4.4f, -0.2f, -2.4f}, new float[]{4.4f, 12.2f, 2.4f}},
            {model.rightArm, new float[]{-armW + 1 - 0.4f, -2.4f, -2.4f}, new float[]{1.4f, 10.2f, 2.4f}},
            {model.leftArm, new float[]{-1.4f, -2.4f, -2.4f}, new float[]{armW - 1 + 0.4f, 10.2f, 2.4f}},
            {model.rightLeg, new float[]{-2.4f, -0.2f, -2.4f}, new float[]{2.4f, 12.2f, 2.4f}},
            {model.leftLeg, new float[]{-2.4f, -0.2f, -2.4f}, new float[]{2.4f, 12.2f, 2.4f}},
        };

        // Bolts are reseeded every two ticks, so they hold still briefly before jumping.
        long frame = (long) (ageInTicks / 2);
        // The seed mixes the two-tick step and the entity id, so different players get different
        // bolts. For example, ageInTicks 10.7 gives step 5.
        RandomSource r = RandomSource.create(frame * 1_000_003L + player.getId() * 31L);
        // Each step draws 4 to 6 bolts.
        int bolts = 4 + r.nextInt(3);
        for (int i = 0; i < bolts; i++) {
            // Parts are picked at random and may repeat. A hidden part skips its bolt, so fewer
            // bolts can appear.
            Object[] part = parts[r.nextInt(parts.length)];
            ModelPart mp = (ModelPart) part[0];
            if (!mp.visible) continue;

            // Moves into the part's space and scales pixels to blocks, so the box corners above
            // line up with the model.
            pose.pushPose();
            mp.translateAndRotate(pose);
            pose.scale(1 / 16f, 1 / 16f, 1 / 16f);

            // The points come from the same random source, so the order of calls on r decides the
            // layout. Each bolt has 4 to 7 points.
            List<Vector3f> pts = LightningDraw.crawl(r,
                    (float[]) part[1], (float[]) part[2], 4 + r.nextInt(4), 1.8f);
            RenderType bolt = RenderType.lightning();
            // The point list is captured, so a deferred draw still has it after this method
            // returns.
            LateGlow.energy(pose, buffer, bolt,
                    (m, vc) -> LightningDraw.bolt(
                            m, vc, pts, 0.16f, 0.9f, c.core, c.halo));
            // Popping restores the layer's pose before the next bolt picks its part.
            pose.popPose();
        }

    }
}
