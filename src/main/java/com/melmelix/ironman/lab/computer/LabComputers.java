package com.melmelix.ironman.lab.computer;

import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.lab.generator.ArcGenerators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Formation, power, layout, and the chair seat for the lab computer multiblock. */
public final class LabComputers {
    private LabComputers() {}

    /** How far, in blocks, a player may be from the desk to use it. */
    public static final double REACH = 8.0;

    /**
     * Every FORMED computer per dimension — maintained incrementally by {@link #track} so {@link
     * #poweredNear} never full-scans the world's block entities.
     */
    private static final java.util.Map<ResourceKey<Level>, Set<BlockPos>> FORMED_AT = new HashMap<>();

    /** Monitors a computer needs to form. */
    public static final int MONITORS = 4;

    /** Chair position in tower-local units. */
    public static final float CHAIR_X = 0.5f;
    public static final float CHAIR_Z = -0.5f;
    public static final float SEAT_Y = 0.62f;

    /** Scale the desk is drawn at. */
    public static final float DESK_SCALE = 1.3f;

    /** Desk-space z the desk is scaled about. */
    public static final float DESK_FOCUS_Z = -0.55f;

    /** The printer box on the desk, in desk-space units. */
    public static final float PRINTER_X = 0.5f;
    public static final float PRINTER_HALF_W = 0.15f;
    public static final float PRINTER_Y0 = 0.76f;
    public static final float PRINTER_Y1 = 0.86f;
    public static final float PRINTER_Z0 = 0.16f;
    public static final float PRINTER_Z1 = 0.4f;

    /**
     * True iff the tower is formed and either powered by an arc generator or is itself a mirage block.
     */
    public static boolean powered(ServerLevel level, BlockPos computer) {
        BlockState s = level.getBlockState(computer);
        return s.getBlock() instanceof LabComputerBlock && s.getValue(LabComputerBlock.FORMED)
                // A mirage desk counts as powered on its own.
                && (ArcGenerators.powers(level, computer)
                        || com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(level, computer));
    }

    /** Nearest FORMED computer WITH power within {@code radius} of {@code pos}, or {@code null}. */
    public static BlockPos poweredNear(ServerLevel level, BlockPos pos, double radius) {
        BlockPos best = null;
        // Starting at radius squared limits the search to the radius, and since each hit lowers
        // the bound, the loop ends on the nearest powered computer; a tie keeps whichever the set
        // yields first.
        double bestD = radius * radius;
        // Only computers indexed by track are searched, so a formed computer never tracked for
        // this dimension is never found.
        for (BlockPos c : FORMED_AT.getOrDefault(level.dimension(), java.util.Set.of())) {
            double d = c.distSqr(pos);
            // Mirage decoys are never reported.
            if (d <= bestD && powered(level, c)
                    && !com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(level, c)) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    /** Index maintenance: a computer forms, or stops ({@code formed=false}). */
    static void track(ServerLevel level, BlockPos pos, boolean formed) {
        if (formed) {
            // Stored as immutable because a mutable position could change after it is added and
            // break the set's hashing.
            FORMED_AT.computeIfAbsent(level.dimension(), k -> new HashSet<>()).add(pos.immutable());
        } else {
            java.util.Set<BlockPos> set = FORMED_AT.get(level.dimension());
            // Removing a position that was never tracked does nothing, so calling this twice on
            // unform is harmless.
            if (set != null) set.remove(pos);
        }
    }

    // ---- Multiblock geometry --------------------------------------------------------------------

    /** The 8 cells surrounding {@code pos} (its 3x3 ring, center excluded). */
    public static List<BlockPos> ring(BlockPos pos) {
        List<BlockPos> out = new ArrayList<>(8);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Skipping the center gives exactly 8 cells, matching the list's initial capacity.
                if (dx == 0 && dz == 0) continue;
                out.add(pos.offset(dx, 0, dz));
            }
        }
        return out;
    }

    /** Cells that could hold the tower owning {@code monitor}: its ring + the ring one block below. */
    public static List<BlockPos> towerSpots(BlockPos monitor) {
        List<BlockPos> out = new ArrayList<>(ring(monitor));
        // The ring one block below is included because monitors may sit one block above the tower
        // (see monitorSpots).
        out.addAll(ring(monitor.below()));
        return out;
    }

