package com.melmelix.mystic.cloak.client;

/**
 * Particle-constraint cloth: a grid of 13 spans by 11 nodes, integrated with implicit
 * (Verlet) velocity and held in shape by stretch, bend, width, crossing, shear and tether
 * links, with body and ground collision between solver passes.
 */
final class CloakSim {

    static final int N = 143;
    private static final float INERTIA = 0.5f;   // share of the change in body motion the cloth resists

    /**
     * One tick's worth of shape drivers for the cloth forces. These are target-shape
     * drivers, not plain forces.
     */
    static final class Drive {
        float grav = 1f;
        float wing, canopy, lift, rise, flutter, life = 1f, wrap;
        /** walking-shuffle phase and amplitude */
        float walkPhase, walkAmp;
        /** per-span twitch, lifting that span */
        final float[] twitch = new float[13];

        /**
         * Project the pose weights into the drivers with the DRIVE matrix, then add the
         * flare, catch, take-off, wrap and landing contributions.
         */
        void set(float[] w, float flare, float catchE, float take, float wrapE,
                 float landE) {
            float[] v = new float[7];
            for (int i = 0; i < w.length; i++)
                for (int j = 0; j < 7; j++) v[j] += w[i] * CloakGeo.DRIVE[i * 7 + j];
            grav    = v[0] * (1f - 0.3f * catchE) + 0.4f * landE;
            wing    = v[1] + 0.5f * flare;
            canopy  = v[2] + 0.9f * flare + 0.8f * catchE + 0.25f * take;
            lift    = v[3];
            rise    = v[4] + 0.1f * take;
            flutter = v[5] + 0.4f * catchE + 0.3f * flare;
            life    = v[6];
            wrap    = wrapE;
            // walkPhase / walkAmp are left as they were last set.
        }
    }

    // ── cumulative segment lengths ──

    private static final float[] CUM = new float[11]; // CUM[j] = sum of SEG[1..j]
    static {
        for (int j = 1; j < 11; j++) CUM[j] = CUM[j - 1] + CloakGeo.SEG[j];
    }

    /** positions: x,y,z per node, node index = i*11 + j */
    final float[] x = new float[N * 3];
    final float[] xo = new float[N * 3];   // previous physics state (render lerp)
    /** previous-step positions for implicit velocity */
    private final float[] px = new float[N * 3];
    /** smoothed surface normal per node */
    private final float[] nrm = new float[N * 3];
    /** anchors: x,y,z per span, and their previous-state copies */
    private final float[] anc = new float[39];
    private final float[] ancO = new float[39];

    private float pdx, pdy, pdz;   // last sub-step's body motion
    int t;                          // tick counter
    boolean ready;

    private static int at(int i, int j) {
        return (i * 11 + j) * 3;
    }

    /** Lay the cloak out hanging under the anchors. */
    void reset(float[] anchors, float[] axes, CloakBody body) {
        for (int i = 0; i < 13; i++) {
            float u = (i - 6f) / 6f;
            for (int j = 0; j < 11; j++) {
                int o = at(i, j);
                float side = u * 2.2f * (CUM[j] / CUM[10]);
                float back = 0.1f * CUM[j];
                x[o] = anchors[i * 3] + axes[0] * side + axes[6] * back;
                x[o + 1] = anchors[i * 3 + 1] - CUM[j] * 0.99f;
                x[o + 2] = anchors[i * 3 + 2] + axes[2] * side + axes[8] * back;
                if (j > 0 && body != null) body.push(x, o, j < 3);
            }
        }
        System.arraycopy(x, 0, xo, 0, x.length);
        System.arraycopy(x, 0, px, 0, x.length);
        System.arraycopy(anchors, 0, anc, 0, 39);
        System.arraycopy(anchors, 0, ancO, 0, 39);
        pdx = pdy = pdz = 0;
        ready = true;
    }

