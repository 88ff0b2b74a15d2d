package com.melmelix.rider.chain.client;

import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.chain.WhipArc;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client renderer for the chain: the lasso, the spin loop and the held whip, with their
 * flames and trails. All points are camera-relative floats.
 */
public final class ChainFx {

    /** Drawn chain width, in blocks. */
    static final float PX = 0.05859375f;

    /**
     * Static side channel read by the three-argument Piece constructor. It must be set for each
     * player before that player's pieces are built, or they take the previous player's palette.
     */
    private static boolean angelNow;

    /**
     * A polyline to draw: camera-relative points, its layer parity, its flame strength and
     * whether it wears the angel palette.
     */
    private record Piece(float[] pts, int parity, float flame, boolean angel) {
        // Pieces made while angelNow is set take the angel palette.
        Piece(float[] pts, int parity, float flame) {
            // Takes the palette from the static flag at construction time, so a Piece's palette is
            // fixed when it is made.
            this(pts, parity, flame, ChainFx.angelNow);
        }
    }

    private ChainFx() {}

    /**
     * Draws every nearby player's lasso, spin loop or held whip, then their glow, flames and
     * trails in the deferred glow pass.
     */
    static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Skip shader shadow passes.
        if (ShaderCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        // No lassos left: drop all wrap fits.
        if (ChainClientState.LASSO.isEmpty()) {
            ChainWrapFit.clear();
        }
        if (mc.level == null) return;
        if (ChainClientState.LASSO.isEmpty() && !anySpin(mc) && !WhipClient.any()) return;

        ChainDraw.load();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float time = mc.level.getGameTime() + partial;
        Vec3 cam = event.getCamera().getPosition();

        List<Piece> pieces = new ArrayList<>();
        List<float[]> trails = new ArrayList<>();
        List<float[]> whipTrails = new ArrayList<>();
        // Trails of angel-palette players, matched by identity.
        Set<float[]> angelTrails = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Player p : mc.level.players()) {
            if (p.isInvisible() || p.distanceToSqr(cam) > 128.0 * 128.0) continue;
            ChainClientState.Lasso l = ChainClientState.lasso(p);
            WhipClient.Whip w = WhipClient.active(p);
            angelNow = ZarathosPalette.on(p);
            // Remembers the count before this player, so only the spin trails this player adds are
            // tagged angel below.
            int trailsBefore = trails.size();
            // The wrap fit only lives while the lasso holds or pulls.
            if (l == null || (l.phase() != 3 && l.phase() != 4)) {
                ChainWrapFit.release(p.getId());
            }
            if (l != null) {
                lasso(p, l, partial, cam, pieces);
            } else if (ChainClientState.spinning(p)) {
                spin(p, partial, cam, pieces, trails);
            } else if (w != null && ChainClientState.held(p)) {
                whip(p, w, partial, cam, pieces);
            }
            // The recorded strike leaves a trail.
            WhipClient.Whip rec = WhipClient.record(p);
            if (rec != null) {
                float[] t = WhipClient.trail(p, rec, partial, cam);
                // Samples are four floats each (x, y, z, age). Eight floats means two samples, the
                // fewest that make one band segment.
                if (t.length >= 8) {
                    whipTrails.add(t);
                    if (angelNow) angelTrails.add(t);
                }
            }
            if (angelNow) {
                // The spin trails this player just added wear the angel palette too.
                for (int i = trailsBefore; i < trails.size(); i++) angelTrails.add(trails.get(i));
            }
        }
        // Reset after the loop so a Piece built later, outside the player loop, does not inherit
        // the last player's palette.
        angelNow = false;
        if (pieces.isEmpty() && whipTrails.isEmpty()) return;

