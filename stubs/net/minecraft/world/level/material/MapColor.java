// Stand-in for the host's MapColor: only the members this mod calls.
package net.minecraft.world.level.material;

/**
 * Minecraft's constructor also takes the colour's id, its index in map data; this stub keeps only
 * the RGB value.
 */
public class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    public static final MapColor PLANT = new MapColor(0x6A9A3A);
    public static final MapColor SAND = new MapColor(0xD8CC9A);
    public static final MapColor WOOL = new MapColor(0xC6C6C6);
    public static final MapColor ICE = new MapColor(0x9FA0FF);
    public static final MapColor METAL = new MapColor(0xA6A6A6);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);
    /**
     * Minecraft's WATER colour is 0x4040FF and its PLANT is 0x007C00, so both differ here, as do
     * some others; STONE, DEEPSLATE and SNOW match.
     */
    public static final MapColor WATER = new MapColor(0x4060FF);
    public static final MapColor WOOD = new MapColor(0x8C6A40);
    public static final MapColor QUARTZ = new MapColor(0xFFFCF4);
    public static final MapColor COLOR_ORANGE = new MapColor(0xD67F33);
    public static final MapColor COLOR_MAGENTA = new MapColor(0xB24CD8);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(0x6698D8);
    public static final MapColor COLOR_YELLOW = new MapColor(0xE5E533);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(0x7FCC19);
    public static final MapColor COLOR_PINK = new MapColor(0xF27FA5);
    public static final MapColor COLOR_GRAY = new MapColor(0x4C4C4C);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(0x999999);
    public static final MapColor COLOR_CYAN = new MapColor(0x4C7F99);
    public static final MapColor COLOR_PURPLE = new MapColor(0x7F3FB2);
    public static final MapColor COLOR_BLUE = new MapColor(0x334CB2);
    public static final MapColor COLOR_BROWN = new MapColor(0x664C33);
    public static final MapColor COLOR_GREEN = new MapColor(0x667F33);
    public static final MapColor COLOR_RED = new MapColor(0x993333);
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
    public static final MapColor GOLD = new MapColor(0xFAEE4D);
    public static final MapColor DIAMOND = new MapColor(0x5CDBD5);
    public static final MapColor EMERALD = new MapColor(0x00D93A);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(0xD1B1A1);
    public static final MapColor TERRACOTTA_ORANGE = new MapColor(0x9F5224);
    public static final MapColor TERRACOTTA_YELLOW = new MapColor(0xBA8524);
    public static final MapColor TERRACOTTA_GRAY = new MapColor(0x392923);
    public static final MapColor TERRACOTTA_BROWN = new MapColor(0x4C3223);
    public static final MapColor TERRACOTTA_RED = new MapColor(0x8E3C2E);
    public static final MapColor TERRACOTTA_BLACK = new MapColor(0x251610);
    public static final MapColor WARPED_NYLIUM = new MapColor(0x167E86);
    public static final MapColor DEEPSLATE = new MapColor(0x646464);
    public static final MapColor STONE = new MapColor(0x707070);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
