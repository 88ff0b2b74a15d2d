package com.melmelix.mystic.arts.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.wrap.LimbWrap;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bind effect on a target: a rune crest at its feet and glowing cords rising from the ground to coil
 * around its limbs. The cords grow in, tighten, and ease out once the bond ends; the target's kneel
 * amount is read from here by BindPose.
 */
final class BindFx extends ArtsFx.Effect {
    // Timings, in ticks from cast.
    private static final float OPEN = 6f;          // crest blooms over this
    private static final float RISE_AT = 3f;       // filaments start lifting
    private static final float RISE = 9f;          // per-limb rise window
    private static final float STAGGER = 1.3f;     // ...offset per limb, so all do not lift together
    private static final float TIGHT = 6f;         // then the winding tightens over this
    private static final float LET_GO = 17f;       // winding fully in (tick within)

    private final int target;
    private final int ticks;
    private final boolean boss;
    private final float strength;
    private final long seed;

    private float endAt = -1f; // time the bond ended; <0 while held

    // Last resolved values, so the crest can still fade after the target is gone.
    private Vec3 lastFeet;
    private float lastW = 0.6f, lastH = 1.8f;
    private boolean locked;


    BindFx(int caster, float born, int target, int ticks, boolean boss, float strength, long seed) {
        super(caster, born);
        this.target = target;
        this.ticks = ticks;
        this.boss = boss;
        this.strength = strength;
        this.seed = seed;
    }

    /** End the bond (break or lapse): everything eases out from here. */
    void end(float now) { if (endAt < 0f) endAt = now; }

    /** How far kneeled `e` is under its bond, 0..1 — the hook BindPose reads per entity. */
    static float kneel(Entity e) {
        // Checked first so the common case skips the map lookup entirely; a dead bind still in the
        // map reads as no kneel.
        if (ArtsFx.BINDS.isEmpty()) return 0f;  // the usual frame: no binds in the world
        BindFx b = ArtsFx.BINDS.get(e.getId());
        return b == null || b.dead ? 0f : b.kneelAt(ArtsFx.now());
    }

    /** Ease of the whole kneel at arbitrary age (for light + pose): folds in cast-in and break-out. */
    private float kneelAt(float now) {
        // Kneel starts 12 ticks after cast and takes 9 more to reach full, so at age 16.5 it is
        // about halfway.
        float k = ArtsDraw.smooth((now - born - 12f) / 9f);
        // After the bond ends the kneel holds for 5 ticks, then eases back to zero over 9,
        // reaching 0 at 14 ticks after the end.
        if (endAt >= 0f) k *= 1f - ArtsDraw.smooth((now - endAt - 5f) / 9f);
        return boss ? k * 0.6f : k; // bosses kneel less deeply
    }

