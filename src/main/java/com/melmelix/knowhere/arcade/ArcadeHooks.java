package com.melmelix.knowhere.arcade;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

/** One-way hooks from the common server session layer into the client-only screen code. */
public final class ArcadeHooks {
    /**
     * Static holder only; cannot be instantiated.
     */
    private ArcadeHooks() {
    }

    /** Opens the screen for a game at a cabinet; a no-op until the client replaces it. */
    public static volatile BiConsumer<String, BlockPos>
            openScreen = (game, pos) -> {
    };
}
