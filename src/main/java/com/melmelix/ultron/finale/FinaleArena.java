package com.melmelix.ultron.finale;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The ground the finale is fought on, and the call-backs for how it ends.
 */
public record FinaleArena(
        ServerLevel level,
        /** The slot this fight belongs to. */
        int slot,
        /** The centre of the ring. */
        Vec3 centre,
        /** The ring the fight stands within. */
        double radius,
        /** The floor it is fought on. */
        double floorY,
        /** The point the boss spawns above. */
        Vec3 ultronSpawn,
        /** Where the players appear. */
        List<Vec3> playerSpawns,
        /** Called with the fighters when the boss falls. */
        Consumer<List<ServerPlayer>> won,
        /** Called when no fighter is left in the arena. */
        Runnable wiped) {

    /** Forty blocks above the floor. */
    public double ceilingY() {
        // Plain arithmetic on the floor: a floor at 64 gives a ceiling of 104. The boss is handed
        // this value as its ceiling.
        return floorY + 40;
    }
}
