/*
 * Draws a client-side whip grip: a line from the caster's fist to a gripped mob that coils around
 * the mob's trunk. Network events of kind 60 (bind), 61 (tug) and 62 (end) come in through event()
 * and are kept per caster in LIVE. Each frame, draw() rebuilds the line and caches its world-space
 * points and the bite point in lastCore and lastAnchor. tug(), disperse() and tick() spawn their
 * particles from those caches, so a grip that has not been drawn yet sheds nothing. The static
 * accessors let other client code read the grip's reel, anchor and recoil state by player or
 * caster id.
 */
package com.melmelix.mystic.arts.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.wrap.LimbWrap;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.arts.ArtsNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Whip grip — one line from the caster's fist to the gripped mob, coiled
 * around its trunk.
 */
public final class WhipGripFx extends ArtsFx.Effect {

    /**
     * Keyed by caster entity id, holding at most one grip per caster; a new bind replaces the old
     * one, and tick() removes an entry once it has retired.
     */
    private static final Map<Integer, WhipGripFx> LIVE = new HashMap<>();

    /**
     * Durations in the same units as now: CATCH is how long the coil takes to wrap in, RETRACT and
     * SNAP are the recoil lengths for a plain end and a snapped end.
     */
    private static final float CATCH   = 4.0f;
    private static final float RETRACT = 6.0f;
    private static final float SNAP    = 4.0f;

    private final int target;
    private final float resist;
    private final long seed;
    /** Set when the bind arrived late; the grip starts fully wrapped. */
    private final boolean late;

    /**
     * Starts far in the past so that age checks fall outside every tug window.
     */
    private float tugAt = -100.0f;
    /**
     * A negative value means the grip is still bound; end() sets it only once.
     */
    private float endAt = -1f;
    private float lean;
    /**
     * -1 means no tug yet; 0 and 1 are tugs that travel from the hand, and 2 and 3 are strains
     * that pull back.
     */
    private int tugKind = -1;
    /**
     * Reasons 1 and 2 count as snapped; 4 is set locally when the caster or the whip is gone, and
     * 0 comes from disperse().
     */
    private int endReason;
    /**
     * Makes sure the snap burst in tick() fires only once.
     */
    private boolean burst;
    private Vec3 lastAnchor;
    private final List<Vec3> lastCore = new ArrayList<>();

    private WhipGripFx(int caster, float born, int target, float resist, long seed,
                       boolean late, Vec3 at) {
        super(caster, born);
        this.target = target;
        this.resist = resist;
        this.seed = seed;
        this.late = late;
        this.lastAnchor = at;
    }

    static void event(ArtsNet.Fx fx, float now) {
        // Kind 60 is a bind. Bit 0x100000 marks a late bind; if a late bind matches a live,
        // unended grip on the same target, it is dropped so that grip keeps its wrap progress.
        if (fx.kind() == 60) {
            WhipGripFx have = LIVE.get(fx.caster());
            if ((fx.arg() & 0x100000) != 0 && have != null && !have.dead
                    && have.endAt < 0f && have.target == fx.target()) {
                return;
            }
            // Any earlier grip for this caster is retired before the new one is registered.
            WhipGripFx old = LIVE.remove(fx.caster());
            if (old != null) old.dead = true;
            // Ends this caster's hand-thrown lasso whip effects when a grip begins.
            for (ArtsFx.Effect e : ArtsFx.EFFECTS) {
                if (e instanceof WhipFx whip && whip.caster == fx.caster()
                        && whip.fromHand() && whip.isLasso()) {
                    whip.dead = true;
                }
            }
            boolean late = (fx.arg() & 0x100000) != 0;
            // The low 16 bits of arg are resist in thousandths, so 500 gives 0.5. A late grip gets
            // no anchor until its first draw computes one.
            WhipGripFx g = new WhipGripFx(fx.caster(), now, fx.target(),
                    (fx.arg() & 0xFFFF) / 1000f, fx.seed(), late,
                    late ? null : fx.pos());
            LIVE.put(fx.caster(), g);
            ArtsFx.EFFECTS.add(g);
            return;
        }
        WhipGripFx g = LIVE.get(fx.caster());
        // Tug and end events apply only to the live grip on the same target, so events for an
        // earlier target are ignored.
        if (g == null || g.target != fx.target()) return;
        if (fx.kind() == 61) g.tug(now, fx.arg());
        else if (fx.kind() == 62) g.end(now, fx.arg());
    }

