package com.melmelix.mystic.arts.client;

import com.melmelix.client.LowPerf;
import com.melmelix.mystic.MysticConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Whip effect: a strand from the caster to a point or creature, optionally
 *  coiling around the creature or throwing a lasso loop at the tip. */
final class WhipFx extends ArtsFx.Effect {
    private final Vec3 origin;       // null = anchor from player's hand
    final int target;                // >=0 entity id, -1 to a point
    private final int mode;          // 0 snap, 2 wrap
    private final int travel;
    private final Vec3 tip;
    private final long seed;
    float hitAt = -1f;               // time of the last impact, -1 if none
    private Vec3 lastTip;
    private final List<Vec3> lastCore = new ArrayList<>();
    private float shift;             // timeline offset added by disperse()

    WhipFx(int caster, float born, int target, int mode, int travel, Vec3 tip, long seed) {
        this(caster, born, target, mode, travel, tip, seed, null);
    }

    /** With an origin the whip starts there instead of at the caster's hand. */
    WhipFx(int caster, float born, int target, int mode, int travel, Vec3 tip, long seed, Vec3 origin) {
        super(caster, born);
        this.origin = origin;
        this.target = target;
        this.mode = mode;
        // Travel is at least 2 so the tl / travel divisions stay finite and the flight phase is
        // never empty.
        this.travel = Math.max(2, travel);
        this.tip = tip;
        this.seed = seed;
    }

    void hit(float now) { hitAt = now; }

    private static final float FORM = 3f;
    private static final float RETRACT = 4f;

    WhipFx lasso() { this.lasso = true; return this; }
    boolean isLasso() { return lasso; }

    /** True when the whip is anchored at the caster's hand. */
    boolean fromHand() { return origin == null; }

    /** How far the whip is back at the hand: 1 at cast start, 0 while out,
     *  rising back to 1 during the retract. */
    float returned(float now) {
        // The shift from disperse() is added to every phase clock so the whole timeline jumps
        // ahead together.
        float t = now - born + shift;
        // During the first FORM ticks this falls linearly from 1 to 0, for example 0.5 at t = 1.5.
        if (t < FORM) return 1f - t / FORM;
        float back = t - (FORM + travel + hold());
        return back <= 0f ? 0f : Mth.clamp(back / RETRACT, 0f, 1f);
    }

    private boolean lasso;

    /** Skips ahead to the retract and sheds sparks along the last drawn
     *  strand. */
    void disperse() {
        // shift the timeline so the retract starts now
        float retractAt = born + FORM + travel + hold();
        float now = ArtsFx.now();
        // Shift only grows; if the retract has already started, a second disperse leaves the
        // timeline alone.
        if (now + shift < retractAt) shift = retractAt - now;
        // sparse bursts along the last drawn strand
        int n = lastCore.size();
        // Every eighth point of the last drawn strand gets a burst, so 32 points give 4 bursts.
        for (int i = 0; i < n; i += 8)
            ArtsFx.burst(lastCore.get(i), 2, 0.1f, 0.08f, 0);
    }

    private float hold() {
        return switch (mode) { case 1 -> 9f; case 2 -> 30f; case 3 -> 3f; default -> 3f; };
    }

    /** absolute time at which the lash reaches full extension */
    private float reachAt() { return born + FORM + travel; }

    private float total() { return FORM + travel + hold() + RETRACT; }

