package com.melmelix.knowhere.casino.poker.client;

import com.melmelix.knowhere.casino.poker.PokerTableEntity;
import com.melmelix.knowhere.casino.table.TableSeatEntity;
import com.melmelix.knowhere.casino.table.client.CardDraw;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * poses the arms of players seated at a poker table while they hold, deal or fold cards. the rig
 * is animated here, the cards themselves are drawn by {@link Cards} at the hands.
 */
public final class PokerPose {

    private PokerPose() {}

    /**
     * what the player is doing with the cards right now: 1 holding a fanned hand, 2 dealer at the
     * start of the hand, 3 dealer dealing out with an empty hand, 4 just folded, 0 nothing.
     * writes the number of held cards into {@code heldOut[0]}.
     */
    static int doing(Player p, float partial, int[] heldOut) {
        PokerTableEntity[] t = new PokerTableEntity[1];
        int seat = PokerClient.seatOf(p, t);
        // a negative seat means the player is not at a poker table; t[0] is only read after this
        // check.
        if (seat < 0) return 0;
        CompoundTag state = t[0].state();
        double now = PokerClient.now(partial);
        int phase = state.getInt("phase");
        boolean dealer = state.getInt("dealer") == seat;
        // heldOut[0] is written before any return below, so callers can read it for every result
        // except an unseated player, where it stays at its initial value.
        int held = PokerClient.held(state, seat, now);
        heldOut[0] = held;
        // checked before held, so a dealer in phase 0 shows the deck even while still holding
        // cards.
        if (dealer && phase == 0) return 2;                                   // dealer at the start of the hand
        // phases 1 and 4 count as dealing only once the dealer's own hand is empty; with cards
        // already held the dealer falls through to the holding pose.
        if (dealer && (phase == 1 || phase == 4) && held == 0) return 3;      // dealer dealing out
        if (held > 0) return 1;                                               // holding a fanned hand
        CompoundTag me = PokerClient.seatTag(state, seat);
        // a fold pose needs all three: folded, last act "fold", and fewer than 12 time units since
        // actAt, so it plays once and then drops back to 0.
        if (me.getBoolean("folded") && "fold".equals(me.getString("act"))
                && now - me.getLong("actAt") < 12.0) return 4;                // folded a moment ago
        return 0;
    }

    /** drive the arms of a seated poker player. */
    public static void animate(HumanoidModel<?> model, LivingEntity entity, float age) {
        if (!(entity instanceof Player p) || !(p.getVehicle() instanceof TableSeatEntity)) return;
        int[] held = new int[1];
        // age - (int) age is the fractional part of age, used as the partial tick, e.g. age 105.25
        // gives 0.25; this assumes age is whole ticks plus the partial.
        int what = doing(p, age - (int) age, held);
        if (what == 0) return;
        float b = Mth.sin(age * 0.07F) * 0.03F; // a barely-there breath so the hold reads
        // zRot is cleared because no case sets it, and any earlier roll would otherwise stay on
        // the arms.
        model.rightArm.zRot = 0;
        model.leftArm.zRot = 0;
        switch (what) {
            case 2 -> {                                          // dealer works the deck with both hands
                float s = Mth.sin(age * 0.9F);
                model.rightArm.xRot = -1.05F + s * 0.08F;
                model.leftArm.xRot = -1.05F - s * 0.08F;
                model.rightArm.yRot = -0.35F + Math.abs(s) * 0.12F;
                model.leftArm.yRot = 0.35F - Math.abs(s) * 0.12F;
            }
            case 3 -> {                                          // dealer throws the next cards out
                float s = Mth.sin(age * 0.8F);
                model.leftArm.xRot = -1.0F;                      // left cradles the deck
                model.leftArm.yRot = 0.35F;
                model.rightArm.xRot = -1.25F + s * 0.2F;         // right swings toward the table
                model.rightArm.yRot = -0.2F + s * 0.45F;
            }
            case 4 -> {                                          // hand folded
                model.rightArm.xRot = -1.5F;
                model.rightArm.yRot = -0.1F;
                model.leftArm.xRot = -0.6F;
                model.leftArm.yRot = 0.2F;
            }
            default -> {                                         // holding the fanned cards up
                model.rightArm.xRot = -1.05F + b;
                model.leftArm.xRot = -1.05F + b;
                model.rightArm.yRot = -0.45F;
                model.leftArm.yRot = 0.45F;
            }
        }
        // max keeps a steeper look-down the player already has, only raising pitch to at least 0.3
        // radians.
        model.head.xRot = Math.max(model.head.xRot, 0.3F); // glance down at the cards
    }

