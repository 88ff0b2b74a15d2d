package com.melmelix.ironman.lab.supe;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ironman.lab.generator.ArcGenerators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Registry of every SUPE machine, and the shape matcher they share.
 *
 * <p>Recognition starts from one block: every part of a machine that block matches is tried
 * as an anchor, at each of the four horizontal turns, until a frame has every part present.
 */
public final class SupeMachines {

    /** Range for reaching a formed machine. */
    public static final double COMPUTER_RANGE = 48.0;

    private SupeMachines() { }

    private static final List<SupeMachine> MACHINES = new CopyOnWriteArrayList<>();

    /** Adds a machine; the registry stays sorted by order, then id. */
    public static synchronized <T extends SupeMachine> T register(T machine) {
        // Rejects duplicate ids, since get, saved data and translation keys all look machines up
        // by id.
        if (get(machine.id()) != null) {
            throw new IllegalStateException("Supe machine registered twice: " + machine.id());
        }
        MACHINES.add(machine);
        // Keeps registration order out of it: tryForm and find try machines in order, then id, so
        // a lower order wins when one block fits several machines.
        MACHINES.sort(Comparator.comparingInt(SupeMachine::order)
                .thenComparing(SupeMachine::id));
        return machine;
    }

    /**
     * Returns a snapshot that callers cannot change.
     */
    public static List<SupeMachine> all() {
        return List.copyOf(MACHINES);
    }

