package com.melmelix.rider.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.moves.client.RiderHeadDrive;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flames at the head.
 *
 * Every anchor is an emitter whose flame length and brightness follow {@link RiderHeadDrive}. On top of
 * the anchor flames come a ring of tongues around the head, a spiral once the intensity runs high, and a
 * blowout burst, plus the kindle/erupt sounds and the erupt particle puff.
 */
public final class HeadFire {

    /**
     * Last phase seen per player, used to detect beat crossings between frames. Weak keys let
     * players that are gone drop out without explicit removal.
     */
    private static final Map<AbstractClientPlayer, Float> LAST_P = new WeakHashMap<>();
    /** Phases at which the eruption and the kindle cue fire. */
    private static final float ERUPT_AT   = 0.60f;
    private static final float KINDLE_AT  = 0.36f;

    private HeadFire() {}

    /**
     * A short pulse around the blast: zero when off, a bell curve peaking at phase 0.68 otherwise.
     */
    static float burst(float phase, boolean on) {
        if (!on) return 0f;
        // Width 0.15 means the pulse is down to exp(-1), about 0.37, at phases 0.53 and 0.83. It
        // peaks after ERUPT_AT, so the burst swells just after the erupt cue.
        float x = (phase - 0.68f) / 0.15f;
        return (float) Math.exp(-x * x);
    }

