// Stand-in for the host's Frustum: only the members this mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Sees everything: nothing is culled. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