    public static SupeMachine get(String id) {
        for (SupeMachine m : MACHINES) {
            if (m.id().equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** Whether an arc generator powers this position. */
    public static boolean powered(ServerLevel level, BlockPos pos) {
        return ArcGenerators.powers(level, pos);
    }

    /** Whole, and powered if the machine needs power. */
    public static boolean ready(ServerLevel level, SupeFormed formed) {
        return formed != null && formed.machine().isFormed(level, formed)
                && (!formed.machine().needsPower() || powered(level, formed.origin()));
    }

    // ------------------------------------------------------------- matching

    /** The first complete frame, across every machine, containing the block at {@code seat}. */
    public static SupeFormed find(BlockGetter level, BlockPos seat) {
        for (SupeMachine m : MACHINES) {
            SupeFormed f = m.find(level, seat);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The nearest recorded frame of {@code machine} within {@code radius} of {@code pos} that is
     * loaded, not a Mirage block and still complete. Records found incomplete are dropped. */
    public static SupeFormed nearest(ServerLevel level, SupeMachine machine, BlockPos pos,
                                     double radius) {
        SupeMachineData data = SupeMachineData.get(level);
        SupeFormed best = null;
        // Starts at radius squared, so a frame exactly on the radius still qualifies, and later
        // frames must be at least as close to replace the best.
        double bestD = radius * radius;
        for (SupeFormed f : data.of(machine)) {
            double d = f.origin().distSqr(pos);
            if (d > bestD || !level.isLoaded(f.origin())
                    || Mirage.isMirageBlock(level, f.origin())) {
                continue;
            }
            // Loaded, incomplete records are pruned here; unloaded ones are skipped without being
            // checked, so they are never dropped while unloaded.
            if (!machine.isFormed(level, f)) {
                data.remove(f);
                continue;
            }
            best = f;
            bestD = d;
        }
        return best;
    }

    public static void record(ServerLevel level, SupeFormed formed) {
        SupeMachineData.get(level).add(formed);
    }

    public static void forget(ServerLevel level, SupeFormed formed) {
        SupeMachineData.get(level).remove(formed);
    }

    /** Every recorded frame with a part at {@code pos}. */
    public static List<SupeFormed> recordedAt(ServerLevel level, BlockPos pos) {
        List<SupeFormed> out = new ArrayList<>();
        for (SupeFormed f : SupeMachineData.get(level).all()) {
            // Turns pos into each frame's local coordinates; air cells count as parts, so a clear
            // space inside a frame also matches.
            BlockPos l = f.local(pos);
            if (f.machine().partAt(l.getX(), l.getY(), l.getZ()) != null) {
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Tries to form a machine around the block at {@code pos}: the first machine with a complete,
     * not yet recorded frame there is recorded, its blueprint sheets are used up and it is
     * notified. Returns the formed frame, or null.
     */
    public static SupeFormed tryForm(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // A Mirage block never starts formation.
        if (Mirage.isMirageBlock(level, pos)) {
            return null;
        }
        BlockState s = level.getBlockState(pos);
        for (SupeMachine m : MACHINES) {
            if (!m.formsOnPlace()) {
                continue;
            }
            List<SupeFormed> done = new ArrayList<>();
            for (SupeFormed f : candidates(m, pos, s)) {
                // A frame is skipped when its origin is already recorded, whatever its turn;
                // alreadyRecorded does not compare rot.
                if (complete(level, f) && !alreadyRecorded(level, f)) {
                    done.add(f);
                }
            }
            if (done.isEmpty()) {
                continue;
            }
            // The order matters: the blueprint sheets are checked by pick before useUpSheets
            // removes them, and the frame is recorded before onFormed runs.
            SupeFormed f = pick(level, done, player);
            useUpSheets(level, f);
            record(level, f);
            m.onFormed(level, f, player);
            return f;
        }
        return null;
    }

    /** Among several complete frames, a blueprint sheet's site wins, then the frame facing the
     * player most directly, then the first. */
    private static SupeFormed pick(ServerLevel level, List<SupeFormed> done, ServerPlayer player) {
        for (SupeBlueprintBlockEntity be : SupeBlueprintBlockEntity.in(level)) {
            SupeFormed site = be.site();
            for (SupeFormed f : done) {
                if (site != null
                        && site.machine() == f.machine()
                        && site.origin().equals(f.origin())
                        && site.rot() == f.rot()) {
                    return f;
                }
            }
        }
        if (player != null) {
            SupeFormed best = null;
            // Below the lowest possible cosine of -1, so any frame with a usable direction beats
            // the start value.
            double top = -2.0;
            for (SupeFormed f : done) {
                Vec3 to = player.position().subtract(f.origin().getCenter());
                double len = Math.sqrt(to.x * to.x + to.z * to.z);
                // A player standing almost directly above the origin gives no horizontal
                // direction; such frames are left out of the facing choice.
                if (len < 1.0e-3) {
                    continue;
                }
                // Cosine between the facing and the direction to the player: 1 means the machine
                // faces the player head on, -1 means it faces away.
                double dot = (f.facing().getStepX() * to.x + f.facing().getStepZ() * to.z) / len;
                if (dot > top) {
                    top = dot;
                    best = f;
                }
            }
            if (best != null) {
                return best;
            }
        }
        return done.get(0);
    }

    private static void useUpSheets(ServerLevel level, SupeFormed f) {
        for (SupeBlueprintBlockEntity be : SupeBlueprintBlockEntity.in(level)) {
            SupeFormed site = be.site();
            if (site != null
                    && site.machine() == f.machine()
                    && site.origin().equals(f.origin())
                    && site.rot() == f.rot()) {
                BlockPos at = be.getBlockPos();
                // Removes every blueprint sheet whose site is this exact frame (machine, origin
                // and turn), not just the first one found.
                level.removeBlock(at, false);
                level.sendParticles(ParticleTypes.POOF, at.getX() + 0.5, at.getY() + 0.1,
                        at.getZ() + 0.5, 6, 0.3, 0.05, 0.3, 0.01);
            }
        }
    }

    private static boolean alreadyRecorded(ServerLevel level, SupeFormed f) {
        for (SupeFormed g : SupeMachineData.get(level).of(f.machine())) {
            if (g.origin().equals(f.origin())) {
                return true;
            }
        }
        return false;
    }

    /** Every distinct frame of {@code m}, at every turn, in which a solid part matching
     * {@code state} sits at {@code pos}. */
    public static List<SupeFormed> candidates(SupeMachine m, BlockPos pos, BlockState state) {
        // Different parts or turns can produce the same origin and turn; the set drops those
        // repeats while keeping the order they were found in.
        Set<SupeFormed> out = new LinkedHashSet<>();
        for (SupeMachine.Part p : m.solidParts()) {
            if (!p.matches(state)) {
                continue;
            }
            for (int r = 0; r < 4; r++) {
                BlockPos off = SupeFormed.rotate(p.x(), p.y(), p.z(), r);
                // Chooses the origin so that part p, turned by r, lands on pos: origin + rotate(p,
                // r) = pos.
                out.add(new SupeFormed(m, pos.subtract(off), r));
            }
        }
        return new ArrayList<>(out);
    }

    /** Every part, air included, present and correct. */
    public static boolean complete(BlockGetter level, SupeFormed f) {
        for (SupeMachine.Part p : f.machine().parts()) {
            // Air parts are checked too, so a solid block in a cell that must stay clear breaks
            // the frame.
            if (!p.matches(level.getBlockState(f.at(p)))) {
                return false;
            }
        }
        return true;
    }

    /** A frame of {@code m} containing the block at {@code pos} whose every part is present,
     *  or null. */
    public static SupeFormed findComplete(BlockGetter level, SupeMachine m, BlockPos pos) {
        // Candidates come only from solid parts that match the block at pos, so if pos holds air
        // or a non-matching block this returns null.
        for (SupeFormed f : candidates(m, pos, level.getBlockState(pos))) {
            if (complete(level, f)) {
                return f;
            }
        }
        return null;
    }

    /** How many solid parts are correctly placed. */
    public static int score(BlockGetter level, SupeFormed f) {
        int n = 0;
        for (SupeMachine.Part p : f.machine().solidParts()) {
            if (p.matches(level.getBlockState(f.at(p)))) {
                n++;
            }
        }
        return n;
    }

    /** How many solid parts are still missing. */
    public static int missing(BlockGetter level, SupeFormed f) {
        // Air parts are not counted in the total or in the score.
        return f.machine().solidParts().size() - score(level, f);
    }

    /**
     * The local Y of the first unbuilt solid part, ignoring {@code exclude}; one above the top
     * layer when everything is in place.
     */
    public static int currentLayer(BlockGetter level, SupeFormed f, BlockPos exclude) {
        for (SupeMachine.Part p : f.machine().solidParts()) {
            BlockPos at = f.at(p);
            // Skipping exclude lets a caller treat a block that is about to change as already
            // placed; because solid parts are sorted by layer, the first miss is the lowest layer
            // that is still unfinished.
            if (!at.equals(exclude) && !p.matches(level.getBlockState(at))) {
                return p.y();
            }
        }
        // Index 4 is maxY, so a finished frame reports one layer above its top.
        return f.machine().bounds3()[4] + 1;
    }

    /** The part at a world position of a frame, or null. */
    public static SupeMachine.Part partAt(SupeFormed f, BlockPos world) {
        BlockPos l = f.local(world);
        return f.machine().partAt(l.getX(), l.getY(), l.getZ());
    }

    /** The ghost block of a part turned for this frame. */
    public static BlockState ghost(SupeFormed f, SupeMachine.Part p) {
        // The ghost is rotated with the frame's vanilla Rotation, so facing properties line up
        // with the turned shape.
        return p.ghost().rotate(f.rotation());
    }
}
