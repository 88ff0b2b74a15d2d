package com.melmelix.knowhere.casino.poker.client;

import com.melmelix.knowhere.casino.table.client.CardDraw;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The seated player's hands, raised before their face — first-person poker.
 *
 * <p>While this client plays at a poker table, the vanilla hand pass is
 * cancelled and the player's own arms are rendered from the player model
 * instead, with the cards drawn in front of them.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class PokerHands1P {

    private PokerHands1P() {
    }

    /**
     * Each card's last onscreen quad in GUI-scaled pixels, or {@code null} —
     * four corners in model order. Rebuilt every time the hand is drawn.
     */
    public static final float[][] QUADS = new float[5][];

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The quads are cleared whenever the hand is not drawn, so cardAt cannot hit cards from an
        // earlier frame.
        if (player == null || !PokerClient.playing()) {
            clearQuads();
            return;
        }
        CompoundTag state = PokerClient.state();
        int seat = PokerClient.seat;
        float partial = event.getPartialTick();
        double now = PokerClient.now(partial);
        int phase = state.getInt("phase");
        double t = PokerClient.since(state, now);
        boolean dealer = state.getInt("dealer") == seat;

        int held = PokerClient.held(state, seat, now);
        boolean shuffling = dealer && phase == 0;
        boolean dealing = dealer && (phase == 1 || phase == 4);
        CompoundTag me = PokerClient.seatTag(state, seat);
        double sinceAct = now - me.getLong("actAt");
        // A fold is animated only for its first 12 ticks, which outlasts the 10-tick toss in
        // toss().
        boolean tossing = me.getBoolean("folded")
                && "fold".equals(me.getString("act")) && sinceAct < 12.0;
        if (held <= 0 && !shuffling && !dealing && !tossing) {
            clearQuads();
            return;
        }

        // Cancelled for both hands so the vanilla off-hand is suppressed too, but the custom scene
        // is drawn only once, in the main-hand pass.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();

        pose.pushPose();
        // Raise and tilt the hands with the camera pitch.
        float pitch = event.getInterpolatedPitch();
        float swing = mapTilt(pitch);
        // At full tilt (swing 1) the hands drop by 0.5 and pitch forward by 85°, tracking a
        // downward look.
        pose.translate(0f, 0.04f + swing * -0.5f - 0.06f, -0.72f);
        pose.mulPose(Axis.XP.rotationDegrees(swing * -85f));
        // If the player is invisible, do not render arms.
        if (!player.isInvisible()) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(90f));
            arm(pose, buffers, light, player, true);
            arm(pose, buffers, light, player, false);
            pose.popPose();
        }
        pose.scale(2f, 2f, 2f);
        // Small lift for the held cards.
        pose.translate(0f, 0.03f, 0f);

        // The quads are cleared before drawing; only fan() refills them, so shuffle, deck and toss
        // leave no clickable cards.
        clearQuads();
        if (shuffling) {
            shuffle(pose, buffers, light, (float) t);
        } else if (dealing && held <= 0) {
            deck(pose, buffers, light, (float) t, phase == 1);
        } else if (tossing) {
            toss(pose, buffers, light, (float) sinceAct);
        } else {
            fan(pose, buffers, light, state, me, phase, t, now, held);
        }
        pose.popPose();
    }

    /** Eased 0-1 tilt from the camera pitch, reaching its ends around 45°. */
    private static float mapTilt(float pitch) {
        // Pitch 0 gives raw 1.1, clamped to 1; pitch 49.5 gives 0. The cosine eases both ends, so
        // mid pitch gives 0.5.
        float raw = 1f - pitch / 45f + 0.1f;
        raw = Mth.clamp(raw, 0f, 1f);
        return -Mth.cos(raw * Mth.PI) * 0.5f + 0.5f;
    }

    /** One arm of the player's own model, turned down and forward. */
    private static void arm(PoseStack pose, MultiBufferSource buffers, int light,
                            AbstractClientPlayer player, boolean right) {
        if (!(Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(player) instanceof PlayerRenderer r)) {
            return;
        }
        pose.pushPose();
        float f = right ? 1f : -1f;
        pose.mulPose(Axis.YP.rotationDegrees(92f));
        pose.mulPose(Axis.XP.rotationDegrees(45f));
        pose.mulPose(Axis.ZP.rotationDegrees(f * -41f));
        pose.translate(f * 0.3f, -1.1f, 0.45f);
        if (right) {
            r.renderRightHand(pose, buffers, light, player);
        } else {
            r.renderLeftHand(pose, buffers, light, player);
        }
        pose.popPose();
    }

    /** The landed cards in a fan; during a redeal, replacements fill the discarded slots. */
    private static void fan(PoseStack pose, MultiBufferSource buffers, int light,
                            CompoundTag state, CompoundTag me, int phase, double t,
                            double now, int held) {
        int[] cards = PokerClient.cards;
        boolean redeal = phase == 4;
        int mask = redeal ? me.getInt("mask") : 0;
        boolean picking = PokerClient.myDraw();
        // Which slots hold a card: kept cards keep theirs, replacements fill
        // the discarded slots in order as they land.
        boolean[] inHand = new boolean[5];
        float[] rise = new float[5];
        // Before a draw, cards fill the slots left to right as they land.
        if (!redeal && !(phase == 3 && me.getBoolean("drew"))) {
            for (int i = 0; i < Math.min(5, held); i++) {
                inHand[i] = true;
            }
        } else {
            // During a redeal the server's mask is used; after drawing, before the redeal, the
            // local marks are used.
            int m = redeal ? mask : PokerClient.marks;
            int kept = 0;
            for (int i = 0; i < 5; i++) {
                if ((m & (1 << i)) == 0) {
                    inHand[i] = true;
                    kept++;
                }
            }
            // Replacements fill the discarded slots lowest first. For example, mask 0b01010 and
            // held 4 keep slots 0, 2 and 4, and the one replacement goes into slot 1.
            int newOnes = held - kept;
            for (int i = 0; i < 5 && newOnes > 0; i++) {
                if (!inHand[i]) {
                    inHand[i] = true;
                    newOnes--;
                    rise[i] = -1f;
                }
            }
        }
        float spread = 13f;
        for (int i = 0; i < 5; i++) {
            if (!inHand[i]) {
                continue;
            }
            // Code -1 draws a card with no known face, when there are no cards yet or fewer than
            // the slot index.
            int code = cards != null && i < cards.length ? cards[i] : -1;
            float a = (i - 2) * spread;
            float lift = 0f;
            boolean marked = picking && (PokerClient.marks & (1 << i)) != 0;
            // The active card — the mouse's, when it is on one, else the
            // keyboard cursor once it has been shown.
            boolean under = PokerClient.hover >= 0
                    ? i == PokerClient.hover
                    : PokerClient.showCursor && i == PokerClient.cursor;
            if (under) {
                lift += 0.022f;
            }
            if (marked) {
                lift += 0.045f;
            }
            pose.pushPose();
            pose.translate(0f, -0.14f, 0f);
            pose.mulPose(Axis.ZP.rotationDegrees(-a));
            // The small per-slot z step keeps higher slots in front, which cardAt relies on when
            // quads overlap.
            pose.translate(0f, 0.14f + lift, i * 0.003f);
            float s = under ? 1.06f : 1f;
            pose.scale(s, s, s);
            // Marked cards are tinted, the rest drawn plain.
            int color = marked ? 16756896 : 16777215;
            CardDraw.card(pose, buffers, light, code, 0.055f, 0.075f, color);
            // Captured after scaling, so the hit area of the hovered card grows with it.
            capture(pose, i, 0.055f, 0.075f);
            pose.popPose();
        }
    }

    /** The dealer riffling the deck in two halves. */
    private static void shuffle(PoseStack pose, MultiBufferSource buffers, int light,
                                float t) {
        // One riffle per 22 ticks; after 58 ticks the halves stay together.
        float cycle = t % 22f / 22f;
        float apart = t < 58f ? Mth.sin(cycle * Mth.PI) : 0f;
        for (int half = 0; half < 2; half++) {
            float side = half == 0 ? -1f : 1f;
            pose.pushPose();
            pose.translate(side * (0.03f + 0.06f * apart), -0.06f, 0f);
            pose.mulPose(Axis.XP.rotationDegrees(-70f));
            pose.mulPose(Axis.ZP.rotationDegrees(side * 14f * apart));
            int n = 7;
            for (int i = 0; i < n; i++) {
                pose.pushPose();
                // Cards riffle down while the halves part.
                float drop = apart > 0.2f ? (t * 3f + i * 2 + half) % n / (float) n * 0.008f : 0f;
                pose.translate(0f, 0f, -i * 0.004f - drop);
                pose.mulPose(Axis.XP.rotationDegrees(180f));
                CardDraw.card(pose, buffers, light, -1, 0.055f, 0.075f);
                pose.popPose();
            }
            pose.popPose();
        }
    }

    /** The dealer's deck, with the top card leaving it while dealing. */
    private static void deck(PoseStack pose, MultiBufferSource buffers, int light,
                             float t, boolean firstDeal) {
        pose.pushPose();
        pose.translate(0f, -0.06f, 0f);
        pose.mulPose(Axis.XP.rotationDegrees(-70f));
        for (int i = 0; i < 8; i++) {
            pose.pushPose();
            pose.translate(0f, 0f, -i * 0.004f);
            pose.mulPose(Axis.XP.rotationDegrees(180f));
            CardDraw.card(pose, buffers, light, -1, 0.055f, 0.075f);
            pose.popPose();
        }
        // Once dealing, the top card leaves the deck, cycling every few ticks.
        float k = ((t - (firstDeal ? 0 : 14)) % 4f) / 4f;
        if (t >= (firstDeal ? 0 : 14)) {
            pose.translate(0f, 0.20f * k, -0.04f - 0.05f * k);
            pose.mulPose(Axis.XP.rotationDegrees(180f));
            CardDraw.card(pose, buffers, light, -1, 0.055f, 0.075f);
        }
        pose.popPose();
    }

    /** A fold: the fan closes and is tossed forward. */
    private static void toss(PoseStack pose, MultiBufferSource buffers, int light,
                             float t) {
        float k = Mth.clamp(t / 10f, 0f, 1f);
        pose.translate(0f, -0.10f * k, -0.35f * k);
        pose.mulPose(Axis.XP.rotationDegrees(-80f * k));
        for (int i = 0; i < 5; i++) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees((i - 2) * 13f * (1f - k)));
            pose.translate(0f, 0.14f * (1f - k), i * 0.003f);
            CardDraw.card(pose, buffers, light, -1, 0.055f, 0.075f);
            pose.popPose();
        }
    }

    private static void clearQuads() {
        for (int i = 0; i < QUADS.length; i++) {
            QUADS[i] = null;
        }
    }

    /** Record one card face's onscreen quad, from the pose at draw time. */
    private static void capture(PoseStack pose, int i, float hw, float hh) {
        Minecraft mc = Minecraft.getInstance();
        // Projection × model-view × pose maps the card's local corners to clip space, matching
        // what was drawn this frame.
        Matrix4f m = new Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix())
                .mul(pose.last().pose());
        float gw = mc.getWindow().getGuiScaledWidth();
        float gh = mc.getWindow().getGuiScaledHeight();
        float[][] c = {{-hw, -hh}, {hw, -hh}, {hw, hh}, {-hw, hh}};
        float[] out = new float[8];
        for (int k = 0; k < 4; k++) {
            Vector4f v = new Vector4f(c[k][0], c[k][1], 0f, 1f);
            m.transform(v);
            // A corner behind the camera cannot be projected.
            if (v.w <= 0) {
                QUADS[i] = null;
                return;
            }
            out[k * 2] = (v.x / v.w * 0.5f + 0.5f) * gw;
            // Clip-space y points up and GUI y points down, so y is flipped.
            out[k * 2 + 1] = (1f - (v.y / v.w * 0.5f + 0.5f)) * gh;
        }
        QUADS[i] = out;
    }

    /**
     * The slot whose quad contains the screen point, or -1. Later slots win
     * overlaps, since they are drawn on top.
     */
    public static int cardAt(double x, double y) {
        // Scans top slot first so overlapping cards resolve to the one drawn on top.
        for (int i = QUADS.length - 1; i >= 0; i--) {
            float[] q = QUADS[i];
            if (q != null && inside(q, x, y)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean inside(float[] q, double x, double y) {
        boolean pos = false;
        boolean neg = false;
        for (int k = 0; k < 4; k++) {
            double ax = q[k * 2];
            double ay = q[k * 2 + 1];
            double bx = q[((k + 1) % 4) * 2];
            double by = q[((k + 1) % 4) * 2 + 1];
            double cross = (bx - ax) * (y - ay) - (by - ay) * (x - ax);
            if (cross > 0) {
                pos = true;
            } else if (cross < 0) {
                neg = true;
            }
        }
        // Inside when every edge cross product has one sign, or is zero on the edge, so it works
        // for either winding. This assumes a convex quad.
        return !pos || !neg;
    }
}
