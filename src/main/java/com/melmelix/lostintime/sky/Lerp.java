/*
 * Moves an entity toward a stored point over a set number of step calls. to raises a step count
 * below 1 to 1.
 */
package com.melmelix.lostintime.sky;

import net.minecraft.world.entity.Entity;

final class Lerp {
    private double x, y, z;
    private int steps;

    void to(double x, double y, double z, int steps) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.steps = Math.max(1, steps);
    }

    static void step(Entity entity, Lerp lerp) {
        if (lerp.steps <= 0) {
            return;
        }
        // Each call covers 1/steps of the remaining gap: with 4 steps it covers 1/4, 1/3, 1/2,
        // then all of it, landing exactly.
        double f = 1.0 / lerp.steps;
        entity.setPos(entity.getX() + (lerp.x - entity.getX()) * f,
                entity.getY() + (lerp.y - entity.getY()) * f,
                entity.getZ() + (lerp.z - entity.getZ()) * f);
        lerp.steps--;
    }
}