    static void clear() { LIVE.clear(); }

    private void tug(float now, int kind) {
        // Tugs after the end are ignored.
        if (endAt >= 0f) return;
        tugAt = now;
        tugKind = kind;
        // Pull-back kinds give a larger, faster burst at the anchor, plus single sparks at every
        // 7th line point starting from index 4.
        boolean back = kind == 2 || kind == 3;
        if (lastAnchor != null) {
            ArtsFx.burst(lastAnchor, back ? 9 : 6, back ? 0.16f : 0.11f, 0.10f, 0);
        }
        if (back) {
            for (int i = 4; i < lastCore.size(); i += 7) {
                ArtsFx.burst(lastCore.get(i), 1, 0.08f, 0.07f, 0);
            }
        }
    }

    private void end(float now, int reason) {
        // The first end wins, and later calls keep its time and reason.
        if (endAt < 0f) { endAt = now; endReason = reason; }
    }

    /** Ends the grip locally and scatters sparks along the line. */
    void disperse() {
        // Reason 0 is not a snap, so the grip plays the retract recoil.
        end(ArtsFx.now(), 0);
        for (int i = 0; i < lastCore.size(); i += 8) {
            ArtsFx.burst(lastCore.get(i), 2, 0.10f, 0.08f, 0);
        }
    }

    private boolean snapped() {
        return endReason == 1 || endReason == 2;
    }

    private static WhipGripFx of(Player p) {
        WhipGripFx g = p == null ? null : LIVE.get(p.getId());
        // Returns null for a null player, a missing grip or a dead grip.
        return g == null || g.dead ? null : g;
    }

    public static boolean gripping(Player p) {
        WhipGripFx g = of(p);
        // Goes false as soon as the grip ends, even while its recoil is still being drawn.
        return g != null && g.endAt < 0f;
    }

    /**
     * Reel state for the hold pose — {presence, tug, strain, lean}.
     * Null when there is no grip.
     */
    public static float[] reel(Player p, float now) {
        WhipGripFx g = of(p);
        if (g == null) return null;
        return new float[]{g.presence(now), g.tugK(now), g.strainK(now), Mth.clamp(g.lean, -1f, 1f)};
    }

    public static Vec3 anchor(Player p, float partial) {
        WhipGripFx g = of(p);
        return g == null ? null : g.lastAnchor;
    }

    /** Recoil seen caster-side on a grip — 0 while bound, eases to 1 once spent. */
    static float returned(int caster, float now) {
        // A missing or dead grip counts as fully returned. For example, 3 after the end this gives
        // 3/6 = 0.5 on a retract and 3/4 = 0.75 on a snap.
        WhipGripFx g = LIVE.get(caster);
        if (g == null || g.dead) return 1f;
        return g.endAt < 0f ? 0f
                : Mth.clamp((now - g.endAt) / (g.snapped() ? SNAP : RETRACT), 0f, 1f);
    }

    private float presence(float now) {
        // After the end, presence fades out over 5. Before that it ramps in over CATCH, so 2 after
        // born gives 0.5, while a late grip starts at 1.
        if (endAt >= 0f) return 1f - Mth.clamp((now - endAt) / 5f, 0f, 1f);
        return late ? 1f : Mth.clamp((now - born) / CATCH, 0f, 1f);
    }

    private float tugK(float now) {
        // Rises linearly over 1.5, then an easing factor over the next 5.5 brings it down inside
        // the 7 window; at t = 0.75 the ramp factor is 0.5.
        if (tugKind != 0 && tugKind != 1) return 0f;
        float t = now - tugAt;
        if (t < 0f || t > 7f) return 0f;
        return Math.min(t / 1.5f, 1f) * (1f - ArtsDraw.smooth((t - 1.5f) / 5.5f));
    }

