/*
 * Runs five crafting mini-games inside one object, with the game picked by kind. The host calls
 * mouse, press, release and turn on input, tick once per game tick, and render each frame with a
 * partial-tick fraction pt. Before changing the needle, tension and heat, tick copies each one
 * into its "O" twin, so that render can blend from the old value to the new one. Once win stamps
 * doneAt, input is ignored and the per-kind tick logic stops, but sparks, flash and shake keep
 * decaying until finished() turns true 16 ticks later. One Random, seeded in the constructor,
 * drives the zones, the plates and the sparks.
 */
package com.melmelix.ironman.cave.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The crafting mini-games: prying latches, stripping a wire bundle, heating
 * and hammering a housing, welding joints on a valve wheel and fitting plates.
 *
 * Everything is drawn from plain rectangles through {@link Canvas}, and every
 * sound goes out through {@link Fx}; this class only keeps the game state,
 * advances it per tick and interpolates between ticks when drawing.
 */
public final class CraftGame
{
    /**
     * Values for kind. press has game logic only for PRY, HOUSING and FIT. For STRIP the outcome
     * is judged on release, and for WELD it is judged in tick while held. Any other value falls to
     * the default branches, which give two steps and the fit drawing.
     */
    public static final int PRY = 1;
    public static final int STRIP = 2;
    public static final int HOUSING = 3;
    public static final int WELD = 4;
    public static final int FIT = 5;

    /**
     * Panel size in canvas units. render draws a one-unit outline just outside it.
     */
    public static final int W = 232;
    public static final int H = 164;

    /**
     * The play area inside the panel. Every game position is in the same panel space: spark
     * origins, latches, strike marks, joints and plate targets. render shifts all of it together
     * for shake.
     */
    static final int AX = 8;
    static final int AY = 20;
    static final int AW = 216;
    static final int AH = 104;

    /**
     * Sound ids passed as the first argument of Fx.sound. The pitch and volume are chosen at each
     * call site.
     */
    public static final int S_CLANK = 0;
    public static final int S_LAND = 1;
    public static final int S_RIP = 2;
    public static final int S_CHAIN = 3;
    public static final int S_HATCH = 4;
    public static final int S_SIZZLE = 5;
    public static final int S_WHOOSH = 6;
    public static final int S_CLICK = 7;
    public static final int S_DONE = 8;
    public static final int S_PING = 9;
    public static final int S_SLIP = 10;

    public final int kind;
    /**
     * Picks which pair of plate shapes FIT uses, through plate(variant, which).
     */
    public final int variant;
    public final boolean skippable;
    /**
     * Seeded once. The same seed with the same inputs gives the same zones, plate poses and spark
     * spread.
     */
    private final Fx fx;
    private final Random rng;

    /**
     * t counts ticks from zero. step counts completed sub-goals of the current game. phase is used
     * only by HOUSING, where 0 is the bellows and 1 is the anvil.
     */
    private int t, step, phase;
    /**
     * Set by every press. It is cleared by release, or in STRIP by a snap, which makes the
     * following release do nothing.
     */
    private boolean held;

    /**
     * Last pointer position. These starting values are used until the first mouse call.
     */
    private float mx = 194, my = 100;
    /**
     * -1 means not won yet. Otherwise it holds the tick of the win, which drives finished() and
     * the lid and tray animations.
     */
    private int doneAt = -1;
    /**
     * Ticks of flash left. render draws it with alpha flash*12, so a 10-tick flash starts at alpha
     * 120.
     */
    private int flash;
    private int flashColour;

    /**
     * Shake amplitude in canvas units. It decays by a factor of 0.6 each tick, so 3 becomes 1.8,
     * then 1.08.
     */
    private float shake;
    /**
     * One pop-up text at a time. A new pop replaces the old one and restarts its 16-tick fade.
     */
    private String popKey;
    private int popAt;
    private int popColour;
    private float popX, popY;
    /**
     * Each spark is {x, y, vx, vy, ticks left, colour}, with the ARGB colour kept as a float and
     * cast back to int when drawn.
     */
    private final List<float[]> sparks = new ArrayList<>();

    /**
     * PRY state. needle runs from 0 to 1 across the gauge. zone is the centre of the target band.
     * pryAt starts at -100 so the crowbar kick is idle before the first press.
     */
    private float needle, needleO;
    private float needleSpeed = 0.15f;
    private float zone;
    private int pryAt = -100;

    /**
     * STRIP state. tension is 0 at rest and snaps above 1. pulledAt is the tick of the last good
     * pull and drives the tray drop.
     */
    private float tension, tensionO;
    private int pulledAt = -100;

    /**
     * HOUSING state. heat runs from 0 to 1 and starts at 0.25. greenTime adds 1/60 for each tick
     * spent in the green band. puff squeezes the bellows. ringAt is the tick the strike ring
     * starts shrinking. strikeAt drives the hammer swing.
     */
    private float heat = 0.25f, heatO = 0.25f;
    private float greenTime;
    private float puff;
    private int ringAt;
    private int strikeAt = -100;

    /**
     * WELD progress on the current joint, from 0 to 1.
     */
    private float bead;

    /**
     * FIT state. angle is the held plate's rotation in degrees and is never wrapped. targetAngle
     * and tx, ty are where that plate belongs. fitted holds {x, y, angle} for each plate already
     * placed.
     */
    private float angle, targetAngle;
    private float tx, ty;
    private final float[][] fitted = new float[2][];

    /**
     * Opaque ARGB colours for the panel frame, the sunken well and the text.
     */
    static final int OUTLINE = 0xFF15120F;
    static final int PANEL = 0xFF3A3530;
    static final int PANEL_HI = 0xFF57504A;
    static final int PANEL_LO = 0xFF26221E;

    static final int WELL = 0xFF1F1B18;
    static final int WELL_HI = 0xFF4A443E;
    static final int WELL_LO = 0xFF120F0D;

    static final int TEXT = 0xFFE8DCC0;
    static final int TEXT_DIM = 0xFFA89E8A;

    /**
     * The zone is drawn for every kind before the FIT plate is chosen, so this order fixes which
     * random numbers each game sees for a given seed.
     */
    public CraftGame(int kind, int variant, boolean skippable, Fx fx, long seed)
    {
        this.kind = kind;
        this.variant = variant;
        this.skippable = skippable;
        this.fx = fx;
        this.rng = new Random(seed);
        this.zone = newZone();
        if (kind == FIT)
            newPlate();
    }

    /**
     * Stays false for 16 ticks after the win, so the win flash (10 ticks) and the pop-up can play
     * out. For example, a win at t=40 is finished from t=56.
     */
    public boolean finished()
    {
        return doneAt >= 0 && t - doneAt >= 16;
    }

    /**
     * True from the moment of the win, before finished() turns true.
     */
    public boolean won()
    {
        return doneAt >= 0;
    }

    /**
     * Total for the step counter. HOUSING counts the heating phase as one step plus four hammer
     * strikes, WELD counts five joints, PRY three latches, and STRIP and FIT two each.
     */
    public int steps()
    {
        switch (kind)
        {
            case PRY: return 3;
            case STRIP: return 2;
            case HOUSING: return 5;
            case WELD: return 5;
            default: return 2;
        }
    }

    /**
     * HOUSING reads 0 while heating, 1 once the anvil starts, and then 1 plus each strike,
     * reaching 5 after the fourth. The other kinds report step directly.
     */
    public int stepsDone()
    {
        if (kind == HOUSING)
            return phase == 0 ? 0 : 1 + step;
        return step;
    }

    /**
     * Runs only once. Later calls keep the first doneAt, so finished() is counted from the first
     * win.
     */
    private void win()
    {
        if (doneAt >= 0)
            return;
        doneAt = t;
        fx.sound(S_DONE, 1.6f, 0.35f);
        flash(0xFF7FC064, 10);
    }

    private void flash(int colour, int ticks)
    {
        this.flashColour = colour;
        this.flash = ticks;
    }

    private void pop(String key, float x, float y, int colour)
    {
        this.popKey = key;
        this.popAt = t;
        this.popX = x;
        this.popY = y;
        this.popColour = colour;
    }

