/*
 * Answers each question about a station's interior the same way: if a mega layout is present the
 * call is passed to it unchanged, otherwise the answer is built from fixed coordinate arrays in
 * StationPlan. Single points become BlockPos values through p. Inclusive min/max cell arrays
 * become AABBs through box. Shaft, lift stops, rooms and bounds depend on the build, so they turn
 * the upgrade set into a plan mask with Station.mask and ask StationPlan for that mask. Both
 * fields are final and set once in the private constructor.
 */
package com.melmelix.space.station;

import com.melmelix.space.station.gen.StationPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A station's interior geometry: backed by the {@link StationPlan} constants
 *  for legacy stations and by {@link MegaLayout} for shared megastations. */
public final class StationLayout {

    /**
     * Read by has and, through Station.mask, by the mask-dependent queries; the constructor keeps
     * the reference it is given without copying it.
     */
    private final Set<Upgrade> upgrades;
    /**
     * Null for legacy layouts. Every query that can delegate checks it first, so it alone decides
     * which source answers.
     */
    private final MegaLayout mega;

    private StationLayout(Set<Upgrade> upgrades, MegaLayout mega) {
        this.upgrades = upgrades;
        this.mega = mega;
    }

    /** Layout for a station: mega layout when the station is shared, else legacy. */
    public static StationLayout of(Station s) {
        // A shared station gets a mega layout chosen by its repaired flag, but its upgrade set is
        // still kept, so has works for both kinds.
        return new StationLayout(s.upgrades(),
            s.shared() ? MegaLayout.of(s.repaired()) : null);
    }

    /** Legacy layout from a bare upgrade set, for use without a {@link Station}. */
    public static StationLayout of(Set<Upgrade> upgrades) {
        // The mega layout stays null here, so every query on this layout takes the StationPlan
        // path.
        return new StationLayout(upgrades, null);
    }

    public boolean mega() { return mega != null; }
    public MegaLayout megaLayout() { return mega; }

    public boolean has(Upgrade u) {
        return upgrades.contains(u);
    }

    /**
     * Reads only the first three entries as x, y, z.
     */
    protected static BlockPos p(int[] coords) {
        return new BlockPos(coords[0], coords[1], coords[2]);
    }

    /**
     * Expects min x, y, z then max x, y, z as inclusive cell coordinates; adding one to each max
     * makes the box end at the far face of the last cell, e.g. {0,0,0,2,3,4} gives a box from
     * (0,0,0) to (3,4,5).
     */
    protected static AABB box(int[] coords) {
        return new AABB(coords[0], coords[1], coords[2], coords[3] + 1, coords[4] + 1, coords[5] + 1);
    }

    public BlockPos spawn() {
        if (mega != null) return mega.spawn();
        return p(StationPlan.SPAWN);
    }

    // ---- Arrival / docking -----------------------------------------------------

    public BlockPos airlock() {
        if (mega != null) return mega.airlock();
        return p(StationPlan.AIRLOCK);
    }

    public BlockPos airlockOutside() {
        if (mega != null) return mega.airlockOutside();
        return p(StationPlan.AIRLOCK_OUTSIDE);
    }

    /** The dock door's facing; always north for legacy stations. */
    public Direction airlockFacing() {
        if (mega != null) return mega.airlockFacing();
        return Direction.NORTH;
    }

    // ---- Hangar ----------------------------------------------------------------

    public BlockPos hangarBay() {
        if (mega != null) return mega.hangarBay();
        return p(StationPlan.HANGAR_BAY);
    }

    public List<BlockPos> hangarBays() {
        if (mega != null) return mega.hangarBays();
        List<BlockPos> out = new ArrayList<>();
        for (int[] b : StationPlan.HANGAR_BAYS) out.add(p(b));
        return out;
    }

    /**
     * Legacy hangar bays report a fixed half-size of 5.
     */
    public int hangarBayHalf() {
        if (mega != null) return mega.hangarBayHalf();
        return 5;
    }

    public BlockPos hangarExit() {
        if (mega != null) return mega.hangarExit();
        return p(StationPlan.HANGAR_EXIT);
    }

    /** The hangar's facing; always south for legacy stations. */
    public Direction hangarFacing() {
        if (mega != null) return mega.hangarFacing();
        return Direction.SOUTH;
    }

    public AABB hangarMouth() {
        if (mega != null) return mega.hangarMouth();
        return box(StationPlan.HANGAR_MOUTH);
    }

    public AABB hangarInterior() {
        if (mega != null) return mega.hangarInterior();
        return box(StationPlan.HANGAR_IN);
    }

    // ---- Factory ----------------------------------------------------------------

    public BlockPos factoryPad() {
        if (mega != null) return mega.factoryPad();
        return p(StationPlan.FACTORY_PAD);
    }

