package com.melmelix.knowhere.casino.poker.client;

import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.casino.poker.PokerHands;
import com.melmelix.knowhere.casino.poker.PokerTableEntity;
import com.melmelix.knowhere.casino.table.ChipValues;
import com.melmelix.knowhere.casino.table.client.CardDraw;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The poker table, drawn procedurally from the synced entity state: felt, rail and apron, then —
 * if a hand is live — per-seat labels, stacks, bets, discards, dealt cards flying from the dealer
 * seat, the showdown reveal, the pot and the dealer button, all driven by game time.
 */
public class PokerTableRenderer extends EntityRenderer<PokerTableEntity> {

    public PokerTableRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(PokerTableEntity e) {
        return CardDraw.ATLAS;
    }

    @Override
    public void render(PokerTableEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        table(pose, buffers, light);

        CompoundTag st = e.state();
        if (st.getBoolean("live")) {
            // The entity index is reduced modulo 1000 and clamped into the seat table, so an
            // out-of-range index still picks a real table instead of throwing.
            int idx = Math.max(0, Math.min(CasinoSpots.POKER_SEATS.length - 1, e.index() % 1000));
            game(pose, buffers, light, st, idx, e, partial);
        }
        pose.popPose();
    }

    // =====================================================================================
    // Table body: a rounded square (four quarter-arcs around corner centres at ±C), built
    // from concentric rings of different half-sizes.
    // =====================================================================================
    private static final int SEG = 6;             // facet sides per quarter-arc -> 24 total
    private static final float C = 1.07f;         // corner-arc centre offset
    private static final float FELT_H = 1.27f;    // felt half-size
    private static final float MID_H = 1.47f;     // rail half-size
    private static final float OUT_H = 1.68f;     // outer edge half-size
    private static final float[][] FELT_RING = ring(FELT_H, C);
    private static final float[][] MID_RING = ring(MID_H, C);
    private static final float[][] OUT_RING = ring(OUT_H, C);

    /** Inner edge of the gold lip that rises from the felt to the rail. */
    private static final float[][] LIP_RING = ring(1.235f, C);
    private static final float[][] LINE_IN = ring(0.92f, 0.72f); // betting-line band,
    private static final float[][] LINE_OUT = ring(0.955f, 0.72f); // inside the rail

    /** Rounded-square ring of points: each corner arc carries SEG + 1 points. */
    private static float[][] ring(float h, float c) {
        // The arc radius is the half-size minus the corner offset; the felt has r = 1.27 - 1.07 =
        // 0.20.
        float r = h - c;
        // Four arcs of SEG + 1 points each gives 28 points; each arc's end point sits next to the
        // next arc's start, so the straight edges between corners come out as one facet each.
        float[][] p = new float[4 * SEG + 4][];
        int n = 0;
        float[][] cs = {{c, c}, {-c, c}, {-c, -c}, {c, -c}};
        for (int k = 0; k < 4; k++) {
            for (int s = 0; s <= SEG; s++) {
                // Corner k sweeps k·90° to (k+1)·90°, so together the arcs go once around
                // counter-clockwise from +X.
                double a = Math.PI / 2.0 * (k + s / (double) SEG);
                p[n++] = new float[]{cs[k][0] + (float) Math.cos(a) * r,
                        cs[k][1] + (float) Math.sin(a) * r};
            }
        }
        return p;
    }

    private static void table(PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(CardDraw.ATLAS));
        PoseStack.Pose p = pose.last();
        int n = FELT_RING.length;
        float y0 = 0.02f;

        // Felt: a fan from the centre; each vertex's UV is taken from its position across the
        // felt's square bounds.
        float[] f = CardDraw.FELT;
        for (int i = 0; i < n; i++) {
            // The fan quad repeats the centre vertex, which degenerates it into a triangle.
            float[] a = FELT_RING[i], b = FELT_RING[(i + 1) % n];
            CardDraw.quadUv(vc, p, new float[][]{
                            {0, y0, 0}, {a[0], y0, a[1]}, {b[0], y0, b[1]}, {0, y0, 0}},
                    new float[][]{feltUv(f, 0, 0), feltUv(f, a[0], a[1]),
                            feltUv(f, b[0], b[1]), feltUv(f, 0, 0)},
                    0xFFFFFFFF, light, 0, 1, 0);
        }
        for (int i = 0; i < n; i++) {
            if (i % 2 == 1) {
                continue; // dashed betting line: every other segment
            }
            float[] a = LINE_IN[i], b = LINE_IN[(i + 1) % n];
            float[] c = LINE_OUT[(i + 1) % n], d = LINE_OUT[i];
            float y = y0 + 0.002f;
            CardDraw.quad(vc, p, new float[][]{
                            {a[0], y, a[1]}, {b[0], y, b[1]}, {c[0], y, c[1]}, {d[0], y, d[1]}},
                    CardDraw.GOLD, 0xFFFFFFFF, light);
        }
        float e = 0.62f, ye = y0 + 0.003f; // the emblem at the centre of the felt
        CardDraw.quad(vc, p, new float[][]{
                        {-e, ye, e}, {e, ye, e}, {e, ye, -e}, {-e, ye, -e}},
                CardDraw.EMBLEM, 0xFFFFFFFF, light);