    /**
     * Gives each spark a random direction, a speed between 0.4 and 1.4 times speed, an upward push
     * of 0.6*speed, and a life of 8 to 15 ticks.
     */
    private void burst(float x, float y, int n, int colour, float speed)
    {
        for (int i = 0; i < n; i++)
        {
            double a = rng.nextDouble() * Math.PI * 2;
            float v = speed * (0.4f + rng.nextFloat());
            sparks.add(new float[] {x, y, (float) Math.cos(a) * v,
                (float) Math.sin(a) * v - speed * 0.6f,
                8 + rng.nextInt(8), colour});
        }
    }

    /**
     * The centre ranges from 0.12 to 0.82. With press's half-width of 0.075, the band stays
     * between 0.045 and 0.895 of the gauge.
     */
    private float newZone()
    {
        return 0.12f + rng.nextFloat() * 0.7f;
    }

    public void mouse(float x, float y)
    {
        this.mx = x;
        this.my = y;
    }

    /**
     * Ignored after a win. held is set for every kind, which STRIP's release and WELD's tick
     * depend on.
     */
    public void press()
    {
        if (won())
            return;
        held = true;

        switch (kind)
        {
            case PRY:
            {
                // Half-width of the target band. drawPry draws the same 0.075 on each side of
                // zone. With zone 0.40, a needle at 0.46 hits and one at 0.48 slips.
                float w = 0.075f;
                pryAt = t;
                if (Math.abs(needle - zone) <= w)
                {
                    step++;
                    // step has just been raised, so step - 1 is the latch that just sprang, and
                    // the sparks come from it.
                    int lx = latchX(step - 1);
                    fx.sound(S_HATCH, 1.1f + step * 0.15f, 0.6f);
                    fx.sound(S_RIP, 1.3f, 0.4f);
                    burst(lx + 4, AY + 20, 10, 0xFFFFD27A, 1.6f);
                    shake = 3f;
                    // The third latch wins. Otherwise the band moves and the needle speeds up. A
                    // full sweep takes 2π/speed ticks: about 42 at the start, 35 after one latch,
                    // and 30 after two.
                    if (step >= 3)
                        win();
                    else
                    {
                        pop("gui.melmelix.craft.pop.latch", lx + 4, AY + 4, TEXT);
                        zone = newZone();
                        needleSpeed += 0.03f;
                    }
                }
                else
                {
                    fx.sound(S_SLIP, 0.7f, 0.6f);
                    flash(0xFFB0463A, 6);
                    shake = 2f;
                    // Maps the needle onto the 160-unit gauge that drawPry draws from AX+28, so
                    // the text appears over the needle.
                    pop("gui.melmelix.craft.pop.slip",
                        AX + 28 + needle * (AW - 56), AY + 66, 0xFFE07A62);
                }
                break;
            }
            case HOUSING:
            {
                if (phase == 0)
                {
                    // Each press adds 0.11, capped at 1. tick takes away 0.011 each tick, so one
                    // press covers about ten ticks of cooling.
                    heat = Math.min(1f, heat + 0.11f);
                    puff = 1f;
                    fx.sound(S_WHOOSH, 1.5f + rng.nextFloat() * 0.3f, 0.18f);
                    // Short-lived puffs blown right from the bellows nozzle toward the coals, in a
                    // translucent colour.
                    for (int i = 0; i < 4; i++)
                        sparks.add(new float[] {AX + 42,
                            AY + 66, 1.6f + rng.nextFloat(),
                            -0.2f + rng.nextFloat() * 0.4f,
                            8, 0x90D8D300});
                }
                else
                {
                    // The strike counts while the ring radius is between 2 and 8.5. Since the
                    // radius is 22 - (t - ringAt), that is ticks 14 to 20 after the ring starts. A
                    // radius of 0, which also means no ring at all, is reported as late.
                    float r = ringRadius(0);
                    float[] m = mark(step);
                    if (r >= 2 && r <= 8.5f)
                    {
                        strikeAt = t;
                        fx.sound(S_CLANK, 0.85f + step * 0.08f, 0.7f);
                        burst(m[0], m[1], 12, 0xFFFFC31A, 1.8f);
                        shake = 3f;
                        step++;
                        // Starts the next ring 4 ticks later, after the mark has moved to the next
                        // position.
                        ringAt = t + 4;
                        // Four strikes win, one for each mark.
                        if (step >= 4)
                            win();
                        else
                            pop("gui.melmelix.craft.pop.strike", m[0], m[1] - 12, 0xFFFFD27A);
                    }
                    else
                    {
                        fx.sound(S_LAND, 2.0f, 0.15f);
                        pop(r > 8.5f ? "gui.melmelix.craft.pop.early"
                            : "gui.melmelix.craft.pop.late",
                            m[0], m[1] - 12, 0xFFE07A62);
                        // A miss also restarts the ring, so the player waits a full shrink before
                        // trying again.
                        ringAt = t + 4;
                    }
                }
                break;
            }
            case FIT:
            {
                // Fitted plates are stored at the target pose rather than the pointer pose, so
                // they snap exactly into their outline.
                if (aligned())
                {
                    fitted[step] = new float[] {tx, ty, targetAngle};
                    fx.sound(S_CLANK, 1.3f, 0.6f);
                    fx.sound(S_CHAIN, 1.1f, 0.5f);
                    burst(tx, ty, 10, 0xFFFFE6A8, 1.4f);
                    shake = 2f;
                    step++;
                    if (step >= 2)
                        win();
                    else
                    {
                        pop("gui.melmelix.craft.pop.fit", tx, ty - 24, TEXT);
                        // step is now 1, so newPlate places the second target on the right half.
                        newPlate();
                    }
                }
                else
                {
                    fx.sound(S_CHAIN, 0.6f, 0.4f);
                    shake = 1.5f;
                    pop("gui.melmelix.craft.pop.nofit", mx, my - 22, 0xFFE07A62);
                }
                break;
            }
        }
    }

    /**
     * Does nothing without an earlier press, which also covers a STRIP snap that already cleared
     * held.
     */
    public void release()
    {
        if (!held)
            return;
        held = false;
        if (won())
            return;
        if (kind == STRIP)
        {
            // The green band, 0.68 to 0.86, matches the strain gauge in drawStrip. Above it is
            // impossible here because tick snaps at 1. Below 0.05 the release is treated as a tap
            // and stays silent.
            if (tension >= 0.68f && tension <= 0.86f)
            {
                step++;
                pulledAt = t;
                fx.sound(S_RIP, 0.9f + step * 0.2f, 0.8f);
                burst(AX + 70, AY + 34, 14, 0xFFBFE6FF, 1.7f);
                shake = 3f;
                if (step >= 2)
                    win();
                else
                    pop("gui.melmelix.craft.pop.rip", AX + 70, AY + 18, TEXT);
            }
            else if (tension > 0.05f)
            {
                fx.sound(S_CLICK, 0.6f, 0.5f);
                pop("gui.melmelix.craft.pop.weak", AX + 70, AY + 18, 0xFFE07A62);
            }
            // Every release starts the next pull from zero tension, whatever the outcome.
            tension = 0;
        }
    }

    /**
     * Each notch turns the plate 7.5 degrees. Targets are multiples of 15, and the starting offset
     * is a whole number of notches, so exact alignment can always be reached.
     */
    public void turn(int notches)
    {
        if (kind == FIT && !won())
        {
            angle += notches * 7.5f;
            fx.sound(S_CLICK, 1.6f, 0.15f);
        }
    }