    /**
     * draws the cards between the hands of a player at a poker table. registered on every player
     * renderer.
     */
    static final class Cards extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Cards(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p,
                           float limbSwing, float limbSwingAmount, float partial, float age, float headYaw, float headPitch) {
            int[] heldHolder = new int[1];
            int what = doing(p, partial, heldHolder);
            // a fold only poses the arms; no cards are drawn, matching case 4 in animate.
            if (what == 0 || what == 4) return; // nothing in hand, or the hand is folded away
            // every push below is popped in the same branch, so the pose stack is balanced on
            // return.
            pose.pushPose();
            if (what == 2 || what == 3) {
                // dealer: one or two small stacks between the hands, swaying with the arms
                float s = Mth.sin(age * 0.9F);
                int cards = what == 2 ? 2 : 1;
                for (int i = 0; i < cards; i++) {
                    pose.pushPose();
                    // with two stacks they sit on either side and breathe in with the shuffle,
                    // between 0.066 and 0.11 from centre; a single stack sits fixed at 0.13, the
                    // right hand.
                    float side = what == 2 ? (i == 0 ? 0.11F : -0.11F) * (0.6F + 0.4F * Math.abs(s)) : 0.13F;
                    pose.translate(side, 0.47F, -0.5F);
                    pose.mulPose(Axis.XP.rotationDegrees(-90F));
                    for (int k = 0; k < 4; k++) { // drawn as a small stack of four
                        pose.pushPose();
                        // each of the four layers is offset 0.007 in depth so they read as a stack
                        // instead of flickering.
                        pose.translate(0F, 0F, -k * 0.007F);
                        CardDraw.card(pose, buffers, light, -1, 0.07F, 0.1F);
                        pose.popPose();
                    }
                    pose.popPose();
                }
            } else {
                // holding: a tight fan of cards just in front of the face
                int held = heldHolder[0];
                pose.translate(0F, 0.42F, -0.56F);
                pose.mulPose(Axis.XP.rotationDegrees(160F));
                for (int i = 0; i < held; i++) {
                    // spreads cards symmetrically around zero at 11 degrees apart, e.g. 3 cards
                    // give -11, 0 and 11, and 2 cards give -5.5 and 5.5.
                    float a = (i - (held - 1) / 2.0F) * 11F;
                    pose.pushPose();
                    pose.translate(0F, -0.08F, 0F);          // pivot about the grip
                    pose.mulPose(Axis.ZP.rotationDegrees(-a));
                    // move out along the fan, step each card slightly forward so they don't overlap
                    // in depth, and turn it around
                    pose.translate(0F, 0.13F, i * 0.004F);
                    pose.mulPose(Axis.YP.rotationDegrees(180F));
                    CardDraw.card(pose, buffers, light, -1, 0.075F, 0.1F);
                    pose.popPose();
                }
            }
            pose.popPose();
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Layers {
        private Layers() {}

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            for (PlayerSkin.Model skin : event.getSkins()) {
                // the instanceof guard skips any skin whose renderer is not a PlayerRenderer, so
                // the layer is only added where the model type matches.
                if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                    renderer.addLayer(new Cards(renderer));
                }
            }
        }
    }
}
