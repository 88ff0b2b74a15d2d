package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.fab.FabBuild;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * The client's sequence clock: anchored to the server's `suitUp` stamp per gantry and advanced by the client game clock, re-anchoring when the two
 * drift apart.
 */
final class SuitUpClock {
    /**
     * Pairs the local game time with the server suitUp value it matched when the anchor was taken.
     */
    private record Base(long clientTick, int serverTick) {}

    /**
     * Keyed per gantry position, so several gantries each keep their own anchor.
     */
    private static final Map<BlockPos, Base> BASES = new HashMap<>();
    /** Ticks the mapped time may differ from `build.suitUp` before the clock is re-anchored. */
    private static final int DRIFT = 2;

    private SuitUpClock() {}

    static float time(SuitAssemblyGantryBlockEntity be, float partial) {
        float e = elapsed(be, partial);
        // In reverse the 380-tick sequence plays from the end; e = 100 gives t = 280, clamped at 0
        // once e passes 380. Negative elapsed stays -1 for inactive.
        return e < 0f ? e : reversed(be) ? Math.max(0f, 380f - e) : e;
    }

    /** Whether the build plays the sequence backwards. */
    static boolean reversed(SuitAssemblyGantryBlockEntity be) {
        FabBuild build = be == null ? null : be.build();
        return build != null && build.reverse;
    }

    static float elapsed(SuitAssemblyGantryBlockEntity be, float partial) {
        FabBuild build = be.build();
        Minecraft mc = Minecraft.getInstance();
        if (build == null || !build.suitingUp() || mc.level == null) {
            // Dropping the anchor when no suit-up runs means the next one anchors fresh instead of
            // reusing an old offset.
            BASES.remove(be.getBlockPos());
            return -1f;
        }

        long now = mc.level.getGameTime();
        // Immutable copy so the map key cannot be changed by a mutable position later.
        BlockPos key = be.getBlockPos().immutable();
        Base b = BASES.get(key);
        if (b != null) {
            // Keep the anchor only while the server stamp still follows the local game clock; otherwise re-anchor.
            long mapped = b.serverTick + (now - b.clientTick);
            // Re-anchors when the mapped time and the server stamp differ by more than two ticks,
            // or when the local clock went backwards, e.g. after a level change.
            if (Math.abs(mapped - build.suitUp) > DRIFT || now < b.clientTick) b = null;
        }
        if (b == null) {
            b = new Base(now, build.suitUp);
            BASES.put(key, b);
        }
        // Between re-anchors time advances smoothly with the local clock and partial tick, not in
        // server-sized steps.
        return b.serverTick + (now - b.clientTick) + partial;
    }

    static void clear() { BASES.clear(); }
}
