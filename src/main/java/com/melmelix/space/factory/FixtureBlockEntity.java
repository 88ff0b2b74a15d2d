package com.melmelix.space.factory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The shared block entity for the factory fixtures. Client-side ticking is delegated to {@link #clientHook}.
 */
public class FixtureBlockEntity extends BlockEntity {

    public FixtureBlockEntity(BlockPos pos, BlockState state) {
        // Every fixture uses this single block entity type regardless of which fixture block holds
        // it.
        super(Factory.FIXTURE_BE.get(), pos, state);
    }

    /** Client-side tick handler; nothing runs while it is unset. */
    public static volatile ClientHook clientHook;

    /** The client-side tick for the fixtures. */
    public interface ClientHook {
        void tick(Level level, BlockPos pos, BlockState state, FixtureBlockEntity be);
    }

    /**
     * Keeping the previous-tick value alongside lets a renderer interpolate between ticks.
     */
    public float clamp;   // clamp animation value and its previous-tick value
    public float clampO;

    public RigState rig;

    /** Forwards the client tick to {@link #clientHook} when one is set. */
    static void clientTick(Level level, BlockPos pos, BlockState state, FixtureBlockEntity be) {
        // Reading the field once into a local means a hook cleared concurrently cannot turn into a
        // null call between the check and the tick.
        ClientHook h = clientHook;
        if (h != null) h.tick(level, pos, state, be);
    }
}
