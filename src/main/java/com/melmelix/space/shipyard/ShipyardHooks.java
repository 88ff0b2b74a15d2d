package com.melmelix.space.shipyard;

import com.melmelix.space.ship.SpaceshipEntity;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Seams the shipyard offers to other code.
 *
 * <p>Mining beams and refit listeners are registered into lists rather than known here, so
 * more than one can be plugged in.
 *
 * <p>The hooks fail soft. A hook that throws a {@link RuntimeException} is logged and
 * skipped, so one broken hook does not stop the others.
 */
public final class ShipyardHooks {

    private ShipyardHooks() {}

    /** Fire a beam. Return {@code true} if this hook handled the shot; later hooks are then skipped. */
    @FunctionalInterface
    public interface MiningBeam {
        boolean fire(ServerLevel level, SpaceshipEntity ship, ServerPlayer pilot,
                     Vec3 from, Vec3 dir, int tier);
    }

    /**
     * Copy-on-write lists let hooks be added while a shot or refit is iterating them.
     */
    public static final List<MiningBeam> MINING = new CopyOnWriteArrayList<>();

    public static boolean fireMining(ServerLevel level, SpaceshipEntity ship, ServerPlayer pilot,
                                     Vec3 from, Vec3 dir, int tier) {
        for (MiningBeam b : MINING) {
            try {
                // The first hook returning true wins; the rest are not called for this shot.
                if (b.fire(level, ship, pilot, from, dir, tier)) return true;
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("[MelmeLix] a mining beam hook failed", e);
            }
        }
        // False means no hook claimed the shot, including when every hook threw.
        return false;
    }

    // --- Refits -----------------------------------------------------------------------

    /** Listeners told when a ship is refitted, given the ship that changed. */
    public static final List<Consumer<SpaceshipEntity>> REFITTED = new CopyOnWriteArrayList<>();

    public static void refitted(SpaceshipEntity ship) {
        for (var c : REFITTED) {
            try {
                c.accept(ship);
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("[MelmeLix] a refit hook failed", e);
            }
        }
    }
}
