package com.melmelix.mystic.arts.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.mystic.arts.SbConfig;
import com.melmelix.mystic.arts.ShieldArt;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Shields of Seraphim, client side: pixel discs at the hands (tier 1), one wall disc
 *  ahead of the caster (tier 2), or a dome / sphere around a fixed point (tier 3).
 *  Hits ripple across the struck surface, a shattered panel bursts into shards, and an
 *  ending dissolves into sparks. */
final class ShieldFx extends ArtsFx.Effect {
    /** Form timers in ticks. */
    private static final float FORM = 8f;
    private static final float DOME_FORM = 14f;

    /** Detail level; only 0 updates the cached panel frame and spawns ambient sparks. */
    static int lod = 0;

    private final long seed;
    private final boolean late;
    final int tier; // 1 hand discs · 2 wall · 3 dome
    float endAt = -1;
    private int endReason;

    /** Last-hit time per panel (index 0 the right-hand panel or the dome, 1 the left). */
    private final float[] flareAt = {-100, -100};
    /** Per-panel shatter time: -1 intact, below -500 already gone when created. */
    private final float[] goneAt = {-1, -1};
    /** Live ripples: {which, locU, locV, at, power} for panels, {0, dirX, dirY, dirZ,
     *  at, power} for the dome. */
    private final List<float[]> hits = new ArrayList<>();

    /** Smoothed facing, so the panel eases into a turn rather than snapping. */
    private Vec3 sLook;
    /** Last drawn panel centres. */
    private final Vec3[] lastCentre = new Vec3[2];
    private Vector3f lastU, lastV; // panel frame last drawn
    private final float[] lastR = new float[2];

    private final Vec3 dome; // tier 3 only
    final boolean sphere; // tier 3, a full sphere rather than a dome

    ShieldFx(int caster, float born, long seed, boolean late) {
        this(caster, born, seed, late, 1, null, 0);
    }

    /** {@code goneMask} bits mark panels that are already gone. */
    ShieldFx(int caster, float born, long seed, boolean late, int tier, Vec3 dome, int goneMask) {
        this(caster, born, seed, late, tier, dome, goneMask, false);
    }

    ShieldFx(int caster, float born, long seed, boolean late, int tier, Vec3 dome, int goneMask, boolean sphere) {
        super(caster, born);
        this.seed = seed;
        this.late = late;
        // Out-of-range tiers are clamped so every later tier switch sees 1, 2 or 3.
        this.tier = Mth.clamp(tier, 1, 3);
        this.dome = dome;
        // Only tier 3 may be a sphere; the flag is dropped for panels.
        this.sphere = sphere && this.tier == 3;
        for (int w = 0; w < 2; w++) if ((goneMask >> w & 1) != 0) {
            // Marked far below -500 so it reads apart from -1 (intact) and from a real shatter
            // time (>= 0); draw and ambient sparks skip it outright.
            goneAt[w] = -1000;
        }
    }

    private static boolean firstPerson(Player p) {
        Minecraft mc = Minecraft.getInstance();
        return !HandAnchors.forceThird && p == mc.player && mc.options.getCameraType().isFirstPerson();
    }

    private static float handRadius() {
        return (float) SbConfig.d(SbConfig.HAND_RADIUS);
    }

    private static float wallRadius() {
        return (float) SbConfig.d(SbConfig.WALL_RADIUS);
    }

    /** The dome's radius as configured for a dome or a sphere. */
    private float domeRadius() {
        return (float) ShieldArt.radius(sphere);
    }

    /** Arm pose for a player holding a shield, chosen by tier; null when there is none. */
    static float[] armPose(Player p, boolean right) {
        ShieldFx s = ArtsFx.SHIELDS.get(p.getId());
        if (s == null) return null;
        return switch (s.tier) {
            case 1 -> new float[] {-1.42f, -0.42f, 0.10f};
            case 2 -> new float[] {-1.56f, 0.2f, 0f};
            default -> new float[] {-2.45f, -0.5f, 0.12f};
        };
    }

