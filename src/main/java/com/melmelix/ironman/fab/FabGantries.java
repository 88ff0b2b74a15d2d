package com.melmelix.ironman.fab;

import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.hulkbuster.Mark44Pieces;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.workshop.WorkbenchUnlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server's live map of {@link SuitAssemblyGantryBlockEntity} blocks.
 *
 * <p>The fabrication computer queries gantries by position within a radius.
 * Entries are added as gantries load and removed as they unload.
 */
public final class FabGantries {
    /** Per-dimension set of gantry positions. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> AT = new HashMap<>();

    private FabGantries() {}

    /** Add or remove a gantry as its block entity loads or unloads. */
    public static void track(SuitAssemblyGantryBlockEntity be, boolean on) {
        if (!(be.getLevel() instanceof ServerLevel sl)) return;
        if (on) {
            // The position is stored immutable so that a mutable position reused by the caller
            // cannot change the key inside the set.
            AT.computeIfAbsent(sl.dimension(), k -> new HashSet<>()).add(be.getBlockPos().immutable());
            com.melmelix.ironman.workshop.WorkbenchUnlocks.legacyGantry(be);
        } else {
            final Set<BlockPos> set = AT.get(sl.dimension());
            // Removing a position that was never added, or from an untracked dimension, does
            // nothing.
            if (set != null) set.remove(be.getBlockPos());
        }
    }

    /** Gantries within {@code range} of {@code pos} holding a build that is not racked, nearest first. */
    public static List<SuitAssemblyGantryBlockEntity> near(ServerLevel level, BlockPos pos, double range) {
        final List<SuitAssemblyGantryBlockEntity> out = new ArrayList<>();
        for (final BlockPos p : AT.getOrDefault(level.dimension(), Set.of())) {
            // Compared squared against the squared range, so no square root is taken. A range of
            // 12 allows distSqr up to 144.
            if (p.distSqr(pos) > range * range) continue;
            // Tracked positions can be stale or unloaded, so each one is checked again against the
            // live block entity before use.
            if (!level.isLoaded(p) || !(level.getBlockEntity(p) instanceof SuitAssemblyGantryBlockEntity g)) continue;
            if (g.build() == null || g.build().racked()) continue;
            out.add(g);
        }
        // Nearest first, by squared distance from the query position.
        out.sort((a, b) -> Double.compare(a.getBlockPos().distSqr(pos), b.getBlockPos().distSqr(pos)));
        return out;
    }

    /** Like {@link #near} but nothing is filtered: empty and racked gantries count too. */
    public static List<SuitAssemblyGantryBlockEntity> all(ServerLevel level, BlockPos pos, double range) {
        final List<SuitAssemblyGantryBlockEntity> out = new ArrayList<>();
        for (final BlockPos p : AT.getOrDefault(level.dimension(), Set.of())) {
            if (p.distSqr(pos) > range * range) continue;
            if (!level.isLoaded(p) || !(level.getBlockEntity(p) instanceof SuitAssemblyGantryBlockEntity g)) continue;
            out.add(g);
        }
        out.sort((a, b) -> Double.compare(a.getBlockPos().distSqr(pos), b.getBlockPos().distSqr(pos)));
        return out;
    }

    // ── server → client list push ────────────────────────────────────────────

    /**
     * Push the nearby gantry builds and the player's repair entries (as
     * {@link FabPayloads.FabList}), then the catalog (as
     * {@link FabPayloads.FabCatalog}), to {@code player}, centred on
     * {@code pos} (the computer).
     */
    public static void send(ServerPlayer player, BlockPos pos) {
        final ServerLevel level = player.serverLevel();
        final List<FabPayloads.GantryEntry> list = new ArrayList<>();
        final List<SuitRepair.Entry> repairs = new ArrayList<>();
        // A spectator, an unloaded computer, or a player more than 8 blocks from it gets empty
        // lists. The packets are still sent, which clears the client's view.
        if (!player.isSpectator() && level.isLoaded(pos) && player.distanceToSqr(pos.getCenter()) <= 8.0 * 8.0) {
            repairs.addAll(SuitRepair.entries(player, pos));
            for (final SuitAssemblyGantryBlockEntity g : near(level, pos, 12)) {
                // Adopted before reading the build, so the entry reflects the gantry's current
                // assembly state.
                GantryAssembly.adopt(level.getServer(), g);
                final FabBuild b = g.build();
                list.add(new FabPayloads.GantryEntry(g.getBlockPos(), b.design,
                        b.player == null ? SuitDesignData.NOBODY : b.player, b.name, b.builtinMark,
                        b.done, b.suitUp, b.paid, b.slots == null ? new int[0] : b.slots, b.mounted,
                        b.calAt));
            }
        }
        PacketDistributor.sendToPlayer(player, new FabPayloads.FabList(pos, list, repairs));
        PacketDistributor.sendToPlayer(player, catalog(player, pos));
    }

    /** The player's designs, the free gantries nearby and the Mark 44 piece states, in one payload. */
    static FabPayloads.FabCatalog catalog(ServerPlayer player, BlockPos pos) {
        final ServerLevel level = player.serverLevel();
        final List<FabPayloads.DesignRow> designs = new ArrayList<>();
        final List<BlockPos> free = new ArrayList<>();
        // Four Mark 44 piece states, indexed 0 to 3. They stay 0 when the player fails the range
        // checks.
        final int[] mk44 = new int[4];
        if (!player.isSpectator() && level.isLoaded(pos) && player.distanceToSqr(pos.getCenter()) <= 8.0 * 8.0) {
            // every gantry in range counts as visited
            for (final SuitAssemblyGantryBlockEntity g : all(level, pos, 12)) {
                WorkbenchUnlocks.gantryVisit(player, g);
                final FabBuild b = g.build();
                // A gantry holding a build that is not racked is busy. Empty and racked gantries
                // count as free.
                if (b != null && !b.racked()) continue;
                // a Mark 44 piece build at this gantry takes it off the list as well
                if (com.melmelix.ironman.hulkbuster.Mark44Pieces.busyAt(level, g.getBlockPos())) continue;
                free.add(g.getBlockPos());
            }
            for (final SuitDesignData d : WorkbenchUnlocks.designs(player)) {
                designs.add(new FabPayloads.DesignRow(d.id(), d.name(), d.builtinMark(), d.needsUpdate()));
            }
            for (int i = 0; i < mk44.length; i++) {
                mk44[i] = com.melmelix.ironman.hulkbuster.Mark44Pieces.state(player, i);
            }
        }
        return new FabPayloads.FabCatalog(pos, designs, free, mk44);
    }
}