    /**
     * One tick, run as {@code n} sub-steps. Each sub-step applies the drive forces,
     * integrates, moves the anchor row linearly from the previous anchors toward
     * {@code anchors}, pulls toward the goal if set, and then solves constraints and
     * collisions.
     */
    void step(float[] anchors, CloakBody body, float dx, float dy, float dz, float[] axes,
              float ground, Drive d, int n, float g, float drag) {
        t++;
        System.arraycopy(x, 0, xo, 0, x.length);
        System.arraycopy(anc, 0, ancO, 0, 39);

        // clamp the body's motion for this tick so a very large move can't blow up the solve
        float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl > 26f) {
            float k = 26f / dl;
            dx *= k; dy *= k; dz *= k; dl = 26f;
        }
        // Per-sub-step share of the clamped body motion; vertical is scaled to 0.45 so the cloth
        // follows vertical moves less than horizontal ones. Example: dx = 10, n = 5 gives sx = 2
        // per sub-step.
        float sx = dx / n, sy = dy / n * 0.45f, sz = dz / n;

        // per-sub-step velocity retention derived from the drag
        float speedFactor = Math.max(0f, Math.min(0.6f, drag));
        // Retention is the n-th root of (1 - drag), so n sub-steps together keep the same fraction
        // one full tick would. Example: drag 0.36, n = 4 gives keep ≈ 0.894, and 0.894^4 ≈ 0.64.
        // Drag is clamped to [0, 0.6], so at least 40% of the speed survives a tick.
        float keep = (float) Math.pow(1.0 - speedFactor, 1.0 / n);
        // Sub-step time is 1/n of a tick, so acceleration enters the Verlet step as a·(1/n)².
        float dt2 = 1f / (n * n);
        // Airflow from the clamped tick speed, saturating at 1.5 when dl reaches 12; it scales the
        // flutter amplitude.
        float air = Math.min(1.5f, dl / 8f);

