package com.melmelix.ironman.bench.client;

import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.BenchRegistry;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.bench.StepType;
import com.melmelix.ironman.bench.Tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * The hands. Per-frame interpretation of the pointer and held state onto the shared
 * hand animation, with one method per {@link StepType}: place = carry and lower;
 * hammer = swing on the rhythm; solder/weld = trace the seam; screw = drive until seated;
 * wire = drag one end onto the other; wrap = turns about the pin; pour = tilt and fill;
 * insert = carry and press in.
 */
public final class StepPlay {
    private StepPlay() {}

    // ---- input latches, written from the GUI event handlers -------------------------
    static double mouseX, mouseY;
    static boolean down, rdown, shift;
    private static boolean pressed, rpressed, released;
    private static float scroll;

    static void press(int button) {
        if (button == 0) { down = true; pressed = true; }
        else if (button == 1) { rdown = true; rpressed = true; }
    }

    static void release(int button) {
        if (button == 0) { if (down) released = true; down = false; }
        else if (button == 1) rdown = false;
    }

    static void wheel(double amount) { scroll += (float) amount; }

    // ---- the local step model --------------------------------------------------------
    private static String key = "";

    /** The step index the state belongs to; a step change clears everything. */
    static int stepIndex = -1;

    /** The active step's type (null between steps). */
    static StepType type;
    static double stepAt;
    static final float[] prog = new float[64];
    private static final float[] aux = new float[64];
    private static final float[] qual = new float[64];
    /** Sent-at time per beat, for the acknowledgement watchdog. */
    private static final double[] pending = new double[64];
    private static final double[] lifted = new double[64];

    // ---- per-type working state --------------------------------------------------------
    static int hover = -1, carrying = -1, active = -1, dragging = -1;
    static boolean dragFromB;
    static int quick = -1;
    static double quickAt;

    static double swingAt;
    private static boolean impacted;
    private static int strikeMark = -1;
    private static float strikeQ;
    private static final float[] strikePos = new float[2];

    private static float wrapAccum, wrapLast;
    private static boolean wrapHas;
    /** Counting direction of the wrap drag. */
    static int wrapDir;
    static float wrapFrac;

    static int flask = -1;
    static float flaskContent, pourSpilled;
    /** The cup currently being filled. */
    static int pourCup = -1;
    private static boolean pourFlowing;
    static final float[] stream = new float[3];
    static boolean streaming;

    static float pressDepth;
    private static boolean pressLocked;

    private static double tickSoundAt, fxAt;

    // ---- the hands (smoothed each frame onto resolved targets) --------------------------
    static Tool tool = Tool.HAND;
    /** Working tip / steady hand targets, bench-local. */
    static final float[] tip = {0.25f, 0.2f, 0.3f}, left = {-0.4f, 0.12f, 0.3f};
    private static final float[] tipWant = {0.25f, 0.2f, 0.3f}, leftWant = {-0.4f, 0.12f, 0.3f};
    static float swing, spin, tilt;
    private static float spinWant;

    static boolean lit;
    /** The welding visor's drop, eased: 0 up, 1 down. */
    static float visor;
    /** The free hand holds the wire spool (wrap). */
    static boolean leftSpool;

    static double dipAt;
    private static double lastFrame;

    record Popup(String key, float x, float y, float z, double at, int colour) {}

    static final List<Popup> POPUPS = new ArrayList<>();
    static float lastQuality = -1f;
    /** Press depth band for a good seat. */
    static final float PRESS_LO = 0.7f;
    static final float PRESS_HI = 0.96f;

    // ============================================================================================
    static void reset() {
        key = "";
        stepIndex = -1;
        type = null;
        clearStep();
        released = rpressed = pressed = rdown = down = false;
        scroll = 0;
        POPUPS.clear();
        lastQuality = -1f;
        visor = 0;
    }

    private static void clearStep() {
        Arrays.fill(prog, 0f);
        Arrays.fill(aux, 0f);
        Arrays.fill(qual, 0f);
        Arrays.fill(pending, 0d);
        Arrays.fill(lifted, 0d);
        quick = dragging = active = carrying = hover = -1;
        swingAt = 0;
        strikeMark = -1;
        wrapAccum = 0;
        wrapHas = false;
        wrapDir = -1;
        wrapFrac = 0;
        flask = pourCup = -1;
        pourSpilled = 0f;
        pourFlowing = false;
        flaskContent = 1f;
        streaming = false;
        pressDepth = 0f;
        pressLocked = false;
        lit = false;
        spinWant = spin = tilt = swing = 0f;
        leftSpool = false;
    }

    // ---- cursor → bench plane ----------------------------------------------------------------
    /** The pointer on the plane at working height as {x, z}, or the tip target if unavailable. */
    private static float[] cursor(float y) {
        float[] c = BenchCam.settled() ? BenchCam.onPlane(mouseX, mouseY, y) : null;
        return c == null ? new float[] {tipWant[0], tipWant[2]} : c;
    }

    private static float dist(float[] a, float x, float z) {
        return (float) Math.hypot(a[0] - x, a[1] - z);
    }

    /** True once beat {@code beat} is sent or acknowledged, unless it was just lifted back off. */
    static boolean done(CraftSession s, int beat) {
        // Beats are indexed into 64-slot arrays; anything outside 0..63 counts as not done.
        if (beat < 0 || beat >= 64) return false;
        if (lifted[beat] > 0) return false;
        // A locally sent beat counts as done at once, before the server confirms it, so the same
        // beat is not sent twice.
        return pending[beat] > 0 || s.beatDone(stepIndex, beat);
    }

    private static void beat(int beat, int variant, float quality) {
        // Stamping the send time is what lets done() treat the beat as finished and lets the
        // watchdog in frame() time it out.
        pending[beat] = BenchClient.now();
        lastQuality = quality;
        BenchClient.send(2, stepIndex, beat, variant, quality, "");
    }

    private static void popup(String key, float x, float y, float z, int colour) {
        POPUPS.add(new Popup(key, x, y, z, BenchClient.now(), colour));
        // Only the eight newest popups are kept; the oldest is dropped first.
        if (POPUPS.size() > 8) POPUPS.remove(0);
    }

