/*
 * Runs a complete arcade game as a single mode machine: tick advances the current mode (title
 * menu, controls page, house exploration, a timed transition, a delegated battle, a victory
 * screen) and render draws that same mode. In the house mode each tick reads the buttons to walk a
 * floor or a stairwell, channel a beam at drones, hold a repair on the single active leak, or open
 * dialogue. A corruption value rises until every leak is sealed and ends the run at 100. Dialogue
 * is a queue of speaker/text pairs; while it is non-empty the house simulation pauses. init must
 * run before render can draw anything. A win records score, best time and win count.
 */
package com.melmelix.client.arcade.games;

import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.ArcadeGame;
import com.melmelix.client.arcade.ArcadeScores;
import com.melmelix.client.arcade.Chiptune;
import com.melmelix.client.arcade.Sprites;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * VisionQuest - a side-on "fix the house" adventure. VISION walks a four-floor
 * house sealing eight data leaks in order while a corruption meter climbs;
 * half-way through a repair two drones burst out and have to be shot down with
 * the Mind Stone beam. Once every leak is sealed the attic stairs open onto
 * Ultron's room, a short scene, then the boss fight in {@link VisionQuestGameBattle}.
 * <p>
 * Title, controls, house, transition, battle and victory are modes of this one
 * {@link ArcadeGame}. The sprite sheet and the house are painted in
 * {@link VisionQuestGameArt}; music is written as chiptune score strings.
 */
public class VisionQuestGame implements ArcadeGame {

    /**
     * Key under which ArcadeScores records and reads the high score.
     */
    public static final String ID = "visionquest";

    // Canvas logical pixels.
    static final int W = 256, H = 224;

    // ===================== WORLD LAYOUT =====================
    // X units are the house's (512 wide); each floor has its own y baseline.
    static final int WW = 512, WH = 320;
    /**
     * Baseline y per floor index 0 to 3, 64 apart and falling as floors go up, since y grows
     * downward; a stair flight climbs exactly 64, which matches the stairT scale.
     */
    static final int[] FLOOR_Y = {296, 232, 168, 104};
    /**
     * Looked up through column 3 of ROOM_BOUNDS rather than by room index; in this table the two
     * happen to match.
     */
    static final String[] ROOM_NAMES =
            {"KITCHEN", "FOYER", "LIBRARY", "GALLERY", "TV ROOM", "WORKSHOP", "THEATRE", "LANDING", "ULTRON'S ROOM"};
    /** Rooms: floor, x from, x to, index into {@link #ROOM_NAMES}. */
    static final int[][] ROOM_BOUNDS = {
            {0, 16, 176, 0}, {0, 176, 336, 1}, {0, 336, 496, 2},
            {1, 16, 176, 3}, {1, 176, 336, 4}, {1, 336, 496, 5},
            {2, 16, 336, 6}, {2, 336, 496, 7},
            {3, 148, 364, 8}
    };
    /** Stairwells: floor it connects FROM, x of its base step, and direction up the flight (+1 right). */
    static final int[][] STAIRS = {{0, 200, 1}, {1, 400, 1}, {2, 420, -1}};
    // The eight data leaks, fixed in this order: world x and floor.
    private static final int[][] LEAKS = {
            {310, 0}, {90, 0}, {430, 0},
            {96, 1}, {300, 1}, {360, 1},
            {70, 2}, {300, 2}};
    // Where the guide arrow points once every leak is fixed.
    private static final int CORE_X = 190;

    // Roof line over the house: highest at the centre, lowest at the edges.
    static int roofY(int x) {
        // Linear peak: x = 256 gives 112 - 96 = 16, and x = 0 or 512 gives 112.
        return 112 - (int) (96.0 * (1.0 - Math.abs(x - 256) / 256.0));
    }

    // ===================== CHIPTUNE SCORE =====================
    private static final Chiptune.Song TITLE_SONG = new Chiptune.Song(132, 2)
            .track(Chiptune.Inst.HARP, 0.40f,
                    "F5:2 A5:2 C6:2 | Bb5:2 A5:2 G5:2 | E5:2 G5:2 Bb5:2 | A5:4 F5:2 | "
                    + "D5:2 F5:2 A5:2 | G5:2 F5:2 E5:2 | C5:2 E5:2 G5:2 | F5:6")
            .track(Chiptune.Inst.BASS, 0.50f,
                    "F3:2 C4:2 C4:2 | Bb2:2 F3:2 F3:2 | C3:2 G3:2 G3:2 | F3:2 C4:2 C4:2 | "
                    + "D3:2 A3:2 A3:2 | Bb2:2 F3:2 F3:2 | C3:2 G3:2 G3:2 | F3:2 C4:2 F3:2")
            .track(Chiptune.Inst.BELL, 0.20f, "R:18 C6:6 R:18 A5:6");

    /**
     * Started by newRun and re-requested after each repair; the attic sting replaces it.
     */
    private static final Chiptune.Song HOUSE_SONG = new Chiptune.Song(118, 2)
            .track(Chiptune.Inst.PLING, 0.32f,
                    "D5 R F5 A5 G5:2 F5 E5 | D5:2 A4:2 D5:4 | C5 R E5 G5 F5:2 E5 D5 | C5:2 G4:2 C5:4 | "
                    + "Bb4 D5 F5 Bb5 A5:2 G5:2 | A5 G5 F5 E5 D5:2 E5:2 | F5 E5 D5 C#5 D5:2 E5:2 | D5:6 R:2")
            .track(Chiptune.Inst.BASS, 0.50f,
                    "D3:2 A3:2 D3:2 A3:2 | D3:2 A3:2 D3:2 A3:2 | C3:2 G3:2 C3:2 G3:2 | C3:2 G3:2 C3:2 G3:2 | "
                    + "Bb2:2 F3:2 Bb2:2 F3:2 | F2:2 C3:2 F2:2 C3:2 | A2:2 E3:2 A2:2 C#3:2 | D3:2 A2:2 D3:4")
            .track(Chiptune.Inst.XYLOPHONE, 0.18f,
                    "R:4 A5 R:3 | R:4 F5 R:3 | R:4 G5 R:3 | R:4 E5 R:3 | R:4 D6 R:3 | R:4 C6 R:3 | R:4 A5 R:3 | R:8")
            .track(Chiptune.Inst.HAT, 0.25f, "K H S H K H S H");

    /** The boss fight score. */
    static final Chiptune.Song BATTLE_SONG = new Chiptune.Song(150, 4)
            .track(Chiptune.Inst.BIT, 0.32f,
                    "B4 B4 F#5 R E5 D5 R C#5 D5 E5 R F#5 E5:2 D5:2 | "
                    + "B4 B4 F#5 R G5 F#5 R E5 D5 C#5 R D5 B4:4 | "
                    + "G4 G4 D5 R F#5 E5 R D5 E5 F#5 R A5 G5:2 F#5:2 | "
                    + "A4 A4 E5 R C#5 E5 A5 G5 F#5 E5 D5 C#5 E5:4 | "
                    + "B5 R A5 B5 R F#5 R D5 E5 F#5 E5 D5 C#5:2 B4:2 | "
                    + "B5 R A5 B5 R F#5 R A5 G5 F#5 G5 A5 B5:4 | "
                    + "G5 F#5 E5 D5 E5 F#5 G5 A5 F#5:2 D5:2 E5:2 F#5:2 | "
                    + "A5 G5 F#5 E5 D5 C#5 B4 A4 B4:4 C#5:2 D5:2")
            .track(Chiptune.Inst.BASS, 0.55f,
                    "B1:2 B2:2 B1:2 B2:2 B1:2 B2:2 B1:2 B2:2 | B1:2 B2:2 B1:2 B2:2 B1:2 B2:2 B1:2 B2:2 | "
                    + "G1:2 G2:2 G1:2 G2:2 G1:2 G2:2 G1:2 G2:2 | A1:2 A2:2 A1:2 A2:2 A1:2 A2:2 A1:2 A2:2 | "
                    + "B1:2 B2:2 B1:2 B2:2 B1:2 B2:2 B1:2 B2:2 | B1:2 B2:2 B1:2 B2:2 B1:2 B2:2 B1:2 B2:2 | "
                    + "E2:2 E3:2 E2:2 E3:2 E2:2 E3:2 E2:2 E3:2 | F#1:2 F#2:2 F#1:2 F#2:2 F#1:2 F#2:2 A1:2 A2:2")
            .track(Chiptune.Inst.KICK, 0.35f,
                    "K R S R K K S R K R S R K S S S")
            .track(Chiptune.Inst.HAT, 0.14f,
                    "H H H H H H H H H H H H H H H H");

    /**
     * Marked once like the victory tune; it starts together with the attic dialogue.
     */
    private static final Chiptune.Song STING = new Chiptune.Song(120, 2)
            .track(Chiptune.Inst.BASS, 0.60f, "E2:2 F2:2 E2:2 F2:2 B1:8")
            .track(Chiptune.Inst.BIT, 0.40f, "R:8 B4:2 C5:6").once();

    /** The win tune, played once. */
    private static final Chiptune.Song VICTORY_SONG = new Chiptune.Song(150, 2)
            .track(Chiptune.Inst.BELL, 0.50f,
                    "C5 E5 G5 C6:2 B5 C6:4 R:2 G5 A5 B5 C6:6")
            .track(Chiptune.Inst.HARP, 0.45f,
                    "C3:2 G3:2 C4:2 G3:2 F3:2 G3:2 C3:6")
            .once();

    // ===================== STATE =====================
    private static final int M_TITLE = 0, M_CONTROLS = 1, M_HOUSE = 2, M_TRANSITION = 3, M_BATTLE = 4, M_VICTORY = 5;
    /**
     * Indexed by cursor; confirming index 2 falls through to the default branch and closes the
     * game.
     */
    private static final String[] MENU = {"START", "CONTROLS", "QUIT"};

