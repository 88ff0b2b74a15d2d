package com.melmelix.quantum.resize.client;

import java.util.Random;

/**
 * The full-screen scenes of the resize crossing, drawn entirely as coloured quads through a {@link Canvas}.
 *
 * <p>Eight depth scenes play in overlapping windows over the crossing, each flying the viewer through its own
 * field of objects; after the sequence a white fade or the icy tunnel closes it.
 */
public final class CrossingScene {

    /** Screen-quad submission: four (x, y, argb) vertices. */
    public interface Canvas {
        void quad(float x0, float y0, int c0, float x1, float y1, int c1,
                  float x2, float y2, int c2, float x3, float y3, int c3);
    }

    // ---- per-draw state ----
    private final Canvas c;
    private final float w;
    private final float h;
    private final float cx;
    private final float cy;
    /**
     * Half the larger screen side, so a point at x = z lands at the screen edge along the longer
     * axis.
     */
    private final float f;                               // perspective focal: x * f / z
    private float t;                                     // elapsed time

    private CrossingScene(Canvas c, float w, float h) {
        this.c = c; this.w = w; this.h = h;
        this.cx = w * 0.5f; this.cy = h * 0.5f;
        this.f = Math.max(w, h) * 0.5f;
    }

    // ---- dispatcher ----
    /** Draws the crossing at time t: the scene sequence over len, then a fade over tailLen. Kind 2 plays the sequence in reverse. */
    public static void draw(Canvas canvas, int w, int h, int kind, float t, float len, float tailLen) {
        CrossingScene s = new CrossingScene(canvas, w, h);
        s.t = t;
        // Sequence fraction. It holds at 1 once t passes len, and len must be nonzero.
        float u = clamp(t / len, 0f, 1f);
        float tail = Math.max(0f, t - len);
        if (tail > 0f) {
            // after the sequence: kind 2 fades out of white, every other kind fades out through the icy tunnel
            float fade = 1f - clamp(tail / tailLen, 0f, 1f);
            if (kind == 2) { s.fill(al(0xFFFFFFFF, fade * fade)); }
            else s.icyTunnel(fade, tail);
            return;
        }
        // Under kind 2 the scenes run from white back to pollen, and each scene's local time q
        // also runs backward.
        float p = kind == 2 ? 1f - u : u;                                 // kind 2 plays the sequence backwards
        // travelled depth: drives how far the scene objects have moved toward the viewer
        float dist = kind == 2
                ? 6f * (1f - u) + 6f * (1f - u) * (1f - u)                // reversed: depth runs back down
                : 6f * (u + 1.5f * u * u);                                // forward: creeping, then zooming
        // Opaque black base every frame. The weighted scenes blend over it in index order, so
        // later scenes paint over earlier ones during a crossfade.
        s.fill(0xFF000000);
        float[] wt = new float[WINDOWS.length];
        for (int i = 0; i < wt.length; i++) wt[i] = weight(i, p);
        for (int i = 0; i < wt.length; i++) {
            // Scenes with near-zero weight are skipped entirely, which saves the cost of drawing
            // every field.
            if (wt[i] <= 0.002f) continue;
            float q = local(i, p);
            switch (i) {
                case 0 -> s.pollen(wt[i], q, dist);
                case 1 -> s.cells(wt[i], q, dist);
                case 2 -> s.crystal(wt[i], q, dist);
                case 3 -> s.blobs(wt[i], q, dist);
                case 4 -> s.lens(wt[i], q);
                case 5 -> s.atoms(wt[i], q, dist);
                case 6 -> s.turbulence(wt[i], q, dist);
                default -> s.white(wt[i], q);
            }
        }
        if (kind == 2) {        // kind 2 ends in a white flash
            // Only reaches above zero in the last 10% of the sequence (u from 0.9 to 1), and
            // squaring it keeps the flash's start soft.
            float ring = smooth(0.9f, 1f, u);
            if (ring > 0f) s.fill(al(0xFFFFFFFF, ring * ring));
        }
        // entry flash: white fading out over the first 0.22 time units
        float in = 1f - clamp(t / 0.22f, 0f, 1f);
        // This flash is keyed to t, not to u or kind, so it plays at the start of every kind,
        // including the reversed one.
        if (in > 0f) s.fill(al(0xFFFFFFFF, in));
    }

    // ---- depth scene 1: pollen — grains and streaks drifting out of a warm glow ----
    private void pollen(float wt, float q, float dist) {
        float zoom = 0.7f + 1.6f * q;
        // warm gradient backdrop
        grad(al(0xFFE7B05A, wt), al(0xFF5A2F10, wt), al(0xFF2A1406, wt), al(0xFF7A4418, wt));
        // a pale glow toward the upper left
        disc(w * 0.2f, h * 0.34f, h * (0.42f + 0.25f * q), al(0xFFFFF3D6, wt), al(0x00E3A040, wt), 32);
        disc(w * 0.2f, h * 0.34f, h * 0.16f, al(0xFFFFFFFF, wt * 0.9f), al(0x00FFE6B0, wt), 20);
        // pollen streaks: each grain sheared into a trail by the zoom velocity
        Random r = new Random(0x1005L);
        for (int i = 0; i < 160; i++) {
            float ang = r.nextFloat() * TWO_PI;
            float rho = 0.1f + r.nextFloat() * 0.8f;
            float z0 = r.nextFloat();
            // frac wraps each grain's depth as dist grows, so grains recycle from far to near in
            // an endless loop. Here z stays in [0.25, 3.25).
            float z = 0.25f + frac(z0 - dist * 0.35f) * 3.0f;
            float z1 = z + 0.08f + 0.1f * q;                       // the motion streak
            float[] a = proj(Math.cos(ang) * rho, Math.sin(ang) * rho, z, zoom);
            float[] b = proj(Math.cos(ang) * rho, Math.sin(ang) * rho, z1, zoom);
            // Fades a grain in as it emerges from the far end and out before it reaches the near
            // plane, so wrapping never pops. The result is 0 at z = 3.2 and at z = 0.25.
            float near = clamp((3.2f - z) / 2.0f, 0f, 1f) * clamp((z - 0.25f) / 0.25f, 0f, 1f);
            line(a[0], a[1], b[0], b[1], clamp(1.6f / z, 0.8f, 3f),
                    al(0xFFFFE2A8, wt * near * 0.9f), al(0x00FFD090, wt));
        }
        // pollen grains: bristled discs drifting toward the viewer, drawn far to near
        r = new Random(0x1006L);
        float[][] sp = new float[5][];
        for (int i = 0; i < sp.length; i++) {
            float ang = r.nextFloat() * TWO_PI;
            float rho = 0.15f + r.nextFloat() * 0.5f;
            float z = 0.35f + frac(r.nextFloat() - dist * 0.22f) * 2.6f;
            sp[i] = new float[] {(float) Math.cos(ang) * rho, (float) Math.sin(ang) * rho, z,
                    0.10f + r.nextFloat() * 0.12f, r.nextFloat() * TWO_PI, r.nextInt(3)};
        }
        // Sorts by depth, far first (largest z first), so nearer grains paint over farther ones.
        java.util.Arrays.sort(sp, (a, b) -> Float.compare(b[2], a[2]));
        for (float[] s : sp) {
            float near = clamp((3.0f - s[2]) / 1.6f, 0f, 1f) * clamp((s[2] - 0.35f) / 0.2f, 0f, 1f);
            float[] o = proj(s[0], s[1], s[2], zoom);
            // Screen radius follows perspective: world size / z * f * zoom. Element s[5] is stored
            // as a float but used as the integer kind 0..2.
            spore(o[0], o[1], s[3] / s[2] * f * zoom, s[4] + t * (0.4f + s[5] * 0.3f), wt * near, (int) s[5]);
        }
        vignette(al(0xFF1A0A02, wt * 0.8f));    // dark rim
    }

