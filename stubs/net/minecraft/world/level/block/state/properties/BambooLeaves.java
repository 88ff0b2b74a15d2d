// Stand-in for the host's BambooLeaves: the values of bamboo's leaves, as the mod names them in block state texts.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum BambooLeaves implements StringRepresentable {
    NONE, SMALL, LARGE;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getSerializedName();
    }
}
