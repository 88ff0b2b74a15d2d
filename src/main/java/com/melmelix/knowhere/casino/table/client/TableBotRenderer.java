package com.melmelix.knowhere.casino.table.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.casino.table.TableBotEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Player-shaped table bot, drawn a little smaller than a player.
 *  A fan of cards sits in the hands while it is holding a hand. */
public class TableBotRenderer extends HumanoidMobRenderer<TableBotEntity, PlayerModel<TableBotEntity>> {

    public TableBotRenderer(EntityRendererProvider.Context ctx) {
        // The shadow radius is 0, so the seated bot casts no shadow under the table.
        super(ctx, new BotModel(ctx.bakeLayer(ModelLayers.PLAYER)), 0);
        addLayer(new Cards(this));
    }

    @Override
    public void render(TableBotEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        // Lower the seated model so it sits at the table.
        pose.pushPose();
        // The offset sits inside its own push/pop so that the floating line below is placed from
        // the unlowered origin.
        pose.translate(0, -0.55f, 0);
        super.render(e, yaw, pt, pose, buf, light);
        pose.popPose();

        // Spoken line, floating where everyone can read it.
        String line = e.line();
        float age = e.lineAge(pt);
        // A line is shown for 70 ticks of its age, then hidden even though it is still set.
        if (!line.isEmpty() && age < 70) {
            // The fade-in takes 4 ticks and the fade-out 6, so the result is 1 between them; at
            // age 2 it is 0.5, and at age 67 it is 0.5.
            float a = Mth.clamp(age / 4f, 0, 1) * Mth.clamp((70 - age) / 6f, 0, 1);
            pose.pushPose();
            // The line drifts upward by 0.002 per tick, about 0.14 blocks over its 70 ticks.
            pose.translate(0, 1.85f + age * 0.002f, 0);
            // The fade drives the text scale, which never drops below 0.2 of full size, so the
            // label shrinks rather than vanishing.
            CardDraw.label(pose, buf, Component.translatable(line), -1, 0.02f * Math.max(0.2f, a), light);
            pose.popPose();
        }
    }

    @Override
    protected void scale(TableBotEntity e, PoseStack pose, float pt) {
        // 0.9375 is 15/16 of player size.
        pose.scale(0.9375f, 0.9375f, 0.9375f);
    }

    /**
     * Each skin location is built on first use and cached per look index.
     */
    private static final ResourceLocation[] SKINS =
            new ResourceLocation[TableBotEntity.LOOKS.length];

    @Override
    public ResourceLocation getTextureLocation(TableBotEntity e) {
        // floorMod keeps a negative or out-of-range look inside the table, so -1 picks the last
        // look.
        int i = Math.floorMod(e.look(), TableBotEntity.LOOKS.length);
        ResourceLocation skin = SKINS[i];
        if (skin == null)
            skin = SKINS[i] = MelmeLixMod.id(
                    "textures/entity/" + TableBotEntity.LOOKS[i] + ".png");
        return skin;
    }

    // Bots always show their nametag.
    @Override
    protected boolean shouldShowName(TableBotEntity e) {
        return true;
    }

    /**
     * These are the pose keys for which the card fan is drawn; they match the switch cases that
     * call cards().
     */
    static boolean holding(String k) {
        return switch (k) {
            case "cards", "peek", "tap", "scratch", "think" -> true;
            default -> false;
        };
    }

    /** Vanilla player model, re-angled: seated, arms forward, head down toward the table. */
    static final class BotModel extends PlayerModel<TableBotEntity> {
        BotModel(ModelPart root) {
            super(root, false);
        }