    /**
     * Saves the O copies before any update, so render(pt) blends from the previous tick's value to
     * this one.
     */
    public void tick()
    {
        t++;
        needleO = needle;
        tensionO = tension;
        heatO = heat;
        if (flash > 0)
            flash--;
        shake *= 0.6f;
        puff *= 0.75f;

        // Sparks move by their velocity, fall with 0.18 of gravity per tick, lose 8% of their
        // sideways speed per tick, and are removed when their life reaches zero.
        Iterator<float[]> si = sparks.iterator();
        while (si.hasNext())
        {
            float[] s = si.next();
            s[0] += s[2];
            s[1] += s[3];
            s[3] += 0.18f;
            s[2] *= 0.92f;
            if ((s[4] -= 1) <= 0)
                si.remove();
        }

        // After a win only the decaying visuals above keep running.
        if (won())
            return;

        switch (kind)
        {
            case PRY:
            {
                // A cosine sweep from 0 up to 1 and back, driven by the tick count.
                needle = 0.5f - 0.5f * (float) Math.cos(t * needleSpeed);
                break;
            }
            case STRIP:
            {
                if (held)
                {
                    // Growth speeds up as tension rises. Held from zero, it reaches the green band
                    // after about 32 ticks, leaves it after about 36, and snaps near 40.
                    tension += 0.012f + tension * 0.035f;
                    // The ratchet sound plays every third tick, its pitch rising with tension.
                    if (t % 3 == 0)
                        fx.sound(S_CHAIN, 0.6f + tension, 0.12f);
                    if (tension > 1f)
                    {
                        // The snap clears held, so the player has to release and press again, and
                        // that release does nothing.
                        tension = 0;
                        held = false;
                        fx.sound(S_SLIP, 0.6f, 0.7f);
                        flash(0xFFB0463A, 6);
                        shake = 2.5f;
                        pop("gui.melmelix.craft.pop.snap",
                            AX + 70, AY + 18, 0xFFE07A62);
                    }
                }
                break;
            }
            case HOUSING:
            {
                if (phase == 0)
                {
                    // Cooling never goes below zero. Time in the green band adds up and never
                    // drains, so 60 ticks in green in total, not necessarily in a row, move the
                    // game to the anvil.
                    heat = Math.max(0, heat - 0.011f);
                    if (heat >= 0.5f && heat <= 0.78f)
                    {
                        greenTime += 1f / 60f;
                        if (t % 10 == 0)
                            fx.sound(S_SIZZLE, 0.7f, 0.08f);
                    }
                    else if (heat > 0.78f && t % 8 == 0)
                        pop("gui.melmelix.craft.pop.hot", AX + AW - 34, AY + 4, 0xFFE07A62);
                    if (greenTime >= 1f)
                    {
                        // The strikes count from zero, and the first ring starts 6 ticks after the
                        // anvil appears.
                        phase = 1;
                        step = 0;
                        ringAt = t + 6;
                        fx.sound(S_LAND, 1.4f, 0.4f);
                        pop("gui.melmelix.craft.pop.anvil", AX + AW / 2f, AY + 8, TEXT);
                    }
                }
                else
                {
                    // Once a ring has run out untouched, a new one is queued 2 ticks later. A ring
                    // that has not started yet also gives 0, but then t is still before ringAt.
                    float r = ringRadius(0);
                    if (r <= 0 && t > ringAt)
                        ringAt = t + 2;
                }
                break;
            }
            case WELD:
            {
                float[] j = joint(step);
                float[] r = reticle(0);
                // The reticle wanders around the pointer, so the player has to correct for the
                // wobble. It only welds while the button is held and the reticle is within 6.5
                // units of the joint.
                boolean on = held && Math.hypot(r[0] - j[0], r[1] - j[1]) <= 6.5;
                if (on)
                {
                    // 16 ticks on target finish a joint. Drifting off drains progress at 1/40 per
                    // tick, so a full bead would drain in 40 ticks.
                    bead += 1f / 16f;
                    if (t % 4 == 0)
                        fx.sound(S_SIZZLE, 1.8f, 0.18f);
                    if (t % 2 == 0)
                        burst(j[0], j[1], 2, 0xFFBFE6FF, 1.2f);
                    if (bead >= 1f)
                    {
                        // The bead resets before step moves on, so the next joint starts empty.
                        bead = 0;
                        step++;
                        fx.sound(S_PING, 1.2f + step * 0.1f, 0.35f);
                        // The fifth joint wins.
                        if (step >= 5)
                            win();
                        else
                            pop("gui.melmelix.craft.pop.joint", j[0], j[1] - 10, TEXT);
                    }
                }
                else
                    bead = Math.max(0, bead - 1f / 40);
                break;
            }
        }
    }

    /**
     * Latch left edges at AX+72, AX+104 and AX+136.
     */
    private static int latchX(int i)
    {
        return AX + 72 + i * 32;
    }

    /**
     * The radius shrinks from 22 at ringAt to 0 after 22 ticks, and is 0 outside that span. pt
     * smooths the drawing. For example, 14 ticks in gives 22 * (1 - 14/22) = 8, which is inside
     * the strike window.
     */
    private float ringRadius(float pt)
    {
        float k = (t + pt - ringAt) / 22f;
        if (k < 0 || k > 1)
            return 0;
        return 22f * (1 - k);
    }

    /**
     * Four points 13 units from the centre of the iron, at -90, 0, 90 and 180 degrees: top, right,
     * bottom, left, since y runs downward. The index is capped at 3, so step 4 after the win still
     * gives a valid point.
     */
    private static float[] mark(int i)
    {
        float cx = AX + 108, cy = AY + 40;
        double a = Math.toRadians(-90 + 90 * Math.min(3, i));
        return new float[] {cx + (float) Math.cos(a) * 13, cy + (float) Math.sin(a) * 13};
    }

    /**
     * Five points 28 units out, 72 degrees apart, starting at the top. The centre matches
     * drawWeld's wheel centre, and the index is capped at 4.
     */
    private static float[] joint(int i)
    {
        float cx = AX + 108, cy = AY + 50;
        double a = Math.toRadians(-72 + 72 * Math.min(4, i));
        return new float[] {cx + (float) Math.cos(a) * 28, cy + (float) Math.sin(a) * 28};
    }

    /**
     * A sum of sines of the tick, so the wobble is the same every run. Horizontal drift stays
     * within 8 units and vertical within 7.
     */
    private float[] reticle(float pt)
    {
        float tt = t + pt;
        float wx = (float) (Math.sin(tt * 0.13) * 6 + Math.sin(tt * 0.31) * 2);
        float wy = (float) (Math.cos(tt * 0.17) * 5 + Math.sin(tt * 0.23) * 2);
        return new float[] {mx + wx, my + wy};
    }

    /**
     * The target angle is one of -45 to 45 in steps of 15. The target sits left for the first
     * plate and right for the second, jittered by up to 4 units, and the starting angle is 30 to
     * 60 degrees off in 7.5-degree steps. For example, target 15 with offset -37.5 starts at -22.5
     * and needs five notches.
     */
    private void newPlate()
    {
        targetAngle = (rng.nextInt(7) - 3) * 15;
        tx = AX + (step == 0 ? 62 : 154) + rng.nextInt(9) - 4;
        ty = AY + 46 + rng.nextInt(9) - 4;
        angle = targetAngle + (rng.nextBoolean() ? 1 : -1) * (30 + 7.5f
            * rng.nextInt(5));
    }

    /**
     * Keeps the plate centre at least 20 units inside the play area, whatever the pointer does.
     */
    private float plateX()
    {
        return Math.max(AX + 20, Math.min(AX + AW - 20, mx));
    }

    private float plateY()
    {
        return Math.max(AY + 20, Math.min(AY + AH - 20, my));
    }

    /**
     * The +540 handles Java's signed remainder, and the result is the smallest angle difference.
     * At angle 370 and target 10, the remainder is 0, so the difference is |540 % 360 - 180| = 0.
     * At -22.5 and 15, it is |502.5 % 360 - 180| = 37.5. Position must be within 5 units, using
     * the clamped pointer.
     */
    private boolean aligned()
    {
        float d = Math.abs(((angle - targetAngle) % 360 + 540) % 360 - 180);
        return d < 4 && Math.hypot(plateX() - tx, plateY() - ty) <= 5;
    }