    /**
     * Monitor candidate cells around a tower FACING {@code f}, in search order: the sides, the back
     * corners, the back, the front corners and the front at the tower's level, then the same cells
     * one block up.
     */
    public static List<BlockPos> monitorSpots(BlockPos tower, Direction f) {
        // Left and right follow from the facing, so the same physical cells are searched in an
        // order that turns with the tower.
        Direction left = f.getClockWise();
        Direction right = f.getCounterClockWise();
        Direction back = f.getOpposite();
        BlockPos[] order = {
                tower.relative(left), tower.relative(right), tower.relative(back).relative(left),
                tower.relative(back).relative(right),
                tower.relative(back),
                tower.relative(f).relative(left), tower.relative(f).relative(right),
                tower.relative(f)};
        List<BlockPos> spots = new ArrayList<>(16);
        for (BlockPos p : order) spots.add(p);
        // Upper-row spots come after all tower-level spots, so monitors at the tower's height are
        // always claimed first.
        for (BlockPos p : order) spots.add(p.above());
        return spots;
    }

    /**
     * Attempt to form a computer at {@code tower} from the first {@link #MONITORS} not-yet-formed
     * monitors among its spots. When a player forms it ({@code by != null}) the desk faces that
     * player; otherwise the chair goes on the side away from the monitors.
     */
    public static boolean tryForm(ServerLevel level, BlockPos tower, ServerPlayer by) {
        BlockState ts = level.getBlockState(tower);
        // Already-formed towers are rejected, so calling this twice never claims a second set of
        // monitors.
        if (!(ts.getBlock() instanceof LabComputerBlock) || ts.getValue(LabComputerBlock.FORMED)) return false;
        if (!(level.getBlockEntity(tower) instanceof LabComputerBlockEntity be)) return false;
        // A mirage block never forms.
        if (com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(level, tower)) return false;
        Direction f = ts.getValue(LabComputerBlock.FACING);

        // Collect the first 4 unformed monitors in search order.
        List<BlockPos> found = new ArrayList<>(4);
        for (BlockPos p : monitorSpots(tower, f)) {
            BlockState s = level.getBlockState(p);
            // Monitors already formed for another tower are skipped, so one monitor never belongs
            // to two towers.
            if (!(s.getBlock() instanceof LabMonitorBlock) || s.getValue(LabMonitorBlock.FORMED)) continue;
            found.add(p.immutable());
            if (found.size() == 4) break;
        }
        // With fewer than 4 free monitors nothing is changed, so a failed attempt leaves the world
        // as it was.
        if (found.size() < 4) return false;

        // The player's direction is reversed so the desk faces back toward the player who formed
        // it.
        Layout lay = by != null ? facingLayout(level, tower, by.getDirection().getOpposite())
                : layout(level, tower, found, f);
        // Remembered so a later relayout keeps facing the same way.
        be.setFaced(by != null);
        for (BlockPos p : found) {
            // Monitors are turned to the layout's facing so they look the same way as the tower.
            level.setBlock(p, level.getBlockState(p).setValue(LabMonitorBlock.FORMED, true)
                    .setValue(LabMonitorBlock.FACING, lay.facing()), 3);
        }
        level.setBlock(tower, ts.setValue(LabComputerBlock.FORMED, true)
                .setValue(LabComputerBlock.FACING, lay.facing()), 3);
        // The monitor list is stored so unform and towerOf can find these exact cells later.
        be.setMonitors(found);
        be.setChairDistance(lay.distance());
        track(level, tower, true);
        level.playSound(null, tower, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.7f, 1.5f);
        level.playSound(null, tower, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.3f, 1.8f);
        if (by != null) {
            // Progress is marked only when a player formed the computer; automatic forming grants
            // nothing.
            LabProgress.mark(by, 8);
            by.displayClientMessage(Component.translatable("message.melmelix.lab_computer.formed")
                    .withStyle(net.minecraft.ChatFormatting.AQUA), true);
        }
        return true;
    }