        @Override
        public void setupAnim(TableBotEntity e, float pos, float speed, float tick, float yRot, float xRot) {
            // Limb swing is passed as zero, so the bot never walks in place while seated.
            super.setupAnim(e, 0, 0, tick, yRot, xRot);

            // The partial tick is taken as the fraction of the animation tick.
            float t = e.poseAge(tick - (int) tick);
            // Seated at the table: thighs forward, slightly spread.
            rightLeg.xRot = -1.4137f;
            rightLeg.yRot = 0.3142f;
            rightLeg.zRot = 0.0785f;
            leftLeg.xRot = -1.4137f;
            leftLeg.yRot = -0.3142f;
            leftLeg.zRot = -0.0785f;

            float b = Mth.sin(tick * 0.07f) * 0.03f; // constant breathing-level motion
            // zRot is reset each frame because only some poses set it, and a stale value would
            // otherwise carry over.
            rightArm.zRot = 0;
            leftArm.zRot = 0;
            // Arms pulled in toward the table, not straight out to the sides.
            rightArm.yRot = -0.25f;
            leftArm.yRot = 0.25f;
            rightArm.xRot = -0.75f + b;
            leftArm.xRot = -0.75f + b;
            head.xRot = 0.35f; // looking down at the table

            // An unknown or empty key leaves the base seated pose set above.
            switch (e.poseKey()) {
                case "cards" -> cards(b, 0);
                case "peek" -> {
                    cards(b, -0.25f);
                    head.xRot = 0.55f; // head further down into the hand
                }
                case "tap" -> {
                    cards(b, 0);
                    // Only the positive half of the sine is kept, so the hand lifts and rests
                    // instead of swinging both ways.
                    rightArm.xRot = -0.8f + Math.max(0f, Mth.sin(tick * 1.4f)) * 0.12f; // knuckle
                    rightArm.yRot = -0.1f;
                }
                case "scratch" -> {
                    cards(b, 0);
                    rightArm.xRot = -2.6f; // hand raised to the head
                    rightArm.yRot = -0.6f;
                    rightArm.zRot = 0.5f + Mth.sin(tick * 0.8f) * 0.12f;
                    head.xRot = 0.15f;
                }
                case "think" -> {
                    cards(b, 0);
                    rightArm.xRot = -1.95f; // hand up by the face
                    rightArm.yRot = -0.55f;
                    rightArm.zRot = 0.1f;
                    head.xRot = 0.20f + Mth.sin(tick * 0.05f) * 0.05f;
                }
                case "shuffle" -> {
                    float s = Mth.sin(t * 0.9f); // riffle two piles
                    rightArm.xRot = -1.05f + s * 0.08f;
                    leftArm.xRot = -1.05f - s * 0.08f;
                    rightArm.yRot = -0.35f + Math.abs(s) * 0.12f;
                    leftArm.yRot = 0.35f - Math.abs(s) * 0.12f;
                    head.xRot = 0.55f;
                }
                case "deal" -> {
                    float s = Mth.sin(t * 0.8f); // flick cards out
                    leftArm.xRot = -1.0f; // anchor hand
                    leftArm.yRot = 0.35f;
                    rightArm.xRot = -1.25f + s * 0.2f;
                    rightArm.yRot = -0.2f + s * 0.45f;
                }
                case "chips", "bet" -> {
                    // k ramps over 8 ticks of pose age and then holds at 1: the arm rises from
                    // -0.85 to -1.45.
                    float k = Mth.clamp(t / 8f, 0, 1); // reach out, then hold
                    rightArm.xRot = -0.85f - k * 0.6f;
                    rightArm.yRot = -0.05f;
                    head.xRot = 0.45f;
                }
                case "fold" -> {
                    float k = Mth.clamp(t / 6f, 0, 1); // wave off
                    rightArm.xRot = -1.0f - k * 0.55f;
                    rightArm.yRot = -0.1f;
                    leftArm.xRot = -0.55f;
                    head.xRot = 0.1f;
                }
                case "cheer" -> { // both arms up, a small pump
                    float w = Mth.sin(tick * 0.6f) * 0.25f;
                    rightArm.xRot = -2.85f;
                    leftArm.xRot = -2.85f;
                    rightArm.zRot = -0.15f + w;
                    leftArm.zRot = 0.15f - w;
                    head.xRot = -0.2f;
                }
                case "sulk" -> { // head hung, arms low
                    head.xRot = 0.75f;
                    rightArm.xRot = -0.5f;
                    leftArm.xRot = -0.5f;
                    rightArm.yRot = 0;
                    leftArm.yRot = 0;
                }
                case "watch" -> { // arms resting forward, watching the table
                    rightArm.xRot = -1.2f;
                    leftArm.xRot = -1.2f;
                    rightArm.yRot = -0.45f;
                    leftArm.yRot = 0.45f;
                    head.xRot = 0.30f;
                }
            }

            // Sync the overlay (skin) layers with the boxes we just animated.
            hat.copyFrom(head);
            jacket.copyFrom(body);
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg);
            leftPants.copyFrom(leftLeg);
        }