    /**
     * What a part looks like, in rectangles: x0,y0,x1,y1,kind. Kind 0 is solid
     * plate, kind 1 a dark line or hole drawn on top of it.
     */
    static int[][] plate(int piece, int which)
    {
        // variant picks a pair of cases and which picks first or second plate, so variants 0 to 3
        // each have two shapes and any other value falls to the default. Coordinates are relative
        // to the plate centre, and the caller rotates them with push.
        switch (piece * 2 + which)
        {
            case 0:
                return new int[][] {{-13, -15, 13, 14, 0}, {-11, 14, 11, 17, 0},
                    {-10, -6, -2, -3, 1}, {2, -6, 10, -3, 1}, {-6, 7, -4, 12, 1},
                    {-1, 7, 1, 12, 1}, {4, 7, 6, 12, 1}};
            case 1:
                return new int[][] {{-16, -8, 16, 10, 0}, {-12, -13, 12, -8, 0},
                    {-16, 3, 16, 4, 1}, {-1, -13, 1, 3, 1}};
            case 2:
                return new int[][] {{-20, -12, 20, 14, 0}, {-10, -17, 10, -12, 0},
                    {-4, -4, 4, 4, 1}, {-20, 6, -12, 7, 1}, {12, 6, 20, 7, 1}};
            case 3:
                return new int[][] {{-16, -12, 16, 12, 0}, {-16, -5, 16, -4, 1},
                    {-16, 2, 16, 3, 1}, {-1, -12, 1, 12, 1}};
            case 4:
                return new int[][] {{-8, -18, 8, 18, 0}, {-8, -4, 8, -3, 1},
                    {-3, 6, 3, 8, 1}};
            case 5:
                return new int[][] {{-7, -12, 7, 18, 0}, {-10, -18, 10, -11, 0},
                    {-10, -14, 10, -13, 1}, {-7, 6, 7, 7, 1}};
            case 6:
                return new int[][] {{-10, -16, 3, -4, 0}, {-10, -4, 16, 8, 0},
                    {-12, 8, 18, 12, 0}, {-12, 8, 18, 9, 1}, {-10, -10, 3, -9, 1}};
            default:
                return new int[][] {{-16, -4, 18, 6, 0}, {-12, -10, 4, -4, 0},
                    {-16, 3, 18, 4, 1}, {8, -4, 9, 3, 1}};
        }
    }

    /**
     * Colour ramps ordered from lightest to darkest.
     */
    static final int[] STEEL = {0xFFB9BDBF, 0xFF8E9295, 0xFF707477,
        0xFF55595C, 0xFF3C3F42};
    static final int[] OLIVE = {0xFF8A8A5E, 0xFF74744B, 0xFF63633F,
        0xFF505031, 0xFF3C3C24};
    static final int[] COPPER = {0xFFE09A68, 0xFFC27A47, 0xFFA05F34, 0xFF7A4526};
    static final int[] GREEN = {0xFF8CCB70, 0xFF66A650, 0xFF4C8040};
    static final int[] RED = {0xFFD0705E, 0xFFB0463A, 0xFF84322A};
    static final int[] STONE = {0xFF66666C, 0xFF525258, 0xFF424247, 0xFF333337,
        0xFF26262A};
    static final int[] WOOD = {0xFF8A6B45, 0xFF735637, 0xFF5E452B, 0xFF4A3520};
    static final int[] LEATHER = {0xFF96704A, 0xFF7A5636, 0xFF5E4027, 0xFF432D1B};

    /** A bevelled slab: flat base, lit top and left edges, shadowed bottom and right edges. */
    static void bevel(Canvas c, int x0, int y0, int x1, int y1, int base,
        int hi, int lo)
    {
        // The dark edges are drawn after the light ones, so the top-right and bottom-left corners
        // take the dark colour. Passing the dark colour as hi, as render does for wells, makes the
        // slab look sunken.
        c.fill(x0, y0, x1, y1, base);
        c.fill(x0, y0, x1, y0 + 1, hi);
        c.fill(x0, y0, x0 + 1, y1, hi);
        c.fill(x0, y1 - 1, x1, y1, lo);
        c.fill(x1 - 1, y0, x1, y1, lo);
    }

    static void outline(Canvas c, int x0, int y0, int x1, int y1, int col)
    {
        // A one-unit border inside the rectangle. Like every fill here, x1 and y1 are exclusive.
        c.fill(x0, y0, x1, y0 + 1, col);
        c.fill(x0, y1 - 1, x1, y1, col);
        c.fill(x0, y0, x0 + 1, y1, col);
        c.fill(x1 - 1, y0, x1, y1, col);
    }

    static int lerp(int a, int b, float k)
    {
        // Blends alpha, red, green and blue one byte at a time, with k clamped to 0..1. For
        // example, lerp(0xFF000000, 0xFF0000FF, 0.5) gives 0xFF000080, because 127.5 rounds to
        // 128.
        k = Math.max(0, Math.min(1, k));
        int r = 0;
        for (int sh = 0; sh <= 24; sh += 8)
        {
            int ca = (a >>> sh) & 0xFF, cb = (b >>> sh) & 0xFF;
            r |= Math.round(ca + (cb - ca) * k) << sh;
        }
        return r;
    }

    /** A filled disc, drawn as horizontal slices. */
    static void disc(Canvas c, float cx, float cy, float r, int col)
    {
        for (int dy = (int) -Math.ceil(r); dy <= Math.ceil(r); dy++)
        {
            // Each row is measured at its centre, dy + 0.5, and rows with a half-width of 0.3 or
            // less are skipped. For r = 3 this draws rows -3 to 2, which are about 3.3 units wide
            // at the ends.
            float w = (float) Math.sqrt(Math.max(0, r * r - (dy + 0.5f)
                * (dy + 0.5f)));
            if (w <= 0.3f)
                continue;
            c.fill(Math.round(cx - w), Math.round(cy + dy), Math.round(cx + w),
                Math.round(cy + dy + 1), col);
        }
    }

    /**
     * An annulus between radii r0 and r1, drawn as horizontal slices and
     * shaded from top to bottom through the colours of the ramp.
     */
    static void ring(Canvas c, float cx, float cy, float r0, float r1,
        int[] ramp)
    {
        for (int dy = (int) -Math.ceil(r1); dy <= Math.ceil(r1); dy++)
        {
            float y = dy + 0.5f;
            float wo = (float) Math.sqrt(Math.max(0, r1 * r1 - y * y));
            float wi = (float) Math.sqrt(Math.max(0, r0 * r0 - y * y));
            // The position from top to bottom picks the ramp colour. With the five STEEL colours
            // and r1 = 34, the top row gets index 0 and the centre row index 2.
            float k = (dy + r1) / (2 * r1);
            int col = ramp[Math.min(ramp.length - 1, Math.max(0, (int) (k
                * ramp.length)))];
            // The second row from the top always takes the brightest colour.
            if (dy == (int) -Math.ceil(r1) + 1) col = ramp[0];
            int yy = Math.round(cy + dy);
            // Rows above and below the inner radius are solid. Rows that cross the hole are drawn
            // as two pieces on either side of it.
            if (wi <= 0.3f)
                c.fill(Math.round(cx - wo), yy, Math.round(cx + wo), yy + 1, col);
            else
            {
                c.fill(Math.round(cx - wo), yy, Math.round(cx - wi), yy + 1, col);
                c.fill(Math.round(cx + wi), yy, Math.round(cx + wo), yy + 1, col);
            }
        }
    }

