/*
 * Runs a single-screen climbing arcade game on a 224 by 256 canvas. The player walks, jumps and
 * climbs ladders up seven sloped girders while barrels thrown by the golem roll down them, fall
 * off girder ends or ride ladders down, and reaching the top girder ends the level. Each call to
 * tick advances one frame in a fixed order: popups first, then the intro, death or rescue pauses,
 * the bonus countdown, the player, the golem and the barrels. render draws the same fields without
 * changing them. The girder table feeds every height through surface, so collision, spawning and
 * drawing all share the same stepped slopes, and the level number raises the throw rate, roll
 * speed, ladder chance and starting bonus.
 */
package com.melmelix.client.arcade.games;

import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.ArcadeGame;
import com.melmelix.client.arcade.Chiptune;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * <b>Golem Rampage</b> — climb the sloped girders and ladders to the villager
 * at the top while the iron golem throws barrels that roll down the girders
 * and sometimes take the ladders (more often every level).
 *
 * <p>Every barrel jumped is 100 points; picking up one of the pickaxes lets
 * you smash barrels for 300 points each for a while. Reaching the top adds
 * the remaining bonus, which counts down while you climb.
 */
public class GolemRampageGame implements ArcadeGame {

    /**
     * Canvas size in pixels; W also bounds the player's x while walking and jumping, and H sets
     * how far a falling barrel drops before it is removed.
     */
    private static final int W = 224, H = 256;

    private static final ResourceLocation GOLEM =
            ResourceLocation.withDefaultNamespace("textures/entity/iron_golem/iron_golem.png");
    private static final ResourceLocation VILLAGER =
            ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");
    private static final ResourceLocation BARREL =
            ResourceLocation.withDefaultNamespace("textures/block/barrel_top.png");
    private static final ResourceLocation LADDER =
            ResourceLocation.withDefaultNamespace("textures/block/ladder.png");
    private static final ResourceLocation FURNACE =
            ResourceLocation.withDefaultNamespace("textures/block/furnace_front_on.png");
    private static final ResourceLocation PICKAXE =
            ResourceLocation.withDefaultNamespace("textures/item/iron_pickaxe.png");
    private static final ResourceLocation HEART =
            ResourceLocation.withDefaultNamespace("textures/gui/sprites/hud/heart/full.png");

    /** Girders: {leftX, rightX, leftY (higher = lower on screen), rightY} — floor first, top last. */
    private static final int[][] GIRDERS = {
            {0, 224, 244, 244},   // floor
            {0, 208, 205, 211},
            {16, 224, 175, 169},
            {0, 208, 133, 139},
            {16, 224, 103, 97},
            {0, 192, 61, 67},
            {80, 144, 36, 36},    // top — villager's ledge
    };
    /**
     * Index of the villager's ledge; arriving on it from a ladder triggers the rescue.
     */
    private static final int TOP = GIRDERS.length - 1;

    /** Ladders: {centreX, bottomGirder, type} — 0 solid, 1 broken (dead rungs in the middle). */
    private static final int[][] LADDERS = {
            {184, 0, 0}, {88, 0, 1}, {40, 1, 0}, {136, 1, 1}, {184, 2, 0},
            {72, 2, 1}, {40, 3, 0}, {120, 3, 0}, {184, 4, 0}, {104, 4, 1}, {120, 5, 0},
    };
    /** Hammer pickups: {girder, x}. */
    private static final int[][] PICKS = {{2, 44}, {4, 150}};

    /**
     * Per-tick speeds in pixels. With JUMP_V -2.1 and GRAVITY 0.14 the vertical speed turns
     * positive after 16 ticks, the peak is about 14.7 px up, and on a flat girder the player is
     * back at take-off height after 29 ticks.
     */
    private static final double WALK = 0.9, CLIMB = 0.6, JUMP_V = -2.1, GRAVITY = 0.14;
    /**
     * x of the golem's feet on girder 5; new barrels appear 22 px to its right.
     */
    private static final int GOLEM_X = 24;

    // ── Music snippets ────────────────────────────────────────────────────
    private static final Chiptune.Song THEME = new Chiptune.Song(150, 2)
            .track(Chiptune.Inst.BIT, 0.35f,
                    "G4 B4 D5 B4 C5 E5 D5 B4 | A4 C5 E5 C5 D5:2 B4:2 | "
                  + "G4 A4 B4 D5 E5 D5 B4 G4 | A4:2 F#4:2 G4:4 | "
                  + "E4 G4 B4 G4 C5 B4 A4 G4 | F#4 A4 C5 A4 D5:2 C5:2 | "
                  + "B4 C5 D5 E5 D5 B4 A4 F#4 | G4:2 D4:2 G4:4")
            .track(Chiptune.Inst.BASS, 0.5f,
                    "G1 R D2 R G1 R D2 R | A1 R E2 R D2 R F#1 R | "
                  + "G1 R D2 R C2 R E2 R | D2 R A1 R G1 R D2 R | "
                  + "E2 R B1 R C2 R G1 R | D2 R A1 R D2 R F#1 R | "
                  + "G1 R B1 R C2 R D2 R | G1 R D2 R G1 R R R")
            .track(Chiptune.Inst.HAT, 0.18f, "K H S H K K S H");