    private static void want(float x, float y, float z) {
        tipWant[0] = x; tipWant[1] = y; tipWant[2] = z;
    }

    private static void wantLeft(float x, float y, float z) {
        leftWant[0] = x; leftWant[1] = y; leftWant[2] = z;
    }

    /** Enter: continue past a step with optional beats once all required beats are done. */
    static boolean canContinue(CraftSession s) {
        BenchStep st = s == null ? null : s.currentStep();
        if (st == null || !st.hasOptional() || s.auto()) return false;
        long req = st.requiredMask();
        // The required mask is a long, so only beat indices below 64 can be required.
        for (int i = 0; i < st.beats(); i++)
            if ((req & (1L << i)) != 0 && !s.beatDone(s.step(), i)) return false;
        return true;
    }

    /** Escape: let go of whatever is in hand; false if nothing was held. */
    static boolean escape() {
        // A rack flask counts as held only while it is tilted past 1 degree, so a level flask in
        // hand does not swallow Escape.
        if (carrying < 0 && quick < 0 && dragging < 0
                && !(flask >= 0 && type == StepType.POUR && tilt > 1f)
                && active < 0) return false;
        carrying = quick = dragging = active = -1;
        lit = false;
        // Clearing down stops the next frame from treating the still-held button as a continued
        // drag or trace.
        down = false;
        if (type == StepType.POUR) flask = -1;
        BenchClient.play(BenchRegistry.PICK, 0.4f, 0.8f);
        return true;
    }

    // ---- the frame ------------------------------------------------------------------------------
    static void frame() {
        double now = BenchClient.now();
        // The first frame assumes about 16 ms; later gaps are capped at 0.1 s so a stall does not
        // jump eased values or tilt/press amounts.
        float dt = lastFrame == 0 ? 0.016f : (float) Math.min(0.1, (now - lastFrame) / 1000.0);
        lastFrame = now;

        BenchHost host = BenchClient.host();
        CraftSession s = host == null ? null : host.craft();
        BenchStep st = s == null ? null : s.currentStep();
        // The key joins set id, step index and session state, so a change to any of them resets
        // the local model; with no session it is the empty key.
        String k = s == null ? "" : s.setId() + "#" + s.step() + "#" + s.state();
        if (!k.equals(key)) {
            key = k;
            clearStep();
            stepIndex = s == null ? -1 : s.step();
            stepAt = now;
            if (st != null && st.tool != tool) BenchClient.play(BenchRegistry.TOOL_SWAP, 0.5f, 1f);
        }
        type = st == null ? null : st.type;
        streaming = false;

        if (st != null && !s.auto() && BenchCam.settled()) {
            // Watchdog: a beat the server never acknowledges is unsent.
            for (int i = 0; i < 64; i++) {
                // A pending beat clears either when the server confirms it or after 1600 ms; if it
                // timed out unconfirmed, its progress and aux are zeroed so the beat can be played
                // again.
                if (pending[i] > 0 && (s.beatDone(stepIndex, i) || now - pending[i] > 1600)) {
                    if (!s.beatDone(stepIndex, i)) { prog[i] = 0; aux[i] = 0; }
                    pending[i] = 0;
                }
                // A lift is honoured until the server reports the beat undone or 1600 ms pass, so
                // done() does not flicker back to true in between.
                if (lifted[i] > 0 && (!s.beatDone(stepIndex, i) || now - lifted[i] > 1600)) lifted[i] = 0;
            }
            tool = st.tool;
            // Only wrap holds the spool in the free hand.
            leftSpool = false;
            switch (st.type) {
                case PLACE -> place(host, s, st, now);
                case HAMMER -> hammer(s, st, now);
                case SOLDER, WELD -> trace(s, st, now, dt);
                case SCREW -> screw(s, st, now);
                case WIRE -> wire(s, st);
                case WRAP -> wrap(s, st);
                case POUR -> pour(host, s, st, now, dt);
                case INSERT -> insert(s, st, now, dt);
                default -> { }
            }
        } else {
            tool = Tool.HAND;
            lit = false;
            leftSpool = false;
            // Hands rest at the near edge of the bench.
            float hz = host == null ? 0.4f : host.benchFrame().halfZ() - 0.06f;
            float cx = host == null ? 0f : (float) host.benchFrame().eye().x;
            want(cx + 0.24f, 0.05f, hz);
            wantLeft(cx - 0.24f, 0.05f, hz);
            // With no live step the swing eases back to rest rather than snapping.
            swing += (0f - swing) * BenchGeo.approach(dt, 0.1f);
        }

        // The tip eases faster than the steady hand, so the working hand leads.
        float kt = BenchGeo.approach(dt, 0.055f), kl = BenchGeo.approach(dt, 0.12f);
        for (int i = 0; i < 3; i++) {
            tip[i] += (tipWant[i] - tip[i]) * kt;
            left[i] += (leftWant[i] - left[i]) * kl;
        }
        spin += (spinWant - spin) * BenchGeo.approach(dt, 0.05f);
        // The visor drops while the weld arc is lit and lifts more slowly.
        float v = lit && type == StepType.WELD ? 1f : 0f;
        // The visor drops with the faster constant and lifts with the slower one.
        visor += (v - visor) * BenchGeo.approach(dt, v > visor ? 0.05f : 0.25f);

        POPUPS.removeIf(p -> now - p.at() > 900);

        // Edge inputs are single-frame.
        released = rpressed = pressed = false;
        scroll = 0;
    }

