/*
 * Holds a fixed table of species ecologies, built once when the class initializes. Each put call
 * in the static block turns one row of arguments into a FaunaEcology and stores it in a private
 * map under its id. of(id) reads that map back and hands out the shared PLAIN ecology for any id
 * with no row. Rows refer to other species only by id string, in prey and partner, so their order
 * does not matter and a row may name a species defined further down. GRAZE lists the pasture names
 * the rows use.
 */
package com.melmelix.quantum.realm.fauna;

import java.util.HashMap;
import java.util.Map;

/**
 * The ecology of every realm species, keyed by species id. Species without an
 * entry fall back to {@link FaunaEcology#PLAIN}.
 *
 * <p>Grazers name a pasture rather than blocks: the block tag
 * {@code realm_graze/<graze>} decides what counts as their food.
 */
public final class FaunaEcoTable {

    /**
     * Private and empty, so the class is never instantiated and is reached only through its static
     * members.
     */
    private FaunaEcoTable() {
    }

    /** Every pasture a grazer can name. */
    public static final String[] GRAZE = {"tendril", "crystal", "turf", "fungus", "bloom", "ember", "mineral"};

    /**
     * Written only by put during static initialization and afterwards only read by of; a second
     * put with an existing id would replace the earlier row, as HashMap.put does.
     */
    private static final Map<String, FaunaEcology> BY_ID = new HashMap<>();

