package com.melmelix.client.arcade.games;

import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.ArcadeGame;
import com.melmelix.client.arcade.ArcadeVersusGame;
import com.melmelix.client.arcade.Chiptune;
import com.melmelix.client.arcade.Sprites;
import com.melmelix.client.arcade.TexturePixels;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;

/**
 * <b>Mob Brawlers II</b>: a 1v1 side-view fighter with Minecraft mobs.
 *
 * Played against a ladder of CPU opponents, or against another player in
 * versus mode, where the host simulates both fighters and projectiles and
 * streams the state to the guest.
 */
public class MobBrawlersGame implements ArcadeGame, ArcadeVersusGame {

    public static final String ID = "mob_brawlers";

    // ---- arena & rules --------------------------------------------------
    private static final int W = 256, H = 224;
    /**
     * Fighter and projectile heights (h) are measured upward from this line, so every draw
     * converts with screen y = GROUND - h.
     */
    private static final int GROUND = 196;                 // floor line (screen y)
    /**
     * clampX keeps fighter centres between this wall and RIGHT_WALL, so x stays within 18..238 on
     * the 256-wide arena.
     */
    private static final int LEFT_WALL = 18;
    private static final int RIGHT_WALL = W - 18;
    /**
     * Also the divisor for the HUD bars: 104 * hp / 1000 pixels, so 500 HP fills 52 pixels.
     */
    private static final int MAX_HP = 1000;
    /**
     * beginRound turns this into 99 * 60 = 5940 ticks; the HUD rounds the remaining ticks up to
     * whole seconds.
     */
    private static final int ROUND_SECONDS = 99;
    /**
     * Copied into continues by start(); each accepted continue spends one, and a lost match with
     * none left ends the run.
     */
    private static final int CONTINUES = 2;

    // =====================================================================
    // Moves & specials
    // =====================================================================

    /** Attack heights: lows must be crouch-blocked, air attacks blocked standing. */
    private static final int MID = 0, LOW = 1, AIR = 2;
    /** Animation poses the renderer knows how to draw. */
    private static final int P_PUNCH = 0, P_KICK = 1, P_LOWPUNCH = 2, P_SWEEP = 3, P_AIRPUNCH = 4,
            P_AIRKICK = 5, P_LUNGE = 6, P_THROW = 7, P_SWELL = 8, P_UPPER = 9, P_CHARGE = 10,
            P_TELEPORT = 11;
    /** Special-move effect codes, interpreted by attackTick(). */
    private static final int SP_NONE = 0, SP_LUNGE = 1, SP_ARROW = 2, SP_FUSE = 3, SP_STEP = 4,
            SP_FIREBALL = 5, SP_UPPER = 6, SP_POTION = 7, SP_BASH = 8;

    /**
     * One attack or special. Frames are at 60 ticks/second: {@code startup}
     * before it can hit, {@code active} window, then {@code recovery} before
     * control returns. {@code reach} is measured from the front edge of the body.
     */
    private record Move(String name, int startup, int active, int recovery, int dmg, int reach,
                        int height, int pose, double kb, boolean knockdown, int special) {
        /**
         * The move ends when mt reaches this sum; a JAB lasts 3 + 3 + 8 = 14 ticks and can hit
         * only on ticks 3 to 5.
         */
        int total() {
            return startup + active + recovery;
        }
    }

    // normal attacks
    private static final Move JAB = new Move("jab", 3, 3, 8, 40, 22, MID, P_PUNCH, 2.5, false, SP_NONE);
    /**
     * Fields follow the record order: the KICK hits on ticks 7..10, recovers for 14 more (25 in
     * all), and its 85 base damage is scaled by the attacker's power and then by the defender's
     * defense in land().
     */
    private static final Move KICK = new Move("kick", 7, 4, 14, 85, 30, MID, P_KICK, 4.0, false, SP_NONE);
    private static final Move LOW_JAB = new Move("low jab", 3, 3, 9, 35, 20, LOW, P_LOWPUNCH, 2.0, false, SP_NONE);
    /**
     * A LOW move, so blocking() only accepts a crouching guard; knockdown puts the defender into
     * ST_DOWN instead of plain hitstun.
     */
    private static final Move SWEEP = new Move("sweep", 8, 4, 18, 70, 34, LOW, P_SWEEP, 3.0, true, SP_NONE);
    /**
     * Air moves keep the jump momentum (startMove leaves vx alone) and are cut short when the
     * fighter lands, so their recovery rarely runs out.
     */
    private static final Move AIR_JAB = new Move("air jab", 3, 7, 4, 45, 20, AIR, P_AIRPUNCH, 2.5, false, SP_NONE);
    private static final Move AIR_KICK = new Move("air kick", 5, 9, 4, 80, 26, AIR, P_AIRKICK, 4.0, false, SP_NONE);

    // motion sequences (directions: 1-9 numpad, 5 = neutral, only with facing applied)
    private static final int[] QCF = {2, 3, 6};
    /**
     * Directions are stored after dir() multiplies x by facing, so 6 always means toward the way
     * the fighter faces and 4 means away, on either side of the screen.
     */
    private static final int[] QCB = {2, 1, 4};
    private static final int[] DP = {6, 2, 3};
    private static final int[] HCB = {6, 3, 2, 1, 4};
    /**
     * The 5 in the middle means the stick must pass through neutral between the two downs, so
     * simply holding down never completes this motion.
     */
    private static final int[] DD = {2, 5, 2};

    // =====================================================================
    // Fighters — one per Minecraft mob, with its home stage and specials
    // =====================================================================

    /** Rig ids: which body proportions the renderer uses. */
    private static final int R_HUMAN = 0, R_SKELETON = 1, R_CREEPER = 2, R_ENDERMAN = 3,
            R_BLAZE = 4, R_GOLEM = 5, R_WITCH = 6, R_PIGLIN = 7;

    /** bw/bh: collision box in pixels (before crouching). */
    private record Type(String name, String tex, int texW, int texH, int rig, float scale,
                        double speed, double power, double defense, double jump, Move special,
                        int[] motion, boolean heavyButton, String motionText, int stage,
                        int bw, int bh, int colour) {}

    /**
     * Order matters: typeIndex, the snapshot byte, the select grid cursor (row * 4 + col), the
     * parallel tex array and the hard-coded golem index 5 in selectTick all rely on these
     * positions. Each type's special is triggered by the heavy button when heavyButton is set and
     * by the light button otherwise, after its motion array appears in the input history.
     */
    private static final Type[] TYPES = {
            new Type("ZOMBIE", "textures/entity/zombie/zombie.png", 64, 64, R_HUMAN, 2.0f, 1.25, 1.05, 0.95, 6.2,
                    new Move("GRAVE LUNGE", 6, 14, 16, 110, 20, MID, P_LUNGE, 5.0, true, SP_LUNGE),
                    QCF, false, "DOWN, DOWN-FWD, FWD + LIGHT", 1, 22, 64, 0xff4a8a3a),
            new Type("SKELETON", "textures/entity/skeleton/skeleton.png", 64, 32, R_SKELETON, 2.0f, 1.45, 0.95, 1.1, 6.6,
                    new Move("BONE VOLLEY", 10, 2, 18, 70, 0, MID, P_THROW, 3.0, false, SP_ARROW),
                    QCF, false, "DOWN, DOWN-FWD, FWD + LIGHT", 2, 18, 64, 0xffd8d8d0),
            new Type("CREEPER", "textures/entity/creeper/creeper.png", 64, 32, R_CREEPER, 2.0f, 1.35, 1.0, 1.0, 6.0,
                    new Move("SHORT FUSE", 26, 4, 22, 170, 0, MID, P_SWELL, 7.0, true, SP_FUSE),
                    DD, true, "DOWN, DOWN + HEAVY", 3, 18, 52, 0xff58c040),
            new Type("ENDERMAN", "textures/entity/enderman/enderman.png", 64, 32, R_ENDERMAN, 1.6f, 1.6, 1.0, 0.95, 6.8,
                    new Move("VOID STEP", 14, 4, 14, 90, 28, MID, P_TELEPORT, 4.0, false, SP_STEP),
                    QCB, false, "DOWN, DOWN-BACK, BACK + LIGHT", 4, 18, 80, 0xffb050e0),
            new Type("BLAZE", "textures/entity/blaze.png", 64, 32, R_BLAZE, 2.0f, 1.3, 1.0, 0.95, 6.4,
                    new Move("EMBER BARRAGE", 9, 2, 18, 80, 0, MID, P_THROW, 3.0, false, SP_FIREBALL),
                    QCF, false, "DOWN, DOWN-FWD, FWD + LIGHT", 5, 20, 58, 0xfff2b030),
            new Type("IRON GOLEM", "textures/entity/iron_golem/iron_golem.png", 128, 128, R_GOLEM, 1.75f, 0.95, 1.3, 0.8, 5.6,
                    new Move("IRON UPRISING", 4, 12, 22, 140, 26, MID, P_UPPER, 3.0, true, SP_UPPER),
                    DP, true, "FWD, DOWN, DOWN-FWD + HEAVY", 0, 30, 76, 0xffc8c0b0),
            new Type("WITCH", "textures/entity/witch.png", 64, 128, R_WITCH, 1.75f, 1.2, 1.0, 1.0, 6.0,
                    new Move("SPLASH HEX", 12, 2, 18, 90, 0, MID, P_THROW, 3.0, false, SP_POTION),
                    QCF, true, "DOWN, DOWN-FWD, FWD + HEAVY", 6, 18, 62, 0xff7a3a9a),
            new Type("PIGLIN BRUTE", "textures/entity/piglin/piglin_brute.png", 64, 64, R_PIGLIN, 2.0f, 1.25, 1.15, 0.9, 6.0,
                    new Move("BASTION BASH", 8, 18, 20, 150, 24, MID, P_CHARGE, 6.0, true, SP_BASH),
                    HCB, true, "FWD, DOWN-FWD, DOWN, DOWN-BACK, BACK + HEAVY", 7, 22, 64, 0xffe0b040),
    };

    // =====================================================================
    // Stages — eight scenes, each painted once into a full-screen bitmap.
    // =====================================================================

    private static final String[] STAGE_NAMES = {
            "PLAINS VILLAGE", "DARK FOREST", "DESERT RUINS", "DEEP CAVE",
            "THE END", "NETHER FORTRESS", "WITCH'S SWAMP", "BASTION REMNANT"
    };

    // =====================================================================
    // Procedural music — one loop per stage.
    // =====================================================================

    private static final Chiptune.Song[] STAGE_SONGS = {
            new Chiptune.Song(132, 2) // plains — carefree major
                    .track(Chiptune.Inst.FLUTE, 0.5f, "G4 A4 B4 D5:2 B4 A4 G4 | E4:2 G4 A4:2 G4 E4 D4 | G4 A4 B4 D5:2 E5 D5 B4 | A4:2 B4 G4:4 R")
                    .track(Chiptune.Inst.BASS, 0.6f, "G2:2 D3:2 G2:2 D3:2 | C3:2 G2:2 C3:2 D3:2 | G2:2 D3:2 E3:2 B2:2 | C3:2 D3:2 G2:4")
                    .track(Chiptune.Inst.KICK, 0.45f, "K R S R K K S R"),
            new Chiptune.Song(118, 2) // forest — suspenseful minor
                    .track(Chiptune.Inst.HARP, 0.5f, "A3 C4 E4 A4 G4 E4 C4 E4 | F3 A3 C4 F4 E4 C4 B3 G#3 | A3 C4 E4 A4 B4 A4 E4 C4 | D4 F4 E4 D4 C4 B3 A3:2")
                    .track(Chiptune.Inst.DIDGERIDOO, 0.5f, "A1:8 F1:8 A1:8 E1:8")
                    .track(Chiptune.Inst.KICK, 0.45f, "K R R K S R K R"),
            new Chiptune.Song(140, 2) // desert
                    .track(Chiptune.Inst.BANJO, 0.5f, "D4 Eb4 F#4 G4 A4:2 G4 F#4 | Eb4 D4 Eb4 F#4 D4:4 | D4 Eb4 F#4 G4 Bb4:2 A4 G4 | F#4 G4 Eb4 F#4 D4:4")
                    .track(Chiptune.Inst.BASS, 0.6f, "D2:2 A2:2 D2:2 A2:2 | Eb2:2 A2:2 D2:4 | D2:2 A2:2 G2:2 Bb2:2 | A2:2 Eb2:2 D2:4")
                    .track(Chiptune.Inst.KICK, 0.45f, "K H S H K K S H"),
            new Chiptune.Song(126, 2) // cave — driving minor ostinato
                    .track(Chiptune.Inst.BIT, 0.45f, "E4 R G4 R B4 A4 G4 F#4 | E4 R G4 R B3:4 | C4 R E4 R G4 F#4 E4 D4 | B3 C4 D4 D#4 E4:4")
                    .track(Chiptune.Inst.BASS, 0.6f, "E2:4 E2:2 B2:2 | E2:4 B1:4 | C2:4 C2:2 G2:2 | B1:4 E2:4")
                    .track(Chiptune.Inst.KICK, 0.5f, "K R K S R K S R"),
            new Chiptune.Song(112, 2) // end — floating, dreamy
                    .track(Chiptune.Inst.CHIME, 0.4f, "B4:2 F#5:2 E5 D5 C#5:2 | B4:2 D5:2 A4:4 | G4:2 D5:2 C#5 B4 A4:2 | F#4:2 A4:2 B4:4")
                    .track(Chiptune.Inst.BASS, 0.55f, "B1:8 G1:8 E1:8 F#1:8")
                    .track(Chiptune.Inst.HAT, 0.3f, "H R H H R H H R"),
            new Chiptune.Song(152, 2) // nether — aggressive gallop
                    .track(Chiptune.Inst.GUITAR, 0.5f, "E3 E3 G3 E3 A3 E3 Bb3 A3 | E3 E3 G3 E3 B3 A3 G3 F#3 | E3 E3 G3 E3 A3 E3 Bb3 A3 | G3 F#3 E3 D3 E3:4")
                    .track(Chiptune.Inst.BASS, 0.65f, "E2:2 E2:2 E2:2 A2:2 | E2:2 E2:2 B2:2 F#2:2 | E2:2 E2:2 E2:2 A2:2 | G2:2 D2:2 E2:4")
                    .track(Chiptune.Inst.KICK, 0.55f, "K K S R K K S K"),
            new Chiptune.Song(104, 2) // swamp — spooky
                    .track(Chiptune.Inst.DIDGERIDOO, 0.45f, "D2:4 F2:2 E2:2 | D2:4 A1:4 | D2:4 F2:2 G2:2 | A2:2 G2:2 D2:4")
                    .track(Chiptune.Inst.XYLOPHONE, 0.4f, "D5 R F5 R E5 D5 C#5 R | D5 R A4 R R:4 | D5 R F5 R G5 F5 E5 R | A5 G5 F5 E5 D5:4")
                    .track(Chiptune.Inst.KICK, 0.45f, "K R R S R R K S"),
            new Chiptune.Song(146, 2) // bastion
                    .track(Chiptune.Inst.PLING, 0.45f, "G4 Bb4 C5 D5:2 C5 Bb4 C5 | G4 Bb4 C5 F5:2 Eb5 D5 C5 | G4 Bb4 C5 D5:2 F5 Eb5 D5 | C5 Bb4 A4 Bb4 G4:4")
                    .track(Chiptune.Inst.BASS, 0.65f, "G2:2 G2:2 Bb2:2 C3:2 | G2:2 G2:2 F2:2 C3:2 | G2:2 G2:2 Bb2:2 D3:2 | C3:2 A2:2 G2:4")
                    .track(Chiptune.Inst.KICK, 0.55f, "K R S K K R S S"),
    };

    /**
     * Played by start() and replayed on the guest whenever a snapshot switches to the select
     * phase.
     */
    private static final Chiptune.Song SELECT_SONG = new Chiptune.Song(138, 2)
            .track(Chiptune.Inst.BIT, 0.45f, "C5 G4 C5 E5 D5 C5 G4:2 | A4 C5 F5 E5 D5 B4 G4:2 | C5 G4 C5 E5 G5 F5 E5 C5 | D5 B4 G4 B4 C5:4")
            .track(Chiptune.Inst.BASS, 0.6f, "C2:4 E2:4 F2:4 G2:4 C2:4 E2:4 G2:4 C2:4")
            .track(Chiptune.Inst.KICK, 0.45f, "K R S R K K S R");

    /**
     * Played when player 1 takes a CPU match, when a versus match ends, and on the guest when it
     * sees the ending phase.
     */
    private static final Chiptune.Song WIN_JINGLE = new Chiptune.Song(150, 2)
            .track(Chiptune.Inst.BIT, 0.55f, "C5 E5 G5 C6:2 G5 C6:4")
            .track(Chiptune.Inst.BASS, 0.6f, "C3:2 G2:2 C3:2 G2:2 C3:4")
            .once();

    /**
     * Played only in single-player when the CPU reaches two round wins.
     */
    private static final Chiptune.Song LOSE_JINGLE = new Chiptune.Song(110, 2)
            .track(Chiptune.Inst.BIT, 0.55f, "E5 D5 C5 B4 A4:2 G#4:2 A4:4")
            .once();

    // top-level phases
    private static final int PH_SELECT = 0, PH_VS = 1, PH_INTRO = 2, PH_FIGHT = 3,
            PH_ROUND_END = 4, PH_CONTINUE = 5, PH_ENDING = 6;

    // fighter states
    private static final int ST_IDLE = 0, ST_WALK = 1, ST_CROUCH = 2, ST_AIR = 3,
            ST_ATTACK = 4, ST_BLOCK = 5, ST_HIT = 6, ST_DOWN = 7, ST_KO = 8,
            ST_WIN = 9;
    /**
     * phaseT counts ticks since the phase began; every phase change resets it to 0, and the intro
     * (70/100), round-end (180), continue (600) and ending (90/360) timings all read it.
     */
    private int phase, phaseT;