    private static final Chiptune.Song HAMMER = new Chiptune.Song(180, 2)
            .track(Chiptune.Inst.BIT, 0.35f,
                    "G4 B4 D5 B4 G4 B4 D5 B4 | A4 C5 E5 C5 A4 C5 E5 C5")
            .track(Chiptune.Inst.BASS, 0.5f, "G1:2 G2:2 G1:2 G2:2 | A1:2 A2:2 A1:2 A2:2")
            .track(Chiptune.Inst.HAT, 0.2f, "K S K S");

    private static final Chiptune.Song INTRO = new Chiptune.Song(170, 2)
            .track(Chiptune.Inst.BASS, 0.7f, "G1 R G1 R G1 R:2 D2 | G1 R G1 R G1 R:3")
            .track(Chiptune.Inst.HAT,  0.5f, "K R K R K R:2 K | K R K R K R:3").once();

    private static final Chiptune.Song RESCUE = new Chiptune.Song(160, 2)
            .track(Chiptune.Inst.BIT, 0.5f, "G4 B4 D5 G4 B4 D5 F#5:2 D5:4")
            .track(Chiptune.Inst.BELL, 0.4f, "R:6 G5:2 D5:4").once();

    private static final Chiptune.Song DEATH = new Chiptune.Song(300, 1)
            .track(Chiptune.Inst.BIT, 0.5f,
                    "D5 C#5 C5 B4 Bb4 A4 Ab4 G4 R F#4 R F4 R E4:4").once();

    // ── State ─────────────────────────────────────────────────────────────
    private enum PState { WALK, CLIMB, JUMP, DYING, RESCUED }
    /**
     * One barrel. x and y are its centre, held 5 px above the girder surface while rolling, and
     * angle builds up in radians for drawing.
     */
    private static final class Barrel {
        double x, y, vx, vy, angle;
        /**
         * state picks the branch in moveBarrels; ladderTo is the girder a ladder ride ends on, and
         * dir is +1 or -1 along x.
         */
        int girder, dir, state /*0 roll,1 fall,2 ladder*/, ladderTo;
        /**
         * Marks that this barrel already scored during the current jump; every barrel's flag is
         * cleared when a new jump begins.
         */
        boolean jumped;
    }

    private double px, py, pvx, pvy;
    /**
     * ladder is the LADDERS index being climbed, or -1; facing is +1 or -1 and decides on which
     * side the pickaxe hits.
     */
    private int girder, ladder = -1, facing = 1;
    private PState pstate;
    /**
     * stateTimer counts ticks inside DYING or RESCUED; hammerTimer counts down the pickaxe power,
     * with 0 meaning none.
     */
    private int walkAnim, stateTimer, hammerTimer;
    private final boolean[] pickTaken = new boolean[PICKS.length];
    private final List<Barrel> barrels = new ArrayList<>();
    /**
     * Each popup is {x, y, points, ticks left}; tick removes it once its last value reaches 0.
     */
    private final List<int[]> popups = new ArrayList<>(); // x,y,score,ttl
    /**
     * throwTimer counts down to the next throw and throwAnim runs the 36-tick throw itself; play
     * is frozen while intro is positive; bonusTimer counts ticks toward the next 100-point bonus
     * drop.
     */
    private int throwTimer, throwAnim, intro, score, lives, level, bonus, bonusTimer, hi;
    /**
     * Ticks left of the furnace flame burst shown after a barrel burns.
     */
    private int flare;
    private boolean over;

    /**
     * Skin and arm width come from the context; anim is a frame counter used only for animation
     * phases.
     */
    private boolean slim;
    private ResourceLocation skin;
    private long anim;

    /**
     * Returns the screen y of girder g's top at x. x is clamped into the girder, and the height is
     * sampled at the centre of its 16 px segment rather than at x itself, so each segment is flat.
     * For example, girder 1 {0, 208, 205, 211} at x = 100 gives seg 6 and mid 104, so y = 205 + 6
     * * 104 / 208 = 208.
     */
    private static int surface(int g, double x) {
        int[] d = GIRDERS[g];
        double cx = Math.max(d[0], Math.min(d[1] - 1, x));
        // height is taken at the middle of the 16px segment, giving little slope steps
        int seg = (int) ((cx - d[0]) / 16);
        // The min caps the sample point at the girder's right end for a last, shorter segment.
        double mid = Math.min(d[1] - d[0], seg * 16 + 8);
        return (int) Math.round(d[2] + (d[3] - d[2]) * mid / (d[1] - d[0]));
    }

    /**
     * Inclusive check on the girder's x range; it stops walking and jumping at girder ends and
     * detects barrels rolling off.
     */
    private static boolean onGirder(int g, double x) {
        return x >= GIRDERS[g][0] && x <= GIRDERS[g][1];
    }