    // ===== place: carry, hover the actual target (ghost) ====================================
    private static void place(BenchHost host, CraftSession s, BenchStep st, double now) {
        float y = st.height;
        int kind = host.benchKind();
        BenchSet set = s.set();

        // Hover only when nothing is held.
        hover = -1;
        if (carrying < 0 && quick < 0) {
            float best = 1e6f;
            for (int i = 0; i < st.beats(); i++) {
                BenchStep.Target t = st.target(i);
                boolean laid = done(s, i);
                // A laid piece is skipped if it pays out or is still waiting for acknowledgement;
                // otherwise it can be picked back up from its seat.
                if (laid && (!t.pays.isEmpty() || pending[i] > 0)) continue;
                float[] b = BenchPick.box(set, t);
                float[] w = st.waitAt(i, kind);
                // Unlaid pieces are picked at their waiting spot on the floor plane, laid pieces
                // at their seat on the working height.
                float px = laid ? t.x : w[0], py = laid ? y + t.lift : 0f, pz = laid ? t.z : w[1];
                if (BenchPick.over(mouseX, mouseY, px, py, pz, t.rot, b, 3f)) {
                    // Laid pieces get an 8 unit penalty so a waiting piece under the pointer wins
                    // over a laid one nearby.
                    float d = BenchPick.away(mouseX, mouseY, px, py, pz, t.rot, b) + (laid ? 8f : 0f);
                    if (d < best) { best = d; hover = i; }
                }
            }
        }

        float carryY = y + 0.07f;
        float[] c;
        if (carrying >= 0) {
            BenchStep.Target t = st.target(carrying);
            float[] b = BenchPick.box(set, t);
            carryY = y + t.lift + 0.07f;
            c = cursor(carryY + Math.min(0.1f, (b[1] + b[4]) * 0.5f));
        } else {
            c = cursor(y + 0.03f);
        }

        if (pressed) {
            if (carrying < 0 && quick < 0) {
                if (hover >= 0) {
                    // Picking up an already-laid piece lifts it back off.
                    boolean laid = done(s, hover);
                    if (laid) {
                        // Message 8 asks the server to undo the beat; stamping lifted keeps done()
                        // false until the server agrees or 1600 ms pass.
                        BenchClient.send(8, stepIndex, hover, 0, 0f, "");
                        lifted[hover] = now;
                    }
                    BenchClient.play(BenchRegistry.PICK, 0.6f, 0.95f + (hover % 3) * 0.05f);
                    dipAt = now;
                    // Shift-click glides a waiting piece straight to its seat; an already-laid
                    // piece is always carried by hand.
                    if (shift && !laid) { quick = hover; quickAt = now; }
                    else carrying = hover;
                }
            } else if (carrying >= 0) {
                BenchStep.Target t = st.target(carrying);
                float[] w = st.waitAt(carrying, kind);
                float[] b = BenchPick.box(set, t);
                // The drop tolerance at the seat is wider than at the waiting spot, so a near miss
                // lays the piece rather than returning it.
                if (BenchPick.over(mouseX, mouseY, t.x, y + t.lift, t.z, t.rot, b, 7f)) {
                    lay(carrying, t, y, now);
                    carrying = -1;
                } else if (BenchPick.over(mouseX, mouseY, w[0], 0f, w[1], t.rot, b, 5f)) {
                    carrying = -1;
                    BenchClient.play(BenchRegistry.PICK, 0.4f, 0.8f);
                } else {
                    popup("bench.melmelix.pop.there", t.x, y + 0.05f, t.z, 0xFFE6A2);
                }
            }
        }
        if (rpressed && carrying >= 0) {
            carrying = -1;
            BenchClient.play(BenchRegistry.PICK, 0.4f, 0.8f);
        }

        // The carried piece rides the cursor; a quick place glides it to the seat.
        float hx = c[0], hz = c[1];
        if (quick >= 0) {
            BenchStep.Target t = st.target(quick);
            float[] w = st.waitAt(quick, kind);
            // The glide takes 260 ms, eased; when it finishes the piece is laid.
            float f = BenchGeo.smooth((float) ((now - quickAt) / 260.0));
            hx = Mth.lerp(f, w[0], t.x);
            hz = Mth.lerp(f, w[1], t.z);
            carryY = y + t.lift + 0.07f;
            if (now - quickAt >= 260) {
                lay(quick, t, y, now);
                quick = -1;
            }
        }

        // The hand dips then rises after a pick or a lay.
        float dip = (float) Math.max(0, 1 - (now - dipAt) / 170.0);
        // The dip lasts 170 ms: half a sine wave, so the hand sinks 0.06 and comes back up.
        want(hx, carryY + 0.05f - 0.06f * Mth.sin(dip * Mth.PI), hz);
        wantLeft((float) host.benchFrame().eye().x - 0.30f, 0.05f, host.benchFrame().halfZ() - 0.08f);
    }

    private static void lay(int slot, BenchStep.Target t, float y, double now) {
        beat(slot, 0, 1f);
        dipAt = now;
        BenchClient.play(BenchRegistry.PLACE, 0.7f, 0.92f + (slot % 4) * 0.05f);
        BenchFx.dust(t.x, y + t.lift + 0.01f, t.z, 5);
    }

    // ---- hammer phase ----------------------------------------------------------------------------
    static float ringPhase(BenchStep st, double now) {
        // The rhythm is measured in 50 ms units: a rhythm of 20 gives a 1000 ms beat period,
        // counted from when the step began.
        double period = st.rhythm * 50.0;
        return (float) (((now - stepAt) % period) / period);
    }

