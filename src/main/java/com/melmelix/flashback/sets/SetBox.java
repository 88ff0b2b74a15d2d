package com.melmelix.flashback.sets;

import net.minecraft.world.phys.Vec3;

/**
 * An axis-aligned box in set-local coordinates, inclusive on every face.
 */
public record SetBox(int x0, int y0, int z0, int x1, int y1, int z1) {

    /** True when a set-local point falls inside the box. */
    public boolean contains(Vec3 local) {
        // Comparing against x1 + 1 rather than x1 keeps the whole top block in, so with x0 = 2 and
        // x1 = 4 any point from 2.0 up to, but not including, 5.0 counts.
        return local.x >= x0 && local.x < x1 + 1
                && local.y >= y0 && local.y < y1 + 1
                && local.z >= z0 && local.z < z1 + 1;
    }

    /** Set-local centre of the box's floor. */
    public Vec3 centre() {
        // Adding one centres on the block span: for x0 = 2 and x1 = 4 the blocks cover 2.0 to 5.0,
        // so the centre is 3.5.
        return new Vec3((x0 + x1 + 1) / 2.0, y0, (z0 + z1 + 1) / 2.0);
    }
}