    public void render(Canvas c, float pt)
    {
        // The frame.
        c.fill(-1, -1, W + 1, H + 1, OUTLINE);
        bevel(c, 0, 0, W, H, PANEL, PANEL_HI, PANEL_LO);
        // Four small gold studs in the top-right corner. The step count is right-aligned just left
        // of them.
        for (int i = 0; i < 4; i++)
            c.fill(W - 30 + i * 6, 3, W - 27 + i * 6, 6, 0xFFC9A93A);
        for (int[] r : new int[][] {{3, 3}, {W - 5, H - 5}, {3, H - 5}})
        {
            c.fill(r[0], r[1], r[0] + 2, r[1] + 2, 0xFF26221E);
            c.fill(r[0], r[1], r[0] + 1, r[1] + 1, 0xFF57504A);
        }

        // Title and step count.
        String title = c.tr("gui.melmelix.craft.title." + kind);
        c.text(title, 8, 7, TEXT, true);
        String steps = stepsDone() + "/" + steps();
        c.text(steps, W - 36 - c.width(steps), 7, TEXT_DIM, false);

        // The canvas.
        int sx = Math.round((float) Math.sin(t * 2.1) * shake);
        int sy = Math.round((float) Math.cos(t * 1.7) * shake);
        bevel(c, AX - 1, AY - 1, AX + AW + 1, AY + AH + 1, WELL, WELL_LO,
            WELL_HI);
        // Shifts everything up to the matching pop below by the shake offset, with no rotation.
        c.push(sx, sy, 0);

        switch (kind)
        {
            case PRY: drawPry(c, pt); break;
            case STRIP: drawStrip(c, pt); break;
            case HOUSING:
                if (phase == 0) drawBellows(c, pt); else drawAnvil(c, pt);
                break;
            case WELD: drawWeld(c, pt); break;
            default: drawFit(c, pt); break;
        }

        // Sparks and the pop-up text shake along with the canvas.
        for (float[] s : sparks)
        {
            int x = Math.round(s[0]), y = Math.round(s[1]);
            c.fill(x, y, x + 1, y + 1, (int) s[5]);
        }

        // The pop-up lasts 16 ticks, losing 14 alpha per tick and rising 0.6 units per tick. After
        // 15 ticks its alpha is 45.
        if (popKey != null && t - popAt < 16)
        {
            String s = c.tr(popKey);
            // Fades out as it rises, kept inside the canvas horizontally.
            int a = Math.max(0, 255 - (t - popAt) * 14);
            int col = (a << 24) | (popColour & 0xFFFFFF);
            int px = Math.round(popX - c.width(s) / 2f);
            int py = Math.round(popY - (t - popAt + pt) * 0.6f);
            // Text wider than the area ends up at AX+2, because the max is applied last.
            px = Math.max(AX + 2, Math.min(AX + AW - c.width(s) - 2, px));
            c.text(s, px, py, col, true);
        }
        c.pop();

        // The flash over the canvas, for a win or a miss.
        if (flash > 0)
        {
            // The fill fades with the ticks left, while the outline is forced fully opaque.
            int a = flash * 12;
            int col = (a << 24) | (flashColour & 0xFFFFFF);
            outline(c, AX - 1, AY - 1, AX + AW + 1, AY + AH + 1, col | 0xFF000000);
            c.fill(AX, AY, AX + AW, AY + AH, col);
        }

        // The help line underneath, and the skip hint.
        String help = won() ? c.tr("gui.melmelix.craft.done." + kind)
            : c.tr("gui.melmelix.craft.help." + kind
                + (kind == HOUSING ? "." + phase : ""));
        // Drawn just under the play area, which ends at AY+AH = 124.
        c.text(help, 8, 131, won() ? GREEN[0] : TEXT_DIM, false);
        if (skippable)
            c.text(c.tr("gui.melmelix.craft.skip_hint"), 8, 149, 0xFF7E7566, false);
    }

    // ---- The draws for each kind. ----

    private void drawPry(Canvas c, float pt)
    {
        final int x0 = AX + 6, x1 = AX + AW - 6, y0 = AY + 12, y1 = AY + 56;

        c.fill(x0, y0 - 1, x1, y1 + 1, 0xFF23231A);
        // Five horizontal bands, one for each OLIVE shade, from the highlight at the top down to
        // the shadow.
        int[] bands = {y0, y0 + 1, y0 + 8, y0 + 31, y0 + 39, y1};
        for (int i = 0; i < 5; i++)
            c.fill(x0, bands[i], x1, bands[i + 1], OLIVE[i]);
        for (int bx : new int[] {x0 + 12, x1 - 18})
        {
            c.fill(bx, y0, bx + 5, y1, STEEL[3]);
            c.fill(bx, y0, bx + 1, y1, STEEL[2]);
            c.fill(bx + 4, y0, bx + 5, y1, STEEL[4]);
            c.fill(bx, y0 + 1, bx + 5, y0 + 2, STEEL[1]);
        }
        for (int i = 0; i < 3; i++)
            c.fill(x0 + 26 + i * 6, y0 + 30, x0 + 30 + i * 6, y0 + 34, 0xFFB8993A);
        c.fill(x1 - 50, y0 + 31, x1 - 28, y0 + 33, 0xFFB8993A);

        // The riveted case. Its lid swings open once the game is won.
        int hx0 = x0 + 58, hx1 = x1 - 54, hy0 = y0 + 8, hy1 = y0 + 36;
        // Goes from 0 to 1 over the 8 ticks after the win. The lid slides 6 right and 36 down and
        // tips 6 degrees, showing the wires inside.
        float open = won() ? Math.min(1, (t - doneAt + pt) / 8f) : 0;
        c.fill(hx0, hy0, hx1, hy1, 0xFF151510);
        if (open > 0)
        {
            for (int i = 0; i < 5; i++)
            {
                int wy = hy0 + 5 + i * 5;
                c.fill(hx0 + 4, wy, hx1 - 4, wy + 2, COPPER[i % 2 + 1]);
                c.fill(hx0 + 4, wy, hx1 - 4, wy + 1, COPPER[0]);
            }
            c.fill(hx0 + 40, hy0 + 9, hx0 + 52, hy0 + 19, STEEL[1]);
            c.fill(hx0 + 40, hy0 + 9, hx0 + 52, hy0 + 10, 0xFFE8F02C);
        }
        // The lid is drawn around its own centre, so the push above both places it and swings it.
        int hw = ((hx1 - hx0) / 2), hh = ((hy1 - hy0) / 2);
        c.push(hx0 + hw + open * 6, hy0 + hh + open * 36, open * 6);
        bevel(c, -hw, -hh, hw, hh, OLIVE[1], OLIVE[0], OLIVE[4]);
        c.fill(-hw + 2, hh - 6, hw - 2, hh - 5, OLIVE[3]);
        for (int[] r : new int[][] {{-hw + 3, -hh + 3}, {hw - 5, -hh + 3},
            {-hw + 3, hh - 5}, {hw - 5, hh - 5}})
        {
            c.fill(r[0], r[1], r[0] + 2, r[1] + 2, OLIVE[4]);
            c.fill(r[0], r[1], r[0] + 1, r[1] + 1, OLIVE[0]);
        }
        c.pop();

        // Three latches, and the crowbar working the one you are on.
        for (int i = 0; i < 3; i++)
        {
            int lx = latchX(i), ly = hy0 - 5;
            // Latches below step are already sprung. This lines up with press, which raises step
            // before the next latch is chosen.
            if (i < step)
            {
                // A sprung latch sits flipped up above the lid.
                bevel(c, lx, ly - 7, lx + 9, ly, STEEL[3], STEEL[2], STEEL[4]);
                c.fill(lx + 3, ly - 5, lx + 6, ly - 3, 0xFF101010);
            }
            else
            {
                bevel(c, lx, ly, lx + 9, ly + 10, STEEL[2], STEEL[0], STEEL[4]);
                c.fill(lx + 2, ly + 4, lx + 7, ly + 6, STEEL[4]);
                c.fill(lx + 4, ly + 8, lx + 5, ly + 9, STEEL[3]);
                if (i == step && !won())
                {
                    // The crowbar, kicking up for a moment after each pry.
                    float k = Math.max(0, 1 - (t + pt - pryAt) / 5f);
                    c.push(lx + 4.5f, ly + 2, -35 - k * 20);
                    c.fill(0, -1, 34, 2, STEEL[3]);
                    c.fill(0, -1, 34, 0, STEEL[1]);
                    c.fill(-4, -2, 1, 1, STEEL[2]);
                    c.fill(34 - 8, -2, 34, 3, 0xFF7A2E22);
                    c.pop();
                }
            }
        }

        // The gauge under the crowbar. The needle moves, the zone is where
        // that needle has to be when you press.
        if (won())
            return;
        int gx0 = AX + 28, gx1 = gx0 + 160, gy0 = AY + 78,
            gy1 = gy0 + 9;
        bevel(c, gx0 - 1, gy0 - 1, gx1 + 1, gy1 + 1, WELL, WELL_LO, WELL_HI);
        if (!won())
        {
            // The band is 0.075 on each side of zone, the same half-width press uses, over the
            // same 160-unit span.
            int z0 = Math.round(gx0 + (zone - 0.075f) * (gx1 - gx0));
            int z1 = Math.round(gx0 + (zone + 0.075f) * (gx1 - gx0));
            c.fill(z0, gy0, z1, gy1, GREEN[1]);
            c.fill(z0, gy0, z1, gy0 + 1, GREEN[0]);
            c.fill(z0, gy1 - 1, z1, gy1, GREEN[2]);
        }
        // Nine tick marks, 20 units apart, across the gauge.
        for (int i = 0; i <= 8; i++)
            c.fill(gx0 + i * 20, gy1 + 2, gx0 + i * 20 + 1, gy1 + 4, TEXT_DIM);
        // Blends from the previous tick's needle to the current one. At pt = 0.5 it is drawn
        // halfway between them.
        float n = needleO + (needle - needleO) * pt;
        int nx = Math.round(gx0 + n * (gx1 - gx0));
        c.fill(nx - 1, gy0 - 3, nx + 2, gy1 + 3, STEEL[0]);
        c.fill(nx + 1, gy0 - 3, nx + 2, gy1 + 3, STEEL[3]);
    }

