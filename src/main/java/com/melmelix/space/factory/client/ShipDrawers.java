package com.melmelix.space.factory.client;

import com.melmelix.space.ship.ShipTier;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Optional hook for drawing ships of a given tier. When set, the drawer
 * returns true if it drew the ship itself, or false to leave it to the
 * default path.
 */
public final class ShipDrawers {
    private ShipDrawers() {}

    /**
     * Volatile so a drawer set on one thread is seen by the render thread. Null means every tier
     * takes the default path.
     */
    public static volatile Drawer drawer;

    public interface Drawer {
        boolean draw(com.melmelix.space.ship.ShipTier tier, PoseStack pose,
                     MultiBufferSource buffer, int light, int overlay, boolean spotlight);
    }
}
