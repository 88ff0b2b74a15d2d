package com.melmelix.mystic.arts.client;

import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.arts.ArtsConfig;
import com.melmelix.mystic.arts.WhipMoves;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Whip swings: four moves (combos 0–3) on the shared {@link WhipMoves}
 * clock. The chain is drawn as a {@link WhipStrands} bundle, a glowing
 * trail follows the tip after the windup, and the crack lands as a burst
 * and flash where the strike ends. The shared
 * {@code MysticConfig.WHIP_SPARKS} knob scales the sparks shed on the way.
 */
final class WhipSwingFx extends ArtsFx.Effect {

    /** Two-hand rest pose of the arm: pitch, swing, out. */
    static final float[] TWO = {-1.2f, -0.12f, 0.28f};
    /** One-hand pose of the free arm. */
    private static final float[] FREE = {-0.4f, 0.1f, 0.12f};
    /** How far the chain lags the hand toward the tip, in ticks at s = 1. */
    private static final float LAG = 1.6f;
    /** Bundle spread while held and at full lash, blocks. */
    static final float SPREAD_HELD = 0.10f;
    static final float SPREAD_LASH = 0.03f;

    final int move;
    private final Vec3 look;
    private final long seed;
    private boolean cracked;
    /** The last ticked tip position. */
    private Vec3 lastTip;

    WhipSwingFx(int caster, float born, int move, Vec3 look, long seed) {
        super(caster, born);
        // Any int is folded into 0–3, so -1 becomes 3; every per-move table and switch below
        // depends on that range.
        this.move = Math.floorMod(move, 4);
        // A near-zero look vector can't be normalised, so it falls back to +Z; everything
        // downstream assumes a unit direction.
        this.look = look.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : look.normalize();
        this.seed = seed;
    }

    /** 1 → 0 through the first 1.5 ticks, 0 → 1 through the last 2.5, else 0. */
    float returned(float now) {
        float t = now - born;
        float total = WhipMoves.ticks(move);
        // Negative t is clamped to 0 here, so before birth the value stays 1.
        if (t < 1.5f) return 1.0f - Math.max(0.0f, t) / 1.5f;
        // Example with total = 20: at t = 18.75 it gives (18.75 - 17.5) / 2.5 = 0.5.
        if (t > total - 2.5f) return Mth.clamp((t - (total - 2.5f)) / 2.5f, 0.0f, 1.0f);
        return 0.0f;
    }

    /** Ends the effect now. */
    void disperse() { dead = true; }

    /** Where the tip was on the last tick. */
    @Override Vec3 at() { return lastTip; }

    private static float reach() {
        return (float) ArtsConfig.d(ArtsConfig.WHIP_COMBO_REACH);
    }

    /**
     * The world point along the chain at normalised parameter {@code s}
     * (0 = hand, 1 = tip) at time {@code t}: the chain streams out along the
     * move's direction for {@code reach × length × out} blocks, lags the hand
     * by {@link #LAG}·s² ticks, sags while slack and sways slightly.
     */
    private Vec3 point(Vec3 hand, float t, float s, float reach) {
        // Lag grows with s², so the hand (s = 0) has none and the tip reads the direction 1.6
        // ticks earlier.
        float ts = t - LAG * s * s;
        Vec3 d = WhipMoves.world(look, WhipMoves.dir(move, ts));
        // Length tracks the move's out curve, so the chain has zero length when out is 0.
        float len = reach * WhipMoves.length(move) * WhipMoves.out(move, t);
        float slack = 1f - WhipMoves.out(move, t);
        // a small sway, strongest mid-chain, only while the chain is slack
        float wave = 0.05f * s * (1f - s) * 4f
                * Mth.sin(s * 9f - t * 1.3f + (seed & 7));
        // The sag scales with slack and s², so a fully extended chain (out = 1) hangs straight
        // with no droop or sway.
        return hand.add(d.scale(len * s)).add(
                0, -0.35 * slack * s * s * len / Math.max(1f, reach)
                        + wave * slack, 0);
    }