    @Override
    void tick(float now) {
        float t = now - born + shift;
        // The extra 2 ticks after the retract let the last frames fade before the effect is
        // removed.
        if (t > total() + 2f) { dead = true; return; }
        // Snap on reaching full extension: a single burst and flash at the
        // tip.
        if (mode == 0 && Math.abs(now + shift - reachAt()) < 0.5f) {
            ArtsFx.burst(tip, 9, 0.16f, 0.12f, 0);
            ArtsFx.flash(tip, 0.6f, 4f);
        }
        // Shed particles: near the tip while flying, anywhere along the
        // strand otherwise; faster while flying or retracting.
        int n = lastCore.size();
        float sparks = ArtsDraw.cfg(MysticConfig.WHIP_SPARKS, 1f)
                * (LowPerf.on() ? 0.4f : 1f);
        if (n > 1 && t < total() && sparks > 0f) {
            float tl = t - FORM;
            boolean fast = tl < travel || tl > travel + hold();
            float rate = (fast ? 3f : 0.5f) * sparks;
            // The fractional part of rate is shed by chance, so a rate of 0.5 gives one spark on
            // about half of the ticks and the average matches rate.
            int shed = (int) rate + (ArtsFx.rng().nextFloat() < rate - (int) rate ? 1 : 0);
            for (int i = 0; i < shed; i++) {
                // While flying, sparks come only from the outer third of the strand (indices n-1
                // down to n - n/3), so they trail the tip.
                int at = tl < travel
                        ? (n - 1) - ArtsFx.rng().nextInt(Math.max(1, n / 3))
                        : ArtsFx.rng().nextInt(n);
                Vec3 q = lastCore.get(at);
                Vec3 d = new Vec3(ArtsFx.rng().nextGaussian(),
                        ArtsFx.rng().nextGaussian() + 0.3,
                        ArtsFx.rng().nextGaussian()).normalize()
                        .scale(0.05 + ArtsFx.rng().nextFloat() * 0.08);
                ArtsFx.spray(q, d, 1, 0.2f, 8f, 0.035f, 1f);
            }
        }
    }

    private Vec3 end(float partial) {
        if (target >= 0) {
            Entity e = Minecraft.getInstance().level == null ? null
                    : Minecraft.getInstance().level.getEntity(target);
            if (e != null && e.isAlive())
                return e.getPosition(partial).add(0, e.getBbHeight() * 0.55, 0);
        }
        // A creature that has gone keeps the whip at the last drawn tip instead of jumping back to
        // the stored point.
        return lastTip != null && target >= 0 ? lastTip : tip;
    }

    @Override
    Vec3 at() { return tip; }

