// Stand-in for the host's IntegerProperty: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the game's check that rejects a negative minimum; only max not above min is refused.
 */
public class IntegerProperty extends Property<Integer> {
    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class, range(min, max));
    }

    private static List<Integer> range(int min, int max) {
        if (max <= min) {
            throw new IllegalArgumentException("Max value of " + max + " must be greater than min (" + min + ")");
        }
        List<Integer> out = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            out.add(i);
        }
        return out;
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }
}
