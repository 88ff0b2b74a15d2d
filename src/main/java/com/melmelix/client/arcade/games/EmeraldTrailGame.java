/*
 * Runs a turn-based wagon journey for an arcade framework, where the phase number decides both
 * what tick() handles and what render() draws. The setup phases (profession, names, month, home
 * store) fill the supplies. Travel then advances one simulated day every DAY_TICKS ticks through
 * day(), which updates weather, food and health, then either reaches a landmark via arrive() or
 * rolls a random event in events(). Every outcome is queued as text in msgs, and PH_MSG shows the
 * messages one at a time before jumping to afterMsg; that is how rivers, trades, menu returns and
 * the ending are reached. Scenery is painted once per biome into a scrolling bitmap from block
 * textures, and sprites come from character grids.
 */
package com.melmelix.client.arcade.games;

import com.melmelix.client.arcade.ArcadeCanvas;
import com.melmelix.client.arcade.ArcadeContext;
import com.melmelix.client.arcade.ArcadeGame;
import com.melmelix.client.arcade.Chiptune;
import com.melmelix.client.arcade.Sprites;
import com.melmelix.client.arcade.TexturePixels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;

/**
 * The Emerald Trail: a road game for the arcade. You guide a party of five
 * villagers from the plains to the sea, over 1600 blocks, rationing supplies,
 * dodging pillagers and phantoms, and trading with wandering merchants.
 *
 * Terrain is drawn from Minecraft block and entity texture files read out at
 * runtime.
 */
public class EmeraldTrailGame implements ArcadeGame {

    public static final String ID = "emerald_trail";

    /**
     * Logical screen size, reported by width() and height() and used for full-screen fills and
     * hunt bounds.
     */
    private static final int W = 256;
    private static final int H = 224;
    // The road occupies the top of the screen, the status panel the bottom.
    private static final int SCENE_H = 112;
    /**
     * Row where sky and hills end and ground begins in the scene strip; trees are planted on it
     * and river/hunt layouts are placed relative to it.
     */
    private static final int HORIZON = 84;
    private static final int BW = 512; // biome strip width in pixels (scrolls)
    /**
     * Ticks of PH_TRAVEL per simulated day: tick() calls day() when phaseT reaches a multiple of
     * this.
     */
    private static final int DAY_TICKS = 70;
    private static final int PARTY = 5;
    /**
     * Equals the at() of the final landmark; arrive() sets won once a landmark at or past this
     * distance is reached, and the status map scales positions by it.
     */
    private static final int TRAIL_LENGTH = 1600;

    // Biomes along the road. Index used by the terrain painter.
    // 0 PLAINS, 1 FOREST, 2 SAVANNA, 3 DESERT, 4 BADLANDS, 5 TAIGA, 6 SNOWY, 7 COAST
    private static final int PLAINS = 0, FOREST = 1, SAVANNA = 2, DESERT = 3,
            BADLANDS = 4, TAIGA = 5, SNOWY = 6, COAST = 7;
    /**
     * Indexed by the biome constants above, for the label at the top right of the status panel.
     */
    private static final String[] BIOME_NAMES = {"PLAINS", "BIRCH FOREST", "SAVANNA",
            "DESERT", "BADLANDS", "TAIGA", "SNOWY SLOPES", "COAST"};

    /** A stop along the trail. */
    private record Landmark(String name, int at, int biome, boolean shop, boolean river, String note) {}

    /**
     * Ordered by increasing distance; nextLm indexes the next stop, and biome() takes the biome of
     * that next stop, so each stretch of road is painted as its destination. Entry 0 is the start
     * and is never a target, because start() sets nextLm to 1.
     */
    private static final Landmark[] LANDMARKS = {
        new Landmark("WILLOW VILLAGE", 0, PLAINS, true, false, "Home. The bell rings you off."),
        new Landmark("BIRCHWOOD RIVER", 160, FOREST, false, true, "The river runs fast under the birches."),
        new Landmark("PILLAGER LOOKOUT", 330, SAVANNA, false, false, "A dark tower on the ridge. Banners flap. Keep moving."),
        new Landmark("ACACIA TRADING POST", 480, SAVANNA, true, false, "Wandering traders swap goods under the acacias."),
        new Landmark("THE GREAT PYRAMID", 680, DESERT, false, false, "Sandstone steps rise out of the dunes. Best not to dig inside."),
        new Landmark("RED MESA", 860, BADLANDS, false, false, "Bands of terracotta glow in the evening sun."),
        new Landmark("DEEPWATER CROSSING", 1000, BADLANDS, false, true, "A wide, cold river. No bridge."),
        new Landmark("SPRUCE HOLLOW", 1160, TAIGA, true, false, "A taiga village. Smoke from the chimneys."),
        new Landmark("FROSTPEAK PASS", 1380, SNOWY, false, false, "Wind and powder snow over the high pass."),
        new Landmark("EMERALD BAY", 1600, COAST, false, false, "The sea! Your new village waits."),
    };

    /**
     * newNames() shuffles a copy and takes the first PARTY entries, so the list needs at least
     * five names and a party never repeats a name.
     */
    private static final String[] NAMES = {
        "Ezra", "Bram", "Lindy", "Olive", "Tobin", "Maple", "Juniper", "Rook",
        "Fern", "Basil", "Hazel", "Quill", "Pip", "Wren", "Clover", "Barley",
        "Tansy", "Moss", "Ivy", "Sorrel", "Hob", "Elm", "Rowan", "Poppy",
        "Thistle", "Briar", "Cobble", "Pebble", "Sage", "Nettle",
    };

    // Professions. (name, emeralds, score multiplier)
    private static final String[] PROFESSIONS = {"CLERIC", "FLETCHER", "FARMER"};
    /**
     * Parallel to PROFESSIONS and indexed by profession: starting emeralds, and the factor
     * finish() multiplies the score by.
     */
    private static final int[] PROF_EMERALDS = {900, 600, 420};
    private static final int[] PROF_MULT = {1, 2, 3};