    private void drawStrip(Canvas c, float pt)
    {
        // The box the bundle sits in.
        final int x0 = AX + 18, x1 = AX + AW - 92, y0 = AY + 10, y1 = AY + 94;
        bevel(c, x0, y0, x1, y1, 0xFF4E5246, 0xFF6A6F60, 0xFF2E3029);

        // Its corner rivets.
        for (int[] r : new int[][] {{x0 + 3, y0 + 3}, {x1 - 5, y0 + 3},
            {x0 + 3, y1 - 5}, {x1 - 5, y1 - 5}})
        {
            c.fill(r[0], r[1], r[0] + 2, r[1] + 2, 0xFF2E3029);
            c.fill(r[0], r[1], r[0] + 1, r[1] + 1, 0xFF7A8070);
        }

        int ix0 = x0 + 8, ix1 = x1 - 8, iy0 = y0 + 8, iy1 = y1 - 8;
        bevel(c, ix0, iy0, ix1, iy1, 0xFF1C1E19, 0xFF0E0F0C, 0xFF3A3D33);
        disc(c, ix0 + 18, iy1 - 16, 11, 0xFF2A2C25);
        disc(c, ix0 + 18, iy1 - 16, 5, 0xFF3A3C33);

        bevel(c, ix1 - 26, iy1 - 24, ix1 - 6, iy1 - 6, STEEL[3], STEEL[2], STEEL[4]);

        // It shivers once the tension is high, and lifts as the tension climbs.
        float ten = tensionO + (tension - tensionO) * pt;
        // Shakes by one unit back and forth every tick, once tension passes 0.6 while the button
        // is held.
        int jig = (ten > 0.6f && held) ? (t % 2 == 0 ? 1 : -1) : 0;
        // Full tension lifts the bundle 12 units.
        int up = Math.round(ten * 12);
        // The jacket is shown until the first good pull, and the bare wires after it.
        if (step == 0)
        {
            // The jacket still on.
            int bx0 = ix0 + 6 + jig, bx1 = ix1 - 6 + jig;
            int by0 = iy0 + 6 - up, by1 = iy0 + 34 - up;
            bevel(c, bx0, by0, bx1, by1, 0xFF3F6B3A, 0xFF578A4E, 0xFF2A4A26);
            for (int i = 0; i < 4; i++)
                c.fill(bx0 + 4, by0 + 5 + i * 6, bx1 - 20, by0 + 6 + i * 6, 0xFFB8A04A);
            c.fill(bx1 - 22, by0 + 5, bx1 - 21, by1 - 4, 0xFFB8A04A);
            bevel(c, bx1 - 16, by0 + 6, bx1 - 5, by0 + 16, 0xFF26262A, 0xFF3A3A40, 0xFF18181B);
            bevel(c, bx0 + 30, by0 + 16, bx0 + 44, by0 + 24, 0xFF26262A, 0xFF3A3A40, 0xFF18181B);
            // The corner clips.
            for (int[] s : new int[][] {{bx0 + 1, by0 + 1}, {bx1 - 3, by0 + 1},
                {bx0 + 1, by1 - 3}, {bx1 - 3, by1 - 3}})
            {
                // They turn bright under strain.
                c.fill(s[0], s[1], s[0] + 2, s[1] + 2, ten > 0.5f ? 0xFFFFE6A8 : 0xFFC8CCD0);
                if (up > 1)
                    // A line below each clip as it pulls up.
                    c.fill(s[0], s[1] + 2, s[0] + 1, s[1] + 2 + Math.min(up, 6), 0xFF9AA0A4);
            }
        }
        else
        {
            // The jacket is gone, showing the copper wires underneath.
            for (int i = 0; i < 6; i++)
            {
                // Even wires lift by the full amount and odd wires by half, so the bundle spreads
                // as it strains.
                int wy = iy0 + 10 + i * 4 - up / (i % 2 == 0 ? 1 : 2);
                c.fill(ix0 + 10 + jig, wy, ix1 - 10 + jig, wy + 2, COPPER[1 + i % 2]);
                c.fill(ix0 + 10 + jig, wy, ix1 - 10 + jig, wy + 1, COPPER[0]);
            }
            c.fill(ix0 + 6, iy0 + 8, ix0 + 10, iy0 + 34, STEEL[3]);
            c.fill(ix1 - 10, iy0 + 8, ix1 - 6, iy0 + 34, STEEL[3]);
        }

        // The strain gauge. You want to let go in the green band.
        int mx0 = AX + 148, mx1 = mx0 + 12, my0 = AY + 10, my1 = AY + 94;
        int h = my1 - my0;
        bevel(c, mx0 - 1, my0 - 1, mx1 + 1, my1 + 1, WELL, WELL_LO, WELL_HI);
        // With h = 84, the green band spans 57 to 72 units up from the bottom, matching release's
        // 0.68 to 0.86. Everything above it is red.
        int g0 = my1 - Math.round(0.86f * h), g1 = my1 - Math.round(0.68f * h);
        c.fill(mx0, my0, mx1, g0, RED[2]);
        c.fill(mx0, g0, mx1, g1, GREEN[2]);
        int fill = my1 - Math.round(Math.min(1f, ten) * h);
        // Green inside the release band, red above it, amber below, using the same limits as
        // release.
        int col = ten >= 0.68f && ten <= 0.86f ? GREEN[0]
            : ten > 0.86f ? RED[0] : 0xFFE08A2C;
        c.fill(mx0 + 2, fill, mx1 - 2, my1, col);
        c.fill(mx0 + 2, fill, mx1 - 2, fill + 1, 0xFFFFF0C8);
        c.fill(mx1 + 2, g0, mx1 + 4, g1, GREEN[0]);

        // The tray the stripped pieces land in.
        bevel(c, AX + AW - 44, AY + 30, AX + AW - 8, AY + 76, WOOD[2], WOOD[1], WOOD[3]);
        // Each good pull updates pulledAt, so the jacket drops in over 6 ticks from 8 units above
        // the tray, and replays that drop on the winning pull.
        if (step >= 1 || won())
        {
            // The jacket, dropping in after the first pull.
            float k = Math.min(1, (t + pt - pulledAt) / 6f);
            int py = AY + 36 + Math.round((1 - Math.min(1, k)) * -8);
            bevel(c, AX + AW - 40, py, AX + AW - 12, py + 12, 0xFF3F6B3A, 0xFF578A4E, 0xFF2A4A26);
            c.fill(AX + AW - 37, py + 4, AX + AW - 20, py + 5, 0xFFB8A04A);
        }
        if (won())
            for (int i = 0; i < 3; i++)
                c.fill(AX + AW - 40, AY + 56 + i * 4, AX + AW - 12, AY + 58 + i * 4, COPPER[1 + i % 2]);
    }