        /**
         * tilt is added to both arms' pitch; peek passes -0.25 to raise the hand.
         */
        private void cards(float b, float tilt) {
            rightArm.xRot = -1.05f + b + tilt;
            leftArm.xRot = -1.05f + b + tilt;
            rightArm.yRot = -0.45f;
            leftArm.yRot = 0.45f;
            head.xRot = 0.4f;
        }
    }

    /** The hand of cards in front of the bot, fanned out. */
    static final class Cards extends RenderLayer<TableBotEntity, PlayerModel<TableBotEntity>> {
        Cards(RenderLayerParent<TableBotEntity, PlayerModel<TableBotEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buf, int light, TableBotEntity e,
                           float lla, float llp, float pt, float age, float yRot, float xRot) {
            int n = e.cards();
            String k = e.poseKey();
            // Dealer poses show a deck even when the card count is zero.
            boolean dealer = "deal".equals(k) || "shuffle".equals(k); // deck shown instead of a hand
            // A hand is drawn only if the bot has cards and the pose is one of the holding() keys.
            if (!dealer && (n <= 0 || !holding(k))) return;

            pose.pushPose();
            if (dealer) {
                // One deck, or two riffling piles while shuffling.
                boolean shuffling = "shuffle".equals(k);
                float s = Mth.sin(age * 0.9f);
                for (int half = 0; half < (shuffling ? 2 : 1); half++) {
                    pose.pushPose();
                    // While shuffling, the piles sit at ±0.11, and this pulls in to 60% at the
                    // sine's zero crossings.
                    float x = shuffling ? (half == 0 ? 0.11f : -0.11f) * (0.6f + 0.4f * Math.abs(s)) : 0.13f;
                    pose.translate(x, 0.47f, -0.5f);
                    pose.mulPose(Axis.XP.rotationDegrees(-90f)); // lay flat
                    if (shuffling) // riffle: the two piles bend toward each other
                        pose.mulPose(Axis.YP.rotationDegrees((half == 0 ? 1 : -1) * 12f * Math.abs(s)));
                    for (int i = 0; i < 4; i++) { // deck: a little stack of cards
                        pose.pushPose();
                        pose.translate(0, 0, -i * 0.007f);
                        CardDraw.card(pose, buf, light, -1, 0.07f, 0.10f);
                        pose.popPose();
                    }
                    pose.popPose();
                }
                // The early return must pop the outer push to keep the pose stack balanced.
                pose.popPose();
                return;
            }
            float tilt = "peek".equals(k) ? 25f : 0; // peeking: the whole hand tipped further
            pose.translate(0, 0.42f, -0.56f); // in front of the chest
            pose.mulPose(Axis.XP.rotationDegrees(160f + tilt)); // tip the hand over
            float spread = 11f;
            for (int i = 0; i < n; i++) {
                // The fan is centred: with n = 3 the angles are -11, 0 and 11 degrees.
                float a = (i - (n - 1) / 2f) * spread;
                pose.pushPose();
                pose.translate(0, -0.08f, 0); // pivot at the bottom
                pose.mulPose(Axis.ZP.rotationDegrees(-a));
                pose.translate(0, 0.13f, i * 0.004f); // offset each card slightly to avoid z-fighting
                pose.mulPose(Axis.YP.rotationDegrees(180f));
                CardDraw.card(pose, buf, light, -1, 0.075f, 0.10f);
                pose.popPose();
            }
            pose.popPose();
        }
    }
}
