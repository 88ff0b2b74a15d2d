// Stand-in for the host's FluidState: only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.neoforged.neoforge.fluids.FluidType;

public class FluidState {
    private final Fluid type;
    private final boolean source;

    public FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source && !isEmpty();
    }

    /** Fluid tags name the fluid they hold (minecraft:water, minecraft:lava). */
    public boolean is(TagKey<Fluid> tag) {
        String id = String.valueOf(tag.location());
        return !isEmpty() && id.substring(id.indexOf(':') + 1).equals(type.name());
    }

    public FluidType getFluidType() {
        return type.getFluidType();
    }

    public float getOwnHeight() {
        return isEmpty() ? 0.0F : source ? 8.0F / 9.0F : 0.5F;
    }

    /** Full under the same fluid, else its own height. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return !isEmpty() && level.getFluidState(pos.above()).type == type ? 1.0F : getOwnHeight();
    }

    @Override
    public String toString() {
        return "FluidState{" + type + (source ? ", source" : "") + "}";
    }
}
