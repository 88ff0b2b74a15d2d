/*
 * Runs a top-down castle game on a 256 by 224 canvas for the arcade host. Ten rooms sit on a small
 * grid, and each is painted once into a bitmap when the hero enters it. Mobs, bolts, orbs and
 * pickups live in lists that tick() advances and render() draws over that bitmap, finishing with a
 * lit-cell darkness pass. Progress is kept in botOn and botsOn: waking all eight bots opens the
 * gate room's south door, and walking out through it scores the run and ends it. On a cabinet
 * flagged as the secret machine, reaching the gate with every bot awake and then returning to the
 * starting chambers opens a portal whose on-screen keyboard sends a typed word to the host. start
 * relies on init having built the sprite sheet and room bitmap, and the prompt handlers act only
 * while typing() is true.
 */
package com.melmelix.client.arcade.games;

import com.melmelix.client.LowPerf;
import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.ArcadeGame;
import com.melmelix.client.arcade.Chiptune;
import com.melmelix.client.arcade.Sprites;
import com.melmelix.knowhere.arcade.NotedCabinetBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * DOOM QUEST — a top-down castle crawler. Wake the eight bots, then leave through the gate room's
 * south door. On the secret machine, a portal in your chambers also opens and asks for a password.
 */
public class DoomQuestGame implements ArcadeGame {

    public static final String ID = "doom_quest";

    /**
     * Canvas size in pixels. The world area below the HUD band is 16 columns by 13 rows of
     * 16-pixel tiles, which is 256 by 208, so H equals OY plus ROWS * TS.
     */
    private static final int W = 256;
    private static final int H = 224;
    /**
     * TS is the tile edge. COLS and ROWS include the one-tile wall ring, so each room's 14 by 11
     * art fills columns 1 to 14 and rows 1 to 11.
     */
    private static final int TS = 16;
    private static final int COLS = 16;
    private static final int ROWS = 13;
    private static final int OY = 16;                 // world Y origin on screen: HUD band above
    /**
     * Hit points at start and the cap for heart pickups; the HUD draws exactly this many heart
     * slots.
     */
    private static final int MAX_HP = 5;

    // ---- the castle ----------------------------------------------------------------------

    /**
     * A room is {@code 14 x 11} ASCII art plus a position in the room grid:
     * {@code .} floor, {@code c} carpet, {@code #} pillar, {@code t} furniture (throne or bookshelf),
     * {@code x} statue, {@code b} brazier, {@code B} bot machine; all but floor and carpet are solid.
     * The outer wall ring opens into a doorway on each side facing another room, and the gate room's
     * south door opens once all bots are awake.
     */
    private record Room(String name, int gx, int gy, String[] rows) {
    }

    /**
     * Array order matters: the indices feed CHAMBERS, GATE and SPAWNS, and botIndexAt numbers bots
     * by scanning rooms in this order. Links come only from gx, gy adjacency, so the chambers at
     * (1, 2) touch the great hall, laboratory, crypt and the gate below.
     */
    private static final Room[] ROOMS = {
        new Room("THRONE ROOM", 1, 0, new String[] {
            "..b........b..",
            "......tt......",
            "..#..cccc..#..",
            ".....cccc.....",
            "..#..cccc..#..",
            ".....cccc.....",
            "..#..cccc..#..",
            "..B..cccc.....",
            "..#..cccc..#..",
            "..b..cccc..b..",
            "......cc......",
        }),
        new Room("LIBRARY", 0, 0, new String[] {
            "tttt..tttt.ttt",
            "..............",
            ".tt.tt..tt.tt.",
            "..............",
            ".tt.tt..tt.tt.",
            "......cc......",
            ".tt.tt..tt.tt.",
            "..............",
            ".tt.B...tt.tt.",
            "..............",
            "..b...cc...b..",
        }),
        new Room("ARMORY", 2, 0, new String[] {
            "#.#.#.#.#.#.#.",
            "..............",
            "..x..x..x..x..",
            "..............",
            "..#..cccc..#..",
            ".....cBcc.....",
            "..#..cccc..#..",
            "..............",
            "..x..x..x..x..",
            "..............",
            ".b....cc....b.",
        }),
        new Room("GALLERY", 0, 1, new String[] {
            "b.....cc.....b",
            "..............",
            "#..#..cc..#..#",
            "..............",
            "#..#..cc..#..#",
            "..cccccccccccc",
            ".#.#..cc..#.#.",
            "..............",
            "#..#..cc..#B.#",
            "..............",
            "b.....cc.....b",
        }),
        new Room("GREAT HALL", 1, 1, new String[] {
            "..b...cc...b..",
            "..............",
            "..#...cc...#..",
            "......cc......",
            "..#..cccc..#..",
            "cccccccccccccc",
            "..#..cccc..#..",
            "......cc......",
            "..#...cc...#..",
            "....B.........",
            "..b...cc...b..",
        }),
        new Room("CHAPEL", 2, 1, new String[] {
            "......cc......",
            "..b...cc...b..",
            "..............",
            ".x.x.x..x.x.x.",
            "..............",
            "cccccccc......",
            ".x.x.x..x.x.x.",
            "..............",
            "......B.......",
            "..b........b..",
            "......cc......",
        }),
        new Room("LABORATORY", 0, 2, new String[] {
            "......cc......",
            ".xx........xx.",
            ".xx..b..b..xx.",
            "..............",
            "..#.......#...",
            "......cccccccc",
            "..#..B....#...",
            "..............",
            ".xx........xx.",
            ".xx...b....xx.",
            "..............",
        }),
        new Room("YOUR CHAMBERS", 1, 2, new String[] {
            "..b...cc...b..",
            "......cc......",
            "..tt..cc..tt..",
            "......cc......",
            "..#..cccc..#..",
            "cccccccccccccc",
            "..#..cccc..#..",
            "......cc......",
            "..............",
            "..b........b..",
            "......cc......",
        }),
        new Room("CRYPT", 2, 2, new String[] {
            "......cc......",
            ".#.#.#..#.#.#.",
            "..............",
            ".x..x....x..x.",
            "..............",
            "cccccc........",
            ".x..x....x..x.",
            "..........B...",
            ".#.#.#..#.#.#.",
            "..b........b..",
            "..............",
        }),
        new Room("THE GATE", 1, 3, new String[] {
            "..b...cc...b..",
            "......cc......",
            "..#...cc...#..",
            "......cc......",
            "..#...cc...#..",
            "......cc......",
            "..#...cc...#..",
            "......cc......",
            "..#...cc...#..",
            "......cc......",
            "..b...cc...b..",
        }),
    };

    /**
     * Indices into ROOMS. 7 is the chambers at grid (1, 2), where start places the hero and where
     * the portal can open; 9 is the gate at (1, 3), whose only neighbour is the chambers above it.
     */
    private static final int CHAMBERS = 7;
    private static final int GATE = 9;

    /** Mob kinds spawned in each room: 0 winged drifter, 1 wanderer, 2 orb-shooting eye, 3 charging hound. */
    private static final int[][] SPAWNS = {
        {0, 2, 3}, {0, 0, 2}, {1, 3, 1}, {0, 1, 2}, {1, 2, 0},
        {0, 3, 2}, {1, 1, 2}, {}, {3, 0, 2, 1}, {0, 1},
    };

    /**
     * Equals the number of B cells across all rooms: one each in eight rooms and none in the
     * chambers or the gate. botOn is sized from it, and the gate door opens only when botsOn
     * reaches it.
     */
    private static final int BOTS = 8;

    // ---- music ----------------------------------------------------------------------------
    private static final Chiptune.Song THEME = new Chiptune.Song(104, 2).track(Chiptune.Inst.HARP, 0.40f,
        "D4 R F4 R A4 R G4 F4 | E4:2 C#4:2 E4 R A4:2 | D4 R F4 R A4 R Bb4 A4 | G4:4 R:4 "
            + "| Bb4 R A4 R G4 R F4 E4 | F4:2 D4:2 F4 R A4:2 | G4 F4 E4 D4 C#4 E4 A4 G4 | D4:4 R:4")
        .track(Chiptune.Inst.BASS, 0.55f,
            "D2:2 R:2 D2:2 R:2 | A1:2 R:2 A1:2 R:2 | D2:2 R:2 D2:2 R:2 | G1:2 R:2 G1:2 R:2 "
                + "| Bb1:2 R:2 Bb1:2 R:2 | D2:2 R:2 D2:2 R:2 | A1:2 R:2 A1:2 R:2 | D2:2 R:2 D2:2 R:2")
        .track(Chiptune.Inst.HAT, 0.15f, "K R R R R R H R");

    /**
     * enterRoom switches between this and THEME with music().ensure on every room entry, while
     * start and win use play.
     */
    private static final Chiptune.Song PORTAL_THEME = new Chiptune.Song(80, 2).track(Chiptune.Inst.CHIME,
        0.35f, "D5 R A5 R F5 R E5 R | D5 R Bb4 R C#5:4").track(Chiptune.Inst.DIDGERIDOO, 0.40f,
        "D2:8 | Bb1:4 A1:4");

    /**
     * Played by win(); unlike the two room songs, it is built with once().
     */
    private static final Chiptune.Song VICTORY = new Chiptune.Song(140, 2).track(Chiptune.Inst.BIT,
        0.5f, "D4 F4 A4 D5 R A4 D5:2 | F5:2 E5 D5 C#5:2 D5:4").once();

    // ---- sprites --------------------------------------------------------------------------
    private Sprites.Sheet sheet;
    /**
     * Holds the current room's static tiles. paintRoom repaints it on each room change and
     * drawWorld blits it whole every frame; it covers only the world rows because the HUD band is
     * drawn separately.
     */
    private Sprites.Bitmap roomBmp;
    /**
     * Index into ROOMS of the room on screen. tile, solid and all the painters read it, so it has
     * to be set before paintRoom runs.
     */
    private int room;

    // ---- state ----------------------------------------------------------------------------
    private final boolean[] botOn = new boolean[BOTS];
    /**
     * Count of true entries in botOn. The wake handler keeps it in step, so checks against BOTS
     * need no scan.
     */
    private int botsOn;
    /**
     * Hero position in world pixels, which is screen y minus OY. hy sits low on the sprite, which
     * is drawn from hy - 13, so aiming, orb hits and the hero light use hy - 6 or hy - 4 as the
     * body centre.
     */
    private double hx;
    private double hy;
    private int facing;               // 0 down,1 up,2 right,3 left
    private int hp;
    /**
     * Ticks of immunity after a hit, counted down in tick. hurt() ignores damage while it is
     * positive, and the hero blinks meanwhile.
     */
    private int invuln;
    /**
     * Ticks until the next bolt may fire; each shot sets it to 14.
     */
    private int fireCool;
    /**
     * Advances only while a direction is held, so the walk frame freezes when the hero stops.
     */
    private int walkAnim;
    /**
     * Frames of red overlay after a hit. render counts it down, not tick.
     */
    private int hurtFlash;

    private final List<double[]> bolts = new ArrayList<>();   // x,y,vx,vy
    private final List<double[]> orbs = new ArrayList<>();    // mob projectiles: x,y,vx,vy
    private final List<Mob> mobs = new ArrayList<>();
    private final List<double[]> hearts = new ArrayList<>();  // x,y,ttl
    private final List<int[]> popups = new ArrayList<>();     // x,y,points,ttl