    /** Where the caster looks relative to the body: {pitch, yaw} in radians, clamped;
     *  null for the dome or once the shield is ending. */
    static float[] aim(Player p, float partial) {
        ShieldFx s = ArtsFx.SHIELDS.get(p.getId());
        if (s == null || s.tier == 3 || s.endAt >= 0) return null;
        float pitch = Mth.lerp(partial, p.xRotO, p.getXRot()) * Mth.DEG_TO_RAD;
        float yaw = Mth.wrapDegrees(Mth.rotLerp(partial, p.yHeadRotO, p.yHeadRot)
                - Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot)) * Mth.DEG_TO_RAD;
        return new float[] {Mth.clamp(pitch, -1.3f, 1.3f), Mth.clamp(yaw, -1.2f, 1.2f)};
    }

    /** A hit on panel 0. */
    void hit(float now, Vec3 at, float strength, long s) {
        hit(now, 0, at, strength);
    }

    /** Panels: the struck panel ripples from the hit point, mapped from the server's
     *  panel position onto the last drawn one. Dome: the skin ripples around the
     *  direction of the hit. */
    void hit(float now, int which, Vec3 at, float strength) {
        which = Mth.clamp(which, 0, 1);
        flareAt[which] = now;
        // Ripple speed scale: zero strength gives 0.6, strength 8 gives 1.6, and it caps at 2 from
        // strength 11.2 up.
        float power = Math.min(2f, 0.6f + strength / 8f); // ripple speed scale
        Vec3 shown = at;
        if (tier == 3) {
            if (dome == null) return;
            Vec3 d = at.subtract(dome);
            // A hit at the dome centre has no direction to ripple from.
            if (d.lengthSqr() < 1e-6) return;
            d = d.normalize();
            hits.add(new float[] {0, (float) d.x, (float) d.y, (float) d.z, now, power});
            // the flash sits on the skin where the hit landed
            shown = dome.add(d.scale(domeRadius()));
        } else {
            Player p = ArtsFx.player(caster);
            // Without a drawn frame there is no pixel grid to map onto, so a hit before the first
            // full-detail draw shows no ripple or flash.
            if (p == null || lastU == null || lastCentre[which] == null) return;
            // locate the hit against the server's panel, then map it into the drawn panel's pixels
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getLookAngle();
            Vec3 srv = tier == 1 ? ShieldArt.handCentre(eye, look, p.getYRot(), which)
                    : ShieldArt.wallCentre(eye, look);
            float srvR = tier == 1 ? handRadius() : wallRadius();
            Vec3 off = at.subtract(srv);
            float px = px();
            // Maps world offset to pixel units of the drawn disc: offsets are scaled by drawn
            // radius over server radius, then divided by pixel size. E.g. drawn r 0.4, server r
            // 0.5, px 1/32 gives scale 25.6, so a 0.1 offset lands 2.56 pixels from centre.
            float scale = lastR[which] / srvR / px;
            // Projects the offset onto the last drawn panel basis; the result matches the (i, j)
            // pixel coordinates the ripple lambda in disc compares against.
            float hu = (float) (off.x * lastU.x + off.y * lastU.y + off.z * lastU.z) * scale;
            float hv = (float) (off.x * lastV.x + off.y * lastV.y + off.z * lastV.z) * scale;
            hits.add(new float[] {which, hu, hv, now, power});
            // the flash sits where the ripple starts on the drawn panel
            shown = lastCentre[which].add(new Vec3(lastU.x, lastU.y, lastU.z).scale(hu * px))
                    .add(new Vec3(lastV.x, lastV.y, lastV.z).scale(hv * px));
        }
        // Only the newest eight ripples are kept; the oldest is dropped first.
        if (hits.size() > 8) hits.remove(0);
        ArtsFx.burst(shown, strength <= 0 ? 6 : 12, 0.2f, 0.13f, 0);
        ArtsFx.EFFECTS.add(new GestureFx.Flash(-1, now, shown, tier == 1 ? 0.6f : 0.9f, 5));
    }

    /** A panel breaks while any other keeps holding. */
    void shatter(float now, int which) {
        which = Mth.clamp(which, 0, 1);
        // A panel that is already shattered (>= 0) or was gone at creation (< -500) neither
        // shatters again nor throws a second set of shards.
        if (goneAt[which] >= 0 || goneAt[which] < -500) return;
        goneAt[which] = now;
        shards(now, which);
    }

    /** Shard sparks thrown out across the last drawn panel, plus a burst and a flash
     *  at its centre. */
    private void shards(float now, int which) {
        if (lastCentre[which] == null || lastU == null) return;
        Vec3 n = sLook == null ? new Vec3(0, 0, 1) : sLook;
        Vec3 u = new Vec3(lastU.x, lastU.y, lastU.z);
        Vec3 v = new Vec3(lastV.x, lastV.y, lastV.z);
        float r = lastR[which];
        int count = LowPerf.particles(tier == 1 ? 18 : 40);
        for (int i = 0; i < count; i++) {
            float a = ArtsFx.rng().nextFloat() * Mth.TWO_PI;
            // Square root of a uniform value spreads points evenly by area over the disc; a plain
            // uniform radius would crowd them near the centre.
            float rr = Mth.sqrt(ArtsFx.rng().nextFloat()) * r; // the whole disc, not just the rim
            Vec3 off = u.scale(Mth.cos(a) * rr).add(v.scale(Mth.sin(a) * rr));
            // outward from the centre plus a push along the facing
            Vec3 vel = off.normalize().scale(0.08 + ArtsFx.rng().nextFloat() * 0.1).add(n.scale(0.05));
            var sp = ArtsFx.spark(lastCentre[which].add(off), vel, 10 + ArtsFx.rng().nextInt(10),
                    0.10f + ArtsFx.rng().nextFloat() * 0.10f, i);
            sp.frag = true; sp.grav = 0.008f; sp.drag = 0.9f;
        }
        ArtsFx.burst(lastCentre[which], 10, 0.2f, 0.13f, 0);
        ArtsFx.EFFECTS.add(new GestureFx.Flash(-1, now, lastCentre[which], 1.2f + r, 7));
    }

    /** Rising sparks over the remaining surfaces, {@code share} of a full dissolve. */
    private void atomise(float now, float share) {
        boolean low = LowPerf.on();
        if (tier == 3) {
            if (dome == null) return;
            float r = domeRadius();
            int count = Math.max(1, Math.round((low ? 6 : 22) * share));
            for (int i = 0; i < count; i++) {
                Vec3 d = skinDir(); // spread over the whole skin at once
                var sp = ArtsFx.spark(dome.add(d.scale(r)),
                        d.scale(0.02 + ArtsFx.rng().nextFloat() * 0.04).add(0, 0.03, 0),
                        12 + ArtsFx.rng().nextInt(12), 0.07f + ArtsFx.rng().nextFloat() * 0.07f, i);
                sp.frag = (i & 1) == 0; sp.grav = -0.002f; sp.drag = 0.95f;
            }
            return;
        }
        if (lastU == null) return;
        Vec3 u = new Vec3(lastU.x, lastU.y, lastU.z);
        Vec3 v = new Vec3(lastV.x, lastV.y, lastV.z);
        for (int w = 0; w < (tier == 1 ? 2 : 1); w++) {
            if (lastCentre[w] == null || goneAt[w] >= 0) continue;
            float r = lastR[w];
            int count = Math.max(1, Math.round((low ? 4 : tier == 1 ? 10 : 18) * share));
            for (int i = 0; i < count; i++) {
                float a = ArtsFx.rng().nextFloat() * Mth.TWO_PI;
                float rr = Mth.sqrt(ArtsFx.rng().nextFloat()) * r;
                Vec3 off = u.scale(Mth.cos(a) * rr).add(v.scale(Mth.sin(a) * rr));
                // drifts outward along the face and up
                Vec3 vel = off.scale(0.03 / Math.max(0.05, rr))
                        .add(0, 0.02 + ArtsFx.rng().nextFloat() * 0.04, 0);
                var sp = ArtsFx.spark(lastCentre[w].add(off), vel,
                        10 + ArtsFx.rng().nextInt(10), 0.06f + ArtsFx.rng().nextFloat() * 0.07f, i);
                sp.frag = (i & 1) == 0; sp.grav = -0.0015f; sp.drag = 0.94f;
            }
        }
    }

    /** A random direction on the skin; the upper half only for a dome. */
    private Vec3 skinDir() {
        double y = ArtsFx.rng().nextGaussian();
        // Folding y to its absolute value puts every direction in the upper hemisphere for a dome;
        // Gaussian components keep the direction uniform before normalising.
        return new Vec3(ArtsFx.rng().nextGaussian(), sphere ? y : Math.abs(y),
                ArtsFx.rng().nextGaussian()).normalize();
    }

    void end(float now, int reason) {
        if (endAt >= 0) return;
        endAt = now;
        endReason = reason;
        // any ending but a shatter dissolves
        if (reason != 3) {
            atomise(now, 1f);
            return;
        }
        // shattered: shards thrown off the skin and a flash
        if (tier == 3) {
            if (dome == null) return;
            float r = domeRadius();
            int count = LowPerf.particles(90);
            for (int i = 0; i < count; i++) {
                Vec3 d = skinDir();
                var sp = ArtsFx.spark(dome.add(d.scale(r)), d.scale(0.05 + ArtsFx.rng().nextFloat() * 0.12),
                        12 + ArtsFx.rng().nextInt(14), 0.12f + ArtsFx.rng().nextFloat() * 0.12f, i);
                sp.frag = true; sp.grav = 0.012f; sp.drag = 0.92f;
            }
            ArtsFx.EFFECTS.add(new GestureFx.Flash(-1, now, dome.add(0, sphere ? 0 : r * 0.6, 0), 3f, 8));
            return;
        }
        for (int i = 0; i < (tier == 1 ? 2 : 1); i++) {
            // a panel already gone threw its shards when it broke
            if (goneAt[i] >= 0 || goneAt[i] < -500) continue;
            shards(now, i);
        }
    }

    @Override
    void tick(float now) {
        // The effect lives 10 ticks past its end so the fade, burst or dissolve can play out.
        if (endAt >= 0 && now - endAt > 10) {
            dead = true;
            return;
        }
        // keep dissolving while the surface fades; a shatter is a single burst
        if (endAt >= 0 && endReason != 3 && now - endAt < 7) atomise(now, 0.35f);
        // ambient sparks running along the rim of each live surface
        if (endAt < 0 && lod == 0) {
            boolean low = LowPerf.on();
            if (tier == 3 && dome != null) {
                float r = domeRadius();
                int n = low ? 1 : 3;
                for (int i = 0; i < n; i++) {
                    float a = ArtsFx.rng().nextFloat() * Mth.TWO_PI;
                    Vec3 radial = new Vec3(Mth.cos(a), 0, Mth.sin(a));
                    var sp = ArtsFx.spark(dome.add(radial.scale(r)).add(0, sphere ? 0 : 0.05, 0),
                            new Vec3(-radial.z, 0, radial.x).scale(0.06)
                                    .add(0, 0.05 + ArtsFx.rng().nextFloat() * 0.1, 0),
                            12 + ArtsFx.rng().nextInt(12), 0.04f, 5);
                    sp.heat = 0.8f; sp.drag = 0.96f; sp.grav = 0.012f; sp.bounce = !sphere;
                }
            } else if (lastU != null) {
                Vec3 u = new Vec3(lastU.x, lastU.y, lastU.z);
                Vec3 v = new Vec3(lastV.x, lastV.y, lastV.z);
                for (int w = 0; w < (tier == 1 ? 2 : 1); w++) {
                    if (lastCentre[w] == null || goneAt[w] >= 0 || goneAt[w] < -500) continue;
                    int n = low ? ArtsFx.rng().nextInt(2)
                            : (tier == 1 ? 1 + ArtsFx.rng().nextInt(2) : 3 + ArtsFx.rng().nextInt(2));
                    for (int i = 0; i < n; i++) {
                        float a = ArtsFx.rng().nextFloat() * Mth.TWO_PI;
                        Vec3 radial = u.scale(Mth.cos(a)).add(v.scale(Mth.sin(a)));
                        Vec3 tangent = u.scale(Mth.sin(a)).add(v.scale(-Mth.cos(a)));
                        var sp = ArtsFx.spark(lastCentre[w].add(radial.scale(lastR[w])),
                                tangent.scale(0.07 + ArtsFx.rng().nextFloat() * 0.08).add(radial.scale(0.03)),
                                12 + ArtsFx.rng().nextInt(12), 0.035f, 5);
                        sp.heat = 0.75f; sp.drag = 0.96f; sp.grav = 0.020f; sp.bounce = true;
                    }
                }
            }
        }
        // Ripples expire after 14 ticks; the time field sits at index 4 for dome entries and index
        // 3 for panel entries.
        hits.removeIf(h -> now - h[tier == 3 ? 4 : 3] > 14);
    }

    @Override
    Vec3 at() {
        // Falls back to the left panel when the right has never been drawn, e.g. when it was gone
        // from creation.
        return tier == 3 ? dome : lastCentre[0] != null ? lastCentre[0] : lastCentre[1];
    }

    /** Pixel size in world units: 1/32 for hand discs, 1/16 for the wall. */
    private float px() {
        return tier == 1 ? 1f / 32f : 1f / 16f;
    }

    @Override
    void draw(ArtsDraw.Ctx c, float now) {
        // a failed draw is logged once and reported, never propagated
        try {
            drawShields(c, now);
        } catch (RuntimeException ex) {
            if (!loggedDraw) {
                loggedDraw = true;
                LogUtils.getLogger().warn(
                        "Infinity Bound: a Shields of Seraphim draw failed (tier {}{}); drawing again next frame",
                        tier, sphere ? ", sphere" : "", ex);
            }
            LateGlow.drawFailed("shields of seraphim", ex);
        }
    }

    private static boolean loggedDraw;

    private void drawShields(ArtsDraw.Ctx c, float now) {
        if (tier == 3) {
            drawDome(c, now);
            return;
        }
        Player p = ArtsFx.player(caster);
        if (p == null) return;
        float t = now - born;
        boolean fp = firstPerson(p);

        // The facing eases toward the view; the panel basis is derived from it.
        Vec3 look = p.getViewVector(c.partial);
        // Eases 45% of the way toward the view each frame; at lower detail the factor is 0, so the
        // smoothed facing freezes.
        sLook = sLook == null ? look : sLook.add(look.subtract(sLook).scale(lod == 0 ? 0.45 : 0)).normalize();
        Vec3 eye = p.getEyePosition(c.partial);
        Vector3f n = new Vector3f((float) sLook.x, (float) sLook.y, (float) sLook.z);
        Vector3f[] f = ArtsDraw.frame(n, new Vector3f(0, 1, 0));
        // The first frame axis is negated so that u points toward the right-hand side, which the
        // first-person offset relies on with right = +1.
        Vector3f u = new Vector3f(f[0]).negate();
        Vector3f v = f[1];
        Vec3 uu = new Vec3(u.x, u.y, u.z);
        Vec3 vv = new Vec3(v.x, v.y, v.z);
        // Only full detail updates the cached frame, centres and radii used by hits, shards and
        // sparks, so coarse draws cannot disturb them.
        if (lod == 0) {
            lastU = u;
            lastV = v;
        }

        // the panel travels out from the palm while forming; a late instance starts formed
        float form = late ? 1 : ArtsDraw.easeOut(t / FORM);
        float scale = late ? 1 : Math.min(ArtsDraw.pop(t / FORM), 1.08f);
        float fade = 1;
        float burstOut = -1;
        if (endAt >= 0) {
            float te = now - endAt;
            switch (endReason) {
                case 2 -> {
                    // Reason 2 fades out over 8 ticks, flickering to 30% on every third half-tick
                    // step.
                    fade = Math.max(0, 1 - te / 8) * (((int) (now * 2)) % 3 == 0 ? 0.3f : 1);
                    scale *= 1 - te * 0.02f;
                }
                case 3 -> {
                    // A shatter hides the disc after one tick and lets the expanding rings carry
                    // the burst for 6 ticks.
                    fade = te < 1 ? 1 : 0;
                    burstOut = te;
                }
                default -> { // shrink and fade
                    float k = ArtsDraw.smooth(te / 6);
                    scale *= 1 - k;
                    fade = 1 - k * 0.6f;
                }
            }
        }

        for (int w = 0; w < (tier == 1 ? 2 : 1); w++) {
            boolean right = w == 0;
            Vec3 palm = HandAnchors.fist(p, right, c.partial);
            float R;
            Vec3 centre;
            if (tier == 1) {
                if (fp) {
                    // first person: placed relative to the view, a little smaller
                    R = handRadius() * 0.8f;
                    centre = eye
                            .add(sLook.scale(SbConfig.d(SbConfig.HAND_FORWARD)))
                            .add(uu.scale((right ? 1 : -1) * (SbConfig.d(SbConfig.HAND_SIDE) + 0.12)))
                            .add(vv.scale(-SbConfig.d(SbConfig.HAND_DROP)));
                }
                else {
                    R = handRadius();
                    centre = palm.add(sLook.scale(0.12));
                }
            } else {
                R = wallRadius();
                centre = eye.add(sLook.scale(SbConfig.d(SbConfig.WALL_FORWARD)));
                palm = HandAnchors.between(p, c.partial); // the wall forms from between the hands
            }
            // While forming, the panel slides from the palm (or between the hands for the wall) to
            // its centre; a late instance sits at the centre at once.
            Vec3 at = late ? centre : palm.add(centre.subtract(palm).scale(form));
            float r = R * scale;
            float wFade = fade;
            // The gone check comes after centre is computed so a shattered panel can still ring
            // out from its last drawn centre, or the current one if never drawn.
            if (goneAt[w] < -500) continue;
            if (goneAt[w] >= 0) {
                // shattered: an expanding ring, then gone
                float te = now - goneAt[w];
                if (te < 6) rings(c, now, c.rel(lastCentre[w] == null ? at : lastCentre[w]), u, v,
                        R * (1 + te * 0.12f), (1 - te / 6) * 0.8f, 0, w);
                continue;
            }
            if (lod == 0) {
                lastCentre[w] = at;
                lastR[w] = r;
            }
            if (burstOut >= 0 && burstOut < 6) {
                rings(c, now, c.rel(at), u, v, R * (1 + burstOut * 0.12f), (1 - burstOut / 6) * 0.8f, 0, w);
            }
            // Rings above still draw for a shattered ending; the body is skipped once faded or
            // shrunk to nothing.
            if (wFade <= 0.01f || r <= 0.01f) continue;
            disc(c, now, at, u, v, r, wFade, form, w, fp, tier == 1 && !fp ? palm : null);
        }
    }

    private void disc(ArtsDraw.Ctx c, float now, Vec3 at, Vector3f u, Vector3f v,
                      float r, float fade, float form, int which, boolean fp, Vec3 fist) {
        boolean big = tier == 2;
        Vector3f o = c.rel(at);
        float flare = Math.max(0, 1 - (now - flareAt[which]) / 6);
        // dimmed in first person, where the disc fills the view
        float fpDim = fp ? (big ? 0.55f : 0.7f) : 1;
        float px = px();
        float rpx = r / px;
        float cad = ArtsDraw.cadence(now);
        // A distinct seed per panel keeps the two hand discs from sharing swirl and shower
        // patterns.
        long sd = seed + which * 977L;
        // pixel disc body with bands and hit ripples, full detail only
        if (lod == 0) {
            List<float[]> hs = new ArrayList<>();
            for (float[] h : hits) if ((int) h[0] == which) hs.add(h);
            float[] bands = big ? new float[] {0.5f, 0.84f} : new float[] {0.42f, 0.7f};
            // On the wall the inner 84% is empty except for a flare, so the centre stays
            // see-through.
            float inner = big ? 0.84f : 0.0f; // inside this fraction only a flare shows
            ArtsDraw.pixelRing(c.pixels(), c, o, u, v, px, 0, rpx - 1.5f, 1, 1, fade * fpDim, (i, j, rr, ang) -> {
                // ripples expand from each hit pixel
                float best = -1f;
                for (float[] h : hs) {
                    float age = now - h[3];
                    float d = Mth.sqrt((i - h[1]) * (i - h[1]) + (j - h[2]) * (j - h[2]));
                    // The crest radius grows 8 pixels per tick on the wall and 4.8 on hand discs,
                    // scaled by the hit's power.
                    float front = age * (big ? 8f : 4.8f) * h[4];
                    float ring = Math.abs(d - front);
                    float life = 1 - age / 14;
                    if (ring < 2 && life > 0) best = Math.max(best, 0.55f + 0.4f * life); // wave crest
                    else if (ring < 5 && life > 0.3f && d < front) best = Math.max(best, 0.15f + 0.35f * life);
                    // For the first 3 ticks a blaze fills pixels within 7 − 2·age of the hit,
                    // shrinking from 7 to 1.
                    if (age < 3 && d < 7 - age * 2) best = Math.max(best, 1f); // the blaze at the hit
                }
                // Any ripple brightness overrides the bands and film; -1 from the lambda means the
                // pixel is left empty.
                if (best >= 0) return best;
                float edge = rr / rpx; // 0 centre .. 1 rim
                for (int b = 0; b < bands.length; b++) if (Math.abs(rr - bands[b] * rpx) < 0.8f) {
                    float run = Mth.sin(ang * (2 + b) + cad * 0.2f * ((b & 1) == 0 ? 1 : -1));
                    return (big && b == 0 ? 0.24f : 0.4f) + 0.16f * run + flare * 0.3f;
                }
                if (edge < inner)
                    return flare > 0.05f ? flare * 0.14f : -1f;
                // between the bands: a faint film, brighter toward the rim on hand discs
                float film = big ? 0.10f : 0.07f + 0.13f * edge * edge;
                return film + flare * 0.2f;
            });
        }

        // rim
        float rimIn = big ? 3.4f : 2.2f;
        ArtsDraw.pixelRing(c.pixels(), c, o, u, v, px, rpx - rimIn, rpx + 0.6f, 1, 1, fade, (i, j, rr, ang) -> {
            float run = Mth.sin(ang * 3 - cad * 0.25f) * 0.5f + 0.5f;
            return 0.45f + 0.27f * run * run + flare * 0.25f;
        });

        swirls(c, o, u, v, r, sd, now, fade * fpDim * (0.8f + flare * 0.5f),
                big ? 18 : 10, big ? 0.30f : 0.20f, (1 - form) * 4f);
        rings(c, now, o, u, v, r, fade * (0.95f + flare * 0.4f) * fpDim,
                late ? 0 : 1 - form, which);
        if (!big) {
            // glow and needles at the fist, or at the disc centre in first person
            Vector3f h = fist == null ? o : c.rel(fist);
            ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, h, r * 0.55f, 0, 1, 0,
                    ArtsDraw.col(ArtsDraw.PALE, (0.4f + flare * 0.4f) * fade * fpDim));
            ArtsDraw.needles(c.pixels(), c, h, lod == 0 ? 9 : 5, r * 0.05f, r * 0.42f,
                    (long) cad * 13 + sd, 0.012f,
                    fade * fpDim * 0.85f, 1);
        }
        // spark shower over the disc; a hit brightens and speeds it
        ArtsDraw.Shower sh = new ArtsDraw.Shower();
        int base = big ? (fp ? 260 : 420) : (fp ? 80 : 150);
        sh.count = (int) ((lod == 0 ? base : base / 5) * (1 + flare * 0.6f));
        sh.dir = which == 0 ? 1 : -1;
        sh.speed = 0.04f + 0.05f * (1 - form) + 0.04f * flare;
        sh.speedVar = 0.12f + 0.10f * flare;
        sh.out = 0.04f + 0.06f * flare;
        sh.life = 4;
        sh.lifeVar = 6;
        sh.width = 0.016f;
        sh.heat = 0.8f;
        sh.k = fade * fpDim;
        ArtsDraw.shower(c.pixels(), c, o, u, v, r, 1, sd, now, sh);

        // a dim warm bloom behind the disc
        ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, o, r * (big ? 1.5f : 2.1f), 0, 1, 0f,
                ArtsDraw.col(ArtsDraw.ORANGE, ((big ? 0.05f : 0.1f) + flare * 0.25f) * fade * fpDim));
    }

    /** Short arcs turning over the panel, each ring's radius, speed, sweep and phase
     *  taken from a seeded hash; {@code wind} adds an extra turn while forming. */
    static void swirls(ArtsDraw.Ctx c, Vector3f o, Vector3f u, Vector3f v,
                       float r, long seed, float now, float k, int count, float r0, float wind) {
        if (k <= 0.01f) return;
        // Low performance or reduced detail halves the arc count but keeps at least three.
        if (c.low || lod != 0) count = Math.max(3, count / 2);
        VertexConsumer vc = c.pixels();
        Vector3f a = new Vector3f(), b = new Vector3f();
        for (int i = 0; i < count; i++) {
            float h1 = ArtsDraw.hash(seed ^ 0x5a17, i), h2 = ArtsDraw.hash(seed ^ 0x77, i * 3L + 1),
                    h3 = ArtsDraw.hash(seed ^ 0x99, i * 3L + 2), h4 = ArtsDraw.hash(seed ^ 0x1234, i);
            // Arc radii are spread from r0·r to 0.95·r, one slot per arc with a hashed jitter
            // inside its slot.
            float rad = r * (r0 + (0.95f - r0) * (i + h1) / count);
            float way = (i & 1) == 0 ? 1 : -1;
            float pace = (0.05f + 0.11f * h2) * way;
            float sweep = 1f + 3.4f * h3;
            float head = h4 * Mth.TWO_PI + now * pace + wind * way * (0.5f + h2);
            // Roughly one segment per 0.08 world units of arc length, clamped to 4..20.
            int segs = Mth.clamp((int) (sweep * rad / 0.08f), 4, 20);
            float heat = 0.5f + 0.4f * h1;
            for (int s = 0; s < segs; s++) {
                float t0 = (float) s / segs, t1 = (float) (s + 1) / segs;
                float a0 = head - way * sweep * (1 - t0), a1 = head - way * sweep * (1 - t1);
                a.set(o).add(u.x * Mth.cos(a0) * rad + v.x * Mth.sin(a0) * rad,
                        u.y * Mth.cos(a0) * rad + v.y * Mth.sin(a0) * rad,
                        u.z * Mth.cos(a0) * rad + v.z * Mth.sin(a0) * rad);
                b.set(o).add(u.x * Mth.cos(a1) * rad + v.x * Mth.sin(a1) * rad,
                        u.y * Mth.cos(a1) * rad + v.y * Mth.sin(a1) * rad,
                        u.z * Mth.cos(a1) * rad + v.z * Mth.sin(a1) * rad);
                float lit = t1 * t1; // bright head, fading tail
                ArtsDraw.streak(vc, c, a, b, 0.012f + 0.014f * lit, null,
                        ArtsDraw.col(ArtsDraw.ramp(0.25f + heat * 0.6f * lit),
                        k * (0.3f + 0.7f * lit)));
            }
        }
    }

    private void rings(ArtsDraw.Ctx c, float now, Vector3f o, Vector3f u, Vector3f v,
                       float r, float k, float unsettled, int which) {
        if (k <= 0.01f) return;
        // per-seed and per-panel offsets keep the two discs from turning in step
        float cad = ArtsDraw.cadence(now);
        // The low four bits of the seed give up to 6.0 radians of starting phase; the left panel
        // adds 1.3 and turns the other way.
        float s0 = (seed & 15) * 0.4f + which * 1.3f;
        float way = which == 0 ? 1 : -1;
        ArtsDraw.disc(c.glow(ArtsDraw.RING_RUNES), c, o, u, v, r * 0.98f,
                (s0 + cad * 0.025f + unsettled * 3) * way, ArtsDraw.col(ArtsDraw.ORANGE, k));
        if (tier == 2) { // wall: a second rune ring turning the other way, then a geometric one
            ArtsDraw.disc(c.glow(ArtsDraw.RING_RUNES), c, o, u, v, r * 0.8f,
                    -(s0 + cad * 0.04f + unsettled * 4), ArtsDraw.col(ArtsDraw.AMBER, k * 0.8f));
            ArtsDraw.disc(c.glow(ArtsDraw.RING_GEO), c, o, u, v, r * 0.5f,
                    (-cad * 0.03f - unsettled * 5) * way, ArtsDraw.col(ArtsDraw.ORANGE, k * 0.45f));
            return;
        }
        // hand disc: geometric and core rings inside the runes
        ArtsDraw.disc(c.glow(ArtsDraw.RING_GEO), c, o, u, v, r * 0.76f,
                (-cad * 0.05f - unsettled * 5) * way, ArtsDraw.col(ArtsDraw.GOLD, k * 0.8f));
        ArtsDraw.disc(c.glow(ArtsDraw.RING_CORE), c, o, u, v, r * 0.36f,
                (cad * 0.09f + unsettled * 7) * way, ArtsDraw.col(ArtsDraw.PALE, k));
    }

    private void drawDome(ArtsDraw.Ctx c, float now) {
        if (dome == null) return;
        float t = now - born;
        float R = domeRadius();
        float form = late ? 1 : ArtsDraw.easeOut(t / DOME_FORM);
        float fade = 1;
        float swell = 1;
        if (endAt >= 0) {
            float te = now - endAt;
            switch (endReason) {
                case 2 -> fade = Math.max(0, 1 - te / 8) * (((int) (now * 2)) % 3 == 0 ? 0.3f : 1);
                case 3 -> { // bursting outward
                    fade = Math.max(0, 1 - te / 5);
                    swell = 1 + te * 0.05f;
                }
                default -> { // shrink and fade
                    float k = ArtsDraw.smooth(te / 7);
                    form *= 1 - k;
                    fade = 1 - k * 0.5f;
                }
            }
        }
        if (fade <= 0.01f) return;
        float r = R * swell;
        float flare = Math.max(0, 1 - (now - flareAt[0]) / 6);
        float cad = ArtsDraw.cadence(now);
        Vector3f o = c.rel(dome);
        Vector3f ux = new Vector3f(1, 0, 0), uz = new Vector3f(0, 0, 1);
        // Seen from inside, the skin lines are dimmed to 60%.
        boolean inside = c.cam.distanceToSqr(dome) < (double) r * r;
        float dim = inside ? 0.6f : 1;
        // the skin grows from the base up to the pole as it forms
        float top = form * Mth.HALF_PI;
        float bottom = sphere ? -top : 0;
        VertexConsumer vc = c.pixels();
        float px = 0.25f;
        float rpx = r / px;
        // base ring
        ArtsDraw.pixelRing(vc, c, o, ux, uz, px, rpx - 1.2f, rpx + 0.5f, 1, 1, fade, (i, j, rr, ang) -> {
            float run1 = Mth.sin(ang * 5 - cad * 0.2f) * 0.5f + 0.5f;
            return 0.55f + 0.45f * run1 * run1 + flare * 0.2f;
        });

        ArtsDraw.Shower sh = new ArtsDraw.Shower();
        sh.count = sphere ? 640 : 520;
        sh.speed = 0.05f + 0.06f * (1 - form);
        sh.speedVar = 0.12f;
        sh.out = 0.03f;
        sh.depth = sphere ? 0.14f : 0.09f;
        sh.grav = sphere ? 0 : -0.004f;
        sh.life = 5;
        sh.lifeVar = 7;
        sh.width = 0.02f;
        sh.k = fade;
        ArtsDraw.shower(vc, c, o, ux, uz, r, 1, seed, now, sh);

        // meridians, slowly drifting
        int mer = c.low ? 8 : 16, steps = c.low ? 6 : 10;
        int halves = sphere ? 2 : 1;
        float turn = cad * 0.006f;
        Vector3f a = new Vector3f(), b = new Vector3f();
        for (int m = 0; m < mer; m++) {
            float az = m * Mth.TWO_PI / mer + turn;
            float cs = Mth.cos(az), sn = Mth.sin(az);
            for (int half = 0; half < halves; half++) {
                float end = half == 0 ? top : bottom;
                for (int s = 0; s < steps; s++) {
                    float e0 = end * s / steps, e1 = end * (s + 1) / steps;
                    sphere(a, o, r, cs, sn, e0);
                    sphere(b, o, r, cs, sn, e1);
                    float pulse = Mth.sin((float) s / steps * 6f - now * 0.25f + m * 1.7f) * 0.5f + 0.5f;
                    float k = fade * dim * (0.22f + 0.5f * pulse * pulse + flare * 0.3f);
                    ArtsDraw.streak(vc, c, a, b, 0.03f, null,
                            ArtsDraw.col(ArtsDraw.ramp(0.35f + 0.45f * pulse), k));
                }
            }
        }

        // latitude rings, only those the grown skin has reached
        float[] lats = {0.42f, 0.84f, 1.2f};
        int segs = c.low ? 16 : 32;
        for (int half = 0; half < halves; half++) {
            float sign = half == 0 ? 1 : -1;
            for (int l = 0; l < lats.length; l++) {
                // Latitudes are ascending, so the first one above the grown skin ends the loop.
                if (lats[l] > top) break;
                float lat = lats[l] * sign;
                float way = (l + half & 1) == 0 ? 1 : -1;
                for (int s = 0; s < segs; s++) {
                    float a0 = s * Mth.TWO_PI / segs + turn, a1 = (s + 1) * Mth.TWO_PI / segs + turn;
                    sphere(a, o, r, Mth.cos(a0), Mth.sin(a0), lat);
                    sphere(b, o, r, Mth.cos(a1), Mth.sin(a1), lat);
                    float run = Mth.sin(a0 * 3 + way * now * 0.12f) * 0.5f + 0.5f;
                    float k = fade * dim * (0.3f + 0.5f * run * run + flare * 0.3f);
                    ArtsDraw.streak(vc, c, a, b, 0.035f, null, ArtsDraw.col(ArtsDraw.ramp(0.4f + 0.4f * run), k));
                }
            }
        }

        // travelling arcs just above the skin, seeded per half
        int arcs = c.low ? 6 : 14;
        for (int half = 0; half < halves; half++) {
            float sign = half == 0 ? 1 : -1;
            long hs = seed ^ (half == 0 ? 0L : 0x5EEDL);
            for (int i = 0; i < arcs; i++) {
                float h1 = ArtsDraw.hash(hs ^ 0x31, i), h2 = ArtsDraw.hash(hs ^ 0x32, i),
                        h3 = ArtsDraw.hash(hs ^ 0x33, i), h4 = ArtsDraw.hash(hs ^ 0x34, i);
                float way = (i + half & 1) == 0 ? 1 : -1;
                float el = 0.15f + 1.25f * h1;
                // Arcs whose band the skin has not yet reached are skipped, and their upward drift
                // is capped at the current top.
                if (el > top) continue;
                float sweep = 0.4f + 0.9f * h2;
                float head = h3 * Mth.TWO_PI + way * now * (0.01f + 0.03f * h4);
                int n = 8;
                for (int s = 0; s < n; s++) {
                    float t0 = (float) s / n, t1 = (float) (s + 1) / n;
                    float a0 = head - way * sweep * (1 - t0), a1 = head - way * sweep * (1 - t1);
                    float e0 = Math.min(top, el + 0.12f * t0) * sign;
                    float e1 = Math.min(top, el + 0.12f * t1) * sign;
                    sphere(a, o, r * 1.004f, Mth.cos(a0), Mth.sin(a0), e0);
                    sphere(b, o, r * 1.004f, Mth.cos(a1), Mth.sin(a1), e1);
                    float lit = t1 * t1;
                    ArtsDraw.streak(vc, c, a, b, 0.03f + 0.03f * lit, null,
                            ArtsDraw.col(ArtsDraw.ramp(0.35f + 0.6f * lit), fade * dim * (0.2f + 0.8f * lit)));
                }
            }
        }

        // hit ripples: circles on the skin spreading out from each struck direction
        for (float[] h : new ArrayList<>(hits)) {
            float age = now - h[4];
            float life = 1 - age / 14;
            if (life <= 0) continue;
            Vector3f d = new Vector3f(h[1], h[2], h[3]);
            Vector3f[] f = ArtsDraw.frame(d, new Vector3f(0, 1, 0));
            for (int ring = 0; ring < 2; ring++) {
                float alpha = age * 0.07f * h[5] * (ring == 0 ? 1 : 0.6f); // arc travelled
                // Ripples stop once they have travelled past 1.4 radians on a dome or 2.6 on a
                // sphere.
                if (alpha > (sphere ? 2.6f : 1.4f)) continue;
                float cr = Mth.cos(alpha) * r, sr = Mth.sin(alpha) * r;
                int n = 20;
                for (int s = 0; s < n; s++) {
                    float a0 = s * Mth.TWO_PI / n, a1 = (s + 1) * Mth.TWO_PI / n;
                    a.set(o).add(d.x * cr + (f[0].x * Mth.cos(a0) + f[1].x * Mth.sin(a0)) * sr,
                            d.y * cr + (f[0].y * Mth.cos(a0) + f[1].y * Mth.sin(a0)) * sr,
                            d.z * cr + (f[0].z * Mth.cos(a0) + f[1].z * Mth.sin(a0)) * sr);
                    b.set(o).add(d.x * cr + (f[0].x * Mth.cos(a1) + f[1].x * Mth.sin(a1)) * sr,
                            d.y * cr + (f[0].y * Mth.cos(a1) + f[1].y * Mth.sin(a1)) * sr,
                            d.z * cr + (f[0].z * Mth.cos(a1) + f[1].z * Mth.sin(a1)) * sr);
                    // On a dome, segments wholly below the centre's height are dropped since no
                    // skin exists there.
                    if (!sphere && a.y < o.y && b.y < o.y) continue; // below a dome's floor
                    ArtsDraw.streak(vc, c, a, b, 0.05f, null,
                            ArtsDraw.col(ArtsDraw.ramp(0.5f + 0.5f * life), fade * life * (ring == 0 ? 1 : 0.6f)));
                }
            }
        }

        // ground rings
        ArtsDraw.disc(c.glow(ArtsDraw.RING_RUNES), c, o, ux, uz, r * 1.0f, cad * 0.012f, ArtsDraw.col(ArtsDraw.GOLD, fade));
        ArtsDraw.disc(c.glow(ArtsDraw.RING_RUNES), c, o, ux, uz, r * 0.8f, -cad * 0.02f, ArtsDraw.col(ArtsDraw.ORANGE, fade * 0.7f));
        ArtsDraw.disc(c.glow(ArtsDraw.RING_GEO), c, o, ux, uz, r * 0.5f, cad * 0.02f,
                ArtsDraw.col(ArtsDraw.AMBER, fade * 0.5f * dim));
        // pole rings, lit once the skin is nearly formed
        if (form > 0.92f) {
            // Pole rings fade in over the last 8% of forming: 0 at form 0.92, full at 1.
            float k = (form - 0.92f) / 0.08f * fade;
            for (int half = 0; half < halves; half++) {
                float sign = half == 0 ? 1 : -1;
                Vector3f z = new Vector3f(o).add(0, r * sign, 0);
                ArtsDraw.disc(c.glow(ArtsDraw.RING_GEO), c, z, ux, uz, r * 0.3f, cad * 0.05f * sign,
                        ArtsDraw.col(ArtsDraw.PALE, k * 0.9f));
                ArtsDraw.disc(c.glow(ArtsDraw.RING_CORE), c, z, ux, uz, r * 0.13f, -cad * 0.09f * sign,
                        ArtsDraw.col(ArtsDraw.HOT, k));
            }
        }

        // a warm bloom inside the dome
        ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, new Vector3f(o).add(0, sphere ? 0 : r * 0.4f, 0), r * (sphere ? 2 : 1.7f), 0, 1, 0,
                ArtsDraw.col(ArtsDraw.ORANGE, (0.05f + 0.18f * flare) * fade * dim));
    }

    /**
     * Point on a sphere of radius r at azimuth (given as cosine and sine) and elevation el, with y
     * up.
     */
    private static void sphere(Vector3f into, Vector3f o, float r, float cs, float sn, float el) {
        float ce = Mth.cos(el) * r, se = Mth.sin(el) * r;
        into.set(o.x + cs * ce, o.y + se, o.z + sn * ce);
    }

    // ---------- client-side controls ----------

    /** The local player's live dome shield, or null. */
    private static ShieldFx localDome() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        ShieldFx s = ArtsFx.SHIELDS.get(mc.player.getId());
        // Only a live, unended dome with a centre counts; an ending or dead effect releases the
        // player.
        return s != null && !s.dead && s.endAt < 0 && s.tier == 3 && s.dome != null ? s : null;
    }

    /** While the local player has a live dome: stops flight, and inside a sphere holds
     *  the player in place at its centre unless riding something. */
    static void holdLocal() {
        ShieldFx s = localDome();
        if (s == null) return;
        LocalPlayer p = Minecraft.getInstance().player;
        // A live dome always cancels flight, even a plain dome that does not hold the player.
        if (p.getAbilities().flying) {
            p.getAbilities().flying = false;
        }
        if (!s.sphere || p.isPassenger()) return;
        // The 0.9 drop places the feet so the body is centred in the sphere.
        Vec3 hold = s.dome.subtract(0, 0.9, 0); // feet position for the sphere's centre
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        // Snaps back only when more than 0.3 blocks away (0.09 squared), so tiny drift does not
        // reset the position every tick.
        if (p.position().distanceToSqr(hold) > 0.09) p.setPos(hold);
    }

    /** True while the local player is held inside a live sphere. */
    static boolean inputHeld() {
        ShieldFx s = localDome();
        return s != null && s.sphere;
    }

}