    /**
     * Roll direction for girder g: +1 when its right end sits lower on screen, otherwise -1, so
     * the flat floor gives -1, toward the furnace.
     */
    private static int downhill(int g) { int[] d = GIRDERS[g]; return d[3] > d[2] ? 1 : -1; }

    /**
     * Reads the stored high score and the player's skin when the game is set up.
     */
    @Override
    public void init(ArcadeContext ctx) {
        hi = ctx.highScore();
        skin = ctx.skin();
        slim = ctx.slimSkin();
    }

    /**
     * Starts a fresh game of three lives at level 1; the skin is read again in case it changed
     * since init.
     */
    @Override
    public void start(ArcadeContext ctx) {
        score = 0; lives = 3; level = 1; over = false;
        skin = ctx.skin();
        slim = ctx.slimSkin();
        newRound(ctx);
    }

    /**
     * Resets one attempt at the current level: the player goes back to x 40 on the floor, the
     * pickups return, barrels and popups are cleared, and the first throw comes 90 ticks after the
     * 100-tick intro. Score, lives and level are kept. The bonus starts at 5000 and gains 500 per
     * level, capped at 8000 from level 7.
     */
    private void newRound(ArcadeContext ctx) {
        px = 40; girder = 0; py = surface(0, px); pvy = 0; pvx = 0; ladder = -1;
        facing = 1; pstate = PState.WALK; hammerTimer = 0;
        Arrays.fill(pickTaken, false);
        barrels.clear(); popups.clear();
        throwTimer = 90; throwAnim = 0;
        bonus = Math.min(8000, 5000 + (level - 1) * 500); bonusTimer = 0;
        intro = 100;
        ctx.music().play(INTRO);
    }

    private int throwInterval(ArcadeContext ctx) {
        // Level 1 waits 136 to 195 ticks between throws; from level 8 the base is clamped to 45,
        // giving 45 to 104.
        return Math.max(45, 150 - level * 14) + ctx.random().nextInt(60);
    }

    /**
     * Barrel speed in px per tick: 1.07 at level 1, capped at 2.0 from level 9.
     */
    private double rollSpeed() { return Math.min(2.0, 0.95 + level * 0.12); }

    // ── Tick ──────────────────────────────────────────────────────────────

    @Override
    public void tick(ArcadeContext ctx) {
        // Popups age even during the intro and the pause screens, because this runs before those
        // early returns.
        anim++;
        if (flare > 0) flare--;
        for (Iterator<int[]> it = popups.iterator(); it.hasNext(); ) if (--it.next()[3] <= 0) it.remove();

        // Nothing moves during the intro; the theme starts on the tick the counter reaches 0.
        if (intro > 0) {
            if (--intro == 0) ctx.music().play(THEME);
            return;
        }
        // The death pause plays the death jingle at tick 30 and ends after tick 120; a life is
        // then taken and either the round restarts or the game ends.
        if (pstate == PState.DYING) {
            if (++stateTimer == 30) ctx.music().play(DEATH);
            if (stateTimer > 120) {
                lives--;
                if (lives <= 0) over = true; else newRound(ctx);
            }
            return;
        }
        // After a rescue the scene holds for 180 ticks, then the next level starts with score and
        // lives kept.
        if (pstate == PState.RESCUED) {
            if (++stateTimer > 180) { level++; newRound(ctx); }
            return;
        }

        // bonus timer
        if (++bonusTimer >= 120) {
            // Every 120 ticks the bonus drops by 100, and reaching 0 kills the player; level 1's
            // 5000 allows 50 drops, or 6000 ticks.
            bonusTimer = 0;
            bonus = Math.max(0, bonus - 100);
            if (bonus == 0) { die(ctx); return; }
        }
        // When the pickaxe power runs out, the main theme resumes.
        if (hammerTimer > 0 && --hammerTimer == 0) ctx.music().play(THEME);

        // The player moves before the barrels, so the contact test in moveBarrels sees this tick's
        // player position.
        movePlayer(ctx);
        golem(ctx);
        moveBarrels(ctx);
    }

    /**
     * Enters the dying state; the music stops, and the life is only taken once the DYING pause in
     * tick is over.
     */
    private void die(ArcadeContext ctx) {
        pstate = PState.DYING; stateTimer = 0; hammerTimer = 0;
        ctx.music().stop();
        ctx.sfx(Chiptune.Inst.SNARE, -1, 0.8f);
    }