    private int score;
    private int banner;               // room title / all-awake notice
    /**
     * Death timer: 0 while alive, then counts up from 1 each tick; past 90 the game reports over.
     */
    private int dying;
    /**
     * Victory timer, using the same scheme as dying but running to 200 ticks so the win panel
     * stays up.
     */
    private int won;
    /**
     * Latch so enterRoom sends the chamber event only once per run. Stepping onto the portal sends
     * it again each time the prompt opens.
     */
    private int chamberSent;
    private boolean over;
    private boolean victory;
    /**
     * Cleared when the portal opens the prompt, and set again only once the hero stands more than
     * 30 pixels from it. Without this, closing the prompt while still on the portal would reopen
     * it on the next tick.
     */
    private boolean portalArmed = true;
    /**
     * Set by seeGate. portalOpen requires it, so the portal appears only after a visit to the gate
     * room with all bots awake.
     */
    private boolean gateSeen;
    private boolean secretMachine;    // this cabinet is the secret machine: only here can the portal open
    /**
     * Frame counter that drives animation phases. tick advances it and renderAttract overwrites it
     * with the attract frame.
     */
    private long anim;
    /**
     * Ticks since start; win turns it into seconds for the time bonus.
     */
    private long startTick;

    /** High score read at init. */
    private int hi;