    /**
     * Ends the effect a little after the move, sheds sparks from the tip
     * while the move is live, and cracks once just after the strike ends.
     */
    @Override void tick(float now) {
        float t = now - born;
        // The effect outlives the move by 6 ticks, which leaves room for the crack that fires
        // after strikeEnd.
        if (t > WhipMoves.ticks(move) + 6) { dead = true; return; }
        Player p = ArtsFx.player(caster);
        if (p == null) { dead = true; return; }
        // Tick positions use partial 0, while draw passes c.partial, so at() can trail the drawn
        // tip within a frame.
        Vec3 hand = HandAnchors.fist(p, true, 0);
        float reach = reach();
        Vec3 tip = point(hand, t, 1f, reach);
        lastTip = tip;
        float sparks = ArtsDraw.cfg(MysticConfig.WHIP_SPARKS, 1.0f);
        if (WhipMoves.live(move, t) && sparks > 0) {
            // sparks carried along the tip's own motion
            Vec3 v = tip.subtract(point(hand, t - 0.5f, 1f, reach)).scale(0.25);
            ArtsFx.spray(tip, v, Math.round(3 * sparks),
                    0.35f, 7.0f, 0.035f, 1.0f);
            // a spark somewhere along the chain
            ArtsFx.spray(point(hand, t, 0.4f + 0.5f * ArtsFx.rng().nextFloat(), reach),
                    new Vec3(0, -0.03, 0), 1, 0.5f, 8.0f, 0.03f, 0.85f);
        }
        // The cracked flag keeps the burst and flash to once per effect; the 0.8-tick offset
        // matches the peak of the crack glow in draw.
        if (!cracked && t >= WhipMoves.strikeEnd(move) + 0.8f) {
            cracked = true;
            ArtsFx.burst(tip,
                    move == 3 ? 5 : move == 1 ? 10 : 7, 0.15f, 0.11f, 0);
            ArtsFx.flash(tip,
                    move == 1 ? 0.6f : 0.45f, 4.0f);
        }
    }