    // Where the trail can start.
    private static final String[] MONTHS = {"MARCH", "APRIL", "MAY", "JUNE", "JULY"};
    /**
     * Zero-based day of the year for the first of each start month, counted without a leap day:
     * MARCH is 31 + 28 = 59, APRIL is 59 + 31 = 90.
     */
    private static final int[] MONTH_START = {59, 90, 120, 151, 181};
    private static final String[] MONTH_ALL = {"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY",
            "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};
    /**
     * date() subtracts these lengths month by month to turn the day counter into a calendar date.
     */
    private static final int[] MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Labels indexed by pace and rations (0..2); day() keeps parallel speed and health tables in
     * the same order.
     */
    private static final String[] PACES = {"STEADY", "STRENUOUS", "GRUELING"};
    private static final String[] RATIONS = {"FILLING", "MEAGER", "BARE BONES"};
    private static final String[] AILMENTS = {"hungry", "worn out", "sore-footed", "sunburnt", "chilled", "short of sleep", "grumpy"};

    // Shop goods: name, base price in emeralds.
    private static final String[] GOODS = {"LLAMAS", "BREAD (x20)", "ARROWS (x20)", "SPARE WHEELS", "TORCHES (x10)"};
    /**
     * Parallel to GOODS and indexed by the cart slot. One unit of bread or arrows is 20 items and
     * one unit of torches is 10, as converted in storeTick().
     */
    private static final int[] PRICES = {40, 10, 8, 12, 6};

    // Music.
    private static final Chiptune.Song TRAVEL = new Chiptune.Song(112, 2)
            // A banjo picking the road melody.
            .track(Chiptune.Inst.BANJO, 0.45f,
                "G4 B4 D5 B4 C5 A4 F#4 A4 | G4 B4 D5 G5 E5:2 D5:2 | C5 E5 D5 B4 A4 C5 B4 G4 | A4 F#4 D4 F#4 G4:4")
            .track(Chiptune.Inst.BASS, 0.55f,
                "G2:2 D3:2 D2:2 A2:2 | G2:2 D3:2 C3:2 D3:2 | C3:2 G2:2 D3:2 G2:2 | D2:2 A2:2 G2:4")
            .track(Chiptune.Inst.HAT, 0.2f, "H R H H");

    /**
     * Plays during setup and when trading at a post.
     */
    private static final Chiptune.Song STORE = new Chiptune.Song(132, 1)
            .track(Chiptune.Inst.PLING, 0.4f, "C5:2 E5 G5:2 E5 F5:2 A5 G5:3 | E5:2 G5 C6:2 B5 A5 G5 F5 E5:3")
            .track(Chiptune.Inst.HARP, 0.4f, "C3 G3 E3 C3 G3 E3 F3 A3 C4 E3 G3 C4 | C3 G3 E3 G2 B2 D3 F3 A3 C4 C3 E3 G3");

    /**
     * Plays while hunting, started by startHunt().
     */
    private static final Chiptune.Song HUNT = new Chiptune.Song(150, 2)
            .track(Chiptune.Inst.FLUTE, 0.4f, "E5 D5 B4 D5 E5 G5 E5 D5 | B4 A4 G4 A4 B4:4 | E5 D5 B4 D5 E5 G5 A5 G5 | E5 D5 B4 D5 E5:4")
            .track(Chiptune.Inst.BASS, 0.55f, "E2:2 B2:2 E2:2 B2:2 | G2:2 D3:2 G2:4 | E2:2 B2:2 C3:2 D3:2 | E2:2 B2:2 E2:4")
            .track(Chiptune.Inst.KICK, 0.4f, "K R S R K K S R");

    /**
     * Plays while choosing how to cross a river.
     */
    private static final Chiptune.Song RIVER = new Chiptune.Song(90, 2)
            .track(Chiptune.Inst.HARP, 0.4f, "D4 F#4 A4 D5 C#5 A4 F#4 E4 | B3 D4 F#4 B4 A4 F#4 D4 C#4")
            .track(Chiptune.Inst.BASS, 0.5f, "D2:8 B1:8");

    /**
     * Played by arrive() on every landmark and by finish() on a win.
     */
    private static final Chiptune.Song FANFARE = new Chiptune.Song(140, 2)
            .track(Chiptune.Inst.BELL, 0.5f, "G4 C5 E5 G5:2 E5 G5:4")
            .track(Chiptune.Inst.BASS, 0.5f, "C3:4 G2:4 C3:4")
            .once();

    /**
     * Played by day() whenever a villager's health reaches zero.
     */
    private static final Chiptune.Song SAD = new Chiptune.Song(80, 2)
            .track(Chiptune.Inst.HARP, 0.45f, "A4 G4 E4 D4 C4:2 D4:2 A3:4")
            .once();

    // ---------------------------------------------------------------
    // Phases
    // ---------------------------------------------------------------
    private static final int PH_PROF = 0, PH_NAMES = 1, PH_MONTH = 2, PH_STORE = 3,
            PH_TRAVEL = 4, PH_MENU = 5, PH_SUPPLIES = 6, PH_PACE = 7, PH_RATIONS = 8,
            PH_MSG = 9, PH_RIVER = 10, PH_HUNT = 11, PH_TRADE = 12, PH_REST = 13,
            PH_END = 14;

    /**
     * phaseT counts ticks since the last go(), for day timing and input delays. sel is the
     * highlighted option shared by every menu phase, so code that changes phase usually resets or
     * presets it.
     */
    private int phase, phaseT, sel;
    /**
     * profession indexes PROFESSIONS and month indexes MONTHS; day keeps counting past year end.
     */
    private int profession, month, day;           // day is the 0-based day of the year
    /**
     * blocks is the distance travelled, nextLm the index of the next landmark, and pace and
     * rations are indices 0..2.
     */
    private int blocks, nextLm, pace, rations;
    private int emeralds, llamas, food, arrows, wheels, torches;
    /**
     * Counts are in purchase units and are applied to the supplies only when the store's Done line
     * is confirmed.
     */
    private final int[] cart = new int[GOODS.length]; // shop purchase counts
    /**
     * homeStore marks the starting store: base prices and the two-llama check. atShop is set by
     * arriving at a shop landmark and cleared by the next travel event. raidNear lifts the raid
     * chance for the first event after the pillager lookout.
     */
    private boolean homeStore, atShop, won, over, lowPerf, raidNear;
    /**
     * Consecutive travel days since the last standing-still day; above 6 it makes the phantom
     * event more likely.
     */
    private int sinceRest;
    // River / trade / hunt scratch state.
    private int riverDepth, riverWidth, tradeKind;
    /**
     * The next four arrays are parallel and indexed by party slot 0..PARTY-1, with slot 0 shown as
     * the leader.
     */
    private final String[] party = new String[PARTY];
    private final int[] health = new int[PARTY];
    private final String[] ailment = new String[PARTY];
    private final boolean[] alive = new boolean[PARTY];
    // Messages awaiting acknowledgement.
    private final List<String> msgs = new ArrayList<>();
    /**
     * Phase entered once the message queue empties; PH_MSG reads it and resets it to PH_TRAVEL
     * each time.
     */
    private int afterMsg = PH_TRAVEL;
    /**
     * Compared by string equality in day() to pick health effects and travel speed.
     */
    private String weather = "FAIR";
    private int score;
    /**
     * Tick counter that drives walk cycles, wheel spin and blinking; renderAttract overwrites it
     * with the attract frame.
     */
    private long anim;
    /**
     * Scene offset in pixels, advanced 0.6 per travel tick and wrapped by drawScene.
     */
    private double scroll;
    private final Random rnd = new Random();

    // Hunting.
    private static final class Animal {
        /**
         * Also selects the sprite, spawn speed, hit box and food value.
         */
        int kind; // 0 rabbit, 1 pig, 2 cow
        double x, y, vx; boolean dead; int deadT;
    }
    /**
     * life counts down the ticks before the arrow is dropped.
     */
    private static final class Arrow { double x, y, vx, vy; int life; }
    private final List<Animal> animals = new ArrayList<>();
    private final List<Arrow> shots = new ArrayList<>();
    /**
     * aim is in radians, with -PI/2 pointing straight up. huntT is ticks left, huntFood is food
     * earned this hunt, and huntCool is ticks until the next shot.
     */
    private double aim; private int huntT, huntFood, huntCool;

    // Art, read from the game's own texture files and composited at runtime.
    private TexturePixels.Cache cache;
    /**
     * BW by SCENE_H image, repainted only when the biome changes.
     */
    private Sprites.Bitmap scene;
    private Sprites.Sheet sheet;
    /**
     * -1 matches no biome, so the first paintBiome call always paints.
     */
    private int paintedBiome = -1;

    /**
     * The textures below are blitted directly each frame rather than baked into the scene strip.
     */
    private static final ResourceLocation VILLAGER = ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");
    private static final ResourceLocation BOW = ResourceLocation.withDefaultNamespace("textures/item/bow.png");
    private static final ResourceLocation ARROW_TEX = ResourceLocation.withDefaultNamespace("textures/entity/projectiles/arrow.png");
    private static final ResourceLocation EMERALD = ResourceLocation.withDefaultNamespace("textures/item/emerald.png");
    private static final ResourceLocation BREAD = ResourceLocation.withDefaultNamespace("textures/item/bread.png");
    private static final ResourceLocation GRASS = ResourceLocation.withDefaultNamespace("textures/block/grass_block_top.png");

    /**
     * A pseudo-phase used only as an afterMsg value. Plain PH_MENU would fall into PH_MSG's
     * default branch and resume travel, so this distinct value means "back to the stop menu", and
     * go() maps it to PH_MENU.
     */
    private static final int PH_MENU_RETURN = 99; // resolved to PH_MENU
    /**
     * Text colours in ARGB; PANEL has alpha 0xF0, so the scene shows faintly through boxes.
     */
    private static final int INK = 0xFFF0E8D0;
    private static final int DIM = 0xFFB0A890;
    private static final int HI = 0xFF7CFF6A;
    private static final int PANEL = 0xF0101410;

    @Override public int width() { return W; }
    @Override public int height() { return H; }

    // ---------------------------------------------------------------
    // Setup: paint the rolling scrolling road ourselves
    // ---------------------------------------------------------------

    @Override
    public void init(ArcadeContext ctx) {
        // Texture reader used by block() while painting terrain.
        cache = new TexturePixels.Cache();
        scene = new Sprites.Bitmap("trail_scene", BW, SCENE_H);
        sheet = buildSheet();
        // Paints a first strip, so that the title and attract screens have scenery before any run
        // starts.
        paintBiome(PLAINS);
    }

    @Override
    public void dispose() {
        // Null checks cover dispose() being called without init() having completed.
        if (scene != null) scene.release();
        if (sheet != null) sheet.release();
    }

    @Override
    public void start(ArcadeContext ctx) {
        // Resets everything a run changes; profession, emeralds, month and day are set later by
        // the setup phases. nextLm starts at 1 because landmark 0 is the village being left.
        phase = PH_PROF; phaseT = 0; sel = 0;
        over = false; won = false; score = 0;
        atShop = false; raidNear = false; weather = "FAIR";
        blocks = 0; nextLm = 1; pace = 0; rations = 0; sinceRest = 0;
        msgs.clear(); Arrays.fill(cart, 0);
        llamas = 0; food = 0; arrows = 0; wheels = 0; torches = 0;
        newNames();
        for (int i = 0; i < PARTY; i++) { health[i] = 100; ailment[i] = null; alive[i] = true; }
        // Only repaints when a previous run left a different biome painted.
        paintBiome(PLAINS);
        ctx.music().play(STORE);
    }

    /**
     * Shuffling a fresh copy keeps NAMES untouched and gives five distinct names.
     */
    private void newNames() {
        List<String> pool = new ArrayList<>(List.of(NAMES));
        Collections.shuffle(pool, rnd);
        for (int i = 0; i < PARTY; i++) party[i] = pool.get(i);
    }

    // --- Terrain painting ------------------------------------------
    // We build a wide strip of scenery into a raw buffer and blit it as a
    // single image. The strip is twice the screen width, so it scrolls
    // continuously: draw it once at a negative offset and again past the
    // edge.

    private int[] block(String name, int fallback) {
        // Uses the real 16x16 texture when the cache finds one; otherwise it builds a noise square
        // around the fallback colour.
        TexturePixels.Img t = cache.vanilla("textures/block/" + name + ".png");
        if (t != null) return t.square(16);
        int[] px = new int[16 * 16];
        // Seeding with the name's hash makes the fallback pattern the same on every call for the
        // same block.
        Random r = new Random(name.hashCode());
        for (int i = 0; i < px.length; i++)
            px[i] = TexturePixels.shade(fallback, 0.8f + r.nextFloat() * 0.3f) | 0xFF000000;
        return px;
    }

    /** Tint a colour map (grayscale) into a real colour. */
    private static int[] tinted(int[] tex, int tint) {
        // Multiplies each colour channel by the tint's channel over 255 and keeps the source
        // alpha; for example grey 0x80 under a tint channel of 0xC0 becomes 128 * 192 / 255 = 96.
        int[] out = new int[tex.length];
        for (int i = 0; i < tex.length; i++) {
            int c = tex[i];
            int r = (c >> 16 & 255) * (tint >> 16 & 255) / 255;
            int g = (c >> 8 & 255) * (tint >> 8 & 255) / 255;
            int b = (c & 255) * (tint & 255) / 255;
            out[i] = (c & 0xFF000000) | r << 16 | g << 8 | b;
        }
        return out;
    }

    /**
     * x wraps modulo BW, so shapes crossing the right edge continue at the left, keeping the strip
     * seamless when it is drawn twice side by side. Rows outside the strip are dropped.
     */
    private static void put(int[] buf, int x, int y, int c) {
        x = Math.floorMod(x, BW);
        if (y < 0 || y >= SCENE_H) return;
        // Fully transparent pixels leave the buffer unchanged.
        if ((c >>> 24) <= 0) return;
        int a = c >>> 24;
        // Linear blend with the existing pixel; red 255 at alpha 128 over black gives 255 * 128 /
        // 255 = 128.
        if (a < 255) { // cheap alpha blend
            int d = buf[y * BW + x];
            c = 0xFF000000 | (((c >> 16 & 255) * a + (d >> 16 & 255) * (255 - a)) / 255) << 16
                    | (((c >> 8 & 255) * a + (d >> 8 & 255) * (255 - a)) / 255) << 8
                    | (((c & 255) * a + (d & 255) * (255 - a)) / 255);
        }
        buf[y * BW + x] = c;
    }

    /** Stamp a texture repeatedly to tile it across a region. */
    private static void tile(int[] buf, int[] tex, int x0, int y0, int w, int h, float f) {
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++) {
                // Texture coordinates are taken relative to the region's corner, so each region's
                // pattern starts at its top-left and repeats every 16 pixels.
                int c = tex[Math.floorMod(y - y0, 16) * 16 + Math.floorMod(x - x0, 16)];
                if ((c >>> 24) <= 0) continue;
                put(buf, x, y, TexturePixels.shade(c, f));
            }
    }

    /**
     * The trunk is 8 wide and rises trunk pixels from HORIZON. spruce stacks four leaf layers
     * narrowing 32, 24, 16, 8, centred on the trunk by x + 4 - w / 2. flat draws a wide two-layer
     * canopy, and otherwise a round canopy is drawn.
     */
    private void tree(int[] buf, int x, int trunk, int[] log, int[] leaves, boolean spruce, boolean flat) {
        int top = HORIZON - trunk;
        tile(buf, log, x, top, 8, trunk, 0.85f);
        if (spruce) {
            for (int i = 0; i < 4; i++) {
                int w = 32 - i * 8;
                tile(buf, leaves, x + 4 - w / 2, top + 12 - i * 8, w, 8, 0.85f);
            }
        } else if (flat) {
            tile(buf, leaves, x - 20, top - 8, 48, 8, 0.85f);
            tile(buf, leaves, x - 8, top - 14, 24, 6, 0.85f);
        } else {
            tile(buf, leaves, x - 12, top - 16, 32, 24, 0.85f);
            tile(buf, leaves, x - 4, top - 24, 16, 8, 0.85f);
        }
    }