    private int cursor;          // character-select cursor
    private int opponentIndex;   // position on the CPU ladder
    private int round;           // round within the current match
    private int timer;           // round ticks remaining
    /**
     * While this is above zero fightTick returns at once, so fighters, projectiles and the round
     * timer all pause together; sparks still move because tick() runs them in every phase.
     */
    private int freeze;          // hitstop ticks
    private int continues;
    private int score;           // run score
    /**
     * Set to 1 at each round start and cleared in land() whenever a hit lands that player 1 did
     * not throw; a round won with it still at 1 scores 2000 extra and shows PERFECT!.
     */
    private int perfectFlag;     // still perfect this round?
    /**
     * Built once at character select and read by beginMatch; opponentIndex walks it from 0 to its
     * length.
     */
    private int[] ladder;        // CPU opponent order
    /**
     * p1 is the human player (the host in versus, side 0) and p2 is the CPU or the second player.
     */
    private Fighter p1, p2;

    // =====================================================================
    // Fighter
    // =====================================================================

    private static final class Input {
        /**
         * Refreshed every fight tick; directions and block are held states, while light and heavy
         * are true only on the tick the button is pressed, so holding a button never repeats an
         * attack.
         */
        boolean l, r, u, d, block, light, heavy;
    }

    /**
     * All per-fighter simulation state; writeFighter and readFighter carry most of it across the
     * network, but not the input, history or CPU planner fields.
     */
    private final class Fighter {
        final Type t;
        final boolean cpu;
        final Input in = new Input();
        /**
         * h is 0 on the floor and grows upward; vy is positive while rising and gravity subtracts
         * 0.38 per tick.
         */
        double x, h, vx, vy;        // centre x, height above ground, velocities
        int facing = 1;             // +1 faces right
        /**
         * land() clamps hp at 0 on clean hits; block chip can only reach 0 from specials.
         */
        int hp = MAX_HP;
        /**
         * mt is also reused as the topple timer once the fighter is in ST_KO.
         */
        int st = ST_IDLE, mt;       // state, ticks into the current move
        /**
         * Counts down in ST_BLOCK, ST_HIT and ST_DOWN; when it runs out the fighter returns to
         * idle or air.
         */
        int stun;                   // hitstun / blockstun / knockdown ticks
        int wins;
        /**
         * slow is set to 150 ticks by splash potions and cuts walking speed to 55 percent; flash
         * is set to 6 by clean hits and makes the sprite blink on even ticks.
         */
        int slow, flash;            // potion slow ticks, damage-flash ticks
        int anim;                   // animation ticks
        int invuln;                 // invulnerability ticks
        Move mv;                    // current attack or special
        boolean hitDone;            // this attack's active window already landed
        boolean crouch, airMoveUsed;
        /**
         * A ring buffer holding one numpad direction per fighterTick; histPos is the next slot to
         * write, so the newest entry is at histPos - 1.
         */
        final int[] hist = new int[32];
        int histPos;
        // CPU planner
        int think, plan, planT;

        /**
         * A new fighter starts idle at full HP facing right with zero wins; positions are set
         * later by beginRound or the attract screen.
         */
        Fighter(Type t, boolean cpu) {
            this.t = t;
            this.cpu = cpu;
        }

        double bw() {
            return t.bw();
        }

        /**
         * Crouching shrinks the hurtbox to 68 percent of its height, so a 64 px zombie becomes
         * about 43.5 px tall and the upper part of mid attacks passes over it.
         */
        double bh() {
            return crouch || st == ST_CROUCH ? t.bh() * 0.68 : t.bh();
        }

        /**
         * Jumps and launches set h to 0.01 so that this test turns false at once and the physics
         * block runs on the next tick.
         */
        boolean onGround() {
            return h <= 0.001;
        }

        /**
         * Busy fighters do not turn to face the opponent and do not read new movement or attack
         * input.
         */
        boolean busy() {
            return st == ST_ATTACK || st == ST_HIT || st == ST_DOWN || st == ST_KO || st == ST_WIN;
        }
    }

    // =====================================================================
    // Projectiles & particles
    // =====================================================================

    private static final class Proj {
        /**
         * The target of a projectile is always the fighter that is not its owner.
         */
        Fighter owner;
        double x, h, vx, vy;
        int kind;       // 0 arrow, 1 fireball (straight), 2 splash potion (lobbed)
        /**
         * Set to 140 ticks at spawn; at 5 px per tick an arrow would cover 700 px, so it normally
         * leaves the 256-wide screen first.
         */
        int life;
        int dmg;
    }

    /**
     * Unlike fighters and projectiles, sparks use screen coordinates, so y grows downward and
     * gravity is added rather than subtracted.
     */
    private static final class Spark {
        double x, y, vx, vy;
        int life, colour;
    }

    /**
     * Only projTick, finishRound, beginRound, start and readState change this list; canSpecial
     * scans it to limit one projectile per owner.
     */
    private final List<Proj> projs = new ArrayList<>();
    private final List<Spark> sparks = new ArrayList<>();

    /**
     * An empty string means no banner; drawFight skips drawing it in that case.
     */
    private String banner = "";
    /**
     * over is what isOver() reports to the host of the game, won picks the victory title, and
     * lowPerf caps spark bursts at four particles.
     */
    private boolean over, won, lowPerf;
    /**
     * Global frame counter used for animation; renderAttract overwrites it with the attract frame
     * number.
     */
    private long anim;
    /**
     * Unseeded, so the ladder order, spark scatter, CPU decisions and the versus stage pick differ
     * from run to run.
     */
    private final Random rnd = new Random();

    // ---- Versus state ----------------------------------------------------
    private boolean versus;
    /**
     * Each flag freezes that player's cursor once set; the match starts only when both are true.
     */
    private boolean ready1, ready2;   // both locked in → match starts
    /**
     * 0 on the host, which controls p1, and 1 on the guest, which controls p2; only the HUD, tags
     * and the ending text read it.
     */
    private int side;                 // which fighter is mine (0 = host)
    /**
     * Starts on index 4, the first cell of the second row, so the two cursors begin apart.
     */
    private int cursor2 = 4;          // second player's selection cursor
    /**
     * Chosen once per versus match as the home stage of one of the two picks.
     */
    private int vsStage;              // shared stage for the match
    /**
     * 0 or 1 names the winning side; -1 is a draw and is also the value before any match ends.
     */
    private int vsWinner = -1;        // match winner's side index, -1 = draw
    /**
     * -1 means no phase seen yet; readState compares the incoming phase with this so the music
     * changes only once per transition.
     */
    private int guestPhase = -1;      // guest-side tracking for music changes
    private String name1 = "", name2 = "";

    // ---- Render caches ----------------------------------------------------
    private TexturePixels.Cache cache;
    /**
     * Filled pixel by pixel by paintStage and blitted whole as the background of every fight, VS
     * and ending screen.
     */
    private Sprites.Bitmap stageBmp;
    /**
     * -1 means nothing has been painted; paintStage skips work when asked for the stage already in
     * the bitmap.
     */
    private int paintedStage = -1;
    /**
     * Parallel to TYPES and filled in init(), so tex[i] is the texture of TYPES[i].
     */
    private final ResourceLocation[] tex = new ResourceLocation[TYPES.length];

    /**
     * Vanilla textures drawn beside the rigs: the eyes overlay the enderman head, the bow and axe
     * go in the front hand, and the rest draw projectiles and round-win gems.
     */
    private static final ResourceLocation ENDER_EYES = ResourceLocation.withDefaultNamespace(
            "textures/entity/enderman/enderman_eyes.png");
    private static final ResourceLocation BOW = ResourceLocation.withDefaultNamespace(
            "textures/item/bow.png");
    private static final ResourceLocation AXE = ResourceLocation.withDefaultNamespace(
            "textures/item/golden_axe.png");
    private static final ResourceLocation ARROW = ResourceLocation.withDefaultNamespace(
            "textures/entity/projectiles/arrow.png");
    private static final ResourceLocation FIRE = ResourceLocation.withDefaultNamespace(
            "textures/item/fire_charge.png");
    private static final ResourceLocation POTION = ResourceLocation.withDefaultNamespace(
            "textures/item/splash_potion.png");
    private static final ResourceLocation EMERALD = ResourceLocation.withDefaultNamespace(
            "textures/item/emerald.png");

    /**
     * Fixed logical canvas of 256 by 224 pixels; all layout numbers in the render code assume it.
     */
    @Override
    public int width() {
        return W;
    }

    @Override
    public int height() {
        return H;
    }

    /**
     * Must run before any rendering or paintStage call, since those read cache, tex and stageBmp.
     */
    @Override
    public void init(ArcadeContext ctx) {
        cache = new TexturePixels.Cache();
        for (int i = 0; i < TYPES.length; i++) {
            tex[i] = ResourceLocation.withDefaultNamespace(TYPES[i].tex());
        }
        stageBmp = new Sprites.Bitmap("brawl_stage", W, H);
    }

    @Override
    public void dispose() {
        // The null check covers dispose() being called when init() never ran.
        if (stageBmp != null) stageBmp.release();
    }

    /**
     * Resets a single-player run and opens character select; fighters are created only once a pick
     * is confirmed, and versusSetup calls this first before switching to versus.
     */
    @Override
    public void start(ArcadeContext ctx) {
        versus = false;
        side = 0;
        over = false;
        won = false;
        score = 0;
        continues = CONTINUES;
        phase = PH_SELECT;
        phaseT = 0;
        projs.clear();
        sparks.clear();
        ctx.music().play(SELECT_SONG);
    }