    private static void hammer(CraftSession s, BenchStep st, double now) {
        float y = st.height;
        float[] c = cursor(y);
        hover = -1;
        float best = 0.085f;
        for (int i = 0; i < st.beats(); i++) {
            BenchStep.Target t = st.target(i);
            float d = dist(c, t.x, t.z);
            if (d < best && !done(s, i)) { best = d; hover = i; }
        }
        // The swing follows the rhythm while idle; a strike resolves on impact, not on press.
        float phase = ringPhase(st, now);
        if (swingAt > 0) {
            float e = (float) (now - swingAt);
            // The wind-down lasts 105 ms; the impact resolves once, at the first frame past it,
            // and the recovery runs until 425 ms.
            if (e < 105f) {
                swing = BenchGeo.easeIn(e / 105f);
            } else {
                if (!impacted) { impacted = true; impact(s, st, y); }
                // The 1.25 factor swings past rest to -0.25, matching the lowest point of the idle
                // swing.
                swing = 1f - BenchGeo.easeOut((e - 105f) / 320f) * 1.25f;
                if (e > 425f) swingAt = 0;
            }
        } else {
            swing = -0.25f * BenchGeo.smooth(phase) + 0.02f * Mth.sin((float) (now / 300.0));
        }

        // A strike is committed to where it was aimed when the swing started.
        if (pressed && swingAt == 0) {
            swingAt = now;
            impacted = false;
            strikeMark = hover;
            if (hover >= 0) {
                // Quality comes from how close to the beat the press was.
                double off = Math.min(phase, 1f - phase) * st.rhythm * 50.0;
                // Within 95 ms is perfect (1), within 230 ms good (0.8), anything later 0.55.
                strikeQ = off <= 95 ? 1f : off <= 230 ? 0.8f : 0.55f;
                strikePos[0] = st.target(hover).x;
                strikePos[1] = st.target(hover).z;
            } else {
                strikePos[0] = c[0];
                strikePos[1] = c[1];
            }
        }
        float tx = swingAt > 0 ? strikePos[0] : (hover >= 0 ? st.target(hover).x : c[0]);
        float tz = swingAt > 0 ? strikePos[1] : (hover >= 0 ? st.target(hover).z : c[1]);
        want(tx, y, tz);
        wantLeft(tx - 0.20f, y + 0.03f, tz + 0.09f);
    }

    private static void impact(CraftSession s, BenchStep st, float y) {
        BenchCam.knock(strikeMark >= 0 ? 1f : 0.5f);
        // A strike aimed at nothing, or at a beat that finished during the swing, is a miss.
        if (strikeMark >= 0 && !done(s, strikeMark)) {
            boolean perfect = strikeQ >= 1f;
            // A perfect strike lands all remaining blows at once.
            float blows = perfect ? Math.max(1f, st.hits - aux[strikeMark]) : 1f;
            aux[strikeMark] += blows;
            qual[strikeMark] += strikeQ * blows;
            prog[strikeMark] = Math.min(1f, aux[strikeMark] / st.hits);
            BenchClient.play(perfect ? BenchRegistry.HAMMER_PERFECT : BenchRegistry.HAMMER_HIT,
                    0.9f, 0.92f + aux[strikeMark] * 0.06f);
            BenchFx.sparks(strikePos[0], y + 0.01f, strikePos[1],
                    perfect ? 16 : 9, 0xFFD27A, perfect ? 1.3f : 1f);
            BenchFx.flash(strikePos[0], y + 0.012f, strikePos[1], perfect ? 0.11f : 0.07f, 0xFFE6B0);
            popup(perfect ? "bench.melmelix.pop.perfect"
                    : strikeQ >= 0.8f ? "bench.melmelix.pop.good" : "bench.melmelix.pop.ok",
                    strikePos[0], y + 0.06f, strikePos[1],
                    perfect ? 0xFFE27A : strikeQ >= 0.8f ? 0xBFE8FF : 0xD0D0D0);
            // Enough blows: report the beat with the averaged quality.
            if (aux[strikeMark] >= st.hits)
                beat(strikeMark, 0, qual[strikeMark] / Math.max(1f, aux[strikeMark]));
        } else {
            BenchClient.play(BenchRegistry.HAMMER_MISS, 0.6f, 1f);
            BenchFx.sparks(strikePos[0], y + 0.01f, strikePos[1], 3, 0xC8C8C8, 0.6f);
        }
    }

