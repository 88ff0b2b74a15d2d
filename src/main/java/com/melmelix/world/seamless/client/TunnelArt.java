package com.melmelix.world.seamless.client;

/**
 * The tunnel animation, drawn entirely from vector shapes. Nothing here touches a pixel: the caller
 * supplies a {@link Sink} that turns each quad into coloured polygons, and this class decides which
 * shapes to draw, where, and in what colour.
 *
 * <p>Three styles, selected by {@code style}: {@link #BIFROST}, {@link #DOOM}, {@link #RIFT}. They
 * share one vocabulary (ring segments, glows, lines, rays and pixel dots) but build different looks:
 * <ul> <li>{@code BIFROST} is a spinning fan of coloured wedges with streaks rushing outward and a
 * bright core.</li> <li>{@code DOOM} is a rotating, spiralling green tunnel of stepped bands over
 * black, with wisps, a flickering rim around a black mouth, and lightning crackle and bolts.</li>
 * <li>{@code RIFT} is a deep-space spiral of violet bands with drifting fog, rushing stars, a glowing
 * mouth and occasional lightning storms.</li> </ul>
 *
 * <p>Coordinates are in eye space: x spans {@code [-aspect, aspect]} and y spans {@code [-1, 1]}, so
 * lengths are isotropic.</p>
 */
public final class TunnelArt {

    public static final int BIFROST = 0;
    public static final int DOOM = 1;
    public static final int RIFT = 2;

    /** Where the artwork puts geometry. Coordinates are eye-space (already aspect-corrected), i.e.
     *  x lies in {@code [-aspect, aspect]} and y in {@code [-1, 1]}; an implementation scales them to
     *  whatever the current screen is. {@code add} selects additive blending. Colours are packed
     *  {@code 0xAARRGGBB}, one per corner. */
    public interface Sink {

