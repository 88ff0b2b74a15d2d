package com.melmelix.space.station;

import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.station.gen.MegaStation;
import com.melmelix.space.station.gen.SMat;
import com.melmelix.space.station.gen.StationPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Layout of the mega station, read from the generated {@link MegaStation}
 * plan for a given set of repaired stages (one bit per stage).
 */
public final class MegaLayout {

    private final int repaired;

    private MegaLayout(int repaired) {
        this.repaired = repaired;
    }

    public static MegaLayout of(long repaired) {
        // Only the low seven bits are kept, one per stage 0 to 6; any higher bits of the long are
        // dropped.
        return new MegaLayout((int) (repaired & 0x7fL));
    }

    public static int stageCount() {
        return 7;
    }

    /** Requirement mask of a stage, 0 when the stage is out of range. */
    public static long requires(int stage) {
        // Out-of-range stages yield an empty mask rather than indexing past the seven entries.
        return stage >= 0 && stage < 7 ? MegaStation.REQUIRES[stage] : 0L;
    }

    /** Lang key of a stage's name. */
    public static String stageLang(int stage) {
        // Out-of-range stages fall back to the "unknown" suffix, so the key is never built from a
        // missing entry.
        return "gui.melmelix.station.stage."
                + (stage >= 0 && stage < 7
                        ? MegaStation.STAGE_NAMES[stage] : "unknown");
    }

    /** Item cost resolved lazily through a supplier. */
    private static LabDesktop.Cost costEntry(Supplier<Item> item, int n) {
        return new LabDesktop.Cost(item, n);
    }

    /** Materials needed to repair a stage. */
    public static List<LabDesktop.Cost> cost(int stage) {
        // Counts are in items and written as stacks of 64: 64 * 1 + 32 is 96, 64 * 3 / 4 is 48,
        // and 64 * 3 / 2 is 96. Stages outside 0 to 6 cost nothing.
        return switch (stage) {
            case 0 -> List.of(costEntry(() -> Items.IRON_INGOT, 64 * 6),
                    costEntry(() -> Items.COPPER_INGOT, 64 * 4),
                    costEntry(() -> Items.REDSTONE, 64 * 3),
                    costEntry(LabComputerRegistry.TITANIUM_INGOT::get, 64 * 1 + 32),
                    costEntry(LabComputerRegistry.ELECTRONIC_CHIP::get, 16),
                    costEntry(Workshop.ENERGY_CONVERTER::get, 4));
            case 1 -> List.of(costEntry(() -> Items.IRON_INGOT, 64 * 8),
                    costEntry(LabComputerRegistry.TITANIUM_INGOT::get, 64 * 3),
                    costEntry(() -> Items.GLASS, 64 * 4),
                    costEntry(() -> Items.QUARTZ, 64 * 3),
                    costEntry(Workshop.COPPER_WIRING::get, 64 * 3 / 4),
                    costEntry(LabComputerRegistry.ELECTRONIC_CHIP::get, 16));
            case 2 -> List.of(costEntry(() -> Items.IRON_INGOT, 64 * 8),
                    costEntry(LabComputerRegistry.TITANIUM_INGOT::get, 64 * 6),
                    costEntry(() -> Items.COPPER_INGOT, 64 * 4),
                    costEntry(() -> Items.GLASS, 64 * 1 + 32),
                    costEntry(LabComputerRegistry.ELECTRONIC_CHIP::get, 48),
                    costEntry(Workshop.ENERGY_CONVERTER::get, 6));
            case 3 -> List.of(costEntry(() -> Items.IRON_INGOT, 64 * 12),
                    costEntry(LabComputerRegistry.TITANIUM_INGOT::get, 64 * 8),
                    costEntry(() -> Items.COPPER_INGOT, 64 * 6),
                    costEntry(Workshop.COPPER_WIRING::get, 64 * 2),
                    costEntry(LabComputerRegistry.ELECTRONIC_CHIP::get, 64),
                    costEntry(Workshop.ENERGY_CONVERTER::get, 12));
            case 4 -> List.of(costEntry(LabComputerRegistry.TITANIUM_INGOT::get, 64 * 4),
                    costEntry(() -> Items.GLASS, 64 * 3),
                    costEntry(Workshop.COPPER_WIRING::get, 64 * 3 / 2),
                    costEntry(LabComputerRegistry.ELECTRONIC_CHIP::get, 64 * 3 / 2),
                    costEntry(() -> Items.REDSTONE, 64 * 2),
                    costEntry(() -> Items.GOLD_INGOT, 64 * 1));
            case 5 -> List.of(costEntry(() -> Items.IRON_INGOT, 64 * 8),
                    costEntry(LabComputerRegistry.TITANIUM_INGOT::get, 64 * 4),
                    costEntry(() -> Items.GLASS, 64 * 4),
                    costEntry(() -> Items.QUARTZ, 64 * 4),
                    costEntry(Workshop.COPPER_WIRING::get, 64),
                    costEntry(LabComputerRegistry.ELECTRONIC_CHIP::get, 24));
            case 6 -> List.of(costEntry(() -> Items.GLASS, 64 * 6),
                    costEntry(LabComputerRegistry.TITANIUM_INGOT::get, 64 * 4),
                    costEntry(() -> Items.GOLD_INGOT, 64 * 1 + 32),
                    costEntry(() -> Items.AMETHYST_SHARD, 64),
                    costEntry(() -> Items.DIAMOND, 16),
                    costEntry(LabComputerRegistry.ELECTRONIC_CHIP::get, 64));
            default -> List.of();
        };
    }

