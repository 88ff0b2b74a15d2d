package com.melmelix.world.wakanda.region.gen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The generator. plan() builds the parts of a site from the site and a ground
 * sample at it. generateChunk() draws plan slices into the host's chunk
 * through a bounds check.
 */
public final class RegionGen {

    private RegionGen() {}

    /** The full build plan for one site. */
    public static Plan plan(Site s, Ground g) {
        Plan p = new Plan(s);
        switch (s.kind()) {
            case RIVER_VILLAGE -> RiverVillage.build(p, g);
            case BORDER_VILLAGE -> BorderVillage.build(p, g);
            case JABARI_STRONGHOLD -> Jabari.build(p, g);
            case MINING_TOWN -> MiningTown.build(p, g);
            case FARM_VILLAGE, MERCHANT_VILLAGE -> FarmVillage.build(p, g);
            case MOUND_LABS -> GreatMound.labs(p, g);
            case WARRIOR_FALLS -> WarriorFalls.build(p, g);
            case GREAT_MOUND_MINE -> GreatMound.build(p, g);
            case HERB_SANCTUARY -> HerbSanctuary.build(p, g);
            case JUNGLE_SHRINE, JUNGLE_RUIN -> Shrines.build(p, g);
            case STATION -> Station.build(p, g);
            case WATCH_ROCK, WATCH_TREE -> Watch.build(p, g);
            case HERDER_KRAAL -> Outer.kraal(p, g);
            case PEAK_FORT -> Outer.peakFort(p, g);
            case QUARRY_TOWN -> Outer.quarry(p, g);
            case WAYSTATION -> Outer.waystation(p, g);
            default -> { /* other kinds build nothing */ }
        }
        return p.done();
    }

    /** Draw the plans indexed at (cx,cz) into the host chunk, parts in order,
     *  clipped to the 16×16 column. */
    public static void generateChunk(Out out, Iterable<Plan> plans, int cx, int cz) {
        // Chunk bounds are inclusive block coordinates, e.g. chunk -1 covers x -16 to -1.
        int x0 = cx << 4, z0 = cz << 4, x1 = x0 + 15, z1 = z0 + 15;
        // only writes inside this chunk's columns pass through
        Out clip = (x, y, z, b) -> { if (x >= x0 && x <= x1 && z >= z0 && z <= z1) out.set(x, y, z, b); };
        List<Part> todo = new ArrayList<>();
        for (Plan p : plans)
            for (Part part : p.partsFor(cx, cz))
                if (part.box.touchesColumns(x0, z0, x1, z1)) todo.add(part);
        // Re-sorted across all plans so one site's grading never covers another site's buildings
        // in a shared chunk.
        todo.sort(Comparator.comparingInt(t -> t.order));
        // A part may write outside this chunk; the clip drops those writes, and the neighbouring
        // chunk redraws the part to place them.
        for (Part part : todo) part.draw(clip);
    }
}