    private void drawBellows(Canvas c, float pt)
    {
        // Blends from the previous tick's heat to the current one, the same way as the needle and
        // tension.
        float h = heatO + (heat - heatO) * pt;
        // The furnace.
        final int fx0 = AX + 44, fx1 = AX + AW - 60, fy0 = AY + 60, fy1 = AY + 100;
        bevel(c, fx0, fy0, fx1, fy1, STONE[2], STONE[1], STONE[4]);
        c.fill(fx0 + 1, fy0 + 14, fx1 - 1, fy0 + 15, STONE[3]);
        c.fill(fx0 + 38, fy0 + 15, fx0 + 39, fy1 - 1, STONE[3]);
        c.fill(fx0 + 80, fy0 + 1, fx0 + 81, fy0 + 14, STONE[3]);
        c.fill(fx0 + 2, fy0 + 1, fx0 + 30, fy0 + 2, STONE[0]);

        // The coals glow from dull red to yellow as the heat rises.
        int glow = h < 0.5f ? lerp(0xFF4A1A12, 0xFFC0441A, h / 0.5f)
            : lerp(0xFFC0441A, 0xFFFFC85A, (h - 0.5f) / 0.5f);
        int cx0 = fx0 + 6, cx1 = fx1 - 6, cy0 = fy0 - 8;
        c.fill(cx0, cy0, cx1, fy0, 0xFF221E1E);
        // The coal bed: some lumps at full glow, the rest half way.
        for (int x = cx0; x < cx1; x += 3)
        {
            // A fixed pattern taken from x. Lumps with k below 2 take the full glow, and their
            // heights step through three rows.
            int k = (x * 7 + 3) % 5;
            int col = k < 2 ? glow : lerp(0xFF221E1E, glow, 0.5f);
            c.fill(x, cy0 + 1 + k % 3, x + 2, cy0 + 3 + k % 3, col);
        }

        // The housing sitting in the coals, taking on the heat.
        int hx0 = fx0 + 40, hx1 = fx0 + 72, hy0 = AY + 30, hy1 = fy0 - 6;
        // The metal only starts to tint above heat 0.3, and reaches full colour at 0.9.
        int metal = lerp(STEEL[2], 0xFFE07A2C, Math.max(0, (h - 0.3f) / 0.6f));
        int metalHi = lerp(STEEL[0], 0xFFFFC31A, Math.max(0, (h - 0.3f) / 0.6f));
        int metalLo = lerp(STEEL[4], 0xFF8A3A18, h);
        int metalMid = lerp(STEEL[3], 0xFFB0501E, h);
        // Shaded from left to right.
        for (int x = hx0; x < hx1; x++)
        {
            // Four vertical shading bands from left to right: highlight, base, mid and shadow.
            float k = (x - hx0) / (float) (hx1 - hx0);
            c.fill(x, hy0 + 2, x + 1, hy1, k < 0.16f ? metalHi : k < 0.55f ? metal
                : k < 0.84f ? metalMid : metalLo);
        }
        c.fill(hx0 + 1, hy0, hx1 - 1, hy0 + 3, metalHi);
        c.fill(hx0 + 4, hy0 + 1, hx1 - 4, hy0 + 3, 0xFF1A1512);
        c.fill(hx0, hy0 + 12, hx1, hy0 + 13, metalLo);

        // The bellows, squeezed on every press.
        float p = puff;
        int bx0 = AX + 4, bx1 = AX + 34, mid = AY + 66;
        // puff jumps to 1 on a press and shrinks by a quarter each tick, so the bellows squeezes
        // from half-height 14 down to 6 and then refills.
        int half = Math.round(14 - p * 8);
        for (int x = bx0; x < bx1; x++)
        {
            float k = (x - bx0) / (float) (bx1 - bx0);
            // Tapers from the full half-height at the handle to 2 at the nozzle.
            int hh = Math.max(2, Math.round(half * (1 - k) + 2 * k));
            boolean pleat = ((x - bx0) % 6) == 5;
            c.fill(x, mid - hh, x + 1, mid + hh, pleat ? LEATHER[2] : LEATHER[1]);
            c.fill(x, mid - hh, x + 1, mid - hh + 1, LEATHER[0]);
            c.fill(x, mid + hh - 1, x + 1, mid + hh, LEATHER[3]);
            c.fill(x, mid - hh - 2, x + 1, mid - hh, k < 0.92f ? WOOD[0] : WOOD[2]);
            c.fill(x, mid + hh, x + 1, mid + hh + 2, WOOD[2]);
        }
        bevel(c, bx0 - 3, mid - half - 6, bx0 + 3, mid - half - 1, WOOD[1], WOOD[0], WOOD[3]);
        c.fill(bx1, mid - 2, fx0 + 6, mid + 2, STEEL[3]);
        c.fill(bx1, mid - 2, fx0 + 6, mid - 1, STEEL[1]);
        c.fill(bx1, mid + 1, fx0 + 6, mid + 2, STEEL[4]);

        // The heat gauge. You want green.
        int gx0 = AX + AW - 38, gx1 = gx0 + 12, gy0 = AY + 8, gy1 = AY + 88;
        int gh = gy1 - gy0;
        bevel(c, gx0 - 1, gy0 - 1, gx1 + 1, gy1 + 1, WELL, WELL_LO, WELL_HI);
        // With gh = 80, the green band runs 40 to 62 units up, matching tick's 0.5 to 0.78.
        int z0 = gy1 - Math.round(0.78f * gh), z1 = gy1 - Math.round(0.5f * gh);
        c.fill(gx0, gy0, gx1, z0, RED[2]);
        c.fill(gx0, z0, gx1, z1, GREEN[2]);
        c.fill(gx0, z1, gx1, gy1, 0xFF34404A);
        int hy = gy1 - Math.round(h * gh);
        c.fill(gx0 - 4, hy - 1, gx1 + 4, hy + 2, h >= 0.5f && h <= 0.78f ? GREEN[0] : 0xFFE08A2C);
        c.fill(gx0 - 4, hy - 1, gx1 + 4, hy, 0xFFFFF0C8);

        // How long the heat has been held in the green.
        int px0 = AX + AW - 50, px1 = AX + AW - 10, py = AY + 94;
        bevel(c, px0 - 1, py - 1, px1 + 1, py + 5, WELL, WELL_LO, WELL_HI);
        // Fills across 40 units as greenTime goes from 0 to 1, then stays full.
        c.fill(px0, py, px0 + Math.round(Math.min(1, greenTime) * (px1 - px0)), py + 4, GREEN[1]);
    }

    private void drawAnvil(Canvas c, float pt)
    {
        // The anvil on its base.
        final int a = AX + AW / 2;
        bevel(c, a - 50, AY + 62, a + 50, AY + 71, STEEL[3], STEEL[2], STEEL[4]);
        // The horn, pointing left.
        c.fill(a - 68, AY + 62, a - 50, AY + 66, STEEL[3]);
        c.fill(a - 68, AY + 62, a - 50, AY + 63, STEEL[2]);
        c.fill(a - 60, AY + 66, a - 50, AY + 68, STEEL[4]);
        bevel(c, a - 20, AY + 71, a + 20, AY + 86, STEEL[4], STEEL[3], 0xFF2A2C2E);
        bevel(c, a - 38, AY + 86, a + 38, AY + 96, STEEL[3], STEEL[2], STEEL[4]);

        // The hot iron on its face. It cools a little with every strike.
        float cx = a, cy = AY + 40, r = 22;
        // The iron darkens by a fifth toward the cooler colour with each strike.
        int hot = lerp(0xFFE0782A, 0xFFB0582A, step * 0.2f);
        disc(c, cx, cy, r, 0xFF7A3416);
        disc(c, cx, cy - 1, r - 1, hot);
        disc(c, cx - 3, cy - 5, r - 10, lerp(hot, 0xFFFFB050, 0.5f));
        disc(c, cx, cy, r - 15, 0xFF4A1E0E);
        disc(c, cx, cy, r - 17, 0xFF1F1B18);

        // The four strike marks. Struck ones go dark, the current one pulses.
        for (int i = 0; i < 4; i++)
        {
            float[] m = mark(i);
            int x = Math.round(m[0]), y = Math.round(m[1]);
            // Marks below step have been struck. The mark at step pulses until the win.
            if (i < step)
            {
                c.fill(x - 2, y - 2, x + 3, y + 3, 0xFF8A3A18);
                c.fill(x - 2, y - 2, x + 3, y - 1, 0xFF5A2410);
            }
            else
            {
                boolean now = i == step && !won();
                float pulse = now ? 0.5f + 0.5f * (float) Math.sin((t + pt) * 0.6) : 0.2f;
                int col = lerp(0xFFFFB050, 0xFFFFF4C8, pulse);
                c.fill(x - 2, y - 2, x + 3, y + 3, col);
                if (now)
                {
                    c.fill(x - 3, y, x + 4, y + 1, 0xFFFFF4C8);
                    c.fill(x, y - 3, x + 1, y + 4, 0xFFFFF4C8);
                }
            }
        }

        // The strike ring. It shrinks onto the current mark, and you strike
        // while it shows green.
        if (!won())
        {
            // Uses the same 2 to 8.5 window as press, so the ring shows green exactly when a
            // strike would count.
            float r2 = ringRadius(pt);
            if (r2 > 0)
            {
                float[] m = mark(step);
                boolean in = r2 >= 2 && r2 <= 8.5f;
                int col = in ? GREEN[0] : 0xFFF0E6D0;
                // The dot count grows with the radius: 35 dots at radius 22, and never fewer than
                // 8.
                int n = Math.max(8, Math.round(r2 * 1.6f));
                for (int i = 0; i < n; i++)
                {
                    double ang = Math.PI * 2 * i / n;
                    int x = Math.round(m[0] + (float) Math.cos(ang) * r2);
                    int y = Math.round(m[1] + (float) Math.sin(ang) * r2);
                    c.fill(x, y, x + 1, y + 1, col);
                }
            }
        }

        // The hammer coming down.
        float k = (t + pt - strikeAt) / 5f;
        if (k >= 0 && k < 1)
        {
            float[] m = mark(Math.max(0, step - 1));
            c.push(m[0] + 4, m[1] - 6, -30 + 30 * k);
            c.fill(-1, -26, 2, 0, WOOD[1]);
            c.fill(-1, -26, 0, 0, WOOD[0]);
            bevel(c, -6, -2, 8, 5, STEEL[2], STEEL[0], STEEL[4]);
            c.pop();
        }
    }