    /**
     * Draws the chain as a strand bundle, a trail behind the tip after the
     * windup (skipped on low settings), a glow at the tip that swells at the
     * crack, and needles while the crack lasts.
     */
    @Override void draw(ArtsDraw.Ctx c, float now) {
        Player p = ArtsFx.player(caster);
        float t = now - born;
        float total = WhipMoves.ticks(move);
        // Nothing is drawn outside [0, total), although tick keeps running for 6 more ticks to
        // finish the crack.
        if (p == null || p.isInvisible() || t < 0 || t >= total) return;
        float out = WhipMoves.out(move, t);
        if (out <= 0.01f) return;
        Vec3 hand = HandAnchors.fist(p, true, c.partial);
        float reach = reach();

        // The chain: 14 samples on low settings, 28 otherwise.
        int n = c.low ? 14 : 28;
        List<Vector3f> pts = new ArrayList<Vector3f>(n);
        float[] ws = new float[n];
        float[] ks = new float[n];
        float fade = Math.min(1f, out * 4f);
        for (int i = 0; i < n; i++) {
            // s runs from exactly 0 to 1 inclusive, so the last sample is the tip that the glow
            // reads later.
            float s = i / (float) (n - 1);
            pts.add(c.rel(point(hand, t, s, reach)));
            ws[i] = 1f - 0.45f * s;
            ks[i] = (0.92f + 0.08f * Mth.sin(s * 6f - t * 0.7f)) * fade;
        }
        // the bundle tightens as the chain goes out and cools with wear
        WhipStrands.Bundle b = new WhipStrands.Bundle();
        // smooth(out × 1.25) reaches full lash at out = 0.8, so the bundle is tight before the
        // chain is fully extended.
        b.spread = Mth.lerp(ArtsDraw.smooth(out * 1.25f), SPREAD_HELD, SPREAD_LASH);
        b.maxPx = Mth.lerp(ArtsDraw.smooth(out * 1.25f), 40f, 11f);
        b.gatherStart = 0.8f;
        b.gatherEnd = 0.9f;
        // Full durability (or unknown, read as 1) gives no cooling; a worn whip cools up to 0.85.
        b.cool = 0.85f * (1f - held(p));
        b.time = now;
        b.seed = seed;
        WhipStrands.draw(c, pts, ws, ks, b);
        // The trail: past tip positions, fading in after the windup and out
        // after the strike.
        if (t > WhipMoves.windup(move) - 1f && !c.low) {
            final int m = 9;
            List<Vector3f> trail = new ArrayList<Vector3f>(m);
            float[] tw = new float[m];
            float[] tk = new float[m];
            // Fades in over 2 ticks from windup - 1 and fades out over 3 ticks starting 1 tick
            // after strikeEnd.
            float live = Mth.clamp(
                    (t - WhipMoves.windup(move) + 1f) / 2f, 0f, 1f)
                    * (1f - ArtsDraw.smooth(
                    (t - WhipMoves.strikeEnd(move) - 1f) / 3f));
            for (int i = 0; i < m; i++) {
                float back = i * 0.45f;
                trail.add(c.rel(point(hand, t - back, 1f, reach)));
                tw[i] = 0.16f * (1f - i / (float) m);
                // The last sample (i = m - 1) gets zero brightness, so the trail tapers to
                // nothing.
                tk[i] = 0.3f * live * (1f - i / (m - 1f));
            }
            if (live > 0.01f) {
                ArtsDraw.ribbon(c.glow(ArtsDraw.SOFT), c, trail, 1f,
                        tw, tk, ArtsDraw.ORANGE, 1f, 0f);
            }
        }

        Vector3f tip = pts.get(n - 1);
        // Distance to the eye caps the glow and needle sizes so they don't fill the screen when
        // the tip is close.
        float near = tip.distance(c.eye);
        // the tip glow grows with the crack, capped by distance to the eye
        float crack = Mth.clamp(1f - Math.abs(
                t - WhipMoves.strikeEnd(move) - 0.8f) / 2.5f, 0f, 1f);
        ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, tip,
                Math.min(0.12f + 0.30f * crack, near * 0.25f) * fade,
                0, 1, 0f,
                ArtsDraw.col(ArtsDraw.GOLD, (0.25f + 0.55f * crack) * fade));
        if (crack > 0f) {
            ArtsDraw.needles(c.pixels(), c, tip, 8, 0.015f,
                    Math.min(0.14f + 0.25f * crack, near * 0.20f),
                    seed + (long) ArtsDraw.cadence(now) * 13L, 0.008f,
                    crack, 1f);
        }
    }

    /** The held whip's durability, or 1 when none is known. */
    private float held(Player p) {
        float d = ArtsFx.whipDurability(p);
        // A negative durability means none is known and is treated as full.
        return d < 0.0f ? 1.0f : d;
    }

    /**
     * The arm's pose as {@code {pitch, swing, out}} at {@code since} ticks
     * into the move. Both arms breathe around {@link #TWO}; the off arm
     * blends from {@link #FREE} to that rest by {@code two}. The swinging
     * arm follows keyframes of {@code [u, pitch, swing, out]} quads, eased
     * with a smoothstep, and rests outside the move.
     */
    static float[] arm(boolean right, float two, float since, int move,
                       float now) {
        // The left arm's phase is offset by 0.9 so the two arms don't breathe in step.
        float breath = Mth.sin(now * 0.07f + (right ? 0f : 0.9f)) * 0.02f;
        float[] two2p = {TWO[0] + breath,
                TWO[1] + Mth.sin(now * 0.045f) * 0.012f,
                TWO[2]};
        if (right) {
            float total = WhipMoves.ticks(move);
            if (since >= 0 && since < total) {
                // u is normalised to [0, 1), matching the keyframe times; every table starts at 0
                // and ends at 1 on the rest pose, so swings begin and end seamlessly.
                float u = since / total;
                float[] k = switch (Math.floorMod(move, 4)) {
                    case 0 -> new float[]{
                            0, two2p[0], two2p[1], two2p[2],
                            0.25f, -1.50f, -1.05f, 0.42f,
                            0.66f, -1.35f, 0.98f, 0f,
                            0.82f, -1.30f, 0.85f, 0.02f,
                            1f, two2p[0], two2p[1], two2p[2]};
                    case 1 -> new float[]{
                            0, two2p[0], two2p[1], two2p[2],
                            0.28f, -2.95f, -0.10f, 0.16f,
                            0.64f, -0.50f, -0.12f, 0.05f,
                            0.80f, -0.55f, -0.10f, 0.06f,
                            1f, two2p[0], two2p[1], two2p[2]};
                    case 2 -> new float[]{
                            0, two2p[0], two2p[1], two2p[2],
                            0.25f, -1.30f, 1.05f, 0f,
                            0.66f, -1.70f, -0.98f, 0.45f,
                            0.82f, -1.65f, -0.85f, 0.40f,
                            1f, two2p[0], two2p[1], two2p[2]};
                    default -> new float[]{
                            0, two2p[0], two2p[1], two2p[2],
                            0.14f, -2.60f, -0.45f, 0.50f,
                            0.27f, -3.00f, 0.40f, 0.20f,
                            0.40f, -2.65f, -0.30f, 0.45f,
                            0.63f, -1.55f, 0f, 0.10f,
                            0.82f, -1.50f, 0f, 0.10f,
                            1f, two2p[0], two2p[1], two2p[2]};
                };
                float[] o = new float[3];
                int n = k.length / 4;
                for (int i = 0; i < n - 1; i++) {
                    float u0 = k[i * 4], u1 = k[(i + 1) * 4];
                    if (u >= u0 && u <= u1) {
                        float s = ArtsDraw.smooth(
                                (u - u0) / Math.max(1e-4f, u1 - u0));
                        for (int j = 0; j < 3; j++) {
                            o[j] = Mth.lerp(s, k[i * 4 + 1 + j],
                                    k[(i + 1) * 4 + 1 + j]);
                        }
                        return o;
                    }
                }
                // Reached only when u falls outside every keyframe span.
                return two2p;
            }
        } else {
            float k = ArtsDraw.smooth(two);
            return new float[]{Mth.lerp(k, FREE[0], two2p[0]),
                    Mth.lerp(k, FREE[1], two2p[1]),
                    Mth.lerp(k, FREE[2], two2p[2])};
        }
        return two2p;
    }

}