    /** Items paid out when a stage is repaired. */
    public static List<LabDesktop.Cost> rewards(int stage) {
        // Stages outside 0 to 6 pay out no items.
        return switch (stage) {
            case 0 -> List.of(costEntry(LabComputerRegistry.TITANIUM_INGOT::get, 24),
                    costEntry(LabComputerRegistry.ELECTRONIC_CHIP::get, 8),
                    costEntry(Workshop.ENERGY_CONVERTER::get, 2));
            case 1 -> List.of(costEntry(() -> Items.EMERALD, 24),
                    costEntry(() -> Items.DIAMOND, 3));
            case 2 -> List.of(costEntry(LabComputerRegistry.TITANIUM_INGOT::get, 48),
                    costEntry(() -> Items.DIAMOND, 4));
            case 3 -> List.of(costEntry(LabComputerRegistry.TITANIUM_INGOT::get, 64),
                    costEntry(() -> Items.DIAMOND, 6),
                    costEntry(Workshop.ENERGY_CONVERTER::get, 4));
            case 4 -> List.of(costEntry(() -> Items.DIAMOND, 8),
                    costEntry(() -> Items.EMERALD, 32));
            case 5 -> List.of(costEntry(() -> Items.EMERALD, 24),
                    costEntry(() -> Items.DIAMOND, 3));
            case 6 -> List.of(costEntry(() -> Items.DIAMOND, 12),
                    costEntry(() -> Items.AMETHYST_SHARD, 32));
            default -> List.of();
        };
    }

    /** Experience granted for repairing a stage. */
    public static int rewardXp(int stage) {
        return switch (stage) {
            case 0, 1 -> 600;
            case 2, 5 -> 800;
            case 3 -> 1000;
            case 4 -> 1200;
            case 6 -> 2000;
            // Any stage outside 0 to 6 still grants 300 experience.
            default -> 300;
        };
    }

    /** Lang key describing a stage's extra reward, or null when the stage
     *  has none. */
    public static String specialLang(int stage) {
        return switch (stage) {
            case 1, 5 -> "gui.melmelix.station.repair.special.quarters";
            case 3 -> "gui.melmelix.station.repair.special.blueprint";
            case 6 -> "gui.melmelix.station.repair.special.star_map";
            default -> null;
        };
    }