    /** A pollen grain: starburst bristles around a composite disc. */
    private void spore(float x, float y, float r, float rot, float a, int kind) {
        // Invisible or sub-2-pixel grains are skipped, since their 40+ bristles would cost more
        // than they show.
        if (a <= 0.01f || r < 2f) return;
        int n = 40 + 14 * kind;
        for (int i = 0; i < n; i++) {   // bristles
            // The hash jitters each bristle by up to 0.3 of the angular step, so spacing stays
            // nearly even while looking irregular.
            float ang = rot + (i * TWO_PI / n) + 0.3f * hash(i + 90) * (TWO_PI / n);
            float ln = r * (1.3f + 0.8f * hash(i * 7 + kind * 31));
            float wd = Math.max(0.8f, r * 0.035f);
            float ex = x + (float) Math.cos(ang) * ln, ey = y + (float) Math.sin(ang) * ln;
            line(x + (float) Math.cos(ang) * r * 0.4f, y + (float) Math.sin(ang) * r * 0.4f, ex, ey,
                    wd, al(0xFF7A6230, a), al(0xFFF0D8A0, a * 0.95f));
            disc(ex, ey, wd * 1.5f, al(0xFFFFF0C8, a), al(0x00F0C070, a), 6);
        }
        disc(x, y, r, al(0xFF6E6A32, a), al(0xFF2E2210, a), 24);          // grain body
        for (int i = 0; i < 12; i++) {                                    // surface texture
            float ang = hash(i + 300) * TWO_PI;
            float rho = r * (0.2f + 0.6f * hash(i + 320));
            float kr = r * (0.14f + 0.12f * hash(i + 340));
            disc(x + (float) Math.cos(ang) * rho, y + (float) Math.sin(ang) * rho, kr,
                    al(0xFF9C9448, a * 0.8f), al(0x006E6A32, a), 8);
        }
        disc(x - r * 0.3f, y - r * 0.3f, r * 0.5f, al(0xFFD8C878, a * 0.6f), al(0x008C6B34, a), 16);
    }

    // ---- depth scene 2: cells — drifting toward an opening nucleus ----
    private void cells(float wt, float q, float dist) {
        float zoom = 0.8f + 1.2f * q;
        grad(al(0xFF1C0C08, wt), al(0xFF0A0404, wt), al(0xFF060203, wt), al(0xFF140806, wt));
        float open = 0.07f + 0.85f * q * q;         // the nucleus yawning open as you approach it
        float cxo = cx + (float) Math.sin(t * 0.9f) * w * 0.04f;
        float cyo = cy + (float) Math.cos(t * 0.7f) * h * 0.04f;
        // glow behind the nucleus
        disc(cxo, cyo, h * (open + 0.35f), al(0xFF2FA8A2, wt * 0.55f), al(0x00123838, wt), 28);
        // cells: lumpy thick-walled bodies whooshing past, each feeling the pull of the nucleus
        Random r = new Random(0x1069L);
        float[][] cs = new float[46][];
        for (int i = 0; i < cs.length; i++) {
            float ang = r.nextFloat() * TWO_PI;
            float rho = 0.5f + r.nextFloat() * 0.7f;
            float z = 0.3f + frac(r.nextFloat() - dist * 0.26f) * 2.6f;
            cs[i] = new float[] {(float) Math.cos(ang) * rho, (float) Math.sin(ang) * rho, z,
                    0.18f + r.nextFloat() * 0.24f, r.nextFloat(), r.nextFloat() * TWO_PI};
        }
        java.util.Arrays.sort(cs, (a, b) -> Float.compare(b[2], a[2]));
        for (float[] s : cs) {
            float near = clamp((2.9f - s[2]) / 1.4f, 0f, 1f) * clamp((s[2] - 0.3f) / 0.25f, 0f, 1f);
            float[] o = proj(s[0], s[1], s[2], zoom);
            float rr = s[3] / s[2] * f * zoom;
            // each cell's wall tint and outline phase come from its own random values
            int body = mix(0xFF6B3A24, 0xFF8C4A2E, s[4]);
            lump(o[0], o[1], rr, s[5], 0xFF140806, body, wt * near);
            // Passes a transparent body with an opaque dark rim, which draws a second, slightly
            // larger outline under nothing but its edge.
            lump(o[0], o[1], rr * 1.08f, s[5], 0x00000000, 0xFF050202, wt * near * 0.8f);   // rim definition
            // light spot toward the nucleus, shadow spot away from it
            float dx = cxo - o[0], dy = cyo - o[1], dl = (float) Math.sqrt(dx * dx + dy * dy) + 1e-3f;
            disc(o[0] + dx / dl * rr * 0.6f, o[1] + dy / dl * rr * 0.6f, rr * 0.55f,
                    al(0xFF5FD9CC, wt * near * 0.5f), al(0x002A7A74, wt), 14);
            disc(o[0] - dx / dl * rr * 0.35f, o[1] - dy / dl * rr * 0.35f, rr * 0.55f,
                    al(0xFF8A4A2C, wt * near * 0.45f), al(0x00301008, wt), 12);
        }
        // the nucleus: layered glow, widening as the scene runs
        disc(cxo, cyo, h * open * 1.6f, al(0xFF4FD6CF, wt * 0.7f), al(0x001E6A68, wt), 36);
        disc(cxo, cyo, h * open, al(0xFFEFFFFC, wt), al(0x0070E8E0, wt), 36);
        disc(cxo, cyo, h * open * 0.55f, al(0xFFFFFFFF, wt), al(0x00D8FFFB, wt), 24);
        // specks swirling around the nucleus
        r = new Random(0x106AL);
        for (int i = 0; i < 90; i++) {
            float ang = r.nextFloat() * TWO_PI + t * (0.6f + r.nextFloat());
            float rho = 0.1f + r.nextFloat() * 0.6f;
            float z = 0.5f + frac(r.nextFloat() - dist * 0.3f) * 2.0f;
            float[] o = proj(Math.cos(ang) * rho, Math.sin(ang) * rho, z, zoom);
            float near = clamp((2.5f - z) / 1.2f, 0f, 1f);
            float rr = clamp(2.2f / z, 1f, 5f);
            // Offsets the specks by the nucleus's wobble so they swirl around the moving nucleus
            // rather than the screen centre.
            disc(o[0] + (cxo - cx), o[1] + (cyo - cy), rr, al(0xFFC8FFF8, wt * near), al(0x0040D0C8, wt), 8);
        }
        // the plunge: a burst into a warm glow at the end of the scene
        float burst = smooth(0.82f, 1f, q);
        if (burst > 0f) {
            disc(cxo, cyo, h * (0.3f + 1.6f * burst), al(0xFFFFF6D0, wt * burst), al(0x00FFD060, wt), 32);
            fill(al(0xFFFFF0C0, wt * burst * burst * 0.9f));
        }
        vignette(al(0xFF000000, wt * 0.6f));
    }