    // A wandering housemate that can be talked to.
    private static final class Npc {
        String sprite;
        String name;
        String[] lines;
        int floor;
        int minX;
        int maxX;
        /**
         * Sprite direction, +1 right and -1 left; it picks the "_r" or "_l" sprite id.
         */
        int facing = 1;
        /**
         * Ticks left to idle before the NPC walks or picks a new target.
         */
        int wait;
        int frame;
        /**
         * Index of the last line spoken, -1 before the first talk, so the next talk can avoid
         * repeating it.
         */
        int last = -1;
        /**
         * Extra pixels the sprite and its talk badge are raised above the standard 24-pixel
         * height.
         */
        int tall;
        float x;
        /**
         * World x the NPC walks toward; once within 1 unit of it, a new target and wait are drawn.
         */
        float target;
        boolean moving;
    }

    // An Ultron drone released from a leak.
    private static final class Drone {
        float x;
        float y;
        /**
         * At 0.9 damage per beam tick, a drone held in the beam dies after 34 ticks.
         */
        float hp = 30.0F;
        /**
         * Which side of the player the drone hovers on, -1 left or +1 right.
         */
        int side;
        /**
         * Ticks until the next shot; reset to 100 to 159 after each shot.
         */
        int shootT;
        /**
         * Ticks left showing the hit sprite; set to 3 on each beam hit.
         */
        int flash;
    }

    // A drone's shot.
    private static final class Pellet {
        float x;
        float y;
        float vx;
        float vy;
        /**
         * Ticks before the shot expires; it starts at 200.
         */
        int life;
    }

    // A spark particle.
    private static final class Bit {
        float x;
        float y;
        float vx;
        float vy;
        /**
         * Ticks before removal; it falls by one every tick, even on ticks where the spark does not
         * move.
         */
        int life;
        int colour;
    }

    /**
     * Shared by update and render code alike; renderVictory also draws from it to spawn fireworks.
     */
    private final Random rnd = new Random();
    private final List<Npc> npcs = new ArrayList<>();
    private final List<Drone> drones = new ArrayList<>();
    private final List<Pellet> pellets = new ArrayList<>();
    private final List<Bit> bits = new ArrayList<>();
    /**
     * Only the head entry is on screen; talkTick removes it when the reader confirms.
     */
    private final List<String[]> talk = new ArrayList<>();   // [speaker, text]
    /**
     * Rebuilt every 4th tick by updateStatic; renderHouse copies the reference before its lambdas
     * read it.
     */
    private int[] staticPts = new int[0];                    // x,y,colour,size quads
    /**
     * Full-screen speckles in screen coordinates; the array is empty while corruption is at or
     * below 40.
     */
    private int[] screenStatic = new int[0];                 // x,y,colour triples

    private Sprites.Sheet sheet;
    private Sprites.Bitmap house;
    private ArcadeContext ctx;
    /**
     * Exists only in M_BATTLE; it is created at the end of the transition and dropped on a win or
     * on returning to the title.
     */
    private VisionQuestGameBattle battle;

    /**
     * modeT counts ticks since the last mode change; anim is never reset and drives every
     * animation phase.
     */
    private int mode = M_TITLE, modeT, cursor, anim;
    /**
     * Set only by lose; the mode is left as it was, so render keeps drawing it under the verdict.
     */
    private boolean over;
    private String lostReason;

    // --- house run ---
    private float px;
    /**
     * px is the player's world x; stair is an index into STAIRS, or -1 when standing on a floor;
     * iframes counts down ticks of invulnerability after a hit.
     */
    private int floor, stair = -1, facing = 1, walkT, hearts, iframes;
    /**
     * gemLevel runs from 3 while firing down to 0; gemT counts ticks since firing stopped.
     */
    private int gemLevel, gemT;
    private float stairT;                // 0 at the lower landing -> 1 at the upper
    /**
     * Both are recomputed each house tick; the renderer reads them for the walk cycle and the
     * beam.
     */
    private boolean moving, firing;
    /**
     * current is the index of the active leak and also the number sealed; openT counts how long
     * that leak has been open and widens its static cloud.
     */
    private int current, openT, leaksFixed, dronesKilled;
    /**
     * Repair fraction per leak, 0 to 1; it is kept when B is released, so a repair can resume.
     */
    private final float[] progress = new float[LEAKS.length];
    /**
     * Guards against spawning a second pair of drones when a half-done repair is resumed.
     */
    private final boolean[] spawned = new boolean[LEAKS.length];
    /**
     * Ranges from 0 to 100; reaching 100 loses the run.
     */
    private float corruption;
    private int typed, afterTalk;            // afterTalk: 1 = start the fight once the talk ends
    private String toast;
    /**
     * toastT and roomT are display countdowns in ticks; room is an index into ROOM_BOUNDS, or -1
     * between rooms.
     */
    private int toastT, roomT, room = -1;
    /**
     * atticTalked makes the attic scene play once; sealedShown makes the locked-stairs message
     * show at once the first time UP is held there.
     */
    private boolean atticTalked, sealedShown;
    private int score;
    /**
     * Counts only house ticks outside dialogue plus battle ticks; divided by 60 it gives the
     * seconds shown and scored.
     */
    private long runTicks;
    /**
     * Frozen copies for the victory screen, taken at the moment of winning.
     */
    private int lastScore, lastTime;
    private boolean lastNewBest;

    @Override
    public int width() {
        return W;
    }

    @Override
    public int height() {
        return H;
    }

    /**
     * Reports that this game draws its own title menu through M_TITLE.
     */
    @Override
    public boolean ownTitle() {
        return true;
    }

    /**
     * Builds the sprite sheet once and paints the whole 512x320 house into one bitmap, which later
     * frames blit with a camera offset.
     */
    @Override
    public void init(ArcadeContext ctx) {
        this.ctx = ctx;
        sheet = VisionQuestGameArt.buildSheet();
        house = new Sprites.Bitmap("visionquest_house", WW, WH);
        VisionQuestGameArt.paintHouse(house);
    }

    /**
     * Nulling the fields after release makes a second call do nothing and makes render return
     * early.
     */
    @Override
    public void dispose() {
        if (sheet != null) {
            sheet.release();
            sheet = null;
        }
        if (house != null) {
            house.release();
            house = null;
        }
    }

    /**
     * Clears only the end-of-run flags; run state is reset later by newRun when START is chosen.
     */
    @Override
    public void start(ArcadeContext ctx) {
        this.ctx = ctx;
        over = false;
        lostReason = null;
        toTitle();
    }

    /**
     * Dropping the battle also makes render skip the battle branch until a new one exists.
     */
    private void toTitle() {
        mode = M_TITLE;
        modeT = 0;
        cursor = 0;
        battle = null;
        ctx.music().play(TITLE_SONG);
    }

    /**
     * True only on the title, not on the controls page.
     */
    @Override
    public boolean inMenu() {
        return mode == M_TITLE;
    }

    @Override
    public boolean isOver() {
        return over;
    }

    @Override
    public int score() {
        return score;
    }

    // ===================== GAME START =====================
    private void newRun() {
        // Resets every piece of run state, so a new run after a loss or a win starts clean; px 230
        // on floor 0 lies inside the FOYER bounds, 176 to 336.
        px = 230;
        floor = 0;
        stair = -1;
        facing = 1;
        hearts = 5;
        iframes = 0;
        gemLevel = 0;
        current = 0;
        openT = 0;
        leaksFixed = 0;
        dronesKilled = 0;
        // Corruption starts at 10, not 0.
        corruption = 10;
        score = 0;
        runTicks = 0;
        atticTalked = false;
        sealedShown = false;
        room = -1;
        toast = null;
        Arrays.fill(progress, 0);
        Arrays.fill(spawned, false);
        drones.clear();
        pellets.clear();
        bits.clear();
        npcs.clear();
        // Arguments: sprite id, display name, lines, floor, patrol range minX to maxX, and height
        // offset.
        npc("jarvis", "J.A.R.V.I.S.", VisionQuestGameLines.JARVIS, 0, 236, 330, 2);
        npc("dume", "D.U.M.-E.", VisionQuestGameLines.DUME, 0, 30, 160, 0);
        npc("edith", "E.D.I.T.H.", VisionQuestGameLines.EDITH, 0, 350, 480, 0);
        npc("friday", "F.R.I.D.A.Y.", VisionQuestGameLines.FRIDAY, 1, 184, 236, 0);
        npc("u", "U.", VisionQuestGameLines.U, 1, 420, 488, 0);
        talk.clear();
        // The intro is queued, so the first house ticks run talkTick and the player cannot move
        // until it is read through.
        for (String[] l : VisionQuestGameLines.INTRO) talk.add(l);
        typed = 0;
        afterTalk = 0;
        mode = M_HOUSE;
        modeT = 0;
        ctx.music().play(HOUSE_SONG);
    }

    /**
     * Random.nextInt rejects a bound of zero or less, so maxX must exceed minX.
     */
    private void npc(String sprite, String name, String[] lines, int floor, int minX, int maxX, int tall) {
        Npc n = new Npc();
        n.sprite = sprite;
        n.name = name;
        n.lines = lines;
        n.floor = floor;
        n.minX = minX;
        n.maxX = maxX;
        n.tall = tall;
        // Position and target start equal, so after the first wait the arrival check picks a real
        // target.
        n.x = n.target = minX + rnd.nextInt(maxX - minX);
        n.wait = 30 + rnd.nextInt(120);
        npcs.add(n);
    }