    /**
     * Strip the monitors back to unformed casings and shut the tower down. Skipped during a mirage
     * swap and for mirage blocks.
     */
    public static void unform(ServerLevel level, LabComputerBlockEntity be) {
        // An empty monitor list means the computer is already unformed, so repeat calls are
        // ignored.
        if (be.monitors().isEmpty() || com.melmelix.ability.stone.reality.mirage.Mirage.swapping()) return;
        if (com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(level, be.getBlockPos())) return;
        for (BlockPos m : be.monitors()) {
            BlockState s = level.getBlockState(m);
            // Only monitors still formed are reset; a monitor broken or replaced since forming is
            // left alone.
            if (s.getBlock() instanceof LabMonitorBlock && s.getValue(LabMonitorBlock.FORMED)) {
                level.setBlock(m, s.setValue(LabMonitorBlock.FORMED, false), 3);
            }
        }
        // The tower itself goes dark too, not just the screens.
        BlockPos tower = be.getBlockPos();
        BlockState ts = level.getBlockState(tower);
        if (ts.getBlock() instanceof LabComputerBlock) {
            // POWERED is cleared with FORMED so a dismantled tower never shows as powered.
            level.setBlock(tower, ts.setValue(LabComputerBlock.FORMED, false)
                    .setValue(LabComputerBlock.POWERED, false), 3);
        }
        be.setMonitors(List.of());
        track(level, tower, false);
        level.playSound(null, tower, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.5f, 1.4f);
    }

    /** The tower whose monitors include {@code monitor}, or {@code null}. */
    public static BlockPos towerOf(ServerLevel level, BlockPos monitor) {
        for (BlockPos n : towerSpots(monitor)) {
            // A monitor can be next to several towers; only the one whose stored list holds it is
            // returned.
            if (level.getBlockEntity(n) instanceof LabComputerBlockEntity be && be.monitors().contains(monitor)) {
                return n;
            }
        }
        return null;
    }

    // ---- Use / seat ----------------------------------------------------------------------------

    /**
     * Use the tower: form it if it isn't yet; otherwise, if powered, seat the player at the desk
     * (one sitter per station) and open the desk UI.
     */
    public static void use(ServerLevel level, BlockPos tower, ServerPlayer player) {
        BlockState s = level.getBlockState(tower);
        if (!(s.getBlock() instanceof LabComputerBlock)) return;
        if (!s.getValue(LabComputerBlock.FORMED)) {
            // Failing to form is reported as missing monitors, the only failure a player can fix
            // here.
            if (!tryForm(level, tower, player)) {
                say(player, "message.melmelix.lab_computer.needs_monitors");
            }
            return;
        }
        if (!powered(level, tower)) {
            say(player, "message.melmelix.lab_computer.no_power");
            level.playSound(null, tower, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.5f, 0.6f);
            return;
        }
        // One sitter per station.
        LabSeatEntity seat = seatOf(level, tower);
        // A seat whose only rider is this player falls through, so the same sitter can reopen the
        // desk.
        if (seat != null && !seat.getPassengers().isEmpty() && !seat.hasPassenger(player)) {
            say(player, "message.melmelix.lab_computer.in_use");
            return;
        }
        if (seat == null || !seat.hasPassenger(player)) {
            // Re-layout if something landed on the chair tile; re-read the state only after a relayout.
            if (!chairSpotClear(level, tower, s) && relayout(level, tower)) s = level.getBlockState(tower);
            if (seat != null && !seat.isAlive()) seat = null;
            if (!chairSpotClear(level, tower, s)) {
                say(player, "message.melmelix.lab_computer.chair_blocked");
                return; // something's on the chair tile; don't seat under the block
            }
            if (seat == null) {
                seat = LabSeatEntity.create(level, tower, s);
                level.addFreshEntity(seat);
            }
            // Leave any current vehicle first so the new seat takes.
            if (player.isPassenger()) player.stopRiding();
            // When riding is refused the UI is not opened, so a standing player never sees the
            // desk.
            if (!player.startRiding(seat, true)) return;
            level.playSound(null, tower, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.5f, 0.8f);
        }
        // This plays and the state is sent even for a player already seated, so reusing the desk
        // just reopens it.
        level.playSound(null, tower, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.4f, 1.8f);
        LabDesktop.sendState(player, tower, true);
    }

    // ---- Layout ---------------------------------------------------------------------------------

    /** Which way the desk faces and how many blocks out the chair sits. */
    public record Layout(Direction facing, int distance) {}