        void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy,
                int ca, int cb, int cc, int cd, boolean add);
    }

    private TunnelArt() {
    }

    // ---- colour (RGB components in 0..1) ---------------------------------------------------------

    // BIFROST — bright saturated wedge colours, a dark accent, and a pale core tint.
    private static final float[] WHITE = {1f, 1f, 1f}, B_TEAL = {0.05f, 0.72f, 0.78f},
            B_CYAN = {0.25f, 0.90f, 1.00f}, B_BLUE = {0.12f, 0.40f, 1.00f},
            B_MAGENTA = {1.00f, 0.22f, 0.72f}, B_PINK = {1.00f, 0.58f, 0.80f},
            B_SALMON = {1.00f, 0.50f, 0.36f}, B_GOLD = {1.00f, 0.80f, 0.38f},
            B_GREEN = {0.16f, 0.90f, 0.45f}, B_DARK = {0.00f, 0.13f, 0.20f},
            B_CORE = {0.78f, 0.93f, 1.00f};
    // Wedge colours; repeated entries weight the pick toward those hues.
    private static final float[][] B_BANDS = {B_TEAL, B_CYAN, B_TEAL, B_BLUE, B_DARK, B_MAGENTA,
            B_SALMON, B_GREEN, B_PINK, B_CYAN, WHITE, B_GOLD, B_CYAN, B_SALMON, B_TEAL, B_GREEN,
            B_MAGENTA, B_BLUE};
    // Colours the free streaks pick from: mostly white and pale tints.
    private static final float[][] B_STREAKS = {WHITE, WHITE, {0.80f, 0.97f, 1.00f},
            {1.00f, 0.84f, 0.93f}, {1.00f, 0.94f, 0.76f}, {0.80f, 1.00f, 0.88f}, B_CYAN};

    // DOOM — a green ramp from pale to near-black, over a pure black backdrop.
    private static final float[] D_PALE = {0.82f, 1.00f, 0.86f}, D_HOT = {0.50f, 1.00f, 0.60f},
            D_GREEN = {0.14f, 0.86f, 0.30f}, D_DARK = {0.05f, 0.60f, 0.16f},
            D_DEEP = {0.02f, 0.30f, 0.09f}, D_MURK = {0.01f, 0.13f, 0.045f},
            BLACK = {0f, 0f, 0f};
    // RIFT — fog and crackle colours, replaceable through riftPalette(); space and violet are fixed.
    private static float[] rFogNear = {0.80f, 0.90f, 1.00f}, rFogFar = {0.55f, 0.66f, 0.92f};
    private static float[][] rCrackle = {{0.75f, 0.90f, 1.00f}, {0.50f, 0.75f, 1.00f},
            {0.25f, 0.55f, 1.00f}};
    private static final float[] R_SPACE = {0.012f, 0.022f, 0.075f}, R_VIOLET = {0.30f, 0.22f, 0.62f};

    /** Re-skin the rift palette. {@code fogNear}/{@code fogFar} tint the fog and swirl rings;
     *  {@code crackle} needs at least 3 colours (bright, mid, deep). Null or short arguments are
     *  ignored. */
    public static void riftPalette(final float[] fogNear, final float[] fogFar,
            final float[][] crackle) {

        // All-or-nothing: a bad argument leaves the whole palette unchanged. The arrays are kept
        // by reference, not copied.
        if (fogNear == null || fogFar == null || crackle == null || crackle.length < 3) {
            return;
        }
        rFogNear = fogNear;
        rFogFar = fogFar;
        rCrackle = crackle;
    }

    private static final float TAU = (float) (Math.PI * 2);

    // Per-frame view state, set by draw().
    private static Sink sink;
    private static float cx;   // the vortex centre
    private static float cy;
    private static float hole;      // inner radius of the visible portal hole (0 when closed)
    private static float alpha;     // global draw opacity, folded into every argb()
    private static float reach;     // eye-space radius that covers the whole screen from the centre
    private static float px;        // base stroke and dot size in eye space
    private static float aspect;

    /** Draw one frame of the animation.
     *
     * @param style       {@link #BIFROST}, {@link #DOOM} or {@link #RIFT}
     * @param t           animation time (drives flow, swaps and motion)
     * @param in          dive-in progress, 0..1: fades the artwork in
     * @param out         exit progress, 0..1: opens the portal hole, flashes and fades the artwork
     * @param aspectRatio width/height, used as the horizontal span of eye space
     * @param low         draw a reduced-detail version */
    public static void draw(final Sink to, final int style, final float t, final float in,
            final float out, final float aspectRatio, final boolean low) {

        sink = to;
        // A lower bound on the horizontal span, so a degenerate ratio still leaves a usable eye
        // space.
        aspect = Math.max(0.3f, aspectRatio);
        final float scaledIn = clamp(in);
        final float scaledOut = clamp(out);
        // Low detail uses bigger strokes: 2/84 ≈ 0.024 against 2/126 ≈ 0.016 eye units.
        px = 2f / (low ? 84 : 126);
        // Reset every frame because BIFROST never calls exit(). Otherwise a hole left over from a
        // DOOM or RIFT frame would clip the bifrost geometry.
        hole = 0;                           // exit() opens it for the styles that use it

        try {
            switch (style) {

                case DOOM: {
                    doom(t, scaledIn, scaledOut, !low);
                    break;
                }

                case RIFT: {
                    rift(t, scaledIn, scaledOut, !low);
                    break;
                }

                default: {
                    bifrost(t, scaledIn, scaledOut, !low);
                    break;
                }
            }
        } finally {
            // Cleared even when drawing throws, so the static field never keeps the caller's sink
            // alive past the frame.
            sink = null;
        }
    }

    /** Sets the vortex centre and the radius needed to reach every screen corner from it. */
    private static void centre(final float hxo, final float hyo) {

        cx = hxo;
        cy = hyo;
        // The distance from the centre to the farthest corner: the horizontal span plus the
        // offset, and the vertical span plus the offset, with a 4% margin. Example: aspect 1.78
        // with the centre at (0.1, -0.1) gives hypot(1.88, 1.1)·1.04 ≈ 2.26.
        reach = (float) Math.hypot(aspect + Math.abs(hxo), 1f + Math.abs(hyo)) * 1.04f;
    }

    // ---- BIFROST — a rainbow spiral vortex -------------------------------------------------------

    private static void bifrost(final float t, final float in, final float out,
            final boolean high) {

        // The centre drifts slowly around a point just below the middle of the screen.
        centre(0.10f * sin(t * 1.3f), -0.10f + 0.06f * sin(t * 1.9f + 1f));

        // The vortex fades in with the dive and winks out once the landing flash has taken over;
        // alpha is multiplied into every colour.
        final float gone = smooth((out - 0.30f) / 0.15f);
        // gone runs from 0 at out 0.30 to 1 at out 0.45. After that the vortex is invisible and
        // only the screen washes remain.
        alpha = smooth(in) * (1f - gone);

        final float pulse = hash(7, (long) (t * 20), 3);

        // Core radius: flickers, grows as the dive opens, and swells sharply with out (1 + 14·out²)
        // toward the landing.
        final float bloom = (0.13f + 0.05f * pulse) * (0.35f + 0.65f * in) * (1f + 14f * out * out);

        // Dark backdrop fan: a dark blue centre fading to a dark teal rim.
        if (alpha > 0.003f) {
            backdrop(new float[] {0.0f, 0.03f, 0.10f}, new float[] {0.0f, 0.09f, 0.15f});
        }

        // (1) The vortex fan: solid wedges split into radial layers that scroll outward. The grouping
        // of wedges into same-coloured runs is re-rolled six times a second.
        if (alpha > 0.003f) {
            final float rot = (t * 0.42f) + (0.25f * sin(t * 0.8f));

            // More wedges + denser radial layers = smaller, more numerous segments.
            final int wedge = high ? 72 : 30;

            final long swapT = (long) (t * 6f);       // re-roll step of the colour grouping
            final int swapRun = 3 + (int) (hash(swapT, 11, 5) * 6);
            final int swapPhase = (int) (hash(swapT, 3, 9) * wedge);
            // The outer layer radius divided by the inner one. pow(ratio, lf) goes from bloom·0.8
            // at lf 0 to reach at lf 1, so the layers end at the screen edge.
            final float ratio = reach / (bloom * 0.80f);

            // Radial layers per wedge, spaced on a log scale from the core out past the screen edge.
            final int layers = high ? 5 : 3;
            for (int i = 0; i < wedge; i++) {

                final float theta0 = rot + ((TAU * i) / wedge);
                final float theta1 = rot + ((TAU * (i + 1)) / wedge);
                // Runs are swapRun wedges long (3 to 8). Adding swapPhase shifts where the run
                // boundaries fall, so the grouping moves on each re-roll.
                final long run = (i + swapPhase) / swapRun;
                // The trailing modulo guards the index in case rounding ever produces exactly
                // B_BANDS.length. The hash keys on the run and swapT, so every wedge in a run
                // shares one colour until the next re-roll.
                final float[] base = B_BANDS[(int) (hash(run, swapT, 21) * B_BANDS.length)
                        % B_BANDS.length];

                // Per-wedge flicker, re-rolled at a staggered rate.
                final float shade = 0.5f
                        + (0.5f * hash(i, (long) ((t * 14f) + (hash(i, 1, 1) * 9f)), 2));

                // Each wedge scrolls its layer set outward at its own speed and phase.
                final float vSurge = t * (1.8f + (1.4f * hash(i, 4, 4))) + hash(i, 5, 5);
                final long vSurgeIndex = (long) Math.floor(vSurge);
                final float vSurgeT = vSurge - vSurgeIndex;

                // Starts at k = -1 so one extra layer scrolls in from the core as vSurgeT goes
                // from 0 to 1. Without it, a gap would open at the core between steps.
                for (int k = -1; k < layers; k++) {

                    final float lf0 = clamp((k + vSurgeT) / layers);
                    final float lf1 = clamp((k + 1 + vSurgeT) / layers);
                    final float r0 = bloom * 0.80f * pow(ratio, lf0);
                    final float r1 = bloom * 0.80f * pow(ratio, lf1);
                    // clamp pins both edges of a layer to 1 once it scrolls past the rim. The
                    // result is a zero-width layer, which is skipped here.
                    if (r1 - r0 < 0.0001f) {
                        continue;
                    }

                    final float lf = clamp((k + 0.5f + vSurgeT) / layers);   // 0 core → 1 rim

                    // Per-layer brightness, re-rolled each time the layer moves on, so a wedge stacks
                    // bright and dark chunks with hard edges.
                    final long surgeIndex = k - vSurgeIndex;
                    final float chunk = 0.6f + (0.4f * hash(i, surgeIndex, 31));

                    // Inner layers are washed toward white and outer ones dimmed; the dark accent
                    // colour is drawn fainter.
                    final float whiten = clamp((0.9f - (lf * 1.7f)));
                    final float dim = 1.0f - (0.30f * lf);
                    final float a = dim * shade * chunk;
                    final int cIn = argb(mix(base, WHITE, whiten), base == B_DARK ? a * 0.6f : a);
                    seg(r0, theta0, theta1, r1, theta0, theta1, cIn, cIn, true);
                }
            }

            // An occasional burst: on some beats a white arc flashes outward from the core over a
            // random span of the fan, decaying within the beat.
            final long brst = (long) (t * 3.4f);
            final float bp = (t * 3.4f) - brst;
            if (hash(brst, 17, 2) > 0.42f) {
                final float decay = (1f - bp) * (1f - bp);
                final float spawn = bloom * 0.50f;
                final float thBase = hash(brst, 5, 8) * TAU;
                final float thSpan = 0.45f + (0.70f * hash(brst, 6, 8)); // 0.45–1.15 rad
                final int parts = high ? 6 : 3;
                for (int p = 0; p < parts; p++) {

                    final float f0 = p / (float) parts;
                    final float th0 = thBase + (thSpan * f0);
                    final float th1 = thBase + (thSpan * (p + 1) / (float) parts);
                    // Arc opacity: strongest mid-arc, falling off toward the two ends.
                    final float edge = 1f - (0.6f * Math.abs((f0 * 2f) - 1f));
                    seg(spawn, th0, th1, reach, th0, th1, argb(WHITE, 0.85f * decay * edge),
                            argb(B_CORE, 0.5f * decay * edge), true);
                }
                screen(B_CORE, 0.30f * decay, true);   // + a wide whole-screen bloom
            }

            // Smears: short coloured rays, each riding inside a wedge and taking its colour, rushing
            // outward and widening as they go; the tail is transparent, the head bright.
            final int smear = high ? 170 : 40;
            for (int i = 0; i < smear; i++) {

                final float smearSpeed = (t / (0.25f + (0.35f * hash(i, 2, 27))))
                        + hash(i, 3, 27);
                final long smearRun = (long) Math.floor(smearSpeed);
                final float sp = smearSpeed - smearRun;

                // A spoke inside its colour's wedge, so the smear carries that colour along it.
                final int smearWedge = (int) (hash(i, smearRun, 23) * wedge);
                final float th = rot + ((TAU * (smearWedge + hash(i, smearRun, 24))) / wedge);

                // Uses the same run formula and hash salt (21) as the wedge loop, so a smear gets
                // the exact colour of the wedge it rides in.
                final long smearDraw = (smearWedge + swapPhase) / swapRun;
                final float[] c = B_BANDS[(int) (hash(smearDraw, swapT, 21)
                        * B_BANDS.length) % B_BANDS.length];

                // Starts at the core and runs out past the screen edge.
                final float head = bloom * pow((reach * 1.6f) / bloom, sp);
                final float tail = head * (0.30f + (0.25f * hash(i, smearRun, 25)));
                final float w = px * (0.6f + (1.6f * hash(i, 9, 26))) * (0.6f + (2.2f * sp));
                ray(th, tail, head, w, argb(mix(c, WHITE, 0.15f), 0f),
                        argb(mix(c, WHITE, 0.35f), 0.85f), true);
            }

            // Streaks — pale free radial rays surging outward.
            final int streaks = high ? 150 : 46;
            for (int i = 0; i < streaks; i++) {

                final float u = (t / (0.30f + (0.45f * hash(i, 2, 7)))) + hash(i, 3, 7);
                final long run = (long) Math.floor(u);
                final float p = u - run;

                final float th = (hash(i, run, 13) * TAU) + (rot * 0.5f);
                final float r0 = bloom * 0.70f;
                final float head = r0 * pow((reach * 1.5f) / r0, p);
                final float tail = head * (0.45f + (0.30f * hash(i, run, 14)));
                final float[] c = B_STREAKS[(int) (hash(i, run, 15) * B_STREAKS.length)
                        % B_STREAKS.length];
                // About 30% of the streaks are drawn at double width.
                final float thick = hash(i, 9, 9) > 0.7f ? 1f : 0.5f;
                final float w = px * thick * (1f + (1.5f * p));

                ray(th, tail, head, w, argb(c, 0f), argb(c, 0.95f), true);
            }
        }

        // (2) The core: flickering white spikes, two additive glows and an opaque white heart.
        if (alpha > 0.003f) {

            final int blades = high ? 10 : 6;
            for (int i = 0; i < blades; i++) {
                final long flare = (long) (t * 10f);
                // flare/2 changes the angle at 5 Hz while the length re-rolls at 10 Hz.
                final float th = hash(i, flare / 2, 41) * TAU;
                final float len = bloom * (2.5f + (5.0f * hash(i, flare, 42)));
                ray(th, bloom * 0.30f, len, px * 0.75f, argb(WHITE, 0.95f),
                        argb(B_CORE, 0f), true);
            }
            glow(0f, 0f, bloom * 3.2f, argb(B_CYAN, 0.55f), argb(B_BLUE, 0f), true);
            glow(0f, 0f, bloom * 1.7f, argb(B_CORE, 0.9f), argb(B_CYAN, 0f), true);
            glow(0f, 0f, bloom, argb(WHITE, 1f), argb(WHITE, 0.55f), false);   // opaque white heart
        }
        // Later screen tints must not carry the vortex fade, because argb() multiplies in alpha.
        // Resetting it here lets the landing wash show while the vortex itself has faded out.
        alpha = 1f;

        // A brief additive tint while the dive opens, strongest halfway through.
        if (in < 1f) {
            // (1-in)·in·4 peaks at 1 when in = 0.5. The result is a 0.275 peak tint that is zero
            // at both ends of the dive.
            screen(B_CORE, 0.55f * (1f - in) * in * 4f * 0.5f, true);
        }
        // Landing: a white wash that rises with out, then clears again.
        if (out > 0f) {
            // The wash rises over out 0..0.30, holds at 1 until 0.42, then clears by out 1.0. The
            // middle branch gives smooth(<0) = 0, so 1 - 0 = 1 holds the plateau.
            final float landing = out < 0.30f ? smooth(out / 0.30f)
                    : 1f - smooth((out - 0.42f) / 0.58f);
            screen(WHITE, landing, false);
        }
    }

    // ---- DOOMSDAY — a rotating spiral: glowing green tunnel --------------------------------------

    private static void doom(final float t, final float in, final float out,
            final boolean high) {

        // A slow sway of the centre.
        centre(0.07f * sin(t * 0.9f), 0.05f * sin(t * 1.4f + 2f));

        // Sets hole and alpha, which the next line scales by the dive-in. exit() must run first,
        // because it assigns alpha rather than multiplying it.
        exit(out);
        // Fade the whole tunnel in with the dive.
        alpha *= smooth(in);

        if (alpha > 0.003f) {

            // Pure black behind the rings.
            backdrop(BLACK, BLACK);

            // The rings stream outward faster as the exit nears; the spiral turns at a fixed rate and
            // twist.
            final float speed = 5f + (6f * out);
            final float spin = t * 0.9f;
            final float twist = 1.15f;

            // Rings on a log scale: each ring is `growth` times the next one out, scrolled
            // continuously so they stream outward without jumps.
            final int sweep = high ? 40 : 24;
            final int wrap = high ? 17 : 11;
            final float growth = high ? 0.76f : 0.66f;
            final float far = reach * 1.2f;

            final float g = t * speed;
            final long nWrap = (long) Math.floor(g);
            final float vWrap = g - nWrap;
            for (int k = 0; k < wrap; k++) {

                // k - vWrap grows as time passes, so each ring shrinks toward the centre by a
                // factor of growth per unit of g. When vWrap wraps, nWrap advances and the ring
                // indices kw line up again without a jump.
                final float r1 = far * pow(growth, k - vWrap);
                final float r0 = r1 * growth;
                // The global ring index stays fixed to a ring while it moves. Hashes and the
                // every-seventh surge keyed on kw therefore travel with the ring instead of
                // flickering.
                final long kw = k + nWrap;

                // Spiral angles at the ring's outer and inner edges.
                final float th1 = spin + (twist * (float) Math.log(far / r1));
                final float th0 = spin + (twist * (float) Math.log(far / r0));
                final float veil = smooth((r0 - 0.16f) / 0.75f);   // rings fade to black toward the centre
                final boolean surge = Math.floorMod(kw, 7) == 0;    // every seventh ring is brighter

                for (int i = 0; i < sweep; i++) {

                    // Of every sweep/4 sectors, two are bright, one mid and the rest dim; the pattern
                    // shifts every second ring.
                    final int arm = Math.floorMod(i + (int) (kw / 2), sweep / 4);
                    float room = arm < 2 ? 0.42f + (0.50f * hash(i, kw, 3))
                            : arm == 2 ? 0.20f + (0.40f * hash(i, kw, 3)) : 0.30f * hash(i, kw, 4);
                    room = (room + (surge ? 0.22f : 0f)) * veil;

                    // Step the brightness into the palette; the dimmest sectors stay black.
                    final float[] c = room > 0.90f ? D_GREEN : room > 0.70f ? D_DARK
                            : room > 0.40f ? D_DEEP : room > 0.14f ? D_MURK : null;
                    if (c == null) {
                        continue;
                    }

                    final float t0 = (TAU * i) / sweep;
                    final float t1 = (TAU * (i + 1)) / sweep;

                    final int col = argb(c, 1f);
                    seg(r0, t0 + th0, t1 + th0, r1, t0 + th1, t1 + th1, col, col, false);
                }
            }

            // Wisps — short tapered streaks that follow the spiral outward, fading in from tail to
            // head, and re-rolled at each lap.
            final int wisps = high ? 44 : 16;
            for (int w = 0; w < wisps; w++) {

                final float wu = (t / (0.5f + (0.6f * hash(w, 2, 51)))) + hash(w, 3, 51);
                final long wr = (long) Math.floor(wu);
                final float wp = wu - wr;

                final float baseTh = (hash(w, wr, 52) * TAU) + spin;
                final float head = 0.20f * pow(far / 0.20f, wp);                 // outward
                final float tail = head * 0.62f;                                 // tail behind
                final float[] hue = hash(w, wr, 53) > 0.75f ? D_PALE
                        : hash(w, wr, 54) > 0.50f ? D_HOT : D_GREEN;
                final float tip = 0.80f;

                final float w2 = px * 0.5f * (1f + (2f * wp));                   // wider as it runs out
                final int parts = 3;                                           // segments along the spiral
                for (int s = 0; s < parts; s++) {
                    final float ra = tail + ((head - tail) * s / parts);
                    final float rb = tail + ((head - tail) * (s + 1) / parts);
                    final float ta = baseTh + (twist * (float) Math.log(far / ra));
                    final float tb = baseTh + (twist * (float) Math.log(far / rb));
                    line(cx + (cos(ta) * ra), cy + (sin(ta) * ra), cx + (cos(tb) * rb),
                            cy + (sin(tb) * rb), w2, argb(hue, tip * s / parts),
                            argb(hue, tip * (s + 1) / parts), true);
                }
            }

            // Black mouth: a soft black glow fading outward.
            glow(0f, 0f, 0.40f, argb(BLACK, 1f), argb(BLACK, 0f), false);

            // ...and a nearly solid black core inside it.
            glow(0f, 0f, 0.20f, argb(BLACK, 1f), argb(BLACK, 0.9f), false);

            // Bright green rim around the mouth, mostly intact: about 30% of its segments blink out,
            // re-rolled ten times a second.
            final float r = 0.20f + (0.012f * hash((long) (t * 10f), 2, 61));
            final int ringSegs = high ? 24 : 12;
            for (int i = 0; i < ringSegs; i++) {

                // Drops about 30% of the rim segments each tenth of a second.
                if (hash(i, (long) (t * 10f), 62) < 0.30f) {
                    continue;
                }

                final float t0 = (spin * 2f) + ((TAU * i) / ringSegs);
                final float t1 = (spin * 2f) + ((TAU * (i + 1)) / ringSegs);
                final int ci = argb(D_HOT, 0.9f);
                final int ci2 = argb(D_GREEN, 0.9f);
                seg(r, t0, t1, r + (px * 1.5f), t0, t1, ci, ci2, true);
            }

            // Lightning: pixel crackle clusters and jagged bolts along the spiral.
            final long cycle = (long) (t * 10f);
            crackle(t, cycle, high ? 13 : 6, far, twist, spin, new float[][] {D_PALE, D_HOT, D_GREEN},
                    71);

            int bolts = high ? 5 : 2;
            for (int b = 0; b < bolts; b++) {
                // Adding b·3 staggers the bolts, so each re-rolls every 3 cycles (0.3 s) but at a
                // different tick.
                final long bolt = (cycle + (b * 3L)) / 3;
                if (hash(b, bolt, 81) < 0.25f) {
                    continue;
                }

                final float baseTh = (hash(b, bolt, 82) * TAU) + spin;
                final float ra = 0.30f + (0.35f * hash(b, bolt, 83));
                final float rb = ra * (2.2f + (1.5f * hash(b, bolt, 84)));
                // The seed changes every cycle, so the jagged shape re-rolls ten times a second
                // while the bolt's position holds for three cycles.
                bolt(baseTh, ra, rb, far, twist, (cycle * 31L) + b, 0.09f, px * 1.6f, argb(D_GREEN,
                        0.9f), px * 0.7f, argb(BLACK, 1f), high ? 8 : 5);
            }
        }
        alpha = 1f;

        // Dive-in tint and landing flash.
        if (in < 1f) {
            screen(D_HOT, 0.45f * (1f - in) * in * 2f, true);
        }
        if (out > 0f) {
            screen(D_PALE, 0.50f * bell(out, 0.18f, 0.50f), true);
        }
    }

    // ---- RIFT — twisting banded vortex (same ring/lightning mechanics as doomsday) ---------------

    private static void rift(final float t, final float in, final float out,
            final boolean high) {

        centre(0.09f * sin(t * 0.7f), 0.06f * sin(t * 1.1f + 0.5f));

        exit(out);
        // Fade the whole tunnel in with the dive, as in doomsday.
        alpha *= smooth(in);

        if (alpha > 0.003f) {

            // Solid deep-space backdrop.
            backdrop(R_SPACE, R_SPACE);

            final float speed = 3.2f + (5.0f * out);
            final float spin = -t * 0.45f;
            final float twist = 0.7f;

            // Same outward-flowing spiral rings as doomsday, but every sector is filled: its
            // brightness is stepped into five levels and blended from space through violet to fog.
            final int sweep = high ? 36 : 20;
            final int wrap = high ? 13 : 9;
            final float growth = high ? 0.72f : 0.62f;
            final float far = reach * 1.2f;
            final float g = t * speed;
            final long nWrap = (long) Math.floor(g);
            final float vWrap = g - nWrap;

            // crackle[2] is read here, which is why riftPalette requires at least three entries.
            final float[] deep = {rCrackle[2][0] * 0.5f, rCrackle[2][1] * 0.5f,
                    rCrackle[2][2] * 0.62f};

            // On most beats a storm flashes: a strobe lighting the rings near one angle.
            final long flash = (long) (t * 2.7f);
            final float fp = (t * 2.7f) - flash;

            final boolean lit = hash(flash, 9, 91) > 0.30f;

            // Strobe envelope over the beat: full for 10% of the beat, a dim gap until 18%, a
            // second full flash fading linearly to 0 at 45%, then dark.
            final float flashBr = !lit ? 0f
                    : fp < 0.10f ? 1f : fp < 0.18f ? 0.15f : fp < 0.45f ? 1f - ((fp - 0.18f) / 0.27f)
                            : 0f;

            final float flashAng = hash(flash, 4, 92) * TAU;

            for (int k = 0; k < wrap; k++) {

                final float r1 = far * pow(growth, k - vWrap);
                final float r0 = r1 * growth;
                final long kw = k + nWrap;

                // Spiral angles at the ring's outer and inner edges.
                final float th1 = spin + (twist * (float) Math.log(far / r1));
                final float th0 = spin + (twist * (float) Math.log(far / r0));

                // 1 near the centre, falling to 0 by radius 1. It brightens the bands toward the
                // mouth.
                final float veil = 1f - smooth((r0 - 0.10f) / 0.90f);

                for (int i = 0; i < sweep; i++) {

                    final float room = (0.55f * hash(i / 3, kw / 2, 5)) + (0.45f * hash(i, kw, 6));
                    // Quantises to the steps 0, 0.2, 0.4, 0.6, 0.8, giving hard-edged bands.
                    final float bandH = (float) Math.floor(room * 5f) / 5f;

                    final float t0 = (TAU * i) / sweep;
                    final float t1 = (TAU * (i + 1)) / sweep;

                    // Storm light: strongest at the storm's angle, falling off within 0.9 rad.
                    float dist = 0f;
                    if (flashBr > 0f) {
                        // Angular distance from the storm to the sector's outer edge, wrapped into
                        // [-π, π] so the falloff works across the 0/2π seam.
                        final float d = Math.abs(wrap(t0 + th1 - flashAng));
                        dist = flashBr * clamp(1f - (d / 0.9f)) * (0.4f + (0.6f * bandH));
                    }

                    // Some sectors are violet, the rest deep; the brightest steps lean toward the far
                    // fog colour, the storm light and the mouth toward the near one.
                    final float[] body = hash(i / 4, kw / 3, 8) > 0.7f ? R_VIOLET : deep;
                    final float[] c = mix(mix(R_SPACE, body, bandH * (0.75f + (0.25f * veil))),
                            rFogFar, bandH >= 0.80f ? 0.32f : bandH >= 0.60f ? 0.10f : 0f);
                    final float[] out1 = mix(c, rFogNear, clamp((dist * 0.80f) + (veil * bandH * 0.30f)));

                    final int col = argb(out1, 1f);
                    seg(r0, t0 + th0, t1 + th0, r1, t0 + th1, t1 + th1, col, col, false);
                }
            }

            // Fog puffs — soft glows drifting outward along the spiral, growing as they go.
            final int wisps = high ? 18 : 7;
            for (int k = 0; k < wisps; k++) {

                final float wu = (t / (1.1f + (0.9f * hash(k, 2, 101)))) + hash(k, 3, 101);
                final long wr = (long) Math.floor(wu);
                final float wp = wu - wr;

                // Start at radius 0.25 and drift out past the screen edge.
                final float r = 0.25f * pow(far / 0.25f, wp);
                final float a = (hash(k, wr, 102) * TAU) + spin + (twist * (float) Math.log(far / r));
                final float radius = 0.30f + (0.25f * hash(k, wr, 103));
                final float size = radius * (0.4f + r);

                // Ramps to 0.2 over the first fifth of the lap.
                final float glow = Math.min(1f, wp * 5f) * 0.20f;   // quick fade-in at spawn
                glow(cos(a) * r, sin(a) * r, size, argb(mix(rFogFar, rFogNear, 0.5f),
                        glow), argb(rFogFar, 0f), true);
            }

            if (flashBr > 0.1f) {
                // The bolt's seed changes once, between the first flash and the second (at fp
                // 0.18). Each flash therefore gets its own shape.
                final long fid = (flash * 7L) + (fp < 0.18f ? 0 : 1);
                bolt(flashAng, 0.28f, far * 0.80f, far, 0f, fid, 0.16f, px * 2.6f,
                        argb(rCrackle[2], 0.7f * flashBr), px * 0.8f, argb(mix(rCrackle[0], WHITE, 0.6f),
                                flashBr), high ? 10 : 6);

                if (high) {
                    bolt(flashAng + 0.35f, 0.60f, far * 0.70f, far, 0f, fid + 3L, 0.20f, px * 1.6f,
                            argb(rCrackle[2], 0.5f * flashBr), px * 0.5f, argb(rCrackle[0], 0.9f * flashBr),
                            6);
                }

                screen(rFogNear, 0.13f * flashBr, true);
            }

            // Stars — streaks with a dot at the head, rushing radially outward.
            final int stars = high ? 110 : 36;
            for (int s = 0; s < stars; s++) {

                final float u = (t / (0.40f + (0.70f * hash(s, 2, 111)))) + hash(s, 3, 111);
                final long run = (long) Math.floor(u);
                final float p = u - run;

                final float a = hash(s, run, 112) * TAU;

                final float r0 = 0.12f * pow((far * 1.3f) / 0.12f, p);
                final float r1 = r0 * (0.60f + (0.25f * hash(s, run, 113)));

                final float[] c = hash(s, 7, 114) > 0.6f ? WHITE : hash(s, 7, 115) > 0.5f
                        ? rCrackle[0] : rCrackle[1];
                // The streak widens from 0.45 to 0.9 px as the star runs its lap.
                final float sw = px * 0.45f * (1f + p);

                ray(a, r1, r0, sw, argb(c, 0f), argb(c, 0.9f), true);

                // Round dot at the leading tip, so stars read as points, not only streaks.
                final float dx = cx + (cos(a) * r0);
                final float dy = cy + (sin(a) * r0);
                // Radius 0 is a single cell of size px·(0.6+p), growing as the star runs out.
                disc(dx, dy, 0, px * (0.6f + p), argb(WHITE, 0.95f), true);
            }

            // The mouth: a pulsing glow in three layers, from a wide crackle-coloured aura to a
            // white centre.
            final float mp = 0.11f + (0.015f * sin(t * 6f));   // pulsing mouth radius
            glow(0f, 0f, mp * 3.4f, argb(rCrackle[1], 0.4f), argb(rCrackle[2], 0f), true);
            glow(0f, 0f, mp * 1.6f, argb(rFogNear, 0.8f), argb(rCrackle[1], 0f), true);
            glow(0f, 0f, mp * 0.6f, argb(WHITE, 0.9f), argb(rFogNear, 0.3f), true);

            // Pixel crackle along the spiral.
            crackle(t, (long) (t * 10f), high ? 6 : 3, far, twist, spin, rCrackle, 121);
        }
        alpha = 1f;

        // Dive-in tint, then the landing flash.
        if (in < 1f) {
            screen(rFogNear, 0.45f * (1f - in) * in * 2f, true);
        }
        if (out > 0f) {
            screen(rFogNear, 0.55f * bell(out, 0.18f, 0.50f), true);
        }
    }

    // ---- shared effects --------------------------------------------------------------------------

    /** The exit: open the portal hole once {@code out} passes 0.1, growing past the screen edge, and
     *  fade the artwork over the last 40% of {@code out}. */
    private static void exit(final float out) {

        final float e = smooth((out - 0.10f) / 0.90f);

        // At full open the hole's radius exceeds the reach, so no tunnel is left on screen.
        hole = out <= 0.10f ? 0f : (e * e * reach * 1.25f) + (e * 0.20f);

        // Full opacity until out 0.6, fading to 0 at out 1.0.
        alpha = 1f - smooth((out - 0.60f) / 0.40f);
    }

    /** Pixel lightning: clusters that ride outward along the spiral, each a scatter of rimmed pixel
     *  dots (palette rim, black centre) with flickering bright specks around them. */
    private static void crackle(final float t, final long cycle, final int clusters,
            final float far, final float twist, final float spin,
            final float[][] palette, final int salt) {

        for (int k = 0; k < clusters; k++) {
            final float u = (t / (0.9f + (0.8f * hash(k, 2, salt)))) + hash(k, 3, salt);
            final long run = (long) Math.floor(u);
            // Each cluster travels outward from radius 0.3, re-rolling its angle each lap.
            final float p = u - run;
            final float r = 0.30f * pow((far * 0.95f) / 0.30f, p);
            final float a = (hash(k, run, salt + 1) * TAU) + spin + (twist * (float) Math.log(far / r));
            final float ccx = cx + (cos(a) * r);
            final float ccy = cy + (sin(a) * r);
            final float size = px * (0.6f + (1.15f * r));   // pixel size grows with r
            // A quick scale-up at birth, then a snappy settle from a small overshoot.
            final float pop = p < 0.12f ? 1.3f * (p / 0.12f)
                    : p < 0.20f ? 1.3f - (0.3f * ((p - 0.12f) / 0.08f)) : 1.0f;

            // The cluster: a loose scatter of pixel dots around the cluster centre.
            final int dots = 4 + (int) (hash(k, run, salt + 2) * 5);   // 4-8 dots
            final float spread = size * 8f;
            for (int d = 0; d < dots; d++) {
                // k·16 + d gives each dot its own id. This assumes fewer than 16 dots or specks
                // per cluster; the code yields at most 8 and 6.
                final float dx0 = (hash((k * 16L) + d, run, salt + 3) - 0.5f) * 2f * spread;
                final float dy0 = (hash((k * 16L) + d, run, salt + 4) - 0.5f) * 2f * spread;
                final float dd = 1f + (2.6f * hash((k * 16L) + d, run, salt + 5) * hash(
                        (k * 16L) + d, run, salt + 11));
                // pop AND per-dot flicker on the faster cycle.
                final int rad = Math.round(dd * pop * (0.8f + (0.2f * hash((k * 16L) + d, cycle,
                        salt + 6))));
                if (rad < 1) {
                    continue;
                }   // skip dots too small to draw
                // Rimmed dot: a palette disc with a black disc one cell smaller on top, both snapped
                // to the cluster's pixel grid.
                final float[] c = palette[(int) (hash((k * 16L) + d, run, salt + 7) * 3) % 3];
                final float dxs = snap(ccx + dx0, size);
                final float dys = snap(ccy + dy0, size);
                disc(dxs, dys, rad, size, argb(c, 1f), false);
                // A radius one smaller leaves a one-cell palette rim. With rad 1 the black disc is
                // a single cell.
                disc(dxs, dys, rad - 1, size, argb(BLACK, 1f), false);
            }

            // Speckle sparks — bright single-cell specks scattered around the dots.
            final int specks = 3 + (int) (hash(k, cycle, salt + 8) * 4);
            for (int s = 0; s < specks; s++) {
                final float sx = (hash((k * 16L) + s, cycle, salt + 9) - 0.5f) * 2.6f * spread;
                final float sy = (hash((k * 16L) + s, cycle, salt + 10) - 0.5f) * 2.6f * spread;
                disc(snap(ccx + sx, size), snap(ccy + sy, size), 0, size, argb(palette[s % 2], 1f), true);
            }
        }
    }

    /** One jagged bolt along the spiral from radius {@code ra} to {@code rb} at angle
     *  {@code baseTh}: a wide halo stroke under a narrow core stroke. The jitter is seeded by
     *  {@code seed}. */
    private static void bolt(final float baseTh, final float ra, final float rb, final float far,
            final float twist, final long seed, final float jag, final float wideW,
            final int wideCol, final float coreW, final int coreCol, final int parts) {

        final float[] bx = new float[parts + 1];
        final float[] by = new float[parts + 1];
        for (int p = 0; p <= parts; p++) {
            // Points are spaced geometrically from ra to rb. ra must be positive because it
            // divides and feeds the log.
            final float r = ra * pow(rb / ra, p / (float) parts);
            // The root point stays on the spiral; every later point is jittered sideways.
            final float jg = p == 0 ? 0f : ((hash(seed, p, 201) - 0.5f) * 2f) * jag;
            final float a = baseTh + (twist * (float) Math.log(far / r)) + jg;
            bx[p] = cx + (cos(a) * r);
            by[p] = cy + (sin(a) * r);
        }
        // Halo first, then core, so the narrow core is drawn over the wide stroke.
        for (int pass = 0; pass < 2; pass++) {
            final float w = pass == 0 ? wideW : coreW;
            final int ca = pass == 0 ? wideCol : coreCol;
            for (int p = 0; p < parts; p++) {
                // Uniform colour; the stroke widens toward the outer end.
                final float tp = 0.6f + (1.2f * p / parts);
                line(bx[p], by[p], bx[p + 1], by[p + 1], w * tp, ca, ca, false);
            }
        }
    }

    // ---- primitives ------------------------------------------------------------------------------

    private static void backdrop(final float[] inside, final float[] outside) {

        // A low-segment fan from the centre out past the screen edge, blending inner to outer colour.
        final int segs = 16;
        final int inc = argb(inside, 1f);
        final int outc = argb(outside, 1f);

        for (int i = 0; i < segs; i++) {
            final float t0 = (TAU * i) / segs;
            final float t1 = (TAU * (i + 1)) / segs;
            // 1.1·reach so the fan covers the corners even with the 4% margin in reach.
            seg(0f, t0, t1, reach * 1.1f, t0, t1, inc, outc, false);
        }
    }

    /** Full-screen tint: {@code additive} brightens, otherwise a normal alpha wash. Nearly
     *  transparent tints are skipped. */
    private static void screen(final float[] c, final float a, final boolean additive) {

        if (a <= 0.003f) {
            return;
        }
        final int col = argb(c, a);
        sink.quad(-aspect, -1f, aspect, -1f, aspect, 1f, -aspect, 1f, col, col, col, col, additive);
    }

    /** A filled ring sector from radius r0 (angles a00..a01) to r1 (angles a10..a11), clipped and
     *  feathered at the portal hole. */
    private static void seg(float r0, final float a00, final float a01, final float r1,
            final float a10, final float a11, int cIn, int cOut,
            final boolean add) {

        if (r1 <= hole) {
            return;
        }   // fully inside the portal hole
        // The inner edge is pulled out to the hole, so the visible part of a straddling sector
        // still draws.
        if (r0 < hole) {
            r0 = hole;
        }
        cIn = feather(cIn, r0);
        cOut = feather(cOut, r1);
        // Skip only when both edges have faded to nothing.
        if ((cIn >>> 24) == 0 && (cOut >>> 24) == 0) {
            return;
        }
        sink.quad(cx + (cos(a00) * r0), cy + (sin(a00) * r0), cx + (cos(a01) * r0),
                cy + (sin(a01) * r0), cx + (cos(a11) * r1), cy + (sin(a11) * r1),
                cx + (cos(a10) * r1), cy + (sin(a10) * r1), cIn, cIn, cOut, cOut, add);
    }

    /** A straight radial ray from (r0) to (r1) at angle {@code ang}, constant width. */
    private static void ray(final float ang, float r0, final float r1, final float w, final int c0,
            final int c1, final boolean add) {

        if (r1 <= hole) {
            return;
        }
        r0 = Math.max(r0, hole);
        final float cs = cos(ang);
        final float sn = sin(ang);
        line(cx + (cs * r0), cy + (sn * r0), cx + (cs * r1), cy + (sn * r1), w, c0, c1, add);
    }

    /** A straight segment of constant half-width {@code w}. */
    private static void line(final float x0, final float y0, final float x1, final float y1,
            final float w, int c0, int c1, final boolean add) {

        final float dx = x1 - x0;
        final float dy = y1 - y0;
        final float len = (float) Math.sqrt((dx * dx) + (dy * dy));
        if (len < 1.0e-5f) {
            return;
        }
        // Fade to nothing as the stroke crosses the portal hole (keyed to its midpoint radius).
        final float k = holeFade((float) Math.hypot((x0 + x1) * 0.5f - cx,
                (y0 + y1) * 0.5f - cy));
        if (k <= 0f) {
            return;
        }
        c0 = scaleAlpha(c0, k);
        c1 = scaleAlpha(c1, k);
        // Perpendicular half-width vector, then a flat-cap quad along the stroke.
        final float nx = (-dy / len) * w;
        final float ny = (dx / len) * w;
        sink.quad(x0 - nx, y0 - ny, x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, c0, c0,
                c1, c1, add);
    }

    /** A radial glow at offset (x, y) from the centre, fading from {@code cIn} to {@code cOut}. */
    private static void glow(final float x, final float y, final float rad, int cIn, int cOut,
            final boolean add) {

        // Fade as the glow nears the portal hole (keyed to its offset plus half its radius); glows
        // on the centre vanish as soon as the hole opens.
        float k = holeFade((float) Math.hypot(x, y) + ((x == 0f && y == 0f) ? 0f : rad * 0.5f));
        // Centred glows would otherwise key on distance 0 and still fade gradually. This forces
        // them off the moment the hole opens.
        if (hole > 0f && x == 0f && y == 0f) {
            k = 0f;
        }
        if (k <= 0f || rad <= 0f) {
            return;
        }
        cIn = scaleAlpha(cIn, k);
        cOut = scaleAlpha(cOut, k);
        // 12 rim points, two arc steps per quad.
        final int segs = 12;
        for (int i = 0; i < segs; i += 2) {
            final float t0 = (TAU * i) / segs;
            final float t1 = (TAU * (i + 1)) / segs;
            final float t2 = (TAU * (i + 2)) / segs;
            final float ox = cx + x;
            final float oy = cy + y;
            // Each quad is a fan wedge: the centre plus three rim points covering two arc steps.
            // Six quads close the 12-point circle.
            sink.quad(ox, oy, ox + (cos(t0) * rad), oy + (sin(t0) * rad), ox + (cos(t1) * rad),
                    oy + (sin(t1) * rad), ox + (cos(t2) * rad), oy + (sin(t2) * rad), cIn, cOut,
                    cOut, cOut, add);
        }
    }

    /** A pixel-style disc of radius {@code n} cells (cell size {@code s}) centred at (x, y), drawn
     *  one row of cells at a time; {@code 0} is a single cell and a negative radius draws nothing. */
    private static void disc(final float x, final float y, final int n, final float s,
            int col, final boolean add) {

        // The whole disc fades as a unit, keyed to its centre's distance from the portal hole.
        float k = holeFade((float) Math.hypot(x - cx, y - cy));
        if (k <= 0f || n < 0) {
            return;
        }
        col = scaleAlpha(col, k);
        for (int r = -n; r <= n; r++) {
            // Half-width of this row in cells, rounded from the circle.
            final int half = (int) Math.floor(Math.sqrt((n * n) - (r * r)) + 0.5);
            final float x0 = x - ((half + 0.5f) * s);
            final float x1 = x + ((half + 0.5f) * s);
            final float y0 = y + ((r - 0.5f) * s);
            final float y1 = y0 + s;
            sink.quad(x0, y0, x1, y0, x1, y1, x0, y1, col, col, col, col, add);
        }
    }

    // Opacity ramp from 0 at the hole's edge to 1 just outside it; always 1 while the hole is closed.
    private static float holeFade(final float r) {

        if (hole <= 0f) {
            return 1f;
        }
        // The feather width grows with the hole: with hole 0.5, alpha ramps from 0 to 1 over 0.14
        // of radius.
        return clamp((r - hole) / ((0.2f * hole) + 0.04f));
    }

    private static int feather(final int col, final float r) {

        return hole <= 0f ? col : scaleAlpha(col, holeFade(r));
    }

    private static int scaleAlpha(final int col, final float k) {

        if (k >= 1f) {
            return col;
        }
        // Negative k is floored to 0; the colour bits are kept.
        final int a = (int) ((col >>> 24) * Math.max(0f, k));
        return (a << 24) | (col & 0xFFFFFF);
    }

    // ---- colour and math helpers -----------------------------------------------------------------

    /** Pack an RGB colour with an alpha into an ARGB int, scaled by the global opacity so every
     *  draw fades out uniformly. */
    private static int argb(final float[] c, final float a) {

        // Multiplying by alpha here means every primitive fades with the style's global opacity,
        // with no per-call changes. The +0.5 rounds to the nearest byte.
        final int aa = (int) ((clamp(a * alpha) * 255f) + 0.5f);
        final int r = (int) ((clamp(c[0]) * 255f) + 0.5f);
        final int g = (int) ((clamp(c[1]) * 255f) + 0.5f);
        final int b = (int) ((clamp(c[2]) * 255f) + 0.5f);
        return (aa << 24) | (r << 16) | (g << 8) | b;
    }

    private static float[] mix(final float[] a, final float[] b, final float f) {

        final float t = clamp(f);
        return new float[] {a[0] + ((b[0] - a[0]) * t), a[1] + ((b[1] - a[1]) * t),
                a[2] + ((b[2] - a[2]) * t)};
    }

    /** A 0 → 1 → 0 envelope, peaking at {@code peak} and back to 0 at {@code end}. */
    private static float bell(final float x, final float peak, final float end) {

        // peak and end must differ and peak must be non-zero, or the division produces NaN or
        // infinity.
        return x <= peak ? smooth(x / peak) : 1f - smooth((x - peak) / (end - peak));
    }

    private static float snap(final float v, final float s) {

        // Rounds to the nearest multiple of s, so dots land on a shared cell grid.
        return (float) Math.floor((v / s) + 0.5f) * s;
    }

    private static float wrap(float a) {

        // Java % keeps the dividend's sign, so both ends are folded into [-π, π].
        a %= TAU;
        return a > Math.PI ? a - TAU : a < -Math.PI ? a + TAU : a;
    }

    private static float clamp(final float v) {

        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    private static float smooth(float t) {

        t = clamp(t);
        // Smoothstep 3t² - 2t³. Inputs are clamped first, so any range maps into 0..1.
        return t * t * (3f - (2f * t));
    }

    private static float pow(final float a, final float b) {

        return (float) Math.pow(a, b);
    }

    private static float sin(final float v) {

        return (float) Math.sin(v);
    }

    private static float cos(final float v) {

        return (float) Math.cos(v);
    }

    // ---- deterministic hash ----------------------------------------------------------------------

    /** Stable hash of three integers to [0,1). Pure integer ops, so the same ids always give the
     *  same value on any machine. */
    static float hash(final long a, final long b, final long c) {

        // Mixes three ids by multiplying each by a large odd 64-bit constant and XOR-ing, then two
        // shift-xor rounds and a multiply spread the bits. Overflow wraps in Java long arithmetic,
        // so results are the same on every JVM.
        long h = (a * -7046029254386353131L) ^ (b * -4417276706812531889L)
                ^ (c * 1609587929392839161L);
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // Keeps the low 24 bits, which a float holds exactly, so the result is in [0, 1) and never
        // reaches 1. Example: 0xFFFFFF gives 16777215/16777216.
        return (h & 0xFFFFFF) / 16777216f;
    }
}