    public int factoryPadHalf() {
        if (mega != null) return mega.factoryPadHalf();
        // Legacy factory pads report a fixed half-size of 10.
        return 10;
    }

    public BlockPos factoryComputer() {
        if (mega != null) return mega.factoryComputer();
        return p(StationPlan.FACTORY_COMPUTER);
    }

    // ---- Kinetic workshop ------------------------------------------------------

    public AABB workshopInterior() {
        if (mega != null) return mega.workshopInterior();
        return box(StationPlan.WORKSHOP_IN);
    }

    public AABB freightLift() {
        if (mega != null) return mega.freightLift();
        return box(StationPlan.FREIGHT_LIFT);
    }

    /** Top-centre of the freight lift. */
    public BlockPos freightLiftTop() {
        if (mega != null) return mega.freightLiftTop();
        int[] f = StationPlan.FREIGHT_LIFT;
        // Integer division picks the lower middle cell when the span is even, e.g. x from 2 to 5
        // gives 3; the top uses f[4], the inclusive max y, and the bottom below uses f[1].
        return new BlockPos((f[0] + f[3]) / 2, f[4], (f[2] + f[5]) / 2);
    }

    public BlockPos freightLiftBottom() {
        if (mega != null) return mega.freightLiftBottom();
        int[] f = StationPlan.FREIGHT_LIFT;
        return new BlockPos((f[0] + f[3]) / 2, f[1], (f[2] + f[5]) / 2);
    }

    /** The conveyor's cells in plan order. */
    public List<BlockPos> conveyorPath() {
        if (mega != null) return mega.conveyorPath();
        // Keeps the stored order of the conveyor cells; Stream.toList gives an unmodifiable list.
        return StationPlan.CONVEYOR.stream().map(StationLayout::p).toList();
    }

    // ---- Shipyard --------------------------------------------------------------

    public AABB shipyardInterior() {
        if (mega != null) return mega.shipyardInterior();
        return box(StationPlan.SHIPYARD_IN);
    }

    public AABB shipyardMouth() {
        if (mega != null) return mega.shipyardMouth();
        return box(StationPlan.SHIPYARD_MOUTH);
    }

    public BlockPos shipyardExit() {
        if (mega != null) return mega.shipyardExit();
        return p(StationPlan.SHIPYARD_EXIT);
    }

    public List<BlockPos> cradles() {
        if (mega != null) return mega.cradles();
        List<BlockPos> out = new ArrayList<>();
        for (int[] c : StationPlan.CRADLES) out.add(p(c));
        return out;
    }

    public int[] cradleHalf() {
        if (mega != null) return mega.cradleHalf();
        // Legacy cradles report fixed half-sizes of 12 and 17, in that order.
        return new int[] {12, 17};
    }

    // ---- Core ------------------------------------------------------------------

    public BlockPos stationComputer() {
        if (mega != null) return mega.stationComputer();
        return p(StationPlan.COMPUTER);
    }

    /** Where ships refuel: the hangar's refuel point when the hangar upgrade is
     *  present, else the core's. */
    public BlockPos refuelPoint() {
        if (mega != null) return mega.refuelPoint();
        // The hangar upgrade alone chooses between the two fixed refuel points.
        return p(has(Upgrade.HANGAR)
            ? StationPlan.REFUEL_HANGAR : StationPlan.REFUEL_CORE);
    }

    /** The elevator shaft's footprint around the centre column. */
    public AABB shaft() {
        if (mega != null) return mega.shaft();
        int[] b = StationPlan.bounds(Station.mask(upgrades));
        // The shaft spans cells -3 to 3 on x and z around the centre column, a seven-cell square,
        // and runs from the plan's min y through its inclusive max y.
        int s = 3;
        return new AABB(-s, b[1], -s, s + 1, b[4] + 1, s + 1);
    }

    public List<BlockPos> liftStops() {
        if (mega != null) return mega.liftStops();
        return StationPlan.liftStops(Station.mask(upgrades))
            .stream().map(StationLayout::p).toList();
    }

    /** This build's rooms; megastations have none. */
    public List<StationPlan.Room> rooms() {
        // An empty list rather than null lets callers loop without a check.
        if (mega != null) return List.of();
        return StationPlan.rooms(Station.mask(upgrades));
    }

    public AABB bounds() {
        if (mega != null) return mega.bounds();
        int[] b = StationPlan.bounds(Station.mask(upgrades));
        // Uses the same inclusive-to-exclusive step as box, applied to the plan bounds for this
        // upgrade mask.
        return new AABB(b[0], b[1], b[2], b[3] + 1, b[4] + 1, b[5] + 1);
    }
}
