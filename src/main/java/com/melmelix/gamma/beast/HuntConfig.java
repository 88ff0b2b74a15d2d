package com.melmelix.gamma.beast;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Where the Beast hunts: patrol waypoints, hide spots and their approaches,
 * zones, C4 walls and their approaches, the hunt bounds and key positions.
 */
public record HuntConfig(
        List<Vec3> patrol,
        List<BlockPos> spots,
        List<Vec3> spotFronts,
        List<AABB> zones,
        List<BlockPos> c4Walls,
        List<Vec3> c4Fronts,
        AABB bounds,
        Vec3 entrance,
        Vec3 respawn,
        Vec3 beastDoor,
        AABB glovesRoom
) {
    /**
     * Lists are copied so the config cannot change after construction; copyOf rejects null lists
     * and null elements. The bounds, positions and gloves room are stored as given.
     */
    public HuntConfig {
        patrol = List.copyOf(patrol);
        spots = List.copyOf(spots);
        spotFronts = List.copyOf(spotFronts);
        zones = List.copyOf(zones);
        c4Walls = List.copyOf(c4Walls);
        c4Fronts = List.copyOf(c4Fronts);
    }
}
