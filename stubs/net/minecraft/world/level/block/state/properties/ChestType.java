// Stand-in for the host's ChestType: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum ChestType implements StringRepresentable {
    SINGLE, LEFT, RIGHT;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