    /** A wobbly outline filled as a fan, shading from the body colour at the centre to the rim colour. */
    private void lump(float x, float y, float r, float rot, int body, int rim, float a) {
        if (a <= 0.01f || r < 2f) return;
        int n = 30;
        int ci = al(body, a), co = al(rim, a);
        // All four start at 0 and are set on i = 0 before the first quad uses them.
        float px0 = 0, py0 = 0, pxs = 0, pys = 0;
        // Loops to n inclusive, so the last segment returns to angle 2π. The closing quad below
        // then repeats the edge from the final point back to the first, which the outline already
        // reached.
        for (int i = 0; i <= n; i++) {
            float ang = i * TWO_PI / n;
            float rr = r * (0.85f + 0.18f * (float) Math.sin(ang * 4 + rot) + 0.07f * (float) Math.sin(ang * 7 + rot * 2));
            float px = x + (float) Math.cos(ang) * rr, py = y + (float) Math.sin(ang) * rr;
            // The first point only seeds the outline, because a fan wedge needs two rim points.
            if (i == 0) { pxs = px; pys = py; }
            else c.quad(x, y, ci, px0, py0, co, px, py, co, x, y, ci);
            px0 = px; py0 = py;
        }
        // Closes the fan back to the first rim point.
        c.quad(x, y, ci, px0, py0, co, pxs, pys, co, x, y, ci);
    }

    // ---- depth scene 3: crystal — a quartz cavern, glittering and slow (parallax reads depth) ----
    private void crystal(float wt, float q, float dist) {
        float zoom = 0.6f + 2.2f * q;
        grad(al(0xFF06202E, wt), al(0xFF020C14, wt), al(0xFF082A36, wt), al(0xFF10485A, wt));
        // a glow somewhere back behind the shards, like a lamp in the cavern
        disc(cx + w * 0.1f, cy + h * 0.1f, h * 0.6f, al(0xFF156878, wt * 0.6f), al(0x00083038, wt), 28);
        // crystal shards: hexagonal shards in the depths, slowly spinning and growing as you approach
        Random r = new Random(0x10CDL);
        float[][] sh = new float[14][];
        for (int i = 0; i < sh.length; i++) {
            float ang = r.nextFloat() * TWO_PI;
            float rho = 0.2f + r.nextFloat() * 0.7f;
            float z = 0.4f + frac(r.nextFloat() - dist * 0.30f) * 2.4f;
            sh[i] = new float[] {(float) Math.cos(ang) * rho, (float) Math.sin(ang) * rho, z,
                    0.08f + r.nextFloat() * 0.14f, r.nextFloat() * TWO_PI};
        }
        java.util.Arrays.sort(sh, (a, b) -> Float.compare(b[2], a[2]));
        for (float[] s : sh) {
            float near = clamp((2.8f - s[2]) / 1.4f, 0f, 1f) * clamp((s[2] - 0.4f) / 0.25f, 0f, 1f);
            float[] o = proj(s[0], s[1], s[2], zoom);
            float rr = s[3] / s[2] * f * zoom;
            shard(o[0], o[1], rr, s[4] + t * 0.5f, wt * near);
        }
        // surface sparkles: bright grit in the near field that flies apart as you descend
        r = new Random(0x10CEL);
        for (int i = 0; i < 260; i++) {
            float ang = r.nextFloat() * TWO_PI;
            // The product of two uniform values biases grit toward the centre.
            float rho = r.nextFloat() * r.nextFloat() * 0.6f;
            float gx = (float) Math.cos(ang) * rho * 1.3f, gy = (float) Math.sin(ang) * rho + 0.2f;
            // Only 0.3 of the frac range is seeded here, so the grit starts out clustered in depth
            // within [0.8, 2.1).
            float z = 0.8f + frac(r.nextFloat() * 0.3f - dist * 0.28f) * 1.3f;
            float near = clamp((2.1f - z) / 0.8f, 0f, 1f) * clamp((z - 0.8f) / 0.2f, 0f, 1f);
            float[] o = proj(gx, gy, z, zoom);
            float rr = (0.025f + r.nextFloat() * 0.03f) / z * f * zoom;
            int tint = mix(0xFFF4FCFF, 0xFFA8E0EC, r.nextFloat());
            disc(o[0], o[1], rr, al(tint, wt * near), al(0xFF3A8EA0, wt * near * 0.9f), 12);
            disc(o[0] - rr * 0.3f, o[1] - rr * 0.3f, rr * 0.45f, al(0xFFFFFFFF, wt * near), al(0xFFFFFFFF, 0), 8);
        }
        // twinkling cross sparkles
        r = new Random(0x10CFL);
        for (int i = 0; i < 40; i++) {
            float ang = r.nextFloat() * TWO_PI;
            float rho = 0.1f + r.nextFloat() * 0.9f;
            float z = 0.5f + frac(r.nextFloat() - dist * 0.32f) * 2.0f;
            float[] o = proj(Math.cos(ang) * rho, Math.sin(ang) * rho, z, zoom);
            float near = clamp((2.5f - z) / 1.2f, 0f, 1f);
            float tw = 0.5f + 0.5f * (float) Math.sin(t * 9 + i);
            float rr = clamp(3.5f / z, 1.5f, 9f) * (0.6f + 0.4f * tw);
            sparkle(o[0], o[1], rr, al(0xFFAFFFFF, wt * near), al(0xFFFFFFFF, wt * near));
        }
        vignette(al(0xFF03101A, wt * 0.7f));
    }