    /**
     * Extra items for a stage: a T2 ship blueprint for stage 3, and for
     * stage 6 a star map of a random galaxy the player has not charted
     * (any galaxy when all are charted or the player is offline-checked
     * as uncharted).
     */
    public static List<net.minecraft.world.item.ItemStack> specialRewards(
            int stage, net.minecraft.server.MinecraftServer server, java.util.UUID player) {
        // Stages other than 3 and 6 return an empty, mutable list.
        List<net.minecraft.world.item.ItemStack> out = new ArrayList<>();
        if (stage == 3) {
            com.melmelix.space.factory.ShipBlueprint bp =
                    com.melmelix.space.factory.ShipBlueprint.of(
                            com.melmelix.space.ship.ShipTier.T2);
            // The blueprint lookup may yield null; in that case stage 3 adds no item.
            if (bp != null) {
                out.add(com.melmelix.space.factory.ShipBlueprintItem.of(bp));
            }
        } else if (stage == 6) {
            var maps = com.melmelix.space.galaxy
                    .GalaxyRegistry.STAR_MAPS;
            net.minecraft.server.level.ServerPlayer p =
                    server.getPlayerList().getPlayer(player);
            List<com.melmelix.space.galaxy.Galaxy> pick = new ArrayList<>();
            // A player who is not online counts every galaxy as uncharted, so the pick is drawn
            // from all star maps.
            for (var g : maps.keySet()) {
                if (p == null
                        || !com.melmelix.space.galaxy.GalaxyCharts
                                .charted(p, g)) pick.add(g);
            }
            // Once every galaxy is charted, the pick falls back to the full set rather than giving
            // nothing.
            if (pick.isEmpty()) pick.addAll(maps.keySet());
            // The pick can only be empty here when there are no star maps at all; then no item is
            // added.
            if (!pick.isEmpty()) {
                var g = pick.get(server.overworld().getRandom()
                        .nextInt(pick.size()));
                out.add(new net.minecraft.world.item.ItemStack(maps.get(g).get()));
            }
        }
        return out;
    }

    /** The upgrades available for a set of repaired stages. */
    public static java.util.Set<Upgrade> upgrades(long repairedSet) {
        // The station computer is always available, even when no stage is repaired.
        java.util.EnumSet<Upgrade> u =
                java.util.EnumSet.of(Upgrade.STATION_COMPUTER);
        int r = (int) repairedSet;
        // Only stages 0 to 6 are counted. For example, stages 0, 2 and 3 give a count of 3, which
        // unlocks TIER2 and TIER3.
        int done = Long.bitCount(repairedSet & 0x7fL);
        if (done >= 2) u.add(Upgrade.TIER2);
        if (done >= 3) u.add(Upgrade.TIER3);
        if (done >= 5) u.add(Upgrade.TIER4);
        if (done >= 7) u.add(Upgrade.TIER5);
        // workshop and shipyard need stages 2 and 3 both repaired
        if (MegaStation.has(r, 2)) u.add(Upgrade.HANGAR);
        if (MegaStation.has(r, 3) && MegaStation.has(r, 2)) {
            u.add(Upgrade.WORKSHOP);
            u.add(Upgrade.SHIPYARD);
        }
        return u;
    }

    public static List<MegaStation.Quarters> quarters() {
        return MegaStation.QUARTERS;
    }

    public static boolean quartersOpen(long repaired, MegaStation.Quarters q) {
        return MegaStation.quartersOpen((int) repaired, q);
    }

    /** Display name of quarters: its stage's name and a number from 1 to 20. */
    public static Component quartersName(MegaStation.Quarters q) {
        // The number shown wraps every 20 indices; for example, index 23 is shown as 4.
        return Component.translatable("gui.melmelix.station.quarters.name",
                Component.translatable(stageLang(q.stage())), q.index() % 20 + 1);
    }

    public static int plotHalf() {
        return 170;
    }