        for (int s = 1; s <= n; s++) {
            float f = s / (float) n;
            // Continuous time across ticks, so the force sine waves advance smoothly between
            // sub-steps.
            float time = (t - 1) + f;

            // Normals are refreshed before the forces each sub-step because fn is projected along
            // them.
            normals();

            for (int i = 0; i < 13; i++) {
                float u = (i - 6f) / 6f;
                float au = Math.abs(u), sg = Math.signum(u);
                for (int j = 1; j < 11; j++) {
                    int o = at(i, j);
                    float rf = j / 10f;
                    float ax = 0, ay = -g * d.grav, az = 0;

                    float fs = 0, fu = 0, fb = 0, ft = 0, fn = 0;

                    if (d.wing > 0.001f) {
                        float fade = 0.3f + 0.7f * rf;
                        float w = d.wing * fade
                                * (1f + 0.1f * (float) Math.sin(time * 0.13f + sg * 0.8f + rf * 1.5f));
                        fs += sg * au * 1.35f * w;
                        fu += (0.05f + 0.22f * au) * w;
                        fb += (0.42f - 0.12f * au) * w;
                        fn += d.wing * 0.30f * rf * (float) Math.sin(au * 5.0f - time * 0.21f + sg * 0.9f);
                    }
                    if (d.canopy > 0.001f) {
                        float pump = 1f + 0.30f * (float) Math.sin(i * 0.95f - time * 0.17f)
                                + 0.15f * (float) Math.sin(i * 1.7f + time * 0.11f);
                        float c = d.canopy * (0.25f + 0.75f * rf) * pump;
                        float rs = u * 1.25f;
                        float rb = 1f - 0.40f * au;
                        float rl = (float) Math.sqrt(rs * rs + rb * rb);
                        fs += rs / rl * 0.72f * c;
                        fb += rb / rl * 0.72f * c;
                        fu += 0.08f * c;
                    }
                    if (d.rise > 0.001f) {
                        float r = d.rise * (0.3f + 0.7f * rf);
                        fu += 1.15f * r;
                        fb += 0.75f * r;
                        fs += u * 0.30f * r;
                    }
                    ft += d.lift * (0.35f + 0.65f * rf);

                    // sine flutter along the surface normal
                    float fl = d.flutter * (0.2f + 0.8f * air) * rf * (float) Math.sqrt(rf);
                    if (fl > 0.001f) {
                        fn += fl * 0.5f * ((float) Math.sin(time * 0.95f - j * 1.5f + i * 0.55f)
                                + 0.5f * (float) Math.sin(time * 1.63f - j * 2.1f - i * 0.9f + 1.3f));
                    }

                    if (d.life > 0.001f) {
                        fs += d.life * 0.04f * rf * (float) Math.sin(time * 0.052f + j * 0.22f);
                        fb += d.life * 0.035f * rf * (float) Math.sin(time * 0.037f + 1 + i * 0.3f);
                    }

                    // walking-shuffle: each span rocks to a shifted phase
                    if (d.walkAmp > 0.001f) {
                        fs += d.walkAmp * 0.20f * rf * (float) Math.sin(d.walkPhase + rf * 1.2f);
                        fu += d.walkAmp * 0.10f * rf * (float) Math.sin(2 * d.walkPhase + 0.6f);
                    }

                    // twitch: the span lifts, more toward its tip
                    float tw = d.twitch[i];
                    if (tw > 0.001f) {
                        fu += 0.95f * tw * rf;
                        fb += 0.50f * tw * rf;
                        fs += sg * 0.45f * tw * rf;
                    }

                    // momentum wrap
                    if (d.wrap > 0.001f) {
                        float w = d.wrap * au * (0.4f + 0.6f * rf);
                        fb -= 1.5f * w;
                        fs -= sg * 0.5f * w;
                    }

                    // project the local-frame forces into world space
                    ax += g * (fs * axes[0] + fu * axes[3] + fb * axes[6] + ft * axes[9] + fn * nrm[o]);
                    ay += g * (fs * axes[1] + fu * axes[4] + fb * axes[7] + ft * axes[10] + fn * nrm[o + 1]);
                    az += g * (fs * axes[2] + fu * axes[5] + fb * axes[8] + ft * axes[11] + fn * nrm[o + 2]);

                    // implicit velocity with drag, minus part of the change in body motion and
                    // a drag share of the body motion itself, growing toward the tip
                    float dr = (1.0f - keep) * (0.3f + 0.7f * rf);
                    // INERTIA·(sx - pdx) opposes only the change in body motion since the last
                    // sub-step. The sx·dr term trails the tip behind steady motion, since dr grows
                    // from 0.3 to 1.0 of (1 - keep) along the span.
                    float vx = (x[o] - px[o]) * keep - INERTIA * (sx - pdx) - sx * dr + ax * dt2;
                    float vy = (x[o + 1] - px[o + 1]) * keep - INERTIA * (sy - pdy) - sy * dr + ay * dt2;
                    float vz = (x[o + 2] - px[o + 2]) * keep - INERTIA * (sz - pdz) - sz * dr + az * dt2;
                    // The current position becomes the previous one before moving, so next
                    // sub-step's implicit velocity is this sub-step's displacement.
                    px[o] = x[o];
                    px[o + 1] = x[o + 1];
                    px[o + 2] = x[o + 2];
                    x[o] += vx;
                    x[o + 1] += vy;
                    x[o + 2] += vz;
                }

                // move the anchor node linearly from its previous to its new position
                int o = at(i, 0);
                for (int c = 0; c < 3; c++) {
                    // Anchors are interpolated by f and written into both x and px, so the anchor
                    // row carries no velocity of its own and is driven purely kinematically.
                    float a = ancO[i * 3 + c] + (anchors[i * 3 + c] - ancO[i * 3 + c]) * f;
                    x[o + c] = a;
                    px[o + c] = a;
                }
            }
            // Stored for the next sub-step's inertia term; the first sub-step of a tick compares
            // against the previous tick's last sub-step.
            pdx = sx; pdy = sy; pdz = sz;

            // The goal pull runs after integration and before the constraint solve, so constraints
            // can still correct what the pull moved.
            if (goal != null && goalW != null) pull(n);

            // constraint passes, with collision from the second pass on
            for (int it = 0; it < 4; it++) {
                constrain();
                // The first pass is constraint-only. Later passes interleave collision, so the
                // last word in each pass is the collision push.
                if (it >= 1) collide(body, ground);
            }

            // final stretch cap: pull each node back to at most 1% past its rest segment
            for (int i = 0; i < 13; i++)
                for (int j = 1; j < 11; j++)
                    link(at(i, j - 1), at(i, j), 0, CloakGeo.SEG[j] * 1.01f, 1.0f, 0f, 0f, 1f);
        }
        // Committed only after all sub-steps, because the loop above interpolates from ancO toward
        // anchors.
        System.arraycopy(anchors, 0, anc, 0, 39);
    }

    /** Goal positions per node and their pull weights; pulling is skipped while either is null. */
    float[] goal;
    float[] goalW;
    float goalDamp = 0.6f;

    /**
     * Blend each node toward its goal position by its weight. The weights are meant for
     * 5 sub-steps and are rescaled for other sub-step counts; {@code goalDamp} of each move
     * is applied to the previous position too.
     */
    private void pull(int n) {
        // Exponent that rescales a weight tuned for 5 sub-steps, so n sub-steps apply the same
        // total pull per tick. Example: w = 0.2, n = 10 gives 1 - 0.8^0.5 ≈ 0.106 per sub-step.
        double e = 5.0 / Math.max(1, n);
        boolean same = n == 5;
        for (int i = 0; i < 13; i++) {
            for (int j = 1; j < 11; j++) {
                float w = goalW[i * 11 + j];
                if (w <= 0f) continue;
                float wn = Math.min(1f, w);
                // Capped at 0.999 before the power so the base 1 - wn stays positive.
                if (!same) wn = (float) (1.0 - Math.pow(1.0 - Math.min(0.999f, wn), e));
                int o = at(i, j);
                for (int c = 0; c < 3; c++) {
                    float d = (goal[o + c] - x[o + c]) * wn;
                    x[o + c] += d;
                    // Moving px by only part of d means the pull also adds velocity of (1 -
                    // goalDamp)·d; with goalDamp = 1 the move would add none.
                    px[o + c] += d * goalDamp;
                }
            }
        }
    }

    /** Copy {@code o}'s simulated cloth into this sim with every node offset. The previous
     *  positions are offset too, so the carried velocity is kept. */
    void copyFrom(CloakSim o, float dx, float dy, float dz) {
        // An unready source leaves this sim unchanged, including its own ready flag.
        if (!o.ready) return;
        for (int k = 0; k < N * 3; k += 3) {
            x[k] = o.x[k] + dx; x[k + 1] = o.x[k + 1] + dy; x[k + 2] = o.x[k + 2] + dz;
            xo[k] = o.xo[k] + dx; xo[k + 1] = o.xo[k + 1] + dy; xo[k + 2] = o.xo[k + 2] + dz;
            px[k] = o.px[k] + dx; px[k + 1] = o.px[k + 1] + dy; px[k + 2] = o.px[k + 2] + dz;
        }
        for (int k = 0; k < 39; k += 3) {
            anc[k] = o.anc[k] + dx; anc[k + 1] = o.anc[k + 1] + dy; anc[k + 2] = o.anc[k + 2] + dz;
            ancO[k] = o.ancO[k] + dx; ancO[k + 1] = o.ancO[k + 1] + dy; ancO[k + 2] = o.ancO[k + 2] + dz;
        }
        pdx = o.pdx; pdy = o.pdy; pdz = o.pdz;
        t = o.t;
        ready = true;
    }

    /** Per-node surface normals from central differences, used to direct the wing and
     *  flutter forces along the surface. */
    private void normals() {
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 11; j++) {
                // Indices clamp at the grid edges, so border nodes use one-sided differences.
                int a = at(Math.min(12, i + 1), j), b = at(Math.max(0, i - 1), j);
                int c2 = at(i, Math.min(10, j + 1)), d2 = at(i, Math.max(0, j - 1));
                float ux = x[a] - x[b], uy = x[a + 1] - x[b + 1], uz = x[a + 2] - x[b + 2];
                float vx = x[c2] - x[d2], vy = x[c2 + 1] - x[d2 + 1], vz = x[c2 + 2] - x[d2 + 2];
                float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                int o = at(i, j);
                // In the degenerate case the previous normal is kept; nrm starts at zero, so fn
                // adds nothing there until a valid normal exists.
                if (l > 1e-6f) {
                    nrm[o] = nx / l;
                    nrm[o + 1] = ny / l;
                    nrm[o + 2] = nz / l;
                }
                // degenerate cross product: keep the previous normal
            }
        }
    }

    // ── the constraint solve ───────────────────────────────────────────────────

    /**
     * Keep the distance between nodes a and b within [lo, hi]: stretch is corrected with
     * stiffness ks, compression with kc, split by the weights wa and wb.
     */
    private void link(int a, int b, float lo, float hi, float ks, float kc, float wa, float wb) {
        float dx = x[b] - x[a], dy = x[b + 1] - x[a + 1], dz = x[b + 2] - x[a + 2];
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz), k;
        float w = wa + wb;
        // A zero-length link has no direction to correct along, and zero total weight has nothing
        // to move, so both are skipped.
        if (l < 1e-6f || w <= 0) return;
        // The fraction of the length to remove, scaled by stiffness. Example: l = 1.1, hi = 1.0,
        // ks = 1 gives k ≈ 0.091. Dividing by w then splits the move by wa/(wa+wb).
        if (l > hi) k = (l - hi) / l * ks;
        else if (l < lo) k = (l - lo) / l * kc;
        else return;
        k /= w;
        x[a] += dx * k * wa;
        x[a + 1] += dy * k * wa;
        x[a + 2] += dz * k * wa;
        x[b] -= dx * k * wb;
        x[b + 1] -= dy * k * wb;
        x[b + 2] -= dz * k * wb;
    }

    private void constrain() {
        for (int i = 0; i < 13; i++) {
            // stretch springs — node j to j-1 along a span
            for (int j = 1; j < 11; j++)
                link(at(i, j - 1), at(i, j), CloakGeo.SEG[j] * 0.97f, CloakGeo.SEG[j], 1.0f, 0.6f,
                        j == 1 ? 0f : 1f, 1f);
            // bending spring, looser further down the span
            for (int j = 2; j < 11; j++) {
                float r = CloakGeo.SEG[j] + CloakGeo.SEG[j - 1];
                // Bend tolerance loosens down the span: j ≤ 3 allows 6% shortening, j ≤ 5 allows
                // 14%, and the rest allow 22%.
                float k = j <= 3 ? 0.94f : (j <= 5 ? 0.86f : 0.78f);
                link(at(i, j - 2), at(i, j), r * k, r * 1.01f, 1.0f, 0.6f,
                        j == 2 ? 0f : 1f, 1f);
            }
        }
        for (int j = 1; j < 11; j++) {
            // width between neighbouring spans
            for (int i = 0; i + 1 < 13; i++) {
                float r = CloakGeo.WID[i * 11 + j];
                int a = at(i, j), b = at(i + 1, j);
                link(a, b, r * 0.30f, r, 1.0f, 0.7f, 1f, 1f);   // solid floor
                // A second, weaker band starting at half width, with zero stretch stiffness, so it
                // only pushes apart.
                link(a, b, r * 0.5f, r, 0.0f, 0.02f, 1f, 1f);   // gentle push apart
            }
            // crossing spring
            for (int i = 0; i + 2 < 13; i++) {
                float r = CloakGeo.WID[i * 11 + j] + CloakGeo.WID[(i + 1) * 11 + j];
                link(at(i, j), at(i + 2, j), r * 0.32f, r * 1.01f, 1.0f, 0.6f, 1f, 1f);
            }
        }
        // shear: cap both diagonals of each quad (stretch only)
        for (int i = 0; i + 1 < 13; i++) for (int j = 1; j < 11; j++) {
            float w0 = CloakGeo.WID[i * 11 + j - 1], w1 = CloakGeo.WID[i * 11 + j];
            // The diagonal caps use each row's rest width with 4% slack; the larger of the two
            // covers a tapering cell.
            float hi = (float) Math.sqrt(CloakGeo.SEG[j] * CloakGeo.SEG[j] + w1 * w1) * 1.04f;
            float hi2 = (float) Math.sqrt(CloakGeo.SEG[j] * CloakGeo.SEG[j] + w0 * w0) * 1.04f;
            // the anchor row is not moved by these links
            float wt = j == 1 ? 0f : 1f;
            link(at(i, j - 1), at(i + 1, j), 0, Math.max(hi, hi2), 0.6f, 0f, wt, 1f);
            link(at(i + 1, j - 1), at(i, j), 0, Math.max(hi, hi2), 0.6f, 0f, wt, 1f);
        }
        // tether: no node hangs farther from its anchor than its cumulative rest length
        for (int i = 0; i < 13; i++) {
            int a = at(i, 0);
            // Tethers start at j = 2 because j = 1 is already held by its stretch link. The anchor
            // weight of 0 makes the tether pull only the lower node.
            for (int j = 2; j < 11; j++)
                link(a, at(i, j), 0, CUM[j] * 1.02f, 1.0f, 0f, 0f, 1f);
        }
    }

    /** Solid collision: body + ground. */
    private void collide(CloakBody body, float ground) {
        for (int i = 0; i < 13; i++) for (int j = 1; j < 11; j++) {
            int o = at(i, j);
            boolean hit = body != null && body.push(x, o, j < 3);
            // the ground plane; skipped when ground is NaN
            if (ground == ground && x[o + 1] < ground + 0.5f) {
                x[o + 1] = ground + 0.5f;
                hit = true;
            }
            if (hit) {
                // kill the bounce off the surface
                px[o] += (x[o] - px[o]) * 0.25f;
                px[o + 1] += (x[o + 1] - px[o + 1]) * 0.25f;
                px[o + 2] += (x[o + 2] - px[o + 2]) * 0.25f;
            }
        }
    }

    /** Largest difference between the given anchors and the sim's anchors interpolated at
     *  that partial tick. */
    float glueError(float partial, float[] anchors) {
        float worst = 0;
        for (int i = 0; i < 39; i++)
            worst = Math.max(worst, Math.abs(anchors[i] - (ancO[i] + (anc[i] - ancO[i]) * partial)));
        return worst;
    }

    /** Position of node (i, j) interpolated at the given partial tick. */
    void node(int i, int j, float partial, float[] out) {
        int o = at(i, j);
        out[0] = xo[o] + (x[o] - xo[o]) * partial;
        out[1] = xo[o + 1] + (x[o + 1] - xo[o + 1]) * partial;
        out[2] = xo[o + 2] + (x[o + 2] - xo[o + 2]) * partial;
    }

    // ── mesh out ──────────────────────────────────────────────────────────────

    int gi, gj;              // grid size of the last mesh(): vertices across and along the spans
    float[] normals = new float[0]; // vertex normals of the last mesh(), gi*gj*3
    private float[] fold = new float[0];

    /**
     * Build the render surface for the current state. Nodes are interpolated at
     * {@code partial}; the upper rows are shifted toward the given {@code anchors}, fading
     * out by row 5; the optional {@code remap} transform is applied; the grid is
     * subdivided {@code sub} times per cell; and folds are pushed out along the normals
     * where the cloth is gathered narrower than its rest width.
     */
    float[] mesh(float partial, float[] anchors, int sub, float[] remap) {
        float[] p = new float[N * 3];
        float[] q = new float[3];
        float[] sh = new float[3];
        for (int i = 0; i < 13; i++) {
            // offset from the sim's interpolated anchor to the given anchor
            float[] off = new float[3];
            for (int c = 0; c < 3; c++) {
                sh[c] = ancO[i * 3 + c] + (anc[i * 3 + c] - ancO[i * 3 + c]) * partial;
            }
            // the transform is applied to both the anchor and the nodes so the offset stays consistent
            if (remap != null) CloakBody.apply(remap, sh[0], sh[1], sh[2], sh, 0);
            for (int c = 0; c < 3; c++) off[c] = anchors[i * 3 + c] - sh[c];
            for (int j = 0; j < 11; j++) {
                int o = at(i, j);
                // offset weight: 1 at the anchor row, falling quadratically to 0 at row 5
                float w = j >= 5 ? 0f : (1f - j / 5f) * (1f - j / 5f);
                for (int c = 0; c < 3; c++) q[c] = xo[o + c] + (x[o + c] - xo[o + c]) * partial;
                if (remap != null) CloakBody.apply(remap, q[0], q[1], q[2], q, 0);
                for (int c = 0; c < 3; c++) p[o + c] = q[c] + off[c] * w;
            }
        }
        gj = 10 * sub + 1;
        gi = 12 * sub + 1;
        // Reallocated only when the grid size changes, so repeated calls with the same sub reuse
        // the buffer.
        if (fold.length != gi * gj) fold = new float[gi * gj];

        float[] g = subdivide(p, 13, 11, sub);
        normals = normals(g, gi, gj);

        // fold amplitude per vertex: how much the span cell is gathered below its rest width
        for (int j = 0; j < gj; j++) {
            // Fractional row position in the sim grid. Example: sub = 4, j = 6 gives rj = 1.5, so
            // rest width blends rows 1 and 2 halfway.
            float rj = j / (float) sub;
            int j0 = Math.min(10, (int) rj), j1 = Math.min(10, j0 + 1);
            float fj = rj - j0;
            // folds fade in over the top three rows
            float top = Math.min(1f, rj / 3f);
            for (int i = 0; i < gi; i++) {
                // which span cell this sub-column sits in
                int c = Math.min(11, i / sub);
                int a = (i * gj + j) * 3, lo = (c * sub * gj + j) * 3,
                        hi = ((c + 1) * sub * gj + j) * 3;
                float dx = g[hi] - g[lo], dy = g[hi + 1] - g[lo + 1], dz = g[hi + 2] - g[lo + 2];
                float rest = CloakGeo.WID[c * 11 + j0]
                        + (CloakGeo.WID[c * 11 + j1] - CloakGeo.WID[c * 11 + j0]) * fj;
                // Only compression counts: a cell stretched wider than rest gives 0. Example: 75%
                // of rest width gives gather 0.25 and amp 2.4·0.5 = 1.2.
                float gather = Math.max(0f, 1f - (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / rest);
                float amp = Math.min(1.5f, 2.4f * (float) Math.sqrt(gather)) * top;
                // a smooth hump per cell (0.5 − 0.5·cos), zero at the span lines
                float wave = 0.5f - 0.5f * (float) Math.cos(2.0 * Math.PI * i / sub);
                fold[i * gj + j] = amp * wave;
            }
        }

        // smooth the fold across neighbouring sub-columns and push each vertex out along its normal
        for (int j = 0; j < gj; j++) {
            for (int i = 0; i < gi; i++) {
                float f = 0.7f * fold[i * gj + j]
                        + 0.15f * (fold[Math.max(0, i - 1) * gj + j] + fold[Math.min(gi - 1, i + 1) * gj + j]);
                int a = (i * gj + j) * 3;
                g[a] += normals[a] * f;
                g[a + 1] += normals[a + 1] * f;
                g[a + 2] += normals[a + 2] * f;
            }
        }
        // Recomputed after displacement so shading matches the folded surface.
        normals = normals(g, gi, gj);
        return g;
    }

    /**
     * Catmull-Rom resolution raise: the spline passes through its control points, so the
     * solved nodes stay on the surface and the grid in between is filled in.
     */
    private static float cr(float c0, float c1, float c2, float c3, float t) {
        float t2 = t * t, t3 = t2 * t;
        return 0.5f * (2 * c1 + (-c0 + c2) * t + (2 * c0 - 5 * c1 + 4 * c2 - c3) * t2
                + (-c0 + 3 * c1 - 3 * c2 + c3) * t3);
    }

    /** Subdivide along v within each span, then along u between spans. */
    static float[] subdivide(float[] p, int kk, int rows, int sub) {
        int gj = (rows - 1) * sub + 1, gi = (kk - 1) * sub + 1;
        float[] a = new float[kk * gj * 3];
        // along v (lengthwise), each span independently
        for (int k = 0; k < kk; k++) {
            for (int r = 0; r < rows - 1; r++)
                for (int c = 0; c < 3; c++) {
                    // phantom ends extrapolate the span linearly
                    float c0 = r > 0 ? p[(k * rows + r - 1) * 3 + c] : 2 * p[k * rows * 3 + c] - p[(k * rows + 1) * 3 + c];
                    float c1 = p[(k * rows + r) * 3 + c], c2 = p[(k * rows + r + 1) * 3 + c];
                    float c3 = r + 2 < rows ? p[(k * rows + r + 2) * 3 + c] : 2 * c2 - c1;
                    for (int s = 0; s < sub; s++)
                        a[(k * gj + r * sub + s) * 3 + c] = cr(c0, c1, c2, c3, s / (float) sub);
                }
            // The sub-step loop stops short of t = 1, so the last row is copied from its control
            // point.
            for (int c = 0; c < 3; c++) a[(k * gj + gj - 1) * 3 + c] = p[(k * rows + rows - 1) * 3 + c];
        }
        // then along u (across) between the spans
        float[] b = new float[gi * gj * 3];
        for (int k = 0; k < kk - 1; k++)
            for (int j = 0; j < gj; j++)
                for (int c = 0; c < 3; c++) {
                    float c1 = a[(k * gj + j) * 3 + c], c2 = a[((k + 1) * gj + j) * 3 + c];
                    // phantom spans extrapolate past the outer spans
                    float c0 = k > 0 ? a[((k - 1) * gj + j) * 3 + c] : 2 * c1 - c2;
                    float c3 = k + 2 < kk ? a[((k + 2) * gj + j) * 3 + c] : 2 * c2 - c1;
                    for (int s = 0; s < sub; s++)
                        b[((k * sub + s) * gj + j) * 3 + c] = cr(c0, c1, c2, c3, s / (float) sub);
                }
        for (int j = 0; j < gj; j++) for (int c = 0; c < 3; c++)
            b[((gi - 1) * gj + j) * 3 + c] = a[((kk - 1) * gj + j) * 3 + c];
        return b;
    }

    /**
     * Smooth vertex normals of a gi×gj grid from central differences; degenerate ones
     * point along +z.
     */
    static float[] normals(float[] g, int gi, int gj) {
        float[] out = new float[g.length];
        for (int i = 0; i < gi; i++) for (int j = 0; j < gj; j++) {
            int a = (Math.min(gi - 1, i + 1) * gj + j) * 3, b = (Math.max(0, i - 1) * gj + j) * 3;
            int c = (i * gj + Math.min(gj - 1, j + 1)) * 3, d = (i * gj + Math.max(0, j - 1)) * 3;
            float ux = g[a] - g[b], uy = g[a + 1] - g[b + 1], uz = g[a + 2] - g[b + 2];
            float vx = g[c] - g[d], vy = g[c + 1] - g[d + 1], vz = g[c + 2] - g[d + 2];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx,
                    l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            int o = (i * gj + j) * 3;
            if (l > 1e-9f) { out[o] = nx / l; out[o + 1] = ny / l; out[o + 2] = nz / l; }
            else out[o + 2] = 1f;
        }
        return out;
    }
}