    /**
     * Picks the facing pointing most away from the monitors (ties keep the order preferred, clockwise,
     * opposite, counter-clockwise) whose chair cell, 1 or 2 blocks out, is free.
     */
    static Layout layout(ServerLevel level, BlockPos tower, List<BlockPos> monitors, Direction preferred) {
        int sx = 0;
        int sz = 0;
        for (BlockPos m : monitors) {
            sx += m.getX() - tower.getX();
            sz += m.getZ() - tower.getZ();
        }
        // The monitors' summed offset is reversed, so the directions sort by how far they point
        // away from the monitors.
        int ax = -sx;
        int az = -sz;
        List<Direction> dirs = new ArrayList<>(List.of(preferred, preferred.getClockWise(), preferred.getOpposite(),
                preferred.getCounterClockWise()));
        // This compares b with a, so the highest dot product comes first; a stable sort keeps
        // preferred order on ties.
        dirs.sort((a, b) -> Integer.compare(b.getStepX() * ax + b.getStepZ() * az,
                a.getStepX() * ax + a.getStepZ() * az));
        for (Direction d : dirs) {
            // Distance 1 is tried before 2 for each direction, so a farther free cell in a better
            // direction beats a closer one in a worse direction.
            for (int dist = 1; dist <= 2; dist++) {
                if (free(level, tower.relative(d, dist))) {
                    return new Layout(d, dist);
                }
            }
        }
        // When no cell is free the desk still faces the best direction; use later finds the chair
        // blocked.
        return new Layout(dirs.get(0), 1);
    }

    /** Keeps {@code facing}, placing the chair at the nearest free cell 1 or 2 blocks out. */
    static Layout facingLayout(ServerLevel level, BlockPos tower, Direction facing) {
        for (int dist = 1; dist <= 2; dist++) {
            if (free(level, tower.relative(facing, dist))) {
                return new Layout(facing, dist);
            }
        }
        // Falls back to distance 1 even when blocked, so the facing set by the player is never
        // changed.
        return new Layout(facing, 1);
    }

    /** A chair cell: no monitor or computer there, and no collision in it or the cell above. */
    static boolean free(ServerLevel level, BlockPos cell) {
        BlockState s = level.getBlockState(cell);
        // Monitor and computer blocks are refused even if they had no collision, so the chair
        // never sits on multiblock parts.
        if (s.getBlock() instanceof LabMonitorBlock || s.getBlock() instanceof LabComputerBlock) return false;
        return s.getCollisionShape(level, cell).isEmpty()
                && level.getBlockState(cell.above()).getCollisionShape(level, cell.above()).isEmpty();
    }

    /**
     * Re-picks the layout of a formed, unoccupied desk and turns the tower and its monitors to match.
     * Returns whether anything changed.
     */
    public static boolean relayout(ServerLevel level, BlockPos tower) {
        BlockState s = level.getBlockState(tower);
        if (s.getBlock() instanceof LabComputerBlock && s.getValue(LabComputerBlock.FORMED)
                && level.getBlockEntity(tower) instanceof LabComputerBlockEntity be && !be.monitors().isEmpty()) {
            LabSeatEntity seat = seatOf(level, tower);
            // An occupied desk is never turned, so a seated player is not moved out from under.
            if (seat != null && !seat.getPassengers().isEmpty()) return false;
            Direction now = s.getValue(LabComputerBlock.FACING);
            Layout lay = be.faced() ? facingLayout(level, tower, now) : layout(level, tower, be.monitors(), now);
            // An unchanged layout returns false, which lets use skip re-reading the tower state.
            if (lay.facing() == now && lay.distance() == be.chairDistance()) return false;
            // The old seat is discarded because it stands at the old chair spot; use spawns a new
            // one.
            if (seat != null) seat.discard();
            for (BlockPos m : be.monitors()) {
                BlockState ms = level.getBlockState(m);
                if (ms.getBlock() instanceof LabMonitorBlock) {
                    level.setBlock(m, ms.setValue(LabMonitorBlock.FACING, lay.facing()), 3);
                }
            }
            level.setBlock(tower, s.setValue(LabComputerBlock.FACING, lay.facing()), 3);
            be.setChairDistance(lay.distance());
            return true;
        }
        return false;
    }

    // ---- Chair --------------------------------------------------------------------------------

    /** How many blocks in front of the tower the chair sits (1 if unknown). */
    public static int chairDistance(BlockGetter level, BlockPos tower) {
        return level.getBlockEntity(tower) instanceof LabComputerBlockEntity be ? be.chairDistance() : 1;
    }

    /** The tile the chair uses. */
    public static BlockPos chairSpot(BlockGetter level, BlockPos tower, BlockState state) {
        Direction f = state.hasProperty(LabComputerBlock.FACING)
                ? state.getValue(LabComputerBlock.FACING) : Direction.NORTH;
        return tower.relative(f, chairDistance(level, tower));
    }

    /** Is the chair's tile (and the cell above it) free of collision? */
    public static boolean chairSpotClear(ServerLevel level, BlockPos tower, BlockState state) {
        BlockPos spot = chairSpot(level, tower, state);
        return level.getBlockState(spot).getCollisionShape(level, spot).isEmpty()
                && level.getBlockState(spot.above()).getCollisionShape(level, spot.above()).isEmpty();
    }