    private Entity entity() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? null : mc.level.getEntity(target);
    }

    /**
     * Crest radius follows the last known width: a 0.6-wide target gives 0.6*0.75+0.6 = 1.05,
     * always kept within 0.85..4.
     */
    private float radius() { return Mth.clamp(lastW * 0.75f + 0.6f, 0.85f, 4f); }

    @Override
    void tick(float now) {
        float t = now - born;
        // The bond lapses shortly after its held duration, and is gone 19 ticks after ending.
        if (endAt < 0f && t > ticks + 10) end(now);
        // Past this point the whole fade, including the crest close at 16 ticks after the end, has
        // finished, so the effect can be dropped.
        if (endAt >= 0f && now - endAt > 19f) {
            dead = true;
            return;
        }

        Entity e = entity();
        // A missing or dead target ends the bond instead of killing the effect, so the crest still
        // fades at the last feet position.
        if (e == null || !e.isAlive()) { end(now); return; }

        Random r = ArtsFx.rng();
        boolean low = LowPerf.on();

        // Runs once, at the first tick at or after age 18, when the cords have finished
        // tightening.
        if (!locked && t >= 18f) {
            locked = true;
            // The moment the chain goes taut: a bright flash and sparks off the coils.
            ArtsFx.flash(e.position().add(0, e.getBbHeight() * 0.5, 0), 1f, 5f);
            // Uses the coil points stored by the last draw; empty before any draw, so no sparks
            // then. Low performance mode takes every sixth point instead of every second.
            for (int i = 0; i < coilPts.size(); i += low ? 6 : 2)
                ArtsFx.spray(coilPts.get(i), new Vec3(r.nextGaussian() * 0.05, 0.04, r.nextGaussian() * 0.05),
                        1, 0.30f, 8f, 0.045f, 1f);
        }

        // After the end nothing new is spawned; only the flash above may still fire once.
        if (endAt >= 0f) return; // breaking: nothing more is fed in; the fade eats what exists

        // Motes rising from the ground around the target, and sparks off the coils,
        // denser while the cords are still tightening.
        float rr = radius();
        if (r.nextFloat() < (low ? 0.25f : 0.7f)) {
            float a = r.nextFloat() * (float) (Math.PI * 2);
            float d = rr * (0.55f + 0.45f * r.nextFloat());
            ArtsFx.spray(e.position().add(Mth.cos(a) * d, 0.05, Mth.sin(a) * d),
                    new Vec3(0, 0.035 + r.nextFloat() * 0.03, 0), 1, 0.15f, 14f, 0.035f, 0.8f);
        }
        // Sparks are most frequent while tightening (before 18), steadier against bosses, and
        // skipped entirely in low performance mode.
        if (!coilPts.isEmpty() && r.nextFloat() < (t < 18f ? 0.9f : boss ? 0.6f : 0.25f) && !low)
            ArtsFx.spray(coilPts.get(r.nextInt(coilPts.size())),
                    new Vec3(r.nextGaussian() * 0.03, 0.03, r.nextGaussian() * 0.03),
                    1, 0.25f, 7f, 0.04f, 1f);
    }

    /**
     * Null until the first draw that finds the target alive.
     */
    @Override
    Vec3 at() { return lastFeet; }

    // -- drawing ------------------------------------------------------------------------------

    /** Picks up to n limb spans for the cords to grip, padded with spans of the trunk. */
    private static List<LimbWrap.Limb> limbs(LimbWrap.Rig rig, int n) {
        // Result holds at most n spans and may be shorter when there is no trunk to pad with.
        List<LimbWrap.Limb> out = new ArrayList<>(n);
        LimbWrap.Limb neck = rig.first(LimbWrap.Kind.NECK, 0);
        LimbWrap.Limb trunk = rig.first(LimbWrap.Kind.TRUNK, 0);
        if (rig.shape == LimbWrap.Shape.HUMANOID) {
            LimbWrap.Limb lr = rig.first(LimbWrap.Kind.LEG, 1), ll = rig.first(LimbWrap.Kind.LEG, -1);
            LimbWrap.Limb ar = rig.first(LimbWrap.Kind.ARM, 1), al = rig.first(LimbWrap.Kind.ARM, -1);
            // Alternate sides, so neighbouring cords grip opposite limbs.
            add(out, lr == null ? null : lr.part(0.5f, 0.95f));
            add(out, al == null ? null : al.part(0.6f, 0.98f));
            add(out, neck);
            add(out, ll == null ? null : ll.part(0.5f, 0.95f));
            add(out, ar == null ? null : ar.part(0.6f, 0.98f));
        } else {
            // Other shapes: the first two legs, the neck, then up to two more legs.
            java.util.List<LimbWrap.Limb> legs = rig.all(LimbWrap.Kind.LEG);
            // Legs past the fourth are never used.
            for (int i = 0; i < legs.size() && i < 2; i++) out.add(legs.get(i).part(0.35f, 0.95f));
            add(out, neck);
            for (int i = 2; i < legs.size() && i < 4; i++) out.add(legs.get(i).part(0.35f, 0.95f));
        }
        // Pad with spans when the beast has fewer grabbable limbs than need cords.
        int have = out.size();
        // Padding spans are centred evenly along the trunk, each about 0.44 long; with have=2 and
        // n=5 the centres sit at 0.17, 0.5 and 0.83.
        for (int i = have; i < n && trunk != null; i++) {
            // Math.max keeps the divisor at least 1, although the loop only runs while n exceeds
            // have.
            float f = (i - have + 0.5f) / Math.max(1, n - have);
            out.add(trunk.part(Math.max(0f, f - 0.22f), Math.min(1f, f + 0.22f)));
        }
        while (out.size() > n) out.remove(out.size() - 1);
        return out;
    }

    private static void add(List<LimbWrap.Limb> to, LimbWrap.Limb l) { if (l != null) to.add(l); }

    /**
     * Coil points are stored in world space and rebuilt each draw; tick reads them for spark
     * positions.
     */
    private final java.util.List<net.minecraft.world.phys.Vec3> coilPts = new ArrayList<>();
    private final java.util.List<net.minecraft.world.phys.Vec3> rootPts = new ArrayList<>();

    @Override
    void draw(ArtsDraw.Ctx c, float now) {
        Entity e = entity();
        LimbWrap.Rig rig = null;
        if (e != null && e.isAlive()) {
            // Cached values are only refreshed while the target is alive, so the crest can finish
            // fading after it dies.
            rig = LimbWrap.rig(e, c.partial);
            lastFeet = rig.origin;
            lastW = e.getBbWidth();
            lastH = e.getBbHeight();
        }
        // Nothing has been seen yet, so there is no place to draw.
        if (lastFeet == null) return;

        float t = now - born;
        float ending = endAt < 0f ? -1f : now - endAt;
        // Against a boss the bond flickers.
        float flick = boss ? (ArtsDraw.hash((long) (now * 1.3f), seed) < 0.22f ? 0.5f : 0.9f) : 1f;
        float rr = radius();

        // -- the crest at their feet: soft glow, rune ring, geometric ring, core --
        float open = ArtsDraw.pop(t / OPEN);
        // The crest holds for 8 ticks after the end, then shrinks and dims over the next 8, but
        // keeps a quarter of its size until it vanishes.
        float close = ending < 0f ? 1f : 1f - ArtsDraw.smooth((ending - 8f) / 8f);
        float sc = open * (0.25f + 0.75f * close);
        float lit = Math.min(1f, t / 3f) * close * flick;
        if (lit > 0.01f) {
            Vector3f o = c.rel(lastFeet.add(0, 0.045, 0));
            Vector3f u = new Vector3f(1, 0, 0), v = new Vector3f(0, 0, 1);
            float pulse = 0.88f + 0.12f * Mth.sin(t * 0.35f);
            float pack = com.melmelix.client.LateGlow.emissive() ? 0.6f : 1f;
            ArtsDraw.quad(c.glow(ArtsDraw.SOFT), c, o, new Vector3f(u).mul(rr * 1.35f * sc), new Vector3f(v).mul(rr * 1.35f * sc),
                    0, 0, 1, 1, ArtsDraw.col(ArtsDraw.ORANGE, 0.30f * lit * pack));
            ArtsDraw.disc(c.glow(ArtsDraw.RING_RUNES), c, o, u, v, rr * sc, now * 0.03f,
                    ArtsDraw.col(ArtsDraw.GOLD, lit * pulse));
            // Each ring is raised slightly above the last so the stacked layers do not z-fight.
            o.y += 0.012f;
            ArtsDraw.disc(c.glow(ArtsDraw.RING_GEO), c, o, u, v, rr * 0.9f * sc, -now * 0.045f,
                    ArtsDraw.col(ArtsDraw.ORANGE, lit));
            o.y += 0.012f;
            ArtsDraw.disc(c.glow(ArtsDraw.RING_CORE), c, o, u, v, rr * 0.52f * sc
                    * (0.94f + 0.06f * Mth.sin(t * 0.5f)), now * 0.02f,
                    ArtsDraw.col(ArtsDraw.GOLD, 0.9f * lit * pulse));
        }

        // -- the filaments: cords rising out of the ground to the pinned limbs --
        coilPts.clear();
        rootPts.clear();
        // Without a live rig, only the fading crest is drawn; the cleared points stop sparks in
        // tick.
        if (rig == null) return;
        int n = c.low ? 3 : 5;
        java.util.List<LimbWrap.Limb> limbs = limbs(rig, n);
        float size = Mth.clamp(lastH / 1.8f, 0.7f, 2.2f);
        float thick = 0.034f * (0.6f + 0.4f * size);
        org.joml.Vector3f off = new org.joml.Vector3f((float) (rig.origin.x - c.cam.x),
                (float) (rig.origin.y - c.cam.y), (float) (rig.origin.z - c.cam.z));
        Tubes.Filament f = new Tubes.Filament();
        f.w = thick;
        f.minPx = 1.6f;
        f.maxPx = 12f;
        f.cool = 0.30f;
        f.threads = 1;
        f.halo = 0.16f * flick;
        f.time = t;

        org.joml.Vector3f tmp = new org.joml.Vector3f();
        org.joml.Vector3f land = new org.joml.Vector3f();
        org.joml.Vector3f root = new org.joml.Vector3f();
        org.joml.Vector3f mid = new org.joml.Vector3f();
        for (int b = 0; b < limbs.size(); b++) {
            LimbWrap.Limb l = limbs.get(b);
            float delay = b * STAGGER;
            float grow = ArtsDraw.easeOut((t - RISE_AT - delay) / RISE);
            // Tightening starts about 6.3 ticks after a limb begins rising and takes 6 more to
            // complete.
            float tight = ArtsDraw.smooth((t - RISE_AT - delay - TIGHT * 1.05f) / TIGHT);
            if (ending >= 0f) {
                tight *= 1f - ArtsDraw.smooth(ending / 5f);
                // Cords let go one after another, each starting 0.7 ticks after the previous, and
                // they slacken within 5 ticks.
                grow *= 1f - ArtsDraw.smooth((ending - 1.5f - 0.7f * b) / 9f);
            }
            if (grow <= 0.01f) continue;
            float h1 = ArtsDraw.hash(seed, b * 5L + 1), h2 = ArtsDraw.hash(seed, b * 5L + 2),
                    h3 = ArtsDraw.hash(seed, b * 5L + 3);

            // The root sits on the ground toward the limb's own side of the circle,
            // so the cords fan out instead of crossing.
            l.centre(0.5f, mid);
            float hd = Mth.sqrt(mid.x * mid.x + mid.z * mid.z);
            // When the limb sits almost on the vertical axis its direction is meaningless, so the
            // root is placed by index around the circle.
            float ra = hd > 0.06f ? (float) Math.atan2(mid.z, mid.x) + (h1 - 0.5f) * 0.9f
                    : b * (float) (Math.PI * 2) / n + h1;
            // The root is kept in a ring between 34% and 74% of the crest radius, so it stays on
            // the crest.
            float rd = Mth.clamp(hd + 0.25f + 0.2f * h2, 0.34f * rr, 0.74f * rr);
            root.set(Mth.cos(ra) * rd, 0.03f, Mth.sin(ra) * rd);

            // The grip starts at the limb's lower end, on the side facing the root.
            boolean fromB = l.b.y < l.a.y;
            float s0 = fromB ? 1f : 0f, s1 = fromB ? 0f : 1f;
            l.centre(s0, tmp);
            // These put the root direction into the limb's cross-section frame, so the coil starts
            // on the side facing the root.
            float du = (root.x - tmp.x) * l.u.x + (root.y - tmp.y) * l.u.y + (root.z - tmp.z) * l.u.z;
            float dv = (root.x - tmp.x) * l.v.x + (root.y - tmp.y) * l.v.y + (root.z - tmp.z) * l.v.z;
            float ang0 = (float) Math.atan2(dv, du);
            float way = h3 < 0.5f ? 1f : -1f; // some coils spiral one way, some the other

            // The winding radius: loose at rise, gripping at the end; bosses strain against it.
            float strain = boss ? 0.5f + 0.5f * Mth.sin(t * 0.8f + b)
                    : 0.25f * strength * Mth.sin(t * 0.6f + b * 1.7f);
            // Margin shrinks from loose to gripping as tight goes to 1; thickness is always kept
            // so the cord sits outside the limb.
            float margin = thick + 0.012f + 0.16f * size * (1f - tight) + 0.012f * Math.max(0f, strain);
            float len = l.length();
            // Turns grow with limb length relative to cord thickness, but stay between 1.3 and
            // 2.75.
            float turns = Mth.clamp(len / (thick * 7f), 1.3f, 2.75f);

            // The landing: where the coil actually starts, on the near face of the limb.
            l.point(s0, ang0, margin, land);

            // Centreline: a rise to the landing, then the coil. All as one polyline.
            int nRise = c.low ? 9 : 16, nCoil = Mth.ceil(turns * (c.low ? 10 : 16));
            java.util.List<org.joml.Vector3f> pts = new java.util.ArrayList<>(nRise + nCoil + 1);
            float hgt = land.y - root.y;
            // Sideways to the rise, so the cord can wiggle across it.
            float sx = -(land.z - root.z), sz = land.x - root.x;
            float sl = Mth.sqrt(sx * sx + sz * sz);
            // When the landing is straight above the root the sideways direction is undefined, so
            // it falls back to the tangent of the root angle.
            if (sl < 1e-3f) {
                sx = Mth.cos(ra + (float) Math.PI / 2f);
                sz = Mth.sin(ra + (float) Math.PI / 2f);
            } else {
                sx /= sl;
                sz /= sl;
            }
            // The second handle extends outward from the limb's axis through the landing point.
            float ox = land.x - tmp.x, oy = land.y - tmp.y, oz = land.z - tmp.z;
            for (int i = 0; i < nRise; i++) {
                float s = i / (float) nRise, q = 1f - s;
                // Cubic Bezier: the first handle lifts straight up from the root, at least 0.25,
                // so the cord rises before it bends toward the limb.
                float c1x = root.x, c1y = root.y + Math.max(0.25f, hgt * 0.55f), c1z = root.z;
                float c2x = land.x + ox * 2.2f, c2y = land.y + oy * 2.2f - 0.12f * Math.abs(hgt), c2z = land.z + oz * 2.2f;
                float x = q * q * q * root.x + 3 * q * q * s * c1x + 3 * q * s * s * c2x + s * s * s * land.x;
                float y = q * q * q * root.y + 3 * q * q * s * c1y + 3 * q * s * s * c2y + s * s * s * land.y;
                float z = q * q * q * root.z + 3 * q * q * s * c1z + 3 * q * s * s * c2z + s * s * s * land.z;
                // The cords wiggle more while still loose.
                float wig = Mth.sin(s * (6f + 3f * h2) - t * 0.42f + b * 1.9f) * Mth.sin((float) Math.PI * s)
                        * (0.05f + 0.07f * (1f - tight) + 0.04f * Math.max(0f, strain)) * (0.6f + 0.4f * size);
                pts.add(new org.joml.Vector3f(x + sx * wig + off.x, y + off.y, z + sz * wig + off.z));
            }
            // Indices from here on belong to the coil and get the coil-only weight and strain
            // glow.
            int join = pts.size();
            for (int i = 0; i <= nCoil; i++) {
                float fr = i / (float) nCoil;
                float m = margin + 0.006f * Mth.sin(fr * turns * (float) (2 * Math.PI) * 1.5f - t * 0.4f + b);
                l.point(Mth.lerp(fr, s0, s1), ang0 + way * turns * (float) (2 * Math.PI) * fr, m, tmp);
                pts.add(new org.joml.Vector3f(tmp.x + off.x, tmp.y + off.y, tmp.z + off.z));
            }

            // Rise-then-grip growth, as one clip length across the whole cord.
            float[] run = Tubes.lengths(pts);
            float total = run[run.length - 1];
            float cut = total * grow;
            int keep = pts.size();
            // The first point at or past the cut is pulled back onto it, so the growing tip moves
            // smoothly instead of jumping by whole segments.
            for (int i = 1; i < pts.size(); i++)
                if (run[i] >= cut) {
                    float seg = run[i] - run[i - 1];
                    pts.get(i).set(ArtsDraw.lerp(pts.get(i - 1), pts.get(i),
                            seg < 1e-5f ? 1f : (cut - run[i - 1]) / seg));
                    keep = i + 1;
                    break;
                }
            // Fewer than two points cannot form a segment.
            if (keep < 2) continue;

            java.util.List<org.joml.Vector3f> shown = pts.subList(0, keep);
            float[] ws = new float[keep], ks = new float[keep];
            for (int i = 0; i < keep; i++) {
                // The last 0.25 of grown length tapers toward the tip.
                float tip = Mth.clamp((cut - run[i]) / 0.25f, 0f, 1f);
                ws[i] = (0.55f + 0.45f * ArtsDraw.smooth(run[i] / 0.3f)) * (0.3f + 0.7f * tip)
                        * (i >= join ? 1.12f : 1f); // the coil is drawn a little heavier
                // A pulse of light crawling along the cord, and the coil brightening while it strains.
                float pulse = (float) Math.exp(-Math.pow(((run[i] - t * 0.22f - h1 * 3f) % 2.4f + 2.4f) % 2.4f - 1.2f,
                        2) / 0.05f);
                ks[i] = flick * (0.92f + 0.50f * pulse + 0.35f * Math.max(0f, strain) * (i >= join ? 1f : 0f));
            }
            f.seed = seed + b * 31L;
            Tubes.filament(c, shown, ws, ks, f);
            // Remember the roots for the glow below and the coil points for the sparks in tick.
            rootPts.add(new net.minecraft.world.phys.Vec3(root.x + rig.origin.x, root.y + rig.origin.y, root.z + rig.origin.z));
            // Only grown coil points become spark sources, one in every three.
            for (int i = join; i < keep; i += 3) {
                org.joml.Vector3f p = pts.get(i);
                coilPts.add(new net.minecraft.world.phys.Vec3(p.x + c.cam.x, p.y + c.cam.y, p.z + c.cam.z));
            }
        }
        if (!rootPts.isEmpty()) {
            VertexConsumer haze = c.glow(ArtsDraw.SOFT);
            float k = (com.melmelix.client.LateGlow.emissive() ? 0.5f : 1f) * flick;
            for (var p : rootPts) {
                var q = c.rel(p);
                float near = q.distance(c.eye);
                // The size is capped by the distance to the eye so the glow does not fill the view
                // up close.
                ArtsDraw.sprite(haze, c, q, Math.min(0.20f * size, near * 0.12f), 0, 1, 0, ArtsDraw.col(ArtsDraw.ORANGE, 0.55f * k));
                ArtsDraw.sprite(haze, c, q, Math.min(0.09f * size, near * 0.06f), 0, 1, 0, ArtsDraw.col(ArtsDraw.HOT, 0.8f * k));
            }
        }
    }
}