    /**
     * @param grow   0..1 how much flame length/intensity
     * @param burst  0..1 extra blow-out pulse around the blast
     */
    static void render(AbstractClientPlayer player, PoseStack.Pose last, MultiBufferSource buffers,
                       List<float[]> anchors, float age, float phase, float grow, float burst, boolean on,
                       RiderHeadDrive.Drive d) {
        // Particles and sounds run even when no flames are drawn.
        eruptionParticles(player, phase, on);

        // Below these thresholds nothing would be visible, so skip the buffer and geometry work.
        if (grow <= 0.01f && burst <= 0.01f) return;

        // Tongues flare with intensity above 1 and shrink with compress.
        float presence = 1f + 0.9f * Math.max(0f, d.intensity - 1f);
        // compress is capped at 1, so damping never shortens tongues below 55%.
        float damp = 1f - 0.45f * Math.min(1f, d.compress);
        // Dim shortens the tongues as well.
        float rotorK = 1f - 0.55f * d.dim;
        float tongueK = presence * damp * rotorK;

        boolean shader = ShaderCompat.shaderPackOn();
        boolean lp = LowPerf.on();
        VertexConsumer vc = LateGlow.sorted(buffers, shader
                ? RenderType.entityTranslucentEmissive(ZarathosTex.cur(FlameOnLayer.FLAMES))
                : ModRenderTypes.plasmaGlow(ZarathosTex.cur(FlameOnLayer.FLAMES)));
        int step = (int) Math.floor(age * 0.5f); // flicker steps every two ticks

        // Under low perf only every second anchor is drawn, so anchors at odd indices never get
        // flames.
        for (int e = 0; e < anchors.size(); e += (lp ? 2 : 1)) {
            float[] A = anchors.get(e);
            // A[7] seeds a per-anchor phase offset; adding e * 5 keeps anchors with equal A[7] out
            // of step, e.g. A[7]=0.5 at e=2 gives 48 + 10 = 58.
            int ph = (int) (A[7] * 97) + e * 5;
            // Per-anchor flicker.
            float flicker = 1.0f + 0.22f * Mth.sin(step * 0.9f + ph) + 0.10f * Mth.sin(step * 2.1f + ph * 0.7f);
            // A[8] is the vent code when present; above 2.5 the anchor is an eye jet.
            boolean ventOnly = A.length > 8 && A[8] > 0f;
            float ventCode = A.length > 8 ? A[8] : 0f;
            // Eye jets draw a single sheet scaled by eye glow and skip the tongue and vent length
            // rules entirely.
            if (ventCode > 2.5f) {
                // EYE-JET: a beam out of the eye, driven by eyeGlow and eyeJet.
                float glow = Math.min(1f, d.eyeGlow) * d.eyeJet;
                if (glow > 0.02f) {
                    float el = A[6] * glow * (0.85f + 0.25f * flicker);
                    sheet(vc, last, A[0], A[1], A[2], A[3], A[4], A[5], el, Math.min(el * 0.45f, 0.22f),
                            frame(step, ph), 0, Math.min(1f, 0.6f + 0.5f * glow), shader);
                }
                continue;
            }
            // Vents keep their base length; other anchors are stretched and follow tongueK.
            float len = (ventOnly ? A[6] : A[6] * 1.7f + 0.12f)
                    * flicker
                    * (1f + (ventOnly ? 1.2f : 2.5f) * burst)
                    * Math.min(1f, grow) * (ventOnly ? 1f : tongueK);
            // Width follows length but is capped, so long tongues stay narrow. For example, len
            // 1.0 with no burst gives a width of 0.42.
            float w   = Math.min(len * 0.60f, 0.42f + 0.30f * burst);
            float alpha = 0.9f * Math.min(1f, grow + burst) * (1f - 0.5f * d.dim);
            // JET: vent codes above 1.5 lengthen with mouthJet and get an extra inner sheet.
            if (ventCode > 1.5f && d.mouthJet > 0.01f) {
                len *= 1f + 2.2f * d.mouthJet;
                w = Math.min(len * 0.70f, 0.42f + 0.35f * d.mouthJet);
                alpha = Math.max(alpha, 0.95f);
                sheet(vc, last, A[0], A[1], A[2], A[3], A[4], A[5], len * 0.70f, w * 0.6f,
                        frame(step, ph + 3), 0, alpha, shader);
            }
            sheet(vc, last, A[0], A[1], A[2], A[3], A[4], A[5], len, w,
                    frame(step, ph), 1, alpha, shader);
        }

        // ── Ring of tongues around the head. Thinned under low perf.
        float wrapG = Math.min(1f, grow);
        if (wrapG > 0.02f) {
            int n = lp ? 4 : 7;
            for (int i = 0; i < n; i++) {
                float a = i * Mth.TWO_PI / n + step * 0.02f;
                float flick = 1.0f + 0.25f * Mth.sin(step * 1.1f + i * 2.3f);
                float ox = Mth.sin(a) * 0.30f;
                float oz = Mth.cos(a) * 0.30f;
                // The outward tilt plus a downward unit component is normalized, because sheet()
                // expects a unit direction.
                float nrm = (float) Math.sqrt(ox * ox + 1f + oz * oz);
                float cx = 0.225f;
                float len = (0.55f * flick * wrapG) * (1f + 1.5f * burst) * tongueK;
                sheet(vc, last, Mth.sin(a) * cx, -0.1875f, Mth.cos(a) * cx,
                        ox / nrm, -1f / nrm, oz / nrm, len, len * 0.55f,
                        frame(step, i * 5 + 1), 1, 0.85f * wrapG, shader);
            }
        }

        // ── Spiral of tongues once the intensity passes 1.05.
        float spk = Math.min(1f, Math.max(0f, d.intensity - 1.05f) * 1.6f) * wrapG;
        if (spk > 0.02f) {
            int sn = lp ? 5 : 9;
            for (int i = 0; i < sn; i++) {
                // Each spiral tongue travels from 0 to 1 along the spiral and wraps around. As f
                // rises, its radius shrinks from 4.2/16 to 2.6/16 and it drops from 1/16 to 14/16
                // below the origin.
                float f = ((step * 0.055f) + (float) i / sn) % 1f;
                float sa = i * Mth.TWO_PI / sn * 2f + f * Mth.TWO_PI * 1.2f;
                float rad = (4.2f - 1.6f * f) / 16f;
                float py = -(1f + 13f * f) / 16f;
                float ox = Mth.cos(sa) * 0.55f, oz = -Mth.sin(sa) * 0.55f;
                float nrm = (float) Math.sqrt(ox * ox + 1f + oz * oz);
                float len = (0.50f + 0.35f * Mth.sin(step * 0.9f + i))
                        * (1f - 0.6f * f) * spk * presence * 0.6f;
                sheet(vc, last, Mth.sin(sa) * rad, py, Mth.cos(sa) * rad,
                        ox / nrm, -1f / nrm, oz / nrm, len, len * 0.5f,
                        frame(step, i * 7 + 2), i % 2, 0.85f * spk * (1f - 0.7f * f), shader);
            }
        }

        // ── Blowout: rings of big columns plus a central pillar. Fades with `burst`.
        if (burst > 0.02f) {
            // Scaling by 1.4 lets blowout columns reach full alpha before burst peaks, at about
            // burst 0.71.
            float bk = Math.min(1f, burst * 1.4f);
            int rings = lp ? 1 : 2;
            for (int r = 0; r < rings; r++) {
                int n = lp ? 8 : 14;
                float feet = (r == 0 ? -2.0f : -5.5f) / 16f; // ring height: a wide ring and a narrower one
                for (int i = 0; i < n; i++) {
                    float a = (i + r * 0.5f) * Mth.TWO_PI / n + 0.25f * Mth.sin(i * 1.7f);
                    // Ragged rings: per-column reach wobble.
                    float sp = (r == 0 ? 0.9f : 0.5f) + 0.3f * ((i * 37) % 5) / 4f;
                    float ringx = Mth.sin(a) * sp;
                    float ringz = Mth.cos(a) * sp;
                    float ringy = -1f;
                    float n3 = (float) Math.sqrt(ringx * ringx + ringy * ringy + ringz * ringz);
                    float cx = 0.09375f;
                    float len = (1.05f + 0.35f * Mth.sin(step * 1.3f + i + r)) * burst
                            * (1f + 0.25f * (i % 3));
                    sheet(vc, last, Mth.sin(a) * cx, feet, Mth.cos(a) * cx,
                            ringx / n3, ringy / n3, ringz / n3,
                            len, len * 0.75f,
                            frame(step, i * 3 + r), (i + r) % 2, bk, shader);
                }
            }
            // Central pillar, with a slightly tilted second sheet.
            float plen = 1.9f * burst;
            sheet(vc, last, 0f, 0f, 0f, 0f, -1f, 0f, plen, plen * 0.7f, frame(step, 11), 0, bk, shader);
            sheet(vc, last, 0f, 0f, 0f, 0.2f, -0.98f, 0.1f, plen * 0.8f, plen * 0.9f, frame(step, 5), 0, bk, shader);
        }
    }