        int light = LightTexture.pack(15, 15);
        PoseStack pose = FxPass.begin(event);
        MultiBufferSource.BufferSource buffers = FxPass.buffers();
        // The drawn centreline per piece; the flames follow it.
        List<float[]> centres = new ArrayList<>();
        try {
            // Each piece adds exactly one centreline, in order, so centres.get(i) belongs to
            // pieces.get(i). The deferred flame pass relies on that pairing.
            VertexConsumer vc = buffers.getBuffer(ChainDraw.base());
            for (Piece piece : pieces) {
                centres.add(ChainDraw.along(vc, pose.last(), piece.pts, PX, 0f,
                        piece.parity, 0f, 1f, 0f, light, false, 1f, 400));
            }
        } finally {
            // Closes the pass even if drawing throws, so FxPass is never left open.
            FxPass.end();
        }

        // Without deferred glow only the base chain is drawn: no glow, flames or trails.
        if (!LateGlow.deferring()) return;
        // A second palette pass only when some piece or trail wears the angel palette.
        boolean anyAngel = !angelTrails.isEmpty();
        for (Piece piece : pieces) anyAngel |= piece.angel;
        final boolean angels = anyAngel;
        LateGlow.defer((poseStack, bufferSource) -> {
            // Pass 0 uses the normal palette and pass 1 the angel palette. Each piece and trail
            // matches exactly one pass, so nothing is drawn twice.
            for (int pal = 0; pal < (angels ? 2 : 1); pal++) {
                boolean ang = pal == 1;
                VertexConsumer glow = bufferSource.getBuffer(ChainDraw.glow(ang));
                for (Piece piece : pieces) {
                    if (piece.angel != ang) continue;
                    ChainDraw.along(glow, poseStack.last(), piece.pts, PX, 0f, piece.parity,
                            0f, 1f, 0f, 15728880, true, 1f, 400);
                }
                VertexConsumer fire = bufferSource.getBuffer(ChainDraw.flames(ang));
                for (int i = 0; i < pieces.size(); i++) {
                    if (pieces.get(i).flame <= 0f || pieces.get(i).angel != ang) continue;
                    // Flames along every second centreline point.
                    ChainFlames.draw(poseStack, fire, ChainLayer.every(centres.get(i), 2),
                            0.18f, 0.31f, pieces.get(i).flame, time, i * 5);
                }
                for (float[] t : trails) {
                    if (angelTrails.contains(t) == ang) trail(poseStack, fire, t, time);
                }
                for (float[] t : whipTrails) {
                    if (angelTrails.contains(t) == ang) whipTrail(poseStack, fire, t, time);
                }
            }
        });
    }

    /** The whip held in the hand, burning brighter with the strike's force. */
    private static void whip(Player p, WhipClient.Whip w, float partial, Vec3 cam,
                             List<Piece> pieces) {
        int n = 28;
        double[] pts = WhipClient.chain(p, w, partial, n, ChainClientState.hand(p, partial));
        float[] rel = new float[n * 3];
        for (int i = 0; i < n; i++) {
            rel[i * 3] = (float) (pts[i * 3] - cam.x);
            rel[i * 3 + 1] = (float) (pts[i * 3 + 1] - cam.y);
            rel[i * 3 + 2] = (float) (pts[i * 3 + 2] - cam.z);
        }
        float force = WhipArc.force(w.pattern, WhipClient.t(w, partial));
        pieces.add(new Piece(rel, 0, 0.75f + 0.25f * force));
    }

    /**
     * The strike's trail: a camera-facing band along the recorded arc (x, y, z, age per
     * sample) that dims, narrows and rises as it ages.
     */
    private static void whipTrail(PoseStack ps, VertexConsumer vc, float[] t, float time) {
        int n = t.length / 4;
        PoseStack.Pose last = ps.last();
        // The & 7 picks one of eight vertical texture rows. For example, time 20 gives 18 & 7 = 2,
        // so v runs from 0.25 to 0.375.
        int frame = (int) (time * 0.9f) & 7;
        float v0 = frame / 8f, v1 = (frame + 1) / 8f;
        float[] sx = new float[n], sy = new float[n], sz = new float[n];
        for (int i = 0; i < n; i++) {
            // Central difference for the tangent, clamped to one-sided at the first and last
            // samples.
            int a = Math.max(0, i - 1), b = Math.min(n - 1, i + 1);
            float dx = t[b * 4] - t[a * 4], dy = t[b * 4 + 1] - t[a * 4 + 1], dz = t[b * 4 + 2] - t[a * 4 + 2];
            // Points are camera-relative, so the negated point is the direction to the camera.
            // Crossing it with the tangent gives a side vector that makes the band face the
            // viewer.
            float vx = -t[i * 4], vy = -t[i * 4 + 1], vz = -t[i * 4 + 2];
            float cx = dy * vz - dz * vy, cy = dz * vx - dx * vz, cz = dx * vy - dy * vx;
            float cl = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            // The cross product vanishes when the tangent points at the camera or has zero length.
            // World up is used instead so the division stays finite.
            if (cl < 1.0E-6f) { cx = 0f; cy = 1f; cz = 0f; cl = 1f; }
            sx[i] = cx / cl; sy[i] = cy / cl; sz[i] = cz / cl;
        }
        for (int i = 0; i < n - 1; i++) {
            // Age is the fourth float of each sample: 0 is fresh and 1 is burnt out. age1 is read
            // from the next sample.
            float age0 = t[i * 4 + 3], age1 = t[i * 4 + 7];
            float k0 = 1f - age0, k1 = 1f - age1; // 1 fresh -> 0 fully burnt out
            if (k0 <= 0.01f && k1 <= 0.01f) continue; // fully burnt out: skip
            // Brightness and width both taper as it burns out.
            float b0 = 0.95f * (float) Math.pow(Math.max(0f, k0), 1.6);
            float b1 = 0.95f * (float) Math.pow(Math.max(0f, k1), 1.6);
            // Half-width runs from 0.12 when burnt out to at most 0.38 when fresh, pulsing along
            // the arc with time.
            float w0 = 0.12f + 0.26f * k0 * (0.75f + 0.25f * Mth.sin(time * 1.3f + i * 0.7f));
            float w1 = 0.12f + 0.26f * k1 * (0.75f + 0.25f * Mth.sin(time * 1.3f + (i + 1) * 0.7f));
            // A little rising lift as it burns.
            float r0 = age0 * 0.35f, r1 = age1 * 0.35f;
            float x0 = t[i * 4], y0 = t[i * 4 + 1] + r0, z0 = t[i * 4 + 2];
            float x1 = t[i * 4 + 4], y1 = t[i * 4 + 5] + r1, z1 = t[i * 4 + 6];
            float u0 = (i % 4) / 4f, u1 = u0 + 0.25f;
            // Quad corners go bottom-start, bottom-end, top-end, top-start. The minus side takes
            // v1 and the plus side v0.
            vertex(vc, last, x0 - sx[i] * w0, y0 - sy[i] * w0, z0 - sz[i] * w0, u0, v1, b0);
            vertex(vc, last, x1 - sx[i + 1] * w1, y1 - sy[i + 1] * w1, z1 - sz[i + 1] * w1, u1, v1, b1);
            vertex(vc, last, x1 + sx[i + 1] * w1, y1 + sy[i + 1] * w1, z1 + sz[i + 1] * w1, u1, v0, b1);
            vertex(vc, last, x0 + sx[i] * w0, y0 + sy[i] * w0, z0 + sz[i] * w0, u0, v0, b0);
        }
    }

    private static boolean anySpin(Minecraft mc) {
        for (Player p : mc.level.players()) {
            if (ChainClientState.spinning(p)) return true;
        }
        return false;
    }

    /** The spin loop's frame: centre above the player, forward axis and right axis. */
    static Vec3[] spinFrame(Player p, float partial) {
        Vec3 feet = p.getPosition(partial);
        // Follows body yaw, not head yaw, so looking around does not swing the loop.
        float yaw = Mth.lerp(partial, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        // The loop plane tips slightly downward to the front.
        double tilt = 0.07;
        Vec3 e1 = fwd.scale(Math.cos(tilt)).add(0, -Math.sin(tilt), 0);
        // Centre sits at 1.9 × bounding-box height, nudged slightly forward and to the right.
        Vec3 centre = feet.add(0, p.getBbHeight() * 1.9, 0).add(fwd.scale(0.1)).add(right.scale(0.12));
        return new Vec3[]{ centre, e1, right };
    }

    private static void spin(Player p, float partial, Vec3 cam, List<Piece> pieces, List<float[]> trails) {
        float s = ChainClientState.spinTicks(p, partial);
        float r = ChainClientState.spinRadius(s);
        float a = ChainClientState.spinAngle(s);
        Vec3[] f = spinFrame(p, partial);
        int seg = 72;
        float power0 = ChainClientState.spinPower(s);
        float[] ring = new float[(seg + 1) * 3];
        // seg + 1 points close the ring, because j = seg gives phi = a + 2π, the same point as j =
        // 0.
        for (int j = 0; j <= seg; j++) {
            double phi = a + Mth.TWO_PI * j / seg;
            Vec3 q = loopPoint(f, phi, a, r, power0);
            ring[j * 3] = (float) (q.x - cam.x);
            ring[j * 3 + 1] = (float) (q.y - cam.y);
            ring[j * 3 + 2] = (float) (q.z - cam.z);
        }
        float power = ChainClientState.spinPower(s);
        pieces.add(new Piece(ring, 0, 0.55f + 0.45f * power));
        // The lead from the hand to the loop, bowed down and against the spin.
        Vec3 hand = ChainClientState.hand(p, partial);
        // The lead ends at ring point 0, which is phi = a, the loop's leading angle.
        Vec3 end = new Vec3(ring[0] + cam.x, ring[1] + cam.y, ring[2] + cam.z);
        // Direction of the loop's tangent at angle a. It is scaled by r / 2.5 so the lead's bow
        // grows with the loop radius.
        Vec3 trailing = f[1].scale(-Math.sin(a)).add(f[2].scale(Math.cos(a)))
                .scale(-0.35 * r / 2.5);
        pieces.add(new Piece(curve(hand, end, new Vec3(0, -0.18, 0).add(trailing), 12, cam), 1, 0.8f));

        // Trail layout: power first, then the points behind the loop's leading angle.
        float[] trail = new float[seg * 3 + 1];
        trail[0] = power;
        for (int j = 0; j < seg; j++) {
            // Covers 0.8 of a turn back from a: j = seg − 1 reaches a − 1.6π.
            double phi = a - Mth.TWO_PI * 0.8 * j / (seg - 1);
            Vec3 q = loopPoint(f, phi, a, r, power0);
            trail[1 + j * 3] = (float) (q.x - cam.x);
            trail[2 + j * 3] = (float) (q.y - cam.y);
            trail[3 + j * 3] = (float) (q.z - cam.z);
        }
        trails.add(trail);
    }

    /** A point on the spin loop, sagging more behind the lead and at low power. */
    static Vec3 loopPoint(Vec3[] f, double phi, double a, float r, float power) {
        double behind = Math.cos(phi - (a - 2.094395160675049));
        // Example: power 1, r 2.5 and behind = 1 give a sag of 0.12. Power 0 at the same spot
        // gives 0.32.
        double sag = (0.12 + 0.20 * (1 - power)) * (r / 2.5) * (0.6 + 0.4 * behind);
        // The loop is 8% wider toward the leading angle and 8% narrower opposite it.
        double stretch = 1.0 + 0.08 * Math.cos(phi - a);
        return f[0].add(f[1].scale(Math.cos(phi) * r * stretch))
                .add(f[2].scale(Math.sin(phi) * r * stretch))
                .add(0, -sag, 0);
    }

    private static void trail(PoseStack ps, VertexConsumer vc, float[] t, float time) {
        float power = t[0];
        int n = (t.length - 1) / 3;
        PoseStack.Pose last = ps.last();
        int frame = (int) (time * 0.9f) & 7; // a slow flame animation
        float v0 = frame / 8f, v1 = (frame + 1) / 8f;
        float height = 0.22f + 0.28f * power;
        // Brightness and height fade toward the trail's tail.
        for (int j = 0; j < n - 1; j++) {
            // k falls from 1 at the head to 0 at the tail. This needs n ≥ 2 (72 here), or the
            // divisor is zero.
            float k0 = 1f - j / (n - 1f), k1 = 1f - (j + 1) / (n - 1f);
            float b0 = k0 * k0 * (0.45f + 0.55f * power), b1 = k1 * k1 * (0.45f + 0.55f * power);
            float h0 = height * (0.5f + 0.5f * k0), h1 = height * (0.5f + 0.5f * k1);
            float x0 = t[1 + j * 3], y0 = t[2 + j * 3], z0 = t[3 + j * 3];
            float x1 = t[4 + j * 3], y1 = t[5 + j * 3], z1 = t[6 + j * 3];
            float u0 = (j % 4) / 4f, u1 = u0 + 0.25f;
            // The band reaches a quarter of its height below the path and its full height above
            // it.
            vertex(vc, last, x0, y0 - h0 * 0.25f, z0, u0, v1, b0);
            vertex(vc, last, x1, y1 - h1 * 0.25f, z1, u1, v1, b1);
            vertex(vc, last, x1, y1 + h1, z1, u1, v0, b1);
            vertex(vc, last, x0, y0 + h0, z0, u0, v0, b0);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, float b) {
        vc.addVertex(pose.pose(), x, y, z)
                .setColor(b, b, b, Math.min(1f, b))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    private static void lasso(Player p, ChainClientState.Lasso l, float partial, Vec3 cam, List<Piece> pieces) {
        float age = ChainClientState.age(l, partial);
        // The max(1, …) guards a zero duration. k is clamped to the range 0 to 1.
        float k = Mth.clamp(age / Math.max(1, l.duration()), 0f, 1f);
        Vec3 hand = ChainClientState.hand(p, partial);
        Vec3 target = ChainClientState.targetCentre(l.target(), partial);

        Minecraft mc = Minecraft.getInstance();
        // A negative target id means no entity, so the noose aims at the end point.
        Entity te = (l.target() >= 0 && mc.level != null) ? mc.level.getEntity(l.target()) : null;
        switch (l.phase()) {
            case 1, 2 -> { // thrown: the noose runs out toward the target or end point
                Vec3 to = (l.phase() == 1 && target != null) ? target : l.end();
                // Ease-out: k = 0.5 gives e = 0.75, so the tip flies fast and then slows.
                float e = 1f - (1f - k) * (1f - k);
                Vec3 tip = hand.lerp(to, e);
                // Ripple amplitude shrinks to 0 as the throw completes.
                pieces.add(new Piece(wave(hand, tip, 0.42f * (1f - k), age, 40, cam), 0, 1f)); // whipping body
                pieces.add(new Piece(noose(tip, tip.subtract(hand), 0.42f, cam), 1, 1f));      // the loop itself
            }
            case 3, 4 -> { // held / pulling
                // Prefer the fitted wrap around the target; otherwise a ring at its centre.
                List<Vec3> coil = te != null && mc.level != null
                        ? ChainWrapFit.wrap(p.getId(), te, hand, partial, mc.level.getGameTime()) : null;
                if (coil != null && coil.size() >= 2) {
                    // Leaves the switch, skipping the fallback ring below.
                    wrapped(hand, coil, l.phase() == 4 || l.launching(), age, cam, pieces);
                    break;
                }
                Vec3 to = target != null ? target : l.end();
                // Ring radius is just over half the target's width. Without an entity it is a
                // fixed 0.4.
                double r = te == null ? 0.4 : te.getBbWidth() * 0.55 + 0.12;
                Vec3 flat = new Vec3(hand.x - to.x, 0, hand.z - to.z);
                // With the hand straight above the target the horizontal offset is zero, so +x is
                // used.
                flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
                Vec3 meet = to.add(flat.scale(r));
                boolean pull = l.phase() == 4 || l.launching();
                double len = hand.distanceTo(meet);
                // Pulling draws the rope taut: sag is 2.5% of its length instead of 8%.
                float sag = (float) (pull ? 0.025 * len : 0.08 * len);
                float shudder = pull ? 0.05f * Mth.sin(age * 3.7f) : 0f;
                pieces.add(new Piece(sagged(hand, meet, sag, shudder, 40, cam), 0, 1f));
                pieces.add(new Piece(ring(to, r, flat, cam), 1, 1f));
            }
            case 5 -> { // returning: the rope drawn back in
                float e = k;
                // Ease-in, so the return starts slowly and speeds up toward the hand.
                e = e * e;
                Vec3 tip = l.end().lerp(hand, e); // the noose coming home to the hand
                pieces.add(new Piece(wave(hand, tip, 0.3f * (1f - k), age, 34, cam), 0, 0.85f));
                pieces.add(new Piece(noose(tip, tip.subtract(hand), 0.36f * (1f - 0.6f * k), cam), 1, 0.85f));
            }
            case 6 -> { // fixed at the end point
                Vec3 to = l.end();
                double len = hand.distanceTo(to);
                boolean pull = l.launching();
                float sag = (float) (pull ? 0.02 * len : 0.06 * len);
                float shudder = pull ? 0.05f * Mth.sin(age * 3.7f) : 0f;
                pieces.add(new Piece(sagged(hand, to, sag, shudder, 40, cam), 0, 1f));
                pieces.add(new Piece(noose(to, to.subtract(hand), 0.2f, cam), 1, 1f));
            }
            default -> {}
        }
    }

    /**
     * A wrapped rope: a sagging lead from the hand to the first coil point, then the coil
     * itself as a second piece.
     */
    private static void wrapped(Vec3 hand, List<Vec3> coil, boolean pull, float age, Vec3 cam,
                                List<Piece> pieces) {
        Vec3 meet = coil.get(0);
        double len = hand.distanceTo(meet);
        float sag = (float) (pull ? 0.025 * len : 0.08 * len);
        float shudder = pull ? 0.05f * Mth.sin(age * 3.7f) : 0f;
        pieces.add(new Piece(sagged(hand, meet, sag, shudder, 40, cam), 0, 1f));
        float[] pts = new float[coil.size() * 3];
        for (int i = 0; i < coil.size(); i++) {
            Vec3 q = coil.get(i);
            pts[i * 3] = (float) (q.x - cam.x);
            pts[i * 3 + 1] = (float) (q.y - cam.y);
            pts[i * 3 + 2] = (float) (q.z - cam.z);
        }
        pieces.add(new Piece(pts, 1, 0.8f));
    }

    /** A smooth curve from a to b: {@code bend} offsets the middle in world space. */
    private static float[] curve(Vec3 a, Vec3 b, Vec3 bend, int n, Vec3 cam) {
        float[] out = new float[n * 3];
        for (int i = 0; i < n; i++) {
            // Needs n ≥ 2, or u divides by zero.
            double u = i / (n - 1.0);
            Vec3 q = a.lerp(b, u).add(bend.scale(Math.sin(u * Math.PI)));
            out[i * 3] = (float) (q.x - cam.x);
            out[i * 3 + 1] = (float) (q.y - cam.y);
            out[i * 3 + 2] = (float) (q.z - cam.z);
        }
        return out;
    }

    /**
     * A whipping rope: the chord bent sideways and up, with a time-varying sine so it
     * ripples. Camera-relative floats.
     */
    private static float[] wave(Vec3 a, Vec3 b, float amp, float age, int n, Vec3 cam) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // A zero-length chord gets an arbitrary direction so side and up stay defined.
        if (len < 1.0E-4) d = new Vec3(0, 0, 1);
        Vec3 side = d.cross(new Vec3(0, 1, 0));
        // A vertical chord crossed with up is zero, so +x is used as the side.
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(d).normalize();
        float[] out = new float[n * 3];
        for (int i = 0; i < n; i++) {
            double u = i / (n - 1.0);
            double env = Math.sin(u * Math.PI); // zero at both ends
            double w = Math.sin(u * 9.0 - age * 1.6) * amp * env;
            Vec3 q = a.lerp(b, u).add(side.scale(w)).add(up.scale(env * amp * 0.5));
            out[i * 3] = (float) (q.x - cam.x);
            out[i * 3 + 1] = (float) (q.y - cam.y);
            out[i * 3 + 2] = (float) (q.z - cam.z);
        }
        return out;
    }

    /** A hanging rope: a sag under the chord plus a sideways shudder. */
    private static float[] sagged(Vec3 a, Vec3 b, float sag, float shudder, int n, Vec3 cam) {
        Vec3 d = b.subtract(a);
        Vec3 side = d.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        float[] out = new float[n * 3];
        for (int i = 0; i < n; i++) {
            double u = i / (n - 1.0);
            double env = Math.sin(u * Math.PI);
            Vec3 q = a.lerp(b, u).add(0, -env * sag, 0).add(side.scale(env * shudder * Math.sin(u * 7.0)));
            out[i * 3] = (float) (q.x - cam.x);
            out[i * 3 + 1] = (float) (q.y - cam.y);
            out[i * 3 + 2] = (float) (q.z - cam.z);
        }
        return out;
    }

    /**
     * The lasso noose at the tip: a loop lying ahead of the tip along {@code dir} (the
     * throw direction).
     */
    private static float[] noose(Vec3 tip, Vec3 dir, float r, Vec3 cam) {
        Vec3 d = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : dir.normalize();
        Vec3 side = d.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(d).normalize();
        int n = 20;
        float[] out = new float[(n + 1) * 3];
        Vec3 c = tip.add(d.scale(r * 0.8)); // the loop's centre just ahead of the tip
        for (int i = 0; i <= n; i++) {
            // Starting at phi = π puts cos at −1, so the first point is exactly the tip (c − d ×
            // 0.8r).
            double phi = Math.PI + Mth.TWO_PI * i / n; // once around, starting at the tip
            Vec3 q = c.add(d.scale(Math.cos(phi) * r * 0.8))
                    .add(side.scale(Math.sin(phi) * r))
                    .add(up.scale(Math.sin(phi * 0.5) * r * 0.15)); // a little lasso cant
            out[i * 3] = (float) (q.x - cam.x);
            out[i * 3 + 1] = (float) (q.y - cam.y);
            out[i * 3 + 2] = (float) (q.z - cam.z);
        }
        return out;
    }

    /** A horizontal ring around the target, starting on the side of {@code from}, with a slight wobble. */
    private static float[] ring(Vec3 c, double r, Vec3 from, Vec3 cam) {
        int n = 24;
        // from points from the target toward the hand, so the ring starts at the meeting point of
        // the rope.
        double a0 = Math.atan2(from.z, from.x);
        float[] out = new float[(n + 1) * 3];
        for (int i = 0; i <= n; i++) {
            double phi = a0 + Mth.TWO_PI * i / n;
            out[i * 3] = (float) (c.x + Math.cos(phi) * r - cam.x);
            // The sin(2φ) term gives a ±0.03 vertical wobble, twice per turn.
            out[i * 3 + 1] = (float) (c.y + Math.sin(phi * 2.0) * 0.03 - cam.y);
            out[i * 3 + 2] = (float) (c.z + Math.sin(phi) * r - cam.z);
        }
        return out;
    }

}