        // Rim, facet by facet: gold lip from the felt up to the rail, leather rail top and
        // outer slope, gold trim, wooden apron down, and the apron's underside.
        float[] lea = CardDraw.LEATHER, wood = CardDraw.WOOD, gold = CardDraw.GOLD;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // each facet samples a quarter of the texture width, cycling every four facets
            float u0 = (i % 4) / 4f;
            float u1 = u0 + 0.25f;
            float[] li = LIP_RING[i], lj = LIP_RING[j];
            float[] fi = FELT_RING[i], fj = FELT_RING[j];
            float[] mi = MID_RING[i], mj = MID_RING[j];
            float[] oi = OUT_RING[i], oj = OUT_RING[j];
            CardDraw.quad(vc, p, new float[][]{
                            {li[0], y0 + 0.004f, li[1]}, {lj[0], y0 + 0.004f, lj[1]},
                            {fj[0], 0.05f, fj[1]}, {fi[0], 0.05f, fi[1]}},
                    gold, 0xFFFFFFFF, light);
            band(vc, p, fi, fj, 0.05f, mi, mj, 0.17f, lea, u0, u1, 0, 0.5f, 0xFFFFFFFF, light);
            band(vc, p, mi, mj, 0.17f, oi, oj, 0.12f, lea, u0, u1, 0.5f, 1.0f, 0xFFE0D0D0, light);
            band(vc, p, oi, oj, 0.12f, oi, oj, 0, gold, u0, u1, 0, 0.30f, 0xFFFFFFFF, light);
            band(vc, p, oi, oj, 0, oi, oj, -0.34f, wood, u0, u1, 0, 1.0f, 0xFFFFFFFF, light);
            // The underside pulls in 1.5% toward the centre to close the apron's bottom edge.
            float[] ii = {oi[0] * 0.985f, oi[1] * 0.985f}, ij = {oj[0] * 0.985f, oj[1] * 0.985f};
            band(vc, p, oi, oj, -0.34f, ii, ij, -0.34f, wood, u0, u1, 0, 0.20f, 0xFF909090, light);
        }
    }

    /** UV on the felt texture for a point, mapped linearly across the felt's square bounds. */
    private static float[] feltUv(float[] t, float x, float z) {
        // This maps -FELT_H..FELT_H onto 0..1, so the whole felt square covers the texture region
        // exactly once.
        float u = (x + FELT_H) / (2 * FELT_H), v = (z + FELT_H) / (2 * FELT_H);
        return new float[]{t[0] + (t[2] - t[0]) * u, t[1] + (t[3] - t[1]) * v};
    }

    /** One quad between two ring edges at heights ya and yb, textured with the u0..u1 / v0..v1
     * part of the given atlas region. */
    private static void band(VertexConsumer vc, PoseStack.Pose p, float[] ai, float[] aj, float ya,
                             float[] bi, float[] bj, float yb, float[] t,
                             float u0, float u1, float v0, float v1, int argb, int light) {
        float tu0 = t[0] + (t[2] - t[0]) * u0, tu1 = t[0] + (t[2] - t[0]) * u1;
        float tv0 = t[1] + (t[3] - t[1]) * v0, tv1 = t[1] + (t[3] - t[1]) * v1;
        CardDraw.quadUv(vc, p, new float[][]{
                        {ai[0], ya, ai[1]}, {aj[0], ya, aj[1]}, {bj[0], yb, bj[1]}, {bi[0], yb, bi[1]}},
                new float[][]{{tu0, tv0}, {tu1, tv0}, {tu1, tv1}, {tu0, tv1}},
                argb, light, 0, 1, 0);
    }

    // =====================================================================================
    // Game
    // =====================================================================================

    /** A point relative to the table: {@code along}·toward-the-seat + {@code side}·its-right. */
    private static float[] at(double[] center, double[] seat, float along, float side) {
        double dx = seat[0] - center[0], dz = seat[2] - center[2];
        double len = Math.sqrt(dx * dx + dz * dz);
        // A seat at the table centre has no direction, so it maps to the origin instead of
        // dividing by zero.
        if (len < 1.0e-4) return new float[]{0, 0};
        dx /= len;
        dz /= len;
        // This is the direction vector rotated 90 degrees, so positive side values lie to the
        // seat's right.
        double rx = dz, rz = -dx; // perpendicular to the seat direction
        return new float[]{(float) (dx * along + rx * side), (float) (dz * along + rz * side)};
    }

    private void game(PoseStack pose, MultiBufferSource buffers, int light,
                      CompoundTag st, int idx, PokerTableEntity e, float partial) {
        final double[] center = CasinoSpots.POKER_TABLES[idx];
        final double[][] seats = CasinoSpots.POKER_SEATS[idx];
        final int n = seats.length;
        final double now = e.level().getGameTime() + (double) partial;
        final int phase = st.getInt("phase");
        final double t = now - st.getLong("phaseAt");
        final int dealer = st.getInt("dealer");
        final int button = st.getInt("button");
        final int turn = st.getInt("turn");
        int[] values = st.getIntArray("values");
        // Any chip-value array that does not hold exactly six entries is replaced by the defaults,
        // because the sort below and the stack maths assume six denominations.
        if (values.length != 6) {
            values = ChipValues.defaults();
        }
        Integer[] ord = {0, 1, 2, 3, 4, 5};
        final int[] vals = values;
        java.util.Arrays.sort(ord, (a, b) -> Integer.compare(vals[a], vals[b]));
        // Denomination indices sorted by value, lowest first; the loops walk this backwards to
        // place the highest value first.
        final int[] order = java.util.Arrays.stream(ord).mapToInt(Integer::intValue).toArray(); // ascending by value
        // A virtual deck at the dealer seat — the other end of every deal line.
        final float[] deck = dealer >= 0 && dealer < n
                ? at(center, seats[dealer], 1.42f, 0.08f) : new float[]{0, 0};

        // The muck: a growing pile near the dealer's seat.
        final float[] muck = dealer >= 0 && dealer < n
                ? at(center, seats[dealer], 0.42f, -0.50f) : new float[]{.3f, .3f};
        int mucked = 0;
        long sumBets = 0, sumWon = 0;
        for (int i = 0; i < n; i++) {
            CompoundTag s0 = PokerClient.seatTag(st, i);
            sumBets += s0.getLong("bet");
            sumWon += s0.getLong("won");
        }

        for (int i = 0; i < n; i++) {
            final CompoundTag s = PokerClient.seatTag(st, i);
            if (!s.getBoolean("on")) continue;
            final double[] seat = seats[i];

            // ---- The stack. While a pot is awarded, the winnings are held back from it
            // so they can fly home separately. -------------------------------------------
            long chips = s.getLong("chips");
            // During the award phase the won amount is removed from the stack for its first 55
            // ticks, the same window in which the pot animation below carries it home; after that
            // the full stack shows.
            if (phase == 6 && t < 55) chips -= s.getLong("won");
            final int[] cols = ChipValues.stackOf(chips, values);
            float side = -0.42f;
            // Columns run outward from the seat's right, highest value first, and stop once the
            // offset passes -0.85 so a large stack cannot spill across the rail.
            for (int k = order.length - 1; k >= 0; k--) {
                int m = order[k];
                if (cols[m] <= 0) continue;
                float[] q = at(center, seat, 1.10f, side);
                // A single column is capped at 20 chips tall, so very large stacks are shown
                // shortened.
                column(pose, buffers, q[0], 0.025f, q[1], m, Math.min(20, cols[m]), light);
                side -= 0.115f;
                if (side < -0.85f) break;
            }

            // ---- This round's bet, stacked just inside the betting line -----------------
            long bet = s.getLong("bet");
            if (bet > 0) {
                float[] q = at(center, seat, 0.62f, 0.22f);
                mixed(pose, buffers, q[0], q[1], bet, values, order, light);
            }

            // ---- Muck throw: you see the player throw their cards in --------------------
            String act = s.getString("act");
            double sinceAct = now - s.getLong("actAt");
            if (s.getBoolean("folded")) {
                if ("fold".equals(act) && sinceAct < 12) {
                    float k = (float) (sinceAct / 12.0);
                    float[] from = at(center, seat, 1.40f, 0f);
                    for (int c = 0; c < 5; c++)
                        flying(pose, buffers, light, from, muck, k, 0.15f, c * 0.03f,
                                200 + c * 30, 0xFFFFFFFF, false);
                } else {
                    // Once the fold animation has finished, the five cards are counted into the
                    // muck pile instead of being drawn in flight.
                    mucked += 5; // the folded hand already lies in the muck
                }
            }

            // ---- Discards: the old cards fly to the muck as the new ones are drawn ------
            if (phase == 4 || phase == 5
                    || (phase == 6 && !s.contains("shown"))) {
                int drawn = s.getInt("drawn");
                if (phase == 4 && t < 12) {
                    float k = (float) (t / 12.0);
                    float[] from = at(center, seat, 1.40f, 0f);
                    for (int c = 0; c < drawn; c++)
                        flying(pose, buffers, light, from, muck, k, 0.12f, c * 0.03f,
                                160 + c * 40, 0xFFFFFFFF, false);
                } else if (!s.getBoolean("folded")) {
                    // Discards from folded players are not counted again, since the whole folded
                    // hand was already added above.
                    mucked += drawn;
                }
            }

            // ---- The reveal: each hand turns face-up in turn in front of its seat -------
            if (s.contains("shown")
                    && (phase == 6 || phase == 7)) {
                int[] cards = s.getIntArray("shown");
                for (int c = 0; c < cards.length; c++) {
                    // Each card starts its flip 4 ticks into the phase, offset 6 ticks per seat
                    // and 2 per card, and takes 8 ticks; seat 1's third card runs from t = 14 to t
                    // = 22.
                    float k = Mth.clamp((float) (t - 4 - i * 6 - c * 2) / 8f, 0f, 1f);
                    float[] q = at(center, seat, 0.84f, (c - 2) * 0.135f);
                    pose.pushPose();
                    pose.translate(q[0], 0.03f + Mth.sin(k * (float) Math.PI) * 0.08f, q[1]);
                    pose.mulPose(Axis.YP.rotationDegrees((float) -seat[3] + 180f));
                    float flip = Mth.cos(k * (float) Math.PI); // edge-on at the flip point
                    // The card is laid flat face-down before the midpoint and face-up after it,
                    // while the X-scale squeezes to near zero at k = 0.5, so the face swap happens
                    // while the card is edge-on.
                    pose.mulPose(Axis.XP.rotationDegrees(k < 0.5f ? 90f : -90f));
                    // The scale is floored at 0.05 so the card never collapses to zero width.
                    pose.scale(Math.max(0.05f, Math.abs(flip)), 1f, 1f);
                    CardDraw.card(pose, buffers, light, k < 0.5f ? -1 : cards[c], 0.06f, 0.08f);
                    pose.popPose();
                }
                // The made hand, by name, above the shown cards.
                int cat = s.getInt("cat");
                if (cat >= 0 && cat < PokerHands.IDS.length && t > 12 + i * 6) {
                    float[] q = at(center, seat, 0.84f, 0f);
                    pose.pushPose();
                    pose.translate(q[0], 0.30f, q[1]);
                    boolean won = s.getLong("won") > 0;
                    CardDraw.label(pose, buffers,
                            Component.translatable("gui.melmelix.poker.hand." + PokerHands.IDS[cat]),
                            won ? 0xFFFFE070 : 0xFFE8E8E8, 0.011f, light);
                    pose.popPose();
                }
            }

            label(pose, buffers, light, center, seat, s, i == turn, now, st);
        }

        // ---- Dealt cards in flight, following the synced delivery order -----------------
        if (phase == 1 || phase == 4) {
            int[] seq = st.getIntArray(phase == 1 ? "dealOrder" : "redealOrder");
            int start = phase == 1 ? 0 : 14;
            int[] count = new int[n];
            for (int k = 0; k < seq.length; k++) {
                int s = seq[k];
                // Seat numbers outside the table are skipped rather than indexed.
                if (s < 0 || s >= n) continue;
                // Counting per seat gives each card its slot in that player's row, so repeated
                // entries for one seat fan out sideways.
                int slot = count[s]++;
                // Cards leave the deck every 4 ticks in delivery order, each flight lasting 12
                // ticks; the redeal starts at t = 14. The fifth card of the initial deal leaves at
                // t = 16 and lands at t = 28.
                double at = start + k * 4.0;
                if (t < at || t >= at + 12) continue;
                float kk = (float) ((t - at) / 12.0);
                float[] to = at(center, seats[s], 1.12f, (slot - 2) * 0.09f);
                flying(pose, buffers, light, deck, to, kk, 0.28f, 0f, 540, 0xFFFFFFFF, true);
            }
        }

        // ---- The muck, drawn: every fold and discard, deterministic scatter -------------
        for (int c = 0; c < Math.min(mucked, 14); c++) {
            pose.pushPose();
            float jx = (float) Math.sin(c * 2.3) * 0.08f, jz = (float) Math.cos(c * 1.7) * 0.08f;
            pose.translate(muck[0] + jx, 0.024f + c * 0.0025f, muck[1] + jz);
            pose.mulPose(Axis.YP.rotationDegrees(c * 47f));
            pose.mulPose(Axis.XP.rotationDegrees(90));
            CardDraw.card(pose, buffers, light, -1, 0.06f, 0.08f);
            pose.popPose();
        }

        // ---- The pot, without the bets still in front of the players. While the pot is
        // awarded, each winner's share slides from the centre to their stack instead. -----
        long pot = st.getLong("pot") - sumBets;
        if (phase == 6) {
            // The winnings slide over ticks 40 to 55 of the award phase, smoothstep-eased; at k =
            // 1 they are drawn only as part of the stack.
            float k = Mth.clamp((float) ((t - 40) / 15.0), 0f, 1f);
            k = k * k * (3f - 2f * k);
            if (k < 1f) for (int i = 0; i < n; i++) {
                long w = PokerClient.seatTag(st, i).getLong("won");
                if (w > 0) {
                    float[] q = at(center, seats[i], 1.10f * k, -0.42f * k);
                    mixed(pose, buffers, q[0], q[1], w, values, order, light);
                }
            }
            // In the award phase the central pot is never drawn, because the winnings are shown
            // moving instead.
            pot = 0;
        }
        if (pot > 0) mixed(pose, buffers, 0.18f, -0.12f, pot, values, order, light);

        // ---- The dealer button, in front of its seat ------------------------------------
        if (button >= 0 && button < n) {
            float[] q = at(center, seats[button], 0.78f, -0.42f);
            puck(pose, buffers, q[0], q[1], light);
        }
    }

    /** A card in flight: an arc between two local points, spinning as it travels. */
    private static void flying(PoseStack pose, MultiBufferSource buffers, int light,
                               float[] a, float[] b, float k, float high, float lift,
                               float spin, int code, boolean ease) {
        float e = ease ? k * k * (3f - 2f * k) : k; // ease in and out
        float x = Mth.lerp(e, a[0], b[0]), z = Mth.lerp(e, a[1], b[1]);
        // The parabola 4k(1-k) peaks at mid-flight with height high; the -0.03k term lowers the
        // landing point slightly below the start.
        float y = 0.06f + lift + high * 4f * k * (1f - k) - 0.03f * k;
        pose.pushPose();
        pose.translate(x, y, z);
        // The spin runs down to zero as the card arrives, so it lands unrotated.
        pose.mulPose(Axis.YP.rotationDegrees(spin * (1f - e)));
        pose.mulPose(Axis.XP.rotationDegrees(90));
        CardDraw.card(pose, buffers, light, code, 0.06f, 0.08f);
        pose.popPose();
    }

    private static void column(PoseStack pose, MultiBufferSource buffers, float x, float y,
                               float z, int material, int count, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(CardDraw.ATLAS));
        pose.pushPose();
        pose.translate(x, y, z);
        for (int i = 0; i < count; i++) {
            CardDraw.chip(vc, pose.last(), material, 0.045f, 0.011f, i * 0.011f, light);
        }
        pose.popPose();
    }

    /** An amount as chip columns in mixed denominations, using the table's chip values. */
    private static void mixed(PoseStack pose, MultiBufferSource vc, float x, float z, long amount,
                              int[] values, int[] order, int light) {
        int[] cols = ChipValues.stackOf(amount, values);
        // One column per denomination, highest first, up to four, slightly staggered.
        float dx = 0;
        int drawn = 0;
        for (int k = order.length - 1; k >= 0 && drawn < 4; k--) {
            int m = order[k];
            if (cols[m] <= 0) continue;
            // Every other column is offset in z by 0.04 for the staggered look, and each column is
            // capped at 12 chips.
            column(pose, vc, x + dx, 0.025f, z + (drawn % 2) * 0.040f, m, Math.min(12, cols[m]), light);
            dx += 0.095f;
            drawn++;
        }
    }

    private static void puck(PoseStack pose, MultiBufferSource buffers, float x, float z, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(CardDraw.ATLAS));
        pose.pushPose();
        pose.translate(x, 0.025f, z);
        PoseStack.Pose p = pose.last();
        float r = 0.075f, h = 0.018f;
        // A flat disc: textured top face and a tinted side wall.
        float[] u = CardDraw.BUTTON;
        float cu = (u[0] + u[2]) / 2f, cv = (u[1] + u[3]) / 2f;
        float ru = (u[2] - u[0]) / 2f, rv = (u[3] - u[1]) / 2f;
        // 16 slices of 22.5°; the top-face UVs trace a circle inside the button's atlas region.
        for (int i = 0; i < 16; i++) {
            double a0 = Math.PI * i / 8, a1 = Math.PI * (i + 1) / 8;
            float x0 = (float) Math.cos(a0) * r, z0 = (float) Math.sin(a0) * r;
            float x1 = (float) Math.cos(a1) * r, z1 = (float) Math.sin(a1) * r;
            CardDraw.quadUv(vc, p, new float[][]{
                            {0, h, 0}, {x0, h, z0}, {x1, h, z1}, {0, h, 0}},
                    new float[][]{{cu, cv}, {cu + (float) Math.cos(a0) * ru, cv + (float) Math.sin(a0) * rv},
                            {cu + (float) Math.cos(a1) * ru, cv + (float) Math.sin(a1) * rv}, {cu, cv}},
                    0xFFFFFFFF, light, 0, 1, 0);
            CardDraw.quadUv(vc, p, new float[][]{
                            {x0, 0, z0}, {x0, h, z0}, {x1, h, z1}, {x1, 0, z1}},
                    new float[][]{{u[0], u[1]}, {u[0], u[1]}, {u[0], u[1]}, {u[0], u[1]}},
                    0xFFC8BCA0, light, 0, 1, 0);
        }
        pose.popPose();
    }

    private void label(PoseStack pose, MultiBufferSource buffers, int light,
                       double[] center, double[] seat, CompoundTag s, boolean turn, double now,
                       CompoundTag st) {
        float[] q = at(center, seat, 1.62f, 0f);
        pose.pushPose();
        pose.translate(q[0], 0.62f, q[1]);

        int col = 0xFFEDE6D0;
        Component line = null;
        String act = s.getString("act");
        long amt = s.getLong("actAmount");
        if (turn) {
            // The turn limit is 600 ticks; dividing by 20 ticks per second gives the seconds left,
            // which are rounded up and floored at 0.
            double left = (600.0 - (now - st.getLong("turnAt"))) / 20.0;
            float pulse = 0.6f + 0.4f * Mth.sin((float) now * 0.3f);
            int g = (int) (200 + 55 * pulse);
            col = 0xFF000000 | (g << 16) | ((int) (g * 0.85f) << 8) | 0x40;
            line = s.getBoolean("bot")
                    ? Component.translatable("gui.melmelix.poker.thinking")
                    : Component.translatable("gui.melmelix.poker.to_act", Math.max(0, (int) Math.ceil(left)));
        } else if (s.getBoolean("out")) {
            line = Component.translatable("gui.melmelix.poker.act.out");
            col = 0xFF7A7070;
        } else if (!act.isEmpty() && (now - s.getLong("actAt") < 160 || s.getBoolean("folded"))) {
            line = amt > 0
                    ? Component.translatable("gui.melmelix.poker.act." + act + "_n", amt)
                    : Component.translatable("gui.melmelix.poker.act." + act);
            col = act.equals("fold") ? 0xFF9A8F8F : act.equals("wins") ? 0xFFFFE070
                    : (act.equals("raise") || act.equals("bet") || act.equals("all_in")) ? 0xFFFF9A6A : col;
        }

        if (line != null) {
            CardDraw.label(pose, buffers, line, col, 0.0105f, light);
        }
        pose.translate(0, -0.12f, 0);
        CardDraw.label(pose, buffers,
                Component.translatable("gui.melmelix.poker.stack", s.getLong("chips")),
                0xFFE8C860, 0.009f, light);
        pose.popPose();
    }
}