    /**
     * Applies one tick of input for the current player state, then checks the pickaxe pickups
     * unless the player is climbing.
     */
    private void movePlayer(ArcadeContext ctx) {
        switch (pstate) {
            case WALK -> {
                // dir is +1, -1 or 0; holding both directions cancels to 0.
                int dir = (ctx.held(ArcadeContext.Btn.RIGHT) ? 1 : 0)
                        - (ctx.held(ArcadeContext.Btn.LEFT) ? 1 : 0);
                if (dir != 0) {
                    facing = dir;
                    double nx = px + dir * WALK;
                    // A step is taken only if it stays on the girder and more than 4 px from
                    // either canvas edge; a footstep sound plays every 8 steps.
                    if (onGirder(girder, nx) && nx > 4 && nx < W - 4) { px = nx; walkAnim++;
                        if (walkAnim % 8 == 0) ctx.sfx(Chiptune.Inst.HAT, -1, 0.12f); }
                }
                // y is snapped again each tick so the player follows the girder's slope steps.
                py = surface(girder, px);
                if (ctx.pressed(ArcadeContext.Btn.A)) {
                    // The jump keeps the direction held at take-off, at walking speed, for its
                    // whole arc.
                    pstate = PState.JUMP; pvy = JUMP_V; pvx = dir * WALK;
                    ctx.sfx(Chiptune.Inst.BIT, 67, 0.3f);
                    ctx.sfx(Chiptune.Inst.BIT, 74, 0.25f);
                    // Clearing every flag lets each barrel score once per jump.
                    for (Barrel b : barrels) b.jumped = false;
                    return;
                }
                if (hammerTimer > 0) return; // no ladders while holding the pick
                if (ctx.held(ArcadeContext.Btn.UP)) {
                    // Going up needs a ladder that starts on this girder, and going down needs one
                    // that ends on it. ladderAt skips broken ladders and needs px within 3 px of
                    // the centre, and px then snaps to that centre.
                    int l = ladderAt(girder, true);
                    if (l >= 0) { ladder = l; px = LADDERS[l][0]; pstate = PState.CLIMB; }
                } else if (ctx.held(ArcadeContext.Btn.DOWN)) {
                    int l = ladderAt(girder, false);
                    // The extra pixel moves py below the ladder's top exit, so when py already
                    // equalled the top height the py <= top test does not end the climb on the
                    // next tick.
                    if (l >= 0) { ladder = l; px = LADDERS[l][0]; pstate = PState.CLIMB; py += 1; }
                }
            }
            case CLIMB -> {
                int[] l = LADDERS[ladder];
                // A ladder spans from its bottom girder's surface to the surface of the girder
                // above, both measured at the ladder's x.
                int bottom = surface(l[1], l[0]);
                int top = surface(l[1] + 1, l[0]);
                if (ctx.held(ArcadeContext.Btn.UP)) { py -= CLIMB; walkAnim++; }
                else if (ctx.held(ArcadeContext.Btn.DOWN)) { py += CLIMB; walkAnim++; }
                // Reaching either end returns the player to walking on that girder. The top exit
                // is tested first, and arriving on the top girder triggers the rescue.
                if (py <= top) { py = top; girder = l[1] + 1; pstate = PState.WALK; ladder = -1;
                    if (girder == TOP) rescue(ctx); }
                else if (py >= bottom) { py = bottom; girder = l[1]; pstate = PState.WALK; ladder = -1; }
            }
            case JUMP -> {
                // Jump movement is clamped to 5 px inside the canvas; drifting past the girder end
                // undoes this tick's move and stops horizontal motion.
                px = Math.max(5, Math.min(W - 5, px + pvx));
                if (!onGirder(girder, px)) { px -= pvx; pvx = 0; } // can't fly off the ledge
                pvy += GRAVITY; py += pvy;
                // The landing height comes from the girder jumped from, so the player lands back
                // on the girder they left.
                int floor = surface(girder, px);
                // clean jumps: 100 points each
                for (Barrel b : barrels) {
                    // A barrel scores when it is rolling on the same girder within 6 px
                    // horizontally while the player is more than 6 px above the floor there.
                    if (!b.jumped && b.state == 0 && b.girder == girder
                            && Math.abs(b.x - px) < 6 && py < floor - 6) {
                        b.jumped = true;
                        score += 100;
                        popups.add(new int[]{(int) px, (int) py - 22, 100, 45});
                        ctx.sfx(Chiptune.Inst.PLING, 84, 0.4f);
                    }
                }
                // Landing is only tested while falling, so the take-off tick does not end the jump
                // at once.
                if (pvy > 0 && py >= floor) { py = floor; pstate = PState.WALK; }
            }
            default -> { }
        }
        // A pick is taken within 7 px on the same girder while walking or jumping; taking the
        // second one while powered resets the timer to 600 ticks.
        if (pstate != PState.CLIMB) {
            for (int i = 0; i < PICKS.length; i++) {
                if (!pickTaken[i] && PICKS[i][0] == girder && Math.abs(px - PICKS[i][1]) < 7) {
                    pickTaken[i] = true;
                    hammerTimer = 600;
                    ctx.music().play(HAMMER);
                    ctx.sfx(Chiptune.Inst.BELL, 84, 0.5f);
                }
            }
        }
    }

    /**
     * Returns the first solid ladder within 3 px of the player that starts on girder g (up) or
     * ends on it (down), or -1 if there is none.
     */
    private int ladderAt(int g, boolean up) {
        for (int i = 0; i < LADDERS.length; i++) {
            int[] l = LADDERS[i];
            if (l[2] == 1) continue; // broken — dead rungs
            if (Math.abs(px - l[0]) > 3) continue;
            if (up && l[1] == g) return i;
            if (!up && l[1] + 1 == g) return i;
        }
        return -1;
    }

