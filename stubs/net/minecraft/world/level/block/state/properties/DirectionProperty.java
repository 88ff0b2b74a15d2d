// Stand-in for the host's DirectionProperty: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;

/**
 * Builds values from constant names, where Minecraft passes Direction values.
 */
public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, List<Direction> values) {
        super(name, Direction.class, values);
    }

    static DirectionProperty named(String name, String... sides) {
        List<Direction> values = new ArrayList<>();
        for (String side : sides) {
            values.add(Enum.valueOf(Direction.class, side));
        }
        return new DirectionProperty(name, values);
    }
}