    public static double reach() {
        return 272.0;
    }

    /** Orbit position relative to a body: above the atmosphere by at least
     *  220, otherwise halfway to the station limit while leaving room for
     *  the plot and a margin. */
    public static Vec3 orbitOffset(SpaceSystem.Body b) {
        double atmo = SpaceSystem.atmosphere(b);
        double room = Station.limit(b) - atmo;
        // The orbit is at least 220 above the atmosphere; beyond that it is the smaller of half
        // the room and the room less the plot half-width of 170 and a margin of 20. For example,
        // an atmosphere of 100 and a limit of 1000 give a room of 900, min(450, 710) = 450, and a
        // radius of 550.
        double r = atmo + Math.max(220.0, Math.min(room * 0.5, room - 170.0 - 20.0));
        return Station.slotDirection(b, 1).scale(r);
    }

    private static BlockPos toBlockPos(int[] a) {
        return new BlockPos(a[0], a[1], a[2]);
    }

    /** Box from an inclusive {minX, minY, minZ, maxX, maxY, maxZ} array. */
    private static AABB box(int[] a) {
        // The maxima are inclusive, so one is added to each to make the box's upper edge
        // exclusive; {0,0,0,2,2,2} gives a box three cells wide.
        return new AABB(a[0], a[1], a[2], a[3] + 1, a[4] + 1, a[5] + 1);
    }

    public int repaired() {
        return repaired;
    }

    /** Receives cells from a {@link Diff}; a negative state means the
     *  cell's former state is to be cleared. */
    public interface CellSink {
        void cell(int x, int y, int z, int state);
    }

    /**
     * Resumable scan over the union of two plans' bounds, grown by one
     * cell, emitting the cells that changed. It runs two passes: cells of
     * build order below 2 and removals in the first, cells of order 2 and
     * up in the second. In heal mode every non-air cell of the new plan is
     * emitted.
     */
    public static final class Diff {
        /**
         * In heal mode no old plan is kept, so every old state reads as 0 and no removals are ever
         * emitted.
         */
        private final StationPlan.Grid old;    // null = heal (old is air)
        private final StationPlan.Grid neu;
        private final boolean heal;
        private final int x0, x1, y0, y1, z0, z1;
        private int pass, x, y, z;
        private long scanned;
        private final long total;
        private boolean done;

        Diff(StationPlan.Grid old, StationPlan.Grid neu) {
            this(old, neu, false);
        }