    /**
     * Adds the remaining bonus to the score, shows it above the ledge for 150 ticks and removes
     * all barrels for the celebration.
     */
    private void rescue(ArcadeContext ctx) {
        pstate = PState.RESCUED; stateTimer = 0;
        score += bonus;
        popups.add(new int[]{112, 20, bonus, 150});
        barrels.clear();
        ctx.music().play(RESCUE);
    }

    /**
     * Counts down to a throw, then plays the 36-tick throw and releases the barrel when throwAnim
     * reaches 12. throwTimer does not count during the throw.
     */
    private void golem(ArcadeContext ctx) {
        if (throwAnim > 0) {
            if (--throwAnim == 12) {
                Barrel b = new Barrel();
                // New barrels start on girder 5 and roll downhill, which is rightwards there.
                b.girder = 5; b.x = GOLEM_X + 22; b.y = surface(5, b.x) - 5; b.dir = downhill(5);
                barrels.add(b);
                ctx.sfx(Chiptune.Inst.KICK, -1, 0.6f);
            }
            return;
        }
        if (--throwTimer <= 0) { throwTimer = throwInterval(ctx); throwAnim = 36; }
    }

    /**
     * Moves each barrel one tick according to its state, then applies pickaxe hits and player
     * contact. Removal goes through the iterator so the list can shrink inside the loop.
     */
    private void moveBarrels(ArcadeContext ctx) {
        double speed = rollSpeed();
        for (Iterator<Barrel> it = barrels.iterator(); it.hasNext(); ) {
            Barrel b = it.next();
            switch (b.state) {
                case 0 -> {
                    double before = b.x;
                    // angle grows with the distance rolled, so the spin follows the direction.
                    b.x += b.dir * speed; b.angle += b.dir * speed * 0.2;
                    b.y = surface(b.girder, b.x) - 5;
                    // may take a ladder it rolls past (more likely on higher levels)
                    if (b.girder > 0) {
                        for (int[] l : LADDERS) {
                            // The product is <= 0 when the barrel passed or landed on the ladder's
                            // x this tick. A barrel starting exactly on that x is excluded, so the
                            // chance is rolled once per ladder passed. Broken ladders count too.
                            // The chance is 0.25 at level 1 and caps at 0.5 from level 6.
                            if (l[1] + 1 == b.girder && (before - l[0]) * (b.x - l[0]) <= 0
                                    && before != l[0] && ctx.random().nextDouble() < Math.min(0.5, 0.2 + level * 0.05)) {
                                b.state = 2; b.x = l[0]; b.ladderTo = l[1]; break;
                            }
                        }
                    }
                    // Rolling past a girder end starts a fall with a small sideways drift; on the
                    // floor the barrel is removed instead and the furnace flares for 20 ticks.
                    if (b.state == 0 && !onGirder(b.girder, b.x)) {
                        if (b.girder == 0) { it.remove(); flare = 20;
                            ctx.sfx(Chiptune.Inst.SNARE, -1, 0.3f); continue; } // into the flames
                        b.state = 1; b.vx = b.dir * 0.6; b.vy = 0;
                    }
                }
                case 1 -> {
                    // Fall speed grows by 0.15 per tick, up to 3.5.
                    b.x += b.vx; b.vy = Math.min(3.5, b.vy + 0.15); b.y += b.vy;
                    int below = b.girder - 1;
                    // A falling barrel lands only on the girder directly below it and only inside
                    // that girder's x range; otherwise it drops until it is 10 px below the canvas
                    // and is removed.
                    if (below >= 0 && onGirder(below, b.x) && b.y >= surface(below, b.x) - 5) {
                        b.girder = below; b.y = surface(below, b.x) - 5; b.state = 0;
                        // On the floor, barrels roll left toward the furnace.
                        b.dir = below == 0 ? -1 : downhill(below);
                        ctx.sfx(Chiptune.Inst.KICK, -1, 0.3f);
                    } else if (b.y > H + 10) { it.remove(); continue; }
                }
                default -> { // riding a ladder down
                    // Ladder rides descend 1.2 px per tick, then the barrel rolls on the lower
                    // girder just as after a landing.
                    b.y += 1.2;
                    int floor = surface(b.ladderTo, b.x) - 5;
                    if (b.y >= floor) {
                        b.y = floor; b.girder = b.ladderTo; b.state = 0;
                        b.dir = b.girder == 0 ? -1 : downhill(b.girder);
                        ctx.sfx(Chiptune.Inst.KICK, -1, 0.3f);
                    }
                }
            }
            // hammer smash
            if (hammerTimer > 0 && Math.abs(b.x - (px + facing * 8)) < 9 && Math.abs(b.y - (py - 14)) < 14) {
                // Pickaxe hits are tested before player contact, so a barrel within reach ahead of
                // the player is smashed for 300 points instead of being fatal.
                it.remove(); score += 300;
                popups.add(new int[]{(int) b.x, (int) b.y - 8, 300, 45});
                ctx.sfx(Chiptune.Inst.SNARE, -1, 0.6f);
                ctx.sfx(Chiptune.Inst.XYLOPHONE, 84, 0.5f);
                continue;
            }
            // Contact means within 7 px horizontally and overlapping the 22 px tall body; a death
            // stops barrel processing for this tick.
            if (Math.abs(b.x - px) < 7 && b.y > py - 22 && b.y - 5 < py) { die(ctx); return; }
        }
    }