    private float strainK(float now) {
        // Same shape as tugK, for strain kinds: a 2-long rise and a 7-long decay inside a 9
        // window.
        if (tugKind != 2 && tugKind != 3) return 0f;
        float t = now - tugAt;
        if (t < 0f || t > 9f) return 0f;
        return Math.min(t / 2.0f, 1f) * (1f - ArtsDraw.smooth((t - 2.0f) / 7.0f));
    }

    @Override
    void tick(float now) {
        if (endAt >= 0f) {
            // A snapped grip bursts sparks along every third cached point and flashes at the
            // anchor once.
            if (!burst && snapped()) {
                burst = true;
                for (int i = 0; i < lastCore.size(); i += 3) {
                    ArtsFx.burst(lastCore.get(i), 2, 0.13f, 0.09f, 0);
                }
                if (lastAnchor != null) ArtsFx.flash(lastAnchor, 0.8f, 5);
            }
            // The two-argument remove only unmaps LIVE if it still points at this grip, so a newer
            // grip for the caster survives.
            if (now - endAt > 7f) { dead = true; LIVE.remove(caster, this); }
            return;
        }
        Player p = ArtsFx.player(caster);
        // Ends with reason 4 when the caster is gone or the whip is no longer out.
        if (p == null || !ArtsFx.whipOut(p)) { end(now, 4); return; }

        // The lean target is a 0.2 baseline, plus up to 0.8 forward on a tug, less up to 1.3 back
        // on strain and 0.25 per unit of resist. lean then closes 22% of the gap each tick.
        float want = 0.2f + 0.8f * tugK(now) - 1.3f * strainK(now) - 0.25f * resist;
        lean += (want - lean) * 0.22f;

        int n = lastCore.size();
        float sparks = ArtsDraw.cfg(MysticConfig.WHIP_SPARKS, 1f)
                * (LowPerf.on() ? 0.4f : 1f);
        float rate = (0.3f + 0.5f * resist + 2.0f * Math.max(tugK(now), strainK(now))) * sparks;
        if (n > 1 && rate > 0f) {
            // rate is the expected number of sparks per tick, and its fraction is the chance of
            // one extra; rate 1.3 gives one spark plus a 30% chance of a second.
            int shed = (int) rate + (ArtsFx.rng().nextFloat() < rate - (int) rate ? 1 : 0);
            for (int i = 0; i < shed; i++) {
                Vec3 q = lastCore.get(ArtsFx.rng().nextInt(n));
                // The direction is random but biased upward by 0.3, with a speed between 0.05 and
                // 0.12.
                Vec3 d = new Vec3(ArtsFx.rng().nextGaussian(),
                        ArtsFx.rng().nextGaussian() + 0.3,
                        ArtsFx.rng().nextGaussian()).normalize()
                        .scale(0.05 + ArtsFx.rng().nextFloat() * 0.07);
                ArtsFx.spray(q, d, 1, 0.2f, 8, 0.035f, 1f);
            }
        }
    }

    @Override Vec3 at() { return lastAnchor; }