    private static int frame(int step, int phase) {
        // Picks one of 8 atlas rows; floorMod keeps it in 0..7 even for negative inputs. For
        // example, step 5 with phase 1 gives 8, which becomes row 0.
        return Math.floorMod(step + phase * 3, 8);
    }

    /**
     * One crossed pair of flame quads from (x,y,z) along unit direction (dx,dy,dz). {@code col} picks the
     * left (0) / right (1) half of the tile, {@code frame} its row. Emissive, always full-bright.
     */
    private static void sheet(VertexConsumer vc, PoseStack.Pose last,
                              float x, float y, float z, float dx, float dy, float dz,
                              float len, float w, int frame, int col, float alpha, boolean shader) {
        // Skip sheets too short or faint to show, which also avoids degenerate quads.
        if (len <= 0.005f || alpha <= 0.01f) return;

        Vector3f dir = new Vector3f(dx, dy, dz);
        // The helper axis switches from Y to X when the direction is nearly vertical, since
        // crossing with an almost parallel axis would give a near-zero vector that cannot be
        // normalized.
        Vector3f right = new Vector3f(dir).cross(Math.abs(dy) > 0.9f ? 1f : 0f, Math.abs(dy) > 0.9f ? 0f : 1f, 0f).normalize();
        Vector3f side  = new Vector3f(dir).cross(right).normalize();

        float u0 = col * 0.5f, u1 = u0 + 0.5f;
        // Rows are eighths of the texture, matching the 8 values frame() can return.
        float v0 = frame / 8f, v1 = (frame + 1) / 8f;

        float tx = x + dx * len, ty = y + dy * len, tz = z + dz * len;
        // Shader packs get white with the strength in alpha; vanilla gets an opaque gray whose
        // brightness carries the strength.
        int col2 = shader ? Mth.clamp((int) (alpha * 230f), 0, 255) << 24 | 0xFFFFFF
                : 0xFF000000 | Mth.clamp((int) (alpha * 255f), 0, 255) * 0x010101;

        org.joml.Matrix4f pose = last.pose();
        // Two quads at right angles make the flame visible from any side. Each is emitted twice
        // with opposite winding so it shows from both faces even with back-face culling.
        for (Vector3f s : new Vector3f[]{ right, side }) {
            float sx = s.x * w * 0.5f, sy = s.y * w * 0.5f, sz = s.z * w * 0.5f;
            vert(vc, last, pose, tx - sx, ty - sy, tz - sz, u0, v0, col2);
            vert(vc, last, pose, tx + sx, ty + sy, tz + sz, u1, v0, col2);
            vert(vc, last, pose, x  + sx, y  + sy, z  + sz, u1, v1, col2);
            vert(vc, last, pose, x  - sx, y  - sy, z  - sz, u0, v1, col2);

            vert(vc, last, pose, tx + sx, ty + sy, tz + sz, u1, v0, col2);
            vert(vc, last, pose, tx - sx, ty - sy, tz - sz, u0, v0, col2);
            vert(vc, last, pose, x  - sx, y  - sy, z  - sz, u0, v1, col2);
            vert(vc, last, pose, x  + sx, y  + sy, z  + sz, u1, v1, col2);
        }
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose last, org.joml.Matrix4f m,
                             float x, float y, float z, float u, float v, int col) {
        vc.addVertex(m, x, y, z)
                .setColor(col).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(last, 0f, -1f, 0f);
    }