    @Override public boolean isOver() { return over; }
    @Override public int score() { return score; }

    // ── Render ────────────────────────────────────────────────────────────

    /** Riveted red girders, the ladders and the burning furnace. */
    private void girders(ArcadeCanvas c) {
        // Each girder is drawn as 16 px beam segments at their sampled heights, so the drawing
        // matches the collision steps; the last segment is cut at the girder's end.
        c.batch(() -> {
            for (int g = 0; g < GIRDERS.length; g++) {
                int[] d = GIRDERS[g];
                for (int x = d[0]; x < d[1]; x += 16) {
                    int y1 = surface(g, x + 1);
                    int w = Math.min(16, d[1] - x);
                    c.rect(x, y1, w, 6, 0xFFC0304A);   // beam body
                    c.rect(x, y1, w, 1, 0xFFFF8A70);   // top edge
                    c.rect(x, y1 + 5, w, 1, 0xFF701828);
                    for (int i = 2; i + 3 < w; i += 4) c.rect(x + i, y1 + 2, 2, 2, 0xFF3A0C16); // rivets
                }
            }
        });
        for (int[] l : LADDERS) {
            int bottom = surface(l[1], l[0]);
            // Ladder pieces run from just under the 6 px tall upper beam down to the lower
            // surface, in 8 px steps.
            int top = surface(l[1] + 1, l[0]) + 6;
            for (int y = top; y < bottom; y += 8) {
                int h = Math.min(8, bottom - y);
                // Broken ladders keep only the pieces near their top and bottom ends, and ladderAt
                // refuses them for the player.
                if (l[2] == 1 && y > top + 6 && y + h < bottom - 6) continue; // broken
                c.blit(LADDER, l[0] - 4, y, 8, h, 0, 0, 16, h * 2, 16, 16);
            }
        }
        // furnace at the left end of the floor, where the barrels burn
        c.blit(FURNACE, 2, surface(0, 2) - 14, 14, 14, 0, 0, 16, 16, 16, 16);
        // Flames show while the flare lasts, and otherwise in one of every three 10-tick phases.
        if (flare > 0 || anim / 10 % 3 == 0) {
            c.rect(5, surface(0, 2) - 18, 2, 3, 0xFFFFB030);
            c.rect(10, surface(0, 2) - 20, 2, 5, 0xFFFF6A20);
        }
    }

    private void hud(ArcadeCanvas c) {
        c.text(String.format(Locale.ROOT, "%06d", score), 6, 2, 0xFFFFFFFF);
        // The high score shown rises with the current score once it is beaten.
        c.textCentered("HIGH " + String.format(Locale.ROOT, "%06d", Math.max(hi, score)), 122, 2, 0xFFF0A030);
        // bonus timer box
        c.rect(174, 12, 46, 14, 0xFF2A1430);
        c.frame(174, 12, 46, 14, 0xFFE0482E);
        // The bonus blinks red every 15 ticks once it is 1000 or less.
        c.textCentered(Integer.toString(bonus), 197, 15,
                bonus <= 1000 && anim / 15 % 2 == 0 ? 0xFFFF5050 : 0xFF4FE3FF);
        c.text("L=" + level, 6, 12, 0xFFE0482E);
        // spare lives
        for (int i = 0; i < Math.min(5, lives - 1); i++) c.rect(40 + i * 7, 14, 5, 5, 0xFFF0A030);
    }

    /** Draws an iron golem centred at (cx, feetY), scaled down to fit the arcade. */
    private void drawGolem(ArcadeCanvas c, float cx, float feetY, float armAngle, boolean stomp) {
        // The model stands 24 units tall before scaling, so the translate puts its feet on feetY;
        // stomp lowers it by 1 px.
        float k = 0.75f;
        c.push();
        c.translate(cx, feetY - 24f * k + (stomp ? 1 : 0));
        c.scale(k, k);
        c.blit(GOLEM, -7.5f, 8, 6, 16, 42, 5, 6, 16, 128, 128); // legs
        c.blit(GOLEM, 1.5f, 8, 6, 16, 65, 5, 6, 16, 128, 128);
        c.blit(GOLEM, -4.5f, 3, 9, 5, 6, 76, 9, 5, 128, 128);   // hips
        c.blit(GOLEM, -9, -9, 18, 12, 11, 51, 18, 12, 128, 128); // torso
        c.blit(GOLEM, -4, -19, 8, 10, 8, 8, 8, 10, 128, 128);   // head
        c.blit(GOLEM, -1, -12, 2, 4, 26, 2, 2, 4, 128, 128);    // nose
        // swinging arm (pivot ~ shoulder)
        c.push();
        // The arms rotate in opposite directions about their shoulders at (-11, -7) and (11, -7).
        c.rotate(armAngle, -11, -7);
        c.blit(GOLEM, -13, -9.5f, 4, 30, 66, 27, 4, 30, 128, 128);
        c.pop();
        // other arm swings mirrored
        c.push();
        c.rotate(-armAngle, 11, -7);
        c.blit(GOLEM, 9, -9.5f, 4, 30, 66, 64, 4, 30, 128, 128);
        c.pop();
        c.pop();
    }

