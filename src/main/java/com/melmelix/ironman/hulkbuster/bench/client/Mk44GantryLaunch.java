package com.melmelix.ironman.hulkbuster.bench.client;

import com.melmelix.ironman.hulkbuster.bench.Mk44BenchNet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The client's record of recent MK.44 gantry launches, keyed by the gantry's block position.
 * Filled from {@link Mk44BenchNet.GantryLaunch} packets and read back through {@link #at}.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Mk44GantryLaunch {

    private Mk44GantryLaunch() {
    }

    /** One launch: the piece fired, its start in client game-time ticks and its length in ticks. */
    public record Launch(int piece, long start, int len) {}

    // Keyed by gantry block position.
    private static final Map<BlockPos, Launch> AT = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        // The handler is installed on the main thread after client setup, so packets arriving
        // before then are not recorded.
        event.enqueueWork(() -> Mk44BenchNet.clientLaunch = Mk44GantryLaunch::receive);
    }

    private static void receive(final Mk44BenchNet.GantryLaunch gantry) {
        final ClientLevel level = Minecraft.getInstance().level;
        // Only pieces 0 to 3 are kept; anything else, or a packet with no level loaded, is
        // dropped.
        if (level == null || gantry.piece() < 0 || gantry.piece() > 3) return;

        // Infer the launch's start tick from how long ago it left. A launch of the same piece whose
        // inferred start lies within a few ticks of the recorded one is a repeat and keeps the
        // original start.
        final long start = level.getGameTime() - gantry.elapsed();
        final Launch old = AT.get(gantry.pos());
        // A repeat within 8 ticks keeps its first start, so later packets cannot make the
        // animation jump; a different piece or a larger gap replaces the entry.
        if (old != null && old.piece() == gantry.piece() && Math.abs(old.start() - start) < 8L) {
            return;
        }
        // The key is made immutable so a mutable position cannot change under the map. A length of
        // zero or less becomes 1 tick.
        AT.put(gantry.pos().immutable(), new Launch(gantry.piece(), start, Math.max(1, gantry.len())));
    }

    /**
     * The live launch at a position, if any. Allows 40 ticks before the start and 2 ticks after the
     * end; expired entries are removed.
     */
    public static Launch at(final Level level, final BlockPos pos) {
        if (level == null || AT.isEmpty()) return null;
        final Launch e = AT.get(pos);
        if (e == null) return null;
        final long now = level.getGameTime();
        // A launch starting at 100 with length 20 stays live from tick 60 through 122; outside
        // that it is removed on read.
        if (now > e.start() + e.len() + 2 || now < e.start() - 40) {
            AT.remove(pos);
            return null;
        }
        return e;
    }
}
