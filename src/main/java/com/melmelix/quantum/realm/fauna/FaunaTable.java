/*
 * Holds two fixed lookup tables, a list of vocalization names and the full list of native fauna
 * species, as public constants that callers read directly without creating an object. Each species
 * is built once, when the class is first initialized, from a positional argument list. That list
 * gives an id, a home region, two letter codes, a locomotion form name and a run of numeric tuning
 * values. The voice name in every species entry is one of the names listed in VOICES, but the
 * table only holds to that by convention: nothing here checks it.
 */
package com.melmelix.quantum.realm.fauna;

import com.melmelix.quantum.realm.QuantumRegion;

/**
 * Static catalog of every native fauna species, each listed with its
 * home quantum region.
 *
 * <p>Each entry gives the species id, its region, an archetype letter,
 * a behaviour letter, the locomotion form name, and the tuning values
 * consumed by {@link FaunaSpecies}.</p>
 */
public final class FaunaTable {

    /**
     * The constructor is private and the class is final, so no instance or subclass can exist.
     * Both tables are reached only through the static fields, and they are filled in during class
     * initialization.
     */
    private FaunaTable() {}

    /** Vocalization names a species may use. */
    public static final String[] VOICES = {
            "chirp", "growl", "click", "hum", "hiss", "croak",
            "whistle", "rumble", "screech", "bubble", "chime", "drone"
    };

