// Stand-in for the host's VoxelShape: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /**
     * Returns the shape's own unmodifiable list, where Minecraft builds a new mutable ArrayList on
     * each call, so adding to the result throws here.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            m = Math.max(m, pick(b, axis, true));
        }
        return m;
    }

    /** The highest extent along the axis among the boxes that cover the point (a, b) across it. */
    public double max(Direction.Axis axis, double a, double b) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            boolean in = switch (axis) {
                case X -> a >= box.minY && a <= box.maxY && b >= box.minZ && b <= box.maxZ;
                case Y -> a >= box.minX && a <= box.maxX && b >= box.minZ && b <= box.maxZ;
                case Z -> a >= box.minX && a <= box.maxX && b >= box.minY && b <= box.maxY;
            };
            if (in) {
                m = Math.max(m, pick(box, axis, true));
            }
        }
        return m;
    }

    private static double pick(AABB b, Direction.Axis axis, boolean max) {
        return switch (axis) {
            case X -> max ? b.maxX : b.minX;
            case Y -> max ? b.maxY : b.minY;
            case Z -> max ? b.maxZ : b.minZ;
        };
    }

    public VoxelShape move(double dx, double dy, double dz) {
        java.util.List<AABB> out = new java.util.ArrayList<>(boxes.size());
        for (AABB b : boxes) {
            out.add(b.move(dx, dy, dz));
        }
        return new VoxelShape(out);
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB all = boxes.get(0);
        for (AABB b : boxes) {
            all = all.minmax(b);
        }
        return all;
    }
}