    static {
        // Arguments follow put's order: id, social, graze, prey, partner, bond, home, cycle,
        // migrates, react. Here social 'W' is not 'S', so the species is sociable, and spread
        // gives 3.0. It grazes the tendril tag and names tendril_grazer as partner with bond 'C'.
        // With cycle 'N', RealmClock.awake reports it about from phase 0.55 onward.
        put("emberwing", 'W', "tendril", new String[]{}, "tendril_grazer", 'C', 'N', 'N', false, 'C');
        // Social 'H' makes spread return 6.0, and cycle 'D' means awake only while the phase is
        // below 0.62, before the dim part starts; migrates is true.
        put("tendril_grazer", 'H', "tendril", new String[]{}, null, '-', 'G', 'D', true, 'W');
        // A hunter row: graze is null, so grazeTag returns null, and hunts("tendril_grazer")
        // returns true because that id is in prey. Social 'S' makes it solitary, with the default
        // spread of 8.0.
        put("resin_stalker", 'S', null, new String[]{"tendril_grazer"}, null, '-', 'B', 'N', false, 'A');
        put("plasma_wisp", 'F', "crystal", new String[]{}, null, '-', 'N', 'A', false, 'C');
        put("cragback", 'H', "crystal", new String[]{}, null, '-', 'G', 'D', false, 'T');
        put("canyon_skulker", 'P', null, new String[]{"cragback"}, null, '-', 'B', 'N', false, 'A');
        put("glint_hopper", 'H', "turf", new String[]{}, "prism_strider", 'G', 'B', 'D', false, 'F');
        put("prism_strider", 'H', "crystal", new String[]{}, null, '-', 'N', 'D', true, 'W');
        // Prey may list several ids; hunts scans them in order and matches with equals, so asking
        // about either glint_hopper or prism_strider returns true.
        put("rift_hound", 'P', null, new String[]{"glint_hopper", "prism_strider"}, null, '-', 'B', 'N', false, 'A');
        put("lattice_drifter", 'F', "crystal", new String[]{}, "gridcrawler", 'C', 'N', 'A', false, 'C');
        put("gridcrawler", 'H', "crystal", new String[]{}, null, '-', 'B', 'A', false, 'I');
        put("void_weaver", 'S', null, new String[]{"gridcrawler"}, null, '-', 'G', 'N', false, 'T');
        // Cycle 'C' makes awake true below 0.1, from 0.45000002 up to 0.72, and from 0.85 on. The
        // species has no graze yet still names a partner, glass_elk.
        put("hourfly", 'W', null, new String[]{}, "glass_elk", 'C', 'N', 'C', false, 'C');
        put("glass_elk", 'H', "crystal", new String[]{}, null, '-', 'N', 'D', true, 'W');
        put("moment_eater", 'S', null, new String[]{"glass_elk"}, null, '-', 'B', 'N', false, 'A');
        put("bloomfin", 'F', "bloom", new String[]{}, null, '-', 'N', 'D', false, 'F');
        put("tide_glider", 'H', "bloom", new String[]{}, null, '-', 'N', 'A', true, 'C');
        put("maw_angler", 'S', null, new String[]{"bloomfin"}, null, '-', 'B', 'N', false, 'A');
        put("chime_finch", 'F', "crystal", new String[]{}, "shard_tusker", 'C', 'R', 'D', false, 'F');
        put("shard_tusker", 'H', "turf", new String[]{}, null, '-', 'G', 'D', false, 'T');
        put("splinter_cat", 'S', null, new String[]{"shard_tusker"}, null, '-', 'B', 'N', false, 'A');
        put("spore_mote", 'W', "fungus", new String[]{}, "parasol_strider", 'S', 'N', 'A', false, 'C');
        put("capback_tortoise", 'S', "fungus", new String[]{}, null, '-', 'B', 'D', false, 'I');
        put("mold_shambler", 'S', null, new String[]{"capback_tortoise"}, null, '-', 'B', 'N', false, 'A');
        // Even with no graze, prey or partner, this row differs from PLAIN, for example through
        // social 'F', which counts as sociable.
        put("mist_kite", 'F', null, new String[]{}, null, '-', 'N', 'D', false, 'C');
        put("moss_ram", 'H', "turf", new String[]{}, null, '-', 'G', 'D', false, 'T');
        put("abyss_lasher", 'S', null, new String[]{"moss_ram", "mist_kite"}, null, '-', 'N', 'N', false, 'A');
        put("dune_skitter", 'H', "mineral", new String[]{}, null, '-', 'B', 'C', false, 'F');
        put("quickstep_runner", 'H', "mineral", new String[]{}, null, '-', 'N', 'D', true, 'W');
        put("blur_scorpion", 'S', null, new String[]{"dune_skitter", "quickstep_runner"}, null, '-', 'B', 'N', false, 'A');
        put("pebble_roller", 'H', "mineral", new String[]{}, "dense_ox", 'C', 'B', 'A', false, 'F');
        put("dense_ox", 'H', "mineral", new String[]{}, null, '-', 'G', 'D', false, 'T');
        put("well_crusher", 'S', null, new String[]{"dense_ox"}, null, '-', 'N', 'N', false, 'A');
        put("ribbon_swift", 'F', "tendril", new String[]{}, "shale_loper", 'G', 'R', 'D', false, 'F');
        put("shale_loper", 'H', "tendril", new String[]{}, null, '-', 'N', 'D', true, 'W');
        put("gale_harrier", 'S', null, new String[]{"ribbon_swift", "shale_loper"}, null, '-', 'R', 'D', false, 'A');
        put("fulgur_beetle", 'H', "crystal", new String[]{}, "glassback", 'C', 'B', 'N', false, 'F');
        put("glassback", 'S', "mineral", new String[]{}, null, '-', 'G', 'D', false, 'T');
        put("storm_stinger", 'P', null, new String[]{"fulgur_beetle", "glassback"}, null, '-', 'N', 'N', false, 'A');
        put("ash_moth", 'W', null, new String[]{}, null, '-', 'N', 'N', false, 'C');
        put("carrion_stalk", 'H', "mineral", new String[]{}, null, '-', 'N', 'C', false, 'W');
        put("war_husk", 'S', null, new String[]{"carrion_stalk"}, null, '-', 'N', 'A', false, 'A');
        put("dust_hare", 'H', "mineral", new String[]{}, null, '-', 'B', 'C', false, 'F');
        put("rib_walker", 'H', "mineral", new String[]{}, null, '-', 'N', 'D', true, 'I');
        put("ash_burrower", 'S', null, new String[]{"dust_hare", "rib_walker"}, null, '-', 'B', 'N', false, 'A');
        put("crimson_bat", 'F', null, new String[]{}, null, '-', 'R', 'N', false, 'F');
        put("canyon_crab", 'H', "mineral", new String[]{}, null, '-', 'B', 'A', false, 'T');
        put("bloodfang", 'S', null, new String[]{"canyon_crab"}, null, '-', 'B', 'N', false, 'A');
        put("spark_fly", 'W', "ember", new String[]{}, "char_boar", 'C', 'N', 'N', false, 'C');
        put("char_boar", 'H', "ember", new String[]{}, null, '-', 'G', 'D', false, 'T');
        put("fissure_serpent", 'S', null, new String[]{"char_boar"}, null, '-', 'B', 'A', false, 'A');
        put("cinder_wisp", 'F', "ember", new String[]{}, "basalt_crab", 'C', 'N', 'A', false, 'C');
        put("basalt_crab", 'H', "ember", new String[]{}, null, '-', 'B', 'A', false, 'T');
        put("pit_brute", 'S', null, new String[]{"basalt_crab"}, null, '-', 'N', 'A', false, 'A');
        put("pollen_sprite", 'W', "bloom", new String[]{}, "honey_loper", 'C', 'N', 'D', false, 'C');
        put("honey_loper", 'H', "bloom", new String[]{}, null, '-', 'G', 'D', true, 'W');
        put("thicket_viper", 'S', null, new String[]{"honey_loper"}, null, '-', 'B', 'N', false, 'A');
        put("mirror_skater", 'H', "mineral", new String[]{}, null, '-', 'B', 'C', false, 'F');
        put("mesa_condor", 'S', null, new String[]{"mirror_skater"}, null, '-', 'R', 'D', false, 'I');
        put("basin_stalker", 'S', null, new String[]{"mirror_skater"}, null, '-', 'B', 'N', false, 'A');
        put("sand_skimmer", 'F', null, new String[]{}, "tidehump", 'C', 'N', 'D', false, 'F');
        put("tidehump", 'H', "mineral", new String[]{}, null, '-', 'G', 'D', true, 'W');
        // hoop_roller is defined further down; prey holds plain id strings, so the row order has
        // no effect on hunts.
        put("dusk_scuttler", 'S', null, new String[]{"hoop_roller", "tidehump"}, null, '-', 'B', 'N', false, 'A');
        put("glitter_gecko", 'H', "crystal", new String[]{}, "hollow_grazer", 'C', 'B', 'N', false, 'F');
        put("hollow_grazer", 'H', "crystal", new String[]{}, null, '-', 'G', 'D', false, 'T');
        put("rosefang", 'S', null, new String[]{"glitter_gecko", "hollow_grazer"}, null, '-', 'R', 'N', false, 'A');
        put("bead_drifter", 'F', "mineral", new String[]{}, null, '-', 'N', 'A', true, 'I');
        put("parasol_strider", 'H', "fungus", new String[]{}, null, '-', 'N', 'D', true, 'I');
        put("hoop_roller", 'H', "mineral", new String[]{}, null, '-', 'N', 'D', true, 'F');
        // Cycle 'A' falls to the default case of RealmClock.awake, so this species is about at
        // every phase of the day.
        put("gaze_totem", 'S', null, new String[]{}, null, '-', 'N', 'A', false, 'U');
        put("tide_bell", 'F', "bloom", new String[]{}, null, '-', 'N', 'A', true, 'F');
        put("dune_hauler", 'H', "mineral", new String[]{}, null, '-', 'N', 'D', true, 'C');
        put("thread_moth", 'W', "tendril", new String[]{}, "pore_grazer", 'C', 'N', 'N', false, 'C');
        put("pore_grazer", 'H', "fungus", new String[]{}, null, '-', 'G', 'D', true, 'W');
        put("shelf_lurker", 'S', null, new String[]{"pore_grazer"}, null, '-', 'B', 'N', false, 'A');
        put("bone_strider", 'H', "mineral", new String[]{}, null, '-', 'N', 'D', true, 'W');
        put("silk_stalker", 'S', null, new String[]{"bone_strider"}, null, '-', 'B', 'N', false, 'A');
        put("orb_pup", 'W', "turf", new String[]{}, "sinew_crawler", 'S', 'N', 'A', false, 'F');
        put("sinew_crawler", 'H', "turf", new String[]{}, null, '-', 'B', 'A', false, 'I');
        put("shoal_lasher", 'S', null, new String[]{"orb_pup", "sinew_crawler"}, null, '-', 'N', 'N', false, 'A');
    }

    /**
     * Passes the arguments to FaunaEcology in the same order as its record components, so a row
     * whose chars are swapped sets a different field without any error.
     */
    private static void put(String id, char social, String graze, String[] prey, String partner,
                            char bond, char home, char cycle, boolean migrates, char react) {
        BY_ID.put(id, new FaunaEcology(id, social, graze, prey, partner, bond, home, cycle, migrates, react));
    }

    /**
     * An unknown id gives PLAIN, and so does a null id, since HashMap treats null as an ordinary
     * missing key. PLAIN is solitary, has no graze, prey or partner, and with cycle 'A' is about
     * at all times.
     */
    public static FaunaEcology of(String id) {
        FaunaEcology e = BY_ID.get(id);
        return e != null ? e : FaunaEcology.PLAIN;
    }
}