    // ===================== UPDATE =====================
    @Override
    public void tick(ArcadeContext ctx) {
        // Both counters advance before dispatch, so modeT is 1 on the first tick of a new mode.
        this.ctx = ctx;
        anim++;
        modeT++;
        switch (mode) {
            case M_TITLE -> titleTick(ctx);
            case M_CONTROLS -> {
                // Any of the four confirm or back buttons returns to the title, with modeT reset
                // so the title's grace period applies.
                if (ctx.pressed(ArcadeContext.Btn.A) || ctx.pressed(ArcadeContext.Btn.B) || ctx.pressed(ArcadeContext.Btn.C) || ctx.pressed(ArcadeContext.Btn.START)) {
                    mode = M_TITLE;
                    modeT = 0;
                    ctx.sfx(Chiptune.Inst.HAT, -1, 0.4f);
                }
            }
            case M_HOUSE -> houseTick(ctx);
            case M_TRANSITION -> {
                // beeps over the flashing cut, then into the fight
                if (modeT % 10 == 0) {
                    // Beeps every 10 ticks, alternating pitch: 52 at modeT 10, 40 at modeT 20, and
                    // so on.
                    ctx.sfx(Chiptune.Inst.BIT, modeT % 20 == 0 ? 40 : 52, 0.5f);
                }
                // After 90 ticks the battle is built with the shared sheet and the battle music
                // starts.
                if (modeT >= 90) {
                    battle = new VisionQuestGameBattle(sheet);
                    mode = M_BATTLE;
                    modeT = 0;
                    ctx.music().play(BATTLE_SONG);
                    ctx.sendEvent("ultron_battle", score, "");
                }
            }
            case M_BATTLE -> {
                runTicks++;
                // battle.tick returns 1 for a win, -1 for a loss; any other value keeps the fight
                // going.
                int r = battle.tick(ctx);
                if (r == 1) {
                    win(ctx);
                } else if (r == -1) {
                    lose("ULTRON WINS. THE HOUSE GOES GREY.");
                }
            }
            case M_VICTORY -> {
                // Only moves the fireworks; new sparks are spawned in renderVictory.
                updateBits();
                // confirm leaves after a short wait; the screen also times out on its own
                boolean go = ctx.pressed(ArcadeContext.Btn.A) || ctx.pressed(ArcadeContext.Btn.C) || ctx.pressed(ArcadeContext.Btn.START);
                // A confirm counts only after 120 ticks; after 900 ticks the screen returns to the
                // title anyway.
                if ((modeT > 120 && go) || modeT > 15 * 60) {
                    toTitle();
                }
            }
            default -> {
            }
        }
    }

    private void titleTick(ArcadeContext ctx) {
        if (ctx.pressed(ArcadeContext.Btn.UP)) {
            // Adding MENU.length before subtracting keeps the index non-negative: from 0, UP gives
            // (0 + 3 - 1) % 3 = 2.
            cursor = (cursor + MENU.length - 1) % MENU.length;
            ctx.sfx(Chiptune.Inst.HAT, -1, 0.4f);
        } else if (ctx.pressed(ArcadeContext.Btn.DOWN)) {
            cursor = (cursor + 1) % MENU.length;
            ctx.sfx(Chiptune.Inst.HAT, -1, 0.4f);
        }
        // a short grace period before the menu accepts a confirm
        if (modeT > 10 && (ctx.pressed(ArcadeContext.Btn.A) || ctx.pressed(ArcadeContext.Btn.C) || ctx.pressed(ArcadeContext.Btn.START))) {
            ctx.sfx(Chiptune.Inst.PLING, 79, 0.5f);
            switch (cursor) {
                case 0 -> newRun();
                case 1 -> {
                    mode = M_CONTROLS;
                    modeT = 0;
                }
                // QUIT and any other cursor value close the game.
                default -> ctx.close();
            }
        }
    }

    /**
     * On a flight, y goes from the lower floor's baseline up by 64 times stairT; for stair 0 at
     * stairT 0.5, that is 296 - 32 = 264.
     */
    private float playerY() {
        if (stair >= 0) {
            return FLOOR_Y[STAIRS[stair][0]] - 64f * stairT;
        }
        return FLOOR_Y[floor];
    }

    /**
     * The attic is narrower (150 to 362) than the floors below (22 to 490); the limits sit just
     * inside the attic room bounds of 148 to 364.
     */
    private int minX() {
        return floor == 3 ? 150 : 22;
    }

    private int maxX() {
        return floor == 3 ? 362 : 490;
    }

    /**
     * Static, toast and room-banner timers keep running during dialogue; movement, the run timer,
     * corruption, NPCs and drones all freeze until the talk queue empties.
     */
    private void houseTick(ArcadeContext ctx) {
        updateStatic();
        if (toastT > 0) {
            toastT--;
        }
        if (roomT > 0) {
            roomT--;
        }
        if (!talk.isEmpty()) {
            talkTick(ctx);
            return;
        }
        runTicks++;
        if (iframes > 0) {
            iframes--;
        }

        boolean left = ctx.held(ArcadeContext.Btn.LEFT);
        boolean right = ctx.held(ArcadeContext.Btn.RIGHT);
        boolean up = ctx.held(ArcadeContext.Btn.UP);
        boolean down = ctx.held(ArcadeContext.Btn.DOWN);
        firing = ctx.held(ArcadeContext.Btn.A) || ctx.held(ArcadeContext.Btn.C);
        boolean fixHeld = ctx.held(ArcadeContext.Btn.B);
        // Firing slows walking and climbing from 1.2 to 0.7 units per tick.
        float speed = firing ? 0.7f : 1.2f;

        moving = false;
        if (stair < 0) {
            // Holding LEFT and RIGHT together gives dx 0, so the player stands still.
            int dx = (right ? 1 : 0) - (left ? 1 : 0);
            if (dx != 0) {
                px = Math.max(minX(), Math.min(maxX(), px + dx * speed));
                facing = dx;
                moving = true;
            }
            // stair entry: UP at the foot of a flight, DOWN at its head
            for (int i = 0; i < STAIRS.length; i++) {
                // top is the head of the flight on the upper floor; for stair 2 that is 420 - 64 =
                // 356.
                int[] s = STAIRS[i];
                int top = s[1] + 64 * s[2];
                // Needs UP held within 6 units of the foot of a flight on the current floor.
                if (s[0] == floor && Math.abs(px - s[1]) <= 6 && up) {
                    // the attic stairs seal shut until the house is fully mended
                    if (i == STAIRS.length - 1 && current < LEAKS.length) {
                        // Uses pressed rather than held, so holding UP repeats the message only on
                        // a fresh press after the first time.
                        if (ctx.pressed(ArcadeContext.Btn.UP) || !sealedShown) {
                            message("A wall of corruption seals the attic stairs. Fix all 8 leaks first.");
                            sealedShown = true;
                            ctx.sfx(Chiptune.Inst.BASS, 36, 0.5f);
                        }
                    } else {
                        stair = i;
                        stairT = 0f;
                        px = s[1];
                        // Snapping px to the step and breaking ensures only one flight is entered
                        // per tick.
                        break;
                    }
                } else if (s[0] + 1 == floor && Math.abs(px - top) <= 6 && down) {
                    stair = i;
                    stairT = 1f;
                    px = top;
                    break;
                }
            }
        } else {
            int[] s = STAIRS[stair];
            // "up" is up the flight whichever way it runs; walking along it works too
            int along = (up ? 1 : 0) - (down ? 1 : 0) + ((right ? 1 : 0) - (left ? 1 : 0)) * s[2];
            along = Math.max(-1, Math.min(1, along));
            if (along != 0) {
                // A full flight of 64 takes 54 ticks at speed 1.2 and 92 ticks at 0.7.
                stairT += along * speed / 64f;
                // Screen facing follows the flight, so climbing a left-running flight faces left.
                facing = along * s[2];
                moving = true;
            }
            // Reaching either end puts the player back on a floor, snapped to the head or base x
            // of the flight.
            if (stairT >= 1f) {
                floor = s[0] + 1;
                px = s[1] + 64 * s[2];
                stair = -1;
            } else if (stairT <= 0f) {
                floor = s[0];
                px = s[1];
                stair = -1;
            } else {
                // Between the ends, x is interpolated along the 64-unit run of the flight.
                px = s[1] + 64 * s[2] * stairT;
            }
        }
        // walkT drives the walk-cycle frames and resets to 0 when the player stands still.
        walkT = moving ? walkT + 1 : 0;

        // ---- the Mind Stone: hold fire to channel, release and it decays ----
        if (firing) {
            // Holding fire keeps the gem at full level and calls beam every tick.
            gemLevel = 3;
            gemT = 0;
            if (anim % 6 == 0) {
                ctx.sfx(Chiptune.Inst.BIT, 84 + rnd.nextInt(4), 0.18f);
            }
            beam(ctx);
        } else if (gemLevel > 0) {
            gemT++;
            // After release the level holds for 24 ticks, then drops at gemT 36, 48 and 60,
            // reaching 0.
            if (gemT > 24 && gemT % 12 == 0) {
                gemLevel--;
            }
        }

        // ---- fixing a leak: standing on the current one, held [B] ----
        boolean atLeak = current < LEAKS.length && stair < 0
                && LEAKS[current][1] == floor && Math.abs(px - LEAKS[current][0]) <= 16;
        // atLeak needs the player off the stairs, on the active leak's floor, and within 16 units
        // of it.
        if (atLeak && fixHeld) {
            // Adds 1/360 per tick held, so a full repair takes 360 ticks of holding B.
            progress[current] = Math.min(1f, progress[current] + 1f / (6 * 60));
            if (anim % 15 == 0) {
                ctx.sfx(Chiptune.Inst.PLING, 64 + (int) (progress[current] * 24), 0.35f);
            }
            // Drones appear once per leak, when the repair passes halfway.
            if (progress[current] >= 0.5f && !spawned[current]) {
                spawned[current] = true;
                spawnDrones();
            }
            if (progress[current] >= 1f) {
                fixLeak(ctx);
            }
        } else if (ctx.pressed(ArcadeContext.Btn.B) && stair < 0) {
            // talking: an npc within reach on this floor
            Npc near = null;
            // If several NPCs are in reach, the one last in list order wins.
            for (Npc n : npcs) {
                if (n.floor == floor && Math.abs(n.x - px) <= 16) {
                    near = n;
                }
            }
            if (near != null) {
                int i;
                do {
                    // Rerolls until the index differs from the last line spoken; an NPC with a
                    // single line repeats it.
                    i = rnd.nextInt(near.lines.length);
                } while (i == near.last && near.lines.length > 1);
                near.last = i;
                near.facing = px > near.x ? 1 : -1;
                // Queuing the line hands the next tick to talkTick.
                talk.add(new String[]{near.name, near.lines[i]});
                typed = 0;
                ctx.sfx(Chiptune.Inst.HAT, -1, 0.4f);
            } else {
                // poking a dormant leak explains the guide arrow
                for (int k = current + 1; k < LEAKS.length; k++) {
                    // Only leaks after the active one count as dormant; sealed ones are skipped.
                    if (LEAKS[k][1] == floor && Math.abs(px - LEAKS[k][0]) <= 16) {
                        message("This crack is dormant. Follow the arrow to the active leak.");
                    }
                }
            }
        }

        // ---- the house dies slowly until all eight leaks are sealed ----
        if (current < LEAKS.length) {
            openT++;
            // Rate per tick is 0.008 times (1 + 0.08 per sealed leak): 0.008 with none sealed, so
            // from 10 it takes 11250 ticks to hit 100; with 4 sealed the rate is 0.01056. Each
            // repair takes 12 off.
            corruption += 0.008f * (1f + 0.08f * leaksFixed);
            if (corruption >= 100f) {
                corruption = 100f;
                lose("THE CORRUPTION TOOK THE HOUSE.");
                // Returning here skips the NPC, drone and room updates on the losing tick.
                return;
            }
        }

        updateNpcs();
        updateDrones(ctx);
        updateBits();
        // updateDrones can end the run through hurt, so the room and attic checks are skipped once
        // over is set.
        if (over) {
            return;
        }

        int r = roomAt(floor, (int) px);
        // A room change starts a 90-tick name banner; room may become -1 in gaps, such as x below
        // 16, and the banner then stays hidden.
        if (stair < 0 && r != room) {
            room = r;
            roomT = 90;
        }

        // first steps into the attic start Ultron's scene
        if (floor == 3 && stair < 0 && px < 260 && !atticTalked) {
            atticTalked = true;
            for (String[] l : VisionQuestGameLines.ATTIC) {
                talk.add(l);
            }
            typed = 0;
            // afterTalk makes the end of this dialogue switch to the battle transition.
            afterTalk = 1;
            ctx.music().play(STING);
        }
    }

