package com.melmelix.world.wakanda.region.gen;

/**
 * A named place: its kind, id, centre, radius, facing and seed. It is the whole input to the builder that its kind picks.
 */
public record Site(Site.Kind kind, String id, int x, int z, int r, int dir, long seed) {

    /**
     * What a site is, which picks its builder.
     */
    public enum Kind {
        /**
         * The builder picked for a site comes from its kind, so adding a constant needs a matching
         * build path.
         */
        RIVER_VILLAGE,
        BORDER_VILLAGE,
        JABARI_STRONGHOLD,
        MINING_TOWN,
        FARM_VILLAGE,
        MERCHANT_VILLAGE,
        MOUND_LABS,
        WARRIOR_FALLS,
        GREAT_MOUND_MINE,
        HERB_SANCTUARY,
        JUNGLE_SHRINE,
        JUNGLE_RUIN,
        STATION,
        WATCH_ROCK,
        WATCH_TREE,
        HERDER_KRAAL,
        PEAK_FORT,
        QUARRY_TOWN,
        WAYSTATION,
    }
}