    /** World position of the seat entity. */
    static Vec3 seatPosition(BlockGetter level, BlockPos tower, BlockState state) {
        // The seat sits 0.3 lower than SEAT_Y.
        return local(tower, state, CHAIR_X, SEAT_Y - 0.3, chairZ(chairDistance(level, tower)));
    }

    /** Tower-local z of the chair for a chair distance. */
    public static float chairZ(int distance) {
        // Each extra block of distance moves the chair one unit further in local z; distance 2
        // gives -1.5.
        return CHAIR_Z - (distance - 1);
    }

    /** The seat for this tower, if one is spawned and still alive. */
    public static LabSeatEntity seatOf(ServerLevel level, BlockPos tower) {
        BlockState s = level.getBlockState(tower);
        if (!(s.getBlock() instanceof LabComputerBlock)) return null;
        // The box reaches half a block beyond the chair tile so a seat slightly off-center is
        // still found.
        AABB box = new AABB(chairSpot(level, tower, s)).inflate(0.5);
        for (LabSeatEntity seat : level.getEntitiesOfClass(LabSeatEntity.class, box,
                e -> tower.equals(e.tower()))) {
            if (seat.isAlive()) return seat;
        }
        return null;
    }

    /** Stop riding a lab seat if the player is on one; any other vehicle is left alone. */
    static void standUp(ServerPlayer player) {
        if (player.getVehicle() instanceof LabSeatEntity) player.stopRiding();
    }

    static void say(ServerPlayer player, String key) {
        player.displayClientMessage(
                Component.translatable(key).withStyle(net.minecraft.ChatFormatting.GRAY), true);
    }

    // ---- Desk geometry --------------------------------------------------------------------------

    /** Horizontal unit vector of the tower's facing (north if it has none). */
    public static Vec3 forward(BlockState tower) {
        Direction f = tower.hasProperty(LabComputerBlock.FACING)
                ? tower.getValue(LabComputerBlock.FACING) : Direction.NORTH;
        return new Vec3(f.getStepX(), 0.0, f.getStepZ());
    }

    /** Maps a tower-local point to world coordinates, rotated by the tower's facing. */
    public static Vec3 local(BlockPos tower, BlockState state, double px, double py, double pz) {
        Direction f = state.hasProperty(LabComputerBlock.FACING)
                ? state.getValue(LabComputerBlock.FACING) : Direction.NORTH;
        // Facing north gives yRot 180, so the angle is -360 degrees and local axes match world
        // axes.
        double a = Math.toRadians(-(f.toYRot() + 180));
        // The rotation is about the block center (0.5, 0.5), so local (0.5, y, 0.5) is always the
        // tower's center.
        double dx = px - 0.5, dz = pz - 0.5;
        double rx = dx * Math.cos(a) + dz * Math.sin(a);
        double rz = -dx * Math.sin(a) + dz * Math.cos(a);
        return new Vec3(tower.getX() + 0.5 + rx, tower.getY() + py, tower.getZ() + 0.5 + rz);
    }

    /** World point of the printer's in-feed on the desk. */
    public static Vec3 printerSlot(BlockPos tower, BlockState state) {
        return deskPoint(tower, state, PRINTER_X, PRINTER_Y0 + 0.06, PRINTER_Z0 - 0.05);
    }

    /** A point on the desk, given in desk-space units and scaled by {@link #DESK_SCALE}, in world coordinates. */
    public static Vec3 deskPoint(BlockPos tower, BlockState state, double px, double py, double pz) {
        // Scaling is about x = 0.5 and z = DESK_FOCUS_Z, so that point stays fixed; pz = -0.55
        // maps to local z -0.5.
        return local(tower, state,
                0.5 + DESK_SCALE * (px - 0.5),
                DESK_SCALE * py,
                -0.5 + DESK_SCALE * (pz - DESK_FOCUS_Z));
    }

    /** Print progress from 0 to 1 over 60 ticks, or -1 when the printer is idle. */
    public static float printProgress(LabComputerBlockEntity be, float time) {
        // Clamping holds the value at 1 once 60 ticks have passed, until printing clears; a time
        // before printStart gives 0.
        return be.printing() ? Mth.clamp((time - be.printStart()) / 60.0f, 0.0f, 1.0f) : -1.0f;
    }
}