    private void drawVillager(ArcadeCanvas c, float cx, float feetY, boolean happy) {
        float k = 0.75f;
        c.push();
        // The 34-unit model is scaled so its feet rest on feetY; a happy villager hops 2 px every
        // 8 ticks.
        c.translate(cx, feetY - 34f * k + (happy && anim / 8 % 2 == 0 ? -2 : 0));
        c.scale(k, k);
        c.blit(VILLAGER, -4, 22, 4, 12, 4, 26, 4, 12, 64, 64);  // legs
        c.blit(VILLAGER, 0, 22, 4, 12, 4, 26, 4, 12, 64, 64);
        c.blit(VILLAGER, -4, 10, 8, 12, 22, 26, 8, 12, 64, 64); // robe
        c.blit(VILLAGER, -4, 12, 8, 4, 44, 42, 8, 4, 64, 64);   // arms
        c.blit(VILLAGER, -4, 0, 8, 10, 8, 8, 8, 10, 64, 64);    // head + nose
        c.blit(VILLAGER, -1, 6, 2, 4, 26, 2, 2, 4, 64, 64);
        c.pop();
    }

    private void drawHero(ArcadeCanvas c, float cx, float feetY) {
        float k = 0.625f;
        // Slim skins have 3 px arms.
        int aw = slim ? 3 : 4;
        // Climbing shows the back of the skin, which uses its own UVs below.
        boolean back = pstate == PState.CLIMB;
        // step flips every 6 walking or climbing ticks and lifts one leg, and while climbing one
        // arm, opposite to the other.
        int step = (pstate == PState.WALK || pstate == PState.CLIMB) && walkAnim / 6 % 2 == 0 ? 1 : 0;
        c.push();
        c.translate(cx, feetY);
        c.scale(k, k);
        // A dying player tips over by 4 degrees per tick, up to 90.
        if (pstate == PState.DYING) c.rotate(Math.min(90, stateTimer * 4), 0, -2);
        // skin UVs per limb: {base layer, overlay layer}, seen from behind while climbing
        int[][] legL = back ? new int[][]{{28, 52}, {12, 52}} : new int[][]{{4, 20}, {4, 36}};
        int[][] legR = back ? new int[][]{{12, 20}, {12, 36}} : new int[][]{{20, 52}, {4, 52}};
        int[][] armL = back ? new int[][]{{40 + aw, 52}, {56 + aw, 52}} : new int[][]{{44, 20}, {44, 36}};
        int[][] armR = back ? new int[][]{{48 + aw, 20}, {48 + aw, 36}} : new int[][]{{36, 52}, {52, 52}};
        int[][] body = back ? new int[][]{{32, 20}, {32, 36}} : new int[][]{{20, 20}, {20, 36}};
        int[][] head = back ? new int[][]{{24, 8}, {56, 8}} : new int[][]{{8, 8}, {40, 8}};
        for (int layer = 0; layer < 2; layer++) {
            // The second pass draws the overlay layer slightly enlarged over the base layer.
            float grow = layer == 1 ? 0.25f : 0f;
            c.blit(skin, -4 - grow, -12 - step, 4 + grow, 12, legL[layer][0], legL[layer][1], 4, 12, 64, 64);
            c.blit(skin, 0, -12 - (1 - step), 4 + grow, 12, legR[layer][0], legR[layer][1], 4, 12, 64, 64);
            c.blit(skin, -4 - grow, -24 - grow, 8 + 2 * grow, 12 + grow, body[layer][0], body[layer][1], 8, 12, 64, 64);
            int upL = back ? -3 * step : 0, upR = back ? -3 * (1 - step) : 0;
            c.blit(skin, -4 - aw - grow, -24 + upL, aw + grow, 12, armL[layer][0], armL[layer][1], aw, 12, 64, 64);
            c.blit(skin, 4, -24 + upR, aw + grow, 12, armR[layer][0], armR[layer][1], aw, 12, 64, 64);
            c.blit(skin, -4 - grow * 2, -32 - grow * 2, 8 + grow * 4, 8 + grow * 4, head[layer][0], head[layer][1], 8, 8, 64, 64);
        }
        c.pop();
        // hammer swing when powered up
        if (hammerTimer > 0 && (hammerTimer > 120 || hammerTimer / 6 % 2 == 0)) {
            float swing = (anim / 8 % 2 == 0) ? -60f : 20f;
            c.push();
            float hx = cx + facing * 4, hy = feetY - 13;
            // The swing alternates between two angles every 8 ticks and is mirrored by facing,
            // with a negative width flipping the sprite.
            c.rotate(facing > 0 ? swing + 45 : -swing - 45, hx, hy);
            c.blit(PICKAXE, facing > 0 ? hx - 2 : hx + 2, hy - 12,
                    facing > 0 ? 12 : -12, 12, 0, 0, 16, 16, 16, 16);
            c.pop();
        }
    }