    /** A quartz shard: an irregular hexagon, squashed vertically, with bright edges. */
    private void shard(float x, float y, float r, float rot, float a) {
        if (a <= 0.01f || r < 2f) return;
        float k = 0.75f;                 // vertical squash
        float[] px = new float[6], py = new float[6];
        for (int i = 0; i < 6; i++) {
            float ang = rot + i * TWO_PI / 6f;
            float rr = r * (0.7f + 0.5f * hash(i * 13 + 5));
            px[i] = x + (float) Math.cos(ang) * rr;
            py[i] = y + (float) Math.sin(ang) * rr * k;
        }
        int in = al(0xFF9FEFF8, a), ed = al(0xFF1F6E80, a);
        for (int i = 0; i < 6; i++) {
            int j = (i + 1) % 6;
            c.quad(x, y, in, px[i], py[i], ed, px[j], py[j], ed, x, y, in);
            // the bright outer edge of each facet
            line(px[i], py[i], px[j], py[j], Math.max(1f, r * 0.06f), al(0xFFE6FFFF, a), al(0xFFE6FFFF, a * 0.7f));
        }
    }

    /** A 4-point glowing sparkle. */
    private void sparkle(float x, float y, float r, int c0, int c1) {
        line(x - r, y, x + r, y, Math.max(1f, r * 0.22f), c0, c0);
        line(x, y - r, x, y + r, Math.max(1f, r * 0.22f), c0, c0);
        // al(c0, 0) keeps c0's RGB with zero alpha, so the glow fades to clear without shifting
        // tint.
        disc(x, y, r * 0.5f, c1, al(c0, 0), 8);
    }

    // ---- depth scene 4: blobs — a sticky gelatinous limbo ----
    private void blobs(float wt, float q, float dist) {
        float zoom = 0.7f + 2.0f * q;
        grad(al(0xFF3A4A34, wt), al(0xFF1A2A2A, wt), al(0xFF0E1C1E, wt), al(0xFF2C3C2E, wt));
        Random r = new Random(0x1131L);
        float[][] bs = new float[30][];
        for (int i = 0; i < bs.length; i++) {
            float ang = r.nextFloat() * TWO_PI;
            float rho = 0.15f + r.nextFloat() * 0.8f;
            float z = 0.45f + frac(r.nextFloat() - dist * 0.25f) * 2.4f;
            bs[i] = new float[] {(float) Math.cos(ang) * rho, (float) Math.sin(ang) * rho, z,
                    0.14f + r.nextFloat() * 0.22f, r.nextFloat(), r.nextFloat() * TWO_PI};
        }
        java.util.Arrays.sort(bs, (a, b) -> Float.compare(b[2], a[2]));
        for (float[] s : bs) {
            float near = clamp((2.85f - s[2]) / 1.3f, 0f, 1f) * clamp((s[2] - 0.45f) / 0.3f, 0f, 1f);
            float[] o = proj(s[0], s[1], s[2], zoom);
            float rr = s[3] / s[2] * f * zoom;
            int col = mix(0xFF8E9C7E, 0xFFB7C4B0, s[4]);    // gelatin tints
            blob(o[0], o[1], rr, s[5], col, wt * near);
        }
        // ---- the shatter: spikes exploding outward from the centre ----
        float burst = smooth(0.78f, 1f, q);
        if (burst > 0f) {
            Random b = new Random(0x1132L);
            for (int i = 0; i < 70; i++) {                  // radial spikes
                float ang = b.nextFloat() * TWO_PI, r0 = (0.02f + b.nextFloat() * 0.25f) * burst * h;
                float r1 = r0 + (0.2f + b.nextFloat() * 0.6f) * burst * h;
                line(cx + (float) Math.cos(ang) * r0, cy + (float) Math.sin(ang) * r0,
                        cx + (float) Math.cos(ang) * r1, cy + (float) Math.sin(ang) * r1,
                        1 + 3 * burst, al(0xFFFFFFFF, wt * burst), al(0x00E8F0F0, wt));
            }
            disc(cx, cy, h * (0.2f + 1.2f * burst), al(0xFFFFFFFF, wt * burst), al(0x00DDE6E6, wt), 32);
            fill(al(0xFFF4F6F4, wt * burst * burst * 0.85f));
        }
        vignette(al(0xFF061010, wt * 0.6f));    // dark rim
    }

    /** A gel blob: body fan + dark nucleus spots + a specular glint. */
    private void blob(float x, float y, float r, float rot, int body, float a) {
        if (a <= 0.01f || r < 2f) return;
        int n = 26;
        int ci = al(lighten(body, 0.25f), a), co = al(0xFF3C4A38, a);
        float[] px = new float[n], py = new float[n];
        for (int i = 0; i < n; i++) {
            float ang = i * TWO_PI / n;
            float rr = r * (0.88f + 0.14f * (float) Math.sin(ang * 5 + rot) + 0.06f * (float) Math.sin(ang * 9));
            px[i] = x + (float) Math.cos(ang) * rr;
            py[i] = y + (float) Math.sin(ang) * rr;
        }
        for (int i = 0; i < n; i++) {   // inner bright -> darker membrane (radial)
            int j = (i + 1) % n;
            // The fan apex is shifted up-left by 0.2r, which puts the bright centre off-centre as
            // if lit from that side.
            c.quad(x - r * 0.2f, y - r * 0.2f, ci, px[i], py[i], co, px[j], py[j], co, x - r * 0.2f, y - r * 0.2f, ci);
        }
        // nuclei: the blob's round identity spots
        int nd = 9;
        for (int i = 0; i < nd; i++) {
            float ang = rot + i * TWO_PI / nd + hash(i) * 0.5f, rho = r * (0.25f + 0.45f * hash(i + 20));
            float dx = x + (float) Math.cos(ang) * rho, dy = y + (float) Math.sin(ang) * rho;
            float dr = r * (0.12f + 0.1f * hash(i + 40));
            disc(dx, dy, dr, al(0xFF566450, a * 0.9f), al(0x00566450, a), 10);     // dark spot fading out
            disc(dx + dr * 0.35f, dy + dr * 0.35f, dr * 0.5f, al(0xFFE8F0E4, a * 0.7f), al(0x00E8F0E4, a), 8);
        }
        disc(x - r * 0.35f, y - r * 0.4f, r * 0.35f, al(0xFFFFFFFF, a * 0.55f), al(0x00FFFFFF, a), 12);
    }