    @Override
    void draw(ArtsDraw.Ctx c, float now) {
        Player p = ArtsFx.player(caster);
        if (p == null) return;
        float t = now - born + shift;
        // Anchor at the given origin, else at the caster's fist.
        Vec3 hand = origin != null ? origin : HandAnchors.fist(p, true, c.partial);
        Vec3 aim = end(c.partial);
        // The tip is stored before the wrap changes aim, so a lost target falls back to the end
        // point, not to the coil start.
        lastTip = aim;

        float tl = t - FORM;
        float holdEnd = travel + hold();

        // Wrap mode: the string circles the held creature.
        Entity held = null;
        float coilR = 0f;
        float coilAt = 0f, coilTurns = 0f, coilWay = 1f;
        if (mode == 2 && target >= 0 && Minecraft.getInstance().level != null) {
            Entity e = Minecraft.getInstance().level.getEntity(target);
            if (e != null && e.isAlive()) {
                held = e;
                float wrap = ArtsDraw.easeOut((tl - travel) / 5f);
                float unwrap = tl > holdEnd
                        ? Mth.clamp(1f - (tl - holdEnd) / 1.6f, 0f, 1f) : 1f;
                coilR = e.getBbWidth() * 0.6f + 0.05f;
                // fresh wraps start wider and tighten as they form
                float tight = 0.9f * (1f - wrap);
                coilR *= 1f + tight;
                coilWay = (seed & 2L) == 0 ? 1f : -1f;
                Vec3 feet = e.getPosition(c.partial);
                double rx = hand.x - feet.x, rz = hand.z - feet.z;
                double dist = Math.sqrt(rx * rx + rz * rz);
                // Example: with dist = 2 and coilR = 0.5 the offset is acos(0.25), about 1.32 rad,
                // on the side chosen by coilWay.
                coilAt = (float) (Math.atan2(rz, rx)
                        + coilWay * Math.acos(1.0 / Math.max(1.06, dist / coilR)));
                coilTurns = (1.3f + 0.4f * ((seed >> 4) & 1)) * wrap * unwrap;
                aim = feet.add(Mth.cos(coilAt) * coilR, e.getBbHeight() * 0.55,
                        Mth.sin(coilAt) * coilR);
            }
        }
        // extension & tautness per phase
        float ext, taut;
        if (t < FORM) { ext = 0f; taut = 0f; }
        else if (tl < travel) { ext = ArtsDraw.easeOut(tl / travel); taut = ext * 0.6f; }
        else if (tl < holdEnd) { ext = 1f; taut = mode == 2 ? 0.7f : 1f; }
        else { ext = 1f - ArtsDraw.smooth((tl - holdEnd) / RETRACT); taut = 0.8f; }
        // wrapping: after the hold the strand reels in following a short delay
        if (held != null && tl >= holdEnd)
            ext = 1f - ArtsDraw.smooth(((tl - holdEnd) / RETRACT - 0.4f) / 0.6f);

        float coil = t < FORM ? t / FORM
                : (tl > holdEnd ? Mth.clamp((tl - holdEnd) / RETRACT, 0f, 1f) * 0.6f : 0f);
        // For 2 ticks after forming, the wrist coil fades out from 1 instead of dropping at once.
        if (t < FORM + 2f) coil = Math.max(coil, 1f - Mth.clamp((t - FORM) / 2f, 0f, 1f));
        if (coil > 0.01f && origin == null) drawWristCoil(c, p, hand, now, coil);
        // Nothing more is drawn until the strand has grown, though the wrist coil above still
        // shows.
        if (ext <= 0.005f) return;

        Vec3 dir = aim.subtract(hand);
        double len = dir.length();
        // A hand and tip closer than 0.05 give no usable direction, so nothing is drawn.
        if (len < 0.05) return;
        Vec3 d = dir.scale(1.0 / len);
        Vec3 s1 = d.cross(new Vec3(0, 1, 0));
        // When aiming straight up or down, the cross product with up vanishes, so a fixed x axis
        // stands in.
        s1 = s1.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s1.normalize();
        Vec3 s2 = s1.cross(d).normalize();
        int n = c.low ? 16 : 32;
        // coil segments are appended after the straight strand
        int nCoil = held != null && coilTurns > 0.02f
                ? Math.max(2, Mth.ceil(coilTurns * (c.low ? 9 : 14))) : 0;
        List<Vector3f> core = new ArrayList<>(n + nCoil);
        float[] ks = new float[n + nCoil];
        float[] ws = new float[n + nCoil];
        float sign = (seed & 1L) == 0 ? 1f : -1f;
        float slack = 1f - taut;
        // Bend grows with distance and fades as the strand tightens; a small
        // floor keeps it from ever going fully straight.
        float bow = (float) Math.min(1.9, len * 0.34) * slack + 0.03f;
        boolean flying = t < FORM + travel;
        float sag = (float) (0.3f * slack * Math.min(1.0, len / 5.0));
        float curl = flying ? (float) Math.min(1.5, len * 0.27)
                * (1f - ext * 0.8f) : 0f;      // tip curl while flying
        // S-bend while flying
        float ess = flying ? bow * 0.4f : 0f;
        // slow side sway while slack
        float sway = Mth.sin(t * 0.9f + (seed & 7)) * 0.05f * slack;
        for (int i = 0; i < n; i++) {
            float s = i / (float) (n - 1);
            // grows from the hand (s small) to the tip
            float sd = s * ext;
            Vec3 q = hand.add(dir.scale(sd));
            // arched bow with an S-bend, lifted slightly along the second side axis
            float arch = Mth.sin((float) Math.PI * (float) Math.pow(s, 0.85));
            q = q.add(s1.scale(sign * (bow * arch + sway * arch
                    - ess * Mth.sin(Mth.TWO_PI * s))))
                    .add(s2.scale(bow * 0.35f * arch))
                    // gravity-style droop only while slack
                    .add(0, -sag * 4f * sd * (1f - sd), 0);
            // curl the tip back while flying
            if (curl > 0.01f && s > 0.6f) {
                float u = (s - 0.6f) / 0.4f;
                float ang = u * u * 4.4f;
                q = q.add(s1.scale(-sign * curl * (1f - Mth.cos(ang)) * 0.5f))
                        .add(d.scale(-curl * Mth.sin(ang) * 0.5f * u));
            }
            // Travelling wave: a hump that runs along the strand while flying,
            // then a decaying ring-down once it has reached its target.
            float free = Mth.sin((float) Math.PI * (float) Math.pow(s, 0.7))
                    * (0.35f + 0.65f * s);
            float since = tl - travel;
            // The ring-down falls to about 37% 14 ticks after arrival.
            float ring = since < 0f ? 0f : (float) Math.exp(-since / 14f);
            float amp = (float) Math.min(0.62, 0.08 + len * 0.05);
            float hump = flying
                    ? (float) Math.exp(-Math.pow((s - ext * 0.9f) / 0.16f, 2))
                    * amp * 1.4f : 0f;
            float w1 = hump + amp * ring * free;
            // small steady wobble, larger while slack
            float idle = 0.06f * free * slack + 0.035f * free;
            // two-frequency wobble on both side axes
            float ph = s * (7f + 2f * ((seed >> 3) & 3)) - t * 0.62f
                    + (seed & 0xfL);
            q = q.add(s1.scale(w1 * Mth.sin(ph)
                            + idle * Mth.sin(s * 4.6f - t * 0.21f + (seed & 7))))
                    .add(s2.scale(w1 * 0.7f * Mth.cos(ph * 0.83f + 0.9f)
                            + idle * Mth.cos(s * 3.7f - t * 0.17f)));
            // retract: the outer part curls sideways and up
            if (tl > holdEnd && s > 0.45f) {
                float u = (s - 0.45f) / 0.55f;
                float back = Mth.clamp((tl - holdEnd) / RETRACT, 0f, 1f);
                float ang = u * u * 5f * back;
                float rr = (float) Math.min(0.8, 0.25 + len * 0.06) * back;
                q = q.add(s1.scale(sign * rr * (1f - Mth.cos(ang)) * 0.5f))
                        .add(0, rr * Mth.sin(ang) * 0.5f * u, 0);
            }
            Vector3f v = c.rel(q);
            core.add(v);
            ks[i] = 0.93f + 0.07f * Mth.sin(s * 6f - t * 0.5f);
            ws[i] = 1f - 0.5f * s;
        }
        // dims during the retract
        float fade = tl > holdEnd ? 0.6f + 0.4f * ext : 1f;
        // width tapers toward the tip
        for (int i = 0; i < n; i++) {
            ks[i] *= fade;
            // This overwrites the widths set in the loop above, so the taper here is the one that
            // is drawn.
            ws[i] = 1f - 0.4f * i / (float) (n - 1);
        }

        // coil around the held creature, following its current position
        // every frame
        if (nCoil > 0 && ext > 0.98f) {
            Vec3 feet = held.getPosition(c.partial);
            float h = held.getBbHeight();
            int per = c.low ? 9 : 14;
            for (int i = 1; i <= nCoil; i++) {
                // Each lap takes per segments; turn is capped at coilTurns so the last segments do
                // not run past the end of the coil.
                float turn = Math.min(coilTurns, i / (float) per);
                float ang = coilAt + coilWay * turn * Mth.TWO_PI;
                // each lap slightly tighter
                float rr = coilR * (1f - 0.04f * turn)
                        + 0.012f * Mth.sin(turn * 5f - t * 0.4f);
                // winds down the body with each lap
                Vec3 q = feet.add(Mth.cos(ang) * rr, h * (0.55f - 0.085f * turn),
                        Mth.sin(ang) * rr);
                core.add(c.rel(q));
                ks[n + i - 1] = (0.93f + 0.07f * Mth.sin(turn * 6f - t * 0.5f)) * fade;
                // The coil width is 0.6 at its start and falls to half of that, 0.3, by the last
                // segment.
                ws[n + i - 1] = 0.6f * (1f - 0.5f * ArtsDraw.smooth((float) i / nCoil * 2f - 1f));
            }
            // Smooth the joint between the straight strand and the coil with
            // two relaxation passes.
            Vector3f prev = new Vector3f(), cur = new Vector3f();
            for (int pass = 0; pass < 2; pass++) {
                prev.set(core.get(n - 4));
                // The window runs from n-3 up to n+1 at most, and stops one short of the end so
                // next always exists; it starts only when n >= 4, which holds since n is 16 or 32.
                for (int j = n - 3; j < Math.min(core.size() - 1, n + 2); j++) {
                    Vector3f at = core.get(j), next = core.get(j + 1);
                    cur.set(at);
                    at.set(prev.x * 0.25f + cur.x * 0.5f + next.x * 0.25f,
                            prev.y * 0.25f + cur.y * 0.5f + next.y * 0.25f,
                            prev.z * 0.25f + cur.z * 0.5f + next.z * 0.25f);
                    prev.set(cur);
                }
            }
        }

        int m = core.size();
        lastCore.clear();
        for (Vector3f q : core)
            lastCore.add(new Vec3(q.x + c.cam.x, q.y + c.cam.y, q.z + c.cam.z));
        // The strand is drawn as a braided bundle.
        WhipStrands.Bundle body = new WhipStrands.Bundle();
        // looser and thicker while extending, tight once out; fixed when
        // cast from an origin
        body.spread = origin != null ? 0.03f
                : Mth.lerp(ArtsDraw.smooth(ext * 1.25f), 0.10f, 0.03f);
        body.maxPx = origin != null ? 11f : Mth.lerp(ArtsDraw.smooth(ext * 1.25f),
                40f, 11f);
        body.gatherStart = 0.80f;
        body.gatherEnd = 0.90f;
        body.time = t;
        body.seed = seed;
        // The arrays were sized for n + nCoil, but coil points are only appended once ext > 0.98,
        // so when they are skipped the arrays are trimmed to the m points actually drawn.
        WhipStrands.draw(c, core, m == ws.length ? ws : Arrays.copyOf(ws, m),
                m == ks.length ? ks : Arrays.copyOf(ks, m), body);

        // lasso loop at the tip unless the strand is coiling
        if (lasso && nCoil == 0)
            drawLoop(c, core.get(n - 1), d, held != null, t, tl, holdEnd, fade);

        long beat = (long) ArtsDraw.cadence(now) * 41L + seed;
        VertexConsumer px = c.pixels();
        float sparks = ArtsDraw.cfg(MysticConfig.WHIP_SPARKS, 1f);
        // sparse falling streaks off the strand, more while flying or retracting
        float often = ((flying || tl > holdEnd) ? 0.22f : 0.08f) * sparks;
        Vector3f far = new Vector3f();
        // In low mode only every third point may give a streak.
        for (int i = 1; i < n; i += c.low ? 3 : 1) {
            if (ArtsDraw.hash(beat, i) > often) continue;
            Vector3f q = core.get(i);
            float ang = ArtsDraw.hash(beat, i + 100L) * Mth.TWO_PI;
            float reach = 0.06f + 0.22f * ArtsDraw.hash(beat, i + 200L)
                    * ArtsDraw.hash(beat, i + 300L);
            far.set(q.x + (float) (s1.x * Mth.cos(ang) + s2.x * Mth.sin(ang)) * reach,
                    q.y + (float) (s1.y * Mth.cos(ang) + s2.y * Mth.sin(ang)) * reach * 0.5f
                            - reach * 0.9f,
                    q.z + (float) (s1.z * Mth.cos(ang) + s2.z * Mth.sin(ang)) * reach);
            ArtsDraw.streak(px, c, far, q, 0.008f,
                    ArtsDraw.col(ArtsDraw.ramp(0.45f), ks[i] * 0.7f),
                    ArtsDraw.col(ArtsDraw.ramp(0.95f), ks[i]));
        }

        // tip: needles unless wrapping (or just struck), plus a glow; both
        // brighten with the impact flash
        Vector3f tipRel = core.get(n - 1);
        // The impact flash fades linearly over 5 ticks after hit().
        float struck = hitAt >= 0f ? Mth.clamp(1f - (now - hitAt) / 5f, 0f, 1f) : 0f;
        float near = tipRel.distance(c.eye);
        if (held == null || struck > 0f)
            ArtsDraw.needles(px, c, tipRel, held == null ? 6 : 9, 0.015f,
                    Math.min(0.16f + 0.20f * struck, near * 0.20f) * fade,
                    seed + (long) ArtsDraw.cadence(now) * 13L, 0.008f, fade, 1f);
        ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, tipRel,
                Math.min(0.16f + 0.30f * struck, near * 0.25f) * fade, 0, 1,
                0f, ArtsDraw.col(ArtsDraw.GOLD, (0.3f + 0.5f * struck) * fade));
    }

    /** Lasso loop at the tip: tumbles while free, tightens around a caught
     *  target and opens again during the retract. */
    private void drawLoop(ArtsDraw.Ctx c, Vector3f end, Vec3 d, boolean coiled,
                          float t, float tl, float holdEnd, float fade) {
        // A wrapping strand carries no loop.
        if (coiled || fade <= 0.01f) return;
        // tightens onto a target; opens as the cast ends
        float caught = target >= 0 && mode != 0
                ? ArtsDraw.easeOut((tl - travel) / 3f) : 0f;
        float open = tl > holdEnd ? 1f - Mth.clamp((tl - holdEnd) / 2f, 0f, 1f) : 1f;
        float r = 0.5f;
        if (target >= 0 && Minecraft.getInstance().level != null) {
            Entity e = Minecraft.getInstance().level.getEntity(target);
            if (e != null)
                r = Mth.lerp(caught, 0.5f + 0.25f * e.getBbWidth(), e.getBbWidth() * 0.6f + 0.06f);
        }
        // The loop blooms from 20% of its size as the whip forms, reaching full size at tl = 1.6.
        r *= open * Math.min(1f, Math.max(0f, tl) / 2f + 0.2f); // blooms open
        if (r <= 0.03f) return;
        Vec3 side = d.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // loop plane tumbles while free and settles flat once caught
        float tumble = (1f - caught) * (0.5f + 0.35f * Mth.sin(t * 0.55f + (seed & 7)));
        Vec3 fwd = new Vec3(d.x, 0, d.z);
        // Straight up or down there is no horizontal direction, so one is taken from the side
        // axis.
        fwd = fwd.lengthSqr() < 1e-6 ? side.cross(new Vec3(0, 1, 0)) : fwd.normalize();
        Vec3 a2 = fwd.scale(Mth.cos(tumble)).add(0, Mth.sin(tumble), 0);
        int n = c.low ? 12 : 22;
        List<Vector3f> pts = new ArrayList<>(n + 1);
        float[] ks = new float[n + 1], ws = new float[n + 1];
        // The centre is offset from the tip by one radius along a2, so the ring passes through the
        // tip; once caught the offset is gone and the ring centres on the tip.
        float cx = end.x + (float) a2.x * r * (1f - caught);
        float cy = end.y + (float) a2.y * r * (1f - caught);
        float cz = end.z + (float) a2.z * r * (1f - caught);
        for (int i = 0; i <= n; i++) {
            float ang = i / (float) n * Mth.TWO_PI + (float) Math.PI;
            float rr = r * (1f + 0.06f * Mth.sin(ang * 3f + t * 0.5f));
            pts.add(new Vector3f(cx + (float) (a2.x * Mth.cos(ang) + side.x * Mth.sin(ang)) * rr,
                    cy + (float) (a2.y * Mth.cos(ang) + side.y * Mth.sin(ang)) * rr,
                    cz + (float) (a2.z * Mth.cos(ang) + side.z * Mth.sin(ang)) * rr));
            ks[i] = fade;
            ws[i] = 0.6f;
        }
        // braided ring
        WhipStrands.Bundle loop = new WhipStrands.Bundle();
        loop.strands = 4;
        loop.threads = 1;
        loop.gatherStart = 0f;
        loop.gatherEnd = 0f;
        loop.time = t;
        loop.seed = seed + 9;
        WhipStrands.draw(c, pts, ws, ks, loop);
    }

    /** Coil around the forearm near the fist while the whip forms and as it
     *  returns; k sets how much of it is shown. */
    private void drawWristCoil(ArtsDraw.Ctx c, Player p, Vec3 hand, float now, float k) {
        Vec3 along = HandAnchors.along(p, true, c.partial);
        Vec3 s1 = along.cross(new Vec3(0, 1, 0));
        s1 = s1.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s1.normalize();
        Vec3 s2 = s1.cross(along).normalize();
        int n = 22;
        List<Vector3f> pts = new ArrayList<>();
        float[] ks = new float[n];
        // At least two points are kept so the strand can be drawn even when k is near 0.
        int shown = Math.max(2, (int) (n * Math.min(1f, k * 1.3f)));
        for (int i = 0; i < shown; i++) {
            float s = i / (float) (n - 1);
            float a = s * Mth.TWO_PI * 2.2f + now * 0.6f;
            float r = (0.11f + 0.05f * s)
                    * (1f + 0.14f * Mth.sin(a * 1.7f + now * 0.23f));
            // spiral laid along the forearm, ending at the fist
            Vec3 q = hand.subtract(along.scale(0.28 * (1f - s)))
                    .add(s1.scale(Mth.cos(a) * r))
                    .add(s2.scale(Mth.sin(a) * r));
            pts.add(c.rel(q));
            ks[i] = Math.min(1f, k * 1.4f) * (0.5f + 0.5f * s);
        }
        WhipStrands.Bundle coil = new WhipStrands.Bundle();
        coil.spread = 0.02f;
        coil.minPx = 1.8f;
        coil.maxPx = 7f;
        coil.strands = 3;
        coil.threads = 1;
        coil.time = now;
        coil.seed = seed + 5;
        // The ks array is cut to the points actually made, since shown can be under n.
        WhipStrands.draw(c, pts, null, java.util.Arrays.copyOf(ks, pts.size()), coil);
    }
}