    @Override
    public void render(ArcadeCanvas c, float partial) {
        // Draw order sets the layering: HUD, girders, pickups, golem, villager, barrels, player,
        // then popups and intro text on top.
        hud(c);
        girders(c);
        // pick pickups (sprites bob)
        for (int i = 0; i < PICKS.length; i++) {
            if (pickTaken[i]) continue;
            int g = PICKS[i][0], x = PICKS[i][1];
            // All picks bob together, by up to 1.5 px.
            float bob = (float) Math.sin(anim / 10.0) * 1.5f;
            c.blit(PICKAXE, x - 5, surface(g, x) - 22 + bob, 10, 10, 0, 0, 16, 16, 16, 16);
        }
        // barrel stack beside the golem (flavour)
        for (int i = 0; i < 3; i++)
            c.blit(BARREL, 2 + (i % 2) * 2, surface(5, 4) - 10 - i * 10, 10, 10, 0, 0, 16, 16, 16, 16);
        // golem
        float arms = throwAnim > 12 ? 160
                : throwAnim > 0 ? 60
                : (float) Math.sin(anim / 15.0) * 12;
        // The golem stomps every other 10 ticks during the intro and every other 8 ticks during
        // the rescue pause.
        boolean stomp = intro > 0 && anim / 10 % 2 == 0 || pstate == PState.RESCUED && stateTimer / 8 % 2 == 0;
        drawGolem(c, GOLEM_X, surface(5, GOLEM_X), intro > 0 ? (anim / 10 % 2 == 0 ? 150f : 30f) : arms, stomp);
        // While throwAnim is above 12 the golem holds a barrel overhead with arms at 160; the
        // barrel enters play when the count reaches 12.
        if (throwAnim > 12) c.blit(BARREL, GOLEM_X - 5, surface(5, GOLEM_X) - 42, 10, 10, 0, 0, 16, 16, 16, 16);
        // villager
        boolean saved = pstate == PState.RESCUED;
        drawVillager(c, 112, GIRDERS[TOP][2], saved);
        // During the rescue a heart floats above the villager; otherwise HELP! shows for 60 of
        // every 180 ticks.
        if (saved) c.blit(HEART, 104, GIRDERS[TOP][2] - 36, 9, 9, 0, 0, 9, 9, 9, 9);
        else if (anim / 60 % 3 == 0) c.text("HELP!", 122, GIRDERS[TOP][2] - 30, 0xFFFFFFFF);
        // rolling barrels
        for (Barrel b : barrels) {
            c.push();
            // angle is kept in radians and converted here for the canvas rotation.
            c.rotate((float) Math.toDegrees(b.angle), (float) b.x, (float) b.y);
            c.blit(BARREL, (float) b.x - 5, (float) b.y - 5, 10, 10, 0, 0, 16, 16, 16, 16);
            c.pop();
        }
        // the player
        if (pstate != PState.DYING || stateTimer < 100 || stateTimer / 4 % 2 == 0)
            drawHero(c, (float) px, (float) py);
        for (int[] p : popups) c.textCentered(Integer.toString(p[2]), p[0], p[1], 0xFFFFFFFF);
        if (intro > 0) {
            c.textBig("LEVEL " + level, 112, 120, 0xFFE0482E, 2);
            c.textCentered("HOW HIGH CAN YOU CLIMB?", 112, 142, 0xFFFFFFFF);
        }
    }

    @Override
    public void renderAttract(ArcadeCanvas c, long frame) {
        // Attract mode draws from the given frame count instead of ticking, and anim is set so the
        // shared animation phases follow it.
        anim = frame;
        girders(c);
        drawGolem(c, GOLEM_X, surface(5, GOLEM_X),
                (float) Math.sin(frame / 12.0) * 70 + 80, frame / 10 % 2 == 0);
        drawVillager(c, 112, GIRDERS[TOP][2], false);
        // one barrel rolling along girder 3
        float bx = (frame * 1.2f) % 200 + 4;
        // The demo barrel loops from x 4 to 204 along girder 3, turning 9 degrees per pixel.
        float by = surface(3, bx) - 5;
        c.push();
        c.rotate(bx * 9, bx, by);
        c.blit(BARREL, bx - 5, by - 5, 10, 10, 0, 0, 16, 16, 16, 16);
        c.pop();
        if (skin != null) {
            // The hero is drawn only once a skin is known; pstate and walkAnim are overwritten so
            // drawHero uses the walking pose with steps driven by the frame.
            pstate = PState.WALK; walkAnim = (int) frame;
            drawHero(c, 60, surface(0, 60));
        }
    }
}