    // ---- depth scene 5: lens — slabs and hexagonal lenses in front of a warm glow ----
    private void lens(float wt, float q) {
        float zoom = 0.9f + 0.5f * q;
        // warm dark gradient backdrop
        float sx = cx + (q - 0.5f) * w * 0.25f, sy = cy + (0.5f - q) * h * 0.15f;   // approach angle drift
        grad(al(0xFF9A6630, wt), al(0xFF3A1E0A, wt), al(0xFF1E0E04, wt), al(0xFF6A3C16, wt));
        // the light source: a large warm glow behind, upper left
        disc(sx - w * 0.25f, sy - h * 0.3f, h * 0.8f, al(0xFFFFD898, wt * 0.85f), al(0x00B07A3A, wt), 28);
        // three tilted slabs, then two hexagonal lenses on top
        float r = h * 0.42f * zoom;
        plate(sx - r * 1.5f, sy + r * 0.6f, r * 1.2f, r * 0.5f, 0.4f, al(0xFF8A5A2A, wt), al(0xFF2E160A, wt));
        plate(sx + r * 1.2f, sy - r * 0.9f, r * 1.3f, r * 0.45f, -0.5f, al(0xFFA06A34, wt), al(0xFF3A2010, wt));
        plate(sx + r * 0.9f, sy + r * 0.9f, r * 1.1f, r * 0.4f, 0.2f, al(0xFF6A4420, wt), al(0xFF1E0E04, wt));
        hexLens(sx, sy, r, wt);
        hexLens(sx + r * 2.6f, sy + r * 0.25f, r * 0.9f, wt * 0.8f);
        // scattered glints
        Random g = new Random(0x1195L);
        for (int i = 0; i < 14; i++) {
            float gx = sx + (g.nextFloat() - 0.5f) * w * 1.1f, gy = sy + (g.nextFloat() - 0.5f) * h * 1.1f;
            float gr = 2f + g.nextFloat() * 6f;
            disc(gx, gy, gr, al(0xFFFFFFFF, wt * 0.9f), al(0x00FFF0D0, wt), 8);
        }
        fill(al(0xFFFFE0B0, wt * 0.08f));       // faint warm wash
    }

    /** A rotated rectangle, shaded from its lit long edge to its dark long edge. */
    private void plate(float x, float y, float rw, float rh, float rot, int lit, int dark) {
        float ca = (float) Math.cos(rot), sa = (float) Math.sin(rot);
        float ax = rw * ca, ay = rw * sa;          // half-length axis
        float bx = -rh * sa, by = rh * ca;         // half-thickness axis
        c.quad(x - ax - bx, y - ay - by, lit, x + ax - bx, y + ay - by, lit,
               x + ax + bx, y + ay + by, dark, x - ax + bx, y - ay + by, dark);
    }

    /** A hexagonal lens: a shaded hexagon with inner highlights and a glowing double-stroked rim. */
    private void hexLens(float x, float y, float r, float a) {
        float[] px = new float[6], py = new float[6];
        for (int i = 0; i < 6; i++) {
            float ang = i * TWO_PI / 6f + 0.3f;
            // i = 0 and i = 3 are opposite vertices, so the hexagon stays symmetric.
            float rr = r * ((i % 3 == 0) ? 1.0f : 0.92f);   // two opposite vertices stick out slightly
            px[i] = x + (float) Math.cos(ang) * rr * 1.25f;     // stretched horizontally
            py[i] = y + (float) Math.sin(ang) * rr;
        }
        int in = al(0xFF3A1C0C, a), ed = al(0xFF1A0A04, a);
        for (int i = 0; i < 6; i++) {          // fan from the centre colour to the edge colour
            int j = (i + 1) % 6;
            c.quad(x, y, in, px[i], py[i], ed, px[j], py[j], ed, x, y, in);
        }
        // inner glows and glints
        disc(x - r * 0.3f, y - r * 0.2f, r * 0.7f, al(0xFF8A4A22, a * 0.7f), al(0x003A1C0C, a), 16);
        disc(x + r * 0.35f, y + r * 0.3f, r * 0.45f, al(0xFFB06A30, a * 0.5f), al(0x003A1C0C, a), 12);
        disc(x - r * 0.45f, y - r * 0.45f, r * 0.16f, al(0xFFFFF4E0, a), al(0x00FFE0B0, a), 10);
        disc(x + r * 0.5f, y - r * 0.1f, r * 0.08f, al(0xFF7FE8E0, a * 0.8f), al(0x007FE8E0, a), 8);
        // rim: a wide faint stroke under a narrow bright one
        for (int i = 0; i < 6; i++) {
            int j = (i + 1) % 6;
            line(px[i], py[i], px[j], py[j], Math.max(3f, r * 0.16f), al(0xFFFFE8C0, a * 0.35f), al(0xFFD9A058, a * 0.35f));
            line(px[i], py[i], px[j], py[j], Math.max(1.5f, r * 0.06f), al(0xFFFFF0D0, a), al(0xFFE8B870, a));
        }
    }