    // ===== trace (solder + weld): follow the seam ==========================================
    private static void trace(CraftSession s, BenchStep st, double now, float dt) {
        boolean weld = st.type == StepType.WELD;
        boolean spray = st.tool == Tool.SPRAY;
        float y = st.height;
        float[] c = cursor(y);

        // Releasing the button always puts the tool down.
        if (!down && active >= 0) {
            active = -1;
            lit = false;
        }
        hover = -1;
        float best = 0.09f;
        for (int i = 0; i < st.beats(); i++) {
            BenchStep.Target t = st.target(i);
            if (done(s, i) || t.path == null) continue;
            // Hover is measured to the current head of each seam, not to its start, so an
            // unfinished seam is resumed where it stopped.
            float[] head = BenchStep.along(t.path, prog[i]);
            float d = dist(c, head[0], head[1]);
            if (d < best) { best = d; hover = i; }
        }
        if (pressed && hover >= 0) {
            active = hover;
            if (weld) BenchClient.play(BenchRegistry.WELD_STRIKE, 0.8f, 1f);
        }

        float tx = c[0], tz = c[1];
        if (down && active >= 0) {
            BenchStep.Target t = st.target(active);
            // The length is floored at 0.01 to keep the per-second speed divisions finite for a
            // degenerate path.
            float len = Math.max(0.01f, BenchStep.length(t.path));
            float[] head = BenchStep.along(t.path, prog[active]);
            float d = dist(c, head[0], head[1]);

            if (weld) {
                // Straying too far from the seam breaks the arc.
                if (d > 0.095f) {
                    lit = false;
                    // Each broken arc is counted in aux and costs 0.14 of the weld quality at the
                    // end.
                    aux[active] += 1;
                    BenchClient.play(BenchRegistry.WELD_BREAK, 0.7f, 1f);
                    BenchFx.sparks(head[0], y + 0.01f, head[1], 8, 0x9FD4FF, 1f);
                    popup("bench.melmelix.pop.arc_lost", head[0], y + 0.06f, head[1], 0xFFB0A0);
                    active = -1;
                    // Clearing down makes the welder press again before relighting.
                    down = false;
                } else {
                    lit = true;
                    prog[active] = Math.min(1f, prog[active] + st.speed * dt / len);
                }
            } else {
                // Solder: leaving the seam costs quality; progress follows the cursor along
                // the path at a capped speed.
                boolean on = d < 0.08f;
                // Each time the solder tip leaves the seam counts one slip, costing 0.08 of
                // quality.
                if (lit && !on) aux[active] += 1;
                lit = on;
                if (on) {
                    // Find the point a short way ahead on the path that is closest to the cursor.
                    float reach = 0.07f / len;
                    float bestF = prog[active];
                    float bestD = d;
                    for (int k = 1; k <= 6; k++) {
                        float f = Math.min(1f, prog[active] + reach * k / 6f);
                        float[] p = BenchStep.along(t.path, f);
                        float dd = dist(c, p[0], p[1]);
                        // The 1e-4 margin keeps progress from creeping forward on rounding noise
                        // when the cursor sits still.
                        if (dd < bestD - 1e-4f) { bestD = dd; bestF = f; }
                    }
                    // Progress never exceeds the closest point ahead, and gains at most 0.26 units
                    // per second along the path.
                    prog[active] = Math.min(bestF, prog[active] + 0.26f * dt / len);
                    // Very short seams and the last stretch finish on their own.
                    if (len < 0.03f || prog[active] > 0.985f)
                        prog[active] = Math.min(1f, prog[active] + 0.26f * dt / len);
                }
            }

            if (active >= 0) {
                head = BenchStep.along(t.path, prog[active]);
                tx = head[0];
                tz = head[1];
                if (lit && now - fxAt > (weld ? 28 : 120)) {
                    fxAt = now;
                    if (spray) BenchFx.drip(tx, y + 0.012f, tz, t.colour, 3);
                    else if (weld) {
                        BenchFx.sparks(tx, y + 0.01f, tz, 3, 0xBFE2FF, 1.1f);
                        BenchFx.smoke(tx, y + 0.02f, tz, 0.5f);
                    } else BenchFx.smoke(tx, y + 0.015f, tz, 0.8f);
                }
                if (lit && spray) {
                    // Spraying hisses continuously while lit.
                    if (now - tickSoundAt > 300) {
                        tickSoundAt = now;
                        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                                .forUI(SoundEvents.FIRE_EXTINGUISH,
                                        1.7f + (float) Math.sin(now / 130.0) * 0.08f, 0.1f));
                    }
                } else if (lit && now - tickSoundAt > (weld ? 230 : 380)) {
                    tickSoundAt = now;
                    BenchClient.play(weld ? BenchRegistry.WELD_ARC : BenchRegistry.SOLDER_SIZZLE,
                            weld ? 0.55f : 0.4f, 0.95f + (float) Math.sin(now / 90.0) * 0.05f);
                }

                if (prog[active] >= 1f) {
                    // Quality floors at 0.5: for a weld, four breaks give 1 - 0.56 = 0.44, which
                    // is raised to 0.5.
                    float q = Math.max(0.5f, 1f - (weld ? 0.14f : 0.08f) * aux[active]);
                    beat(active, 0, q);
                    if (!weld && !spray) BenchClient.play(BenchRegistry.SOLDER_BEAD, 0.6f, 1f);
                    BenchFx.flash(tx, y + 0.012f, tz, 0.06f, spray ? t.colour : weld ? 0xFFC890 : 0xE8F4FF);
                    popup(q >= 0.99f ? "bench.melmelix.pop.clean" : "bench.melmelix.pop.good",
                            tx, y + 0.06f, tz, q >= 0.99f ? 0xFFE27A : 0xBFE8FF);
                    active = -1;
                    lit = false;
                    // The button must be pressed again for the next seam.
                    down = false;
                }
            }
        } else if (hover >= 0) {
            float[] head = BenchStep.along(st.target(hover).path, prog[hover]);
            tx = Mth.lerp(0.6f, c[0], head[0]);
            tz = Mth.lerp(0.6f, c[1], head[1]);
        }