        Diff(StationPlan.Grid old, StationPlan.Grid neu, boolean heal) {
            this.old = heal ? null : old;
            this.neu = neu;
            this.heal = heal;
            int[] a = {neu.minX, neu.minY, neu.minZ, neu.maxX, neu.maxY, neu.maxZ};
            // An old grid whose minX is above its maxX is empty and does not widen the bounds.
            if (old != null && old.minX <= old.maxX) {
                a = new int[]{Math.min(a[0], old.minX), Math.min(a[1], old.minY),
                        Math.min(a[2], old.minZ), Math.max(a[3], old.maxX),
                        Math.max(a[4], old.maxY), Math.max(a[5], old.maxZ)};
            }
            // The bounds are grown by one cell on every side, so cells just outside both plans are
            // scanned as well.
            x0 = a[0] - 1; y0 = a[1] - 1; z0 = a[2] - 1;
            x1 = a[3] + 1; y1 = a[4] + 1; z1 = a[5] + 1;
            // When the new plan is empty and there is no old plan, minX lies above maxX, and the
            // scan is finished from the start.
            done = x1 < x0;
            x = x0; y = y0; z = z0;
            // The total counts both passes. Bounds of 0 to 9 on each axis grow to -1 to 10, which
            // is 12 cells per axis, so 2 * 1728 = 3456.
            total = done ? 1 : 2L * (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        }

        public boolean done() { return done; }

        /** Scan progress from 0 to 1. */
        public float progress() {
            // The fraction is capped at 1.
            return done ? 1f : Math.min(1f, (float) scanned / total);
        }

        /**
         * Continues the scan, emitting at most {@code max} cells and
         * scanning at most {@code max * 64} cells. Resumable across calls.
         */
        public void step(int max, CellSink sink) {
            int emitted = 0;
            // The budget makes a call return even when few cells change, so a large scan with
            // nothing to emit cannot stall one call.
            long budget = (long) max * 64;   // caps cells scanned per call
            while (!done && emitted < max) {
                // A call stops at whichever comes first: max cells emitted or the budget of
                // scanned cells spent.
                if (budget-- <= 0) break;
                int v = neu.get(x, y, z);
                int o = old == null ? 0 : old.get(x, y, z);
                if (heal) {
                    if (v != 0 && StationPlan.mat(v) != SMat.AIR
                            && ((StationBuilder.order(v) >= 2) == (pass == 1))) {
                        sink.cell(x, y, z, v);
                        emitted++;
                    }
                } else if (v != 0 && v != o) {
                    if ((StationBuilder.order(v) >= 2) == (pass == 1)) {
                        sink.cell(x, y, z, v);
                        emitted++;
                    }
                } else if (v == 0 && o != 0 && pass == 0) {
                    // The old state o is never 0 here, so the negated value is always negative.
                    sink.cell(x, y, z, -o);   // piece emptied: strip it
                    emitted++;
                }
                scanned++;
                // Z varies fastest, then y, then x. Wrapping x starts the next pass, and the scan
                // ends after pass 1.
                if (++z > z1) {
                    z = z0;
                    if (++y > y1) {
                        y = y0;
                        if (++x > x1) {
                            x = x0;
                            if (++pass > 1) done = true;
                        }
                    }
                }
            }
        }
    }

    /** Diff that places the whole plan for the given stages, regardless of
     *  what stood before. */
    public static Diff heal(long repairedSet) {
        // The stage set is cut to int, and the plan is built from it.
        return new Diff(null, MegaStation.plan((int) repairedSet), true);
    }

    /** Diff between two stage sets, with the old plan generated at
     *  revision 4. */
    public static Diff diff(long from, long to) {
        // Without a revision, the old plan is generated at revision 4.
        return diff(from, 4, to);
    }

    /**
     * Diff between two stage sets. {@code from} < 0 builds from nothing;
     * otherwise the old plan is generated at revision {@code fromRev}.
     */
    public static Diff diff(long from, int fromRev, long to) {
        StationPlan.Grid neu = MegaStation.plan((int) to);
        // A negative from value means there is no old plan, so the diff places the whole new plan.
        StationPlan.Grid old = from < 0 ? null
                : MegaStation.plan((int) from, fromRev);
        return new Diff(old, neu);
    }

    public BlockPos spawn() { return toBlockPos(MegaStation.SPAWN); }

    public BlockPos airlock() { return toBlockPos(MegaStation.AIRLOCK); }

    public BlockPos airlockOutside() { return toBlockPos(MegaStation.AIRLOCK_OUTSIDE); }

    public Direction airlockFacing() { return Direction.WEST; }

    public BlockPos hangarBay() { return toBlockPos(MegaStation.HANGAR_BAY); }

    /** Every hangar bay pad. */
    public java.util.List<BlockPos> hangarBays() {
        return MegaStation.HANGAR_BAYS.stream()
                .map(MegaLayout::toBlockPos).toList();
    }

    public int hangarBayHalf() { return 8; }

    public BlockPos hangarExit() { return toBlockPos(MegaStation.HANGAR_EXIT); }

    public Direction hangarFacing() { return Direction.SOUTH; }

    public net.minecraft.world.phys.AABB hangarMouth() {
        return box(MegaStation.HANGAR_MOUTH);
    }

    public net.minecraft.world.phys.AABB hangarInterior() {
        return box(MegaStation.HANGAR_IN);
    }