    // ---- password prompt ------------------------------------------------------------------
    private boolean prompt;                    // the password overlay is open
    /**
     * The word being entered, at most 10 characters, matching the ten input slots drawn by
     * drawPrompt.
     */
    private final StringBuilder typed = new StringBuilder();
    private int keyIndex;                      // selected on-screen key, for arrow nav
    private int denied;                        // countdown for the reject flash
    private int granted;                       // countdown before closing
    /**
     * Four rows of 10, 10, 10 and 9 labels, 39 keys in all. A flat keyIndex runs through them row
     * by row, so index 36 is DEL, 37 is BACK and 38 is OK.
     */
    private static final String[][] KEYS = {
        {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"},
        {"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T"},
        {"U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3"},
        {"4", "5", "6", "7", "8", "9", "DEL", "BACK", "OK"},
    };
    /**
     * Left and top of the key grid in canvas pixels. Ordinary keys sit KW apart horizontally and
     * KH apart vertically, and keyBox reuses KH as their width.
     */
    private static final int KX = 38;          // grid origin
    private static final int KY = 116;
    private static final int KW = 18;          // key cell pitch
    private static final int KH = 16;

    @Override
    public int width() {
        return W;
    }

    @Override
    public int height() {
        return H;
    }

    @Override
    public void init(final ArcadeContext ctx) {
        hi = ctx.highScore();
        buildSprites();
        roomBmp = new Sprites.Bitmap("doom_quest_room", W, ROWS * TS);
        // Loads and paints the chambers with a null context, so no mobs spawn and no music starts
        // until start().
        enterRoom(7, null);
    }

    @Override
    public void start(final ArcadeContext ctx) {
        // Resets the whole run for each new game, then enters the chambers with a live context.
        Arrays.fill(botOn, false);
        botsOn = 0;
        hp = MAX_HP;
        score = 0;
        victory = false;
        over = false;
        won = 0;
        dying = 0;
        chamberSent = 0;
        gateSeen = false;
        // Client-side read of the cabinet's secret-machine flag.
        this.secretMachine = NotedCabinetBlock.isSecretMachine(Minecraft.getInstance().level, ctx.cabinetPos());
        this.prompt = false;
        this.portalArmed = true;
        typed.setLength(0);
        startTick = 0;
        anim = 0;
        // The chambers' spawn list is empty, so enterRoom places no mobs here, and setting the
        // hero position just after this call does not affect spawning.
        enterRoom(7, ctx);
        // Starting spot in world pixels: x 128 is the room's horizontal centre, and y 136 falls in
        // tile row 8.
        hx = 128;
        hy = 136;
        facing = 0;
        ctx.music().play(THEME);
    }

    /**
     * Linear search by grid position. null means no room lies there, and tile uses that to keep
     * the doorway on that side shut.
     */
    private static Room roomAt(final int gx, final int gy) {
        for (final Room r : ROOMS) {
            if (r.gx == gx && r.gy == gy) {
                return r;
            }
        }
        return null;
    }

    /**
     * Same search as roomAt, but it returns the index. -1 marks an empty grid cell, which change
     * and guideTarget treat as no neighbour.
     */
    private static int roomIndex(final int gx, final int gy) {
        for (int i = 0; i < ROOMS.length; i++) {
            if (ROOMS[i].gx == gx && ROOMS[i].gy == gy) {
                return i;
            }
        }
        return -1;
    }

    /** Tile at room r, column col, row row, including the wall ring; '#' outside the room. */
    private char tile(final int r, final int col, final int row) {
        final Room rm = ROOMS[r];
        // Cells off the grid read as '#', which is solid. wall() relies on this when it looks
        // below the bottom row.
        if (col < 0 || col >= COLS || row < 0 || row >= ROWS) {
            return '#';
        }
        // Columns 0 and 15 and rows 0 and 12 form the wall ring; only the two middle cells of each
        // side can open.
        final boolean border = col == 0 || col == 15 || row == 0 || row == 12;
        if (border) {
            // Doorways: the side of the ring facing a linked room opens — except the Gate's south,
            // which stays shut until the eighth bot wakes.
            if (row == 0 && (col == 7 || col == 8) && roomAt(rm.gx, rm.gy - 1) != null) {
                return '.';
            }
            // On the south side, a linked room below takes precedence. Otherwise the gate room
            // shows '.' or 'D', and any other room with nothing below falls through to a wall.
            if (row == 12 && (col == 7 || col == 8)) {
                if (roomAt(rm.gx, rm.gy + 1) != null) {
                    return '.';
                }
                // Example: for the gate at (1, 3), roomAt(1, 4) is null, so cells (7, 12) and (8,
                // 12) return 'D' while botsOn is 7 and '.' once it reaches 8.
                if (r == GATE) {
                    return botsOn >= BOTS ? '.' : 'D'; // the door, until the eighth bot wakes
                }
            }
            if (col == 0 && (row == 6 || row == 7) && roomAt(rm.gx - 1, rm.gy) != null) {
                return '.';
            }
            if (col == 15 && (row == 6 || row == 7) && roomAt(rm.gx + 1, rm.gy) != null) {
                return '.';
            }
            return 'W';
        }
        // Interior cells map to the art with a one-cell offset, so tile (1, 1) is
        // rows[0].charAt(0).
        return rm.rows[row - 1].charAt(col - 1);
    }

    /**
     * Only floor and carpet can be walked on. Doorways return '.', while the ring's 'W', the
     * closed door 'D' and every fixture letter block.
     */
    private static boolean solidChar(final char ch) {
        return ch != '.' && ch != 'c';
    }

    private boolean solid(final double x, final double y) {
        // Converts world pixels to a tile. floor keeps small negative coordinates in column -1
        // instead of truncating them to 0.
        final int col = (int) Math.floor(x / TS);
        final int row = (int) Math.floor(y / TS);
        if (col < 0 || col >= COLS || row < 0 || row >= ROWS) {
            // Points off the grid count as open. This lets the hero step past the ring through a
            // doorway far enough to cross the exit thresholds in moveHero.
            return false;
        }
        return solidChar(tile(room, col, row));
    }

    /**
     * Tests a box of half-width hw and half-height hh around (x, y) at six points: the four
     * corners plus the top and bottom centres. The hero uses 5 by 4, a box 10 pixels wide and 8
     * tall.
     */
    private boolean blocked(final double x, final double y, final double hw, final double hh) {
        return solid(x - hw, y - hh) || solid(x + hw, y - hh) || solid(x - hw, y + hh)
            || solid(x + hw, y + hh) || solid(x, y - hh) || solid(x, y + hh);
    }

    /** Index of the bot at this spot, counting in room order. */
    private int botIndexAt(final int r, final int col, final int row) {
        // Walks every room's art in ROOMS order, row by row, so the throne room's bot is 0 and the
        // crypt's is 7. The result indexes botOn and is the number sent with the bot event; -1
        // means (col, row) holds no bot.
        int n = 0;
        for (int i = 0; i < ROOMS.length; i++) {
            for (int rr = 0; rr < ROWS - 2; rr++) {
                for (int cc = 0; cc < COLS - 2; cc++) {
                    if (ROOMS[i].rows[rr].charAt(cc) == 'B') {
                        if (i == r && rr == row - 1 && cc == col - 1) {
                            return n;
                        }
                        n++;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Switches to room r, repaints its bitmap and drops every projectile, mob and heart from the
     * previous room. Mobs do not persist, so re-entering a room rolls a fresh set.
     */
    private void enterRoom(final int r, final ArcadeContext ctx) {
        room = r;
        paintRoom();
        mobs.clear();
        bolts.clear();
        orbs.clear();
        hearts.clear();
        // Shows the room name for 90 ticks. render uses the all-awake notice only while banner is
        // above 90, which the wake handler reaches by setting 180.
        banner = 90;
        if (ctx == null) {
            return;
        }
        final Random rand = ctx.random();
        for (final int kind : SPAWNS[r]) {
            // Up to 40 random tries per mob. A mob whose tries all fail is skipped rather than
            // placed.
            for (int tries = 0; tries < 40; tries++) {
                // Columns 2 to 13 and rows 2 to 10 keep spawns off the ring and off the first
                // interior cell next to it.
                final int col = 2 + rand.nextInt(COLS - 4);
                final int row = 2 + rand.nextInt(ROWS - 4);
                final double x = col * TS + TS / 2.0;
                final double y = row * TS + TS / 2.0;
                // Rejects solid tiles and spots within 70 pixels of the hero. change() has already
                // moved the hero to the entry point, so this keeps mobs off the doorway just used.
                if (solidChar(tile(r, col, row)) || Math.hypot(x - hx, y - hy) < 70.0) {
                    continue;
                }
                final Mob m = new Mob();
                m.kind = kind;
                // Hit points by kind: drifters die to one bolt, hounds take three, and wanderers
                // and eyes take two.
                m.hp = kind == 0 ? 1 : kind == 3 ? 3 : 2;
                // The spawn spot is also stored as the home point, which only the eye uses as the
                // centre of its orbit.
                m.hx = m.x = x;
                m.hy = m.y = y;
                // A random phase, so eyes in one room fire on different ticks and hounds become
                // ready to lock on at different times.
                m.timer = rand.nextInt(120);
                // Random left or right start velocity. The wanderer keeps it until it turns, and
                // the drifter steers from it.
                m.vx = rand.nextBoolean() ? 0.8 : -0.8;
                mobs.add(m);
                break;
            }
        }
        // Entering the gate room with all bots awake on the secret machine reports the gate.
        if (r == GATE) {
            seeGate(ctx);
        }
        // Runs after seeGate so both conditions are current. Entering the open-portal chambers
        // swaps in the portal song and sends the chamber event at most once per run.
        if (portalOpen()) {
            ctx.music().ensure(PORTAL_THEME);
            if (chamberSent == 0) {
                chamberSent = 1;
                ctx.sendEvent("chamber", botsOn);
            }
        } else {
            ctx.music().ensure(THEME);
        }
    }

    // ---- room art (painted into the room bitmap on entry) ---------------------------------

    private static int mix(final int a, final int b, final double t) {
        // Blends each 8-bit channel linearly by t, where 0 gives a and 1 gives b, and forces alpha
        // opaque. With t = 0.3, a channel of 200 against 0 becomes 140.
        final int r = (int) ((a >> 16 & 0xff) * (1 - t) + (b >> 16 & 0xff) * t);
        final int g = (int) ((a >> 8 & 0xff) * (1 - t) + (b >> 8 & 0xff) * t);
        final int bl = (int) ((a & 0xff) * (1 - t) + (b & 0xff) * t);
        return 0xff000000 | r << 16 | g << 8 | bl;
    }

    private static int noise(final int x, final int y, final int s) {
        // Deterministic hash of pixel position and a per-texture seed, reduced to 0..255, so the
        // speckle pattern is identical every time a room is painted.
        int h = x * 73856093 ^ y * 19349663 ^ s * 83492791;
        h = (h ^ h >>> 13) * 1274126177;
        return (h ^ h >>> 16) & 0xff;
    }

    /**
     * Clears the bitmap and paints all 16 by 13 cells from tile(), so doorways and the gate door
     * show botsOn as it was at entry. Braziers and bots get only floor here because drawWorld
     * animates them.
     */
    private void paintRoom() {
        final Sprites.Bitmap b = roomBmp;
        b.clear();
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                final char ch = tile(room, col, row);
                final int x0 = col * TS;
                final int y0 = row * TS;
                // Ring cells, including the closed gate door, go to wall() and skip the floor and
                // fixture pass.
                if (ch == 'W' || ch == 'D') {
                    wall(b, col, row, x0, y0);
                    continue;
                }
                if (ch == 'c') {
                    carpet(b, col, row, x0, y0);
                } else {
                    floor(b, x0, y0);
                }
                // Fixtures are drawn over floor already painted into the same cell, so the pixels
                // they leave unset show stone.
                switch (ch) {
                    case '#' -> pillar(b, x0, y0);
                    case 't' -> furniture(b, x0, y0, col, room);
                    case 'x' -> statue(b, x0, y0);
                    default -> {
                        // braziers and bots are drawn as sprites
                    }
                }
            }
        }
    }

    /**
     * A pixel is a seam when (x + y) or (x - y) is a multiple of 16, which draws diamonds 16
     * pixels across. floorMod on world coordinates keeps the pattern continuous across tile
     * boundaries.
     */
    private static void floor(final Sprites.Bitmap b, final int x0, final int y0) {
        for (int y = 0; y < TS; y++) {
            for (int x = 0; x < TS; x++) {
                final int ax = x0 + x;
                final int ay = y0 + y;
                int c = 0xFFE6D3A8;                       // warm stone
                if (Math.floorMod(ax + ay, TS) == 0 || Math.floorMod(ax - ay, TS) == 0) {
                    c = 0xFFB89C6C;                       // diamond seams
                } else if (Math.floorMod(ax + ay, TS) == TS / 2 && Math.floorMod(ax - ay, TS) == TS / 2) {
                    c = 0xFFC8AE80;
                } else if (noise(ax, ay, 4) < 30) {
                    c = 0xFFD8C498;                       // flecks
                }
                b.set(ax, ay, c);
            }
        }
    }

    /**
     * Paints one carpet tile whose borders depend on its neighbours, so a run of carpet cells
     * reads as one rug edged only on its outside.
     */
    private void carpet(final Sprites.Bitmap b, final int col, final int row, final int x0, final int y0) {
        // gold border on edges that meet non-carpet, a dark line inside it, small diamond studs
        final boolean l = tile(room, col - 1, row) != 'c';
        final boolean r = tile(room, col + 1, row) != 'c';
        final boolean u = tile(room, col, row - 1) != 'c';
        final boolean d = tile(room, col, row + 1) != 'c';
        for (int y = 0; y < TS; y++) {
            for (int x = 0; x < TS; x++) {
                int c = 0xFF96202A;
                // A two-pixel gold band on open edges, then a one-pixel dark line just inside it,
                // at pixel offset 2 or 13.
                if (l && x < 2 || r && x > TS - 3 || u && y < 2 || d && y > TS - 3) {
                    c = 0xFFD9A032;                       // gold lining
                } else if (l && x == 2 || r && x == TS - 3 || u && y == 2 || d && y == TS - 3) {
                    c = 0xFF6A1018;
                } else if (Math.floorMod(x0 + x + y0 + y, 8) == 0 && Math.floorMod(x0 + x - y0 - y, 8) == 0) {
                    c = 0xFFC0404A;
                } else if (noise(x0 + x, y0 + y, 5) < 25) {
                    c = 0xFF84181F;
                }
                b.set(x0 + x, y0 + y, c);
            }
        }
    }

    /**
     * Paints a ring cell as dark wall top. Its lower part gets a brick face when the cell below is
     * neither wall nor door, giving the rim depth, and the closed gate door is painted over it
     * last.
     */
    private void wall(final Sprites.Bitmap b, final int col, final int row, final int x0, final int y0) {
        // a wall cell shows a face when something that isn't wall lies below it (the room's rim)
        final char below = tile(room, col, row + 1);
        final boolean face = row < ROWS - 1 && below != 'W' && below != 'D';
        // doorway jambs: wall cells beside a doorway get gold trim
        final boolean jamb = isDoor(col - 1, row) || isDoor(col + 1, row)
            || isDoor(col, row - 1) || isDoor(col, row + 1);
        for (int y = 0; y < TS; y++) {
            for (int x = 0; x < TS; x++) {
                final int ax = x0 + x;
                final int ay = y0 + y;
                int c;
                // The face covers pixel rows 6 to 15 of the cell, since TS * 2 / 5 is 6 in integer
                // arithmetic.
                if (face && y >= TS * 2 / 5) {
                    int bandy = ay;                       // brick face
                    // Courses are 5 pixels tall, with mortar on every fifth world row. Vertical
                    // joints fall every 8 pixels, shifted by 4 on alternate courses.
                    final boolean mortar = Math.floorMod(bandy, 5) == 0
                        || Math.floorMod(ax + Math.floorMod(bandy / 5, 2) * 4, 8) == 0;
                    c = mortar ? 0xFF3A3242 : (noise(ax, ay, 6) < 40 ? 0xFF5E5468 : 0xFF544A5E);
                    // The bottom pixel row of a face becomes a dark shadow line against the floor.
                    if (y == TS - 1) {
                        c = 0xFF221C28;                   // shadow at the rim
                    }
                } else {
                    c = (noise(ax, ay, 7) < 50 ? 0xFF2A2430 : 0xFF221E28);
                    // The wall top gets a dark line on each 16-pixel tile boundary.
                    if (Math.floorMod(ax, TS) == 0 || Math.floorMod(ay, TS) == 0) {
                        c = 0xFF1A1620;
                    }
                }
                // Gold jamb trim goes only on face cells, and only on their outer two pixel
                // columns on each side.
                if (jamb && (x < 2 || x > TS - 3) && face) {
                    c = 0xFFD9A032;
                }
                b.set(ax, ay, c);
            }
        }
        // the closed gate door: wooden planks with iron bands
        if (tile(room, col, row) == 'D') {
            for (int y = 0; y < TS; y++) {
                for (int x = 0; x < TS; x++) {
                    int c = Math.floorMod(x0 + x, 5) == 0 ? 0xFF3A2414 : 0xFF6A4424;
                    if (y == 3 || y == TS - 5) {
                        c = 0xFF505860;
                    }
                    if (col == 7 && x == TS - 1 || col == 8 && x == 0) {
                        c = 0xFF1A0E06;  // seam between the two door leaves
                    }
                    b.set(x0 + x, y0 + y, c);
                }
            }
        }
    }

    /**
     * True for ring cells that are an open doorway or the closed gate door. Interior cells never
     * count, so only cells beside a doorway get jambs.
     */
    private boolean isDoor(final int col, final int row) {
        if (col < 0 || col >= COLS || row < 0 || row >= ROWS) {
            return false;
        }
        final boolean border = col == 0 || col == 15 || row == 0 || row == 12;
        final char ch = tile(room, col, row);
        return border && (ch == '.' || ch == 'D');
    }

    /**
     * Paints a round column top: a disc of radius 7.2 centred just below the cell middle, shaded
     * diagonally by mix. It has a dark rim beyond radius 6.2, a small highlight left of centre,
     * and a shadow crescent out to radius 8 under its lower half.
     */
    private static void pillar(final Sprites.Bitmap b, final int x0, final int y0) {
        for (int y = 0; y < TS; y++) {
            for (int x = 0; x < TS; x++) {
                final double dx = x - (TS - 1) / 2.0;
                final double dy = y - (TS + 1) / 2.0;
                final double d = Math.sqrt(dx * dx + dy * dy);
                if (d < TS * 0.45) {
                    final int c = mix(0xFF8C8494, 0xFF3A3442,
                        Math.min(1, Math.max(0, (dx + dy) / 10.0 + 0.5)));
                    int col = c;
                    if (d > 6.2) {
                        col = 0xFF2A2430;
                    }
                    if (d < 2.0 && dx < 0) {
                        col = 0xFFB0A8B8;
                    }
                    b.set(x0 + x, y0 + y, col);
                } else if (d < TS * 0.5 && dy > 0) {
                    b.set(x0 + x, y0 + y, 0xFF9C8458);    // shadow under the column
                }
            }
        }
    }

    /**
     * Room index 0, the throne room, gets a throne; every other room's 't' becomes a bookshelf.
     * Pixel row 0 keeps the floor already painted.
     */
    private void furniture(final Sprites.Bitmap b, final int x0, final int y0, final int col, final int r) {
        final boolean throne = r == 0;
        for (int y = 1; y < TS; y++) {
            for (int x = 0; x < TS; x++) {
                int c;
                if (throne) {
                    // Throne: a gold band over rows 1 to 4, then a seat between the side arms from
                    // row 5, with a different base colour on the last three rows.
                    c = y < 5 ? 0xFFD9A032 : x >= 2 && x <= TS - 3
                        ? (y < TS - 3 ? 0xFF7A1620 : 0xFF5A3A1A) : 0xFFB08020;
                    if (y == 1 && x % 4 == 1) {
                        c = 0xFF5CFF6A;                    // jewels
                    }
                } else {
                    c = y < 3 ? 0xFF4A2E18 : y > TS - 3 ? 0xFF2A180C : 0xFF5A381C;
                    if (y >= 4 && y <= TS - 4 && x > 0 && x < TS - 1) {
                        // The book colour index steps every 2 pixels and is offset by the tile
                        // column times 3, so neighbouring shelf tiles do not repeat the same spine
                        // order. Row 8 is the shelf board, and even columns are darkened by 30% to
                        // separate spines.
                        final int book = (x + col * 3) / 2 % 5;
                        final int[] colors = {0xFF8A2020, 0xFF20508A, 0xFF2A7A30, 0xFF8A6A20, 0xFF5A2A7A};
                        c = y == TS / 2 ? 0xFF2A180C : colors[book];
                        if (x % 2 == 0 && y != TS / 2) {
                            c = mix(c, 0xFF000000, 0.3);
                        }
                    }
                }
                b.set(x0 + x, y0 + y, c);
            }
        }
    }

    private static void statue(final Sprites.Bitmap b, final int x0, final int y0) {
        // Paints a statue: an ellipse with half-axes 4 and 5 centred at (7.5, 6.5), shaded
        // diagonally with two dark eye pixels, standing on a plinth in pixel rows 12 to 15. Pixels
        // outside the ellipse are skipped, so floor shows through.
        for (int y = 2; y < TS; y++) {
            for (int x = 2; x < TS - 2; x++) {
                int c;
                if (y > TS - 5) {
                    c = 0xFF4A4454;                        // plinth
                } else {
                    final double dx = x - 7.5;
                    final double dy = y - 6.5;
                    if (dx * dx / 16 + dy * dy / 25 > 1.0) {
                        continue;
                    }
                    c = mix(0xFF9A94A4, 0xFF4A4454,
                        Math.min(1, Math.max(0, (dx + dy) / 8.0 + 0.5)));
                    if ((x == 6 || x == 9) && y == 5) {
                        c = 0xFF1A1620;
                    }
                }
                b.set(x0 + x, y0 + y, c);
            }
        }
    }

    // ---- sprite art ------------------------------------------------------------------------

    private void buildSprites() {
        // One palette shared by every hero frame.
        final Map<Character, Integer> hero = Sprites.palette('o', 0xFF06140A, 'G', 0xFF1E5A2A,
            'g', 0xFF2F8A3E, 'h', 0xFF3FA650, 'k', 0xFF070809, 'e', 0xFF7CFF7C, 'M', 0xFF50555C,
            'm', 0xFF8A8F96);
        // Everything below is packed into one 256 by 128 sheet. Sprites are later looked up by
        // these string ids, so any rename has to match drawWorld and hud.
        final Sprites.Builder b = Sprites.builder("doom_quest", 256, 128);

        final String[] downA = {
            ".....oooooo.....",
            "....oGGGGGGo....",
            "...oGhhhhhhGo...",
            "...oGhkkkkhGo...",
            "..oGhkkkkkkhGo..",
            "..oGhkekkekhGo..",
            "..oGGkkkkkkGGo..",
            "..oGGGkkkkGGGo..",
            ".oGgGMmmmmmMGgGo",
            ".oGgGMmMMmmMGgGo",
            ".oGgGGMmmmMGGgGo",
            ".oGgGGGMMMGGGgGo",
            ".oGgGGGGGGGGGgGo",
            "..oGgGGGGGGGgGo.",
            "..oMMo....oMMo..",
            "..ooo......ooo..",
        };
        // Walking frames are copies of the standing frame with only the lowest rows replaced to
        // move the feet.
        final String[] downB = downA.clone();
        downB[13] = "..oGgGGGGGGGgGo.";
        downB[14] = "...oMMo..oMMo...";
        downB[15] = "...ooo....ooo...";
        final String[] upA = {
            ".....oooooo.....",
            "....oGGGGGGo....",
            "...oGhhhhhhGo...",
            "...oGhhGGhhGo...",
            "..oGhGGGGGGhGo..",
            "..oGGGGGGGGGGo..",
            "..oGGGGGGGGGGo..",
            "..oGGgGGGGgGGo..",
            ".oGgGGGGGGGGGgGo",
            ".oGgGGgGGgGGGgGo",
            ".oGgGGGGGGGGGgGo",
            ".oGgGGgGGgGGGgGo",
            ".oGgGGGGGGGGGgGo",
            "..oGgGGGGGGGgGo.",
            "..oMMo....oMMo..",
            "..ooo......ooo..",
        };
        final String[] upB = upA.clone();
        upB[14] = "...oMMo..oMMo...";
        upB[15] = "...ooo....ooo...";
        final String[] sideA = {
            "......ooooo.....",
            ".....oGGGGGo....",
            "....oGhhhhhGo...",
            "....oGhhkkkGo...",
            "...oGGhkkkkkho..",
            "...oGGhkkkekho..",
            "...oGGGkkkkko...",
            "...oGGGGkkkGo...",
            "..oGgGGMmmmMo...",
            "..oGgGGMmmmmMo..",
            "..oGgGGGMMMMeo..",
            "..oGgGGGGGGGo...",
            "..oGgGGGGGGGo...",
            "...oGgGGGGGo....",
            "....oMMooMMo....",
            "....ooo..ooo....",
        };
        final String[] sideB = sideA.clone();
        sideB[14] = "...oMMo..oMMo...";
        sideB[15] = "...ooo....ooo...";
        // Ids combine a facing prefix (hd, hu, hr, hl) with frame 0 or 1, matching the string
        // built in drawWorld. Left-facing frames are mirrors of the right-facing ones.
        b.add("hd0", hero, downA).add("hd1", hero, downB).add("hu0", hero, upA)
            .add("hu1", hero, upB).add("hr0", hero, sideA).add("hr1", hero, sideB)
            .mirror("hl0", "hr0").mirror("hl1", "hr1");
        b.tint("hflash", "hd0", 0xFFFFFFFF);

        // Bots: dormant and awake palettes over one shape.
        final String[] bot = {
            ".......o........",
            "......oyo.......",
            ".......o........",
            ".....oooooo.....",
            "....oMmmmmMo....",
            "...oMmmmmmmMo...",
            "...oMvvvvvvMo...",
            "...oMmmmmmmMo...",
            "..oooMMMMMMooo..",
            ".oMmoMmvvmMoMmo.",
            ".oMmoMmmmmMoMmo.",
            ".ooooMMMMMMoooo.",
            "....oMo..oMo....",
            "...oMo....oMo...",
            "..oMMo....oMMo..",
            "..ooo......ooo..",
        };
        // bot0 is the dormant look and bot1 the awake one. drawWorld picks between them from
        // botOn, and hud from botsOn.
        b.add("bot0", Sprites.palette('o', 0xFF101214, 'M', 0xFF4A5058, 'm', 0xFF6E747C,
            'v', 0xFF202428, 'y', 0xFF3A3A3A), bot);
        b.add("bot1", Sprites.palette('o', 0xFF101214, 'M', 0xFF4A5058, 'm', 0xFF7E868C,
            'v', 0xFF5CFF6A, 'y', 0xFFB0FFB0), bot);

        // Mob 0: winged drifter.
        final Map<Character, Integer> wing = Sprites.palette('o', 0xFF120818, 'P', 0xFF4A2A6A,
            'y', 0xFFFFE040, 'w', 0xFFFFFFFF);
        b.add("m0a", wing,
            "................",
            "................",
            "o..............o",
            "Po....oooo....oP",
            "PPo..oPPPPo..oPP",
            "PPPooPyPPyPooPPP",
            ".PPPPPPPPPPPPPP.",
            "..PPPPPPPPPPPP..",
            "...PP.PPPP.PP...",
            "......PwwP......",
            "......P..P......");
        b.add("m0b", wing,
            "................",
            "................",
            "................",
            "......oooo......",
            ".....oPPPPo.....",
            "...ooPyPPyPoo...",
            "..PPPPPPPPPPPP..",
            ".PPPPPPPPPPPPPP.",
            "PPP...PPPP...PPP",
            "PP....PwwP....PP",
            "P.....P..P.....P");

        // Mob 1: wanderer.
        final Map<Character, Integer> shard = Sprites.palette('c', 0xFF3AA8B0, 'C', 0xFF1E6E78,
            'r', 0xFFFF4040);
        b.add("m1a", shard,
            "................",
            "................",
            "................",
            "......c..c......",
            "...c..cccc..c...",
            "....cCCCCCCc....",
            "...cCCrCCrCCc...",
            "..cCCCCCCCCCCc..",
            "...cCCCCCCCCc...",
            "..c.cCCCCCCc.c..",
            ".c..c.c..c.c..c.",
            "c...c......c...c");
        b.add("m1b", shard,
            "................",
            "................",
            "................",
            "......c..c......",
            "...c..cccc..c...",
            "....cCCCCCCc....",
            "...cCCrCCrCCc...",
            "..cCCCCCCCCCCc..",
            "...cCCCCCCCCc...",
            ".c.cCCCCCCCCc.c.",
            "c...c.c..c.c...c",
            "....c......c....");

        // Mob 2: floating eye.
        final Map<Character, Integer> eye = Sprites.palette('o', 0xFF200818, 'E', 0xFFB02A8A,
            'w', 0xFFF0E8F0, 'k', 0xFFFF2050);
        b.add("m2a", eye,
            "................",
            "................",
            "................",
            ".....oooooo.....",
            "....oEEEEEEo....",
            "...oEEwwwwEEo...",
            "...oEwwkkwwEo...",
            "...oEwwkkwwEo...",
            "...oEEwwwwEEo...",
            "....oEEEEEEo....",
            ".....oEoEoEo....",
            "....E..E..E.....",
            "...E..E..E......");
        b.add("m2b", eye,
            "................",
            "................",
            "................",
            ".....oooooo.....",
            "....oEEEEEEo....",
            "...oEEwwwwEEo...",
            "...oEwkkwwwEo...",
            "...oEwkkwwwEo...",
            "...oEEwwwwEEo...",
            "....oEEEEEEo....",
            ".....oEoEoEo....",
            ".....E..E..E....",
            "......E..E..E...");

        // Mob 3: charging hound.
        final Map<Character, Integer> hound = Sprites.palette('o', 0xFF0E0E10, 'D', 0xFF3A3A44,
            'r', 0xFFFF3020, 'w', 0xFFE8E8E8);
        b.add("m3a", hound,
            "................",
            "................",
            "................",
            "................",
            "................",
            "...........oo...",
            "..........oDDo..",
            "o........oDDrDo.",
            "Do.oooooooDDDDDo",
            ".DDDDDDDDDDDDww.",
            ".DDDDDDDDDDDDo..",
            "..DD.DD..DD.DD..",
            "..D..D....D..D..");
        b.add("m3b", hound,
            "................",
            "................",
            "................",
            "................",
            "................",
            "...........oo...",
            "..........oDDo..",
            ".o.......oDDrDo.",
            "Do.oooooooDDDDDo",
            ".DDDDDDDDDDDDww.",
            ".DDDDDDDDDDDDo..",
            ".DD..DD.DD..DD..",
            ".D...D...D...D..");
        // Only the hound gets mirrored frames; drawWorld adds the l suffix when its vx is
        // negative.
        b.mirror("m3al", "m3a").mirror("m3bl", "m3b");

        // Braziers & flames.
        final Map<Character, Integer> gold = Sprites.palette('o', 0xFF3A2208, 'Y', 0xFFD9A032,
            'y', 0xFFFFE070, 'r', 0xFFB02010, 'O', 0xFFFF7A20, 'w', 0xFFFFF3B0);
        b.add("brazier", gold,
            "................",
            "................",
            "................",
            "................",
            "................",
            "................",
            "................",
            ".oooooooooooooo.",
            "..oYYYYYYYYYYo..",
            "...oYyyyyyyYo...",
            "....oYYYYYYo....",
            "......oYYo......",
            "......oYYo......",
            ".....oYYYYo.....",
            "....oYYYYYYo....",
            "....oooooooo....");
        // Two flame frames drawn over the brazier, which drawWorld alternates.
        b.add("flame0", gold,
            "......r..r......",
            ".....rOr.Or.....",
            ".....rOOrOOr....",
            "....rOOyyOOr....",
            "....rOyyyyOr....",
            "....rOywwyOr....",
            ".....rOyyOr.....");
        b.add("flame1", gold,
            ".......r........",
            "....r..rOr..r...",
            "....rOrOOOrOr...",
            "....rOOyyyOOr...",
            "....rOyyyyyOr...",
            "....rOywwyOr....",
            ".....rOyyOr.....");

        // Hero's bolt.
        b.add("bolt", Sprites.palette('g', 0xFF5CFF6A, 'w', 0xFFE0FFE0, 'G', 0xFF1E8A2A),
            ".GgG.",
            "GgwgG",
            "gwwwg",
            "GgwgG",
            ".GgG.");

        // Builds the sheet once; dispose releases it.
        sheet = b.build();
    }

    // ---- mobs --------------------------------------------------------------------------------

    private static final class Mob {
        int kind;
        int hp;
        int timer;
        int state;
        int hurt;
        double x;
        double y;
        double vx;
        double vy;
        double hx;
        double hy;
    }

    // ---- tick ---------------------------------------------------------------------------------

    @Override
    public void tick(final ArcadeContext ctx) {
        // These counters run even while the prompt or an ending sequence pauses play, so popups
        // fade and the denied and granted flashes keep counting.
        anim++;
        startTick++;
        popups.removeIf(p -> --p[3] <= 0);
        if (banner > 0) {
            banner--;
        }
        if (denied > 0) {
            denied--;
        }
        // After a correct password nothing else moves, and the game closes itself when the
        // countdown reaches 0.
        if (granted > 0) {
            // Password accepted: hold a beat, then close the game.
            if (--granted == 0) {
                ctx.close();
            }
            return;
        }
        if (prompt) {
            // The prompt pauses the game.
            return;
        }
        // While dying or after winning, the world freezes and only the timer runs; over flips
        // after 90 or 200 ticks respectively.
        if (dying > 0) {
            dying++;
            if (dying > 90) {
                over = true;
            }
            return;
        }
        if (won > 0) {
            won++;
            if (won > 200) {
                over = true;
            }
            return;
        }
        if (invuln > 0) {
            invuln--;
        }
        if (fireCool > 0) {
            fireCool--;
        }
        // The hero moves before bolts, mobs and orbs, so new bolts and room changes take effect on
        // this tick.
        moveHero(ctx);

        // moveHero can open the prompt or win. The rest of the tick is skipped so nothing hits the
        // hero on that same tick.
        if (prompt || won > 0) {
            return;
        }

        // Bolts.
        for (final Iterator<double[]> it = bolts.iterator(); it.hasNext(); ) {
            final double[] b = it.next();
            b[0] += b[2];
            b[1] += b[3];
            // Bolts die on solid tiles or outside the 256 by 208 world. solid() treats off-grid
            // points as open, so the bounds test is what removes bolts that fly out through a
            // doorway.
            if (solid(b[0], b[1]) || b[0] < 0 || b[0] > W || b[1] < 0 || b[1] > ROWS * TS) {
                it.remove();
                continue;
            }
            boolean spent = false;
            for (final Mob m : mobs) {
                // A bolt damages at most one mob: the first in list order within 8 pixels on both
                // axes.
                if (Math.abs(m.x - b[0]) < 8 && Math.abs(m.y - b[1]) < 8) {
                    m.hp--;
                    m.hurt = 8;
                    spent = true;
                    ctx.sfx(Chiptune.Inst.SNARE, -1, 0.4f);
                    if (m.hp <= 0) {
                        // Points by kind: 100 for the drifter, 150 wanderer, 200 eye, 300 hound.
                        final int pts = new int[] {100, 150, 200, 300}[m.kind];
                        score += pts;
                        popups.add(new int[] {(int) m.x, (int) m.y - 10, pts, 40});
                        ctx.sfx(Chiptune.Inst.BIT, 50, 0.4f);
                        // On average one kill in five drops a heart lasting 600 ticks.
                        if (ctx.random().nextInt(5) == 0) {
                            hearts.add(new double[] {m.x, m.y, 600});
                        }
                    }
                    break;
                }
            }
            if (spent) {
                it.remove();
            }
        }
        // Dead mobs are removed after the bolt loop, so the mob list is not changed while bolts
        // iterate over it.
        mobs.removeIf(m -> m.hp <= 0);

        moveMobs(ctx);

        // Orbs.
        for (final Iterator<double[]> it = orbs.iterator(); it.hasNext(); ) {
            final double[] o = it.next();
            o[0] += o[2];
            o[1] += o[3];
            if (solid(o[0], o[1]) || o[0] < 0 || o[0] > W || o[1] < 0 || o[1] > ROWS * TS) {
                it.remove();
                continue;
            }
            // Orbs hit within 6 pixels horizontally and 8 vertically of a point 4 pixels above hy.
            // The orb is used up even if invulnerability makes hurt() ignore it.
            if (Math.abs(o[0] - hx) < 6 && Math.abs(o[1] - (hy - 4)) < 8) {
                it.remove();
                hurt(ctx);
            }
        }

        // Hearts.
        for (final Iterator<double[]> it = hearts.iterator(); it.hasNext(); ) {
            final double[] h = it.next();
            // A heart's third field is its remaining lifetime, decremented in place.
            if ((h[2] -= 1) <= 0) {
                it.remove();
                continue;
            }
            if (Math.abs(h[0] - hx) < 10 && Math.abs(h[1] - hy) < 12) {
                it.remove();
                // Picking one up at full health still uses the heart.
                hp = Math.min(MAX_HP, hp + 1);
                ctx.sfx(Chiptune.Inst.BELL, 84, 0.5f);
            }
        }

    }

    /**
     * Handles movement, room exits, firing, waking bots and the portal in that order. An exit
     * changes room before firing is checked, so a bolt fired on that tick spawns in the new room.
     */
    private void moveHero(final ArcadeContext ctx) {
        // Opposing directions cancel, so each axis gives -1, 0 or 1.
        double dx = (ctx.held(ArcadeContext.Btn.RIGHT) ? 1 : 0) - (ctx.held(ArcadeContext.Btn.LEFT) ? 1 : 0);
        double dy = (ctx.held(ArcadeContext.Btn.DOWN) ? 1 : 0) - (ctx.held(ArcadeContext.Btn.UP) ? 1 : 0);
        if (dx != 0 || dy != 0) {
            // Normalises to a speed of 1.25 pixels per tick, so a diagonal moves about 0.88 on
            // each axis rather than 1.25.
            final double len = Math.hypot(dx, dy);
            final double sp = 1.25;
            dx = dx / len * sp;
            dy = dy / len * sp;
            // When the axes are equal, as on any diagonal, the vertical facing wins.
            facing = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 2 : 3) : (dy > 0 ? 0 : 1);
            walkAnim++;
            // slide: axis-separated moves with wall-probing so corners never block you dead
            if (!blocked(hx + dx, hy, 5, 4)) {
                hx += dx;
            } else if (dy == 0) {
                // Purely horizontal input against an edge: tries offsets of 1 to 6 pixels, above
                // first and then below at each step, and eases 0.75 pixels toward the first clear
                // one. This steers the hero into a doorway or around a corner.
                for (int s = 1; s <= 6; s++) {
                    if (!blocked(hx + dx, hy - s, 5, 4)) {
                        hy -= 0.75;
                        break;
                    }
                    if (!blocked(hx + dx, hy + s, 5, 4)) {
                        hy += 0.75;
                        break;
                    }
                }
            }
            // The vertical test uses the hx already updated by the horizontal step above.
            if (!blocked(hx, hy + dy, 5, 4)) {
                hy += dy;
            } else if (dx == 0) {
                for (int s = 1; s <= 6; s++) {
                    if (!blocked(hx - s, hy + dy, 5, 4)) {
                        hx -= 0.75;
                        break;
                    }
                    if (!blocked(hx + s, hy + dy, 5, 4)) {
                        hx += 0.75;
                        break;
                    }
                }
            }
        }

        // Room exits — leaving the gate room through its south door wins the game.
        final Room rm = ROOMS[room];
        // Exit thresholds sit 2 pixels inside the world edge and can only be reached through
        // doorways. The new position puts the hero 6 pixels inside the opposite edge of the next
        // room.
        if (hy > ROWS * TS - 2) {
            // The gate room has no room below it, so crossing its south threshold is the win
            // condition.
            if (room == GATE) {
                win(ctx);
                return;
            }
            change(ctx, rm.gx, rm.gy + 1, hx, 6);
        } else if (hy < 2) {
            change(ctx, rm.gx, rm.gy - 1, hx, ROWS * TS - 6);
        } else if (hx < 2) {
            // Example: leaving west at hy 110 enters the room to the left at (250, 110).
            change(ctx, rm.gx - 1, rm.gy, W - 6, hy);
        } else if (hx > W - 2) {
            change(ctx, rm.gx + 1, rm.gy, 6, hy);
        }

        // Firing.
        if (ctx.pressed(ArcadeContext.Btn.A) && fireCool == 0 && bolts.size() < 3) {
            final double[] dir = new double[] {0, 0};
            switch (facing) {
                case 0 -> dir[1] = 1;
                case 1 -> dir[1] = -1;
                case 2 -> dir[0] = 1;
                default -> dir[0] = -1;
            }
            // Spawns 6 pixels ahead of the hero along the facing, with y raised by 6 to body
            // height, moving 3.2 pixels per tick.
            bolts.add(new double[] {hx + dir[0] * 6, hy - 6 + dir[1] * 6, dir[0] * 3.2, dir[1] * 3.2});
            fireCool = 14;
            ctx.sfx(Chiptune.Inst.FLUTE, 79, 0.25f);
        }

        // Interact: wake a nearby bot.
        if (ctx.pressed(ArcadeContext.Btn.B) || ctx.pressed(ArcadeContext.Btn.START)
            || ctx.keyHeld(org.lwjgl.glfw.GLFW.GLFW_KEY_E)) {
            final int[] near = nearBot();
            if (near != null && !botOn[near[0]]) {
                botOn[near[0]] = true;
                botsOn++;
                score += 500;
                // The popup sits above the bot's tile: x at the tile centre, y 4 pixels above its
                // top.
                popups.add(new int[] {near[1] * TS + TS / 2, near[2] * TS - 4, 500, 60});
                ctx.sfx(Chiptune.Inst.IRON_XYLOPHONE, 62, 0.6f);
                ctx.sfx(Chiptune.Inst.IRON_XYLOPHONE, 69, 0.6f);
                ctx.sfx(Chiptune.Inst.BELL, 86, 0.4f);
                // Tells the host which bot index woke.
                ctx.sendEvent("bot", near[0]);
                // Reaching eight bots shows the all-awake notice for 90 ticks and then the room
                // name for 90 more, because render uses the notice only while banner is above 90.
                if (botsOn == BOTS) {
                    if (room == GATE) {
                        seeGate(ctx);
                    }
                    banner = 180;
                    ctx.sfx(Chiptune.Inst.CHIME, 74, 0.6f);
                    ctx.sfx(Chiptune.Inst.CHIME, 81, 0.6f);
                }
            }
        }

        // Portal: stepping in opens the password prompt; stepping well away re-arms it.
        if (portalOpen()) {
            // The portal sits at the chambers' horizontal centre, 112 pixels down in world
            // coordinates.
            final double d = Math.hypot(hx - W / 2.0, hy - portalY());
            if (d < 14 && portalArmed) {
                // This event goes out on every portal entry, in addition to the once-per-run send
                // in enterRoom.
                ctx.sendEvent("chamber", botsOn);
                prompt = true;
                portalArmed = false;
                typed.setLength(0);
                keyIndex = 0;
                ctx.sfx(Chiptune.Inst.CHIME, 86, 0.5f);
            } else if (d > 30) {
                portalArmed = true;
            }
        }

    }

    /** Reports the gate once, when the gate room is reached with all bots awake on the secret machine. */
    private void seeGate(final ArcadeContext ctx) {
        // Guards against a null context. gateSeen latches, so the gate event goes out at most once
        // per run.
        if (!gateSeen && botsOn >= BOTS && ctx != null && secretMachine) {
            gateSeen = true;
            ctx.sendEvent("gate", botsOn);
        }
    }

    /**
     * All four must hold: standing in the chambers, all bots awake, the gate already reached with
     * them awake, and this cabinet flagged as the secret machine.
     */
    private boolean portalOpen() {
        return room == CHAMBERS && botsOn >= BOTS && gateSeen && secretMachine;
    }

    private static double portalY() {
        // World y of the portal centre, the top of tile row 7.
        return 7 * TS;
    }

    private void change(final ArcadeContext ctx, final int gx, final int gy, final double nx, final double ny) {
        // Returns without moving the hero when no room lies in that direction.
        final int r = roomIndex(gx, gy);
        if (r < 0) {
            return;
        }
        hx = nx;
        hy = ny;
        enterRoom(r, ctx);
    }

    private void win(final ArcadeContext ctx) {
        won = 1;
        victory = true;
        // Divides ticks by 60 for seconds. The bonus is 5000, plus 3000 minus 5 per second
        // (nothing after 600 s), plus 500 per remaining heart; for example, 300 s with 3 hp adds
        // 5000 + 1500 + 1500 = 8000.
        final int seconds = (int) (startTick / 60);
        score += 5000 + Math.max(0, 3000 - seconds * 5) + hp * 500;
        ctx.music().play(VICTORY);
    }

    /**
     * Returns {bot index, column, row} for the first bot, dormant or awake, in row-major order
     * whose tile centre lies within 24 pixels of (hx, hy), or null if there is none.
     */
    private int[] nearBot() {
        for (int row = 1; row < ROWS - 1; row++) {
            for (int col = 1; col < COLS - 1; col++) {
                if (tile(room, col, row) == 'B'
                    && Math.hypot(col * TS + TS / 2.0 - hx, row * TS + TS / 2.0 - hy) < TS * 1.5) {
                    return new int[] {botIndexAt(room, col, row), col, row};
                }
            }
        }
        return null;
    }

    private void hurt(final ArcadeContext ctx) {
        // Damage is ignored during invulnerability or once dying. Each hit costs one heart and
        // grants 60 ticks of invulnerability.
        if (invuln > 0 || dying > 0) {
            return;
        }
        hp--;
        invuln = 60;
        hurtFlash = 10;
        ctx.sfx(Chiptune.Inst.BASS, 40, 0.7f);
        // At zero hearts the music stops and the dying timer starts; tick handles the rest.
        if (hp <= 0) {
            dying = 1;
            ctx.music().stop();
            ctx.sfx(Chiptune.Inst.DIDGERIDOO, 38, 0.8f);
        }
    }

    // ---- enemies --------------------------------------------------------------------------------

    private void moveMobs(final ArcadeContext ctx) {
        final Random rand = ctx.random();
        for (final Mob m : mobs) {
            if (m.hurt > 0) {
                m.hurt--;
            }
            m.timer++;
            // The aim vector points at the hero's body, 6 pixels above hy.
            final double tx = hx - m.x;
            final double ty = hy - 6 - m.y;
            // Clamped to at least 1 so the unit-vector divisions below cannot divide by zero when
            // a mob sits on the hero.
            final double dist = Math.max(1, Math.hypot(tx, ty));
            switch (m.kind) {
                case 0 -> {
                    // drifts toward the hero with a wobble, ignoring walls
                    m.vx += tx / dist * 0.04;
                    m.vy += ty / dist * 0.04 + Math.sin(m.timer / 8.0) * 0.05;
                    final double sp = Math.hypot(m.vx, m.vy);
                    if (sp > 0.75) {
                        m.vx *= 0.75 / sp;
                        m.vy *= 0.75 / sp;
                    }
                    m.x = Math.max(TS, Math.min(W - TS, m.x + m.vx));
                    m.y = Math.max(TS, Math.min(ROWS * TS - TS, m.y + m.vy));
                }
                case 1 -> {
                    // wanders; turns at walls or at random, sometimes toward the hero
                    if (m.vx == 0 && m.vy == 0) {
                        m.vx = 0.9;
                    }
                    // Turns when the next step is blocked, or on a 1-in-200 chance. One turn in
                    // three heads along the hero's dominant axis; the rest pick a random cardinal
                    // direction. The mob stays put on the tick it turns.
                    if (blocked(m.x + m.vx, m.y + m.vy, 6, 5) || rand.nextInt(200) == 0) {
                        final int d = rand.nextInt(4);
                        if (rand.nextInt(3) == 0) {
                            // Direction codes here are 0 right, 1 left, 2 down, 3 up.
                            final int dd = Math.abs(tx) > Math.abs(ty)
                                ? (tx > 0 ? 0 : 1) : (ty > 0 ? 2 : 3);
                            m.vx = dd == 0 ? 0.9 : dd == 1 ? -0.9 : 0;
                            m.vy = dd == 2 ? 0.9 : dd == 3 ? -0.9 : 0;
                        } else {
                            m.vx = d == 0 ? 0.9 : d == 1 ? -0.9 : 0;
                            m.vy = d == 2 ? 0.9 : d == 3 ? -0.9 : 0;
                        }
                    } else {
                        m.x += m.vx;
                        m.y += m.vy;
                    }
                }
                case 2 -> {
                    // eye: circles its home spot, fires orbs at the hero
                    m.x = m.hx + Math.cos(m.timer / 50.0) * 14;
                    m.y = m.hy + Math.sin(m.timer / 35.0) * 10;
                    // Fires every 120 of its own ticks while the hero is within 180 pixels, at 1.4
                    // pixels per tick toward the hero's current position.
                    if (m.timer % 120 == 0 && dist < 180) {
                        orbs.add(new double[] {m.x, m.y, tx / dist * 1.4, ty / dist * 1.4});
                        ctx.sfx(Chiptune.Inst.PLING, 55, 0.25f);
                    }
                }
                default -> {
                    // hound: patrol → lock on → charge
                    if (m.state == 0) {
                        if (dist < 90 && m.timer > 40) {
                            m.state = 1;
                            m.timer = 0;
                            ctx.sfx(Chiptune.Inst.DIDGERIDOO, 45, 0.3f);
                        } else if (m.timer % 60 == 0) {
                            m.vx = rand.nextDouble() - 0.5;
                            m.vy = rand.nextDouble() - 0.5;
                        }
                        if (!blocked(m.x + m.vx * 0.5, m.y + m.vy * 0.5, 6, 4)) {
                            m.x += m.vx * 0.5;
                            m.y += m.vy * 0.5;
                        }
                    } else if (m.state == 1) {
                        // Lock: holds still for 24 ticks while render shakes it, then charges at
                        // 2.4 pixels per tick along the direction to the hero at that moment.
                        if (m.timer > 24) {
                            m.state = 2;
                            m.timer = 0;
                            m.vx = tx / dist * 2.4;
                            m.vy = ty / dist * 2.4;
                        }
                    } else {
                        // The charge ends after 32 ticks or at the first blocked step, returning
                        // to patrol with zero velocity and a reset timer.
                        if (m.timer > 32 || blocked(m.x + m.vx, m.y + m.vy, 6, 4)) {
                            m.state = 0;
                            m.timer = 0;
                            m.vx = m.vy = 0;
                        } else {
                            m.x += m.vx;
                            m.y += m.vy;
                        }
                    }
                }
            }
            // Contact damage for every kind: a box 20 pixels square around the hero's body.
            if (Math.abs(m.x - hx) < 10 && Math.abs(m.y - (hy - 6)) < 10) {
                hurt(ctx);
            }
        }
    }

    // ---- input: the password prompt ------------------------------------------------------------
    //
    // Arrows move the selection over the on-screen keys, Space presses the selected key, Enter
    // submits and Backspace deletes. Letters and digits can also be typed directly (charTyped).
    // The mouse hovers and clicks keys.

    @Override
    public boolean typing() {
        // Reports whether the prompt is open; keyPressed and charTyped also ignore input unless it
        // is.
        return prompt;
    }

    @Override
    public boolean keyPressed(final ArcadeContext ctx, final int key, final int mods) {
        // Input is refused once the password is accepted, so the closing countdown cannot be
        // disturbed. Returning false leaves the key unhandled.
        if (!prompt || granted > 0) {
            return false;
        }
        switch (key) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> moveKey(-1, 0);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> moveKey(1, 0);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> moveKey(0, -1);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> moveKey(0, 1);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE -> press(ctx, keyLabel(keyIndex));
            // Both Enter keys submit, and Backspace deletes wherever the selection is.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> press(ctx, "OK");
            case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> press(ctx, "DEL");
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(final ArcadeContext ctx, final char ch) {
        if (!prompt || granted > 0) {
            return false;
        }
        // Accepts only ASCII letters and digits, upper-cased to match the key labels; anything
        // else is left unhandled.
        if (Character.isLetterOrDigit(ch) && ch < 128) {
            type(ctx, Character.toUpperCase(ch));
            return true;
        }
        return false;
    }

    private void type(final ArcadeContext ctx, final char ch) {
        // Caps input at 10 characters, the number of slots drawn; further presses play a low note
        // instead.
        if (typed.length() < 10) {
            typed.append(ch);
            ctx.sfx(Chiptune.Inst.HAT, -1, 0.3f);
        } else {
            ctx.sfx(Chiptune.Inst.BASS, 36, 0.4f);
        }
    }

    private static String keyLabel(final int index) {
        // Walks the rows subtracting their lengths; index 15 is P (row 1, offset 5). An index past
        // the last key falls back to OK.
        int i = index;
        for (final String[] row : KEYS) {
            if (i < row.length) {
                return row[i];
            }
            i -= row.length;
        }
        return "OK";
    }

    /** {col, row} of the selected key. */
    private static int[] keyPos(final int index) {
        // Same walk as keyLabel, but returns {column, row}; an out-of-range index maps to the
        // first key.
        int i = index;
        for (int r = 0; r < KEYS.length; r++) {
            if (i < KEYS[r].length) {
                return new int[] {i, r};
            }
            i -= KEYS[r].length;
        }
        return new int[] {0, 0};
    }

    /** {x, y, width} of the key cell (keys are 16 wide, the bottom row's specials are 22). */
    private static int[] keyBox(final int col, final int row) {
        // The last three keys on row 3 (DEL, BACK, OK) are 22 pixels wide at x 146, 170 and 194.
        // Every other key is 16 wide at KX + col * 18; for example, row 3 column 5 ('9') spans x
        // 128 to 143.
        if (row == 3 && col >= 6) {
            return new int[] {146 + (col - 6) * 24, KY + row * KH, 22};
        }
        return new int[] {KX + col * KW, KY + row * KH, KH};
    }

    /**
     * Move the selection through a rectangular grid, the way an arrow pad does: left/right in the row
     * (wrapping), up/down across rows keeping the column nearest the current cell's centre.
     */
    private void moveKey(final int dx, final int dy) {
        // Up and down clamp at the top and bottom rows, so pressing up on row 0 stays on row 0.
        final int[] p = keyPos(keyIndex);
        int col = p[0];
        final int row = Math.max(0, Math.min(KEYS.length - 1, p[1] + dy));
        if (dy != 0) {
            // landing row: pick the cell whose centre is closest to the current centre
            final int[] b = keyBox(p[0], p[1]);
            // Example: from OK (x 194, width 22, centre 205), moving up to row 2, column 9 centres
            // at 208 and beats column 8 at 190, so the selection lands on '3'.
            final int cx = b[0] + b[2] / 2;
            int best = 0;
            int bestD = Integer.MAX_VALUE;
            for (int c = 0; c < KEYS[row].length; c++) {
                final int[] bb = keyBox(c, row);
                final int d = Math.abs(bb[0] + bb[2] / 2 - cx);
                if (d < bestD) {
                    bestD = d;
                    best = c;
                }
            }
            col = best;
        } else {
            // Left and right wrap within the row using that row's own length, so row 3 wraps after
            // 9 keys.
            col = Math.floorMod(col + dx, KEYS[row].length);
        }
        // flatten (row, col) back to a linear index
        int index = 0;
        for (int r = 0; r < row; r++) {
            index += KEYS[r].length;
        }
        keyIndex = index + col;
    }

    /** Activate a key (by label): append a character, delete, close the prompt, or submit. */
    private void press(final ArcadeContext ctx, final String label) {
        switch (label) {
            case "DEL" -> {
                if (typed.length() > 0) {
                    typed.setLength(typed.length() - 1);
                    ctx.sfx(Chiptune.Inst.HAT, -1, 0.3f);
                }
            }
            case "BACK" -> {
                // Closes the prompt but leaves portalArmed false, so the hero has to walk more
                // than 30 pixels off the portal before it can reopen. typed is cleared when the
                // prompt next opens.
                prompt = false;
                ctx.sfx(Chiptune.Inst.PLING, 60, 0.3f);
            }
            case "OK" -> submit(ctx);
            // Any other label is a single letter or digit, and its first character is typed.
            default -> type(ctx, label.charAt(0));
        }
    }

    private void submit(final ArcadeContext ctx) {
        final String word = typed.toString();
        // Compares against a fixed word, ignoring case. On a match the word and the bot count go
        // to the host, and the game closes after 50 ticks.
        if (word.equalsIgnoreCase("doomsday")) {
            ctx.sendEvent("password", botsOn, word);
            granted = 50;
            ctx.music().stop();
            ctx.sfx(Chiptune.Inst.CHIME, 74, 0.7f);
            ctx.sfx(Chiptune.Inst.CHIME, 81, 0.7f);
            ctx.sfx(Chiptune.Inst.BELL, 86, 0.6f);
        } else {
            // A wrong word clears the input and flashes the denial for 90 ticks; the prompt stays
            // open for another try.
            denied = 90;
            typed.setLength(0);
            ctx.sfx(Chiptune.Inst.DIDGERIDOO, 36, 0.8f);
            ctx.sfx(Chiptune.Inst.BASS, 31, 0.8f);
        }
    }

    // Mouse: clicking a key selects and presses it.

    @Override
    public boolean mouseClicked(final ArcadeContext ctx, final double x, final double y, final int button) {
        // Acts only on the primary button, and only while the prompt is open and not yet accepted.
        if (!prompt || granted > 0 || button != 0) {
            return false;
        }
        final int i = keyUnder(x, y);
        if (i >= 0) {
            // A click also moves the keyboard selection to the clicked key.
            keyIndex = i;
            press(ctx, keyLabel(i));
            return true;
        }
        return false;
    }

    @Override
    public void mouseMoved(final ArcadeContext ctx, final double x, final double y) {
        // Hovering moves the selection, and moving off the keys keeps the last one.
        if (prompt) {
            final int i = keyUnder(x, y);
            if (i >= 0) {
                keyIndex = i;
            }
        }
    }

    /** Index of the on-screen key under (x, y), or -1. */
    private int keyUnder(final double x, final double y) {
        int index = 0;
        for (int r = 0; r < KEYS.length; r++) {
            for (int c = 0; c < KEYS[r].length; c++) {
                final int[] b = keyBox(c, r);
                // The hit area matches the drawn key: its full width and KH - 2 = 14 pixels tall,
                // so the 2-pixel gaps between rows belong to no key.
                if (x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + KH - 2) {
                    return index + c;
                }
            }
            index += KEYS[r].length;
        }
        return -1;
    }

    @Override
    public boolean isOver() {
        // Set by the dying and victory timers in tick; a correct password ends the game through
        // ctx.close instead.
        return over;
    }

    @Override
    public int score() {
        return score;
    }

    @Override
    public String overTitle() {
        // Returns a key string for the ending, chosen by whether win() ran.
        return victory ? "victory" : "game_over";
    }

    @Override
    public void dispose() {
        // The null checks cover a dispose that happens without init.
        if (sheet != null) {
            sheet.release();
        }
        if (roomBmp != null) {
            roomBmp.release();
        }
    }

    // ---- rendering ------------------------------------------------------------------------------

    private static final ResourceLocation HEART =
        ResourceLocation.withDefaultNamespace("textures/gui/sprites/hud/heart/full.png");
    /**
     * Standard HUD heart textures, drawn at 9 by 9 pixels.
     */
    private static final ResourceLocation HEART_EMPTY =
        ResourceLocation.withDefaultNamespace("textures/gui/sprites/hud/heart/container.png");

    /**
     * Refreshed from LowPerf at the start of each render and attract frame; darkness() reads it to
     * pick the cell size.
     */
    private boolean lowPerf;

    /** Heart row, awake-bot counter, room name and score. */
    private void hud(final ArcadeCanvas c) {
        // Fills the 16-pixel band above the world. Hearts sit 10 pixels apart from x = 4, shown
        // full for each remaining hit point.
        c.rect(0, 0, W, OY, 0xFF0A0810);
        for (int i = 0; i < MAX_HP; i++) {
            c.blit(i < hp ? HEART : HEART_EMPTY, 4 + i * 10, 3, 9, 9, 0, 0, 9, 9, 9, 9);
        }
        // The bot icon and counter switch to the awake look once every bot is awake.
        c.sprite(sheet, botsOn >= BOTS ? "bot1" : "bot0", 62, 0, 12, 12);
        c.text(botsOn + "/" + BOTS, 76, 3, botsOn >= BOTS ? 0xFF5CFF6A : 0xFFB0B0C0);
        c.textCentered(ROOMS[room].name, 150, 3, 0xFFD9A032);
        // Score is zero-padded to six digits with a fixed locale, so the digits do not vary with
        // system settings.
        c.textRight(String.format(Locale.ROOT, "%06d", score), W - 4, 3, 0xFFFFFFFF);
    }

    private void drawWorld(final ArcadeCanvas c, final boolean live) {
        // Draws static tiles first, then animated fixtures, effects, mobs, projectiles, the hero
        // and popups, and the darkness pass last so everything in the world is dimmed. Both
        // callers draw the HUD afterwards, so it stays undimmed.
        c.bitmap(roomBmp, 0, OY);

        // Fixtures.
        for (int row = 1; row < ROWS - 1; row++) {
            for (int col = 1; col < COLS - 1; col++) {
                final char ch = tile(room, col, row);
                if (ch == 'b') {
                    c.sprite(sheet, "brazier", col * TS, OY + row * TS);
                    // The flame frame flips every 6 ticks, offset by column so neighbouring
                    // braziers flicker out of step.
                    c.sprite(sheet, "flame" + ((anim / 6 + col) % 2), col * TS, OY + row * TS);
                } else if (ch == 'B') {
                    final int i = botIndexAt(room, col, row);
                    final boolean on = i >= 0 && botOn[i];
                    // Bots are drawn 2 pixels above their tile.
                    c.sprite(sheet, on ? "bot1" : "bot0", col * TS, OY + row * TS - 2);
                }
            }
        }
        // The gate's open doorway glows once all bots are awake.
        if (room == GATE && botsOn >= BOTS) {
            // The bitmap still shows the door painted at entry, so once all bots are awake this
            // pair of rects covers columns 7 and 8 of the bottom row with a glowing open doorway.
            c.rect((COLS - 2) / 2 * TS, OY + (ROWS - 1) * TS, TS * 2, TS, 0xFF0A1A0C);
            c.rect((COLS - 2) / 2 * TS + 2, OY + (ROWS - 1) * TS + 2, TS * 2 - 4, TS - 2, 0x605CFF6A);
        }
        // The portal in your chambers.
        if (portalOpen()) {
            drawPortal(c, W / 2, OY + (int) portalY() - 4);
        }
        // Hearts: steady, then blinking through their last 120 ticks.
        for (final double[] h : hearts) {
            // A heart is visible while more than 120 ticks remain. After that it shows only when
            // its lifetime divided by 8 is even, blinking on 8-tick spans.
            if (h[2] > 120 || (((long) (h[2] / 8)) & 1) == 0) {
                c.blit(HEART, (float) h[0] - 4, OY + (float) h[1] - 4, 9, 9, 0, 0, 9, 9, 9, 9);
            }
        }
        // Mobs.
        for (final Mob m : mobs) {
            // Drifters flap every 6 ticks; the other kinds animate every 10.
            final String f = (anim / (m.kind == 0 ? 6 : 10)) % 2 == 0 ? "a" : "b";
            final String id = "m" + m.kind + f + (m.kind == 3 && m.vx < 0 ? "l" : "");
            // A hurt mob is skipped on even countdown values, which makes it blink for 8 ticks.
            if (m.hurt > 0 && m.hurt % 2 == 0) {
                continue;
            }
            // A locked-on hound jitters one pixel left and right each tick before it charges.
            final float shake = m.kind == 3 && m.state == 1 ? ((anim % 2 == 0) ? 1 : -1) : 0;
            c.sprite(sheet, id, (float) m.x - TS / 2 + shake, OY + (float) m.y - TS / 2);
        }
        // Orbs.
        for (final double[] o : orbs) {
            c.rect((int) o[0] - 2, OY + (int) o[1] - 2, 4, 4, 0xFFFF40C0);
            c.rect((int) o[0] - 1, OY + (int) o[1] - 1, 2, 2, 0xFFFFE0F8);
        }
        // Bolts.
        for (final double[] b : bolts) {
            c.sprite(sheet, "bolt", (float) b[0] - 2.5f, OY + (float) b[1] - 2.5f);
        }
        // Hero.
        if ((dying == 0 || (dying / 6) % 2 == 0) && (invuln <= 0 || (invuln / 4) % 2 != 0)) {
            final boolean moving = live && (walkAnim % 20) < 10;
            final String d = facing == 0 ? "hd" : facing == 1 ? "hu" : facing == 2 ? "hr" : "hl";
            // Sprite top-left is at (hx - 8, hy - 13), so hy sits three pixels above the sprite's
            // bottom edge.
            c.sprite(sheet, d + (moving ? 1 : 0), (float) hx - 8, OY + (float) hy - 13);
        }
        // Popups.
        for (final int[] p : popups) {
            c.textCentered(Integer.toString(p[2]), p[0], OY + p[1], 0xFF9CFF9C);
        }

        darkness(c);
    }

    private void drawPortal(final ArcadeCanvas c, final int cx, final int cy) {
        c.batch(() -> {
            // Five rings shrink by 2.2 pixels and two dots each, from 12 pixels with 14 dots down
            // to 3.2 with 6. Alternate rings turn in opposite directions, inner ones faster, and y
            // is squashed to 0.8.
            for (int ring = 0; ring < 5; ring++) {
                final double r = 12 - ring * 2.2;
                final int n = 14 - ring * 2;
                for (int i = 0; i < n; i++) {
                    final double a = i * Math.PI * 2 / n + anim * (0.05 + ring * 0.02) * (ring % 2 == 0 ? 1 : -1);
                    final int x = (int) Math.round(cx + Math.cos(a) * r);
                    final int y = (int) Math.round(cy + Math.sin(a) * r * 0.8);
                    final int col = ring == 0 ? 0xFF1E8A2A : ring < 3 ? 0xFF3FD050 : 0xFFB0FFB0;
                    c.rect(x - 1, y - 1, 3, 3, col);
                }
            }
            c.rect(cx - 2, cy - 2, 4, 4, 0xFFE0FFE0);
        });
    }

    /**
     * Darkness overlay drawn in cells: each light fades the dark out within its radius; the cells
     * are coarser in low-perf mode.
     */
    private void darkness(final ArcadeCanvas c) {
        // Each light is {x, y, radius} in world pixels.
        final List<double[]> lights = new ArrayList<>();
        // Flicker stays between -3 and 3 pixels and is shared by the hero and every brazier.
        final double flicker = Math.sin(anim / 7.0) * 2.0 + Math.sin(anim / 3.1) * 1.0;
        lights.add(new double[] {hx, hy - 6, 62 + flicker});            // hero
        for (int row = 1; row < ROWS - 1; row++) {
            for (int col = 1; col < COLS - 1; col++) {
                final char ch = tile(room, col, row);
                if (ch == 'b') {
                    lights.add(new double[] {col * TS + TS / 2.0, row * TS + 4, 46 + flicker});
                } else if (ch == 'B') {
                    final int i = botIndexAt(room, col, row);
                    if (i >= 0 && botOn[i]) {
                        lights.add(new double[] {col * TS + TS / 2.0, row * TS + TS / 2.0 - 2, 30});
                    }
                }
            }
        }
        if (portalOpen()) {
            lights.add(new double[] {W / 2.0, portalY() - 4, 52});
        }
        if (room == GATE && botsOn >= BOTS) {
            lights.add(new double[] {W / 2.0, (ROWS - 1) * TS + TS / 2.0, 40});
        }
        for (final double[] b : bolts) {
            lights.add(new double[] {b[0], b[1], 18});
        }

        // 4-pixel cells mean at most 64 by 52 = 3328 rects; 8-pixel cells mean 32 by 26 = 832.
        final int cell = lowPerf ? 8 : 4; // coarser grain on low-perf
        c.batch(() -> {
            for (int y = 0; y < H - OY; y += cell) {
                for (int x = 0; x < W; x += cell) {
                    double lit = 0;
                    for (final double[] l : lights) {
                        final double d = Math.hypot(x + cell / 2.0 - l[0], y + cell / 2.0 - l[1]);
                        // A light gives 1 at its centre, falling linearly to 0 at its radius. Only
                        // the strongest light counts, so overlapping lights do not add up.
                        lit = Math.max(lit, 1 - d / l[2]);
                    }
                    // Alpha is 0.9 * (1 - lit)^1.6 * 255: an unlit cell gets 229, and one half a
                    // radius from a light gets about 75.
                    final double a = 0.90 * Math.pow(1 - Math.max(0, lit), 1.6);
                    final int alpha = (int) (a * 255);
                    // Nearly clear cells are skipped to save draws.
                    if (alpha > 6) {
                        c.rect(x, OY + y, cell, cell, alpha << 24 | 0x05030A);
                    }
                }
            }
        });
    }

    @Override
    public void render(final ArcadeCanvas c, final float partial) {
        // Game state was advanced by tick; the only counter render itself changes is hurtFlash.
        lowPerf = LowPerf.on();
        drawWorld(c, true);
        hud(c);

        // Counted down per rendered frame rather than per tick.
        if (hurtFlash > 0) {
            hurtFlash--;
            c.rect(0, OY, W, H - OY, 0x40FF0000);
        }

        // Hidden while the prompt is open. The notice replaces the room name only during the first
        // 90 ticks of a 180-tick banner.
        if (banner > 0 && !prompt) {
            final String text = botsOn >= BOTS && banner > 90 ? "THE SENTINELS ARE AWAKE" : ROOMS[room].name;
            c.textBig(text, W / 2, OY + 30, botsOn >= BOTS && banner > 90 ? 0xFF5CFF6A : 0xFFD9A032, 1);
            if (botsOn >= BOTS && banner > 90) {
                c.textCentered("THE GREAT DOORS ARE OPEN", W / 2, OY + 44, 0xFFE0E0E0);
            }
        }

        // Only one overlay at a time: the prompt, or during normal play the guide arrow and a wake
        // hint over a nearby dormant bot.
        if (prompt) {
            drawPrompt(c);
        } else if (dying == 0 && won == 0) {
            if (botsOn >= BOTS) {
                guide(c);
            }
            final int[] near = nearBot();
            if (near != null && !botOn[near[0]]) {
                c.textCentered("X: WAKE", near[1] * TS + TS / 2, OY + near[2] * TS - 14, 0xFF9CFF9C);
            }
        }

        if (won > 0) {
            // The win panel stays across the middle of the screen while the victory timer runs.
            c.rect(0, OY + H / 2 - 32, W, 44, 0xC0000000);
            c.textBig("THE CASTLE IS YOURS", W / 2, OY + H / 2 - 24, 0xFF5CFF6A, 1);
            c.textCentered("SCORE " + score, W / 2, OY + H / 2 - 8, 0xFFFFFFFF);
        }
    }

    /**
     * Once all bots are awake, points toward the next doorway on the way to the gate room (BFS over
     * the room grid). Hidden when the hero is already at that doorway; blinks on a slow beat.
     */
    private void guide(final ArcadeCanvas c) {
        final double[] door = guideTarget();
        // Hidden one beat in four, when anim / 15 modulo 4 equals 3, and hidden when the gate
        // cannot be reached.
        if (door == null || (anim / 15) % 4 == 3) {
            return;
        }
        final double dx = door[0] - hx;
        final double dy = door[1] - (hy - 6);
        // No arrow within 20 pixels of the target doorway.
        if (Math.hypot(dx, dy) < TS + 4) {
            return;
        }
        // Compass needle: an arrow beside the hero, rotated toward the doorway.
        final float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        final float cx = (float) hx;
        final float cy = OY + (float) hy - 6;
        final int col = 0xFFFFE070;
        c.push();
        c.rotate(angle, cx, cy);
        c.translate(cx + TS, cy);
        c.batch(() -> {
            c.rect(0, -1, 8, 3, 0xFF201000);
            c.rect(0, -1, 7, 2, col);
            for (int i = 0; i < 4; i++) {
                c.rect(7 + i, -3 + i, 1, 7 - 2 * i, col);
            }
        });
        c.pop();

        // A bobbing chevron just inside the target doorway, pointing out through it.
        final int bob = (int) ((anim / 6) % 3);
        final int x = (int) door[0];
        final int y = OY + (int) door[1];
        c.batch(() -> {
            for (int i = 0; i < 4; i++) {
                if (door[2] == 0) {          // north door: chevron below it
                    c.rect(x - 4 + i, y + 11 - bob - i, 8 - 2 * i, 1, col);
                } else if (door[2] == 1) {   // south door: chevron above it
                    c.rect(x - 4 + i, y - 15 + bob + i, 8 - 2 * i, 1, col);
                } else if (door[2] == 2) {   // west door: chevron to its right
                    c.rect(x + 11 - bob - i, y - 4 + i, 1, 8 - 2 * i, col);
                } else {                     // east door: chevron to its left
                    c.rect(x - 15 + bob + i, y - 4 + i, 1, 8 - 2 * i, col);
                }
            }
        });
    }

    /** {x, y, edge} of the next doorway on the shortest path to the gate room, or null if unreachable. */
    private double[] guideTarget() {
        // In the gate room the target is its own south doorway.
        if (room == GATE) {
            return new double[] {W / 2.0, ROWS * TS - 4, 1};
        }
        // Breadth-first search over the room grid from the current room. from[] holds each room's
        // predecessor, with -1 meaning unvisited and the start marked as its own predecessor.
        final int[] from = new int[ROOMS.length];
        Arrays.fill(from, -1);
        final ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(room);
        from[room] = room;
        // Neighbours are tried up, down, left, right, which settles ties between paths of equal
        // length.
        final int[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        while (!queue.isEmpty()) {
            final int r = queue.poll();
            if (r == GATE) {
                break;
            }
            for (final int[] st : steps) {
                final int n = roomIndex(ROOMS[r].gx + st[0], ROOMS[r].gy + st[1]);
                if (n >= 0 && from[n] < 0) {
                    from[n] = r;
                    queue.add(n);
                }
            }
        }
        if (from[GATE] < 0) {
            return null;
        }
        // Walks back from the gate until reaching the room whose predecessor is the current one,
        // which is the first step. From the library at (0, 0) the search reaches the gate through
        // the gallery, laboratory and chambers, so the first step is the gallery below and the
        // south doorway is returned.
        int next = GATE;
        while (from[next] != room) {
            next = from[next];
        }
        final int ddx = ROOMS[next].gx - ROOMS[room].gx;
        final int ddy = ROOMS[next].gy - ROOMS[room].gy;
        // Doorway points match the exits: north at (128, 4), south at (128, 204), and west or east
        // at x 4 or 252 on y 112, the line between the two doorway rows.
        if (ddy < 0) {
            return new double[] {W / 2.0, 4, 0};
        } else if (ddy > 0) {
            return new double[] {W / 2.0, ROWS * TS - 4, 1};
        }
        return ddx < 0 ? new double[] {4, 7 * TS, 2} : new double[] {W - 4, 7 * TS, 3};
    }

    private void drawPrompt(final ArcadeCanvas c) {
        // Password panel: title, input slots, status line and the key grid.
        final int pw = 228;
        final int ph = 176;
        final int px = (W - pw) / 2;
        final int py = OY + (H - ph) / 2;
        c.rect(px, py, pw, ph, 0xF0081008);
        c.frame(px, py, pw, ph, 0xFF3FD050);
        c.frame(px + 2, py + 2, pw - 4, ph - 4, 0xFF1E5A2A);
        c.textCentered("A VOICE FROM THE PORTAL:", W / 2, py + 10, 0xFF9CFF9C);
        c.textCentered("SPEAK THE WORD", W / 2, py + 22, 0xFF5CFF6A);
        // the input slots
        final int bx = KX;
        for (int i = 0; i < 10; i++) {
            final int x = bx + i * KW;
            // The underline under the next free slot blinks every 15 ticks as a cursor. The slots
            // line up with the first ten key columns.
            c.rect(x, py + 52, KH - 2, 1, i == typed.length() && (anim / 15) % 2 == 0 ? 0xFFFFFFFF : 0xFF3FD050);
            if (i < typed.length()) {
                c.textCentered(String.valueOf(typed.charAt(i)), x + (KH - 2) / 2, py + 42, 0xFFE0FFE0);
            }
        }
        if (denied > 0) {
            // ACCESS DENIED blinks on 10-tick spans while denied counts down.
            if ((denied / 10) % 2 == 0) {
                c.textCentered("ACCESS DENIED", W / 2, py + 60, 0xFFFF40C0);
            }
        } else if (granted > 0) {
            c.textCentered("ACCESS GRANTED", W / 2, py + 60, 0xFF5CFF6A);
        }

        // the key grid; the selected key is highlighted
        int index = 0;
        for (int r = 0; r < KEYS.length; r++) {
            for (int col = 0; col < KEYS[r].length; col++) {
                final int[] b = keyBox(col, r);
                // Selection compares the flat index, so it matches keyIndex whether it was set by
                // typing, arrows or the mouse.
                final boolean sel = index + col == keyIndex;
                c.rect(b[0], b[1], b[2], KH - 2, sel ? 0xFF3FD050 : 0xFF14301A);
                c.frame(b[0], b[1], b[2], KH - 2, sel ? 0xFFE0FFE0 : 0xFF2F8A3E);
                c.textCentered(KEYS[r][col], b[0] + b[2] / 2, b[1] + 3, sel ? 0xFF061006 : 0xFFB0FFB0);
            }
            index += KEYS[r].length;
        }
        c.textCentered("TYPE, OR ARROWS + SPACE / MOUSE.  ENTER TO SPEAK", W / 2, py + ph - 30, 0xFF6A9A6A);
    }

    // ---- attract -------------------------------------------------------------------------------

    @Override
    public void renderAttract(final ArcadeCanvas c, final long frame) {
        // Attract mode uses the same world renderer with faked state. It forces the chambers,
        // repainting the bitmap only when another room was loaded, and shows full hearts.
        anim = frame;
        lowPerf = LowPerf.on();
        if (room != 7) {
            room = 7;
            paintRoom();
        }
        hp = MAX_HP;
        // Autopilot: the hero paces back and forth across the chambers.
        hx = 128 + Math.sin(frame / 90.0) * 70;
        hy = 136 + Math.cos(frame / 70.0) * 20;
        facing = Math.cos(frame / 90.0) > 0 ? 2 : 3;
        // walkAnim follows the frame, so the walk cycle runs without input.
        walkAnim = (int) frame;
        drawWorld(c, true);
        hud(c);

        // An OUT OF ORDER sign, taped on at a tilt.
        c.push();
        c.rotate(-6, W / 2, H - 32);
        c.rect(W / 2 - 52, H - 44, 104, 24, 0xFFF2EEDC);
        c.frame(W / 2 - 52, H - 44, 104, 24, 0xFFB8B09A);
        // Two translucent strips at the sign's top corners, drawn as tape.
        c.rect(W / 2 - 60, H - 48, 22, 6, 0xC0E0C020);
        c.rect(W / 2 + 38, H - 48, 22, 6, 0xC0E0C020);
        c.textCentered("OUT OF ORDER", W / 2, H - 40, 0xFFC02020);
        c.textCentered("(mostly)", W / 2, H - 30, 0xFF6A6458);
        c.pop();
    }

}
