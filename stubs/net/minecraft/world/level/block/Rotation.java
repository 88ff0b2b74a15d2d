// Stand-in for the host's Rotation: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE(0),
    CLOCKWISE_90(1),
    CLOCKWISE_180(2),
    COUNTERCLOCKWISE_90(3);

    private static final String[] HORIZONTAL = {"NORTH", "EAST", "SOUTH", "WEST"};

    private final int quarters;

    Rotation(int quarters) {
        this.quarters = quarters;
    }

    public Direction rotate(Direction direction) {
        for (int i = 0; i < 4; i++) {
            if (HORIZONTAL[i].equals(direction.name())) {
                return Direction.valueOf(HORIZONTAL[(i + quarters) % 4]);
            }
        }
        return direction;
    }

    public int rotate(int value, int steps) {
        // Wraps even NONE into 0..steps-1, while Minecraft's NONE returns its input as is.
        return Math.floorMod(value + steps * quarters / 4, steps);
    }
}