    public static final FaunaSpecies[] ALL = {

            // ── Amber Tendrils ──────────────────────────────────────────────
            new FaunaSpecies("emberwing",      QuantumRegion.AMBER_TENDRILS,
                    'A', 'F', "flyer",
                    0.35F, 0.30F, 0.6F,  0.10F, 4.0, 0.0, 0.30, 4096, "hum",   1.5F, 3, 64, 64, 8, 2, 8, 8010268, 15580770, 1, 2, 4, 1.25F),

            new FaunaSpecies("tendril_grazer", QuantumRegion.AMBER_TENDRILS,
                    'N', 'G', "quad",
                    1.29F, 2.08F, 1.25F, 0.77F, 30.0, 5.0, 0.22, 512, "rumble", 1.2F, 3, 128, 64, 4, 3, 9, 11561002, 9983273, 4, 2, 3, 0.0F),

            new FaunaSpecies("resin_stalker",  QuantumRegion.AMBER_TENDRILS,
                    'H', 'G', "hexa",
                    1.13F, 1.35F, 1.15F, 0.68F, 26.0, 7.0, 0.30, 32,  "click", 0.8F, 2, 128, 64, 2, 3, 9, 10768924, 10240035, 7, 1, 1, 1.3F),

            // ── Violet Canyon ───────────────────────────────────────────────
            new FaunaSpecies("plasma_wisp",    QuantumRegion.VIOLET_CANYON,
                    'A', 'V', "floater",
                    0.35F, 0.77F, 0.8F,  0.10F, 6.0, 0.0, 0.20, 4224, "chime", 1.3F, 3, 64, 64, 6, 2, 12, 8014560, 16109052, 1, 1, 3, 0.0F),

            new FaunaSpecies("cragback",       QuantumRegion.VIOLET_CANYON,
                    'N', 'G', "quad",
                    1.03F, 1.43F, 1.3F,  0.62F, 44.0, 8.0, 0.20, 512, "rumble", 0.8F, 3, 128, 64, 3, 3, 9, 4868730, 13145070, 5, 1, 2, 0.0F),

            new FaunaSpecies("canyon_skulker", QuantumRegion.VIOLET_CANYON,
                    'H', 'G', "biped",
                    0.91F, 1.49F, 1.15F, 0.55F, 24.0, 6.0, 0.33, 96,  "screech", 1.1F, 3, 128, 64, 3, 3, 9, 5913248, 5102543, 7, 1, 2, 0.0F),

            // ── Prismatic Plain ─────────────────────────────────────────────
            new FaunaSpecies("glint_hopper",   QuantumRegion.PRISMATIC_PLAIN,
                    'A', 'G', "quad",
                    0.35F, 0.48F, 0.7F,  0.21F, 6.0, 0.0, 0.34, 2048, "chirp", 1.4F, 3, 64, 64, 6, 3, 9, 13156568, 9626600, 1, 2, 4, 0.0F),

            new FaunaSpecies("prism_strider",  QuantumRegion.PRISMATIC_PLAIN,
                    'N', 'G', "biped",
                    0.79F, 2.72F, 1.3F,  0.47F, 22.0, 5.0, 0.36, 0,   "whistle", 0.9F, 3, 64, 64, 4, 3, 9, 14211312, 8903149, 4, 2, 3, 0.0F),

            new FaunaSpecies("rift_hound",     QuantumRegion.PRISMATIC_PLAIN,
                    'H', 'G', "quad",
                    0.98F, 1.33F, 1.15F, 0.59F, 24.0, 6.0, 0.36, 192, "growl",  1.1F, 3, 128, 64, 3, 3, 9, 2894410, 8910841, 7, 1, 2, 0.0F),

            // ── Lattice Void ────────────────────────────────────────────────
            new FaunaSpecies("lattice_drifter",QuantumRegion.LATTICE_VOID,
                    'A', 'V', "floater",
                    0.35F, 0.39F, 0.85F, 0.10F, 8.0, 0.0, 0.16, 4096, "chime", 1.0F, 3, 64, 32, 6, 2, 14, 2792026, 8053151, 1, 1, 3, 0.0F),

            new FaunaSpecies("gridcrawler",    QuantumRegion.LATTICE_VOID,
                    'N', 'G', "crab",
                    0.82F, 0.71F, 1.1F,  0.49F, 28.0, 6.0, 0.24, 512, "click",  0.9F, 3, 128, 64, 4, 3, 9, 2779722, 8908204, 4, 1, 3, 0.0F),

            new FaunaSpecies("void_weaver",    QuantumRegion.LATTICE_VOID,
                    'H', 'G', "hexa",
                    0.98F, 0.90F, 1.2F,  0.59F, 26.0, 6.0, 0.31, 3,   "hiss",   1.0F, 2, 128, 64, 2, 3, 9, 1845798, 7269534, 7, 1, 1, 0.0F),

            // ── Still Hour ──────────────────────────────────────────────────
            new FaunaSpecies("hourfly",        QuantumRegion.STILL_HOUR,
                    'A', 'F', "flyer",
                    0.41F, 0.30F, 0.7F,  0.12F, 4.0, 0.0, 0.34, 4096, "hum",   1.8F, 3, 64, 32, 8, 2, 7, 11059408, 15267321, 1, 2, 3, 1.23F),

            new FaunaSpecies("glass_elk",      QuantumRegion.STILL_HOUR,
                    'N', 'G', "quad",
                    1.20F, 2.29F, 1.3F,  0.72F, 28.0, 6.0, 0.30, 2048, "whistle", 0.7F, 3, 128, 64, 4, 3, 9, 12634320, 10411497, 4, 2, 3, 0.0F),

            new FaunaSpecies("moment_eater",   QuantumRegion.STILL_HOUR,
                    'H', 'G', "serpent",
                    1.08F, 0.67F, 1.2F,  0.65F, 26.0, 6.0, 0.27, 18,  "hiss",   0.8F, 3, 128, 64, 2, 3, 9, 9413812, 6061977, 7, 1, 1, 0.0F),

            // ── Probability Sea ─────────────────────────────────────────────
            new FaunaSpecies("bloomfin",       QuantumRegion.PROBABILITY_SEA,
                    'A', 'S', "fish",
                    0.35F, 0.30F, 0.7F,  0.21F, 4.0, 0.0, 1.0, 4096, "bubble", 1.5F, 3, 64, 32, 10, 3, 9, 2138272, 15635385, 1, 3, 5, 0.0F),

            new FaunaSpecies("tide_glider",    QuantumRegion.PROBABILITY_SEA,
                    'N', 'S', "fish",
                    1.18F, 1.21F, 1.4F,  0.71F, 30.0, 5.0, 0.90, 512, "bubble", 0.7F, 3, 128, 64, 3, 3, 9, 2783866, 3049864, 4, 1, 2, 0.0F),

            new FaunaSpecies("maw_angler",     QuantumRegion.PROBABILITY_SEA,
                    'H', 'S', "fish",
                    0.70F, 1.03F, 1.25F, 0.42F, 28.0, 7.0, 1.10, 16,  "bubble", 0.5F, 3, 64, 64, 2, 3, 9, 1846332, 3033184, 7, 1, 1, 0.0F),

            // ── Shardwood ───────────────────────────────────────────────────
            new FaunaSpecies("chime_finch",    QuantumRegion.SHARDWOOD,
                    'A', 'F', "flyer",
                    0.35F, 0.30F, 0.6F,  0.10F, 4.0, 0.0, 0.32, 2048, "chime", 1.6F, 3, 64, 64, 8, 2, 9, 5933768, 15707091, 1, 2, 4, 1.29F),

            new FaunaSpecies("shard_tusker",   QuantumRegion.SHARDWOOD,
                    'N', 'G', "quad",
                    0.91F, 1.24F, 1.2F,  0.55F, 34.0, 7.0, 0.26, 576, "growl",  0.8F, 3, 128, 64, 4, 3, 9, 3949698, 16042466, 4, 2, 3, 0.0F),

            new FaunaSpecies("splinter_cat",   QuantumRegion.SHARDWOOD,
                    'H', 'G', "quad",
                    0.95F, 1.14F, 1.15F, 0.57F, 24.0, 7.0, 0.36, 32,  "growl",  1.3F, 3, 128, 64, 2, 3, 9, 3824272, 15775712, 7, 1, 1, 0.0F),

            // ── Spore Meadow ────────────────────────────────────────────────
            new FaunaSpecies("spore_mote",     QuantumRegion.SPORE_MEADOW,
                    'A', 'V', "floater",
                    0.35F, 0.59F, 0.75F, 0.10F, 5.0, 0.0, 0.14, 4352, "hum",    1.2F, 3, 64, 32, 8, 1, 6, 2402484, 13039600, 1, 2, 4, 0.0F),

            new FaunaSpecies("capback_tortoise",QuantumRegion.SPORE_MEADOW,
                    'N', 'G', "quad",
                    1.18F, 1.36F, 1.3F,  0.71F, 36.0, 5.0, 0.15, 768, "croak",  0.7F, 3, 128, 64, 3, 3, 9, 7235158, 4509904, 4, 1, 2, 0.0F),

            new FaunaSpecies("mold_shambler",  QuantumRegion.SPORE_MEADOW,
                    'H', 'G', "golem",
                    0.72F, 1.73F, 1.15F, 0.43F, 32.0, 7.0, 0.22, 257, "croak",  0.5F, 3, 128, 64, 2, 3, 9, 5918784, 9026936, 7, 1, 1, 0.0F),

            // ── Drift Isles ─────────────────────────────────────────────────
            new FaunaSpecies("mist_kite",      QuantumRegion.DRIFT_ISLES,
                    'A', 'F', "flyer",
                    0.35F, 0.30F, 0.9F,  0.10F, 8.0, 0.0, 0.26, 0,   "whistle", 1.2F, 3, 64, 64, 6, 5, 16, 10139848, 13953262, 1, 1, 3, 0.82F),

            new FaunaSpecies("moss_ram",       QuantumRegion.DRIFT_ISLES,
                    'N', 'G', "quad",
                    0.85F, 1.26F, 1.15F, 0.51F, 24.0, 6.0, 0.27, 576, "croak",  1.1F, 3, 128, 64, 5, 3, 9, 9077876, 7253847, 4, 2, 4, 0.0F),

            new FaunaSpecies("abyss_lasher",   QuantumRegion.DRIFT_ISLES,
                    'H', 'F', "serpent",
                    0.95F, 0.42F, 1.2F,  0.28F, 24.0, 6.0, 0.30, 16,  "screech", 0.8F, 3, 128, 64, 2, 4, 14, 2902618, 15397360, 7, 1, 1, 0.0F),

            // ── Quickstep Flats ─────────────────────────────────────────────
            new FaunaSpecies("dune_skitter",   QuantumRegion.QUICKSTEP_FLATS,
                    'A', 'G', "quad",
                    0.36F, 0.30F, 0.75F, 0.22F, 5.0, 0.0, 0.42, 2048, "chirp", 1.7F, 3, 64, 64, 6, 3, 9, 13672512, 12421936, 1, 1, 3, 0.0F),

            new FaunaSpecies("quickstep_runner",QuantumRegion.QUICKSTEP_FLATS,
                    'N', 'G', "biped",
                    0.91F, 2.14F, 1.25F, 0.55F, 22.0, 5.0, 0.44, 64,  "whistle", 1.3F, 3, 64, 64, 5, 3, 9, 13146684, 10577458, 4, 2, 4, 0.0F),

            new FaunaSpecies("blur_scorpion",  QuantumRegion.QUICKSTEP_FLATS,
                    'H', 'G', "hexa",
                    0.77F, 1.14F, 1.15F, 0.46F, 24.0, 6.0, 0.38, 1,   "click",  1.2F, 3, 128, 64, 3, 3, 9, 12092972, 10118947, 7, 1, 2, 0.0F),

            // ── Gravewell ───────────────────────────────────────────────────
            new FaunaSpecies("pebble_roller",  QuantumRegion.GRAVEWELL,
                    'A', 'G', "hexa",
                    0.39F, 0.30F, 0.7F,  0.23F, 8.0, 0.0, 0.20, 0,   "click",  1.4F, 3, 64, 64, 6, 3, 9, 5921896, 5922666, 1, 2, 4, 0.0F),

            new FaunaSpecies("dense_ox",       QuantumRegion.GRAVEWELL,
                    'N', 'G', "quad",
                    1.12F, 1.48F, 1.35F, 0.67F, 50.0, 9.0, 0.18, 576, "rumble", 0.6F, 3, 128, 64, 4, 3, 9, 4474446, 5198941, 5, 1, 3, 0.0F),

            new FaunaSpecies("well_crusher",   QuantumRegion.GRAVEWELL,
                    'H', 'G', "golem",
                    1.14F, 1.90F, 1.4F,  0.68F, 56.0, 10.0, 0.20, 514, "rumble", 0.5F, 3, 128, 64, 1, 3, 9, 3948106, 11637742, 8, 1, 1, 0.0F),

            // ── Gale Reach ──────────────────────────────────────────────────
            new FaunaSpecies("ribbon_swift",   QuantumRegion.GALE_REACH,
                    'A', 'F', "flyer",
                    0.35F, 0.30F, 0.65F, 0.10F, 4.0, 0.0, 0.40, 2048, "whistle", 1.7F, 3, 64, 32, 8, 4, 14, 8958168, 5734574, 1, 2, 4, 1.11F),

            new FaunaSpecies("shale_loper",    QuantumRegion.GALE_REACH,
                    'N', 'G', "quad",
                    1.12F, 1.91F, 1.25F, 0.67F, 26.0, 5.0, 0.38, 2112, "whistle",0.8F, 3, 128, 64, 5, 3, 9, 6975624, 12441578, 4, 2, 4, 0.0F),

            new FaunaSpecies("gale_harrier",   QuantumRegion.GALE_REACH,
                    'H', 'F', "flyer",
                    0.63F, 0.69F, 1.2F,  0.19F, 22.0, 6.0, 0.36, 32,  "screech", 1.2F, 3, 128, 64, 2, 6, 18, 5002868, 4608097, 7, 1, 1, 0.3F),

            // ── Scarlet Wastes ──────────────────────────────────────────────
            new FaunaSpecies("fulgur_beetle",  QuantumRegion.SCARLET_WASTES,
                    'A', 'G', "hexa",
                    0.49F, 0.38F, 0.75F, 0.29F, 8.0, 0.0, 0.24, 4096, "click",  1.5F, 3, 64, 64, 6, 3, 9, 10497060, 8529953, 1, 1, 3, 0.0F),

            new FaunaSpecies("glassback",      QuantumRegion.SCARLET_WASTES,
                    'N', 'G', "quad",
                    1.18F, 0.78F, 1.2F,  0.71F, 30.0, 6.0, 0.25, 8,   "hiss",   0.7F, 3, 128, 64, 3, 3, 9, 9186348, 16364179, 4, 1, 2, 0.0F),

            new FaunaSpecies("storm_stinger",  QuantumRegion.SCARLET_WASTES,
                    'H', 'F', "flyer",
                    0.67F, 0.50F, 1.0F,  0.20F, 16.0, 5.0, 0.38, 72,  "drone",  1.2F, 3, 64, 64, 3, 2, 9, 10230812, 6107180, 6, 1, 2, 1.02F),

            // ── Shattered Reach ─────────────────────────────────────────────
            new FaunaSpecies("ash_moth",       QuantumRegion.SHATTERED_REACH,
                    'A', 'F', "flyer",
                    0.35F, 0.30F, 0.7F,  0.10F, 4.0, 0.0, 0.28, 0,   "hum",    1.0F, 3, 64, 64, 6, 2, 8, 7894136, 6512742, 1, 2, 3, 1.18F),

            new FaunaSpecies("carrion_stalk",  QuantumRegion.SHATTERED_REACH,
                    'N', 'G', "biped",
                    0.87F, 1.80F, 1.2F,  0.52F, 22.0, 5.0, 0.28, 64,  "croak",  1.0F, 3, 128, 64, 4, 3, 9, 4867664, 5459545, 4, 2, 3, 0.0F),

            new FaunaSpecies("war_husk",       QuantumRegion.SHATTERED_REACH,
                    'H', 'G', "golem",
                    0.78F, 2.06F, 1.25F, 0.47F, 40.0, 8.0, 0.24, 512, "drone",  0.6F, 3, 128, 64, 2, 3, 9, 3814968, 12022083, 8, 1, 1, 0.0F),

            // ── Ash Wastes ──────────────────────────────────────────────────
            new FaunaSpecies("dust_hare",      QuantumRegion.ASH_WASTES,
                    'A', 'G', "quad",
                    0.35F, 0.57F, 0.75F, 0.21F, 6.0, 0.0, 0.38, 2048, "chirp",  1.2F, 3, 64, 64, 6, 3, 9, 11578536, 8354680, 1, 1, 3, 0.0F),

            new FaunaSpecies("rib_walker",     QuantumRegion.ASH_WASTES,
                    'N', 'G', "quad",
                    1.17F, 2.06F, 1.3F,  0.70F, 28.0, 6.0, 0.26, 0,   "croak",  0.6F, 3, 128, 64, 3, 3, 9, 6972512, 6380375, 4, 1, 2, 0.0F),

            new FaunaSpecies("ash_burrower",   QuantumRegion.ASH_WASTES,
                    'H', 'G', "serpent",
                    1.02F, 0.76F, 1.25F, 0.61F, 32.0, 7.0, 0.26, 528, "rumble", 0.9F, 3, 128, 64, 2, 3, 9, 9077888, 7433321, 7, 1, 1, 0.0F),

            // ── Blood Canyon ────────────────────────────────────────────────
            new FaunaSpecies("crimson_bat",    QuantumRegion.BLOOD_CANYON,
                    'A', 'F', "flyer",
                    0.35F, 0.30F, 0.75F, 0.10F, 6.0, 0.0, 0.32, 0,   "screech", 1.8F, 3, 64, 64, 8, 3, 10, 7085092, 12412260, 1, 2, 4, 0.97F),

            new FaunaSpecies("canyon_crab",    QuantumRegion.BLOOD_CANYON,
                    'N', 'G', "crab",
                    0.93F, 0.85F, 1.15F, 0.56F, 28.0, 7.0, 0.25, 512, "click",  0.7F, 3, 128, 64, 4, 3, 9, 10236968, 15252370, 4, 1, 3, 0.0F),

            new FaunaSpecies("bloodfang",      QuantumRegion.BLOOD_CANYON,
                    'H', 'G', "biped",
                    1.15F, 1.84F, 1.3F,  0.69F, 34.0, 8.0, 0.33, 32,  "growl",  0.9F, 3, 128, 64, 2, 3, 9, 9182236, 7807772, 7, 1, 1, 0.0F),

            // ── Burning Badlands ────────────────────────────────────────────
            new FaunaSpecies("spark_fly",      QuantumRegion.BURNING_BADLANDS,
                    'A', 'F', "flyer",
                    0.35F, 0.30F, 0.55F, 0.10F, 3.0, 0.0, 0.30, 5120, "hum",   2.0F, 3, 32, 32, 10, 1, 6, 2892836, 16239203, 1, 3, 5, 1.49F),

            new FaunaSpecies("char_boar",      QuantumRegion.BURNING_BADLANDS,
                    'N', 'G', "quad",
                    0.82F, 1.10F, 1.15F, 0.49F, 30.0, 7.0, 0.28, 1092,"growl",  0.7F, 3, 128, 64, 4, 3, 9, 2893348, 8939095, 4, 2, 3, 0.0F),

            new FaunaSpecies("fissure_serpent",QuantumRegion.BURNING_BADLANDS,
                    'H', 'G', "serpent",
                    1.15F, 0.71F, 1.25F, 0.69F, 32.0, 7.0, 0.29, 1028,"hiss",   0.6F, 3, 128, 64, 2, 3, 9, 2761250, 7887698, 7, 1, 1, 0.0F),

            // ── Infernal Depths ─────────────────────────────────────────────
            new FaunaSpecies("cinder_wisp",    QuantumRegion.INFERNAL_DEPTHS,
                    'A', 'V', "floater",
                    0.35F, 0.30F, 0.75F, 0.10F, 6.0, 0.0, 0.20, 5124, "hum",   0.8F, 3, 64, 32, 6, 1, 8, 14701596, 6048328, 1, 1, 3, 0.0F),

            new FaunaSpecies("basalt_crab",    QuantumRegion.INFERNAL_DEPTHS,
                    'N', 'G', "crab",
                    1.05F, 0.94F, 1.2F,  0.63F, 34.0, 7.0, 0.22, 1540,"click",  0.5F, 3, 128, 64, 3, 3, 9, 2894382, 7103856, 4, 1, 2, 0.0F),

            new FaunaSpecies("pit_brute",      QuantumRegion.INFERNAL_DEPTHS,
                    'H', 'G', "golem",
                    1.05F, 2.26F, 1.4F,  0.63F, 60.0, 11.0, 0.24, 1540,"growl", 0.5F, 3, 128, 64, 1, 3, 9, 2760736, 8147528, 9, 1, 1, 0.0F),

            // ── Gilded Grove ────────────────────────────────────────────────
            new FaunaSpecies("pollen_sprite",  QuantumRegion.GILDED_GROVE,
                    'A', 'F', "flyer",
                    0.35F, 0.30F, 0.55F, 0.10F, 3.0, 0.0, 0.26, 4096, "chime", 2.0F, 3, 64, 32, 10, 1, 7, 14725168, 16511159, 1, 3, 5, 1.49F),

            new FaunaSpecies("honey_loper",    QuantumRegion.GILDED_GROVE,
                    'N', 'G', "quad",
                    0.94F, 1.53F, 1.15F, 0.56F, 20.0, 4.0, 0.32, 2048, "chirp", 0.8F, 3, 128, 64, 5, 3, 9, 13670968, 12416560, 4, 2, 4, 0.0F),

            new FaunaSpecies("thicket_viper",  QuantumRegion.GILDED_GROVE,
                    'H', 'G', "serpent",
                    0.91F, 0.47F, 1.0F,  0.55F, 16.0, 5.0, 0.28, 1,   "hiss",   1.3F, 3, 64, 64, 2, 3, 9, 13148208, 11043618, 6, 1, 1, 0.0F),

            // ── Floating Mesas ──────────────────────────────────────────────
            new FaunaSpecies("mirror_skater",  QuantumRegion.FLOATING_MESAS,
                    'A', 'G', "hexa",
                    0.49F, 0.32F, 0.8F,  0.29F, 5.0, 0.0, 0.36, 2048, "click",  1.8F, 3, 128, 64, 6, 3, 9, 8425648, 15514990, 1, 2, 4, 0.0F),

            new FaunaSpecies("mesa_condor",    QuantumRegion.FLOATING_MESAS,
                    'N', 'F', "flyer",
                    0.90F, 0.78F, 1.3F,  0.27F, 26.0, 6.0, 0.30, 0,   "screech", 0.7F, 3, 128, 64, 3, 8, 20, 5913676, 6437962, 4, 1, 2, 0.3F),

            new FaunaSpecies("basin_stalker",  QuantumRegion.FLOATING_MESAS,
                    'H', 'G', "quad",
                    1.23F, 1.21F, 1.25F, 0.74F, 28.0, 7.0, 0.33, 160, "hiss",   0.9F, 3, 128, 64, 2, 3, 9, 2366512, 16232291, 7, 1, 1, 0.0F),

            // ── Tidal Expanse ───────────────────────────────────────────────
            new FaunaSpecies("sand_skimmer",   QuantumRegion.TIDAL_EXPANSE,
                    'A', 'F', "flyer",
                    0.35F, 0.30F, 0.85F, 0.10F, 8.0, 0.0, 0.26, 0,   "whistle", 1.0F, 3, 64, 64, 6, 1, 5, 12623992, 10716247, 1, 1, 3, 1.25F),

            new FaunaSpecies("tidehump",       QuantumRegion.TIDAL_EXPANSE,
                    'N', 'G', "quad",
                    1.35F, 2.31F, 1.35F, 0.81F, 34.0, 6.0, 0.24, 576, "rumble", 1.0F, 3, 128, 64, 4, 3, 9, 13148272, 11108182, 4, 2, 3, 0.0F),

            new FaunaSpecies("dusk_scuttler",  QuantumRegion.TIDAL_EXPANSE,
                    'H', 'G', "crab",
                    1.30F, 1.14F, 1.3F,  0.78F, 38.0, 8.0, 0.27, 528, "click",  0.6F, 3, 128, 128, 2, 3, 9, 6044772, 6633834, 7, 1, 1, 0.0F),

            // ── Amber Hollows ───────────────────────────────────────────────
            new FaunaSpecies("glitter_gecko",  QuantumRegion.AMBER_HOLLOWS,
                    'A', 'G', "quad",
                    0.35F, 0.30F, 0.7F,  0.21F, 5.0, 0.0, 0.36, 6144, "chirp", 1.6F, 3, 64, 64, 6, 3, 9, 14716972, 16424890, 1, 1, 3, 0.0F),

            new FaunaSpecies("hollow_grazer",  QuantumRegion.AMBER_HOLLOWS,
                    'N', 'G', "quad",
                    1.18F, 1.35F, 1.3F,  0.71F, 40.0, 8.0, 0.22, 576, "rumble", 0.9F, 3, 128, 64, 4, 3, 9, 10247204, 16426945, 5, 1, 3, 0.0F),

            new FaunaSpecies("rosefang",       QuantumRegion.AMBER_HOLLOWS,
                    'H', 'F', "flyer",
                    0.49F, 0.58F, 1.15F, 0.15F, 22.0, 6.0, 0.34, 48,  "screech", 1.4F, 3, 128, 64, 2, 2, 8, 7089232, 16424890, 7, 1, 2, 0.3F),

            // ── Ossuary Sands ───────────────────────────────────────────────
            new FaunaSpecies("bead_drifter",   QuantumRegion.OSSUARY_SANDS,
                    'A', 'V', "beadchain",
                    0.82F, 2.31F, 1.1F,  0.25F, 14.0, 0.0, 0.14, 4096, "drone", 1.2F, 3, 128, 64, 4, 4, 14, 13214824, 7493948, 1, 2, 3, 0.0F),

            // ── Extra species for regions listed above ──────────────────────
            new FaunaSpecies("parasol_strider",QuantumRegion.SPORE_MEADOW,
                    'N', 'G', "tripod",
                    1.41F, 2.12F, 1.25F, 0.85F, 30.0, 4.0, 0.20, 768, "croak",  0.6F, 3, 128, 128, 3, 3, 9, 3832458, 12841441, 4, 1, 2, 0.0F),

            new FaunaSpecies("hoop_roller",    QuantumRegion.TIDAL_EXPANSE,
                    'A', 'G', "wheel",
                    0.59F, 1.05F, 0.95F, 0.35F, 10.0, 0.0, 0.42, 2048, "click", 1.3F, 3, 64, 64, 6, 3, 9, 5919864, 15645843, 1, 3, 5, 0.0F),

            new FaunaSpecies("gaze_totem",     QuantumRegion.GRAVEWELL,
                    'H', 'G', "stack",
                    0.82F, 1.78F, 1.2F,  0.49F, 36.0, 8.0, 0.30, 528, "rumble", 0.5F, 3, 64, 64, 1, 3, 9, 4737112, 13862893, 7, 1, 1, 0.0F),

            new FaunaSpecies("tide_bell",      QuantumRegion.FLOATING_MESAS,
                    'A', 'V', "floater",
                    1.31F, 2.40F, 1.5F,  0.39F, 24.0, 0.0, 0.12, 6144, "hum",   0.5F, 3, 128, 64, 4, 8, 22, 3836592, 13497852, 2, 2, 3, 0.0F),

            new FaunaSpecies("dune_hauler",    QuantumRegion.SCARLET_WASTES,
                    'N', 'G', "quad",
                    1.51F, 2.92F, 1.3F,  0.91F, 40.0, 5.0, 0.24, 512, "rumble", 1.0F, 3, 128, 64, 3, 3, 9, 11565120, 9458490, 5, 1, 2, 0.0F),

            // ── Fungal Cathedral ────────────────────────────────────────────
            new FaunaSpecies("thread_moth",    QuantumRegion.FUNGAL_CATHEDRAL,
                    'A', 'F', "flyer",
                    0.35F, 0.30F, 0.6F,  0.10F, 4.0, 0.0, 0.28, 4096, "hum",   1.3F, 3, 64, 64, 8, 2, 10, 13148224, 11499825, 1, 3, 5, 1.25F),

            new FaunaSpecies("pore_grazer",    QuantumRegion.FUNGAL_CATHEDRAL,
                    'N', 'G', "quad",
                    1.26F, 1.72F, 1.25F, 0.76F, 32.0, 5.0, 0.22, 768, "rumble", 1.0F, 3, 128, 64, 4, 3, 9, 8020032, 15189882, 4, 2, 3, 0.0F),

            new FaunaSpecies("shelf_lurker",   QuantumRegion.FUNGAL_CATHEDRAL,
                    'H', 'G', "hexa",
                    0.97F, 0.76F, 1.15F, 0.58F, 26.0, 6.0, 0.30, 33,  "click",  0.7F, 2, 128, 64, 2, 3, 9, 9071162, 15854019, 7, 1, 1, 0.0F),

            // ── Ossuary Sands ───────────────────────────────────────────────
            new FaunaSpecies("bone_strider",   QuantumRegion.OSSUARY_SANDS,
                    'N', 'G', "biped",
                    0.92F, 2.55F, 1.3F,  0.55F, 24.0, 5.0, 0.34, 64,  "whistle", 0.7F, 3, 64, 64, 4, 3, 9, 13152392, 7643592, 4, 2, 4, 0.0F),

            new FaunaSpecies("silk_stalker",   QuantumRegion.OSSUARY_SANDS,
                    'H', 'G', "serpent",
                    1.10F, 0.57F, 1.2F,  0.66F, 28.0, 7.0, 0.29, 514, "hiss",   0.7F, 3, 128, 64, 2, 3, 9, 13679764, 9993291, 7, 1, 1, 0.0F),

            // ── Orb Shoals ──────────────────────────────────────────────────
            new FaunaSpecies("orb_pup",        QuantumRegion.ORB_SHOALS,
                    'A', 'V', "floater",
                    0.35F, 0.63F, 0.8F,  0.10F, 6.0, 0.0, 0.16, 6144, "chime", 1.5F, 3, 32, 32, 8, 2, 10, 8034922, 15724727, 1, 3, 5, 0.0F),

            new FaunaSpecies("sinew_crawler",  QuantumRegion.ORB_SHOALS,
                    'N', 'G', "crab",
                    0.93F, 0.86F, 1.15F, 0.56F, 30.0, 5.0, 0.22, 512, "click",  0.7F, 3, 128, 64, 4, 3, 9, 5929562, 15331511, 4, 1, 3, 0.0F),

            new FaunaSpecies("shoal_lasher",   QuantumRegion.ORB_SHOALS,
                    'H', 'F', "serpent",
                    0.91F, 0.40F, 1.15F, 0.27F, 22.0, 6.0, 0.30, 16,  "screech", 0.9F, 3, 128, 64, 2, 4, 14, 6982282, 15855311, 7, 1, 1, 0.0F),
    };
}