    // ---- depth scene 6: atoms — a lab of tiny particles ----
    private void atoms(float wt, float q, float dist) {
        float zoom = 0.6f + 1.8f * q;
        grad(al(0xFF1A1E48, wt), al(0xFF0C1030, wt), al(0xFF141A40, wt), al(0xFF2A2C5C, wt));
        // soft coloured patches drifting slowly behind
        Random r = new Random(0x11F9L);
        for (int i = 0; i < 10; i++) {
            float nx = w * r.nextFloat(), ny = h * r.nextFloat(), nr = h * (0.2f + r.nextFloat() * 0.35f);
            int col = r.nextBoolean() ? 0xFF4A4C8E : 0xFF5A3A78;
            // col & 0xFFFFFF is col with zero alpha, the clear rim of the patch.
            disc(nx + (float) Math.sin(t + i) * w * 0.03f, ny, nr, al(col, wt * 0.55f), al(col & 0xFFFFFF, wt), 20);
        }
        // darker patches
        for (int i = 0; i < 4; i++) {
            float nx = w * r.nextFloat(), ny = h * r.nextFloat(), nr = h * (0.25f + r.nextFloat() * 0.3f);
            disc(nx, ny, nr, al(0xFF06081C, wt * 0.6f), al(0x0006081C, wt), 18);
        }
        // small particles: thin rings with a highlight
        r = new Random(0x11FAL);
        for (int i = 0; i < 70; i++) {
            float ang = r.nextFloat() * TWO_PI;
            float rho = 0.1f + r.nextFloat() * 0.8f;
            float z = 0.4f + frac(r.nextFloat() - dist * 0.30f) * 2.4f;
            float[] o = proj(Math.cos(ang) * rho, Math.sin(ang) * rho, z, zoom);
            float near = clamp((2.8f - z) / 1.2f, 0f, 1f) * clamp((z - 0.4f) / 0.2f, 0f, 1f);
            float rr = (0.012f + r.nextFloat() * 0.02f) / z * f * zoom;
            ring(o[0], o[1], rr, rr, 0, Math.max(1, rr * 0.25f), al(0xFFDCEBFF, wt * near * 0.9f), 10);
            disc(o[0] - rr * 0.3f, o[1] - rr * 0.3f, rr * 0.3f, al(0xFFFFFFFF, wt * near), al(0xFFFFFFFF, 0), 6);
        }
        // atoms: a nucleus with three electron orbits, trailing a bond line into depth
        r = new Random(0x11FBL);
        float[][] as = new float[11][];
        for (int i = 0; i < as.length; i++) {
            float ang = r.nextFloat() * TWO_PI;
            float rho = 0.05f + r.nextFloat() * 0.6f;
            float z = 0.35f + frac(r.nextFloat() - dist * 0.26f) * 2.6f;
            as[i] = new float[] {(float) Math.cos(ang) * rho, (float) Math.sin(ang) * rho, z,
                    0.07f + r.nextFloat() * 0.1f, r.nextFloat() * TWO_PI, 1f + r.nextFloat()};
        }
        java.util.Arrays.sort(as, (a, b) -> Float.compare(b[2], a[2]));
        for (float[] s : as) {
            float near = clamp((2.95f - s[2]) / 1.3f, 0f, 1f) * clamp((s[2] - 0.35f) / 0.2f, 0f, 1f);
            float[] o = proj(s[0], s[1], s[2], zoom);
            // Pushing the end 0.35 deeper projects it toward the screen centre, so the bond points
            // into the distance.
            float[] o2 = proj(s[0], s[1], s[2] + 0.35f, zoom);   // the bond: arm pointing away in depth
            float rr = s[3] / s[2] * f * zoom;
            line(o[0], o[1], o2[0], o2[1], Math.max(1, rr * 0.3f), al(0xFF8FD8FF, wt * near * 0.5f), al(0x004FA8FF, wt));
            atom(o[0], o[1], rr, s[4] + t * s[5], wt * near);
        }
        vignette(al(0xFF04061A, wt * 0.6f));
    }

    /** One atom: a glow, three tilted orbits each with an electron dot, and a bright nucleus. */
    private void atom(float x, float y, float r, float spin, float a) {
        if (a <= 0.01f || r < 1.5f) return;
        disc(x, y, r * 1.5f, al(0xFF5FC8FF, a * 0.5f), al(0x002F78C8, a), 18);     // glow
        for (int k = 0; k < 3; k++) {
            float rot = spin + k * TWO_PI / 3f;
            ring(x, y, r, r * 0.38f, rot, Math.max(1f, r * 0.1f), al(0xFFE8F8FF, a), 28);
            // Electrons orbit three times as fast as their orbit spins, with each orbit's electron
            // phase-shifted by 2.1 radians.
            float ea = spin * 3 + k * 2.1f;                          // electron's progress around its ellipse
            float ex = (float) Math.cos(ea) * r, ey = (float) Math.sin(ea) * r * 0.38f;
            float ca = (float) Math.cos(rot), sa = (float) Math.sin(rot);
            disc(x + ex * ca - ey * sa, y + ex * sa + ey * ca, Math.max(1.5f, r * 0.14f),
                    al(0xFFFFFFFF, a), al(0x00AFE8FF, a), 8);
        }
        disc(x, y, r * 0.3f, al(0xFFFFFFFF, a), al(0x00C8ECFF, a), 12);   // nucleus
    }

    // ---- depth scene 7: turbulence — dark and light clouds roiling past ----
    private void turbulence(float wt, float q, float dist) {
        float zoom = 0.7f + 1.5f * q;
        grad(al(0xFF164A6C, wt), al(0xFF0C2C46, wt), al(0xFF2E6A88, wt), al(0xFF4A86A2, wt));
        Random r = new Random(0x125DL);
        float[][] cl = new float[44][];
        for (int i = 0; i < cl.length; i++) {
            float ang = r.nextFloat() * TWO_PI;
            float rho = 0.1f + r.nextFloat() * 0.8f;
            float z = 0.4f + frac(r.nextFloat() - dist * 0.30f) * 2.2f;
            cl[i] = new float[] {(float) Math.cos(ang) * rho, (float) Math.sin(ang) * rho, z,
                    0.25f + r.nextFloat() * 0.4f, r.nextFloat(), r.nextFloat()};
        }
        java.util.Arrays.sort(cl, (a, b) -> Float.compare(b[2], a[2]));
        for (float[] s : cl) {
            float near = clamp((2.6f - s[2]) / 1.2f, 0f, 1f) * clamp((s[2] - 0.4f) / 0.2f, 0f, 1f);
            float wob = (float) Math.sin(t * 2 + s[4] * 9) * 0.06f;   // roiling: laterally offset per lump
            float[] o = proj(s[0] + wob, s[1] - wob, s[2], zoom);
            float rr = s[3] / s[2] * f * zoom;
            boolean dark = s[5] < 0.5f;
            int col = dark ? mix(0xFF0A2238, 0xFF1A4060, s[4]) : mix(0xFFFFFFFF, 0xFFD8EEF8, s[4]);
            // cloud puff fading toward its rim; light puffs get a highlight and a shadow, dark ones a faint sheen
            lump(o[0], o[1], rr, s[4] * 6 + t * 0.8f, al(col, wt * near * (dark ? 1f : 0.8f)),
                    al(col, wt * near * (dark ? 0.7f : 0.15f)), 1f);   // membrane: own colour, alpha only
            if (!dark) {
                disc(o[0] - rr * 0.3f, o[1] - rr * 0.35f, rr * 0.5f, al(0xFFFFFFFF, wt * near * 0.9f), al(0xFFFFFFFF, 0), 12);
                disc(o[0] + rr * 0.35f, o[1] + rr * 0.45f, rr * 0.5f, al(0xFF4A7A9C, wt * near * 0.6f), al(0xFF4A7A9C, 0), 12);
            } else disc(o[0] - rr * 0.25f, o[1] - rr * 0.3f, rr * 0.4f, al(0xFF3A6A8C, wt * near * 0.5f), al(0xFF3A6A8C, 0), 10);
        }
        // streaks rushing past
        r = new Random(0x125EL);
        for (int i = 0; i < 60; i++) {
            float ang = r.nextFloat() * TWO_PI;
            float rho = 0.2f + r.nextFloat() * 0.7f;
            float z = 0.3f + frac(r.nextFloat() - dist * 0.5f) * 2.0f;
            float[] a = proj(Math.cos(ang) * rho, Math.sin(ang) * rho, z, zoom);
            float[] b = proj(Math.cos(ang) * rho, Math.sin(ang) * rho, z + 0.3f, zoom);
            float near = clamp((2.3f - z) / 1.0f, 0f, 1f);
            line(a[0], a[1], b[0], b[1], 1.2f, al(0xFFFFFFFF, wt * near * 0.5f), al(0x00FFFFFF, wt));
        }
        // A pale wash that grows over the last 40% of the scene, easing it into the white scene.
        fill(al(0xFFEAF6FF, wt * smooth(0.6f, 1f, q) * 0.5f));
    }