        // The tip hovers above the seam, lower while lit; a spray gun stays higher.
        want(tx, y + (spray ? 0.05f : lit ? 0.0f : 0.035f), tz);
        wantLeft(tx - 0.21f, y + 0.03f, tz + 0.10f);
    }

    // ===== screw: drive home ============================================================
    private static void screw(CraftSession s, BenchStep st, double now) {
        float y = st.height;
        float[] c = cursor(y);
        int was = hover;
        hover = -1;
        float best = 0.1f;
        for (int i = 0; i < st.beats(); i++) {
            BenchStep.Target t = st.target(i);
            float d = dist(c, t.x, t.z);
            // The current target keeps priority: another screw must be 0.02 closer to take the
            // hover, which stops flicker between neighbours.
            if (d < best - (i == was ? 0 : 0.02f) && !done(s, i)) { best = d; hover = i; }
        }
        // A new target restarts the drag angle so turning about the old screw is not carried over.
        if (hover != was) { wrapHas = false; }
        int quarters = 0;
        if (hover >= 0) {
            BenchStep.Target t = st.target(hover);
            // Quarter turns come from wheel steps, clicks, and dragging around the screw.
            if (scroll != 0) quarters += Math.max(1, Math.round(Math.abs(scroll)));
            if (pressed) quarters += 1;

            float d = dist(c, t.x, t.z);
            // Within 0.012 of the centre the angle is unstable, so the drag is not counted there.
            if (down && d > 0.012f) {
                // Every 90 degrees of drag about the centre, in either direction, is one quarter.
                float a = (float) Math.atan2(-(c[1] - t.z), c[0] - t.x);
                if (wrapHas) {
                    // Only the size of each angle change counts, so dragging either way drives the
                    // screw; wrapDegrees keeps a jump across ±180 small.
                    wrapAccum += Math.abs(Mth.wrapDegrees((a - wrapLast) * 57.2957795f));
                    while (wrapAccum >= 90f) { wrapAccum -= 90f; quarters++; }
                }
                wrapLast = a;
                wrapHas = true;
            } else {
                wrapHas = false;
            }

            // Quarters stop once the beat is done, so extra input in one frame does not overshoot.
            for (int q = 0; q < quarters && !done(s, hover); q++) {
                aux[hover] += 0.25f;
                spinWant += 90f;
                // aux counts turns in quarters: with turns 3, twelve quarters seat the screw.
                prog[hover] = Math.min(1f, aux[hover] / st.turns);
                if (now - tickSoundAt > 35) {
                    tickSoundAt = now;
                    BenchClient.play(BenchRegistry.SCREW_CLICK, 0.5f, 0.9f + prog[hover] * 0.3f);
                }
                if (prog[hover] >= 1f) {
                    beat(hover, 0, 1f);
                    BenchClient.play(BenchRegistry.SCREW_SEAT, 0.7f, 1f);
                    BenchFx.flash(t.x, y + 0.012f, t.z, 0.05f, 0xE8F4FF);
                    popup("bench.melmelix.pop.tight", t.x, y + 0.06f, t.z, 0xBFE8FF);
                }
            }
            want(t.x, y + (1f - prog[hover]) * 0.03f + 0.012f, t.z);
            wantLeft(t.x - 0.20f, y + 0.03f, t.z + 0.10f);
        } else {
            want(c[0], y + 0.06f, c[1]);
            wantLeft(c[0] - 0.24f, y + 0.03f, c[1] + 0.10f);
        }
    }

    // ===== wire: drag one end onto the other ==============================================
    private static void wire(CraftSession s, BenchStep st) {
        float y = st.height;
        float[] c = cursor(y);
        hover = -1;
        boolean hoverB = false;
        float best = 0.08f;
        for (int i = 0; i < st.beats(); i++) {
            BenchStep.Target t = st.target(i);
            if (done(s, i)) continue;
            float da = dist(c, t.x, t.z);
            float db = dist(c, t.x2, t.z2);
            // While dragging, only the far end of the held wire can be hovered.
            if (dragging == i) {
                da = dragFromB ? da : 9f;
                db = dragFromB ? 9f : db;
            } else if (dragging >= 0) {
                continue;
            }
            if (da < best) { best = da; hover = i; hoverB = false; }
            if (db < best) { best = db; hover = i; hoverB = true; }
        }
        if (pressed && dragging < 0 && hover >= 0) {
            dragging = hover;
            dragFromB = hoverB;
            BenchClient.play(BenchRegistry.PICK, 0.5f, 1.2f);
        }
        if (released && dragging >= 0) {
            BenchStep.Target t = st.target(dragging);
            float ox = dragFromB ? t.x : t.x2, oz = dragFromB ? t.z : t.z2;
            if (dist(c, ox, oz) < 0.085f) {
                beat(dragging, 0, 1f);
                BenchClient.play(BenchRegistry.WIRE_CLIP, 0.7f, 1f);
                BenchFx.flash(ox, y + 0.012f, oz, 0.05f, t.colour);
                popup("bench.melmelix.pop.clipped", ox, y + 0.06f, oz, 0xBFE8FF);
            } else {
                // Dropped on another wire's end: a wrong connection.
                for (int i = 0; i < st.beats(); i++) {
                    BenchStep.Target o = st.target(i);
                    if (i != dragging && (dist(c, o.x, o.z) < 0.06f || dist(c, o.x2, o.z2) < 0.06f)) {
                        BenchClient.play(BenchRegistry.WIRE_ZAP, 0.6f, 1f);
                        BenchFx.sparks(c[0], y + 0.01f, c[1], 8, 0x9FD4FF, 0.9f);
                        popup("bench.melmelix.pop.wrong", c[0], y + 0.06f, c[1], 0xFFB0A0);
                        break;
                    }
                }
            }
            dragging = -1;
        }
        want(c[0], y + (dragging >= 0 ? 0.03f : 0.05f), c[1]);
        wantLeft(c[0] - 0.24f, y + 0.03f, c[1] + 0.12f);
    }

    // ===== wrap: turns about the pin ======================================================
    private static void wrap(CraftSession s, BenchStep st) {
        BenchStep.Target t = st.target(0);
        float y = st.height;
        float[] c = cursor(y);
        float d = dist(c, t.x, t.z);
        // The free hand holds the spool.
        leftSpool = true;

        // Only the next unlaid coil is live; dragging around the pin accumulates the
        // wrapped angle between frames.
        int next = 0;
        while (next < st.beats() && done(s, next)) next++;
        hover = next < st.beats() ? next : -1;
        // The angle counts only in a ring around the pin, from 0.35 of its radius out to 2.6 radii
        // plus 0.1, where the angle is stable.
        if (down && hover >= 0 && d > t.r * 0.35f && d < t.r * 2.6f + 0.1f) {
            float a = (float) Math.atan2(-(c[1] - t.z), c[0] - t.x);
            if (wrapHas) {
                float da = Mth.wrapDegrees((a - wrapLast) * 57.2957795f);
                // The direction is fixed at -1 each frame, so only turning with negative degree
                // changes builds a coil.
                wrapDir = -1;
                wrapAccum += da;
                // Turning against the wrap direction discards the partial turn.
                if (wrapAccum * wrapDir < 0) wrapAccum = 0f;
            }
            wrapLast = a;
            wrapHas = true;
        } else {
            wrapHas = false;
        }
        // Each full 360 degrees lays one coil.
        float turned = Math.abs(wrapAccum);
        if (hover >= 0 && turned >= 360f) {
            // The surplus past 360 is kept, so a fast drag carries into the next coil.
            wrapAccum -= Math.signum(wrapAccum) * 360f;
            beat(hover, 0, 1f);
            BenchClient.play(BenchRegistry.WRAP_TURN, 0.6f, 0.9f + hover * 0.03f);
            turned = Math.abs(wrapAccum);
        }
        wrapFrac = hover < 0 ? 0f : Mth.clamp(turned / 360f, 0f, 1f);

        // Mirror into the progress array for the renderers.
        prog[0] = wrapFrac;
        // Outside the drag ring aux keeps the last angle, so the wrap angle holds still.
        aux[0] = wrapHas ? wrapLast : aux[0];

        float gx = c[0], gz = c[1];
        if (wrapHas) {
            // The z axis is negated to match the atan2 above, where z was flipped before taking
            // the angle.
            gx = t.x + Mth.cos(wrapLast) * (t.r + 0.02f);
            gz = t.z - Mth.sin(wrapLast) * (t.r + 0.02f);
        }
        want(gx, y + 0.02f, gz);
        wantLeft(t.x - 0.26f, y + 0.1f, t.z + 0.12f);
    }

    /** The hand's current angle about the pin, in radians. */
    static float wrapAngle() { return aux[0]; }

    /** The angle where the current part-turn began. */
    static float wrapStart() { return aux[0] - wrapFrac * (float) ((Math.PI * 2) * (-1)); }

    // ===== pour: tilt into the cup ================================================
    /** A cup's catch radius, never below 0.04375. */
    static float cupRadius(BenchStep.Target t) {
        return Math.max(0.04375f, t.r);
    }

    private static void pour(BenchHost host, CraftSession s, BenchStep st, double now, float dt) {
        float y = st.height;
        float[] c = cursor(y);
        boolean rack = !st.sources.isEmpty();
        // With a rack the flask must be picked up first; a single-source pour starts in hand.
        int kind0 = host.benchKind();
        // A single-source pour refills the flask whenever no flask is held.
        if (!rack && flask < 0) { flask = 0; flaskContent = 1f; }
        hover = -1;
        if (flask < 0) {
            // Reach to the shelf, pick a flask.
            float[] g = cursor(0.06f);
            float best = 1e6f;
            float[] box = BenchPick.box(null, null);
            for (int i = 0; i < st.sources.size(); i++) {
                // Flask spots are indexed after the target spots in waitAt, so source i sits at
                // targets.size() + i.
                float[] w = st.waitAt(st.targets.size() + i, kind0);
                if (!BenchPick.over(mouseX, mouseY, w[0], 0f, w[1], 0f, box, 4f)) continue;
                float d = BenchPick.away(mouseX, mouseY, w[0], 0f, w[1], 0f, box);
                if (d < best) { best = d; hover = i; }
            }
            if (pressed && hover >= 0) {
                flask = hover;
                flaskContent = 1f;
                tilt = 0;
                pourSpilled = 0f;
                BenchClient.play(BenchRegistry.PICK, 0.6f, 1.1f);
                // Clearing down keeps the picking click from also starting the tilt.
                down = false;
            }
            tool = Tool.HAND;
            want(g[0], 0.16f, g[1]);
            wantLeft((float) host.benchFrame().eye().x - 0.30f, 0.05f, host.benchFrame().halfZ() - 0.08f);
            return;
        }
        // Right-click puts a rack flask back on the shelf; an unfinished cup is emptied.
        if (rpressed && rack) {
            if (pourCup >= 0 && !done(s, pourCup)) prog[pourCup] = 0f;
            pourCup = -1;
            flask = -1;
            tilt = 0;
            return;
        }
        // A full cup is no longer in play.
        if (pourCup >= 0 && done(s, pourCup)) pourCup = -1;
        int cup = -1;
        float nearest = 1e6f;
        for (int i = 0; i < st.beats(); i++) {
            BenchStep.Target t = st.target(i);
            float d = dist(c, t.x, t.z);
            // Once a cup has started filling only that cup can be poured into until it is full or
            // abandoned.
            if (!done(s, i) && (pourCup < 0 || pourCup == i) && d <= cupRadius(t) && d < nearest) {
                nearest = d;
                cup = i;
            }
        }
        hover = cup;

        boolean may = cup >= 0 && flaskContent > 0f;
        // Tilt rises 62 degrees per second while pouring and falls 170 per second otherwise,
        // within 0 to 100 degrees.
        tilt = Mth.clamp(tilt + (down && may ? 62f : -170f) * dt, 0f, 100f);
        float rate = st.flowRate;
        float flow = st.flowStart, full = st.flowFull;
        // A small tremble of the stream that grows with the tilt.
        float tipNow = Mth.sin(tilt * Mth.DEG_TO_RAD);
        float mag = 0.0015f * tipNow;
        float lx = c[0] + mag * (float) Math.sin(now / 71.0);
        float lz = c[1] + mag * (float) Math.cos(now / 57.0);
        stream[0] = lx;
        stream[1] = y;
        stream[2] = lz;
        boolean was = pourFlowing;
        pourFlowing = false;
        if (may && tilt > flow) {
            // Above the flow angle the stream grows with the tilt up to the full angle.
            float k = Mth.clamp((tilt - flow) / (full - flow), 0f, 1f);
            float scale = 0.12f + 0.88f * k * k;
            float fo = rate * scale * dt;
            streaming = true;
            pourFlowing = true;
            pourCup = cup;
            prog[cup] = Math.min(1f, prog[cup] + fo);
            // The flask holds exactly one cup, so what is left is what the cup still lacks.
            flaskContent = 1f - prog[cup];
            // The flask index is capped at the last source so a stale index cannot read past the
            // list.
            int rgb = rack ? st.sources.get(Math.min(flask, st.sources.size() - 1)).colour()
                    : st.target(cup).colour;
            if (now - fxAt > 90) {
                fxAt = now;
                BenchFx.drip(lx, y + 0.01f + prog[cup] * 0.02f, lz, rgb, 1);
            }
            if (now - tickSoundAt > 260) {
                tickSoundAt = now;
                BenchClient.play(BenchRegistry.POUR_FLOW, 0.45f, 0.9f + tipNow * 0.25f);
            }
            if (prog[cup] >= 1f) {
                BenchStep.Target t = st.target(cup);
                // Each spill costs 0.08 of quality, floored at 0.6; three spills give 0.76.
                float q = Math.max(0.6f, 1f - 0.08f * pourSpilled);
                beat(cup, variant(st), q);
                BenchClient.play(BenchRegistry.POUR_FULL, 0.7f, 1f);
                BenchFx.flash(t.x, y + 0.02f, t.z, 0.07f, 0xBFE8FF);
                popup(q >= 0.95f ? "bench.melmelix.pop.clean" : "bench.melmelix.pop.good",
                        t.x, y + 0.08f, t.z, q >= 0.95f ? 0xFFE27A : 0xBFE8FF);
                pourCup = -1;
                pourSpilled = 0f;
                flaskContent = 0f;
                pourFlowing = false;
            }
        }
        // A stream that stopped landing mid-pour counts as a spill.
        if (was && !pourFlowing && pourCup >= 0) pourSpilled += 1f;
        // An empty flask leaves the hand only once it is nearly upright again.
        if (flaskContent <= 0f && tilt < 2f) {
            if (rack) flask = -1;
            else flaskContent = 1f;
        }

        float a = tilt * Mth.DEG_TO_RAD;
        want(c[0] + Mth.sin(a) * 0.11f + 0.02f * Mth.cos(a), y + 0.16f, c[1]);
        wantLeft(c[0] - 0.30f, y + 0.03f, c[1] + 0.14f);
    }

    private static int variant(BenchStep st) {
        return st.sources.isEmpty() || flask < 0
                ? 0 : st.sources.get(Math.min(flask, st.sources.size() - 1)).variant();
    }

    // ===== insert: carry to the seat, press in ================================================
    private static void insert(CraftSession s, BenchStep st, double now, float dt) {
        float y = st.height;
        float[] c = cursor(y + 0.05f);
        hover = -1;
        overSeat = false;
        BenchSet set = s.set();

        if (carrying < 0) {
            // Nothing in hand: the press eases back while a piece is picked from its waiting spot.
            pressDepth = Math.max(0, pressDepth - dt * 4f);
            float[] g = cursor(0.04f);
            float best = 1e6f;
            for (int i = 0; i < st.beats(); i++) {
                BenchStep.Target t = st.target(i);
                float[] b = BenchPick.box(set, t);
                if (done(s, i) || !BenchPick.over(mouseX, mouseY, t.x2, 0f, t.z2, 0f, b, 4f)) continue;
                float d = BenchPick.away(mouseX, mouseY, t.x2, 0f, t.z2, 0f, b);
                if (d < best) { best = d; hover = i; }
            }
            if (pressed && hover >= 0) {
                carrying = hover;
                // The button that picked the piece up is locked so it cannot begin pressing until
                // released.
                pressLocked = true;
                BenchClient.play(BenchRegistry.PICK, 0.6f, 1f);
            }
            want(g[0] + 0.07f, 0.10f, g[1]);
            wantLeft(g[0] - 0.07f, 0.10f, g[1]);
            return;
        }

        BenchStep.Target t = st.target(carrying);
        c = cursor(y + t.lift + 0.05f);
        overSeat = dist(c, t.x, t.z) < 0.10f
                || BenchPick.over(mouseX, mouseY, t.x, y + t.lift, t.z, t.rot, BenchPick.box(set, t), 6f);

        // Hold to press, release to seat; the depth on release must fall in the target band.
        // The button held since pick-up does not count until released once.
        if (!down) pressLocked = false;
        if (rpressed) {
            carrying = -1;
            pressDepth = 0;
            return;
        }
        if (overSeat && down && !pressLocked) {
            // Depth grows by 1 over 1.05 s; holding past 1.1 (about 1.16 s) is too hard, resetting
            // the depth and locking the press.
            pressDepth += dt / 1.05f;
            if (now - tickSoundAt > 120) {
                tickSoundAt = now;
                BenchClient.play(BenchRegistry.PRESS_HUM, 0.35f, 0.7f + pressDepth * 0.7f);
            }
            if (pressDepth > 1.1f) {
                pressDepth = 0f;
                pressLocked = true;
                BenchClient.play(BenchRegistry.HAMMER_MISS, 0.4f, 0.7f);
                popup("bench.melmelix.pop.too_hard", t.x, y + 0.10f, t.z, 0xFFB0A0);
            }
        } else if (released && overSeat && pressDepth > 0.02f) {
            if (pressDepth >= PRESS_LO && pressDepth <= PRESS_HI) {
                float mid = 0.83f, half = 0.13f;
                // Quality peaks at 1 at depth 0.83 and falls to 0.6 at either band edge; 0.90
                // gives about 0.78.
                float q = 1f - 0.4f * Math.abs(pressDepth - mid) / half;
                beat(carrying, 0, q);
                BenchClient.play(BenchRegistry.PRESS_SEAT, 0.9f, 1f);
                BenchFx.flash(t.x, y + t.lift + 0.02f, t.z, 0.16f, 0xBFE8FF);
                BenchFx.sparks(t.x, y + t.lift + 0.02f, t.z, 10, 0xBFE8FF, 0.8f);
                BenchCam.knock(0.6f);
                popup(q > 0.85f ? "bench.melmelix.pop.perfect" : "bench.melmelix.pop.seated",
                        t.x, y + 0.10f, t.z, q > 0.85f ? 0xFFE27A : 0xBFE8FF);
                carrying = -1;
                // Leaving the depth at 1 makes the empty press ease back up after the seat.
                pressDepth = 1f;
            } else {
                // Outside the band: press again.
                popup("bench.melmelix.pop.more", t.x, y + 0.10f, t.z, 0xD0D0D0);
            }
        } else if (!down) {
            pressDepth = Math.max(0, pressDepth - dt * 3.5f);
        }

        float px = overSeat ? t.x : c[0], pz = overSeat ? t.z : c[1];
        // Over the seat the piece sinks from 0.07 above it to flush as the depth goes to 1.
        float py = y + t.lift + (overSeat ? 0.07f * (1f - Math.min(1f, pressDepth)) : 0.10f);
        // Both hands hold the piece from either side.
        want(px + 0.075f, py + 0.03f, pz + 0.01f);
        wantLeft(px - 0.075f, py + 0.03f, pz + 0.01f);
    }

    /** Carried item's bench-local position, for the renderers. */
    static float[] carriedAt() {
        if (type == StepType.INSERT) {
            // An insert piece is held between both hands, so it sits at their midpoint.
            return new float[] {(tip[0] + left[0]) * 0.5f, tip[1] - 0.03f, (tip[2] + left[2]) * 0.5f - 0.01f};
        }
        return new float[] {tip[0], tip[1] - 0.05f, tip[2]};
    }

    /** True while the carried insert piece is over its seat. */
    static boolean overSeat;
}