    /**
     * Skips the work when the same biome is already painted or before init() has made the bitmap;
     * callers therefore call it freely after every landmark or crossing.
     */
    private void paintBiome(int biome) {
        if (biome == paintedBiome || scene == null) return;
        paintedBiome = biome;
        int[] buf = new int[BW * SCENE_H];

        // Sky: gradient and palette depend on the biome.
        int skyTop, skyBottom, hill;
        switch (biome) {
            case DESERT -> { skyTop = 0xFF5A9CFF; skyBottom = 0xFFFFE0A0; hill = 0xFFD8C080; }
            case BADLANDS -> { skyTop = 0xFF5A8CE0; skyBottom = 0xFFFFC090; hill = 0xFFB0562A; }
            case SAVANNA -> { skyTop = 0xFF6AA0F0; skyBottom = 0xFFF0E0B0; hill = 0xFF9AA050; }
            case TAIGA -> { skyTop = 0xFF6A8CC0; skyBottom = 0xFFC0D0E0; hill = 0xFF4A6A50; }
            case SNOWY -> { skyTop = 0xFF8AA8D0; skyBottom = 0xFFE0E8F0; hill = 0xFFE8F0F8; }
            case COAST -> { skyTop = 0xFF4A8CFF; skyBottom = 0xFFC8E8FF; hill = 0xFF3A6AC0; }
            default -> { skyTop = 0xFF6A9CFF; skyBottom = 0xFFB8D8FF; hill = (biome == FOREST) ? 0xFF5A9A48 : 0xFF6AA84A; }
        }
        // Linear blend from skyTop at row 0 towards skyBottom at the horizon row, one solid colour
        // per row.
        for (int y = 0; y < HORIZON; y++) {
            float k = y / (float) HORIZON;
            int c = 0xFF000000
                    | (int) (((skyTop >> 16 & 255) * (1 - k) + (skyBottom >> 16 & 255) * k)) << 16
                    | (int) (((skyTop >> 8 & 255) * (1 - k) + (skyBottom >> 8 & 255) * k)) << 8
                    | (int) (((skyTop & 255) * (1 - k) + (skyBottom & 255) * k));
            Arrays.fill(buf, y * BW, y * BW + BW, c);
        }

        // Rolling hills: a sum of sines makes a good horizon line.
        for (int x = 0; x < BW; x++) {
            // t spans one full turn across the strip, and the integer frequencies 3 and 7 repeat
            // exactly, so the hill line meets itself at the wrap. The top ranges from HORIZON - 36
            // to HORIZON - 8.
            double t = x * Math.PI * 2 / BW;
            int top = HORIZON - 8 - (int) (14 * (1.0 + 0.6 * Math.sin(t * 3.0) + 0.4 * Math.sin(t * 7.0 + 1)));
            // Badlands use a stepped mesa: where sin(2t) > 0.2 the top is HORIZON - 34, elsewhere
            // HORIZON - 19 (24 * 0.4 truncates to 9).
            if (biome == BADLANDS) top = HORIZON - 10 - (int) (24 * (Math.sin(t * 2.0) > 0.2 ? 1 : 0.4));
            // Snowy peaks rise up to 40 rows above HORIZON - 6.
            if (biome == SNOWY) top = HORIZON - 6 - (int) (40 * Math.abs(Math.sin(t * 4)));
            // Rounding the top down to an even row gives the outline two-pixel steps.
            top = (top / 2) * 2;
            for (int y = Math.max(0, top); y < HORIZON; y++) {
                int c = hill;
                if (biome == BADLANDS) {
                    // Horizontal stripes four rows tall, cycling through four terracotta colours.
                    int band = (y / 4) % 4;
                    c = band == 0 ? 0xFFC0703A : band == 1 ? 0xFFA0482A : band == 2 ? 0xFFD89060 : 0xFFB05030;
                } else if (biome == SNOWY && y > top + 10) c = 0xFFA0B0C0;
                put(buf, x, y, c);
            }
        }

        // Ground from the block textures.
        int[] ground;
        switch (biome) {
            case DESERT -> ground = block("sand", 0xFFD8C890);
            case BADLANDS -> ground = block("red_sand", 0xFFC06A30);
            case TAIGA -> ground = block("podzol_top", 0xFF6A4A2A);
            case SNOWY -> ground = block("snow", 0xFFF0F4F8);
            case COAST -> ground = block("sand", 0xFFD8C890);
            // Tint plains green, savanna dry.
            default -> ground = tinted(block("grass_block_top", 0xFF8A8A8A), biome == SAVANNA ? 0xFFBFB755 : 0xFF79C05A);
        }
        // Ground covers every row from HORIZON to the bottom of the strip.
        tile(buf, ground, 0, HORIZON, BW, SCENE_H - HORIZON, 1.0f);

        // The dirt path runs down the middle.
        int[] path = (biome == SNOWY) ? block("packed_ice", 0xFFA0C0E0) : block("dirt_path_top", 0xFF9A7A4A);
        // The path occupies rows SCENE_H - 14 to SCENE_H - 5, leaving four rows of ground below
        // it.
        tile(buf, path, 0, SCENE_H - 14, BW, 10, 0.95f);

        // Biome features scattered along the strip.
        Random r = new Random(biome * 31L + 7);
        switch (biome) {
            case PLAINS, FOREST -> {
                int[] log = block(biome == FOREST ? "birch_log" : "oak_log", 0xFF6A5030);
                int[] leaves = tinted(block(biome == FOREST ? "birch_leaves" : "oak_leaves", 0xFF808080),
                        biome == FOREST ? 0xFF80A755 : 0xFF59AE30);
                int n = biome == FOREST ? 9 : 4;
                // Trees start at x = 30 and sit 440 / n apart with up to 19 pixels of jitter: 48
                // apart for nine birches, 110 apart for four oaks.
                for (int i = 0; i < n; i++) tree(buf, 30 + i * (440 / n) + r.nextInt(20), 26 + r.nextInt(16), log, leaves, false, false);
                // Flowers along the verge.
                int[] flower = block("poppy", 0xFFE02020);
                int[] dand = block("dandelion", 0xFFF0E020);
                // Ten flowers alternating poppy and dandelion, scattered along a verge 26 to 33
                // rows below the horizon.
                for (int i = 0; i < 10; i++) tile(buf, i % 2 == 0 ? flower : dand, 20 + r.nextInt(460), HORIZON + 26 + r.nextInt(8), 16, 16, 1);
            }
            case SAVANNA -> {
                int[] log = block("acacia_log", 0xFF6A6A60);
                int[] leaves = tinted(block("acacia_leaves", 0xFF808080), 0xFFAEA42A);
                for (int i = 0; i < 4; i++) tree(buf, 50 + i * 110 + r.nextInt(30), 24 + r.nextInt(10), log, leaves, false, true);
            }
            case DESERT -> {
                int[] cactus = block("cactus_side", 0xFF3A8A30);
                int[] bush = block("dead_bush", 0xFF8A6A3A);
                // Each cactus is a 16x32 column whose top is either HORIZON - 16 or HORIZON - 32,
                // so the columns stand at two heights.
                for (int i = 0; i < 6; i++) tile(buf, cactus, 30 + i * 75 + r.nextInt(20), HORIZON - 16 - r.nextInt(2) * 16, 16, 32, 1);
                for (int i = 0; i < 6; i++) tile(buf, bush, 20 + r.nextInt(460), HORIZON + 26, 16, 16, 1);
                // A distant pyramid.
                int[] sst = block("sandstone", 0xFFD8C080);
                // Four sandstone layers, each 8 rows tall, stacked upwards; widths 96, 80, 64, 48,
                // each shifted 8 right so the steps stay centred.
                for (int s = 0; s < 4; s++) tile(buf, sst, 300 + s * 8, HORIZON - 16 - s * 8, 96 - s * 16, 8, 0.85f);
            }
            case BADLANDS -> {
                int[] terra = block("orange_terracotta", 0xFFB0562A);
                int[] dead = block("dead_bush", 0xFF8A6A3A);
                // Three terracotta blocks at x = 60, 210 and 360 on the horizon.
                for (int i = 0; i < 3; i++) tile(buf, terra, 60 + i * 150, HORIZON - 24, 32, 24, 0.9f);
                for (int i = 0; i < 8; i++) tile(buf, dead, 20 + r.nextInt(460), HORIZON + 26, 16, 16, 1);
            }
            case TAIGA, SNOWY -> {
                int[] log = block("spruce_log", 0xFF4A3420);
                int[] leaves = tinted(block("spruce_leaves", 0xFF808080), 0xFF619961);
                int n = (biome == TAIGA) ? 8 : 4;
                for (int i = 0; i < n; i++) {
                    tree(buf, 30 + i * (440 / n) + r.nextInt(20), 14 + r.nextInt(10), log, leaves, true, false);
                    // The snow strip sits at row HORIZON - 34 over each tree's base position,
                    // without that tree's random offset.
                    if (biome == SNOWY) tile(buf, block("snow", 0xFFF0F4F8), 30 + i * (440 / n), HORIZON - 34, 8, 2, 1);
                }
            }
            default -> { // COAST
                int[] water = tinted(block("water_still", 0xFF808080), 0xFF3F76E4);
                // A 12-row band of tinted water just above the horizon, in place of trees.
                tile(buf, water, 0, HORIZON - 12, BW, 12, 1);
            }
        }

        // Copy into the bitmap once; scrolling is then a blit per frame.
        for (int y = 0; y < SCENE_H; y++)
            for (int x = 0; x < BW; x++)
                scene.set(x, y, buf[y * BW + x] | 0xFF000000);
    }