    public BlockPos factoryPad() { return toBlockPos(MegaStation.FACTORY_PAD); }

    public int factoryPadHalf() { return 10; }

    public BlockPos factoryComputer() { return toBlockPos(MegaStation.FACTORY_COMPUTER); }

    public net.minecraft.world.phys.AABB workshopInterior() {
        return box(MegaStation.WORKSHOP_IN);
    }

    public net.minecraft.world.phys.AABB freightLift() {
        return box(MegaStation.FREIGHT_LIFT);
    }

    /** Top of the freight lift, centred in its box. */
    public BlockPos freightLiftTop() {
        int[] f = MegaStation.FREIGHT_LIFT;
        // The centre uses integer division; a box from 3 to 6 is centred on 4.
        return new BlockPos((f[0] + f[3]) / 2, f[4], (f[2] + f[5]) / 2);
    }

    /** Bottom of the freight lift, centred in its box. */
    public BlockPos freightLiftBottom() {
        int[] f = MegaStation.FREIGHT_LIFT;
        return new BlockPos((f[0] + f[3]) / 2, f[1], (f[2] + f[5]) / 2);
    }

    /** Conveyor path cells, in plan order. */
    public java.util.List<BlockPos> conveyorPath() {
        return MegaStation.CONVEYOR.stream().map(MegaLayout::toBlockPos).toList();
    }

    public net.minecraft.world.phys.AABB shipyardInterior() {
        return box(MegaStation.SHIPYARD_IN);
    }

    public net.minecraft.world.phys.AABB shipyardMouth() {
        return box(MegaStation.SHIPYARD_MOUTH);
    }

    public BlockPos shipyardExit() { return toBlockPos(MegaStation.SHIPYARD_EXIT); }

    public java.util.List<BlockPos> cradles() {
        return MegaStation.CRADLES.stream().map(MegaLayout::toBlockPos).toList();
    }

    /** Half extents of a cradle. */
    public int[] cradleHalf() { return new int[]{16, 23}; }

    public BlockPos stationComputer() { return toBlockPos(MegaStation.COMPUTER); }

    /** Refuel point: in the hangar once stage 2 is repaired, else at the core. */
    public BlockPos refuelPoint() {
        // The refuel point moves to the hangar once stage 2 is repaired.
        return toBlockPos(MegaStation.has(repaired, 2)
                ? MegaStation.REFUEL_HANGAR : MegaStation.REFUEL_CORE);
    }

    /** Lift shaft through the station's full height, centred on the origin. */
    public net.minecraft.world.phys.AABB shaft() {
        int[] b = boundsArray();
        // A half-width of 3 covers -3 to 3, seven cells, so the box runs from -3 to 4 with an
        // exclusive upper edge.
        int s = 3;                           // hole half-width
        return new net.minecraft.world.phys.AABB(-s, b[1], -s, s + 1, b[4] + 1, s + 1);
    }

    /** Lift stops for the current stages. */
    public java.util.List<BlockPos> liftStops() {
        return MegaStation.liftStops(repaired).stream()
                .map(MegaLayout::toBlockPos).toList();
    }

    /** Bounds of the current plan. */
    public net.minecraft.world.phys.AABB bounds() {
        int[] b = boundsArray();
        return new net.minecraft.world.phys.AABB(b[0], b[1], b[2], b[3] + 1, b[4] + 1, b[5] + 1);
    }

    public int[] boundsArray() {
        return MegaStation.bounds(repaired);
    }

    /** Whether the plan for the current stages is solid at a position. */
    public boolean solid(int x, int y, int z) {
        // The plan is requested for the current stages on every call.
        return MegaStation.plan(repaired).mat(x, y, z).solid();
    }

    public List<StationPlan.Portal> portals() {
        return MegaStation.portals(repaired);
    }

    public static java.util.List<MegaStation.Airlock> airlocks() {
        // Airlocks always come from revision 4, whatever the repaired stages are.
        return MegaStation.airlocks(4);
    }
}
