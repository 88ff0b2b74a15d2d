/*
 * Builds a lookup from block ids to approximate 24-bit RGB colors, filled once at class load by
 * parsing a packed comma-separated table. Lookups fall through four stages: an exact id match,
 * then the base material of a derived shape such as a stair or slab, then a family guessed from a
 * substring of the name, then a default. The map is only written during static initialization, so
 * later calls only read it.
 */
package com.melmelix.world.wakanda.region.gen;

import java.util.HashMap;
import java.util.Map;

/**
 * Approximate block colors, keyed by block id. Values are indicative, not
 * texture-exact. Unknown ids fall back to magenta.
 */
final class Colors {

    /**
     * Keys always carry a namespace ("minecraft:" or their own), and values are 0xRRGGBB with no
     * alpha byte. If a name appears twice in the table, the later entry overwrites the earlier
     * one.
     */
    private static final Map<String, Integer> colorsByName = new HashMap<>();

    static {
        // Entries are "name:RRGGBB", separated by commas.
        String[] entries = ("air:000000,cave_air:000000,water:3F76E4,"
                + "stone:7F7F7F,cobblestone:7A7A7A,mossy_cobblestone:6E7A62,"
                + "stone_bricks:7B7B7B,mossy_stone_bricks:6F7B63,cracked_stone_bricks:767676,"
                + "chiseled_stone_bricks:777777,smooth_stone:9E9E9E,"
                + "andesite:888888,polished_andesite:8A8E8E,diorite:BCBCBC,"
                + "granite:956755,deepslate:4A4A4F,cobbled_deepslate:505055,"
                + "deepslate_bricks:46464C,deepslate_tiles:36363B,polished_deepslate:505056,"
                + "chiseled_deepslate:3C3C42,tuff:6C6D66,calcite:DFE0DC,basalt:515156,"
                + "smooth_basalt:48484E,polished_basalt:5A5A60,blackstone:2A2328,"
                + "polished_blackstone:35303A,polished_blackstone_bricks:302A31,gilded_blackstone:6A5428,"
                + "dirt:8B6A47,coarse_dirt:77553B,rooted_dirt:90684A,grass_block:6FA24A,"
                + "dirt_path:94784A,podzol:6A4A22,mud:3C3A3C,packed_mud:8E6B50,mud_bricks:89674F,"
                + "sand:DCCFA0,red_sand:BE6621,sandstone:D8CB9A,smooth_sandstone:DCD0A4,"
                + "cut_sandstone:D9CC9C,chiseled_sandstone:D4C594,red_sandstone:B5621F,"
                + "smooth_red_sandstone:B5621F,cut_red_sandstone:B9651F,gravel:857F7B,clay:A0A6B3,"
                + "snow_block:F4F8FA,snow:F4F8FA,powder_snow:F0F4F8,ice:9AB8F0,packed_ice:8DB4F0,"
                + "terracotta:985E43,white_terracotta:D1B2A1,orange_terracotta:A15325,yellow_terracotta:BA8523,"
                + "brown_terracotta:4D3324,red_terracotta:8F3D2E,cyan_terracotta:575B5B,"
                + "light_blue_terracotta:716C89,green_terracotta:4C532A,lime_terracotta:677534,"
                + "light_gray_terracotta:876A61,black_terracotta:251610,purple_terracotta:764656,"
                + "cyan_glazed_terracotta:34767D,light_blue_glazed_terracotta:5EA4D0,"
                + "orange_glazed_terracotta:9A9346,yellow_glazed_terracotta:EAC058,"
                + "white_glazed_terracotta:BCD4CA,brown_glazed_terracotta:77684A,"
                + "red_glazed_terracotta:B53B35,black_glazed_terracotta:43202A,"
                + "purple_glazed_terracotta:6D3098,bricks:966253,"
                + "oak_planks:A2834F,spruce_planks:735531,dark_oak_planks:3F2A14,"
                + "jungle_planks:A07351,acacia_planks:A85A32,mangrove_planks:763631,"
                + "birch_planks:C0AF79,bamboo_planks:C4AF52,"
                + "bamboo_mosaic:BDA750,warped_trapdoor:3A8E8C,warped_planks:2B6963,"
                + "crimson_planks:653147,cherry_planks:E2B2AC,"
                + "oak_log:6B5132,spruce_log:3D2A16,dark_oak_log:3C2E1A,"
                + "jungle_log:56461C,acacia_log:676157,mangrove_log:54432B,"
                + "birch_log:D8D7D2,stripped_oak_log:B1905A,stripped_spruce_log:735A38,stripped_dark_oak_log:5A4128,"
                + "stripped_jungle_log:AB8455,stripped_acacia_log:AE5C3B,stripped_mangrove_log:7A3634,"
                + "oak_leaves:4C8A2E,jungle_leaves:3E8E1E,acacia_leaves:5A8C1E,"
                + "dark_oak_leaves:3A6A1E,spruce_leaves:3A5A3A,azalea_leaves:5A8A30,"
                + "flowering_azalea_leaves:7A8A50,mangrove_leaves:4A7A20,"
                + "hay_block:C6A93C,dried_kelp_block:3A4227,"
                + "white_wool:E8E8E8,red_wool:A02722,orange_wool:F07613,yellow_wool:F8C627,"
                + "lime_wool:70B919,green_wool:546D1B,cyan_wool:158991,light_blue_wool:3AAFD9,"
                + "blue_wool:35399D,purple_wool:792AAC,magenta_wool:BD44B3,brown_wool:724728,"
                + "black_wool:141519,gray_wool:3E4447,light_gray_wool:8E8E86,"
                + "white_concrete:CFD5D6,yellow_concrete:F0AF15,"
                + "black_concrete:080A0F,gray_concrete:36393D,cyan_concrete:157788,"
                + "light_gray_concrete:7D7D73,iron_block:DCDCDC,gold_block:F5D33C,"
                + "copper_block:C06C50,cut_copper:BF6A50,waxed_cut_copper:BF6A50,"
                + "exposed_cut_copper:A07E68,weathered_cut_copper:6C9F6E,"
                + "oxidized_cut_copper:52A284,waxed_oxidized_cut_copper:52A284,"
                + "waxed_weathered_cut_copper:6C9F6E,copper_grate:C06C50,"
                + "waxed_copper_grate:C06C50,waxed_oxidized_copper_grate:52A284,"
                + "iron_bars:6A6A6A,chain:3A3A40,"
                + "rail:8A7A60,powered_rail:9A7A40,"
                + "lantern:E8A23A,soul_lantern:60C8E0,sea_lantern:D6F0EA,"
                + "glowstone:F0C860,shroomlight:F09A50,end_rod:E8E0F0,"
                + "torch:F0C040,wall_torch:F0C040,campfire:E07A2A,"
                + "soul_campfire:40D0E8,"
                + "glass:C0DCE8,glass_pane:C0DCE8,tinted_glass:2C2634,"
                + "cyan_stained_glass:4C99B2,light_blue_stained_glass:6699D8,"
                + "purple_stained_glass:7F3FB2,black_stained_glass:1A1A22,"
                + "cyan_stained_glass_pane:4C99B2,light_blue_stained_glass_pane:6699D8,"
                + "amethyst_block:8A62C8,budding_amethyst:8A62C8,amethyst_cluster:B08AE8,"
                + "large_amethyst_bud:A07AD8,"
                + "crying_obsidian:3A1060,obsidian:140E1E,"
                + "moss_block:5A7A2E,moss_carpet:5A7A2E,glow_lichen:7A9A80,vine:3A6A1E,"
                + "cave_vines:4A7A20,cave_vines_plant:4A7A20,"
                + "short_grass:5E9640,tall_grass:5E9640,fern:4E8A30,large_fern:4E8A30,"
                + "poppy:C8312A,dandelion:F2D332,cornflower:4C6FD8,allium:B070D8,"
                + "oxeye_daisy:EAEAEA,azure_bluet:DADADA,blue_orchid:3AA0E0,"
                + "orange_tulip:E07A2A,red_tulip:D02A2A,lily_of_the_valley:F2F2F2,"
                + "sunflower:F2C832,rose_bush:B02A2A,lilac:C090D0,peony:E0A0D0,"
                + "torchflower:E07030,sweet_berry_bush:3E6A2A,flowering_azalea:7A8A50,"
                + "azalea:5A8A30,spore_blossom:D070B0,"
                + "farmland:5C3F22,wheat:D8C060,carrots:E08A2C,potatoes:C8B060,"
                + "beetroots:9C2E36,melon:7A9A2A,melon_stem:7A9A2A,pumpkin_stem:7A9A2A,"
                + "attached_melon_stem:7A9A2A,pumpkin:D08A20,"
                + "sugar_cane:8ABA5A,bamboo:6A9A2A,cactus:3A7A2A,"
                + "oak_fence:A2834F,spruce_fence:735531,dark_oak_fence:3F2A14,"
                + "jungle_fence:A07351,acacia_fence:A85A32,mangrove_fence:763631,bamboo_fence:C4AF52,"
                + "cobblestone_wall:7A7A7A,mossy_cobblestone_wall:6E7A62,"
                + "stone_brick_wall:7B7B7B,mud_brick_wall:89674F,deepslate_brick_wall:46464C,"
                + "cobbled_deepslate_wall:505055,blackstone_wall:2A2328,"
                + "polished_blackstone_wall:35303A,sandstone_wall:D8CB9A,granite_wall:956755,"
                + "crafting_table:8A6A43,furnace:6A6A6A,blast_furnace:5A5A5A,smoker:6A5A4A,"
                + "anvil:444444,smithing_table:3C3C48,grindstone:8A8A8A,loom:A08060,"
                + "barrel:7A5A32,composter:6A4A26,"
                + "cauldron:3A3A3A,water_cauldron:3A6AE4,chest:8A6A33,bookshelf:6A4A26,"
                + "lectern:A07A48,fletching_table:B0A070,cartography_table:6A5A40,"
                + "stonecutter:7A7A7A,bell:F0C040,hopper:4A4A4A,lodestone:7A7A7A,target:E8D8C8,"
                + "scaffolding:C0A050,ladder:9C7A48,"
                + "white_bed:E8E8E8,red_bed:A02722,cyan_bed:158991,yellow_bed:F8C627,brown_bed:724728,"
                + "flower_pot:7A4430,potted_fern:4E8A30,decorated_pot:9A5A40,"
                + "candle:F0E6C8,white_carpet:E8E8E8,red_carpet:A02722,orange_carpet:F07613,"
                + "yellow_carpet:F8C627,cyan_carpet:158991,purple_carpet:792AAC,"
                + "brown_carpet:724728,green_carpet:546D1B,lime_carpet:70B919,"
                + "light_blue_carpet:3AAFD9,black_carpet:141519,gray_carpet:3E4447,"
                + "magenta_carpet:BD44B3,skeleton_skull:C8C8C8,"
                + "lily_pad:2A6A2A,kelp:3A7A2A,seagrass:3A8A3A,"
                + "dripstone_block:866B5C,pointed_dripstone:866B5C,raw_iron_block:A6876B,"
                + "coal_block:161616,iron_ore:887A6A,deepslate_iron_ore:5A5550,"
                + "redstone_lamp:C0702A,observer:5A5A5A,piston:8A7A60,lever:6A6A6A,"
                + "heavy_core:4A4A50,"
                + "melmelix:vibranium_vein:4A3A6A,melmelix:heart_herb:A040F0,"
                + "verdant_froglight:D8F0C8,pearlescent_froglight:F0D8E8,"
                + "ochre_froglight:F6E7A6,beacon:7AE0E0,conduit:9AA060,"
                + "white_banner:E8E8E8,purple_banner:792AAC,cyan_banner:158991,"
                + "red_banner:A02722,orange_banner:F07613,yellow_banner:F8C627,"
                + "brown_mushroom_block:9A7050,mushroom_stem:D0C8B0,bone_block:E0DCC8,"
                + "nether_bricks:2C1518,quartz_block:EAE4DA,smooth_quartz:EAE4DA,"
                + "pale_oak_planks:E4DAD8").split(",");
        // An entry without any colon gives a separator of -1, and the substring call then throws.
        // That failure aborts class initialization, so every later use of the class fails too.
        for (String entry : entries) {
            // This is lastIndexOf, not indexOf, so that namespaced names split at the color.
            // "melmelix:heart_herb:A040F0" gives the key "melmelix:heart_herb" and the
            // color A040F0.
            int sep = entry.lastIndexOf(':');
            // Everything before the last colon becomes the key, so a namespaced name keeps its own
            // namespace.
            String key = entry.substring(0, sep);
            // Names without a namespace are vanilla blocks
            if (!key.contains(":")) {
                // Prefixing bare names lets callers look up full ids directly: the entry
                // "stone:7F7F7F" is stored under "minecraft:stone".
                key = "minecraft:" + key;
            }
            // Parsing uses radix 16, so "3F76E4" becomes 0x3F76E4. Six hex digits keep every value
            // between 0 and 0xFFFFFF.
            colorsByName.put(key, Integer.parseInt(entry.substring(sep + 1), 16));
        }
    }