    /** Index of a type in TYPES (0 if it is not there). */
    private int typeIndex(Type t) {
        // Compares by identity, so only the shared Type instances in TYPES match; the fallback 0
        // keeps callers indexing arrays in range.
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == t) return i;
        }
        return 0;
    }

    /**
     * Starts a fresh match against the current ladder opponent: both fighters are rebuilt, so
     * wins, hp and the motion history reset, and the music stops so the VS card is silent until
     * beginRound starts the stage song.
     */
    private void beginMatch(ArcadeContext ctx) {
        // Requires ladder to be built and opponentIndex below its length; endRound checks the
        // length before calling this.
        Type opp = TYPES[ladder[opponentIndex]];
        // Keeps player 1's mob across matches and continues; on the first match selectTick has
        // already created p1 from the cursor, so either branch gives the same type.
        p1 = new Fighter(p1 != null ? p1.t : TYPES[cursor], false);
        p2 = new Fighter(opp, true);
        round = 1;
        phase = PH_VS;
        phaseT = 0;
        paintStage(opp.stage());
        ctx.music().stop();
    }

    /**
     * Resets everything per round except wins, anim and the motion history, and places the
     * fighters 62 px inside their walls, at x 80 and 176, 96 px apart and facing each other.
     */
    private void beginRound(ArcadeContext ctx) {
        for (Fighter f : new Fighter[]{p1, p2}) {
            f.hp = MAX_HP;
            f.st = ST_IDLE;
            f.h = 0;
            f.vx = f.vy = 0;
            f.invuln = f.flash = f.slow = f.stun = 0;
            f.mv = null;
            f.crouch = false;
        }
        p1.x = LEFT_WALL + 62;
        p2.x = RIGHT_WALL - 62;
        p1.facing = 1;
        p2.facing = -1;
        projs.clear();
        sparks.clear();
        // The round clock runs at 60 ticks per second.
        timer = ROUND_SECONDS * 60;
        phase = PH_INTRO;
        phaseT = 0;
        perfectFlag = 1;
        banner = "ROUND " + round;
        ctx.music().play(STAGE_SONGS[stageNow()]);
        // The stage loop speeds up by 2 percent per ladder step, so the seventh fight
        // (opponentIndex 6) plays at 1.12 times tempo; versus always plays at normal speed.
        ctx.music().tempo(versus ? 1.0f : 1.0f + opponentIndex * 0.02f);
        ctx.sfx(Chiptune.Inst.BELL, 72, 0.6f);
    }

    // =====================================================================
    // Tick
    // =====================================================================

    @Override
    public void tick(ArcadeContext ctx) {
        anim++;
        phaseT++;
        lowPerf = ctx.lowPerf();

        // Only select and fight read player input; the VS, intro and round-end phases run on
        // phaseT timers, with a button skip on the VS card and the ending.
        switch (phase) {
            case PH_SELECT -> {
                if (versus) vsSelectTick(ctx);
                else selectTick(ctx);
            }

            case PH_VS -> {
                // The VS card can be skipped with START or A after 30 ticks (by either player in
                // versus) and advances on its own after 150 ticks.
                if (phaseT > 30 && (ctx.pressed(ArcadeContext.Btn.START)
                        || ctx.pressed(ArcadeContext.Btn.A)
                        || (versus && (ctx.p2Pressed(ArcadeContext.Btn.START)
                        || ctx.p2Pressed(ArcadeContext.Btn.A)))) || phaseT > 150) {
                    beginRound(ctx);
                }
            }

            case PH_INTRO -> {
                // During the intro only animation counters advance, so nobody can move or attack
                // until PH_FIGHT begins at tick 100.
                idleDolls();
                // The ROUND banner shows for 70 ticks, FIGHT! for 30 more, then the banner is
                // cleared as control starts.
                if (phaseT == 70) {
                    banner = "FIGHT!";
                    ctx.sfx(Chiptune.Inst.SNARE, -1, 0.9f);
                    ctx.sfx(Chiptune.Inst.BELL, 79, 0.7f);
                }
                if (phaseT >= 100) {
                    phase = PH_FIGHT;
                    phaseT = 0;
                    banner = "";
                }
            }

            case PH_FIGHT -> fightTick(ctx);

            case PH_ROUND_END -> {
                // brief presentation pause, then resolve the round
                fightPhysicsOnly();
                if (phaseT > 180) endRound(ctx);
            }

            case PH_CONTINUE -> {
                // A hat sound every 60 ticks marks each second of the countdown that drawFight
                // shows.
                if (phaseT % 60 == 0) ctx.sfx(Chiptune.Inst.HAT, -1, 0.5f);
                if (ctx.pressed(ArcadeContext.Btn.START) || ctx.pressed(ArcadeContext.Btn.A)) {
                    // Retrying restarts the same ladder opponent from round 1 with fresh fighters;
                    // with no press for 600 ticks the run ends.
                    continues--;
                    beginMatch(ctx);
                } else if (phaseT > 600) {
                    over = true;
                }
            }

            case PH_ENDING -> {
                // The ending can be dismissed after 90 ticks by a press, or closes on its own
                // after 360; it always reports a win, since only a finished ladder or a versus
                // result reaches this phase.
                if (phaseT > 360 || phaseT > 90 && (ctx.pressed(ArcadeContext.Btn.START)
                        || ctx.pressed(ArcadeContext.Btn.A)
                        || versus && (ctx.p2Pressed(ArcadeContext.Btn.START)
                        || ctx.p2Pressed(ArcadeContext.Btn.A)))) {
                    won = true;
                    over = true;
                }
            }
        }

        // particles run in every phase
        Iterator<Spark> it = sparks.iterator();
        // Sparks fall with 0.15 per tick added to their downward speed and are removed through the
        // iterator, which avoids a ConcurrentModificationException while walking the list.
        while (it.hasNext()) {
            Spark s = it.next();
            s.x += s.vx;
            s.y += s.vy;
            s.vy += 0.15;
            if (--s.life <= 0) it.remove();
        }
    }

    // ---- Character select --------------------------------------------------

    private void selectTick(ArcadeContext ctx) {
        // The grid is four columns by two rows: left from column 0 wraps to 3 via (col + 3) % 4,
        // and up or down swaps the row, so cursor 5 pressing LEFT goes to column 0, cursor 4.
        int col = cursor % 4, row = cursor / 4;
        if (ctx.pressed(ArcadeContext.Btn.LEFT)) col = (col + 3) % 4;
        if (ctx.pressed(ArcadeContext.Btn.RIGHT)) col = (col + 1) % 4;
        if (ctx.pressed(ArcadeContext.Btn.UP) || ctx.pressed(ArcadeContext.Btn.DOWN)) row = 1 - row;
        int next = row * 4 + col;
        if (next != cursor) {
            cursor = next;
            ctx.sfx(Chiptune.Inst.HAT, -1, 0.5f);
        }
        // Confirmation is ignored for the first 10 ticks of the select phase; any of START, A or B
        // locks the pick.
        if (phaseT > 10 && (ctx.pressed(ArcadeContext.Btn.START)
                || ctx.pressed(ArcadeContext.Btn.A) || ctx.pressed(ArcadeContext.Btn.B))) {
            ctx.sfx(Chiptune.Inst.BELL, 76, 0.7f);
            // CPU ladder: everyone but the pick, random order, Golem last.
            List<Integer> others = new ArrayList<>();
            // Every index except the pick goes into the ladder, so it always holds TYPES.length -
            // 1 = 7 opponents.
            for (int i = 0; i < TYPES.length; i++) if (i != cursor) others.add(i);
            Collections.shuffle(others, rnd);
            // 5 is the IRON GOLEM's position in TYPES. The Integer cast makes remove() match by
            // value instead of by position, and if the player picked the golem nothing is removed
            // and the ladder stays fully random.
            int golem = 5;
            if (others.remove((Integer) golem)) others.add(golem);
            ladder = new int[others.size()];
            for (int i = 0; i < ladder.length; i++) ladder[i] = others.get(i);
            opponentIndex = 0;
            // Created here so that beginMatch, which reuses p1's type, picks up the new selection.
            p1 = new Fighter(TYPES[cursor], false);
            beginMatch(ctx);
        }
    }

    /**
     * Only the animation counter moves, so pose() plays the breathing idle without any physics or
     * input.
     */
    private void idleDolls() {
        // intro dolls: stand and breathe
        for (Fighter f : new Fighter[]{p1, p2}) f.anim++;
    }

    // ---- The fight -----------------------------------------------------------

    private void fightTick(ArcadeContext ctx) {
        // Hitstop freezes the whole fight for a few ticks after a hit or block.
        if (freeze > 0) {
            freeze--;
            return;
        }

        // Inputs must be filled before fighterTick, because its state machine reads them in the
        // same tick.
        readPlayer(ctx);
        // In versus both fighters read real input on the host; otherwise the CPU planner writes
        // p2's inputs.
        if (versus) readPlayer2(ctx);
        else ai(ctx, p2, p1);

        // p1 always updates before p2, so p2 sees p1's new position and any state p1's hit put it
        // in; a hit from p1 puts p2 in ST_HIT before p2's own tick runs.
        for (Fighter f : new Fighter[]{p1, p2}) {
            Fighter o = f == p1 ? p2 : p1;
            fighterTick(ctx, f, o);
        }
        // Bodies are separated after both have moved and before projectiles are tested against
        // them.
        pushApart();
        projTick(ctx);

        // Both a KO and a time-out are checked after all movement, so both fighters can reach 0 HP
        // in the same tick and the round then ends as a draw.
        if (timer > 0) timer--;
        if (p1.hp <= 0 || p2.hp <= 0 || timer == 0) {
            finishRound(ctx);
        }
    }

    /** Physics-only advance for the KO presentation window. */
    private void fightPhysicsOnly() {
        // Moves bodies without input during the round-end pause. A KO'd fighter's mt drives its
        // topple in drawFighter, and horizontal speed decays by 15 percent per tick, so a
        // knockback of 7 falls below 1 after about 12 ticks.
        for (Fighter f : new Fighter[]{p1, p2}) {
            f.anim++;
            if (f.st == ST_KO) f.mt++;
            // Runs for anyone in the air or still with vertical speed, including a fighter
            // launched by the final hit.
            if (!f.onGround() || f.vy != 0) {
                f.h += f.vy;
                f.vy -= 0.38;
                if (f.h <= 0) {
                    f.h = 0;
                    f.vy = 0;
                }
            }
            f.x = clampX(f.x + f.vx);
            f.vx *= 0.85;
        }
    }

    /**
     * Directions and the C block button are read as held; attacks are read as presses, so one
     * press starts one move.
     */
    private void readPlayer(ArcadeContext ctx) {
        Input in = p1.in;
        in.l = ctx.held(ArcadeContext.Btn.LEFT);
        in.r = ctx.held(ArcadeContext.Btn.RIGHT);
        in.u = ctx.held(ArcadeContext.Btn.UP);
        in.d = ctx.held(ArcadeContext.Btn.DOWN);
        in.block = ctx.held(ArcadeContext.Btn.C);
        in.light = ctx.pressed(ArcadeContext.Btn.A);
        in.heavy = ctx.pressed(ArcadeContext.Btn.B);
    }

    /** Numpad direction for the motion history: 5 neutral, 1..9 directions. */
    private static int dir(Fighter f) {
        // Numpad layout: 5 plus x plus 3 times y, with up as +1, so up is 8 and down-forward is 3.
        // Up wins when up and down are both held. Multiplying x by facing turns left into 6 for a
        // fighter facing left, which lets one motion table serve both sides.
        int x = (f.in.r ? 1 : 0) - (f.in.l ? 1 : 0);
        x *= f.facing;
        int y = f.in.u ? 1 : f.in.d ? -1 : 0;
        return 5 + x + y * 3;
    }

    /** Did this sequence complete within the recent history? (fuzzy timing) */
    private static boolean motion(Fighter f, int[] seq) {
        // need indexes the sequence from its last element backward. The search looks back
        // seq.length * 6 + 6 entries, 24 for a three-step motion and 36 for the five-step HCB.
        int need = seq.length - 1;
        // walk history backwards finding the sequence in order
        int window = seq.length * 6 + 6;
        for (int k = 0; k < window && need >= 0; k++) {
            // floorMod wraps the negative indexes that histPos - 1 - k produces once it passes the
            // start of the array.
            int d = f.hist[Math.floorMod(f.histPos - 1 - k, f.hist.length)];
            // Repeated or stray directions between matches are skipped, so for QCF the
            // newest-first history 6, 6, 3, 3, 2 still matches: 6 at k 0, 3 at k 2, 2 at k 4. The
            // newest entry, however, must be the final direction or the test fails at once.
            if (d == seq[need]) need--;
            else if (k == 0 && need == seq.length - 1) return false; // must end with last dir now-ish
        }
        return need < 0;
    }

    /**
     * Order each tick: count down timers, record the direction, turn to face the opponent, run the
     * state machine, then apply gravity and wall clamping. The direction is stored every tick
     * whatever the state, so a motion entered during hitstun or recovery stays in the history and
     * can fire as soon as control returns.
     */
    private void fighterTick(ArcadeContext ctx, Fighter f, Fighter o) {
        f.anim++;
        if (f.flash > 0) f.flash--;
        if (f.slow > 0) f.slow--;
        if (f.invuln > 0) f.invuln--;

        // record the motion history
        int d = dir(f);
        f.hist[f.histPos] = d;
        f.histPos = (f.histPos + 1) % f.hist.length;

        // A potion slow scales speed by 0.55, so a zombie walks 1.25 * 0.55 = 0.6875 px per tick.
        double spd = f.t.speed() * (f.slow > 0 ? 0.55 : 1.0);

        // face the opponent whenever neutral-ish
        if (!f.busy() && f.onGround()) {
            // Facing is frozen while busy or airborne, so attacks, hitstun and jumps keep their
            // direction even if the fighters cross over until one lands.
            f.facing = o.x >= f.x ? 1 : -1;
        }

        // ---- state machine ----
        switch (f.st) {
            case ST_ATTACK -> attackTick(ctx, f, o);
            // Blockstun slides the defender back with 20 percent friction per tick and returns it
            // to idle when the stun runs out.
            case ST_BLOCK -> {
                f.vx *= 0.8;
                if (--f.stun <= 0) f.st = ST_IDLE;
            }
            case ST_HIT -> {
                f.vx *= 0.82;
                // If hitstun ends in the air the fighter goes to ST_AIR, so the landing code below
                // brings it back to idle.
                if (--f.stun <= 0) f.st = f.onGround() ? ST_IDLE : ST_AIR;
            }
            case ST_DOWN -> {
                f.vx *= 0.85;
                // A knockdown needs both the stun to expire and the body to be on the floor; the
                // 20 ticks of invulnerability stop hits on the wake-up frame.
                if (--f.stun <= 0 && f.onGround()) {
                    f.st = ST_IDLE;
                    f.invuln = 20; // quick wake-up protection
                }
            }
            case ST_KO, ST_WIN -> {
                // frozen poses
            }
            // Covers idle, walk, crouch and air, the only states in which new input is read.
            default -> {
                // special moves from motions (checked first)
                boolean special = f.t.heavyButton() ? f.in.heavy : f.in.light;
                if (special && motion(f, f.t.motion()) && canSpecial(f)) {
                    startMove(ctx, f, f.t.special());
                } else if (f.onGround()) {
                    f.crouch = f.in.d;
                    // A jump uses the type's jump speed; with gravity 0.38 a zombie's 6.2 rises
                    // about 6.2 * 6.2 / 0.76, close to 51 px, and stays airborne for roughly 33
                    // ticks.
                    if (f.in.u) {
                        f.vy = f.t.jump();
                        // Jump drift uses screen directions, not facing, at 1.5 times walking
                        // speed.
                        f.vx = (f.in.r ? 1 : f.in.l ? -1 : 0) * spd * 1.5;
                        f.h = 0.01;
                        f.st = ST_AIR;
                        f.crouch = false;
                        f.airMoveUsed = false;
                        ctx.sfx(Chiptune.Inst.HAT, -1, 0.3f);
                    } else if (f.in.light) {
                        startMove(ctx, f, f.crouch ? LOW_JAB : JAB);
                    } else if (f.in.heavy) {
                        startMove(ctx, f, f.crouch ? SWEEP : KICK);
                    } else {
                        int x = (f.in.r ? 1 : 0) - (f.in.l ? 1 : 0);
                        // Walking away from the opponent moves at 80 percent speed: a zombie backs
                        // off at 1.0 px per tick and advances at 1.25.
                        boolean back = x != 0 && x != f.facing;
                        if (f.crouch) {
                            f.st = ST_CROUCH;
                            f.vx = 0;
                        } else if (x != 0) {
                            f.st = ST_WALK;
                            f.vx = x * spd * (back ? 0.8 : 1.0);
                        } else {
                            f.st = ST_IDLE;
                            f.vx = 0;
                        }
                    }
                } else {
                    // airborne: a single air move, then just tracking
                    f.st = ST_AIR;
                    if (!f.airMoveUsed && (f.in.light || f.in.heavy)) {
                        f.airMoveUsed = true;
                        startMove(ctx, f, f.in.light ? AIR_JAB : AIR_KICK);
                    }
                }
            }
        }

        // ---- common physics ----
        if (f.h > 0 || f.vy > 0) {
            f.h += f.vy;
            f.vy -= 0.38;
            if (f.h <= 0) {
                f.h = 0;
                f.vy = 0;
                if (f.st == ST_AIR) {
                    f.st = ST_IDLE;
                    f.vx = 0;
                    ctx.sfx(Chiptune.Inst.KICK, -1, 0.25f);
                } else if (f.st == ST_ATTACK && f.mv != null && f.mv.height() == AIR) {
                    f.st = ST_IDLE; // air attack ends on landing
                    f.vx = 0;
                }
            }
        }
        // Every horizontal move of a fighter passes through this clamp, so nothing leaves the
        // arena walls.
        f.x = clampX(f.x + f.vx);
    }

    /**
     * The airborne check lets only SP_FIREBALL fire mid-jump. The projectile check counts any
     * projectile this fighter owns, so a second shot waits until the first is gone (hit, clash,
     * expiry or off-screen).
     */
    private boolean canSpecial(Fighter f) {
        // in the air only the fireball special can be used
        if (!f.onGround() && f.t.special().special() != SP_FIREBALL) return false;
        // one projectile on screen per fighter keeps exchanges readable
        for (Proj p : projs) if (p.owner == f) return false;
        return true;
    }

    /**
     * Starting a move resets its tick counter and hit flag. Ground moves stop the fighter in place
     * while air moves keep the jump arc; low poses force the crouch hurtbox and other ground moves
     * stand it up.
     */
    private void startMove(ArcadeContext ctx, Fighter f, Move m) {
        f.st = ST_ATTACK;
        f.mv = m;
        f.mt = 0;
        f.hitDone = false;
        if (m.height() != AIR) f.vx = 0;
        if (m.pose() == P_LOWPUNCH || m.pose() == P_SWEEP) {
            if (!f.crouch) f.crouch = true;
        } else if (m.height() != AIR) {
            f.crouch = false;
        }
        // IRON UPRISING (startup 4) gets 7 ticks of invulnerability, covering its wind-up and the
        // start of the launch.
        if (m.special() == SP_UPPER) f.invuln = m.startup() + 3;
        ctx.sfx(Chiptune.Inst.HAT, -1, 0.25f);
        // The pitch rises with the effect code, so BASTION BASH (code 8) plays note 75.
        if (m.special() != SP_NONE) ctx.sfx(Chiptune.Inst.PLING, 67 + m.special(), 0.5f);
    }

    /**
     * t is the tick index before the increment, so the first call sees 0; the active window is
     * ticks startup to startup + active - 1.
     */
    private void attackTick(ArcadeContext ctx, Fighter f, Fighter o) {
        Move m = f.mv;
        int t = f.mt++;
        boolean active = t >= m.startup() && t < m.startup() + m.active();

        // per-move frame behaviours
        switch (m.special()) {
            // GRAVE LUNGE slides 4.5 px per tick through its 6 startup and 14 active ticks, about
            // 90 px, then loses 30 percent of its speed per tick during recovery.
            case SP_LUNGE -> f.vx = t < m.startup() + m.active() ? 4.5 * f.facing : f.vx * 0.7;
            case SP_ARROW, SP_FIREBALL, SP_POTION -> {
                // Projectiles spawn on the first active tick. Their damage is fixed at spawn with
                // the thrower's power (BONE VOLLEY: 70 * 0.95 = 66 after truncation) and is scaled
                // by the target's defense only when it lands.
                if (t == m.startup()) {
                    Proj p = new Proj();
                    p.owner = f;
                    p.kind = m.special() == SP_ARROW ? 0
                            : m.special() == SP_FIREBALL ? 1 : 2;
                    // Spawns just past the front edge: a skeleton (width 18) launches 15 px ahead
                    // of its centre, at 62 percent of its standing height.
                    p.x = f.x + f.facing * (f.bw() / 2 + 6);
                    p.h = f.h + f.t.bh() * 0.62;
                    // Arrows fly at 5 px per tick and fireballs at 3.6 in a straight line; potions
                    // leave at 2.8 with an upward 4.5 and projTick bends them down by 0.28 per
                    // tick.
                    p.vx = f.facing * (p.kind == 0 ? 5.0 : p.kind == 1 ? 3.6 : 2.8);
                    p.vy = p.kind == 2 ? 4.5 : 0;
                    p.life = 140;
                    p.dmg = (int) (m.dmg() * f.t.power());
                    projs.add(p);
                    ctx.sfx(p.kind == 0 ? Chiptune.Inst.BANJO
                            : p.kind == 1 ? Chiptune.Inst.DIDGERIDOO : Chiptune.Inst.CHIME,
                            p.kind == 1 ? 46 : 70, 0.6f);
                }
            }
            case SP_FUSE -> {
                // hissing during startup, blast on the hitting frame
                if (t % 6 == 0 && t < m.startup()) {
                    ctx.sfx(Chiptune.Inst.SNARE, -1, 0.3f + t / 60f);
                }
                // The blast costs the creeper 40 HP on its hitting frame but never takes it below
                // 1, so the move cannot knock out its user.
                if (t == m.startup()) {
                    ctx.sfx(Chiptune.Inst.KICK, -1, 1.0f);
                    ctx.sfx(Chiptune.Inst.BASS, 28, 1.0f);
                    spawnSparks(f.x, GROUND - 26, 0xffffffff, 24);
                    spawnSparks(f.x, GROUND - 26, 0xff6a6a6a, 16);
                    // self damage to make it gamble
                    f.hp = Math.max(1, f.hp - 40);
                }
            }
            case SP_STEP -> {
                // The jump happens at t 9, and drawFighter hides the sprite while mt is 4..9, so
                // the sprite reappears at the new spot in the same tick. Example: a zombie (width
                // 22) at x 120 facing right puts the enderman (width 18) 11 + 9 + 6 = 26 px behind
                // it, at 94; if that point is past a wall it lands in front instead.
                if (t == 9) {
                    // vanish and reappear crossed up, just behind the foe
                    double nx = o.x - o.facing * (o.bw() / 2 + f.bw() / 2 + 6);
                    if (nx < LEFT_WALL || nx > RIGHT_WALL) {
                        nx = o.x + o.facing * (o.bw() / 2 + f.bw() / 2 + 6);
                    }
                    spawnSparks(f.x, GROUND - f.t.bh() / 2, 0xffb050e0, 10);
                    f.x = clampX(nx);
                    // Facing is updated here because the attack state blocks the usual turn in
                    // fighterTick, and the hitbox that follows must point at the foe.
                    f.facing = o.x >= f.x ? 1 : -1;
                    spawnSparks(f.x, GROUND - f.t.bh() / 2, 0xffb050e0, 10);
                    ctx.sfx(Chiptune.Inst.CHIME, 60, 0.6f);
                }
            }
            case SP_UPPER -> {
                // On the first active tick the golem launches with vy 6.5 and drifts forward 1.5
                // px per tick, still protected by the invulnerability from startMove.
                if (t == m.startup()) {
                    f.vy = 6.5;
                    f.h = 0.01;
                    f.vx = 1.5 * f.facing;
                }
            }
            // BASTION BASH charges at 5 px per tick for its 18 active ticks, about 90 px, then
            // slows by 30 percent per tick.
            case SP_BASH -> {
                // charge forward for the whole active window
                f.vx = t >= m.startup() && t < m.startup() + m.active()
                        ? 5.0 * f.facing : f.vx * 0.7;
            }
            default -> {
            }
        }

        // hit detection in the active window (once per move)
        if (active && !f.hitDone && m.reach() > 0 || active && !f.hitDone && m.special() == SP_FUSE) {
            if (hits(f, o, m)) {
                f.hitDone = true;
                // Damage is truncated after power scaling (GRAVE LUNGE: 110 * 1.05 = 115), and the
                // push direction comes from the relative positions, not facing, so a hit from
                // behind still pushes away.
                land(ctx, f, o, m, (int) (m.dmg() * f.t.power()),
                        o.x - f.x >= 0 ? 1 : -1);
            }
        }

        // Normals return to a crouch if down is still held, and a move ending in the air leaves
        // the fighter in ST_AIR until it lands.
        if (f.mt >= m.total()) {
            f.mv = null;
            f.st = f.onGround() ? (f.in.d ? ST_CROUCH : ST_IDLE) : ST_AIR;
            // A finished air attack never returns to crouch, even with down held.
            if (m.height() == AIR) f.st = f.onGround() ? ST_IDLE : ST_AIR;
        }
    }

    /** Spatial overlap between the attacker's hitbox and the defender's body. */
    private boolean hits(Fighter a, Fighter o, Move m) {
        // Downed, KO'd or invulnerable defenders cannot be hit. The hurtbox rises from o.h,
        // because heights grow upward.
        if (o.st == ST_DOWN || o.st == ST_KO || o.invuln > 0) return false;
        double ox0 = o.x - o.bw() / 2, ox1 = o.x + o.bw() / 2;
        double oy0 = o.h, oy1 = o.h + o.bh();
        // attacker hitbox
        double ax0, ax1, ay0, ay1;
        if (m.special() == SP_FUSE) {
            // The blast is a fixed 96 by 70 box centred on the creeper, so unlike other moves it
            // also hits behind it.
            ax0 = a.x - 48;
            ax1 = a.x + 48;
            ay0 = a.h;
            ay1 = a.h + 70;
        } else {
            // The hitbox starts 4 px inside the attacker's front edge and reaches past it: a
            // zombie jab at x 100 facing right covers 107 to 133.
            double edge = a.x + a.facing * (a.bw() / 2 - 4);
            double tip = a.x + a.facing * (a.bw() / 2 + m.reach());
            ax0 = Math.min(edge, tip);
            ax1 = Math.max(edge, tip);
            // Hit bands use the attacker's standing height even when it crouches.
            double bh = a.t.bh();
            // Bands as fractions of height: low 0 to 40 percent, air 5 to 70, uppercut 30 to 130,
            // other mids 45 to 92. Between two zombies (64 px) a mid band of 28.8 to 58.9 still
            // overlaps a crouched hurtbox that ends at 43.5.
            if (m.height() == LOW) {
                ay0 = a.h;
                ay1 = a.h + bh * 0.4;
            } else if (m.height() == AIR) {
                ay0 = a.h + bh * 0.05;
                ay1 = a.h + bh * 0.7;
            } else if (m.special() == SP_UPPER) {
                ay0 = a.h + bh * 0.3;
                ay1 = a.h + bh * 1.3;
            } else {
                ay0 = a.h + bh * 0.45;
                ay1 = a.h + bh * 0.92;
            }
        }
        // Strict overlap on both axes; boxes that only touch edges do not count.
        return ax0 < ox1 && ax1 > ox0 && ay0 < oy1 && ay1 > oy0;
    }

    /**
     * fromDir is the attack direction, +1 when the defender is to the right, so holding away means
     * pressing in the same direction. Airborne or acting defenders never block, lows need a
     * crouch, and jump-in attacks need a standing guard; mids are blocked either way.
     */
    private boolean blocking(Fighter o, int fromDir, int height, boolean attackerAir) {
        if (!o.onGround() || o.st == ST_ATTACK || o.st == ST_HIT
                || o.st == ST_DOWN || o.st == ST_KO) return false;
        int x = (o.in.r ? 1 : 0) - (o.in.l ? 1 : 0);
        // holding away from the attacker blocks; dedicated block also blocks
        boolean holdingAway = x != 0 && x == fromDir;
        if (!holdingAway && !o.in.block) return false;
        boolean crouching = o.in.d || o.crouch;
        if (height == LOW && !crouching) return false;
        if (attackerAir && crouching) return false; // jump-ins must be blocked standing
        return true;
    }

    /** Resolve a landed hit: block, or damage + stun/knockdown. */
    private void land(ArcadeContext ctx, Fighter a, Fighter o, Move m, int dmg, int dirToO) {
        // Counts a hit from any airborne attacker as an air attack; for projectiles it reflects
        // where the owner is when the projectile connects.
        boolean airAttack = m.height() == AIR || !a.onGround();
        // The spark point sits on the defender's near edge, 65 percent up its current hurtbox,
        // converted to screen y.
        double hx = o.x - dirToO * o.bw() / 2;
        double hy = GROUND - o.h - o.bh() * 0.65;
        if (blocking(o, dirToO, m.height(), airAttack)) {
            // Chip is one eighth of the damage before defense, at least 1: a power 1.0 KICK chips
            // 10 and causes 10 + 85 / 20 = 14 ticks of blockstun. Only specials can chip a fighter
            // down to 0.
            int chip = Math.max(1, dmg / 8);
            o.hp = Math.max(m.special() != SP_NONE ? 0 : 1, o.hp - chip);
            o.st = ST_BLOCK;
            o.stun = 10 + dmg / 20;
            o.vx = dirToO * 2.2;
            freeze = 3;
            spawnSparks(hx, hy, 0xffa0d0ff, 5);
            ctx.sfx(Chiptune.Inst.IRON_XYLOPHONE, 72, 0.5f);
            return;
        }
        // defense multiplies damage taken, so lower values are tougher: an 85-point kick does 68
        // to the golem (0.8).
        dmg = (int) (dmg * o.t.defense()); // resilient fighters eat less
        o.hp = Math.max(0, o.hp - dmg);
        o.flash = 6;
        o.mv = null;
        o.crouch = false;
        // Player 1 scores its damage dealt; any hit thrown by player 2 ends a perfect round.
        if (a == p1) score += dmg;
        else perfectFlag = 0;
        // Knockdown moves, lethal hits and hits on an airborne defender all floor it: 50 ticks of
        // ST_DOWN, a small pop upward, and h raised above 0.001 so gravity runs.
        boolean down = m.knockdown() || o.hp <= 0 || !o.onGround();
        if (down) {
            o.st = ST_DOWN;
            o.stun = 50;
            o.vx = dirToO * m.kb();
            o.vy = 4.0;
            o.h = Math.max(o.h, 0.01);
        } else {
            o.st = ST_HIT;
            // Hitstun grows with damage: 85 damage gives 14 + 10 = 24 ticks.
            o.stun = 14 + dmg / 8;
            o.vx = dirToO * m.kb();
        }
        // Hits of 100 or more freeze the fight for 7 ticks and throw more sparks; lighter hits
        // freeze for 4.
        freeze = dmg >= 100 ? 7 : 4;
        spawnSparks(hx, hy, 0xffffe070, dmg >= 100 ? 14 : 8);
        ctx.sfx(Chiptune.Inst.SNARE, -1, 0.8f);
        ctx.sfx(dmg >= 100 ? Chiptune.Inst.BASS : Chiptune.Inst.KICK,
                dmg >= 100 ? 33 : -1, 0.8f);
    }

    /**
     * Bodies may overlap no closer than half their summed widths (22 for two zombies), and only
     * while their heights are within 40 px, so a jump can pass over the opponent. Each fighter
     * moves back by half the overlap.
     */
    private void pushApart() {
        double minD = (p1.bw() + p2.bw()) / 2;
        double dx = p2.x - p1.x;
        boolean overlapY = Math.abs(p1.h - p2.h) < 40;
        if (!(Math.abs(dx) < minD) || !overlapY || p1.st == ST_KO || p2.st == ST_KO) return;
        double push = (minD - Math.abs(dx)) / 2;
        int s = dx >= 0 ? 1 : -1;
        // With identical x the split uses p1's facing, so p1 moves back behind itself and p2 goes
        // the other way.
        if (dx == 0) s = p1.facing;
        p1.x = clampX(p1.x - s * push);
        p2.x = clampX(p2.x + s * push);
        // if a wall stopped the push, move the other fighter instead
        if (Math.abs(p2.x - p1.x) < minD - 0.5) {
            if (p1.x <= LEFT_WALL + 0.1 || p1.x >= RIGHT_WALL - 0.1) {
                p2.x = clampX(p1.x + s * minD);
            } else {
                p1.x = clampX(p2.x - s * minD);
            }
        }
    }

    /**
     * Applied to every fighter move and teleport, so x stays within 18..238.
     */
    private static double clampX(double x) {
        return Math.max(LEFT_WALL, Math.min(RIGHT_WALL, x));
    }

    /**
     * Moves each projectile, tests the target's body with a 4 px margin on each side and a height
     * inside its hurtbox, and resolves a hit through land() with the owner's special for block
     * height, knockback and knockdown. The stored damage already includes the owner's power, and
     * the direction follows the flight direction.
     */
    private void projTick(ArcadeContext ctx) {
        Iterator<Proj> it = projs.iterator();
        while (it.hasNext()) {
            Proj p = it.next();
            p.x += p.vx;
            p.h += p.vy;
            if (p.kind == 2) p.vy -= 0.28; // potions arc
            Fighter o = p.owner == p1 ? p2 : p1;
            boolean gone = --p.life <= 0 || p.x < 0 || p.x > W || p.h < 0;
            if (!gone && o.st != ST_DOWN && o.st != ST_KO && o.invuln <= 0
                    && Math.abs(p.x - o.x) < o.bw() / 2 + 4
                    && p.h > o.h && p.h < o.h + o.bh()) {
                Move m = p.owner.t.special();
                land(ctx, p.owner, o, m, p.dmg, p.vx > 0 ? 1 : -1);
                // Only an unblocked splash hit applies the 150-tick slow.
                if (p.kind == 2 && o.st != ST_BLOCK) o.slow = 150; // splash potion slow
                gone = true;
            }
            // splash potions shatter on the ground
            if (p.kind == 2 && p.h < 0) {
                if (Math.abs(p.x - o.x) < 22 && o.onGround() && o.st != ST_DOWN && o.st != ST_KO) {
                    land(ctx, p.owner, o, p.owner.t.special(), p.dmg * 2 / 3, p.vx > 0 ? 1 : -1);
                    o.slow = 150;
                }
                spawnSparks(p.x, GROUND, 0xffb050e0, 12);
                ctx.sfx(Chiptune.Inst.CHIME, 84, 0.5f);
            }
            if (gone) it.remove();
        }
        // projectiles clash out of the air when they meet
        for (int i = 0; i < projs.size(); i++) {
            for (int j = i + 1; j < projs.size(); j++) {
                Proj a = projs.get(i), b = projs.get(j);
                if (a.owner != b.owner && Math.abs(a.x - b.x) < 8 && Math.abs(a.h - b.h) < 12) {
                    // Projectile heights are converted to screen y for the spark burst.
                    spawnSparks(a.x, GROUND - a.h, 0xffffffff, 8);
                    projs.remove(j);
                    projs.remove(i);
                    i--;
                    break;
                }
            }
        }
    }

    /**
     * Each spark gets a random direction, a speed of 0.8 to 3.0 biased 1 px per tick upward, and a
     * life of 12 to 21 ticks; low-performance mode caps a burst at 4.
     */
    private void spawnSparks(double x, double y, int colour, int n) {
        if (lowPerf) n = Math.min(n, 4);
        for (int i = 0; i < n; i++) {
            Spark s = new Spark();
            s.x = x;
            s.y = y;
            double a = rnd.nextDouble() * Math.PI * 2;
            double v = 0.8 + rnd.nextDouble() * 2.2;
            s.vx = Math.cos(a) * v;
            s.vy = Math.sin(a) * v - 1.0;
            s.life = 12 + rnd.nextInt(10);
            s.colour = colour;
            sparks.add(s);
        }
    }

    /**
     * Decides the round by HP: both down or equal HP is a draw, otherwise the higher HP wins,
     * which also decides time-outs. The banner reads TIME! whenever the clock hit 0, even if a KO
     * came on the same tick.
     */
    private void finishRound(ArcadeContext ctx) {
        Fighter winner;
        if (p1.hp <= 0 && p2.hp <= 0 || p1.hp == p2.hp) winner = null;
        else winner = p1.hp > p2.hp ? p1 : p2;
        banner = timer == 0 ? "TIME!" : "K.O.!";
        // knock the loser over for the presentation moment
        for (Fighter f : new Fighter[]{p1, p2}) {
            // Fighters at 0 HP switch to the KO pose and restart mt, which drives their topple
            // over the next 12 ticks.
            if (f.hp <= 0) {
                f.st = ST_KO;
                f.mt = 0;
            }
        }
        if (winner != null) {
            winner.wins++;
            winner.st = winner.st == ST_KO ? ST_KO : ST_WIN;
            winner.mt = 0;
            if (winner == p1) {
                // Example: winning with 30 seconds left (timer 1800) and 600 HP scores 1000 + 600
                // + 1200 = 2800, or 4800 if the round was perfect.
                score += 1000 + (timer / 60) * 20 + p1.hp * 2 + (perfectFlag == 1 ? 2000 : 0);
                if (perfectFlag == 1) banner = "PERFECT!";
            }
        }
        // Clearing projectiles stops anything landing during the round-end pause.
        projs.clear();
        ctx.music().stop();
        ctx.sfx(Chiptune.Inst.BASS, 30, 1.0f);
        ctx.sfx(Chiptune.Inst.KICK, -1, 1.0f);
        phase = PH_ROUND_END;
        phaseT = 0;
    }

    /**
     * Decides what follows a round. Versus ends at two wins or after round 5, with the side that
     * has more wins as winner or a draw; single-player advances the ladder on two wins, offers a
     * continue or ends on two losses, and otherwise plays another round.
     */
    private void endRound(ArcadeContext ctx) {
        if (versus) {
            if (p1.wins >= 2 || p2.wins >= 2 || round >= 5) {
                vsWinner = p1.wins > p2.wins ? 0 : p2.wins > p1.wins ? 1 : -1;
                ctx.music().play(WIN_JINGLE);
                phase = PH_ENDING;
                phaseT = 0;
                return;
            }
            round++;
            beginRound(ctx);
            return;
        }
        if (p1.wins >= 2) {
            // The match bonus grows with ladder position: beating the third opponent (index 2) is
            // worth 9000.
            score += 3000 * (opponentIndex + 1);
            ctx.music().play(WIN_JINGLE);
            opponentIndex++;
            // Beating the last of the seven ladder opponents leads to the ending screen instead of
            // another match.
            if (opponentIndex >= ladder.length) {
                phase = PH_ENDING;
                phaseT = 0;
                score += 20000; // champion bonus
            } else {
                beginMatch(ctx);
            }
        } else if (p2.wins >= 2) {
            ctx.music().play(LOSE_JINGLE);
            if (continues > 0) {
                phase = PH_CONTINUE;
                phaseT = 0;
            } else {
                over = true;
            }
        } else {
            round++;
            // After five rounds without a match winner the CPU is given the match; the recursive
            // call then takes the p2 branch at once, because p2 now has two wins.
            if (round > 5) {
                // drawn rounds: after five the CPU takes the match
                p2.wins = 2;
                endRound(ctx);
                return;
            }
            beginRound(ctx);
        }
    }

    // =====================================================================
    // CPU opponent
    // =====================================================================

    private void ai(ArcadeContext ctx, Fighter f, Fighter o) {
        // Rewrites every input from scratch each tick, so the CPU holds a direction only while its
        // plan keeps setting it. lvl is capped at 7, and since the ladder reaches opponentIndex 6
        // skill runs from 0.25 in the first fight to 0.85 in the seventh.
        Input in = f.in;
        in.l = in.r = in.u = in.d = in.block = in.light = in.heavy = false;
        int lvl = Math.min(7, opponentIndex);
        double skill = 0.25 + lvl * 0.1;

        double dx = o.x - f.x;
        // dist is the gap between body edges: two zombies with centres 60 px apart are 38 px
        // apart.
        double dist = Math.abs(dx) - (f.bw() + o.bw()) / 2;
        int toward = dx >= 0 ? 1 : -1;

        // reaction: detect a strike coming and maybe block it
        boolean threat = o.st == ST_ATTACK && o.mt < (o.mv != null ? o.mv.startup() + 2 : 0)
                && dist < 44;
        for (Proj p : projs) {
            if (p.owner == o && Math.abs(p.x - f.x) < 70 && Math.signum(p.vx) == -toward) {
                threat = true;
            }
        }
        // Reaction chance is skill * 0.85, about 0.21 in the first fight and 0.72 in the seventh,
        // followed by a cooldown of 14 - skill * 10 ticks (11 at the start of the ladder). A
        // projectile threat with no opponent move gets a standing block.
        if (threat && f.think <= 0) {
            f.think = (int) (14 - skill * 10);
            if (rnd.nextDouble() < skill * 0.85) {
                f.plan = 9; // block
                f.planT = 18;
                if (o.mv != null && o.mv.height() == LOW) f.plan = 10; // crouch block
            }
        }
        if (f.think > 0) f.think--;

        // A new plan is chosen only when the current plan and the cooldown have both run out; the
        // cooldown then lasts 26 - skill * 18 plus 0..9 ticks, 21 to 30 in the first fight.
        if (f.planT <= 0 && f.think <= 0) {
            f.think = (int) (26 - skill * 18) + rnd.nextInt(10);
            double r = rnd.nextDouble();
            // Far away the CPU mostly walks in; only specials with no reach (the thrown ones and
            // SHORT FUSE) are tried from range, with chance 0.15 * skill + 0.08, about 0.12 in the
            // first fight.
            if (dist > 60) {
                f.plan = r < 0.15 * skill + 0.08 && f.t.special().reach() == 0 ? 6 // ranged special
                        : r < 0.85 ? 1 // approach
                        : 3;           // jump-in
            } else if (dist > 24) {
                // At mid range it approaches, jumps, fires, backs off or waits, with the special
                // band widening by skill * 0.1.
                f.plan = r < 0.45 ? 1 : r < 0.6 ? 3
                        : r < 0.7 + skill * 0.1 ? 6 // special
                        : r < 0.85 ? 2 // retreat
                        : 0;           // pause
            } else {
                // Up close the dice pick jab, kick, crouching attack, special, retreat or a hop; a
                // higher skill widens the special band at the expense of retreating.
                f.plan = r < 0.32 ? 4 // jab
                        : r < 0.55 ? 5 // kick
                        : r < 0.62 ? 7 // crouching attack
                        : r < 0.62 + skill * 0.18 ? 6 // special
                        : r < 0.9 ? 2 : 8; // back off / hop
            }
            // Each plan runs 8 to 23 ticks; planT keeps falling below zero afterward, which is
            // harmless because only its sign is tested.
            f.planT = 8 + rnd.nextInt(16);
        }
        f.planT--;

        boolean fwdR = toward > 0;
        switch (f.plan) {
            case 1 -> {
                in.r = fwdR;
                in.l = !fwdR;
            }
            case 2 -> {
                in.r = !fwdR;
                in.l = fwdR;
            }
            case 3 -> {
                // The jump is pressed only early in the plan; on the way down the CPU has a 30
                // percent chance per tick to press heavy for an air kick.
                if (f.onGround() && f.planT > 6) {
                    in.u = true;
                    in.r = fwdR;
                    in.l = !fwdR;
                } else if (!f.onGround() && f.vy < 0 && rnd.nextDouble() < 0.3) {
                    in.heavy = true;
                }
            }
            case 4 -> {
                if (rnd.nextDouble() < 0.25 + skill * 0.3) in.light = true;
            }
            case 5 -> {
                if (rnd.nextDouble() < 0.12 + skill * 0.15) in.heavy = true;
            }
            case 6 -> {
                if (f.st == ST_IDLE || f.st == ST_WALK || f.st == ST_CROUCH) {
                    // The CPU starts its special directly, skipping the motion input but still
                    // obeying canSpecial; because the state becomes ST_ATTACK before fighterTick
                    // runs, the move begins in the same tick. Clearing planT asks for a new plan
                    // once the cooldown allows.
                    if (canSpecial(f) && rnd.nextDouble() < 0.5) startMove(ctx, f, f.t.special());
                    f.planT = 0;
                }
            }
            case 7 -> {
                in.d = true;
                if (rnd.nextDouble() < 0.3) {
                    if (rnd.nextBoolean()) in.light = true;
                    else in.heavy = true;
                }
            }
            case 8 -> in.u = rnd.nextDouble() < 0.4;
            case 9 -> {
                in.block = true;
                // Holding away also blocks, so the block button plus a direction covers both ways
                // blocking() accepts a guard.
                in.r = !fwdR; // hold away
                in.l = fwdR;
            }
            case 10 -> {
                in.block = true;
                // Crouch plus block is the only guard that stops LOW attacks.
                in.d = true;
            }
            default -> {
            }
        }
    }

    @Override
    public boolean inMenu() {
        // True only on character select, in both single-player and versus.
        return phase == PH_SELECT;
    }

    @Override
    public boolean isOver() {
        return over;
    }

    @Override
    public int score() {
        return score;
    }

    @Override
    public String overTitle() {
        // The title reflects only the won flag, which the ending phase sets.
        return won ? "victory" : "game_over";
    }

    // =====================================================================
    // Rendering — stages
    // =====================================================================

    /** A vanilla block texture, or a noisy fill of the fallback colour if it can't be loaded. */
    private int[] block(String name, int fallback) {
        // The fallback noise is seeded from the block name, so a texture that fails to load looks
        // the same on every repaint; each texel is shaded by a factor between 0.8 and 1.1.
        TexturePixels.Img img = cache.vanilla("textures/block/" + name + ".png");
        if (img != null) return img.square(16);
        int[] px = new int[16 * 16];
        Random r = new Random(name.hashCode());
        for (int i = 0; i < px.length; i++) {
            px[i] = TexturePixels.shade(fallback, 0.8f + r.nextFloat() * 0.3f) | 0xff000000;
        }
        return px;
    }

    /**
     * Multiplies each colour channel by the tint channel over 255 and keeps alpha: a channel of
     * 200 stays 200 under a full 255 tint and becomes 0 under a zero one.
     */
    private static int[] tinted(int[] tex, int tint) {
        int[] out = new int[tex.length];
        for (int i = 0; i < tex.length; i++) {
            int c = tex[i], r = (c >> 16 & 0xff) * (tint >> 16 & 0xff) / 255,
                    g = (c >> 8 & 0xff) * (tint >> 8 & 0xff) / 255, b = (c & 0xff) * (tint & 0xff) / 255;
            out[i] = c & 0xff000000 | r << 16 | g << 8 | b;
        }
        return out;
    }

    /**
     * Clips to the canvas, skips fully transparent colours and alpha-blends the rest over what is
     * there: white at alpha 96 over black gives channels of 96.
     */
    private static void put(int[] buf, int x, int y, int c) {
        if (x < 0 || y < 0 || x >= W || y >= H || (c >>> 24) <= 0) return;
        int a = c >>> 24;
        if (a < 255) {
            int d = buf[y * W + x];
            int r = ((c >> 16 & 0xff) * a + (d >> 16 & 0xff) * (255 - a)) / 255,
                    g = ((c >> 8 & 0xff) * a + (d >> 8 & 0xff) * (255 - a)) / 255,
                    b = ((c & 0xff) * a + (d & 0xff) * (255 - a)) / 255;
            c = 0xff000000 | r << 16 | g << 8 | b;
        }
        buf[y * W + x] = c;
    }

    /** Tile a 16x16 block texture over a rect, each texel drawn {@code s} px wide. */
    private static void tile(int[] buf, int[] tex, int x0, int y0, int w, int h, int s, float f) {
        // Texels are s pixels wide and the 16 by 16 pattern repeats from the rectangle's own
        // corner; transparent texels leave the background visible and f below 1 darkens.
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                int tx = Math.floorMod((x - x0) / s, 16), ty = Math.floorMod((y - y0) / s, 16);
                int c = tex[ty * 16 + tx];
                if ((c >>> 24) > 0) put(buf, x, y, TexturePixels.shade(c, f));
            }
        }
    }

    /**
     * Fills rows 0 to y1 - 1 with a linear blend from top to bottom colour; rows below are left
     * for the ground tiles.
     */
    private static void sky(int[] buf, int top, int bottom, int y1) {
        for (int y = 0; y < y1; y++) {
            float k = y / (float) y1;
            int r = (int) ((top >> 16 & 0xff) * (1 - k) + (bottom >> 16 & 0xff) * k),
                    g = (int) ((top >> 8 & 0xff) * (1 - k) + (bottom >> 8 & 0xff) * k),
                    b = (int) ((top & 0xff) * (1 - k) + (bottom & 0xff) * k);
            Arrays.fill(buf, y * W, y * W + W, 0xff000000 | r << 16 | g << 8 | b);
        }
    }

    /**
     * The silhouette top is base - amp * (0.6 + 0.4 * sin * sin); the product of sines lies in
     * -1..1, so with base 160 and amp 40 the top ranges from 120 to 152 and is rounded down to a
     * multiple of 4 before filling to the floor.
     */
    private static void hills(int[] buf, int colour, int base, int amp, double freq, int seed) {
        for (int x = 0; x < W; x++) {
            int top = base - (int) (amp * (0.6 + 0.4 * Math.sin(x * freq + seed) * Math.sin(x * freq * 0.37 + seed)));
            top = top / 4 * 4; // keep the chunky distant-silhouette look
            for (int y = top; y < GROUND; y++) put(buf, x, y, colour);
        }
    }

    /**
     * A fixed seed gives the same star field on every repaint; about one star in four is white.
     */
    private static void stars(int[] buf, int n, int y1, int seed) {
        Random r = new Random(seed);
        for (int i = 0; i < n; i++) {
            put(buf, r.nextInt(W), r.nextInt(y1), r.nextInt(4) == 0 ? 0xffffffff : 0xffa0a0c0);
        }
    }

    /**
     * A 16 px trunk rising from the floor, crowned by a 64 by 32 leaf block and a 32 by 16 cap,
     * both centred over the trunk.
     */
    private void tree(int[] buf, int x, int trunkH, int[] log, int[] leaves, float f) {
        tile(buf, log, x, GROUND - trunkH, 16, trunkH, 1, f);
        tile(buf, leaves, x - 24, GROUND - trunkH - 24, 64, 32, 1, f);
        tile(buf, leaves, x - 8, GROUND - trunkH - 40, 32, 16, 1, f);
    }

    /**
     * Repaints only when the stage changes: each case draws into a plain ARGB buffer, which is
     * then copied into the shared bitmap. Indexes follow STAGE_NAMES and Type.stage, and any index
     * not listed paints the bastion.
     */
    private void paintStage(int stage) {
        if (stage == paintedStage) return;
        paintedStage = stage;
        int[] buf = new int[W * H];
        // The 28 rows below the floor line that each case fills with its ground texture.
        int groundDepth = H - GROUND;
        switch (stage) {
            case 0 -> { // PLAINS VILLAGE
                sky(buf, 0xff6a9cff, 0xffb8d8ff, GROUND);
                hills(buf, 0xff6aa84a, 160, 40, 0.03, 1);
                hills(buf, 0xff4e8a3a, 176, 26, 0.05, 4);
                int[] planks = block("oak_planks", 0xffa08050), log = block("oak_log", 0xff6a5030),
                        cobble = block("cobblestone", 0xff7a7a7a), glass = block("glass", 0xffc0e0f0);
                // two wooden houses
                for (int hx : new int[]{20, 160}) {
                    // Each house is a cobblestone base row, plank walls between two log corner
                    // posts, a stepped roof and a glass window.
                    tile(buf, cobble, hx, GROUND - 16, 64, 16, 1, 0.9f);
                    tile(buf, planks, hx, GROUND - 48, 64, 32, 1, 0.9f);
                    tile(buf, log, hx, GROUND - 48, 16, 32, 1, 0.85f);
                    tile(buf, log, hx + 48, GROUND - 48, 16, 32, 1, 0.85f);
                    // pitched roof
                    for (int i = 0; i < 5; i++) {
                        // Five roof layers, each 12 px narrower, 6 px further right and 4 px
                        // higher: widths 72, 60, 48, 36 and 24.
                        tile(buf, planks, hx - 4 + i * 6, GROUND - 56 - i * 4, 72 - i * 12, 8, 1, 0.75f);
                    }
                    tile(buf, glass, hx + 24, GROUND - 40, 16, 16, 1, 1.0f);
                }
                tree(buf, 108, 40, log, tinted(block("oak_leaves", 0xff808080), 0xff59ae30), 0.9f);
                // A 4 px grass strip at texel scale 2 sits on the floor line with dirt beneath it.
                tile(buf, tinted(block("grass_block_top", 0xff8a8a8a), 0xff79c05a), 0, GROUND, W, 4, 2, 1.0f);
                tile(buf, block("dirt", 0xff7a5a3a), 0, GROUND + 4, W, groundDepth - 4, 2, 0.95f);
            }
            case 1 -> { // DARK FOREST
                sky(buf, 0xff060818, 0xff1a2440, GROUND);
                stars(buf, 60, 120, 7);
                // moon
                for (int y = 20; y < 36; y++) for (int x = 190; x < 206; x++) put(buf, x, y, 0xffe8e8d0);
                int[] log = block("dark_oak_log", 0xff3a2a1a),
                        leaves = tinted(block("dark_oak_leaves", 0xff808080), 0xff3a6a20);
                // Heights use (i * 17) % 30, giving the far trees trunks of 50, 67, 54, 71, 58 and
                // 75 px; the darker shade keeps them behind the nearer row.
                for (int i = 0; i < 6; i++) tree(buf, 8 + i * 44, 50 + i * 17 % 30, log, leaves, 0.45f);
                // nearer trees frame the fight
                for (int i = 0; i < 4; i++) tree(buf, 30 + i * 64, 30 + i * 13 % 20, log, leaves, 0.7f);
                tile(buf, block("podzol_top", 0xff5a3a1a), 0, GROUND, W, 4, 2, 0.7f);
                tile(buf, block("dirt", 0xff5a3a2a), 0, GROUND + 4, W, groundDepth - 4, 2, 0.6f);
            }
            case 2 -> { // DESERT RUINS
                sky(buf, 0xffe07a3a, 0xffffd08a, GROUND);
                // sun disc
                for (int y = 30; y < 52; y++) for (int x = 40; x < 62; x++) put(buf, x, y, 0xfffff0b0);
                hills(buf, 0xffd8b878, 170, 24, 0.04, 2);
                int[] sand = block("sand", 0xffd8c890), sst = block("cut_sandstone", 0xffd8c080),
                        chis = block("chiseled_sandstone", 0xffd0b878);
                // broken ruin pillars
                for (int px : new int[]{28, 196}) {
                    tile(buf, sst, px, GROUND - 96, 32, 96, 1, 0.9f);
                    tile(buf, chis, px, GROUND - 112, 32, 16, 1, 0.9f);
                }
                tile(buf, sst, 60, GROUND - 32, 48, 32, 1, 0.8f); // rubble
                tile(buf, sst, 150, GROUND - 16, 32, 16, 1, 0.8f);
                tile(buf, block("cactus_side", 0xff3a8a30), 120, GROUND - 48, 16, 48, 1, 0.9f);
                tile(buf, sand, 0, GROUND, W, groundDepth, 2, 1.0f);
            }
            case 3 -> { // DEEP CAVE
                // Stone fills the whole backdrop and deepslate overwrites the top 40 rows.
                tile(buf, block("stone", 0xff7a7a7a), 0, 0, W, GROUND, 1, 0.42f);
                tile(buf, block("deepslate", 0xff4a4a50), 0, 0, W, 40, 1, 0.35f);
                // scattered ore blocks
                int[][] ores = {block("coal_ore", 0xff5a5a5a), block("iron_ore", 0xff8a7a6a),
                        block("diamond_ore", 0xff6ac0c0), block("redstone_ore", 0xff8a3a3a)};
                // A fixed seed places the nine ores on the same 16 px grid cells every time, in
                // columns up to x 208 and rows from y 40 to 136.
                Random r = new Random(3);
                for (int i = 0; i < 9; i++) {
                    tile(buf, ores[i % 4], r.nextInt(14) * 16, 40 + r.nextInt(7) * 16, 16, 16, 1, 0.6f);
                }
                int[] lava = block("lava_still", 0xffe06010);
                // Above the lava pool the glow blends in from alpha 0 at y 136 to about 38 just
                // above the lava surface.
                tile(buf, lava, 176, GROUND - 24, 80, 24, 1, 1.0f);
                // lava glow bleeding into the air
                for (int y = GROUND - 60; y < GROUND - 24; y++)
                    for (int x = 160; x < W; x++)
                        put(buf, x, y, ((int) (40 * (1 - (GROUND - 24 - y) / 36.0))) << 24 | 0xff6010);
                tile(buf, block("torch", 0xfff0c040), 40, GROUND - 60, 16, 16, 1, 1.0f);
                tile(buf, block("stone", 0xff7a7a7a), 0, GROUND, W, groundDepth, 2, 0.75f);
            }
            case 4 -> { // THE END
                sky(buf, 0xff0a0610, 0xff1a1028, GROUND);
                stars(buf, 90, 150, 11);
                int[] obs = block("obsidian", 0xff140a20), es = block("end_stone", 0xffe0e0a0);
                // obsidian pillars with glowing tips
                int[][] pillars = {{16, 140}, {70, 100}, {180, 150}, {226, 110}};
                // Each entry is an x and a height; the pillar stands on the floor and a 12 by 8
                // glowing cap sits just above it.
                for (int[] p : pillars) {
                    tile(buf, obs, p[0], GROUND - p[1], 24, p[1], 1, 0.6f);
                    for (int y = GROUND - p[1] - 8; y < GROUND - p[1]; y++)
                        for (int x = p[0] + 6; x < p[0] + 18; x++) put(buf, x, y, 0xffe070ff);
                }
                tile(buf, block("end_stone_bricks", 0xffd8d8a0), 100, GROUND - 16, 56, 16, 1, 0.7f);
                tile(buf, es, 0, GROUND, W, groundDepth, 2, 0.9f);
            }
            case 5 -> { // NETHER FORTRESS
                sky(buf, 0xff3a0808, 0xff8a2a10, GROUND);
                int[] nb = block("nether_bricks", 0xff3a1c22);
                // netherrack hills + fortress walls
                hills(buf, 0xff4a1414, 120, 40, 0.025, 5);
                tile(buf, nb, 0, 90, W, 16, 1, 0.55f);
                // Fortress columns every 64 px hang from the wall band down to the floor line.
                for (int x = 8; x < W; x += 64) tile(buf, nb, x, 106, 16, 90, 1, 0.5f);
                tile(buf, block("chiseled_nether_bricks", 0xff3a1c22), 0, GROUND - 16, W, 16, 1, 0.8f);
                tile(buf, block("lava_still", 0xffe06010), 0, GROUND - 30, W, 14, 1, 0.9f);
                tile(buf, nb, 0, GROUND, W, groundDepth, 2, 0.85f);
            }
            case 6 -> { // WITCH'S SWAMP
                sky(buf, 0xff3a4a3a, 0xff7a8a6a, GROUND);
                int[] log = block("oak_log", 0xff6a5030);
                int[] leaves = tinted(block("oak_leaves", 0xff808080), 0xff6a7020);
                // a tree with hanging vines
                tree(buf, 24, 54, log, leaves, 0.6f);
                int[] vine = tinted(block("vine", 0xff808080), 0xff6a7020);
                tile(buf, vine, 8, GROUND - 76, 16, 48, 1, 0.7f);
                // witch hut on stilts, right
                int[] spruce = block("spruce_planks", 0xff6a4a2a);
                tile(buf, block("spruce_log", 0xff4a3420), 168, GROUND - 40, 8, 40, 1, 0.7f);
                tile(buf, block("spruce_log", 0xff4a3420), 216, GROUND - 40, 8, 40, 1, 0.7f);
                tile(buf, spruce, 160, GROUND - 88, 72, 48, 1, 0.75f);
                tile(buf, block("glass", 0xffc0e0f0), 188, GROUND - 72, 16, 16, 1, 0.6f);
                // murky water strip
                tile(buf, tinted(block("water_still", 0xff808080), 0xff617b64), 0, GROUND - 6, W, 6, 1, 0.9f);
                tile(buf, tinted(block("lily_pad", 0xff808080), 0xff208030), 90, GROUND - 8, 16, 4, 1, 0.9f);
                tile(buf, block("mud", 0xff3a3028), 0, GROUND, W, groundDepth, 2, 0.85f);
            }
            default -> { // BASTION REMNANT
                sky(buf, 0xff1a0a08, 0xff4a1a10, GROUND);
                int[] bs = block("blackstone", 0xff2a262c), pbb = block("polished_blackstone_bricks", 0xff34303a),
                        gold = block("gold_block", 0xfff2c832), gild = block("gilded_blackstone", 0xff3a3028),
                        basalt = block("basalt_side", 0xff4a4a50);
                tile(buf, pbb, 0, 40, W, GROUND - 40, 1, 0.45f);
                for (int x = 0; x < W; x += 48) tile(buf, basalt, x, 40, 16, GROUND - 40, 1, 0.55f);
                tile(buf, gild, 64, GROUND - 48, 32, 16, 1, 0.8f);
                tile(buf, gold, 160, GROUND - 32, 32, 32, 1, 0.8f); // hoard
                tile(buf, gold, 168, GROUND - 48, 16, 16, 1, 0.8f);
                // The lava band sits near the top of the screen, rows 20 to 39, above the brick
                // wall that starts at row 40.
                tile(buf, block("lava_still", 0xffe06010), 0, GROUND - 176, W, 20, 1, 0.8f);
                tile(buf, bs, 0, GROUND, W, groundDepth, 2, 0.8f);
            }
        }
        // floor edge line
        for (int x = 0; x < W; x++) put(buf, x, GROUND, 0x60ffffff);
        // Alpha is forced opaque on copy, so pixels a case never painted come out black rather
        // than transparent.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                stageBmp.set(x, y, buf[y * W + x] | 0xff000000);
    }

    // =====================================================================
    // Rendering — fighters (hierarchical rigs with animation poses)
    // =====================================================================

    /** Blit a rectangle of the fighter's texture at model coordinates. */
    private void part(ArcadeCanvas c, int ti, float x, float y, int u, int v, int w, int h) {
        // u, v, w and h are in texture pixels; x and y are in the current, scaled and rotated
        // model space.
        Type t = TYPES[ti];
        c.blit(tex[ti], x, y, w, h, u, v, w, h, t.texW(), t.texH());
    }

    /** Pivot a part: rotate around (px,py) in model space, then blit. */
    private void limb(ArcadeCanvas c, int ti, float px, float py, float deg,
                      float x, float y, int u, int v, int w, int h) {
        // The pose angle is negated before rotating about the pivot, and push/pop keeps the
        // rotation local to this one part.
        c.push();
        c.rotate(-deg, px, py);
        part(c, ti, x, y, u, v, w, h);
        c.pop();
    }

    /** Per-frame pose from animation state — rotations in degrees. */
    private record Pose(float armF, float armB, float legF, float legB, float crouch,
                        float lean, float lift) {}

    /**
     * Turns the fighter's state into limb angles, a crouch flag, a body lean and a swell amount.
     * During attacks k goes from 0 to 1 over startup, stays 1 while active and falls back to 0
     * over recovery: a KICK at t 3 has k = 3/7, about 0.43, with the front leg at about 41
     * degrees.
     */
    private Pose pose(Fighter f) {
        float walk = (float) Math.sin(f.anim * 0.25) * 28f;
        float breathe = (float) Math.sin(f.anim * 0.08) * 4f;
        boolean zombie = f.t.rig() == R_HUMAN;
        // The zombie rig rests with its arms held forward at 82 degrees and swings them only
        // slightly while walking.
        float restArm = zombie ? 82f : 8f + breathe;
        switch (f.st) {
            case ST_WALK -> {
                return new Pose(restArm - (zombie ? walk * 0.2f : walk), restArm + (zombie ? walk * 0.2f : walk),
                        walk, -walk, 0, 4, 0);
            }
            case ST_CROUCH -> {
                return new Pose(zombie ? 70 : 30, zombie ? 70 : 20, 55, -40, 1, 14, 0);
            }
            case ST_AIR -> {
                return new Pose(120, 60, 40, -30, 0, 0, 0);
            }
            case ST_ATTACK -> {
                Move m = f.mv;
                // With no move the switch breaks out to the rest pose at the end.
                if (m == null) break;
                int t = f.mt;
                float k = t < m.startup() ? t / (float) Math.max(1, m.startup())
                        : t < m.startup() + m.active() ? 1f
                        : Math.max(0f, 1f - (t - m.startup() - m.active()) / (float) Math.max(1, m.recovery()));
                switch (m.pose()) {
                    case P_PUNCH -> {
                        return new Pose(restArm + (90 - restArm) * k, restArm - 10 * k, 10, -10, 0, 10 * k, 0);
                    }
                    case P_KICK -> {
                        return new Pose(40, 20, 95 * k, -15, 0, -10 * k, 0);
                    }
                    case P_LOWPUNCH -> {
                        return new Pose(30 + 50 * k, 20, 55, -40, 1, 14 + 8 * k, 0);
                    }
                    case P_SWEEP -> {
                        return new Pose(40, 30, 55 + 40 * k, -40, 1, 20, 0);
                    }
                    case P_AIRPUNCH -> {
                        return new Pose(60 + 50 * k, 60, 50, -20, 0, 6, 0);
                    }
                    case P_AIRKICK -> {
                        return new Pose(120, 80, 40 + 50 * k, -30, 0, -14 * k, 0);
                    }
                    case P_LUNGE -> {
                        return new Pose(90, 90, 30 * k, -40 * k, 0, 30 * k, 0);
                    }
                    case P_THROW -> {
                        // The throwing arm winds back during startup, then swings through 20 + 65
                        // * k degrees as the projectile leaves.
                        float a = t < m.startup() ? 40 + 130 * k : 20 + 65 * k;
                        return new Pose(a, 30, 15, -10, 0, t < m.startup() ? -8 : 8, 0);
                    }
                    case P_SWELL -> {
                        // lift is not an angle: drawFighter scales the creeper by 1 + lift,
                        // swelling it up to 30 percent before the blast.
                        return new Pose(0, 0, 0, 0, 0, 0, t < m.startup() ? k * 0.25f : 0.3f);
                    }
                    case P_UPPER -> {
                        return new Pose(t < m.startup() ? 40 : 175, 30, 20, -20, t < m.startup() ? 0.6f : 0, t < m.startup() ? 10 : -6, 0);
                    }
                    case P_CHARGE -> {
                        // leaning shoulder charge with running legs
                        return new Pose(100 + 40 * (1 - k), 70, walk * k, -walk * k, 0, 24 * k, 0);
                    }
                    case P_TELEPORT -> {
                        // arms thrown forward as it reappears
                        return new Pose(t >= 10 ? 95 : 20, t >= 10 ? 60 : 20, 10, -10, 0, t >= 10 ? 16 : 0, 0);
                    }
                    // Any unknown pose falls through to the rest pose at the end of the method.
                    default -> {
                    }
                }
            }
            case ST_BLOCK -> {
                return new Pose(150, 130, 10, -10, f.in.d ? 1 : 0, -8, 0);
            }
            case ST_HIT -> {
                return new Pose(-30, -40, -20, 20, 0, -18, 0);
            }
            case ST_DOWN, ST_KO -> {
                // Both arms lie along the body; the actual tipping over is a rotation in
                // drawFighter.
                return new Pose(170, 170, 0, 0, 0, 0, 0); // lying flat
            }
            case ST_WIN -> {
                // Arms pump between 150 and 180 degrees on the win screen.
                float pump = (float) Math.abs(Math.sin(f.anim * 0.12)) * 30f;
                return new Pose(150 + pump, 150 + pump, 0, 0, 0, 0, 0);
            }
            default -> {
            }
        }
        // Rest pose: a small breathing sway, with the back arm offset from the front one.
        return new Pose(restArm, restArm - (zombie ? 4 : 2 * breathe), 0, 0, 0, 0, 0);
    }

    /**
     * Draws the shadow, then moves to the feet, topples downed fighters, mirrors fighters facing
     * left and scales by type size. The tint priority is hit flash, then fuse flash, then potion
     * slow.
     */
    private void drawFighter(ArcadeCanvas c, Fighter f) {
        // the enderman vanishes for part of its teleport
        if (f.st == ST_ATTACK && f.mv != null && f.mv.special() == SP_STEP
                && f.mt >= 4 && f.mt < 10) {
            return; // phasing out
        }
        Pose p = pose(f);
        int ti = typeIndex(f.t);
        float k = f.t.scale();
        float swell = 1f + p.lift();
        double groundY = GROUND - f.h;

        // shadow on the ground
        c.rect((int) (f.x - f.bw() / 2 - 2), GROUND - 1, (int) f.bw() + 4, 3, 0x50000000);

        c.push();
        c.translate((float) f.x, (float) groundY);
        // KO topple: rotate the whole rig about the feet
        if (f.st == ST_DOWN || f.st == ST_KO) {
            // A KO topples fully over 12 ticks; a knocked-down fighter lies flat on the floor, is
            // tilted 0.6 while in the air, and rises during its last 14 stun ticks (7 ticks left
            // gives half a fall).
            float fall = f.st == ST_KO ? Math.min(1f, f.mt / 12f) : f.onGround() ? 1f : 0.6f;
            if (f.st == ST_DOWN && f.stun < 14) fall = f.stun / 14f;
            c.translate(0, -2);
            c.rotate(-90f * fall * f.facing, 0, 0);
        }
        // Mirroring comes before scaling, so every rig is drawn facing right in model space.
        if (f.facing < 0) c.scale(-1, 1);
        // The creeper's swell multiplies its scale: 2.0 * 1.3 = 2.6 at the end of the fuse.
        c.scale(k * swell, k * swell);

        // hit flash / fuse flash / slow tint
        boolean flashOn = f.flash > 0 && f.flash % 2 == 0;
        boolean fuseFlash = f.st == ST_ATTACK && f.mv != null
                && f.mv.special() == SP_FUSE && (f.mt / 3) % 2 == 0;
        boolean slowed = f.slow > 0;
        if (flashOn) c.tint(0xffff9090);
        else if (fuseFlash) c.tint(0xffffffff);
        else if (slowed) c.tint(0xffc8a0e0);
        RenderSystem.disableCull();

        switch (f.t.rig()) {
            case R_CREEPER -> drawCreeper(c, ti, p, f);
            case R_BLAZE -> drawBlaze(c, ti, p, f);
            default -> drawBiped(c, ti, p, f);
        }

        RenderSystem.enableCull();
        c.untint();
        if (fuseFlash) {
            // fuse flash overlay
            c.rect(-10, -30, 20, 30, 0x60ffffff);
        }
        c.pop();
    }

    /** The biped rig, used by every mob except the creeper and the blaze. */
    private void drawBiped(ArcadeCanvas c, int ti, Pose p, Fighter f) {
        // Part sizes are in texture pixels and each int pair is the top-left texel of that part's
        // front face in the mob's texture; every rig case sets all of them.
        int rig = f.t.rig();
        // parts: size and the texture box for limbs/body/head per rig
        int legW = 4, legH = 12, bodyW = 8, bodyH = 12, armW = 4, armH = 12, headW = 8, headH = 8;
        int waist = 0, gap = 0;
        int[] legL, legR, body, armL, armR, head;
        switch (rig) {
            case R_SKELETON -> {
                legW = 2;
                legH = 12;
                bodyW = 8;
                bodyH = 12;
                armW = 2;
                armH = 12;
                headW = 8;
                headH = 8;
                gap = 1;
                legL = legR = new int[]{2, 18};
                body = new int[]{20, 20};
                armL = armR = new int[]{42, 18};
                head = new int[]{8, 8};
            }
            case R_ENDERMAN -> {
                legW = 2;
                legH = 30;
                bodyW = 8;
                bodyH = 12;
                armW = 2;
                armH = 30;
                headW = 8;
                headH = 8;
                gap = 1;
                legL = legR = armL = armR = new int[]{58, 2};
                body = new int[]{36, 20};
                head = new int[]{8, 8};
            }
            case R_GOLEM -> {
                legW = 6;
                legH = 16;
                bodyW = 18;
                bodyH = 12;
                armW = 4;
                armH = 30;
                headW = 8;
                headH = 10;
                waist = 5;
                gap = 1;
                legR = new int[]{42, 5};
                legL = new int[]{65, 5};
                body = new int[]{11, 51};
                armR = new int[]{66, 27};
                armL = new int[]{66, 64};
                head = new int[]{8, 8};
            }
            case R_WITCH -> {
                legW = 4;
                legH = 12;
                bodyW = 8;
                bodyH = 12;
                armW = 4;
                armH = 8;
                headW = 8;
                headH = 10;
                legL = legR = new int[]{4, 26};
                body = new int[]{22, 26};
                armL = armR = new int[]{48, 26};
                head = new int[]{8, 8};
            }
            case R_PIGLIN -> {
                legW = 4;
                legH = 12;
                bodyW = 8;
                bodyH = 12;
                armW = 4;
                armH = 12;
                headW = 10;
                headH = 8;
                legR = new int[]{4, 20};
                legL = new int[]{20, 52};
                body = new int[]{20, 20};
                armR = new int[]{44, 20};
                armL = new int[]{36, 52};
                head = new int[]{8, 8};
            }
            default -> {
                legW = 4; // zombie
                legH = 12;
                bodyW = 8;
                bodyH = 12;
                armW = 4;
                armH = 12;
                headW = 8;
                headH = 8;
                legR = new int[]{4, 20};
                legL = new int[]{20, 52};
                body = new int[]{20, 20};
                armR = new int[]{44, 20};
                armL = new int[]{36, 52};
                head = new int[]{8, 8};
            }
        }
        // A full crouch drops the hips by 45 percent of the leg length, 5.4 px for 12 px legs.
        float crouchDrop = p.crouch() * legH * 0.45f;
        // legs
        float hipY = -legH + crouchDrop;
        float lx = gap + legW / 2f;
        // The back leg pivots at the top of the hip, on the far side of the body.
        limb(c, ti, -lx, hipY, p.legB(), -lx - legW / 2f, hipY, legL[0], legL[1], legW, legH);
        if (rig == R_PIGLIN || rig == R_HUMAN) {
            // outer layer of the back leg
            limb(c, ti, -lx, hipY, p.legB(), -lx - legW / 2f, hipY, legL[0] - 16, legL[1], legW, legH);
        }
        // back arm + body + front arm (z-order), body leaned
        c.push();
        // The body lean rotates about the hip, so the torso, back arm and head tilt together while
        // the legs stay put.
        c.rotate(-p.lean(), 0, hipY);
        float bodyTop = hipY - waist - bodyH;
        float shoulder = bodyTop;
        float ax = bodyW / 2f + armW / 2f;
        limb(c, ti, -ax, shoulder + armW / 2f, p.armB(), -ax - armW / 2f, shoulder,
                armL[0], armL[1], armW, armH);
        // The golem has a separate waist piece between hips and torso, waist texels tall.
        if (rig == R_GOLEM) part(c, ti, -4.5f, hipY - waist, 6, 76, 9, waist); // waist
        part(c, ti, -bodyW / 2f, bodyTop, body[0], body[1], bodyW, bodyH);
        if (rig == R_PIGLIN || rig == R_HUMAN) {
            part(c, ti, -bodyW / 2f, bodyTop, body[0], body[1] + 16, bodyW, bodyH); // overlay
        }
        if (rig == R_WITCH) part(c, ti, -4f, bodyTop, 6, 44, 8, 20); // robe
        // head + decorations above it
        float headTop = bodyTop - headH;
        part(c, ti, -headW / 2f, headTop, head[0], head[1], headW, headH);
        // head overlay layer (hat) where the texture has one
        if (rig == R_HUMAN || (rig == R_SKELETON && f.t.texH() == 64)) {
            part(c, ti, -4.5f, headTop - 0.5f, 40, 8, 8, 8);
        }
        // The eye overlay lines up with the head and uses its own 64 by 32 texture.
        if (rig == R_ENDERMAN) c.blit(ENDER_EYES, -4f, headTop, 8f, 8f, 8, 8, 8, 8, 64, 32);
        if (rig == R_GOLEM || rig == R_WITCH) part(c, ti, -1f, headTop + 6, 26, 2, 2, 4); // nose
        if (rig == R_WITCH) {
            // hat: brim + cone
            part(c, ti, -5f, headTop - 1, 10, 74, 10, 2);
            part(c, ti, -3.5f, headTop - 5, 7, 83, 7, 4);
            part(c, ti, -2f, headTop - 9, 4, 91, 4, 4);
            part(c, ti, -0.5f, headTop - 11, 1, 96, 1, 2);
        }
        c.pop(); // lean
        // front leg + arm (drawn over the body)
        limb(c, ti, lx, hipY, p.legF(), lx - legW / 2f, hipY, legR[0], legR[1], legW, legH);
        if (rig == R_PIGLIN || rig == R_HUMAN) {
            limb(c, ti, lx, hipY, p.legF(), lx - legW / 2f, hipY, legR[0], legR[1] + 16, legW, legH);
        }
        // The lean is applied again for the front arm, with a nested rotation about the shoulder
        // for the arm swing.
        c.push();
        c.rotate(-p.lean(), 0, hipY);
        c.push();
        c.rotate(-p.armF(), ax, shoulder + armW / 2f);
        part(c, ti, ax - armW / 2f, shoulder, armR[0], armR[1], armW, armH);
        if (rig == R_PIGLIN || rig == R_HUMAN) {
            part(c, ti, ax - armW / 2f, shoulder, armR[0], armR[1] + 16, armW, armH);
        }
        // The held item is drawn inside the arm's rotation, so it follows the swing.
        if (rig == R_SKELETON) c.blit(BOW, ax - 6, shoulder + armH - 6, 12f, 12f, 0, 0, 16, 16, 16, 16);
        if (rig == R_PIGLIN) c.blit(AXE, ax - 4, shoulder + armH - 10, 12f, 12f, 0, 0, 16, 16, 16, 16);
        c.pop();
        c.pop(); // lean
    }

    /** The creeper: box body, stubby legs. */
    private void drawCreeper(ArcadeCanvas c, int ti, Pose p, Fighter f) {
        // All four legs use the 4 by 6 texels at (4, 20); the back pair is darkened and the front
        // pair adds the pose's kick angle.
        float walk = f.st == ST_WALK ? (float) Math.sin(f.anim * 0.3) * 20f : 0;
        float kick = p.legF();
        // stubby back legs, darkened
        c.tint(0xffb0b0b0);
        limb(c, ti, -2, -6, -walk, -4, -6, 4, 20, 4, 6);
        limb(c, ti, 2, -6, walk, 0, -6, 4, 20, 4, 6);
        c.untint();
        // Untinting the back legs clears the tint drawFighter set, so only the hit flash is
        // restored for the body and head.
        if (f.flash > 0 && f.flash % 2 == 0) c.tint(0xffff9090);
        c.push();
        float lean = p.lean() + (f.st == ST_ATTACK && f.mv != null && f.mv.pose() == P_PUNCH ? 20 : 0);
        c.rotate(-lean, 0, -6);
        part(c, ti, -4, -18, 20, 20, 8, 12); // body
        part(c, ti, -4, -26, 8, 8, 8, 8); // head
        c.pop();
        // front legs over the body
        limb(c, ti, -2, -6, walk - kick * 0.2f, -4, -6, 4, 20, 4, 6);
        limb(c, ti, 2, -6, -walk + kick, 0, -6, 4, 20, 4, 6);
    }

    /** The blaze: head + 4 spinning rods (drawn in two depth passes). */
    private void drawBlaze(ArcadeCanvas c, int ti, Pose p, Fighter f) {
        // Four rods orbit the head at radius 7 and turn 0.06 radians per tick while the whole
        // blaze bobs by 2 px. Pass 0 draws the rods behind (sine not above 0, greyed) and the
        // head; pass 1 draws the rods in front.
        float hover = 8 + (float) Math.sin(f.anim * 0.1) * 2;
        float spin = f.anim * 0.06f;
        // an attack is a rod poking out of the swirl
        boolean poke = f.st == ST_ATTACK && f.mv != null;
        // While attacking, rod 0 pokes out up to 10 px over the first 4 ticks of the move.
        float jab = poke ? Math.min(1f, f.mt / 4f) * 10f : 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 4; i++) {
                double a = spin + i * Math.PI / 2;
                boolean front = Math.sin(a) > 0;
                if (front != (pass == 1)) continue;
                float rx = (float) Math.cos(a) * 7 + (i == 0 ? jab : 0);
                float ry = -hover - 10 + (i % 2) * 4;
                if (!front) c.tint(0xffa0a0a0);
                part(c, ti, rx - 1, ry, 2, 18, 2, 8); // rod
                if (!front) c.untint();
            }
            if (pass == 0) {
                c.push();
                c.rotate(-p.lean(), 0, -hover - 12);
                part(c, ti, -4, -hover - 20, 8, 8, 8, 8); // head
                c.pop();
            }
        }
    }

    // =====================================================================
    // Rendering — screens
    // =====================================================================

    @Override
    public void render(ArcadeCanvas c, float partial) {
        // Intro, fight, round end and continue all share drawFight, which adds the phase-specific
        // overlays.
        switch (phase) {
            case PH_SELECT -> drawSelect(c);
            case PH_VS -> drawVs(c);
            case PH_ENDING -> drawEnding(c);
            default -> drawFight(c);
        }
    }

    /**
     * Layers in order: stage, fighters, projectiles, sparks, HUD, banner, versus tags, then the
     * round-end text or continue overlay.
     */
    private void drawFight(ArcadeCanvas c) {
        c.bitmap(stageBmp, 0, 0);
        // depth: an attacking P1 is drawn on top, otherwise P2
        Fighter back = p1.st == ST_ATTACK ? p2 : p1;
        Fighter front = back == p1 ? p2 : p1;
        drawFighter(c, back);
        drawFighter(c, front);
        // projectiles
        for (Proj p : projs) {
            float y = (float) (GROUND - p.h);
            switch (p.kind) {
                // A negative width mirrors the arrow when it flies left.
                case 0 -> c.blit(ARROW, (float) p.x - 8, y - 3, p.vx > 0 ? 16f : -16f, 5f, 0, 0, 16, 5, 32, 32);
                case 1 -> {
                    c.push();
                    // Fireballs and potions spin with the frame counter, 12 and 10 degrees per
                    // frame.
                    c.rotate(anim * 12 % 360, (float) p.x, y);
                    c.blit(FIRE, (float) p.x - 7, y - 7, 14f, 14f, 0, 0, 16, 16, 16, 16);
                    c.pop();
                }
                default -> {
                    c.push();
                    c.rotate(anim * 10 % 360, (float) p.x, y);
                    c.blit(POTION, (float) p.x - 6, y - 6, 12f, 12f, 0, 0, 16, 16, 16, 16);
                    c.pop();
                }
            }
        }
        // particles
        c.batch(() -> {
            // Each spark is a 2 by 2 pixel square in its stored colour.
            for (Spark s : sparks) c.rect((int) s.x, (int) s.y, 2, 2, s.colour);
        });
        drawHud(c);
        if (!banner.isEmpty()) {
            // KO and PERFECT banners are red; ROUND, FIGHT and TIME are yellow.
            int col = banner.startsWith("K.O") || banner.startsWith("PERF") ? 0xffff4040 : 0xffffe070;
            c.textBig(banner, 128, 80, col, 3);
        }
        if (versus) {
            tag(c, p1, "P1", side == 0);
            tag(c, p2, "P2", side == 1);
        }
        // The round result appears 70 ticks into the pause; single-player names the CPU mob when
        // it wins, versus names the winning player.
        if (phase == PH_ROUND_END && phaseT > 70) {
            String who = versus
                    ? (p1.st == ST_WIN ? name1 : p2.st == ST_WIN ? name2 : "")
                    : (p1.st == ST_WIN ? "YOU WIN"
                       : p2.st == ST_WIN ? p2.t.name() + " WINS" : "DRAW");
            if (versus) who = who.isEmpty() ? "DRAW" : who + " WINS";
            c.textBig(who, 128, 112, 0xffffffff, 2);
        }
        if (phase == PH_CONTINUE) {
            c.rect(0, 0, W, H, 0xa0000000);
            c.textBig("CONTINUE?", 128, 70, 0xffffe070, 3);
            // The countdown goes 9 down to 0 over 600 ticks, one number every 60, and Math.max
            // keeps it at 0.
            c.textBig(String.valueOf(Math.max(0, 9 - phaseT / 60)), 128, 110, 0xffffffff, 4);
            c.textCentered("ENTER: FIGHT ON (" + continues + " LEFT)", 128, 160, 0xffffffff);
        }
    }

    /**
     * Health bars drain toward the middle: P1's fill is anchored at its right end, so at 500 HP
     * its 52 px bar starts at x 60. Names sit under each bar, the timer between them, and the
     * footer shows either player names or the score and ladder position.
     */
    private void drawHud(ArcadeCanvas c) {
        c.batch(() -> {
            for (int side = 0; side < 2; side++) {
                Fighter f = side == 0 ? p1 : p2;
                int x0 = side == 0 ? 8 : 144;
                c.rect(x0 - 1, 9, 106, 10, 0xff000000);
                c.rect(x0, 10, 104, 8, 0xff8a1010);
                int w = (int) (104 * f.hp / (double) MAX_HP);
                // A bar turns from yellow to orange at 300 HP and below.
                int col = f.hp > 300 ? 0xfff2d850 : 0xffff6030;
                if (side == 0) {
                    c.rect(x0 + 104 - w, 10, w, 8, col);
                } else {
                    c.rect(x0, 10, w, 8, col);
                }
                c.rect(x0, 10, 104, 1, 0x60ffffff);
                // name under the bar
                String name = f.t.name();
                if (side == 0) c.textShadow(name, x0, 21, 0xffffffff);
                else c.textShadow(name, x0 + 104 - c.textWidth(name), 21, 0xffffffff);
            }
            // round timer
            String time = String.valueOf((timer + 59) / 60);
            // The timer rounds up: 61 ticks left shows 2, and below 600 ticks (10 seconds) it
            // turns red.
            c.rect(116, 6, 24, 18, 0xc0000000);
            c.textCentered(time, 128, 11, timer < 600 ? 0xffff6040 : 0xffffe070);
            if (versus) {
                c.text("P1 " + name1, 8, 214, this.side == 0 ? 0xffffe070 : 0xffffffff);
                c.textRight(name2 + " P2", W - 8, 214,
                        this.side == 1 ? 0xffffe070 : 0xffffffff);
            } else {
                c.text("SCORE " + score, 8, 214, 0xffffffff);
                // Before a ladder exists the footer falls back to a total of 7 fights.
                c.textRight("FIGHT " + (opponentIndex + 1) + "/"
                        + (ladder == null ? 7 : ladder.length), W - 8, 214, 0xffffffff);
            }
        });
        // round-win gems
        for (int i = 0; i < p1.wins; i++) c.blit(EMERALD, 104 - i * 10, 21f, 9f, 9f, 0, 0, 16, 16, 16, 16);
        // Round-win emeralds step outward from the centre, P1's leftward from x 104 and P2's
        // rightward from x 143.
        for (int i = 0; i < p2.wins; i++) c.blit(EMERALD, 143 + i * 10, 21f, 9f, 9f, 0, 0, 16, 16, 16, 16);
    }

    /** A fighter's head, cropped from its texture and fitted into a square. */
    private void drawPortrait(ArcadeCanvas c, int ti, int x, int y, int size) {
        // Crops the head's front face and fits it into the square keeping its shape: a piglin face
        // is 10 by 8, so at size 32 it is drawn 32 by 25 and moved down 3 px to centre it.
        Type t = TYPES[ti];
        // the head's front face starts at (8,8) in every texture
        int u = 8, v = 8, w = 8, h = 8;
        if (t.rig() == R_PIGLIN) {
            w = 10;
        } else if (t.rig() == R_GOLEM || t.rig() == R_WITCH) {
            h = 10;
        }
        int dw = size * w / Math.max(w, h), dh = size * h / Math.max(w, h);
        int dx = x + (size - dw) / 2, dy = y + (size - dh) / 2;
        c.blit(tex[ti], dx, dy, dw, dh, u, v, w, h, t.texW(), t.texH());
        // The enderman gets its eye layer and the zombie its head overlay, so portraits match the
        // rigs.
        if (t.rig() == R_ENDERMAN) c.blit(ENDER_EYES, dx, dy, dw, dh, 8, 8, 8, 8, 64, 32);
        else if (t.rig() == R_HUMAN) c.blit(tex[ti], dx, dy, dw, dh, 40, 8, 8, 8, t.texW(), t.texH());
    }

    private void drawSelect(ArcadeCanvas c) {
        if (versus) {
            drawVsSelect(c);
            return;
        }
        // scrolling striped backdrop
        c.batch(() -> {
            for (int y = 0; y < H; y += 8) {
                // Stripes alternate every 8 rows and shift by one every 6 animation ticks.
                c.rect(0, y, W, 8, (y / 8 + (int) (anim / 6)) % 2 == 0 ? 0xff140a24 : 0xff1c1030);
            }
        });
        c.textBig("MOB BRAWLERS II", 128, 8, 0xfff2d850, 2);
        c.textCentered("CHOOSE YOUR FIGHTER", 128, 30, 0xffffffff);
        for (int i = 0; i < TYPES.length; i++) {
            int col = i % 4, row = i / 4;
            int x = 22 + col * 56, y = 46 + row * 56;
            boolean sel = i == cursor;
            // The selected frame flickers between two colours every 8 ticks.
            c.rect(x - 2, y - 2, 48, 48, sel ? (anim / 8 % 2 == 0 ? 0xffffe070 : 0xffff8a30) : 0xff3a2a50);
            c.rect(x, y, 44, 44, 0xff0a0614);
            drawPortrait(c, i, x + 6, y + 6, 32);
        }
        // detail panel for the selection
        Type t = TYPES[cursor];
        c.rect(8, 160, W - 16, 58, 0xc0000000);
        c.frame(8, 160, W - 16, 58, t.colour());
        c.textShadow(t.name(), 14, 164, t.colour());
        c.text("HOME: " + STAGE_NAMES[t.stage()], 120, 164, 0xffb0b0c0);
        c.text("SPECIAL: " + t.special().name(), 14, 178, 0xffffe070);
        c.text(t.motionText(), 14, 190, 0xffffffff);
        // Stats are scaled to the bar's 0..1: speed over 1.6 and power over 1.3 fill fully for the
        // enderman and the golem; the DEF bar is 1.6 - defense, because a lower multiplier means
        // less damage taken, so the golem's 0.8 shows as 0.8.
        bar(c, "SPD", 14, 204, t.speed() / 1.6);
        bar(c, "POW", 92, 204, t.power() / 1.3);
        bar(c, "DEF", 170, 204, 1.6 - t.defense());
    }

    private void bar(ArcadeCanvas c, String label, int x, int y, double v) {
        c.text(label, x, y, 0xffb0b0c0);
        c.rect(x + 22, y + 1, 48, 6, 0xff2a2030);
        // A bar never shows less than 10 percent, so even the weakest stat stays visible.
        c.rect(x + 22, y + 1, (int) (48 * Math.max(0.1, Math.min(1.0, v))), 6, 0xff58d068);
    }

    /**
     * The single-player card uses the opponent's home stage and ranks the CPU by ladder step:
     * fights 1 and 2 are ROOKIE, 3 and 4 BRAWLER, 5 and 6 CHAMPION, then LEGEND.
     */
    private void drawVs(ArcadeCanvas c) {
        if (versus) {
            drawVsVersus(c);
            return;
        }
        c.bitmap(stageBmp, 0, 0);
        c.rect(0, 0, W, H, 0xa0000000);
        // portraits + VS
        int ti1 = typeIndex(p1.t), ti2 = typeIndex(p2.t);
        drawPortrait(c, ti1, 24, 60, 72);
        drawPortrait(c, ti2, 160, 60, 72);
        c.textBig("VS", 128, 84, 0xffff4040, 3);
        c.textShadow(p1.t.name(), 24, 140, 0xffffffff);
        c.textShadow(p2.t.name(), W - 24 - c.textWidth(p2.t.name()), 140, 0xffffffff);
        c.textCentered("FIGHT " + (opponentIndex + 1) + " - " + STAGE_NAMES[p2.t.stage()],
                128, 170, 0xffffe070);
        String diff = opponentIndex < 2 ? "ROOKIE" : opponentIndex < 4 ? "BRAWLER"
                : opponentIndex < 6 ? "CHAMPION" : "LEGEND";
        c.textCentered("CPU: " + diff, 128, 184, 0xffb0b0c0);
    }

    /**
     * The champion screen is shown only for a completed ladder; versus results go to drawVsEnding.
     */
    private void drawEnding(ArcadeCanvas c) {
        if (versus) {
            drawVsEnding(c);
            return;
        }
        c.bitmap(stageBmp, 0, 0);
        c.rect(0, 0, W, H, 0x80000000);
        c.textBig("CHAMPION!", 128, 40, 0xfff2d850, 3);
        drawPortrait(c, typeIndex(p1.t), 92, 80, 72);
        c.textCentered(p1.t.name() + " RULES THE OVERWORLD", 128, 164, 0xffffffff);
        c.textCentered("SCORE " + score, 128, 180, 0xffffe070);
    }

    /**
     * Draws a scripted exhibition without running tick(), sharing p1, p2, anim and the stage
     * bitmap with the game. Fighters are rebuilt only when the pair changes or no stage is
     * painted; after that every pose is set from the frame number.
     */
    @Override
    public void renderAttract(ArcadeCanvas c, long frame) {
        // a cycling exhibition bout on the attract screen
        anim = frame;
        // The pair changes every 360 frames across all eight mobs, and the opponent is three
        // places further: pair 6 faces index 1.
        int pair = (int) (frame / 360 % TYPES.length);
        if (p1 == null || p1.t != TYPES[pair] || paintedStage < 0) {
            p1 = new Fighter(TYPES[pair], false);
            p2 = new Fighter(TYPES[(pair + 3) % TYPES.length], true);
            paintStage(p2.t.stage());
        }
        p1.x = 96;
        p2.x = 160;
        p1.facing = 1;
        p2.facing = -1;
        p1.anim = p2.anim = (int) frame;
        // A 90-frame loop: P1 kicks for frames 0..19, P2 blocks during 6..19 and jabs during
        // 45..64; P2's mt is only read while it is attacking, so the negative values outside that
        // window are never seen.
        int beat = (int) (frame % 90);
        p1.st = beat < 20 ? ST_ATTACK : ST_IDLE;
        p1.mv = KICK;
        p1.mt = beat;
        p2.st = beat >= 45 && beat < 65 ? ST_ATTACK : beat >= 6 && beat < 20 ? ST_BLOCK : ST_IDLE;
        p2.mv = JAB;
        p2.mt = beat - 45;
        c.bitmap(stageBmp, 0, 0);
        drawFighter(c, p1);
        drawFighter(c, p2);
        c.textBig("MOB BRAWLERS II", 128, 24, 0xfff2d850, 2);
    }

    // =====================================================================
    // Multiplayer — shared-state mirror (host simulates both fighters)
    // =====================================================================

    /** The stage to paint (the CPU ladder uses the opponent's home). */
    private int stageNow() {
        // In single-player the stage is the opponent's home, so p2 must already exist.
        return versus ? vsStage : p2.t.stage();
    }

    /**
     * Mirrors readPlayer with the second player's buttons, used only in versus on the host.
     */
    private void readPlayer2(ArcadeContext ctx) {
        Input in = p2.in;
        in.l = ctx.p2Held(ArcadeContext.Btn.LEFT);
        in.r = ctx.p2Held(ArcadeContext.Btn.RIGHT);
        in.u = ctx.p2Held(ArcadeContext.Btn.UP);
        in.d = ctx.p2Held(ArcadeContext.Btn.DOWN);
        in.block = ctx.p2Held(ArcadeContext.Btn.C);
        in.light = ctx.p2Pressed(ArcadeContext.Btn.A);
        in.heavy = ctx.p2Pressed(ArcadeContext.Btn.B);
    }

    /** Grid navigation for the select screen (4 columns, 2 rows). */
    private static int moveCursor(int cursor, boolean l, boolean r, boolean ud) {
        // Same grid rules as selectTick: horizontal moves wrap within a row and up or down swaps
        // between the two rows.
        int col = cursor % 4, row = cursor / 4;
        if (l) col = (col + 3) % 4;
        if (r) col = (col + 1) % 4;
        if (ud) row = 1 - row;
        return row * 4 + col;
    }

    // ---- Versus hooks ------------------------------------------------------

    /** Both players pick simultaneously on the shared grid. */
    private void vsSelectTick(ArcadeContext ctx) {
        // Each player's cursor moves only until that player locks in; the match starts once both
        // are ready and at least 20 ticks have passed. Both fighters are human, so neither runs
        // the CPU planner.
        if (!ready1) {
            int n = moveCursor(cursor, ctx.pressed(ArcadeContext.Btn.LEFT),
                    ctx.pressed(ArcadeContext.Btn.RIGHT),
                    ctx.pressed(ArcadeContext.Btn.UP) || ctx.pressed(ArcadeContext.Btn.DOWN));
            if (n != cursor) {
                cursor = n;
                ctx.sfx(Chiptune.Inst.HAT, -1, 0.5f);
            }
            if (phaseT > 10 && (ctx.pressed(ArcadeContext.Btn.START)
                    || ctx.pressed(ArcadeContext.Btn.A) || ctx.pressed(ArcadeContext.Btn.B))) {
                ready1 = true;
                ctx.sfx(Chiptune.Inst.BELL, 76, 0.7f);
            }
        }
        if (!ready2) {
            int n = moveCursor(cursor2, ctx.p2Pressed(ArcadeContext.Btn.LEFT),
                    ctx.p2Pressed(ArcadeContext.Btn.RIGHT),
                    ctx.p2Pressed(ArcadeContext.Btn.UP)
                            || ctx.p2Pressed(ArcadeContext.Btn.DOWN));
            if (n != cursor2) {
                cursor2 = n;
                ctx.sfx(Chiptune.Inst.HAT, -1, 0.5f);
            }
            if (phaseT > 10 && (ctx.p2Pressed(ArcadeContext.Btn.START)
                    || ctx.p2Pressed(ArcadeContext.Btn.A)
                    || ctx.p2Pressed(ArcadeContext.Btn.B))) {
                ready2 = true;
                ctx.sfx(Chiptune.Inst.BELL, 79, 0.7f);
            }
        }
        if (ready1 && ready2 && phaseT > 20) {
            p1 = new Fighter(TYPES[cursor], false);
            p2 = new Fighter(TYPES[cursor2], false);
            // The stage is a coin flip between the two players' home stages.
            vsStage = rnd.nextBoolean() ? p1.t.stage() : p2.t.stage();
            round = 1;
            phase = PH_VS;
            phaseT = 0;
            paintStage(vsStage);
            ctx.music().stop();
        }
    }

    /** Floating player tag above a fighter. */
    private void tag(ArcadeCanvas c, Fighter f, String text, boolean mine) {
        // A KO'd fighter loses its tag; the tag sits 12 px above the head and never higher than y
        // 32, so an enderman on the floor gets it at y 104.
        if (f == null || f.st == ST_KO) return;
        int y = (int) (GROUND - f.h - f.bh() - 12);
        c.textCentered(text, (int) f.x, Math.max(32, y), mine ? 0xffffe070 : 0xff8ad0ff);
    }

    /**
     * Draws both cursors; a cell chosen by both flickers between the two players' colours, and
     * each card shows READY! or a blinking prompt.
     */
    private void drawVsSelect(ArcadeCanvas c) {
        c.batch(() -> {
            for (int y = 0; y < H; y += 8) {
                c.rect(0, y, W, 8, (y / 8 + (int) (anim / 6)) % 2 == 0 ? 0xff140a24 : 0xff1c1030);
            }
        });
        c.textBig("MOB BRAWLERS II", 128, 8, 0xfff2d850, 2);
        c.textCentered("VERSUS - CHOOSE YOUR FIGHTERS", 128, 30, 0xffffffff);
        for (int i = 0; i < TYPES.length; i++) {
            int col = i % 4, row = i / 4;
            int x = 22 + col * 56, y = 46 + row * 56;
            boolean a = i == cursor, b = i == cursor2;
            int frameCol = a && b ? (anim / 8 % 2 == 0 ? 0xffffe070 : 0xff8ad0ff)
                    : a ? 0xffffe070 : b ? 0xff8ad0ff : 0xff3a2a50;
            c.rect(x - 2, y - 2, 48, 48, frameCol);
            c.rect(x, y, 44, 44, 0xff0a0614);
            drawPortrait(c, i, x + 6, y + 6, 32);
            if (a) c.text("P1", x, y, 0xffffe070);
            if (b) c.textRight("P2", x + 44, y + 36, 0xff8ad0ff);
        }
        // both detail cards
        c.rect(8, 160, W - 16, 58, 0xc0000000);
        c.frame(8, 160, W - 16, 58, 0xff5a4a7a);
        for (int s = 0; s < 2; s++) {
            Type t = TYPES[s == 0 ? cursor : cursor2];
            boolean ready = s == 0 ? ready1 : ready2;
            int x = s == 0 ? 14 : W / 2 + 4;
            int col = s == 0 ? 0xffffe070 : 0xff8ad0ff;
            // (YOU) marks the card of the local player's side.
            c.textShadow((s == 0 ? "P1 " : "P2 ") + (s == side ? "(YOU)" : ""), x, 164, col);
            c.textShadow(t.name(), x, 176, t.colour());
            c.text(s == 0 ? name1 : name2, x, 188, 0xffb0b0c0);
            if (ready) c.text("READY!", x, 202, 0xff5cff6a);
            else if (anim / 20 % 2 == 0) c.text("PICK: ENTER", x, 202, 0xffffffff);
        }
    }

    /**
     * Same layout as the single-player card, plus both player names, with the local one
     * highlighted.
     */
    private void drawVsVersus(ArcadeCanvas c) {
        c.bitmap(stageBmp, 0, 0);
        c.rect(0, 0, W, H, 0xa0000000);
        drawPortrait(c, typeIndex(p1.t), 24, 60, 72);
        drawPortrait(c, typeIndex(p2.t), 160, 60, 72);
        c.textBig("VS", 128, 84, 0xffff4040, 3);
        c.textShadow(p1.t.name(), 24, 140, 0xffffffff);
        c.textShadow(p2.t.name(), W - 24 - c.textWidth(p2.t.name()), 140, 0xffffffff);
        c.text(name1, 24, 152, side == 0 ? 0xffffe070 : 0xffb0b0c0);
        c.text(name2, W - 24 - c.textWidth(name2), 152,
                side == 1 ? 0xffffe070 : 0xffb0b0c0);
        c.textCentered("VERSUS - " + STAGE_NAMES[vsStage], 128, 170, 0xffffe070);
        c.textCentered("BEST OF THREE", 128, 184, 0xffb0b0c0);
    }

    /**
     * A draw shows both portraits side by side; otherwise the text is worded for the local side,
     * and the final round wins are shown below.
     */
    private void drawVsEnding(ArcadeCanvas c) {
        c.bitmap(stageBmp, 0, 0);
        c.rect(0, 0, W, H, 0x80000000);
        if (vsWinner < 0) {
            c.textBig("DRAW!", 128, 40, 0xfff2d850, 3);
            drawPortrait(c, typeIndex(p1.t), 48, 80, 64);
            drawPortrait(c, typeIndex(p2.t), 144, 80, 64);
            return;
        }
        Fighter f = vsWinner == 0 ? p1 : p2;
        c.textBig(vsWinner == side ? "YOU WIN!" : "YOU LOSE", 128, 40,
                vsWinner == side ? 0xff5cff6a : 0xffff5050, 3);
        drawPortrait(c, typeIndex(f.t), 92, 80, 72);
        c.textCentered((vsWinner == 0 ? name1 : name2) + "'S " + f.t.name() + " TAKES IT",
                128, 164, 0xffffffff);
        c.textCentered(p1.wins + " - " + p2.wins, 128, 180, 0xffffe070);
    }

    // ---- Versus lifecycle --------------------------------------------------

    private void versusSetup(ArcadeContext ctx, boolean host) {
        // Starts from the single-player reset (which also plays the select song), then switches to
        // versus. Names are uppercased with Locale.ROOT so letter case does not depend on the
        // system locale. The placeholder fighters give writeState, which writes both fighters in
        // every phase, something to send during select.
        start(ctx);
        versus = true;
        side = host ? 0 : 1;
        cursor = 0;
        cursor2 = 4;
        ready1 = ready2 = false;
        vsWinner = -1;
        guestPhase = -1;
        String me = ctx.myName().toUpperCase(Locale.ROOT);
        String them = ctx.opponentName().toUpperCase(Locale.ROOT);
        name1 = host ? me : them;
        name2 = host ? them : me;
        p1 = new Fighter(TYPES[cursor], false);
        p2 = new Fighter(TYPES[cursor2], false);
    }

    @Override
    public void startVersus(ArcadeContext ctx) {
        versusSetup(ctx, true);
    }

    @Override
    public void guestStart(ArcadeContext ctx) {
        versusSetup(ctx, false);
        // Setting the guest's last phase to PH_SELECT means the first select snapshot does not
        // restart the select song start() already played.
        guestPhase = 0;
    }

    @Override
    public int winner() {
        // -1 until a versus match ends, and also for a draw.
        return vsWinner;
    }

    // ---- Snapshot codec (host → guest) -------------------------------------

    private static final Move[] NORMALS = {JAB, KICK, LOW_JAB, SWEEP, AIR_JAB, AIR_KICK};

    /**
     * Codes 0..5 are the shared normals, 6 (NORMALS.length) is the fighter's own special, and -1
     * means no move; the special is found by identity against the fighter's type.
     */
    private static int moveCode(Fighter f) {
        if (f.mv == null) return -1;
        if (f.mv == f.t.special()) return NORMALS.length;
        for (int i = 0; i < NORMALS.length; i++) if (NORMALS[i] == f.mv) return i;
        return -1;
    }

    /**
     * Reverses moveCode; code 6 resolves through the fighter's type, which readFighter sets before
     * this call.
     */
    private static Move moveOf(Fighter f, int code) {
        return code < 0 ? null : code >= NORMALS.length ? f.t.special() : NORMALS[code];
    }

    /**
     * The field order must match readFighter exactly. Doubles are narrowed to float, and hp, stun,
     * slow, invuln and mt go as 16-bit shorts. Inputs, the motion history, the CPU planner and
     * airMoveUsed are not sent.
     */
    private void writeFighter(DataOutputStream out, Fighter f) throws IOException {
        out.writeByte(typeIndex(f.t));
        out.writeFloat((float) f.x);
        out.writeFloat((float) f.h);
        out.writeFloat((float) f.vx);
        out.writeFloat((float) f.vy);
        // Facing is -1 or +1; writeByte keeps the low 8 bits and readByte reads -1 back as -1.
        out.writeByte(f.facing);
        out.writeShort(f.hp);
        out.writeByte(f.st);
        out.writeShort(f.mt);
        out.writeShort(f.stun);
        out.writeByte(f.wins);
        out.writeShort(f.slow);
        out.writeByte(f.flash);
        out.writeInt(f.anim);
        out.writeShort(f.invuln);
        out.writeByte(moveCode(f));
        out.writeBoolean(f.hitDone);
        out.writeBoolean(f.crouch);
    }

    /**
     * floorMod keeps any incoming byte a valid type index. The existing fighter object is kept
     * when its type matches and replaced otherwise.
     */
    private Fighter readFighter(DataInputStream in, Fighter f) throws IOException {
        int ti = Math.floorMod(in.readByte(), TYPES.length);
        // reuse the fighter object when the mob hasn't changed
        if (f == null || f.t != TYPES[ti]) {
            f = new Fighter(TYPES[ti], false);
        }
        f.x = in.readFloat();
        f.h = in.readFloat();
        f.vx = in.readFloat();
        f.vy = in.readFloat();
        f.facing = in.readByte();
        f.hp = in.readShort();
        f.st = in.readByte();
        f.mt = in.readShort();
        f.stun = in.readShort();
        f.wins = in.readByte();
        f.slow = in.readShort();
        f.flash = in.readByte();
        f.anim = in.readInt();
        f.invuln = in.readShort();
        // The move code is read after the type is set, so code 6 maps to the right fighter's
        // special.
        f.mv = moveOf(f, in.readByte());
        f.hitDone = in.readBoolean();
        f.crouch = in.readBoolean();
        return f;
    }

    @Override
    public void writeState(DataOutputStream out) throws IOException {
        // The field order must match readState exactly; anim is truncated to int.
        out.writeByte(phase);
        out.writeInt(phaseT);
        out.writeByte(round);
        out.writeInt(timer);
        out.writeUTF(banner);
        out.writeByte(cursor);
        out.writeByte(cursor2);
        out.writeBoolean(ready1);
        out.writeBoolean(ready2);
        out.writeByte(vsStage);
        out.writeByte(vsWinner);
        out.writeInt((int) anim);
        writeFighter(out, p1);
        writeFighter(out, p2);
        // At most 16 projectiles are sent, so the count always fits in one byte.
        int np = Math.min(16, projs.size());
        out.writeByte(np);
        for (int i = 0; i < np; i++) {
            Proj p = projs.get(i);
            out.writeByte(p.owner == p1 ? 0 : 1);
            out.writeByte(p.kind);
            out.writeFloat((float) p.x);
            out.writeFloat((float) p.h);
            out.writeFloat((float) p.vx);
            out.writeFloat((float) p.vy);
            out.writeShort(p.life);
        }
        int ns = Math.min(64, sparks.size());
        out.writeByte(ns);
        // The loop starts at size - ns, so the newest sparks are sent, since spawnSparks appends
        // to the end.
        for (int i = sparks.size() - ns; i < sparks.size(); i++) {
            Spark s = sparks.get(i);
            out.writeFloat((float) s.x);
            out.writeFloat((float) s.y);
            out.writeFloat((float) s.vx);
            out.writeFloat((float) s.vy);
            // A spark lives at most 21 ticks, so its life fits in one byte.
            out.writeByte(s.life);
            out.writeInt(s.colour);
        }
    }

    @Override
    public void readState(ArcadeContext ctx, DataInputStream in) throws IOException {
        // Cursors and the stage index are wrapped with floorMod so any byte is a valid array
        // index; counts use readUnsignedByte to match the writer's 0..64 values.
        phase = in.readByte();
        phaseT = in.readInt();
        round = in.readByte();
        timer = in.readInt();
        banner = in.readUTF();
        cursor = Math.floorMod(in.readByte(), TYPES.length);
        cursor2 = Math.floorMod(in.readByte(), TYPES.length);
        ready1 = in.readBoolean();
        ready2 = in.readBoolean();
        vsStage = Math.floorMod(in.readByte(), STAGE_NAMES.length);
        vsWinner = in.readByte();
        anim = in.readInt();
        p1 = readFighter(in, p1);
        p2 = readFighter(in, p2);
        projs.clear();
        int np = in.readUnsignedByte();
        for (int i = 0; i < np; i++) {
            Proj p = new Proj();
            // Owner byte 0 is p1 and anything else p2. Damage is not sent, so guest projectiles
            // only move and draw.
            p.owner = in.readByte() == 0 ? p1 : p2;
            p.kind = in.readByte();
            p.x = in.readFloat();
            p.h = in.readFloat();
            p.vx = in.readFloat();
            p.vy = in.readFloat();
            p.life = in.readShort();
            projs.add(p);
        }
        sparks.clear();
        int ns = in.readUnsignedByte();
        for (int i = 0; i < ns; i++) {
            Spark s = new Spark();
            s.x = in.readFloat();
            s.y = in.readFloat();
            s.vx = in.readFloat();
            s.vy = in.readFloat();
            s.life = in.readByte();
            s.colour = in.readInt();
            sparks.add(s);
        }
        // Outside select the stage is painted from vsStage; paintStage returns at once when it is
        // already painted, so only the first snapshot of a match pays for it.
        if (phase != PH_SELECT) {
            paintStage(vsStage);
        }
        // music follows the phase
        if (phase != guestPhase) {
            switch (phase) {
                case PH_SELECT -> ctx.music().play(SELECT_SONG);
                case PH_INTRO -> {
                    ctx.music().play(STAGE_SONGS[vsStage]);
                    ctx.music().tempo(1.0f);
                }
                case PH_FIGHT -> {
                }
                case PH_ENDING -> ctx.music().play(WIN_JINGLE);
                default -> {
                    if (guestPhase == PH_FIGHT || guestPhase == PH_SELECT) ctx.music().stop();
                }
            }
            guestPhase = phase;
        }
    }

    /**
     * Dead reckoning between snapshots: fighters drift by vx without friction, fall with the
     * host's 0.38 gravity, and advance attack frames; potions keep arcing, the fight clock ticks
     * and sparks age as on the host. The next readState overwrites all of it.
     */
    @Override
    public void guestTick(ArcadeContext ctx) {
        // between snapshots: coast both fighters and projectiles along their velocities
        anim++;
        phaseT++;
        lowPerf = ctx.lowPerf();
        if (phase == PH_FIGHT || phase == PH_ROUND_END || phase == PH_INTRO) {
            for (Fighter f : new Fighter[]{p1, p2}) {
                f.anim++;
                if (f.st == ST_ATTACK) f.mt++;
                f.x = clampX(f.x + f.vx);
                if (f.h > 0 || f.vy > 0) {
                    f.h += f.vy;
                    f.vy -= 0.38;
                    if (f.h <= 0) {
                        f.h = 0;
                        f.vy = 0;
                    }
                }
            }
            for (Proj p : projs) {
                p.x += p.vx;
                p.h += p.vy;
                if (p.kind == 2) p.vy -= 0.28;
            }
            if (phase == PH_FIGHT && timer > 0) timer--;
        }
        Iterator<Spark> it = sparks.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            s.x += s.vx;
            s.y += s.vy;
            s.vy += 0.15;
            if (--s.life <= 0) it.remove();
        }
    }
}