    // ---- depth scene 8: white — a field of intense white light ----
    private void white(float wt, float q) {
        fill(al(0xFFFBF7EA, wt));
        // The tinted glows fade out as q reaches 1, leaving the plain white field.
        disc(cx + w * 0.2f, cy, h * 0.7f, al(0xFFBFE8E0, wt * 0.5f * (1 - q)), al(0x00BFE8E0, wt), 24);
        disc(cx - w * 0.3f, cy - h * 0.3f, h * 0.5f, al(0xFFC8EAF8, wt * 0.4f * (1 - q)), al(0x00C8EAF8, wt), 20);
    }

    // ---- after the sequence: the icy tunnel (streaks + rings), fading out ----
    private void icyTunnel(float fade, float tail) {
        // dark teal fill
        fill(al(0xFF123A44, fade * 0.7f));
        // sparkles streaming inward (flattened streaks — cheap motion)
        Random r = new Random(0x12C1L);
        // Tunnel travel speed: 7 depth units per time unit of tail.
        float d = tail * 7f;                // distance travelled down the tunnel
        for (int i = 0; i < 90; i++) {
            float ang = r.nextFloat() * TWO_PI;
            float rho = 0.25f + r.nextFloat() * 0.5f;
            float z = 0.2f + frac(r.nextFloat() - d * 0.5f) * 2.2f;
            float[] a = proj(Math.cos(ang) * rho, Math.sin(ang) * rho, z, 1f);
            float[] b = proj(Math.cos(ang) * rho, Math.sin(ang) * rho, z + 0.45f, 1f);
            float near = clamp((2.4f - z) / 1.0f, 0f, 1f);
            line(a[0], a[1], b[0], b[1], clamp(2.5f / z, 1f, 6f),
                    al(0xFFE6FFFC, fade * near * 0.9f), al(0x0090E0E0, fade));
        }
        // the wormhole: concentric ice rings whooshing toward/from the centre
        for (int i = 0; i < 6; i++) {
            // Rings are spaced evenly in phase (i/6) so exactly six remain on screen at all times
            // as they wrap.
            float z = 0.3f + frac(i / 6f - d * 0.25f) * 2.0f;
            float rr = 0.75f / z * f;
            float near = clamp((2.3f - z) / 1.0f, 0f, 1f);
            ring(cx, cy, rr, rr * 0.9f, t * 0.3f + i, Math.max(1f, 6f / z),
                    al(0xFFBFF4F0, fade * near * 0.5f), 14);
        }
        // the center brightens (a soft bloom)
        disc(cx, cy, h * 0.5f, al(0xFFFFFFFF, fade), al(0x00DDF8F8, fade), 28);
        // With fade near 1 this nearly whites out the screen, so the tunnel opens out of white and
        // shows more of itself as fade drops.
        fill(al(0xFFFFFFFF, fade * fade * 0.9f));
    }

    // ---- perspective helpers ----
    private float[] proj(double x, double y, float z, float zoom) {
        // Pinhole projection about the screen centre. A point at x = 0.5, z = 0.5 with zoom 1
        // lands one focal length (f) right of cx. z must stay positive; every caller keeps a
        // minimum depth of 0.2 or more.
        return new float[] {cx + (float) x / z * f * zoom, cy + (float) y / z * f * zoom};
    }

    // ---- primitives over the host quad: 4 verts (x,y,argb) ----
    private void fill(int col) {
        // A fully transparent colour draws nothing, so the quad is skipped; the scene weights are
        // zero outside their windows and this keeps those fills free.
        if (col >>> 24 == 0) return;
        c.quad(0, 0, col, w, 0, col, w, h, col, 0, h, col);
    }

    /** Gradient rect: the four corners' own colours interpolate. */
    private void grad(int tl, int tr, int br, int bl) {
        c.quad(0, 0, tl, w, 0, tr, w, h, br, 0, h, bl);
    }

    /** Edge vignette: four quads fading from col at the screen border to clear inward. */
    private void vignette(int col) {
        int clear = col & 0x00FFFFFF;
        // Band depth is 30% of the shorter side on all four edges, so the bands overlap in the
        // corners and darken them more.
        float e = Math.min(w, h) * 0.30f;
        c.quad(0, 0, col, w, 0, col, w, e, clear, 0, e, clear);                 // top
        c.quad(0, h - e, clear, w, h - e, clear, w, h, col, 0, h, col);         // bottom
        c.quad(0, 0, col, e, 0, clear, e, h, clear, 0, h, col);                 // left
        c.quad(w - e, 0, clear, w, 0, col, w, h, col, w - e, h, clear);         // right
    }