    // ── Kindle and erupt cues, fired when the phase crosses each beat ─────────────────────────────────
    private static void eruptionParticles(AbstractClientPlayer player, float phase, boolean on) {
        Float prevRaw = LAST_P.put(player, phase);
        // put runs before the early return so the stored phase stays current even while off;
        // otherwise turning back on would compare against a stale phase and could fire a cue at
        // once. The first call for a player has no previous phase, so it never fires.
        if (!on || prevRaw == null || player.level() == null) return;
        float prev = prevRaw;
        Vec3 head = player.getEyePosition();

        // Kindle crossing: the head takes light.
        if (prev < KINDLE_AT && phase >= KINDLE_AT) {
            player.level().playLocalSound(head.x, head.y, head.z,
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8F, 0.55F, false);
            player.level().playLocalSound(head.x, head.y, head.z,
                    SoundEvents.BLAZE_AMBIENT, SoundSource.PLAYERS, 0.8F, 0.45F, false);
        }
        // Crossing the erupt beat: one blowout.
        if (prev < ERUPT_AT && phase >= ERUPT_AT) erupt(player);
    }

    /** A puff of flame, lava and smoke out of the head, over a five-layer sound stack:
     *  blaze blow, fire-charge ignition, explosion crack, dragon growl and fire bed. */
    public static void erupt(Player player) {
        Vec3 head = player.getEyePosition();
        player.level().playLocalSound(head.x, head.y, head.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS,
                1.5F, 0.45F, false);                                  // blaze blow
        player.level().playLocalSound(head.x, head.y, head.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS,
                1.1F, 0.50F, false);                                  // ignition
        // GENERIC_EXPLODE is a holder here, so the event is unwrapped with value().
        player.level().playLocalSound(head.x, head.y, head.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.45F, 0.75F, false);            // explosion crack
        player.level().playLocalSound(head.x, head.y, head.z, SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.PLAYERS, 0.35F, 1.55F, false);            // growl, pitched up
        player.level().playLocalSound(head.x, head.y, head.z, SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS,
                1.2F, 0.60F, false);                                  // fire bed

        Vec3 center = head.add(0, 0.15, 0);
        RandomSource rnd = player.getRandom();
        // 14 particles under low perf instead of 40. Lava spawns every third and smoke every
        // second iteration, so the counts scale with n.
        int n = LowPerf.on() ? 14 : 40;
        for (int i = 0; i < n; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            double spd = 0.08 + rnd.nextDouble() * 0.16;
            double vx = Math.cos(ang) * spd, vz = Math.sin(ang) * spd;
            double vy = 0.12 + rnd.nextDouble() * 0.22;
            player.level().addParticle(ZarathosPalette.particle(player, ParticleTypes.FLAME), center.x, center.y, center.z, vx, vy, vz);
            // Lava gets zero velocity; its own motion carries it.
            if (i % 3 == 0) player.level().addParticle(ZarathosPalette.particle(player, ParticleTypes.LAVA), center.x, center.y, center.z, 0, 0, 0);
            if (i % 2 == 0) player.level().addParticle(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z, vx * 0.5, vy * 0.6, vz * 0.5);
        }
    }
}
