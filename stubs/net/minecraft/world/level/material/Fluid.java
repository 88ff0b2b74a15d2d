// Stand-in for the host's Fluid: only the members this mod calls.
package net.minecraft.world.level.material;

import net.neoforged.neoforge.fluids.FluidType;

public class Fluid {
    private final String name;
    private final FluidState source;
    private final FluidType fluidType;

    Fluid(String name) {
        this.name = name;
        this.source = new FluidState(this, true);
        this.fluidType = name.equals("empty") ? FluidType.EMPTY : new FluidType(name);
    }

    public FluidType getFluidType() {
        return fluidType;
    }

    public FluidState defaultFluidState() {
        return source;
    }

    String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