    /** Triangle-fan disc with a radial colour gradient (centre, rim). */
    private void disc(float x, float y, float r, int inner, int outer, int n) {
        // Skips the fan only when both centre and rim are transparent; a clear centre with a
        // visible rim still has to draw. Discs under half a pixel are dropped too.
        if ((inner >>> 24) == 0 && (outer >>> 24) == 0 || r < 0.5f) return;
        // Culls against the disc's bounding square, so a disc that only overlaps a corner of the
        // screen still draws.
        if (x + r < 0 || x - r > w || y + r < 0 || y - r > h) return;   // off-screen
        for (int i = 0; i < n; i++) {
            float a0 = i * TWO_PI / n, a1 = (i + 1) * TWO_PI / n;
            c.quad(x, y, inner, x + (float) Math.cos(a0) * r, y + (float) Math.sin(a0) * r, outer,
                    x + (float) Math.cos(a1) * r, y + (float) Math.sin(a1) * r, outer, x, y, inner);
        }
    }

    private void ring(float x, float y, float rx, float ry, float rot, float thick, int col, int n) {
        if ((col >>> 24) == 0) return;
        // Tilts the ellipse by rot: each point (ex, ey) is rotated about (x, y), the same rotation
        // atom uses to place its electron dots on these orbits.
        float ca = (float) Math.cos(rot), sa = (float) Math.sin(rot);
        float px = 0, py = 0;
        for (int i = 0; i <= n; i++) {
            float a = i * TWO_PI / n;
            float ex = (float) Math.cos(a) * rx, ey = (float) Math.sin(a) * ry;
            float qx = x + ex * ca - ey * sa, qy = y + ex * sa + ey * ca;
            if (i > 0) line(px, py, qx, qy, thick, col, col);
            px = qx; py = qy;
        }
    }

    /** Thick line as a quad: width-wide bar perpendicular to the segment. */
    private void line(float x0, float y0, float x1, float y1, float width, int c0, int c1) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction for its normal, and dividing by len would give
        // NaN corners.
        if (len < 0.001f) return;
        // Bounding-box cull: skips only segments lying wholly to one side of the screen.
        if (Math.max(x0, x1) < 0 || Math.min(x0, x1) > w || Math.max(y0, y1) < 0 || Math.min(y0, y1) > h) return;
        // Unit normal scaled to half the width, so the bar is width pixels across. For a segment
        // (0,0)-(10,0) with width 4 the corners sit at y = +2 and -2.
        float nx = -dy / len * width * 0.5f, ny = dx / len * width * 0.5f;
        c.quad(x0 + nx, y0 + ny, c0, x1 + nx, y1 + ny, c1, x1 - nx, y1 - ny, c1, x0 - nx, y0 - ny, c0);
    }

    // ---- the overlapping-window timeline (fractions of the sequence): scene i owns p = WINDOWS[i] ----
    static final float[][] WINDOWS = {{0.00f, 0.20f}, {0.15f, 0.37f}, {0.35f, 0.49f}, {0.47f, 0.61f},
            {0.595f, 0.66f}, {0.645f, 0.80f}, {0.78f, 0.93f}, {0.91f, 1.01f}};
    /**
     * Half-width of each shoulder in units of p, so one full shoulder spans 0.05 of the sequence.
     */
    private static final float EDGE = 0.025f;   // each window's feather: 5% of the whole crossing across

    /** Scene i's weight at sequence fraction p: the plateau aligned to the window, shoulders 2 * EDGE wide. */
    static float weight(int k, float p) {
        float[] w = WINDOWS[k];
        // Product of a rising and a falling smoothstep. For window {0.15, 0.37}, the weight rises
        // over p in 0.125..0.175, is 1 from 0.175 to 0.345, and falls to 0 by 0.395. Neighbouring
        // windows overlap, so two scenes crossfade.
        return smooth(w[0] - EDGE, w[0] + EDGE, p) * (1f - smooth(w[1] - EDGE, w[1] + EDGE, p));
    }

    /** Local time of scene i as fraction p sweeps its window — each scene runs through its whole life. */
    static float local(int k, float p) {
        float[] w = WINDOWS[k];
        // Maps the window onto 0..1. Because it is clamped, a scene in its lead-in shoulder holds
        // q = 0, and one in its trailing shoulder holds q = 1.
        return clamp((p - w[0]) / (w[1] - w[0]), 0f, 1f);
    }

    // ---- math ----
    static float clamp(float v, float a, float b) { return v < a ? a : v > b ? b : v; }

    /** Cubic smoothstep over [a, b] — the shoulder of every scene weight. */
    static float smooth(float a, float b, float x) {
        float k = clamp((x - a) / (b - a), 0f, 1f);
        // Its slope is zero at both ends, so a weight settles into its plateau without a visible
        // kink.
        return k * k * (3f - 2f * k);
    }

    /**
     * Fractional part in [0, 1), including for negative v, since floor rounds down. This is what
     * lets depths wrap as dist grows.
     */
    private static float frac(float v) { return v - (float) Math.floor(v); }

    /**
     * Deterministic per-index pseudo-random value. It relies on int overflow wrapping, and keeps
     * only the low 16 bits, so the result lies in [0, 1].
     */
    private static float hash(int i) {          // [0,1]
        int x = i * 0x9E3779B1;
        x ^= x >>> 15; x *= 0x85EBCA6B; x ^= x >>> 13;
        // Dividing by 65535 maps 0 to 0 and 0xFFFF to 1.
        return (x & 0xFFFF) / 65535f;
    }

    /** Scales the alpha of an ARGB colour by k. */
    static int al(int argb, float k) {
        // k is clamped, so the alpha can only fall, never rise. The alpha is truncated: for
        // example 0xFF at k = 0.5 gives 127.
        int a = (int) (((argb >>> 24) * clamp(k, 0f, 1f)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    static int mix(int a, int b, float k) {
        k = clamp(k, 0f, 1f);
        // Channels are unpacked with masks and the alpha with >>>, so a set sign bit does not leak
        // into the channels. Each channel is interpolated and truncated separately.
        int aa = (int) ((a >>> 24) + ((b >>> 24) - (a >>> 24)) * k);
        int r = (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * k);
        int g = (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * k);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
        return (aa << 24) | (r << 16) | (g << 8) | bl;
    }

    private static int lighten(int argb, float k) {
        int r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        // Moves each RGB channel k of the way toward 255 and keeps the alpha. With k = 0.25, a
        // channel of 0x8E (142) becomes 170.
        return (argb & 0xFF000000) | ((int) (r + (255 - r) * k) << 16)
                | ((int) (g + (255 - g) * k) << 8) | (int) (b + (255 - b) * k);
    }

    private static final float TWO_PI = (float) (Math.PI * 2);

}
