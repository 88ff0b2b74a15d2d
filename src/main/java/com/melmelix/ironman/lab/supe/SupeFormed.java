package com.melmelix.ironman.lab.supe;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/**
 * One formed SUPE: a {@link SupeMachine} plus where it stands and how it is turned.
 *
 * @param origin     the frame's local (0,0,0) in the world
 * @param rot        quarter turns (0..3) of the shape against the grid
 */
public record SupeFormed(
        SupeMachine machine,
        BlockPos origin,
        int rot
) {
    /**
     * Copies the origin so a mutable BlockPos passed in cannot move the frame later; rot & 3 keeps
     * any int, negatives included, in 0..3 (for example -1 becomes 3, 5 becomes 1).
     */
    public SupeFormed {
        origin = origin.immutable();
        rot &= 3;
    }

    /** Turns a local offset by the given number of quarter turns. */
    public static BlockPos rotate(int x, int y, int z, int rot) {
        return switch (rot & 3) {
            // One quarter turn maps local (1,0,0) to (0,0,1) and local (0,0,1) to (-1,0,0); y is
            // never touched, so layers stay layers.
            case 1 -> new BlockPos(-z, y, x);
            case 2 -> new BlockPos(-x, y, -z);
            case 3 -> new BlockPos(z, y, -x);
            default -> new BlockPos(x, y, z);
        };
    }

    /** World position of a rotated local offset. */
    public BlockPos at(int x, int y, int z) {
        return origin.offset(rotate(x, y, z, rot));
    }

    /** World position of a part in this machine's shape. */
    public BlockPos at(SupeMachine.Part part) {
        return at(part.x(), part.y(), part.z());
    }

    /** Inverse of {@link #at}: a world position turned back into the machine's local coords. */
    public BlockPos local(BlockPos world) {
        BlockPos d = world.subtract(origin);
        // Undoes the turn with its complement: rot 1 is undone by rot 3 and rot 2 by itself, so
        // local(at(x,y,z)) gives back (x,y,z).
        return rotate(d.getX(), d.getY(), d.getZ(), (4 - rot) & 3);
    }

    /** A machine-local point in world space. {@code mx,mz} are relative to the origin block, so
     * (0.5,0.5) is its centre column; {@code my} is added to the origin's height. */
    public Vec3 point(double mx, double my, double mz) {
        // Turns about the origin block's centre rather than its corner, so (0.5,y,0.5) stays on
        // the origin column for every turn; with rot 1, mx 1.5 gives a world x offset of 0 and a z
        // offset of +1 before the 0.5 is added back.
        double px = mx - 0.5, pz = mz - 0.5, ox, oz;
        // Switches on rot without masking, which relies on the constructor having already reduced
        // it to 0..3.
        switch (rot) {
            case 1 -> { ox = -pz; oz = px; }
            case 2 -> { ox = -px; oz = -pz; }
            case 3 -> { ox = pz; oz = -px; }
            default -> { ox = px; oz = pz; }
        }
        return new Vec3(origin.getX() + 0.5 + ox, origin.getY() + my, origin.getZ() + 0.5 + oz);
    }

    /** The horizontal direction the machine faces for this turn. */
    public Direction facing() {
        return facingOf(rot);
    }

    /** Vanilla block rotation matching this turn. */
    public Rotation rotation() {
        return rotationOf(rot);
    }

    /**
     * Must agree with rotOf and rotationOf: turn 0 faces north and each turn adds 90 degrees
     * clockwise.
     */
    public static Direction facingOf(int rot) {
        return switch (rot & 3) {
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }

    /**
     * NORTH and the vertical directions all give 0.
     */
    public static int rotOf(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    public static Rotation rotationOf(int rot) {
        return switch (rot & 3) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }
}