    /**
     * The class holds only static state and one static lookup, so it is never instantiated.
     */
    private Colors() {}

    /**
     * Returns a 0xRRGGBB int and never returns null. The stages run in a fixed order and the first
     * one that produces a color wins. A null id passes the map lookup, because HashMap accepts
     * null keys, but then throws at the substring step.
     */
    static int of(String id) {
        // This matches only fully namespaced ids. A bare "stone" misses here, but later resolves
        // through the substring checks.
        Integer exact = colorsByName.get(id);
        if (exact != null) {
            return exact;
        }
        // Strips the namespace. With no colon, indexOf gives -1, so the whole id is kept. Modded
        // ids lose their namespace here, so their derived shapes can only match vanilla bases.
        String name = id.substring(id.indexOf(':') + 1);
        // Derived blocks fall to their base material's color before anything else.
        for (String suffix : new String[]{"_stairs", "_slab", "_wall", "_fence_gate", "_fence",
                "_trapdoor", "_door", "_pressure_plate", "_button", "_sign", "_wall_sign",
                "_hanging_sign", "_pane", "_carpet"}) {
            // A miss does not stop the loop, so later suffixes still get tried. For
            // "oak_wall_sign", "_sign" leaves the base "oak_wall", which matches nothing. Then
            // "_wall_sign" leaves "oak", and "oak_planks" hits, giving 0xA2834F.
            if (name.endsWith(suffix)) {
                // Removing only the matched suffix keeps every earlier part of the name, such as
                // the wood or stone type.
                String base = name.substring(0, name.length() - suffix.length());
                // Each candidate spelling covers a different naming pattern. Take
                // "stone_brick_stairs": "stone_brick" misses, but "stone_bricks" hits, giving
                // 0x7B7B7B. The replace variants change every "brick" or "tile" in the base, not
                // only a trailing one.
                for (String candidate : new String[]{base, base + "s", base + "_planks",
                        base + "_block", base.replace("brick", "bricks"), base.replace("tile", "tiles")}) {
                    // Candidates are always looked up under the vanilla namespace, whatever
                    // namespace the original id had.
                    Integer hit = colorsByName.get("minecraft:" + candidate);
                    if (hit != null) {
                        return hit;
                    }
                }
            }
        }
        // These checks match substrings, so their order decides which family wins when a name
        // contains more than one keyword. Each returned value repeats a color used in the table.
        if (name.contains("deepslate")) {
            return 0x4A4A4F;
        }
        // "spruce_wood" has no listed suffix, so it lands here and gets the spruce planks color,
        // 0x735531.
        if (name.contains("spruce")) {
            return 0x735531;
        }
        // This must run before the plain "oak" check, or "dark_oak_wood" would get the lighter oak
        // color.
        if (name.contains("dark_oak")) {
            return 0x3F2A14;
        }
        if (name.contains("jungle")) {
            return 0xA07351;
        }
        if (name.contains("acacia")) {
            return 0xA85A32;
        }
        if (name.contains("mangrove")) {
            return 0x763631;
        }
        if (name.contains("bamboo")) {
            return 0xC4AF52;
        }
        // Any name containing "oak" that reached this point has already failed the "dark_oak"
        // check.
        if (name.contains("oak")) {
            return 0xA2834F;
        }
        // "mud" matches names such as "muddy_mangrove_roots" only if no earlier check fired. Here
        // the "mangrove" check already returned.
        if (name.contains("mud")) {
            return 0x89674F;
        }
        // Sandstone is tested before the generic "stone" check, so "red_sandstone_stairs" keeps a
        // sand-like color if the suffix stage missed.
        if (name.contains("sandstone")) {
            return 0xD8CB9A;
        }
        // Blackstone also comes before "stone". Otherwise "blackstone_slab" variants that missed
        // the suffix stage would turn mid grey.
        if (name.contains("blackstone")) {
            return 0x302A31;
        }
        // Copper variants such as oxidized ones not in the table all get the same fresh-copper
        // color here.
        if (name.contains("copper")) {
            return 0xC06C50;
        }
        // This is a catch-all for any remaining name containing "stone". For example,
        // "redstone_wire" has no listed suffix and returns 0x7F7F7F.
        if (name.contains("stone")) {
            return 0x7F7F7F;
        }
        // Tuff variants missing from the table get the plain tuff color.
        if (name.contains("tuff")) {
            return 0x6C6D66;
        }
        // Any bed color missing from the table, such as "blue_bed", returns the red bed color
        // 0xA02722.
        if (name.contains("bed")) {
            return 0xA02722;
        }
        // Colored candles missing from the table share the plain candle color.
        if (name.contains("candle")) {
            return 0xF0E6C8;
        }
        // Magenta marks a block missing from the table above.
        return 0xFF00FF;
    }
}