    // --- Sprites ----------------------------------------------------
    private static Sprites.Sheet buildSheet() {
        // All sprites share one 256x128 atlas; names given to add() are the keys later passed to
        // sprite().
        Sprites.Builder b = Sprites.builder("trail_sheet", 256, 128);

        // The wagon.
        Map<Character, Integer> wp = Sprites.palette(
                'c', 0xFFF0E8D0, 's', 0xFFC8BCA0, 'w', 0xFF8A5A2A, 'd', 0xFF5A3A18,
                'k', 0xFF2A1A0A, 'h', 0xFFB08850, 'r', 0xFFA02020);
        // Each character picks a colour from the palette; rows are the sprite's pixel rows.
        b.add("wagon", wp,
                "......cccccccccccccccc......",
                "....ccccccccccccccccccss....",
                "...cccccccccccccccccccsss...",
                "..ccccrrccccccccccccccssss..",
                "..cccccccccccccccccccccsss..",
                ".scccccccccccccccccccccssss.",
                ".ssccccccccccccccccccccssss.",
                ".wwwwwwwwwwwwwwwwwwwwwwwwww.",
                ".whhwhhwhhwhhwhhwhhwhhwhhww.",
                ".wwwwwwwwwwwwwwwwwwwwwwwwww.",
                "..dddddddddddddddddddddddd..",
                "kkk.......................kk");

        // The wheel, drawn in two spin poses so it visibly turns.
        for (int f = 0; f < 2; f++) {
            // Two poses with different spoke patterns; drawScene alternates them every 6 ticks
            // while moving.
            String[] wheel = f == 0 ? new String[]{
                    "..kkkk..", ".kd..dk.", "kd.d.d.k", "k..ddd.k",
                    "k.ddd..k", "kd.d.d.k", ".kd..dk.", "..kkkk.."}
                    : new String[]{
                    "..kkkk..", ".k.dd.k.", "k..d...k", "kddddddk",
                    "k...d..k", "k..dd..k", ".k.dd.k.", "..kkkk.."};
            // Registered as "wheel0" and "wheel1".
            b.add("wheel" + f, wp, wheel);
        }

        // The llama, drawn in profile. Two frames swap the legs for a trot.
        Map<Character, Integer> lp = Sprites.palette(
                'c', 0xFFE8D8B0, 's', 0xFFC0A878, 'k', 0xFF2A1A0A, 'b', 0xFF3A6AD0,
                'y', 0xFFF2C832, 'e', 0xFF101010);
        // Only the three leg rows differ between frames; the body rows are shared.
        for (int f = 0; f < 2; f++) {
            String legs = f == 0 ? "..c..c.....c..c." : ".c....c...c....c";
            String legs2 = f == 0 ? "..s..s.....s..s." : ".s....s...s....s";
            b.add("llama" + f, lp,
                    "...............cc.",
                    "..............cccc",
                    "..............cec.",
                    "..............ccss",
                    "..............cc..",
                    "..............cc..",
                    "..cccccccccccccc..",
                    ".cbbbybbbybbbcccc.",
                    ".cbybbbybbbybccc..",
                    ".cccccccccccccc...",
                    "..cccccccccccc....",
                    legs,
                    legs2,
                    legs);
        }

        // Game animals for the hunt, two walk frames each, mirrored for left-facing.
        Map<Character, Integer> ap = Sprites.palette(
                'p', 0xFFF0A0A0, 'P', 0xFFD07878, 'e', 0xFF101010, 'n', 0xFFE08080,
                'r', 0xFF9A7050, 'R', 0xFF6A4A30, 'w', 0xFFF0F0E8, 'c', 0xFF4A3020,
                'C', 0xFF2A1A10, 'h', 0xFFC0C0B0);
        // Each animal has two walk frames; drawHunt adds the frame number, and an "L" suffix when
        // the animal moves left.
        b.add("rabbit0", ap,
                "......rr..", ".......r..", "......rrr.", ".rrrrrrer.", "rrrrrrrrrr",
                ".rrrrrrr..", ".R....R...");
        b.add("rabbit1", ap,
                ".......rr.", "......r...", "......rrr.", "..rrrrrer.", ".rrrrrrrrr",
                "rrrrrrrr..", "R......R..");
        b.add("pig0", ap,
                "..............", "..pppppppppppp", ".pppppppppppep", ".pppppppppppnn",
                ".ppppppppppppn", ".pppppppppppp.", "..PP.PP..PP.PP", "..PP.PP..PP.PP");
        b.add("pig1", ap,
                "..............", "..pppppppppppp", ".pppppppppppep", ".pppppppppppnn",
                ".ppppppppppppn", ".pppppppppppp.", ".PP..PP.PP..PP", ".PP..PP.PP..PP");
        b.add("cow0", ap,
                "..............h.", "..............cc", ".cccwwwcccwwccec", ".ccwwwwcccwwcccc",
                ".cccwwcccccccccw", ".ccccccwwwcccc..", ".ccccccwwwccc...", "..CC.CC...CC.CC.",
                "..CC.CC...CC.CC.", "..CC.CC...CC.CC.");
        b.add("cow1", ap,
                "..............h.", "..............cc", ".cccwwwcccwwccec", ".ccwwwwcccwwcccc",
                ".cccwwcccccccccw", ".ccccccwwwcccc..", ".ccccccwwwccc...", ".CC..CC..CC..CC.",
                ".CC..CC..CC..CC.", ".CC..CC..CC..CC.");
        // Left-facing copies made by mirroring each right-facing frame.
        b.mirror("rabbit0L", "rabbit0").mirror("rabbit1L", "rabbit1").mirror("pig0L", "pig0").mirror("pig1L", "pig1")
                .mirror("cow0L", "cow0").mirror("cow1L", "cow1");

        // A little phantom for the night-time raids.
        Map<Character, Integer> php = Sprites.palette(
                'b', 0xFF3A4A8A, 'B', 0xFF2A3466, 'g', 0xFF8AF070, 'w', 0xFFD8E0F0);
        // Shown in the message box beside messages beginning with "PHANTOMS".
        b.add("phantom", php,
                "bb..........bb", ".bbb......bbb.", "..bbbbBBbbbb..",
                "...bbgbbgbb...", "....bBBBBb....", ".....bwwb.....");

        // A pillager banner-pole, for the ambushes.
        Map<Character, Integer> ip = Sprites.palette(
                'w', 0xFFE8E8E8, 'k', 0xFF2A2A2A, 'g', 0xFF8A8A8A, 'o', 0xFF6A4A2A);
        // Shown beside messages beginning with "ILLAGER".
        b.add("banner", ip,
                "oooooooo", ".wwwwww.", ".wkkkkw.", ".wgwwgw.", ".wkkkkw.",
                ".wwkkww.", ".wwkkww.", ".wwwwww.", ".wwwwww.", "...oo...",
                "...oo...", "...oo...");

        // Bakes every added sprite into the single sheet kept in the sheet field.
        return b.build();
    }

    /** Draw a little villager walking (with a smaller stride when tired). */
    private void villager(ArcadeCanvas c, float x, float feetY, int frame, boolean tired) {
        // All on the one villager sheet, legs swung about the hips.
        float swing = (float) Math.sin(frame * 0.3) * (tired ? 12 : 22);
        // The sprite spans 32 pixels: head at the top, hips 20 below it, feet at feetY.
        float top = feetY - 32;

        // Each leg is rotated about the hip point by the swing angle, in degrees; push and pop
        // keep the rotation from reaching later parts. The swing peaks at 22 degrees, or 12 when
        // tired, and completes a cycle roughly every 21 frames.
        c.push();
        c.rotate(swing, x, top + 20);
        // Both legs use the same source rectangle of the 64x64 villager texture and differ only in
        // the sign of the rotation.
        c.blit(VILLAGER, x - 2, top + 20, 4, 12, 0, 26, 4, 12, 64, 64); // right leg
        c.pop();
        c.push();
        c.rotate(-swing, x, top + 20);
        c.blit(VILLAGER, x - 2, top + 20, 4, 12, 0, 26, 4, 12, 64, 64); // left leg
        c.pop();
        c.blit(VILLAGER, x - 3, top + 10, 6, 12, 16, 26, 6, 12, 64, 64); // robe
        c.blit(VILLAGER, x - 3, top + 10, 6, 18, 0, 44, 6, 18, 64, 64); // coat
        c.blit(VILLAGER, x - 3, top + 12, 6, 6, 44, 26, 4, 6, 64, 64); // arms
        // A tired villager's head and nose drop one pixel.
        float bob = tired ? 1 : 0;
        c.blit(VILLAGER, x - 4, top + 0 + bob, 8, 10, 0, 8, 8, 10, 64, 64); // head
        c.blit(VILLAGER, x + 4, top + 6 + bob, 2, 4, 24, 2, 2, 4, 64, 64); // nose
    }

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    private int alive() { int n = 0; for (boolean a : alive) if (a) n++; return n; }
    /**
     * Clamped, because nextLm stays at the last index once the final landmark is reached.
     */
    private int biome() { return LANDMARKS[Math.min(nextLm, LANDMARKS.length - 1)].biome(); }

    /**
     * Subtracts month lengths from the zero-based day; day 59 leaves 28 after January, then 0
     * after February, giving "MARCH 1". m stops at December, so days past the year's end keep
     * counting up within December.
     */
    private String date() {
        int d = day; int m = 0;
        while (m < 11 && d >= MONTH_DAYS[m]) { d -= MONTH_DAYS[m]; m++; }
        return MONTH_ALL[m] + " " + (d + 1);
    }

    /**
     * Averages only living members; 80 and 60 average 70, giving FAIR. With nobody alive the
     * average is 0, giving VERY POOR.
     */
    private String healthWord() {
        int sum = 0; int n = 0;
        for (int i = 0; i < PARTY; i++) if (alive[i]) { sum += health[i]; n++; }
        int avg = n == 0 ? 0 : sum / n;
        return avg > 75 ? "GOOD" : avg > 50 ? "FAIR" : avg > 25 ? "POOR" : "VERY POOR";
    }

    /**
     * Queues a message; the PH_MSG phase shows queued messages in order.
     */
    private void say(String s) { msgs.add(s); }