    @Override
    void draw(ArtsDraw.Ctx ctx, float now) {
        Player p = ArtsFx.player(caster);
        if (p == null) return;
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.level == null ? null : mc.level.getEntity(target);
        // A dead target is treated as absent, so the line falls back to the last anchor.
        if (e != null && !e.isAlive()) e = null;

        // ---- Envelopes -------------------------------------------------------
        float since = now - born;
        float gone  = endAt < 0f ? 0f : now - endAt;
        boolean ending = endAt >= 0f;
        boolean snap = ending && snapped();

        float wrap = late ? 1f : ArtsDraw.easeOut(since / CATCH);
        // On a snap the coil drops at once; on a plain end it unwinds over 35% of RETRACT.
        float unwrap = !ending ? 1f
                : snap ? 0f
                : Mth.clamp(1f - gone / (RETRACT * 0.35f), 0f, 1f);
        // ext is the drawn share of the line. A snap shrinks it over SNAP, and a retract holds it
        // for 30% of RETRACT, then shrinks it over the remaining 70%.
        float ext = !ending ? 1f
                : snap ? 1f - ArtsDraw.smooth(gone / SNAP)
                : 1f - ArtsDraw.smooth((gone / RETRACT - 0.30f) / 0.7f);
        if (ext <= 0.005f) return;

        float tug = tugK(now);
        float strain = strainK(now);

        Vec3 hand = HandAnchors.fist(p, true, ctx.partial);
        // ---- Live target frame — attach to the mob's current trunk -----------
        LimbWrap.Limb trunk = null;
        Vec3 origin = null;
        float coilAt = 0f, margin = 0f, sTop = 0.30f;
        boolean flip = false;
        // Seed bits pick the details: bit 1 sets the winding direction, bit 0 the hump side, bit 4
        // adds 0.4 of a turn, and the low three bits give the phase.
        float way = (seed & 2) == 0 ? 1f : -1f;
        Vec3 aim = lastAnchor;
        Vector3f tmp = new Vector3f();
        if (e != null) {
            LimbWrap.Rig rig = LimbWrap.rig(e, ctx.partial);
            List<LimbWrap.Limb> plan = rig.plan(1);
            if (!plan.isEmpty() && plan.get(0) != null) {
                trunk = plan.get(0);
                origin = rig.origin;
                float girth = Math.max(trunk.hu, trunk.hv);
                // The margin grows with trunk girth while the coil is still unwrapped, so the coil
                // starts loose and tightens; strain widens it and tugs narrow it, never below
                // 0.06.
                margin = Math.max(0.06f,
                        0.06f + girth * (0.90f * (1f - wrap) + 0.10f * strain - 0.03f * tug));
                Vector3f ax = new Vector3f(trunk.b).sub(trunk.a);
                // A trunk is upright when its axis y exceeds 60% of its length, and flip mirrors
                // the trunk parameter when a sits below b.
                boolean upright = Math.abs(ax.y) > 0.6f * ax.length();
                flip = upright && trunk.a.y < trunk.b.y;
                // Upright trunks bite at s=0.30, others at s=0.35.
                sTop = upright ? 0.30f : 0.35f;
                trunk.centre(flip ? 1f - sTop : sTop, tmp);
                float hx = (float)(hand.x - origin.x) - tmp.x;
                float hy = (float)(hand.y - origin.y) - tmp.y;
                float hz = (float)(hand.z - origin.z) - tmp.z;
                // The hand's angle around the trunk, measured in the u, v frame at bite height and
                // then shifted 1.25 rad along the winding direction.
                coilAt = (float) Math.atan2(hx * trunk.v.x + hy * trunk.v.y + hz * trunk.v.z,
                        hx * trunk.u.x + hy * trunk.u.y + hz * trunk.u.z) + way * 1.25f;
                trunk.point(flip ? 1f - sTop : sTop, coilAt, margin, tmp);
                aim = origin.add(tmp.x, tmp.y, tmp.z);
                // Cached so at(), the particle bursts and later frames without a live target can
                // still use this point.
                lastAnchor = aim;
            }
        }
        if (aim == null) return;
        Vec3 dir = aim.subtract(hand);
        double dist = dir.length();
        // A line this short has no stable direction, so it is skipped.
        if (dist < 0.05) return;
        Vec3 d = dir.scale(1.0 / dist);
        Vec3 s1 = d.cross(new Vec3(0, 1, 0));
        // For a vertical line, the cross product with up vanishes, so the x axis stands in.
        s1 = s1.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s1.normalize();
        Vec3 s2 = s1.cross(d).normalize();

        // ---- Line from hand to anchor — sag plus a travelling hump on tugs ---
        float taut = Mth.clamp(0.72f + 0.28f * Math.max(tug, strain), 0f, 1f);
        float slack = 1f - taut;
        // Idle slack is 0.28. At a distance of 2.5 the sag is 0.45 × 0.28 × 0.5 = 0.063, which
        // peaks at midline through 4·sd·(1−sd).
        float sag = (float)(0.45f * slack * Math.min(1.0, dist / 5.0));
        float span = (float) Math.min(1.0, dist / 4.0);

        float age = now - tugAt;
        boolean fromHand = tugKind == 0 || tugKind == 1;
        // A tug hump runs from hand to anchor and a strain hump runs back, each over 5; its height
        // fades to zero by an age of 8.
        float humpAt = fromHand ? age / 5f : 1f - age / 5f;
        float humpK = tugKind < 0 || age < 0f || age > 8f ? 0f
                : (fromHand ? 0.14f : 0.24f) * span * (1f - age / 8f);
        float side = (seed & 1) == 0 ? 1f : -1f;

        int n = ctx.low ? 16 : 32;
        float turns = trunk == null ? 0f : (1.6f + 0.4f * ((seed >> 4) & 1)) * wrap * unwrap;
        int per = ctx.low ? 9 : 14;
        // Coil points are added only once the line is fully out. For example, 1.6 turns at 14
        // points per turn gives ceil(22.4) = 23 points.
        int nCoil = turns > 0.02f && ext > 0.98f ? Math.max(2, Mth.ceil(turns * per)) : 0;

        List<Vector3f> core = new ArrayList<>(n + nCoil);
        float[] ks = new float[n + nCoil];
        float[] ws = new float[n + nCoil];
        // While bound, fade ramps from 0.4 to 1 over 1.5; while ending, it follows ext down to
        // 0.5.
        float fade = ending ? 0.5f + 0.5f * ext : Math.min(1f, 0.4f + since / 1.5f);

        for (int i = 0; i < n; i++) {
            float s = i / (n - 1f);
            // Placement uses the shortened length sd, while the wiggle offsets stay keyed to the
            // full-line s.
            float sd = s * ext;
            float mid = Mth.sin(Mth.PI * s);
            Vec3 q = hand.add(dir.scale(sd)).add(0, -sag * 4 * sd * (1 - sd), 0);
            float hump = humpK * (float) Math.exp(-Math.pow((s - humpAt) / 0.14f, 2));
            float shiver = (0.035f * strain + 0.012f * resist) * mid
                    * Mth.sin(s * 38f - now * 2.6f);
            float breath = 0.04f * slack * mid * Mth.sin(s * 4.6f - now * 0.21f + (seed & 7));
            float ox = side * hump * 0.6f + shiver + breath;
            float oy = hump + 0.6f * shiver * Mth.cos(s * 29f + now * 1.7f);
            // A snapped line thrashes more toward its free end; a retracting one curls the far 55%
            // of its length.
            if (snap) {
                float wild = (1f - ext) * 0.7f * s;
                ox += wild * Mth.sin(s * 9f - now * 1.4f + (seed & 7));
                oy += wild * 0.6f * Mth.cos(s * 7f - now * 1.1f);
            } else if (ending && s > 0.45f) {
                float u = (s - 0.45f) / 0.55f;
                float back = 1f - ext;
                float ang = u * u * 5f * back;
                float rr = (float) Math.min(0.8, 0.25 + dist * 0.06) * back;
                ox += side * rr * (1 - Mth.cos(ang)) * 0.5f;
                oy += rr * Mth.sin(ang) * 0.5f * u;
            }
            q = q.add(s1.scale(ox)).add(s2.scale(oy));
            core.add(ctx.rel(q));
            ks[i] = (0.93f + 0.07f * Mth.sin(s * 6.0f - now * 0.5f)) * fade;
            ws[i] = 1f - 0.3f * s;
        }

        // ---- Wrap helix around the trunk -------------------------------------
        if (nCoil > 0) {
            for (int i = 1; i <= nCoil; i++) {
                // turn is capped at turns, and the coil climbs 0.12 of the trunk per turn from the
                // bite, up to 0.92.
                float turn = Math.min(turns, i / (float) per);
                float ang = coilAt + way * turn * Mth.TWO_PI;
                float s = Math.min(0.92f, sTop + 0.12f * turn);
                trunk.point(flip ? 1f - s : s, ang,
                        margin + 0.006f * Mth.sin(turn * 5f - now * 0.4f)
                                + 0.02f * strain * (1f + Mth.sin(turn * 17f + now * 2.3f)), tmp);
                core.add(ctx.rel(origin.add(tmp.x, tmp.y, tmp.z)));
                ks[n + i - 1] = (0.93f + 0.07f * Mth.sin(turn * 6.0f - now * 0.5f)) * fade;
                ws[n + i - 1] = 0.7f * (1f - 0.4f * ArtsDraw.smooth(i / (float) nCoil * 2f - 1f));
            }
            // Two [1,2,1]/4 smoothing passes across the junction of line and coil.
            Vector3f prev = new Vector3f();
            Vector3f cur = new Vector3f();
            // The passes smooth points n-3 through n+1, which is within range because n is at
            // least 16 and nCoil at least 2. prev keeps each point's value from before the pass,
            // so every average uses unsmoothed left neighbours.
            for (int pass = 0; pass < 2; pass++) {
                prev.set(core.get(n - 4));
                for (int j = n - 3; j < Math.min(core.size() - 1, n + 2); j++) {
                    Vector3f at = core.get(j);
                    Vector3f next = core.get(j + 1);
                    cur.set(at);
                    at.set(prev.x * 0.25f + cur.x * 0.5f + next.x * 0.25f,
                            prev.y * 0.25f + cur.y * 0.5f + next.y * 0.25f,
                            prev.z * 0.25f + cur.z * 0.5f + next.z * 0.25f);
                    prev.set(cur);
                }
            }
        }

        // Converted back to world coordinates so bursts in other methods spawn where the line was
        // drawn.
        lastCore.clear();
        for (Vector3f q : core) {
            lastCore.add(new Vec3(q.x + ctx.cam.x, q.y + ctx.cam.y, q.z + ctx.cam.z));
        }

        WhipStrands.Bundle body = new WhipStrands.Bundle();
        body.spread = 0.03f * Mth.lerp(Math.max(tug, strain), 1.25f, 0.9f);
        body.gatherStart = 0.8f;
        body.gatherEnd = nCoil > 0 ? 0.35f : 0.9f;
        // cool is 0 at full whip durability and 0.85 when it is empty.
        body.cool = 0.85f * (1f - Mth.clamp(ArtsFx.whipDurability(p), 0f, 1f));
        body.sleeve *= 1f + 0.5f * Math.max(tug, strain);
        body.time = now;
        body.seed = seed;
        WhipStrands.draw(ctx, core, ws, ks, body);

        // Peak light on the traveling hump.
        if (humpK > 0.004f && humpAt > 0.02f && humpAt < 0.98f) {
            // Rounds the hump position onto one of the n line points.
            Vector3f at = core.get(Mth.clamp(Math.round(humpAt * (n - 1)), 0, n - 1));
            ArtsDraw.sprite(ctx.glow(ArtsDraw.SOFT), ctx, at,
                    Math.min(0.30f, at.distance(ctx.eye) * 0.2f), 0, 1, 0,
                    ArtsDraw.col(fromHand ? ArtsDraw.GOLD : ArtsDraw.ORANGE, humpK * 4f * fade));
        }

        // Needles at the bite while pulled, plus a glow that grows with the pull.
        Vector3f bite = core.get(n - 1);
        float near = bite.distance(ctx.eye);
        float pulled = Math.max(tug, strain);
        if (pulled > 0.05f) {
            // The needle seed changes with the cadence step, so the needles re-scatter over time
            // rather than every frame.
            ArtsDraw.needles(ctx.pixels(), ctx, bite, 7, 0.015f,
                    Math.min(0.12f + 0.20f * pulled, near * 0.2f) * fade,
                    seed + (long) ArtsDraw.cadence(now) * 13L, 0.008f, fade, 1f);
        }
        ArtsDraw.sprite(ctx.glow(ArtsDraw.SOFT), ctx, bite,
                Math.min(0.14f + 0.25f * pulled, near * 0.25f) * fade, 0, 1, 0,
                ArtsDraw.col(ArtsDraw.GOLD, (0.25f + 0.5f * pulled) * fade));
    }
}