    // ---------- talking ----------
    private void talkTick(ArcadeContext ctx) {
        // Typewriter effect: one more character every other tick.
        String text = talk.get(0)[1];
        if (anim % 2 == 0 && typed < text.length()) {
            typed++;
            // A blip every third character, skipped for speakers whose name begins with "U." or
            // "D"; "ULTRON" gets the lower pitch.
            if (typed % 3 == 0 && !talk.get(0)[0].startsWith("U.")
                    && !talk.get(0)[0].startsWith("D")) {
                ctx.sfx(Chiptune.Inst.BIT, "ULTRON".equals(talk.get(0)[0]) ? 55 : 76, 0.1f);
            }
        }
        if (ctx.pressed(ArcadeContext.Btn.A) || ctx.pressed(ArcadeContext.Btn.B)
                || ctx.pressed(ArcadeContext.Btn.C) || ctx.pressed(ArcadeContext.Btn.START)) {
            // The first confirm shows the whole line; only a confirm on a fully shown line
            // advances the queue.
            if (typed < text.length()) {
                typed = text.length();
                return;
            }
            talk.remove(0);
            typed = 0;
            // When the attic scene's last line is dismissed, the music stops and the transition
            // starts.
            if (talk.isEmpty() && afterTalk == 1) {
                afterTalk = 0;
                mode = M_TRANSITION;
                modeT = 0;
                ctx.music().stop();
            }
        }
    }

    /**
     * A toast lasts 180 ticks and replaces any earlier one.
     */
    private void message(String s) {
        toast = s;
        toastT = 180;
    }