    /**
     * Returns -1 when everyone has left, and callers check for it before indexing the party
     * arrays.
     */
    private int randomAlive() {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < PARTY; i++) if (alive[i]) l.add(i);
        return l.isEmpty() ? -1 : l.get(rnd.nextInt(l.size()));
    }

    /** Advance one day, travelling or standing still. */
    private void day(ArcadeContext ctx, boolean moving) {
        // Runs for travel days, rest days and lost days alike; when moving is false it never
        // reaches events(), so a lost day cannot set off a further event.
        day++;
        int b = biome();
        // Weather is drawn fresh each day, skewed by biome and season.
        int wr = rnd.nextInt(10);
        String s;
        switch (b) {
            case DESERT, BADLANDS -> s = wr < 7 ? "HOT" : wr < 9 ? "FAIR" : "SANDY WINDS";
            case TAIGA -> s = wr < 4 ? "COOL" : wr < 7 ? "FAIR" : "RAINY";
            case SNOWY -> s = wr < 5 ? "COLD" : wr < 8 ? "SNOWING" : "FAIR";
            default -> s = wr < 6 ? "FAIR" : wr < 8 ? "WARM" : "RAINY";
        }
        weather = s;
        // From day 271, late September, the taiga and snowy slopes always have a blizzard,
        // whatever was rolled.
        if (day > 270 && (b == SNOWY || b == TAIGA)) weather = "BLIZZARD";

        // Food is eaten every day by every living villager.
        int eat = (3 - rations) * alive();
        food = Math.max(0, food - eat);
        for (int i = 0; i < PARTY; i++) {
            if (!alive[i]) continue;
            // Heal a little on rest days, sink on travel days.
            int d = moving ? new int[]{ 0, -2, -5 }[pace] : 6;
            d += new int[]{ 2, 0, -3 }[rations];
            // An empty larder costs 8 more health and has a one-in-three chance of making a
            // healthy villager hungry.
            if (food == 0) { d -= 8; if (ailment[i] == null && rnd.nextInt(3) == 0) ailment[i] = "hungry"; }
            if (weather.equals("HOT") && rnd.nextInt(8) == 0 && ailment[i] == null) ailment[i] = "sunburnt";
            if ((weather.equals("COLD") || weather.equals("SNOWING") || weather.equals("BLIZZARD"))
                    && ailment[i] == null && rnd.nextInt(torches > 0 ? 12 : 5) == 0) ailment[i] = "chilled";
            if (moving && pace == 2 && ailment[i] == null && rnd.nextInt(6) == 0)
                ailment[i] = rnd.nextBoolean() ? "worn out" : "sore-footed";
            // An ailment costs 3 health a day. Recovery chance is 12% on travel days and 40% on
            // rest days, and none while out of food.
            if (ailment[i] != null) {
                d -= 3;
                if (rnd.nextInt(100) < (moving ? 12 : 40) && food > 0) { say(party[i] + " is no longer " + ailment[i] + "."); ailment[i] = null; }
            } else if (rnd.nextInt(60) == 0) {
                ailment[i] = AILMENTS[rnd.nextInt(AILMENTS.length)];
                say(party[i] + " is " + ailment[i] + ".");
            }
            // Health is kept within 0..100.
            health[i] = Math.max(0, Math.min(100, health[i] + d));
            // Reaching zero removes the villager for the rest of the run, since nothing sets alive
            // back to true during play.
            if (health[i] == 0) {
                alive[i] = false;
                say(party[i] + " couldn't go on, and stays behind to recover with a kindly village. (" + (ailment[i] != null ? ailment[i] : "worn out") + ")");
                ctx.music().play(SAD);
            } else if (health[i] < 20 && rnd.nextInt(4) == 0) {
                say(party[i] + " is feeling very poorly.");
            }
        }

        if (moving) {
            sinceRest++;
            // Travel speed: pace, llamas to pull, biome difficulty, weather.
            double terrain = b == SNOWY ? 0.6 : (b == DESERT || b == BADLANDS) ? 0.8 : b == TAIGA ? 0.9 : 1.0;
            if (weather.equals("SNOWING") || weather.equals("RAINY")) terrain *= 0.8;
            if (weather.equals("BLIZZARD")) terrain *= 0.4;
            // Full speed needs four llamas. Two llamas at a steady pace on fair plains give 22 *
            // 1.0 * 0.5 * 1.0 = 11 blocks a day.
            double speed = 22 * new double[]{ 1.0, 1.4, 1.8 }[pace] * Math.min(1, llamas / 4.0) * terrain;
            // With at least one llama the wagon moves a minimum of 4 blocks, however bad the
            // conditions.
            int go = (int) Math.max(llamas > 0 ? 4 : 0, speed);
            Landmark next = LANDMARKS[nextLm];
            // Overshooting snaps to the landmark. An arrival day rolls no random event.
            if (blocks + go >= next.at()) { blocks = next.at(); arrive(ctx, next); }
            else { blocks += go; events(ctx, b); }
        } else {
            // Any day standing still resets the run of travel days that feeds the phantom odds.
            sinceRest = 0;
        }
        // Both endings are queued as messages with afterMsg set to PH_END, so the player reads
        // them before the end screen.
        if (alive() == 0) { say("Nobody is left to drive the wagon. The Emerald Trail ends here."); afterMsg = PH_END; }
        else if (llamas == 0 && phase != PH_END) { say("With no llamas left, the wagon can't move. You settle where you stand."); afterMsg = PH_END; }
    }

    /** Reached a landmark: celebrate, optionally stop somewhere special. */
    private void arrive(ArcadeContext ctx, Landmark lm) {
        ctx.music().play(FANFARE);
        say("You have reached " + lm.name() + ". " + lm.note());
        // Clamped, so a second arrival at the last landmark cannot index past the array.
        nextLm = Math.min(nextLm + 1, LANDMARKS.length - 1);
        atShop = lm.shop();
        // Only the pillager lookout arms the raised raid chance, and it lasts for the next event
        // roll.
        raidNear = lm.name().startsWith("PILLAGER");
        // Reaching the final landmark ends the run as a win, skipping the river, shop and repaint
        // steps.
        if (lm.at() >= TRAIL_LENGTH) { won = true; afterMsg = PH_END; return; }
        if (lm.river()) {
            // Depth is 2..6 blocks and width 60..199; afterMsg sends the player to the river
            // choice after the arrival message.
            riverDepth = 2 + rnd.nextInt(5); // 2..6 blocks
            riverWidth = 60 + rnd.nextInt(140);
            afterMsg = PH_RIVER;
        }
        if (atShop) say("There is a trading post here. Stop the wagon to trade.");
        // biome() now reads the following landmark, so the strip switches to the next stretch's
        // scenery.
        paintBiome(biome());
    }

    /** A random day event while travelling. */
    private void events(ArcadeContext ctx, int b) {
        // Leaving on a travel day ends the chance to trade at the post just reached.
        atShop = false;
        // One roll of 0..99 is tested against rising thresholds. A branch whose extra condition
        // fails lets the roll fall through to later branches; a roll of 12 that misses the phantom
        // condition becomes a llama event. Rolls of 39 and above usually bring nothing.
        int roll = rnd.nextInt(100);
        int who = randomAlive();
        String name = who >= 0 ? party[who] : "Someone";
        // Reads as (raidNear && roll < 25) || roll < 5: a 5% raid chance, raised to 25% just after
        // the lookout.
        if (raidNear && roll < 25 || (roll < 5)) {
            raidNear = false;
            // With at least 10 arrows the party fights, spending 5..14 arrows. Otherwise 30..69
            // bread and 20..49 emeralds are taken, each capped at what is held.
            if (arrows >= 10) {
                int used = 5 + rnd.nextInt(10);
                arrows = Math.max(0, arrows - used);
                say("ILLAGER RAID! Pillagers ride out of the scrub. Your bows drive them off. (" + used + " arrows used)");
            } else {
                int lost = Math.min(food, 30 + rnd.nextInt(40));
                food -= lost;
                int em = Math.min(emeralds, 20 + rnd.nextInt(30));
                emeralds -= em;
                say("ILLAGER RAID! With too few arrows to fight, you hide. They take " + lost + " bread and " + em + " emeralds.");
            }
            ctx.sfx(Chiptune.Inst.DIDGERIDOO, 40, 0.7f);
        } else if (roll < 10) {
            if (wheels > 0) { wheels--; say("A wagon wheel cracked on a rock. You fit a spare. (" + wheels + " left)"); }
            else { say("A wagon wheel broke and there's no spare. You lose 3 days whittling a new one."); for (int i = 0; i < 3; i++) day(ctx, false); }
            ctx.sfx(Chiptune.Inst.SNARE, -1, 0.7f);
        } else if (roll < 16 && (pace == 2 || sinceRest > 6 || rnd.nextBoolean())) {
            if (torches >= 2) { torches -= 2; say("PHANTOMS circle the camp at night! Your torches keep them off. (2 torches used)"); }
            else if (who >= 0) { ailment[who] = "short of sleep"; health[who] = Math.max(1, health[who] - 15);
                int lost = Math.min(food, 10); food -= lost;
                say("PHANTOMS swoop over the camp at night! " + name + " doesn't sleep a wink, and they knock over " + lost + " bread. (Rest more often, or carry torches.)"); }
            ctx.sfx(Chiptune.Inst.FLUTE, 90, 0.5f);
        } else if (roll < 20 && llamas > 0) {
            llamas--;
            // One time in three the lost llama comes back, leaving the count unchanged.
            if (rnd.nextInt(3) == 0) { llamas++; say("A llama wandered off in the night... and wandered back by breakfast, spitting."); }
            else say("A llama wandered off in the night and can't be found. (" + llamas + " left)");
        } else if (roll < 24) {
            if (b == DESERT || b == BADLANDS) say("A SANDSTORM. You shelter behind the wagon and lose a day.");
            else if (b == SNOWY) { say("SNOWED IN. Powder snow drifts up to the wheels; you lose 2 days digging out."); day(ctx, false); }
            else say("A THUNDERSTORM rolls in. Lightning strikes a tree nearby! You lose a day.");
            // Every storm costs this day; snow calls day() once more before it, for two days in
            // all.
            day(ctx, false);
        } else if (roll < 28) {
            // 15..44 bread, plus 20..59 emeralds one time in three.
            int f = 15 + rnd.nextInt(30);
            int e = rnd.nextInt(3) == 0 ? 20 + rnd.nextInt(40) : 0;
            food += f; emeralds += e;
            say("You find a buried chest! Inside: " + f + " bread" + (e > 0 ? " and " + e + " emeralds" : "") + ".");
            ctx.sfx(Chiptune.Inst.PLING, 84, 0.6f);
        } else if (roll < 32) {
            // A wandering trader offers a deal.
            tradeKind = rnd.nextInt(3);
            String offer = switch (tradeKind) {
                case 0 -> "a spare wheel for 15 emeralds";
                case 1 -> "20 arrows for 25 bread";
                default -> "10 torches for 8 emeralds";
            };
            say("A WANDERING TRADER and two llamas meet you on the trail. They offer " + offer + ".");
            afterMsg = PH_TRADE;
        } else if (roll < 35 && b == TAIGA) {
            int f = 10 + rnd.nextInt(20);
            food += f;
            say("You pick sweet berries along the trail. (+" + f + " bread worth)");
        } else if (roll < 37 && who >= 0) {
            ailment[who] = "sore-footed";
            say(name + " stubbed a toe on a block of cobblestone and is sore-footed.");
        } else if (roll < 39) {
            say("You lose the trail in the fog and lose a day finding it again.");
            day(ctx, false);
        }
    }

    // ---------------------------------------------------------------
    // Tick
    // ---------------------------------------------------------------

    @Override
    public void tick(ArcadeContext ctx) {
        anim++; phaseT++;
        lowPerf = ctx.lowPerf();
        // START and A both confirm in every phase.
        boolean ok = ctx.pressed(ArcadeContext.Btn.START) || ctx.pressed(ArcadeContext.Btn.A);
        switch (phase) {
            case PH_PROF -> {
                sel = menu(ctx, sel, 3);
                // The chosen profession fixes the starting purse.
                if (ok) { profession = sel; emeralds = PROF_EMERALDS[sel]; go(PH_NAMES); }
            }
            case PH_NAMES -> {
                // B or C rerolls all five names.
                if (ctx.pressed(ArcadeContext.Btn.B) || ctx.pressed(ArcadeContext.Btn.C)) { newNames(); ctx.sfx(Chiptune.Inst.HAT, -1, 0.5f); }
                // Preselects APRIL for the month menu.
                if (ok) { go(PH_MONTH); sel = 1; }
            }
            case PH_MONTH -> {
                sel = menu(ctx, sel, MONTHS.length);
                // The start month sets the day counter; homeStore applies base prices and the
                // two-llama rule.
                if (ok) { month = sel; day = MONTH_START[sel]; homeStore = true; go(PH_STORE); sel = 0; }
            }
            case PH_STORE -> storeTick(ctx, ok);
            case PH_TRAVEL -> {
                // Pending messages are shown before the wagon moves.
                if (!msgs.isEmpty()) { go(PH_MSG); return; }
                scroll += 0.6;
                if (phaseT % 20 == 0) ctx.sfx(Chiptune.Inst.HAT, -1, 0.15f);
                // Stopping silences the travel music until the player continues.
                if (ok || ctx.pressed(ArcadeContext.Btn.B)) { go(PH_MENU); ctx.music().stop(); return; }
                // day() may queue messages, which are shown at once instead of on the next tick.
                if (phaseT % DAY_TICKS == 0) {
                    day(ctx, true);
                    if (!msgs.isEmpty()) go(PH_MSG);
                }
            }
            case PH_MENU -> {
                // The seventh option, trading, only appears while stopped at a shop landmark.
                int n = atShop ? 7 : 6;
                sel = menu(ctx, sel, n);
                if (ok) {
                    switch (sel) {
                        case 0 -> { go(PH_TRAVEL); ctx.music().play(TRAVEL); }
                        case 1 -> go(PH_SUPPLIES);
                        case 2 -> { go(PH_PACE); sel = pace; }
                        case 3 -> { go(PH_RATIONS); sel = rations; }
                        case 4 -> { go(PH_REST); sel = 0; }
                        case 5 -> {
                            // PH_MENU_RETURN brings the player back to this menu once the message
                            // is read.
                            if (arrows <= 0) { say("You have no arrows to hunt with."); go(PH_MSG); afterMsg = PH_MENU_RETURN; }
                            else startHunt(ctx);
                        }
                        // Reopens the store as a trading post: prices x1.5, and Done returns to
                        // this menu.
                        default -> { // Trade at the post: turn around to the shop
                            homeStore = false; Arrays.fill(cart, 0); go(PH_STORE); sel = 0; ctx.music().play(STORE); }
                    }
                }
            }
            case PH_SUPPLIES -> {
                if (ok || ctx.pressed(ArcadeContext.Btn.B)) { go(PH_MENU); sel = 1; }
            }
            case PH_PACE, PH_RATIONS -> {
                sel = menu(ctx, sel, 3);
                if (ok) {
                    // The same three-option list sets pace or rations, depending on which phase is
                    // open.
                    if (phase == PH_PACE) pace = sel; else rations = sel;
                    go(PH_MENU); sel = 0;
                }
            }
            case PH_MSG -> {
                // The 12-tick delay keeps the press that opened the message from also dismissing
                // it.
                if (phaseT > 12 && (ok || ctx.pressed(ArcadeContext.Btn.B))) {
                    msgs.remove(0); phaseT = 0;
                    if (msgs.isEmpty()) {
                        int next = afterMsg;
                        afterMsg = PH_TRAVEL;
                        // Losing everyone or every llama ends the run, except during the
                        // home-store llama warning.
                        if (alive() == 0 || (llamas == 0 && !homeStore)) next = PH_END;
                        if (next == PH_END) { finish(ctx); return; }
                        if (next == PH_RIVER) { go(PH_RIVER); sel = 0; ctx.music().play(RIVER); }
                        else if (next == PH_TRADE) { go(PH_TRADE); sel = 0; }
                        else if (next == PH_MENU_RETURN) { go(PH_MENU); sel = 0; }
                        else if (next == PH_STORE) { go(PH_STORE); }
                        else { go(PH_TRAVEL); ctx.music().ensure(TRAVEL); }
                    }
                }
            }
            case PH_RIVER -> riverTick(ctx, ok);
            case PH_HUNT -> huntTick(ctx);
            case PH_TRADE -> {
                sel = menu(ctx, sel, 2);
                if (ok) {
                    if (sel == 0) {
                        // Each deal only goes through if the stated price can be paid; otherwise
                        // the trader shrugs.
                        boolean done = switch (tradeKind) {
                            case 0 -> { if (emeralds >= 15) { emeralds -= 15; wheels++; yield true; } yield false; }
                            case 1 -> { if (food >= 25) { food -= 25; arrows += 20; yield true; } yield false; }
                            default -> { if (emeralds >= 8) { emeralds -= 8; torches += 10; yield true; } yield false; }
                        };
                        say(done ? "\"Hrmm!\" The trader nods. Deal." : "You can't afford it. The trader shrugs.");
                    } else say("The trader drinks an invisibility potion and wanders off.");
                    go(PH_MSG);
                }
            }
            case PH_REST -> {
                sel = menu(ctx, sel, 4);
                if (ok) {
                    // sel 0..3 is the number of days to rest, so "Not now" passes no days.
                    int days = sel;
                    for (int i = 0; i < days; i++) day(ctx, false);
                    if (days > 0) say("You rest for " + days + (days == 1 ? " day." : " days.") + " Party health: " + healthWord() + ".");
                    // Redirects the default afterMsg so that, after the rest messages, the player
                    // lands back in the stop menu and not on the trail.
                    if (msgs.isEmpty()) { go(PH_MENU); } else { go(PH_MSG); if (afterMsg == PH_TRAVEL) afterMsg = PH_MENU_RETURN; }
                    sel = 0;
                }
            }
            case PH_END -> endTick(ctx);
        }
    }

    private void go(int p) {
        // Maps the menu-return pseudo-phase to the real menu and resets phaseT for the new phase.
        if (p == PH_MENU_RETURN) p = PH_MENU;
        phase = p;
        phaseT = 0;
    }

    /**
     * Wraps at both ends: with three options, UP from 0 gives 2 and DOWN from 2 gives 0.
     */
    private int menu(ArcadeContext ctx, int s, int n) {
        if (ctx.pressed(ArcadeContext.Btn.UP)) { s = (s + n - 1) % n; ctx.sfx(Chiptune.Inst.HAT, -1, 0.4f); }
        if (ctx.pressed(ArcadeContext.Btn.DOWN)) { s = (s + 1) % n; ctx.sfx(Chiptune.Inst.HAT, -1, 0.4f); }
        return s;
    }

    // Number keys jump straight to an option.
    @Override
    public boolean keyPressed(ArcadeContext ctx, int key, int mods) {
        // Keys 1..9 select options 0..8 directly; i is the option count of the current phase, and
        // 0 disables the jump.
        if (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_1 && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_9) {
            int n = key - org.lwjgl.glfw.GLFW.GLFW_KEY_1;
            int i = switch (phase) {
                case PH_PROF, PH_PACE, PH_RATIONS -> 3;
                case PH_MONTH -> MONTHS.length;
                case PH_MENU -> atShop ? 7 : 6;
                case PH_TRADE -> 2;
                case PH_REST -> 4;
                case PH_RIVER -> 4;
                // Counts the "Done" line after the goods.
                case PH_STORE -> GOODS.length + 1;
                default -> 0;
            };
            // The key only moves the highlight; confirming still needs ENTER or A.
            if (n < i) { sel = n; ctx.sfx(Chiptune.Inst.HAT, -1, 0.4f); return true; }
        }
        return false;
    }

    // --- Store ------------------------------------------------------
    private int price(int i) { return homeStore ? PRICES[i] : PRICES[i] * 3 / 2; }

    private int cartCost() {
        int s = 0; for (int i = 0; i < GOODS.length; i++) s += cart[i] * price(i); return s;
    }

    /**
     * UP/DOWN chooses a line, RIGHT or ENTER adds a unit only while the whole cart stays within
     * the purse, and LEFT removes one. Nothing is paid until Done.
     */
    private void storeTick(ArcadeContext ctx, boolean ok) {
        int n = GOODS.length + 1;
        sel = menu(ctx, sel, n);
        if (sel < GOODS.length) {
            if (ctx.pressed(ArcadeContext.Btn.RIGHT) && cartCost() + price(sel) <= emeralds) { cart[sel]++; ctx.sfx(Chiptune.Inst.PLING, 76, 0.4f); }
            if (ctx.pressed(ArcadeContext.Btn.LEFT) && cart[sel] > 0) { cart[sel]--; ctx.sfx(Chiptune.Inst.PLING, 64, 0.4f); }
        }
        if (ok && sel == GOODS.length) {
            // At the home store a caravan without two llamas in total is held back; afterMsg
            // returns the player to the store after the warning.
            if (homeStore && llamas + cart[0] < 2) { say("Ezekiel the shopkeeper frowns: \"You'll want at least two llamas to pull that wagon.\""); afterMsg = PH_STORE; go(PH_MSG); return; }
            emeralds -= cartCost();
            // Converts purchase units into supplies: each bread unit is 20, each arrow unit 20,
            // each torch unit 10.
            llamas += cart[0]; food += cart[1] * 20; arrows += cart[2] * 20; wheels += cart[3]; torches += cart[4] * 10;
            Arrays.fill(cart, 0);
            if (homeStore) {
                homeStore = false;
                say("The village bell rings as the caravan rolls out of " + LANDMARKS[0].name() + ". The trail to " + LANDMARKS[LANDMARKS.length - 1].name() + " is " + TRAIL_LENGTH + " blocks long.");
                // Leaving the home store queues the departure message and repaints for the first
                // stretch, so the trail starts after the message.
                go(PH_MSG); paintBiome(biome()); ctx.music().play(TRAVEL);
            } else { go(PH_MENU); sel = 0; }
        } else if (ok && sel < GOODS.length && cartCost() + price(sel) <= emeralds) {
            cart[sel]++; ctx.sfx(Chiptune.Inst.PLING, 76, 0.4f);
        }
    }

    // --- River ------------------------------------------------------
    private void riverTick(ArcadeContext ctx, boolean ok) {
        sel = menu(ctx, sel, 4);
        if (!ok) return;
        // One roll of 0..99 decides the outcome of whichever crossing is chosen.
        int r = rnd.nextInt(100);
        switch (sel) {
            case 0 -> { // ford
                // Depth 2 always fords safely. Deeper water tips the wagon when the roll is at
                // least 100 - depth * 15: 45% at depth 3, rising to 90% at depth 6.
                if (riverDepth > 2 && r >= 100 - riverDepth * 15) { loseInRiver(); }
                else say("You ford the river. Wet boots, nothing lost.");
            }
            case 1 -> { // sealed wagon
                // In shallow water rolls 0..39 ground the wagon for a day; otherwise 80% of rolls
                // float it across and 20% tip it.
                if (riverDepth < 3 && r < 40) { say("Too shallow to float! The wagon sticks on the gravel; you lose a day pushing it across."); day(ctx, false); }
                else if (r < 80) say("You seal the wagon with slime and float it across. It works!");
                else loseInRiver();
            }
            case 2 -> { // ferry
                if (emeralds >= 6) { emeralds -= 6; say("A fisherman ferries you across on his boat for 6 emeralds. Safe and dry."); day(ctx, false); }
                else { say("You can't afford the 6 emerald ferry."); go(PH_MSG); afterMsg = PH_RIVER; return; }
            }
            // Waiting costs a day and shifts the depth by -1, 0 or +1, never below 1, then offers
            // the choice again.
            default -> { day(ctx, false); riverDepth = Math.max(1, riverDepth + rnd.nextInt(3) - 1);
                say("You wait a day by the river. It is now " + riverDepth + " blocks deep."); go(PH_MSG); afterMsg = PH_RIVER; return; }
        }
        // afterMsg is still PH_TRAVEL here, so once the result is read the wagon continues.
        go(PH_MSG); paintBiome(biome());
    }

    private void loseInRiver() {
        // Up to 20..59 bread and 0..19 arrows are lost, each capped at what is held.
        int f = Math.min(food, 20 + rnd.nextInt(40));
        int a = Math.min(arrows, rnd.nextInt(20));
        food -= f; arrows -= a;
        StringBuilder sb = new StringBuilder("The current tips the wagon! You lose " + f + " bread and " + a + " arrows");
        // A llama is only lost while more than one remains.
        if (rnd.nextInt(3) == 0 && llamas > 1) { llamas--; sb.append(", and a llama swims off downstream"); }
        int who = randomAlive();
        // Health is floored at 1, so the river alone never removes a villager.
        if (who >= 0 && rnd.nextInt(3) == 0) { health[who] = Math.max(1, health[who] - 25); ailment[who] = "chilled";
            sb.append(". ").append(party[who]).append(" is fished out, soaked and chilled"); }
        say(sb.append(".").toString());
    }

    private void finish(ArcadeContext ctx) {
        int survivors = alive();
        if (won) {
            // A win scores 600 per survivor plus leftover supplies, times the profession factor. A
            // farmer with 4 survivors, 3 llamas, 200 bread, 40 arrows, 1 wheel, 10 torches and 50
            // emeralds gets (2400 + 150 + 40 + 8 + 20 + 20 + 50) * 3 = 8064.
            score = (survivors * 600 + llamas * 50 + (food / 5) + (arrows / 5) + wheels * 20 + torches * 2 + emeralds) * PROF_MULT[profession];
            ctx.music().play(FANFARE);
        } else {
            // A loss scores half the blocks travelled times the profession factor; a fletcher
            // stopped at 900 blocks scores 900.
            score = (blocks / 2) * PROF_MULT[profession];
        }
        go(PH_END);
    }

    // --- Hunting ----------------------------------------------------
    private void startHunt(ArcadeContext ctx) {
        // 1200 ticks of hunting with the bow aimed straight up; the field is cleared of old
        // animals and arrows.
        animals.clear(); shots.clear(); aim = -Math.PI / 2; huntT = 20 * 60; // 20 seconds
        huntFood = 0; huntCool = 0;
        go(PH_HUNT); ctx.music().play(HUNT);
    }

    private void huntTick(ArcadeContext ctx) {
        if (huntT > 0) huntT--;
        // Aim with left/right, kept pointing up the screen.
        if (ctx.held(ArcadeContext.Btn.LEFT)) aim = Math.max(-Math.PI + 0.15, aim - 0.035);
        if (ctx.held(ArcadeContext.Btn.RIGHT)) aim = Math.min(-0.15, aim + 0.035);
        if (huntCool > 0) huntCool--;
        // Each shot spends an arrow and blocks firing for 18 ticks; no shots can be fired once
        // time is up.
        if (huntT > 0 && ctx.pressed(ArcadeContext.Btn.A) && huntCool == 0 && arrows > 0) {
            arrows--; huntCool = 18;
            Arrow a = new Arrow();
            // Arrows leave the bow at 5 pixels per tick and live 60 ticks, reaching at most 300
            // pixels.
            a.x = 128; a.y = 196; a.vx = Math.cos(aim) * 5; a.vy = Math.sin(aim) * 5; a.life = 60;
            shots.add(a); ctx.sfx(Chiptune.Inst.BANJO, 74, 0.5f);
        }
        // Spawn animals from the sides.
        if (huntT > 0 && animals.size() < 5 && rnd.nextInt(40) == 0) {
            Animal an = new Animal();
            int r = rnd.nextInt(10);
            // Half are rabbits, 30% pigs and 20% cows.
            an.kind = r < 5 ? 0 : r < 8 ? 1 : 2;
            boolean right = rnd.nextBoolean();
            // Animals run in six lanes 18 pixels apart, from y = 60 to 150.
            an.y = 60 + rnd.nextInt(6) * 18;
            // right means moving right, so the animal starts just off the left edge.
            an.x = right ? -20 : W + 20;
            double sp = an.kind == 0 ? 1.6 : an.kind == 1 ? 0.9 : 0.6;
            an.vx = (right ? 1 : -1) * sp * (0.8 + rnd.nextDouble() * 0.5);
            animals.add(an);
        }
        for (Iterator<Animal> it = animals.iterator(); it.hasNext();) {
            Animal an = it.next();
            // A dead animal stays in place for 50 ticks, then is removed.
            if (an.dead) { if (++an.deadT > 50) it.remove(); continue; }
            an.x += an.vx;
            if (an.kind == 0 && rnd.nextInt(60) == 0) an.vx = -an.vx; // rabbits dart
            // Live animals are removed once they are more than 30 pixels off either side.
            if (an.x < -30 || an.x > W + 30) it.remove();
        }
        for (Iterator<Arrow> it = shots.iterator(); it.hasNext();) {
            Arrow a = it.next();
            a.x += a.vx; a.y += a.vy;
            // Arrows are dropped when their life ends or when they pass into the sky band above y
            // = 40.
            boolean gone = --a.life <= 0 || a.y < 40;
            for (Animal an : animals) {
                int w = an.kind == 0 ? 10 : an.kind == 1 ? 14 : 16;
                int h = an.kind == 0 ? 14 : an.kind == 1 ? 16 : 20;
                if (an.dead) continue;
                // The hit box extends w either side of the animal's x and from h above its feet to
                // 2 below; rabbits give 5 food, pigs 20 and cows 35.
                if (a.x > an.x - w && a.x < an.x + w && a.y > an.y - h && a.y < an.y + 2) {
                    an.dead = true; huntFood += an.kind == 0 ? 5 : an.kind == 1 ? 20 : 35;
                    ctx.sfx(Chiptune.Inst.PLING, an.kind == 2 ? 60 : 72, 0.6f);
                    // Each arrow kills at most one animal.
                    gone = true; break;
                }
            }
            if (gone) it.remove();
        }
        // Reads as (time up and no arrows in flight) or (out of arrows, none in flight and more
        // than 30 ticks in), so the hunt waits for arrows already in the air.
        if (huntT == 0 && shots.isEmpty() || (arrows == 0 && shots.isEmpty() && phaseT > 30)) {
            // Food earned above 100 is left behind.
            int carried = Math.min(huntFood, 100); // can't carry everything
            food += carried;
            say(huntFood == 0 ? "You come back empty-handed." : "You bring back " + carried + " bread's worth of food" + (huntFood > carried ? " (you could only carry 100)." : "."));
            // The hunt uses up a standing-still day, then returns to the stop menu once the result
            // is read.
            day(ctx, false); go(PH_MSG); afterMsg = PH_MENU_RETURN;
        }
    }

    // ---------------------------------------------------------------
    // Render
    // ---------------------------------------------------------------

    @Override public boolean inMenu() { return phase == PH_PROF; }
    /**
     * The framework polls this; endTick sets it after the end screen is confirmed.
     */
    @Override public boolean isOver() { return over; }
    @Override public int score() { return score; }
    @Override public String overTitle() { return won ? "victory" : "game_over"; }

    private void box(ArcadeCanvas c, int x, int y, int w, int h) {
        c.rect(x, y, w, h, PANEL);
        c.frame(x, y, w, h, 0xFF3A8A3A);
        c.frame(x + 2, y + 2, w - 4, h - 4, 0xFF1E4A1E);
    }

    /**
     * Greedy word wrap at 10 pixels per line; a word wider than maxW still gets a line of its own.
     * Returns the y just below the last line drawn.
     */
    private int wrap(ArcadeCanvas c, String s, int x, int y, int maxW, int colour) {
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String test = line.isEmpty() ? word : line + " " + word;
            if (c.textWidth(test) > maxW && !line.isEmpty()) { c.text(line.toString(), x, y, colour); y += 10; line = new StringBuilder(word); }
            else line = new StringBuilder(test);
        }
        if (!line.isEmpty()) { c.text(line.toString(), x, y, colour); y += 10; }
        return y;
    }

    private void options(ArcadeCanvas c, String[] lines, int x, int y) {
        for (int i = 0; i < lines.length; i++) {
            boolean s = i == sel;
            // Numbered from 1 to match the number keys handled by keyPressed; rows are 11 pixels
            // apart.
            c.text((i + 1) + ". " + lines[i], x, y + i * 11, s ? HI : INK);
            if (s) c.text(">", x - 8, y + i * 11, HI);
        }
    }

    // --- The road scene ---------------------------------------------
    // Two blits of the scrolling strip, then the caravan on top.
    private void drawScene(ArcadeCanvas c, boolean moving) {
        // Drawing the strip twice covers the screen; at scroll 600 the offset is 88, so copies
        // land at -88 and 424.
        int off = (int) scroll % BW;
        c.bitmap(scene, -off, 0);
        c.bitmap(scene, BW - off, 0);

        // Frame 0 when stopped freezes legs, llamas and wheels.
        int frame = moving ? (int) anim : 0;
        int baseY = HORIZON + 22; // feet planted on the path
        // The wagon sits roughly mid-screen, with the llamas in front of it.
        // Party members walk alongside as full villagers.
        int idx = 0;
        for (int i = 0; i < PARTY; i++) {
            // Living members are packed left to right 16 pixels apart. Each member's walk cycle is
            // offset by 7 frames, and those under 40 health take smaller steps.
            if (alive[i]) { villager(c, 40 + idx * 16, baseY, frame + i * 7, health[i] < 40); idx++; }
        }
        // Llamas pull the wagon; the second one is drawn tinted behind the first.
        if (llamas >= 2) {
            c.tint(0xFFB8B8B8);
            c.sprite(sheet, "llama" + (moving ? (int) (anim / 8 + 1) % 2 : 0), 200, baseY - 30, 36, 28);
            c.untint();
        }
        if (llamas >= 1) c.sprite(sheet, "llama" + (moving ? (int) (anim / 8) % 2 : 0), 210, baseY - 27, 36, 28);
        // Beyond two llamas, the count is shown as text instead of more sprites.
        if (llamas > 2) c.textShadow("x" + llamas, 232, baseY - 40, INK);
        c.sprite(sheet, "wagon", 140, baseY - 24, 56, 24);
        String w = "wheel" + (moving ? (int) ((anim / 6) % 2) : 0);
        c.sprite(sheet, w, 142, baseY - 12, 16, 16);
        c.sprite(sheet, w, 178, baseY - 12, 16, 16);
    }

    @Override
    public void render(ArcadeCanvas c, float partial) {
        switch (phase) {
            case PH_PROF -> {
                drawTitleBack(c);
                box(c, 16, 70, 224, 130);
                c.text("Many kinds of villager walk the trail.", 26, 78, INK);
                c.text("What is your profession?", 26, 90, INK);
                String[] lines = new String[3];
                for (int i = 0; i < 3; i++) lines[i] = PROFESSIONS[i] + " (" + PROF_EMERALDS[i] + " EMERALDS)";
                options(c, lines, 40, 108);
                c.text("Farmers start poorest, but score x3;", 26, 150, DIM);
                c.text("fletchers x2; clerics x1.", 26, 160, DIM);
                c.text("UP/DOWN, ENTER", 26, 182, DIM);
            }
            case PH_NAMES -> {
                drawTitleBack(c);
                box(c, 16, 70, 224, 130);
                c.text("Your caravan:", 26, 78, INK);
                for (int i = 0; i < PARTY; i++)
                    c.text((i == 0 ? "Leader: " : "        ") + party[i] + " the " + (i == 0 ? PROFESSIONS[profession].toLowerCase() : "villager"),
                            34, 94 + i * 11, i == 0 ? HI : INK);
                c.text("X: other names   ENTER: these are fine", 26, 182, DIM);
            }
            case PH_MONTH -> {
                drawTitleBack(c);
                box(c, 16, 70, 224, 130);
                c.text("When will you set out?", 26, 78, INK);
                options(c, MONTHS, 40, 96);
                c.text("Leave late and the high pass", 26, 160, DIM);
                c.text("may be snowed in.", 26, 170, DIM);
            }
            case PH_STORE -> drawStore(c);
            case PH_TRAVEL -> { drawScene(c, true); drawStatus(c); }
            case PH_MENU -> {
                drawScene(c, false); drawStatus(c);
                // The box is taller when the trade option adds a seventh line.
                box(c, 40, 8, 176, atShop ? 98 : 88);
                c.text("You stop the wagon.", 52, 14, DIM);
                String[] lines = atShop ? new String[]{ "Continue on the trail", "Check supplies", "Change pace",
                        "Change food rations", "Stop to rest", "Hunt for food", "Trade at the post" }
                        : new String[]{ "Continue on the trail", "Check supplies", "Change pace",
                        "Change food rations", "Stop to rest", "Hunt for food" };
                options(c, lines, 60, 26);
            }
            case PH_SUPPLIES -> {
                drawScene(c, false);
                box(c, 16, 8, 224, 206);
                c.text("SUPPLIES", 28, 16, HI);
                String[] rows = {
                    "Emeralds: " + emeralds, "Llamas: " + llamas, "Bread: " + food,
                    "Arrows: " + arrows, "Spare wheels: " + wheels, "Torches: " + torches };
                for (int i = 0; i < rows.length; i++) c.text(rows[i], 28, 30 + i * 11, INK);
                c.text("THE PARTY", 28, 104, HI);
                for (int i = 0; i < PARTY; i++) {
                    String st = !alive[i] ? "stayed behind"
                            : health[i] + "%" + (ailment[i] != null ? ", " + ailment[i] : "");
                    c.text(party[i] + ": " + st, 28, 118 + i * 11, alive[i] ? INK : DIM);
                }
                c.text("Pace: " + PACES[pace] + "   Rations: " + RATIONS[rations], 28, 178, DIM);
                c.text("ENTER", 28, 196, HI);
            }
            case PH_PACE, PH_RATIONS -> {
                drawScene(c, false);
                drawStatus(c);
                box(c, 30, 14, 196, 90);
                boolean p = phase == PH_PACE;
                c.text(p ? "Change the pace:" : "Change the rations:", 42, 22, DIM);
                options(c, p ? PACES : RATIONS, 52, 38);
                c.text(p ? "Faster tires the party out." : "Less food, faster hunger.", 42, 80, DIM);
            }
            case PH_MSG -> {
                drawScene(c, false);
                drawStatus(c);
                box(c, 12, 30, 232, 92);
                if (!msgs.isEmpty()) {
                    String m = msgs.get(0);
                    // A message gets an icon only when its text begins with one of these event
                    // prefixes.
                    if (m.startsWith("PHANTOMS")) c.sprite(sheet, "phantom", 206, 38, 28, 12);
                    else if (m.startsWith("ILLAGER")) c.sprite(sheet, "banner", 216, 36, 16, 24);
                    wrap(c, m, 22, 40, 192, INK);
                }
                // Blinks every 20 ticks.
                c.textRight("ENTER", 236, 108, (anim / 20 % 2 == 0) ? HI : DIM);
            }
            case PH_RIVER -> drawRiver(c);
            case PH_HUNT -> drawHunt(c);
            case PH_TRADE -> {
                drawScene(c, false);
                drawStatus(c);
                box(c, 30, 14, 196, 70);
                c.text("Take the trader's offer?", 42, 22, DIM);
                options(c, new String[]{ "Yes", "No thanks" }, 52, 40);
            }
            case PH_REST -> {
                drawScene(c, false);
                drawStatus(c);
                box(c, 30, 14, 196, 90);
                c.text("Rest for how long?", 42, 22, DIM);
                options(c, new String[]{ "Not now", "1 day", "2 days", "3 days" }, 52, 38);
            }
            case PH_END -> drawEnd(c);
            default -> { }
        }
    }

    private void drawTitleBack(ArcadeCanvas c) {
        drawScene(c, false);
        c.textBig("THE EMERALD TRAIL", 128, 14, HI, 2);
        c.blit(EMERALD, 120, 36, 16, 16, 0, 0, 16, 16, 16, 16);
    }

    /** Status panel along the bottom: where you are, the team, the supplies. */
    private void drawStatus(ArcadeCanvas c) {
        // Fills the area below the scene strip.
        box(c, 0, SCENE_H + 2, 256, H - SCENE_H - 2);
        int y = SCENE_H + 10;
        Landmark next = LANDMARKS[Math.min(nextLm, LANDMARKS.length - 1)];
        c.text(date(), 10, y, HI);
        c.textRight(BIOME_NAMES[biome()], 246, y, DIM);
        c.text("Weather: " + weather, 10, y + 14, INK);
        c.text("Health: " + healthWord(), 10, y + 26, INK);
        // Bread turns red below 6 per living villager, about two days at FILLING rations.
        c.text("Bread: " + food, 10, y + 38, food < alive() * 6 ? 0xFFFF6040 : INK);

        c.text("Pace: " + PACES[pace], 130, y + 14, INK);
        c.text("Rations: " + RATIONS[rations], 130, y + 26, INK);
        c.text("Llamas: " + llamas, 130, y + 38, INK);

        c.text("Next: " + next.name(), 10, y + 54, DIM);
        c.text((next.at() - blocks) + " blocks to go", 10, y + 66, DIM);
        c.textRight(blocks + " / " + TRAIL_LENGTH, 246, y + 66, DIM);
        // The road map along the bottom edge: a thin line with landmarks.
        int mx0 = 10, mx1 = 246, my = y + 80;
        c.rect(mx0, my, mx1 - mx0, 2, 0xFF3A5A3A);
        for (Landmark l : LANDMARKS) {
            // Landmarks are placed by distance along a 236-pixel line; at 800 blocks that is 10 +
            // 800 * 236 / 1600 = 128.
            int lx = mx0 + l.at() * (mx1 - mx0) / TRAIL_LENGTH;
            // Landmarks already reached are highlighted.
            c.rect(lx - 1, my - 2, 3, 6, l.at() <= blocks ? HI : DIM);
        }
        int px = mx0 + blocks * (mx1 - mx0) / TRAIL_LENGTH;
        c.rect(px - 2, my - 4, 5, 3, 0xFFF2C832);
    }

    private void drawStore(ArcadeCanvas c) {
        c.rect(0, 0, W, H, 0xFF1A120A);
        // Shop-floor plank lines.
        c.batch(() -> {
            for (int y = 0; y < H; y += 16) c.rect(0, y, W, 1, 0xFF2A1E10);
        });
        box(c, 8, 8, W - 16, H - 16);
        // At a trading post the title is the most recently reached landmark, one before nextLm.
        c.text(homeStore ? "EZEKIEL'S GENERAL STORE" : LANDMARKS[Math.max(0, nextLm - 1)].name(),
                18, 16, HI);
        c.text(homeStore ? "Willow Village" : "Trading post (prices x1.5)", 18, 28, DIM);
        int y = 46;
        for (int i = 0; i < GOODS.length; i++) {
            boolean s = sel == i;
            c.text(GOODS[i], 26, y, s ? HI : INK);
            c.textRight(price(i) + " ea", 160, y, DIM);
            c.textRight("< " + cart[i] + " >", 210, y, s ? HI : INK);
            c.textRight("" + (cart[i] * price(i)), 236, y, INK);
            if (s) c.text(">", 16, y, HI);
            y += 14;
        }
        boolean s = sel == GOODS.length;
        c.text(homeStore ? "Done: set out!" : "Done", 26, y + 4, s ? HI : INK);
        if (s) c.text(">", 16, y + 4, HI);
        // The purse after paying for the cart, shown before Done is chosen.
        int left = emeralds - cartCost();
        c.blit(EMERALD, 18, 156, 12, 12, 0, 0, 16, 16, 16, 16);
        c.text("Emeralds left: " + left + "   (cart " + cartCost() + ")", 34, 158, INK);
        c.blit(BREAD, 18, 172, 12, 12, 0, 0, 16, 16, 16, 16);
        c.text("Have: " + llamas + " llamas, " + food + " bread, " + arrows + " arrows", 34, 174, DIM);
        c.text("A villager eats 1-3 bread a day.", 18, 188, DIM);
        c.text("UP/DOWN pick  LEFT/RIGHT amount  ENTER", 18, 200, DIM);
    }

    private void drawRiver(ArcadeCanvas c) {
        c.rect(0, 0, W, H, 0xFF6A9CFF);
        c.rect(0, HORIZON - 24, W, 30, 0xFF79C05A);
        // The river itself, drawn taller the deeper it is.
        int depthPx = riverDepth * 6;
        c.rect(40, HORIZON + 6, W - 80, 6 + depthPx, 0xFF3F76E4);
        for (int i = 0; i < 8; i++) {
            // Ripple marks drift 0.7 pixels per tick and wrap within the river span.
            int wx = (int) ((anim * 0.7 + i * 40) % (W - 80)) + 40;
            c.rect(wx, HORIZON + 8, 8, 1, 0xFFA0C0FF);
        }
        c.rect(0, HORIZON + 6, 40, 40, 0xFF8A6A3A);     // near bank
        c.rect(W - 40, HORIZON + 6, 40, 40, 0xFF8A6A3A);
        drawStatus(c);
        box(c, 16, 6, W - 32, 50);
        Landmark at = LANDMARKS[Math.max(0, nextLm - 1)];
        c.text(at.name(), 26, 12, HI);
        c.text("Width: " + riverWidth + " blocks   Depth: " + riverDepth + " blocks", 26, 24, INK);
        c.text("What will you do?", 26, 38, DIM);
        // The status panel is covered again so that the crossing options sit in its place.
        c.rect(0, SCENE_H + 2, W, H - SCENE_H - 2, PANEL);
        box(c, 0, SCENE_H + 2, W, H - SCENE_H - 2);
        options(c, new String[]{ "Ford the river", "Float the wagon across", "Take the ferry (6 emeralds)", "Wait a day and see" }, 30, SCENE_H + 14);
        c.text("Fording is safe when shallow (2 or less).", 18, SCENE_H + 66, DIM);
    }

    private void drawHunt(ArcadeCanvas c) {
        c.rect(0, 0, W, 50, 0xFF8AB8FF);
        // In low-performance mode a flat fill replaces the 176 grass-texture blits.
        if (lowPerf) c.rect(0, 50, W, H - 50, 0xFF5A9A40);
        else {
            c.tint(0xFF79C05A);
            for (int y = 50; y < H; y += 16)
                for (int x = 0; x < W; x += 16)
                    c.blit(GRASS, x, y, 16, 16, 0, 0, 16, 16, 16, 16);
            c.untint();
        }
        c.rect(0, 46, W, 6, 0xFF3A7A2A);
        for (Animal an : animals) {
            // Dead animals hold frame 0; "L" selects the mirrored sprite for left-moving animals.
            String id = (an.kind == 0 ? "rabbit" : an.kind == 1 ? "pig" : "cow")
                    + (an.dead ? 0 : (int) ((anim / 6) % 2))
                    + (an.vx < 0 ? "L" : "");
            Sprites.Rect r = sheet.rect(id);
            // Skips any animal whose sprite name is missing from the sheet.
            if (r == null) continue;
            // Sprites are drawn at twice their grid size, with x at the centre and y at the feet.
            int w = r.w() * 2, h = r.h() * 2;
            if (an.dead) { // squashed and reddened when dead
                c.tint(0xFFFF8080);
                // A dead animal is drawn at half height and nudged down 4 pixels.
                c.sprite(sheet, id, (float) an.x - w / 2.0f, (float) an.y - h + 4, w, h / 2.0f);
                c.untint();
            } else {
                c.sprite(sheet, id, (float) an.x - w / 2.0f, (float) an.y - h, w, h);
            }
        }
        for (Arrow a : shots) {
            // Each arrow is rotated to point along its velocity.
            float deg = (float) Math.toDegrees(Math.atan2(a.vy, a.vx));
            c.push();
            c.rotate(deg, (float) a.x, (float) a.y);
            c.blit(ARROW_TEX, (float) a.x - 8, (float) a.y - 2, 16, 5, 0, 0, 16, 5, 32, 32);
            c.pop();
        }
        // The bow at the bottom, pointed where you aim.
        c.push();
        // The bow pivots at its centre by the aim angle in degrees plus a fixed 45 degrees.
        c.rotate((float) Math.toDegrees(aim) + 45, 128, 200);
        c.blit(BOW, 118, 190, 20, 20, 0, 0, 16, 16, 16, 16);
        c.pop();
        c.batch(() -> {
            // Five dots spaced 14 pixels apart along the aim line show where a shot will go.
            for (int i = 1; i < 6; i++) c.rect((int) (128 + Math.cos(aim) * i * 14), (int) (196 + Math.sin(aim) * i * 14), 2, 2, 0x90FFFFFF);
            c.rect(0, 0, W, 14, 0xC0000000);
            // Remaining seconds round up; 61 ticks shows as 2.
            c.text("HUNTING  Time " + ((huntT + 59) / 60), 6, 3, INK);
            c.textRight("Arrows " + arrows + "   Food " + huntFood, 250, 3, INK);
        });
    }

    private void drawEnd(ArcadeCanvas c) {
        // A win switches the backdrop to the coast before drawing.
        if (won) paintBiome(COAST);
        drawScene(c, false);
        box(c, 16, 24, 224, 176);
        c.textBig(won ? "EMERALD BAY!" : "THE TRAIL ENDS", 128, 32, won ? HI : 0xFFFF8060, 2);
        int y = 56;
        if (won) {
            // Trip length is the day counter minus the start day of the chosen month.
            y = wrap(c, "After " + (day - MONTH_START[month]) + " days on the trail, your caravan reaches the sea.", 28, y, 200, INK);
            c.text("Villagers who made it: " + alive() + " x 600", 28, y + 4, INK);
            c.text("Supplies and emeralds left", 28, y + 16, INK);
            c.text("Profession bonus: x" + PROF_MULT[profession], 28, y + 28, INK);
        } else {
            y = wrap(c, "You travelled " + blocks + " of " + TRAIL_LENGTH + " blocks.", 28, y, 200, INK);
        }
        c.text("SCORE: " + score, 28, 160, 0xFFF2C832);
        c.text("ENTER", 28, 180, (anim / 20 % 2 == 0) ? HI : DIM);
    }

    // --- Attract mode and input -------------------------------------
    @Override
    public void renderAttract(ArcadeCanvas c, long frame) {
        // Attract mode drives the animation straight from the framework's frame count, not from
        // game ticks.
        anim = frame; scroll = frame * 0.6;
        // Cycles through all eight biomes, switching every 600 frames.
        int biome = (int) ((frame / 600) % 8);
        paintBiome(biome);
        // Forces a full, healthy caravan with two llamas so that the demo always shows the
        // complete procession.
        llamas = 2; for (int i = 0; i < PARTY; i++) { alive[i] = true; health[i] = 100; }
        drawScene(c, true);
        c.rect(0, SCENE_H, W, H - SCENE_H, 0xFF101410);
        c.textBig("THE EMERALD TRAIL", 128, 140, HI, 2);
        c.textCentered("FROM WILLOW VILLAGE TO EMERALD BAY", 128, 170, INK);
    }

    private void endTick(ArcadeContext ctx) {
        // The 30-tick delay keeps a press from the previous screen from skipping the results.
        if (phase == PH_END && phaseT > 30 && (ctx.pressed(ArcadeContext.Btn.START) || ctx.pressed(ArcadeContext.Btn.A)))
            over = true;
    }
}