    private void drawWeld(Canvas c, float pt)
    {
        // A wheel: a steel rim with a shadow under it and ten copper spokes.
        // The five joints to weld sit around it.
        final int cx = AX + AW / 2, cy = AY + 50;
        // A darker ring one unit lower and one unit wider on each side, acting as the rim's
        // shadow.
        ring(c, cx, cy + 1, 21, 35, new int[] {0xFF2A2C2E, 0xFF2A2C2E});
        ring(c, cx, cy, 22, 34, STEEL);
        for (int i = 0; i < 10; i++)
        {
            // Ten spokes at 36-degree steps, each spanning the rim from radius 21 to 35.
            c.push(cx, cy, i * 36);
            c.fill(21, -2, 35, 2, COPPER[2]);
            c.fill(21, -2, 35, -1, COPPER[0]);
            c.fill(21, 1, 35, 2, COPPER[3]);
            c.pop();
        }

        for (int i = 0; i < 5; i++)
        {
            float[] j = joint(i);
            int x = Math.round(j[0]), y = Math.round(j[1]);
            if (i < step)
            {
                // A finished weld bead.
                disc(c, x, y, 3.2f, 0xFF9AA0A4);
                c.fill(x - 1, y - 2, x + 1, y - 1, 0xFFE8F02C);
            }
            else if (i == step && !won())
            {
                // The joint being welded, and how far along it is.
                float pulse = 0.5f + 0.5f * (float) Math.sin((t + pt) * 0.5);
                int col = lerp(0xFFB07A2A, 0xFFFFD27A, pulse);
                // A ring of dots that light up as the bead grows.
                for (int a = 0; a < 12; a++)
                {
                    double r = Math.PI * 2 * a / 12;
                    int px = Math.round(x + (float) Math.cos(r) * 6);
                    int py = Math.round(y + (float) Math.sin(r) * 6);
                    // Lights one of the twelve dots per twelfth of the bead. For example, a
                    // half-done bead lights six.
                    boolean lit = a < Math.round(bead * 12);
                    c.fill(px, py, px + 1, py + 1, lit ? 0xFFBFE6FF : col);
                }
                // The bead grows from radius 1.5 to 3.5 and brightens as progress rises.
                disc(c, x, y, 1.5f + bead * 2, lerp(0xFF6A6E72, 0xFFE8F02C, bead));
            }
            else
                c.fill(x - 1, y - 1, x + 2, y + 2, 0xFF44484C);
        }

        if (!won())
        {
            // The same wobble tick tests against, blended by pt, so the drawn cross is where the
            // weld is checked.
            float[] r = reticle(pt);
            int x = Math.round(r[0]), y = Math.round(r[1]);
            // The torch reticle.
            int col = held ? 0xFFBFE6FF : 0xFFF0E6D0;
            c.fill(x - 6, y, x - 2, y + 1, col);
            c.fill(x + 3, y, x + 7, y + 1, col);
            c.fill(x, y - 6, x + 1, y - 2, col);
            c.fill(x, y + 3, x + 1, y + 7, col);
            if (held)
            {
                c.fill(x - 1, y - 1, x + 2, y + 2, 0xFF7FC8FF);
                c.fill(x, y, x + 1, y + 1, 0xFFFFFFFF);
            }
            else
                c.fill(x, y, x + 1, y + 1, col);
        }
    }

    // ---- The fit draw. ----

    private void drawFit(Canvas c, float pt)
    {
        // A plank floor with its seams.
        c.fill(AX, AY, AX + AW, AY + AH, WOOD[1]);
        // Three horizontal seams, each a dark line with a light line under it.
        for (int y : new int[] {AY + 26, AY + 52, AY + 78})
        {
            c.fill(AX, y, AX + AW, y + 1, WOOD[3]);
            c.fill(AX, y + 1, AX + AW, y + 2, WOOD[0]);
        }
        // The joints between planks in each row.
        c.fill(AX + 70, AY, AX + 71, AY + 26, WOOD[3]);
        c.fill(AX + 150, AY + 27, AX + 151, AY + 52, WOOD[3]);
        c.fill(AX + 40, AY + 53, AX + 41, AY + 78, WOOD[3]);
        c.fill(AX + 120, AY + 79, AX + 121, AY + AH, WOOD[3]);

        // Placed plates are drawn at the pose stored when they fitted, with no glow.
        for (int i = 0; i < 2; i++)
            if (fitted[i] != null)
                drawPlate(c, i, fitted[i][0], fitted[i][1], fitted[i][2], 0);

        if (!won())
        {
            // The outline of where the current plate belongs.
            c.push(tx, ty, targetAngle);
            for (int[] r : plate(variant, step))
                if (r[4] == 0)
                    outline(c, r[0], r[1], r[2], r[3], 0xC0E8E2D0);
            c.pop();

            boolean ok = aligned();
            // The held plate follows the clamped pointer, so it is drawn where aligned() measures
            // it.
            drawPlate(c, step, plateX(), plateY(), angle, ok ? 1 : 0);
        }
    }

    /** glow: 0 none, 1 aligned. */
    private void drawPlate(Canvas c, int which, float x, float y, float deg,
        int glow)
    {
        // Draws a translucent shadow offset by (1, 2) first. Next comes a one-unit green halo when
        // aligned, then the bevelled solid parts, then the dark detail rectangles on top.
        int[][] parts = plate(variant, which);
        c.push(x + 1, y + 2, deg);
        for (int[] r : parts)
            if (r[4] == 0)
                c.fill(r[0], r[1], r[2], r[3], 0x60000000);
        c.pop();

        c.push(x, y, deg);
        if (glow == 1)
            for (int[] r : parts)
                if (r[4] == 0)
                    c.fill(r[0] - 1, r[1] - 1, r[2] + 1, r[3] + 1, GREEN[0]);

        for (int[] r : parts)
            if (r[4] == 0)
                bevel(c, r[0], r[1], r[2], r[3], STEEL[2], STEEL[0], STEEL[4]);
            else
                c.fill(r[0], r[1], r[2], r[3], STEEL[4]);
        c.pop();
    }

    /** Sounds this minigame asks for. The caller plays them. */
    public interface Fx
    {
        /**
         * id is one of the S_ constants. Pitch and volume are chosen at each call site.
         */
        void sound(int id, float pitch, float volume);
    }

    /** The canvas it draws on. */
    public interface Canvas
    {
        /**
         * Every call here treats x1 and y1 as exclusive, so a one-unit line is drawn from y to
         * y+1.
         */
        void fill(int x0, int y0, int x1, int y1, int colour);
        void text(String text, int x, int y, int colour, boolean shadow);
        /**
         * Used to right-align the step count and to centre and clamp the pop-up text.
         */
        int width(String text);
        /** Translate to (x, y) and rotate by degrees. Every push must be matched by a pop. */
        void push(float x, float y, float degrees);
        /**
         * Ends the most recent push.
         */
        void pop();
        /** A translation key, translated and formatted with its arguments. */
        String tr(String key, Object... args);
    }
}