    /**
     * Returns the first match, with x's upper bound exclusive; for example floor 2, x 336 gives
     * index 7 (LANDING), and -1 means no room.
     */
    static int roomAt(int floor, int x) {
        for (int i = 0; i < ROOM_BOUNDS.length; i++) {
            int[] r = ROOM_BOUNDS[i];
            if (r[0] == floor && x >= r[1] && x < r[2]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rewards are applied before current advances, so index i still names the leak just sealed:
     * +1000 score, -12 corruption (floored at 0) and +1 heart (capped at 5).
     */
    private void fixLeak(ArcadeContext ctx) {
        int i = current;
        leaksFixed++;
        score += 1000;
        corruption = Math.max(0, corruption - 12);
        hearts = Math.min(5, hearts + 1);
        message(VisionQuestGameLines.FIXED[i]);
        ctx.music().ensure(HOUSE_SONG);
        ctx.sfx(Chiptune.Inst.CHIME, 84, 0.6f);
        ctx.sfx(Chiptune.Inst.CHIME, 91, 0.4f);
        int lx = LEAKS[i][0];
        // Sparks start 22 units above the floor, at the leak's height.
        int ly = FLOOR_Y[LEAKS[i][1]] - 22;
        for (int k = 0; k < 14; k++) {
            spark(lx, ly, k % 2 == 0 ? 0xff5ad8ff : 0xffffffff);
        }
        ctx.sendEvent("leak_fixed", leaksFixed, "");
        current++;
        openT = 0;
        // After the eighth repair the closing lines are queued; play pauses until they are read.
        if (current >= LEAKS.length) {
            for (String[] l : VisionQuestGameLines.ALL_FIXED) {
                talk.add(l);
            }
            typed = 0;
        }
    }

    // ---------- particles ----------
    private void spark(float x, float y, int colour) {
        // Random direction at speed 0.6 to 1.6, with a 0.5 upward kick, living 30 to 49 ticks.
        Bit b = new Bit();
        b.x = x;
        b.y = y;
        double a = rnd.nextDouble() * Math.PI * 2;
        b.vx = (float) Math.cos(a) * (0.6f + rnd.nextFloat());
        b.vy = (float) Math.sin(a) * (0.6f + rnd.nextFloat()) - 0.5f;
        b.life = 30 + rnd.nextInt(20);
        b.colour = colour;
        bits.add(b);
    }

    /**
     * The mode is not changed; the verdict is drawn over the frozen scene, and isOver reports the
     * end.
     */
    private void lose(String why) {
        lostReason = why;
        over = true;
        ctx.music().stop();
    }

    private void win(ArcadeContext ctx) {
        // With 60 ticks to a second, the time bonus is 6000 minus 10 per second, floored at 0.
        int seconds = (int) (runTicks / 60);
        // Example: 300 s, 5 hearts and a battle hp of 40 give 5000 + 2000 + 1500 + 3000 = 11500
        // added to the house score.
        score += 5000 + battle.hp() * 50 + hearts * 300 + Math.max(0, 6000 - seconds * 10);
        lastScore = score;
        lastTime = seconds;
        ctx.sendEvent("ultron_defeated", score, "");
        ArcadeScores.submit(ID, score);
        int best = ctx.store().getInt("best_time", 0);
        // A stored 0 means no earlier win, so any first win sets the best time.
        lastNewBest = best == 0 || seconds < best;
        if (lastNewBest) {
            ctx.store().putInt("best_time", seconds);
        }
        ctx.store().putInt("wins", ctx.store().getInt("wins", 0) + 1);
        // battle is dropped only after its hp has been read for the score.
        battle = null;
        mode = M_VICTORY;
        modeT = 0;
        bits.clear();
        ctx.music().play(VICTORY_SONG);
    }

    /**
     * px - 6 is the sprite's left edge, and the gem sits one pixel further right when facing
     * right: px 100 gives 100 facing right and 99 facing left.
     */
    private int gemX() {
        return Math.round(px) - 6 + (facing > 0 ? 6 : 5);
    }

    private int gemY() {
        // The gem sits 20 units above the player's feet.
        return (int) playerY() - 24 + 4;
    }

    /**
     * A 150-unit ray from the gem in the facing direction; a drone is hit if its 10-unit span
     * overlaps the ray and its y is within 5. Every drone in the ray loses 0.9 hp per tick.
     */
    private void beam(ArcadeContext ctx) {
        int gx = gemX(), gy = gemY();
        for (Drone d : drones) {
            boolean ahead = facing > 0 ? d.x + 5 >= gx && d.x - 5 <= gx + 150
                    : d.x - 5 <= gx && d.x + 5 >= gx - 150;
            if (ahead && Math.abs(d.y - gy) <= 5) {
                d.hp -= 0.9f;
                d.flash = 3;
                if (anim % 8 == 0) {
                    ctx.sfx(Chiptune.Inst.SNARE, -1, 0.25f);
                }
            }
        }
    }

    // ---------- drones ----------
    private void spawnDrones() {
        // Both drones come out 26 units above the active leak's floor, 4 units either side of it;
        // their first shots come after 90 and 140 ticks.
        int lx = LEAKS[current][0];
        int ly = FLOOR_Y[LEAKS[current][1]] - 26;
        for (int i = 0; i < 2; i++) {
            Drone d = new Drone();
            d.x = lx + (i == 0 ? -4 : 4);
            d.y = ly;
            d.side = i == 0 ? -1 : 1;
            d.shootT = 90 + i * 50;
            drones.add(d);
        }
        ctx.sfx(Chiptune.Inst.BIT, 48, 0.6f);
        ctx.sfx(Chiptune.Inst.BIT, 44, 0.6f);
        message("Two Ultron drones burst out of the leak! Space or Z fires the Mind Stone.");
    }

    /**
     * beam runs earlier in the same house tick, so a drone killed by it is removed here on that
     * same tick, worth 200 points.
     */
    private void updateDrones(ArcadeContext ctx) {
        float py = playerY();
        for (Iterator<Drone> it = drones.iterator(); it.hasNext(); ) {
            Drone d = it.next();
            if (d.flash > 0) {
                d.flash--;
            }
            if (d.hp <= 0) {
                it.remove();
                dronesKilled++;
                score += 200;
                ctx.sfx(Chiptune.Inst.BASS, 34, 0.7f);
                ctx.sfx(Chiptune.Inst.HAT, -1, 0.6f);
                for (int k = 0; k < 10; k++) {
                    spark(d.x, d.y, k % 2 == 0 ? 0xff9aa0a8 : 0xffff5030);
                }
                continue;
            }
            // hover at the player's side, bobbing
            if (anim % 3 == 0) {
                float tx = px + d.side * 34;
                float ty = py - 21 + ((anim / 40 + d.side) % 2 == 0 ? -4 : 3);
                d.x += Math.signum(tx - d.x) * Math.min(2.4f, Math.abs(tx - d.x));
                d.y += Math.signum(ty - d.y) * Math.min(1.8f, Math.abs(ty - d.y));
            }
            if (--d.shootT <= 0) {
                // The next shot waits 100 to 159 ticks.
                d.shootT = 100 + rnd.nextInt(60);
                Pellet p = new Pellet();
                p.x = d.x;
                p.y = d.y + 2;
                float dx = px - d.x, dy = (py - 12) - d.y;
                // Aims at the player's chest, 12 above the feet, at speed 1.3; the length is
                // floored at 1 so a drone on that point gives no huge velocity.
                float len = (float) Math.max(1, Math.sqrt(dx * dx + dy * dy));
                p.vx = dx / len * 1.3f;
                p.vy = dy / len * 1.3f;
                p.life = 200;
                pellets.add(p);
                ctx.sfx(Chiptune.Inst.BIT, 70, 0.25f);
            }
            // Touching a drone also hurts: within 9 units in x and inside the player's 26-unit
            // height.
            if (Math.abs(d.x - px) < 9 && d.y > py - 26 && d.y < py) {
                hurt(ctx);
            }
        }
        for (Iterator<Pellet> it = pellets.iterator(); it.hasNext(); ) {
            Pellet p = it.next();
            p.x += p.vx;
            p.y += p.vy;
            // Pellets expire after 200 ticks, about 260 units of travel.
            if (--p.life <= 0) {
                it.remove();
                continue;
            }
            // A hit removes the pellet even when iframes block the damage.
            if (Math.abs(p.x - px) < 5 && p.y > py - 24 && p.y < py) {
                it.remove();
                hurt(ctx);
            }
        }
    }

    /**
     * 60 ticks of invulnerability follow each hit; no damage is taken once the run is over.
     */
    private void hurt(ArcadeContext ctx) {
        if (iframes > 0 || over) {
            return;
        }
        hearts--;
        iframes = 60;
        ctx.sfx(Chiptune.Inst.DIDGERIDOO, 40, 0.7f);
        if (hearts <= 0) {
            lose("VISION WAS OVERWHELMED BY DRONES.");
        }
    }

    /**
     * Sparks move a double step every other tick, gaining 0.1 fall speed per step.
     */
    private void updateBits() {
        for (Iterator<Bit> it = bits.iterator(); it.hasNext(); ) {
            Bit b = it.next();
            if (anim % 2 == 0) {
                b.x += b.vx * 2;
                b.y += b.vy * 2;
                b.vy += 0.1f;
            }
            if (--b.life <= 0) {
                it.remove();
            }
        }
    }

    private void updateNpcs() {
        for (Npc n : npcs) {
            // An NPC within 30 units on the player's floor stops and turns to face the player; its
            // wait timer is paused meanwhile.
            boolean near = n.floor == floor && Math.abs(n.x - px) < 30;
            n.moving = false;
            if (near) {
                n.facing = px > n.x ? 1 : -1;   // notice you
                continue;
            }
            if (n.wait > 0) {
                n.wait--;
                continue;
            }
            // On arrival the NPC picks a new target in its patrol range and idles for 60 to 259
            // ticks.
            if (Math.abs(n.target - n.x) < 1) {
                n.target = n.minX + rnd.nextInt(n.maxX - n.minX);
                n.wait = 60 + rnd.nextInt(200);
                continue;
            }
            // Walking moves 1 unit every second tick.
            if (anim % 2 == 0) {
                float s = Math.signum(n.target - n.x);
                n.x += s;
                n.facing = (int) s;
                n.moving = true;
            }
            if (anim % 12 == 0) {
                n.frame ^= 1;
            }
        }
    }

    // ---------- static (regenerated every 4th tick) ----------
    private void updateStatic() {
        // Rebuilt only every 4th tick, so the speckles hold still for 4 frames at a time.
        if (anim % 4 != 0) {
            return;
        }
        boolean low = ctx.lowPerf();
        List<Integer> pts = new ArrayList<>();
        int[] cols = {0xffe040ff, 0xff40f0ff, 0xff000000, 0xffffffff, 0xff7a2aff};
        if (current < LEAKS.length) {
            int lx = LEAKS[current][0];
            int f = LEAKS[current][1];
            int fy = FLOOR_Y[f];
            // The cloud radius starts at 12 and grows 1 unit per 18 ticks the leak stays open,
            // reaching the cap of 100 at openT 1584.
            float rad = Math.min(100, 12 + openT / 18f);
            int n = low ? 24 : 70;
            for (int i = 0; i < n; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The square root spreads points evenly over the disc; y is squashed by 0.6 into
                // an ellipse.
                double d = rad * Math.sqrt(rnd.nextDouble());
                int x = lx + (int) (Math.cos(a) * d);
                int y = (fy - 22) + (int) (Math.sin(a) * d * 0.6);
                // Points are kept only between 1 and 54 units above the floor, so none land below
                // the floor line.
                if (y > fy - 55 && y < fy - 1) {
                    pts.add(x);
                    pts.add(y);
                    pts.add(cols[rnd.nextInt(cols.length)]);
                    pts.add(rnd.nextInt(3) == 0 ? 2 : 1);
                }
            }
            // spilling from the attic stairwell
            int[] s = STAIRS[2];
            // While leaks remain, purple points also rise along the locked attic flight,
            // STAIRS[2].
            for (int i = 0; i < (low ? 12 : 36); i++) {
                float tt = rnd.nextFloat();
                int x = s[1] + (int) (64 * s[2] * tt);
                int y = FLOOR_Y[s[0]] - (int) (64 * tt) - rnd.nextInt(26);
                pts.add(x);
                pts.add(y);
                pts.add(cols[rnd.nextInt(cols.length)]);
                pts.add(2);
            }
        }
        // grey snow on the TV room set
        for (int i = 0; i < (low ? 6 : 18); i++) {
            // A 21x14 patch of grey snow at a fixed spot on floor 1.
            pts.add(271 + rnd.nextInt(21));
            pts.add(FLOOR_Y[1] - 25 + rnd.nextInt(14));
            // Grey level 64 to 239, repeated across the red, green and blue channels.
            int g = 64 + rnd.nextInt(176);
            pts.add(0xff000000 | g << 16 | g << 8 | g);
            pts.add(2);
        }
        // A new array each rebuild, so render never sees one that is half filled.
        staticPts = pts.stream().mapToInt(Integer::intValue).toArray();
        // full-screen static above 40 corruption
        int extra = corruption > 40 ? (int) ((corruption - 40) * (low ? 0.4f : 1.2f)) : 0;
        screenStatic = new int[extra * 3];
        for (int i = 0; i < extra; i++) {
            screenStatic[i * 3] = rnd.nextInt(256);
            // y from 14 to 223 keeps the speckles below the 14-pixel HUD bar.
            screenStatic[i * 3 + 1] = 14 + rnd.nextInt(210);
            screenStatic[i * 3 + 2] = cols[rnd.nextInt(cols.length)];
        }
    }

    // ===================== RENDER =====================
    // text helpers measure through the canvas
    static List<String> wrap(ArcadeCanvas c, String s, int width) {
        // A null string gives no lines; the split limit of -1 keeps empty paragraphs, and a single
        // word wider than width still gets its own line.
        List<String> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        for (String para : s.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (c.textWidth(next) > width && line.length() > 0) {
                    out.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(next);
                }
            }
            out.add(line.toString());
        }
        return out;
    }

    /** Renders the first {@code shown} characters with manual wrap. */
    static void typedText(ArcadeCanvas c, String s, int shown, int x, int y, int width, int colour, int lineH) {
        // Each wrapped line uses up its length plus one for the space or newline dropped at the
        // break; for "ab cd" wrapped as "ab" and "cd", shown 4 gives "ab" then "c".
        int left = shown;
        int yy = y;
        for (String line : wrap(c, s, width)) {
            if (left <= 0) {
                break;
            }
            String part = line.length() <= left ? line : line.substring(0, left);
            c.text(part, x, yy, colour);
            left -= line.length() + 1;
            yy += lineH;
        }
    }

    @Override
    public void render(ArcadeCanvas c, float partial) {
        // Nothing is drawn until init has built the sheet and the house, or after dispose.
        if (sheet == null || house == null) {
            return;   // not initialised yet
        }
        switch (mode) {
            case M_TITLE -> renderTitle(c);
            case M_CONTROLS -> renderControls(c);
            case M_HOUSE -> renderHouse(c);
            case M_TRANSITION -> renderTransition(c);
            case M_BATTLE -> {
                if (battle != null) {
                    battle.render(c, ctx != null && ctx.lowPerf());
                }
            }
            default -> renderVictory(c);
        }
        // The verdict plate goes over whatever the current mode drew.
        if (over && lostReason != null) {
            // dark plate under the verdict
            c.rect(0, 202, 256, 14, 0xC0000000);
            c.textCentered(lostReason, W / 2, 205, 0xffff7a7a);
        }
    }

    /**
     * Minutes and zero-padded seconds, 125 giving "2:05".
     */
    private static String time(int seconds) {
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    // ---------- title: ping-pong house pan + animated vision in front ----------
    private void renderTitle(ArcadeCanvas c) {
        // The pan moves 1 pixel per 20 ticks over the 256-pixel overhang and reverses each pass,
        // so camX goes 0 to 255 and back.
        int period = WW - W;
        int camX = (anim / 20) % period;
        int dir = ((anim / 20) / period) % 2;
        if (dir == 1) {
            camX = period - camX;
        }
        c.bitmap(house, -camX, -40);
        c.rect(0, 0, W, H, 0x90081020);

        c.textBig("VISIONQUEST", W / 2 + 1, 30, 0xff7aa8c8, 3);
        c.textBig("VISIONQUEST", W / 2, 29, 0xffeaf6ff, 3);
        c.rect((W - 32) / 2, 58, 32, 12, 0xffbfe8ff);
        c.textCentered("BETA", W / 2, 60, 0xff102030);

        String spr = (anim / 30) % 2 == 0 ? "vision_r0" : "vision_r1";
        c.sprite(sheet, spr, 28f, 84, 36, 72);
        // The gem highlight is shown for one 45-tick block in every three.
        if ((anim / 45) % 3 == 0) {
            c.rect(46, 96, 3, 3, 0xffffd84a);
        }

        for (int i = 0; i < MENU.length; i++) {
            int y = 96 + i * 18;
            boolean sel = i == cursor;
            if (sel) {
                c.rect(88, y - 4, 80, 15, 0xc0bfe8ff);
                c.sprite(sheet, "soul", 92, y);
            }
            c.textCentered(MENU[i], W / 2, y, sel ? 0xff102030 : 0xffd8e8f4);
        }
        int best = ArcadeScores.high(ID);
        // With no context yet, the best time shows as "--:--".
        int bestT = ctx == null ? 0 : ctx.store().getInt("best_time", 0);
        c.textCentered("BEST SCORE " + String.format(Locale.ROOT, "%06d", best), W / 2, 160, 0xffffe070);
        c.textCentered("BEST TIME " + (bestT > 0 ? time(bestT) : "--:--"), W / 2, 172, 0xffffe070);
        c.textCentered("Fix the house. Face what's in the attic.", W / 2, 192, 0xff9ab0c8);
        if ((anim / 30) % 2 == 0) {
            c.textCentered("SPACE / ENTER", W / 2, 206, 0xffbfe8ff);
        }
    }

    private void renderControls(ArcadeCanvas c) {
        c.rect(0, 0, W, H, 0xff081020);
        c.textBig("CONTROLS", W / 2, 10, 0xffeaf6ff, 2);
        String[] lines = {
                "ARROWS / WASD   walk",
                "UP / DOWN       use the stairs",
                "X (hold)        fix a data leak",
                "X               talk",
                "SPACE / Z       Mind Stone beam (hold)",
                "",
                "IN THE BATTLE",
                "ARROWS          move the Mind Stone",
                "SPACE/Z/ENTER   confirm      X  back",
                "BLUE orbs only hurt if you move.",
                "LASER WALLS: you're heavy. UP/SPACE flaps.",
                "",
                "ESC / P pauses (Q quits from pause)"
        };
        for (int i = 0; i < lines.length; i++) {
            // Entry 6 is the battle heading, drawn in the highlight colour.
            c.text(lines[i], 18, 40 + i * 12, i == 6 ? 0xffffe070 : 0xffd8e8f4);
        }
        if ((anim / 30) % 2 == 0) {
            c.textCentered("PRESS ANY BUTTON", W / 2, 204, 0xffbfe8ff);
        }
    }

    private int camX() {
        // Centres the player horizontally, clamped to 0 to 256.
        return Math.max(0, Math.min(WW - W, Math.round(px) - W / 2));
    }

    private int camY() {
        // Keeps the player's feet 150 pixels below the top of the view, clamped to 0 to 96; on
        // floor 0, 296 - 150 = 146 clamps to 96.
        return Math.max(0, Math.min(WH - H, (int) playerY() - 150));
    }

    // ---------- the house ----------
    private void renderHouse(ArcadeCanvas c) {
        // Rect-only drawing is grouped inside c.batch calls, with sprite draws placed between
        // them, so the layers are house, effects, patches, NPCs, player, beam, drones, HUD and
        // text.
        int cx = camX(), cy = camY();
        c.bitmap(house, -cx, -cy);

        // Local copies captured by the batch lambdas.
        int[] sp = staticPts;
        int core = (anim / 8) % 2;
        c.batch(() -> {
            // Ultron's eyes in the attic: flickering while leaks remain
            int mx = 162 - cx, my = FLOOR_Y[3] - 32 - cy;
            if (current < LEAKS.length && core != 0) {
                c.rect(mx + 8, my + 8, 6, 3, 0xff8a1a10);
                c.rect(mx + 18, my + 8, 6, 3, 0xff8a1a10);
            } else {
                c.rect(mx + 8, my + 8, 6, 3, 0xffff3020);
                c.rect(mx + 18, my + 8, 6, 3, 0xffff3020);
            }
            // blinking spots along the theatre, every other phase
            if (core == 0) {
                // Five lamps, at x 116, 160, 204, 248 and 292.
                for (int x1 = 116; x1 < 296; x1 += 44) {
                    c.rect(x1 - 3 - cx, FLOOR_Y[2] - 56 + 9 - cy, 8, 6, 0x30ffe8a0);
                }
            }
            // the theatre screen
            drawTheatreScreen(c, 30 - cx, FLOOR_Y[2] - 48 - cy);
            // static speckles
            for (int i = 0; i + 3 < sp.length; i += 4) {
                // Each quad is x, y, colour and size, drawn as a square of that size.
                c.rect(sp[i] - cx, sp[i + 1] - cy, sp[i + 3], sp[i + 3], sp[i + 2]);
            }
            drawLeaks(c, cx, cy);
        });
        // sealed leaks show their patch
        for (int i = 0; i < current && i < LEAKS.length; i++) {
            // A patch for each leak already sealed, index 0 up to current - 1.
            c.sprite(sheet, "patch", LEAKS[i][0] - 5 - cx, FLOOR_Y[LEAKS[i][1]] - 27 - cy);
        }

        // NPCs
        for (Npc n : npcs) {
            // Builds ids such as "jarvis_r1"; a standing NPC always uses frame 0.
            String id = n.sprite + "_" + (n.facing > 0 ? "r" : "l") + (n.moving ? n.frame : 0);
            int x = Math.round(n.x) - 6 - cx;
            int y = FLOOR_Y[n.floor] - 24 - n.tall - cy;
            c.sprite(sheet, id, x, y);
            if (n.sprite.equals("dume")) {
                c.sprite(sheet, n.facing > 0 ? "extinguisher" : "extinguisher_l",
                        n.facing > 0 ? x + 10 : x - 2, y + 12);
            } else if (n.sprite.equals("u")) {
                c.sprite(sheet, "lens", n.facing > 0 ? x + 8 : x + 2, y + 1);
            }
        }

        // vision + the Mind Stone beam
        int vy = (int) playerY() - 24 - cy;
        int vx = Math.round(px) - 6 - cx;
        // While invulnerable the player is drawn only during even 4-tick blocks, which makes it
        // blink.
        if (iframes == 0 || iframes / 4 % 2 == 0) {
            // Walk frames cycle 1, 0, 2, 0, changing every 8 ticks.
            int f = moving ? new int[]{1, 0, 2, 0}[walkT / 8 % 4] : 0;
            c.sprite(sheet, "vision_" + (facing > 0 ? "r" : "l") + f, vx, vy);
        }
        int gx = gemX() - cx, gy = gemY() - cy;
        c.batch(() -> {
            if (gemLevel > 0) {
                // The gem colour blends toward the second colour as gemLevel rises from 1 to 3.
                int col = VisionQuestGameArt.lerp(0xfff2dccf, 0xffffd84a, gemLevel / 3f);
                c.rect(gx, gy, 1, 1, col);
                if (gemLevel == 3 && firing) {
                    c.rect(gx - 1, gy, 1, 1, 0xc0fff4b0);
                    c.rect(gx + 1, gy, 1, 1, 0xc0fff4b0);
                    c.rect(gx, gy - 1, 1, 1, 0xc0fff4b0);
                }
            }
            if (firing) {
                // The beam's glow swaps between 5 and 3 pixels thick every 3 ticks; its length of
                // 150 matches the hit range in beam.
                boolean wide = (anim / 3) % 2 == 0;
                int len = 150;
                int x0 = facing > 0 ? gx + 1 : gx - len;
                c.rect(x0, gy - (wide ? 2 : 1), len, wide ? 5 : 3, 0xa0ffc830);
                c.rect(x0, gy, len, 1, 0xfffff6c0);
            }
            // drone lasers
            for (Pellet p : pellets) {
                c.rect((int) p.x - 1 - cx, (int) p.y - 1 - cy, 3, 3, 0xffff3a2a);
                c.rect((int) p.x - cx, (int) p.y - cy, 1, 1, 0xffffe0a0);
            }
            for (Bit b : bits) {
                c.rect((int) b.x - cx, (int) b.y - cy, 2, 2, b.colour);
            }
            drawPrompts(c, cx, cy);
        });
        for (Drone d : drones) {
            String id = d.flash > 0 ? "drone_hit" : (anim / 8 % 2 == 0 ? "drone_0" : "drone_1");
            c.sprite(sheet, id, Math.round(d.x) - 5 - cx, Math.round(d.y) - 4 - cy);
        }

        // screen-wide static
        int[] ss = screenStatic;
        float corr = corruption;
        c.batch(() -> {
            for (int i = 0; i + 2 < ss.length; i += 3) {
                c.rect(ss[i], ss[i + 1], 1, 1, ss[i + 2]);
            }
            // a purple tint deepening with the corruption
            if (corr > 20) {
                // Example: corruption 60 gives alpha (60 - 20) * 0.9 = 36.
                int alpha = (int) Math.min(80, (corr - 20) * 0.9f);
                c.rect(0, 0, W, H, alpha << 24 | 0x4a1060);
            }
            drawGuide(c, cx, cy);
            drawHud(c);
        });
        drawHudSprites(c);

        // A dialogue box takes the place of any toast.
        if (!talk.isEmpty()) {
            drawTalk(c);
        } else if (toastT > 0 && toast != null) {
            // The toast box grows upward from y 212 by 10 pixels per wrapped line.
            List<String> lines = wrap(c, toast, 224);
            int h = lines.size() * 10 + 6;
            c.rect(10, 212 - h, 236, h, 0xd0101018);
            c.frame(10, 212 - h, 236, h, 0xff5a7a9a);
            for (int i = 0; i < lines.size(); i++) {
                c.textCentered(lines.get(i), W / 2, 215 - h + i * 10, 0xffe8f0f8);
            }
        }
        // The banner shows steadily until its last 20 ticks, then blinks 4 ticks on and 4 off.
        if (roomT > 0 && room >= 0 && (roomT > 20 || roomT % 8 < 4)) {
            String name = ROOM_NAMES[ROOM_BOUNDS[room][3]];
            int w = c.textWidth(name) + 12;
            c.rect(W / 2 - w / 2, 18, w, 12, 0xc0101018);
            c.textCentered(name, W / 2, 20, 0xffbfe8ff);
        }
    }

    /**
     * The theatre screen: cycles through three short clips, each opened by a
     * burst of grey snow.
     */
    private void drawTheatreScreen(ArcadeCanvas c, int ox, int oy) {
        // Skipped when the screen's origin is well outside the view.
        if (ox < -60 || ox > W || oy < -30 || oy > H) {
            return;
        }
        // Each clip runs 420 ticks and the three repeat in turn; step counts 15-tick beats within
        // a clip.
        int clipLen = 420, clip = (anim / clipLen) % 3, local = anim % clipLen;
        int step = local / 15;
        if (local < 24) {
            // grey snow between clips
            java.util.Random r = new java.util.Random(anim / 3);
            c.rect(ox, oy, 54, 28, 0xff2a2a2a);
            for (int i = 0; i < (ctx.lowPerf() ? 40 : 120); i++) {
                int g = 80 + r.nextInt(176);
                c.rect(ox + r.nextInt(53), oy + r.nextInt(28), 2, 1,
                        0xff000000 | g << 16 | g << 8 | g);
            }
            c.rect(ox, oy + (local / 3 * 4) % 28, 54, 2, 0xffe8e8e8);
            return;
        }
        int skin = 0xffd8d8d8, dark = 0xff2a2a2a;
        switch (clip) {
            case 0 -> {
                // two figures on a sofa, one talking, one laughing
                c.rect(ox, oy, 54, 22, 0xff9a9a9a);
                c.rect(ox, oy + 22, 54, 6, 0xff5a5a5a);       // floor
                c.rect(ox + 3, oy + 3, 11, 8, 0xff6a6a6a);
                c.rect(ox + 4, oy + 4, 9, 6, 0xffc8c8c8);
                c.rect(ox + 45, oy + 6, 6, 4, 0xffe8e8e8);    // lamp
                c.rect(ox + 47, oy + 10, 2, 12, 0xff4a4a4a);
                c.rect(ox + 12, oy + 11, 30, 4, 0xff4a4a4a);  // sofa
                c.rect(ox + 12, oy + 15, 30, 7, 0xff3a3a3a);
                c.rect(ox + 10, oy + 13, 3, 9, 0xff2e2e2e);
                c.rect(ox + 41, oy + 13, 3, 9, 0xff2e2e2e);
                // The talking arm is raised for 2 beats out of every 4, and the laugh runs 2 beats
                // out of every 6.
                boolean talking = (step % 4) < 2;
                boolean laugh = (step % 6) >= 4;
                c.rect(ox + 17, oy + 11, 6, 8, dark);
                c.rect(ox + 19, oy + 11, 2, 3, 0xffe8e8e8);
                c.rect(ox + 18, oy + 6, 4, 5, skin);
                c.rect(ox + 18, oy + 5, 4, 2, 0xff1a1a1a);
                c.rect(ox + 23, oy + (talking ? 8 : 13), 2, 4, dark);   // gesturing arm
                int hb = laugh && step % 2 == 0 ? 1 : 0;      // head bob while laughing
                c.rect(ox + 31, oy + 11, 7, 8, 0xffb4b4b4);
                for (int k = 0; k < 3; k++) {
                    c.rect(ox + 32 + k * 2, oy + 13 + k % 2 * 3, 1, 1, dark);
                }
                c.rect(ox + 32, oy + 6 - hb, 4, 5, skin);
                c.rect(ox + 31, oy + 4 - hb, 6, 3, 0xff4a4a4a);
                c.rect(ox + 31, oy + 6 - hb, 1, 3, 0xff4a4a4a);

                if (laugh) {
                    for (int k = 0; k < 3; k++) {
                        c.rect(ox + 26 + k * 5, oy + 1 + (step + k) % 2, 2, 1, 0xffe8e8e8);
                    }
                }
            }
            case 1 -> {
                // a cake rises on the counter until it bursts
                for (int y = 0; y < 18; y += 3) {            // checkered wall
                    for (int x = (y / 3 % 2) * 3; x < 54; x += 6) {
                        c.rect(ox + x, oy + y, 3, 3, 0xffb4b4b4);
                    }
                }
                c.rect(ox, oy, 54, 18, 0x40000000);

                c.rect(ox, oy + 18, 54, 10, 0xff6a6a6a);
                c.rect(ox + 28, oy + 12, 16, 14, 0xff4a4a4a);
                c.rect(ox + 31, oy + 17, 10, 6, 0xff1a1a1a);
                c.rect(ox + 29, oy + 12, 14, 1, 0xff8a8a8a);
                // The cake grows 1 pixel per 30 ticks from 2; at p 11 (local 330) it is replaced
                // by the burst.
                int p = local / 30;                          // the cake grows
                int cake = Math.min(12, 2 + p);
                if (p < 11) {
                    c.rect(ox + 32, oy + 12 - cake, 8, cake, 0xffe8e8e8);
                    c.rect(ox + 32, oy + 12 - cake, 8, 1, 0xffffffff);
                } else {
                    for (int k = 0; k < 6; k++) {
                        c.rect(ox + 26 + k * 7 % 20, oy + 1 + k * 5 % 9, 5, 4, 0xffd8d8d8);
                    }
                }

                // The cook steps back 1 pixel per 60 ticks, by at most 6.
                int hx = ox + 14 - Math.min(6, p / 2);       // the cook backs away
                c.rect(hx, oy + 13, 6, 10, 0xff5a5a5a);
                c.rect(hx + 1, oy + 14, 4, 8, 0xffe8e8e8);
                c.rect(hx + 1, oy + 8, 4, 5, skin);
                c.rect(hx, oy + 6, 6, 3, 0xff4a4a4a);
                if (p >= 11) {     // a second figure appears after the burst
                    c.rect(ox + 49, oy + 8, 4, 5, skin);
                    c.rect(ox + 49, oy + 7, 4, 2, 0xff1a1a1a);
                    c.rect(ox + 48, oy + 13, 6, 9, dark);
                }
            }
            default -> {
                // test card: grey bars and a crosshair
                int[] bars = {0xfff0f0f0, 0xffd0d0d0, 0xffb0b0b0, 0xff909090, 0xff707070, 0xff505050, 0xff303030};
                for (int i = 0; i < bars.length; i++) {
                    c.rect(ox + i * 8, oy, 8, 20, bars[i]);
                }
                c.rect(ox, oy + 20, 54, 8, 0xff1a1a1a);
                for (int x = 0; x < 54; x += 6) {
                    c.rect(ox + x, oy + 22, 3, 4, 0xffe8e8e8);
                }
                c.rect(ox + 20, oy + 4, 14, 12, 0xff000000);
                c.rect(ox + 22, oy + 6, 10, 8, 0xffe8e8e8);
                c.rect(ox + 24, oy + 8, 6, 4, 0xff000000);
                c.rect(ox + 26, oy + 2, 2, 16, 0xff000000);
                c.rect(ox + 16, oy + 9, 22, 2, 0xff000000);
            }
        }
        // a dimmed frame now and then, and a rolling scan line
        if (anim / 30 % 7 == 0) {
            c.rect(ox, oy, 54, 28, 0x30000000);
        }
        c.rect(ox, oy + (anim / 4) % 28, 54, 1, 0x20ffffff);
    }

    /**
     * Dormant leaks are drawn dim and thin; only the active one flickers, drips and shows a
     * progress bar.
     */
    private void drawLeaks(ArcadeCanvas c, int cx, int cy) {
        for (int i = current; i < LEAKS.length; i++) {
            int lx = LEAKS[i][0] - cx;
            int fy = FLOOR_Y[LEAKS[i][1]] - cy;
            int ly = fy - 30;
            boolean active = i == current;
            int step = active ? (anim / 6) % 2 : 0;
            // Seeding by leak index gives each crack the same zigzag shape on every frame.
            java.util.Random r = new java.util.Random(i * 31L);
            int x = lx;
            for (int y = 0; y < 16; y++) {
                x += r.nextInt(3) - 1;
                int col = !active ? 0xff4a3a5a : ((y + step) % 2 == 0 ? 0xffe040ff : 0xff40f0ff);
                c.rect(x, ly + y, active ? 2 : 1, 1, col);
                if (active && y % 5 == 2) {
                    c.rect(x - 2, ly + y, 2, 1, 0xff101018);
                }
            }
            if (active) {
                for (int k = 0; k < 5; k++) {
                    int col = lx - 4 + k * 2;
                    // Five drips, each falling 0 to 21 pixels and restarting, offset by 7 steps
                    // from the next.
                    int fall = (anim / 3 + k * 7) % 22;
                    c.rect(col, ly + 12 + fall, 1, 2, k % 2 == 0 ? 0xff5aff8a : 0xff40f0ff);
                }
                if (progress[i] > 0) {
                    c.rect(lx - 11, ly - 10, 22, 4, 0xff101018);
                    c.rect(lx - 10, ly - 9, (int) (20 * progress[i]), 2, 0xff5ad8ff);
                }
            }
        }
    }

    private void drawPrompts(ArcadeCanvas c, int cx, int cy) {
        // No prompts are shown on a flight or during dialogue.
        if (stair >= 0 || !talk.isEmpty()) {
            return;
        }
        int py = (int) playerY() - cy;
        // up arrow at a stair foot, down arrow at a stair head
        for (int i = 0; i < STAIRS.length; i++) {
            int[] s = STAIRS[i];
            int top = s[1] + 64 * s[2];
            boolean foot = s[0] == floor && Math.abs(px - s[1]) <= 6;
            boolean head = s[0] + 1 == floor && Math.abs(px - top) <= 6;
            if (foot || head) {
                int ax = Math.round(px) - cx;
                int ay = py - 34;
                for (int k = 0; k < 4; k++) {
                    int w = 1 + k * 2;
                    int yy = foot ? (ay + k) : (ay + 3 - k);
                    // The up arrow at the foot of the attic flight turns purple while that flight
                    // is locked.
                    c.rect(ax - k, yy, w, 1, foot && i == 2 && current < LEAKS.length ? 0xffe040ff : 0xffffffff);
                }
            }
        }
        boolean atLeak = current < LEAKS.length && LEAKS[current][1] == floor
                && Math.abs(px - LEAKS[current][0]) <= 16;
        // The repair badge takes priority over talk badges.
        if (atLeak) {
            badge(c, LEAKS[current][0] - cx, FLOOR_Y[floor] - 52 - cy, "HOLD X");
            return;
        }
        for (Npc n : npcs) {
            if (n.floor == floor && Math.abs(n.x - px) <= 16) {
                // The badge goes to the first NPC in reach in list order.
                badge(c, Math.round(n.x) - cx, FLOOR_Y[floor] - 34 - n.tall - cy, "X");
                return;
            }
        }
    }

    private static void badge(ArcadeCanvas c, int x, int y, String s) {
        int w = c.textWidth(s) + 6;
        c.rect(x - w / 2, y, w, 11, 0xe0f0f8ff);
        c.text(s, x - w / 2 + 3, y + 2, 0xff102030);
    }

    /** World position the guide arrow points at: the objective, or the stairs on the way to it. */
    private int[] guideTarget() {
        // The stair index equals the floor it leaves, so a higher objective points at the foot of
        // STAIRS[floor] and a lower one at the head of STAIRS[floor - 1]; for a leak on floor 0
        // seen from floor 2, that is the head of stair 1 at 464.
        int tx, tf;
        if (current < LEAKS.length) {
            tx = LEAKS[current][0];
            tf = LEAKS[current][1];
        } else {
            tx = CORE_X;
            tf = 3;
        }
        if (stair >= 0) {                    // mid-stairs: point at the landing toward the objective
            int[] s = STAIRS[stair];
            // Mid-flight, the arrow points at whichever end leads toward the objective's floor.
            return tf > s[0] ? new int[]{s[1] + 64 * s[2], FLOOR_Y[s[0] + 1]} : new int[]{s[1], FLOOR_Y[s[0]]};
        }
        if (tf > floor) {
            return new int[]{STAIRS[floor][1], FLOOR_Y[floor]};
        }
        if (tf < floor) {
            int[] s = STAIRS[floor - 1];
            return new int[]{s[1] + 64 * s[2], FLOOR_Y[floor]};
        }
        return new int[]{tx, FLOOR_Y[tf]};
    }

    private void drawGuide(ArcadeCanvas c, int cx, int cy) {
        // Hidden during dialogue and in the attic once every leak is sealed and the scene has
        // played.
        if (!talk.isEmpty() || floor == 3 && current >= LEAKS.length && atticTalked) {
            return;   // hidden while talking and once the attic scene has played
        }
        int[] g = guideTarget();
        int sx = g[0] - cx;
        // The marker sits 44 units above the target's walking line.
        int sy = g[1] - 44 - cy;            // above the walking line
        int col = 0xffffe04a;
        int bob = (anim / 15) % 2 * 2;

        // on screen: a bobbing down arrow over the target
        if (sx >= 8 && sx < W - 8 && sy >= 16 && sy < H - 8) {
            // An on-screen target gets a down arrow that bobs 2 pixels every 15 ticks.
            for (int k = 0; k < 4; k++) {
                c.rect(sx - 3 + k, sy + bob + k, 7 - k * 2, 1, col);
            }
            c.rect(sx - 1, sy + bob - 4, 3, 4, col);
            return;
        }

        // off screen: an arrow at the nearest screen edge pointing toward the target
        int ax = Math.max(8, Math.min(W - 9, sx));
        // An off-screen target's arrow is clamped inside the view edges, below the HUD.
        int ay = Math.max(20, Math.min(H - 10, sy));
        // If the target's x is in view, it must be above or below, so a vertical arrow is drawn;
        // otherwise a horizontal one.
        if (sx >= 8 && sx < W - 8) {         // above or below the view
            int d = sy < 16 ? -1 : 1;
            for (int k = 0; k < 4; k++) {
                c.rect(ax - k, ay + d * (3 - k), k * 2 + 1, 1, col);
            }
        } else {                            // left or right of the view
            int d = sx < 8 ? -1 : 1;
            for (int k = 0; k < 4; k++) {
                c.rect(ax + d * (3 - k) - (d < 0 ? 0 : 0), ay - k, 1, k * 2 + 1, col);
            }
        }
    }

    private void drawHud(ArcadeCanvas c) {
        // The 14-pixel bar is what the full-screen static avoids.
        c.rect(0, 0, W, 14, 0xd0101018);
        c.rect(0, 14, W, 1, 0xff5a7a9a);
        c.text("LEAKS " + Math.min(leaksFixed, 8) + "/8", 46, 3, 0xff5ad8ff);
        c.text("CORRUPT", 112, 3, 0xffe080ff);
        // corruption meter, flashing above 75
        c.rect(154, 4, 52, 7, 0xff2a1a30);
        // 50 pixels at corruption 100; the bar flashes every 10 ticks above 75.
        int w = (int) (50 * corruption / 100);
        c.rect(155, 5, w, 5, corruption > 75 && anim / 10 % 2 == 0 ? 0xffff60ff : 0xffa040e0);
        c.textRight(time((int) (runTicks / 60)), W - 4, 3, 0xffd8e8f4);
    }

    private void drawHudSprites(ArcadeCanvas c) {
        // Five slots, matching the heart cap used by newRun and fixLeak.
        for (int i = 0; i < 5; i++) {
            c.sprite(sheet, i < hearts ? "heart" : "heart_empty", 4 + i * 8, 4);
        }
    }

    /**
     * Unlisted speakers get grey.
     */
    private static int speakerColour(String who) {
        return switch (who) {
            case "VISION" -> 0xffffd84a;
            case "HOUSE" -> 0xff5ad8ff;
            case "ULTRON" -> 0xffff5a3a;
            case "J.A.R.V.I.S." -> 0xffb0c4ff;
            case "F.R.I.D.A.Y." -> 0xffff9a5a;
            case "E.D.I.T.H." -> 0xffff6a6a;
            case "U." -> 0xff8aa0c8;
            default -> 0xffc8c8c8;
        };
    }

    /**
     * Box at y 164 with the speaker's name on a tab across its top edge; the "X" prompt blinks
     * once the line is fully typed.
     */
    private void drawTalk(ArcadeCanvas c) {
        String[] line = talk.get(0);
        int x = 8, y = 164, w = W - 16, h = 52;
        c.rect(x, y, w, h, 0xf0101018);
        c.frame(x, y, w, h, 0xffbfe8ff);
        int nw = c.textWidth(line[0]) + 8;
        c.rect(x + 6, y - 6, nw, 11, 0xff101018);
        c.frame(x + 6, y - 6, nw, 11, speakerColour(line[0]));
        c.text(line[0], x + 10, y - 4, speakerColour(line[0]));
        typedText(c, line[1], typed, x + 8, y + 9, w - 16, 0xffe8f0f8, 10);
        if (typed >= line[1].length() && (anim / 20) % 2 == 0) {
            c.text("X", x + w - 10, y + h - 10, 0xffbfe8ff);
        }
    }

    /**
     * Runs in 10-tick steps across the 90 ticks: steps 0, 2 and 4 show the house (darkened from
     * step 2), 1 flashes white, 3 and 5 go black, 6 is plain black, and 7 and 8 add the soul
     * sprite.
     */
    private void renderTransition(ArcadeCanvas c) {
        // flash cuts over the house, then black with the soul
        int step = modeT / 10;
        if (step < 6) {
            if (step % 2 == 0) {
                renderHouse(c);
                if (step >= 2) {
                    c.rect(0, 0, W, H, 0xa0000000);
                }
            } else {
                c.rect(0, 0, W, H, step == 1 ? 0xffffffff : 0xff000000);
            }
        } else {
            c.rect(0, 0, W, H, 0xff000000);
            if (step >= 7) {
                c.sprite(sheet, "soul", 125, 109);
            }
        }
    }

    /**
     * Fireworks are spawned here during render, one every 6 ticks while fewer than 40 exist; the
     * victory tick moves and expires them.
     */
    private void renderVictory(ArcadeCanvas c) {
        c.bitmap(house, -82, 0);
        c.rect(0, 0, W, H, 0x80081020);
        // fireworks
        if (bits.size() < 40 && anim % 6 == 0) {
            spark(rnd.nextInt(W), 20 + rnd.nextInt(60), rnd.nextBoolean() ? 0xffffd84a : 0xffbfe8ff);
        }
        for (Bit b : bits) {
            c.rect((int) b.x, (int) b.y, 2, 2, b.colour);
        }
        c.rect(24, 40, W - 48, 130, 0xe0101018);
        c.frame(24, 40, W - 48, 130, 0xffbfe8ff);
        c.textBig("VICTORY", W / 2, 52, 0xffffe070, 3);
        c.textCentered("Ultron is offline. The house is whole.", W / 2, 84, 0xffe8f0f8);
        c.textCentered("SCORE  " + String.format(Locale.ROOT, "%06d", lastScore), W / 2, 104, 0xffffffff);
        c.textCentered("TIME  " + time(lastTime) + (lastNewBest ? "  BEST!" : ""), W / 2, 118, lastNewBest ? 0xffffe070 : 0xffffffff);
        c.textCentered("LEAKS 8/8   DRONES " + dronesKilled, W / 2, 132, 0xffb0c8e0);
        if (modeT > 120 && (anim / 30) % 2 == 0) {
            c.textCentered("SPACE / ENTER", W / 2, 152, 0xffbfe8ff);
        }
    }
}
