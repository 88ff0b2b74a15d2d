package com.melmelix.gamma.chamber;

import com.melmelix.gamma.materials.GammaTankBlock;
import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachineData;
import com.melmelix.ironman.lab.supe.SupeMachines;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The chamber's four tanks: where they sit, how many are placed, full and
 * connected, hooking them up once all four are in place, setting their fill,
 * and removing them when the run consumes them.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ChamberTanks {

    private ChamberTanks() {}

    /** Horizontal facings indexed by quarter turns. */
    static final Direction[] DIRS = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };

    // ---- Ground truth -------------------------------------------------------

    /** The world slot of tank {@code i} on the formed machine. */
    public static BlockPos pos(SupeFormed f, int i) {
        int[] t = ChamberLayout.TANKS[i];
        return f.at(t[0], 0, t[1]);
    }

    /** The world direction from tank {@code i} toward the chamber on formed machine {@code f}. */
    static Direction toward(SupeFormed f, int i) {
        // The stored facing points away from the chamber, so the opposite is taken.
        return DIRS[ChamberLayout.tankFacing(i, f.rot())].getOpposite();
    }

    public static int placed(ServerLevel level, SupeFormed f) {
        int n = 0;
        for (int i = 0; i < 4; i++) if (GammaTankBlock.isTank(level, pos(f, i))) n++;
        return n;
    }

    public static int full(ServerLevel level, SupeFormed f) {
        int n = 0;
        // A level of 4 counts as full, matching ChamberCurves.fill at the run start.
        for (int i = 0; i < 4; i++) if (GammaTankBlock.fill(level, pos(f, i)) == 4) n++;
        return n;
    }

    public static boolean connected(ServerLevel level, SupeFormed f) {
        // Stops at the first unconnected tank; a missing tank also makes this false, assuming
        // isConnected is false for non-tanks.
        for (int i = 0; i < 4; i++) if (!GammaTankBlock.isConnected(level, pos(f, i))) return false;
        return true;
    }

    // ---- The pipes ----------------------------------------------------------

    /**
     * Re-derive every placed tank's connection from the whole set: tanks are
     * connected only while all four are placed. When new connections are made,
     * plays the hook-up sounds and tells nearby players (and {@code by}).
     */
    public static void sync(ServerLevel level, SupeFormed f, ServerPlayer by) {
        // Connections are all-or-nothing: removing any one tank disconnects the rest on the next
        // sync.
        boolean want = placed(level, f) == 4;
        boolean played = false;
        for (int i = 0; i < 4; i++) {
            BlockPos p = pos(f, i);
            // Empty slots are skipped, so a partial set never gets connected state written to air.
            if (!GammaTankBlock.isTank(level, p)) continue;
            if (want && !GammaTankBlock.isConnected(level, p)) {
                GammaTankBlock.setConnected(level, p, true, toward(f, i), 4, ChamberLayout.PIPE_REACH);
                level.sendParticles(ParticleTypes.CLOUD, p.getX() + 0.5, p.getY() + 1.1, p.getZ() + 0.5,
                        4, 0.15, 0.1, 0.15, 0.02);
                // The sounds and message fire only when at least one tank newly connects, not on
                // every 10-tick sync.
                played = true;
            } else if (!want && GammaTankBlock.isConnected(level, p)) {
                GammaTankBlock.setConnected(level, p, false);
            }
        }
        if (played) {
            // Sounds come from the roof centre, one above the roof layer's y.
            BlockPos top = f.at(0, 3, 0);
            // The pipes going live: machinery settling, metal on metal, a hiss.
            level.playSound(null, top, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.6f);
            level.playSound(null, top, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.3f, 1.6f);
            level.playSound(null, top, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.6f, 1.3f);
            Component msg = Component.translatable("message.melmelix.gamma_chamber.hooked_up")
                    .withStyle(ChatFormatting.GREEN);
            for (ServerPlayer p : level.players()) {
                // distSqr is compared with 24², a 24-block radius; the triggering player is told
                // regardless of distance.
                if (p == by || p.blockPosition().distSqr(f.origin()) < 24 * 24) {
                    p.displayClientMessage(msg, true);
                }
            }
        }
    }

    /** Disconnect every connected tank. */
    public static void disconnect(ServerLevel level, SupeFormed f) {
        for (int i = 0; i < 4; i++) {
            if (GammaTankBlock.isConnected(level, pos(f, i))) {
                GammaTankBlock.setConnected(level, pos(f, i), false);
            }
        }
    }

    // ---- Fill and consumption ----------------------------------------------

    /** Set every tank's fill level (0..4). */
    public static void setFill(ServerLevel level, SupeFormed f, int fill) {
        // Writes to all four slots without checking isTank, so callers must ensure the tanks are
        // present.
        for (int i = 0; i < 4; i++) GammaTankBlock.setFill(level, pos(f, i), fill);
    }

    /**
     * Remove every placed tank, with cloud puffs and sounds. No drops are issued here.
     */
    public static void consume(ServerLevel level, SupeFormed f) {
        for (int i = 0; i < 4; i++) {
            BlockPos p = pos(f, i);
            if (!GammaTankBlock.isTank(level, p)) continue;
            // UPDATE_ALL notifies neighbours and clients, so the removal is seen at once.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.sendParticles(ParticleTypes.CLOUD, p.getX() + 0.5, p.getY() + 0.6, p.getZ() + 0.5,
                    14, 0.3, 0.4, 0.3, 0.04);
            level.sendParticles(ParticleTypes.POOF, p.getX() + 0.5, p.getY() + 0.3, p.getZ() + 0.5,
                    8, 0.3, 0.2, 0.3, 0.02);
            level.playSound(null, p, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.0f, 0.5f);
            level.playSound(null, p, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.7f, 0.7f);
        }
    }

    /** Every 10 ticks, for loaded chambers without a running reaction: forget the ones
     *  no longer formed and keep the tank connections in sync for the rest. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs on 1 tick in 10; the offset 7 spreads the work away from other tasks that use tick
        // % 10 == 0.
        if (server.getTickCount() % 10 != 7) return;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.players().isEmpty()) continue; // skip levels without players
            for (SupeFormed f : SupeMachineData.get(level).of(ChamberRegistry.MACHINE)) {
                // Chambers with a running reaction are left alone so the reaction keeps control of
                // their tanks.
                if (!level.isLoaded(f.origin()) || GammaReaction.at(level, f) != null) continue;
                // Disconnects before forgetting, since after forget this loop never visits the
                // chamber again.
                if (!f.machine().isFormed(level, f)) { disconnect(level, f); SupeMachines.forget(level, f); continue; }
                sync(level, f, null);
            }
        }
    }
}
